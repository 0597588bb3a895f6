/*
 * Receives callbacks from the WeChat SDK and turns login and share results into broadcasts for the
 * rest of the app, then closes itself. Intents reaching the activity go through the SDK, which
 * calls onReq or onResp. onResp picks login or share handling by the response's transaction tag.
 */
package com.selsara.medicineguide.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.selsara.medicineguide.util.Wechat;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        api = WXAPIFactory.createWXAPI(this, Wechat.APP_ID, true);

        Intent intent = getIntent();
        // handleIntent reads the SDK payload and calls back onReq or onResp on this handler.
        api.handleIntent(intent, this);
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent consistent with the newest delivery.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        // Incoming requests are not handled; the activity just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp)
    {
        if (Wechat.TRANSACTION_LOGIN.equals(resp.transaction))
        {
            Intent intent = new Intent();
            // Limiting the broadcast to this package keeps the auth code within the app.
            intent.setPackage(getPackageName());
            if (resp.errCode == BaseResp.ErrCode.ERR_OK)
            {
                intent.setAction(Wechat.ACTION_LOGIN_SUCCESS);
                // The cast assumes login transactions always carry a SendAuth.Resp.
                intent.putExtra("code", ((SendAuth.Resp)resp).code);
            }
            else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL)
            {
                intent.setAction(Wechat.ACTION_LOGIN_FAILURE);
                intent.putExtra("message", "操作已取消");
            }
            else
            {
                intent.setAction(Wechat.ACTION_LOGIN_FAILURE);
                // An error code of -4 gives a message ending in "[-4]".
                intent.putExtra("message", "微信登录失败[" + resp.errCode + "]");
            }
            sendBroadcast(intent);
        }
        else if (Wechat.TRANSACTION_SHARE.equals(resp.transaction))
        {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK)
            {
                // Share broadcasts have no package restriction and no extras.
                sendBroadcast(new Intent(Wechat.ACTION_SHARE_SUCCESS));
            }
            else
            {
                sendBroadcast(new Intent(Wechat.ACTION_SHARE_FAILURE));
            }
        }
        // Runs for every response, including unmatched transaction tags.
        finish();
    }
}

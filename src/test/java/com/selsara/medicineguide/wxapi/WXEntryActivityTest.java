/*
 * Delivers WeChat SDK responses to WXEntryActivity as intents shaped like the WeChat app's and
 * checks the outcome: a cancelled sign-in toasts, a successful one with a code finishes
 * LoginActivity, stores a server token and links an open auth of type 1, and a share response
 * finishes ShareActivity and gives the article a shareNumber.
 */
package com.selsara.medicineguide.wxapi;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Bundle;

import com.selsara.medicineguide.AppTest;
import com.selsara.medicineguide.R;
import com.selsara.medicineguide.ui.LoginActivity;
import com.selsara.medicineguide.ui.ProfileActivity;
import com.selsara.medicineguide.ui.ShareActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.junit.Test;

public class WXEntryActivityTest extends AppTest {
    /**
     * transaction and errCode are set before toBundle so they travel in the extras; the _mmessage
     * extras name the sender package and carry a checksum made with the SDK's own routine from the
     * same content, version and package, which the SDK compares before accepting the intent. type
     * is the command: 1 for sign-in, 2 for share here.
     */
    static void answer(BaseResp r, String transaction, int errCode, int type) {
        Bundle b = new Bundle();
        r.transaction = transaction;
        r.errCode = errCode;
        r.toBundle(b);
        start(WXEntryActivity.class, new Intent(context(), WXEntryActivity.class).putExtras(b)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", "x").putExtra("_mmessage_sdkVersion", 1)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a("x", 1, "com.tencent.mm"))
                .putExtra("_wxapi_command_type", type));
    }

    @Test
    public void signInAnswer() {
        LoginActivity login = start(LoginActivity.class);
        answer(new SendAuth.Resp(), "LOGIN", BaseResp.ErrCode.ERR_USER_CANCEL, 1);
        waitForToast("操作已取消");
        SendAuth.Resp auth = new SendAuth.Resp();
        auth.code = "c1";
        answer(auth, "LOGIN", BaseResp.ErrCode.ERR_OK, 1);
        waitFor(login::isFinishing);
        assertTrue(token().startsWith("token-"));
        assertTrue(server.call("GET", "/users/self", token(), null).contains("\"openAuthList\":[{\"type\":1}]"));
    }

    @Test
    public void shareAnswer() {
        signIn();
        start(ProfileActivity.class); // its feedback page can share: its WeChat sign-in receiver stays registered
        ShareActivity share = start(ShareActivity.class, new Intent(context(), ShareActivity.class)
                .putExtra("url", "https://app.placeholder.example/articles/3").putExtra("title", "t").putExtra("summary", "s"));
        click(share, R.id.share_wechat_timeline);
        answer(new SendMessageToWX.Resp(), "SHARE", BaseResp.ErrCode.ERR_OK, 2);
        waitFor(share::isFinishing);
        waitFor(() -> server.content().getAsJsonArray("articles").get(2).getAsJsonObject().has("shareNumber"));
    }
}

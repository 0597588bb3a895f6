/*
 * Acts as a bottom-anchored share sheet, started through share() with url, title and summary
 * extras. Each button passes those extras to a QQ, WeChat (chat or timeline) or Weibo helper. The
 * helpers report back through this activity's ShareListener methods: on success it posts to
 * /point-records for the download link, or PUTs to an article's share-number, then closes; on
 * failure it just closes. WeChat results arrive through a broadcast receiver registered in
 * onCreate and unregistered in onDestroy. QQ and Weibo results come through onActivityResult.
 */
package com.selsara.medicineguide.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;

import com.tencent.tauth.Tencent;
import com.selsara.medicineguide.R;
import com.selsara.medicineguide.util.HttpClient;
import com.selsara.medicineguide.util.QQ;
import com.selsara.medicineguide.util.ShareListener;
import com.selsara.medicineguide.util.Wechat;
import com.selsara.medicineguide.util.Weibo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShareActivity extends BaseActivity implements View.OnClickListener, ShareListener {

    private QQ qq;
    private Wechat wechat;
    private Weibo weibo;

    /**
     * Static entry point; the three extras are read back in onClick and onShareSuccess.
     */
    static void share(Context context, String url, String title, String summary) {
        Intent intent = new Intent(context, ShareActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("summary", summary);
        context.startActivity(intent);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Anchors the window to the bottom of the screen.
        getWindow().getAttributes().gravity = Gravity.BOTTOM;
        setContentView(R.layout.activity_share);

        findViewById(R.id.share_qq).setOnClickListener(this);
        findViewById(R.id.share_wechat_session).setOnClickListener(this);
        findViewById(R.id.share_wechat_timeline).setOnClickListener(this);
        findViewById(R.id.share_weibo).setOnClickListener(this);

        // QQ gets the application context; the WeChat and Weibo helpers get the activity itself.
        qq = new QQ(getApplicationContext(), this);
        wechat = new Wechat(this, this);
        // The WeChat helper is a receiver and must be registered for its share result to reach
        // this activity. The unregister in onDestroy pairs with this call.
        registerReceiver(wechat, wechat.getIntentFilter());
        weibo = new Weibo(this, this);
    }

    @Override public void onClick(View v) {
        String url = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");
        String summary = getIntent().getStringExtra("summary");

        switch (v.getId()) {
            case R.id.share_qq:
                // Unlike the other targets, QQ is given an image URL rather than a decoded bitmap.
                qq.share(this, url, title, summary, "http://res.app.example/app/logo.png");
                break;
            case R.id.share_wechat_session:
                // The logo bitmap is decoded again on each tap.
                wechat.share(url, title, summary,
                        BitmapFactory.decodeResource(getResources(), R.drawable.img_logo),
                        Wechat.SCENE_SESSION);
                break;
            case R.id.share_wechat_timeline:
                wechat.share(url, title, summary,
                        BitmapFactory.decodeResource(getResources(), R.drawable.img_logo),
                        Wechat.SCENE_TIMELINE);
                break;
            case R.id.share_weibo:
                weibo.share(url, title, summary,
                        BitmapFactory.decodeResource(getResources(), R.drawable.img_logo));
                break;
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 10103: QQ share request code
        if (requestCode == 10103) {
            Tencent.onActivityResultData(requestCode, resultCode, data, qq);
        } else {
            // Any other request code goes to the Weibo helper.
            weibo.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wechat);
    }

    @Override public void onShareSuccess() {
        String url = getIntent().getStringExtra("url");
        if (url.equals("https://app.example/download")) {
            // The point record is posted only when getAccessToken() returns non-null.
            if (getAccessToken() != null) {
                HttpClient.post("/point-records", null, new HttpClient.Callback<Void>(this) {});
            }
        } else {
            // The whole URL must match, and the greedy ".*" binds to the last "/articles/"
            // segment. For example, ".../articles/42" yields 42, while a trailing slash or query
            // string matches nothing and no request is sent.
            Matcher matcher = Pattern.compile(".*/articles/(\\d+)").matcher(url);
            if (matcher.matches()) {
                HttpClient.put("/articles/" + matcher.group(1) + "/share-number", null, new HttpClient.Callback<Void>(this) {});
            }
        }
        // Closes right after the requests are sent. Their callbacks are empty, so the outcome does
        // not change the flow.
        finish();
    }

    @Override public void onShareFailure() {
        finish();
    }
}

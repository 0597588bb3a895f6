/*
 * Shows an about screen whose toolbar arrow closes it and whose five clickable rows lead
 * elsewhere: a download page, the website, a WeChat official-account profile, a mail composer and
 * the in-app agreement page. onCreate routes all five rows to the single onClick switch, registers
 * the app with the WeChat SDK for later requests, and then starts an update check. That check runs
 * through HttpRequestTask and, on success, reveals the update row only when the server's version
 * beats the installed one.
 */
package com.selsara.medicineguide.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.sdk.modelbiz.JumpToBizProfile;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.selsara.medicineguide.Config;
import com.selsara.medicineguide.R;
import com.selsara.medicineguide.tool.HttpRequestTask;
import com.selsara.medicineguide.util.AndroidUtil;

public class AboutActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set up in onCreate before any row can be clicked, so onClick can use it without a null
     * check.
     */
    private IWXAPI iwxapi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.update).setOnClickListener(this);
        findViewById(R.id.web).setOnClickListener(this);
        findViewById(R.id.wechat).setOnClickListener(this);
        findViewById(R.id.mail).setOnClickListener(this);
        findViewById(R.id.agreement).setOnClickListener(this);

        // registerApp has to follow createWXAPI before sendReq is used; the third argument asks
        // the SDK to check the app's signature.
        iwxapi = WXAPIFactory.createWXAPI(this, Config.WECHAT_APP_ID, true);
        iwxapi.registerApp(Config.WECHAT_APP_ID);
        // Runs last, after the listeners are attached, so the update row already handles clicks if
        // the result later makes it visible.
        checkUpdate();
    }

    @Override
    public void onClick(View v) {
        // startActivity throws when no installed app handles an intent, so each browser or mail
        // case catches that and shows a short toast instead of crashing.
        switch (v.getId()) {
            case R.id.update:
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s/page/download", "http://app.medguide.example"))));
                } catch (Exception e) {
                    Toast.makeText(this, "请安装浏览器应用", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.web:
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.medguide.example")));
                } catch (Exception e) {
                    Toast.makeText(this, "请安装浏览器应用", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.wechat:
                // Checked first because the profile request needs the WeChat app; without it only
                // a toast appears.
                if (iwxapi.isWXAppInstalled()) {
                    JumpToBizProfile.Req req = new JumpToBizProfile.Req();
                    req.toUserName = "medguide-00000000";
                    req.extMsg = "";
                    req.profileType = 0;
                    iwxapi.sendReq(req);
                } else {
                    Toast.makeText(this, "您的手机未安装微信", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.mail:
                try {
                    // ACTION_SENDTO with a mailto URI offers only email apps, unlike ACTION_SEND.
                    Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse(
                            "mailto:contact@medguide.example"));
                    startActivity(email);
                } catch (Exception e) {
                    Toast.makeText(this, "您的手机未安装邮件应用", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.agreement:
                WebActivity.open(this, "/agreement");
                break;
        }
    }

    private void checkUpdate() {
        // The endpoint path goes to execute, and onSuccess receives the server's version string.
        new HttpRequestTask<String>(this) {

            @Override
            protected void onSuccess(String result) {
                try {
                    // The versions are compared part by part, so "2.0.10" is newer than "2.0.9"
                    // and "2.1" newer than "2.0.1".
                    // The update row and its divider are shown only when the server reports a
                    // strictly higher version.
                    if (AndroidUtil.compareVersions(result, AndroidUtil.getVersionName(AboutActivity.this)) > 0) {
                        ((TextView) findViewById(R.id.update_version)).setText(result);
                        findViewById(R.id.update).setVisibility(View.VISIBLE);
                        findViewById(R.id.update_line).setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.execute("/assistant/checkUpdate");
    }
}

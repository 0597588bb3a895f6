/*
 * Shows a splash image for two seconds, then picks the route onward. With no stored "token" in the
 * "config" preferences it opens MainActivity directly; otherwise it first calls "/user/getInfo". A
 * successful call leads to MainActivity, and so does a rejected token, after the token is removed.
 * Any other error shows a dialog: retry repeats run(), while cancel or dismissal closes this
 * screen. enter() is the single way on to the main screen, and it finishes this activity.
 */
package com.selsara.medicineguide.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.selsara.medicineguide.R;
import com.selsara.medicineguide.tool.HttpRequestTask;

import java.io.File;

public class LauncherActivity extends AppCompatActivity implements Runnable {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);

        ImageView launcherView = findViewById(R.id.launcher);

        // Prefer a downloaded launcher image, fall back to the bundled one
        String launcherImage = getSharedPreferences("config", MODE_PRIVATE).getString("launcherImage", null);
        if (launcherImage != null) {
            File file = new File(getFilesDir(), launcherImage);
            if (file.exists()) {
                launcherView.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
            } else {
                launcherView.setImageResource(R.drawable.img_launcher);
            }
        } else {
            launcherView.setImageResource(R.drawable.img_launcher);
        }

        // The Handler is created on the main thread, so run() executes there after 2000 ms.
        new Handler().postDelayed(this, 2000);
    }

    @Override
    public void run() {
        if (getSharedPreferences("config", MODE_PRIVATE).contains("token")) {
            new HttpRequestTask<Object>(this) {
                @Override
                protected void onSuccess(Object info) {
                    enter();
                }

                @Override
                protected void onError(com.selsara.medicineguide.vo.Error error) {
                    // 1001: stored token is no longer valid
                    if (error.getCode() == 1001) {
                        // commit() writes synchronously, so the removal is saved before enter()
                        // leaves this screen.
                        getSharedPreferences("config", MODE_PRIVATE).edit().remove("token").commit();
                        enter();
                    } else {
                        new AlertDialog.Builder(LauncherActivity.this)
                                .setTitle("温馨提示")
                                .setMessage(error.getMessage())
                                .setPositiveButton("重试", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Retry repeats the whole check, including the token
                                        // lookup, not just the request.
                                        run();
                                    }
                                })
                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        finish();
                                    }
                                })
                                .show();
                    }
                }
            }.execute("/user/getInfo");
        } else {
            enter();
        }
    }

    private void enter() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Fade animations replace the default transition, and finish() keeps the splash off the
        // back stack.
        overridePendingTransition(R.anim.fade_in_slow, R.anim.fade_out_slow);
        finish();
    }

}

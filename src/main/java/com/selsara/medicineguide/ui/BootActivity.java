/*
 * Startup screen: it shows a boot image at once, asks the server for configuration, and from that
 * reply refreshes the cached boot image for later launches and decides whether a newer app version
 * blocks entry. The "boot-image" preference names a file in the app's files directory;
 * setBootImage reads it now, while updateBootImage rewrites it and downloads the file in the
 * background, so a new image appears only on a later start. Entry into MainActivity goes through
 * enterApplication, which keeps this screen up for at least two seconds counted from
 * bootStartTime.
 */
package com.selsara.medicineguide.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.selsara.medicineguide.R;
import com.selsara.medicineguide.util.AndroidUtil;
import com.selsara.medicineguide.util.HttpClient;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;

public class BootActivity extends BaseActivity {

    /**
     * Set in onCreate before the request starts; enterApplication subtracts it to work out the
     * remaining display time.
     */
    private long bootStartTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_boot);

        bootStartTime = System.currentTimeMillis();
        // The request is started before the image is set; its result is handled in the callback
        // whenever the reply arrives.
        getConfiguration();
        setBootImage();
    }

    private void getConfiguration() {
        // 调用 HttpClient 类的 get 方法获取服务器配置数据
        HttpClient.get("/configurations?merge=true", new HttpClient.Callback<Map<String, String>>(this) {
            // A missing key yields null, which updateBootImage treats as clearing the stored image
            // and checkNewVersion as skipping the check and entering directly.
            @Override
            public void onSuccess(Map<String, String> configurations) {
                // 获取服务器配置数据成功
                // 根据服务器配置数据更新启动页启动图
                updateBootImage(configurations.get("app-boot-image"));
                // 根据服务器配置数据检查是否有新版本
                checkNewVersion(configurations.get("android-app-latest-version"));
            }

            // The dialog is not cancelable, so the user must pick: retry runs getConfiguration
            // again from scratch, cancel finishes the activity.
            @Override
            public void onError(com.selsara.medicineguide.vo.Error error) {
                // 获取服务器配置数据失败
                // 弹出提示对话框，询问用户重试或退出应用
                new AlertDialog.Builder(BootActivity.this)
                        .setTitle("温馨提示")
                        .setMessage(error.getMessage())
                        .setCancelable(false)
                        .setPositiveButton("重试", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getConfiguration();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .show();
            }
        });
    }

    private void setBootImage() {
        ImageView bootImage = findViewById(R.id.boot_image);
        // 设置启动图
        // 如果应用文件目录中有已下载的启动图文件，该文件作为启动图
        // 否则，将预设的启动图作为启动图
        String fileName = getPreferences().getString("boot-image", null);
        // Falls back to the bundled drawable when no name is stored, the name resolves outside the
        // files directory, or the file has not been downloaded yet.
        if (fileName != null) {
            File file = resolveFilesDirFile(fileName);
            if (file != null && file.exists()) {
                bootImage.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
                return;
            }
        }
        bootImage.setImageResource(R.drawable.img_boot);
    }

    private void updateBootImage(String bootImageFileName) {
        // 更新启动图
        // 如果服务器配置数据返回启动图，记录其文件名，文件不存在时在后台下载到应用文件目录，作为后续的启动图
        // 否则，删除记录的启动图文件名
        if (bootImageFileName != null) {
            // Names that escape the files directory are rejected before anything is stored, so the
            // old preference stays as it was.
            final File file = resolveFilesDirFile(bootImageFileName);
            if (file == null) {
                return;
            }
            // The name is saved before its file exists; setBootImage checks existence, so the
            // bundled image is used until the download finishes.
            getPreferences().edit().putString("boot-image", bootImageFileName).apply();
            if (!file.exists()) {
                final DisplayMetrics metrics = getResources().getDisplayMetrics();
                // The size in the request comes from the screen's pixel dimensions; on a 1080x1920
                // display the path ends with w/1080/h/1920.
                final String url = String.format(Locale.getDefault(), "%s/%s?imageView2/1/w/%d/h/%d",
                        "http://res.bootapp.example", bootImageFileName, metrics.widthPixels, metrics.heightPixels);
                // The download runs on a plain background thread so the UI thread is not blocked;
                // nothing waits for it or reads its result.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        AndroidUtil.downloadFile(url, file);
                    }
                }).start();
            }
        } else {
            // With no image in the configuration the name is dropped, so the next launch shows the
            // bundled image; any downloaded file stays on disk.
            getPreferences().edit().remove("boot-image").apply();
        }
    }

    /**
     * Canonical paths resolve ".." and links, and the appended separator stops a sibling directory
     * such as "files2" from passing the prefix test; for example "../shared_prefs/config.xml"
     * resolves outside and yields null.
     */
    private File resolveFilesDirFile(String fileName) {
        // 文件必须位于应用文件目录内，否则返回 null
        File dir = getFilesDir();
        File file = new File(dir, fileName);
        try {
            String dirPath = dir.getCanonicalPath() + File.separator;
            if (file.getCanonicalPath().startsWith(dirPath)) {
                return file;
            }
        } catch (IOException e) {
            // An I/O error while resolving is treated the same as a path outside the directory.
            return null;
        }
        return null;
    }

    private void checkNewVersion(String latestVersion) {
        boolean hasNewVersion = false;
        // 如果服务器配置数据返回最新版本号，比较本地应用版本和最新版本，判断是否有新版本

        if (latestVersion != null) {
            // A positive result means the server's version is newer than the built-in version
            // string; how large it gets is decided by AndroidUtil.compareVersions.
            final int compareResult = AndroidUtil.compareVersions(latestVersion, "2.0.1");
            hasNewVersion = compareResult > 0;
            if (hasNewVersion) {
                // 有新版本，弹出提示对话框
                // compareResult 小于 3 时只能下载或退出应用，否则可以稍后再更新并进入应用
                new AlertDialog.Builder(this)
                        .setTitle("发现新版本 V" + latestVersion)
                        .setMessage("为了使您获得更好的使用体验，请更新到最新版本！")
                        .setCancelable(false)
                        .setPositiveButton("下载", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opening the download page also closes this screen, so the app is
                                // not entered.
                                AndroidUtil.openWebPage(BootActivity.this, "https://app.bootapp.example/download");
                                finish();
                            }
                        })
                        .setNegativeButton(compareResult < 3 ? "取消" : "稍后", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (compareResult < 3) {
                                    finish();
                                } else {
                                    enterApplication();
                                }
                            }
                        }).show();
            }
        }

        // When the dialog is shown, entry waits for its button; otherwise, including when no
        // version is configured, the app is entered straight away.
        if (!hasNewVersion) {
            enterApplication();
        }
    }

    private void enterApplication() {
        // 从启动页切换到主页面，启动页至少显示 2 秒
        long bootDuration = 2000L - (System.currentTimeMillis() - bootStartTime);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(BootActivity.this, MainActivity.class));
                // Fade animations replace the default transition, and finishing removes the boot
                // screen so back does not return to it.
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                finish();
            }
        }, bootDuration);
    }
}

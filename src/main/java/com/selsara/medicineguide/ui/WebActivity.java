/*
 * Shows one page of the app's site in a WebView and bridges it to native features. onCreate
 * appends the "path" extra to a fixed https host and loads the result only if the parsed host
 * still matches. Pages reach native code through the "client" JavaScript object, while
 * MyWebChromeClient turns alerts and confirms into native dialogs and shows fullscreen video in
 * videoContainer. File picks are stored as callbacks and answered in onActivityResult with request
 * code SELECT_FILE. The system UI flags saved in onCreate are restored when fullscreen video ends.
 */
package com.selsara.medicineguide.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.selsara.medicineguide.R;
import com.selsara.medicineguide.util.AndroidUtil;

public class WebActivity extends ToolbarActivity {
    /**
     * Request code shared by both file chooser paths so onActivityResult can tell their results
     * apart from other activity results.
     */
    private static final int SELECT_FILE = 1;

    private WebView webView;
    private FrameLayout videoContainer;
    /**
     * Callback for the older single-file chooser; onActivityResult answers it before
     * multipleFileSelectCallback.
     */
    private ValueCallback<Uri> singleFileSelectCallback;
    private ValueCallback<Uri[]> multipleFileSelectCallback;
    /**
     * System UI flags captured in onCreate and put back by onHideCustomView.
     */
    private int systemUiVisibility;
    /**
     * Set only from JavaScript through setPortraitVideo and never reset, so once set, every later
     * fullscreen video keeps the current orientation.
     */
    private boolean isPortraitVideo;

    /**
     * Opens the given site path in a new WebActivity, for example "/articles/12" from the article
     * list.
     */
    public static void open(Context packageContext, String path) {
        Intent intent = new Intent(packageContext, WebActivity.class);
        intent.putExtra("path", path);
        packageContext.startActivity(intent);
    }

    @Override
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        initToolbar();

        webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true); //启用JavaScript
        webView.getSettings().setDomStorageEnabled(true); //启用DOM Storage
        webView.getSettings().setAllowFileAccess(true); //启用File Access
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT); //启用缓存
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE); //允许加载HTTPS中的HTTP资源

        webView.setBackgroundColor(0xffeeeded); //设置一个初始背景色
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY); //去除Scrollbar的留白。
        webView.setWebChromeClient(new MyWebChromeClient());
        webView.addJavascriptInterface(new WebInterface(), "client");

        //加载指定页面
        if (getIntent().hasExtra("path")) {
            // The path is appended as is, so a path that changes the URL's authority parses to
            // another host; the check below then skips loading and the WebView stays blank.
            String url = "https://app.placeholder.example" + getIntent().getStringExtra("path");
            if ("app.placeholder.example".equalsIgnoreCase(Uri.parse(url).getHost()))
                webView.loadUrl(url);
        }

        videoContainer = findViewById(R.id.video_container);

        //记录System UI默认visibility
        systemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passes lifecycle changes to the WebView so it can pause and resume its own work along
        // with the activity.
        webView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Whichever chooser callback is set receives the result; if both are set, only the
        // single-file one is answered.
        if (requestCode == SELECT_FILE) {
            if (singleFileSelectCallback != null) {
                // A cancelled pick or a missing intent gives null, which tells the page that no
                // file was chosen.
                singleFileSelectCallback.onReceiveValue(resultCode == Activity.RESULT_OK && intent != null ? intent.getData() : null);
            } else if (multipleFileSelectCallback != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // parseResult turns the result code and intent into the Uri array the WebView
                    // expects, or null on cancel.
                    multipleFileSelectCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                } else {
                    Uri[] uris = null;
                    if (resultCode == Activity.RESULT_OK && intent != null) {
                        // Prefers getData and falls back to parsing getDataString, giving a
                        // one-element array; on cancel uris stays null.
                        if (intent.getData() != null)
                            uris = new Uri[]{intent.getData()};
                        else if (intent.getDataString() != null)
                            uris = new Uri[]{Uri.parse(intent.getDataString())};
                    }
                    multipleFileSelectCallback.onReceiveValue(uris);
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key steps back through the page history first and only leaves the
        // activity once there is no history left.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroys the WebView after the activity and drops the reference to it.
        webView.destroy();
        webView = null;
    }

    @Override
    protected void onBack() {
        if (webView.canGoBack())
            webView.goBack();
        else
            finish();
    }

    @Override
    public void onAccessTokenChange() {
        // Reloading runs the page again so it can read the changed token through the bridge's
        // getAccessToken.
        webView.reload();
    }

    @Override
    public void onCancelLogin() {
        finish();
    }

    /**
     * 用原生对话框显示JS的alert和confirm，并处理文件选择和全屏视频。
     */
    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            new AlertDialog.Builder(WebActivity.this)
                    .setTitle("温馨提示")
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    })
                    .show();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            new AlertDialog.Builder(WebActivity.this)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                        }
                    })
                    .show();
            return true;
        }

        //旧版WebView的单文件选择回调
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            singleFileSelectCallback = uploadMsg;

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // The page's accept type is used as the intent's MIME filter.
            intent.setType(acceptType);

            try {
                startActivityForResult(Intent.createChooser(intent, "选择文件"), SELECT_FILE);
            } catch (ActivityNotFoundException ex) {
                toast("未找到可用的文件选择程序");
            }
        }

        // For Lollipop 5.0+ Devices
        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> uploadMsg,
                                         FileChooserParams fileChooserParams) {
            // The callback is kept so onActivityResult can answer it after the chooser returns.
            multipleFileSelectCallback = uploadMsg;

            try {
                startActivityForResult(fileChooserParams.createIntent(), SELECT_FILE);
            } catch (ActivityNotFoundException e) {
                toast("未找到可用的文件选择程序");
                // Returning false tells the WebView that no chooser was shown.
                return false;
            }

            return true;
        }

        //全屏播放视频时隐藏系统UI
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Immersive sticky mode with hidden navigation and status bars gives the video the
            // whole screen.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // Hide navigation
                            | View.SYSTEM_UI_FLAG_FULLSCREEN); // Hide statusbar
            // Switches to landscape unless the page declared the video portrait through
            // setPortraitVideo.
            if (!isPortraitVideo)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            webView.setVisibility(View.GONE);
            videoContainer.setVisibility(View.VISIBLE);
            // The WebView is hidden and the video view provided by the WebView is shown inside
            // videoContainer.
            videoContainer.addView(view);
        }

        @Override
        public void onHideCustomView() {
            // Restores the flags saved in onCreate instead of clearing them all.
            getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
            if (!isPortraitVideo)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            // Drops the video view so the container is empty for the next fullscreen video.
            videoContainer.removeAllViews();
            videoContainer.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 提供给JS的接口。
     */
    private class WebInterface {
        @JavascriptInterface
        public String getAccessToken() {
            return WebActivity.this.getAccessToken();
        }

        @JavascriptInterface
        public boolean isWifiAvailable() {
            // Returns true only when there is an active, connected network of Wi-Fi type; mobile
            // data or no network gives false.
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                if (info != null && info.isConnected()) {
                    return info.getType() == ConnectivityManager.TYPE_WIFI;
                }
            }
            return false;
        }

        @JavascriptInterface
        public void updateTitle(final String title) {
            // Bridge methods are called on a WebView background thread, so changes to views are
            // posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setTitle(title);
                }
            });
        }

        @JavascriptInterface
        public void setPortraitVideo() {
            // Must be called before the video goes fullscreen to stop the landscape switch in
            // onShowCustomView.
            isPortraitVideo = true;
        }

        @JavascriptInterface
        public void toast(String message) {
            WebActivity.this.toast(message);
        }

        @JavascriptInterface
        public void lock() {
            // Shows the activity's progress dialog; the page calls unlock to hide it again.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showProgressDialog();
                }
            });
        }

        @JavascriptInterface
        public void unlock() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideProgressDialog();
                }
            });
        }


        @JavascriptInterface
        public void login() {
            startActivity(new Intent(WebActivity.this, LoginActivity.class));
        }

        @JavascriptInterface
        public void onUnAuthorized() {
            // Passes the page's report of a rejected request to the activity's own onUnAuthorized.
            WebActivity.this.onUnAuthorized();
        }

        @JavascriptInterface
        public void share(String title, String description, String url) {
            ShareActivity.share(WebActivity.this, url, title, description);
        }

        @JavascriptInterface
        public void open(String path) {
            // Any path that starts with "http", including https, goes to AndroidUtil.openWebPage;
            // other paths open in a new WebActivity on the site host.
            if (path.startsWith("http"))
                AndroidUtil.openWebPage(WebActivity.this, path);
            else
                WebActivity.open(WebActivity.this, path);
        }

        @JavascriptInterface
        public void close() {
            finish();
        }

        @JavascriptInterface
        public String getPlatform() {
            return "android";
        }

        @JavascriptInterface
        public String getVersion() {
            // Fixed version string reported to the page.
            return "2.0.1";
        }
    }
}

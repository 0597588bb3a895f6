/*
 * Shared base for the app's screens: it keeps the access token in a private preferences file named
 * "config", shows a blocking spinner dialog, and switches an in-page loader view between spinner,
 * error-with-retry and hidden. Subclasses react through two empty hooks: onAccessTokenChange runs
 * whenever the "token" key changes in that file, and onCancelLogin runs when the login screen
 * opened by onUnAuthorized returns without a token. The preferences field is set in onCreate and
 * cleared in onDestroy, so token and preference calls only work between those two.
 */
package com.selsara.medicineguide.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selsara.medicineguide.R;

public abstract class BaseActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Request code for the login screen; onActivityResult matches on it to detect a login that
     * ended without a token.
     */
    private static final int REQUEST_LOGIN = 1;

    private SharedPreferences preferences;
    /**
     * Spinner-only dialog built once per activity in onCreate; show and hide check isShowing, so
     * repeated calls are harmless.
     */
    private AppCompatDialog progressDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 从 SharedPreferences 获取数据
        preferences = getSharedPreferences("config", MODE_PRIVATE);
        // 监听 SharedPreferences 数据的修改
        preferences.registerOnSharedPreferenceChangeListener(this);
        // 初始化进度条 Dialog
        ProgressBar progressBar = new ProgressBar(this);
        progressDialog = new AppCompatDialog(this);
        progressDialog.setContentView(progressBar);
        // Not cancelable, so back or outside taps cannot close it; only hideProgressDialog does.
        progressDialog.setCancelable(false);
        Window window = progressDialog.getWindow();
        if (window != null) {
            // A null background leaves just the spinner visible instead of the dialog's usual
            // frame.
            window.setBackgroundDrawable(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The stored token is checked rather than resultCode, so a login screen that saves a token
        // and finishes without setting a result still counts as success; only a missing token
        // calls onCancelLogin.
        if (requestCode == REQUEST_LOGIN && getAccessToken() == null) {
            onCancelLogin();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Balances the registration in onCreate so a destroyed activity no longer receives token
        // changes.
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        preferences = null;

        // Dismissing here keeps the dialog window from outliving its activity.
        hideProgressDialog();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // 只关心 access-token 的变化
        if (key.equals("token")) {
            // Other keys in the same file, such as the stored boot-image name, are ignored here.
            onAccessTokenChange();
        }
    }

    /**
     * Returns the shared "config" file, not the per-activity file that
     * Activity.getPreferences(int) gives.
     */
    SharedPreferences getPreferences() {
        return preferences;
    }

    @Nullable
    public String getAccessToken() {
        // 返回 SharedPreferences 中存储的 access-token，不存在时返回空
        return preferences.getString("token", null);
    }

    /**
     * apply updates the in-memory values at once, so getAccessToken sees the new value immediately
     * and change listeners are notified, while the disk write happens later.
     */
    void setAccessToken(String accessToken) {
        // access-token 非空时存储到 SharedPreferences 中，否则将其删除
        SharedPreferences.Editor editor = preferences.edit();
        if (accessToken != null) {
            editor.putString("token", accessToken);
        } else {
            editor.remove("token");
        }
        editor.apply();
    }

    /**
     * Clearing the token first notifies onAccessTokenChange in registered screens; the login
     * screen's return is then handled in onActivityResult.
     */
    public void onUnAuthorized() {
        setAccessToken(null);
        startActivityForResult(new Intent(this, LoginActivity.class), REQUEST_LOGIN);
    }

    public void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void showProgressDialog() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void hideProgressDialog() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * A null loader means the page's view with id page_loader; the loader must contain children
     * with ids loader, error and retry. The spinner is shown while error text and retry button are
     * hidden.
     */
    void showLoader(LinearLayout loader) {
        if (loader == null) {
            loader = findViewById(R.id.page_loader);
        }
        loader.findViewById(R.id.loader).setVisibility(View.VISIBLE);
        loader.findViewById(R.id.error).setVisibility(View.GONE);
        loader.findViewById(R.id.retry).setVisibility(View.GONE);
        loader.setVisibility(View.VISIBLE);
    }

    void showLoader() {
        showLoader(null);
    }

    /**
     * Swaps the spinner for the error text and a retry button; the new listener replaces any
     * earlier one, so a tap runs only the latest onRetry.
     */
    void showError(LinearLayout loader, String error, View.OnClickListener onRetry) {
        if (loader == null) {
            loader = findViewById(R.id.page_loader);
        }
        loader.findViewById(R.id.loader).setVisibility(View.GONE);

        TextView errorView = loader.findViewById(R.id.error);
        errorView.setVisibility(View.VISIBLE);
        errorView.setText(error);

        Button retryButton = loader.findViewById(R.id.retry);
        retryButton.setVisibility(View.VISIBLE);
        retryButton.setOnClickListener(onRetry);
        loader.setVisibility(View.VISIBLE);
    }

    void showError(String error, View.OnClickListener onRetry) {
        showError(null, error, onRetry);
    }

    /**
     * Hides only the container; its children keep whatever state the last show call left.
     */
    void hideLoader(LinearLayout loader) {
        if (loader == null) {
            loader = findViewById(R.id.page_loader);
        }
        loader.setVisibility(View.GONE);
    }

    void hideLoader() {
        hideLoader(null);
    }

    /**
     * Called from onSharedPreferenceChanged each time the stored token is set, changed or removed.
     */
    public void onAccessTokenChange() {
    }

    /**
     * Called when the login screen closes with no token stored.
     */
    public void onCancelLogin() {
    }
}

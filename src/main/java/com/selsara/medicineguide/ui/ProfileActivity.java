/*
 * Shows and edits the signed-in user's profile: portrait, nickname, bound mobile number and links
 * to three third-party login platforms. onCreate wires the click handling and loads the user from
 * "/users/self", and that request's success callback then loads the open authorizations, so the
 * platform views get their selected state and tag only after the profile arrives. The portrait
 * flow runs from a click through a camera-then-storage permission chain to a chooser, then back
 * through onActivityResult into uploadImage, which fetches an upload token, uploads the file and
 * saves the returned key on the user. Platform logins report back through the
 * OpenAuthorizationListener callbacks, which create the binding on the server. Each platform
 * view's tag holds the server id that a later unbind deletes.
 */
package com.selsara.medicineguide.ui;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.squareup.picasso.Picasso;
import com.tencent.tauth.Tencent;
import com.selsara.medicineguide.R;
import com.selsara.medicineguide.util.AndroidUtil;
import com.selsara.medicineguide.util.HttpClient;
import com.selsara.medicineguide.util.OpenAuthorizationListener;
import com.selsara.medicineguide.util.QQ;
import com.selsara.medicineguide.util.Wechat;
import com.selsara.medicineguide.util.Weibo;
import com.selsara.medicineguide.vo.OpenAuthorization;
import com.selsara.medicineguide.vo.Qiniu;
import com.selsara.medicineguide.vo.User;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Serves as the click listener for the profile rows and platform views, and as the listener that
 * the QQ, Wechat and Weibo helpers report login outcomes to.
 */
public class ProfileActivity extends ToolbarActivity implements View.OnClickListener, OpenAuthorizationListener {
    /**
     * REQUEST_PICK_IMAGE tags the chooser started by pickImage. The two permission codes tell
     * onRequestPermissionsResult which step of the permission chain answered.
     */
    private static final int REQUEST_PICK_IMAGE = 1;
    private static final int REQUEST_PERMISSION_CAMERA = 2;
    private static final int REQUEST_PERMISSION_STORAGE = 3;
    /**
     * Static, so the 30 second resend delay outlives the dialog and this activity instance within
     * the same process. It starts at zero, so the first dialog finds the send button enabled.
     */
    private static long lastVerificationCodeSendTime;
    /**
     * Platform login helpers built in onCreate with this activity as their listener.
     */
    private QQ qq;
    private Wechat wechat;
    private Weibo weibo;
    private ImageView portraitView;
    private TextView nicknameView;
    private TextView mobileView;
    private TextView qqView;
    private TextView wechatView;
    private TextView weiboView;
    /**
     * Replaced by pickImage before each chooser launch and read in onActivityResult to tell a
     * camera result from a gallery pick.
     */
    private File captureFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        initToolbar();
        portraitView = findViewById(R.id.portrait);
        nicknameView = findViewById(R.id.nickname);
        mobileView = findViewById(R.id.mobile);
        qqView = findViewById(R.id.qq);
        wechatView = findViewById(R.id.wechat);
        weiboView = findViewById(R.id.weibo);
        // The row containers take the clicks here, while for the platforms the value TextViews
        // themselves are clickable, because their selected state decides between bind and unbind.
        findViewById(R.id.portrait_line).setOnClickListener(this);
        findViewById(R.id.nickname_line).setOnClickListener(this);
        findViewById(R.id.mobile_line).setOnClickListener(this);
        findViewById(R.id.feedback_line).setOnClickListener(this);
        findViewById(R.id.logout).setOnClickListener(this);
        qqView.setOnClickListener(this);
        wechatView.setOnClickListener(this);
        weiboView.setOnClickListener(this);
        qq = new QQ(getApplicationContext(), this);
        wechat = new Wechat(this, this);
        // The Wechat helper is also a broadcast receiver; this registration is paired with
        // unregisterReceiver in onDestroy, and Android throws if a receiver that was never
        // registered is unregistered.
        registerReceiver(wechat, wechat.getIntentFilter());
        weibo = new Weibo(this, this);
        getUserInfo();
    }

    @Override
    public void onClick(View v) {
        // For the three platform views, selected means already bound, so a click deletes the
        // binding by its tag; otherwise the click starts a platform login whose result comes back
        // through onAuthorizationSuccess or onAuthorizationFailure.
        switch (v.getId()) {
            case R.id.feedback_line:
                WebActivity.open(this, "/center/feedback");
                break;
            case R.id.logout:
                // Logging out only drops the stored token and closes the screen; no server request
                // is made here.
                setAccessToken(null);
                finish();
                break;
            case R.id.mobile_line:
                setMobile();
                break;
            case R.id.nickname_line:
                setNickName();
                break;
            case R.id.portrait_line:
                requestPickImagePermissions();
                break;
            case R.id.qq:
                if (qqView.isSelected()) {
                    unbindOpenAuthorization(qqView);
                } else {
                    qq.login(this);
                }
                break;
            case R.id.wechat:
                if (wechatView.isSelected()) {
                    unbindOpenAuthorization(wechatView);
                } else {
                    // Wechat login is started only when its client app is installed; otherwise a
                    // toast asks the user to install it.
                    if (wechat.isAppInstalled()) {
                        wechat.login();
                    } else {
                        toast("请安装微信客户端");
                    }
                }
                break;
            case R.id.weibo:
                if (weiboView.isSelected()) {
                    unbindOpenAuthorization(weiboView);
                } else {
                    weibo.login();
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION_CAMERA) {
            // Each request asks for exactly one permission, so only grantResults[0] is read; an
            // interrupted request has no results and counts as denied.
            // Granting the camera re-runs the check chain so that storage is asked for next.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestPickImagePermissions();
            } else {
                toast("请开启相机访问权限");
            }
        } else if (requestCode == REQUEST_PERMISSION_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickImage();
            } else {
                toast("请开启存储读写权限");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick (request code REQUEST_PICK_IMAGE with a result code other than
        // RESULT_OK) does not match here and reaches the last branch, weibo.onActivityResult.
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK) {
            // The camera writes into captureFile, so a non-empty file means the photo came from
            // the camera. A gallery pick leaves it missing or empty, so the result falls through
            // to the returned URI.
            if (captureFile != null && captureFile.length() > 0) {
                uploadImage(captureFile);
            } else {
                // When the intent is present but its URI or resolved path is null, nothing is
                // uploaded and no toast is shown; only a missing intent reports a failure.
                if (data != null) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        String path = AndroidUtil.getPath(this, uri);
                        if (path != null) {
                            uploadImage(new File(path));
                        }
                    }
                } else {
                    toast("修改头像失败");
                }
            }
        } else if (requestCode == 11101) {
            // QQ login result
            Tencent.onActivityResultData(requestCode, resultCode, data, qq);
        } else {
            // Every remaining request code is handed to the Weibo helper.
            weibo.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(wechat);
    }

    @Override
    public void onAuthorizationSuccess(final OpenAuthorization.Platform platform, final String openId, final String accessToken) {
        // runOnUiThread makes the server call and the later view updates start on the main thread,
        // whichever thread the helper calls this from.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the openId goes into the new OpenAuthorization; the access token is not
                // used here. A platform other than these three is ignored.
                if (platform == OpenAuthorization.Platform.QQ) {
                    bindOpenAuthorization(qqView, new OpenAuthorization(OpenAuthorization.Platform.QQ, openId));
                } else if (platform == OpenAuthorization.Platform.WECHAT) {
                    bindOpenAuthorization(wechatView, new OpenAuthorization(OpenAuthorization.Platform.WECHAT, openId));
                } else if (platform == OpenAuthorization.Platform.WEIBO) {
                    bindOpenAuthorization(weiboView, new OpenAuthorization(OpenAuthorization.Platform.WEIBO, openId));
                }
            }
        });
    }

    @Override
    public void onAuthorizationFailure(OpenAuthorization.Platform platform, final String description) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                toast(description);
            }
        });
    }

    /**
     * Loads the profile and fills the views. A null portrait shows the bundled placeholder, a null
     * nickname leaves the layout's text, and a null mobile shows a prompt to bind one. Loading the
     * open authorizations is chained onto success, so if this request fails the platform views are
     * never updated.
     */
    private void getUserInfo() {
        HttpClient.get("/users/self", new HttpClient.Callback<User>(this) {
            @Override
            public void onSuccess(User user) {
                if (user.getPortrait() != null) {
                    // The stored portrait is a key, not a full URL; it is appended to a fixed base
                    // and followed by an image-processing query before Picasso loads it into
                    // portraitView.
                    Picasso.get().load("http://res.medicine.example/" + user.getPortrait() + "?imageView2/1/w/100/|roundPic/radius/100").into(portraitView);
                } else {
                    portraitView.setImageResource(R.drawable.img_portrait);
                }
                if (user.getNickname() != null) {
                    nicknameView.setText(user.getNickname());
                }
                if (user.getMobile() != null) {
                    mobileView.setText(user.getMobile());
                } else {
                    mobileView.setText("绑定手机");
                }
                getOpenAuthorization();
            }
        });
    }

    /**
     * Marks each platform present in the server's list as selected and keeps its id in the view's
     * tag for unbinding. Platforms missing from the list keep their layout state, and if a
     * platform appears twice the later id overwrites the earlier one.
     */
    private void getOpenAuthorization() {
        HttpClient.get("/open-authorizations", new HttpClient.Callback<List<OpenAuthorization>>(this) {
            @Override
            public void onSuccess(List<OpenAuthorization> authorizations) {
                for (OpenAuthorization authorization : authorizations) {
                    if (authorization.getPlatform() == OpenAuthorization.Platform.QQ) {
                        qqView.setSelected(true);
                        qqView.setTag(authorization.getId());
                    } else if (authorization.getPlatform() == OpenAuthorization.Platform.WECHAT) {
                        wechatView.setSelected(true);
                        wechatView.setTag(authorization.getId());
                    } else if (authorization.getPlatform() == OpenAuthorization.Platform.WEIBO) {
                        weiboView.setSelected(true);
                        weiboView.setTag(authorization.getId());
                    }
                }
            }
        });
    }

    /**
     * Asks for one permission at a time, camera first and then storage. For example, with neither
     * granted: the camera dialog appears, granting it re-enters this method from
     * onRequestPermissionsResult, the storage dialog appears, and granting that calls pickImage.
     */
    private void requestPickImagePermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, REQUEST_PERMISSION_CAMERA);
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_STORAGE);
        } else {
            pickImage();
        }
    }

    /**
     * Opens a chooser whose main option is a gallery pick of any image type and whose extra option
     * is the camera writing into a new captureFile. The file is only named here, from the current
     * millisecond time, and is not created, so it stays empty unless the camera writes it. Any
     * exception while building or starting the chooser becomes a toast.
     */
    private void pickImage() {
        try {
            Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
            galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
            galleryIntent.setType("image/*");
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File directory = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            captureFile = new File(directory, System.currentTimeMillis() + ".jpg");
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(captureFile));
            Intent chooser = new Intent(Intent.ACTION_CHOOSER);
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
            chooser.putExtra(Intent.EXTRA_INTENT, galleryIntent);
            chooser.putExtra(Intent.EXTRA_TITLE, "修改头像");
            startActivityForResult(chooser, REQUEST_PICK_IMAGE);
        } catch (Exception e) {
            toast("无图库或相机应用");
        }
    }

    /**
     * Shows the progress dialog first and hides it on every exit: rejected type, rejected size,
     * token request error, and upload completion. The upload needs a token from "/qiniu", and only
     * a successful upload leads to the PUT that saves the new portrait key.
     */
    private void uploadImage(final File file) {
        showProgressDialog();
        String[] validFileTypes = {"jpg", "jpeg", "png"};
        // Takes the text after the last dot and lowercases it, so "/pics/IMG.JPEG" gives "jpeg",
        // which is accepted. A path with no dot gives lastIndexOf -1, so substring(0) returns the
        // whole lowercased path, which never matches the list and is rejected.
        String fileType = file.getPath().substring(file.getPath().lastIndexOf(".") + 1).toLowerCase();
        if (!Arrays.asList(validFileTypes).contains(fileType)) {
            hideProgressDialog();
            toast("请选择jpg或png类型的图片");
            return;
        }
        // The limit is 4194304 bytes; a file of exactly that size passes and one byte more is
        // rejected.
        if (file.length() > 4 * 1024 * 1024) {
            hideProgressDialog();
            toast("图片大小不能超过4MB");
            return;
        }
        // A fresh upload token is requested for every upload.
        HttpClient.get("/qiniu", new HttpClient.Callback<Qiniu>(this) {
            @Override
            public void onSuccess(Qiniu qiniu) {
                UploadManager uploadManager = new UploadManager();
                // No key is passed, so the key to save is read back from the upload response
                // rather than chosen here.
                uploadManager.put(file, null, qiniu.getUptoken(), new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo info, JSONObject response) {
                        // Hidden before the outcome is checked, so both branches leave the dialog
                        // closed, and the follow-up PUT runs without it.
                        hideProgressDialog();
                        if (info.isOK()) {
                            final User user = new User();
                            user.setPortrait(response.optString("key"));
                            // The User sent carries only the portrait set above; portraitView is
                            // reloaded only after the server accepts it.
                            HttpClient.put("/users/self", user, new HttpClient.Callback<Void>(ProfileActivity.this) {
                                @Override
                                public void onSuccess() {
                                    Picasso.get().load("http://res.medicine.example/" + user.getPortrait() + "?imageView2/1/w/100/|roundPic/radius/100").into(portraitView);
                                    toast("修改成功");
                                }
                            });
                        } else {
                            toast("上传失败：" + info.error);
                        }
                    }
                }, null);
            }

            // Runs the default error handling first, then closes the dialog the token request left
            // open.
            @Override
            public void onError(com.selsara.medicineguide.vo.Error error) {
                super.onError(error);
                hideProgressDialog();
            }
        });
    }

    /**
     * The positive button is built with a null listener and replaced in onShow, because getButton
     * returns a button only once the dialog is shown. Replacing it stops the automatic dismiss, so
     * a rejected or failed entry keeps the dialog open and only a successful PUT closes it.
     */
    private void setNickName() {
        final AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle("修改昵称").setView(R.layout.dialog_set_nickname)
                .setPositiveButton("确定", null).setNegativeButton("取消", null).create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // This local EditText shadows the field of the same name;
                // ProfileActivity.this.nicknameView is the profile's TextView.
                final EditText nicknameView = alertDialog.getWindow().findViewById(R.id.nickname);
                nicknameView.setText(ProfileActivity.this.nicknameView.getText());
                // Moves the cursor to the end of the prefilled nickname.
                nicknameView.setSelection(nicknameView.getText().length());
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final User user = new User();
                        user.setNickname(nicknameView.getText().toString().trim());
                        // The check uses the trimmed text, so " a " becomes "a" with length 1 and
                        // is rejected, while "ab" passes. Length counts UTF-16 chars.
                        if (user.getNickname().length() < 2) {
                            toast("昵称至少需要2个字符");
                        } else {
                            HttpClient.put("/users/self", user, new HttpClient.Callback<Void>(ProfileActivity.this) {
                                @Override
                                public void onSuccess() {
                                    ProfileActivity.this.nicknameView.setText(user.getNickname());
                                    alertDialog.dismiss();
                                    toast("修改成功");
                                }
                            });
                        }
                    }
                });
            }
        });
        alertDialog.show();
    }

    /**
     * Uses the same keep-open dialog pattern as setNickName. The send button posts the number to
     * "/verifications" and starts the resend delay; the positive button then PUTs the number
     * together with the entered code, and only success updates mobileView and closes the dialog.
     */
    private void setMobile() {
        final AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle("手机号绑定").setView(R.layout.dialog_set_mobile)
                .setPositiveButton("确定", null).setNegativeButton("取消", null).create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                final EditText mobileView = alertDialog.getWindow().findViewById(R.id.mobile);
                final EditText verificationCodeView = alertDialog.getWindow().findViewById(R.id.verification_code);
                final TextView sendVerificationCodeView = alertDialog.getWindow().findViewById(R.id.send_verification_code);
                // matches() needs the whole input to fit: 11 digits, a leading 1 and a second
                // digit from 3 to 9. "13812345678" passes, "12812345678" fails on its second
                // digit, and the 10-digit "1381234567" fails on length.
                final Pattern mobileNumberPattern = Pattern.compile("1[3-9][0-9]{9}");
                // Counts down the 30 second resend delay on the send button
                final Runnable counter = new Runnable() {
                    @Override
                    public void run() {
                        // Elapsed time is recomputed from the static send time on every tick, so
                        // delays in the posting do not build up. For example, 12.4 s after a send
                        // the integer division gives 12, and 18 is shown; the runnable reposts
                        // itself each second until the remainder reaches 0 or less, then restores
                        // the label and re-enables the button.
                        long passedTime = (System.currentTimeMillis() - lastVerificationCodeSendTime) / 1000;
                        long remainingTime = 30 - passedTime;
                        if (remainingTime > 0) {
                            sendVerificationCodeView.setText(String.valueOf(remainingTime));
                            sendVerificationCodeView.postDelayed(this, 1000);
                        } else {
                            sendVerificationCodeView.setText("发送验证码");
                            sendVerificationCodeView.setEnabled(true);
                        }
                    }
                };
                // Reopening the dialog within 30 s of a send disables the button and resumes the
                // countdown from the time already passed.
                if ((System.currentTimeMillis() - lastVerificationCodeSendTime) / 1000 < 30) {
                    sendVerificationCodeView.setEnabled(false);
                    sendVerificationCodeView.post(counter);
                }
                sendVerificationCodeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String mobile = mobileView.getText().toString();
                        // The send button checks the number too, so no code is requested for an
                        // invalid number.
                        if (!mobileNumberPattern.matcher(mobile).matches()) {
                            toast("请输入有效的手机号码");
                        } else {
                            final User user = new User();
                            user.setMobile(mobile);
                            HttpClient.post("/verifications", user, new HttpClient.Callback<Void>(ProfileActivity.this) {
                                @Override
                                public void onSuccess() {
                                    // The send time is recorded only after the server accepts the
                                    // request, so a failed send does not start the delay.
                                    lastVerificationCodeSendTime = System.currentTimeMillis();
                                    sendVerificationCodeView.setEnabled(false);
                                    sendVerificationCodeView.post(counter);
                                    toast("验证码发送成功");
                                }
                            });
                        }
                    }
                });
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final User user = new User();
                        String mobile = mobileView.getText().toString();
                        if (!mobileNumberPattern.matcher(mobile).matches()) {
                            toast("请输入有效的手机号码");
                        } else {
                            user.setMobile(mobile);
                            String verificationCode = verificationCodeView.getText().toString();
                            // Only emptiness is checked here; the code goes to the server with the
                            // number in the PUT.
                            if (verificationCode.isEmpty()) {
                                toast("请输入验证码");
                            } else {
                                user.setVerificationCode(verificationCode);
                                HttpClient.put("/users/self", user, new HttpClient.Callback<Void>(ProfileActivity.this) {
                                    @Override
                                    public void onSuccess() {
                                        ProfileActivity.this.mobileView.setText(user.getMobile());
                                        alertDialog.dismiss();
                                        toast("绑定成功");
                                    }
                                });
                            }
                        }
                    }
                });
            }
        });
        alertDialog.show();
    }

    /**
     * Creates the binding on the server. On success it marks the view as bound and keeps the
     * returned id in its tag for a later unbind.
     */
    private void bindOpenAuthorization(final TextView view, final OpenAuthorization openAuthorization) {
        HttpClient.post("/open-authorizations", openAuthorization, new HttpClient.Callback<OpenAuthorization>(this) {
            @Override
            public void onSuccess(OpenAuthorization created) {
                toast("绑定成功");
                view.setSelected(true);
                view.setTag(created.getId());
            }
        });
    }

    /**
     * Deletes the binding by the id in the view's tag, so a tag of 42 targets
     * "/open-authorizations/42". Success clears only the selected state; the tag keeps the old id
     * until the next bind overwrites it.
     */
    private void unbindOpenAuthorization(final TextView view) {
        HttpClient.delete("/open-authorizations/" + view.getTag(), new HttpClient.Callback<Void>(this) {
            @Override
            public void onSuccess() {
                toast("解绑成功");
                view.setSelected(false);
            }
        });
    }
}

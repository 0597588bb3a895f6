/*
 * Shows one article and its comments. The article page loads in a WebView, which calls back into
 * this activity through a JavaScript bridge named "app" to read the stored token and hand over the
 * article as JSON. The first article delivery triggers the first comment fetch, which fills a
 * paging ListView shown as the second page of a two-page ViewPager. Every bottom-bar button and
 * the share menu item first wait for the article field to be set; commenting and collecting also
 * need a "token" entry in the "config" preferences. A user-change broadcast recreates the
 * activity, so the page and comments reload under the new login.
 */
package com.selsara.medicineguide.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import com.selsara.medicineguide.Config;
import com.selsara.medicineguide.R;
import com.selsara.medicineguide.req.PageReq;
import com.selsara.medicineguide.rsp.PageRsp;
import com.selsara.medicineguide.tool.HttpRequestTask;
import com.selsara.medicineguide.util.AndroidUtil;
import com.selsara.medicineguide.utils.JsonUtils;
import com.selsara.medicineguide.utils.StringUtils;
import com.selsara.medicineguide.utils.WxUtils;
import com.selsara.medicineguide.vo.Article;
import com.selsara.medicineguide.vo.Comment;
import com.selsara.medicineguide.vo.User;
import com.selsara.medicineguide.widget.HolderListAdapter;
import com.selsara.medicineguide.widget.ListView;
import com.selsara.medicineguide.widget.UserPortraitInflater;

import java.util.List;
import java.util.UUID;

public class ArticleActivity extends AppCompatActivity implements
        View.OnClickListener, ListView.OnLoadMoreListener, ListView.OnPullRefreshListener {

    /**
     * Null until the page's script calls setArticle; the click handlers, share and the comment
     * requests all read its id or title, so they are gated on this being non-null.
     */
    private Article article;
    private WebView webView;
    private ListView listView;
    private FrameLayout videoBox;
    private TextView commentNumber;
    private ImageView collectView;
    /**
     * Registered in onCreate and unregistered in onDestroy; null when onCreate finished early
     * because no article id was passed.
     */
    private UserLoginReceiver userLoginReceiver;
    /**
     * Holds the current comment page index sent with each list request; refresh resets it to 0,
     * load-more advances it, and a failed load-more steps it back.
     */
    private PageReq listCommentReq;
    /**
     * Created on the first successful comment fetch and reused afterwards, so its null state
     * doubles as a "comments not loaded yet" flag in setArticle and listComment.
     */
    private CommentListAdapter listAdapter;
    private ViewPager viewPager;
    /**
     * Share clients for the three targets, created once per activity instance in onCreate and used
     * only from the share dialog buttons.
     */
    private IWXAPI iwxapi;
    private Tencent tencent;
    private IWeiboShareAPI weibo;

    @SuppressLint("JavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An id of 0 is treated as "no article", since getLongExtra returns the default 0 when the
        // extra is absent; the activity closes before any view or receiver is set up.
        long articleId = getIntent().getLongExtra("articleId", 0);
        if (articleId == 0) {
            finish();
            return;
        }

        setContentView(R.layout.activity_article);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        webView = (WebView) findViewById(R.id.web_view);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setJavaScriptEnabled(true);
        // Exposes the @JavascriptInterface methods of this activity (getAccessToken, setArticle,
        // canPraise) to page script as window.app.
        webView.addJavascriptInterface(this, "app");
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        // Both clients are needed: the WebViewClient decides which links stay in this view, and
        // the WebChromeClient handles full-screen video through videoBox.
        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new MyWebChromeClient());
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        // The page URL embeds only the article id; the article data itself reaches Java later,
        // when the page calls app.setArticle. For example, id 42 yields
        // ".../page/article-free?id=42".
        webView.loadUrl(String.format("%s/page/article-free?id=%d", "https://app.portal.example", articleId));

        listView = (ListView) findViewById(R.id.list);
        // This activity receives the pull-refresh and load-more callbacks, which drive listComment
        // with types 1 and 2.
        listView.setPullRefreshEnabled(this);
        listView.setLoadMoreEnabled(this);

        videoBox = (FrameLayout) findViewById(R.id.video_box);

        findViewById(R.id.comment_text).setOnClickListener(this);
        findViewById(R.id.comment).setOnClickListener(this);
        commentNumber = (TextView) findViewById(R.id.comment_number);
        collectView = (ImageView) findViewById(R.id.collect);
        collectView.setOnClickListener(this);
        findViewById(R.id.share).setOnClickListener(this);

        userLoginReceiver = new UserLoginReceiver();
        // Listens for Config.ACTION_USER_CHANGE so a login or logout while this screen is open
        // rebuilds it with the new state.
        registerReceiver(userLoginReceiver, new IntentFilter(Config.ACTION_USER_CHANGE));

        listCommentReq = new PageReq();

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        // The adapter returns the existing webView and listView as its two pages rather than
        // inflating new views.
        viewPager.setAdapter(new DefaultPagerAdapter());

        iwxapi = WXAPIFactory.createWXAPI(this, Config.WECHAT_APP_ID, true);
        iwxapi.registerApp(Config.WECHAT_APP_ID);
        tencent = Tencent.createInstance(Config.QQ_APP_ID, getApplicationContext());
        // The Weibo client must be registered before sendRequest is used from the share dialog.
        weibo = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
        weibo.registerApp();
    }

    @JavascriptInterface
    public String getAccessToken() {
        // Returns the saved login token, or null when none is stored, so page script can
        // authenticate its own requests.
        return getSharedPreferences("config", MODE_PRIVATE).getString("token", null);
    }

    @JavascriptInterface
    public void setArticle(String articleJson) {
        // The parsed article replaces any earlier one, so a later call from the page refreshes
        // title, id and collected state.
        article = JsonUtils.fromJson(articleJson, Article.class);

        // Bridge methods run on a WebView background thread, so the toast and the collect button
        // update are posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows the points earned for this view only when the server reports a positive
                // increase; a null or zero value shows nothing.
                if (article.getPointIncrease() != null && article.getPointIncrease() > 0) {
                    Toast.makeText(ArticleActivity.this
                            , String.format("本次浏览获得 %d 积分", article.getPointIncrease())
                            , Toast.LENGTH_SHORT).show();
                }
                // Only sets the selected state; a false or null collected flag leaves the button
                // as it is.
                if (article.getCollected() != null && article.getCollected()) {
                    collectView.setSelected(true);
                }
            }
        });

        // Loads comments only on the first article delivery; later calls leave the list to
        // refresh, load-more or a new comment.
        if (listAdapter == null) {
            listComment(0);
        }
    }

    @JavascriptInterface
    public boolean canPraise() {
        boolean loggedIn = false;
        // Login is judged only by the presence of the "token" key, not its value; when it is
        // absent the user is offered the login screen and false is returned to the page.
        if (getSharedPreferences("config", MODE_PRIVATE).contains("token")) {
            loggedIn = true;
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("温馨提示")
                    .setMessage("登录后才能够点赞，要前往登录页面吗？")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
        }
        return loggedIn;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_article, menu);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing the WebView with the activity stops its timers and media while the screen is
        // hidden; onResume restarts them.
        webView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The share action is handled here and reports true even when the article is not ready, so
        // the event is not passed further.
        if (item.getItemId() == R.id.action_share) {
            if (article == null) {
                Toast.makeText(this, "请等待文章加载完成", Toast.LENGTH_SHORT).show();
            } else {
                share();
            }
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onClick(View view) {
        // Every bottom-bar action needs the article id or title, so all of them are refused with a
        // toast until setArticle has run.
        if (article == null) {
            Toast.makeText(this, "请等待文章加载完成", Toast.LENGTH_SHORT).show();
            return;
        }
        switch (view.getId()) {
            case R.id.comment_text:
                if (getSharedPreferences("config", MODE_PRIVATE).contains("token")) {
                    addComment();
                } else {
                    new AlertDialog.Builder(this)
                            .setTitle("温馨提示")
                            .setMessage("登录后即可发表评论，要前往登录页面吗？")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                                }
                            })
                            .setNegativeButton("取消", null)
                            .show();
                }
                break;
            case R.id.comment:
                // Switches the pager to page 1, the comment list.
                viewPager.setCurrentItem(1);
                break;
            case R.id.collect:
                if (getSharedPreferences("config", MODE_PRIVATE).contains("token")) {
                    toggleCollect();
                } else {
                    new AlertDialog.Builder(this)
                            .setTitle("温馨提示")
                            .setMessage("登录后即可收藏您喜欢的文章，要前往登录页面吗？")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                                }
                            })
                            .setNegativeButton("取消", null)
                            .show();
                }
                break;
            case R.id.share:
                share();
                break;
        }
    }

    private void addComment() {
        // The dialog is shown before its window attributes are changed, because getWindow returns
        // the window that show() sets up.
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(R.layout.view_add_comment)
                .create();
        dialog.show();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        final WindowManager.LayoutParams windowParams = dialog.getWindow().getAttributes();
        // Full screen width, content height and bottom gravity make the dialog sit as a sheet at
        // the bottom of the screen.
        windowParams.width = getResources().getDisplayMetrics().widthPixels;
        windowParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        windowParams.gravity = Gravity.BOTTOM;
        dialog.getWindow().setAttributes(windowParams);

        dialog.getWindow().getDecorView().findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String content = ((EditText) dialog.getWindow().getDecorView().findViewById(R.id.content)).getText().toString();
                // Blank characters are stripped first, so input that is only spaces fails the
                // validity check and no request is sent.
                content = StringUtils.removeBlanks(content);
                if (!StringUtils.isValid(content)) {
                    Toast.makeText(getApplicationContext(), "请输入评论内容", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Posts the comment text to the article's create endpoint; the server answers with
                // the points awarded.
                new HttpRequestTask<Integer>(ArticleActivity.this) {
                    @Override
                    protected void onSuccess(Integer point) {
                        dialog.dismiss();
                        // Tells the page script to reload its own comment display, then the native
                        // list is reloaded from page 0 with type 0, which replaces the adapter's
                        // data.
                        webView.loadUrl("javascript:listComment()");
                        Toast.makeText(getApplicationContext(),
                                String.format("发表成功，获得 %s 积分", point),
                                Toast.LENGTH_SHORT).show();
                        listCommentReq.setPage(0);
                        listComment(0);
                    }
                }.execute("/comment/user/create/article/" + article.getId(), content, new TypeToken<Integer>() {
                });
            }
        });
    }

    @Override
    public void onPullRefresh() {
        // Refresh always restarts from the first page, so listComment with type 1 replaces the
        // whole list.
        listCommentReq.setPage(0);
        listComment(1);
    }

    @Override
    public void onLoadMore() {
        // The page is advanced before the request; if it fails, onError steps it back so the next
        // attempt asks for the same page again.
        listCommentReq.setPage(listCommentReq.getPage() + 1);
        listComment(2);
    }

    // type: 0 = initial load, 1 = pull refresh, 2 = load more
    private void listComment(final int type) {
        // Fetches one page of comments for the current article using listCommentReq; the article
        // must already be set, since its id is read here.
        new HttpRequestTask<PageRsp<Comment>>(this) {
            @Override
            protected void onSuccess(PageRsp<Comment> page) {
                if (type == 1) {
                    listView.onPullRefreshComplete(true);
                }
                // The comment badge shows the server's total across all pages, not the loaded
                // count; a total of 0 hides it.
                if (page.getTotalElements() > 0) {
                    commentNumber.setText(String.valueOf(page.getTotalElements()));
                    commentNumber.setVisibility(View.VISIBLE);
                } else {
                    commentNumber.setVisibility(View.GONE);
                }
                // Only load-more appends; initial load and refresh replace the adapter's data, so
                // old pages are dropped.
                if (listAdapter != null) {
                    if (type == 2) {
                        listAdapter.addDataList(page.getContent());
                    } else {
                        listAdapter.setDataList(page.getContent());
                    }
                } else {
                    // The first response builds the adapter, which also acts as the item click
                    // listener.
                    listAdapter = new CommentListAdapter(page.getContent());
                    listView.setAdapter(listAdapter);
                    listView.setOnItemClickListener(listAdapter);
                }
                // More pages remain while totalPages exceeds the current page index plus one. For
                // example, with totalPages 3: page 1 gives 3 > 2, true; page 2 gives 3 > 3, false,
                // so load-more stops.
                listView.onLoadMoreComplete(page.getTotalPages() > listCommentReq.getPage() + 1);
            }

            @Override
            protected void onError(com.selsara.medicineguide.vo.Error error) {
                // The parent handles the error first, then the list's pending state is cleared
                // according to the request type; an initial load (type 0) needs no list cleanup.
                super.onError(error);
                if (type == 1) {
                    listView.onPullRefreshComplete(false);
                } else if (type == 2) {
                    // Undoes the increment from onLoadMore, so page 2 that failed goes back to 1,
                    // and load-more stays enabled for a retry.
                    listCommentReq.setPage(listCommentReq.getPage() - 1);
                    listView.onLoadMoreComplete(true);
                }
            }
        }.execute("/comment/list/article/" + article.getId(), listCommentReq, new TypeToken<PageRsp<Comment>>() {
        }
        );
    }

    private void toggleCollect() {
        // The local collected flag picks the request; it is changed only after the server
        // succeeds, so a failed call leaves flag and button unchanged.
        if (article.getCollected() != null && article.getCollected()) {
            new HttpRequestTask<Object>(this) {
                @Override
                protected void onSuccess(Object object) {
                    article.setCollected(false);
                    collectView.setSelected(false);
                }
            }.execute("/user/cancelCollectArticle/" + article.getId());
        } else {
            new HttpRequestTask<Object>(this) {
                @Override
                protected void onSuccess(Object object) {
                    article.setCollected(true);
                    collectView.setSelected(true);
                    Toast.makeText(getApplicationContext(), "收藏成功", Toast.LENGTH_SHORT).show();
                }
            }.execute("/user/collectArticle/" + article.getId());
        }
    }

    private void share() {
        // Same bottom-sheet dialog setup as addComment; each target button dismisses the dialog
        // before building its share request.
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(R.layout.view_share)
                .create();
        dialog.show();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        final WindowManager.LayoutParams windowParams = dialog.getWindow().getAttributes();
        windowParams.width = getResources().getDisplayMetrics().widthPixels;
        windowParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        windowParams.gravity = Gravity.BOTTOM;
        dialog.getWindow().setAttributes(windowParams);

        dialog.getWindow().getDecorView().findViewById(R.id.share_wechat_circle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // The shared link uses the same article-free path as the loaded page, built from
                // the article id.
                WXMediaMessage message = new WXMediaMessage(
                        new WXWebpageObject(String.format("%s/page/article-free?id=%d", "http://app.portal.example", article.getId()))
                );
                message.title = article.getTitle();

                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                // The launcher icon is encoded as the thumbnail; the true argument passes the
                // recycle flag to WxUtils.bmpToByteArray.
                message.thumbData = WxUtils.bmpToByteArray(bitmap, true);

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = "share article";
                req.message = message;
                // Timeline scene posts to the public feed; the other WeChat button below differs
                // only in using the chat-session scene.
                req.scene = SendMessageToWX.Req.WXSceneTimeline;

                iwxapi.sendReq(req);
            }
        });

        dialog.getWindow().getDecorView().findViewById(R.id.share_wechat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                WXMediaMessage message = new WXMediaMessage(
                        new WXWebpageObject(String.format("%s/page/article-free?id=%d", "http://app.portal.example", article.getId()))
                );
                message.title = article.getTitle();

                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                message.thumbData = WxUtils.bmpToByteArray(bitmap, true);

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = "share article";
                req.message = message;
                req.scene = SendMessageToWX.Req.WXSceneSession;

                iwxapi.sendReq(req);
            }
        });

        dialog.getWindow().getDecorView().findViewById(R.id.share_qq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Bundle bundle = new Bundle();
                bundle.putString(QQShare.SHARE_TO_QQ_TITLE, article.getTitle());
                bundle.putString(QQShare.SHARE_TO_QQ_TARGET_URL
                        , String.format("%s/page/article-free?id=%d", "http://app.portal.example", article.getId()));
                bundle.putString(QQShare.SHARE_TO_QQ_IMAGE_URL
                        , String.format("%s/image/ic_logo.png", "http://app.portal.example"));
                // QQ receives the title, target link and a logo image URL; no listener is passed,
                // so the share result is not observed.
                tencent.shareToQQ(ArticleActivity.this, bundle, null);
            }
        });

        dialog.getWindow().getDecorView().findViewById(R.id.share_sina).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                WeiboMultiMessage msg = new WeiboMultiMessage();
                WebpageObject webpageObject = new WebpageObject();
                Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                webpageObject.setThumbImage(thumb);
                webpageObject.title = article.getTitle();
                webpageObject.actionUrl = String.format("%s/page/article-free?id=%d", "http://app.portal.example", article.getId());
                webpageObject.description = "";
                // A random UUID gives each shared webpage object a distinct identity.
                webpageObject.identify = UUID.randomUUID().toString();
                webpageObject.defaultText = "";
                msg.mediaObject = webpageObject;

                // Weibo receives both the webpage card and the title as separate text.
                TextObject text = new TextObject();
                text.text = article.getTitle();
                msg.textObject = text;

                SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
                request.transaction = "share article";
                request.multiMessage = msg;

                weibo.sendRequest(ArticleActivity.this, request);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onCreate may have finished early without setting these up
        if (userLoginReceiver != null) {
            unregisterReceiver(userLoginReceiver);
        }
        if (webView != null) {
            webView.destroy();
        }
        // Clearing the field after destroy means later code in this class sees null rather than a
        // destroyed WebView.
        webView = null;
    }

    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Full-screen video from the page is shown in videoBox in landscape; onHideCustomView
            // reverses each step.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            videoBox.setVisibility(View.VISIBLE);
            videoBox.addView(view);
            super.onShowCustomView(view, callback);
        }

        @Override
        public void onHideCustomView() {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            videoBox.removeAllViews();
            videoBox.setVisibility(View.GONE);
            super.onHideCustomView();
        }
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only the portal's own pages open here, where the app bridge is attached; other links open in the browser.
            if (url.startsWith("https://app.portal.example/")) {
                // Returning true after loading keeps portal navigation inside this WebView with
                // the bridge; other links are handed off and not loaded here.
                view.loadUrl(url);
            } else {
                AndroidUtil.openWebPage(ArticleActivity.this, url);
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

        }

        @Override
        public void onPageFinished(WebView view, String url) {

        }
    }

    private class UserLoginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Recreating reruns onCreate, so the page reloads with the new token and the comment
            // adapter starts empty again.
            ArticleActivity.this.recreate();
        }
    }

    private final class DefaultPagerAdapter extends PagerAdapter {
        // Page 0 shows the article, page 1 the comment list
        @Override
        public Object instantiateItem(View container, int position) {
            // Both pages are views created in onCreate; the same webView and listView objects are
            // returned on every call for their position.
            return position == 0 ? webView : listView;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are matched by identity, which works because instantiateItem returns the page
            // views themselves.
            return view == object;
        }
    }

    private final class CommentListAdapter extends HolderListAdapter<CommentListAdapter.Holder, Comment> {
        /**
         * One inflater per adapter loads portraits into the item image views.
         */
        private final UserPortraitInflater userPortraitInflater = new UserPortraitInflater(ArticleActivity.this);

        public CommentListAdapter(List<Comment> list) {
            super(list, Holder.class);
        }

        @Override
        protected View onCreateItemView(ViewGroup parent) {
            return LayoutInflater.from(ArticleActivity.this).inflate(R.layout.item_article_comment, parent, false);
        }

        @Override
        protected void onFillItemView(int position, View view, Holder holder, Comment item) {
            User user = item.getUser();
            // A missing portrait falls back to the bundled default image, and a missing nickname
            // falls back to the mobile number.
            if (user.getPortrait() != null) {
                userPortraitInflater.inflate(holder.userPortrait, user.getPortrait());
            } else {
                holder.userPortrait.setImageResource(R.drawable.img_user_portrait);
            }
            if (user.getNickname() != null) {
                holder.userName.setText(user.getNickname());
            } else {
                holder.userName.setText(user.getMobile());
            }
            holder.content.setText(item.getContent());
        }

        /**
         * Field names are expected to match view ids in item_article_comment, since
         * HolderListAdapter receives only this class.
         */
        final class Holder {
            com.selsara.medicineguide.widget.ImageView userPortrait;
            TextView userName;
            TextView content;
        }
    }

    /**
     * Only the article id is passed; the page is fetched by id and the article object arrives
     * later through the bridge.
     */
    public static void openWith(Context context, long articleId) {
        Intent intent = new Intent(context, ArticleActivity.class);
        intent.putExtra("articleId", articleId);
        context.startActivity(intent);
    }
}

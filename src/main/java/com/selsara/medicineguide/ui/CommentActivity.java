/*
 * Lists the current user's own comments page by page, using the same cursor-and-type scheme as the
 * other list screens: 0 for an initial or resume load, 1 for a pull refresh, 2 for load-more.
 * getCommentList is the only place that talks to the server; it creates the adapter on the first
 * success and replaces or appends rows after that. The inner adapter draws each comment with its
 * author and the article it belongs to, and opens that article when a row is tapped.
 */
package com.selsara.medicineguide.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.selsara.medicineguide.R;
import com.selsara.medicineguide.req.PageReq;
import com.selsara.medicineguide.rsp.PageRsp;
import com.selsara.medicineguide.tool.HttpRequestTask;
import com.selsara.medicineguide.tool.QiniuImageInflater;
import com.selsara.medicineguide.utils.DimenUtils;
import com.selsara.medicineguide.vo.Article;
import com.selsara.medicineguide.vo.Comment;
import com.selsara.medicineguide.vo.User;
import com.selsara.medicineguide.widget.HolderListAdapter;
import com.selsara.medicineguide.widget.ImageView;
import com.selsara.medicineguide.widget.ListView;
import com.selsara.medicineguide.widget.UserPortraitInflater;

import java.io.File;
import java.util.List;

public class CommentActivity extends AppCompatActivity implements ListView.OnPullRefreshListener, ListView.OnLoadMoreListener {

    /**
     * Single page cursor sent with every request. Callers set it before calling getCommentList.
     */
    private PageReq listReq;
    private ListView listView;
    /**
     * Null until the first successful load. It is the list's adapter and also its item click
     * handler.
     */
    private CommentListAdapter listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);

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

        listReq = new PageReq();
        listView = (ListView) findViewById(R.id.list);
        listView.setPullRefreshEnabled(this);
        listView.setLoadMoreEnabled(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the foreground resets to the first page, so comments added or removed
        // elsewhere appear.
        listReq.setPage(0);
        getCommentList(0);
    }

    @Override
    public void onPullRefresh() {
        listReq.setPage(0);
        getCommentList(1);
    }

    @Override
    public void onLoadMore() {
        // Advanced before the request because listReq is sent as the request body. A failed load
        // rolls it back in onError.
        listReq.setPage(listReq.getPage() + 1);
        getCommentList(2);
    }

    private void getCommentList(final int type) {
        new HttpRequestTask<PageRsp<Comment>>(this) {
            @Override
            protected void onSuccess(PageRsp<Comment> page) {
                if (type == 1) {
                    listView.onPullRefreshComplete(true);
                }
                if (listAdapter != null) {
                    // Only load-more appends. Initial, resume and refresh loads replace the whole
                    // list with the returned page.
                    if (type == 2) {
                        listAdapter.addDataList(page.getContent());
                    } else {
                        listAdapter.setDataList(page.getContent());
                    }
                } else {
                    listAdapter = new CommentListAdapter(page.getContent());
                    listView.setAdapter(listAdapter);
                    listView.setOnItemClickListener(listAdapter);
                }
                // True while pages remain past the current one. For example, with 2 total pages:
                // after page 0, 2 > 1 is true; after page 1, 2 > 2 is false.
                listView.onLoadMoreComplete(page.getTotalPages() > listReq.getPage() + 1);
            }

            @Override
            protected void onError(com.selsara.medicineguide.vo.Error error) {
                super.onError(error);
                if (type == 1) {
                    listView.onPullRefreshComplete(false);
                } else if (type == 2) {
                    // Returns the cursor to the last page that loaded, so a retry asks for the
                    // same page.
                    listReq.setPage(listReq.getPage() - 1);
                    listView.onLoadMoreComplete(true);
                }
            }
        }.execute("/comment/user/list", listReq, new TypeToken<PageRsp<Comment>>() {
        });
    }

    /**
     * Row adapter for comments. Holder.class is handed to the base adapter, and onFillItemView
     * receives a Holder for each row.
     */
    private final class CommentListAdapter extends HolderListAdapter<CommentListAdapter.Holder, Comment> {

        private final UserPortraitInflater userPortraitInflater;
        private final QiniuImageInflater previewImageInflater;

        CommentListAdapter(List<Comment> list) {
            super(list, Holder.class);
            // Both inflaters are built once per adapter and reused for every row.
            this.userPortraitInflater = new UserPortraitInflater(getApplicationContext());
            // Preview images use an article_preview folder under the cache directory. 120 dp and
            // 80 dp are converted to pixels for the current screen density.
            this.previewImageInflater = new QiniuImageInflater(true, new File(getCacheDir(), "article_preview"), DimenUtils.dp2px(getBaseContext(), 120), DimenUtils.dp2px(getBaseContext(), 80));
        }

        @Override
        protected View onCreateItemView(ViewGroup parent) {
            return getLayoutInflater().inflate(R.layout.item_comment, parent, false);
        }

        @Override
        protected void onFillItemView(int position, View view, Holder holder, Comment data) {
            User user = data.getUser();
            // Each branch sets visibility both ways, so a row view used again for another comment
            // never keeps the previous comment's state.
            if (user != null) {
                holder.user.setVisibility(View.VISIBLE);
                if (user.getPortrait() != null) {
                    userPortraitInflater.inflate(holder.userPortrait, user.getPortrait());
                } else {
                    // Without a portrait the default drawable is set explicitly, so an image left
                    // from an earlier row does not remain.
                    holder.userPortrait.setImageResource(R.drawable.img_user_portrait);
                }
                if (user.getNickname() != null) {
                    holder.userName.setText(user.getNickname());
                } else {
                    // The nickname is preferred. The mobile number is shown only when the nickname
                    // is null.
                    holder.userName.setText(user.getMobile());
                }
            } else {
                holder.user.setVisibility(View.GONE);
            }
            holder.content.setText(data.getContent());
            Article article = data.getArticle();
            if (article != null) {
                holder.article.setVisibility(View.VISIBLE);
                // Only the first illustration is used as the preview. An empty list falls back to
                // the default article image.
                if (article.getIllustrationList().size() > 0) {
                    previewImageInflater.inflate(holder.preview, article.getIllustrationList().get(0).getImageName());
                } else {
                    holder.preview.setImageResource(R.drawable.img_article);
                }
                holder.title.setText(article.getTitle());
            } else {
                holder.article.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onItemViewClick(View view, int position, Comment data) {
            // Opens the article using the comment's own articleId field, not the id of the
            // embedded Article.
            ArticleActivity.openWith(CommentActivity.this, data.getArticleId());
        }

        final class Holder {
            View user;
            ImageView userPortrait;
            TextView userName;
            TextView content;
            View article;
            ImageView preview;
            TextView title;
        }
    }
}

/*
 * Combines two lists on one ListView, chosen by a two-tab bar. The first tab shows the user's
 * feedback as one unpaged list and has a footer with a button that opens a bottom dialog for new
 * feedback. The second tab shows paged FAQ entries. Each tab keeps its own adapter, and switching
 * tabs swaps the adapter instead of refetching once it exists. The footer's visibility doubles as
 * the record of which tab is active: onPullRefresh and onLoadMore read it to decide which request
 * to send.
 */
package com.selsara.medicineguide.ui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.selsara.medicineguide.R;
import com.selsara.medicineguide.req.PageReq;
import com.selsara.medicineguide.rsp.PageRsp;
import com.selsara.medicineguide.tool.HttpRequestTask;
import com.selsara.medicineguide.utils.StringUtils;
import com.selsara.medicineguide.vo.Faq;
import com.selsara.medicineguide.vo.Feedback;
import com.selsara.medicineguide.widget.HolderListAdapter;
import com.selsara.medicineguide.widget.ListView;

import java.util.List;

public class FeedbackActivity extends AppCompatActivity implements ListView.OnPullRefreshListener, ListView.OnLoadMoreListener, View.OnClickListener, TabLayout.OnTabSelectedListener {

    /**
     * Page cursor for the FAQ list only. The feedback list is fetched whole and has no cursor.
     */
    private PageReq listFaqReq;
    private ListView listView;
    /**
     * Visible only on the feedback tab. Refresh and load-more use isShown() on it to tell which
     * tab is active.
     */
    private View footerView;
    private FeedbackListAdapter feedbackListAdapter;
    private FaqListAdapter faqListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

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

        listFaqReq = new PageReq();
        listView = (ListView) findViewById(R.id.list);
        listView.setPullRefreshEnabled(this);
        listView.setLoadMoreEnabled(this);
        footerView = findViewById(R.id.footer);

        TabLayout tab = (TabLayout) findViewById(R.id.tab);
        tab.addTab(tab.newTab().setText("我的意见"));
        tab.addTab(tab.newTab().setText("常见问题"));
        // The first tab added is selected before this listener is registered, so no callback fires
        // for it. The first feedback load is started explicitly below.
        tab.addOnTabSelectedListener(this);

        findViewById(R.id.feedback).setOnClickListener(this);

        listFeedback(0);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        if (tab.getPosition() == 0) {
            footerView.setVisibility(View.VISIBLE);
            if (feedbackListAdapter != null) {
                listView.setAdapter(feedbackListAdapter);
                // Moves the list toward its end when switching back to feedback, as is also done
                // after an initial feedback load.
                listView.setSelection(listView.getBottom());
            } else {
                listFeedback(0);
            }
        } else {
            footerView.setVisibility(View.GONE);
            if (faqListAdapter != null) {
                // The FAQ adapter is restored with the rows already loaded; its page cursor is
                // left where it was.
                listView.setAdapter(faqListAdapter);
            } else {
                listFaq(0);
            }
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.feedback) {
            feedback();
        }
    }

    private void feedback() {
        final AlertDialog dialog = new AlertDialog.Builder(FeedbackActivity.this).setView(R.layout.view_feedback).create();
        // show() runs first so the dialog's content view exists before the window is resized and
        // the submit button is looked up through the decor view.
        dialog.show();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // Full screen width, wrapped height and bottom gravity make the dialog sit as a panel at
        // the bottom of the screen.
        lp.width = getResources().getDisplayMetrics().widthPixels;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM;
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().getDecorView().findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = ((EditText) dialog.getWindow().getDecorView().findViewById(R.id.content)).getText().toString();
                // Text is checked after StringUtils.removeBlanks. If StringUtils.isValid rejects
                // it, a toast appears and the dialog stays open.
                content = StringUtils.removeBlanks(content);
                if (!StringUtils.isValid(content)) {
                    Toast.makeText(getApplicationContext(), "请输入反馈内容", Toast.LENGTH_SHORT).show();
                } else {
                    new HttpRequestTask<Object>(FeedbackActivity.this) {
                        @Override
                        protected void onSuccess(Object obj) {
                            dialog.dismiss();
                            Toast.makeText(getApplicationContext(), "反馈成功", Toast.LENGTH_SHORT).show();
                            // After a successful submit the feedback list is reloaded as type 0,
                            // which also scrolls to its end.
                            listFeedback(0);
                        }
                    }.execute("/feedback/user/feedback/", content);
                }
            }
        });
    }

    @Override
    public void onPullRefresh() {
        if (footerView.isShown()) {
            // The feedback list has no page cursor, so a refresh just fetches it again.
            listFeedback(1);
        } else {
            listFaqReq.setPage(0);
            listFaq(1);
        }
    }

    @Override
    public void onLoadMore() {
        // Load-more does nothing on the feedback tab, because that list arrives in one response.
        if (!footerView.isShown()) {
            listFaqReq.setPage(listFaqReq.getPage() + 1);
            listFaq(2);
        }
    }

    /**
     * Fetches the complete feedback list, with the same type codes as listFaq: 0 for initial, 1
     * for pull refresh. Only success with type 0 scrolls to the end.
     */
    private void listFeedback(final int type) {
        new HttpRequestTask<List<Feedback>>(this) {
            @Override
            protected void onSuccess(List<Feedback> list) {
                if (type == 1) {
                    listView.onPullRefreshComplete(true);
                }
                if (feedbackListAdapter != null) {
                    feedbackListAdapter.setDataList(list);
                } else {
                    feedbackListAdapter = new FeedbackListAdapter(list);
                    listView.setAdapter(feedbackListAdapter);
                }
                // Always reports that no more data follows, since the whole list came in this
                // response.
                listView.onLoadMoreComplete(false);
                if (type == 0) {
                    listView.setSelection(listView.getBottom());
                }
            }

            @Override
            protected void onError(com.selsara.medicineguide.vo.Error error) {
                super.onError(error);
                if (type == 1) {
                    listView.onPullRefreshComplete(false);
                } else if (type == 2) {
                    listView.onLoadMoreComplete(false);
                }
            }
        }.execute("/feedback/user/list", new TypeToken<List<Feedback>>() {
        });
    }

    private void listFaq(final int type) {
        new HttpRequestTask<PageRsp<Faq>>(this) {
            @Override
            protected void onSuccess(PageRsp<Faq> page) {
                if (type == 1) {
                    listView.onPullRefreshComplete(true);
                }
                if (faqListAdapter != null) {
                    if (type == 2) {
                        faqListAdapter.addDataList(page.getContent());
                    } else {
                        faqListAdapter.setDataList(page.getContent());
                    }
                } else {
                    faqListAdapter = new FaqListAdapter(page.getContent());
                    listView.setAdapter(faqListAdapter);
                }
                // True while FAQ pages remain. For example, with 4 total pages, page 3 gives 4 >
                // 4, which is false and ends paging.
                listView.onLoadMoreComplete(page.getTotalPages() > listFaqReq.getPage() + 1);
            }

            @Override
            protected void onError(com.selsara.medicineguide.vo.Error error) {
                super.onError(error);
                if (type == 1) {
                    listView.onPullRefreshComplete(false);
                } else if (type == 2) {
                    // Steps the cursor back after a failed load-more, so the next attempt asks for
                    // the same page.
                    listFaqReq.setPage(listFaqReq.getPage() - 1);
                    listView.onLoadMoreComplete(true);
                }
            }
        }.execute("/faq/list", listFaqReq, new TypeToken<PageRsp<Faq>>() {
        });
    }

    private final class FeedbackListAdapter extends HolderListAdapter<FeedbackListAdapter.Holder, Feedback> {

        FeedbackListAdapter(List<Feedback> list) {
            super(list, Holder.class);
        }

        @Override
        protected View onCreateItemView(ViewGroup parent) {
            return getLayoutInflater().inflate(R.layout.item_feedback, parent, false);
        }

        @Override
        protected void onFillItemView(int position, View view, Holder holder, Feedback data) {
            holder.content.setText(data.getContent());
            // The reply line is hidden when the feedback has no reply and shown with the reply's
            // content when it does.
            if (data.getReply() != null) {
                holder.reply.setVisibility(View.VISIBLE);
                holder.reply.setText(data.getReply().getContent());
            } else {
                holder.reply.setVisibility(View.GONE);
            }
        }

        final class Holder {
            TextView content;
            TextView reply;
        }
    }

    private final class FaqListAdapter extends HolderListAdapter<FaqListAdapter.Holder, Faq> {

        FaqListAdapter(List<Faq> list) {
            super(list, Holder.class);
        }

        @Override
        protected View onCreateItemView(ViewGroup parent) {
            return getLayoutInflater().inflate(R.layout.item_faq, parent, false);
        }

        @Override
        protected void onFillItemView(int position, View view, Holder holder, Faq data) {
            holder.question.setText(data.getQuestion());
            holder.answer.setText(data.getAnswer());
        }

        final class Holder {
            TextView question;
            TextView answer;
        }
    }
}

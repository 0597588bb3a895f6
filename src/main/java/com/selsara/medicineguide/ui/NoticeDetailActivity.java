/*
 * Displays one notice fetched from the server by its id. openWith puts the id into the launching
 * intent. onCreate reads it back after setting up a title-less toolbar whose navigation button
 * closes the screen. It then requests /notice/get/{id} and fills the title, date and content views
 * from the returned Notice.
 */
package com.selsara.medicineguide.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.selsara.medicineguide.R;
import com.selsara.medicineguide.tool.HttpRequestTask;
import com.selsara.medicineguide.vo.Notice;

/**
 * Shows one notice: its title, date and content, loaded by id.
 */
public class NoticeDetailActivity extends AppCompatActivity {

    /**
     * Stores the id under the "noticeId" extra, the key onCreate reads.
     */
    public static void openWith(Context context, long noticeId) {
        Intent intent = new Intent(context, NoticeDetailActivity.class);
        intent.putExtra("noticeId", noticeId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // The notice title goes into R.id.title instead, so the action bar's own title is
            // hidden.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Without a noticeId extra the id defaults to 0, giving the path /notice/get/0. In
        // onSuccess, %tF prints the creation date as ISO year-month-day.
        new HttpRequestTask<Notice>(this) {
            @Override
            protected void onSuccess(Notice notice) {
                ((TextView) findViewById(R.id.title)).setText(notice.getTitle());
                ((TextView) findViewById(R.id.time)).setText(String.format("%tF", notice.getCreateTime()));
                ((TextView) findViewById(R.id.content)).setText(notice.getContent());
            }
        }.execute("/notice/get/" + getIntent().getLongExtra("noticeId", 0), new TypeToken<Notice>() {});
    }
}

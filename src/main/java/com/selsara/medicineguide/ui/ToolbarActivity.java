package com.selsara.medicineguide.ui;

import android.support.v7.widget.Toolbar;
import android.view.View;

import com.selsara.medicineguide.R;

/**
 * An activity whose layout holds R.id.toolbar. initToolbar makes it the action bar, showing the
 * title, and its navigation button calls onBack.
 */
public abstract class ToolbarActivity extends BaseActivity {

    void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Set after setSupportActionBar, which installs a listener of its own.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBack();
            }
        });
    }

    protected void onBack() {
        finish();
    }
}

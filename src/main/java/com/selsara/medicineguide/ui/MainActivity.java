/*
 * Main screen with a tab group: it fetches the categories, makes a tab and a MainFragment for each
 * of the first three, plus a CenterFragment for the fixed center tab, and switches tabs by hiding
 * one fragment and showing another. Fragments are found by tag, so ids and tags must stay in step:
 * a category tab's id is its category id and its fragment's tag is "main-fragment-" plus that id.
 * Token changes refresh the fragments' data through onAccessTokenChange.
 */
package com.selsara.medicineguide.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.tencent.tauth.Tencent;
import com.selsara.medicineguide.R;
import com.selsara.medicineguide.ui.fragment.CenterFragment;
import com.selsara.medicineguide.util.HttpClient;
import com.selsara.medicineguide.vo.Category;

import java.util.List;

public class MainActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {

    /**
     * The fragment now shown; onCheckedChanged hides it before showing the next, so it must be set
     * before the tab listener is attached.
     */
    private Fragment currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No fragment is restored after a recreation: listCategory adds the tabs' fragments again.
        super.onCreate(null);
        setContentView(R.layout.activity_main);

        listCategory();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        // For example, checking the tab whose id is 7 shows the fragment tagged "main-fragment-7";
        // the center tab uses the fixed tag "center-fragment".
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.hide(currentFragment);

        if (checkedId == R.id.center) {
            currentFragment = fragmentManager.findFragmentByTag("center-fragment");
        } else {
            currentFragment = fragmentManager.findFragmentByTag("main-fragment-" + checkedId);
        }

        transaction.show(currentFragment);
        transaction.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Tencent.onActivityResultData(requestCode, resultCode, data, null);
    }

    @Override
    public void onAccessTokenChange() {
        // Hidden fragments stay in the manager, so they are refreshed as well as the visible one.
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragmentList) {
            if (fragment instanceof MainFragment) {
                ((MainFragment) fragment).listColumn();
            } else if (fragment instanceof CenterFragment){
                ((CenterFragment) fragment).setUserInfo();
            }
        }
    }

    private void listCategory() {
        // The page loader covers the screen until the request answers; on error it becomes a retry
        // prompt that repeats this whole method.
        showLoader();
        HttpClient.get("/categories?sort=order,desc", new HttpClient.Callback<List<Category>>(this) {
            @Override
            public void onSuccess(List<Category> data) {
                hideLoader();

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                // The center fragment is always added, so the center tab has content even with no
                // categories.
                CenterFragment centerFragment = new CenterFragment();
                transaction.add(R.id.fragment_container, centerFragment, "center-fragment");
                RadioGroup tabContainer = (RadioGroup) findViewById(R.id.tab_container);
                if (data.size() > 0) {
                    // 最多显示前 3 个分类，按钮 id 设为分类 id
                    for (int i = 0; i < Math.min(data.size(), 3); i++) {
                        // Only the first three children of the tab group are reused; for
                        // categories with ids 7, 3, 9 and 5 the tabs get ids 7, 3 and 9, and
                        // category 5 gets no tab.
                        Long categoryId = data.get(i).getId();
                        RadioButton radioButton = (RadioButton) tabContainer.getChildAt(i);
                        // Using the category id as the view id lets onCheckedChanged rebuild the
                        // fragment tag from checkedId alone.
                        radioButton.setId(categoryId.intValue());
                        radioButton.setText(data.get(i).getName());
                        radioButton.setVisibility(View.VISIBLE);

                        MainFragment fragment = MainFragment.newInstance(i, categoryId);
                        transaction.add(R.id.fragment_container, fragment, "main-fragment-" + categoryId);
                        if (i == 0) {
                            // Checked before the listener is attached below, so onCheckedChanged
                            // does not run during setup while the transaction is still
                            // uncommitted.
                            radioButton.setChecked(true);
                            currentFragment = fragment;
                        } else {
                            transaction.hide(fragment);
                        }
                    }
                    transaction.hide(centerFragment);
                } else {
                    // With no categories no category tab is made visible here and the center
                    // fragment is the one shown.
                    currentFragment = centerFragment;
                }
                transaction.commit();

                // Attached only now, after currentFragment is set and the fragments are added.
                tabContainer.setOnCheckedChangeListener(MainActivity.this);
                tabContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(com.selsara.medicineguide.vo.Error error) {
                showError(error.getMessage(), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listCategory();
                    }
                });
            }
        });
    }
}

/*
 * Backs a tabbed pager of column fragments, each page titled from a matching string. addFragment
 * appends to two parallel lists, so index i gives both a page and its title. Returning
 * POSITION_NONE makes notifyDataSetChanged rebuild every page.
 */
package com.selsara.medicineguide.widget;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.selsara.medicineguide.ui.fragment.ColumnFragment;

import java.util.ArrayList;
import java.util.List;

public class ColumnFragmentPagerAdapter extends FragmentPagerAdapter {
    private List<ColumnFragment> columnFragmentList = new ArrayList<>();
    private List<String> columnFragmentTitleList = new ArrayList<>();

    public ColumnFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * This is the only writer of both lists, which keeps their sizes and order equal. Call it
     * before handing the adapter to a pager.
     */
    public void addFragment(ColumnFragment columnFragment, String title) {
        columnFragmentList.add(columnFragment);
        columnFragmentTitleList.add(title);
    }

    @Override
    public Fragment getItem(int position) {
        return columnFragmentList.get(position);
    }

    @Override
    public int getCount() {
        return columnFragmentList.size();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return columnFragmentTitleList.get(position);
    }
}

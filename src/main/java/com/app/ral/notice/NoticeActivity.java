/*
 * Hosts a two-tab notice screen: a ViewPager whose pages are NoticeFragments built with their
 * index, with tab labels taken from TITLES through setupWithViewPager. initDatas uses the pager
 * looked up in initViews, so the views must be found first.
 */
package com.app.ral.notice;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.androidkun.xtablayout.XTabLayout;
import com.app.ral.CBaseActivity;
import com.app.ral.R;

public class NoticeActivity extends CBaseActivity {

    /**
     * The array length sets the page count, and each index gives that page's tab label.
     */
    private static final String[] TITLES = new String[]{"系统消息", "通知"};
    private XTabLayout tabs;
    private ViewPager viewpager;

    @Override
    public void initViews() {
        tabs = getView(R.id.tabs);
        viewpager = getView(R.id.viewpager);
    }

    @Override
    public void initDatas() {
        viewpager.setAdapter(new FragmentAdapter(getSupportFragmentManager()));
        tabs.setupWithViewPager(viewpager);
    }

    @Override
    public int getContentView() {
        return R.layout.notice_layout;
    }

    @Override
    public void initListeners() {

    }

    class FragmentAdapter extends FragmentStatePagerAdapter {

        public FragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // A new fragment is built on each call, with the page position as its only argument.
            return new NoticeFragment(position);
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as changed on notifyDataSetChanged,
            // so fragments are recreated rather than kept.
            return POSITION_NONE;
        }
    }
}

package com.app.ral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.app.ral.notice.NoticeActivity;
import com.app.ral.notice.NoticeFragment;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The message icon's screen: system messages and notices, one tab each. */
@RunWith(RobolectricTestRunner.class)
public class NoticeTest {

    @Test
    public void messageIconOpensBothTabsAndTapOrSwipeChangesThePage() throws Exception {
        // Home must finish loading before the message icon is used.
        MainActivity main = HomeTest.loaded(StandIns.loginToMain(), "多云");
        main.findViewById(R.id.msg_img).performClick();
        final NoticeActivity notices = StandIns.follow(NoticeActivity.class);
        // The tab layout's first child is the strip that holds one view per tab, in page order.
        ViewGroup strip = (ViewGroup) ((ViewGroup) notices.findViewById(R.id.tabs)).getChildAt(0);
        ViewPager pager = notices.findViewById(R.id.viewpager);
        assertEquals("系统消息", ((TextView) strip.getChildAt(0)).getText().toString());
        assertEquals("通知", ((TextView) strip.getChildAt(1)).getText().toString());
        waitPage(notices, 0, "欢迎使用智能家居，您的主机“我的家”已绑定成功");

        // Tapping a tab must move the pager to that page and mark the tab selected.
        strip.getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(strip.getChildAt(1).isSelected());
        waitPage(notices, 1, "系统将于今晚22:00升级维护，届时远程控制暂停使用");

        // a swipe to the right goes back to the first page and its tab
        pager.beginFakeDrag();
        // A drag of 60% of the width to the right passes half a page, so the pager settles on the
        // previous page.
        pager.fakeDragBy(pager.getWidth() * 0.6f);
        pager.endFakeDrag();
        assertEquals(0, pager.getCurrentItem());
        assertTrue(strip.getChildAt(0).isSelected());
    }

    /** Waits until the page's list holds the two notices of its type, the given one first. */
    private static void waitPage(final NoticeActivity notices, final int position, final String first) throws Exception {
        HomeTest.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Fragment fragment : notices.getSupportFragmentManager().getFragments()) {
                    View view = fragment.getView();
                    // Both pages' fragments can be attached at once, so the page is found by its
                    // position argument. Its view is null until it has been created.
                    if (fragment instanceof NoticeFragment && fragment.getArguments().getInt("position") == position && view != null) {
                        RecyclerView list = view.findViewById(R.id.notice_listview);
                        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
                        // The check returns at the first matching fragment, and a false result
                        // here is retried by until.
                        return list.getAdapter().getItemCount() == 2 && holder != null
                                && first.equals(((TextView) holder.itemView.findViewById(R.id.content_tv)).getText().toString());
                    }
                }
                return false;
            }
        });
    }
}

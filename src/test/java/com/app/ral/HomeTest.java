package com.app.ral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.app.devlib.app.App;
import com.app.devlib.biz.BoxBiz;
import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.models.SystemStateBean;
import com.app.devlib.util.SharedPrefUtils;
import com.app.ral.home.HomeFragment;
import com.app.ral.me.MeFragment;
import com.app.ral.room.RoomFragment;
import com.app.ral.utils.RalConstData;
import com.app.ral.views.dialogs.ConfirmDialog;

import java.security.Permission;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The home tab: the dashboard of the selected box, its controls, and the tabs of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Starts from a fresh login and checks the first box's dashboard once its weather has arrived.
     */
    @Test
    public void dashboardShowsTheSelectedBoxAfterLogin() throws Exception {
        MainActivity main = loaded(StandIns.loginToMain(), "多云");
        assertEquals("EDGE001", App.selectBoxDeviceNo);
        assertEquals("EDGE001", SharedPrefUtils.obtainData(main, "select_box", null));
        assertFalse(offlineDialogShown(main));
        assertEquals(RalConstData.MODE_VALUES.indexOf("heating"), selectedMode(main));
        assertEquals(1, ((SeekBar) main.findViewById(R.id.windspeed_seekbar)).getProgress());
        assertEquals("中速", text(main, R.id.windspeed_tv));
        // Medium fan speed spins the fan icon once every 2000 ms; the high speed checked below
        // spins it every 1000 ms.
        assertEquals(2000, main.findViewById(R.id.windspeed_img).getAnimation().getDuration());
        assertTrue(sceneShown(main, "default").call());
        assertEquals("上海·上海", text(main, R.id.local_tv));
        assertEquals("系统将于今晚22:00升级维护，届时远程控制暂停使用", text(main, R.id.notice_tv));
        assertTrue(main.findViewById(R.id.notice_tv).isSelected());
        assertLogo(main, false);
        assertEquals(6, ((RecyclerView) main.findViewById(R.id.airinfo_listview)).getAdapter().getItemCount());
        assertEquals(View.GONE, main.findViewById(R.id.air_empty).getVisibility());
        // Child 0 of the axis is its top label. With a day top of 2.5, the label at index 4 reads
        // 0.5.
        assertEquals("2.5", axisLabel(main, 0));
        assertEquals("0.5", axisLabel(main, 4));
    }

    @Test
    public void rememberedOfflineBoxIsSelectedAtTheNextStartWithTheThemeLogo() throws Exception {
        final MainActivity first = loaded(StandIns.loginToMain(), "多云");
        // The stored theme logo must exist before the restart, or the second activity could not
        // show it.
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SharedPrefUtils.obtainData(first, "appLogo", null) != null;
            }
        });
        // the next start of the app, with EDGE002 (offline, system off) remembered; it is not the first box
        SharedPrefUtils.saveData(first, "select_box", "EDGE002");
        // A new MainActivity without a login stands for the next start. It relies on the token and
        // choices the first login stored.
        final MainActivity main = loaded(Robolectric.buildActivity(MainActivity.class).setup().get(), "小雨");
        assertEquals("EDGE002", App.selectBoxDeviceNo);
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return offlineDialogShown(main);
            }
        });
        // With the system off, no mode title is white, and this box has only two air readings.
        assertEquals(-1, selectedMode(main));
        assertEquals(2, ((RecyclerView) main.findViewById(R.id.airinfo_listview)).getAdapter().getItemCount());
        assertLogo(main, true);
    }

    @Test
    public void energyChartTabsReloadItAndTheAxisTopRoundsUpTheMaximum() throws Exception {
        final MainActivity main = loaded(StandIns.loginToMain(), "多云");
        // year: 380 is whole, the top is 380; month: 12.5 has 50 hundredths, the top goes up to 13
        main.findViewById(R.id.tv_year).performClick();
        waitAxisTop(main, "380.0");
        main.findViewById(R.id.tv_month).performClick();
        waitAxisTop(main, "13.0");
        // day: 2.2 has 20 hundredths, the top goes up to the next 50
        main.findViewById(R.id.tv_day).performClick();
        waitAxisTop(main, "2.5");
        // The chart view is looked up before the toggle so its visibility can be followed across
        // both clicks.
        View chart = main.findViewById(R.id.bar_scrollview);
        main.findViewById(R.id.more_energy).performClick();
        assertEquals(View.GONE, chart.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.todayenerggy_tv).getVisibility());
        main.findViewById(R.id.more_energy).performClick();
        assertTrue(chart.isShown());
    }

    @Test
    public void modeFanAndSceneControlsSendToTheBox() throws Exception {
        final MainActivity main = loaded(StandIns.loginToMain(), "多云");
        final int running = selectedMode(main);
        assertTrue(running >= 0);
        // Another mode index: 1 when mode 0 runs, otherwise 0.
        final int other = running == 0 ? 1 : 0;
        // one running: a tap on another mode asks first; no keeps it, yes switches
        tapMode(main, other);
        assertEquals("是否切换到" + RalConstData.MODE_TITLES.get(other) + "模式", confirmText());
        // left_tv is the dialog's refusing button and right_tv, in confirm, the accepting one.
        ShadowDialog.getLatestDialog().findViewById(R.id.left_tv).performClick();
        assertEquals(running, selectedMode(main));
        tapMode(main, other);
        confirm();
        waitMode(main, other);
        assertEquals(RalConstData.MODE_VALUES.get(other), state().mode);
        // a tap on the running one asks to close the system
        tapMode(main, other);
        assertEquals("确认关闭系统吗？", confirmText());
        confirm();
        waitMode(main, -1);
        assertFalse(state().systemSwitch);
        // none running: a tap switches on at once
        Dialog last = ShadowDialog.getLatestDialog();
        tapMode(main, running);
        waitMode(main, running);
        assertTrue(last == ShadowDialog.getLatestDialog());
        assertTrue(state().systemSwitch);
        assertEquals(RalConstData.MODE_VALUES.get(running), state().mode);

        SeekBar fan = main.findViewById(R.id.windspeed_seekbar);
        int speed = fan.getProgress();
        // Steps toward the side that has room, so the progress always changes. From 1 it goes
        // right to 2, from 2 left to 1. The back key undoes the step.
        int key = speed < 2 ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT;
        int back = speed < 2 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
        long duration = main.findViewById(R.id.windspeed_img).getAnimation().getDuration();
        fan.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        int changed = fan.getProgress();
        assertEquals(RalConstData.WIND_SPEED_TEXT.get(changed), text(main, R.id.windspeed_tv));
        // A faster speed must shorten the spin duration and a slower one lengthen it.
        assertEquals(changed > speed, main.findViewById(R.id.windspeed_img).getAnimation().getDuration() < duration);
        // Waits for the platform's own state, not the screen, so the test proves the value was
        // sent.
        waitFan(RalConstData.WIND_SPEED_VALUE.get(changed));
        fan.onKeyDown(back, new KeyEvent(KeyEvent.ACTION_DOWN, back));
        waitFan(RalConstData.WIND_SPEED_VALUE.get(speed));

        String scene = state().scene;
        // Taps the scene that is not active, then the original one, leaving the platform's scene
        // as it was found.
        String tapped = "default".equals(scene) ? "leaveHome" : "default";
        main.findViewById("default".equals(tapped) ? R.id.intelligent_mode_tv : R.id.leave_home_mode_tv).performClick();
        until(sceneShown(main, tapped));
        assertEquals(tapped, state().scene);
        main.findViewById("default".equals(scene) ? R.id.intelligent_mode_tv : R.id.leave_home_mode_tv).performClick();
        until(sceneShown(main, scene));
    }

    @Test
    public void sceneIconsAndModeStayWhenThePlatformRefusesAndStateRules() throws Exception {
        final MainActivity main = loaded(StandIns.loginToMain(), "多云");
        final String scene = state().scene;
        final int running = selectedMode(main);
        String box = App.selectBoxDeviceNo;
        // Requests for an unknown box are refused, so the scene tap and the mode switch must leave
        // the screen unchanged. The real box is put back in finally.
        App.selectBoxDeviceNo = "NO-SUCH-BOX";
        try {
            main.findViewById("default".equals(scene) ? R.id.leave_home_mode_tv : R.id.intelligent_mode_tv).performClick();
            tapMode(main, running == 0 ? 1 : 0);
            confirm();
            // the platform refuses the unknown box (this request is sent after the tap's)
            final Object[] refused = new Object[1];
            BoxBiz.changeScene(main, App.selectBoxDeviceNo, "default", new OnHttpRequestListener() {
                @Override
                public void onResult(int code, String msg, Object data) {
                    refused[0] = code;
                }
            });
            // Waiting for this later answer and then idling the main looper gives the taps'
            // answers time to be handled before the icons and mode are checked.
            StandIns.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return refused[0] != null;
                }
            }, 15000);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, refused[0]);
        } finally {
            App.selectBoxDeviceNo = box;
        }
        assertTrue(sceneShown(main, scene).call());
        assertEquals(running, selectedMode(main));
        // scenes the platform accepts before the box's first state is in show as well
        HomeFragment home = (HomeFragment) fragment(main, HomeFragment.class);
        // Clearing the fragment's private state stands for a box whose first state has not yet
        // arrived.
        ReflectionHelpers.setField(home, "systemState", null);
        main.findViewById("default".equals(scene) ? R.id.leave_home_mode_tv : R.id.intelligent_mode_tv).performClick();
        until(sceneShown(main, "default".equals(scene) ? "leaveHome" : "default"));
        main.findViewById("default".equals(scene) ? R.id.intelligent_mode_tv : R.id.leave_home_mode_tv).performClick();
        until(sceneShown(main, scene));
        // a state with no air readings shows the empty text; "s" fan speeds show as their plain ones
        SystemStateBean bare = new SystemStateBean();
        bare.systemSwitch = true;
        bare.mode = "ventilate";
        bare.fanSpeed = "sHighWind";
        // Feeds the state to the fragment directly, with no request, so only the display rules are
        // checked.
        home.refreshData(bare);
        assertEquals(View.VISIBLE, main.findViewById(R.id.air_empty).getVisibility());
        assertEquals("高速", text(main, R.id.windspeed_tv));
        assertEquals(1000, main.findViewById(R.id.windspeed_img).getAnimation().getDuration());
    }

    @Test
    public void tabsSwitchTheContentAndTwoBackPressesWithinTwoSecondsExit() throws Exception {
        MainActivity main = loaded(StandIns.loginToMain(), "多云");
        int[] tabs = {R.id.home_tv, R.id.room_tv, R.id.me_tv};
        Class<?>[] contents = {HomeFragment.class, RoomFragment.class, MeFragment.class};
        // The order 1, 2, 0 leaves home and comes back, so every tab is checked both selected and
        // not selected.
        for (int index : new int[]{1, 2, 0}) {
            main.findViewById(tabs[index]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < tabs.length; i++) {
                TextView tab = main.findViewById(tabs[i]);
                assertEquals(i == index ? RalConstData.MENU_ON_COLOR : RalConstData.MENU_OFF_COLOR, tab.getCurrentTextColor());
                int icon = (i == index ? RalConstData.MENU_ON_ICONS : RalConstData.MENU_OFF_ICONS)[i];
                // Compound drawable 1 is the tab's top icon.
                assertEquals(icon, shadowOf(tab.getCompoundDrawables()[1]).getCreatedFromResId());
                Fragment content = fragment(main, contents[i]);
                assertEquals(i == index, content != null && content.isVisible());
            }
        }
        // System.exit, which the second press calls, is refused while the presses run
        SecurityManager before = System.getSecurityManager();
        // checkPermission allows everything, so only exit is refused and the old manager can be
        // set back in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            main.onBackPressed();
            assertEquals(main.getString(R.string.double_click_exit), ShadowToast.getTextOfLatestToast());
            // Sleeping past the two-second window makes the next press count as a first press
            // again, so it only repeats the toast.
            Thread.sleep(2100);
            // Resetting makes the next assertion see a toast shown by that press, not the earlier
            // one.
            ShadowToast.reset();
            main.onBackPressed();
            assertEquals(main.getString(R.string.double_click_exit), ShadowToast.getTextOfLatestToast());
            assertFalse(main.isFinishing());
            try {
                // A third press within two seconds of the second reaches System.exit(0), which the
                // manager turns into this exception.
                main.onBackPressed();
                fail("no exit");
            } catch (SecurityException e) {
                assertEquals("exit 0", e.getMessage());
            }
        } finally {
            System.setSecurityManager(before);
        }
        // The activity is already finishing when exit is reached.
        assertTrue(main.isFinishing());
    }

    // ---- helpers

    /** Waits until the home tab shows the box's weather, notice, modes and air readings. */
    static MainActivity loaded(final MainActivity main, final String weather) throws Exception {
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView air = main.findViewById(R.id.airinfo_listview);
                // A top axis label other than "0.0" shows the energy chart's data has arrived.
                return weather.equals(text(main, R.id.weather_desc_tv)) && main.findViewById(R.id.notice_tv).isSelected()
                        && air.getAdapter().getItemCount() > 0 && !"0.0".equals(axisLabel(main, 0));
            }
        });
        return main;
    }

    static void until(Callable<Boolean> condition) throws Exception {
        // Every wait fails the test after 15 seconds.
        assertTrue(StandIns.waitFor(condition, 15000));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String axisLabel(Activity main, int index) {
        return ((TextView) ((LinearLayout) main.findViewById(R.id.leftDegress_line)).getChildAt(index)).getText().toString();
    }

    static void waitAxisTop(final Activity main, final String top) throws Exception {
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return top.equals(axisLabel(main, 0));
            }
        });
    }

    /** The mode shown as running (white title), -1 for none. */
    static int selectedMode(Activity main) {
        RecyclerView modes = main.findViewById(R.id.mode_listview);
        // Only view holders that are laid out are inspected, and the last white title wins. An
        // unbound position never counts as running.
        int selected = -1;
        for (int i = 0; i < RalConstData.MODE_TITLES.size(); i++) {
            RecyclerView.ViewHolder holder = modes.findViewHolderForAdapterPosition(i);
            if (holder != null && ((TextView) holder.itemView.findViewById(R.id.modetitle_tv)).getCurrentTextColor() == Color.WHITE) {
                selected = i;
            }
        }
        return selected;
    }

    static void tapMode(Activity main, int position) {
        RecyclerView modes = main.findViewById(R.id.mode_listview);
        // Fails with a NullPointerException if that position has no bound view holder.
        modes.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.list_item).performClick();
    }

    static void waitMode(final Activity main, final int position) throws Exception {
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return selectedMode(main) == position;
            }
        });
    }

    static String confirmText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails unless the newest dialog is a ConfirmDialog that is still showing.
        assertTrue(dialog instanceof ConfirmDialog && dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.content_tv)).getText().toString();
    }

    static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.right_tv).performClick();
    }

    static boolean offlineDialogShown(Activity main) {
        // Scans every shown dialog, because the offline notice need not be the newest one.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ConfirmDialog && dialog.isShowing()
                    && main.getString(R.string.device_offline_title).equals(((TextView) dialog.findViewById(R.id.title_tv)).getText().toString())) {
                return true;
            }
        }
        return false;
    }

    /** Only the scene's switch icon is on. */
    static Callable<Boolean> sceneShown(final Activity main, final String scene) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both icons are checked, so the check fails if both switches are on or both are
                // off.
                return "default".equals(scene) == sceneOn(main, R.id.intelligent_mode_tv)
                        && "leaveHome".equals(scene) == sceneOn(main, R.id.leave_home_mode_tv);
            }
        };
    }

    static boolean sceneOn(Activity main, int id) {
        // Compound drawable 2 is the text's end icon, which is the scene switch.
        Drawable icon = ((TextView) main.findViewById(id)).getCompoundDrawables()[2];
        return shadowOf(icon).getCreatedFromResId() == R.mipmap.icon_mode_switch_on;
    }

    static void waitFan(final String speed) throws Exception {
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return speed.equals(state().fanSpeed);
            }
        });
    }

    /** The theme's logo is the square one the stand-in serves, the bundled one is wide. */
    static void assertLogo(final Activity main, final boolean theme) throws Exception {
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Drawable logo = ((ImageView) main.findViewById(R.id.logo_img)).getDrawable();
                // A null drawable, while the logo still loads, keeps the wait going.
                return logo != null && theme == (logo.getIntrinsicWidth() == logo.getIntrinsicHeight());
            }
        });
    }

    /** The selected box's state as the platform keeps it. */
    static SystemStateBean state() throws Exception {
        final SystemStateBean[] state = new SystemStateBean[1];
        // Reads the platform's copy of the state, so assertions cover what was really sent to the
        // box.
        BoxBiz.getSystemState(RuntimeEnvironment.getApplication(), App.selectBoxDeviceNo, new OnHttpRequestListener<SystemStateBean>() {
            @Override
            public void onResult(int code, String msg, SystemStateBean data) {
                state[0] = data;
            }
        });
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return state[0] != null;
            }
        });
        return state[0];
    }

    static Fragment fragment(MainActivity main, Class<?> type) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return fragment;
        }
        return null;
    }
}

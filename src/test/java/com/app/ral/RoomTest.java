package com.app.ral;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.app.devlib.app.App;
import com.app.devlib.biz.BoxBiz;
import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.models.AreaGroupBean;
import com.app.devlib.util.Urls;
import com.app.devlib.util.retrofit.ApiRequest;
import com.app.ral.room.RoomDetailActivity;
import com.app.ral.room.RoomFragment;
import com.app.ral.room.SmartHomeDetailActivity;
import com.app.ral.room.adapter.RoomGroupAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each test logs the seeded user in again through StandIns and drives the real screens against the
 * platform and the MQTT broker.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomTest {

    @Test
    public void roomsTabShowsTheBoxGroupsTheirAreasAndSwitchesARoom() throws Exception {
        MainActivity main = rooms();
        ViewPager pager = main.findViewById(R.id.viewpager);
        // The third page's title matters because the popup below switches to the page by that
        // text.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("智能家居", pager.getAdapter().getPageTitle(2));
        View page = page(pager, 0);
        for (String text : new String[]{"二楼", "一楼", "主卧", "24.5℃", "45%", "客厅灯", "品牌：小米", "设备标识：LAMP301"}) {
            assertTrue(text, find(page, text) != null);
        }
        // two tiles a row
        assertTrue(cell(page, "主卧").getWidth() > page.getWidth() / 3);
        // 客厅 is off: on at once, off only after the dialog
        ImageView power = cell(page, "客厅").findViewById(R.id.img_status);
        power.performClick();
        assertTrue(StandIns.waitFor(icon(power, R.mipmap.icon_system_switch_on), 10000));
        power.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.right_tv).performClick();
        assertTrue(StandIns.waitFor(icon(power, R.mipmap.icon_system_switch_off), 10000));

        main.findViewById(R.id.morerom_btn).performClick();
        PopupWindow pop = ReflectionHelpers.getField(ReflectionHelpers.getField(main, "roomFragment"), "moreRoomPop");
        // With never(), waitFor only runs the main looper for about 100 ms so the popup's rows are
        // built; its false result is ignored.
        StandIns.waitFor(never(), 100);
        find(pop.getContentView(), "智能家居").performClick();
        assertEquals(2, pager.getCurrentItem());
        assertFalse(pop.isShowing());
        // a reload answered after the screen is gone builds nothing
        ((RoomFragment) ReflectionHelpers.getField(main, "roomFragment")).refreshData();
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);
        // The looper keeps running for 2 s so the reload's answer is handled on the destroyed
        // screen; the test fails only if that throws.
        StandIns.waitFor(never(), 2000);
    }

    @Test
    public void roomDetailShowsTheRoomAndSendsItsSettings() throws Exception {
        RoomDetailActivity room = openRoom("主卧");
        SeekBar bar = room.findViewById(R.id.degree_seekbar);
        assertEquals("主卧", text(room, R.id.title_tv));
        // The bar counts degrees above 16: its max is 30 - 16 = 14, and 26℃ sits at progress 10.
        assertEquals(30 - 16, bar.getMax());
        assertEquals(26 - 16, bar.getProgress());
        View gauge = room.findViewById(R.id.degreeProgress_view);
        // The gauge is read by reflection and must hold the same counts as the bar.
        assertEquals(30 - 16, (int) ReflectionHelpers.getField(gauge, "maxCount"));
        assertEquals(26 - 16, (int) ReflectionHelpers.getField(gauge, "currentCount"));
        assertEquals("26", text(room, R.id.degress_tv));
        assertEquals("26℃", text(room, R.id.degree_text));
        assertEquals("24.5℃", text(room, R.id.indoor_temp_tv));
        assertEquals("45%", text(room, R.id.indoor_humidity_tv));
        // The chart opens with five points; the month and year periods below give three and two.
        assertEquals(5, points(room));

        // In this room one tap is one whole degree: 26 shows as 27 at once, and the platform's
        // stored room 101 follows.
        room.findViewById(R.id.btn_add).performClick();
        assertEquals("27", text(room, R.id.degress_tv));
        assertTrue(StandIns.waitFor(stored(101, "\"value\":\"27\""), 10000));
        // From the bar's middle to its left padding is the bottom of the range, 16℃.
        drag(bar, bar.getWidth() / 2f, bar.getPaddingLeft());
        assertEquals("16℃", text(room, R.id.degree_text));
        assertTrue(StandIns.waitFor(stored(101, "\"value\":\"16\""), 10000));
        // 26 goes back on the platform so a later test opening 主卧 reads the seeded value again.
        setTemp(101, "26");

        View power = room.findViewById(R.id.room_status_btn);
        power.performClick();
        assertTrue(StandIns.waitFor(icon(power, R.mipmap.btn_room_off), 10000));
        assertTrue(StandIns.waitFor(stored(101, "\"power\":false"), 10000));
        power.performClick();
        assertTrue(StandIns.waitFor(icon(power, R.mipmap.btn_room_on), 10000));

        // Screen names map to the platform's mode values: 制冷 is "refrigeration", 制热 is "heating".
        chooseMode(room, "制冷");
        assertEquals("制冷", text(room, R.id.roomode_tv));
        assertTrue(icon(room.findViewById(R.id.roommode_img), R.mipmap.icon_refrigeration_big).call());
        assertTrue(StandIns.waitFor(stored(101, "\"mode\":\"refrigeration\""), 10000));
        chooseMode(room, "制热");
        assertTrue(StandIns.waitFor(stored(101, "\"mode\":\"heating\""), 10000));

        View fan = room.findViewById(R.id.windspeed_progress);
        // One speed step is the bar's starting width, and drags are measured in that unit.
        int unit = fan.getLayoutParams().width;
        // Three units past the start is beyond the top speed, which holds at 高速; one unit back
        // gives 中速.
        drag(fan, 0, 3 * unit);
        assertEquals("高速", text(room, R.id.windspeed_progress_tv));
        assertTrue(StandIns.waitFor(stored(101, "\"windSpeed\":\"highWind\""), 10000));
        drag(fan, 0, -unit);
        assertEquals("中速", text(room, R.id.windspeed_progress_tv));
        assertTrue(StandIns.waitFor(stored(101, "\"windSpeed\":\"mediWind\""), 10000));

        room.findViewById(R.id.temp_month).performClick();
        // Each period reloads the chart, and the counts differ, so the wait tells the new data
        // from the old.
        assertTrue(StandIns.waitFor(points(room, 3), 10000));
        room.findViewById(R.id.temp_year).performClick();
        assertTrue(StandIns.waitFor(points(room, 2), 10000));
    }

    @Test
    public void smartHomeDeviceShowsItsPropertiesAndWritesThem() throws Exception {
        ListView list = openDevice("客厅灯");
        assertEquals("客厅灯", text((Activity) list.getContext(), R.id.title_tv));
        assertEquals("开", value(list, "开关"));
        assertEquals("80%", value(list, "亮度"));
        assertEquals("暖光", value(list, "颜色"));
        assertEquals("6.5W", value(list, "功率"));
        final ImageView image = list.findViewById(R.id.device_img);
        assertTrue(StandIns.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return image.getDrawable() != null;
            }
        }, 10000));

        cell(list, "亮度").findViewById(R.id.plus_btn).performClick();
        // Plus and minus move brightness by one percent: 80% to 81% and back.
        assertTrue(StandIns.waitFor(shown(list, "亮度", "81%"), 10000));
        cell(list, "亮度").findViewById(R.id.minus_btn).performClick();
        assertTrue(StandIns.waitFor(shown(list, "亮度", "80%"), 10000));
        cell(list, "开关").findViewById(R.id.switch_btn).performClick();
        assertTrue(StandIns.waitFor(shown(list, "开关", "关"), 10000));
        cell(list, "开关").findViewById(R.id.switch_btn).performClick();
        assertTrue(StandIns.waitFor(shown(list, "开关", "开"), 10000));
        cell(list, "颜色").findViewById(R.id.select_btn).performClick();
        // Item 1 of the colour list is 冷光, written as "cold"; item 0 is 暖光, "warm".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(StandIns.waitFor(shown(list, "颜色", "冷光"), 10000));
        // Device properties are read back by deviceNo from the device status URL, not from room
        // info.
        assertTrue(StandIns.waitFor(stored(Urls.device_status + "?deviceNo=LAMP301", "\"color\":\"cold\""), 10000));
        cell(list, "颜色").findViewById(R.id.select_btn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(StandIns.waitFor(stored(Urls.device_status + "?deviceNo=LAMP301", "\"color\":\"warm\""), 10000));
    }

    @Test
    public void anotherBoxShowsItsNamelessAreaAsUngroupedAndAnEmptyGroupAsEmpty() throws Exception {
        MainActivity main = StandIns.loginToMain();
        main.findViewById(R.id.morebox_img).performClick();
        // The wait's result isn't checked: if 老家 never shows, cell() fails on the missing row.
        StandIns.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "老家") != null;
            }
        }, 10000);
        cell(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "老家").performClick();
        // Choosing a box sets the static box number the screens send with their calls.
        assertEquals("EDGE002", App.selectBoxDeviceNo);
        main.findViewById(R.id.room_tv).performClick();
        ViewPager pager = pager(main);
        // This box has an area without a name, and the list titles it 未分组.
        assertTrue(find(page(pager, 0), "未分组") != null);
        assertTrue(find(page(pager, 0), "卧室") != null);
        // empty_tv is hidden while a page has rows and shown on a page with none.
        assertEquals(View.GONE, page(pager, 0).findViewById(R.id.empty_tv).getVisibility());
        pager.setCurrentItem(2);
        // The looper runs briefly so page 2's fragment has a view before it is read.
        StandIns.waitFor(never(), 100);
        assertEquals(View.VISIBLE, page(pager, 2).findViewById(R.id.empty_tv).getVisibility());
    }

    @Test
    public void commonRoomsComeFirstAndOtherAreasKeepThePlatformsOrder() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // The expected names are the adapter's areaNames, with 常用房间 moved to the front.
        assertArrayEquals(new String[]{"常用房间", "二楼", "一楼"}, new RoomGroupAdapter(activity, areas("一楼", "二楼", "常用房间")).areaNames);
        // With no 常用房间, the names, the empty one included, stay in the map's order.
        assertArrayEquals(new String[]{"一楼", "", "二楼"}, new RoomGroupAdapter(activity, areas("一楼", "", "二楼")).areaNames);
    }

    @Test
    public void refusedPowerKeepsTheStoredSwitchState() throws Exception {
        MainActivity main = rooms();
        final ImageView power = cell(page(pager(main), 0), "客厅").findViewById(R.id.img_status);
        // The icon is cleared so the wait below sees the refused answer draw it again.
        power.setImageDrawable(null);
        // Under EDGE002 the platform refuses this room's switch.
        App.selectBoxDeviceNo = "EDGE002";
        // The static box number is reset even when the wait fails, since it outlives this test.
        try {
            power.performClick();
            assertTrue(StandIns.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return power.getDrawable() != null;
                }
            }, 10000));
        } finally {
            App.selectBoxDeviceNo = "EDGE001";
        }
        // After the refusal the tile shows the stored state, off, not the one tapped for.
        assertTrue(icon(power, R.mipmap.icon_system_switch_off).call());
    }

    @Test
    public void temperatureStepsStopAtMaxAndMin() throws Exception {
        RoomDetailActivity room = openRoom("客厅");
        SeekBar bar = room.findViewById(R.id.degree_seekbar);
        // This room moves in half degrees, between 18 and 28.
        assertEquals("25.5", text(room, R.id.degress_tv));
        // one request at a time, so the platform stores them in order
        drag(bar, bar.getWidth() / 2f, bar.getWidth());
        settle(room);
        // At 28, the top, add changes nothing; reduce then steps half a degree to 27.5.
        press(room, R.id.btn_add);
        assertEquals("28", text(room, R.id.degress_tv));
        press(room, R.id.btn_reduce);
        assertEquals("27.5", text(room, R.id.degress_tv));
        assertTrue(StandIns.waitFor(stored(102, "\"value\":\"27.5\""), 10000));
        drag(bar, bar.getWidth() / 2f, 0);
        settle(room);
        // At 18, the bottom, with progress 0, reduce changes nothing.
        press(room, R.id.btn_reduce);
        assertEquals("18", text(room, R.id.degress_tv));
        assertEquals(0, bar.getProgress());
        press(room, R.id.btn_add);
        assertEquals("18.5", text(room, R.id.degress_tv));
        assertTrue(StandIns.waitFor(stored(102, "\"value\":\"18.5\""), 10000));
        // 25.5 goes back on the platform for later tests.
        setTemp(102, "25.5");
    }

    @Test
    public void fanBarSnapsToTheNearestSpeedAndSendsOnlyAChange() throws Exception {
        RoomDetailActivity room = openRoom("主卧");
        View fan = room.findViewById(R.id.windspeed_progress);
        int unit = fan.getLayoutParams().width;
        // A drag adds to the bar's width, which snaps to whole units: 1 + 0.4 = 1.4 units snaps to
        // 1 (低速), 1 + 0.6 = 1.6 snaps to 2 (中速).
        drag(fan, 0, unit * 0.4f);
        assertEquals(unit, fan.getLayoutParams().width);
        assertEquals("低速", text(room, R.id.windspeed_progress_tv));
        assertTrue(StandIns.waitFor(stored(101, "\"windSpeed\":\"lowWind\""), 10000));
        drag(fan, 0, unit * 0.6f);
        assertEquals(2 * unit, fan.getLayoutParams().width);
        assertEquals("中速", text(room, R.id.windspeed_progress_tv));
        assertTrue(StandIns.waitFor(stored(101, "\"windSpeed\":\"mediWind\""), 10000));
        // the platform changes behind the screen: a drag that stays on 中速 sends nothing
        BoxBiz.setWindSpeed(room, "ROOM101", "EDGE001", "lowWind", ignore());
        // Waiting for lowWind to be stored first keeps the check below from passing on the old
        // mediWind.
        assertTrue(StandIns.waitFor(stored(101, "\"windSpeed\":\"lowWind\""), 10000));
        drag(fan, 0, unit * 0.4f);
        assertEquals(2 * unit, fan.getLayoutParams().width);
        // No mediWind within a second shows the drag sent no request.
        assertFalse(StandIns.waitFor(stored(101, "\"windSpeed\":\"mediWind\""), 1000));
        // Five units either way hold at the ends: 高速, then one unit for 低速.
        drag(fan, 0, 5 * unit);
        assertEquals("高速", text(room, R.id.windspeed_progress_tv));
        assertTrue(StandIns.waitFor(stored(101, "\"windSpeed\":\"highWind\""), 10000));
        drag(fan, 0, -5 * unit);
        assertEquals(unit, fan.getLayoutParams().width);
        assertTrue(StandIns.waitFor(stored(101, "\"windSpeed\":\"lowWind\""), 10000));
        drag(fan, 0, unit);
        assertTrue(StandIns.waitFor(stored(101, "\"windSpeed\":\"mediWind\""), 10000));
    }

    @Test
    public void refusedPropertyWriteShowsThePlatformsReasonAndKeepsTheValue() throws Exception {
        ListView list = openDevice("客厅灯");
        // Under EDGE002 the platform refuses the write, and its reason reaches the toast.
        App.selectBoxDeviceNo = "EDGE002";
        try {
            cell(list, "亮度").findViewById(R.id.plus_btn).performClick();
            assertTrue(StandIns.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return "更新状态失败，原因是设备不存在".equals(ShadowToast.getTextOfLatestToast());
                }
            }, 10000));
        } finally {
            App.selectBoxDeviceNo = "EDGE001";
        }
        // The row keeps 80% after the refusal.
        assertEquals("80%", value(list, "亮度"));
    }

    /** The seeded user on the Rooms tab, its groups loaded. */
    static MainActivity rooms() throws Exception {
        MainActivity main = StandIns.loginToMain();
        main.findViewById(R.id.room_tv).performClick();
        // Called only for its wait until the first page has rows.
        pager(main);
        return main;
    }

    /** The Rooms tab's pager once its first page shows rows. */
    static ViewPager pager(final MainActivity main) throws Exception {
        StandIns.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ViewPager pager = main.findViewById(R.id.viewpager);
                // Rows in the first page's room list mean the groups have loaded, not just that
                // the pager exists.
                return pager != null && pager.getChildCount() > 0
                        && ((ViewGroup) pager.getChildAt(0).findViewById(R.id.room_listview)).getChildCount() > 0;
            }
        }, 15000);
        return main.findViewById(R.id.viewpager);
    }

    static View page(ViewPager pager, int position) {
        // getView() is null until that page's fragment has been created.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }

    static RoomDetailActivity openRoom(String name) throws Exception {
        cell(page(pager(rooms()), 0), name).performClick();
        final RoomDetailActivity room = StandIns.follow(RoomDetailActivity.class);
        StandIns.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The room is ready once its title is set and the chart has a point.
                return text(room, R.id.title_tv).length() > 0 && points(room) > 0;
            }
        }, 10000);
        return room;
    }

    static ListView openDevice(String name) throws Exception {
        cell(page(pager(rooms()), 0), name).performClick();
        final ListView list = StandIns.follow(SmartHomeDetailActivity.class).findViewById(R.id.listView);
        StandIns.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return find(list, "开关") != null;
            }
        }, 10000);
        return list;
    }

    /**
     * Depth-first search for a TextView whose whole text equals the given one; the first match in
     * child order wins, and null means none.
     */
    static TextView find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The tile, row or item whose title is the given text. */
    static View cell(View root, String title) {
        // Throws a NullPointerException when no such title shows.
        return (View) find(root, title).getParent();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String value(ListView list, String name) {
        return ((TextView) cell(list, name).findViewById(R.id.value_tv)).getText().toString();
    }

    static Callable<Boolean> shown(final ListView list, final String name, final String value) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return value.equals(value(list, name));
            }
        };
    }

    /** The view's image (its background when it has none) is the given resource. */
    static Callable<Boolean> icon(final View view, final int id) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A view that isn't an ImageView, or has no image, is judged by its background.
                Drawable image = view instanceof ImageView ? ((ImageView) view).getDrawable() : null;
                return shadowOf(image != null ? image : view.getBackground()).getCreatedFromResId() == id;
            }
        };
    }

    static int points(RoomDetailActivity room) {
        // The chart's point list is read by reflection.
        return ((List<?>) ReflectionHelpers.getField(room.findViewById(R.id.temp_chart), "list")).size();
    }

    static Callable<Boolean> points(final RoomDetailActivity room, final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return points(room) == count;
            }
        };
    }

    static void chooseMode(RoomDetailActivity room, String mode) throws Exception {
        room.findViewById(R.id.roommode_layout).performClick();
        PopupWindow pop = ReflectionHelpers.getField(room, "moreModePop");
        // The looper runs briefly so the popup's rows are laid out before one is tapped.
        StandIns.waitFor(never(), 100);
        cell(pop.getContentView(), mode).performClick();
    }

    /** A touch from x = from to x = to across the middle of the view, as a finger drags it. */
    static void drag(View view, float from, float to) {
        // Events are 10 ms apart with a midway move, so the view gets a down, two moves and an up
        // as from a finger.
        float y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, to, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, to, y, 0));
    }

    static void press(RoomDetailActivity room, int id) throws Exception {
        room.findViewById(id).performClick();
        settle(room);
    }

    /** Waits for the answer to the set temperature just sent. */
    static void settle(final RoomDetailActivity room) throws Exception {
        assertTrue(StandIns.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !(Boolean) ReflectionHelpers.getField(room, "isWaitDegressChange");
            }
        }, 10000));
    }

    static Map<String, List<AreaGroupBean>> areas(String... names) {
        // Insertion order stands for the order the platform sends.
        Map<String, List<AreaGroupBean>> map = new LinkedHashMap<>();
        for (String name : names) map.put(name, new ArrayList<AreaGroupBean>());
        return map;
    }

    /** Puts a room's set temperature back on the platform. */
    static void setTemp(int deviceId, String temp) throws Exception {
        BoxBiz.setTemp(RuntimeEnvironment.getApplication(), "ROOM" + deviceId, "EDGE001", temp, ignore());
        assertTrue(StandIns.waitFor(stored(deviceId, "\"value\":\"" + temp + "\""), 10000));
    }

    static <T> OnHttpRequestListener<T> ignore() {
        return new OnHttpRequestListener<T>() {
            @Override
            public void onResult(int code, String msg, T data) {
            }
        };
    }

    /** The platform's stored room (its getInfo answer) holds the given JSON text. */
    static Callable<Boolean> stored(int deviceId, String json) {
        return stored(Urls.room_info + "?deviceId=" + deviceId, json);
    }

    /** The platform's answer to the URL (asked again after each answer) holds the given JSON text. */
    static Callable<Boolean> stored(final String url, final String json) {
        // answer is "" before any request, null while one is out, and otherwise the last body
        // received.
        final String[] answer = {""};
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each call sends at most one request and never blocks, and a body is judged on
                // the next call.
                if (answer[0] == null) return false;
                if (answer[0].contains(json)) return true;
                // Marks a request as out; a failure puts back "" so the next call asks again.
                answer[0] = null;
                ApiRequest.getInstace().getCall(RuntimeEnvironment.getApplication(), url, new ApiRequest.OnResponeListener() {
                    @Override
                    public void onFailure(int errorCode, String error) {
                        answer[0] = "";
                    }

                    @Override
                    public void onSuccess(int stateCode, String stateObj) {
                        answer[0] = stateObj;
                    }
                });
                return false;
            }
        };
    }

    static Callable<Boolean> never() {
        // With waitFor this only runs the main looper for the given time.
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return false;
            }
        };
    }
}

package com.app.ral;

import static org.junit.Assert.assertEquals;

import android.widget.SeekBar;
import android.widget.TextView;

import com.app.devlib.app.App;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void seededUserReachesTheHomeTabWithTheOnlineBoxState() throws Exception {
        final MainActivity main = StandIns.loginToMain();
        StandIns.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "多云".equals(((TextView) main.findViewById(R.id.weather_desc_tv)).getText().toString());
            }
        }, 15000);
        assertEquals("EDGE001", App.selectBoxDeviceNo);
        assertEquals("多云", ((TextView) main.findViewById(R.id.weather_desc_tv)).getText().toString());
        assertEquals(1, ((SeekBar) main.findViewById(R.id.windspeed_seekbar)).getProgress());
        assertEquals("中速", ((TextView) main.findViewById(R.id.windspeed_tv)).getText().toString());
    }
}

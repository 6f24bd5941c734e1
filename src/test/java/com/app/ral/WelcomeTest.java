package com.app.ral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.app.devlib.app.App;
import com.app.ral.utils.AppData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    @Test
    public void startShowsTheSplashThenTheLoginScreenThroughTheAppConfig() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        AppData.appConf = null;
        StandIns.startToLogin();
        assertEquals("https://app.devhub.example/files/about.html", AppData.appConf.aboutUsUrl);
    }
}

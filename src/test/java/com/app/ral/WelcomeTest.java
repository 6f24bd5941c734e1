package com.app.ral;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.app.devlib.app.App;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    @Test
    public void welcomeShowsItsLayoutAndAsksForTheAppConfig() throws Exception {
        final List<String> asked = new CopyOnWriteArrayList<>();
        ProxySelector previous = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                asked.add(uri.toString());
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        try {
            assertTrue(RuntimeEnvironment.getApplication() instanceof App);
            Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
            assertNotNull(welcome.findViewById(R.id.pass_tv));
            assertNotNull(welcome.findViewById(R.id.img_welcome));
            long end = System.currentTimeMillis() + 10000;
            while (asked.isEmpty() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // the app config is the only call the splash makes, and the only one to this host
            assertTrue(String.valueOf(asked), asked.contains("https://app.devhub.example/"));
        } finally {
            ProxySelector.setDefault(previous);
        }
    }
}

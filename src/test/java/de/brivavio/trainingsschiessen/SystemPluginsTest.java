package de.brivavio.trainingsschiessen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.WindowInsetsController;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class SystemPluginsTest {
    @Test
    public void systemAppearanceColoursBarsAndRefusesBadColour() throws Exception {
        AppHarness app = new AppHarness();
        assertTrue(app.call("NativeNavigation", "setSystemAppearance", "{\"light\":true,\"backgroundColor\":\"#123456\"}").ok);
        assertEquals(Color.parseColor("#123456"), app.activity.getWindow().getStatusBarColor());
        assertEquals(Color.parseColor("#123456"), app.activity.getWindow().getNavigationBarColor());
        int appearance = app.activity.getWindow().getInsetsController().getSystemBarsAppearance();
        assertTrue((appearance & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS) != 0);

        AppHarness.Reply bad = app.call("NativeNavigation", "setSystemAppearance", "{\"backgroundColor\":\"dunkel\"}");
        assertFalse(bad.ok);
        assertTrue(bad.message, bad.message.contains("dunkel"));
    }

    @Test
    public void exitAppFinishesTheActivity() {
        AppHarness app = new AppHarness();
        assertTrue(app.call("NativeNavigation", "exitApp", new com.getcapacitor.JSObject()).ok);
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void printHandsTheLoadedHtmlToThePrintManager() throws Exception {
        AppHarness app = new AppHarness();
        assertFalse(app.call("NativePrint", "print", "{\"html\":\"  \"}").ok);

        // The device's WebView reports the page loaded, and its print spooler takes the job.
        assertTrue(app.call("NativePrint", "print", "{\"html\":\"<h1>Serie 1</h1>\",\"jobName\":\"Serie\"}").ok);
        java.lang.reflect.Field field = NativePrintPlugin.class.getDeclaredField("printWebView");
        field.setAccessible(true);
        WebView page = (WebView) field.get(app.bridge.getPlugin("NativePrint").getInstance());
        assertEquals("<h1>Serie 1</h1>", shadowOf(page).getLastLoadDataWithBaseURL().data);
        assertEquals("Serie ISO_A4", devicehost.PrintSpoolerStandIn.JOBS.get(devicehost.PrintSpoolerStandIn.JOBS.size() - 1));
    }

    @Test
    public void playTriplePlaysTheStartShotThreeTimes() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        AtomicInteger started = new AtomicInteger();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> started.incrementAndGet());
        AppHarness app = new AppHarness();
        assertTrue(app.call("SplashSound", "playTriple", "{}").ok);
        org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(3, started.get());
    }
}

/*
 * Starts the app once and checks its launch setup: the theme the manifest gives the activity, a
 * bridge WebView, the registered plugin names, and a back-press callback.
 */
package de.brivavio.trainingsschiessen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithSplashPluginsAndBackHandling() throws Exception {
        AppHarness app = new AppHarness();

        // The theme is read from the activity's manifest entry, not from the theme in force after
        // start.
        assertEquals(R.style.AppTheme_NoActionBarLaunch, app.activity.getPackageManager()
            .getActivityInfo(app.activity.getComponentName(), 0).getThemeResource());
        assertNotNull(app.bridge.getWebView());
        TreeSet<String> names = app.pluginNames();
        // containsAll lets more plugins be registered without breaking this check.
        assertTrue(names.toString(), names.containsAll(Arrays.asList("NativePrint", "SplashSound",
            "NativeNavigation", "ClubMessages", "NativeShare", "DashboardSlotStore", "Preferences", "LicenseStore",
            "AppLocale", "Filesystem", "SpeechInput", "MwLan", "NativeAppUpdate", "TrainingSync")));
        // An enabled dispatcher callback shows that back handling was registered at start.
        assertTrue(app.activity.getOnBackPressedDispatcher().hasEnabledCallbacks());
    }
}

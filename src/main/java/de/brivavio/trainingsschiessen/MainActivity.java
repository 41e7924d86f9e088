/*
 * Hosts the Capacitor web app: it registers the native plugins, lets the web view draw edge to
 * edge with padding for system bars and cutouts, and offers the system back action to the page
 * before closing the app.
 */
package de.brivavio.trainingsschiessen;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must be installed before super.onCreate().
        SplashScreen.installSplashScreen(this);
        AppLocalePlugin.applyStoredLocale(this);

        // Plugins are registered before super.onCreate, where BridgeActivity sets up the bridge.
        registerPlugin(NativePrintPlugin.class);
        registerPlugin(SplashSoundPlugin.class);
        registerPlugin(NativeNavigationPlugin.class);
        registerPlugin(ClubMessagePlugin.class);
        registerPlugin(NativeSharePlugin.class);
        registerPlugin(DashboardSlotStorePlugin.class);
        registerPlugin(PreferencesPlugin.class);
        registerPlugin(LicenseStorePlugin.class);
        registerPlugin(AppLocalePlugin.class);
        registerPlugin(FilesystemPlugin.class);
        registerPlugin(SpeechInputPlugin.class);
        registerPlugin(MwLanPlugin.class);
        registerPlugin(NativeAppUpdatePlugin.class);
        registerPlugin(TrainingSyncPlugin.class);
        super.onCreate(savedInstanceState);
        // The window now draws behind the status and navigation bars; the inset listener below
        // keeps web content clear of them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        if (bridge != null && bridge.getWebView() != null) {
            WebView webView = bridge.getWebView();
            // Pads the web view by the combined system-bar and display-cutout insets and returns
            // the insets unconsumed.
            ViewCompat.setOnApplyWindowInsetsListener(webView, (view, insets) -> {
                Insets systemBars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()
                );
                view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
                return insets;
            });
            // Asks for an immediate insets pass so the padding applies without waiting for the
            // next layout change.
            ViewCompat.requestApplyInsets(webView);
        }

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (bridge == null || bridge.getWebView() == null) {
                    finishAndRemoveTask();
                    return;
                }

                // The script calls a page-defined global back handler if one exists and reports
                // whether it did.
                bridge.getWebView().evaluateJavascript(
                    "(function(){if(typeof window.__SM_HANDLE_ANDROID_BACK__==='function'){window.__SM_HANDLE_ANDROID_BACK__();return 'handled';}return 'missing';})()",
                    result -> {
                        // evaluateJavascript delivers the value as a JSON string with quotes,
                        // hence contains rather than equals; a null result or a page without the
                        // handler closes the app.
                        if (result == null || result.contains("missing")) {
                            finishAndRemoveTask();
                        }
                    }
                );
            }
        });
    }
}

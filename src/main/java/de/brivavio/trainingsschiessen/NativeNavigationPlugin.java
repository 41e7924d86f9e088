/*
 * Lets the web layer recolor the status and navigation bars, pick light or dark bar icons, and
 * close the app. Each method rejects when no activity is attached and does its window work on the
 * UI thread.
 */
package de.brivavio.trainingsschiessen;

import android.graphics.Color;
import android.os.Build;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NativeNavigation")
public class NativeNavigationPlugin extends Plugin {
  @PluginMethod
  public void setSystemAppearance(PluginCall call) {
    if (getActivity() == null) {
      call.reject("Android-Systemleisten sind derzeit nicht verfügbar.");
      return;
    }

    // The default background follows the light flag: white when light, near-black otherwise.
    boolean light = Boolean.TRUE.equals(call.getBoolean("light", false));
    String backgroundColor = call.getString("backgroundColor", light ? "#FFFFFF" : "#050607");

    // The color is parsed before switching threads, so a bad value is rejected at once without
    // touching the window.
    final int parsedColor;
    try {
      parsedColor = Color.parseColor(backgroundColor);
    } catch (IllegalArgumentException e) {
      call.reject("Ungültige Farbe für Android-Systemleisten: " + backgroundColor, e);
      return;
    }

    getActivity().runOnUiThread(() -> {
      try {
        Window window = getActivity().getWindow();
        window.setStatusBarColor(parsedColor);
        window.setNavigationBarColor(parsedColor);

        // The divider color needs API 28, and turning off contrast enforcement needs API 29; with
        // enforcement left on, the system may draw a scrim over the chosen color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          window.setNavigationBarDividerColor(parsedColor);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          window.setNavigationBarContrastEnforced(false);
          window.setStatusBarContrastEnforced(false);
        }

        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(window, window.getDecorView());
        // Passing true selects dark icons, meant for a light bar background.
        insetsController.setAppearanceLightStatusBars(light);
        insetsController.setAppearanceLightNavigationBars(light);

        call.resolve();
      } catch (Exception e) {
        call.reject("Android-Systemleisten konnten nicht angepasst werden.", e);
      }
    });
  }

  @PluginMethod
  public void exitApp(PluginCall call) {
    if (getActivity() == null) {
      call.reject("Die App kann derzeit nicht beendet werden.");
      return;
    }

    // The call is resolved before the task is finished and removed, while the activity still
    // exists.
    getActivity().runOnUiThread(() -> {
      call.resolve();
      getActivity().finishAndRemoveTask();
    });
  }
}

/*
 * Prints caller-supplied HTML through the Android print service by loading it into an offscreen
 * web view with JavaScript disabled and starting an A4 color job once the page finishes loading.
 * The call resolves as soon as the job is handed to the print manager, not when printing
 * completes.
 */
package de.brivavio.trainingsschiessen;

import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NativePrint")
public class NativePrintPlugin extends Plugin {
  /**
   * Kept in a field so the web view stays referenced while the page loads and the print job runs;
   * each call replaces it.
   */
  private WebView printWebView;

  @PluginMethod
  public void print(PluginCall call) {
    String html = call.getString("html");
    String jobName = call.getString("jobName", "Trainingsschießen-Ausdruck");
    if (html == null || html.trim().isEmpty()) {
      call.reject("Kein Druckinhalt vorhanden.");
      return;
    }
    getActivity().runOnUiThread(() -> {
      printWebView = new WebView(getContext());
      printWebView.getSettings().setJavaScriptEnabled(false);
      printWebView.setWebViewClient(new WebViewClient() {
        // onPageFinished can fire more than once for one load, so this flag starts only one print
        // job and settles the call only once.
        private boolean printStarted = false;
        @Override
        public void onPageFinished(WebView view, String url) {
          if (printStarted) return;
          printStarted = true;
          PrintManager printManager = (PrintManager) getContext().getSystemService(Context.PRINT_SERVICE);
          if (printManager == null) { call.reject("Android-Druckdienst ist nicht verfügbar."); return; }
          PrintDocumentAdapter adapter = view.createPrintDocumentAdapter(jobName);
          PrintAttributes attributes = new PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
            .build();
          printManager.print(jobName, adapter, attributes);
          call.resolve();
        }
      });
      // Loaded with no base URL, so relative references in the HTML resolve against no origin.
      printWebView.loadDataWithBaseURL(null, html, "text/HTML", "UTF-8", null);
    });
  }
}

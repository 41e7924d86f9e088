package de.brivavio.trainingsschiessen;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

/**
 * Shows a PDF from the app's cache or files, which NativeSharePlugin passes as "pdf_path" with
 * its "pdf_title": every page is rendered with PdfRenderer into one scrollable column. The action
 * bar's up arrow and the back key close the viewer. A missing or unreadable file ends the viewer
 * with a short message.
 */
public class InternalPdfViewerActivity extends AppCompatActivity {
    static final String UNREADABLE_MESSAGE = "PDF konnte nicht geöffnet werden.";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra("pdf_path");
        String title = getIntent().getStringExtra("pdf_title");
        setTitle(title == null || title.trim().isEmpty() ? "PDF" : title);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        LinearLayout pages = new LinearLayout(this);
        pages.setOrientation(LinearLayout.VERTICAL);
        pages.setBackgroundColor(Color.DKGRAY);
        int width = Math.max(1, getResources().getDisplayMetrics().widthPixels);
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(new File(path == null ? "" : path), ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(descriptor)) {
            for (int i = 0; i < renderer.getPageCount(); i++) {
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    int height = Math.max(1, width * page.getHeight() / Math.max(1, page.getWidth()));
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    ImageView image = new ImageView(this);
                    image.setAdjustViewBounds(true);
                    image.setImageBitmap(bitmap);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.bottomMargin = 8;
                    pages.addView(image, params);
                }
            }
        } catch (Exception | LinkageError e) {
            Toast.makeText(this, UNREADABLE_MESSAGE, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(pages);
        setContentView(scroll);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

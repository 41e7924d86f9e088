/*
 * Checks that the in-app PDF viewer shows the pages of a valid file and closes with a toast on an
 * unreadable one. twoPagePdf builds a minimal two-page PDF in memory, with the real byte offsets
 * in its cross-reference table. One test reaches the viewer through NativeShare.openUri, and the
 * other starts it directly with a pdf_path extra.
 */
package de.brivavio.trainingsschiessen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PdfViewerTest {
    private static InternalPdfViewerActivity open(Intent intent) throws Exception {
        // The cast holds only for intents aimed at InternalPdfViewerActivity.
        return (InternalPdfViewerActivity) AppHarness.startOwn(intent);
    }

    /** A well-formed PDF of two empty A6 pages, with its cross-reference table. */
    static byte[] twoPagePdf() {
        // Object i gets the number i + 1: the catalog is 1, the page tree is 2 with kids 3 and 4,
        // and 298 by 420 points is A6.
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 298 420] >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 298 420] >>",
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        // The subsection 0 5 covers the free head entry 0 plus the four objects. Each entry is
        // exactly 20 bytes: 10 digits, a space, 5 digits, a space, a flag, a space and a newline.
        StringBuilder xref = new StringBuilder("xref\n0 5\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            // The offset is taken before the object is appended, so it points at its "N 0 obj"
            // line. The first offset is 9, the length of %PDF-1.4 plus its newline. Character
            // counts equal byte offsets only because all the text is ASCII.
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        // startxref must point at the xref keyword, which begins right where the last object ends.
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size 5 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(java.nio.charset.StandardCharsets.US_ASCII);
    }

    @Test
    public void pdfOpenedThroughNativeShareShowsItsPages() throws Exception {
        AppHarness app = new AppHarness();
        File file = new File(app.activity.getFilesDir(), "scheibe.pdf");
        java.nio.file.Files.write(file.toPath(), twoPagePdf());

        assertTrue(app.call("NativeShare", "openUri", "{\"uri\":\"" + file.getAbsolutePath() + "\",\"title\":\"Scheibe\"}").ok);
        // Robolectric only records the intent that openUri started, so the viewer is started here
        // by hand from that intent.
        InternalPdfViewerActivity viewer = open(shadowOf(app.activity).getNextStartedActivity());
        assertEquals("Scheibe", viewer.getSupportActionBar().getTitle().toString());
        assertFalse(viewer.isFinishing());
        assertEquals(2, AppHarness.pagesShown(viewer));
    }

    @Test
    public void unreadableFileEndsWithAMessage() throws Exception {
        AppHarness app = new AppHarness();
        File file = new File(app.activity.getCacheDir(), "kaputt.pdf");
        java.nio.file.Files.write(file.toPath(), "keine PDF".getBytes());
        // Starting the viewer directly with the pdf_path extra bypasses NativeShare.
        Intent intent = new Intent(app.activity, InternalPdfViewerActivity.class).putExtra("pdf_path", file.getAbsolutePath());
        InternalPdfViewerActivity viewer = open(intent);
        assertTrue(viewer.isFinishing());
        // The toast text is compared with the activity's own constant.
        assertEquals(InternalPdfViewerActivity.UNREADABLE_MESSAGE, ShadowToast.getTextOfLatestToast());
    }
}

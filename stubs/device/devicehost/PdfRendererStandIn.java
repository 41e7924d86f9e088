// Stand-in for the device's PDF renderer (native pdfium, which the test host does not have): a
// Robolectric shadow of PdfRenderer that reads a PDF's page objects and their MediaBox sizes, and
// renders each page as a blank white sheet. A file that is no PDF or has no pages is refused as
// the real renderer refuses it.
package devicehost;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(PdfRenderer.class)
public class PdfRendererStandIn {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern MEDIA_BOX = Pattern.compile(
        "/MediaBox\\s*\\[\\s*(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s*\\]");

    @RealObject
    private PdfRenderer real;
    private final List<int[]> pageSizes = new ArrayList<>();
    private boolean closed;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        String text;
        try (FileInputStream stream = new FileInputStream(input.getFileDescriptor())) {
            text = new String(stream.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
        if (!text.startsWith("%PDF-") || !text.contains("%%EOF")) throw new IOException("file not in PDF format or corrupted");
        int[] inherited = {612, 792};
        Matcher pagesBox = Pattern.compile("/Type\\s*/Pages[^>]*?" + MEDIA_BOX.pattern()).matcher(text);
        if (pagesBox.find()) inherited = size(pagesBox);
        for (String object : text.split("endobj")) {
            if (!PAGE.matcher(object).find()) continue;
            Matcher box = MEDIA_BOX.matcher(object);
            pageSizes.add(box.find() ? size(box) : inherited);
        }
        if (pageSizes.isEmpty()) throw new IOException("PDF has no pages");
    }

    private static int[] size(Matcher box) {
        double width = Double.parseDouble(box.group(3)) - Double.parseDouble(box.group(1));
        double height = Double.parseDouble(box.group(4)) - Double.parseDouble(box.group(2));
        return new int[] {(int) Math.round(Math.abs(width)), (int) Math.round(Math.abs(height))};
    }

    @Implementation
    protected int getPageCount() {
        if (closed) throw new IllegalStateException("Already closed");
        return pageSizes.size();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (index < 0 || index >= getPageCount()) throw new IllegalArgumentException("Invalid page index");
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
            ReflectionHelpers.ClassParameter.from(PdfRenderer.class, real),
            ReflectionHelpers.ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() {
        closed = true;
    }

    @Implements(PdfRenderer.Page.class)
    public static class PageStandIn {
        private int[] size;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            PdfRendererStandIn document = Shadow.extract(renderer);
            this.size = document.pageSizes.get(index);
            this.index = index;
        }

        @Implementation
        protected int getIndex() {
            return index;
        }

        @Implementation
        protected int getWidth() {
            return size[0];
        }

        @Implementation
        protected int getHeight() {
            return size[1];
        }

        @Implementation
        protected void render(Bitmap destination, Rect clip, Matrix transform, int renderMode) {
            destination.eraseColor(Color.WHITE);
        }

        @Implementation
        protected void close() {
        }
    }
}

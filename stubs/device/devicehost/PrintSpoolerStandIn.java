// Stand-in for the device's print spooler: a Robolectric shadow of PrintManager that takes each
// print job handed to it and records its name and page size.
package devicehost;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(PrintManager.class)
public class PrintSpoolerStandIn {
    /** The jobs taken, oldest first, each as its name and page size, e.g. "Serie ISO_A4". */
    public static final List<String> JOBS = new CopyOnWriteArrayList<>();

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        JOBS.add(name + " " + attributes.getMediaSize().getId());
        return null;
    }
}

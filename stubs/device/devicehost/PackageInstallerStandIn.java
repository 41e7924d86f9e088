// Stand-in for the device's package installer answering a committed session, as a device does for
// an app that is not a system app: a Robolectric shadow of PackageInstaller.Session that answers
// through the status receiver the session was committed with, first STATUS_PENDING_USER_ACTION
// with its confirmation screen in EXTRA_INTENT, then, once the user has answered on that screen
// (answer), STATUS_SUCCESS or STATUS_FAILURE_ABORTED.
package devicehost;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(PackageInstaller.Session.class)
public class PackageInstallerStandIn extends ShadowPackageInstaller.ShadowSession {
    /** The action of the installer's confirmation screen. */
    public static final String ACTION_CONFIRM_INSTALL = "android.content.pm.action.CONFIRM_INSTALL";
    /** The status receiver of each committed session that waits for the user, by session id. */
    private static final Map<Integer, IntentSender> WAITING = new ConcurrentHashMap<>();

    @Override
    @Implementation
    protected void commit(IntentSender statusReceiver) {
        int session = ReflectionHelpers.getField(this, "sessionId");
        WAITING.put(session, statusReceiver);
        Intent confirmation = new Intent(ACTION_CONFIRM_INSTALL).setPackage("com.android.packageinstaller")
            .putExtra(PackageInstaller.EXTRA_SESSION_ID, session);
        send(session, PackageInstaller.STATUS_PENDING_USER_ACTION, confirmation);
    }

    /** The user's answer on the confirmation screen that was started with this intent. */
    public static void answer(Intent confirmation, boolean install) {
        int session = confirmation.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
        send(session, install ? PackageInstaller.STATUS_SUCCESS : PackageInstaller.STATUS_FAILURE_ABORTED, null);
        WAITING.remove(session);
    }

    private static void send(int session, int status, Intent confirmation) {
        Intent result = new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
            .putExtra(PackageInstaller.EXTRA_STATUS, status);
        if (confirmation != null) result.putExtra(Intent.EXTRA_INTENT, confirmation);
        try {
            WAITING.get(session).sendIntent(RuntimeEnvironment.getApplication(), 0, result, null, null);
        } catch (IntentSender.SendIntentException error) {
            throw new IllegalStateException(error);
        }
    }
}

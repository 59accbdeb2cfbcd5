package b.b.a.b.a.a.i;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the APK-expansion downloader service (the library is not served by any
 * registry), written from the app's callers. Before it may fetch the file's address it needs
 * the Play licence answer; the licence server is not rebuilt, and its stand-in always refuses,
 * so every start ends in STATE_FAILED_UNLICENSED. Pause and resume arrive as intent actions;
 * each state goes to the one client that the app registers.
 */
public abstract class e extends Service {
    public static final String ACTION_PAUSE = "b.b.a.b.a.a.PAUSE";
    public static final String ACTION_RESUME = "b.b.a.b.a.a.RESUME";
    public static final String ACTION_RESUME_OVER_CELLULAR = "b.b.a.b.a.a.RESUME_OVER_CELLULAR";

    public interface Client {
        void onStateChanged(int state);
    }

    private static Client client;

    public static void setClient(Client newClient) {
        client = newClient;
    }

    /** The publisher's public key, used to check the licence answer. */
    public abstract String h();

    /** The salt for the licence answer's cache. */
    public abstract byte[] i();

    /** The class name of the receiver that the download's retry alarm wakes. */
    public abstract String f();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PAUSE.equals(intent.getAction())) {
            report(b.b.a.b.a.a.e.STATE_PAUSED_BY_REQUEST);
            return START_NOT_STICKY;
        }
        report(b.b.a.b.a.a.e.STATE_IDLE);
        report(b.b.a.b.a.a.e.STATE_FETCHING_URL);
        if (!isLicensed()) {
            report(b.b.a.b.a.a.e.STATE_FAILED_UNLICENSED);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    /** The licence server's stand-in: it never grants a licence. */
    private boolean isLicensed() {
        return false;
    }

    private static void report(int state) {
        if (client != null) client.onStateChanged(state);
    }
}

package b.b.a.b.a.a;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.sybevia.earth101.R;

import java.io.File;

/**
 * Stand-in for the APK-expansion downloader library (not served by any registry), written from
 * the app's callers: the download states, their texts and where the expansion file lives.
 */
public class e {
    public static final int STATE_IDLE = 1;
    public static final int STATE_FETCHING_URL = 2;
    public static final int STATE_CONNECTING = 3;
    public static final int STATE_DOWNLOADING = 4;
    public static final int STATE_COMPLETED = 5;
    public static final int STATE_PAUSED_BY_REQUEST = 7;
    public static final int STATE_PAUSED_NEED_CELLULAR_PERMISSION = 9;
    public static final int STATE_FAILED_UNLICENSED = 15;
    public static final int STATE_FAILED = 19;

    /** The string resource that describes a download state. */
    public static int a(int state) {
        switch (state) {
            case STATE_IDLE: return R.string.state_idle;
            case STATE_FETCHING_URL: return R.string.state_fetching_url;
            case STATE_CONNECTING: return R.string.state_connecting;
            case STATE_DOWNLOADING: return R.string.state_downloading;
            case STATE_COMPLETED: return R.string.state_completed;
            case STATE_PAUSED_BY_REQUEST: return R.string.state_paused_by_request;
            case 8:
            case STATE_PAUSED_NEED_CELLULAR_PERMISSION: return R.string.state_paused_need_cellular;
            case STATE_FAILED_UNLICENSED: return R.string.state_failed_unlicensed;
            default: return R.string.state_failed;
        }
    }

    /** The main expansion file: main.<versionCode>.<package>.obb in Android/obb/<package> on the shared storage. */
    public static File expansionFile(Context ctx) throws PackageManager.NameNotFoundException {
        int versionCode = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + ctx.getPackageName());
        return new File(obbDir, "main." + versionCode + "." + ctx.getPackageName() + ".obb");
    }
}

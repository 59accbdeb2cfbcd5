/*
 * Checks three app services against a started MainActivity under Robolectric: the screen name the
 * analytics tracker last set, the renderer log attached to a crash report and the changed start
 * that follows it, and the Settings snapshot string. Settings values and the AppThread and
 * AnalyticsTracker singletons are shared, so the crash test calls EarthTestSupport.resetSingletons
 * and then AppThread.getInstance to act as a new start. The snapshot tests write values, take a
 * string, overwrite the values, restore the string and read back what came through. encode builds
 * snapshots by Java serialization plus Base64, so that a rejected snapshot can be shown to leave
 * every value as it was.
 */
package com.sybevia.earth101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.bugsnag.android.Bugsnag;
import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/** Analytics screen views, crash reports and the next start, the settings snapshot. */
@RunWith(RobolectricTestRunner.class)
public class AppServicesTest {

    @Test
    public void screenViewsGoThroughTheTrackerUnderTheScreenName() throws Exception {
        EarthTestSupport.startMain();
        // The tracker field is private, so reflection reads it to see the "&cd" screen-name
        // parameter it last received.
        Field field = AnalyticsTracker.class.getDeclaredField("tracker");
        field.setAccessible(true);
        Tracker tracker = (Tracker) field.get(AnalyticsTracker.getInstance());

        // Screen views go out once the main looper runs, so 1100 ms of looper time lets the Main
        // view reach the tracker before the assert.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertEquals("Main", tracker.get("&cd"));
        AnalyticsTracker.getInstance().sendEvent("objectSearchClicked", "Paris");

        // The demo (wallpaper mode) reports itself as a screen of its own.
        AppThread.getInstance().setWallpaperMode(true);
        EarthTestSupport.idle(1300);
        assertEquals("Demo", tracker.get("&cd"));
    }

    @Test
    public void crashReportCarriesRendererLogAndNextStartResetsMode() throws Exception {
        EarthTestSupport.startMain();
        List<Object> reported = new ArrayList<>();
        // The callback only captures the log from the Renderer metadata tab; returning false stops
        // Bugsnag from delivering the event.
        Bugsnag.notify(new RuntimeException("render failure"), event -> {
            reported.add(event.getMetadata("Renderer", "log"));
            return false;
        });
        assertTrue(String.valueOf(reported), reported.get(0) instanceof List
                && ((List<?>) reported.get(0)).contains("earthLoaded World Wonders Political"));
        // Reporting the crash stores the Crashed flag, which the next start reads.
        assertTrue(Settings.getBoolean("Crashed", false));

        // The next start comes up in Natural View without lighting, and only that one.
        EarthTestSupport.resetSingletons();
        AppThread.getInstance();
        assertEquals("Natural View", AppThread.getStartupModeID());
        assertFalse(Settings.getBoolean("LightingEnabled", true));
        // A second fresh start still reports Natural View.
        EarthTestSupport.resetSingletons();
        AppThread.getInstance();
        assertEquals("Natural View", AppThread.getStartupModeID());
    }

    @Test
    public void snapshotRestoresValuesButNotLocales() {
        Settings.putBoolean("LensFlares", false);
        Settings.putInt("Launches", 7);
        Settings.putFloat("FontScale", 0.8f);
        Settings.putString("Mode", "Natural View");
        Settings.putString("Locale", "de");
        Settings.putString("NextLocale", "fr");
        // The string captures all six keys at the values just written.
        String snapshot = Settings.getPrefsAsString();

        Settings.putBoolean("LensFlares", true);
        Settings.putInt("Launches", 1);
        Settings.putFloat("FontScale", 0.3f);
        Settings.putString("Mode", "Sky Map");
        Settings.putString("Locale", "en");
        Settings.putString("NextLocale", "en");
        // Restoring brings back LensFlares, Launches, FontScale and Mode, while Locale and
        // NextLocale keep the "en" written after the snapshot, as the asserts below show.
        Settings.restorePrefsFromString(snapshot);

        assertFalse(Settings.getBoolean("LensFlares", true));
        assertEquals(7, Settings.getInt("Launches", 0));
        assertEquals(0.8f, Settings.getFloat("FontScale", 0), 0);
        assertEquals("Natural View", Settings.getString("Mode", ""));
        assertEquals("en", Settings.getString("Locale", ""));
        assertEquals("en", Settings.getString("NextLocale", ""));
    }

    /**
     * Serializes any object with ObjectOutputStream and encodes the bytes with Android Base64
     * DEFAULT flags. restorePrefsFromString accepts this form, as the last assert shows with a
     * plain HashMap.
     */
    private static String encode(Object prefs) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(prefs);
        }
        return Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);
    }

    @Test
    public void snapshotHoldingAClassOutsideTheListChangesNothing() throws Exception {
        Settings.putFloat("FontScale", 0.5f);
        // A foreign value, a foreign class nested in an allowed set, a foreign map type.
        HashMap<String, Object> foreignValue = new HashMap<>();
        foreignValue.put("FontScale", 0.9f);
        foreignValue.put("Extra", new ArrayList<>(Collections.singletonList("x")));
        HashMap<String, Object> nested = new HashMap<>();
        nested.put("FontScale", 0.9f);
        nested.put("Extra", new HashSet<>(Collections.singletonList(new Date())));
        Map<String, Object> treeMap = new TreeMap<>(Collections.singletonMap("FontScale", 0.9f));

        // Each of the three snapshots carries FontScale 0.9, yet FontScale must stay 0.5, so the
        // whole snapshot is rejected rather than just its foreign entry.
        for (Object prefs : new Object[] {foreignValue, nested, treeMap}) {
            Settings.restorePrefsFromString(encode(prefs));
            assertEquals(prefs.toString(), 0.5f, Settings.getFloat("FontScale", 0), 0);
        }
        // The same snapshot without the foreign class is taken.
        foreignValue.remove("Extra");
        Settings.restorePrefsFromString(encode(foreignValue));
        assertEquals(0.9f, Settings.getFloat("FontScale", 0), 0);
    }
}

/*
 * Drives AppThread's start and its reactions to Settings changes, judged by the renderer calls
 * that getOgreLogEntries returns. That log is a ring of the last 256 calls, so mark adds a
 * resource location with a unique name, and since idles the render loop and returns only the
 * entries after that name. Each step can then check just the calls its own settings changes
 * caused. Startup tests write Settings first and then start MainActivity or reset the singletons.
 * Reflection reaches the private static getStartupMapID. Locale.setDefault is global to the test
 * JVM, so each test that depends on it sets it before the start it checks.
 */
package com.sybevia.earth101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/** AppThread's start on the renderer stand-in and the rules it applies. */
@RunWith(RobolectricTestRunner.class)
public class AppThreadStartTest {

    /**
     * Wraps the array returned by getOgreLogEntries in a fixed-size list; each call takes a fresh
     * read of the log.
     */
    private static List<String> log() {
        return Arrays.asList(AppThread.getInstance().getOgreLogEntries());
    }

    /** Marks the renderer's log (its ring holds the last 256 calls): a resource location named mark. */
    private static String mark() {
        // nanoTime makes each name unique, so indexOf finds this mark and not an older one still
        // held in the ring.
        String mark = "mark" + System.nanoTime();
        AppThread.getInstance().addResourceLocation(mark);
        return "addResourceLocationNative " + mark;
    }

    /** The renderer calls made after the mark, once the render loop ran. */
    private static List<String> since(String mark) throws Exception {
        // 500 ms of idle lets queued calls reach the renderer. If more than 255 calls follow the
        // mark, it leaves the ring and this assert fails instead of returning a wrong slice.
        EarthTestSupport.idle(500);
        List<String> log = log();
        assertTrue(mark, log.contains(mark));
        // indexOf + 1 drops the mark itself. For a log of [a, mark, b, c] the result is [b, c].
        return log.subList(log.indexOf(mark) + 1, log.size());
    }

    private static void assertHas(List<String> lines, String... expected) {
        for (String line : expected) assertTrue(line + " in " + lines, lines.contains(line));
    }

    private static void assertLacks(List<String> lines, String... unexpected) {
        for (String line : unexpected) assertFalse(line + " in " + lines, lines.contains(line));
    }

    @Test
    public void startLoadsEarthAndAppliesStoredSettings() throws Exception {
        Settings.putString("Mode", "Natural View");
        // Map and GeoNames are stored per mode through prefixed keys, here under Natural View, the
        // stored mode.
        Settings.putPrefixedString("Map", "Natural View", "Political");
        Settings.putFloat("FontScale", 0.8f);
        Settings.putPrefixedBoolean("GeoNames", "Natural View", false);

        EarthTestSupport.startMain();

        AppThread at = AppThread.getInstance();
        assertTrue(at.isEarthLoaded());
        assertEquals("Natural View", at.getCurrentModeID());
        // The per-mode map Political, the font scale 0.8 and the GeoNames choice as captions off
        // all reach the renderer during the first start.
        assertHas(log(), "earthLoaded Natural View Political", "setFontScale 0.8", "setCaptionsEnabled false",
                "setEarthGridEnabled true true", "setCameraLockEnabled true true");
    }

    @Test
    public void startupModeAndMapFallBackWhenStoredOnesAreUnavailable() throws Exception {
        // Fresh singletons, so the static startup lookups below read only the Mode and Map values
        // written in this test.
        EarthTestSupport.resetSingletons();
        Method startupMap = AppThread.class.getDeclaredMethod("getStartupMapID");
        startupMap.setAccessible(true);

        // Plant World before its purchase, an add-on mode not installed, an unknown mode.
        for (String mode : new String[] {"Plant World", "Sky Map", "Atlantis"}) {
            Settings.putString("Mode", mode);
            assertEquals(mode, "World Wonders", AppThread.getStartupModeID());
            assertEquals(mode, "Political", startupMap.invoke(null));
        }
        Settings.putString("Mode", "Natural View");
        assertEquals("Natural View", AppThread.getStartupModeID());
        // A stored map of an add-on that is not installed, and an unknown one.
        for (String map : new String[] {"Languages", "Nowhere"}) {
            Settings.putPrefixedString("Map", "Natural View", map);
            assertEquals(map, "Physical", startupMap.invoke(null));
        }
    }

    @Test
    public void disputedTerritoryVariantsFollowLocale() throws Exception {
        // Each row holds language, country, expected Crimea variant and expected Taiwan variant:
        // only ru-RU gets Crimea 0, only zh-CN gets Taiwan 1, and uk without a country gets the
        // same as en-US.
        String[][] cases = {{"ru", "RU", "0", "0"}, {"ru", "UA", "1", "0"}, {"uk", "", "1", "0"},
                {"en", "US", "1", "0"}, {"zh", "CN", "1", "1"}};
        for (String[] c : cases) {
            Locale.setDefault(new Locale(c[0], c[1]));
            // Each reset builds a new AppThread, which sends the variants during its start under
            // the locale just set.
            EarthTestSupport.resetSingletons();
            List<String> log = log();
            assertHas(log, "setDisputedTerritoryVariant Crimea " + c[2], "setDisputedTerritoryVariant Taiwan " + c[3]);
        }
    }

    @Test
    public void overlaysFollowMapSymbolsAndCelsiusFollowsCountry() throws Exception {
        Locale.setDefault(Locale.US);
        EarthTestSupport.startMain();
        // With a US locale and no stored choice, the start sends Fahrenheit.
        assertHas(log(), "setUseCelsius false");

        // MapSymbols switches off every layer but clouds, airplanes and ships.
        String mark = mark();
        Settings.putPrefixedBoolean("MapSymbols", "World Wonders", false);
        // Clouds, airplanes and ships are sent as true, while every other layer in the list is
        // sent as off.
        assertHas(since(mark), "setCaptionsEnabled false", "setEarthGridEnabled false true", "setCurrentsEnabled false",
                "setWeatherEnabled false", "setTimeZonesEnabled false true", "setHighlightingEnabledNative false true",
                "setCloudsEnabled true", "setAirplanesEnabled true", "setShipsEnabled true");

        // Time zones keep the grid while the renderer's TimeZones.HideGrid is 0 (its default).
        mark = mark();
        Settings.putPrefixedBoolean("MapSymbols", "World Wonders", true);
        Settings.putPrefixedBoolean("TimeZones", "World Wonders", true);
        // Turning MapSymbols back on restores captions, and with TimeZones on the grid call still
        // carries true.
        List<String> lines = since(mark);
        assertHas(lines, "setTimeZonesEnabled true true", "setEarthGridEnabled true true", "setCaptionsEnabled true");

        // Celsius is chosen by country when no choice is stored.
        Context context = EarthApplication.getAppContext();
        Locale.setDefault(Locale.GERMANY);
        mark = mark();
        // The key is removed straight from the earth3d shared preferences. Afterwards the renderer
        // gets setUseCelsius true for Germany, and Settings reads true, so the country-based
        // choice is both sent and written back.
        context.getSharedPreferences("earth3d", Context.MODE_PRIVATE).edit().remove("UseCelsius").apply();
        assertHas(since(mark), "setUseCelsius true");
        assertTrue(Settings.getBoolean("UseCelsius", false));
    }

    @Test
    public void modeAndMapSwitchesRefuseUnavailableOnesAndLockPerMode() throws Exception {
        EarthTestSupport.startMain();
        AppThread at = AppThread.getInstance();

        String mark = mark();
        // Each target is unpurchased, not installed or unknown, so each call returns false, and
        // Mode and Map stay World Wonders and Political.
        assertFalse(at.setMode("Plant World", ""));
        assertFalse(at.setMode("Sky Map", ""));
        assertFalse(at.setMap("Languages"));
        assertFalse(at.setMap("Nowhere"));
        // Outside Sky Map only LockCamera reaches the renderer.
        Settings.putBoolean("LockHorizon", false);
        Settings.putBoolean("LockCamera", false);
        List<String> lines = since(mark);
        assertEquals("World Wonders", Settings.getString("Mode", ""));
        assertEquals("Political", Settings.getPrefixedString("Map", "World Wonders", ""));
        // Filtered to mode, map and camera-lock calls, the slice holds only the LockCamera change:
        // the refused switches sent nothing, and LockHorizon sent nothing outside Sky Map.
        assertEquals(Arrays.asList("setCameraLockEnabled false true"),
                lines.stream().filter(l -> l.startsWith("setMode") || l.startsWith("setMap")
                        || l.startsWith("setCameraLock")).collect(Collectors.toList()));

        // An invalid map falls back to the mode's default.
        mark = mark();
        // An allowed mode with an unknown map still switches, and returns true with its default
        // map Physical.
        assertTrue(at.setMode("Natural View", "Nowhere"));
        assertHas(since(mark), "setModeNative Natural View Physical", "setCameraLockEnabled false false");

        // Sky Map, once installed, locks by LockHorizon and shows its layers by default.
        BillingManager.Product skyMap = BillingManager.getInstance().findProduct("com.sybevia.earth101.sky_map");
        // Marking the product purchased with installedVersion 1 makes Sky Map available without a
        // download.
        skyMap.markPurchased();
        skyMap.installedVersion = 1;
        Settings.putBoolean("LockHorizon", true);
        mark = mark();
        assertTrue(at.setMode("Sky Map", ""));
        // Sky Map switches with an empty map, its lock follows LockHorizon true, and its caption
        // and planet-scale layers are sent on.
        assertHas(since(mark), "setModeNative Sky Map ", "setCameraLockEnabled true false",
                "setSkyMapCaptionsEnabled true true true", "setPlanetsScale 0.5 0.5 true");
        mark = mark();
        Settings.putBoolean("LockCamera", true);
        Settings.putBoolean("LockHorizon", false);
        // In Sky Map, setting LockCamera sends no lock call, and the only lock call comes from
        // LockHorizon false.
        assertEquals(Arrays.asList("setCameraLockEnabled false true"),
                since(mark).stream().filter(l -> l.startsWith("setCameraLock")).collect(Collectors.toList()));
    }
}

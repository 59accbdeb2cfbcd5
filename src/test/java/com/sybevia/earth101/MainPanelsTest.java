/*
 * Opens MainActivity's toolbar panels and checks what their controls do. Each test starts the
 * activity, clicks a tagged toolbar button, and reads the panel the button added under the same
 * tag. Some checks are on view state and some on the newest matching renderer call. own writes a
 * bought add-on's version state straight onto its BillingManager product before a list is built,
 * and the list then reflects that state. Phone and tablet layouts are compared with the
 * sw600dp-land qualifier.
 */
package com.sybevia.earth101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Jobs 1 (controls), 3, 4, 8 and 9 from MainActivity's toolbar: modes and maps lists, quick
 * settings, preference pages (FragmentActivity on a phone, a panel on a tablet).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainPanelsTest {
    /**
     * The controller is kept so a test can pause and stop MainActivity before starting a second
     * activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    private void start() throws Exception {
        controller = EarthTestSupport.startMain();
        main = controller.get();
    }

    /** Clicks the toolbar button of that name; the view of the panel it opened. */
    private View open(String tag) throws Exception {
        // The idle lets the fragment transaction commit before the lookup. If no panel was added
        // under the tag, getView is called on null.
        main.findViewById(R.id.mainControls).findViewWithTag(tag).performClick();
        EarthTestSupport.idle(100);
        return main.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private ListView list(String tag) throws Exception {
        return open(tag).findViewById(R.id.itemSelectionListView);
    }

    /** The newest renderer call of that name once the action has run. */
    private static String last(String call, Runnable action) throws Exception {
        action.run();
        EarthTestSupport.idle(400);
        String[] log = AppThread.getInstance().getOgreLogEntries();
        for (int i = log.length - 1; i >= 0; i--) {
            if (log[i].startsWith(call + " ")) return log[i];
        }
        return null;
    }

    /**
     * Asks the adapter for a new row each time, with no convertView, so the row reflects the
     * adapter's current data whether or not it is on screen.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Titles must match exactly, and the position doubles as the id. A title with no row does
     * nothing, and the later assertions catch it.
     */
    private static void click(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView name = row(list, i).findViewById(R.id.itemSelectionTextView);
            if (name != null && title.contentEquals(name.getText())) {
                list.performItemClick(row(list, i), i, i);
                return;
            }
        }
    }

    /** Icons shown in a row: 1 install, 2 update. */
    private static String icons(View row) {
        return (row.findViewById(R.id.itemSelectionImage1).getVisibility() == View.VISIBLE ? "1" : "")
                + (row.findViewById(R.id.itemSelectionImage2).getVisibility() == View.VISIBLE ? "2" : "");
    }

    /** A bought add-on (the product's own markPurchased) with its pack and host versions. */
    private static void own(String name, int installed, int host, int required) throws Exception {
        BillingManager billing = BillingManager.getInstance();
        // The content check (no host here) ends before the host's answer is set.
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("AddonCheck"))) {
            EarthTestSupport.idle(50);
        }
        BillingManager.Product product = billing.findProduct("com.sybevia.earth101." + name);
        product.markPurchased();
        product.installedVersion = installed;
        // hostKnown is set together with hostVersion so the host version is taken into account.
        product.hostKnown = true;
        product.hostVersion = host;
        product.requiredVersion = required;
    }

    @Test
    public void startShowsToolbarAndGlobeControls() throws Exception {
        start();
        View controls = main.findViewById(R.id.mainControls);
        for (String button : new String[] {"modes", "maps", "search", "settings", "help", "compass", "lock", "light", "overlays"}) {
            assertTrue(button, controls.findViewWithTag(button).isShown());
        }
        // The zoom bar starts at 50.
        assertEquals(50, ((SeekBar) main.findViewById(R.id.mainZoom)).getProgress());   // the renderer's scale
        assertFalse(main.findViewById(R.id.mainMagnitude).isShown());                    // Sky Map only
    }

    @Test
    public void modesListSwitchesModeShowsAddonStateAndFooter() throws Exception {
        start();
        // Installed 1 with host 2 but required 0 leaves Animal World usable. Sky Map's required
        // version 2 is above its installed 1.
        own("animal_world", 1, 2, 0);   // update offered, still usable
        own("sky_map", 1, 2, 2);        // update required first
        ListView list = list("modes");
        // Natural View, World Wonders, Human World, Animal World, Sky Map (no Plant World), footer
        assertEquals(6, list.getAdapter().getCount());
        // Reading the rows in order: Human World, which is not owned, shows the install image.
        // Animal World shows nothing despite its newer host version. Sky Map shows the update
        // image.
        assertEquals(",,1,,2", String.join(",", icons(row(list, 0)), icons(row(list, 1)), icons(row(list, 2)),
                icons(row(list, 3)), icons(row(list, 4))));
        View footer = row(list, 5);
        assertTrue(footer.findViewById(R.id.demoButton).isEnabled());
        footer.findViewById(R.id.factsButton).performClick();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("facts") instanceof FactsFragment);

        // Clicking the row logs the mode together with a map name.
        assertEquals("setModeNative Animal World Vegetation", last("setModeNative", () -> click(list, "Animal World")));

        // A locked mode opens its add-on page instead.
        click(list("modes"), "Human World");
        assertEquals("Animal World", AppThread.getInstance().getCurrentModeID());
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(FragmentActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("com.sybevia.earth101.human_world", page.getStringExtra("pageID"));
        assertTrue(page.getBooleanExtra("addons", false));

        // A new list is built on each opening, so the flag adds a seventh row.
        Settings.putBoolean("plantWorldAvailable", true);
        assertEquals(7, list("modes").getAdapter().getCount());
    }

    @Test
    public void mapsListSwitchesMap() throws Exception {
        start();
        ListView list = list("maps");
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("setMapNative Physical", last("setMapNative", () -> click(list, "Physical")));
    }

    @Test
    public void quickSettingsFollowMapSymbols() throws Exception {
        start();
        View view = open("settings");
        // The default mode shows the World Wonders settings, and the highlighting row is hidden on
        // a phone.
        assertEquals(View.VISIBLE, view.findViewById(R.id.worldWondersSettings).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.naturalViewSettings).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.wwHighlighting).getVisibility());   // a phone
        // Turning map symbols off logs the captions call and disables GeoNames, while clouds and
        // ships stay enabled.
        assertEquals("setCaptionsEnabled false", last("setCaptionsEnabled", () -> view.findViewById(R.id.wwMapSymbols).performClick()));
        assertFalse(view.findViewById(R.id.wwGeoNames).isEnabled());
        assertTrue(view.findViewById(R.id.wwClouds).isEnabled() && view.findViewById(R.id.wwShips).isEnabled());
        assertEquals("setAirplanesEnabled false", last("setAirplanesEnabled", () -> view.findViewById(R.id.wwAirplanes).performClick()));
    }

    @Test
    public void skyMapQuickSettings() throws Exception {
        start();
        own("sky_map", 1, 1, 0);
        // The symbols setting for Sky Map is stored under that mode's prefix. It is turned off so
        // the dependent controls start disabled.
        AppThread.getInstance().setMode("Sky Map", "");
        Settings.putPrefixedBoolean("MapSymbols", "Sky Map", false);
        EarthTestSupport.idle(400);
        // The maps button is hidden in this mode.
        assertFalse(main.findViewById(R.id.mainControls).findViewWithTag("maps").isShown());
        View view = open("settings");
        assertEquals(View.VISIBLE, view.findViewById(R.id.skyMapSettings).getVisibility());
        int[] dependent = {R.id.smStarNames, R.id.smConstFigures, R.id.smPlanetSize, R.id.smConstFiguresRey, R.id.smConstFiguresTraditional};
        for (int id : dependent) assertFalse(view.findViewById(id).isEnabled());
        // Turning symbols on logs three trues and enables every dependent control again.
        assertEquals("setSkyMapCaptionsEnabled true true true",
                last("setSkyMapCaptionsEnabled", () -> view.findViewById(R.id.smMapSymbols).performClick()));
        for (int id : dependent) assertTrue(view.findViewById(id).isEnabled());
        // The seek bar's progress is sent as progress / 100, so 37 gives 0.37.
        assertEquals("setPlanetsScale 0.37 0.37 true", last("setPlanetsScale", () -> ((SeekBar) view.findViewById(R.id.smPlanetSize)).setProgress(37)));
        assertEquals("setConstellationsEnabled true 1",
                last("setConstellationsEnabled", () -> view.findViewById(R.id.smConstFiguresTraditional).performClick()));
    }

    @Test
    public void phonePreferencesOpenInFragmentActivity() throws Exception {
        start();
        open("settings").findViewById(R.id.showPreferencesButton).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FragmentActivity.class.getName(), intent.getComponent().getClassName());
        // MainActivity is paused and stopped as it would be when another activity covers it.
        controller.pause().stop();
        FragmentActivity prefs = Robolectric.buildActivity(FragmentActivity.class, intent).setup().get();
        EarthTestSupport.idle(200);

        // General: the restart notice shows only for a language other than the loaded one.
        Spinner language = prefs.findViewById(R.id.prefsGenLanguage);
        View notice = prefs.findViewById(R.id.prefsGenRestart);
        assertEquals(View.GONE, notice.getVisibility());
        // Item 0 is a language other than the loaded one, so the notice shows and "de" is kept in
        // NextLocale.
        language.setSelection(0);
        EarthTestSupport.idle(100);
        assertEquals(View.VISIBLE, notice.getVisibility());
        assertEquals("de", Settings.getString("NextLocale", ""));
        // Item 1 hides the notice again.
        language.setSelection(1);
        EarthTestSupport.idle(100);
        assertEquals(View.GONE, notice.getVisibility());

        // The rotation speed is sent as progress / 100, so 73 gives 0.73.
        assertEquals("setRotationSpeed 0.73", last("setRotationSpeed", () -> ((SeekBar) prefs.findViewById(R.id.prefsDemoRotationSpeed)).setProgress(73)));
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletPreferencesOpenInPanel() throws Exception {
        start();
        View settings = open("settings");
        // The highlighting row that a phone hides is shown on a tablet.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.wwHighlighting).getVisibility());
        settings.findViewById(R.id.showPreferencesButton).performClick();
        EarthTestSupport.idle(200);
        // On a tablet no activity is started; the preferences open as the "prefs" panel.
        assertNull(shadowOf(main).getNextStartedActivity());
        Fragment prefs = main.getSupportFragmentManager().findFragmentByTag("prefs");
        ((ViewPager) prefs.getView().findViewById(R.id.prefsPager)).setCurrentItem(2);
        EarthTestSupport.idle(200);
        View textures = main.findViewById(R.id.prefsWallpaperTextures);
        assertEquals("setTextureQuality false", last("setTextureQuality", textures::performClick));
        prefs.getView().performClick();   // a tap beside the pages closes the panel
        assertNull(main.getSupportFragmentManager().findFragmentByTag("prefs"));
    }
}

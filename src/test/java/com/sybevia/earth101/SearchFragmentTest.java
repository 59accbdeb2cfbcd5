/*
 * Drives SearchFragment inside a running MainActivity: filtering ObjectsDB entries as the query
 * changes, picking a row, and the current-location button. Permission grants, the rationale flag,
 * provider state and location fixes are set through Robolectric shadows. The permission answer is
 * delivered by calling onRequestPermissionsResult on the activity. Lists are read from the
 * adapter's ObjectEntry items, and renderer calls are read from rendererLog.
 */
package com.sybevia.earth101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Search, pick, and the current location, through the running MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchFragmentTest {

    private MainActivity activity;

    /** Starts the app and opens the search panel with the toolbar button, as a user does. */
    private SearchFragment openSearch() throws Exception {
        activity = EarthTestSupport.startMain().get();
        return pressSearch();
    }

    private SearchFragment pressSearch() throws Exception {
        // The button is found by its tag anywhere in the window's view tree.
        activity.getWindow().getDecorView().findViewWithTag("search").performClick();
        EarthTestSupport.idle(100);
        SearchFragment search = (SearchFragment) activity.getSupportFragmentManager().findFragmentByTag("search");
        assertNotNull(search);
        return search;
    }

    /**
     * Names are read from the adapter's items rather than from row views, so rows need not be laid
     * out.
     */
    private static List<String> listed(SearchFragment search) {
        ListView list = search.getView().findViewById(R.id.searchResults);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((ObjectsDB.ObjectEntry) list.getAdapter().getItem(i)).currentName());
        }
        return names;
    }

    private static View button(SearchFragment search) {
        return search.getView().findViewById(R.id.currentLocationButton);
    }

    private static ShadowLocationManager locationManager() {
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * Only the coarse location permission is granted.
     */
    private static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Test
    public void typingFiltersAndPickingGoesToTheObjectAndOpensItsInfo() throws Exception {
        SearchFragment search = openSearch();
        SearchView searchView = search.getView().findViewById(R.id.searchView);
        // Passing false to setQuery filters as typing does, without submitting.
        searchView.setQuery("A", false);
        // Prefix matches by name, then inner matches (Eiffel Tower by its alias "La Tour Eiffel"), each by name.
        assertEquals(Arrays.asList("Africa", "Argentina", "Eiffel Tower", "Equator", "Germany",
                "Great Wall of China", "Japan", "Paris", "Taj Mahal"), listed(search));

        ListView list = search.getView().findViewById(R.id.searchResults);
        // The index in listed is the adapter position, because both come from the same adapter.
        int pick = listed(search).indexOf("Taj Mahal");
        list.performItemClick(list.getAdapter().getView(pick, null, list), pick, pick);
        EarthTestSupport.idle(500);
        assertTrue(EarthTestSupport.rendererLog(), EarthTestSupport.rendererLog().contains("goToObject 10 false false"));
        // Picking a row closes search and opens the info panel.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("info"));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("search"));

        // On a phone, Search again shows its panel clear of the info window, and a touch picks a row.
        search = pressSearch();
        Fragment info = activity.getSupportFragmentManager().findFragmentByTag("info");
        Rect panel = new Rect();
        Rect over = new Rect();
        search.getView().getGlobalVisibleRect(panel);
        // The check passes when info has no visible part or when the two on-screen rectangles do
        // not overlap.
        assertFalse(info != null && info.getView().getGlobalVisibleRect(over) && Rect.intersects(panel, over));
        list = search.getView().findViewById(R.id.searchResults);
        pick = listed(search).indexOf("Germany");
        int[] at = new int[2];
        // getChildAt(pick) assumes the list is not scrolled, so child index and adapter position
        // are the same.
        list.getChildAt(pick).getLocationInWindow(at);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // The touch lands 20, 10 px inside the row and is sent to the decor view, so it goes
            // through normal hit testing to the list.
            activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + 20, at[1] + 10, 0));
        }
        EarthTestSupport.idle(500);
        assertTrue(EarthTestSupport.rendererLog(), EarthTestSupport.rendererLog().contains("goToObject 4 false false"));
    }

    @Test
    public void currentLocationAppliesTheFixFromTheNetworkProvider() throws Exception {
        locationManager().setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        SearchFragment search = openSearch();
        button(search).performClick();
        // The button hides as soon as the request starts, before any permission answer.
        assertEquals(View.INVISIBLE, button(search).getVisibility());
        // The user allows the request.
        grantLocation();
        // The request code is taken from the last permission request the shadow recorded, so the
        // answer matches the activity's own request.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(48.5);
        fix.setLongitude(2.25);
        locationManager().simulateLocation(fix);
        EarthTestSupport.idle(500);
        String log = EarthTestSupport.rendererLog();
        // The location is sent longitude first (2.25, then 48.5), followed directly by the move to
        // it. No object is chosen, and the search panel closes.
        assertTrue(log, log.contains("setLocationNative 2.25 48.5\ngoToCurrentLocationNative"));
        assertFalse(log, log.contains("goToObject"));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("search"));
    }

    @Test
    public void aliasesMatchAnywhereWithoutCaseAndNamesSortWithoutCase() throws Exception {
        ObjectsDB.ObjectEntry panda = new ObjectsDB.ObjectEntry(new JSONObject(
                "{id: 1, name: 'Giant Panda', aliases: ['Panda', 'Ailuropoda melanoleuca']}"), 6);
        // "pAN" matches the start of alias 0, "Panda", regardless of case. "MELAN" falls inside
        // the second alias, so it gives an index above 0. A query with no match gives a negative
        // index.
        assertEquals(0, panda.findAliasIndex("pAN"));
        assertTrue(panda.findAliasIndex("MELAN") > 0);
        assertTrue(panda.findAliasIndex("tiger") < 0);

        List<ObjectsDB.ObjectEntry> entries = new ArrayList<>();
        for (String name : new String[] {"Cat", "bear", "Antelope"}) {
            entries.add(new ObjectsDB.ObjectEntry(new JSONObject().put("name", name), 6));
        }
        // Sorting ignores case, so "bear" falls between "Antelope" and "Cat"; plain String order
        // would put it last, after the capitals.
        entries.sort(new ObjectNameComparator());
        List<String> names = new ArrayList<>();
        for (ObjectsDB.ObjectEntry entry : entries) names.add(entry.currentName());
        assertEquals(Arrays.asList("Antelope", "bear", "Cat"), names);
    }

    @Test
    public void excludedIdsAndTypesOfOtherModesAreNeverListed() throws Exception {
        SearchFragment search = openSearch();
        assertEquals(Arrays.asList("Africa", "Europe", "Argentina", "Germany", "Japan", "Paris", "Tokyo",
                "Eiffel Tower", "Great Wall of China", "Taj Mahal", "Equator"), listed(search));
        SearchView searchView = search.getView().findViewById(R.id.searchView);
        searchView.setQuery("Sahara", false);
        // Sahara is in none of the lists, even when searched by name.
        assertEquals(new ArrayList<String>(), listed(search));

        ListView list = search.getView().findViewById(R.id.searchResults);
        // excludedIds is private, so reflection is used to add an id to the live adapter's set.
        // The cast is unchecked.
        Field excluded = SearchFragment.SearchAdapter.class.getDeclaredField("excludedIds");
        excluded.setAccessible(true);
        ((Set<Integer>) excluded.get(list.getAdapter())).add(5);
        // With id 5 excluded, "pa" leaves only Paris, and Japan no longer shows.
        searchView.setQuery("pa", false);
        assertEquals(Arrays.asList("Paris"), listed(search));
        // The empty query shows the full list, and the exclusion applies there too.
        searchView.setQuery("", false);
        assertFalse(listed(search).contains("Japan"));
    }

    @Test
    public void deniedPermissionAfterTheRationalePutsTheButtonBack() throws Exception {
        // With the rationale flag set, the click shows an explanation dialog before any permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        SearchFragment search = openSearch();
        button(search).performClick();
        View progress = search.getView().findViewById(R.id.currentLocationProgressBar);
        assertEquals(View.VISIBLE, progress.getVisibility());
        AlertDialog rationale = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rationale.isShowing());
        // Accepting the dialog sends the actual permission request.
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EarthTestSupport.idle(100);

        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        // A refusal brings back an enabled button, hides the progress bar, and sends no location.
        activity.onRequestPermissionsResult(requestCode, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, button(search).getVisibility());
        assertTrue(button(search).isEnabled());
        assertEquals(View.INVISIBLE, progress.getVisibility());
        assertFalse(EarthTestSupport.rendererLog().contains("setLocationNative"));
    }

    @Test
    public void providerThatCannotStartOrTurnsOffPutsTheButtonBack() throws Exception {
        // Permission is granted up front, so the click goes straight to the provider.
        grantLocation();
        locationManager().setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        SearchFragment search = openSearch();
        // With the provider disabled, the request cannot start and the button stays visible.
        button(search).performClick();
        assertEquals(View.VISIBLE, button(search).getVisibility());

        locationManager().setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        button(search).performClick();
        assertEquals(View.INVISIBLE, button(search).getVisibility());
        // Turning the provider off while a request is waiting puts the button back, enabled.
        locationManager().setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        EarthTestSupport.idle(100);
        assertEquals(View.VISIBLE, button(search).getVisibility());
        assertTrue(button(search).isEnabled());
    }
}

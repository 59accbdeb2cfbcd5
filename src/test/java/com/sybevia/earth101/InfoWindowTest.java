/*
 * Tests the info window inside a running MainActivity. Each test starts a local HTTP picture host
 * and the app. It picks objects through AppThread and waits on the renderer log until the
 * selection lands, then inspects the "info", "infoback", "image" and "imageback" fragments. The
 * host counts requests, can refuse or garble chosen paths, and can hold every answer behind a
 * latch, which lets a test see progress bars and blurred previews before the pictures arrive.
 * waitFor and cached are shared with InfoRulesTest, and all waiting pumps the main looper so
 * results from download threads reach the views.
 */
package com.sybevia.earth101;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Rect;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.sun.net.httpserver.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;

import java.io.*;
import java.lang.reflect.Method;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

/** The info window's panels, tabs and buttons, and the photo viewer, in the running app. */
@RunWith(RobolectricTestRunner.class)
public class InfoWindowTest {

    /** The picture host: stubs/pictures/ under /earth/ on port 80. */
    static final class PictureHost {
        /**
         * Keys are paths relative to /earth/, such as "Flags/Germany.jpg"; the server writes these
         * collections while test threads read them, hence the concurrent types.
         */
        final Map<String, Integer> hits = new ConcurrentHashMap<>();
        final Set<String> missing = ConcurrentHashMap.newKeySet();
        final Set<String> garbled = ConcurrentHashMap.newKeySet();
        /** Answers wait while it is closed. */
        volatile CountDownLatch gate = new CountDownLatch(0);
        private HttpServer server;

        PictureHost() throws Exception {
            // another test's host may hold port 80 for a while
            for (long end = System.currentTimeMillis() + 60000; server == null; ) {
                try {
                    server = HttpServer.create(new InetSocketAddress(80), 0);
                } catch (BindException e) {
                    if (System.currentTimeMillis() > end) throw e;
                    Thread.sleep(200);
                }
            }
            server.createContext("/earth/", this::answer);
            server.start();
        }

        private void answer(HttpExchange ex) throws IOException {
            // The request is counted before it waits on the gate, so a test can see that a held
            // request was made.
            String path = ex.getRequestURI().getPath().substring("/earth/".length());
            hits.merge(path, 1, Integer::sum);
            try {
                // The wait is capped at 20 s, so even a gate that is never opened lets the answer
                // go out eventually.
                gate.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) { }
            File file = new File("stubs/pictures", path);
            // garbled takes precedence over missing; any other path is served only if the stub
            // file exists, and otherwise gets a 404 with no body (length -1).
            byte[] body = garbled.contains(path) ? new byte[]{1, 2, 3}
                    : file.isFile() && !missing.contains(path) ? Files.readAllBytes(file.toPath()) : null;
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) ex.getResponseBody().write(body);
            ex.close();
        }

        void stop() {
            // The gate is opened first so held answers can finish; stop(0) then closes the server
            // without a grace delay.
            gate.countDown();
            server.stop(0);
        }
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before the deadline, so one that is already true returns at
        // once; otherwise each round idles about 50 ms, and the test fails with "timed out" after
        // 10 s.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            EarthTestSupport.idle(50);
        }
    }

    /** The app's own picture cache, as PicturesProvider keeps it. */
    static File cached(String folder, String name) {
        // getDir creates the app's private Images directory, and the subfolder is made here so a
        // test can place a file before the provider ever runs.
        File dir = new File(RuntimeEnvironment.getApplication().getDir("Images", Context.MODE_PRIVATE), folder);
        dir.mkdirs();
        return new File(dir, name);
    }

    private PictureHost host;
    private org.robolectric.android.controller.ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // The host is up before the app starts, so any picture request made during startup finds
        // it.
        host = new PictureHost();
        EarthTestSupport.setWifiConnected(true);
        controller = EarthTestSupport.startMain();
        main = controller.get();
    }

    @After
    public void tearDown() {
        // the panels leave PicturesProvider's listeners, which outlive the test
        controller.close();
        host.stop();
    }

    private Fragment panel(String tag) {
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private <T extends View> T view(String tag, int id) {
        return panel(tag).getView().findViewById(id);
    }

    private int shown(int id) {
        return view("info", id).getVisibility();
    }

    private String text(String tag, int id) {
        return ((TextView) view(tag, id)).getText().toString();
    }

    /** Picks an object as the renderer does: it answers showInfoForObject with showInfo. */
    private void pick(int id) throws InterruptedException {
        // Waiting for the latest log entry, not just any entry, keeps a selection left from an
        // earlier pick from counting.
        AppThread.getInstance().showObjectInfo(id);
        waitFor(() -> EarthTestSupport.rendererLog().endsWith("setCurrentSelectedObjectIDNative " + id));
    }

    private PicturesProvider.ImageResult page(int index) {
        ViewPager pager = view("info", R.id.picturesView);
        // instantiateItem gives the page fragment for that index, and its "imageInfo" argument
        // carries the ImageResult, so a page's state is read from its arguments rather than its
        // views.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, index);
        return page.getArguments().getParcelable("imageInfo");
    }

    @Test
    public void flagAndCoatOfArmsShowAProgressBarUntilTheyArrive() throws Exception {
        // Argentina's flag is cached from an earlier visit; its coat of arms is downloaded now
        Files.copy(new File("stubs/pictures/Flags/Argentina.jpg").toPath(), cached("Flags", "Argentina.jpg").toPath());
        // on mobile data the download waits for Wi-Fi
        EarthTestSupport.setWifiConnected(false);
        // With Wi-Fi off, the flag is already cached but the coat of arms cannot be fetched, so
        // the bar stays up and the flag images are INVISIBLE, keeping their space.
        pick(3);
        assertEquals(View.VISIBLE, shown(R.id.flagsProgressBar));
        assertEquals(View.INVISIBLE, shown(R.id.flagsViewInternal));
        // The object's description reaches the WebView through loadDataWithBaseURL.
        assertTrue(Shadows.shadowOf((WebView) view("info", R.id.webView)).getLastLoadDataWithBaseURL().data
                .contains("<body>\nA country of South America. Capital: Buenos Aires."));
        // A whole second with Wi-Fi off produces no request for the coat of arms; turning Wi-Fi on
        // lets it through, and both images then fill.
        EarthTestSupport.idle(1000);
        assertNull(host.hits.get("Coat of Arms/Argentina_coat_of_arms.png"));
        EarthTestSupport.setWifiConnected(true);
        ImageView flag = view("info", R.id.flagImage);
        ImageView coat = view("info", R.id.coatImage);
        waitFor(() -> flag.getDrawable() != null && coat.getDrawable() != null);
        assertEquals(View.GONE, shown(R.id.flagsProgressBar));
        assertEquals(View.VISIBLE, coat.getVisibility());
        // Japan has a flag only
        pick(5);
        // Once the flag arrives the bar is hidden; with no coat of arms and no photos, both the
        // coat view and the pager are GONE.
        waitFor(() -> shown(R.id.flagsProgressBar) == View.GONE);
        assertEquals(View.VISIBLE, flag.getVisibility());
        assertEquals(View.GONE, coat.getVisibility());
        assertEquals(View.GONE, shown(R.id.picturesView));
    }

    @Test
    public void continentShowsItsImage() throws Exception {
        pick(1);
        ImageView continent = view("info", R.id.continentImage);
        waitFor(() -> continent.getDrawable() != null);
        assertEquals(View.VISIBLE, continent.getVisibility());
        assertEquals(View.GONE, shown(R.id.flagImage));
    }

    @Test
    public void starShowsItsSize() throws Exception {
        pick(20);
        assertEquals(View.VISIBLE, shown(R.id.starViewContainer));
        assertEquals(View.GONE, shown(R.id.flagsView));
        assertEquals("Betelgeuse is 764 times bigger than the Sun",
                text("info", R.id.starTextView));
    }

    @Test
    public void constellationShowsItsSymbol() throws Exception {
        // The closed gate holds the symbol's download so the progress bar can be caught; counting
        // it down releases the answer.
        host.gate = new CountDownLatch(1);
        pick(21);
        assertEquals(View.VISIBLE, shown(R.id.constProgressBar));
        host.gate.countDown();
        ImageView symbol = view("info", R.id.constImage);
        waitFor(() -> symbol.getDrawable() != null);
        assertEquals(View.GONE, shown(R.id.constProgressBar));
    }

    @Test
    public void photosShowInAPagerWithDots() throws Exception {
        host.gate = new CountDownLatch(1);
        pick(8);
        ViewPager pager = view("info", R.id.picturesView);
        DotsView dots = view("info", R.id.dotsView);
        assertEquals(View.VISIBLE, dots.getVisibility());
        // The pager holds the object's two photos, and the dots follow the pager when
        // setCurrentItem moves it.
        assertEquals(2, pager.getAdapter().getCount());
        // the blurred preview until the photo arrives
        assertFalse(page(0).isLoaded());
        assertNotNull(page(0).getDrawable());
        host.gate.countDown();
        waitFor(() -> page(0).isLoaded() && page(1).isLoaded());
        pager.setCurrentItem(1);
        assertEquals(1, dots.getSelectedIndex());
    }

    @Test
    public void tabsSwitchObjects() throws Exception {
        // the renderer reports two objects under the finger
        Method showInfo = AppThread.class.getDeclaredMethod("showInfo", SelectedObjectInfo[].class, int.class, boolean.class);
        showInfo.setAccessible(true);
        showInfo.invoke(AppThread.getInstance(), new SelectedObjectInfo[]{new SelectedObjectInfo(19), new SelectedObjectInfo(21)}, 0, false);
        waitFor(() -> panel("info") != null && view("info", R.id.objectsView).getWidth() > 0);
        assertEquals(View.VISIBLE, shown(R.id.starViewContainer));
        TabsView tabs = view("info", R.id.objectsView);
        Rect second = tabs.getTabRect(1);
        // A down and an up at the second tab's centre form a tap; the renderer then logs object 21
        // as selected, and the panel switches from the star view to the constellation view.
        tabs.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, second.centerX(), second.centerY(), 0));
        tabs.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, second.centerX(), second.centerY(), 0));
        waitFor(() -> EarthTestSupport.rendererLog().endsWith("setCurrentSelectedObjectIDNative 21"));
        assertEquals(View.GONE, shown(R.id.starViewContainer));
        assertEquals(View.VISIBLE, shown(R.id.constView));
    }

    @Test
    public void showOnMapMovesThereAndClosingClearsTheSelection() throws Exception {
        pick(9);
        ((Button) view("info", R.id.showOnMapButton)).performClick();
        // The info panel's map button must make showOnMapNative the renderer's latest call.
        // Closing through the infoback hide button then removes the info panel and sends -1 to the
        // renderer.
        waitFor(() -> EarthTestSupport.rendererLog().endsWith("showOnMapNative"));
        view("infoback", R.id.hideButton).performClick();
        assertNull(panel("info"));
        waitFor(() -> EarthTestSupport.rendererLog().contains("setCurrentSelectedObjectIDNative -1"));
    }

    @Test
    public void photoViewerLoopsAndMorePhotosAddsRelatedObjectsThreePagesAtATime() throws Exception {
        pick(8);
        waitFor(() -> page(0).isLoaded());
        ((ViewGroup) view("info", R.id.picturesView)).getChildAt(0).performClick();
        ViewGroup thumbs = (ViewGroup) ((ViewGroup) view("image", R.id.previewsView)).getChildAt(0);
        ViewPager pager = view("image", R.id.imagesView);
        assertEquals(2, thumbs.getChildCount());
        // The viewer's pager reports 2000 items and starts at item 1000, so it can be swiped
        // either way; tapping the second thumbnail moves it to 1001.
        assertEquals(2000, pager.getAdapter().getCount());
        assertEquals(1000, pager.getCurrentItem());
        thumbs.getChildAt(1).performClick();
        assertEquals(1001, pager.getCurrentItem());
        Button more = view("image", R.id.morePhotosButton);
        // More photos brings in the related objects: the button turns into "Show on map" and the
        // header names the first related object.
        more.performClick();
        // World Wonders: Paris, Tokyo, the Great Wall and the Taj Mahal follow the tower's two photos
        assertEquals("Show on map", more.getText().toString());
        assertEquals("Paris", text("imageback", R.id.headerText));
        assertEquals(8 + 1, thumbs.getChildCount());
        // thumbnail id, first photo in the pager, pager item
        int[][] windows = {{8, 5, 2}, {1, 0, 0}, {7, 5, 1}};
        InfoImageFragment.ImagePagerAdapter adapter = (InfoImageFragment.ImagePagerAdapter) pager.getAdapter();
        for (int[] w : windows) {
            thumbs.findViewById(w[0]).performClick();
            assertEquals(3, adapter.getCount());
            assertEquals(w[1], adapter.getCurrentIndex());
            assertEquals(w[2], pager.getCurrentItem());
        }
        // The header names the object whose photo was tapped last; pressing "Show on map" now
        // closes the viewer and sends the renderer to object 10.
        assertEquals("Taj Mahal", text("imageback", R.id.headerText));
        more.performClick();
        assertNull(panel("image"));
        waitFor(() -> EarthTestSupport.rendererLog().contains("goToObject 10 false false"));
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp-land")
    public void morePhotosWithNoneRelatedStaysOnTheObjectsOwn() throws Exception {
        // a tablet keeps the tower's info open while Sky Map, where no object has photos, is chosen
        BillingManager.Product skyMap = BillingManager.getInstance().findProduct("com.sybevia.earth101.sky_map");
        // Marking the product purchased and giving it an installed version lets selectItem switch
        // to the mode without a purchase or a download.
        skyMap.markPurchased();
        skyMap.installedVersion = 1; // its pack is on disk
        pick(8);
        main.selectItem("modes:Sky Map");
        // The test waits for both the mode switch and the first photo, since the viewer is opened
        // by tapping a loaded page.
        waitFor(() -> "Sky Map".equals(AppThread.getInstance().getCurrentModeID()) && page(0).isLoaded());
        ((ViewGroup) view("info", R.id.picturesView)).getChildAt(0).performClick();
        ((Button) view("image", R.id.morePhotosButton)).performClick();
        ViewPager pager = view("image", R.id.imagesView);
        // both photos in the pager from the first, on the second
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, ((InfoImageFragment.ImagePagerAdapter) pager.getAdapter()).getCurrentIndex());
        assertEquals(1, pager.getCurrentItem());
    }
}

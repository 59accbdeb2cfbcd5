/*
 * Drives a running MainActivity through its secondary features: the facts pager, help, the
 * first-run hint, demo mode, globe gestures, the zoom bar, toolbar opacity and the camera lock.
 * Each test starts the activity with startMain and acts through views or through synthetic
 * MotionEvents built by touch. It then calls idle so queued work runs, and checks view state or
 * the text returned by rendererLog. Checks that use endsWith rely on nothing else being logged
 * after the action, so each idle comes right after the step it waits for.
 */
package com.sybevia.earth101;

import static com.sybevia.earth101.EarthTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.LongSupplier;

/** Facts, help, tutorial, demo and the globe's gestures and controls, from MainActivity's buttons. */
@RunWith(RobolectricTestRunner.class)
public class MainExtrasTest {
    /**
     * These are MotionEvent's ACTION_DOWN, ACTION_UP and ACTION_MOVE codes; 0x105 and 0x106 are
     * ACTION_POINTER_DOWN (5) and ACTION_POINTER_UP (6) with pointer index 1 in the index bits (1
     * << 8).
     */
    static final int DOWN = 0, UP = 1, MOVE = 2, DOWN2 = 0x105, UP2 = 0x106; // 2: the second finger

    /**
     * Looks only inside mainControls and matches the view tag, so it returns null for a tag with
     * no button there.
     */
    static View button(MainActivity a, String tag) {
        return a.findViewById(R.id.mainControls).findViewWithTag(tag);
    }

    /**
     * A panel is looked up by the same tag as the button that opened it, and the tests use a null
     * result to mean the panel has closed.
     */
    static Fragment panel(MainActivity a, String tag) {
        return a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** One touch event on the screen; xy holds x, y of each finger down. */
    static void touch(MainActivity a, int action, float... xy) {
        // Each x, y pair becomes one pointer, so an odd trailing value is dropped by the integer
        // division.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < props.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal their indices, so DOWN2 and UP2, which carry index 1, always refer
            // to the second pair of coordinates.
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down time and event time are both the current uptime, so events sent back to back carry
        // the same time.
        long now = SystemClock.uptimeMillis();
        // The remaining arguments are metaState 0, buttonState 0, x and y precision 1, deviceId 0,
        // edgeFlags 0, source 0 and flags 0. Dispatching through the activity sends the event down
        // the same path as a screen touch.
        a.dispatchTouchEvent(MotionEvent.obtain(now, now, action, props.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * There is no delay between down and up, so any timing between taps comes from the caller's
     * idle calls.
     */
    static void tap(MainActivity a, float x, float y) {
        touch(a, DOWN, x, y);
        touch(a, UP, x, y);
    }

    @Test
    public void factsFromModesFooterStartOnARealPageAndWrapAround() throws Exception {
        MainActivity a = startMain().get();
        button(a, "modes").performClick();
        View factsButton = panel(a, "modes").getView().findViewById(R.id.factsButton);
        // The start page is random, so twenty openings are sampled to show it never lands on page
        // 0 or page 4.
        for (int i = 0; i < 20; i++) { // a random start page, never an edge copy
            factsButton.performClick();
            int start = ((ViewPager) panel(a, "facts").getView().findViewById(R.id.factsPager)).getCurrentItem();
            // The pager holds five pages: the three facts plus one copy at each end. Only indices
            // 1 to 3 are real pages.
            assertTrue(start >= 1 && start <= 3); // of earthfact01..03 and a copy at each end
            // Back closes the facts panel, so the next click opens a new one with a new random
            // start.
            a.onBackPressed();
        }
        factsButton.performClick();
        idle(100);
        View facts = panel(a, "facts").getView();
        ViewPager pager = facts.findViewById(R.id.factsPager);
        // Jumping to page 1 without animation gives both button checks a known starting point.
        pager.setCurrentItem(1, false);
        // Prev from page 1 scrolls onto the leading copy and must end on real page 3. Next from
        // page 3 reaches the trailing copy and must end on page 1.
        for (int[] buttonPage : new int[][] {{R.id.factsPrev, 3}, {R.id.factsNext, 1}}) {
            facts.findViewById(buttonPage[0]).performClick();
            Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
            // The draws and idles let the pager's smooth scroll run to the end before the page is
            // read; reading it right after the click would catch it mid-scroll.
            for (int t = 0; t < 50; t++, idle(20)) facts.draw(canvas); // frames move the scroller
            assertEquals(buttonPage[1], pager.getCurrentItem());
        }
        // A tap at 5, 5 closes the panel.
        tap(a, 5, 5);
        assertNull(panel(a, "facts"));
    }

    /**
     * The page must have come through loadDataWithBaseURL with HTML that has a body. The asset
     * base URL lets relative links in the page resolve inside the Help asset folder.
     */
    static void assertHelpLoaded(Fragment help) {
        WebView web = help.getView().findViewById(R.id.helpWebView);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<body>")); // Help/help.html
        assertEquals("file:///android_asset/Help/", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void helpOnAPhoneIsAPage() throws Exception {
        MainActivity a = startMain().get();
        button(a, "help").performClick();
        // On a phone the button starts an activity instead of adding a panel, and the fragment to
        // show is named by class in the "fragmentClass" extra.
        android.content.Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(HelpFragment.class.getName(), page.getStringExtra("fragmentClass"));
        // Building an activity from that intent shows the extra alone is enough for
        // FragmentActivity to host HelpFragment as its first fragment.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class, page).setup().get();
        assertHelpLoaded(host.getSupportFragmentManager().getFragments().get(0));
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void onATabletHelpIsAPanelAndADragEndsWithThePopup() throws Exception {
        MainActivity a = startMain().get();
        button(a, "help").performClick();
        assertHelpLoaded(panel(a, "help"));
        // The idle lets the panel finish opening, so the tap reaches the open panel and closes it.
        idle(100);
        tap(a, 300, 300);
        assertNull(panel(a, "help"));
        // Once the panel is gone, a drag reaches the globe: a move is logged and the last renderer
        // call is endMoveNative with true.
        touch(a, DOWN, 300, 300);
        touch(a, MOVE, 350, 360);
        touch(a, UP, 350, 360);
        idle(300);
        assertTrue(rendererLog().contains("moveNative") && rendererLog().endsWith("endMoveNative true"));
    }

    @Test
    public void tutorialHintOnTheFirstRunOnly() throws Exception {
        MainActivity a = startMain().get();
        // On the first run the tutorial panel's root view is itself a TextView holding
        // main_tutorial.
        assertEquals(a.getString(R.string.main_tutorial), ((TextView) panel(a, "tutorial").getView()).getText().toString());
        // Any finger down removes the hint; an up is not needed.
        touch(a, DOWN, 160, 300);
        assertNull(panel(a, "tutorial"));
        // A second activity started in the same test shows no hint, so the first run's state
        // outlives the first activity.
        assertNull(panel(startMain().get(), "tutorial"));
    }

    @Test
    public void demoFromModesFooterUntilATouch() throws Exception {
        // Every media source gets a 60000 ms duration and no preparation delay, so the shadow
        // players can prepare and start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0)); // the decoder
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every player created from here on is recorded, so the count below covers all of them.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Counts the players in the STARTED state at the moment of the call.
        LongSupplier playing = () -> players.stream().filter(p -> p.getState() == ShadowMediaPlayer.State.STARTED).count();
        MainActivity a = startMain().get();
        button(a, "modes").performClick();
        panel(a, "modes").getView().findViewById(R.id.demoButton).performClick();
        idle(300);
        // The demo turns on wallpaper mode and starts exactly one player.
        assertTrue(rendererLog().endsWith("setWallpaperModeEnabledNative true"));
        assertEquals(1, playing.getAsLong());
        // the sound setting turned off and on again
        Settings.putBoolean("SoundEnabled", false);
        assertEquals(0, playing.getAsLong());
        Settings.putBoolean("SoundEnabled", true);
        assertEquals(1, playing.getAsLong());
        assertFalse(a.areControlsVisible());
        // One tap ends the demo: wallpaper mode is turned off, no player is left started and the
        // controls come back.
        tap(a, 160, 300);
        idle(300);
        assertTrue(rendererLog().endsWith("setWallpaperModeEnabledNative false"));
        assertEquals(0, playing.getAsLong());
        assertTrue(a.areControlsVisible());
    }

    @Test
    public void globeGesturesAndCompass() throws Exception {
        MainActivity a = startMain().get();
        // The drag is 50 px across and 60 px down. The logged 15.625 and 12.766 equal those
        // distances as percentages of 320 and 470 (50 / 320 × 100, 60 / 470 × 100).
        touch(a, DOWN, 100, 200); // also ends the first-run hint
        touch(a, MOVE, 150, 260);
        touch(a, UP, 150, 260);
        idle(300);
        assertTrue(rendererLog().contains("moveNative 15.625 12.766\nendMoveNative false"));
        // a turn across atan2's jump, from 170 to -170 degrees, is one of 20 (not 340)
        float c = (float) Math.cos(Math.toRadians(170)) * 60, s = (float) Math.sin(Math.toRadians(170)) * 60;
        touch(a, DOWN, 130 - c, 330 - s);
        touch(a, DOWN2, 130 - c, 330 - s, 130 + c, 330 + s);
        touch(a, MOVE, 130 - c, 330 + s, 130 + c, 330 - s);
        touch(a, UP2, 130 - c, 330 + s, 130 + c, 330 - s);
        touch(a, UP, 130 - c, 330 + s);
        // a pinch: the fingers 200, 240, then 280 pixels apart
        touch(a, DOWN, 130, 230);
        // Each pinch step is logged as a ratio to the step before: 240 / 200 = 1.2, then 280 / 240
        // ≈ 1.16667, the last value checked below.
        touch(a, DOWN2, 130, 230, 130, 430);
        touch(a, MOVE, 130, 210, 130, 450);
        touch(a, MOVE, 130, 190, 130, 470);
        touch(a, UP2, 130, 190, 130, 470);
        touch(a, UP, 130, 190);
        idle(300);
        // The first two values follow the same percentage rule as the drag, applied to the centre
        // 130, 330 (130 / 3.2 = 40.625, 330 / 4.7 ≈ 70.2128). The -20 is the short turn.
        assertTrue(rendererLog().contains("rotateNative 40.625 70.2128 -20\n"));
        assertTrue(rendererLog().contains("scaleNative 1.16667"));
        View compass = a.findViewById(R.id.mainCompass);
        // The -20 degree turn leaves the compass at 340.
        assertEquals(340f, compass.getRotation(), 0.01f);
        // A compass click turns the globe back so the compass reads 0.
        compass.performClick();
        idle(200);
        assertEquals(0f, compass.getRotation(), 0f);
        // a tap finds nothing under the finger and toggles the controls; a double tap
        tap(a, 160, 300);
        idle(400);
        assertFalse(a.areControlsVisible());
        // Two taps 60 ms apart form a double tap. It is logged with its pixel position and leaves
        // the controls hidden.
        tap(a, 160, 300);
        idle(60);
        tap(a, 160, 300);
        idle(400);
        assertTrue(rendererLog().contains("handleDoubleTapNative 160 300"));
        assertFalse(a.areControlsVisible());
    }

    @Test
    public void zoomBarMapsATouchToTheScaleAndFollowsIt_toolbarAlpha() throws Exception {
        MainActivity a = startMain().get();
        VerticalSeekBar bar = a.findViewById(R.id.mainZoom);
        float h = bar.getHeight();
        // Progress is (1 - y / h) × 100: the top gives 100, the bottom 0, and a quarter down gives
        // 75.
        for (float[] yProgress : new float[][] {{0, 100}, {h, 0}, {h / 4, 75}}) {
            // A move event alone, with no down before it, is enough to set the bar. It is sent
            // straight to the bar at x = 5.
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MOVE, 5, yProgress[0], 0));
            assertEquals((int) yProgress[1], bar.getProgress());
        }
        idle(200);
        // Each bar change reached the renderer as progress / 100, in the same order.
        assertTrue(rendererLog().endsWith("setScaleNative 1\nsetScaleNative 0\nsetScaleNative 0.75"));
        // After the renderer's scale is set to 0.5, the bar follows it and reads 37.
        AppThread.getInstance().scale(0.5f); // the renderer's scale, not set back by the bar
        idle(300);
        assertEquals(37, bar.getProgress());
        // ToolbarOpacity 0..1 gives alpha 127..255
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        // The alpha is 127 + opacity × 128: 0 gives 127, 0.5 gives 191, and 1 gives 255.
        for (float[] opacityAlpha : new float[][] {{0, 127}, {0.5f, 191}, {1, 255}}) {
            Settings.putFloat("ToolbarOpacity", opacityAlpha[0]);
            idle(100);
            // Clearing the pixel to transparent first means the alpha read comes only from this
            // draw of the toolbar view.
            bitmap.eraseColor(0);
            a.findViewById(R.id.mainToolbarView).draw(new Canvas(bitmap));
            assertEquals((int) opacityAlpha[1], Color.alpha(bitmap.getPixel(0, 0)));
        }
    }

    /**
     * Returns the text from the last setCameraLockEnabled to the end of that line. If no such call
     * was logged, lastIndexOf gives -1 and substring throws.
     */
    static String lastLock() {
        String log = rendererLog();
        return log.substring(log.lastIndexOf("setCameraLockEnabled")).split("\n")[0];
    }

    @Test
    public void lockTogglesLockCameraAndInSkyMapLockHorizon() throws Exception {
        MainActivity a = startMain().get();
        View lock = button(a, "lock");
        assertTrue(lock.isSelected());
        lock.performClick();
        idle(300);
        assertEquals("setCameraLockEnabled false true", lastLock());
        assertFalse(lock.isSelected());
        // Marking Sky Map bought, with a pack installed, lets selectItem switch to that mode.
        BillingManager.Product skyMap = BillingManager.getInstance().findProduct("com.sybevia.earth101.sky_map");
        skyMap.markPurchased();
        skyMap.installedVersion = 1; // its pack is on disk
        a.selectItem("modes:Sky Map");
        // Waits up to 50 × 100 ms for the mode switch to show up in AppThread.
        for (int i = 0; i < 50 && !"Sky Map".equals(AppThread.getInstance().getCurrentModeID()); i++) idle(100);
        idle(300);
        assertTrue(lock.isSelected());
        lock.performClick();
        idle(300);
        // In Sky Map the same click logs the same camera lock call and also stores LockHorizon as
        // false.
        assertEquals("setCameraLockEnabled false true", lastLock());
        assertFalse(Settings.getBoolean("LockHorizon", true));
        assertFalse(lock.isSelected());
    }
}

/*
 * Covers ArPrefsFragment, the action recorder page, and ActionRecorder playing actions into a
 * running MainActivity. The page opens inside FragmentActivity, which is told the fragment class
 * through the fragmentClass extra. Its Open button starts a chooser for ACTION_GET_CONTENT;
 * Robolectric then hands back a file URI as the result, after which the list shows one row per
 * parsed action. Play runs the actions against MainActivity on the main looper, so each test idles
 * the looper before checking their effect. parse is tested on its own to show which lines become
 * actions and how quoted arguments are split.
 */
package com.sybevia.earth101;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** The action recorder page and ActionRecorder. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArPrefsFragmentTest {

    /**
     * CRLF line ends and a quoted two-word mode name; this parses to two actions, the first with
     * the arguments Natural View and Physical.
     */
    private static final String ACTIONS = "setModeAR \"Natural View\" Physical\r\nclickButton search\r\n";

    @Test
    public void pagePlaysAPickedFileIntoMainActivity() throws Exception {
        MainActivity main = EarthTestSupport.startMain().get();
        Intent open = new Intent(main, FragmentActivity.class).putExtra("fragmentClass", ArPrefsFragment.class.getName());
        FragmentActivity page = Robolectric.buildActivity(FragmentActivity.class, open).setup().get();

        page.findViewById(R.id.prefsAROpen).performClick();
        // The page starts a chooser, and the real ACTION_GET_CONTENT intent sits in its
        // EXTRA_INTENT.
        ShadowActivity.IntentForResult picker = shadowOf(page).getNextStartedActivityForResult();
        Intent pick = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File file = new File(page.getCacheDir(), "actions.txt");
        Files.write(file.toPath(), ACTIONS.getBytes(StandardCharsets.UTF_8));
        // The result is delivered against the chooser intent, with the cache file's URI as data.
        shadowOf(page).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        ListView list = page.findViewById(R.id.prefsARActions);
        assertEquals(2, list.getAdapter().getCount());
        TextView second = (TextView) list.getAdapter().getView(1, null, list);
        // The row text is the action name alone, without its arguments.
        assertEquals("clickButton", second.getText().toString());

        page.findViewById(R.id.prefsARPlay).performClick();
        assertTrue(ActionRecorder.getInstance().isPlaying());
        // 1500 ms lets both actions run; isPlaying turns false after the last one.
        EarthTestSupport.idle(1500);
        assertFalse(ActionRecorder.getInstance().isPlaying());
        assertEquals("Natural View", AppThread.getInstance().getCurrentModeID());
        assertTrue(EarthTestSupport.rendererLog().contains("setModeNative Natural View Physical"));
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("search"));
    }

    @Test
    public void parseKeepsOnlyLinesThatFitAnEntryPoint() {
        ActionRecorder recorder = ActionRecorder.getInstance();
        // Dropped lines: both blank ones, flyTo, selectPreview with a non-number,
        // appendSearchQuery ab, hideInfo with an argument, and clickButton with none. The
        // tab-indented hideInfo is kept.
        recorder.parse("\n   \nsetModeAR \"Sky Map\" Physical\nflyTo Paris\nselectPreview x\nselectPreview 2\n"
                + "appendSearchQuery ab\nappendSearchQuery a\nhideInfo now\n\thideInfo\nperformClick 1.5 2\nclickButton\n");
        String[][] expected = {{"setModeAR", "Sky Map", "Physical"}, {"selectPreview", "2"},
                {"appendSearchQuery", "a"}, {"hideInfo"}, {"performClick", "1.5", "2"}};
        assertEquals(expected.length, recorder.getActionsCount());
        for (int i = 0; i < expected.length; i++) {
            ActionRecorder.Action action = recorder.getAction(i);
            assertEquals(expected[i][0], action.getName());
            assertArrayEquals(java.util.Arrays.copyOfRange(expected[i], 1, expected[i].length), action.arguments);
        }
    }

    @Test
    public void stopDuringPlaybackCancelsTheRest() throws Exception {
        MainActivity main = EarthTestSupport.startMain().get();
        ActionRecorder recorder = ActionRecorder.getInstance();
        recorder.parse("toggleControls\nclickButton search\n");
        recorder.play();
        // One idle runs the first action, which hides the controls, while the second is still
        // pending.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.areControlsVisible());
        assertTrue(recorder.isPlaying());

        recorder.stop();
        assertFalse(recorder.isPlaying());
        // Two seconds pass after stop and the search fragment never appears, so stop dropped the
        // pending action.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("search"));
    }
}

/*
 * Checks the rules the info panels depend on, without starting MainActivity. It covers which
 * picture results PicturesProvider serves from its cache, from bundled previews or by download
 * from the local PictureHost, and how often a failed download is retried. It also covers what an
 * ImageResult keeps through a Parcel, how TabsView places its tabs and how StarView words a star's
 * size. Every test gets a fresh host, Wi-Fi on, the objects loaded, and a listener that records
 * "id/index" for each image the provider reports.
 */
package com.sybevia.earth101;

import static com.sybevia.earth101.InfoWindowTest.cached;
import static com.sybevia.earth101.InfoWindowTest.waitFor;
import static org.junit.Assert.*;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

/** The rules under the info window and the photo viewer (pictures, tabs, star label). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mdpi")
public class InfoRulesTest {
    private InfoWindowTest.PictureHost host;
    private final List<String> arrived = new CopyOnWriteArrayList<>();
    /**
     * Reports arrive from download threads, hence the copy-on-write list; an entry such as "8/1"
     * means object 8, picture index 1.
     */
    private final PicturesProvider.OnImageLoadedListener listener = (id, result) -> arrived.add(id + "/" + result.getIndex());
    private PicturesProvider provider;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        host = new InfoWindowTest.PictureHost();
        // Wi-Fi is switched on before anything is requested, since downloads wait while it is off,
        // as InfoWindowTest shows.
        EarthTestSupport.setWifiConnected(true);
        ObjectsDB.getInstance().loadObjects();
        provider = PicturesProvider.getInstance();
        provider.addListener(listener);
    }

    @After
    public void tearDown() {
        // The provider outlives the test, so its listener must be removed or later tests would
        // keep appending to this list; stopping the host also opens its gate and frees port 80 for
        // the next host.
        provider.removeListener(listener);
        host.stop();
    }

    @Test
    public void cachedPicturesAreUsedAndOthersStandInUntilTheyArrive() throws Exception {
        // Orion gets a real image copied from the stubs, and Ursa Major gets three bytes that do
        // not decode; objects 21 and 22 then test each case.
        File orion = cached("Constellation Symbols", "Orion.jpg");
        Files.copy(new File("stubs/pictures/Constellation Symbols/Orion.jpg").toPath(), orion.toPath());
        Files.write(cached("Constellation Symbols", "Ursa_Major.jpg").toPath(), new byte[]{1, 2, 3});
        PicturesProvider.ImageResult cachedSymbol = provider.getConstellationResult(21);
        assertTrue(cachedSymbol.isLoaded());
        assertEquals(orion.getAbsolutePath(), cachedSymbol.getPath());
        // a cached file that does not decode counts as missing: an empty placeholder, and a download
        PicturesProvider.ImageResult brokenSymbol = provider.getConstellationResult(22);
        assertFalse(brokenSymbol.isLoaded());
        assertNull(brokenSymbol.getPath());
        // photos: the bundled blurred previews stand in
        PicturesProvider.ImageResult[] photos = provider.getPhotoResults(8, null);
        assertEquals(2, photos.length);
        assertFalse(photos[1].isLoaded());
        assertEquals(1, photos[1].getIndex());
        assertNotNull(photos[1].getDrawable());
        // An object with no photos gives null rather than an empty array.
        assertNull(provider.getPhotoResults(18, null));

        // Only the broken symbol and the two photos are fetched; Orion's missing hit count proves
        // that a cached file which decodes is never requested.
        waitFor(() -> arrived.containsAll(Arrays.asList("22/0", "8/0", "8/1")));
        assertTrue(provider.getConstellationResult(22).isLoaded());
        assertTrue(provider.getPhotoResults(8, null)[1].isLoaded());
        assertNull(host.hits.get("Constellation Symbols/Orion.jpg"));
    }

    @Test
    public void failedDownloadsAreTriedThreeTimes() throws Exception {
        String flag = "Flags/Germany.jpg";
        String coat = "Coat of Arms/Germany_coat_of_arms.png";
        // missing makes the host answer 404 for the flag, and garbled makes it send three
        // undecodable bytes for the coat of arms; the provider must treat both as failures.
        host.missing.add(flag);
        host.garbled.add(coat);
        PicturesProvider.ImageResult[] results = provider.getFlagAndCoatResults(4);
        assertEquals(1, results[1].getIndex());
        waitFor(() -> host.hits.getOrDefault(flag, 0) == 3 && host.hits.getOrDefault(coat, 0) == 3);
        // Once both paths reach three hits, one more second of waiting proves that no fourth
        // attempt follows and that neither picture is ever reported.
        EarthTestSupport.idle(1000);
        assertEquals(3, (int) host.hits.get(flag));
        assertEquals(3, (int) host.hits.get(coat));
        assertTrue(arrived.isEmpty());
    }

    @Test
    public void imageResultKeepsFlagsPathAndIndexButNotItsDrawableInAParcel() {
        Parcel parcel = Parcel.obtain();
        // Two results are written one after the other and read back in the same order after
        // rewinding to position 0. The path result comes back loaded and not downloading. The
        // drawable result was built not loaded and downloading, and it returns with its flags and
        // index but with a null path and a null drawable.
        new PicturesProvider.ImageResult("/pictures/Paris_1.jpg", 2).writeToParcel(parcel, 0);
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        new PicturesProvider.ImageResult(new BitmapDrawable(app.getResources(), bitmap), false, 1, true).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        PicturesProvider.ImageResult file = (PicturesProvider.ImageResult) PicturesProvider.ImageResult.CREATOR.createFromParcel(parcel);
        PicturesProvider.ImageResult preview = (PicturesProvider.ImageResult) PicturesProvider.ImageResult.CREATOR.createFromParcel(parcel);
        assertEquals("true false /pictures/Paris_1.jpg 2",
                file.isLoaded() + " " + file.isDownloading() + " " + file.getPath() + " " + file.getIndex());
        assertEquals("false true null 1 null",
                preview.isLoaded() + " " + preview.isDownloading() + " " + preview.getPath() + " " + preview.getIndex() + " " + preview.getDrawable());
    }

    private TabsView tabs(int count, int width, int height) {
        // Each tab gets id i + 1 and the same icon, and setTabs runs before layout so the tab
        // rectangles are worked out at the given size.
        TabsView view = new TabsView(app, null);
        view.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        SelectedObjectInfo[] objects = new SelectedObjectInfo[count];
        for (int i = 0; i < count; i++) {
            objects[i] = new SelectedObjectInfo(i + 1);
            objects[i].iconFile = "star.png";
        }
        view.setTabs(objects);
        view.layout(0, 0, width, height);
        return view;
    }

    @Test
    public void tabsFillTheBarAndKeepTheSelectedOneInView() {
        // 400 px hold ceil(400 / 66) = 7 tabs 56 wide and 52 high (65:60); the px left over is split
        TabsView row = tabs(8, 400, 40);
        // Tabs sit one pixel below the top and one pixel apart, and the first is 57 wide against
        // the second's 56, taking part of the leftover pixels.
        assertEquals(new Rect(0, 1, 57, 53), row.getTabRect(0));
        assertEquals(new Rect(58, 1, 114, 53), row.getTabRect(1));
        // Selecting id 8, the last tab, and clamping the scroll brings it fully into view: it
        // spans 343 to 399, ending one pixel inside the 400 px bar.
        row.setSelectedId(8);
        row.clampScroll();
        assertEquals(new Rect(343, 1, 399, 53), row.getTabRect(7));
        // a column: tabs as wide as the bar, one under the other, not centred
        TabsView column = tabs(2, 60, 400);
        // In a 60 px wide bar the tabs span 1 to 59 and are 54 high, each starting 55 px below the
        // one before.
        assertEquals(new Rect(1, 0, 59, 54), column.getTabRect(0));
        assertEquals(new Rect(1, 55, 59, 109), column.getTabRect(1));
    }

    @Test
    public void starLabelTellsHowManyTimesBiggerOrSmaller() {
        StarView star = new StarView(app, null);
        TextView label = new TextView(app);
        star.setName("Proxima Centauri (Alpha Centauri C)");
        // Worked: 1 / 0.154 ≈ 6.49, shown as "6.5 times smaller"; 1.05 is near enough to 1 to read
        // "about the size"; 12.34 reads "12 times bigger". The bracketed part of the name is left
        // off the label.
        float[] radii = {0.154f, 1.05f, 12.34f};
        String[] texts = {"Proxima Centauri is 6.5 times smaller than the Sun", "Proxima Centauri is about the size of the Sun",
                "Proxima Centauri is 12 times bigger than the Sun"};
        String[] shown = new String[radii.length];
        for (int i = 0; i < radii.length; i++) {
            star.setRadius(radii[i]);
            // setTextView is called again after each setRadius, and each call rewrites the label
            // for the current radius.
            star.setTextView(label);
            shown[i] = label.getText().toString();
        }
        assertArrayEquals(texts, shown);
    }
}

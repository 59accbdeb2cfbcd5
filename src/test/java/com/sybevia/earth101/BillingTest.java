/*
 * Exercises the add-on store built on BillingManager: the purchase button against the Robolectric
 * billing client, a purchased pack's download with pause and resume from a local HTTP server,
 * signature checks in verifyPurchase, the five panels of PrefsInappFragment and the lock icons in
 * the modes list. Tests find a product by id and set its fields directly. notifyAllStatesChanged
 * then redraws the page, so exactly one panel matches the current field values. Background
 * AddonCheck threads read the host's descriptors and may overwrite those fields, so
 * finishHostChecks joins them before fields are set by hand. serveAddons binds port 80, and
 * stopServer frees it after each test.
 */
package com.sybevia.earth101;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The add-on store: purchase, the pack download, the page states and the locked modes. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    private static final String ANIMAL = "com.sybevia.earth101.animal_world";
    private static final String SKY = "com.sybevia.earth101.sky_map";
    /**
     * Set only by serveAddons; it stays null in tests that need no host.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        // A zero delay closes at once without waiting for open exchanges, so the next test's
        // serveAddons can bind port 80 again.
        if (server != null) server.stop(0);
    }

    @Test
    public void purchaseButtonGetsTheUnpaidAnswer() throws Exception {
        MainActivity main = EarthTestSupport.startMain().get();
        PrefsInappFragment page = openPage(main, ANIMAL);
        assertEquals(main.getString(R.string.inapp_animal_world), text(page, R.id.prefsInappDescription));
        view(page, R.id.prefsInappPurchaseButton).performClick();
        EarthTestSupport.idle(300);
        // The real billing client answers "billing unavailable": the spinner stops, a retry is offered.
        assertTrue(shown(page, R.id.prefsInappPurchase) && shown(page, R.id.prefsInappPurchaseButton));
        assertFalse(shown(page, R.id.prefsInappPurchaseProgressBar));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.billing_purchase_failed), shadowOf(dialog).getMessage().toString());
        assertFalse(BillingManager.getInstance().findProduct(ANIMAL).isPurchased());
        // Pressing the positive button leads to a new dialog, so the latest dialog afterwards is a
        // different one.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EarthTestSupport.idle(300);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != dialog);
    }

    @Test
    public void purchasedPackDownloadsPausesResumesAndInstalls() throws Exception {
        serveAddons();
        MainActivity main = EarthTestSupport.startMain().get();
        BillingManager store = BillingManager.getInstance();
        BillingManager.Product product = store.findProduct(ANIMAL);
        product.markPurchased();
        // saveProduct stores the purchase, so both the page and the later restart see it.
        store.saveProduct(product);
        PrefsInappFragment page = openPage(main, ANIMAL);
        Button button = (Button) view(page, R.id.prefsInappDownloadButton);
        ProgressBar progress = (ProgressBar) view(page, R.id.prefsInappDownloadProgressBar);
        // A purchased pack that is not installed shows the download panel with Resume; the 10 s
        // polling gives the host check time to finish.
        waitFor(() -> shown(page, R.id.prefsInappDownload) && "Resume".contentEquals(button.getText()), 10000);
        button.performClick();
        // After the click the download runs, and the button reads Pause once progress is above
        // zero.
        waitFor(() -> progress.getProgress() > 0 && "Pause".contentEquals(button.getText()), 10000);
        button.performClick();
        assertEquals(main.getString(R.string.prefs_inapp_paused), text(page, R.id.prefsInappDownloadText));
        EarthTestSupport.idle(600);
        // Progress is read after 600 ms of idle so that late updates are counted; another 600 ms
        // must leave it unchanged.
        int paused = progress.getProgress();
        File pack = new File(main.getFilesDir(), "addons/animal_world.zip");
        File stub = new File("stubs/addons/animal_world.zip");
        EarthTestSupport.idle(600);
        assertEquals(paused, progress.getProgress());
        // The bytes so far sit in a .part file beside the target, and it is shorter than the stub,
        // so the pause came before the end.
        assertTrue(paused < 100 && new File(pack + ".part").length() < stub.length());
        // Resuming sends a Range from the saved length; the server answers 206 from that offset,
        // so the finished file must still equal the stub byte for byte.
        button.performClick();
        // The long bound covers the server's pacing of 4 bytes every 150 ms for zip files.
        waitFor(() -> shown(page, R.id.prefsInappInstalled), 30000);
        assertEquals(100, progress.getProgress());
        assertTrue(text(page, R.id.prefsInappDownloadText), text(page, R.id.prefsInappDownloadText).endsWith("left"));
        assertArrayEquals(Files.readAllBytes(stub.toPath()), Files.readAllBytes(pack.toPath()));
        // Installing adds the pack's path to the renderer as a resource location.
        assertTrue(EarthTestSupport.rendererLog().contains("addResourceLocationNative " + pack.getPath()));
        // The mode is no longer locked: no icon, and choosing it switches the renderer to it.
        ListView list = modesList(main);
        int row = rowOf(list, "Animal World");
        View cell = list.getAdapter().getView(row, null, list);
        assertFalse(cell.findViewById(R.id.itemSelectionImage1).isShown() || cell.findViewById(R.id.itemSelectionImage2).isShown());
        // The unlocked mode switches in place, and no add-on page is started.
        list.performItemClick(cell, row, row);
        EarthTestSupport.idle(500);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(EarthTestSupport.rendererLog().contains("setModeNative Animal World"));
        // At the next start the purchase is read back and the pack reaches the renderer again.
        EarthTestSupport.startMain();
        assertTrue(EarthTestSupport.rendererLog().contains("addResourceLocationNative " + pack.getPath()));
    }

    @Test
    public void verifyPurchaseNeedsTheKeyThatSigned() throws Exception {
        // A new RSA pair for each run. The public key goes to verifyPurchase as Base64 of its
        // standard encoded form, and the signature as Base64 of SHA1withRSA over the UTF-8 data.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String key = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        String data = "{\"productId\":\"" + SKY + "\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        assertTrue(BillingManager.verifyPurchase(data, signature, key));
        // Each remaining case changes one input (another key string, altered data, an unrelated
        // signature), and each returns false instead of throwing.
        assertFalse(BillingManager.verifyPurchase(data, signature, "YOUR_BASE64_PUBLIC_KEY"));
        assertFalse(BillingManager.verifyPurchase(data.replace("sky", "sun"), signature, key));
        assertFalse(BillingManager.verifyPurchase(data, "c2lnbmF0dXJl", key));
    }

    @Test
    public void pageShowsEachProductState() throws Exception {
        MainActivity main = EarthTestSupport.startMain().get();
        PrefsInappFragment page = openPage(main, SKY);
        // The startup host checks are joined first, so they cannot overwrite the fields set below.
        finishHostChecks();
        BillingManager store = BillingManager.getInstance();
        BillingManager.Product p = store.findProduct(SKY);
        assertState(page, R.id.prefsInappPurchase);
        p.markPurchased();
        p.hostKnown = false;
        // A purchase with hostKnown false shows the no-internet panel.
        assertState(page, R.id.prefsInappNoInternet);
        // The store tries again 10 s later and finds the host: the pack waits for its download.
        serveAddons();
        // Ten seconds of main-looper time run the store's retry, which starts a new host check
        // against the server now listening; finishHostChecks then waits for it.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        finishHostChecks();
        assertState(page, R.id.prefsInappDownload);
        assertEquals("Resume", text(page, R.id.prefsInappDownloadButton));
        p.installedVersion = 1;
        // installedVersion 1 equal to the host's version gives the installed panel.
        assertState(page, R.id.prefsInappInstalled);
        p.hostVersion = 2;
        // A host version above the installed one gives the update panel with the new number.
        assertState(page, R.id.prefsInappUpdate);
        assertEquals("New version: 2", text(page, R.id.prefsInappUpdateVersion));
        assertFalse(shown(page, R.id.prefsInappUpdateWarning));
        // The update needs a newer app: required, it shows the warning; optional, it is not offered.
        p.minAppVersion = 99;
        p.requiredVersion = 2;
        assertState(page, R.id.prefsInappUpdate);
        assertTrue(shown(page, R.id.prefsInappUpdateWarning));
        p.requiredVersion = 0;
        assertState(page, R.id.prefsInappInstalled);
    }

    @Test
    public void lockedModesShowInstallOrUpdateIcons() throws Exception {
        MainActivity main = EarthTestSupport.startMain().get();
        // getInstance starts the host checks, which are joined before the products are set by
        // hand.
        BillingManager.getInstance();
        finishHostChecks();
        for (String name : new String[] {"animal_world", "sky_map"}) {
            BillingManager.Product p = BillingManager.getInstance().findProduct("com.sybevia.earth101." + name);
            p.markPurchased();
            p.installedVersion = 1;
            p.hostKnown = true;
            p.hostVersion = 2;
        }
        // Only Sky Map requires version 2; Animal World's update to 2 stays optional.
        BillingManager.getInstance().findProduct(SKY).requiredVersion = 2;
        ListView list = modesList(main);
        // Natural View and World Wonders need nothing; an optional update leaves Animal World usable.
        String[] expected = {"", "", "install", "", "update"};
        for (int row = 0; row < expected.length; row++) {
            View cell = list.getAdapter().getView(row, null, list);
            String icons = (cell.findViewById(R.id.itemSelectionImage1).getVisibility() == View.VISIBLE ? "install" : "")
                    + (cell.findViewById(R.id.itemSelectionImage2).getVisibility() == View.VISIBLE ? "update" : "");
            assertEquals(text(cell, R.id.itemSelectionTextView), expected[row], icons);
        }
        int sky = rowOf(list, "Sky Map");
        // Clicking a locked mode opens its add-on page through an intent with pageID and addons
        // true, and does not switch modes.
        list.performItemClick(list.getAdapter().getView(sky, null, list), sky, sky);
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(SKY, page.getStringExtra("pageID"));
        assertTrue(page.getBooleanExtra("addons", false));
    }

    /** Opens the add-on page as the app does on a phone, and returns the product's page. */
    private static PrefsInappFragment openPage(MainActivity main, String productId) throws Exception {
        // openAddonPage only starts an activity; the shadow hands back that intent, which is then
        // built and set up by hand.
        main.openAddonPage(productId);
        Intent intent = shadowOf(main).getNextStartedActivity();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class, intent).setup().get();
        EarthTestSupport.idle(200);
        // The activity's first fragment is the PreferencesFragment, whose pager's current page is
        // the product's PrefsInappFragment.
        PreferencesFragment prefs = (PreferencesFragment) activity.getSupportFragmentManager().getFragments().get(0);
        return (PrefsInappFragment) prefs.adapter.getItem(prefs.pager.getCurrentItem());
    }

    private static ListView modesList(MainActivity main) throws Exception {
        main.clickButton("modes");
        EarthTestSupport.idle(200);
        // The modes screen is found by its fragment tag "modes" after 200 ms of idle.
        return main.getSupportFragmentManager().findFragmentByTag("modes").requireView().findViewById(R.id.itemSelectionListView);
    }

    private static int rowOf(ListView list, String mode) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Only MapOption rows are compared by name; a mode that is missing fails the test.
            if (adapter.getItem(i) instanceof ItemSelectionFragment.MapOption
                    && ((ItemSelectionFragment.MapOption) adapter.getItem(i)).getName().equals(mode)) return i;
        }
        throw new AssertionError(mode);
    }

    private static void assertState(PrefsInappFragment page, int layout) {
        // The redraw follows the current fields, and then only the expected panel may be visible
        // among all five.
        BillingManager.getInstance().notifyAllStatesChanged();
        int[] layouts = {R.id.prefsInappPurchase, R.id.prefsInappDownload, R.id.prefsInappInstalled,
                R.id.prefsInappUpdate, R.id.prefsInappNoInternet};
        for (int id : layouts) {
            assertEquals(page.getResources().getResourceEntryName(id), id == layout, shown(page, id));
        }
    }

    /** Lets the background reads of the host's descriptors end, so that they set nothing later. */
    private static void finishHostChecks() throws Exception {
        // Joins every live thread named AddonCheck, then idles so that the results they posted are
        // applied.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("AddonCheck")) thread.join();
        }
        EarthTestSupport.idle(100);
    }

    private static View view(PrefsInappFragment page, int id) {
        return page.requireView().findViewById(id);
    }

    private static boolean shown(PrefsInappFragment page, int id) {
        return view(page, id).getVisibility() == View.VISIBLE;
    }

    private static String text(PrefsInappFragment page, int id) {
        return text(page.requireView(), id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void waitFor(BooleanSupplier condition, long millis) throws Exception {
        // Polls by wall clock, idling the looper 50 ms each round, and fails once the deadline
        // passes.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            EarthTestSupport.idle(50);
        }
    }

    /**
     * The content host on port 80 (downloads.example is this machine): stubs/addons under
     * /earth/addons/, the packs slowly and from the start of a Range, so that a pause shows.
     */
    private void serveAddons() throws Exception {
        // Port 80 may still be held by an earlier server, so binding is retried every 250 ms for
        // up to 60 s before the BindException is rethrown.
        long end = System.currentTimeMillis() + 60000;
        while (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress(80), 0);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(250);
            }
        }
        server.createContext("/earth/addons/", exchange -> {
            // The rest of the path names a file under stubs/addons, relative to the working
            // directory.
            String name = exchange.getRequestURI().getPath().substring("/earth/addons/".length());
            byte[] data = Files.readAllBytes(Paths.get("stubs/addons", name));
            String range = exchange.getRequestHeaders().getFirst("Range");
            // All non-digits are stripped from the Range header, so "bytes=120-" gives 120;
            // without a header the body starts at 0.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            if (range != null) {
                // For a 1000-byte file from 120 this sends "bytes 120-999/1000".
                exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            }
            // The body length is the remainder from the offset, with 206 for a ranged answer and
            // 200 otherwise.
            exchange.sendResponseHeaders(range == null ? 200 : 206, data.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                // Writes and flushes 4 bytes at a time; zip files wait 150 ms per chunk, so a
                // 400-byte pack takes about 15 s and a pause can land mid-file.
                for (int i = from; i < data.length; i += 4) {
                    out.write(data, i, Math.min(4, data.length - i));
                    out.flush();
                    if (name.endsWith(".zip")) Thread.sleep(150);
                }
            } catch (Exception e) {
                // A pause: the app hung up.
            }
        });
        // A cached pool lets descriptor requests and a resumed download be served while an earlier
        // sleeping handler still runs.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }
}

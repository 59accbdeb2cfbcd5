/*
 * Holds the add-on catalogue in a lazily created singleton whose concrete class is BillingStore.
 * The constructor restores each product's purchase flag and installed version from preferences;
 * getInstance then connects billing, loads SKUs, registers installed packs with the renderer and
 * starts a background descriptor check. A reported purchase goes through onPurchased to
 * startDownload, which runs a worker thread. That worker and the descriptor thread write the
 * volatile Product fields, and getStatus reads them. Changes reach the ProductListeners through
 * posts to mainHandler.
 */
package com.sybevia.earth101;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The add-on store: the products, what is bought (kept in the "billing" preferences, apart from
 * the settings that a snapshot restores) and the add-on packs. A purchased add-on's pack comes
 * from the content host, addons/NAME.zip, where NAME is the text after the last dot of the
 * product id; addons/NAME.txt tells its version, size, required (installed versions below it
 * must update) and app (the lowest app version code that the pack works with). An installed
 * pack is handed to the renderer. BillingStore does the Play Billing part.
 */
abstract class BillingManager {

    /**
     * Both the descriptor (NAME.txt) and the pack (NAME.zip) URLs are this base with the add-on
     * name appended.
     */
    private static final String CONTENT_URL = "http://downloads.example/earth/addons/";
    /**
     * Used as both the connect and the read timeout of every request to the content host.
     */
    private static final int TIMEOUT = 10 * 1000;
    static final int RETRY_DELAY = 10 * 1000;
    /**
     * The minimum age, compared with lastUpdate, before refreshState reloads SKUs that have not
     * loaded.
     */
    private static final long REFRESH_INTERVAL = 60 * 1000;

    static BillingManager instance;
    /**
     * -1 until appVersionCode first runs; after that the cached version code, or 0 when the lookup
     * failed.
     */
    private static int appVersionCode = -1;

    boolean initialized;
    boolean skuLoaded;
    long lastUpdate;
    /**
     * The LinkedHashMap keeps this order, so the descriptor check and notifyAllStatesChanged go
     * through the products in it.
     */
    final List<String> skuIds = Arrays.asList(
            "com.sybevia.earth101.human_world", "com.sybevia.earth101.animal_world",
            "com.sybevia.earth101.plant_world", "com.sybevia.earth101.sky_map");
    final Map<String, Product> products = new LinkedHashMap<>();
    /**
     * Handed to the store part; each purchase it reports runs onPurchased.
     */
    final PurchaseListener purchaseListener = this::onPurchased;

    private final List<ProductListener> listeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The product whose purchase the user started; only its failure shows the retry dialog, and a
     * successful purchase clears it.
     */
    private Product pendingPurchase;
    /**
     * Keeps retryConnection from queueing more than one reload; BillingSetup.reload clears it.
     */
    private boolean retryScheduled;

    protected BillingManager() {
        SharedPreferences prefs = getPrefs();
        for (String id : skuIds) {
            // Every product is a SkuProduct, which the casts in getProduct and purchase rely on.
            Product product = new BillingStore.SkuProduct();
            product.id = id;
            // A product with no stored flag counts as not purchased.
            product.purchased = prefs.getBoolean(id + ".purchased", false);
            // A recorded version counts only while its pack is on disk.
            product.installedVersion = packFile(product).exists() ? prefs.getInt(id + ".version", 0) : 0;
            products.put(id, product);
        }
    }

    static BillingManager getInstance() {
        // No locking, so the first call is expected on the main thread. The billing client exists
        // and initialized is true before refreshProducts runs.
        if (instance == null) {
            instance = new BillingStore();
            instance.createBillingClient();
            instance.initialized = true;
            instance.refreshProducts();
            // The packs of purchased add-ons reach the renderer at every start.
            for (Product product : instance.products.values()) {
                if (product.purchased && product.installedVersion > 0) {
                    // Only packs already on disk are registered here; a purchased pack without one
                    // waits for its download.
                    AppThread.getInstance().addResourceLocation(packFile(product).getPath());
                }
            }
            // The check runs in the background, so getInstance returns before any descriptor is
            // known and hostKnown is still false.
            instance.checkContent();
        }
        return instance;
    }

    abstract void launchPurchaseFlow(BillingStore.SkuProduct product);

    abstract void queryWhenReady();

    protected abstract void createBillingClient();

    abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    protected abstract void refreshProducts();

    Product findProduct(String productId) {
        return products.get(productId);
    }

    BillingStore.SkuProduct getProduct(String productId) {
        // The cast holds because the constructor puts only SkuProducts in the map; an unknown id
        // gives null.
        return (BillingStore.SkuProduct) findProduct(productId);
    }

    void saveProduct(Product product) {
        // Two keys per product, e.g. com.sybevia.earth101.sky_map.purchased and
        // com.sybevia.earth101.sky_map.version; apply writes them in the background.
        getPrefs().edit().putBoolean(product.id + ".purchased", product.purchased)
                .putInt(product.id + ".version", product.installedVersion).apply();
    }

    /**
     * Any failure stops a page's purchase spinner; the purchase that the user started also gets a
     * dialog with a retry.
     */
    void reportFailure(Product product) {
        // Every listener hears of the failure first, so a page's spinner stops whether or not a
        // dialog follows.
        notifyStateChanged(product);
        if (product == pendingPurchase) {
            // Cleared even when no dialog can be shown, so a later failure of this product shows
            // none.
            pendingPurchase = null;
            Activity activity = EarthApplication.getCurrentActivity();
            if (activity != null && !activity.isFinishing()) {
                new AlertDialog.Builder(activity)
                        .setMessage(R.string.billing_purchase_failed)
                        .setPositiveButton(R.string.billing_retry, new RetryPurchaseClickListener(this, product))
                        .setNegativeButton(android.R.string.cancel, new ForwardingClickListener(product))
                        .show();
            }
        }
    }

    static void handleRetryClick(BillingManager owner, Product product, DialogInterface dialog, int which) {
        // Goes back through purchase, which makes the product pending again, so a second failure
        // shows the dialog again.
        owner.purchase(product.getId());
    }

    static void handleDialogClick(Product product, DialogInterface dialog, int which) {
        // Cancel only closes the dialog; the purchase is no longer pending.
        dialog.dismiss();
    }

    static boolean verifyPurchase(String signedData, String signature, String base64PublicKey) {
        // Empty inputs fail at once. Otherwise the key is a base64 X.509 RSA public key, and the
        // signature is a base64 SHA1withRSA signature over the UTF-8 bytes of signedData.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(base64PublicKey)) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // A key or signature that does not decode (the placeholder key among them) never verifies.
            Log.w("Store", "Purchase not verified: " + e);
            return false;
        }
    }

    /**
     * The Plant World prompt buys by the same path as the purchase button.
     */
    void launchPurchase(String productId) {
        purchase(productId);
    }

    void purchase(String productId) {
        Product product = findProduct(productId);
        // An unknown id does nothing: no purchase starts and no failure is reported.
        if (product == null) {
            return;
        }
        // Set before either branch, so a failure of the flow or of the SKU load brings up the
        // retry dialog.
        pendingPurchase = product;
        BillingStore.SkuProduct skuProduct = (BillingStore.SkuProduct) product;
        // A product without its SKU details cannot be bought yet: loading them answers instead.
        if (skuProduct.getSkuDetails() != null) {
            launchPurchaseFlow(skuProduct);
        } else {
            // The flow is not launched afterwards by this method; the user buys again once the
            // details have loaded.
            refreshProducts();
        }
    }

    private void onPurchased(String productId, String sku) {
        // Another product's purchase leaves the pending one as it is.
        if (pendingPurchase != null && productId.equals(pendingPurchase.id)) {
            pendingPurchase = null;
        }
        if (productId.equals("com.sybevia.earth101.plant_world")) {
            // Plant World also sets a flag in Settings, which is kept apart from the billing
            // preferences.
            Settings.putBoolean("plantWorldAvailable", true);
        }
        // startDownload starts the pack and notifies the listeners even when no download can start
        // yet.
        startDownload(productId);
    }

    /**
     * Opening the preferences reloads what the store and the content host say; a failed SKU load
     * is tried again only once it is a minute old.
     */
    void refreshState() {
        // skuLoaded picks the branch. After a failed load at time t, a call at t+30 s reloads
        // nothing, while a call at t+61 s calls refreshProducts.
        if (skuLoaded) {
            queryWhenReady();
        } else if (System.currentTimeMillis() - lastUpdate > REFRESH_INTERVAL) {
            refreshProducts();
        }
        // The descriptors are checked again on every call, whatever happened with the SKUs.
        checkContent();
    }

    void retryConnection() {
        if (!retryScheduled) {
            retryScheduled = true;
            // Delayed by RETRY_DELAY, 10 seconds.
            mainHandler.postDelayed(new ReloadTask(), RETRY_DELAY);
        }
    }

    static class BillingSetup {
        static void reload() {
            BillingManager manager = getInstance();
            // Cleared before reloading, so a failure during this reload can schedule a further
            // retry.
            manager.retryScheduled = false;
            manager.refreshProducts();
            manager.checkContent();
        }
    }

    void addListener(ProductListener listener) {
        listeners.add(listener);
    }

    void removeListener(ProductListener listener) {
        listeners.remove(listener);
    }

    /**
     * Tells the listeners the state of every product.
     */
    void notifyAllStatesChanged() {
        for (Product product : products.values()) {
            notifyStateChanged(product);
        }
    }

    private void notifyStateChanged(Product product) {
        // A copy, so a listener may add or remove listeners while it is being told.
        for (ProductListener listener : new ArrayList<>(listeners)) {
            listener.onProductStateChanged(product);
        }
    }

    private void notifyProgress(Product product, int progress, int bytesDownloaded, int bytesToDownload) {
        for (ProductListener listener : new ArrayList<>(listeners)) {
            listener.onDownloadProgressChanged(product, progress, bytesDownloaded, bytesToDownload);
        }
    }

    /**
     * Reads every product's descriptor from the content host in the background;
     * notifyAllStatesChanged then shows the result.
     */
    private void checkContent() {
        // One thread goes through all the products in turn; a failure for one product does not
        // stop the others.
        new Thread(() -> {
            for (Product product : products.values()) {
                try {
                    HttpURLConnection connection = open(CONTENT_URL + product.getName() + ".txt", 0);
                    Properties info = new Properties();
                    try (InputStream in = connection.getInputStream()) {
                        info.load(in);
                    }
                    // Missing keys read as 0; a value that is not a number throws, which marks the
                    // host unknown for that product.
                    product.hostVersion = Integer.parseInt(info.getProperty("version", "0").trim());
                    product.size = Integer.parseInt(info.getProperty("size", "0").trim());
                    product.requiredVersion = Integer.parseInt(info.getProperty("required", "0").trim());
                    product.minAppVersion = Integer.parseInt(info.getProperty("app", "0").trim());
                    // Set only after all four values have parsed.
                    product.hostKnown = true;
                } catch (Exception e) {
                    Log.d("BillingManager", "No add-on info for " + product.id + ": " + e);
                    product.hostKnown = false;
                }
            }
            // The listeners hear once, on the main thread, after every product has been checked.
            mainHandler.post(new NotifyStatesTask(this));
        }, "AddonCheck").start();
    }

    /**
     * Starts or resumes the pack download of a purchased add-on that fits this app.
     */
    void startDownload(String productId) {
        Product product = findProduct(productId);
        if (product == null) {
            return;
        }
        // The product's lock is shared with pauseDownload and with the worker's end check, so
        // downloadStatus and working change together.
        synchronized (product) {
            // Before a descriptor is known, every app version fits. With app code 40 and a known
            // minAppVersion of 42, no download starts.
            boolean fits = !product.hostKnown || appVersionCode() >= product.minAppVersion;
            // A download already running is left alone; a paused or idle one is set to
            // DOWNLOADING.
            if (product.purchased && fits && product.downloadStatus != DownloadStatus.DOWNLOADING) {
                product.downloadStatus = DownloadStatus.DOWNLOADING;
                // While a worker is still stopping, working stays true and that worker resumes
                // (see runDownload), so no second thread starts.
                if (!product.working) {
                    product.working = true;
                    new Thread(() -> runDownload(product), "AddonDownload").start();
                }
            }
        }
        // Listeners are told even when nothing started, e.g. for a product that is not purchased.
        notifyStateChanged(product);
    }

    /**
     * The worker stops after its current chunk; the part already loaded stays for the resume.
     */
    void pauseDownload(String productId) {
        Product product = findProduct(productId);
        if (product == null) {
            return;
        }
        synchronized (product) {
            if (product.downloadStatus == DownloadStatus.DOWNLOADING) {
                // Only a running download can pause; the worker sees the change at its next chunk
                // in fetchPack.
                product.downloadStatus = DownloadStatus.PAUSED;
            }
        }
        notifyStateChanged(product);
    }

    private void runDownload(Product product) {
        // Read before the first fetch, because a completed fetch raises installedVersion.
        boolean wasInstalled = product.installedVersion > 0;
        boolean complete = false;
        boolean failed = false;
        while (true) {
            try {
                complete = fetchPack(product);
            } catch (IOException e) {
                Log.w("BillingManager", "Download of " + product.id + " failed: " + e);
                failed = true;
            }
            synchronized (product) {
                // A resume that came while the worker was stopping keeps it going.
                if (!complete && !failed && product.downloadStatus == DownloadStatus.DOWNLOADING) {
                    continue;
                }
                product.working = false;
                // A finished or failed download leaves no download status; a paused one stays
                // PAUSED, with its part file kept for the resume.
                product.downloadStatus = complete || failed ? null : DownloadStatus.PAUSED;
                // Until the host answers again, a pack that is not on disk shows NO_INTERNET.
                if (failed) {
                    product.hostKnown = false;
                }
                break;
            }
        }
        // Only a first install registers the pack; an update replaces the file at a path that is
        // already registered.
        final boolean added = complete && !wasInstalled;
        // The renderer and the listeners are reached on the main thread.
        mainHandler.post(() -> {
            if (added) {
                AppThread.getInstance().addResourceLocation(packFile(product).getPath());
            }
            notifyStateChanged(product);
        });
    }

    /**
     * Loads the pack into NAME.zip.part, from where an earlier part ended, and installs it once
     * complete. Returns false when paused.
     */
    private boolean fetchPack(Product product) throws IOException {
        File pack = packFile(product);
        File part = new File(pack.getPath() + ".part");
        pack.getParentFile().mkdirs();
        // 0 when there is no part file, so the whole pack is requested.
        long done = part.length();
        HttpURLConnection connection = open(CONTENT_URL + product.getName() + ".zip", done);
        // A 200 answer means the host ignored the range; done becomes 0, so the output stream
        // opens without append and overwrites the part.
        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            // The host sends the whole pack again.
            done = 0;
        }
        int length = connection.getContentLength();
        // A part of 300000 bytes with 700000 still to come gives 1000000. Without a Content-Length
        // the descriptor's size is used, and it may be 0.
        long total = length >= 0 ? done + length : product.size;
        boolean complete = false;
        int lastPercent = -1;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part, done > 0)) {
            byte[] buffer = new byte[8192];
            // The status is read before each chunk, so a pause takes effect after at most one more
            // 8 KB buffer.
            while (product.downloadStatus == DownloadStatus.DOWNLOADING) {
                int read = in.read(buffer);
                if (read == -1) {
                    complete = true;
                    break;
                }
                out.write(buffer, 0, read);
                done += read;
                // 250000 of 1000000 bytes gives 25. Progress is posted only when the percent
                // changes, and it stays 0 when the total is unknown.
                int percent = total > 0 ? (int) (100 * done / total) : 0;
                if (percent != lastPercent) {
                    lastPercent = percent;
                    final int bytesDownloaded = (int) done;
                    final int bytesToDownload = (int) total;
                    mainHandler.post(() -> notifyProgress(product, percent, bytesDownloaded, bytesToDownload));
                }
            }
        }
        if (complete) {
            // The old pack is deleted first so the rename can take its place; a rename that fails
            // throws, which runDownload treats as a failure.
            pack.delete();
            if (!part.renameTo(pack)) {
                throw new IOException("Cannot install " + pack);
            }
            // At least 1, because 0 means no pack; this covers a host that gave no version.
            product.installedVersion = Math.max(1, product.hostVersion);
            saveProduct(product);
        }
        return complete;
    }

    /**
     * A range that the host cannot serve (a part as long as the pack) starts the pack anew.
     */
    private static HttpURLConnection open(String url, long offset) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        // A positive offset asks only for the bytes from that offset to the end.
        if (offset > 0) {
            connection.setRequestProperty("Range", "bytes=" + offset + "-");
        }
        // Reading the response code sends the request.
        int code = connection.getResponseCode();
        // A 416 for a range is retried once without a range, e.g. when the part already holds the
        // whole pack.
        if (code == 416 && offset > 0) {
            connection.disconnect();
            return open(url, 0);
        }
        // Any answer other than 200 or 206 closes the connection and throws.
        if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
            connection.disconnect();
            throw new IOException(url + ": HTTP " + code);
        }
        return connection;
    }

    private static File packFile(Product product) {
        // For example, com.sybevia.earth101.sky_map maps to addons/sky_map.zip in the app's files
        // directory.
        return new File(EarthApplication.getAppContext().getFilesDir(), "addons/" + product.getName() + ".zip");
    }

    private static SharedPreferences getPrefs() {
        return EarthApplication.getAppContext().getSharedPreferences("billing", Context.MODE_PRIVATE);
    }

    private static int appVersionCode() {
        // Looked up once; later calls return the cached value.
        if (appVersionCode < 0) {
            try {
                Context context = EarthApplication.getAppContext();
                appVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (Exception e) {
                appVersionCode = 0;
            }
        }
        return appVersionCode;
    }

    interface PurchaseListener {
        void onPurchased(String productId, String sku);
    }

    interface ProductListener {
        void onProductStateChanged(Product product);

        void onDownloadProgressChanged(Product product, int progress, int bytesDownloaded, int bytesToDownload);
    }

    /**
     * Computed by Product.getStatus from the purchase, the pack on disk, the descriptor and the
     * download.
     */
    enum ProductStatus {
        NOT_PURCHASED, DOWNLOADING, INSTALLED, UPDATE_AVAILABLE, UPDATE_REQUIRED, INCOMPATIBLE, NO_INTERNET
    }

    enum DownloadStatus {
        /**
         * A Product whose downloadStatus is null has no download running or waiting.
         */
        DOWNLOADING, PAUSED
    }

    /**
     * One add-on: its purchase, the pack on disk (installedVersion, 0 for none), what the content
     * host says of it and its download (downloadStatus, null while none runs or waits).
     */
    static class Product {

        String id;
        boolean purchased;
        /**
         * Volatile because the download and descriptor threads write these fields while the main
         * thread reads them through getStatus.
         */
        volatile int installedVersion;
        volatile boolean hostKnown;
        volatile int hostVersion;
        volatile int size;
        volatile int requiredVersion;
        volatile int minAppVersion;
        volatile DownloadStatus downloadStatus;
        /**
         * True while a worker thread is running for this product; read and written only under the
         * product's lock.
         */
        boolean working;
        /**
         * Empty until the store part sets it.
         */
        private String price = "";
        private String description = "";

        boolean isPurchased() {
            return purchased;
        }

        void markPurchased() {
            purchased = true;
        }

        void setPrice(String price) {
            this.price = price;
        }

        void setDescription(String description) {
            this.description = description;
        }

        String getPrice() {
            return price;
        }

        int getSize() {
            return size;
        }

        boolean hasUpdate() {
            ProductStatus status = getStatus();
            return status == ProductStatus.UPDATE_AVAILABLE || status == ProductStatus.UPDATE_REQUIRED;
        }

        int getUpdateVersion() {
            return hostVersion;
        }

        String getDescription() {
            return description;
        }

        String getId() {
            return id;
        }

        String getName() {
            // The text after the last dot; an id without a dot gives the whole id, since
            // lastIndexOf returns -1.
            return id.substring(id.lastIndexOf('.') + 1);
        }

        ProductStatus getStatus() {
            // Checks run in order. With installed 2, host 3 and required 3, a fitting app gives
            // UPDATE_REQUIRED; with required 2 it gives UPDATE_AVAILABLE.
            if (!purchased) {
                return ProductStatus.NOT_PURCHASED;
            }
            if (downloadStatus != null) {
                return ProductStatus.DOWNLOADING;
            }
            // minAppVersion is 0 until a descriptor sets it, so before that every app version
            // fits.
            boolean fits = appVersionCode() >= minAppVersion;
            if (installedVersion > 0) {
                // An unknown host never shows an update for a pack that is on disk.
                if (!hostKnown || hostVersion <= installedVersion) {
                    return ProductStatus.INSTALLED;
                }
                if (installedVersion < requiredVersion) {
                    return fits ? ProductStatus.UPDATE_REQUIRED : ProductStatus.INCOMPATIBLE;
                }
                // An update that needs a newer app is not offered.
                return fits ? ProductStatus.UPDATE_AVAILABLE : ProductStatus.INSTALLED;
            }
            if (!hostKnown) {
                return ProductStatus.NO_INTERNET;
            }
            // A purchased pack that is not on disk waits for its download (paused until started).
            return fits ? ProductStatus.DOWNLOADING : ProductStatus.INCOMPATIBLE;
        }

        DownloadStatus getDownloadStatus() {
            // No download is shown as PAUSED, so callers always get a value.
            return downloadStatus != null ? downloadStatus : DownloadStatus.PAUSED;
        }
    }
}

/*
 * Supplies images for objects from a private on-disk cache and downloads missing ones in the
 * background. Each get...Result method looks names up in ObjectsDB and returns an ImageResult for
 * a cached file. For a missing file it returns a placeholder (empty, or a blurred asset preview)
 * and queues a download. One worker thread, started when the singleton is created, polls a shared
 * deque and waits while the head request needs Wi-Fi and none is connected. It then downloads into
 * the folder for the request's type and posts to the main thread, so each listener added through
 * addListener gets the image id and a path-backed ImageResult.
 */
package com.sybevia.earth101;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.Pair;
import android.view.Surface;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

final class PicturesProvider {

    private static final String LOG_TAG = "PicturesProvider";

    /**
     * Single shared instance created by getInstance; creating it starts the worker thread and
     * registers the Wi-Fi receiver.
     */
    private static PicturesProvider instance = null;

    private boolean isBusy = false;

    private WifiStateListener wifiListener;

    /**
     * Listeners told about finished downloads; notifyListeners walks this list on the main thread.
     */
    private List<OnImageLoadedListener> listeners;

    /**
     * Pending downloads. addToQueue puts priority requests at the front and retries at the back,
     * and the worker only ever takes from the front.
     */
    private Deque<DownloadRequest> downloadQueue;

    private PicturesProvider() {
        wifiListener = new WifiStateListener();
        listeners = new ArrayList<>();
        downloadQueue = new LinkedBlockingDeque<>();
        // The worker runs until interrupted and sleeps 250 ms whenever there is nothing it may
        // take.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!Thread.currentThread().isInterrupted()) {
                    if (downloadQueue.isEmpty()) {
                        pausePoll();
                        continue;
                    }
                    // getFirst only peeks, so a request waiting for Wi-Fi stays at the head and
                    // also holds back every request behind it until Wi-Fi connects.
                    DownloadRequest request = downloadQueue.getFirst();
                    // Requests with the flag wait for a Wi-Fi connection
                    if (request.isWifiOnly() && !wifiListener.isConnected()) {
                        pausePoll();
                        continue;
                    }
                    downloadQueue.removeFirst();
                    downloadImage(request);
                }
            }
        }).start();
    }

    /**
     * Downloads one request into its type folder and skips it when a valid image already exists
     * there. The whole body is buffered in memory before the file is written, and then listeners
     * are notified. Any exception, such as a network failure, counts a retry and puts the request
     * at the back of the queue, where addToQueue drops it after its third failure.
     */
    private void downloadImage(DownloadRequest request) {
        // An already cached image returns here without notifying listeners.
        if (isDownloaded(request.getFileName(), request.getType())) {
            return;
        }
        try {
            Log.d(LOG_TAG, "Start downloading " + request.getFileName());
            URL url = new URL(request.getUrl());
            DataInputStream bis = new DataInputStream(url.openStream());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            try {
                while ((read = bis.read(chunk)) != -1) {
                    bytes.write(chunk, 0, read);
                }
            } finally {
                bis.close();
            }
            byte[] buffer = bytes.toByteArray();
            // The target is the type folder plus the name with the type's extension, e.g. type 2
            // and "X" gives "X.jpg" in the "Flags" folder.
            DataOutputStream fos = new DataOutputStream(new FileOutputStream(new File(getCacheDirectory(request.getType()), request.getFileName())));
            try {
                fos.write(buffer);
                fos.flush();
            } finally {
                fos.close();
            }
            Log.d(LOG_TAG, "Finish downloading " + request.getFileName());
            notifyListeners(request);
        } catch (Exception ex) {
            ex.printStackTrace();
            request.incrementRetries();
            addToQueue(request, false);
        }
    }

    static void pausePoll() {
        sleep250();
    }

    /**
     * imageId is the numeric id handed back to listeners. imageName is the base name used for the
     * file and the URL.
     */
    private void queueDownload(int imageId, String imageName, int listenerId, boolean priority, int type, boolean onWifiOnly) {
        addToQueue(new DownloadRequest(imageId, imageName, listenerId, type, onWifiOnly), priority);
    }

    /**
     * Drops a request once it has failed three times. A new request starts at 0 retries, so it is
     * tried at most three times (entering with 0, 1 and 2). Priority requests go to the front, so
     * of several priority requests the most recently queued one downloads first.
     */
    private void addToQueue(DownloadRequest request, boolean priority) {
        if (request.getRetries() >= 3) {
            return;
        }
        if (priority) {
            downloadQueue.addFirst(request);
        } else {
            downloadQueue.addLast(request);
        }
    }

    /**
     * Decodes only the image bounds, not the pixels; a missing or undecodable file leaves the
     * width or height non-positive, so it counts as invalid.
     */
    private boolean isValidImage(String fileName) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileName, options);
        return options.outWidth > 0 && options.outHeight > 0;
    }

    private boolean isDownloaded(String fileName, int type) {
        File folder = getCacheDirectory(type);
        return folder != null && isValidImage(folder.getAbsolutePath() + "/" + fileName);
    }

    /**
     * Loads the bundled preview "BlurredImages/<name>BlurPreview.jpg" from the assets and returns
     * null when that asset cannot be opened.
     */
    private BitmapDrawable loadBlurPreview(String fileName) {
        Context context = EarthApplication.getAppContext();
        AssetManager assetManager = context.getAssets();
        InputStream file = null;
        try {
            file = assetManager.open("BlurredImages/" + fileName + "BlurPreview.jpg");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (file == null) {
            return null;
        }
        Bitmap blurredPreview = BitmapFactory.decodeStream(file);
        try {
            file.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return new BitmapDrawable(context.getResources(), blurredPreview);
    }

    /**
     * Maps an image type to its cache subfolder, which is also its remote folder: 1 constellation
     * symbols, 2 flags, 3 coats of arms, 4 continents, and any other value (0 in this code)
     * general images.
     */
    private static String getFolderName(int type) {
        switch (type) {
            case 1:
                return "Constellation Symbols";
            case 2:
                return "Flags";
            case 3:
                return "Coat of Arms";
            case 4:
                return "Continents";
            default:
                return "Images";
        }
    }

    /**
     * Types 3 and 4 are PNG; every other type is JPEG.
     */
    private static String getFileExtension(int type) {
        return type == 3 || type == 4 ? ".png" : ".jpg";
    }

    /**
     * Returns the absolute path of a valid cached image for a name, or null. The type's extension
     * is appended unless already present, and any file whose name starts with the result is
     * accepted, e.g. "Mars" of type 0 matches "Mars.jpg" in "Images". Only the first listed match
     * is checked; if it does not decode, null is returned even when another match exists.
     */
    private String findCachedFile(final String fileName, int type) {
        File folder = getCacheDirectory(type);
        if (folder == null) {
            return null;
        }
        String ext = getFileExtension(type);
        String fullFileName = fileName.endsWith(ext) ? fileName : fileName + ext;
        String foundFileName = null;
        String[] files = folder.list(new FilenameFilter() {
            @Override
            public boolean accept(File file, String fileName) {
                return fileName.startsWith(fullFileName);
            }
        });
        if (files.length > 0) {
            foundFileName = folder.getAbsolutePath() + "/" + files[0];
            if (!isValidImage(foundFileName)) {
                foundFileName = null;
            }
        }
        return foundFileName;
    }

    /**
     * Resolves the app-private "Images" directory plus the type's subfolder and creates it if
     * needed; returns null only when it neither exists nor can be created.
     */
    private File getCacheDirectory(int type) {
        Context context = EarthApplication.getAppContext();
        File folder = context.getDir("Images", Context.MODE_PRIVATE);
        File directory = new File(folder.getAbsolutePath() + "/" + getFolderName(type));
        if (directory.exists()) {
            return directory;
        }
        if (directory.mkdirs()) {
            return directory;
        }
        return null;
    }

    /**
     * Creates the provider on first call, which also starts the download thread.
     */
    static PicturesProvider getInstance() {
        if (instance == null) {
            instance = new PicturesProvider();
        }
        return instance;
    }

    /**
     * Runs after a file is written. If the file cannot be found again as a valid image, the
     * request is retried like a failed download. Otherwise the result, with the request's
     * listenerId as its index, is delivered on the main thread, where listeners may touch views.
     */
    private void notifyListeners(final DownloadRequest request) {
        String imagePath = findCachedFile(request.getFileName(), request.getType());
        if (imagePath == null) {
            request.incrementRetries();
            addToQueue(request, false);
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        final ImageResult result = new ImageResult(imagePath, request.getListenerId());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<OnImageLoadedListener> iterator = listeners.iterator();
                while (iterator.hasNext()) {
                    // Every listener gets every download; they tell results apart by the image id
                    // and the result's index.
                    iterator.next().onImageLoaded(request.getImageId(), result);
                }
            }
        });
    }

    private static void sleep250() {
        try {
            Thread.sleep(250);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void addListener(OnImageLoadedListener listener) {
        listeners.add(listener);
    }

    /**
     * Returns null when the object has no constellation symbol name. Otherwise it returns either a
     * loaded path result or an empty, not-loaded placeholder; for the placeholder it queues a
     * priority, Wi-Fi-only type 1 download that reports the object id.
     */
    ImageResult getConstellationResult(int objectId) {
        ImageResult result;
        String symbolName = ObjectsDB.getInstance().getConstellationImage(objectId);
        if (!(symbolName == null || symbolName.isEmpty())) {
            String imagePath = findCachedFile(symbolName, 1);
            if (imagePath == null) {
                result = new ImageResult(null, false, 0, false);
                queueDownload(objectId, symbolName, 0, true, 1, true);
            } else {
                result = new ImageResult(imagePath, 0);
            }
            return result;
        }
        return null;
    }

    /**
     * Only the first photo name is used, looked up as type 4, a PNG in the continents folder.
     */
    ImageResult getPhotoResult(int objectId) {
        ImageResult result;
        String[] photoNames = ObjectsDB.getInstance().getPhotos(objectId);
        if (photoNames == null || photoNames.length == 0) {
            return null;
        }
        String imagePath = findCachedFile(photoNames[0], 4);
        if (imagePath == null) {
            result = new ImageResult(null, false, 0, false);
            queueDownload(objectId, photoNames[0], 0, true, 4, true);
        } else {
            result = new ImageResult(imagePath, 0);
        }
        return result;
    }

    /**
     * Returns null when there is no pair or the flag name is empty. Otherwise index 0 is the flag
     * (type 2) and, if the coat-of-arms name is non-empty, index 1 is the coat (type 3). Each
     * missing image gets a placeholder and a download whose listenerId equals its index, so the
     * finished result names the matching slot.
     */
    ImageResult[] getFlagAndCoatResults(int objectId) {
        ImageResult[] result;
        Pair<String, String> flagAndCoatOfArms = ObjectsDB.getInstance().getFlagAndCoatOfArms(objectId);
        if (flagAndCoatOfArms != null) {
            if (!flagAndCoatOfArms.first.isEmpty()) {
                boolean hasCoat = !flagAndCoatOfArms.second.isEmpty();
                result = new ImageResult[(hasCoat ? 2 : 1)];
                String flagPath = findCachedFile(flagAndCoatOfArms.first, 2);
                if (flagPath == null) {
                    result[0] = new ImageResult(null, false, 0, false);
                    queueDownload(objectId, flagAndCoatOfArms.first, 0, true, 2, true);
                } else {
                    result[0] = new ImageResult(flagPath, 0);
                }
                if (hasCoat) {
                    String coatPath = findCachedFile(flagAndCoatOfArms.second, 3);
                    if (coatPath == null) {
                        result[1] = new ImageResult(null, false, 1, false);
                        queueDownload(objectId, flagAndCoatOfArms.second, 1, true, 3, true);
                    } else {
                        result[1] = new ImageResult(coatPath, 1);
                    }
                }
                return result;
            }
        }
        return null;
    }

    /**
     * For one general photo at a given position, returns the cached path if present. Otherwise it
     * returns the blurred asset preview as a not-loaded placeholder and queues a priority type 0
     * download that reports the same position.
     */
    ImageResult getBlurredResult(int objectId, int position, String fileName) {

        String imagePath = findCachedFile(fileName, 0);
        if (imagePath != null) {
            return new ImageResult(imagePath, position);
        }
        BitmapDrawable blurPreview = loadBlurPreview(fileName);
        ImageResult result = new ImageResult(blurPreview, false, position, false);
        queueDownload(objectId, fileName, position, true, 0, true);
        return result;
    }

    /**
     * With no photos and a surface, renders a 330 by 220 dp picture of the object through
     * AppThread and returns it as the only result, marked loaded and downloading. With no photos
     * and no surface, returns null.
     */
    ImageResult[] getPhotoResults(int objectId, Surface surface) {
        String[] photoNames = ObjectsDB.getInstance().getPhotos(objectId);
        if (photoNames == null || photoNames.length == 0) {
            if (surface == null) {
                return null;
            }
            AppThread.getInstance().setSurfaceIfNeeded(surface);
            Bitmap bitmap = AppThread.getInstance().takePicture(objectId, AppUtils.dpToPx(330), AppUtils.dpToPx(220));
            Context context = EarthApplication.getAppContext();
            return new ImageResult[]{new ImageResult(new BitmapDrawable(context.getResources(), bitmap), true, 0, true)};
        }
        ImageResult[] result = new ImageResult[photoNames.length];
        // Walks backwards because each missing photo is added at the front of the queue: for
        // missing photos a, b and c, queuing c, then b, then a leaves the queue as a, b, c, so the
        // first photo downloads first.
        for (int i = photoNames.length - 1; i >= 0; i--) {
            String imagePath = findCachedFile(photoNames[i], 0);
            if (imagePath != null) {
                result[i] = new ImageResult(imagePath, i);
            } else {
                BitmapDrawable blurPreview = loadBlurPreview(photoNames[i]);
                result[i] = new ImageResult(blurPreview, false, i, false);
                queueDownload(objectId, photoNames[i], i, true, 0, true);
            }
        }
        return result;
    }

    void removeListener(OnImageLoadedListener listener) {
        listeners.remove(listener);
    }

    /**
     * One pending download, carrying the image id reported to listeners and the listenerId used as
     * the result's index.
     */
    static final class DownloadRequest {

        private String imageName;

        private int imageId;

        private int listenerId;

        /**
         * Number of failed attempts; addToQueue refuses the request once this reaches 3.
         */
        private int retries;

        private int type;

        private boolean wifiOnly;

        DownloadRequest(int imageId, String imageName, int listenerId, int type, boolean wifiOnly) {
            this.imageId = imageId;
            this.imageName = imageName;
            this.listenerId = listenerId;
            this.retries = 0;
            this.type = type;
            this.wifiOnly = wifiOnly;
        }

        String getFileName() {
            return imageName + getFileExtension(type);
        }

        int getListenerId() {
            return listenerId;
        }

        int getImageId() {
            return imageId;
        }

        int getRetries() {
            return retries;
        }

        int getType() {
            return type;
        }

        /**
         * Builds the URL from the fixed base, the type folder and the file name, with spaces
         * encoded as %20, e.g. type 3 and "X" ends in "Coat%20of%20Arms/X.png".
         */
        String getUrl() {
            return "http://downloads.example/earth/" + (getFolderName(this.type) + "/" + getFileName()).replace(" ", "%20");
        }

        void incrementRetries() {
            ++retries;
        }

        boolean isWifiOnly() {
            return wifiOnly;
        }
    }

    interface OnImageLoadedListener {
        void onImageLoaded(int imageId, ImageResult imageResult);
    }

    /**
     * Tracks Wi-Fi state from an initial connectivity query, then from supplicant connection
     * broadcasts and, as Android 9 and later send no supplicant broadcast, from connectivity
     * changes. It is registered on the application context when the provider is created.
     */
    private static final class WifiStateListener extends BroadcastReceiver {

        private boolean connected;

        /**
         * Queries the current Wi-Fi state first, so the worker has a value before any broadcast
         * arrives.
         */
        WifiStateListener() {
            connected = false;
            Context context = EarthApplication.getAppContext();
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                connected = info != null && info.isConnected();
            }
            Log.d("WiFiStateListener", "Initial Wi-Fi state: " + (connected ? "" : "not ") + "connected");
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(this, filter);
        }

        boolean isConnected() {
            return connected;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
                    connected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
                } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                            .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    connected = info != null && info.isConnected();
                }
            }
            Log.d("WiFiStateListener", "Wi-Fi state: " + (connected ? "" : "not ") + "connected");
        }
    }

    /**
     * One image slot: either a path to a cached file, which is loaded, or an in-memory drawable
     * placeholder, plus its index in the caller's list and a downloading flag.
     */
    static final class ImageResult implements Parcelable {

        /**
         * Rebuilds results through the Parcel constructor.
         */
        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
            @Override
            public ImageResult createFromParcel(Parcel parcel) {
                return new ImageResult(parcel);
            }

            @Override
            public ImageResult[] newArray(int size) {
                return new ImageResult[size];
            }
        };

        private BitmapDrawable drawable;

        private String path;

        private boolean loaded;

        private int index;

        private boolean downloading;

        ImageResult(BitmapDrawable drawable, boolean loaded, int index, boolean downloading) {
            this.drawable = drawable;
            this.path = null;
            this.loaded = loaded;
            this.index = index;
            this.downloading = downloading;
        }

        /**
         * Reads the fields in the order writeToParcel writes them; the drawable is not parcelled,
         * so a restored placeholder has none.
         */
        ImageResult(Parcel parcel) {
            loaded = parcel.readInt() != 0;
            downloading = parcel.readInt() != 0;
            path = parcel.readString();
            index = parcel.readInt();
            drawable = null;
        }

        /**
         * Path-backed results are always loaded and not downloading.
         */
        ImageResult(String path, int index) {
            this.path = path;
            this.drawable = null;
            loaded = true;
            this.index = index;
            downloading = false;
        }

        /**
         * Prefers the file path over the drawable; with neither, the view is left unchanged.
         */
        void loadInto(Fragment fragment, ImageView view) {
            if (path != null && !path.isEmpty()) {
                GlideHelper.getRequestManager(fragment).loadFile(new File(path)).into(view);
            } else if (drawable != null) {
                GlideHelper.getRequestManager(fragment).loadDrawable(drawable).into(view);
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * For a drawable, the bitmap's pixel size is multiplied by the pixel count of one dp. For
         * a non-empty path, only the file bounds are decoded. With neither, the size is 0 by 0.
         */
        ImageSize getSize() {
            int imageWidth = 0;
            int imageHeight = 0;
            if (drawable != null) {
                imageWidth = drawable.getBitmap().getWidth();
                imageHeight = drawable.getBitmap().getHeight();
                int dp = AppUtils.dpToPx(1);
                imageWidth *= dp;
                imageHeight *= dp;
            } else {
                if (path != null) {
                    if (!path.isEmpty()) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(this.getPath(), options);
                        imageWidth = options.outWidth;
                        imageHeight = options.outHeight;
                    }
                }
            }
            return new ImageSize(imageWidth, imageHeight);
        }

        boolean isLoaded() {
            return loaded;
        }

        boolean isDownloading() {
            return downloading;
        }

        BitmapDrawable getDrawable() {
            return drawable;
        }

        String getPath() {
            return path;
        }

        int getIndex() {
            return index;
        }


        /**
         * Writes loaded, downloading, path and index in the order the Parcel constructor reads
         * them.
         */
        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeInt(loaded ? 1 : 0);
            parcel.writeInt(downloading ? 1 : 0);
            parcel.writeString(path);
            parcel.writeInt(index);
        }

        static final class ImageSize {

            int height;

            int width;

            ImageSize(int width, int height) {
                this.width = width;
                this.height = height;
            }
        }
    }
}

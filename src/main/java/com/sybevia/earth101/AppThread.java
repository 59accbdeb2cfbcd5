/*
 * A single background thread owns the native Earth renderer. It loads the native library, creates
 * the earth when constructed, and then loops forever: it binds the current surface, drains a queue
 * of Runnables and renders a frame about every 30 ms. Most renderer commands from other threads
 * are wrapped in tasks by queueTask and run later on this thread, inside its monitor. Many @Keep
 * callbacks work the other way and post to the main looper, so the ActivityListener is called on
 * the UI thread. Preference changes arrive through the shared-preferences listener and become
 * overlay, lighting, sound and camera-lock updates.
 */
package com.sybevia.earth101;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.Keep;

import com.bugsnag.android.Bugsnag;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Extends Thread, so run() is the render loop; nothing here starts it, so the loop runs only once
 * a caller starts the instance. Methods compare Thread.currentThread() with this to tell whether
 * they already run on the render thread.
 */
public class AppThread extends Thread
								implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Receives UI-side calls. Callers check for null before each use, because activityListener
     * stays null until setCurrentActivity sets it.
     */
    interface ActivityListener {
        void clearSearch();
        void appendSearchChar(char ch);
        void clearState();
        void showFader(String modeID);
        void clickButton(String button);
        void selectPreview(int mode);
        void selectItem(String categoryAndID);
        void selectSearchResult(int index);
        boolean isFaderVisible();
        void openInfoImage();
        void showInfo(SelectedObjectInfo[] selectedObjects, int activeIx, boolean editAsHint);
        void hideInfo();
        void onCameraLockChanged();
        void onMapLoaded();
        void onMapChanged();
        void onOverlaysChanged();
        void onLightingChanged();
        void onSettingsChanged();
        void onScaleChanged(float scale);
        void onMagnitudeChanged();
        boolean areControlsVisible();
        void showControls(boolean animate);
        void hideControls(boolean animate);
		void setOverlaysActive(boolean overlaysActive);
        void updateToolbar();
        void setObjectVisibility(boolean objectVisibility);
    }

    static {
        // Runs when the class is first initialized, so the library is loaded before getInstance's
        // constructor makes its first native call, createEarth.
        System.loadLibrary("earth");
    }

    /**
     * Created lazily by getInstance with no locking, by whichever thread asks first.
     */
    private static AppThread instance;
    /**
     * Last scale above 0.01 passed to surfaceChanged; it is handed to setSurfaceNative on each
     * rebind and starts at 1.
     */
    private float surfaceScale = 1f;
    /**
     * Set once, after the first rebind in which the earth reports itself initialized with a
     * non-null surface; it gates the one-time setup in run and isEarthReady.
     */
    private boolean initialized = false;
    /**
     * The caller's last request to setMusicEnabled, kept apart from the SoundEnabled setting;
     * music plays only when both are true.
     */
    private boolean soundEnabled = false;
    /**
     * Recomputed by each applyOverlaySettings as the OR of the per-mode results, so it reflects
     * only the current mode.
     */
    private boolean overlaysActive = false;
    /**
     * Written by the native earthLoaded callback and read through isEarthLoaded.
     */
    private boolean earthLoaded = false;
    /**
     * True while runPendingTasks is polling the queue and false once it has emptied it.
     */
    private boolean queueDraining = false;

    private ActivityListener activityListener = null;
    /**
     * A concurrent queue, so any thread can add without taking the monitor; only runPendingTasks
     * on the render thread removes tasks.
     */
    private ConcurrentLinkedQueue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
    /**
     * Current render surface, possibly null; it is replaced under the monitor in surfaceChanged
     * and read by run under the same monitor.
     */
    private Surface surface = null;
    /**
     * Handshake flag for takePicture: the caller clears it and then polls it, and the
     * render-thread task sets it after filling pictureBuffer.
     */
    private volatile boolean pictureCaptured;
    /**
     * Pixels of the last picture, written by the capture task before pictureCaptured is set, so
     * the caller reads them only after the flag turns true.
     */
    private int[] pictureBuffer;
    /**
     * False means run must call setSurfaceNative again on its next pass; surfaceChanged clears it
     * and run sets it after a bind without exception.
     */
    private volatile boolean surfaceReady = false;
    /**
     * Null whenever no music is playing; setMusicEnabled releases any old player before it creates
     * a new one.
     */
    private MediaPlayer musicPlayer;
	/**
	 * Frames are drawn only while both this and frameReady are true; pending tasks still drain
	 * while either is false.
	 */
	private boolean renderingEnabled = false;
	private boolean frameReady = false;

    @Keep
    private boolean mIsPhone;

    @Keep
    private String mLanguage;

    /**
     * Native renderer entry points. Most private ones are reached through Java wrappers below that
     * queue them onto the render thread, while the package and public ones are called directly on
     * the caller's thread.
     */
    private native void createEarth();
    private native void setSurfaceNative(Surface surface, AssetManager assets, float scale);
    public native boolean earthInitialized();
    private native void addResourceLocationNative(String path);
    private native void renderOneFrame();
    private native void handleEvents();
    private native void moveNative(float dx, float dy);
    private native void rotateNative(float dxPercent, float dyPercent, float degrees);
    private native void scaleNative(float scale);
    private native void setScaleNative(float scale);
    native void setUsePhoneCameraSettings(boolean usePhoneCameraSettings);
    private native void setRotationSpeed(float rotationSpeed);
    private native void setParallaxStrength(float parallaxStrength);
    private native void goToObject(int objectID, boolean immediate, boolean atSurface);
    private native void showInfoForObject(int objectID, boolean goTo);
    private native void accelerometerEventNative(float[] R, float[] orientation, float timeOffset);
    private native void gyroscopeEventNative(float roll, float pitch, float yaw, float timeOffset);
    private native void setFontScale(float fontScale);
    private native void setUseCelsius(boolean useCelsius);
    private native void setTextureQuality(boolean highQuality);
    private native void setHighQualitySunEnabled(boolean highQuality);
    private native void setHighQualitySpaceEnabled(boolean enable, boolean immediate);
    private native void setLensFlaresEnabled(boolean enable);
    private native void setLighting(boolean enabled, boolean scattering);
    private native void setDisputedTerritoryVariant(String territory, int variant);
    private native void setModeNative(String modeID, String mapID);
    private native void setMapNative(String mapID);
    private native void setCameraLockEnabled(boolean enabled, boolean immediate);
    private native boolean isCameraLockEnabled();
    private native void setWallpaperModeEnabledNative(boolean enabled);
    private native void showSearchMarker(float eq_latitude, float eq_longitude, float distance);
    private native void movePointerToObject(float eq_latitude, float eq_longitude, float altitude, String icon, boolean popup);
    public native String getCurrentModeID();
    public native String getCurrentMapID();
    private native void setCaptionsEnabled(boolean enabled);
    private native void setCloudsEnabled(boolean enabled);
    private native void setWeatherEnabled(boolean enabled);
    private native void setCurrentsEnabled(boolean enabled);
    private native void setTimeZonesEnabled(boolean enabled, boolean immediate);
    private native void setEarthGridEnabled(boolean enabled, boolean immediate);
    private native void setHighlightingEnabledNative(boolean enabled, boolean immediate);
    private native void setAirplanesEnabled(boolean enabled);
	private native void setShipsEnabled(boolean enabled);
    private native void setPlanetsScale(float planetsSize, float realPlanetsSize, boolean immediate);
    private native void setCurrentSelectedObjectIDNative(int objectID);
    native void updateInfoWindowCoords(float screenX, float screenY);
    private native void setLocationNative(float longitude, float latitude);
    private native void setMagnitudeNative(float magnitude);
    private native void showMarkerNative(float duration);
    private native void showOnMapNative();
    private native void goToCurrentLocationNative();
    private native void setSkyMapCaptionsEnabled(boolean planets, boolean stars, boolean constellations);
    private native void setStarrySkyGridEnabled(boolean enabled, boolean immediate);
    private native void setConstellationsEnabled(boolean enabled, int constellationsType);
    private native void setConstellationImagesEnabled(boolean enabled);
    private native void setConstellationBoundariesEnabled(boolean enabled);
    private native void handleTapNative(int x, int y);
    private native void handleDoubleTapNative(int x, int y);
    native float getParameterValue(String parameterID, float defaultValue);
    native String[] getOgreLogEntries();
    /**
     * Returns the pixel array that takePicture turns into an ARGB_8888 bitmap; a null result makes
     * takePicture return null.
     */
    private native int[] takePictureBitmap(int pictureType, int width, int height);
    private native void compassClickedNative();
    native boolean isCompassEnabled();
    native void setScreenSize(float width, float height);
    native void setScreenInsets(float left, float top, float right, float bottom);
    /**
     * Takes a search radius and the object type IDs to include, and returns matching object IDs;
     * findNearbyObjects builds the type list.
     */
    private native int[] findNearbyObjectsNative(int radius, int objectTypes[]);
    native Time getTime();
    native String getCameraState();
    private native boolean restoreCameraStateNative(String cameraState);
    native boolean isLocationSet();
    native float getCompassArrowAngle();
    native boolean isAirplanesEnabled();
	native boolean isShipsEnabled();
    native boolean isCurrentsEnabled();
    native boolean isEarthGridEnabled();
	private native Set<Integer> getExcludedObjectsNative();
    private native void endMoveNative(boolean popup);
    native void resumeAllPlanesAndShips();
    native boolean isWallpaperModeEnabled();
    private native float getScaleNative();
    private native void clearLastSelectedObjects();
    private native void beforeModeChange();
    private native void afterModeChange();
    native boolean isPlantWorldAvailableNative();
    native boolean isCloudsAllowed();
    native boolean isCloudsEnabledByDefault();
    native boolean isLightingEnabledByDefault();
    native boolean isScatteringEnabled();
    native boolean isStarrySkyGridEnabled();
    native boolean isLightingAllowed(boolean plantWorld);

    @Keep
    private void earthLoaded() {
        earthLoaded = true;
    }

    @Keep
    private void objectVisibilityChanged(final boolean visible) {
        // A new Handler on the main looper is made for each post; the listener is checked for null
        // when the Runnable runs, not when it is posted.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (activityListener != null) {
                    activityListener.setObjectVisibility(visible);
                }
            }
        });
    }

    /**
     * Unlike most commands, this calls native code at once on the caller's thread instead of
     * queueing it.
     */
    void addResourceLocation(String location) {
        addResourceLocationNative(location);
    }

    /**
     * The arguments are captured in the Runnable and applied at the next queue drain, so several
     * quick gestures replay one by one in order.
     */
    void rotate(final float dx, final float dy, final float angle) {
        queueTask(new Runnable() {
            @Override
            public void run() {
                rotateNative(dx, dy, angle);
            }
        });
    }

    void move(final float xPercent, final float yPercent) {
        queueTask(new Runnable() {
            @Override
            public void run() {
                moveNative(xPercent, yPercent);
            }
        });
    }

    /**
     * Queued like rotate and move; setScale below queues the separate setScaleNative entry point.
     */
    void scale(final float scale) {
        queueTask(new Runnable() {
            @Override
            public void run() {
                scaleNative(scale);
            }
        });
    }

    /**
     * Reads the native scale directly on the calling thread; notifyScaleChanged calls it from the
     * main thread.
     */
    float getScale() {
        return getScaleNative();
    }

    @Keep
    void showFader(String args) {
        final String modeID = args == null ? getCurrentModeID() : args;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (activityListener != null) {
                    activityListener.showFader(modeID);
                }
            }
        });
    }

    @Keep
    void hideInfo() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (activityListener != null) {
                    activityListener.hideInfo();
                }
            }
        });
    }

    @Keep
    void clearSearchQuery() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (activityListener != null) {
                    activityListener.clearSearch();
                }
            }
        });
    }

    @Keep
    void appendSearchQuery(char ch) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (activityListener != null) {
                    activityListener.appendSearchChar(ch);
                }
            }
        });
    }

    @Keep
    void clickButton(String button) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (activityListener != null) {
                    activityListener.clickButton(button);
                }
            }
        });
    }

    @Keep
    void clearState() {
        clearLastSelectedObjects();
        if (activityListener != null) activityListener.clearState();
    }

    @Keep
    void selectPreview(int mode) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (activityListener != null) {
                    activityListener.selectPreview(mode);
                }
            }
        });
    }

    @Keep
    void selectSearchResult(int index) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (activityListener != null) {
                    activityListener.selectSearchResult(index);
                }
            }
        });
    }

    @Keep
    boolean faderVisible() {
        return activityListener != null && activityListener.isFaderVisible();
    }

    @Keep
    void openInfoImage() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (activityListener != null) {
                    activityListener.openInfoImage();
                }
            }
        });
    }

    @Keep
    void toggleControls() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (activityListener != null) {
                    if (activityListener.areControlsVisible()) {
                        activityListener.hideControls(true);
                    } else {
                        activityListener.showControls(true);
                    }
                }
            }
        });
    }

    @Keep
    private void showInfo(SelectedObjectInfo[] selectedObjects, int activeIx, boolean editAsHint) {
        ObjectsDB db = ObjectsDB.getInstance();
        ObjectsDB.getInstance().getTypeID("STAR");
        // An empty array skips this loop and the marker, and still reaches the listener.
        for (SelectedObjectInfo object : selectedObjects) {
            object.setObjectInfo(db.getObjectInfo(object.objectID, false));
            object.color = db.getColorForObjectType(object.typeID);
            object.tabImageName = db.getTabImageNameForObject(object.objectID, object.typeID);
        }

        Context context = EarthApplication.getAppContext();
        boolean tablet = context.getResources().getBoolean(R.bool.isTablet);
        // Tablets skip the marker. On phones the first object's latitude, longitude and altitude
        // are passed on as the marker's position and distance.
        if (selectedObjects.length > 0 && !tablet) {
            final float x = selectedObjects[0].latitude;
            final float y = selectedObjects[0].longitude;
            final float z = selectedObjects[0].altitude;
            queueTask(new Runnable() {
                @Override
                public void run() {
                    showSearchMarker(x, y, z);
                }
            });
        }

        if (activityListener != null) activityListener.showInfo(selectedObjects, activeIx, editAsHint);
    }

    void surfaceChanged(Surface surface, float scale) {
        // The monitor keeps run from seeing a new surface without the cleared flag. Clearing
        // surfaceReady forces a rebind on the loop's next pass.
        synchronized (this) {
            this.surfaceReady = false;
            this.surface = surface;
            // A scale of 0.01 or below keeps the previous value; for example, 0 after a scale of 2
            // leaves surfaceScale at 2.
            if (scale > 0.01f) this.surfaceScale = scale;
            Bugsnag.leaveBreadcrumb("surfaceChanged: " + surface);
        }
    }

    private void showPlantWorldPrompt() {
        // Runs on the main thread one second after posting and launches the purchase flow only if
        // the product still is not available by then.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (! isPlantWorldAvailable()) {
                    BillingManager.getInstance().launchPurchase("com.sybevia.earth101.plant_world");
                }
            }
        }, 1000);
    }

    private void resetModeAfterCrash() {
        // Flips the stored mode so the next start avoids the one that was active: World Wonders
        // becomes Natural View, and any other mode becomes World Wonders. Lighting is also turned
        // off.
        String selectedMode = Settings.getString("Mode", "Natural View");
        if (selectedMode.equals("World Wonders")) {
            Settings.putString("Mode", "Natural View");
        } else {
            Settings.putString("Mode", "World Wonders");
        }
        Settings.putBoolean("LightingEnabled", false);
    }

    private AppThread() {
        // The crash reset runs first, before anything reads the Mode setting, including
        // getStartupModeID.
        if (EarthApplication.wasCrashed()) {
            Log.d("AppThread", "Crash detected.");
            resetModeAfterCrash();
        }

        Context context = EarthApplication.getAppContext();
        // SharedPreferences holds its listeners weakly; the static instance field keeps this
        // object reachable, so the registration stays alive.
        context.getSharedPreferences("earth3d", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
        mLanguage = context.getResources().getString(R.string.currentLanguage);

        // The earth must exist before the disputed-territory calls below, which are native calls
        // made here on the constructing thread.
        createEarth();

        applyCrimeaVariant();
        applyTaiwanVariant();
    }

    private void queueTask(Runnable task) {
        // No readiness check: tasks pile up until run drains them, which needs a ready, non-null
        // surface.
        pendingTasks.add(task);
    }

    private static void sleepQuietly(long millis) {
        // An interrupt is printed and ignored, so the loop keeps running after one.
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        for (; ; ) {
            long startMillis = System.currentTimeMillis();
            boolean containsRunningModes = false;
            synchronized (this) {
                if (surfaceReady) {
                    if (surface != null) {
                        // Tasks drain whenever a surface is bound, even while rendering is paused
                        // or disabled.
                        runPendingTasks();
                    }
                    if (surface != null && renderingEnabled && frameReady) {
                        handleEvents();
                        renderOneFrame();
                        // Posts a scale update to the main thread after every rendered frame.
                        notifyScaleChanged();
						containsRunningModes = true;
                    }
                } else {
                    // Set before the bind attempt so a pass that only rebinds uses the short frame
                    // pacing.
                    containsRunningModes = true;
                    try {
                        AssetManager assets = EarthApplication.getAppContext().getResources().getAssets();
                        // Called even when surface is null, for example after surfaceChanged(null,
                        // ...).
                        setSurfaceNative(surface, assets, surfaceScale);
                        // The one-time setup waits until native code reports the earth initialized
                        // and a surface exists, and then it runs only once.
                        if (earthInitialized() && surface != null) {
							if (!initialized) {
                                showPlantWorldPrompt();
                                String defaultCameraState = getDefaultCameraState();
								// If native code rejects the saved camera state, the default
								// replaces it in Settings and is restored instead, so a bad saved
								// value is not retried on the next start.
								if (! restoreCameraStateNative(Settings.getString("CameraState", defaultCameraState))) {
									Settings.putString("CameraState", defaultCameraState);
									restoreCameraStateNative(defaultCameraState);
								}
								applyFontScale();
                                applyUseCelsius();
                                applyRotationSpeed();
								applyHighQualitySun();
                                applyOverlaySettings();
								applyLensFlares();
                                // Sky Map keeps its lock under LockHorizon and every other mode
                                // under LockCamera.
                                applyCameraLockSetting(getCurrentModeID().equals("Sky Map") ? "LockHorizon" : "LockCamera");
								refreshUi();
								ObjectsDB.getInstance().loadObjects();
                                initialized = true;

                                EarthApplication.reportLoadingTime();
                            }
                        }
                        // Set whether or not the one-time setup ran; setup is only tried again
                        // after another surfaceChanged clears the flag.
                        surfaceReady = true;
                    } catch (Exception e) {
                        Log.d("AppThread", "After surfaceChanged:");
                        e.printStackTrace();
                        Bugsnag.leaveBreadcrumb("setSurfaceNative failed with exception.");
                        sleepQuietly(250);
                    }
                }
            }

			// A ready surface with nothing rendered, because rendering is paused, disabled or
			// there is no surface, idles in 100 ms steps.
			if (! containsRunningModes) {
				sleepQuietly(100);
				continue;
			}

            long rendered = System.currentTimeMillis();
            // Aims at 30 ms per pass: a pass that took 12 ms sleeps 18 ms, and one that took 35 ms
            // gets the 10 ms floor instead of a negative sleep.
            long sleepTime = 30 - (rendered - startMillis);
            if (sleepTime <= 0) sleepTime = 10;
            sleepQuietly(sleepTime);
        }
    }

    private void runPendingTasks() {
        Runnable task;
        // Tasks queued by a running task, such as those from applyOverlaySettings inside the
        // setMode task, are drained in this same call before the next frame.
        while (! pendingTasks.isEmpty()) {
            queueDraining = true;
            if ((task = pendingTasks.poll()) != null) task.run();
        }
        queueDraining = false;
    }

    private static String getDefaultMapID(String modeID) {
        // The mode's category serves as its default map; an unknown mode falls back to Physical.
        ItemSelectionFragment.ModeOption modeOption = ItemSelectionFragment.findMode(modeID);
        return modeOption != null ? modeOption.getCategory() : "Physical";
    }

    private static boolean isValidMap(String mapID) {
        // A map counts as valid only if it is known and its option reports itself available.
        ItemSelectionFragment.MapOption mapOption = ItemSelectionFragment.findMap(mapID);
        return mapOption != null && mapOption.isAvailable();
    }

    private static boolean isModeAvailable(String mode) {
        // Plant World also needs the purchase check, and this may construct the singleton through
        // getInstance.
        if (mode.equals("Plant World")) {
            if (! getInstance().isPlantWorldAvailable()) return false;
        }
        ItemSelectionFragment.MapOption option = ItemSelectionFragment.findMode(mode);
        return option != null && option.isAvailable();
    }

    @Keep
    private static String getStartupMapID() {
        String modeID = getStartupModeID();
        String mapID = Settings.getPrefixedString("Map", modeID, getDefaultMapID(modeID));
        return isValidMap(mapID) ? mapID : "Physical";
    }

    static String getStartupModeID() {
        // For example, a stored Plant World without the purchase starts in World Wonders.
        String modeID = Settings.getString("Mode", "World Wonders");
        return isModeAvailable(modeID) ? modeID : "World Wonders";
    }

    private boolean applyNaturalViewOverlays() {
        // Acts only when Natural View is current and returns false otherwise, so
        // applyOverlaySettings can call every mode's method in turn.
        String modeID = getCurrentModeID();
        if (! modeID.equals("Natural View")) return false;

        boolean labelsOn;
		boolean gridOn;
		boolean currentsOn;
		boolean cloudsOn;
		boolean weatherOn;
		boolean highlightingOn;
		boolean timeZones;
        boolean mapSymbols;
		synchronized (this) {
			// The native parameter counts as on above 0.01. With it on and time zones enabled, the
			// grid stays off even if EarthGrid is true.
			boolean gridHidden = getParameterValue("TimeZones.HideGrid", 0) > 0.01f;
			labelsOn = Settings.getPrefixedBoolean("GeoNames", modeID, true);
            timeZones = Settings.getPrefixedBoolean("TimeZones", modeID, false);
            gridOn = Settings.getPrefixedBoolean("EarthGrid", modeID, true) && !(timeZones && gridHidden);
			currentsOn = Settings.getPrefixedBoolean("Currents", modeID, true);
            cloudsOn = Settings.getPrefixedBoolean("Clouds", modeID, isCloudsEnabledByDefault());
            weatherOn = Settings.getPrefixedBoolean("Weather", modeID, true);
            highlightingOn = Settings.getPrefixedBoolean("Highlighting", modeID, true);
			mapSymbols = Settings.getPrefixedBoolean("MapSymbols", modeID, true);
		}

        // MapSymbols is a master switch for the symbol overlays, while clouds follow only their
        // own setting.
        queueTask(new Runnable() {
            @Override
            public void run() {
                setCaptionsEnabled(labelsOn && mapSymbols);
                setEarthGridEnabled(gridOn && mapSymbols, true);
                setCurrentsEnabled(currentsOn && mapSymbols);
                setCloudsEnabled(cloudsOn);
                setWeatherEnabled(weatherOn && mapSymbols);
                setTimeZonesEnabled(timeZones && mapSymbols, true);
                setHighlightingEnabled(highlightingOn && mapSymbols, true);
            }
        });

        // Clouds, highlighting and MapSymbols do not count, so labels on with MapSymbols off still
        // report overlays as active.
        return labelsOn || gridOn || currentsOn || weatherOn || timeZones;
    }

    private boolean applyWorldWondersOverlays() {
        // Same steps as Natural View, plus airplanes and ships, which ignore MapSymbols and do not
        // count toward the result.
        String modeID = getCurrentModeID();
        if (! modeID.equals("World Wonders")) return false;

        boolean labelsOn;
		boolean gridOn;
		boolean currentsOn;
		boolean cloudsOn;
		boolean weatherOn;
		boolean airplanesOn;
		boolean shipsOn;
		boolean highlightingOn;
		boolean timeZones;
        boolean mapSymbols;
		synchronized (this) {
			boolean gridHidden = getParameterValue("TimeZones.HideGrid", 0) > 0.01f;
			labelsOn = Settings.getPrefixedBoolean("GeoNames", modeID, true);
            timeZones = Settings.getPrefixedBoolean("TimeZones", modeID, false);
            gridOn = Settings.getPrefixedBoolean("EarthGrid", modeID, true) && !(timeZones && gridHidden);
			currentsOn = Settings.getPrefixedBoolean("Currents", modeID, true);
            cloudsOn = Settings.getPrefixedBoolean("Clouds", modeID, isCloudsEnabledByDefault());
            weatherOn = Settings.getPrefixedBoolean("Weather", modeID, true);
            airplanesOn = Settings.getPrefixedBoolean("Airplanes", modeID, true);
            shipsOn = Settings.getPrefixedBoolean("Ships", modeID, true);
            highlightingOn = Settings.getPrefixedBoolean("Highlighting", modeID, true);
			mapSymbols = Settings.getPrefixedBoolean("MapSymbols", modeID, true);
		}

        queueTask(new Runnable() {
            @Override
            public void run() {
                setCaptionsEnabled(labelsOn && mapSymbols);
                setEarthGridEnabled(gridOn && mapSymbols, true);
                setCurrentsEnabled(currentsOn && mapSymbols);
                setCloudsEnabled(cloudsOn);
				setWeatherEnabled(weatherOn && mapSymbols);
                setAirplanesEnabled(airplanesOn);
                setShipsEnabled(shipsOn);
                setTimeZonesEnabled(timeZones && mapSymbols, true);
                setHighlightingEnabled(highlightingOn && mapSymbols, true);
            }
        });

        return labelsOn || gridOn || currentsOn || weatherOn || timeZones;
    }

    private boolean applySkyMapOverlays() {
        // Reads its settings without the monitor, unlike the Earth modes, and queues the star-sky
        // overlays.
        String modeID = getCurrentModeID();
        if (! modeID.equals("Sky Map")) return false;

        boolean planetNames = Settings.getPrefixedBoolean("PlanetNames", modeID, true);
        boolean starNames = Settings.getPrefixedBoolean("StarNames", modeID, true);
        boolean equatorialGrid = Settings.getPrefixedBoolean("EquatorialGrid", modeID, true);
        boolean constellationNames = Settings.getPrefixedBoolean("ConNames", modeID, true);
        boolean constellationImages = Settings.getPrefixedBoolean("ConImages", modeID, true);
        boolean constellationBoundaries = Settings.getPrefixedBoolean("ConBoundaries", modeID, true);
        boolean constellationFigures = Settings.getPrefixedBoolean("ConFigures", modeID, true);
        int constellationFiguresType = Settings.getPrefixedInt("ConFiguresType", modeID, 0);
        float planetsSize = Settings.getPrefixedFloat("PlanetsSize", modeID, 0.5f);
        boolean mapSymbols = Settings.getPrefixedBoolean("MapSymbols", modeID, true);

        queueTask(new Runnable() {
            @Override
            public void run() {
				setSkyMapCaptionsEnabled(planetNames && mapSymbols, starNames && mapSymbols,
						constellationNames && mapSymbols);
				setStarrySkyGridEnabled(equatorialGrid && mapSymbols, true);
                setConstellationImagesEnabled(constellationImages && mapSymbols);
                setConstellationBoundariesEnabled(constellationBoundaries && mapSymbols);
				setConstellationsEnabled(constellationFigures && mapSymbols, constellationFiguresType);
				// With MapSymbols off the shown planet size drops to 0, and the real size is still
				// passed as the second value.
				setPlanetsScale(mapSymbols ? planetsSize : 0f, planetsSize, true);
				// MinMagnitude is read when the task runs, so it is the value current at that
				// time.
				setMagnitudeNative(Settings.getFloat("MinMagnitude", 0));

            }
        });

		boolean cameraIsLocked;
		synchronized (this) {
            // Camera lock counts as an active overlay in Sky Map, along with a planet size above
            // 0.01.
            cameraIsLocked = isCameraLockEnabled();
        }
        return planetNames || starNames || equatorialGrid || constellationNames
                || constellationBoundaries || constellationImages || constellationFigures
                || planetsSize > 0.01f || cameraIsLocked;
    }

    private boolean applyAnimalWorldOverlays() {
        // Same steps as Natural View, except weather is always forced off and is neither read nor
        // counted.
        String modeID = getCurrentModeID();
        if (! modeID.equals("Animal World")) return false;

		boolean labelsOn;
		boolean gridOn;
		boolean currentsOn;
		boolean cloudsOn;
		boolean highlightingOn;
		boolean timeZones;
		boolean mapSymbols;
		synchronized (this) {
            boolean gridHidden = getParameterValue("TimeZones.HideGrid", 0) > 0.01f;
            labelsOn = Settings.getPrefixedBoolean("GeoNames", modeID, true);
            timeZones = Settings.getPrefixedBoolean("TimeZones", modeID, false);
            gridOn = Settings.getPrefixedBoolean("EarthGrid", modeID, true) && !(timeZones && gridHidden);
            currentsOn = Settings.getPrefixedBoolean("Currents", modeID, true);
            cloudsOn = Settings.getPrefixedBoolean("Clouds", modeID, isCloudsEnabledByDefault());
            highlightingOn = Settings.getPrefixedBoolean("Highlighting", modeID, true);
			mapSymbols = Settings.getPrefixedBoolean("MapSymbols", modeID, true);
        }

        queueTask(new Runnable() {
            @Override
            public void run() {
                setCaptionsEnabled(labelsOn && mapSymbols);
                setEarthGridEnabled(gridOn && mapSymbols, true);
                setCurrentsEnabled(currentsOn && mapSymbols);
                setCloudsEnabled(cloudsOn);
                setTimeZonesEnabled(timeZones && mapSymbols, true);
                setWeatherEnabled(false);
                setHighlightingEnabled(highlightingOn && mapSymbols, true);
            }
        });

        return labelsOn || gridOn || currentsOn || timeZones;
    }

    private boolean applyPlantWorldOverlays() {
        // Same shape as Animal World: weather is forced off and the result ignores clouds and
        // highlighting.
        String modeID = getCurrentModeID();
        if (! modeID.equals("Plant World")) return false;

        boolean labelsOn;
		boolean gridOn;
		boolean currentsOn;
		boolean cloudsOn;
		boolean highlightingOn;
        boolean timeZones;
        boolean mapSymbols;
		synchronized (this) {
            boolean gridHidden = getParameterValue("TimeZones.HideGrid", 0) > 0.01f;
            labelsOn = Settings.getPrefixedBoolean("GeoNames", modeID, true);
			timeZones = Settings.getPrefixedBoolean("TimeZones", modeID, false);
            gridOn = Settings.getPrefixedBoolean("EarthGrid", modeID, true) && !(timeZones && gridHidden);
			currentsOn = Settings.getPrefixedBoolean("Currents", modeID, true);
			cloudsOn = Settings.getPrefixedBoolean("Clouds", modeID, isCloudsEnabledByDefault());
			highlightingOn = Settings.getPrefixedBoolean("Highlighting", modeID, true);
            mapSymbols = Settings.getPrefixedBoolean("MapSymbols", modeID, true);
        }

        queueTask(new Runnable() {
            @Override
            public void run() {
                setCaptionsEnabled(labelsOn && mapSymbols);
				setEarthGridEnabled(gridOn && mapSymbols, true);
				setCurrentsEnabled(currentsOn && mapSymbols);
				setCloudsEnabled(cloudsOn);
				setTimeZonesEnabled(timeZones && mapSymbols, true);
				setWeatherEnabled(false);
				setHighlightingEnabled(highlightingOn && mapSymbols, true);
            }
        });

        return labelsOn || gridOn || currentsOn || timeZones;
    }

	private boolean applyHumanWorldOverlays() {
		// Same shape as Animal World: weather is forced off and the result ignores clouds and
		// highlighting.
		String modeID = getCurrentModeID();
		if (!modeID.equals("Human World")) return false;

		boolean labelsOn;
		boolean gridOn;
		boolean currentsOn;
		boolean cloudsOn;
		boolean highlightingOn;
		boolean timeZones;
		boolean mapSymbols;
		synchronized (this) {
			boolean gridHidden = getParameterValue("TimeZones.HideGrid", 0) > 0.01f;
			labelsOn = Settings.getPrefixedBoolean("GeoNames", modeID, true);
			timeZones = Settings.getPrefixedBoolean("TimeZones", modeID, false);
			gridOn = Settings.getPrefixedBoolean("EarthGrid", modeID, true) && !(timeZones && gridHidden);
			currentsOn = Settings.getPrefixedBoolean("Currents", modeID, true);
			cloudsOn = Settings.getPrefixedBoolean("Clouds", modeID, isCloudsEnabledByDefault());
			highlightingOn = Settings.getPrefixedBoolean("Highlighting", modeID, true);
			mapSymbols = Settings.getPrefixedBoolean("MapSymbols", modeID, true);
		}

		queueTask(new Runnable() {
			@Override
			public void run() {
				setCaptionsEnabled(labelsOn && mapSymbols);
				setEarthGridEnabled(gridOn && mapSymbols, true);
				setCurrentsEnabled(currentsOn && mapSymbols);
				setCloudsEnabled(cloudsOn);
				setTimeZonesEnabled(timeZones && mapSymbols, true);
				setWeatherEnabled(false);
				setHighlightingEnabled(highlightingOn && mapSymbols, true);
			}
		});

		return labelsOn || gridOn || currentsOn || timeZones;
	}

    void applyOverlaySettings() {
        // Skips the work while the earth is not ready, except on the render thread, where the
        // first setup and the setMode task must apply overlays before isEarthReady turns true.
        if (! isEarthReady() && Thread.currentThread() != this) return;

        overlaysActive = false;
        synchronized (this) {
            // Each mode method returns false unless its mode is current, so the OR equals the
            // current mode's result; an unknown mode gives false.
            overlaysActive |= applyNaturalViewOverlays();
            overlaysActive |= applyWorldWondersOverlays();
			overlaysActive |= applyAnimalWorldOverlays();
			overlaysActive |= applyHumanWorldOverlays();
            overlaysActive |= applyPlantWorldOverlays();
            overlaysActive |= applySkyMapOverlays();
		}

		if (activityListener != null) {
		    // Called on whichever thread ran this method, which may be the render thread or the
		    // main thread.
		    activityListener.setOverlaysActive(overlaysActive);
        }

        // These follow the overlay tasks in the queue, so the per-mode overlays apply before
        // parallax, lighting and stars.
        applyParallax();
        applyLighting();
        applyHighQualityStars();
        notifyOverlaysChanged();
    }

    boolean areOverlaysActive() {
        return overlaysActive;
    }

    private void applyHighQualityStars() {
        queueTask(new Runnable() {
            @Override
            public void run() {
                String mode = getCurrentModeID();
                // World Wonders and Plant World read a per-mode setting; all other modes share one
                // global HighQualityStars value.
                boolean is3D = !mode.equals("World Wonders") && !mode.equals("Plant World");
                boolean enabled = is3D
                            ? Settings.getBoolean("HighQualityStars", true)
                            : Settings.getPrefixedBoolean("HighQualityStars", mode, true);
                setHighQualitySpaceEnabled(enabled, false);
            }
        });
    }

    private void applyUseCelsius() {
        queueTask(new Runnable() {
            @Override
            public void run() {
                // With no stored UseCelsius value, the default comes from the locale's country.
                boolean celsius = Settings.getBoolean("UseCelsius", usesCelsius());
                setUseCelsius(celsius);
                Log.i("AppThread", "Use celsius == " + Settings.getBoolean("UseCelsius", true));
            }
        });
    }

    private void applyFontScale() {
        queueTask(new Runnable() {
            @Override
            public void run() {
                float fontScale = Settings.getFloat("FontScale", 0.5f);
                setFontScale(fontScale);
            }
        });
    }

    private void applyHighTextureQuality() {
        queueTask(new Runnable() {
            @Override
            public void run() {
                boolean highQuality = Settings.getBoolean("HighTextureQuality", true);
                setTextureQuality(highQuality);
            }
        });
    }

    private void applyHighQualitySun() {
        queueTask(new Runnable() {
            @Override
            public void run() {
                boolean highQuality = Settings.getBoolean("HighQualitySun", true);
                setHighQualitySunEnabled(highQuality);
            }
        });
    }

    private boolean usesCelsius() {
        // Only four country codes give Fahrenheit: "US" gives false and "DE" gives true; an empty
        // country also gives true.
        String country = Locale.getDefault().getCountry();
        return !(country.equals("US") || country.equals("BS") || country.equals("BZ") || country.equals("KY"));
    }

    private void refreshUi() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (activityListener != null) {
                    activityListener.onSettingsChanged();
                }
            }
        });
    }

    private void notifyScaleChanged() {
        // Posted after every rendered frame; the scale is read on the main thread when the
        // Runnable runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (activityListener != null) {
                    activityListener.onScaleChanged(getScale());
                }
            }
        });
    }

    private void applySoundSettings() {
        // Music plays only when both the SoundEnabled setting and the caller's request are true.
        boolean enabled = Settings.getBoolean("SoundEnabled", true) && soundEnabled;
        float volume = Settings.getFloat("SoundVolume", 0.5f);
        boolean musicPlayerInitialized = musicPlayer != null;
        // Volume is set on an existing player before any restart.
        if (musicPlayerInitialized) musicPlayer.setVolume(volume, volume);
        // Starts or stops music only when the wanted state differs from whether a player exists.
        // Volume changes alone just adjust the existing player. The caller's request is passed on,
        // so the setting turned off and on again restarts the music.
        if (enabled != musicPlayerInitialized) setMusicEnabled(soundEnabled);
    }

    void setMusicEnabled(boolean enabled) {
        // Read first: a first read stores the default, and applySoundSettings, called back for
        // it, must not start a player of its own meanwhile.
        boolean play = Settings.getBoolean("SoundEnabled", true) && enabled;
        float volume = Settings.getFloat("SoundVolume", 0.5f);
        soundEnabled = enabled;
        // Any old player is always stopped and released first, so at most one player exists at a
        // time.
        if (musicPlayer != null) {
            musicPlayer.stop();
            musicPlayer.release();
            musicPlayer = null;
        }
        if (play) {
            try {
                // openFd needs the asset stored uncompressed; the descriptor's offset and length
                // select the file inside the package.
                AssetFileDescriptor descriptor = EarthApplication.getAppContext().getResources().getAssets().openFd("music01.ogg");
                musicPlayer = new MediaPlayer();
                musicPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // prepare blocks the calling thread until the player is ready; any failure is
                // printed and leaves music off.
                musicPlayer.prepare();
                musicPlayer.setLooping(true);
                musicPlayer.setVolume(volume, volume);
                musicPlayer.start();
                descriptor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void applyParallax() {
        queueTask(new Runnable() {
            @Override
            public void run() {
                float parallax = Settings.getFloat("Parallax", 0.5f);
                setParallaxStrength(parallax);
            }
        });
    }

	private void applyLensFlares() {
		queueTask(new Runnable() {
			@Override
			public void run() {
				boolean enabled = Settings.getBoolean("LensFlares", true);
				setLensFlaresEnabled(enabled);
			}
		});
	}

    private void applyLighting() {
        // The values are computed on the calling thread; lighting is forced off where
        // isLightingAllowed says no, whatever the setting holds.
        boolean lightingEnabled = Settings.getBoolean("LightingEnabled", isLightingEnabledByDefault());
        boolean scattering = isScatteringEnabled();
        boolean plantWorld = getCurrentModeID().equals("Plant World");
        boolean isAllowed = isLightingAllowed(plantWorld);
        boolean enabled = isAllowed ? lightingEnabled : false;
		queueTask(new Runnable() {
			@Override
			public void run() {
				setLighting(enabled, scattering);
				// The UI is told about lighting only after the native change has run on the render
				// thread.
				refreshLighting();
			}
		});
    }

    private void applyCameraLockSetting(String key) {
        // The key names the current mode's lock setting, and a missing value means locked.
        final boolean locked = Settings.getBoolean(key, true);
        // On the main thread, overlays are reapplied, since Sky Map counts its lock as an overlay,
        // and the listener is told; nothing happens there without a listener.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (activityListener != null) {
                    applyOverlaySettings();
                    activityListener.onCameraLockChanged();
                }
            }
        });
        queueTask(new Runnable() {
            @Override
            public void run() {
                // The native lock applies immediately; setMode passes false here instead.
                setCameraLockEnabled(locked, true);
            }
        });
    }

    private void applyTaiwanVariant() {
        String country = EarthApplication.getCountry();
        // Only the two listed country values select variant 1; every other value, including empty,
        // selects 0.
        int variant = (country.equals("CN") || country.equals("156")) ? 1 : 0;
        setDisputedTerritoryVariant("Taiwan", variant);
    }

    private boolean hasLanguagePrefix(String language) {
        // Uses prefix matching, so "uk" matches a keyboard locale such as "uk-UA".
        for (String locale : EarthApplication.getKeyboardLocales()) {
            if (locale.startsWith(language)) return true;
        }
        return false;
    }


    private void applyCrimeaVariant() {
        String language = EarthApplication.getLanguage();
        String country = EarthApplication.getCountry();
        // Examples: language "en" with country "UA" is Ukrainian and gets 1; language "ru" with no
        // Ukrainian signal gets 0; neither signal gets 1.
        boolean ukrainian = language.equals("uk") || country.equals("UA") || hasLanguagePrefix("uk");
        boolean russian = language.equals("ru") || country.equals("RU") || hasLanguagePrefix("ru");
        // Variant 0 only for Russian language or region without any Ukrainian one
        int variant = ukrainian ? 1 : (russian ? 0 : 1);
        setDisputedTerritoryVariant("Crimea", variant);
    }

    private String getDefaultCameraState() {
        // Picks one of three stored camera states by country group, and every other country gets
        // the third. The strings are opaque and are only handed to restoreCameraStateNative.
        String country = EarthApplication.getCountry();
        boolean northern = country.equals("US") || country.equals("CA") || country.equals("MX");
        boolean russia = country.equals("RU") || country.equals("UA") || country.equals("KZ") || country.equals("BY");
        return northern
                ? "-0.970668 -0.152691 0.185713 -1.1708 0.18538 0.0169712 0.982613 1.4013e-45 0.593415 -0.503615 -0.412054 0.473753 2.76627e+19 4.59163e-41 1.05226e-39 1.4013e-45"
                : (russia
                ? "0.442943 -0.718284 0.536535 -1.1708 -0.281668 0.456769 0.843932 1.4013e-45 0.621418 0.176199 0.208256 0.734454 2.76628e+19 4.59163e-41 1.04979e-39 1.4013e-45"
                : "0.218396 -0.864688 0.452346 -1.1708 -0.113129 0.438073 0.891903 1.4013e-45 0.67698 0.0837539 0.0913458 0.725493 2.76628e+19 4.59163e-41 1.04916e-39 1.4013e-45");
    }

    private void notifyOverlaysChanged() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (activityListener != null) {
                    activityListener.onOverlaysChanged();
                }
            }
        });
    }

    private void notifyMapChanged() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (activityListener != null) {
                    activityListener.onMapChanged();
                }
            }
        });
    }

    private void refreshLighting() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (activityListener != null) {
                    activityListener.onLightingChanged();
                }
            }
        });
    }

    private void updateToolbar() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (activityListener != null) {
                    activityListener.updateToolbar();
                }
            }
        });
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        String[] prefixes = {"Natural View", "World Wonders", "Animal World", "Plant World", "Sky Map", "Human World"};
        boolean overlayChanged = false;
        for (String prefix : prefixes) {
            if (key.startsWith(prefix)) {
                overlayChanged = true;
                break;
            }
        }

        if (overlayChanged) {
            applyOverlaySettings();
            String modeID = getCurrentModeID();
            // Without a current mode there is no map to sync.
            if (modeID == null || modeID.isEmpty()) return;

            String mapID = Settings.getPrefixedString("Map", modeID, getDefaultMapID(modeID));
            // The map is reloaded only when the saved map differs from the active one, so overlay
            // toggles do not reload the map.
            if (! mapID.equals(getCurrentMapID())) {
                setMap(mapID);
            }
            return;
        }

        // Global keys; any key not listed here is ignored.
        switch(key) {
            case "HighTextureQuality":
                applyHighTextureQuality();
                break;
            case "SoundEnabled":
            case "SoundVolume":
                applySoundSettings();
                break;
            case "FontScale":
                applyFontScale();
                break;
            case "UseCelsius":
                applyUseCelsius();
                break;
            case "RotationSpeed":
                applyRotationSpeed();
                break;
            case "Parallax":
                applyParallax();
                break;
            case "LightingEnabled":
                applyLighting();
                break;
            case "MinMagnitude":
                setMinMagnitude(Settings.getFloat("MinMagnitude", 0f));
                break;
			case "ToolbarOpacity":
				updateToolbar();
                break;
            case "LockHorizon":
                // The lock keys act only for the mode they belong to, so changing LockHorizon
                // outside Sky Map does nothing.
                if (getCurrentModeID().equals("Sky Map")) applyCameraLockSetting(key);
                break;
            case "LockCamera":
                if (!getCurrentModeID().equals("Sky Map")) applyCameraLockSetting(key);
                break;
        }
    }

    private void applyRotationSpeed() {
        queueTask(new Runnable() {
            @Override
            public void run() {
                float rotationSpeed = Settings.getFloat("RotationSpeed", 0.5f);
                setRotationSpeed(rotationSpeed);
            }
        });
    }

    void showOnMap() {
        queueTask(new Runnable() {
            @Override
            public void run() {
                showOnMapNative();
            }
        });
    }

    static AppThread getInstance() {
        // Not synchronized. The first caller runs the constructor, including createEarth and
        // listener registration, on its own thread.
        if (instance == null) instance = new AppThread();

        return instance;
    }

    boolean isEarthLoaded() {
        return this.earthLoaded;
    }

    void setScale(final float scale) {
        // Queued like the other camera commands; scale below calls scaleNative instead.
        queueTask(new Runnable() {
            @Override
            public void run() {
                setScaleNative(scale);
            }
        });
    }

    void setLocation(final float longitude, final float latitude) {
        queueTask(new Runnable() {
            @Override
            public void run() {
                setLocationNative(longitude, latitude);
            }
        });
    }

    void setMinMagnitude(final float magnitude) {
        // The listener hears of the change at once on the caller's thread, before the queued
        // native change runs.
        queueTask(new Runnable() {
            @Override
            public void run() {
                setMagnitudeNative(magnitude);
            }
        });
        if (activityListener != null) {
            activityListener.onMagnitudeChanged();
        }
    }

    void setHighlightingEnabled(final boolean enabled, final boolean immediate) {
        queueTask(new Runnable() {
            @Override
            public void run() {
                setHighlightingEnabledNative(enabled, immediate);
            }
        });
    }

    void setWallpaperMode(final boolean active) {
        queueTask(new Runnable() {
            @Override
            public void run() {
                setWallpaperModeEnabledNative(active);
                // Scheduled after the wallpaper mode switch, on the render thread.
                AnalyticsTracker.getInstance().scheduleScreenView();
            }
        });
    }

    void setSelectedObjectId(int objectID) {
        queueTask(new Runnable() {
            @Override
            public void run() {
                setCurrentSelectedObjectIDNative(objectID);
            }
        });
    }

    void gyroscopeEvent(float roll, float pitch, float yaw, float timeOffset) {
        // Each sensor reading becomes its own task, so readings wait in the queue until the next
        // drain and then apply in order.
        queueTask(new Runnable() {
            @Override
            public void run() {
                gyroscopeEventNative(roll, pitch, yaw, timeOffset);
            }
        });
    }

    void accelerometerEvent(float[] R, float[] orientation, float timeOffset) {
        // The arrays are held by reference, so if the caller reuses them the task sees whatever
        // they hold when it runs.
        queueTask(new Runnable() {
            @Override
            public void run() {
                accelerometerEventNative(R, orientation, timeOffset);
            }
        });
    }

    void setCurrentActivity(ActivityListener activityListenerIn) {
        Log.i("AppThread", "[" + this + "] setCurrentActivity: " + activityListenerIn);
        // Not synchronized; posted Runnables read the field when they run, so a listener set later
        // still receives posts made before it was set.
        activityListener = activityListenerIn;
    }

    @Keep
    void performClick(float x, float y) {
        // Casting truncates toward zero: 12.9 becomes 12.
        handleTap((int)(x), (int)(y));
    }

    void handleTap(int x, int y) {
        // Taps are dropped while the earth is not ready, while double taps are queued regardless.
        if (isEarthReady()) {
            queueTask(new Runnable() {
                @Override
                public void run() {
                    handleTapNative(x, y);
                }
            });
        }
    }

    void handleDoubleTap(int x, int y) {
        queueTask(new Runnable() {
            @Override
            public void run() {
                handleDoubleTapNative(x, y);
            }
        });
    }

    void compassClicked() {
        queueTask(new Runnable() {
            @Override
            public void run() {
                compassClickedNative();
            }
        });
    }

    void showObjectInfo(int id) {
        queueTask(new Runnable() {
            @Override
            public void run() {
                showInfoForObject(id, false);
            }
        });
    }

    void showMarker(float duration) {
        queueTask(new Runnable() {
            @Override
            public void run() {
                showMarkerNative(duration);
            }
        });
    }

    void goToCurrentLocation() {
        queueTask(new Runnable() {
            @Override
            public void run() {
                goToCurrentLocationNative();
            }
        });
    }

    void setSurfaceIfNeeded(Surface surface) {
        // Binds only when no surface is set yet and keeps the current scale.
        if (this.surface == null) surfaceChanged(surface, surfaceScale);
    }

    void moveToObject(int objectID, boolean immediate, boolean atSurface) {
        queueTask(new Runnable() {
            @Override
            public void run() {
                // The tablet check runs on the render thread; tablets open the info panel before
                // moving to the object.
                Context context = EarthApplication.getAppContext();
                boolean tablet = context.getResources().getBoolean(R.bool.isTablet);
                if (tablet) {
                    showInfoForObject(objectID, false);
                }
                goToObject(objectID, immediate, atSurface);
            }
        });
    }

    boolean setMap(final String mapID) {
        // An invalid map returns false and queues nothing.
        if (!isValidMap(mapID)) return false;
        String modeID = getCurrentModeID();
        String defaultMapID = getDefaultMapID(modeID);
        // The setting is written only when it differs, so an unchanged map causes no preference
        // write.
        if (!mapID.equals(Settings.getPrefixedString("Map", modeID, defaultMapID))) {
            Settings.putPrefixedString("Map", modeID, mapID);
        }
        // Compared with the active map before the task runs; the task is queued even when the map
        // is unchanged.
        boolean changed = !getCurrentMapID().equals(mapID);
        queueTask(new Runnable() {
            @Override
            public void run() {
                setMapNative(mapID);
                notifyMapChanged();
                if (activityListener != null) activityListener.onMapLoaded();
            }
        });
        return changed;
    }

    boolean setMode(final String modeID, final String mapIDIn) {
        // An unavailable mode returns false and changes nothing; otherwise the mode is saved
        // before the switch is queued.
        if (!isModeAvailable(modeID)) return false;
        Settings.putString("Mode", modeID);
        boolean changed = !getCurrentModeID().equals(modeID);
        String defaultMapID = getDefaultMapID(modeID);
        // An empty map argument means the map saved for this mode, falling back to its default; an
        // invalid result also falls back to the default.
        String mapID = mapIDIn.isEmpty() ? Settings.getPrefixedString("Map", modeID, defaultMapID) : mapIDIn;
        final String validMapID = isValidMap(mapID) ? mapID : defaultMapID;
        queueTask(new Runnable() {
            @Override
            public void run() {
                // The whole switch runs in one task on the render thread: native mode change, the
                // mode's camera lock, overlays, two rendered frames, then UI notifications.
                beforeModeChange();
                setModeNative(modeID, validMapID);
                // Chooses the lock key of the new mode, not the current one, because the mode has
                // just changed.
                boolean cameraIsLocked = Settings.getBoolean(modeID.equals("Sky Map") ? "LockHorizon" : "LockCamera", true);
                setCameraLockEnabled(cameraIsLocked, false);
                applyOverlaySettings();
                renderOneFrame();
                renderOneFrame();
                afterModeChange();
                refreshUi();
                if (activityListener != null) activityListener.onMapLoaded();

                notifyScaleChanged();
            }
        });
        return changed;
    }

    void movePointerTo(final SelectedObjectInfo objectInfo, final boolean smooth) {

        Context context = EarthApplication.getAppContext();
        // The tablet check runs on the caller's thread; the popup shows only for smooth moves on
        // tablets.
        final boolean tablet = context.getResources().getBoolean(R.bool.isTablet);
        queueTask(new Runnable() {
            @Override
            public void run() {
                movePointerToObject(objectInfo.latitude, objectInfo.longitude, objectInfo.altitude, objectInfo.icon, smooth && tablet);
            }
        });
    }

    void endMove(final boolean popup) {
        queueTask(new Runnable() {
            @Override
            public void run() {
                endMoveNative(popup);
            }
        });
    }

    public boolean isEarthReady() {
        return this.initialized && this.surfaceReady;
    }

    void pauseRendering() {
        // Only stops drawing; queued tasks keep draining while a surface is bound.
        this.frameReady = false;
    }

    void resumeRendering() {
        this.frameReady = true;
    }

    void setRenderingEnabled(boolean enabled) {
        this.renderingEnabled = enabled;
    }

    Bitmap takePicture(int pictureType, int width, int height) {
        // Blocks the caller until the capture task has run, polling every 30 ms; the wait has no
        // timeout.
        pictureCaptured = false;
        Runnable task = new Runnable() {
            @Override
            public void run() {
                pictureBuffer = takePictureBitmap(pictureType, width, height);
                pictureCaptured = true;
            }
        };
        // On the render thread the picture is taken at once; a queued task would never run.
        if (Thread.currentThread() == this) task.run(); else queueTask(task);
        // Blocks until the render thread has taken the picture
        while (! pictureCaptured) {
            sleepQuietly(30);
        }
        int[] pixels = pictureBuffer;
        if (pixels == null) {
            return null;
        }
        // Bitmap.createBitmap needs at least width times height pixels in the array.
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    int[] findNearbyObjects(int radius) {
        // Uses the object types allowed for the current mode and map, minus continents, and minus
        // grid objects in Sky Map.
        String mapID = getCurrentMapID();
        String modeID = getCurrentModeID();
        boolean sky = modeID.equals("Sky Map");
        ObjectsDB db = ObjectsDB.getInstance();
        Set<Integer> types = db.getAllowedTypes(modeID, mapID);
        types.remove(db.getTypeID("CONTINENT"));
        if (sky) {
            types.remove(db.getTypeID("GRIDOBJECT"));
        }
        int[] typeIDs = new int[types.size()];

        int index = 0;
        // The set's iteration order decides the order of the type IDs passed to native code.
        for (int id : types) {
            typeIDs[index++] = id;
        }

        return findNearbyObjectsNative(radius, typeIDs);
    }

    // InfoImageFragment's "more photos": the given object first, then the objects that the
    // renderer finds around it (it is the selected object while its info is shown).
    int[] getRelatedObjectIds(int objectId) {
        // Example: object 7 with nearby IDs 3, 7 and 9 yields 7, 3, 9; the duplicate is skipped
        // and the array is trimmed to count.
        int[] nearby = findNearbyObjects(1000);
        int[] ids = new int[nearby.length + 1];
        int count = 1;
        ids[0] = objectId;
        for (int id : nearby)
            if (id != objectId) ids[count++] = id;
        return java.util.Arrays.copyOf(ids, count);
    }

    Set<Integer> getExcludedObjects() {
        return getExcludedObjectsNative();
    }

    @Keep
    void setModeAR(final String mode, final String map) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (activityListener != null) {
					// The map is saved under the mode's prefix on the main thread before the mode
					// is selected.
					Settings.putPrefixedString("Map", mode, map);
					// activityListener must also implement ItemSelectionListener, or this cast
					// throws.
                    // 1 selects a mode and 2 selects a map, as in setMapAR.
                    ((ItemSelectionFragment.ItemSelectionListener)activityListener)
                            .onItemSelected(new ItemSelectionFragment.MapOption(mode, 0, 0, 0, ""), 1);
				}
            }
        });
    }

    @Keep
    void setMapAR(final String map) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Skipped when no listener is set; otherwise the listener must also be an
                // ItemSelectionListener.
                if (activityListener != null) {
                    ((ItemSelectionFragment.ItemSelectionListener)activityListener)
                            .onItemSelected(new ItemSelectionFragment.MapOption(map, 0, 0, 0, ""), 2);
                }
            }
        });
    }

    boolean isPlantWorldAvailable() {
        // A stored plantWorldAvailable value wins; the native answer is only the default when
        // nothing is stored.
        return Settings.getBoolean("plantWorldAvailable", isPlantWorldAvailableNative());
    }

    @Keep
    void selectItem(final String categoryAndID) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (activityListener != null) {
                    activityListener.selectItem(categoryAndID);
                }
            }
        });
    }

    /**
     * Holder for the values returned by native getTime; nothing here derives or checks them.
     */
    static class Time {
        float days;
        float hours;
        float minutes;
        float seconds;

        Time(float days, float hours, float minutes, float seconds) {
            this.days = days;
            this.hours = hours;
            this.minutes = minutes;
            this.seconds = seconds;
        }
    }
}

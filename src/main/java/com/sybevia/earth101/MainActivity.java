/*
 * Connects the UI to the render thread. Touches, sensors and seek bars go to AppThread, and
 * AppThread calls back through ActivityListener, often from its own thread, so those callbacks
 * switch to the UI thread before touching views. Panels open and close through immediate fragment
 * transactions, so findPanel sees the change at once. openPanel adds a BackFragment header whose
 * tag closePanel and onBackClicked depend on. Every lifecycle method returns early when onCreate
 * handed over to the download screen, which leaves appThread null.
 */
package com.sybevia.earth101;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.Locale;

/**
 * The launcher screen: the globe that AppThread draws on a SurfaceView, the toolbar and globe
 * controls over it, and the panels. A panel is a fragment kept under a tag ("modes", "maps",
 * "search", "settings", "info", "image", "facts", "help", "prefs", "tutorial"); its BackFragment
 * header, where it has one, is kept under the tag plus "back". Buttons carry their name as tag:
 * clickButton clicks the button of that name, and selectItem takes "list:item", such as
 * "modes:Sky Map" or "maps:Political".
 */
public class MainActivity extends BaseActivity implements AppThread.ActivityListener,
        ItemSelectionFragment.ItemSelectionListener, SearchFragment.SearchFragmentListener,
        BackFragment.BackFragmentListener, InfoImageFragment.InfoImageFragmentListener {

    /**
     * The panels that back, clearState and the demo close, topmost first.
     */
    private static final String[] PANELS = {"image", "prefs", "help", "facts", "info", "modes", "maps", "search", "settings"};

    /**
     * Stays null only when onCreate left for the download screen; the lifecycle methods test for
     * that.
     */
    private AppThread appThread;
    private View controls;
    private TextView fader;
    private ToolbarView toolbar;
    private VerticalSeekBar zoomBar;
    private VerticalSeekBar magnitudeBar;
    private View compass;
    /**
     * Volatile because isFaderVisible may be read from AppThread's thread, while the fade's end
     * action writes it on the UI thread.
     */
    private volatile boolean faderVisible;
    /**
     * Set through setOverlaysActive. The overlays button shows as selected only while this is true
     * and the mode's MapSymbols setting is on.
     */
    private boolean overlaysActive;
    /**
     * While true, touches and back only end the demo, and stopping the activity ends it too.
     */
    private boolean demo;
    /**
     * Reset in every onStart, so AppRater.onLaunch runs once per start, on the first scale change
     * after the earth has loaded.
     */
    private boolean launched;
    /**
     * The active object of the info window; openInfoImage() without arguments opens its photos.
     */
    private int infoObjectId;

    /**
     * Shared by both bars, which it tells apart by identity; every bar other than the zoom bar is
     * treated as the magnitude bar.
     */
    private final SeekBar.OnSeekBarChangeListener barListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // VerticalSeekBar tells a drag through isDragging, not through fromUser.
            if (!((VerticalSeekBar) bar).isDragging()) return;
            if (bar == zoomBar) {
                // Progress is in hundredths: a progress of 250 sets scale 2.5.
                appThread.setScale(progress / 100f);
            } else {
                // Stored as MinMagnitude, which onMagnitudeChanged reads back to position the bar.
                Settings.putFloat("MinMagnitude", progress / 100f);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
        }
    };

    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // The event's age in seconds, measured against elapsedRealtimeNanos. An event
            // 5,000,000 ns old gives 0.005.
            float timeOffset = (SystemClock.elapsedRealtimeNanos() - event.timestamp) / 1e9f;
            if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                appThread.gyroscopeEvent(event.values[1], event.values[0], event.values[2], timeOffset);
            } else {
                // Every non-gyroscope event comes from the rotation vector, the only other type
                // registered. It becomes a 3×3 rotation matrix plus its azimuth, pitch and roll
                // angles.
                float[] matrix = new float[9];
                SensorManager.getRotationMatrixFromVector(matrix, event.values);
                appThread.accelerometerEvent(matrix, SensorManager.getOrientation(matrix, new float[3]), timeOffset);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EarthApplication app = (EarthApplication) getApplication();
        // Checked before anything else: if the expansion file is missing, the download screen
        // takes over and appThread stays null.
        if (app.isDownloadRequired()) {
            startActivity(new Intent(this, DownloadActivity.class));
            // Finishing removes this screen, so back from the download screen does not return to
            // an empty globe.
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        controls = findViewById(R.id.mainControls);
        fader = findViewById(R.id.mainFader);
        toolbar = findViewById(R.id.mainToolbarView);
        zoomBar = findViewById(R.id.mainZoom);
        magnitudeBar = findViewById(R.id.mainMagnitude);
        compass = findViewById(R.id.mainCompass);
        zoomBar.setOnSeekBarChangeListener(barListener);
        magnitudeBar.setOnSeekBarChangeListener(barListener);

        appThread = AppThread.getInstance();
        // AppThread outlives activities: each new activity attaches itself, and only the first one
        // starts the thread with the expansion path as its resource location.
        appThread.setCurrentActivity(this);
        // A Thread can be started only once; a recreated activity finds it already running and
        // skips this.
        if (appThread.getState() == Thread.State.NEW) {
            appThread.addResourceLocation(app.getExpansionFilePath());
            appThread.start();
        }
        ScreenshotManager.getInstance().attachActivity(this);

        final SurfaceView surface = findViewById(R.id.mainSurface);
        surface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // On every change the size goes first, then the surface together with the display
                // density.
                appThread.setScreenSize(width, height);
                appThread.surfaceChanged(holder.getSurface(), getResources().getDisplayMetrics().density);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // A null surface with density 0 tells AppThread that the surface is gone.
                appThread.surfaceChanged(null, 0);
            }
        });
        setupGestures(surface);

        // Positions the magnitude bar from the stored setting when the screen starts.
        onMagnitudeChanged();
        // A recreated activity gets no start-up refresh from AppThread.
        if (appThread.isEarthReady()) onSettingsChanged();
        // Only a fresh start shows the tutorial, because after recreation the fragment manager
        // restores the fragments that were shown.
        if (savedInstanceState == null && Settings.isFirstRun()) showTutorial(R.string.main_tutorial);
    }

    private void setupGestures(final View surface) {
        final GestureDetector gestures = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent first, MotionEvent event, float distanceX, float distanceY) {
                // Two fingers pinch and turn instead.
                if (event.getPointerCount() == 1) {
                    // The drag is converted to a percentage of the surface and negated. Dragging
                    // 540 px right on a 1080 px wide surface gives distanceX -540, which becomes
                    // +50.
                    appThread.move(-100f * distanceX / surface.getWidth(), -100f * distanceY / surface.getHeight());
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                appThread.handleTap((int) event.getX(), (int) event.getY());
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                appThread.handleDoubleTap((int) event.getX(), (int) event.getY());
                return true;
            }
        });
        final ScaleGestureDetector pinch = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                appThread.scale(detector.getScaleFactor());
                return true;
            }
        });
        // The rotation centre is a percentage of the surface, like move, and is passed with the
        // detector's angle.
        final RotationGestureDetector turn = new RotationGestureDetector(detector -> appThread.rotate(
                100f * detector.getCenterX() / surface.getWidth(), 100f * detector.getCenterY() / surface.getHeight(),
                detector.getRotation()));
        surface.setOnTouchListener((view, event) -> {
            // Every event goes to all three detectors, pinch first, then turn, then taps and
            // drags; the listener consumes every event.
            pinch.onTouchEvent(event);
            turn.onTouchEvent(event);
            gestures.onTouchEvent(event);
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                // Lifting the last finger ends a drag; whether the device is a tablet is passed
                // along.
                appThread.endMove(getResources().getBoolean(R.bool.isTablet));
            }
            return true;
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (appThread == null) return;
        appThread.setRenderingEnabled(true);
        // Cleared so that the next loaded scale change after this start counts as a launch.
        launched = false;
        AppRater.getInstance().onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (appThread == null) return;
        appThread.resumeRendering();
        SensorManager sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Either sensor may be missing; absent ones are skipped without error.
        for (int type : new int[] {Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_GYROSCOPE}) {
            Sensor sensor = sensors.getDefaultSensor(type);
            if (sensor != null) sensors.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (appThread == null) return;
        // Sensors are unregistered while the activity is paused and registered again in onResume.
        appThread.pauseRendering();
        ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(sensorListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (appThread == null) return;
        // The demo does not outlive the visible screen; endDemo restores the window flag and the
        // controls.
        if (demo) endDemo();
        appThread.setRenderingEnabled(false);
        AppRater.getInstance().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (appThread != null) appThread.setCurrentActivity(null);
    }

    @Override
    String getScreenName() {
        return "Main";
    }

    @Override
    public void onBackPressed() {
        // Back first ends the demo, then closes the topmost shown panel in PANELS order, and
        // leaves the activity only when no panel is shown.
        if (demo) {
            endDemo();
            return;
        }
        for (String tag : PANELS) {
            if (closePanel(tag)) return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // In the demo a touch only ends it.
        if (demo) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) endDemo();
            return true;
        }
        // The start of any touch dismisses the tutorial hint; the touch then continues as usual.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) closePanel("tutorial");
        return super.dispatchTouchEvent(event);
    }

    /**
     * Every button of the layout; its tag names it.
     */
    public void onControlClick(View button) {
        String tag = (String) button.getTag();
        String mode = appThread.getCurrentModeID();
        switch (tag) {
            case "compass":
                appThread.compassClicked();
                break;
            case "lock":
                // Sky Map locks the horizon and other modes lock the camera. Both default to true,
                // so the first click turns the lock off.
                String key = "Sky Map".equals(mode) ? "LockHorizon" : "LockCamera";
                Settings.putBoolean(key, !Settings.getBoolean(key, true));
                break;
            case "light":
                // The default comes from AppThread, so the first click stores the opposite of that
                // default.
                Settings.putBoolean("LightingEnabled", !Settings.getBoolean("LightingEnabled", appThread.isLightingEnabledByDefault()));
                break;
            case "overlays":
                // MapSymbols is stored per mode, so overlays turned off in one mode stay on in the
                // others.
                Settings.putPrefixedBoolean("MapSymbols", mode, !Settings.getPrefixedBoolean("MapSymbols", mode, true));
                break;
            case "help":
                showHelpFragment();
                break;
            default:
                // The lists, search and quick settings: a second click closes the panel.
                if (!closePanel(tag)) openSidePanel(tag, ((TextView) button).getText().toString());
        }
    }

    private void openSidePanel(String tag, String header) {
        Fragment panel;
        if (tag.equals("search")) {
            panel = new SearchFragment();
        } else if (tag.equals("settings")) {
            panel = new QuickSettingsFragment();
        } else {
            // Any tag other than search and settings is treated as a list: "modes" gives the modes
            // list, and every other tag gives the maps list.
            boolean modes = tag.equals("modes");
            Bundle args = new Bundle();
            args.putParcelableArray("items", modes ? ItemSelectionFragment.getAvailableModes() : ItemSelectionFragment.getMaps());
            // The list opens with the current mode or map preselected.
            args.putString("selection", modes ? appThread.getCurrentModeID() : appThread.getCurrentMapID());
            args.putInt("request", modes ? 1 : 2);
            args.putInt("layout", modes ? R.layout.mode_cell : R.layout.main_map_cell);
            panel = new ItemSelectionFragment();
            panel.setArguments(args);
        }
        // The panel and the info window, each up to 360dp wide, overlap on a narrower screen.
        if (getResources().getConfiguration().screenWidthDp < 720) closePanel("info");
        openPanel(panel, tag, R.id.mainPanel, R.id.mainPanelHeader, header(header, 0));
    }

    private Fragment findPanel(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    private void showFragment(int containerId, Fragment fragment, String tag) {
        // replace drops whatever the container held. Committing now makes the change visible to
        // findPanel at once, and allowing state loss lets callbacks posted from AppThread commit
        // after onSaveInstanceState without throwing.
        getSupportFragmentManager().beginTransaction().replace(containerId, fragment, tag).commitNowAllowingStateLoss();
    }

    /**
     * Shows a panel with a BackFragment header above it; backArgs hold the header's text and side.
     */
    private void openPanel(Fragment panel, String tag, int containerId, int headerId, Bundle backArgs) {
        showFragment(containerId, panel, tag);
        // A BaseBackFragment picks its own header tag; any other panel gets its tag plus "back",
        // for example "info" becomes "infoback", which closePanel and onBackClicked expect.
        String backTag = panel instanceof BaseBackFragment ? ((BaseBackFragment) panel).getBackTag() : tag + "back";
        // The header learns its own tag so that it can hand it back through onBackClicked.
        backArgs.putString("fragmentTag", backTag);
        Fragment back = new BackFragment();
        back.setArguments(backArgs);
        showFragment(headerId, back, backTag);
    }

    private static Bundle header(String text, int side) {
        Bundle args = new Bundle();
        args.putString("headerText", text);
        args.putInt("side", side);
        return args;
    }

    /**
     * Removes the panel and its header; false if it was not shown.
     */
    private boolean closePanel(String tag) {
        Fragment panel = findPanel(tag);
        if (panel == null) return false;
        // Panel and header are removed in one transaction, so neither is left without the other.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().remove(panel);
        Fragment back = findPanel(tag + "back");
        if (back != null) transaction.remove(back);
        transaction.commitNowAllowingStateLoss();
        return true;
    }

    private void closePanels() {
        for (String tag : PANELS) closePanel(tag);
    }

    /**
     * Opens the panel through its button unless it is shown, and returns it.
     */
    private Fragment openByButton(String tag) {
        // Clicking the button of a panel that is already shown would close it, so the click
        // happens only when the panel is missing.
        if (findPanel(tag) == null) clickButton(tag);
        // Null when no button has that tag or the click did not open a panel.
        return findPanel(tag);
    }

    /**
     * A page in a panel on a tablet, in the project's FragmentActivity on a phone.
     */
    private void openPage(Fragment page, String tag, Bundle args) {
        if (getResources().getBoolean(R.bool.isTablet)) {
            page.setArguments(args);
            // Tablets show the page in the overlay container under its tag, without a BackFragment
            // header.
            showFragment(R.id.mainOverlay, page, tag);
        } else {
            // FragmentActivity rebuilds the page from fragmentClass and treats the other extras as
            // its arguments.
            startActivity(new Intent(this, FragmentActivity.class)
                    .putExtra("fragmentClass", page.getClass().getName()).putExtras(args));
        }
    }

    private void openPreferences(String pageId, boolean addons) {
        Bundle args = new Bundle();
        args.putString("pageID", pageId);
        args.putBoolean("addons", addons);
        openPage(new PreferencesFragment(), "prefs", args);
    }

    /**
     * The preference pages.
     */
    public void openPreferencesPage(String pageId) {
        openPreferences(pageId, false);
    }

    /**
     * The add-on pages, at the product whose id is given.
     */
    public void openAddonPage(String pageId) {
        openPreferences(pageId, true);
    }

    public void showHelpFragment() {
        openPage(new HelpFragment(), "help", new Bundle());
    }

    public void closePreferencesPanel() {
        closePanel("prefs");
    }

    public void closeHelpPanel() {
        closePanel("help");
    }

    public void removeStatusPanel() {
        closePanel("facts");
    }

    public void openInfoImage(int objectId, int index) {
        Bundle args = new Bundle();
        args.putInt("id", objectId);
        args.putInt("index", index);
        // Passes the screen width in pixels with the object id and the photo index.
        args.putInt("width", getResources().getDisplayMetrics().widthPixels);
        Fragment image = new InfoImageFragment();
        image.setArguments(args);
        Bundle back = header(AppUtils.formatTitle(ObjectsDB.getInstance().getObjectInfo(objectId, true).name), 0);
        // Marks the header as belonging to the photo viewer rather than to a side panel.
        back.putBoolean("imageWindow", true);
        openPanel(image, "image", R.id.mainImage, R.id.mainImageHeader, back);
        if (Settings.isFirstRun()) showTutorial(R.string.tutorial_photo);
    }

    private void showTutorial(int textId) {
        Bundle args = new Bundle();
        args.putInt("textID", textId);
        Fragment hint = new TutorialFragment();
        hint.setArguments(args);
        showFragment(R.id.mainTutorial, hint, "tutorial");
    }

    private void endDemo() {
        demo = false;
        // Undoes onDemoRequested step by step: wallpaper mode, music, the keep-screen-on flag and
        // the controls.
        appThread.setWallpaperMode(false);
        appThread.setMusicEnabled(false);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        showControls(true);
    }

    /**
     * The buttons that show the mode's states: maps, camera lock, lighting, overlays, compass, and
     * the Sky Map magnitude bar.
     */
    private void refreshButtons() {
        String mode = appThread.getCurrentModeID();
        boolean skyMap = "Sky Map".equals(mode);
        ItemSelectionFragment.ModeOption option = ItemSelectionFragment.findMode(mode);
        // The maps button appears only when the current mode is known and has a non-empty
        // category.
        controls.findViewWithTag("maps").setVisibility(option != null && !option.getCategory().isEmpty() ? View.VISIBLE : View.GONE);
        controls.findViewWithTag("lock").setSelected(Settings.getBoolean(skyMap ? "LockHorizon" : "LockCamera", true));
        View light = controls.findViewWithTag("light");
        // isLightingAllowed receives whether the mode is Plant World; the button is hidden when
        // lighting is not allowed.
        light.setVisibility(appThread.isLightingAllowed("Plant World".equals(mode)) ? View.VISIBLE : View.GONE);
        light.setSelected(Settings.getBoolean("LightingEnabled", appThread.isLightingEnabledByDefault()));
        controls.findViewWithTag("overlays").setSelected(overlaysActive && Settings.getPrefixedBoolean("MapSymbols", mode, true));
        compass.setVisibility(appThread.isCompassEnabled() ? View.VISIBLE : View.GONE);
        magnitudeBar.setVisibility(skyMap ? View.VISIBLE : View.GONE);
    }

    private void fadeControls(boolean show, boolean animate) {
        // An animated view is drawn while it fades out, although it is already invisible.
        controls.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        if (animate) {
            // Fades from 0 to 1 when showing and from 1 to 0 when hiding, over 300 ms.
            AlphaAnimation fade = new AlphaAnimation(show ? 0f : 1f, show ? 1f : 0f);
            fade.setDuration(300);
            controls.startAnimation(fade);
        }
    }

    // AppThread.ActivityListener

    @Override
    public void clearSearch() {
        ((SearchFragment) openByButton("search")).clearSearchQuery();
    }

    @Override
    public void appendSearchChar(char ch) {
        SearchFragment search = (SearchFragment) openByButton("search");
        // Opens the search panel if needed, then appends one character: "Par" plus 'i' gives
        // "Pari".
        search.setSearchQuery(search.getSearchQuery() + ch);
    }

    @Override
    public void clearState() {
        // Called on the render thread.
        runOnUiThread(this::closePanels);
    }

    @Override
    public void showFader(String modeID) {
        // Looks up a string resource named "mode_" plus the id without spaces, so "Sky Map" looks
        // for mode_SkyMap. A result of 0 means no such resource, and the raw id is shown instead.
        int title = getResources().getIdentifier("mode_" + modeID.replace(" ", ""), "string", getPackageName());
        fader.setText(title != 0 ? getString(title) : modeID);
        // Cancelling the running fade means its end action does not run, so it cannot hide the new
        // title.
        fader.animate().cancel();
        fader.setAlpha(1f);
        fader.setVisibility(View.VISIBLE);
        faderVisible = true;
        // The title stays fully visible for 1 s, then fades over 0.5 s, and only then counts as
        // hidden.
        fader.animate().alpha(0f).setStartDelay(1000).setDuration(500).withEndAction(() -> {
            fader.setVisibility(View.GONE);
            faderVisible = false;
        });
    }

    @Override
    public void clickButton(String button) {
        // Button tags are lowercase, so "Modes" finds "modes"; Locale.US keeps the case mapping
        // independent of the device language.
        View view = controls.findViewWithTag(button.toLowerCase(Locale.US));
        if (view != null) view.performClick();
    }

    @Override
    public void selectPreview(int index) {
        // The shown list, else the modes.
        Fragment list = findPanel("maps");
        // When no maps list is shown, the modes list is used, and it is opened if needed.
        if (list == null) list = openByButton("modes");
        Parcelable[] items = list.getArguments().getParcelableArray("items");
        // An index outside the list is ignored.
        if (index >= 0 && index < items.length) {
            ((ItemSelectionFragment) list).selectItemByName(((ItemSelectionFragment.MapOption) items[index]).getName(), true);
        }
    }

    @Override
    public void selectItem(String categoryAndID) {
        int split = categoryAndID.indexOf(':');
        // Without a colon, or with the colon first as in ":Political", nothing happens.
        if (split <= 0) return;
        // The category is lowercased into a button tag, so "Maps:Political" opens the maps list
        // and selects "Political".
        Fragment list = openByButton(categoryAndID.substring(0, split).toLowerCase(Locale.US));
        if (list instanceof ItemSelectionFragment) {
            ((ItemSelectionFragment) list).selectItemByName(categoryAndID.substring(split + 1), true);
        }
    }

    @Override
    public void selectSearchResult(int index) {
        Fragment search = findPanel("search");
        // Does nothing while the search panel is closed.
        if (search != null) ((SearchFragment) search).selectItem(index);
    }

    @Override
    public boolean isFaderVisible() {
        return faderVisible;
    }

    @Override
    public void openInfoImage() {
        // Works only while the info window is shown, and opens its object at the first photo.
        if (findPanel("info") != null) openInfoImage(infoObjectId, 0);
    }

    @Override
    public void showInfo(final SelectedObjectInfo[] selectedObjects, final int activeIx, final boolean editAsHint) {
        // Called on the render thread.
        runOnUiThread(() -> {
            // An empty selection closes the info window.
            if (selectedObjects.length == 0) {
                closePanel("info");
                return;
            }
            infoObjectId = selectedObjects[activeIx].id;
            Fragment shown = findPanel("info");
            // A shown window is updated in place, so rotateEarth applies only when a new window is
            // created.
            if (shown != null) {
                ((InfoWindowFragment) shown).setObjects(selectedObjects);
                ((InfoWindowFragment) shown).selectObject(infoObjectId);
                return;
            }
            Bundle args = new Bundle();
            args.putParcelableArray("objects", selectedObjects);
            args.putInt("currentObject", infoObjectId);
            // When AppThread marks the selection as a hint, the new window is told not to rotate
            // the earth.
            args.putBoolean("rotateEarth", !editAsHint);
            Fragment info = new InfoWindowFragment();
            info.setArguments(args);
            openPanel(info, "info", R.id.mainInfo, R.id.mainInfoHeader, header(null, 2));
        });
    }

    @Override
    public void hideInfo() {
        closePanel("info");
    }

    @Override
    public void onCameraLockChanged() {
        // runOnUiThread runs at once when already on the UI thread and otherwise posts the
        // refresh.
        runOnUiThread(this::refreshButtons);
    }

    @Override
    public void onMapLoaded() {
        // Called on the render thread.
        runOnUiThread(this::refreshButtons);
    }

    @Override
    public void onMapChanged() {
        runOnUiThread(this::refreshButtons);
    }

    @Override
    public void onOverlaysChanged() {
        runOnUiThread(this::refreshButtons);
    }

    @Override
    public void onLightingChanged() {
        runOnUiThread(this::refreshButtons);
    }

    @Override
    public void onSettingsChanged() {
        // Runs on the caller's thread; onCreate calls it directly once the earth is ready.
        refreshButtons();
        updateToolbar();
    }

    @Override
    public void onScaleChanged(float scale) {
        // Scale is turned into hundredths and truncated: 1.239 gives 123.
        int progress = (int) (scale * 100);
        // Skipped while the user drags, or when the bar already matches. A programmatic
        // setProgress is not a drag, so barListener ignores it and sends no scale back.
        if (!zoomBar.isDragging() && zoomBar.getProgress() != progress) zoomBar.setProgress(progress);
        // The compass arrow follows every scale change.
        compass.setRotation(appThread.getCompassArrowAngle());
        // The first scale change after the earth has loaded counts as this start's launch.
        if (!launched && appThread.isEarthLoaded()) {
            launched = true;
            AppRater.getInstance().onLaunch(this);
        }
    }

    @Override
    public void onMagnitudeChanged() {
        runOnUiThread(() -> {
            // Stored magnitude 2.5 sets progress 250; a bar being dragged is left alone.
            if (!magnitudeBar.isDragging()) magnitudeBar.setProgress((int) (Settings.getFloat("MinMagnitude", 0f) * 100));
        });
    }

    @Override
    public boolean areControlsVisible() {
        // INVISIBLE counts as hidden, and so does GONE.
        return controls.getVisibility() == View.VISIBLE;
    }

    @Override
    public void showControls(boolean animate) {
        fadeControls(true, animate);
    }

    @Override
    public void hideControls(boolean animate) {
        fadeControls(false, animate);
    }

    @Override
    public void setOverlaysActive(boolean overlaysActive) {
        // Called on the render thread while a mode changes.
        runOnUiThread(() -> {
            this.overlaysActive = overlaysActive;
            refreshButtons();
        });
    }

    @Override
    public void updateToolbar() {
        // Opacity defaults to 0.5 when the setting has never been stored.
        toolbar.setToolbarAlpha(Settings.getFloat("ToolbarOpacity", 0.5f));
    }

    @Override
    public void setObjectVisibility(boolean objectVisibility) {
        // The info window's bottom view (show on map) is wanted while the object is out of view.
        Fragment info = findPanel("info");
        // Does nothing while the info window is closed.
        if (info != null) ((InfoWindowFragment) info).animateBottomView(objectVisibility);
    }

    // ItemSelectionFragment.ItemSelectionListener: request 1 is the modes list, 2 the maps list.

    @Override
    public void onItemSelected(ItemSelectionFragment.MapOption item, int requestCode) {
        boolean mode = requestCode == 1;
        // The list closes before anything else, whatever the item turns out to be.
        closePanel(mode ? "modes" : "maps");
        if (!item.isAvailable()) {
            // An unavailable item opens the add-on page for its module instead of switching.
            openAddonPage(item.getModuleName());
        } else if (mode) {
            // The fader shows only when setMode returns true.
            if (appThread.setMode(item.getName(), "")) showFader(item.getName());
        } else {
            appThread.setMap(item.getName());
        }
    }

    @Override
    public void onItemInfoRequested() {
        // The facts panel goes to the status container under the tag "facts", which
        // removeStatusPanel closes.
        showFragment(R.id.mainStatus, new FactsFragment(), "facts");
    }

    @Override
    public void onDemoRequested() {
        // The demo starts with every panel closed and the controls fading out.
        closePanels();
        demo = true;
        hideControls(true);
        appThread.setWallpaperMode(true);
        appThread.setMusicEnabled(true);
        // The demo page's display switch.
        if (Settings.getBoolean("SleepMode", true)) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // SearchFragment.SearchFragmentListener: 0 is the current location, which SearchFragment has
    // already applied.

    @Override
    public void onObjectSelected(int objectId) {
        closePanel("search");
        // An id of 0 closes the panel without moving the globe.
        if (objectId != 0) appThread.moveToObject(objectId, false, false);
    }

    // BackFragment.BackFragmentListener

    @Override
    public void onBackClicked(String backTag) {
        // Strips the trailing "back": "infoback" closes "info". Any tag has its last four
        // characters removed.
        closePanel(backTag.substring(0, backTag.length() - "back".length()));
    }

    // InfoImageFragment.InfoImageFragmentListener

    @Override
    public void setInfoText(String text) {
        // "imageback" is the header that openPanel created for the photo viewer; without it the
        // text is dropped.
        Fragment back = findPanel("imageback");
        if (back != null) ((BackFragment) back).setHeaderText(text);
    }

    @Override
    public void onMultiObjectModeChanged(boolean enabled) {
        // Show on map: the viewer gives way to the globe and the info window of that object.
        if (enabled) closePanel("image");
    }
}

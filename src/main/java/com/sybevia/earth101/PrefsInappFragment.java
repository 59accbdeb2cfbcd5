/*
 * Screen for one in-app product, chosen by the "id" argument, showing its price, size and
 * description, a looping preview pager, and panels for buying, downloading, installed, update and
 * offline states. onCreateView binds the views, creates the click listeners, registers with
 * BillingManager and renders the product once. After that, BillingManager drives updates through
 * onProductStateChanged and onDownloadProgressChanged, which ignore other products. Buttons call
 * BillingManager and disable or hide themselves until updateProductState restores them. updateEta
 * turns download progress into a smoothed speed and time estimate, and a main-thread Handler
 * advances the pager every five seconds until the user touches it.
 */
package com.sybevia.earth101;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.HashMap;
import java.util.Locale;

public class PrefsInappFragment extends Fragment implements BillingManager.ProductListener {

    /**
     * The full product id; it filters the BillingManager callbacks and is the key for every
     * BillingManager call made here.
     */
    private String productId;
    /**
     * Tablet layouts also put the description into the installed and update panels and toggle the
     * update text.
     */
    private boolean isTablet;
    private ViewPager pager;
    private ConstraintLayout purchaseLayout;
    private ConstraintLayout downloadLayout;
    private ConstraintLayout installedLayout;
    private ConstraintLayout updateLayout;
    private ConstraintLayout noInternetLayout;
    private Button purchaseButton;
    private ProgressBar purchaseProgress;
    private TextView descriptionText;
    private TextView downloadText;
    private ProgressBar downloadProgress;
    private Button downloadButton;
    private TextView installedText;
    private TextView updateText;
    private Button updateButton;
    private View updateWarning;
    private TextView updateVersionText;
    private TextView updateSizeText;
    private TextView titleText;
    private TextView priceText;
    private TextView sizeText;
    /**
     * Kept as fields because updateProductState assigns one or the other to downloadButton,
     * depending on whether the download is running.
     */
    private View.OnClickListener pauseClickListener;
    private View.OnClickListener resumeClickListener;

    // Preview animation support
    private static final int PAGER_SWITCH_DELAY = 5000;
    private boolean autoScroll = true;
    /**
     * Created fresh by startAutoScroll and set to null by stopAutoScroll; the runnable it posts
     * reposts itself.
     */
    private Handler handler;

    // Download progress tracking
    private long lastSampleTimeMillis;
    /**
     * Together with lastSampleTimeMillis, which is 0 while no baseline exists, these hold
     * updateEta's state: the baseline time, the exponentially smoothed speed in bytes per second
     * and the byte count at the last sample.
     */
    private long startTimeMillis;
    private float smoothedSpeed;
    private int lastBytes;

    /**
     * Uses decimal megabytes, e.g. 2,500,000 bytes becomes 2.5 for the size format string;
     * Locale.US keeps a dot as the decimal separator.
     */
    private String formatSize(int bytes) {
        Resources resources = getResources();
        float megabytes = bytes / 1000000f;
        return String.format(Locale.US, resources.getString(R.string.prefs_inapp_download_size_format),
                megabytes);
    }

    /**
     * Shows only two units: hours and minutes when there is at least one hour, otherwise minutes
     * and seconds. E.g. 3725 s splits into 1 h, 2 min and 5 s and gives the singular hour text
     * plus the 2-minute text; 100 s gives the singular minute text plus the 40-second text. A
     * count of zero uses the plural format.
     */
    private String formatDuration(int seconds) {
        Resources resources = getResources();

        // Split into hours, minutes and seconds
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int remainingSeconds = seconds % 60;

        // Pick the singular or plural form of each part
        String hoursString = null;
        String minutesString;
        String secondsString;

        if (hours == 1) {
            hoursString = resources.getString(R.string.prefs_inapp_hour);
        } else if (hours > 1) {
            hoursString = String.format(resources.getString(R.string.prefs_inapp_hours), hours);
        }

        if (minutes == 1) {
            minutesString = resources.getString(R.string.prefs_inapp_minute);
        } else {
            minutesString = String.format(resources.getString(R.string.prefs_inapp_minutes), minutes);
        }

        if (remainingSeconds == 1) {
            secondsString = resources.getString(R.string.prefs_inapp_second);
        } else {
            secondsString = String.format(resources.getString(R.string.prefs_inapp_seconds), remainingSeconds);
        }

        // Show hours and minutes, or minutes and seconds
        return hoursString != null ? String.format("%s %s", hoursString, minutesString) :
                String.format("%s %s", minutesString, secondsString);
    }


    /**
     * The description is the string resource named "inapp_" plus the id's last dot-separated
     * segment, e.g. com.sybevia.earth101.sky_map gives inapp_sky_map. If no such resource exists,
     * getIdentifier returns 0 and getString throws. A null productId also throws. The catch
     * absorbs both and leaves the description empty.
     */
    private void updateProductText(BillingManager.Product product) {
        String description = "";

        try {
            Resources resources = getResources();
            String productKey = "inapp_" + productId.substring(productId.lastIndexOf(".") + 1, productId.length());
            if (getContext() != null) {
                description = resources.getString(
                        resources.getIdentifier(productKey, "string", getContext().getPackageName()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        priceText.setText(product.getPrice());
        sizeText.setText(formatSize(product.getSize()));
        descriptionText.setText(description);

        if (isTablet) {
            installedText.setText(description);
            updateText.setText(description);
        }

        // Set update description and various sizes
        if (product.hasUpdate()) {
            Locale lang = Locale.US;
            String versionLine = String.format(lang,
                    getResources().getString(R.string.prefs_inapp_update_version),
                    product.getUpdateVersion());
            SpannableString versionSpan = new SpannableString(versionLine);
            // Bolds the label text up to the first colon of the formatted line; the size line
            // below does the same.
            versionSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, versionLine.indexOf(':'), 0);
            String sizeLine = String.format(lang,
                    getResources().getString(R.string.prefs_inapp_update_size),
                    formatSize(product.getSize()));
            SpannableString sizeSpan = new SpannableString(sizeLine);
            sizeSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, sizeLine.indexOf(':'), 0);
            updateVersionText.setText(versionSpan);
            updateSizeText.setText(sizeSpan);
        }

        // Only layouts that include a title view get the product description placed into the title
        // format.
        if (titleText != null) {
            String title =
                    getResources().getString(R.string.prefs_inapp);
            title = String.format(Locale.getDefault(), title, product.getDescription());
            titleText.setText(title);
        }
    }

    /**
     * The first call after a reset only records a baseline. Later calls do nothing until at least
     * a second has passed, then fold the new speed into an average weighted 0.9 old and 0.1 new.
     * E.g. 2,000,000 bytes over 2000 ms is 1,000,000 B/s; starting from 0 the average becomes
     * 100,000 B/s, so 10,000,000 bytes left gives an eta of 100 s, shown through formatDuration.
     * An eta of 60 s or less shows the less-than-a-minute text.
     */
    private void updateEta(int downloadedBytes, int bytesToDownload) {
        long currentTimeMillis = System.currentTimeMillis();
        long timeDelta = currentTimeMillis - lastSampleTimeMillis;
        if (lastSampleTimeMillis == 0) {
            startTimeMillis = currentTimeMillis;
            lastSampleTimeMillis = currentTimeMillis;
            lastBytes = downloadedBytes;
            smoothedSpeed = 0;
        } else if (timeDelta >= 1000) {
            int d = downloadedBytes - lastBytes;
            // d can be negative if the download restarted during this period.
            d = Math.max(0, d);
            float currentSpeed = 1000f * d / timeDelta; // bytes per second
            smoothedSpeed = 0.9f * smoothedSpeed + 0.1f * currentSpeed;
            // While smoothedSpeed is still 0 this estimate is not displayed, because the status
            // below falls back to the calculating text.
            int eta = Math.round(Math.max(0, bytesToDownload - downloadedBytes) / smoothedSpeed);

            String timeStr = eta > 60 ?
                    formatDuration(eta) :
                    getResources().getString(R.string.prefs_inapp_less_than_a_minute);
            String downloadedBytesStr = formatSize(downloadedBytes);
            String bytesToDownloadStr = formatSize(bytesToDownload);
            // For the first 5 seconds after the baseline, and while no bytes have arrived, only
            // "calculating" is shown.
            String status =
                    currentTimeMillis - startTimeMillis > 5000 && smoothedSpeed > 0 ?
                            String.format(Locale.US, getResources().getString(R.string.prefs_inapp_download_status_format),
                                    downloadedBytesStr, bytesToDownloadStr, timeStr) :
                            getResources().getString(R.string.prefs_inapp_calculating);
            downloadText.setText(status);
            // The sample point moves only when a status was computed, so calls less than a second
            // apart add up into the next window.
            lastSampleTimeMillis = currentTimeMillis;
            lastBytes = downloadedBytes;
        }
    }

    /**
     * Shows at most one of the purchase, download, installed and offline panels, matching the
     * status. The update panel is shown for UPDATE_AVAILABLE, UPDATE_REQUIRED and INCOMPATIBLE,
     * and the warning only for INCOMPATIBLE.
     */
    private void updateProductState(BillingManager.Product product) {
        BillingManager.ProductStatus status = product.getStatus();
        Log.d("PrefsInappFragment", "updateProductInfo(" + productId + "): " + status);
        if (status == BillingManager.ProductStatus.NO_INTERNET) {
            // A reconnect attempt is triggered every time an offline status is rendered.
            BillingManager.getInstance().retryConnection();
        }
        purchaseLayout.setVisibility(status == BillingManager.ProductStatus.NOT_PURCHASED ? View.VISIBLE : View.GONE);
        downloadLayout.setVisibility(status == BillingManager.ProductStatus.DOWNLOADING ? View.VISIBLE : View.GONE);
        installedLayout.setVisibility(status == BillingManager.ProductStatus.INSTALLED ? View.VISIBLE : View.GONE);
        noInternetLayout.setVisibility(status == BillingManager.ProductStatus.NO_INTERNET ? View.VISIBLE : View.GONE);

        boolean hasUpdate = status == BillingManager.ProductStatus.UPDATE_AVAILABLE ||
                status == BillingManager.ProductStatus.UPDATE_REQUIRED;
        boolean isIncompatible = status == BillingManager.ProductStatus.INCOMPATIBLE;
        updateLayout.setVisibility(hasUpdate || isIncompatible ? View.VISIBLE : View.GONE);
        updateButton.setVisibility(hasUpdate || isIncompatible ? View.VISIBLE : View.GONE);
        updateWarning.setVisibility(isIncompatible ? View.VISIBLE : View.GONE);
        updateVersionText.setVisibility(hasUpdate || isIncompatible ? View.VISIBLE : View.INVISIBLE);
        updateSizeText.setVisibility(hasUpdate || isIncompatible ? View.VISIBLE : View.INVISIBLE);
        if (isTablet) {
            updateText.setVisibility(hasUpdate ? View.VISIBLE : View.GONE);
        }

        // Undoes the purchase click, which hid the button and showed the spinner, so buying is
        // possible again after any state update.
        purchaseButton.setVisibility(View.VISIBLE);
        purchaseProgress.setVisibility(View.GONE);
        // Forces updateEta to take a new baseline at the next progress callback, so a speed
        // measured before the state change is not reused.
        lastSampleTimeMillis = 0;

        if (status == BillingManager.ProductStatus.DOWNLOADING) {
            boolean isDownloading = product.getDownloadStatus() == BillingManager.DownloadStatus.DOWNLOADING;
            downloadButton.setEnabled(true);
            // A running download gets the pause action and a paused one the resume action; both
            // handlers disable the button until this method runs again.
            downloadButton.setOnClickListener(isDownloading ? pauseClickListener : resumeClickListener);
            downloadButton.setText(isDownloading ? R.string.prefs_inapp_pause : R.string.prefs_inapp_resume);
            if (!isDownloading) {
                downloadText.setText(R.string.prefs_inapp_paused);
            }
        }
        updateButton.setEnabled(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_prefs_inapp, container, false);

        // Get screen and product parameters
        isTablet = getResources().getBoolean(R.bool.isTablet);
        Bundle arguments = getArguments();
        if (arguments != null) {
            productId = arguments.getString("id");
        }
        // Registered here and removed in onDestroyView, so callbacks are received from view
        // creation until onDestroyView.
        BillingManager.getInstance().addListener(this);

        // bindViews must come before setupClickListeners, and both before updateProductState,
        // which reads the views and the pause and resume listeners.
        bindViews(rootView);
        setupClickListeners();

        // Find the product and update the text and state
        BillingStore.SkuProduct product = BillingManager.getInstance().getProduct(productId);
        // If BillingManager does not know the id, the pager is not set up and the views keep their
        // layout defaults.
        if (product != null) {
            setupPager();
            updateProductText(product);
            updateProductState(product);
        } else {
            Log.d("PrefsInappFragment", "onCreateView: can't get product with id " + productId);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        BillingManager.getInstance().removeListener(this);
        // Cancels the pending pager step so the handler does not move the pager after its view is
        // gone.
        stopAutoScroll();
        pager.clearOnPageChangeListeners();
        super.onDestroyView();
    }

    @Override
    public void onProductStateChanged(BillingManager.Product product) {
        if (product == null) {
            Log.d("PrefsInappFragment", "onProductStateChanged called with null product.");
        } else if (product.getId().equals(productId)) {
            Log.d("PrefsInappFragment", "onProductStateChanged(" + productId + ") => " + product.getStatus());
            updateProductText(product);
            updateProductState(product);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Start automatic pager scrolling
        startAutoScroll();
    }

    @Override
    public void onDownloadProgressChanged(BillingManager.Product product, int progress, int bytesDownloaded, int bytesToDownload) {
        if (product == null) {
            Log.d("PrefsInappFragment", "onDownloadProgressChanged called with null product.");
        } else if (product.getId().equals(productId)) {
            // The progress bar updates on every callback, while updateEta rewrites the status text
            // at most once per second.
            updateEta(bytesDownloaded, bytesToDownload);
            downloadProgress.setProgress(progress);
        }
    }

    /**
     * Starts on page 1. Whenever scrolling settles on the first or last page, the pager jumps
     * without animation to the page next to the other end, so swipes and auto-scroll keep cycling.
     * E.g. with 5 pages, settling on 0 jumps to 3 and settling on 4 jumps to 1.
     */
    void setupPager() {
        PreviewPagerAdapter adapter = new PreviewPagerAdapter(getChildFragmentManager(), productId);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    int currentItem = pager.getCurrentItem();
                    PagerAdapter adapter = pager.getAdapter();
                    if (adapter != null) {
                        int count = adapter.getCount();
                        // Wrap around at the first and last page
                        if (currentItem == 0) {
                            pager.setCurrentItem(count - 2, false);
                        } else if (currentItem == count - 1) {
                            pager.setCurrentItem(1, false);
                        }
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
            }
        });
        // Any touch stops auto-scroll, and it is not restarted by this code; returning false still
        // lets the pager handle the swipe.
        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                stopAutoScroll();
                return false;
            }
        });
        pager.setCurrentItem(1);
    }

    void bindViews(View view) {
        titleText = view.findViewById(R.id.prefsTitle);
        pager = view.findViewById(R.id.prefsInappPager);
        priceText = view.findViewById(R.id.prefsInappPrice);
        sizeText = view.findViewById(R.id.prefsInappSize);
        descriptionText = view.findViewById(R.id.prefsInappDescription);
        purchaseLayout = view.findViewById(R.id.prefsInappPurchase);
        downloadLayout = view.findViewById(R.id.prefsInappDownload);
        installedLayout = view.findViewById(R.id.prefsInappInstalled);
        updateLayout = view.findViewById(R.id.prefsInappUpdate);
        noInternetLayout = view.findViewById(R.id.prefsInappNoInternet);
        purchaseButton = view.findViewById(R.id.prefsInappPurchaseButton);
        purchaseProgress = view.findViewById(R.id.prefsInappPurchaseProgressBar);
        purchaseProgress.setVisibility(View.GONE);
        downloadText = view.findViewById(R.id.prefsInappDownloadText);
        downloadProgress = view.findViewById(R.id.prefsInappDownloadProgressBar);
        downloadButton = view.findViewById(R.id.prefsInappDownloadButton);
        installedText = view.findViewById(R.id.prefsInappInstalledText);
        updateText = view.findViewById(R.id.prefsInappUpdateText);
        updateButton = view.findViewById(R.id.prefsInappUpdateButton);
        updateWarning = view.findViewById(R.id.prefsInappUpdateWarning);
        updateVersionText = view.findViewById(R.id.prefsInappUpdateVersion);
        updateSizeText = view.findViewById(R.id.prefsInappUpdateSize);
    }

    /**
     * Each action disables or hides its button before calling BillingManager, so it cannot be
     * tapped again until updateProductState restores it.
     */
    void setupClickListeners() {
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                purchaseButton.setVisibility(View.INVISIBLE);
                purchaseProgress.setVisibility(View.VISIBLE);
                BillingManager.getInstance().purchase(productId);
            }
        });

        pauseClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downloadButton.setEnabled(false);
                BillingManager.getInstance().pauseDownload(productId);
            }
        };

        resumeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downloadButton.setEnabled(false);
                BillingManager.getInstance().startDownload(productId);
            }
        };

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateButton.setEnabled(false);
                // An update reuses startDownload, the same call that resumes a paused download.
                BillingManager.getInstance().startDownload(productId);
            }
        });
    }

    /**
     * The runnable moves one page forward every PAGER_SWITCH_DELAY ms and reposts itself, and
     * setupPager's wrap-around turns the ends into a loop. Stopping first keeps a single chain of
     * posts running.
     */
    void startAutoScroll() {
        stopAutoScroll(); // Cancel previously running handler, if any
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (autoScroll) {
                    if (pager != null) {
                        int newPage = pager.getCurrentItem() + 1;
                        pager.setCurrentItem(newPage);
                    }
                    handler.postDelayed(this, PAGER_SWITCH_DELAY);
                }
            }
        }, PAGER_SWITCH_DELAY);
    }

    /**
     * Removing all of the handler's pending posts breaks the self-reposting chain; clearing the
     * field makes the next start create a new handler.
     */
    void stopAutoScroll() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }


    /**
     * Pager adapter whose images are loaded under the name mapped in previewImages for the four
     * listed product ids, or under the product id itself for any other product.
     */
    static final class PreviewPagerAdapter extends ImagePagerAdapter {
        private final String productId;

        PreviewPagerAdapter(FragmentManager fm, String productId) {
            super(fm, true);
            this.productId = productId;
            // previewImages is already filled here because instance field initializers run right
            // after super(fm, true), before the rest of the constructor body.
            String imageName = previewImages.get(productId);
            loadImages(imageName != null ? imageName : productId);
        }

        // Provide custom preview images for some products
        private final HashMap<String, String> previewImages = new HashMap<String, String>() {{
            put("com.sybevia.earth101.animal_world", "animals_preview");
            put("com.sybevia.earth101.plant_world", "plants_preview");
            put("com.sybevia.earth101.sky_map", "skymap_preview");
            put("com.sybevia.earth101.human_world", "humans_preview");
        }};
    }
}

/*
 * Shows a tabbed info window for a set of selected objects: HTML text in a WebView built from an
 * asset template, plus one side panel chosen by object type (star drawing, constellation image,
 * continent photo, flag and coat pair, or a paged photo gallery with dots). selectObject drives
 * everything: it resets the routing flags, hides every panel, picks one panel and tells AppThread
 * which object is selected. Images that arrive later come through onImageLoaded, which uses the
 * same flags to decide which panel gets them. Views are bound in onCreateView, and the
 * PicturesProvider listener is registered there and removed in onDestroy. Two spacer animations
 * and a constraint transition slide the pictures area and the bottom view in and out.
 */
package com.sybevia.earth101;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

import androidx.transition.AutoTransition;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

public class InfoWindowFragment extends BaseBackFragment implements
        TabsView.OnTabSelectedListener,
        PicturesProvider.OnImageLoadedListener {
    private TabsView tabsView;
    private WebView infoWebView;
    private ViewPager picturesPager;
    private DotsView dotsView;
    private ConstraintLayout flagsView;
    private View flagsViewInternal;
    private ImageView flagImage;
    private ImageView coatImage;
    private ImageView continentImage;
    private View flagsSpace;
    private ConstraintLayout constContainer;
    private ConstraintLayout starContainer;
    private ImageView constImage;
    private PictureAdapter pictureAdapter;
    /**
     * Object of the current tab, set only by selectObject; onImageLoaded and onSaveInstanceState
     * read its id, so they expect a selection to exist.
     */
    private SelectedObjectInfo selectedObject;
    /**
     * Tab list, filled from arguments or saved state in onCreateView or by setObjects;
     * selectObject looks ids up here.
     */
    private SelectedObjectInfo[] objects;
    private ProgressBar flagsProgress;
    private ProgressBar constProgress;
    private StarView starView;
    private TextView starTextView;
    private SurfaceView earthSurface;
    private ConstraintLayout background;
    /**
     * Read from the arguments and passed to AppThread.movePointerTo on each selection.
     */
    private boolean rotateEarth = false;
    private View bottomView;
    /**
     * True while the flag/continent panel is the active one; makes onImageLoaded fill
     * continentImages instead of the gallery.
     */
    private boolean showingImages;
    private boolean hasPictures;
    /**
     * Set true by showPictures and false by hidePictures; saved so the expanded spacer can be
     * restored after recreation.
     */
    private boolean picturesHidden;
    /**
     * One slot per flag/coat or continent result; slots are replaced by onImageLoaded until every
     * one reports isLoaded.
     */
    private PicturesProvider.ImageResult[] continentImages;
    private boolean isContinent;
    private boolean isConstellation;
    /**
     * True when the provider returned more than one result, meaning a coat image accompanies the
     * flag.
     */
    private boolean hasMultipleImages;

    /**
     * Builds one ImageFragment per result. Returning POSITION_NONE from getItemPosition makes the
     * pager drop and rebuild every page on notifyDataSetChanged, so an updated result replaces its
     * old page.
     */
    static class PictureAdapter extends FragmentStatePagerAdapter {
        private PicturesProvider.ImageResult[] images;
        private int objectId;

        PictureAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return images == null ? 0 : images.length;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            return POSITION_NONE;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            Bundle args = new Bundle();
            args.putInt("id", objectId);
            args.putInt("index", position);
            args.putParcelable("imageInfo", images[position]);
            // A page whose image is still downloading gets handleClicks false.
            boolean handleClicks = !images[position].isDownloading();
            args.putBoolean("handleClicks", handleClicks);

            Fragment fragment = new ImageFragment();
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Stores a freshly loaded result in the slot named by its index and rebuilds the pages.
         */
        void updateImage(PicturesProvider.ImageResult image) {
            // Results whose index lies beyond the current array are dropped.
            if (image.getIndex() >= images.length) return;
            images[image.getIndex()] = image;
            notifyDataSetChanged();
        }

        void setImages(PicturesProvider.ImageResult[] images) {
            this.images = images;
        }

        void setObjectId(int objectId) {
            this.objectId = objectId;
        }
    }

    /**
     * Sizes the image views against a 330 dp reference width: the first image is scaled to 145 dp
     * times (actual width / reference). For example, at density 1 with a 660 px wide panel the
     * scale is 2, so a 200x100 flag gets wnd = 145/200*2 = 1.45 and a 290x145 view, plus 4 px
     * border each way, giving 294x149.
     */
    private void showFlags(PicturesProvider.ImageResult[] images, int ww) {
        final int flagVBorderPx = AppUtils.dpToPx(1);
        final int flagsWidthPx = AppUtils.dpToPx(145);
        final int referenceWidthPx = AppUtils.dpToPx(330);
        // A width of 0 means use the panel's current width; if the panel is not laid out yet
        // either, the reference width is used, giving a scale of 1.
        int viewWidth = ww == 0? flagsView.getWidth(): ww;
        int viewCalcWidth = viewWidth == 0? referenceWidthPx: viewWidth;
        float wScale = (float)viewCalcWidth / referenceWidthPx;
        PicturesProvider.ImageResult imageResult = images[0];
        PicturesProvider.ImageResult.ImageSize fSize = imageResult.getSize();
        // The factor comes from the first image only, so the coat is scaled by the same factor as
        // the flag.
        float wnd = (float)(flagsWidthPx) / fSize.width * wScale;
        int viewW, viewH;
        if (isContinent) {
            imageResult.loadInto(this, continentImage);
            viewW = (int)(fSize.width * wnd);
            viewH = (int)(fSize.height * wnd);
            continentImage.getLayoutParams().width = viewW;
            continentImage.getLayoutParams().height = viewH;
            continentImage.requestLayout();
        } else {
            imageResult.loadInto(this, flagImage);
            // Adds four 1 dp border widths to each side length of the flag view; the continent and
            // coat views get no border.
            viewW = (int)(fSize.width * wnd + 4 * flagVBorderPx);
            viewH = (int)(fSize.height * wnd + 4 * flagVBorderPx);
            flagImage.getLayoutParams().width = viewW;
            flagImage.getLayoutParams().height = viewH;
            flagImage.requestLayout();
            if (hasMultipleImages && images.length > 1) {
                imageResult = images[1];
                fSize = imageResult.getSize();
                viewW = (int)(fSize.width * wnd);
                viewH = (int)(fSize.height * wnd);
                imageResult.loadInto(this, coatImage);
                coatImage.getLayoutParams().width = viewW;
                coatImage.getLayoutParams().height = viewH;
                coatImage.requestLayout();
            }
        }
        int visF = isContinent? View.GONE: View.VISIBLE;
        int visC = isContinent? View.VISIBLE: View.GONE;
        flagImage.setVisibility(visF);
        // The coat and the space beside it show only for a non-continent object with more than one
        // result.
        coatImage.setVisibility(hasMultipleImages ? visF : View.GONE);
        flagsSpace.setVisibility(coatImage.getVisibility());
        continentImage.setVisibility(visC);
        flagsViewInternal.setVisibility(View.VISIBLE);
        flagsProgress.setVisibility(View.GONE);
    }

    /**
     * Applying endSet inside beginDelayedTransition grows bottomViewSpace to the bottom view's
     * height over 300 ms; the bottom view is made invisible only after the same 300 ms, so it
     * stays shown while the space grows.
     */
    private void hideBottomView() {
        if (bottomView == null) return;

        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(background);
        constraintSet.constrainHeight(R.id.bottomViewSpace, 0);
        ConstraintSet endSet = new ConstraintSet();
        endSet.clone(background);
        endSet.constrainHeight(R.id.bottomViewSpace, bottomView.getHeight());
        Transition transition = new AutoTransition();
        transition.setDuration(300);
        TransitionManager.beginDelayedTransition(background, transition);
        endSet.applyTo(background);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                bottomView.setVisibility(View.INVISIBLE);
            }
        }, 300);
    }

    private void hideAllPanels() {
        picturesPager.setVisibility(View.GONE);
        dotsView.setVisibility(View.GONE);
        flagsView.setVisibility(View.GONE);
        constContainer.setVisibility(View.GONE);
        starContainer.setVisibility(View.GONE);
    }

    /**
     * Returns false without touching anything unless the object has the constellation type.
     * Otherwise it shows the constellation panel and sets isConstellation so a later onImageLoaded
     * loads the image.
     */
    private boolean showConstellation() {
        int constellationType = ObjectsDB.getInstance().getTypeID("CONSTELLATION");
        if (selectedObject.typeID != constellationType) return false;

        PicturesProvider.ImageResult imageResult;
        imageResult = PicturesProvider.getInstance().getConstellationResult(selectedObject.id);
        constContainer.setVisibility(View.VISIBLE);
        isConstellation = true;
        // A missing result or path means the image isn't ready yet, so only the spinner shows.
        if (imageResult == null || imageResult.getPath() == null) {
            constProgress.setVisibility(View.VISIBLE);
        } else {
            imageResult.loadInto(this, constImage);
            constProgress.setVisibility(View.GONE);
        }

        return true;
    }

    /**
     * A continent gets its single photo; any other object gets its flag and coat results. If there
     * are none, it returns with showingImages false, which makes selectObject fall back to the
     * photo gallery.
     */
    private void showContinentFlags() {
        isContinent = selectedObject.typeID == ObjectsDB.getInstance().getTypeID("CONTINENT");
        PicturesProvider.ImageResult[] images;
        showingImages = false;
        if (isContinent) {
            PicturesProvider.ImageResult result;
            result = PicturesProvider.getInstance().getPhotoResult(selectedObject.id);
            if (result == null) return;
            images = new PicturesProvider.ImageResult[1];
            images[0] = result;
        } else {
            images = PicturesProvider.getInstance().getFlagAndCoatResults(selectedObject.id);
            if (images == null || images.length == 0) return;
        }
        showingImages = true;
        hasMultipleImages = images.length > 1;
        // Slots start as these results; onImageLoaded replaces the pending ones as they arrive.
        continentImages = images.clone();
        // The loop leaves allImagesLoaded true only if every result is loaded; the first unloaded
        // one clears it for good.
        boolean allImagesLoaded = true;
        for (PicturesProvider.ImageResult image : images) {
            if (allImagesLoaded && image.isLoaded()) continue;
            allImagesLoaded = false;
        }
        // INVISIBLE rather than GONE keeps the inner layout in place under the spinner.
        flagsViewInternal.setVisibility(allImagesLoaded ? View.VISIBLE: View.INVISIBLE);
        flagsProgress.setVisibility(allImagesLoaded ? View.GONE: View.VISIBLE);
        flagsView.setVisibility(View.VISIBLE);

        final boolean loaded = allImagesLoaded;
        // Waits for the next layout pass so flagsView has a real width. The listener removes
        // itself first, so it fires once, and draws only if everything was loaded at selection
        // time; otherwise onImageLoaded calls showFlags later.
        flagsView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                flagsView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (loaded) {
                    int ww = flagsView.getWidth();
                    showFlags(images, ww);
                }
            }
        });
    }

    /**
     * Asks the provider for the object's photos, passing the earth SurfaceView's surface, and
     * resets the pager to page 0. The dots get their count only for a non-null array; the pager
     * and dots show only when at least one photo exists.
     */
    private void showCountryPictures() {
        hasPictures = false;
        PicturesProvider.ImageResult[] images;
        images = PicturesProvider.getInstance().getPhotoResults(selectedObject.id,
                earthSurface.getHolder().getSurface());
        pictureAdapter.setImages(images);
        pictureAdapter.setObjectId(selectedObject.id);
        pictureAdapter.notifyDataSetChanged();
        picturesPager.setCurrentItem(0);
        if (images != null) {
            dotsView.setDotCount(images.length);
            dotsView.setSelectedIndex(0);
            hasPictures = images.length > 0;
        }
        picturesPager.setVisibility(hasPictures ? View.VISIBLE: View.GONE);
        dotsView.setVisibility(picturesPager.getVisibility());
    }

    /**
     * Does nothing unless the object has the star type; the star view takes radius, colour, name
     * and the text view it writes into.
     */
    private void showStarInfo() {
        int starType = ObjectsDB.getInstance().getTypeID("STAR");
        if (selectedObject.typeID != starType) return;

        starContainer.setVisibility(View.VISIBLE);
        starView.setRadius(selectedObject.starRadius);
        starView.setColor(selectedObject.starColor);
        starView.setName(selectedObject.name);
        starView.setTextView(starTextView);
        starView.invalidate();
    }

    /**
     * Logs the tab's wiki ID as an analytics event, then switches the panels to that object.
     */
    @Override
    public void onTabSelected(int id) {
        ObjectsDB db = ObjectsDB.getInstance();
        String wikiID = db.getObjectWikiID(id);
        AnalyticsTracker.getInstance().sendEvent("objectTabClicked", wikiID);
        selectObject(id);
    }

    /**
     * Null images make getCount return 0, so the pager drops every page of the previous object.
     */
    void clearPictureAdapter() {
        if (pictureAdapter != null) {
            pictureAdapter.setImages(null);
            pictureAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Grows the picturesViewSpace spacer from 0 to the pager plus tabs size: width in portrait,
     * height in landscape, where the dots height is added too. For example, a 300 px pager and 60
     * px tabs in portrait animate the width 0 to 360. A duration of 1 ms when not animating
     * applies the size almost at once; picturesHidden is then set true.
     */
    void showPictures(boolean animate) {
        final boolean landscape = getResources().getBoolean(R.bool.isLandscape);
        final int specWidth = picturesPager.getWidth() + tabsView.getWidth();
        final int specHeight = picturesPager.getHeight() + dotsView.getHeight()
                + tabsView.getHeight();
        final int width = landscape? specHeight: specWidth;
        View view = getView();
        if (view != null) {
            final Space spacer = view.findViewById(R.id.picturesViewSpace);
            ValueAnimator va = ValueAnimator.ofInt(0, width);
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    ViewGroup.LayoutParams lp;
                    lp = spacer.getLayoutParams();
                    if (landscape) {
                        lp.height = (int) animation.getAnimatedValue();
                    } else {
                        lp.width = (int) animation.getAnimatedValue();
                    }
                    spacer.setLayoutParams(lp);
                }
            });
            va.setDuration(animate? 300: 1);
            va.start();
        }
        picturesHidden = true;
    }

    /**
     * Reverses showPictures over 300 ms, shrinking the spacer back to 0, and clears
     * picturesHidden.
     */
    void hidePictures() {
        final boolean landscape = getResources().getBoolean(R.bool.isLandscape);
        final int specWidth = picturesPager.getWidth() + tabsView.getWidth();
        final int specHeight = picturesPager.getHeight() + dotsView.getHeight()
                + tabsView.getHeight();
        final int width = landscape? specHeight: specWidth;
        View view = getView();
        if (view != null) {
            final Space spacer = view.findViewById(R.id.picturesViewSpace);
            ValueAnimator va = ValueAnimator.ofInt(width, 0);
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    ViewGroup.LayoutParams lp;
                    lp = spacer.getLayoutParams();
                    if (landscape) {
                        lp.height = (int) animation.getAnimatedValue();
                    } else {
                        lp.width = (int) animation.getAnimatedValue();
                    }
                    spacer.setLayoutParams(lp);
                }
            });
            va.setDuration(300);
            va.start();
        }
        picturesHidden = false;
    }

    /**
     * Binds views, registers for image callbacks and attaches a pager adapter on the child
     * fragment manager. Saved state wins over the arguments, so a recreated fragment restores its
     * last tab rather than the initial one.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_info_window,
                container, false);
        bindViews(result);
        // The listener added here is removed in onDestroy.
        PicturesProvider.getInstance().addListener(this);
        pictureAdapter = new PictureAdapter(getChildFragmentManager());
        picturesPager.setAdapter(pictureAdapter);
        Bundle args = savedInstanceState == null? getArguments(): savedInstanceState;
        if (args != null) {
            Parcelable[] objects = args.getParcelableArray("objects");
            if (objects != null) {
                // Copies the Parcelable array into a SelectedObjectInfo[] so the typed field can
                // hold it.
                this.objects = Arrays.copyOf(objects, objects.length, SelectedObjectInfo[].class);
            }
        }
        tabsView.setTabs(objects);
        tabsView.setOnTabSelectedListener(this);
        if (args != null) {
            rotateEarth = args.getBoolean("rotateEarth");
            // Defaults to the first object's id, so the objects array must be non-empty whenever
            // args exist.
            selectObject(args.getInt("currentObject",
                    objects[0].id));
            picturesHidden = args.getBoolean("picturesHidden", false);
            // After recreation with the spacer expanded, the spacer is re-expanded without
            // animation before the first draw. Returning false cancels that one draw so the next
            // frame uses the new size; the listener removes itself so it runs once.
            if (picturesHidden) {
                result.getViewTreeObserver().addOnPreDrawListener(
                        new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        showPictures(false);
                        result.getViewTreeObserver()
                                .removeOnPreDrawListener(this);
                        return false;
                    }
                });
            }
        }

        return result;
    }

    /**
     * Besides unregistering from the provider, it tells AppThread that no object is selected
     * (coords and id -1) and resumes planes and ships.
     */
    @Override
    public void onDestroy() {
        PicturesProvider.getInstance().removeListener(this);
        if (picturesPager != null) {
            picturesPager.clearOnPageChangeListeners();
        }
        AppThread
                .getInstance()
                .updateInfoWindowCoords(-1, -1);
        AppThread.getInstance().setSelectedObjectId(-1);
        AppThread.getInstance().resumeAllPlanesAndShips();
        super.onDestroy();
    }

    /**
     * Reads the asset line by line and rejoins the lines with newlines. It returns an empty string
     * when there is no context or reading throws; the exception is only printed.
     */
    private String readInfoTemplate() {
        StringBuilder sb = new StringBuilder();
        try {
            Context context = getContext();
            if (context != null) {
                InputStream is = context.getAssets().open("info_template.html");
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String str;
                while ((str = br.readLine()) != null) {
                    sb.append(str);
                    sb.append("\n");
                }
                br.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Keys match those read back in onCreateView.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArray("objects", objects);
        outState.putInt("currentObject", selectedObject.id);
        outState.putBoolean("picturesHidden", picturesHidden);
    }

    /**
     * Results for any object other than the selected one are ignored. Routing follows the panel
     * flags in order: constellation, then flags/continent, then gallery.
     */
    @Override
    public void onImageLoaded(int id, PicturesProvider.ImageResult result) {
        if (id != selectedObject.id) return;
        if (isConstellation) {
            result.loadInto(this, constImage);
            constProgress.setVisibility(View.GONE);
        } else if (showingImages) {
            if (continentImages == null) return;
            // The result's index picks its slot; an out-of-range index leaves the slots as they
            // were.
            if (continentImages.length > result.getIndex()) {
                continentImages[result.getIndex()] = result;
            }
            // showFlags runs only once every slot is non-null and loaded; width 0 lets it use the
            // panel's current width.
            boolean allImagesLoaded = true;
            for (PicturesProvider.ImageResult image : continentImages) {
                if (allImagesLoaded && image != null && image.isLoaded()) continue;
                allImagesLoaded = false;
            }
            if (allImagesLoaded) {
                showFlags(continentImages, 0);
            }
        } else if (hasPictures) {
            pictureAdapter.updateImage(result);
        }
    }

    /**
     * Makes the bottom view visible first, then animates bottomViewSpace from its current height
     * down to 0 over 300 ms, the reverse of hideBottomView.
     */
    private void showBottomView() {
        if (bottomView == null) return;

        bottomView.setVisibility(View.VISIBLE);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(background);
        constraintSet.constrainHeight(R.id.bottomViewSpace, bottomView.getHeight());
        ConstraintSet endSet = new ConstraintSet();
        endSet.clone(background);
        endSet.constrainHeight(R.id.bottomViewSpace, 0);
        Transition transition = new AutoTransition();
        transition.setDuration(300);
        TransitionManager.beginDelayedTransition(background, transition);
        endSet.applyTo(background);
    }

    void animateBottomView(boolean hide) {
        if (bottomView == null) return;
        if (hide) {
            hideBottomView();
        } else {
            showBottomView();
        }
    }

    /**
     * Looks up every view by id and wires the pager to the dots.
     */
    private void bindViews(View container) {
        infoWebView = container.findViewById(R.id.webView);
        tabsView = container.findViewById(R.id.objectsView);
        picturesPager = container.findViewById(R.id.picturesView);
        // The pager's own state is not saved with the hierarchy; its pages are rebuilt by
        // selectObject after recreation.
        picturesPager.setSaveFromParentEnabled(false);
        dotsView = container.findViewById(R.id.dotsView);
        // Keeps the dots in step with swiping; onDestroy clears this listener.
        picturesPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int pos) {
                dotsView.setSelectedIndex(pos);
            }
        });
        flagsView = container.findViewById(R.id.flagsView);
        flagsViewInternal = container.findViewById(R.id.flagsViewInternal);
        flagImage = container.findViewById(R.id.flagImage);
        coatImage = container.findViewById(R.id.coatImage);
        continentImage = container.findViewById(R.id.continentImage);
        flagsSpace = container.findViewById(R.id.flagsSpace2);
        flagsProgress = container.findViewById(R.id.flagsProgressBar);
        constContainer = container.findViewById(R.id.constView);
        constImage = container.findViewById(R.id.constImage);
        constProgress = container.findViewById(R.id.constProgressBar);
        starContainer = container.findViewById(R.id.starViewContainer);
        starView = container.findViewById(R.id.starView);
        starTextView = container.findViewById(R.id.starTextView);
        earthSurface = container.findViewById(R.id.surfaceView);
        background = container.findViewById(R.id.background);
        bottomView = container.findViewById(R.id.bottomView);
        Button showOnMapButton = container.findViewById(R.id.showOnMapButton);
        // The button exists only in some layouts, so the click handler is attached only when it is
        // found.
        if (showOnMapButton != null) {
            showOnMapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppThread.getInstance().showOnMap();
                }
            });
        }
    }

    void reloadCurrentImage() {
        // Nothing to reload unless the gallery is the active panel.
        if (!hasPictures) return;
        // The current page is taken from the dots' selected index; instantiateItem returns the
        // pager's own fragment for it, where getItem would make a new one.
        int cPos = dotsView.getSelectedIndex();
        ImageFragment fragment = (ImageFragment) pictureAdapter.instantiateItem(picturesPager, cPos);
        // The fragment tells its current page to reload.
        if (fragment != null) {
            fragment.reload();
        }
    }

    void setPictureIndex(int index) {
        picturesPager.setCurrentItem(index);
    }

    /**
     * Tabs are refreshed only if the view is already bound; otherwise onCreateView sets them from
     * this field.
     */
    void setObjects(SelectedObjectInfo[] objects) {
        this.objects = objects;
        if (tabsView != null) {
            tabsView.setTabs(objects);
        }
    }

    /**
     * Reselecting the current id does nothing. The search is linear and the last match wins on
     * duplicate ids; an unknown id leaves no object selected and returns before any view changes.
     */
    void selectObject(int id) {
        if (selectedObject != null && selectedObject.id == id) return;
        selectedObject = null;
        for (SelectedObjectInfo oi : objects) {
            if (oi.id == id) {
                selectedObject = oi;
            }
        }
        if (selectedObject == null) {
            return;
        }

        // The routing flags are cleared before a new panel is chosen, so a late image for another
        // object cannot go to a stale panel.
        showingImages = false;
        hasPictures = false;
        isConstellation = false;

        hideAllPanels();
        clearPictureAdapter();
        tabsView.setSelectedId(selectedObject.id);

        if (selectedObject != null) {
            int colorID = getResources().getColor(R.color.infoWindowBackground);
            background.setBackgroundColor(colorID);
            // A star radius above 0.001 counts as a star; showStarInfo still checks the type, so a
            // non-star with a radius shows no panel.
            if (selectedObject.starRadius > 0.001f) {
                showStarInfo();
            } else {
                //проверим, является ли выбранный объект созвездием
                //в этом случае показ флага или фото игнорируем
                if (!showConstellation()) {
                    showContinentFlags();
                    // The gallery is the fallback only when neither flags nor a continent photo
                    // were found.
                    if (!showingImages) {
                        showCountryPictures();
                    }
                }
            }
            // Moves the globe pointer to the object, rotating the earth when rotateEarth is set,
            // and records the selection in AppThread.
            AppThread.getInstance().movePointerTo(selectedObject, rotateEarth);
            AppThread.getInstance().setSelectedObjectId(id);
        }

        // The template is reread on each selection; both margins become 16, and the info text is
        // inserted into the HTML as is.
        String template = readInfoTemplate();
        template = template.replace("__RIGHT_MARGIN__", "16");
        template = template.replace("__LEFT_MARGIN__", "16");
        template = template.replace("__INFO_TEXT__", selectedObject.infoText);
        infoWebView.loadDataWithBaseURL("", template, "text/html", "UTF-8", "");
        int colorID = getResources().getColor(R.color.infoWindowBackground);
        infoWebView.setBackgroundColor(colorID);
    }
}

/*
 * Shows the preferences panel: a ViewPager of child fragments with a tab strip in which the
 * selected tab gets a highlighted background. The "addons" argument chooses between the general
 * settings pages and the add-on pages built by AddonsPagerAdapter, and the "pageID" argument
 * chooses the page shown first. Tab icons and layouts are applied once the tab layout reports
 * tabs, retried every 100 ms from onViewCreated. Tapping the panel background closes it through
 * MainActivity.
 */
package com.sybevia.earth101;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class PreferencesFragment extends Fragment {

    /**
     * Built in onCreateView; its pages are created once in setupPages and handed out again by
     * getItem.
     */
    PrefsPagerAdapter adapter;

    ViewPager pager;

    TabLayout tabs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_preferences, container, false);
        // Consumes every touch on the background and turns its end into one click, so touches
        // never reach views beneath the panel.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) view.performClick();
                return true;
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a MainActivity host can close the panel; with any other host the tap does
                // nothing.
                FragmentActivity activity = getActivity();
                if (activity instanceof MainActivity) {
                    ((MainActivity)activity).closePreferencesPanel();
                }
            }
        });
        // Without arguments the general pages are used.
        boolean addons = false;
        Bundle args = getArguments();
        if (args != null) {
            addons = args.getBoolean("addons");
        }
        adapter = addons ? new AddonsPagerAdapter(getChildFragmentManager()) : new PrefsPagerAdapter(getChildFragmentManager());
        pager = view.findViewById(R.id.prefsPager);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageScrollStateChanged(int state) {}

            @Override
            public void onPageSelected(int position) {
                // getItem returns the page stored in the adapter's list rather than a new one, so
                // startAutoScroll reaches the instance the adapter holds.
                Fragment fragment = adapter.getItem(position);
                if (fragment instanceof PrefsInappFragment) {
                    ((PrefsInappFragment)fragment).startAutoScroll();
                }
                highlightTab(position);
            }
        });
        tabs = view.findViewById(R.id.prefsTabs);
        BillingManager.getInstance().refreshState();
        return view;
    }

    /**
     * Gives the tab at position the colorBackground colour and every other tab tabBackground; tabs
     * without a custom view, as before setupTabs has run, are skipped.
     */
    private void highlightTab(int position) {
        for (int i = 0; i < tabs.getTabCount(); i ++) {
            TabLayout.Tab tab = tabs.getTabAt(i);
            if (tab != null) {
                View tabView = tab.getCustomView();
                if (tabView != null) {
                    tabView.setBackgroundColor(getResources().getColor(i == position ? R.color.colorBackground : R.color.tabBackground));
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Removes the page listener so it is not called for a pager whose view is gone.
        pager.clearOnPageChangeListeners();
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupTabs();
        Bundle args = getArguments();
        if (args != null) {
            String pageID = args.getString("pageID");
            // The general adapter always returns 0; the add-on adapter looks the id up.
            int position = adapter.findPageIndex(pageID);
            pager.setCurrentItem(position);
        }
        highlightTab(pager.getCurrentItem());
    }

    /**
     * Re-posts itself every 100 ms on the main thread until the tab layout has tabs or the view is
     * destroyed. It then gives each tab its icon and custom layout.
     */
    private void setupTabs() {
        if (tabs.getTabCount() == 0) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Stops once the view is gone.
                    if (getView() != null) setupTabs();
                }
            }, 100);
            return;
        }
        // Each tab gets its page's icon and the shared prefs_tab layout; positions with no tab are
        // skipped.
        for (int i = 0; i < adapter.getCount(); i ++) {
            TabLayout.Tab tab = tabs.getTabAt(i);
            if (tab != null) {
                tab.setIcon(adapter.getIconId(i));
                tab.setCustomView(R.layout.prefs_tab);
            }
        }
        highlightTab(pager.getCurrentItem());
    }

    static class AddonsPagerAdapter extends PrefsPagerAdapter {

        /**
         * Page ids in display order. They are assigned in setupPages because setupPages runs
         * inside the superclass constructor, before this class's field initializers, so an
         * initializer would come too late.
         */
        String[] pageIds;

        AddonsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        int findPageIndex(String pageID) {
            int position = 0;
            if (pageID != null) {
                for (int i = 0; i < pageIds.length; i ++) {
                    if (pageID.equals(pageIds[i])) {
                        position = i;
                        break;
                    }
                }
            }
            return position;
        }

        @Override
        void setupPages() {
            // With plants the icons are humans, animals, plants and sky map (4 pages). Without
            // plants they are humans, animals and sky map (3), and idsIndex ends at 2 so the sky
            // map takes the last slot.
            boolean hasPlants = AppThread.getInstance().isPlantWorldAvailable();
            pageCount = hasPlants ? 4 : 3;
            int idsIndex = 0;
            iconIds = new int[pageCount];
            iconIds[idsIndex ++] = R.drawable.pref_humans;
            iconIds[idsIndex ++] = R.drawable.pref_animals;
            if (hasPlants) {
                iconIds[idsIndex ++] = R.drawable.pref_plants;
            }
            iconIds[idsIndex] = R.drawable.pref_skymap;
            if (pageIds == null) {
                pageIds = new String[] {
                        "com.sybevia.earth101.human_world",
                        "com.sybevia.earth101.animal_world",
                        "com.sybevia.earth101.plant_world",
                        "com.sybevia.earth101.sky_map",
                };
            }
            pages = new ArrayList<>();
            // The plant page is skipped when plants are unavailable, which keeps pages aligned
            // with iconIds.
            for (String pageId : pageIds) {
                if (!pageId.equals("com.sybevia.earth101.plant_world") || hasPlants) {
                    Bundle args = new Bundle();
                    args.putString("id", pageId);
                    Fragment page = new PrefsInappFragment();
                    page.setArguments(args);
                    pages.add(page);
                }
            }
        }
    }

    /**
     * Adapter for the general preferences. Its constructor calls setupPages, which subclasses
     * override to build their own pages and icons.
     */
    static class PrefsPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

        int pageCount;

        int[] iconIds;

        List<Fragment> pages;

        PrefsPagerAdapter(FragmentManager fm) {
            super(fm);
            setupPages();
        }

        @Override
        public int getCount() {
            // The count follows the page list, not pageCount.
            return pages.size();
        }

        int findPageIndex(String pageID) {
            return 0;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Tabs carry the icons set in setupTabs, not titles.
            return "";
        }

        @Override
        public Fragment getItem(int position) {
            return pages.get(position);
        }

        int getIconId(int index) {
            return iconIds[index];
        }

        /**
         * Three general pages, each with its icon at the same index.
         */
        void setupPages() {
            pageCount = 3;
            iconIds = new int[] {
                R.drawable.pref_general,
                R.drawable.pref_demo,
                R.drawable.pref_wallpaper,
            };
            pages = new ArrayList<>();
            pages.add(new GeneralPrefsFragment());
            pages.add(new DemoPrefsFragment());
            pages.add(new WallpaperPrefsFragment());
        }
    }
}

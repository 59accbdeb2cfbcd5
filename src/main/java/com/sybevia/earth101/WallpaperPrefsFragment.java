/*
 * Shows four picture-quality switches, each tied to a boolean Settings key. The constructor builds
 * the table from view id to key. onCreateView walks that table to set each switch from the stored
 * value and to write the value back on every toggle, so nothing has to be saved when the page
 * closes.
 */
package com.sybevia.earth101;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

/**
 * Wallpaper (picture quality) settings page. Each switch is bound to the Settings key found under
 * its view id in wallpaperPrefKeys; AppThread applies these keys.
 */
public class WallpaperPrefsFragment extends Fragment {

    /**
     * Every id here must exist in fragment_prefs_wallpaper, or findViewById returns null and
     * setChecked below throws.
     */
    private SparseArray<String> wallpaperPrefKeys = new SparseArray<>(4);

    public WallpaperPrefsFragment() {
        super();

        wallpaperPrefKeys.put(R.id.prefsWallpaperTextures, "HighTextureQuality");
        wallpaperPrefKeys.put(R.id.prefsWallpaperSun, "HighQualitySun");
        wallpaperPrefKeys.put(R.id.prefsWallpaperFlares, "LensFlares");
        wallpaperPrefKeys.put(R.id.prefsWallpaperStars, "HighQualityStars");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_prefs_wallpaper, container, false);

        for (int i = 0; i < wallpaperPrefKeys.size(); i++) {
            Switch aSwitch = rootView.findViewById(wallpaperPrefKeys.keyAt(i));
            // Final so the listener below captures this iteration's key rather than a later one.
            final String key = wallpaperPrefKeys.valueAt(i);

            // AppThread reads each of these with a default of true.
            aSwitch.setChecked(Settings.getBoolean(key, true));
            aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Settings.putBoolean(key, isChecked);
                }
            });
        }

        return rootView;
    }
}

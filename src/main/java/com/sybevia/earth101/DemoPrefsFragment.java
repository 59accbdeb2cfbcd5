/*
 * Settings page for demo options: two switches and two seek bars, each bound to a Settings key
 * through a map from view id to key. Every control starts from the stored value and writes back on
 * every change, with no separate save step.
 */
package com.sybevia.earth101;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

public class DemoPrefsFragment extends Fragment {

    /**
     * Stored values are fractions shown as hundredths of progress: 0.5 shows as 50 and progress 37
     * stores 0.37; a missing key starts at 0.5.
     */
    private void bindSeekBars(View rootView, int[] seekBarIds) {
        for (int seekBarId : seekBarIds) {
            SeekBar seekBar = rootView.findViewById(seekBarId);
            final String key = demoPrefKeys.get(seekBarId);

            float v = Settings.getFloat(key, 0.5f);
            // The initial value is set before the listener is attached, so loading does not write
            // back into Settings.
            seekBar.setProgress((int) (v * 100));

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    Settings.putFloat(key, progress / 100f);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }
    }

    /**
     * Missing keys start as checked; as with the seek bars, the state is applied before the
     * listener so loading writes nothing.
     */
    private void bindSwitches(View rootView, int[] switchIds) {
        for (int switchId : switchIds) {
            Switch aSwitch = rootView.findViewById(switchId);
            final String key = demoPrefKeys.get(switchId);

            boolean value = Settings.getBoolean(key, true);
            aSwitch.setChecked(value);
            aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Settings.putBoolean(key, isChecked);
                }
            });
        }
    }

    /**
     * Filled in the constructor before any view exists, so both bind methods can find a key for
     * each id.
     */
    private SparseArray<String> demoPrefKeys = new SparseArray<>(4);

    public DemoPrefsFragment() {
        super();

        demoPrefKeys.put(R.id.prefsDemoDisplaySwitch, "SleepMode");
        demoPrefKeys.put(R.id.prefsDemoMusicSwitch, "SoundEnabled");
        demoPrefKeys.put(R.id.prefsDemoVolume, "SoundVolume");
        demoPrefKeys.put(R.id.prefsDemoRotationSpeed, "RotationSpeed");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_prefs_demo, container, false);

        int[] switchIds = {
                R.id.prefsDemoDisplaySwitch,
                R.id.prefsDemoMusicSwitch
        };
        int[] seekBarIds = {
                R.id.prefsDemoVolume,
                R.id.prefsDemoRotationSpeed
        };

        bindSwitches(rootView, switchIds);
        bindSeekBars(rootView, seekBarIds);

        return rootView;
    }
}

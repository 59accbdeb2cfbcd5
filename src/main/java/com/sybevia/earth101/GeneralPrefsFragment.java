/*
 * Settings page for general options: three seek bars, a Celsius or Fahrenheit choice, the language
 * for the next start, and the app version. Values come from Settings when the view is built and go
 * back through listeners on every change. Choosing a language other than the one now loaded shows
 * a restart notice and scrolls it into view.
 */
package com.sybevia.earth101;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Arrays;
import java.util.Locale;

public class GeneralPrefsFragment extends Fragment {

    /**
     * Each bar is skipped if its view is absent; values are stored as progress / 100, so progress
     * 80 saves 0.8 and a missing key shows 50.
     */
    private void bindSeekBars(View rootView) {
        int[] ids = {R.id.prefsGenFontScale, R.id.prefsGenToolbarOpacity, R.id.prefsGenParallax};

        for(int id: ids) {
            SeekBar seekBar = rootView.findViewById(id);
            final String key = generalPrefKeys.get(id);
            if(seekBar != null) {
                float v = Settings.getFloat(key, 0.5f);
                seekBar.setProgress((int)(v * 100));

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
    }

    /**
     * Filled in the constructor, so bindSeekBars finds a key for each seek bar id.
     */
    private SparseArray<String> generalPrefKeys = new SparseArray<>();

    public GeneralPrefsFragment() {
        super();

        generalPrefKeys.put(R.id.prefsGenFontScale, "FontScale");
        generalPrefKeys.put(R.id.prefsGenToolbarOpacity, "ToolbarOpacity");
        generalPrefKeys.put(R.id.prefsGenParallax, "Parallax");
    }

    /**
     * The spinner position is used as an index into this array; positions past its end store
     * nothing.
     */
    private static String[] languageCodes = {"de", "en", "es", "fr", "it", "ru"};

    private void bindTemperatureUnit(View rootView) {
        RadioButton rbC = rootView.findViewById(R.id.prefsGenCelsius);
        RadioButton rbF = rootView.findViewById(R.id.prefsGenFahrenheit);

        boolean useCelsius = Settings.getBoolean("UseCelsius", true);
        rbF.setChecked(!useCelsius);
        rbC.setChecked(useCelsius);

        // Only the Celsius button writes, storing its own checked state, so unchecking it stores
        // false.
        rbC.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Settings.putBoolean("UseCelsius", isChecked);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_prefs_general, container, false);

        bindSeekBars(rootView);
        bindTemperatureUnit(rootView);

        final View restartView = rootView.findViewById(R.id.prefsGenRestart);
        restartView.setVisibility(View.GONE);

        final ScrollView scrollView = rootView.findViewById(R.id.prefsGenScrollView);
        final String currentLocale = getResources().getString(R.string.currentLanguage);
        Spinner spinner = rootView.findViewById(R.id.prefsGenLanguage);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String languageCode = "";
                // A position outside languageCodes leaves languageCode empty and NextLocale
                // unchanged.
                if (position < languageCodes.length) {
                    languageCode = languageCodes[position];
                    Settings.putString("NextLocale", languageCode);
                }

                // The restart notice is shown whenever the choice differs from the language of the
                // running resources.
                boolean restartNeeded = !languageCode.equals(currentLocale);
                restartView.setVisibility(restartNeeded ? View.VISIBLE : View.GONE);

                if (scrollView != null && restartNeeded) {
                    Handler h = new Handler(Looper.getMainLooper());
                    // Posted with a short delay so the scroll runs after the notice has become
                    // visible and it ends up in view.
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    }, 10);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Without a stored choice the current language is used; for example with current "en" and
        // stored "de", index 0 is selected and the restart notice shows.
        String locale = Settings.getString("NextLocale", currentLocale);
        int languageIndex = Arrays.asList(languageCodes).indexOf(locale);
        if (languageIndex >= 0) {
            spinner.setSelection(languageIndex);
        }
        restartView.setVisibility(locale.equals(currentLocale) ? View.GONE : View.VISIBLE);

        TextView versionView = rootView.findViewById(R.id.prefsVersion);
        // The version line stays hidden unless the package lookup and formatting both succeed.
        boolean hideVersion = true;
        if (versionView != null) {
            if (getContext() != null) {
                try {
                    PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
                    String version = pInfo.versionName;
                    int verCode = pInfo.versionCode;

                    String verText = getResources().getString(R.string.version_string);
                    // version_string receives the version name and then the numeric version code
                    // as its two arguments.
                    versionView.setText(String.format(Locale.getDefault(), verText, version, verCode));

                    hideVersion = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            versionView.setVisibility(hideVersion ? View.GONE : View.VISIBLE);
        }

        return rootView;
    }
}

/*
 * Builds a quick-settings panel with one section of switches per display mode, shows only the
 * section for the current mode, and writes each change straight to per-mode preferences through
 * Settings. onCreateView first fills the ID-to-key map, then sets section visibility, then runs
 * one setup method per mode. Each setup method loads stored values into the switches and installs
 * listeners, and the map must exist before setup because every switch looks up its key there. A
 * listener registered on the earth3d preferences keeps the MapSymbols and TimeZones switches of
 * every section matched to stored values while the view exists.
 */
package com.sybevia.earth101;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;

import java.util.Arrays;
import java.util.List;

/**
 * Implements the preference listener itself, so the same instance is registered in onCreateView
 * and unregistered in onDestroyView.
 */
public class QuickSettingsFragment extends BaseBackFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Section containers, one per mode; updateSectionVisibility hides all but one. Each section's
     * MapSymbols and TimeZones switches are kept as fields so onSharedPreferenceChanged can set
     * them without searching the view.
     */
    private View naturalViewSettings;
    private Switch naturalViewMapSymbols;
    private Switch naturalViewTimeZones;

    private  View worldWondersSettings;
    private Switch worldWondersMapSymbols;
    private Switch worldWondersTimeZones;

    private View animalWorldSettings;
    private Switch animalWorldMapSymbols;
    private Switch animalWorldTimeZones;

    private View plantWorldSettings;
    private Switch plantWorldMapSymbols;
    private Switch plantWorldTimeZones;

    /**
     * Sky Map has no TimeZones switch, so only its MapSymbols switch is kept.
     */
    private View skyMapSettings;
    private Switch skyMapMapSymbols;

    private View humanWorldSettings;
    private Switch humanWorldMapSymbols;
    private Switch humanWorldTimeZones;

    /**
     * Sky Map controls outside the switch list. They are loaded, saved and enabled by setupSkyMap
     * and by the Sky Map MapSymbols listener, not by setupSwitches.
     */
    private SeekBar planetSizeSeekBar;
    private RadioButton traditionalFiguresButton;
    private RadioButton reyFiguresButton;

    /**
     * Maps each control ID to the preference name it stores. The mode name goes to Settings
     * separately, so IDs from different sections share names; for example, every section's
     * MapSymbols ID maps to MapSymbols. Both figure-type radio buttons map to ConFiguresType.
     */
    private SparseArray<String> idToPreferenceKey;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

        View view = inflater.inflate( R.layout.fragment_quick_settings, container, false );

        naturalViewSettings = view.findViewById( R.id.naturalViewSettings );
        worldWondersSettings = view.findViewById( R.id.worldWondersSettings );
        animalWorldSettings = view.findViewById( R.id.animalWorldSettings );
        plantWorldSettings = view.findViewById( R.id.plantWorldSettings );
        skyMapSettings = view.findViewById( R.id.skyMapSettings );
        humanWorldSettings = view.findViewById( R.id.humanWorldSettings );

        planetSizeSeekBar = view.findViewById( R.id.smPlanetSize );
        traditionalFiguresButton = view.findViewById( R.id.smConstFiguresTraditional );
        reyFiguresButton = view.findViewById( R.id.smConstFiguresRey );

        Button preferencesButton = view.findViewById( R.id.showPreferencesButton );
        preferencesButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // Tablets open preferences inside MainActivity. Phones start a separate
                // FragmentActivity, told which fragment class to host through the fragmentClass
                // extra, with request code 0.
                if( getResources().getBoolean( R.bool.isTablet ) ) {
                    androidx.fragment.app.FragmentActivity parentActivity = getActivity();
                    if( parentActivity instanceof MainActivity ) {
                        ((MainActivity)parentActivity).openPreferencesPage( "" );
                    }
                } else {
                    Intent intent = new Intent( getContext(), FragmentActivity.class );
                    intent.putExtra( "fragmentClass", PreferencesFragment.class.getName() );
                    startActivityForResult( intent, 0 );
                }
            }
        } );

        Button pluginsButton = view.findViewById( R.id.showAddonsButton );
        pluginsButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {

                // Hosts the same fragment class as the preferences button; the addons extra set to
                // true is what sets this launch apart.
                if( getResources().getBoolean( R.bool.isTablet ) ) {
                    androidx.fragment.app.FragmentActivity parentActivity = getActivity();
                    if( parentActivity instanceof MainActivity ) {
                        ((MainActivity)parentActivity).openAddonPage( "" );
                    }
                } else {
                    Intent intent = new Intent( getContext(), FragmentActivity.class );
                    intent.putExtra( "fragmentClass", PreferencesFragment.class.getName() );
                    intent.putExtra( "addons", true );
                    startActivity( intent );
                }
            }
        } );

        Button showHelpButton = view.findViewById( R.id.showHelpButton );
        showHelpButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {

                // Same tablet and phone split as the other two buttons, hosting HelpFragment on
                // phones.
                if( getResources().getBoolean( R.bool.isTablet ) ) {
                    androidx.fragment.app.FragmentActivity parentActivity = getActivity();
                    if( parentActivity instanceof MainActivity ) {
                        ((MainActivity)parentActivity).showHelpFragment();
                    }
                } else {
                    Intent intent = new Intent( getContext(), FragmentActivity.class );
                    intent.putExtra( "fragmentClass", HelpFragment.class.getName() );
                    startActivity( intent );
                }
            }
        } );

        // Must run before the setup calls, which read keys from the map. A missing entry gives a
        // null key, and setupSwitches would then throw on key.equals.
        initPreferenceKeys();

        updateSectionVisibility();

        // Every section is set up whether visible or not, so all MapSymbols and TimeZones fields
        // are assigned before the preference listener is registered.
        setupNaturalView( view );
        setupWorldWonders( view );
        setupAnimalWorld( view );
        setupPlantWorld( view );
        setupSkyMap( view );
        setupHumanWorld( view );

        // Registered only after every switch field is assigned, since onSharedPreferenceChanged
        // dereferences all of them.
        EarthApplication.getInstance().getSharedPreferences( "earth3d",
                                                   Context.MODE_PRIVATE ).registerOnSharedPreferenceChangeListener( this );

        return view;
    }

    @Override
    public void onDestroyView() {

        // Paired with the registration in onCreateView, so no change reaches the old switches.
        EarthApplication.getInstance().getSharedPreferences( "earth3d",
                                                   Context.MODE_PRIVATE ).unregisterOnSharedPreferenceChangeListener( this );
        super.onDestroyView();
    }

    @Override
    public void onSharedPreferenceChanged( SharedPreferences sharedPreferences, String key ) {

        // Reloads the MapSymbols switch of every section, not only the changed one, because the
        // key is not mapped back to a mode here. setChecked notifies a listener only when the
        // state actually changes, so a matching value writes nothing back. A changed value goes
        // through that section's MapSymbols listener, which saves it and updates enabled states.
        if( key.endsWith( "MapSymbols" ) ) {
            naturalViewMapSymbols.setChecked( Settings.getPrefixedBoolean( "MapSymbols", "Natural View", true ) );
            worldWondersMapSymbols.setChecked( Settings.getPrefixedBoolean( "MapSymbols", "World Wonders", true ) );
            animalWorldMapSymbols.setChecked( Settings.getPrefixedBoolean( "MapSymbols", "Animal World", true ) );
            plantWorldMapSymbols.setChecked( Settings.getPrefixedBoolean( "MapSymbols", "Plant World", true ) );
            skyMapMapSymbols.setChecked( Settings.getPrefixedBoolean( "MapSymbols", "Sky Map", true ) );
            humanWorldMapSymbols.setChecked( Settings.getPrefixedBoolean( "MapSymbols", "Human World", true ) );
        }

        // The default false matches setupSwitches. Sky Map has no TimeZones switch, so five
        // sections are refreshed.
        if( key.endsWith( "TimeZones" ) ) {
            naturalViewTimeZones.setChecked( Settings.getPrefixedBoolean( "TimeZones", "Natural View", false ) );
            worldWondersTimeZones.setChecked( Settings.getPrefixedBoolean( "TimeZones", "World Wonders", false ) );
            animalWorldTimeZones.setChecked( Settings.getPrefixedBoolean( "TimeZones", "Animal World", false ) );
            plantWorldTimeZones.setChecked( Settings.getPrefixedBoolean( "TimeZones", "Plant World", false ) );
            humanWorldTimeZones.setChecked( Settings.getPrefixedBoolean( "TimeZones", "Human World", false ) );
        }
    }

    /**
     * Within one section each ID maps to a distinct name, except the two figure-type buttons.
     * smPlanetSize and those buttons are in no switch list, so setupSwitches never casts them to
     * Switch.
     */
    private void initPreferenceKeys() {

        idToPreferenceKey = new SparseArray<>(  );
        idToPreferenceKey.put( R.id.nvMapSymbols, "MapSymbols" );
        idToPreferenceKey.put( R.id.nvGeoNames, "GeoNames" );
        idToPreferenceKey.put( R.id.nvGrid, "EarthGrid" );
        idToPreferenceKey.put( R.id.nvHighlighting, "Highlighting" );
        idToPreferenceKey.put( R.id.nvCurrents, "Currents" );
        idToPreferenceKey.put( R.id.nvClouds, "Clouds" );
        idToPreferenceKey.put( R.id.nvWeather, "Weather" );
        idToPreferenceKey.put( R.id.nvTimezones, "TimeZones" );

        idToPreferenceKey.put( R.id.wwMapSymbols, "MapSymbols" );
        idToPreferenceKey.put( R.id.wwGeoNames, "GeoNames" );
        idToPreferenceKey.put( R.id.wwGrid, "EarthGrid" );
        idToPreferenceKey.put( R.id.wwHighlighting, "Highlighting" );
        idToPreferenceKey.put( R.id.wwAirplanes, "Airplanes" );
        idToPreferenceKey.put( R.id.wwShips, "Ships" );
        idToPreferenceKey.put( R.id.wwCurrents, "Currents" );
        idToPreferenceKey.put( R.id.wwClouds, "Clouds" );
        idToPreferenceKey.put( R.id.wwWeather, "Weather" );
        idToPreferenceKey.put( R.id.wwTimezones, "TimeZones" );

        idToPreferenceKey.put( R.id.awMapSymbols, "MapSymbols" );
        idToPreferenceKey.put( R.id.awGeoNames, "GeoNames" );
        idToPreferenceKey.put( R.id.awGrid, "EarthGrid" );
        idToPreferenceKey.put( R.id.awHighlighting, "Highlighting" );
        idToPreferenceKey.put( R.id.awCurrents, "Currents" );
        idToPreferenceKey.put( R.id.awClouds, "Clouds" );
        idToPreferenceKey.put( R.id.awTimezones, "TimeZones" );

        idToPreferenceKey.put( R.id.pwMapSymbols, "MapSymbols" );
        idToPreferenceKey.put( R.id.pwGeoNames, "GeoNames" );
        idToPreferenceKey.put( R.id.pwGrid, "EarthGrid" );
        idToPreferenceKey.put( R.id.pwHighlighting, "Highlighting" );
        idToPreferenceKey.put( R.id.pwCurrents, "Currents" );
        idToPreferenceKey.put( R.id.pwClouds, "Clouds" );
        idToPreferenceKey.put( R.id.pwTimezones, "TimeZones" );

        idToPreferenceKey.put( R.id.smMapSymbols, "MapSymbols" );
        idToPreferenceKey.put( R.id.smStarNames, "StarNames" );
        idToPreferenceKey.put( R.id.smGrid, "EquatorialGrid" );
        idToPreferenceKey.put( R.id.smPlanetNames, "PlanetNames" );
        idToPreferenceKey.put( R.id.smPlanetSize, "PlanetsSize" );
        idToPreferenceKey.put( R.id.smConstNames, "ConNames" );
        idToPreferenceKey.put( R.id.smConstImages, "ConImages" );
        idToPreferenceKey.put( R.id.smConstBoundaries, "ConBoundaries" );
        idToPreferenceKey.put( R.id.smConstFigures, "ConFigures" );
        idToPreferenceKey.put( R.id.smConstFiguresTraditional, "ConFiguresType" );
        idToPreferenceKey.put( R.id.smConstFiguresRey, "ConFiguresType" );

        idToPreferenceKey.put( R.id.hwMapSymbols, "MapSymbols" );
        idToPreferenceKey.put( R.id.hwGeoNames, "GeoNames" );
        idToPreferenceKey.put( R.id.hwGrid, "EarthGrid" );
        idToPreferenceKey.put( R.id.hwHighlighting, "Highlighting" );
        idToPreferenceKey.put( R.id.hwCurrents, "Currents" );
        idToPreferenceKey.put( R.id.hwClouds, "Clouds" );
        idToPreferenceKey.put( R.id.hwTimezones, "TimeZones" );
    }

    private void setupNaturalView( final View view ) {
        final int[] switchIds = new int[] {
                R.id.nvMapSymbols,
                R.id.nvGeoNames,
                R.id.nvGrid,
                R.id.nvHighlighting,
                R.id.nvCurrents,
                R.id.nvClouds,
                R.id.nvWeather,
                R.id.nvTimezones
        };
        final String modeName = "Natural View";
        setupSwitches( view, switchIds, modeName );

        naturalViewMapSymbols = view.findViewById( R.id.nvMapSymbols );
        // setOnCheckedChangeListener replaces the listener set in setupSwitches, so this one must
        // save the value itself as well as update the dependent switches. The other sections
        // repeat this pattern.
        naturalViewMapSymbols.setOnCheckedChangeListener( new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
                Settings.putPrefixedBoolean( "MapSymbols", modeName, isChecked );
                updateEnabledStates( view, switchIds, modeName );
            }
        } );

        naturalViewTimeZones = view.findViewById( R.id.nvTimezones );
    }

    private void setupWorldWonders( final View view ) {
        // Same pattern as Natural View. The Airplanes and Ships switches are left alone by
        // updateEnabledStates because neither name is in its dependent list.
        final int[] switchIds = new int[] {
                R.id.wwMapSymbols,
                R.id.wwGeoNames,
                R.id.wwGrid,
                R.id.wwHighlighting,
                R.id.wwAirplanes,
                R.id.wwShips,
                R.id.wwCurrents,
                R.id.wwClouds,
                R.id.wwWeather,
                R.id.wwTimezones
        };
        final String modeName = "World Wonders";
        setupSwitches( view, switchIds, modeName );

        worldWondersMapSymbols = view.findViewById( R.id.wwMapSymbols );
        worldWondersMapSymbols.setOnCheckedChangeListener( new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
                Settings.putPrefixedBoolean( "MapSymbols", modeName, isChecked );
                updateEnabledStates( view, switchIds, modeName );
            }
        } );

        worldWondersTimeZones = view.findViewById( R.id.wwTimezones );
    }

    private void setupAnimalWorld( final View view ) {
        // Same pattern with no Weather switch, so its dependents are GeoNames, EarthGrid,
        // Highlighting, Currents and TimeZones.
        final int[] switchIds = new int[] {
                R.id.awMapSymbols,
                R.id.awGeoNames,
                R.id.awGrid,
                R.id.awHighlighting,
                R.id.awCurrents,
                R.id.awClouds,
                R.id.awTimezones
        };
        final String modeName = "Animal World";
        setupSwitches( view, switchIds, modeName );

        animalWorldMapSymbols = view.findViewById( R.id.awMapSymbols );
        animalWorldMapSymbols.setOnCheckedChangeListener( new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
                Settings.putPrefixedBoolean( "MapSymbols", modeName, isChecked );
                updateEnabledStates( view, switchIds, modeName );
            }
        } );

        animalWorldTimeZones = view.findViewById( R.id.awTimezones );
    }

    private void setupPlantWorld( final View view ) {
        // Same switch set as Animal World, stored under the Plant World mode name.
        final int[] switchIds = new int[] {
                R.id.pwMapSymbols,
                R.id.pwGeoNames,
                R.id.pwGrid,
                R.id.pwHighlighting,
                R.id.pwCurrents,
                R.id.pwClouds,
                R.id.pwTimezones
        };
        final String modeName = "Plant World";
        setupSwitches( view, switchIds, modeName );

        plantWorldMapSymbols = view.findViewById( R.id.pwMapSymbols );
        plantWorldMapSymbols.setOnCheckedChangeListener( new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
                Settings.putPrefixedBoolean( "MapSymbols", modeName, isChecked );
                updateEnabledStates( view, switchIds, modeName );
            }
        } );

        plantWorldTimeZones = view.findViewById( R.id.pwTimezones );
    }

    private void setupHumanWorld( final View view ) {
        // Same switch set as Animal World, stored under the Human World mode name.
        final int[] switchIds = new int[] {
                R.id.hwMapSymbols,
                R.id.hwGeoNames,
                R.id.hwGrid,
                R.id.hwHighlighting,
                R.id.hwCurrents,
                R.id.hwClouds,
                R.id.hwTimezones
        };
        final String modeName = "Human World";
        setupSwitches( view, switchIds, modeName );

        humanWorldMapSymbols = view.findViewById( R.id.hwMapSymbols );
        humanWorldMapSymbols.setOnCheckedChangeListener( new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
                Settings.putPrefixedBoolean( "MapSymbols", modeName, isChecked );
                updateEnabledStates( view, switchIds, modeName );
            }
        } );

        humanWorldTimeZones = view.findViewById( R.id.hwTimezones );
    }

    private void setupSkyMap( final View view ) {
        // Unlike the other lists, this one has no TimeZones entry and none of the extra controls.
        // Those controls follow the Sky Map MapSymbols value instead.
        final int[] switchIds = new int[] {
                R.id.smMapSymbols,
                R.id.smStarNames,
                R.id.smGrid,
                R.id.smPlanetNames,
                R.id.smConstNames,
                R.id.smConstImages,
                R.id.smConstBoundaries,
                R.id.smConstFigures,
        };
        final String modeName = "Sky Map";
        setupSwitches( view, switchIds, modeName );

        skyMapMapSymbols = view.findViewById( R.id.smMapSymbols );
        skyMapMapSymbols.setOnCheckedChangeListener( new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
                Settings.putPrefixedBoolean( "MapSymbols", modeName, isChecked );
                updateEnabledStates( view, switchIds, modeName );

                // These three controls are outside switchIds, so updateEnabledStates does not
                // reach them and the listener enables them directly.
                reyFiguresButton.setEnabled( isChecked );
                traditionalFiguresButton.setEnabled( isChecked );
                planetSizeSeekBar.setEnabled( isChecked );
            }
        } );

        // Read once for the initial enabled state of the extra controls; later changes arrive
        // through the MapSymbols listener.
        boolean isMapSymbolsChecked = Settings.getPrefixedBoolean( "MapSymbols", modeName, true );

        int type = Settings.getPrefixedInt( "ConFiguresType", modeName, 0 );

        // A stored 0 selects the Rey button and any other value the traditional one, so 1 and 2
        // both select traditional. The checks happen before the listeners below are attached, so
        // loading writes nothing back.
        reyFiguresButton.setChecked( type == 0 );
        reyFiguresButton.setEnabled( isMapSymbolsChecked );

        traditionalFiguresButton.setChecked( type != 0 );
        traditionalFiguresButton.setEnabled( isMapSymbolsChecked );

        // Each button writes the value its own state implies, so whichever one fires, selecting
        // traditional stores 1 and selecting Rey stores 0.
        traditionalFiguresButton.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
                Settings.putPrefixedInt( "ConFiguresType", modeName, isChecked ? 1 : 0 );
            }
        } );

        reyFiguresButton.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
                Settings.putPrefixedInt( "ConFiguresType", modeName, isChecked ? 0 : 1 );
            }
        } );

        // The stored size maps to progress by multiplying by 100 and truncating: the default 0.5
        // gives 50, and 0.555 gives 55. Saving divides back, so progress 37 stores 0.37. Progress
        // is set before the listener is attached, so the loaded value is not saved again.
        float planetSize = Settings.getPrefixedFloat( "PlanetsSize", modeName, 0.5f );
        planetSizeSeekBar.setProgress( (int) (planetSize * 100.0f) );
        planetSizeSeekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
                Settings.putPrefixedFloat( "PlanetsSize", modeName, ((float)progress) / 100.0f );
            }

            @Override
            public void onStartTrackingTouch( SeekBar seekBar ) {
            }

            @Override
            public void onStopTrackingTouch( SeekBar seekBar ) {
            }
        } );

        planetSizeSeekBar.setEnabled( isMapSymbolsChecked );
    }

    // Switches depending on "MapSymbols" follow its state
    private void updateEnabledStates( View view, int[] switchIds, String modeName ) {
        // Reads the stored MapSymbols value, not the switch, so it must run after the value is
        // saved, as the MapSymbols listeners do. Only switches whose key is in the dependent list
        // change. MapSymbols itself, Clouds, Airplanes and Ships keep their enabled state, so a
        // Clouds switch disabled in setupSwitches stays disabled.
        boolean isEnabled = Settings.getPrefixedBoolean( "MapSymbols", modeName, true );
        List specificSwitches = Arrays.asList( "GeoNames", "EarthGrid", "Currents", "Weather", "TimeZones", "Highlighting" );

        // Sky Map has its own dependent names; PlanetsSize and ConFiguresType are absent because
        // setupSkyMap handles those controls.
        if( modeName.equals( "Sky Map" ) ) {
            specificSwitches = Arrays.asList( "PlanetNames", "StarNames", "EquatorialGrid", "ConNames", "ConImages", "ConBoundaries", "ConFigures" );
        }

        for( int switchId: switchIds ) {
            boolean isSpecific = specificSwitches.contains( idToPreferenceKey.get( switchId ) );
            if( isSpecific ) {
                Switch s = view.findViewById( switchId );
                s.setEnabled( isEnabled );
            }
        }
    }

    private void setupSwitches( View view, int[] switchIds, final String modeName  ) {
        for( int switchId: switchIds ) {
            // Null if the ID has no entry in idToPreferenceKey, which would make the equals calls
            // below throw.
            final String key = idToPreferenceKey.get( switchId );

            // Defaults apply only when nothing is stored: Clouds asks AppThread, TimeZones is off,
            // and every other key is on.
            boolean isDefaultChecked = key.equals( "Clouds" ) ? AppThread.getInstance().isCloudsEnabledByDefault() : true;
            if( key.equals( "TimeZones" ) ) {
                isDefaultChecked = false;
            }

            Switch s = view.findViewById( switchId );
            s.setChecked( Settings.getPrefixedBoolean( key, modeName, isDefaultChecked ) );
            // Attached before the Clouds adjustment, so forcing Clouds off when it is not allowed
            // also stores false for this mode.
            s.setOnCheckedChangeListener( new Switch.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
                    Settings.putPrefixedBoolean( key, modeName, isChecked );
                }
            } );

            if( key.equals( "Clouds" ) ) {
                boolean isCloudsSupported = AppThread.getInstance().isCloudsAllowed();
                s.setChecked( s.isChecked() && isCloudsSupported );
                s.setEnabled( isCloudsSupported );
            }

            // Hidden rather than disabled, so on phones the stored Highlighting value is still
            // loaded and kept while the switch is not shown.
            if( key.equals( "Highlighting" ) && !Settings.isTablet() ) {
                s.setVisibility( View.GONE );
            }
        }

        // Sets the initial enabled states once every switch in the section holds its stored value.
        updateEnabledStates( view, switchIds, modeName );
    }

    private void updateSectionVisibility() {
        // Hides all six sections, then shows the one whose mode name matches the current mode; a
        // mode not listed leaves every section hidden.
        naturalViewSettings.setVisibility( View.GONE );
        worldWondersSettings.setVisibility( View.GONE );
        animalWorldSettings.setVisibility( View.GONE );
        plantWorldSettings.setVisibility( View.GONE );
        skyMapSettings.setVisibility( View.GONE );
        humanWorldSettings.setVisibility( View.GONE );

        String mode = AppThread.getInstance().getCurrentModeID();
        switch( mode ) {
            case "Natural View":
                naturalViewSettings.setVisibility( View.VISIBLE );
                break;

            case "World Wonders":
                worldWondersSettings.setVisibility( View.VISIBLE );
                break;

            case "Animal World":
                animalWorldSettings.setVisibility( View.VISIBLE );
                break;

            case "Plant World":
                plantWorldSettings.setVisibility( View.VISIBLE );
                break;

            case "Human World":
                humanWorldSettings.setVisibility( View.VISIBLE );
                break;

            case "Sky Map":
                skyMapSettings.setVisibility( View.VISIBLE );
                break;
        }
    }

}

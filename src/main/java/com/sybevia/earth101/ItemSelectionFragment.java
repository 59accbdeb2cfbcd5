/*
 * Shows a single-choice list of mode or map options passed in as parcelled arguments and reports
 * each pick to the host activity, which must implement ItemSelectionListener. onCreateView unpacks
 * the "items", "layout", "selection" and "request" arguments and builds an ItemAdapter that
 * highlights one row; each click is forwarded with the stored request code, and mode lists also
 * get a footer with info and demo buttons. Static tables of modes and maps, with lookup helpers,
 * serve other code. isAvailable consults BillingManager so the adapter can mark locked entries
 * with install or update icons. selectItemByName moves the highlight and notifies the listener
 * after a short delay on the main thread.
 */
package com.sybevia.earth101;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Provides mode and overlay selection.
 */
public class ItemSelectionFragment extends BaseBackFragment {

    public interface ItemSelectionListener {

        /**
         * Receives the chosen option together with the request code the fragment got in its
         * "request" argument, so one host can tell several lists apart.
         */
        void onItemSelected( MapOption item, int request_code );
        /**
         * Fired by the facts button in the footer, which only lists using the mode cell layout
         * get; onDemoRequested comes from the demo button in the same footer.
         */
        void onItemInfoRequested();
        void onDemoRequested();

    }   // interface ItemSelectionListener

    /**
     * Set in onAttach and cleared in onDetach; every callback checks it for null, since clicks or
     * delayed tasks can run after detach.
     */
    private ItemSelectionListener listener;

    // Application modes
    private static final ModeOption[] modes = {
            new ModeOption( "Natural View", R.string.mode_NaturalView, R.drawable.modesel_naturalview, 0, "", "Physical" ),
            new ModeOption( "World Wonders", R.string.mode_WorldWonders, R.drawable.modesel_worldwonders, 0, "", "Political" ),
            new ModeOption( "Human World", R.string.mode_HumanWorld, R.drawable.modesel_humanworld, 2, "com.sybevia.earth101.human_world", "Languages" ),
            new ModeOption( "Animal World", R.string.mode_AnimalWorld, R.drawable.modesel_animalworld, 2, "com.sybevia.earth101.animal_world", "Vegetation" ),
            new ModeOption( "Plant World", R.string.mode_PlantWorld, R.drawable.modesel_plantworld, 2, "com.sybevia.earth101.plant_world", "Physical" ),
            new ModeOption( "Sky Map", R.string.mode_SkyMap, R.drawable.modesel_skymap, 2, "com.sybevia.earth101.sky_map", "" ),
    };

    /**
     * Map choices: a requirement of 0 means always available, and 2 ties the entry to the named
     * module, whose install state isAvailable looks up. Each mode's last argument equals one of
     * these names, except Sky Map, whose empty category finds nothing in findMap.
     */
    private static final MapOption[] maps = {
            new MapOption( "Physical", R.string.map_Physical, R.drawable.mapsel_geographical, 0, "" ),
            new MapOption( "Political", R.string.map_Political, R.drawable.mapsel_political, 0, "" ),
            new MapOption( "Languages", R.string.map_Languages, R.drawable.mapsel_languages, 2, "com.sybevia.earth101.human_world" ),
            new MapOption( "Vegetation", R.string.map_Vegetation, R.drawable.mapsel_biome, 2, "com.sybevia.earth101.animal_world" ),
    };

    // Item list
    private MapOption[] items;

    // A request code for onItemSelected
    private int request_code;

    // Item list adapter
    private ItemAdapter adapter;

    /**
     * A MapOption that also carries a category string; for the shown modes this is a map name such
     * as "Languages", or the empty string.
     */
    static final class ModeOption extends MapOption {

        /**
         * Rebuilds a ModeOption, category included, when Android unparcels one, as when the
         * "items" argument is read back.
         */
        public static final Creator CREATOR = new Creator() {
            public ModeOption createFromParcel( Parcel in ) {
                return new ModeOption( in );
            }
            public ModeOption[] newArray(int size) {
                return new ModeOption[size];
            }
        };

        private String category;

        /**
         * Reads the MapOption fields first, then the category, mirroring writeToParcel; the two
         * orders must stay in step or the fields come back shifted.
         */
        ModeOption( final Parcel parcel ) {

            super( parcel );
            category = parcel.readString();

        }

        ModeOption( String name_, int title_id_, int icon_id_, int requirement_, String module_, final String category_ ) {

            super( name_, title_id_, icon_id_, requirement_, module_ );
            category = category_;

        }

        String getCategory() { return category; }

        @Override
        public void writeToParcel( Parcel out, int flags ) {

            super.writeToParcel( out, flags );
            out.writeString( category );

        }

    }   // class ModeOption

    /**
     * One selectable entry: an internal name, string and drawable resource ids, and the module it
     * depends on. It is Parcelable so that arrays of entries can travel in fragment arguments.
     */
    public static class MapOption implements Parcelable {

        public static final Creator CREATOR = new Creator() {
            public MapOption createFromParcel( Parcel in ) {
                return new MapOption( in );
            }
            public MapOption[] newArray(int size) {
                return new MapOption[size];
            }
        };

        private String name;
        private int titleResId;
        private int iconResId;
        private String moduleName;
        private int requirement;    // 0 - no requirement, otherwise the module must be installed

        @Override
        public int describeContents() {

            return 0;

        }

        /**
         * The read order must equal the write order in writeToParcel: name, title, icon, module,
         * requirement. Requirement is read last here, although the other constructor takes it
         * before the module.
         */
        MapOption( final Parcel parcel ) {

            name = parcel.readString();
            titleResId = parcel.readInt();
            iconResId = parcel.readInt();
            moduleName = parcel.readString();
            requirement = parcel.readInt();

        }

        MapOption( String name_, int title_id_, int icon_id_, int requirement_, String module_ ) {

            name = name_;
            titleResId = title_id_;
            iconResId = icon_id_;
            requirement = requirement_;
            moduleName = module_;

        }

        /**
         * Returns true if item is available (requirement is empty or product is installed).
         */
        boolean isAvailable() {

            // A product that BillingManager does not know counts as unavailable.
            if( requirement == 0 ) {
                return true;
            }

            // A non-zero requirement always means a module lookup. Only INSTALLED or
            // UPDATE_AVAILABLE count, so a product with any other status keeps the entry locked.
            BillingManager.Product product_info = BillingManager.getInstance().findProduct( getModuleName() );
            return ( product_info != null ) &&
                    ( product_info.getStatus() == BillingManager.ProductStatus.INSTALLED ||
                            product_info.getStatus() == BillingManager.ProductStatus.UPDATE_AVAILABLE );

        }   // isAvailable()

        String getName() { return name; }

        String getModuleName() { return moduleName; }

        @Override
        public void writeToParcel( Parcel out, int flags ) {

            out.writeString( name );
            out.writeInt( titleResId );
            out.writeInt( iconResId );
            out.writeString( moduleName );
            out.writeInt( requirement );

        }

    }   // class ItemSelectionFragment.MapOption

    /**
     * Linear search by exact, case-sensitive name that returns the first match or null. A null
     * current_type also yields null, since equals(null) is false. Example: "Political" gives the
     * second entry, "political" gives null.
     */
    static MapOption findMap( final String current_type ) {

        MapOption item = null;
        for( MapOption map : maps ) {
            if( map.getName().equals( current_type )) {
                item = map;
                break;
            }
        }

        return item;

    }   // findMap()

    /**
     * Returns the static array itself, so a change made by a caller would be seen by every later
     * lookup.
     */
    static MapOption[] getMaps() { return maps; }

    /**
     * Finds mode by given name and returns it, null otherwise
     */
    static ModeOption findMode( final String current_type ) {

        ModeOption item = null;
        // The same exact-name search as findMap, run over all modes, including the one
        // getAvailableModes may hide.
        for( ModeOption mode : modes ) {
            if( mode.getName().equals( current_type )) {
                item = mode;
                break;
            }
        }

        return item;

    }   // findMode()

    /**
     * Returns the list of available modes.
     */
    static ModeOption[] getAvailableModes() {

        // When Plant World is available, the full static array is returned as is, not a copy.
        if( AppThread.getInstance().isPlantWorldAvailable() ) {
            return modes;
        }

        // Finds the index by name rather than by a fixed position, so reordering modes keeps this
        // working; the loop stops at the first match.
        int plant_world_index = -1;
        for( int i = 0; i < modes.length && plant_world_index == -1; ++i ) {
            if( modes[ i ].getName().equals( "Plant World" )) {
                plant_world_index = i;
            }
        }

        if( plant_world_index == -1 ) {
            return modes;
        }

        // Arrays.asList is fixed-size, so it is copied into an ArrayList before removing.
        // remove(int) drops the entry at that index. With the current table this yields five
        // modes, with Sky Map following Animal World.
        List<ModeOption> list = new ArrayList<>( Arrays.asList( modes ));
        list.remove( plant_world_index );

        return list.toArray( new ModeOption[0] );

    }   // getAvailableModes()

    /**
     * Empty public constructor, which Android needs to re-create the fragment; all settings arrive
     * through arguments.
     */
    public ItemSelectionFragment() {   }

    @Override
    public void onAttach( Context context ) {

        super.onAttach( context );
        // Fails fast when the host lacks the callback interface, so the later null checks only
        // cover the detached case.
        if( context instanceof ItemSelectionListener) {
            listener = (ItemSelectionListener) context;
        } else {
            throw new RuntimeException( context.toString() + " must implement ItemSelectionListener" );
        }

    }   // onAttach()

    /**
     * Caches the four child views of a cell so that recycled cells skip findViewById.
     */
    private static class ItemViewHolder {
        private ImageView backgroundImage;
        private ImageView installIcon;
        private ImageView updateIcon;
        private TextView nameText;
    }   // class ItemViewHolder

    /**
     * Draws MapOption cells and keeps its own highlighted index, which it shows by colour rather
     * than through the ListView checked state.
     */
    private class ItemAdapter extends ArrayAdapter {

        private final MapOption[] items;
        /**
         * Index of the highlighted row. It changes only through setSelected, and the list shows
         * the change only after notifyDataSetChanged.
         */
        private int selected_position;
        private final int layoutResId;

        private ItemAdapter( Context context, int layout, MapOption[] items ) {

            super( context, layout, items );
            layoutResId = layout;
            this.items = items;
            selected_position = 0; // first one is selected by default

        }   // ItemAdapter()

        /**
         * Returns the first index whose name equals item_name, or 0 when none does, so an unknown
         * or null name highlights the first row. Example: "Vegetation" in the map list gives 3,
         * "Sky Map" gives 0.
         */
        int indexOfName( final String item_name ) {

            for( int i = 0; i < items.length; ++i ) {
                if( items[ i ].name.equals( item_name )) {
                    return i;
                }
            }

            return 0;

        }   // indexOfName()

        void setSelected( int position ) {
            selected_position = position;
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent ) {

            View cell = convertView;
            ItemViewHolder holder;
            // Inflates a cell and builds its holder only for new cells; a recycled convertView
            // already carries its holder in its tag.
            if( cell == null ) {
                LayoutInflater li = LayoutInflater.from( getActivity() );
                cell = li.inflate( layoutResId, parent, false );
                holder = new ItemViewHolder();
                holder.backgroundImage = cell.findViewById( R.id.itemSelectionBackgroundImage );
                holder.installIcon = cell.findViewById( R.id.itemSelectionImage1 );
                holder.updateIcon = cell.findViewById( R.id.itemSelectionImage2 );
                holder.nameText = cell.findViewById( R.id.itemSelectionTextView );
                cell.setTag( holder );
            } else {
                holder = (ItemViewHolder) cell.getTag();
            }
            holder.backgroundImage.setImageResource( items[ position ].iconResId );
            holder.nameText.setText( items[ position ].titleResId );

            // Show install or install/update icon
            BillingManager.Product product_info =
                    BillingManager.getInstance().findProduct( items[ position ].getModuleName() );
            boolean is_available = items[ position ].isAvailable();
            // Both icons are hidden first, because a recycled cell may still show one from the
            // item it drew before.
            holder.installIcon.setVisibility( View.GONE );
            holder.updateIcon.setVisibility( View.GONE );
            // Locked items show the update icon when the product reports an update, and otherwise
            // the install icon; available items show neither.
            if( !is_available ) {
                if( product_info != null && product_info.hasUpdate() ) {
                    holder.updateIcon.setVisibility( View.VISIBLE );
                } else {
                    holder.installIcon.setVisibility( View.VISIBLE );
                }
            }

            // Set selected color
            if( position == selected_position ) {
                // Both branches set background and text colour, so a recycled cell never keeps an
                // old highlight.
                cell.setBackgroundResource( R.color.colorPrimary );
                holder.nameText.setTextColor( getResources().getColor( R.color.colorWhite ));
            } else {
                cell.setBackgroundResource( R.color.colorWhite );
                holder.nameText.setTextColor( getResources().getColor( R.color.colorBlack ));
            }

            return cell;

        }   // getView()

    }   // class ItemAdapter

    @Override
    public void onDetach() {

        super.onDetach();
        // Cleared so that pending clicks or the delayed task in selectItemByName do not call into
        // a detached host.
        listener = null;

    }   // onDetach()

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate( R.layout.fragment_item_selection, container, false );

        // Retrieve parameters and data
        Bundle arguments = getArguments();
        // Arrays.copyOf with MapOption[].class turns the Parcelable[] into a typed array, so every
        // element must be a MapOption or a subclass. Without "items", the field is left unchanged.
        Parcelable[] parcelable_array = arguments != null ? arguments.getParcelableArray( "items" ) : null;
        if( parcelable_array != null ) {
            items = Arrays.copyOf( parcelable_array, parcelable_array.length, MapOption[].class );
        }
        // Defaults to the mode cell layout; this value also decides below whether the footer is
        // added.
        int item_layout_id = arguments != null ? arguments.getInt( "layout", R.layout.mode_cell ) : R.layout.mode_cell;
        adapter = new ItemAdapter( getActivity(), item_layout_id, items );
        // A missing "selection" key yields null, which indexOfName maps to row 0.
        String current_item = arguments != null ? arguments.getString( "selection" ) : "";

        // Initialize view
        ListView listView = view.findViewById( R.id.itemSelectionListView );
        listView.setAdapter( adapter );
        listView.setChoiceMode( AbsListView.CHOICE_MODE_SINGLE );
        adapter.setSelected( adapter.indexOfName( current_item ));
        listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {

                // The highlight moves and the list redraws first, then the host gets the
                // fragment's items entry at the clicked position.
                adapter.setSelected( position );
                adapter.notifyDataSetChanged();
                if( listener != null ) {
                    listener.onItemSelected( items[ position ], request_code );
                }

            }   // onItemClick()
        });

        // Retrieve other parameters
        request_code = arguments != null ? arguments.getInt( "request" ) : 0;

        // Add footer with info and demo buttons if it is Modes list
        if( item_layout_id == R.layout.mode_cell ) {
            // The footer is inflated with no parent and attached to the list below; its two
            // buttons forward to the info and demo callbacks.
            final View footer_view = LayoutInflater.from( getActivity() ).inflate( R.layout.modes_footer_view, null );
            Button facts_button = footer_view.findViewById( R.id.factsButton );
            facts_button.setOnClickListener( new View.OnClickListener() {
                public void onClick( View button ) {

                    if( listener != null ) {
                        listener.onItemInfoRequested();
                    }

                }   // onClick()
            });

            Button demo_button = footer_view.findViewById( R.id.demoButton );
            demo_button.setOnClickListener( new View.OnClickListener() {
                public void onClick( View button ) {

                    if( listener != null ) {
                        listener.onDemoRequested();
                    }

                }   // onClick()
            });

            listView.addFooterView( footer_view );
        }

        return view;

    }   // onCreateView

    /**
     * Selects item by given name, sets selection and calls listener with small timeout.
     */
    void selectItemByName( String name, boolean animate ) {

        // Requires onCreateView to have run, since adapter is created there. An unknown name falls
        // back to index 0, so the first item is highlighted and reported.
        final int index = adapter.indexOfName( name );
        adapter.setSelected( index );
        adapter.notifyDataSetChanged();

        // Even a 0 ms delay posts the callback to run after the current main-thread work, never
        // inline; 300 ms lets the highlight show first when animating.
        long timeout = animate ? 300 : 0;
        new Handler( Looper.getMainLooper()).postDelayed( new Runnable() {
            public void run() {
                // Re-checked when the task runs, because onDetach may clear listener before the
                // delay ends.
                if( listener != null ) {
                    listener.onItemSelected( items[ index ], request_code );
                }
            }   // run()
        }, timeout );

    }   // selectItemByName()

}

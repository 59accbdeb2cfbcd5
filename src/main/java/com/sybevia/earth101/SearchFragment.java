/*
 * Shows a searchable list of map objects and a current-location button, and reports picks to a
 * host that must implement SearchFragmentListener. SearchAdapter loads all objects from ObjectsDB,
 * and filter, driven by the SearchView, rebuilds the visible list from objects that are not
 * excluded and whose type is among the current types. The location flow runs from the button
 * through a permission check, an optional rationale dialog and the permission launcher to
 * LocationProvider. Its callbacks store the location in AppThread and report object id 0. The
 * locationRequested flag is shared by these steps, and updateViews turns it into button and
 * progress bar visibility.
 */
package com.sybevia.earth101;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Provides object search functionality
 */
public class SearchFragment extends BaseBackFragment {

    /**
     * Implemented by the host activity; it receives an ObjectsDB object id, or 0 after a jump to
     * the current location.
     */
    public interface SearchFragmentListener {

        void onObjectSelected( int object_id );

    }

    private SearchFragmentListener listener;
    private ConstraintLayout locationLayout;
    private ProgressBar locationProgress;
    private ImageButton locationButton;
    private SearchAdapter adapter;
    private boolean hasLocationPermission = false;  // having permissions to access user location
    private boolean locationRequested = false;      // if location was requested from user location button
    private SearchView searchView;
    /**
     * Created with the fragment, so the constructor can attach its callbacks before any request is
     * made.
     */
    private final LocationProvider locationProvider = new LocationProvider();
    /**
     * Registered in a field initializer, which runs while the fragment is constructed and before
     * it is created, as the Activity Result API requires.
     */
    private final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), this::onPermissionResult );

    /**
     * On grant, the lookup continues only if the button started this request. On denial, the
     * request is cleared so that updateViews restores the button and hides the progress bar.
     */
    void onPermissionResult( Boolean isGranted ) {     // isGranted == true if permission was granted
        if( isGranted ) {
            Log.d( "Search fragment", "Permissions granted." );
            hasLocationPermission = true;
            if( locationRequested ) {
                requestLocation();
            }
        } else {
            locationRequested = false;
            updateViews();
            Log.d( "Search fragment", "Permissions denied." );
        }
    }   // onPermissionResult()

    public SearchFragment() {

        // Both provider callbacks end by refreshing the location views: a fix through
        // onLocationReady and stopLocating, a failure directly.
        locationProvider.setLocationListener( this::onLocationReceived );
        locationProvider.setFailureListener( this::onLocationFailed );

    }   // SearchFragment()

    /**
     * Holds the full object list and a filtered list built from it; getCount, getItem and getView
     * read only the filtered list.
     */
    static class SearchAdapter extends BaseAdapter {

        private final LayoutInflater inflater;
        private ArrayList<ObjectsDB.ObjectEntry> filteredItems = null;
        private final List<ObjectsDB.ObjectEntry> allItems;
        private final Set<Integer> excludedIds;
        private final int item_layout;
        private final Set<Integer> categories;

        private SearchAdapter( Context context_, int item_layout_ ) {

            item_layout = item_layout_;
            inflater = LayoutInflater.from( context_ );
            // These three sources are read once here; the adapter keeps the references for its
            // lifetime, and each onCreateView builds a new adapter.
            allItems = ObjectsDB.getInstance().getObjects();    // all objects
            excludedIds = AppThread.getInstance().getExcludedObjects();   // excluded object IDs
            categories = ObjectsDB.getInstance().getCurrentTypes();
            // Fills the list right away, so the panel opens showing every visible object.
            filter( "" );

        }   // SearchAdapter()

        /**
         * Excluded ids are dropped first, then the object is added only if its type is one of the
         * current categories; every filter result passes through both rules.
         */
        void addIfVisible( ArrayList<ObjectsDB.ObjectEntry> target, ObjectsDB.ObjectEntry object ) {

            if( excludedIds.contains( object.id )) {
                return;
            }

            if( categories.contains( object.typeId )) {
                target.add( object );
            }

        }   // addIfVisible()

        /**
         * Exposed for ObjectNameComparator. It orders by currentName ignoring case, so "paris" and
         * "Paris" compare equal.
         */
        public static int compareItems( ObjectsDB.ObjectEntry lhs, ObjectsDB.ObjectEntry rhs) {

            return compareNames( lhs, rhs );

        }   // compareItems()

        private static int compareNames( ObjectsDB.ObjectEntry lhs, ObjectsDB.ObjectEntry rhs) {

            return lhs.currentName().compareToIgnoreCase( rhs.currentName() );

        }

        void filter( String filterString ) {

            // An empty query lists all visible objects in ObjectsDB order, unsorted; any other
            // query splits the matches into two groups.
            if( filterString.isEmpty()) {
                filteredItems = new ArrayList<>( allItems.size());
                for( ObjectsDB.ObjectEntry object : allItems ) {
                    addIfVisible( filteredItems, object );
                }
                notifyDataSetChanged();
                return;
            }

            ArrayList<ObjectsDB.ObjectEntry> direct_matches = new ArrayList<>();
            ArrayList<ObjectsDB.ObjectEntry> indirect_matches = new ArrayList<>();
            for( ObjectsDB.ObjectEntry object : allItems ) {

                // Index 0 means a direct match and a positive index an indirect one; any other
                // value, such as a negative one, leaves the object out. Example: objects returning
                // 0 and 4 land in the first and second group respectively.
                int string_index = object.findAliasIndex( filterString );
                if( string_index == 0 ) {
                    // matching from the beginning of the string
                    addIfVisible( direct_matches, object );
                }
                if( string_index > 0 ) {
                    // matching not from the beginning
                    addIfVisible( indirect_matches, object );
                }

            }   // for all objects

            // Each group is sorted by name on its own, so all direct matches come before all
            // indirect ones, and each group is in case-insensitive alphabetical order.
            Comparator<ObjectsDB.ObjectEntry> comparator = new ObjectNameComparator();
            Collections.sort( direct_matches, comparator );
            Collections.sort( indirect_matches, comparator );
            filteredItems = new ArrayList<>(direct_matches.size() + indirect_matches.size());
            filteredItems.addAll( direct_matches );
            filteredItems.addAll( indirect_matches );

            notifyDataSetChanged();

        }   // filter()

        public int getCount() {
            // Copes with the null list, which exists only until the constructor's first filter
            // call.
            return filteredItems != null ? filteredItems.size() : 0;
        }

        public Object getItem( int position ) {
            return filteredItems.get(position);
        }

        public long getItemId( int position ) {
            // Row ids are just positions, which change whenever filter runs.
            return position;
        }

        public View getView( int position, View convertView, ViewGroup parent) {

            View vi = convertView;
            if( vi == null ) {
                // Only new rows are inflated, and item_layout must contain R.id.objectName;
                // recycled rows are simply relabelled.
                vi = inflater.inflate( item_layout, parent, false );
            }
            if( vi != null ) {
                TextView text = vi.findViewById( R.id.objectName );
                text.setText( filteredItems.get(position ).currentName() );
            }

            return vi;

        }   // getView()

    }   // class SearchAdapter

    /**
     * Shows modal dialog with given title, message and listener of "positive" (OK) button press
     */
    private void showDialog( Activity activity, int title, int text, DialogInterface.OnClickListener listener ) {

        // Only a positive OK button is set, and listener runs when it is pressed.
        AlertDialog dialog = new AlertDialog.Builder( activity, R.style.DialogCommon )
                .setTitle( title )
                .setMessage( text )
                .setPositiveButton( android.R.string.ok, listener )
                .create();
        dialog.show();

    }

    private void stopLocating() {

        // Stops provider updates, clears the request flag and refreshes the views. It is called on
        // success, on a failed start and when the view is destroyed.
        locationProvider.stopUpdatingLocation();
        locationRequested = false;
        updateViews();

    }   // stopLocating()

    @Override
    public void onAttach( Context context ) {

        super.onAttach( context );
        // Fails fast when the host lacks the callback interface.
        if( context instanceof SearchFragmentListener ) {
            listener = (SearchFragmentListener) context;
        } else {
            throw new RuntimeException( context + " must implement SearchFragmentListener" );
        }

    }   // onAttach()

    void setSearchQuery( String query ) {

        if( searchView != null ) {
            // Passing true submits the query, so the results are filtered again at once; nothing
            // happens before onCreateView sets searchView.
            searchView.setQuery( query, true );
        }

    }   // setSearchQuery()

    @Override
    public void onCreate( Bundle savedInstanceState ) {

        super.onCreate( savedInstanceState );

    }   // onCreate()

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

        View view = inflater.inflate( R.layout.fragment_search, container, false );
        view.requestFocus();
        searchView = view.findViewById( R.id.searchView );
        // A new adapter per view reloads objects, exclusions and current types from their sources.
        adapter = new SearchAdapter( getContext(), R.layout.search_cell );
        ListView list_view = view.findViewById( R.id.searchResults );
        list_view.setAdapter( adapter );
        list_view.setOnItemClickListener( this::onObjectClicked );
        // Typing and submitting both rerun filter with the current text, so the results follow
        // every keystroke.
        searchView.setOnQueryTextListener( new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit( String s ) {
                adapter.filter( s );
                return true;
            }
            @Override
            public boolean onQueryTextChange( String s ) {
                adapter.filter( s );
                return true;
            }
        });
        locationLayout = view.findViewById( R.id.currentLocationLayout );
        locationProgress = view.findViewById( R.id.currentLocationProgressBar );
        locationButton = view.findViewById( R.id.currentLocationButton );
        locationButton.setOnClickListener( this::onLocationButtonClicked );
        // updateViews runs last, because it touches the three location views looked up just above.
        updateViews();

        return view;

    }   // onCreateView()

    @Override
    public void onDetach() {

        super.onDetach();
        // Cleared so that later location results or clicks cannot reach a detached host.
        listener = null;

    }   // onDetach()

    @Override
    public void onDestroyView() {

        // Stops locating, so a fix that arrives after the panel is gone changes nothing.
        stopLocating();
        // Hides the keyboard before super.onDestroyView() while the view's window token is still reachable.
        // Skipped when the view or the context is null.
        View view = getView();
        Context context = getContext();
        if( view != null && context != null ) {
            InputMethodManager imm = (InputMethodManager)context.getSystemService( Context.INPUT_METHOD_SERVICE );
            if( imm != null ) {
                imm.hideSoftInputFromWindow( view.getWindowToken(), 0 );
            }
        }
        super.onDestroyView();

    }   // onDestroyView()

    /**
     * Sets search query text to zero length (empty string)
     */
    void clearSearchQuery() {

        if( searchView != null ) {
            // Submitting an empty query makes filter list all visible objects again, in ObjectsDB
            // order.
            searchView.setQuery( "", true);
        }

    }   // clearSearchQuery()

    /**
     * Returns current search query text
     */
    String getSearchQuery() {

        // Stays empty until onCreateView has set searchView.
        String query = "";
        if( searchView != null ) {
            query = searchView.getQuery().toString();
        }

        return query;

    }   // getSearchQuery()

    /**
     * Selects item with given index as a search result
     */
    void selectItem( int position ) {

        // Ignored when there is no adapter or host; position must lie within the current filtered
        // list.
        if( adapter != null && listener != null ) {
            ObjectsDB.ObjectEntry object = (ObjectsDB.ObjectEntry) adapter.getItem( position );
            listener.onObjectSelected( object.id );
        }

    }   // selectItem()

    /**
     * Returns true if access_coarse_location permission is granted
     */
    private boolean hasCoarseLocationPermission( Activity activity ) {

        // Also records the result in hasLocationPermission; a null activity counts as not granted.
        if( activity != null && PackageManager.PERMISSION_GRANTED ==
                ContextCompat.checkSelfPermission( activity, Manifest.permission.ACCESS_COARSE_LOCATION )) {
            hasLocationPermission = true;  // it has location permissions
        } else {
            hasLocationPermission = false; // it doesn't have location permissions
        }

        return hasLocationPermission;

    }   // hasCoarseLocationPermission()

    void onObjectClicked( AdapterView<?> parent, View view, int position, long id ) {

        // List positions equal filtered-list indexes, since the list has no headers or footers.
        // The analytics event carries the object's wiki title.
        ObjectsDB.ObjectEntry object = (ObjectsDB.ObjectEntry) adapter.getItem( position );
        String wikiTitle = ObjectsDB.getInstance().getObjectWikiID( object.id );
        AnalyticsTracker.getInstance().sendEvent( "objectSearchClicked", wikiTitle );
        if( listener != null ) {
            listener.onObjectSelected( object.id );
        }

    }   // onObjectClicked()

    void onLocationButtonClicked( View view ) {

        AnalyticsTracker.getInstance().sendEvent( "currentLocationClicked" );
        Activity activity = getActivity();
        if( activity != null ) {
            // The flag is set and the views refreshed before permission is asked for, so the
            // progress bar shows while the system prompt or the rationale dialog is up.
            locationRequested = true;
            updateViews();
            if( !hasCoarseLocationPermission( activity )) {
                // Without permission, the flow continues in onPermissionResult, which calls
                // requestLocation only while locationRequested is still set.
                requestLocationPermission( activity );
            } else {
                requestLocation();
            }
        }

    }   // onLocationButtonClicked()

    private void requestLocation() {

        // A location already stored in AppThread is used directly, and the provider is not
        // started.
        if( AppThread.getInstance().isLocationSet()) {
            onLocationReady();
            return;
        }

        Activity activity = getActivity();
        if( null == activity ) {
            return;
        }

        // If the provider cannot start, the request is dropped and the button comes back.
        if( !locationProvider.startUpdatingLocation() ) {
            Log.d( "Search fragment", "mLocationProvider.startUpdatingLocation() failed." );
            stopLocating();
        }

    }   // requestLocation()

    private void onLocationReady() {

        // Updates are stopped first, so a second fix does not repeat the jump.
        stopLocating();
        AppThread.getInstance().goToCurrentLocation();
        if( listener != null ) {
            // Id 0 follows goToCurrentLocation. Hosts must handle it alongside real object ids.
            listener.onObjectSelected( 0  );
        }

    }   // onLocationReady()

    /**
     * Location provider failed to get current location
     */
    void onLocationFailed() {

        locationRequested = false;
        updateViews();

    }   // onLocationFailed()

    /**
     * Location provider delivered current location
     */
    void onLocationReceived( float latitude, float longitude ) {

        // setLocation is given longitude first, then latitude, the reverse of this method's
        // parameters.
        AppThread.getInstance().setLocation( longitude, latitude );
        onLocationReady();

    }   // onLocationReceived()

    /**
     * User pressed OK button in the location rationale dialog.
     */
    void onRationaleAccepted( DialogInterface dialogInterface, int id ) {

        // Request the permission. The result is delivered to the permission launcher callback
        permissionLauncher.launch( Manifest.permission.ACCESS_COARSE_LOCATION );

    }   // onRationaleAccepted()

    /**
     * Requests user permission to get current location.
     */
    private void requestLocationPermission( Activity activity ) {

        // An explanation is shown when Android reports that one is due, such as after an earlier
        // denial; the dialog's OK button then launches the same request.
        if( ActivityCompat.shouldShowRequestPermissionRationale( activity, Manifest.permission.ACCESS_COARSE_LOCATION )) {
            Log.i( "Search fragment", "Displaying permission rationale to provide additional context." );
            showDialog( activity, R.string.location_rationale_title, R.string.location_rationale, this::onRationaleAccepted );
        } else {
            Log.i( "Search fragment", "Requesting permission" );
            permissionLauncher.launch( Manifest.permission.ACCESS_COARSE_LOCATION );
        }

    }   // requestLocationPermission()

    /**
     * Initializes views with location information availabilities and current state
     */
    private void updateViews() {

        Bundle arguments = getArguments();
        // The whole location row is hidden only when "hideLocationButton" is present and true;
        // without the key, its visibility is left as it is.
        if( arguments != null && arguments.containsKey( "hideLocationButton" )) {
            boolean hide = arguments.getBoolean( "hideLocationButton" );
            locationLayout.setVisibility( hide ? View.GONE : View.VISIBLE );
        }

        // INVISIBLE rather than GONE keeps the button's space, so swapping it with the progress
        // bar does not shift the layout. The button is also disabled so a second tap cannot start
        // another request.
        locationButton.setVisibility( locationRequested ? View.INVISIBLE : View.VISIBLE );
        locationButton.setEnabled( !locationRequested );
        locationProgress.setVisibility( locationRequested ? View.VISIBLE : View.INVISIBLE );

    }   // updateViews()

}

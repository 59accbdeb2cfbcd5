/*
 * Shows a swipeable pager of Earth fact pages that wraps around at both ends and opens on a random
 * inner page. Swipes and the previous and next buttons move the pager. When scrolling settles on
 * the first or last page, the page-change listener jumps without animation to the matching inner
 * page, so the buttons keep leading round even though they stop at the ends. A tap on the
 * fragment's root view asks the hosting MainActivity to remove its status panel.
 */
package com.sybevia.earth101;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.Random;

public class FactsFragment extends Fragment {

    /**
     * Fixes the adapter's constructor arguments for the fact pages; what they select is decided
     * inside ImagePagerAdapter.
     */
    private static class EarthFactPagerAdapter extends ImagePagerAdapter {
        EarthFactPagerAdapter( androidx.fragment.app.FragmentManager fm ) {
            super( fm, "earthfact", true );
        }
    }

    /**
     * Kept as a field because the scroll-state listener and the button handlers read it after
     * onCreateView returns, and onDestroyView removes its listeners.
     */
    private ViewPager factsPager;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View fragmentView = inflater.inflate( R.layout.fragment_facts, container, false );

        // Consumes every touch that reaches the root view and turns it into a click, so the click
        // listener below runs for taps that no child view takes.
        fragmentView.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch( View view, MotionEvent motionEvent ) {
                view.performClick();
                return true;
            }
        } );

        fragmentView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                androidx.fragment.app.FragmentActivity parentActivity = getActivity();
                if( parentActivity instanceof MainActivity ) {
                    ((MainActivity)parentActivity).removeStatusPanel();
                }
            }
        } );

        ImagePagerAdapter adapter = new EarthFactPagerAdapter( getChildFragmentManager() );
        factsPager = fragmentView.findViewById( R.id.factsPager );
        factsPager.setAdapter( adapter );

        factsPager.addOnPageChangeListener( new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels ) {
            }

            @Override
            public void onPageScrollStateChanged( int state ) {
                // Acts only once scrolling has come to rest, so the jump never cuts into a drag or
                // an animation. With count 6, settling on page 0 moves to page 4 and settling on
                // page 5 moves to page 1.
                if( state == ViewPager.SCROLL_STATE_IDLE ) {
                    int position = factsPager.getCurrentItem();
                    androidx.viewpager.widget.PagerAdapter pagerAdapter = factsPager.getAdapter();
                    if( pagerAdapter != null ) {
                        int count = pagerAdapter.getCount();

                        // Jump from the edge pages to the matching inner page to scroll endlessly
                        if( position == 0 ) {
                            factsPager.setCurrentItem( count - 2, false );
                        } else if( position == count - 1 ) {
                            factsPager.setCurrentItem( 1, false );
                        }
                    }
                }
            }

            @Override
            public void onPageSelected( int position ) {
            }
        } );

        // nextInt(count - 2) + 1 gives a start page from 1 to count - 2, so with count 6 it lies
        // in 1 to 4. count must be at least 3, because nextInt throws for a bound of 0 or less.
        int position = new Random().nextInt( adapter.getCount() - 2 ) + 1;
        factsPager.setCurrentItem( position, false );

        ImageButton previousButton = fragmentView.findViewById( R.id.factsPrev );
        previousButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                int position = factsPager.getCurrentItem();
                // The guard keeps the index in range. Wrapping comes from the idle-state jump that
                // follows once the animated scroll lands on page 0.
                if( position > 0 ) {
                    factsPager.setCurrentItem( position - 1, true );
                }
            }
        } );

        ImageButton nextButton = fragmentView.findViewById( R.id.factsNext );
        nextButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                int position = factsPager.getCurrentItem();
                androidx.viewpager.widget.PagerAdapter adapter = factsPager.getAdapter();
                if( adapter != null  ) {
                    // Stops at the last index, count - 1. As with the previous button, the
                    // idle-state jump then carries the pager back to page 1.
                    if( position < adapter.getCount() - 1 ) {
                        factsPager.setCurrentItem( position + 1, true );
                    }
                }
            }
        } );

        return fragmentView;
    }

    @Override
    public void onDestroyView() {
        // Removes the page-change listener, whose anonymous class holds this fragment, before the
        // view is torn down.
        factsPager.clearOnPageChangeListeners();
        super.onDestroyView();
    }

}

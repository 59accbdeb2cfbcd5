/*
 * Hosts one fragment, named in the launching intent, in a container built in code. On phones,
 * MainActivity.openPage starts this activity, and the fragment receives the same extras it would
 * get as a tablet panel.
 */
package com.sybevia.earth101;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

/**
 * Shows, on its own screen, the fragment whose class name comes in the "fragmentClass" extra, with
 * the intent's extras (such as "addons" and "pageID") as its arguments: the preference, add-on,
 * help and action recorder pages on a phone.
 */
public class FragmentActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        // The fixed id lets the fragment manager find the container again when it restores
        // fragments after recreation.
        container.setId(R.id.fragmentActivityContainer);
        setContentView(container);
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            Fragment fragment = getSupportFragmentManager().getFragmentFactory()
                    .instantiate(getClassLoader(), extras.getString("fragmentClass"));
            // All extras become the arguments, including fragmentClass itself.
            fragment.setArguments(extras);
            getSupportFragmentManager().beginTransaction().add(R.id.fragmentActivityContainer, fragment).commit();
        }
    }

    @Override
    String getScreenName() {
        String fragmentClass = getIntent().getStringExtra("fragmentClass");
        // Keeps the simple class name: "com.sybevia.earth101.HelpFragment" gives "HelpFragment". A
        // name without a dot stays whole, because lastIndexOf returns -1.
        return fragmentClass.substring(fragmentClass.lastIndexOf('.') + 1);
    }
}

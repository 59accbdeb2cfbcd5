package com.sybevia.earth101;

/**
 * Turns the permission request result into the owning fragment's onPermissionResult.
 */
public final class PermissionResultListener implements androidx.activity.result.ActivityResultCallback {

    public final SearchFragment owner;

    public PermissionResultListener(SearchFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onActivityResult(Object input) {
        // A non-Boolean result throws ClassCastException.
        this.owner.onPermissionResult((Boolean) input);
    }
}

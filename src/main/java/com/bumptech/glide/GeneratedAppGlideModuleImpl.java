/*
 * Makes Glide build this app's own request manager type. Glide asks the factory returned here for
 * a manager whenever it needs one for a lifecycle, so each manager it hands out comes from this
 * class.
 */
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.sybevia.earth101.AppRequestManager;

import java.util.Collections;
import java.util.Set;

/**
 * The app's Glide module, in the form Glide's annotation processor would generate it (the build
 * runs no processor). Glide looks this class up by name on first use and takes its request manager
 * factory, so Glide.with(..) hands out AppRequestManager instances, which GlideHelper casts to.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    public GeneratedAppGlideModuleImpl(Context context) {
    }

    @Override
    public Set<Class<?>> getExcludedModuleClasses() {
        // An empty set tells Glide to exclude no other module.
        return Collections.emptySet();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        return new RequestManagerRetriever.RequestManagerFactory() {
            @Override
            public RequestManager build(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
                // Builds a new AppRequestManager on every call, from exactly the objects Glide
                // passes in; Glide decides when to call it.
                return new AppRequestManager(glide, lifecycle, treeNode, context);
            }
        };
    }
}

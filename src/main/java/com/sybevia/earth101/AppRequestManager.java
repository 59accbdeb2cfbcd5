/*
 * A Glide request manager that makes every builder an AppRequestBuilder and every stored option
 * set an AppRequestOptions. Callers therefore get the app's own types from asBitmap, asDrawable
 * and the two load helpers without casting.
 */
package com.sybevia.earth101;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

public class AppRequestManager extends RequestManager {
	public AppRequestManager(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
		super(glide, lifecycle, treeNode, context);
	}

	@Override
	public AppRequestBuilder asBitmap() {
		return (AppRequestBuilder)super.asBitmap();
	}

	@Override
	public AppRequestBuilder asDrawable() {
		return (AppRequestBuilder)super.asDrawable();
	}

	/**
	 * Delegates to the base load, which in Glide builds through asDrawable and so through as,
	 * which is why the cast holds.
	 */
	public AppRequestBuilder loadDrawable(Drawable drawable) {
		return (AppRequestBuilder)super.load(drawable);
	}

	public AppRequestBuilder loadFile(File file) {
		return (AppRequestBuilder)super.load(file);
	}

	@Override
	protected void setRequestOptions(RequestOptions requestOptions) {
		// Options of any other class are copied into a new AppRequestOptions through apply, so the
		// stored options can always be cast to the app type.
		if (requestOptions instanceof AppRequestOptions) {
			super.setRequestOptions(requestOptions);
		}
		else {
			super.setRequestOptions(new AppRequestOptions().apply(requestOptions));
		}
	}

	/**
	 * Every builder this manager creates is an AppRequestBuilder, which the casts in asBitmap,
	 * asDrawable and the load helpers depend on.
	 */
	@Override
	public AppRequestBuilder as(Class resourceClass) {
		return (new AppRequestBuilder(glide, this, resourceClass, context));
	}
}

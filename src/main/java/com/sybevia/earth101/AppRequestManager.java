package com.sybevia.earth101;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import java.io.File;

public class AppRequestManager extends RequestManager {
	public AppRequestManager(Glide glide, o1.h_2 lifecycle, o1.n_2 treeNode, Context context) {
		super(glide, lifecycle, treeNode, context);
	}

	@Override
	public AppRequestBuilder m() {
		return (AppRequestBuilder)super.m();
	}

	@Override
	public AppRequestBuilder n() {
		return (AppRequestBuilder)super.n();
	}

	public AppRequestBuilder loadDrawable(Drawable drawable) {
		return (AppRequestBuilder)super.load(drawable);
	}

	public AppRequestBuilder loadFile(File file) {
		return (AppRequestBuilder)super.load(file);
	}

	/**
	 * Options of any other class are wrapped in AppRequestOptions, so casts on the stored options
	 * hold.
	 */
	@Override
	protected void v(r1.e_2 requestOptions) {
		if (requestOptions instanceof AppRequestOptions) {
			super.v(requestOptions);
		}
		else {
			super.v(new AppRequestOptions().a(requestOptions));
		}
	}

	/**
	 * Every builder this manager creates is an AppRequestBuilder, which the casts in m, n and the
	 * load helpers depend on.
	 */
	@Override
	public AppRequestBuilder as(Class resourceClass) {
		return (new AppRequestBuilder(a, this, resourceClass, b));
	}
}

/*
 * A Glide request builder whose chaining methods return AppRequestBuilder, so clone, apply and
 * load keep the app's type. Each override calls the superclass and casts the result. The cast
 * holds as long as the base returns this builder or a copy of it.
 */
package com.sybevia.earth101;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.BaseRequestOptions;

import java.io.File;

public class AppRequestBuilder extends RequestBuilder {
	/**
	 * Package-private; AppRequestManager.as creates these for every resource class.
	 */
	AppRequestBuilder(Glide glide, RequestManager requestManager, Class transcodeClass, Context context) {
		super(glide, requestManager, transcodeClass, context);
	}

	@Override
	public AppRequestBuilder clone() {
		return (AppRequestBuilder)super.clone();
	}

	@Override
	public AppRequestBuilder apply(BaseRequestOptions requestOptions) {
		return (AppRequestBuilder)super.apply(requestOptions);
	}

	@Override
	public AppRequestBuilder load(Drawable drawable) {
		return (AppRequestBuilder)super.load(drawable);
	}

	@Override
	public AppRequestBuilder load(File file) {
		return (AppRequestBuilder)super.load(file);
	}

	@Override
	public AppRequestBuilder load(Object model) {
		return (AppRequestBuilder)super.load(model);
	}
}

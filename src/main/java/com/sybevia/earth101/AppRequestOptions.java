/*
 * Glide request options whose chained setters return AppRequestOptions instead of the base type,
 * so a chain started from this class keeps its type to the end. Each override only calls the
 * superclass and casts the result. The cast holds as long as the base method returns this object
 * or a clone of it, since a clone made by Object.clone keeps the runtime class. AppRequestManager
 * wraps any other options in this class before storing them.
 */
package com.sybevia.earth101;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

public final class AppRequestOptions extends RequestOptions {
	@Override
	public final AppRequestOptions optionalFitCenter() {
		return (AppRequestOptions)super.optionalFitCenter();
	}

	@Override
	public final AppRequestOptions apply(BaseRequestOptions baseRequestOptions) {
		// Copies the settings of the given options onto this one; AppRequestManager uses it to
		// convert plain options.
		return (AppRequestOptions)super.apply(baseRequestOptions);
	}

	@Override
	public final AppRequestOptions lock() {
		// In Glide, a later change to locked options throws unless autoClone was used.
		return (AppRequestOptions)super.lock();
	}

	@Override
	public final AppRequestOptions optionalCenterInside() {
		return (AppRequestOptions)super.optionalCenterInside();
	}

	@Override
	public final AppRequestOptions autoClone() {
		// Locks the options and makes each later change go to a fresh copy, leaving the shared
		// instance unchanged.
		return (AppRequestOptions)super.autoClone();
	}

	@Override
	public final AppRequestOptions clone() {
		return (AppRequestOptions)super.clone();
	}

	@Override
	public final AppRequestOptions decode(Class resourceClass) {
		return (AppRequestOptions)super.decode(resourceClass);
	}

	@Override
	public final AppRequestOptions diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
		return (AppRequestOptions)super.diskCacheStrategy(diskCacheStrategy);
	}

	@Override
	public final AppRequestOptions downsample(DownsampleStrategy downsampleStrategy) {
		return (AppRequestOptions)super.downsample(downsampleStrategy);
	}

	@Override
	public final AppRequestOptions optionalCenterCrop() {
		return (AppRequestOptions)super.optionalCenterCrop();
	}

	@Override
	public final AppRequestOptions override(int overrideWidth, int overrideHeight) {
		// Width and height in pixels to load at, instead of the target's own size.
		return (AppRequestOptions)super.override(overrideWidth, overrideHeight);
	}

	@Override
	public final AppRequestOptions priority(Priority priority) {
		return (AppRequestOptions)super.priority(priority);
	}

	@Override
	public final AppRequestOptions set(Option option, Object value) {
		return (AppRequestOptions)super.set(option, value);
	}

	@Override
	public final AppRequestOptions signature(Key key) {
		return (AppRequestOptions)super.signature(key);
	}

	@Override
	public final AppRequestOptions sizeMultiplier(float sizeMultiplier) {
		// Glide accepts values from 0 to 1; for example, 0.5 on a 200 by 100 view loads the image
		// at 100 by 50.
		return (AppRequestOptions)super.sizeMultiplier(sizeMultiplier);
	}

	@Override
	public final AppRequestOptions skipMemoryCache(boolean skipMemoryCache) {
		return (AppRequestOptions)super.skipMemoryCache(skipMemoryCache);
	}

	@Override
	public final AppRequestOptions transform(Transformation transformation) {
		return (AppRequestOptions)super.transform(transformation);
	}

	@Override
	public final AppRequestOptions useAnimationPool(boolean isTransformationRequired) {
		return (AppRequestOptions)super.useAnimationPool(isTransformationRequired);
	}

}

package com.sybevia.earth101;

/**
 * Each override only narrows the return type, so chained option calls keep the AppRequestOptions
 * type. The casts assume the base methods return an object of this same class.
 */
public final class AppRequestOptions extends r1.e_2 {
	@Override
	public final AppRequestOptions O() {
		return (AppRequestOptions)super.O();
	}

	@Override
	public final AppRequestOptions a(r1.e_2 baseRequestOptions) {
		return (AppRequestOptions)super.a(baseRequestOptions);
	}

	@Override
	public final AppRequestOptions L() {
		return (AppRequestOptions)super.L();
	}

	@Override
	public final AppRequestOptions N() {
		return (AppRequestOptions)super.N();
	}

	@Override
	public final AppRequestOptions b() {
		return (AppRequestOptions)super.b();
	}

	/**
	 * A clone keeps the runtime class, so the cast holds.
	 */
	@Override
	public final AppRequestOptions clone() {
		return (AppRequestOptions)super.clone();
	}

	@Override
	public final AppRequestOptions e(Class resourceClass) {
		return (AppRequestOptions)super.e(resourceClass);
	}

	@Override
	public final AppRequestOptions g(a1.i_2 diskCacheStrategy) {
		return (AppRequestOptions)super.g(diskCacheStrategy);
	}

	@Override
	public final AppRequestOptions i(i1.j_2 downsampleStrategy) {
		return (AppRequestOptions)super.i(downsampleStrategy);
	}

	@Override
	public final AppRequestOptions M() {
		return (AppRequestOptions)super.M();
	}

	@Override
	public final AppRequestOptions R(int overrideWidth, int overrideHeight) {
		return (AppRequestOptions)super.R(overrideWidth, overrideHeight);
	}

	@Override
	public final AppRequestOptions S(com.bumptech.glide.h_2 priority) {
		return (AppRequestOptions)super.S(priority);
	}

	@Override
	public final AppRequestOptions V(x0.i_2 option, Object value) {
		return (AppRequestOptions)super.V(option, value);
	}

	@Override
	public final AppRequestOptions W(x0.h_2 key) {
		return (AppRequestOptions)super.W(key);
	}

	@Override
	public final AppRequestOptions Y(float sizeMultiplier) {
		return (AppRequestOptions)super.Y(sizeMultiplier);
	}

	@Override
	public final AppRequestOptions Z(boolean skipMemoryCache) {
		return (AppRequestOptions)super.Z(skipMemoryCache);
	}

	@Override
	public final AppRequestOptions c0(x0.m_2 transformation) {
		return (AppRequestOptions)super.c0(transformation);
	}

	@Override
	public final AppRequestOptions e0(boolean isTransformationRequired) {
		return (AppRequestOptions)super.e0(isTransformationRequired);
	}

}

/*
 * Returns the ABIs the device supports, as reported by Build.SUPPORTED_ABIS.
 */
package com.sybevia.earth101;

import android.os.Build;

public abstract class AbiUtils
{
	public static String[] getSupportedAbis()
	{
	    return Build.SUPPORTED_ABIS;
    }
}

/*
 * Static access to the private "earth3d" SharedPreferences. Each getter writes its default back
 * when the key is absent, so reading a setting also stores it. Prefixed variants join prefix and
 * key with an underscore before delegating or writing. Writes use apply, except putBooleanSync,
 * which uses commit. The whole store can be exported as Base64 of a Java-serialized map and
 * restored from that text, with deserialization limited to an allowlist of class names.
 */
package com.sybevia.earth101;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.Keep;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class Settings {

	/**
	 * Cached result of the first isFirstRun call; meaningful only once firstRunChecked is set.
	 */
	static boolean firstRun;
	static boolean firstRunChecked;

	/**
	 * Class names accepted on restore: the map and set containers, String and the boxed scalar
	 * types. Number is needed because resolveClass also sees the superclass descriptor of Integer,
	 * Float and Long.
	 */
	private static final Set<String> PREFS_CLASSES = new HashSet<>(Arrays.asList(
			"java.util.HashMap", "java.util.HashSet", "java.lang.String", "java.lang.Number",
			"java.lang.Boolean", "java.lang.Integer", "java.lang.Float", "java.lang.Long"));

	/**
	 * Any other class name, including a superclass, aborts reading with InvalidClassException
	 * before that class is loaded.
	 */
	private static ObjectInputStream openPrefsStream(InputStream in) throws IOException
	{
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!PREFS_CLASSES.contains(desc.getName()))
					throw new InvalidClassException(desc.getName(), "Unexpected class in preferences");
				return super.resolveClass(desc);
			}
		};
	}

	static boolean getBoolean(String key, boolean defaultValue)
	{
		SharedPreferences prefs = getPrefs();
		// A missing key is written with the default through apply, which updates the in-memory map
		// at once, so the read below and later exports see it. A key stored with another type
		// makes the typed read throw ClassCastException.
		if (!prefs.contains(key))
			putBoolean(key, defaultValue);

		return prefs.getBoolean(key, defaultValue);
	}

    /**
     * Keys become prefix + "_" + key, e.g. prefix "earth" and key "Grid" read "earth_Grid".
     */
    static boolean getPrefixedBoolean(String key, String prefix, boolean defaultValue)
    {
        return getBoolean(prefix + "_" + key, defaultValue);
    }

	static float getFloat(String key, float defaultValue)
	{
		SharedPreferences prefs = getPrefs();
		if (!prefs.contains(key))
			putFloat(key, defaultValue);

		return prefs.getFloat(key, defaultValue);
	}

	static float getPrefixedFloat(String key, String prefix, float defaultValue)
    {
		return getFloat(prefix + "_" + key, defaultValue);
	}

	static int getInt(String key, int defaultValue)
	{
		SharedPreferences prefs = getPrefs();
		if (!prefs.contains(key))
			putInt(key, defaultValue);

		return prefs.getInt(key, defaultValue);
	}

    static int getPrefixedInt(String key, String prefix, int defaultValue)
    {
        return getInt(prefix + "_" + key, defaultValue);
    }

	static long getLong(String key, long defaultValue)
	{
		SharedPreferences prefs = getPrefs();
		if (!prefs.contains(key))
			putLong(key, defaultValue);

		return prefs.getLong(key, defaultValue);
	}

	@Keep
	static String getPrefsAsString()
	{
		SharedPreferences prefs = getPrefs();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(prefs.getAll());
			oos.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
	}

	private static SharedPreferences getPrefs()
	{
		// The framework caches SharedPreferences per file name, so every accessor here shares one
		// instance.
		return EarthApplication.getAppContext().getSharedPreferences("earth3d", Context.MODE_PRIVATE);
	}

	static String getString(String key, String defaultValue)
	{
		SharedPreferences prefs = getPrefs();
		// Storing a null default through putString removes the key, so a null default is never
		// persisted.
		if (!prefs.contains(key))
			putString(key, defaultValue);

		return prefs.getString(key, defaultValue);
	}

	static boolean isTablet()
	{
		// Comes from a resource flag, so it follows the resource qualifiers of the current
		// configuration.
		return EarthApplication.getAppContext().getResources().getBoolean(R.bool.isTablet);
	}

    static String getPrefixedString(String key, String prefix, String defaultValue)
    {
        return getString(prefix + "_" + key, defaultValue);
    }

	static boolean isFirstRun()
	{
		// Only the first call per process reads the flag; it then stores false, so later calls
		// return the cached value and the next launch reads false. The two applies run in order,
		// leaving false stored.
		if (!firstRunChecked) {
			firstRunChecked = true;
			firstRun = getBoolean("FirstRun", true);
			putBoolean("FirstRun", false);
		}

		return firstRun;
	}

	static void putBoolean(String key, boolean value)
	{
		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.apply();
	}

	/**
	 * commit writes to disk before returning and blocks the caller, unlike the apply used by the
	 * other setters.
	 */
	static void putBooleanSync(String key, boolean value)
	{
		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

    static void putPrefixedBoolean(String key, String prefix, boolean value)
    {
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(prefix + "_" + key, value);
        editor.apply();
    }

	static void putFloat(String key, float value)
	{
		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putFloat(key, value);
		editor.apply();
	}

    static void putPrefixedFloat(String key, String prefix, float value)
    {
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(prefix + "_" + key, value);
        editor.apply();
    }

	static void putInt(String key, int value)
	{
		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, value);
		editor.apply();
	}

	static void putPrefixedInt(String key, String prefix, int value)
	{
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(prefix + "_" + key, value);
        editor.apply();
	}

	/**
	 * Decodes the Base64 text, reads one HashMap through the allowlist, and copies Boolean,
	 * Integer, Float and String entries into a single editor. Long and string-set values reach the
	 * log branch and are skipped. Keys not in the map keep their current values.
	 */
	@Keep
	static void restorePrefsFromString(String prefsBase64)
	{
		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor = prefs.edit();

		// This decode sits outside the try, so malformed Base64 throws IllegalArgumentException to
		// the caller.
		byte[] bytes = Base64.decode(prefsBase64, Base64.DEFAULT);

		HashMap map = null;
		try {
			ObjectInputStream ois = openPrefsStream(new ByteArrayInputStream(bytes));
			// A read error or an object that is not a HashMap is caught, leaves map null and
			// returns without changing anything.
			map = (HashMap) ois.readObject();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (map == null)
			return;

		Set<String> keys = map.keySet();
		for (String key : keys)
		{
			Object value = map.get(key);

			if (key.equals("Locale") || key.equals("NextLocale")) {
				// locale keys are not restored
				continue;
			}

			if (value instanceof Boolean)
				editor.putBoolean(key, (Boolean) value);
			else if (value instanceof Integer)
				editor.putInt(key, (Integer) value);
			else if (value instanceof Float)
				editor.putFloat(key, (Float) value);
			else if (value instanceof String)
				editor.putString(key, (String) value);
			else
				Log.d("Settings", "Unknown value for key " + key);
		}

		// Nothing is written until this one apply, so the restored entries land as a single batch.
		editor.apply();
	}

	static void putLong(String key, long value)
	{
		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(key, value);
		editor.apply();
	}

	static void putString(String key, String value)
	{
		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.apply();
	}

    static void putPrefixedString(String key, String prefix, String value)
    {
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(prefix + "_" + key, value);
        editor.apply();
    }

	static boolean toggleBoolean(String key)
	{
		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		// A missing key counts as false, so the first toggle stores and returns true.
		boolean value = !prefs.getBoolean(key, false);
        editor.putBoolean(key, value);
		editor.apply();
		return value;
	}

    static boolean togglePrefixedBoolean(String key, String prefix)
    {
        return Settings.toggleBoolean(prefix  + "_" + key);
    }
}

package com.lorlerix.gps2bt2.Bundle;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.lorlerix.gps2bt2.Constants;

/**
 * Class for managing the "Bundle" for this plug-in.
 * <p>
 * The bundle is the data object used for storing the data required for the plug-in to operate. It is
 * intended to be created in the plug-in's Activity, then saved by Tasker. Tasker will return the same Bundle
 * to the plug-in in other Intents, such as the Intent to query if the Setting is still satisfied, or the
 * Intent to fire the Setting.
 *
 */
public final class PluginBundleManager
{
	/**
	 * Type: {@code String}.
	 * <p>
	 * Action to perform: "START", "TOGGLE" or "STOP".
	 */
	public static final String BUNDLE_EXTRA_STRING_MESSAGE = "com.yourcompany.yourapp.extra.STRING_MESSAGE"; //$NON-NLS-1$

	/**
	 * Type: {@code int}.
	 * <p>
	 * versionCode of the plug-in when the Bundle was first created. This is helpful for determining
	 * if the version of a plug-in stored with a Task/Profile is different than the current instance
	 * of a plug-in.
	 */
	public static final String BUNDLE_EXTRA_INT_VERSION_CODE = "com.yourcompany.yourcondition.extra.INT_VERSION_CODE"; //$NON-NLS-1$
	
	/**
	 * Method to verify the content of the bundle are correct.
	 * <p>
	 * This method will not mutate {@code bundle}.
	 *
	 * @param bundle bundle to verify. May be null, which will always return false.
	 * @return true if the Bundle is valid, false if the bundle is invalid.
	 */
	public static boolean isBundleValid(final Bundle bundle)
	{
		if (null == bundle)
		{
			return false;
		}
		
		if (!bundle.containsKey(BUNDLE_EXTRA_STRING_MESSAGE))
		{
			return false;
		}
		
		if (!bundle.containsKey(BUNDLE_EXTRA_INT_VERSION_CODE))
		{
			return false;
		}
		
		// Exactly two keys are allowed; any extra key makes the bundle invalid.
		if (2 != bundle.keySet().size())
		{
			return false;
		}
		
		final String message = bundle.getString(BUNDLE_EXTRA_STRING_MESSAGE);
		if (TextUtils.isEmpty(message))
		{
			return false;
		}
		
		final int versionCode = bundle.getInt(BUNDLE_EXTRA_INT_VERSION_CODE, 0);
		// If the key held a non-int, both getInt calls return their differing defaults (0 and 1),
		// so the mismatch rejects it.
		if (versionCode != bundle.getInt(BUNDLE_EXTRA_INT_VERSION_CODE, versionCode + 1))
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * @return a new plug-in Bundle holding the current version code and {@code message}.
	 */
	public static Bundle generateBundle(final Context context, final String message)
	{
		// The version code is stored so a saved bundle can be compared with the running plug-in.
		final Bundle result = new Bundle();
		result.putInt(BUNDLE_EXTRA_INT_VERSION_CODE, Constants.getVersionCode(context));
		result.putString(BUNDLE_EXTRA_STRING_MESSAGE, message);

		return result;
	}
	

	/**
	 * Private constructor prevents instantiation
	 *
	 * @throws UnsupportedOperationException because this class cannot be instantiated.
	 */
	private PluginBundleManager() {
		throw new UnsupportedOperationException("This class is non-instantiable"); //$NON-NLS-1$
	}
}

package com.lorlerix.gps2bt2.Bundle;

import android.content.Intent;
import android.os.Bundle;

/**
 * Keeps a malformed extra from another app, such as a class this app can't unparcel, from
 * crashing the plug-in: the extras are unparcelled here, and cleared where that throws.
 */
public final class BundleScrubber
{
	/**
	 * @return true if the Intent's extras had to be cleared.
	 */
	public static boolean scrub(final Intent intent)
	{
		// Only a non-null Intent whose extras failed to unparcel is touched. An Intent without
		// extras returns false.
		if (null != intent && scrub(intent.getExtras()))
		{
			// getExtras() returns a copy: clear the Intent's own
			intent.replaceExtras((Bundle) null);
			return true;
		}
		return false;
	}

	/**
	 * @return true if the Bundle had to be cleared.
	 */
	public static boolean scrub(final Bundle bundle)
	{
		if (null == bundle)
		{
			return false;
		}
		try
		{
			// values unparcel lazily: read each one so that a bad one throws here
			for (final String key : bundle.keySet())
			{
				bundle.get(key);
			}
			return false;
		}
		catch (final Exception e)
		{
			// Every value goes, the readable ones too, because which key threw is not kept.
			bundle.clear();
			return true;
		}
	}

	/**
	 * Throws even when reached through reflection, so the class is only ever used statically.
	 */
	private BundleScrubber() {
		throw new UnsupportedOperationException("This class is non-instantiable"); //$NON-NLS-1$
	}
}

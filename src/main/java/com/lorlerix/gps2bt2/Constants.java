package com.lorlerix.gps2bt2;

import android.content.Context;

/**
 * Defines several constants used by ControlService, its helpers and the UI.
 */
public class Constants {
	
	// Message types handled by the ControlService Handler
	public static final int MESSAGE_STATE_CHANGE = 1;
	/**
	 * Message codes are not in numeric order; the Handler switches on the value, so each must stay
	 * distinct from the others.
	 */
	public static final int MESSAGE_GOT_FIX = 6;
	public static final int MESSAGE_LOST_FIX = 7;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	
	// Key names used in the data of Handler messages
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";
	/**
	 * The same ID is used by startForeground, notify and cancel, so all three act on one
	 * notification.
	 */
	public static final int NOTIFICATION_ID = 22529100;
	
	/**
	 * A tag for log entries
	 */
	public static final String LOG_TAG = "ToastSetting";
	
	public static final boolean IS_CORRECT_THREAD_CHECKING_ENABLED = false;
	
	public static final boolean IS_PARAMETER_CHECKING_ENABLED = false;
	
	/**
	 * Sets whether logging is enabled in this app.
	 */
	public static final boolean IS_LOGGABLE = false;
	
	/**
	 * No need to instantiate this class.
	 */
	private Constants() {
		throw new UnsupportedOperationException("This class is non-instantiable"); //$NON-NLS-1$
	}

	/**
	 * Returns the installed versionCode; falls back to 1 where the package manager throws
	 * UnsupportedOperationException, and wraps any other failure in a RuntimeException.
	 */
	public static int getVersionCode(final Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (final UnsupportedOperationException ignored) {
			return 1;
		} catch (final Exception e) {
			throw new RuntimeException(e);
		}

	}
}

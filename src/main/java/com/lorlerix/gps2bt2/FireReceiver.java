package com.lorlerix.gps2bt2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lorlerix.gps2bt2.Bundle.BundleScrubber;
import com.lorlerix.gps2bt2.Bundle.PluginBundleManager;
import com.lorlerix.gps2bt2.Services.ControlService;

/**
 * This is the "fire" BroadcastReceiver for a Locale Plug-in setting.
 * <p>
 * This is where the result of the plug-in should be broadcasted.
 */
public class FireReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, final Intent intent) {
		
		/*
		 * Always be strict on input parameters! A malicious third-party app could send a malformed Intent.
		 */
		
		if (!"com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(intent.getAction())) {
			return;
		}

		// Scrubbing before reading extras keeps a malformed intent from throwing during
		// unparcelling.
		BundleScrubber.scrub(intent);

		final Bundle bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
		BundleScrubber.scrub(bundle);

		// Any message other than START or TOGGLE, including unexpected text, stops the service.
		if (PluginBundleManager.isBundleValid(bundle)) {

			String actionWish = bundle.getString(PluginBundleManager.BUNDLE_EXTRA_STRING_MESSAGE);
			if (actionWish != null) { // prevent crashing on a missing message
				switch (actionWish) {
					case "START":
						ControlService.sendSimpleAction(context, ControlService.ACTION_START);
						break;
					case "TOGGLE":
						ControlService.sendSimpleAction(context, ControlService.ACTION_TOGGLE);
						break;
					default:
						ControlService.sendSimpleAction(context, ControlService.ACTION_STOP);
						break;
				}
			}

		}
	}
}

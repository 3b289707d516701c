package com.lorlerix.gps2bt2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;

import com.lorlerix.gps2bt2.Bundle.BundleScrubber;
import com.lorlerix.gps2bt2.Bundle.PluginBundleManager;

/**
 * This is the "edit" activity for a Locale Plug-in.
 */
public class TaskerActivity extends AppCompatActivity {
	private RadioButton startOption, stopOption, toggleOption;

	/**
	 * Truncates to 40 characters; context is unused. A null message would throw.
	 */
	static String generateBlurb(final Context context, final String message) {

		final int maxBlurbLength = 40;

		if (message.length() > maxBlurbLength) {
			return message.substring(0, maxBlurbLength);
		}

		return message;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		BundleScrubber.scrub(getIntent());
		
		final Bundle localeBundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
		BundleScrubber.scrub(localeBundle);

		setContentView(R.layout.activity_tasker);

		startOption = findViewById(R.id.radio_start_option);
		stopOption = findViewById(R.id.radio_stop_option);
		toggleOption = findViewById(R.id.radip_toggle_option);

		
		this.findViewById(R.id.apply_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				finish();
			}
		});

		// Only restore the saved choice on first creation; after recreation the radio buttons keep
		// their own state.
		if (null == savedInstanceState) {
			if (PluginBundleManager.isBundleValid(localeBundle)) {


				String savedChoice = localeBundle.getString(PluginBundleManager.BUNDLE_EXTRA_STRING_MESSAGE);
				if (savedChoice != null) { // prevent crashing on a missing message
					switch (savedChoice) {
						case "START":
							startOption.setChecked(true);
							break;
						case "TOGGLE":
							toggleOption.setChecked(true);
							break;
						default:
							stopOption.setChecked(true);
							break;
					}
				}

			}
		}
	}

	@Override
	public void finish() {
		String choice;
		// STOP is the fallback when no button is checked, so a result is always returned and the
		// length check always passes.
		if (startOption.isChecked()) {
			choice = "START";
		} else if (toggleOption.isChecked()) {
			choice = "TOGGLE";
		} else {
			choice = "STOP";
		}
		if (choice.length() > 0) {
			final Intent returnIntent = new Intent();
			
			/*
			 * This extra is the data to ourselves: either for the Activity or the BroadcastReceiver. Note that anything
			 * placed in this Bundle must be available to Locale's class loader. So storing String, int, and other standard
			 * objects will work just fine. Parcelable objects are not acceptable, unless they also implement Serializable.
			 * Serializable objects must be standard Android platform objects (A Serializable class private to this plug-in's
			 * APK cannot be stored in the Bundle, as Locale's classloader will not recognize it).
			 */
			returnIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", PluginBundleManager.generateBundle(getApplicationContext(), choice));
			
			/*
			 * This is the blurb concisely describing what your setting's state is. This is simply used for display in
			 * the UI. This field is optional, but recommended.
			 */
			returnIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", generateBlurb(getApplicationContext(), choice));

			/*
			 * Save the result
			 */
			setResult(RESULT_OK, returnIntent);
		}


		super.finish();
	}
}

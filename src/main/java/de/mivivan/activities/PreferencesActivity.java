/*
 * Builds the settings screen in one of two ways, depending on Compatibility.isHoneycomb(). When it
 * returns false, the activity inflates a single preference XML itself and wires its link-like
 * entries to one click listener. When it returns true, onBuildHeaders loads a header list, and
 * each header opens one of the nested fragment classes, which inflates its own XML section. A
 * single static change listener, which only logs the changed key, is registered on resume and
 * removed on pause, by the activity on the first path and by every MyPreferenceFragment subclass
 * on the second. isValidFragment limits which of those classes the header mechanism may create.
 */
package de.mivivan.activities;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

import de.mivivan.Compatibility;
import de.mivivan.L;
import de.mivivan.R;
import de.mivivan.Util;

import java.util.List;

/**
 * Activity for the preferences of the application.
 *
 */
public class PreferencesActivity extends SherlockPreferenceActivity {
	/* startup */
	public static final String SCAN_ON_START = "scanOnStart";
	/**
	 * Like the other key constants, this string must match the key used in the preference XML
	 * resources for the stored value to be shared.
	 */
	public static final String SHOW_WELCOME_SCREEN = "showWelcomeScreen";

	/* scanning */
	public static final String SCAN_TIME = "scanTime";
	public static final String TIME_GAP_BETWEEN = "timeGapBetween";
	public static final String TIME_GAP_BEGIN = "timeGapBegin";

	/* presentation */
	public static final String WAKELOCK_MODE = "wakeLock";
	/**
	 * PresentationActivity reads this value: PauseActivity.ASK opens a color chooser, and any
	 * other value is passed on as the pause screen color.
	 */
	public static final String SCREEN_PAUSE_COLOR = "screenColor";

	/* notes */
	public static final String NOTES_FONT_SIZE = "fontSize";

	/* sources */
	public static final String SOURCE_APP_ICON = "sourceAppIcon";
	public static final String SOURCE_HOME_ICONS = "sourceHomeIcons";

	/* about */
	public static final String VIEW_PRIVACY_POLICY = "viewPrivacyPolicy";
	/**
	 * These keys, with VIEW_PRIVACY_POLICY, are matched in the click listeners below to start an
	 * action such as the store page, the premium dialog or an email.
	 */
	public static final String RATE_MARKET = "rateMarket";
	public static final String PREMIUM_VERSION = "premiumVersion";
	public static final String CONTACT = "contact";

	/**
	 * Static so that the activity and the static nested fragments share one instance; because
	 * register and unregister receive the same object, each onPause removes exactly what the
	 * matching onResume added.
	 */
	private static final SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			L.d("settings changed. key =", key);
		}
	};

	// This is for pre-Honeycomb devices
	private final Preference.OnPreferenceClickListener mOnPreferenceClickListener = new Preference.OnPreferenceClickListener() {
		// Dispatches on the clicked entry's key. A matched key runs its action and returns true to
		// mark the click as handled, and any other key returns false so the default handling still
		// runs.
		@Override
		public boolean onPreferenceClick(Preference preference) {
			if (preference.getKey().equals(VIEW_PRIVACY_POLICY)) {
				startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://www.remote-app.example/privacy/policy")));
			} else if (preference.getKey().equals(RATE_MARKET)) {
				Util.openGooglePlay(PreferencesActivity.this);
			} else if (preference.getKey().equals(PREMIUM_VERSION)) {
				// Shows the same dialog as PremiumDialog, built directly on the activity because
				// the android.app DialogFragment that PremiumDialog extends exists only from
				// Honeycomb on.
				new AlertDialog.Builder(PreferencesActivity.this).setCancelable(true).setIcon(R.drawable.ic_launcher)
						.setTitle(R.string.premium_version).setMessage(R.string.dialog_premium_version)
						.setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.premium_version, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The positive button opens the store listing of the given
								// package; the negative button has a null listener, so it only
								// dismisses.
								Util.openGooglePlay(PreferencesActivity.this, "de.mivivan.premium");
							}
						}).show();
			} else if (preference.getKey().equals(CONTACT)) {
				Util.sendEmail(PreferencesActivity.this);
			} else if (preference.getKey().equals(SOURCE_HOME_ICONS)){
				startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://forum.xda-developers.com/showpost.php?p=6462805&postcount=1")));
			} else {
				return false;
			}
			return true;
		}
	};

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs only on the first path; on the second path the list comes from onBuildHeaders and
		// the section fragments instead.
		if(!Compatibility.isHoneycomb()) {
			addPreferencesFromResource(R.xml.preferences);

			// findPreference returns null for a key that the inflated XML lacks, so all five keys
			// must be present in R.xml.preferences or these calls throw.
			findPreference(VIEW_PRIVACY_POLICY).setOnPreferenceClickListener(mOnPreferenceClickListener);
			findPreference(RATE_MARKET).setOnPreferenceClickListener(mOnPreferenceClickListener);
			findPreference(PREMIUM_VERSION).setOnPreferenceClickListener(mOnPreferenceClickListener);
			findPreference(CONTACT).setOnPreferenceClickListener(mOnPreferenceClickListener);
			findPreference(SOURCE_HOME_ICONS).setOnPreferenceClickListener(mOnPreferenceClickListener);
		}
	};

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		// On the second path every fragment registers the listener itself, so the activity
		// registers only on the first path to avoid a second registration.
		if (!Compatibility.isHoneycomb())
			getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (!Compatibility.isHoneycomb())
			getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onBuildHeaders(List<PreferenceActivity.Header> target) {
		// Each header in this XML names a fragment class, and the platform creates it only if
		// isValidFragment accepts that name.
		loadHeadersFromResource(R.xml.preferences_headers, target);
	}

	@Override
	protected boolean isValidFragment(String fragmentName) {
		// Returns true for exactly these six nested class names and false for any other, so
		// MyPreferenceFragment and PremiumDialog can never be opened from a header.
		return PresentationSettingsFragment.class.getName().equals(fragmentName)
				|| PcSettingsFragment.class.getName().equals(fragmentName)
				|| NetworkScannerSettingsFragment.class.getName().equals(fragmentName)
				|| UserInterfaceSettingsFragment.class.getName().equals(fragmentName)
				|| AboutSettingsFragment.class.getName().equals(fragmentName)
				|| ImageSourcesSettingsFragment.class.getName().equals(fragmentName);
	}

	/**
	 * Base class for the section fragments; subclasses call super.onCreate and then inflate their
	 * own XML, while this class ties the shared change listener to the fragment's resume and
	 * pause.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class MyPreferenceFragment extends PreferenceFragment {
		@Override
		public void onResume() {
			super.onResume();
			getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
		}

		@Override
		public void onPause() {
			super.onPause();
			getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
		}
	}

	/* Honeycomb and up */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class PresentationSettingsFragment extends MyPreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The section fragments differ only in the XML they inflate; values are read and
			// written by the preference framework under the keys in that XML.
			addPreferencesFromResource(R.xml.preferences_presentation_settings);
		}
	}

	/* Honeycomb and up */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class PcSettingsFragment extends MyPreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences_pc_settings);
		}
	}

	/* Honeycomb and up */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class NetworkScannerSettingsFragment extends MyPreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences_network_scanner_settings);
		}
	}

	/* Honeycomb and up */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class UserInterfaceSettingsFragment extends MyPreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences_user_interface_settings);
		}
	}

	/**
	 * Used by AboutSettingsFragment. Because the dialog is built in onCreateDialog, the fragment
	 * manager can rebuild it after a configuration change, which is why the class is public and
	 * static.
	 */
	public static class PremiumDialog extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Both the fragment and the dialog are cancelable, so back or an outside tap dismisses
			// without opening the store.
			setCancelable(true);
			return new AlertDialog.Builder(getActivity()).setCancelable(true).setIcon(R.drawable.ic_launcher)
					.setTitle(R.string.premium_version).setMessage(R.string.dialog_premium_version)
					.setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.premium_version, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// getActivity() is resolved at click time, giving the host the dialog
							// is attached to at that moment.
							Util.openGooglePlay(getActivity(), "de.mivivan.premium");
						}
					}).create();
		}
	}

	/* Honeycomb and up */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class AboutSettingsFragment extends MyPreferenceFragment {
		/**
		 * Same key dispatch as the activity's listener, but the store page comes from a market
		 * URI, premium uses PremiumDialog and the email intent is built inline.
		 */
		private final Preference.OnPreferenceClickListener mOnPreferenceClickListener = new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				if (preference.getKey().equals(VIEW_PRIVACY_POLICY)) {
					startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://www.remote-app.example/privacy/policy")));
				} else if (preference.getKey().equals(RATE_MARKET)) {
					startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + getActivity().getPackageName())));
				} else if (preference.getKey().equals(PREMIUM_VERSION)) {
					getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					// Shown through the fragment manager under the tag "dialog", so it is managed
					// as a fragment rather than held by this listener.
					new PremiumDialog().show(getFragmentManager(), "dialog");
				} else if (preference.getKey().equals(CONTACT)) {
					// The recipient comes from a string resource wrapped in an array, as
					// EXTRA_EMAIL expects; the subject is the app name, a space, then the contact
					// label.
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					String[] to = { getString(R.string.app_contact_to) };
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, to);
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " "
							+ getString(R.string.activity_preference_client_contact));
					emailIntent.setType("plain/text");
					// Wrapping the intent in a chooser lets the user pick which app sends the
					// email, under the given title.
					startActivity(Intent.createChooser(emailIntent, getString(R.string.app_contact_intent_chooser_title)));
				} else {
					return false;
				}
				return true;
			}
		};

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences_about_settings);
			// The four keys must exist in R.xml.preferences_about_settings, or findPreference
			// returns null and the call throws; SOURCE_HOME_ICONS is handled in
			// ImageSourcesSettingsFragment.
			findPreference(VIEW_PRIVACY_POLICY).setOnPreferenceClickListener(mOnPreferenceClickListener);
			findPreference(RATE_MARKET).setOnPreferenceClickListener(mOnPreferenceClickListener);
			findPreference(PREMIUM_VERSION).setOnPreferenceClickListener(mOnPreferenceClickListener);
			findPreference(CONTACT).setOnPreferenceClickListener(mOnPreferenceClickListener);
		}
	}

	/* Honeycomb and up */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class ImageSourcesSettingsFragment extends MyPreferenceFragment {
		/**
		 * Handles only SOURCE_HOME_ICONS, opening a fixed web page in a viewer app; other keys
		 * return false.
		 */
		private final Preference.OnPreferenceClickListener mOnPreferenceClickListener = new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				if (preference.getKey().equals(SOURCE_HOME_ICONS)){
					startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://forum.xda-developers.com/showpost.php?p=6462805&postcount=1")));
				} else {
					return false;
				}
				return true;
			}
		};

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences_image_sources_settings);

			// SOURCE_HOME_ICONS must be present in R.xml.preferences_image_sources_settings for
			// this call not to throw.
			findPreference(SOURCE_HOME_ICONS).setOnPreferenceClickListener(mOnPreferenceClickListener);
		}
	}
}

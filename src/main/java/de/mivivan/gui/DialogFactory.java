/*
 * Shows and removes dialog fragments through a FragmentManager, each in its own transaction with
 * open or close transitions. Each dialog is shown under a tag, DIALOG_TAG unless one is given, so
 * that a later removeDialog can find it. Nested DialogFragment subclasses build the actual
 * AlertDialog or ProgressDialog in onCreateDialog. MessageDialog and ProgressDialogFragment take
 * their resource ids through argument Bundle keys, while the other dialogs are fixed.
 * IpManualDialog reads a typed address and probes it through WifiMgr on a background thread,
 * reporting back through the GUI handler.
 */
package de.mivivan.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.mivivan.R;
import de.mivivan.Services;
import de.mivivan.Util;
import de.mivivan.activities.PauseActivity;
import de.mivivan.net.search.Connector;
import de.mivivan.net.search.WifiMgr;
import de.mivivan.pref.PreferencesMgr;
import de.mivivan.receiver.WifiMonitor;

import java.net.InetAddress;
import java.util.List;

public class DialogFactory {

	/**
	 * Default tag for every helper overload without a tag parameter; removeDialog(fm) only finds
	 * dialogs shown under it.
	 */
	public static final String DIALOG_TAG = "dialog";
	public static final String DIALOG_TAG_NO_LICENSE = "dialogNoLicense";

	/**
	 * Argument Bundle keys for MessageDialog and ProgressDialogFragment; arguments travel with the
	 * fragment, so a recreated fragment rebuilds the same dialog.
	 */
	protected static final String TITLE = "title";
	protected static final String MESSAGE = "message";
	protected static final String POS = "pos";
	protected static final String NEG = "neg";
	protected static final String CANCELABLE = "cancelable";

	public static void removeDialog(final FragmentManager fm) throws IllegalStateException {
		removeDialog(fm, DIALOG_TAG);
	}

	/**
	 * Looks up the fragment by tag and removes it in a committed transaction; if no fragment has
	 * the tag, nothing happens. Committing after the activity has saved its state throws
	 * IllegalStateException, which callers must handle.
	 */
	public static void removeDialog(final FragmentManager fm, final String tag) throws IllegalStateException {
		final Fragment prev = fm.findFragmentByTag(tag);
		if (prev != null) {
			fm.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).remove(prev).commit();
		}
	}

	public static void showDialog(final DialogFragment newFragment, final FragmentManager fm) throws IllegalStateException {
		showDialog(newFragment, fm, DIALOG_TAG);
	}

	/**
	 * DialogFragment.show adds the fragment under the tag and commits ft itself, so ft must be
	 * fresh. An existing dialog with the same tag is not removed first.
	 */
	public static void showDialog(final DialogFragment newFragment, final FragmentManager fm, final String tag) throws IllegalStateException {
		final FragmentTransaction ft = fm.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		newFragment.show(ft, tag);
	}

	public static void showDialog(final int title, final int message, final int pos, final boolean cancel, final FragmentManager fm) throws IllegalStateException {
		showDialog(title, message, pos, cancel, fm, DIALOG_TAG);
	}

	/**
	 * Builds a MessageDialog from string resource ids: pos labels the positive button, and cancel
	 * decides whether the back key and outside touches dismiss it.
	 */
	public static void showDialog(final int title, final int message, final int pos, final boolean cancel, final FragmentManager fm, final String tag) throws IllegalStateException {
		final FragmentTransaction ft = fm.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		MessageDialog.newInstance(title, message, pos, cancel).show(ft, tag);
	}

	public static void showProgressDialog(final int title, final int message, final FragmentManager fm) throws IllegalStateException {
		showProgressDialog(title, message, fm, DIALOG_TAG);
	}

	/**
	 * The progress dialog cannot be cancelled, so it stays until removed, for example with
	 * removeDialog under the same tag.
	 */
	public static void showProgressDialog(final int title, final int message, final FragmentManager fm, final String tag) throws IllegalStateException {
		final FragmentTransaction ft = fm.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ProgressDialogFragment.newInstance(title, message).show(ft, tag);
	}

	/**
	 * Takes an IPv4 address in four fields or an IPv6 address in one, chosen by a radio button
	 * that switches the flipper page; the Check button probes the address on a background thread.
	 */
	public static class IpManualDialog extends SherlockDialogFragment {

		private EditText[] ipv4;
		private EditText ipv6;
		private RadioButton ipv4Button;

		private ScrollView scrollView;
		private ViewFlipper viewFlipper;

		@SuppressWarnings("synthetic-access")
		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			// Inflated with no parent because the AlertDialog takes the view through setView.
			scrollView = (ScrollView) Services.layoutInflator.inflate(R.layout.ip_manual, null);

			viewFlipper = (ViewFlipper) scrollView.findViewById(R.id.ip_manual_viewFlipper);
			viewFlipper.setInAnimation(getActivity(), android.R.anim.slide_in_left);
			viewFlipper.setOutAnimation(getActivity(), android.R.anim.slide_out_right);

			// One field per octet, left to right; the Check handler joins them in this order.
			ipv4 = new EditText[4];
			ipv4[0] = (EditText) scrollView.findViewById(R.id.ip_manual_editText_ipv4_1);
			ipv4[1] = (EditText) scrollView.findViewById(R.id.ip_manual_editText_ipv4_2);
			ipv4[2] = (EditText) scrollView.findViewById(R.id.ip_manual_editText_ipv4_3);
			ipv4[3] = (EditText) scrollView.findViewById(R.id.ip_manual_editText_ipv4_4);

			// IME Next moves focus to the view on the right, so typing flows from octet to octet;
			// other actions return false and get default handling.
			final TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
					boolean ret = false;

					switch (actionId) {
					case EditorInfo.IME_ACTION_NEXT:
						v.focusSearch(View.FOCUS_RIGHT).requestFocus();
						ret = true;

						break;
					}

					return ret;
				}
			};
			// The fourth field gets no listener, so its IME action keeps the default behaviour.
			ipv4[0].setOnEditorActionListener(onEditorActionListener);
			ipv4[1].setOnEditorActionListener(onEditorActionListener);
			ipv4[2].setOnEditorActionListener(onEditorActionListener);

			ipv6 = (EditText) scrollView.findViewById(R.id.ip_manual_editText_ipv6);

			ipv4Button = (RadioButton) scrollView.findViewById(R.id.ip_manual_radio_ipv4);
			// Any change of the IPv4 radio's checked state, on or off, advances the flipper one
			// page; ViewFlipper wraps around after its last child.
			ipv4Button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
					viewFlipper.showNext();
				}
			});

			// Only the positive button does work here; the negative button shares this listener,
			// so the AlertDialog just dismisses itself.
			final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					switch (which) {
					case Dialog.BUTTON_POSITIVE:
						PreferencesMgr.getInstance().postToBackgroundThread(new Runnable() {

							// Captured in the initializer, which runs on the GUI thread when
							// onClick builds the Runnable. This way run() never asks the fragment
							// for its activity after the dialog has been dismissed and detached.
							private SherlockFragmentActivity activity;

							{
								activity = getSherlockActivity();
							}

							@Override
							public void run() {
								// UI changes are posted to the GUI handler because run() executes
								// on the background thread.
								PreferencesMgr.getGuiHandler().post(new Runnable() {
									@Override
									public void run() {
										activity.setSupportProgressBarIndeterminateVisibility(true);
									}
								});

								final StringBuffer buf;
								if (ipv4Button.isChecked()) {
									buf = new StringBuffer().append(ipv4[0].getText()).append(".").append(ipv4[1].getText()).append(".").append(ipv4[2].getText()).append(".").append(ipv4[3].getText());
								} else {
									buf = new StringBuffer(ipv6.getText());
								}

								// When finish() on the started pinger returns false, a long toast
								// says the program was not found at that IP.
								if (!WifiMgr.getInstance().startPinger(buf.toString(), true, -1L).finish()) {
									PreferencesMgr.getGuiHandler().post(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(activity, R.string.dialog_factory_the_pc_program_can_t_be_found_at_this_ip, Toast.LENGTH_LONG).show();
										}
									});
								}

								// The spinner stays on if Connector still reports a search, so
								// this probe does not hide the indicator of another search.
								PreferencesMgr.getGuiHandler().post(new Runnable() {
									@Override
									public void run() {
										activity.setSupportProgressBarIndeterminateVisibility(Connector.getInstance().isSearching());
									}
								});
							}
						});

						break;
					}
				}
			};

			// Both buttons share onClickListener, and the dialog can be dismissed with the back
			// key or by touching outside it.
			return new AlertDialog.Builder(getActivity()).setCancelable(true).setIcon(R.drawable.ic_launcher).setTitle(R.string.dialog_factory_choose_your_network_type).setView(scrollView).setPositiveButton(R.string.check, onClickListener).setNegativeButton(R.string.cancel, onClickListener).create();
		}

	}

	public static class ProgressDialogFragment extends DialogFragment {

		public static ProgressDialogFragment newInstance(final int title, final int message) {
			final ProgressDialogFragment f = new ProgressDialogFragment();
			final Bundle args = new Bundle();

			args.putInt(TITLE, title);
			args.putInt(MESSAGE, message);
			f.setArguments(args);

			return f;
		}

		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			// DialogFragment applies the fragment flag to its dialog, so it must be false as well
			// as the dialog's own flag if the back key is not to dismiss it.
			setCancelable(false);

			final int titleId = getArguments().getInt(TITLE);
			final int messageId = getArguments().getInt(MESSAGE);

			final ProgressDialog d = new ProgressDialog(getActivity());
			d.setCancelable(false);
			d.setIcon(R.drawable.ic_launcher);
			d.setIndeterminate(true);
			d.setTitle(titleId);
			d.setMessage(getActivity().getString(messageId));

			return d;
		}
	}

	public static class MessageDialog extends DialogFragment {

		public static MessageDialog newInstance(final int title, final int message, final int pos, final boolean cancelable) {
			final MessageDialog f = new MessageDialog();
			final Bundle args = new Bundle();

			args.putInt(TITLE, title);
			args.putInt(MESSAGE, message);
			args.putInt(POS, pos);
			args.putBoolean(CANCELABLE, cancelable);
			f.setArguments(args);

			return f;
		}

		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			final int titleId = getArguments().getInt(TITLE);
			final int messageId = getArguments().getInt(MESSAGE);
			// When a key is missing, cancelable defaults to true and pos to -1.
			final boolean cancelable = getArguments().getBoolean(CANCELABLE, true);
			final int pos = getArguments().getInt(POS, -1);

			setCancelable(cancelable);

			// pos is used as a string resource id for the button label; the null listener means
			// the button only dismisses the dialog.
			return new AlertDialog.Builder(getActivity()).setCancelable(cancelable).setIcon(R.drawable.ic_launcher).setTitle(titleId).setMessage(messageId).setPositiveButton(pos, null).create();
		}

	}

	public static class ShowIpDialog extends SherlockDialogFragment {

		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			setCancelable(true);

			final StringBuilder message = new StringBuilder();

			// When WifiMonitor.isConnected() is true, the DHCP address int is converted with
			// Util.intToInetAddress, and a null result leaves the message empty. Otherwise each
			// string from Util.getIpAddressesNoWiFi is listed, one per line.
			if (WifiMonitor.isConnected()) {
				final InetAddress address = Util.intToInetAddress(Services.wifiManager.getDhcpInfo().ipAddress);
				if (address != null) {
					message.append(address.getHostAddress());
				}
			} else {
				final List<String> ipAddressesNoWiFi = Util.getIpAddressesNoWiFi();
				for (final String ip : ipAddressesNoWiFi) {
					message.append(ip).append("\n");
				}
				if (message.length() > 0) {
					message.deleteCharAt(message.length() - 1);
				}
			}

			return new AlertDialog.Builder(getActivity()).setCancelable(true).setIcon(R.drawable.ic_launcher).setTitle(R.string.ip_address).setMessage(message.toString()).setPositiveButton(R.string.close, null).create();
		}
	}

	public static class AdFreeDialog extends DialogFragment {

		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			setCancelable(false);

			// Not cancelable, so the user must press OK or the positive button, which calls
			// Util.openGooglePlay with a fixed package id.
			return new AlertDialog.Builder(getActivity()).setCancelable(false).setIcon(R.drawable.ic_launcher).setTitle(R.string.error).setMessage(R.string.dialog_adfree).setNegativeButton(R.string.ok, null).setPositiveButton(R.string.premium_version, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					Util.openGooglePlay(getActivity(), "de.mivivan.premium");
				}
			}).create();
		}

	}

	public static class LicenseDialog extends DialogFragment {

		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			// The back key cannot dismiss this dialog, so one of its three buttons must be
			// pressed.
			setCancelable(false);

			// Every button finishes the activity; positive and neutral first call
			// Util.openGooglePlay, without and with a package id.
			final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					switch (which) {
					case Dialog.BUTTON_POSITIVE:
						Util.openGooglePlay(getActivity());
						getActivity().finish();

						break;
					case Dialog.BUTTON_NEGATIVE:
						getActivity().finish();

						break;
					case Dialog.BUTTON_NEUTRAL:
						Util.openGooglePlay(getActivity(), "de.mivivan");
						getActivity().finish();

						break;
					}
				}
			};

			return new AlertDialog.Builder(getActivity()).setCancelable(false).setIcon(R.drawable.ic_launcher).setTitle(R.string.no_license).setMessage(R.string.dialog_no_license).setPositiveButton(R.string.buy_app, onClickListener).setNegativeButton(R.string.exit, onClickListener).setNeutralButton(R.string.free_version, onClickListener).create();
		}

	}

	public static class PremiumVersionDialog extends DialogFragment {

		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			setCancelable(true);

			return new AlertDialog.Builder(getActivity()).setCancelable(true).setIcon(R.drawable.ic_launcher).setTitle(R.string.premium_version).setMessage(R.string.dialog_premium_version).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.premium_version, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					Util.openGooglePlay(getActivity(), "de.mivivan.premium");
				}
			}).create();
		}

	}

	public static class UpdateDialog extends DialogFragment {

		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			setCancelable(true);

			return new AlertDialog.Builder(getActivity()).setCancelable(true).setIcon(R.drawable.ic_launcher).setTitle(R.string.update).setMessage(R.string.dialog_update_available).setPositiveButton(R.string.google_play, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					try {
						// Builds a market: details URI from this app's own package name; any
						// exception from startActivity, such as no app handling the URI, is shown
						// as a toast instead.
						startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + getActivity().getPackageName())));
					} catch (final Exception e) {
						Toast.makeText(getActivity(), R.string.google_play_not_available, Toast.LENGTH_LONG).show();
					}
				}
			}).setNegativeButton(R.string.not_now, null).create();
		}

	}

	public static class OutOfMemoryDialog extends DialogFragment {

		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			setCancelable(false);

			// Here OK is the positive button and the openGooglePlay link the negative one, the
			// reverse of AdFreeDialog.
			return new AlertDialog.Builder(getActivity()).setCancelable(false).setIcon(R.drawable.ic_launcher).setTitle(R.string.error).setMessage(R.string.dialog_out_of_memory).setPositiveButton(R.string.ok, null).setNegativeButton(R.string.premium_version, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					Util.openGooglePlay(getActivity(), "de.mivivan.premium");
				}
			}).create();
		}

	}

	public static class PauseColorChooserDialog extends SherlockDialogFragment {

		@SuppressWarnings("synthetic-access")
		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			setCancelable(true);

			final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					// Positive adds color BLACK and negative adds WHITE; any other button value
					// would leave the intent without a color extra, but only these two buttons
					// exist.
					final Intent intent = new Intent(getSherlockActivity(), PauseActivity.class);

					switch (which) {
					case Dialog.BUTTON_POSITIVE:
						intent.putExtra("color", PauseActivity.BLACK);

						break;
					case Dialog.BUTTON_NEGATIVE:
						intent.putExtra("color", PauseActivity.WHITE);

						break;
					}

					startActivity(intent);
				}
			};

			return new AlertDialog.Builder(getActivity()).setCancelable(true).setIcon(R.drawable.ic_launcher).setTitle(R.string.choose).setMessage(R.string.dialog_choose_color).setPositiveButton(R.string.black, onClickListener).setNegativeButton(R.string.white, onClickListener).create();
		}

	}

}

/*
 * Shows the page at url in a WebView, with an indeterminate spinner that stays on until the page
 * finishes loading. On a load error it shows the error text as a toast and closes. Links with the
 * market scheme or one fixed site prefix go to an external ACTION_VIEW intent instead of loading
 * inside the view. A return menu item finishes the activity.
 */
package de.mivivan.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;

import de.mivivan.R;

/**
 * This activity shows a webview. It has an option to return to the main
 * activity.
 *
 */
public class WebViewActivity extends SherlockFragmentActivity {

	/**
	 * Read once in onCreate, so it must hold the page address before onCreate runs; error is the
	 * toast text shown on any load failure.
	 */
	protected String url;
	protected String error;

	private WebView webView;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.webview);

		webView = (WebView) findViewById(R.id.webView_webView);
		webView.loadUrl(url);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(final WebView view, final String url) {
				setSupportProgressBarIndeterminateVisibility(false);
			}

			@Override
			public void onReceivedError(final WebView view, final int errorCode, final String description,
					final String failingUrl) {
				Toast.makeText(WebViewActivity.this, error, Toast.LENGTH_LONG).show();
				finish();
			}

			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
				if(url != null && url.startsWith("market://")) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					// Returning true tells the WebView the URL was handled, so it does not load it
					// itself; returning false lets it load in place.
					return true;
				}

				if(url.startsWith("http://www.slide-maker.example")) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					return true;
				}

				return false;
			}
		});

		// Turned on after the load starts; onPageFinished hides it, or the activity finishes on an
		// error.
		setSupportProgressBarIndeterminateVisibility(true);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getSupportMenuInflater().inflate(R.menu.return_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch(item.getItemId()) {
		case R.id.menu_return: {
			finish();
			return true;
		}
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}

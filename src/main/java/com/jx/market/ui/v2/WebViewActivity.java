/*
 * Shows a web page in the SDK's WebView and lets the user move through its history with back,
 * forward, home and exit buttons. The start page comes from the "url" extra of the launching
 * intent, and the home button returns to that page. initView binds the web view, title and
 * progress bar, and initListener binds the buttons. initData configures the settings, loads the
 * start page and installs clients whose callbacks update the title, the progress bar and the
 * button states. The hardware back key walks the page history before closing the activity.
 */
package com.jx.market.ui.v2;

import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jx.market.R;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.Timer;
import java.util.TimerTask;

public class WebViewActivity extends BaseActivity {
	/**
	 * Static, so one value is shared by every instance. initData replaces the default with the
	 * intent's "url" extra, and both the home button and changGoForwardButton use whatever value
	 * is current.
	 */
	private static String mHomeUrl = "http://www.market-home.example";
	/**
	 * Alpha levels for ImageView.setAlpha(int), which runs from 0 to 255: 255 is fully opaque and
	 * marks a usable button, while 120 dims it.
	 */
	private final int disable = 120;
	private final int enable = 255;
	private ImageButton mBack;
	private ImageButton mForward;
	private ImageButton mExit;
	private ImageButton mHome;
	private ImageButton mMore;
	WebView x5web;

	ProgressBar progressBar;
	TextView textView;

	@Override
	protected int getLayoutID() {
		return R.layout.v2_webview_activity;
	}

	@Override
	protected void initListener() {
		initBtnListenser();
	}

	@Override
	protected void initView() {
		x5web = (WebView) f(R.id.wv_task);
		textView = (TextView) f(R.id.web_title);
		progressBar = (ProgressBar) f(R.id.progressBar1);
	}

	/**
	 * Back and forward only change alpha and stay clickable, so their handlers check canGoBack and
	 * canGoForward themselves. Home is also disabled while the current URL equals mHomeUrl,
	 * ignoring case. A null URL counts as not home, so home stays enabled.
	 */
	private void changGoForwardButton(WebView view) {
		if (view.canGoBack())
			mBack.setAlpha(enable);
		else
			mBack.setAlpha(disable);
		if (view.canGoForward())
			mForward.setAlpha(enable);
		else
			mForward.setAlpha(disable);
		if (view.getUrl() != null && view.getUrl().equalsIgnoreCase(mHomeUrl)) {
			mHome.setAlpha(disable);
			mHome.setEnabled(false);
		} else {
			mHome.setAlpha(enable);
			mHome.setEnabled(true);
		}
	}

	@Override
	protected void initData() {
		progressBar.setMax(100);
		progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.v2_color_progressbar));
		// The launching intent must carry extras, otherwise getExtras() returns null and this line
		// throws. The "url" string becomes the home page for this load and for later home-button
		// clicks.
		mHomeUrl = getIntent().getExtras().getString("url");
		WebSettings webSettings = x5web.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setAllowFileAccess(false);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setSupportMultipleWindows(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setGeolocationEnabled(true);
		webSettings.setAppCacheMaxSize(Long.MAX_VALUE);
		webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
		// LOAD_NO_CACHE makes every load go to the network, even though the app cache above is
		// enabled.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setBlockNetworkImage(false);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setDefaultTextEncodingName("utf-8");

		x5web.loadUrl(mHomeUrl);
		x5web.setWebViewClient(new WebViewClient() {

			// 如果不做任何处理，跳转网页，则用浏览器打开，现添如下，则使用
            // TBS自带浏览器打开
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 返回值是true的时候控制网页在WebView中去打开，如果为false调用系统浏览器或第三方浏览器
				view.loadUrl(url);
	        	return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				String title = view.getTitle();
				if (!TextUtils.isEmpty(title)) {
					textView.setText(title);
				}

				// onPageStarted shows the bar, onProgressChanged fills it and this hides it, so
				// the bar is visible only while a page loads.
				progressBar.setVisibility(android.view.View.GONE);
				// Button states, including home's enabled flag, are refreshed only on API 16 and
				// above. Below that, the buttons keep the state set in initBtnListenser.
				if(Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.JELLY_BEAN){
					changGoForwardButton(view);
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				progressBar.setVisibility(android.view.View.VISIBLE);
				super.onPageStarted(view, url, favicon);
			}
		});
		x5web.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// newProgress runs from 0 to 100, which matches setMax(100) in initData, so no
				// scaling is needed.
				progressBar.setProgress(newProgress);
				super.onProgressChanged(view, newProgress);
			}

		});
	}

	/**
	 * All five buttons must be bound here before changGoForwardButton can touch them. They start
	 * dimmed with home disabled, and the first finished page sets their real state.
	 */
	private void initBtnListenser() {
		mBack = findViewById(R.id.btnBack1);
		mForward = findViewById(R.id.btnForward1);
		mExit = findViewById(R.id.btnExit1);
		mHome = findViewById(R.id.btnHome1);
		mMore = findViewById(R.id.btnMore);
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.JELLY_BEAN) {
			mBack.setAlpha(disable);
			mForward.setAlpha(disable);
			mHome.setAlpha(disable);
		}
		mHome.setEnabled(false);

		mBack.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(android.view.View v) {
				// x5web is assigned in initView, so this guard covers a click that arrives before
				// it is bound.
				if (x5web == null)
					return;

				if (x5web.canGoBack()) {
					x5web.goBack();
				}
			}
		});

		mForward.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(android.view.View v) {
				if (x5web == null)
					return;

				if (x5web.canGoForward()) {
					x5web.goForward();
				}
			}
		});

		mMore.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(android.view.View v) {
			}
		});

		mHome.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(android.view.View v) {
				if (x5web == null)
					return;

				// Reloads the start page, which is the intent's "url" once initData has run.
				x5web.loadUrl(mHomeUrl);
			}
		});

		mExit.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(android.view.View v) {
				finish();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 监听返回键
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// With history, the key goes back one page, refreshes the buttons and returns true so
			// the activity stays open. Without history, the activity finishes.
			if (x5web != null && x5web.canGoBack()) {
				x5web.goBack();
				if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.JELLY_BEAN) {
					changGoForwardButton(x5web);
				}
				return true;
			} else {
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// The view is hidden now but destroyed later: a Timer waits, ends its thread and hands
		// destroy to the main thread, where web view calls must run. The delay is the
		// zoom-controls timeout plus 1000 ms, so zoom controls enabled just above have timed out
		// first. Exceptions from destroy are swallowed.
		if (x5web != null) {
			x5web.getSettings().setBuiltInZoomControls(true);
			x5web.setVisibility(android.view.View.GONE);
			long delay = ViewConfiguration.getZoomControlsTimeout();
			final Timer timer = new Timer();
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					timer.cancel();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								if (x5web!= null)
									x5web.destroy();
							} catch (Exception e) {
							}
						}
					});
				}
			};
			timer.schedule(task, delay + 1000);
		}
		super.onDestroy();

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the web view's work along with the activity. onResume resumes it and sets
		// JavaScript on again.
		x5web.onPause();
		x5web.getSettings().setLightTouchEnabled(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		x5web.onResume();
		x5web.getSettings().setJavaScriptEnabled(true);
	}
}

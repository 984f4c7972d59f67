/*
 * A FrameLayout base that shows promotion content in a WebView and turns the page's special links
 * into actions. Both constructors pass the URL to the subclass's onCreateView, and subclasses use
 * showWebView to get a WebView from onCreateWebView with the shared client attached. That client
 * handles "interwork" scheme links and links whose host is close, gobrowser, offauto, fullscreen
 * or showOfferwall. For these it asks the owner, through PromotionViewRequirementListener, to
 * close this view or open a new full-screen one. Sizing is delegated to three abstract methods
 * that resizeRootView calls in a chain.
 */
package com.galvivo.impl.promotion;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.galvivo.Promotion;
import com.galvivo.ResultAPI;
import com.galvivo.base.Logger;
import com.galvivo.impl.PromotionImpl;
import com.galvivo.impl.UserEngagementImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Layout for displaying webview
 */
abstract class PromotionView extends FrameLayout {

	// ============================================
	// inner classes
	// ============================================
	public interface PromotionViewRequirementListener {
		/**
		 * Implemented by the owner of the view; every callback receives mRoot as its view
		 * argument.
		 */
		void shouldViewClosed(View view);
		void needToShowNewFullScreen(View view, String query);
	}
	public enum FillType {
		FULLSCREEN("fullscreen")
		, BANNER("banner")
		;

		String mValue = null;
		FillType(String value) {
			mValue = value;
		}
		public String getValue() { return mValue; }
	}

	// ============================================
	// variables
	// ============================================
	Context mContext = null;
	boolean isLandscape = false;

	PromotionView mRoot = null;

	PromotionNetwork.ResponseInit.WebviewInfo mWebviewInfo = null;
	private WebView mWebView = null;

	/**
	 * PromotionViewRequirementListener
	 */
	PromotionViewRequirementListener mRequirementListener = null;

	/**
	 * 웹뷰내 자바 스크립트 요청을 인터셉트하기 위해 WebviewClient를 구현한다.
	 */
	WebViewClient mWebViewClient = new WebViewClient(){

		/**
		 * API Level 24 미만에서 사용.
		 */
		@Deprecated
		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean retVal = false;
			Logger.w(Promotion.TAG, "[shouldOverrideUrlLoading] url : " + url);

			Uri uri = Uri.parse(url);
			String scheme = uri.getScheme();
			String host = uri.getHost();
			String path = uri.getPath();
			String query = uri.getQuery();

			// Interwork links: when the looked-up API targets PROMOTION the view is closed first.
			// The URI then goes to UserEngagementImpl 500 ms later, on a Handler bound to the
			// current thread's looper, and the WebView never loads it.
			if ("interwork".equals(scheme)) {
				UserEngagementImpl.InterworkApi interworkApi = UserEngagementImpl.InterworkApi.getInterworkApi(path);
				if (interworkApi != null) {
					switch (interworkApi.getInterworkTarget()) {
						case PROMOTION:
							mRequirementListener.shouldViewClosed(mRoot);
							break;
						default:
					}
				}

				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						UserEngagementImpl.getInstance().processURI(url);
					}
				}, 500);

				retVal = true;
			} else {
				// A null host is matched as "" and falls to default, which returns false so the
				// WebView loads the URL itself.
				switch ((host == null) ? "" : host) {
					case "close":	// close
						mRequirementListener.shouldViewClosed(mRoot);
						retVal = true;
						break;
					case "gobrowser": {    // go to browser
						final int CLOSE_FLAG = 0;
						final int LINK = 1;
						// The query is "closeFlag|link": "1|<link>" opens the link in an external
						// viewer and closes this view, while "0|<link>" opens it and keeps the
						// view. With fewer than two parts nothing opens, but the link is still
						// consumed.
						String[] array = (query == null) ? new String[0] : query.split("\\|");
						if (array.length >= 2) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(array[LINK]));
							mContext.startActivity(intent);

							// close dialog or not
							if (array[CLOSE_FLAG].equals("1")) {
								mRequirementListener.shouldViewClosed(mRoot);
							}
						}
						retVal = true;
						break;
					}
					case "offauto": {
						// query is "<key>|<pid>"
						String[] array = (query == null) ? new String[0] : query.split("\\|");
						// A missing part or a non-numeric pid throws into the catch, so retVal
						// stays false and the WebView loads the URL.
						try {
							Logger.i(Promotion.TAG, "shouldOverrideUrlLoading : host is [offauto]. query is " + array[0] + " & " + array[1]);
							int pid = Integer.valueOf(array[1]);
							PromotionDialog.memorizeOffAutoParams(array[0], pid);
							mRequirementListener.shouldViewClosed(mRoot);

							retVal = true;
						} catch (Exception e) {
							e.printStackTrace();
						}

						break;
					}
					case "fullscreen": {
						// The raw query is handed to the owner, which opens the new full-screen
						// view.
						mRequirementListener.needToShowNewFullScreen(mRoot, query);
						retVal = true;
						break;
					}
					case "showOfferwall": {
						// This view is closed before the offerwall is shown, and the offerwall's
						// result is ignored.
						mRequirementListener.shouldViewClosed(mRoot);
						PromotionImpl.getInstance().showOfferwall(new Promotion.PromotionViewListener() {
							@Override
							public void onPromotionView(ResultAPI result, Promotion.PromotionViewResultType action) {
								// no callback
							}
						});
						retVal = true;
						break;
					}
					default:
						retVal = false;
				}
			}

			return retVal;
		}

		/**
		 * API Level 24 이상에서 사용.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// On API level 24 and above, the request's URL is routed through the same string-based
			// handling.
			return shouldOverrideUrlLoading(view, request.getUrl().toString());
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Logger.i(Promotion.TAG, "onPageFinished : loaded url is " + url);

			super.onPageFinished(view, url);
		}
	};

	// ============================================
	// functions
	// ============================================
	public PromotionView(Context context, PromotionNetwork.ResponseInit.WebviewInfo webviewInfo, String showAlways, PromotionViewRequirementListener listener) {
		super(context);

		mContext = context;
		mWebviewInfo = webviewInfo;
		mRequirementListener = listener;

		JSONObject paramPromotion = new JSONObject();
		try {
			paramPromotion.put("content_key", webviewInfo.content_key);
			paramPromotion.put("pid", webviewInfo.pid);
			paramPromotion.put("type_webview", webviewInfo.type_webview);
			// showAlways must be non-null; any value other than "on" or "off" is sent as "off".
			paramPromotion.put("forced", (showAlways.equals("on") || showAlways.equals("off"))?showAlways:"off");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Runs from the constructor, so a subclass's field initializers have not yet run when its
		// onCreateView executes.
		onCreateView(webviewInfo.url, paramPromotion);
	}

	public PromotionView(Context context, String url, PromotionViewRequirementListener listener) {
		super(context);

		mContext = context;
		mRequirementListener = listener;

		// Without webview info, mWebviewInfo stays null and onCreateView receives null promotion
		// params.
		onCreateView(url, null);
	}

	public WebView getWebView() {
		return (mWebView==null)?null:mWebView;
	}

	public void resizeRootView() {
		// The current size is turned into a new size, which is then applied; subclasses define
		// each of the three steps.
		applyNewRootViewSize(getNewRootViewSize(getRootViewSize()));
	}

	protected void showWebView(FillType fillType, String url, String postData) {
		// onCreateWebView receives the current WebView, null on the first call, and returns the
		// one to use from then on.
		mWebView = onCreateWebView(mWebView);
		mWebView.setWebViewClient(mWebViewClient);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
		// Null postData loads the URL with a plain GET; otherwise the data is posted as the body,
		// encoded in the platform's default charset.
		if (postData == null) {
			mWebView.loadUrl(url);
		} else {
			mWebView.postUrl(url, postData.getBytes());
		}
	}

	protected void showWebView(FillType fillType, String url) {
		showWebView(fillType, url, null);
	}

	@Override
	public int getSystemUiVisibility() {
		// Reports the host activity's decor view flags instead of this view's own, or 0 when the
		// context is not an Activity.
		if (mContext instanceof Activity) {
			return ((Activity) mContext).getWindow().getDecorView().getSystemUiVisibility();
		} else {
			return 0;
		}
	}


	// ============================================
	// abstract methods
	// ============================================
	/**
	 * onCreateView
	 */
	abstract void onCreateView(String url, JSONObject paramPromotion);
	abstract Point getRootViewSize();
	abstract Point getNewRootViewSize(Point windowSize);
	abstract void applyNewRootViewSize(Point newSize);
	abstract WebView onCreateWebView(WebView webview);
}

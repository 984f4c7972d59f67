package com.galvivo.impl.authv4;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.galvivo.HiveActivity;
import com.galvivo.base.Logger;
import com.galvivo.base.Resource;
import com.galvivo.impl.AuthV4Impl.Agreement;

import java.util.ArrayList;

public class AuthV4AgreementDialog extends AuthV4WebViewDialog {
	/**
	 * Posts the fallback runnable on the main looper, so the timeout and error fallbacks run on
	 * the UI thread.
	 */
	private Handler mainHandler = null;
	private Handler backKeyHandler = null;
	/**
	 * When true, closing the dialog also finishes the recent activity's task. Each agreement sets
	 * it from VIEWMODE REQUIRE, and it is forced to false before an agreement is skipped or
	 * accepted.
	 */
	boolean destroyParentActivity = true;
	private boolean backKeyFlag = false;
	/**
	 * Set at each page start and cleared when the page finishes. If it is still set when the
	 * 10-second fallback runs, the agreement is skipped.
	 */
	private boolean webViewTimeoutFlag = true;
	private boolean webViewErrorFlag = false;
	/**
	 * Flipped on every finished page, so the first load turns it false. While it is true, the back
	 * key asks the page to close its detail view instead of counting toward exit.
	 */
	private boolean isDetailView = true;

	private int agreement_version = -1;
	/**
	 * Agreements passed in order, whether accepted, hidden, or skipped after a load failure. This
	 * whole list is what the listener receives.
	 */
	private ArrayList<Agreement> agreedList = new ArrayList<>();
	private Agreement currentAgreement = null;
	private ArrayList<Agreement> agreementList;
	/**
	 * Index of the agreement nextAgreement() returns next. It only grows, so no agreement is
	 * returned twice.
	 */
	private int agreementCount = 0;

	public interface AuthV4AgreementDialogListener {
		void onAgreementFinish(ArrayList<Agreement> agreedList);
	}

	/**
	 * Fallback text only; the constructor replaces it with the localized resource string.
	 */
	private String backKeyText = "Back press again to exit.";

	public AuthV4AgreementDialog(ArrayList<Agreement> agreementList, final AuthV4AgreementDialogListener agreementDialogListener) {
		super(HiveActivity.getRecentActivity());
		mainHandler = new Handler(Looper.getMainLooper());
		// Bound to the looper of the thread that builds the dialog. A message with what 0 closes
		// the double-press window.
		backKeyHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if(msg.what == 0) {
					backKeyFlag = false;
				}
				super.handleMessage(msg);
			}
		};

		backKeyText = Resource.getString(HiveActivity.getRecentActivity(), "hive_useragree_dialog_backkey");

		this.agreementList = agreementList;
		// The first agreement is taken here, so agreementCount is 1 afterwards unless the list is
		// null or empty.
		currentAgreement = nextAgreement();

		this.url = "";
		this.postData = TextUtils.isEmpty(postData) ? "" : postData;
		this.scheme = "c2s";
		this.host = "activeuser";
		this.closeButtonType = CloseButtonType.TYPE_NONE;

		this.authV4WebViewDialogListener = new AuthV4WebViewDialogListener() {
			@Override
			public void onWebViewFinish(String url) {
				if(agreementDialogListener != null) {
					agreementDialogListener.onAgreementFinish(agreedList);
				}
			}
		};

		webViewDialog = createWebViewDialog(new AgreementWebViewCallback());
		// Back presses and outside touches no longer cancel the dialog on their own, so exit goes
		// through internalBackPressed and dismiss.
		webViewDialog.setCancelable(false);
	}

	@Override
	public void show() {
		// An agreement that is null, marked not to show, or without a URL is passed without
		// display. With destroyParentActivity false, closeAgreement records it, if present, and
		// moves on.
		if ((currentAgreement != null && currentAgreement.show == true && !TextUtils.isEmpty(currentAgreement.url)) == false) {
			destroyParentActivity = false;
			closeAgreement();
			return;
		}
		// For a REQUIRE agreement, dismissing it closes the whole task instead of moving on.
		destroyParentActivity = (currentAgreement.VIEWMODE == Agreement.ViewMode.REQUIRE);
		url = currentAgreement.url;
		super.show();
	}

	@Override
	boolean internalBackPressed() {
		if (isDetailView) {
			isDetailView = false;
			webView.loadUrl("javascript:closeDetailView();");
		} else {
			if (backKeyFlag == false) {
				Toast.makeText(HiveActivity.getRecentActivity(), backKeyText, Toast.LENGTH_SHORT).show();
				backKeyFlag = true;
				if (backKeyHandler != null) {
					backKeyHandler.sendEmptyMessageDelayed(0, 2000);
				}
			} else {
				dismiss();
			}
		}

		return true;
	}

	/**
	 * Returns null once agreementCount reaches the list size or the list is null, and
	 * closeAgreement treats that null as the end.
	 */
	private Agreement nextAgreement() {
		Logger.d(com.galvivo.AuthV4.TAG, "[AuthV4AgreementDialog] nextAgreement: " + agreementCount);

		Agreement agreement = null;
		try {
			if (agreementList != null && agreementList.size() > agreementCount) {
				agreement = agreementList.get(agreementCount);
				agreementCount++;
			}
		} catch (Exception e) {
			Logger.w(com.galvivo.AuthV4.TAG, "nextAgreement exception: " + e.toString());
		}

		Logger.d(com.galvivo.AuthV4.TAG, "\n" + agreement);
		return agreement;
	}

	private void closeAgreement() {
		// In REQUIRE mode closing means leaving rather than accepting, so nothing is recorded.
		if (destroyParentActivity) {
			dismiss();
		} else {
			if(currentAgreement != null) {
				agreedList.add(currentAgreement);
			}
			currentAgreement = nextAgreement();
			if(currentAgreement != null) {
				destroyParentActivity = (currentAgreement.VIEWMODE == Agreement.ViewMode.REQUIRE);
				url = currentAgreement.url;
				// show() re-checks the agreement and may call back into closeAgreement for a
				// hidden one, adding one nesting level per skipped entry.
				show();
			} else {
				dismiss();
			}
		}
	}

	private void dismiss() {
		if(destroyParentActivity) {
			webViewDialog.dismiss();
			// finishAffinity closes the recent activity together with the activities below it in
			// its task that share its affinity.
			ActivityCompat.finishAffinity(HiveActivity.getRecentActivity());
		} else {
			webViewDialog.dismiss();
		}
	}

	class AgreementWebViewCallback extends WebViewClient {
		LocalDataRunnable localDataRunnable = new LocalDataRunnable();

		/**
		 * One shared instance serves every timeout and error post. A new page start removes any
		 * pending post, and each run checks the flags as they stand at run time. A page that
		 * finished in time without an error leaves both flags cleared, so the run does nothing.
		 * Otherwise the agreement is skipped as if accepted.
		 */
		class LocalDataRunnable implements Runnable {
			public void run() {
				if(webViewTimeoutFlag == true || webViewErrorFlag == true) {
					if (webProgressDialog != null && webProgressDialog.isShowing()) {
						webProgressDialog.dismiss();
					}

					destroyParentActivity = false;
					closeAgreement();
				}
			}
		};

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Logger.d(com.galvivo.Auth.TAG, "[AuthV4AgreementDialog] \nonPageStarted url : " + url);
			// Reuses a progress dialog that is already showing, so redirects within one load don't
			// stack dialogs.
			if (webProgressDialog == null || !webProgressDialog.isShowing()) {
				webProgressDialog = new ProgressDialog(context);
				webProgressDialog.setMessage(loadingText);
				webProgressDialog.setCancelable(true);
				webProgressDialog.show();
			}

			webViewTimeoutFlag = true;
			webViewErrorFlag = false;
			if (mainHandler != null) {
				// Removing first keeps at most one pending timeout from page starts, and the 10000
				// ms count restarts at every page start.
				mainHandler.removeCallbacks(localDataRunnable);
				mainHandler.postDelayed(localDataRunnable, 10000);
			}
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Logger.d(com.galvivo.Auth.TAG, "[AuthV4AgreementDialog] \nshouldOverrideUrlLoading url : " + url);

			boolean result = false;
			if (url != null) {
				try {
					Uri uri = Uri.parse(url);
					// Only an exact scheme and host match is taken. Any other URL returns false,
					// and the web view loads it normally.
					if (TextUtils.equals(scheme, uri.getScheme()) && TextUtils.equals(host, uri.getHost())) {
						destroyParentActivity = false;
						// The full accepting URL is stored on the agreement before closeAgreement
						// records it.
						currentAgreement.scheme = url;
						closeAgreement();
						result = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return result;
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return shouldOverrideUrlLoading(view, request.getUrl().toString());
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Logger.d(com.galvivo.Auth.TAG, "[AuthV4AgreementDialog] \nonPageFinished url : " + url);

			isDetailView = !isDetailView;

			webViewTimeoutFlag = false;

			if (webProgressDialog != null && webProgressDialog.isShowing()) {
				webProgressDialog.dismiss();
			}
			super.onPageFinished(view, url);

			// A blank page counts as an error, and the fallback runs at once. The timeout flag was
			// cleared just above, so only webViewErrorFlag triggers it.
			if(TextUtils.equals(url, "about:blank")) {
				Logger.d(com.galvivo.AuthV4.TAG, "[AuthV4AgreementDialog] url is blank. try local view.\n");
				webViewErrorFlag = true;
				if (mainHandler != null) {
					mainHandler.postDelayed(localDataRunnable, 0);
				}
			}
		}

		@Deprecated
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Logger.w(com.galvivo.AuthV4.TAG, "[AuthV4AgreementDialog] (Deprecated) onReceivedError url : " + failingUrl);
			Logger.w(com.galvivo.AuthV4.TAG, "[AuthV4AgreementDialog] (Deprecated) onReceivedError errorCode : " + errorCode);
			Logger.w(com.galvivo.AuthV4.TAG, "[AuthV4AgreementDialog] (Deprecated) onReceivedError description : " + description);

			// Gives the page 2000 ms before the fallback reads the flags. A page start inside that
			// time resets the flags and removes the post.
			webViewErrorFlag = true;
			if (mainHandler != null) {
				mainHandler.postDelayed(localDataRunnable, 2000);
			}
		}

		@TargetApi(Build.VERSION_CODES.M)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			Logger.d(com.galvivo.Auth.TAG, "[AuthV4AgreementDialog] \nonReceivedError url : " + request.getUrl());
			// Errors on subresources, such as a failing image, go to the default handling and
			// don't skip the agreement.
			if (request.isForMainFrame()) {
				Logger.w(com.galvivo.AuthV4.TAG, "[AuthV4AgreementDialog] onReceivedError MainFrame ErrorCode : " + error.getErrorCode());
				Logger.w(com.galvivo.AuthV4.TAG, "[AuthV4AgreementDialog] onReceivedError MainFrame Description : " + error.getDescription());

				webViewErrorFlag = true;
				if (mainHandler != null) {
					mainHandler.postDelayed(localDataRunnable, 2000);
				}
			} else {
				super.onReceivedError(view, request, error);
			}
		}

		@TargetApi(Build.VERSION_CODES.M)
		@Override
		public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
			if (request.isForMainFrame()) {
				Logger.d(com.galvivo.AuthV4.TAG, "[AuthV4AgreementDialog] onReceivedHttpError url : " + request.getUrl());
				Logger.d(com.galvivo.AuthV4.TAG, "[AuthV4AgreementDialog] onReceivedHttpError errorResponse : " + errorResponse.getStatusCode());
			}

			// HTTP error status only logs. The error page still loads, and onPageFinished clears
			// the timeout flag.
			super.onReceivedHttpError(view, request, errorResponse);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			Logger.w(com.galvivo.AuthV4.TAG, "[AuthV4AgreementDialog] onReceivedSslError ErrorCode : " + error.getPrimaryError());
			Logger.w(com.galvivo.AuthV4.TAG, "[AuthV4AgreementDialog] onReceivedSslError Description : " + error.toString());

			// The default WebViewClient handling cancels the load, so the page is then treated as
			// failed.
			super.onReceivedSslError(view, handler, error);

			webViewErrorFlag = true;
			if (mainHandler != null) {
				mainHandler.postDelayed(localDataRunnable, 2000);
			}
		}
	}
}

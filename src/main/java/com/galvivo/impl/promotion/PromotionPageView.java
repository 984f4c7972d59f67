/*
 * Supplies the hooks PromotionView calls: onCreateView sets up the page, onCreateWebView supplies
 * the WebView, and three size hooks read the display, scale it for banners and apply the result to
 * the WebView.
 */
package com.galvivo.impl.promotion;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.galvivo.Promotion;

import org.json.JSONObject;

/**
 * One promotion page. A banner page is a box centred over a dimmed screen; any other page, or one
 * opened by URL, fills the screen. onCreateView runs inside the superclass constructor, so this
 * class keeps no fields of its own.
 */
class PromotionPageView extends PromotionView {

    PromotionPageView(Context context, PromotionNetwork.ResponseInit.WebviewInfo webviewInfo, String showAlways, PromotionViewRequirementListener listener) {
        super(context, webviewInfo, showAlways, listener);
    }

    PromotionPageView(Context context, String url, PromotionViewRequirementListener listener) {
        super(context, url, listener);
    }

    private boolean isBanner() {
        // A page opened by URL has no webview info and is never a banner.
        return mWebviewInfo != null && Promotion.PromotionWebviewType.BANNER.getValue().equals(mWebviewInfo.type_webview);
    }

    @Override
    void onCreateView(String url, JSONObject paramPromotion) {
        mRoot = this;
        if (isBanner()) {
            // ARGB with alpha 0x99 (153 of 255), about 60% black behind the banner box.
            setBackgroundColor(0x99000000);
        }
        // With promotion params the page is loaded with a POST body built by PromotionNetwork;
        // without them it just opens the URL full screen.
        if (paramPromotion != null) {
            String postData = PromotionNetwork.getInstance().generateRequestObject(paramPromotion).toString();
            showWebView(isBanner() ? FillType.BANNER : FillType.FULLSCREEN, url, postData);
        } else {
            showWebView(FillType.FULLSCREEN, url);
        }
        resizeRootView();
    }

    @Override
    Point getRootViewSize() {
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        // isLandscape is refreshed as a side effect of this size query.
        isLandscape = metrics.widthPixels > metrics.heightPixels;
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    @Override
    Point getNewRootViewSize(Point windowSize) {
        // Multiplying before dividing keeps integer precision: 1080x1920 becomes 972x1728.
        return isBanner() ? new Point(windowSize.x * 9 / 10, windowSize.y * 9 / 10) : windowSize;
    }

    @Override
    void applyNewRootViewSize(Point newSize) {
        getWebView().setLayoutParams(new FrameLayout.LayoutParams(newSize.x, newSize.y, Gravity.CENTER));
    }

    @Override
    WebView onCreateWebView(WebView webview) {
        if (webview == null) {
            // A WebView is created and added only when none is passed in; a given one is returned
            // as is.
            webview = new WebView(mContext);
            addView(webview);
        }
        return webview;
    }
}

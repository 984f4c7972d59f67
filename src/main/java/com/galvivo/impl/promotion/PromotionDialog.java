/*
 * A dialog stacks one PromotionPageView per webview info in a FrameLayout and acts as their
 * listener, adding the pages they request and dismissing itself when the last one is removed.
 * Static helpers keep a persisted JSON list of key|pid strings in Property under
 * promotion.offauto, which isOffAuto searches and memorizeOffAutoParams extends.
 */
package com.galvivo.impl.promotion;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.galvivo.Configuration;
import com.galvivo.Promotion;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Full-window dialog holding the promotion views, the first of the list at the bottom and the last
 * on top. A view closed by its page is removed; the dialog is dismissed when none is left.
 */
public class PromotionDialog extends Dialog implements PromotionView.PromotionViewRequirementListener {
    private static final String OFFAUTO_KEY = "promotion.offauto";

    private Activity mActivity;
    private FrameLayout mContainer;

    public PromotionDialog(Activity activity, List<PromotionNetwork.ResponseInit.WebviewInfo> webviewInfos, String showAlways) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        mActivity = activity;
        mContainer = new FrameLayout(activity);
        for (PromotionNetwork.ResponseInit.WebviewInfo webviewInfo : webviewInfos) {
            mContainer.addView(new PromotionPageView(activity, webviewInfo, showAlways, this));
        }
        setContentView(mContainer);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * The cast holds because every child is added as a PromotionPageView, by the constructor or by
     * needToShowNewFullScreen.
     */
    public void resize() {
        for (int i = 0; i < mContainer.getChildCount(); i++) {
            ((PromotionView) mContainer.getChildAt(i)).resizeRootView();
        }
    }

    @Override
    public void shouldViewClosed(View view) {
        mContainer.removeView(view);
        if (mContainer.getChildCount() == 0) {
            dismiss();
        }
    }

    @Override
    public void needToShowNewFullScreen(View view, String query) {
        // The new page is appended, so it covers the page that asked for it; closing it reveals
        // that page again.
        mContainer.addView(new PromotionPageView(mActivity, query, this));
    }

    /**
     * Remembers a page the user asked not to be shown automatically again.
     */
    static void memorizeOffAutoParams(String key, int pid) {
        JSONArray offAuto = loadOffAuto();
        // Duplicates are not checked; key "a" with pid 7 is stored as "a|7".
        offAuto.put(key + "|" + pid);
        Property.getInstance().setValue(OFFAUTO_KEY, offAuto.toString());
        Property.getInstance().writeProperties();
    }

    public static boolean isOffAuto(String key, int pid) {
        JSONArray offAuto = loadOffAuto();
        for (int i = 0; i < offAuto.length(); i++) {
            // optString returns an empty string for non-string items, which never matches, because
            // the joined string always holds a bar.
            if (offAuto.optString(i).equals(key + "|" + pid)) {
                return true;
            }
        }
        return false;
    }

    private static JSONArray loadOffAuto() {
        // Properties are loaded on first use, so these helpers work before anything else has read
        // them.
        if (!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(Configuration.getContext());
        }
        try {
            return new JSONArray(Property.getInstance().getValue(OFFAUTO_KEY, "[]"));
        } catch (JSONException e) {
            Logger.w(Promotion.TAG, "loadOffAuto : " + e);
            // An unreadable stored value is treated as an empty list; a later memorize call then
            // writes a list holding only the new item.
            return new JSONArray();
        }
    }
}

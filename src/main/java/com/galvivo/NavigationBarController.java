/*
 * Keeps an app view in immersive full-screen mode, hiding the navigation bar again one second
 * after it reappears. create must run first: it stores the view, builds the Handler and the hide
 * Runnable, and registers a visibility listener. When the listener sees the bar become visible,
 * setNavigationVisibility(true) restarts the timer, and the Runnable hides the bar only while the
 * window has focus.
 */
package com.galvivo;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.view.View;

public class NavigationBarController {

    /**
     * Eagerly built singleton; create writes through _instance, so all callers share one view and
     * one timer.
     */
    private static NavigationBarController _instance = new NavigationBarController();

    private View currentView;
    private Handler naviHandler;
    private Runnable naviRunnable;
    private int delay = 1000;
    private boolean isFocus = false;
    private int lastSystemUiVisible;

    public static NavigationBarController getInstance() {
        return _instance;
    }

    public void create(View view) {
        _instance.currentView = view;
        _instance.Init();
    }

    @SuppressLint("NewApi")
    private void Init() {
        // The no-argument Handler binds to the calling thread's Looper, so create must run on a
        // thread that has one, normally the UI thread.
        naviHandler = new Handler();
        naviRunnable = new Runnable() {
            public void run() {
                if (isFocus) {
                    setNavigationVisibility(false);
                }
            }
        };
        currentView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // XOR keeps only the flags that changed, e.g. last 2 (HIDE_NAVIGATION) and new 0
                // give diff 2, which together with a cleared flag selects the show path.
                int diff = lastSystemUiVisible ^ visibility;
                lastSystemUiVisible = visibility;

                // navigation bar was just shown by the user: schedule hiding it again
                if ((diff & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0 && (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                    setNavigationVisibility(true);
                }
            }

        });
        setNavigationVisibility(false);
    }

    @SuppressLint("NewApi")
    public void setNavigationVisibility(boolean visible) {
        // The layout flags are always set, so content stays laid out full-screen whether or not
        // the bar is shown.
        @SuppressLint("InlinedApi")
        int uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

        if (!visible) {
            uiFlags |= View.SYSTEM_UI_FLAG_LOW_PROFILE |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        if(visible){
            startNavigationHandler();
        }

        // Flags are applied only on KitKat (API 19) or newer; on older versions the call changes
        // nothing on screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            currentView.setSystemUiVisibility(uiFlags);
        }
    }

    public void onWindowFocusChanged(boolean hasFocus){

        isFocus = hasFocus;
        if(isFocus) startNavigationHandler();
    }

    private void startNavigationHandler(){
        if(naviHandler != null) {
            // Removing first keeps at most one pending hide, so repeated calls push the deadline
            // back by delay ms.
            naviHandler.removeCallbacks(naviRunnable);
            naviHandler.postDelayed(naviRunnable, delay);
        }
    }
}

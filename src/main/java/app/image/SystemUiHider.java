package app.image;

import android.app.Activity;
import android.view.View;

/**
 * Shows and hides the status and navigation bars through the anchor view's system UI flags and
 * tells a listener each time.
 */
public class SystemUiHider {

    public interface OnVisibilityChangeListener {
        void onVisibilityChange(boolean visible);
    }

    public final View anchorView;
    public OnVisibilityChangeListener listener;
    public boolean visible = true;

    /** The flags value is accepted as callers pass it; the bars are always hidden together. */
    public static SystemUiHider create(Activity activity, View anchorView, int flags) {
        return new SystemUiHider(anchorView);
    }

    public SystemUiHider(View anchorView) {
        this.anchorView = anchorView;
    }

    public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
        this.listener = listener;
    }

    public void show() {
        setVisible(true, View.SYSTEM_UI_FLAG_VISIBLE);
    }

    public void hide() {
        setVisible(false, View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }

    public void toggle() {
        if (visible) hide();
        else show();
    }

    public void setVisible(boolean visible, int uiFlags) {
        this.visible = visible;
        if (anchorView != null) anchorView.setSystemUiVisibility(uiFlags);
        if (listener != null) listener.onVisibilityChange(visible);
    }
}

package web;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

/** Used to display videos in full screen. */
class FullscreenChromeClient extends WebChromeClient {
    /** Non-fullscreen view */
    private FrameLayout contentView;

    /** Fullscreen video container */
    private FrameLayout customViewContainer;

    private View customView;
    private CustomViewCallback customViewCallback;
    private WebViewWrapper wrapper;

    public FullscreenChromeClient(FrameLayout customViewContainer, FrameLayout contentView, WebViewWrapper wrapper) {
        this.customViewContainer = customViewContainer;
        this.contentView = contentView;
        this.wrapper = wrapper;
    }

    public boolean isCustomViewShowing() {
        return customView != null;
    }

    /** Grants the Geolocation permission to the portal's origins only, without retaining the decision. */
    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        callback.invoke(origin, wrapper.isPortalUrl(origin), false);
    }

    @Override
    public void onHideCustomView() {
        if (customView == null) {
            return;
        }
        this.contentView.setVisibility(View.VISIBLE);
        customView.setVisibility(View.GONE);

        // Remove the custom view from its container.
        customViewContainer.setVisibility(View.GONE);
        customViewContainer.removeView(customView);
        if ((customViewCallback != null) && !customViewCallback.getClass().getName().contains(".chromium.")) {
            customViewCallback.onCustomViewHidden();
        }
        customView = null;
        super.onHideCustomView();
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Store the callback for later use.
        this.customViewCallback = callback;
        // Add the custom view to its container.
        customViewContainer.addView(view, new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Store the view as a reference to close later.
        this.customView = view;

        // Hide the content view.
        this.contentView.setVisibility(View.GONE);

        // Ensure the fullscreen video is visible.
        customViewContainer.setVisibility(View.VISIBLE);
        customViewContainer.bringToFront();

        super.onShowCustomView(view, callback);
    }
}

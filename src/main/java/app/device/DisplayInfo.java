package app.device;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * The size in pixels of the display an activity is shown on.
 */
public final class DisplayInfo {
    public final int width;
    public final int height;

    private DisplayInfo(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static DisplayInfo from(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        return new DisplayInfo(metrics.widthPixels, metrics.heightPixels);
    }
}

package resources;

import skat.webtvapp.rconsulting.bg.mobiletv.R;

/**
 * Holds the colour ids that MovieNotifier uses.
 */
public final class Colors {
    public static final int fastlane_background = R.color.fastlane_background;

    private Colors() {
    }
}

package resources;

import skat.webtvapp.rconsulting.bg.mobiletv.R;

/**
 * Holds the drawable ids that MovieNotifier uses.
 */
public final class Drawables {
    public static final int ic_play_arrow_white = R.drawable.ic_play_arrow_white;

    private Drawables() {
    }
}

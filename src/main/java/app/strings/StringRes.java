/*
 * Re-exports string resource ids from the app's generated R class under app.strings, so the dialog
 * code can use these constants without importing R. Each value is fixed by R when the app is
 * built, and the private constructor keeps the class from being instantiated.
 */
package app.strings;

import skat.webtvapp.rconsulting.bg.mobiletv.R;

/**
 * Holds the ids of the texts that WebViewWrapper shows in its error dialogs.
 */
public final class StringRes {
    public static final int connection_error_msg = R.string.connection_error_msg;
    public static final int clock_error_txt = R.string.clock_error_txt;
    public static final int clock_error_msg = R.string.clock_error_msg;
    public static final int error_msg = R.string.error_msg;
    public static final int no_internet_connection = R.string.no_internet_connection;
    public static final int you_must_be_connected = R.string.you_must_be_connected;
    /**
     * The SSL group holds one text per kind of certificate error that a dialog can report, from a
     * bad date to an untrusted or invalid certificate.
     */
    public static final int notification_error_ssl_date_invalid = R.string.notification_error_ssl_date_invalid;
    public static final int notification_error_ssl_expired = R.string.notification_error_ssl_expired;
    public static final int notification_error_ssl_idmismatch = R.string.notification_error_ssl_idmismatch;
    public static final int notification_error_ssl_invalid = R.string.notification_error_ssl_invalid;
    public static final int notification_error_ssl_not_yet_valid = R.string.notification_error_ssl_not_yet_valid;
    public static final int notification_error_ssl_untrusted = R.string.notification_error_ssl_untrusted;
    public static final int notification_error_ssl_cert_invalid = R.string.notification_error_ssl_cert_invalid;

    private StringRes() {
    }
}

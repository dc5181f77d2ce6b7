/*
 * Posts movie recommendation notifications on one low-importance channel and keeps at most
 * maxNotifications (four) of them. refreshNotifications appends a movie to the shared movies list.
 * When the list grows past the limit it drops one oldest entry and cancels that entry's
 * notification, then calls showNotification for each listed movie whose notification id is still
 * negative. showNotification marks the movie with its id at once, then builds and posts the card
 * on a new thread, and resets the id to -1 on failure so the next refresh retries. The constructor
 * fetches the NotificationManager and creates the channel, so both exist before any post.
 */
package notify;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.session.MediaSession;
import android.os.Build;

import app.device.AppConfig;
import app.device.DeviceUtils;

import com.brasano.webview.recommendation.Movie;
import com.brasano.webview.recommendation.RecommendationBuilder;

import java.util.ArrayList;

import resources.Colors;
import resources.Drawables;

public class MovieNotifier {

    private Context context;
    private Bitmap appIcon;
    private String channelDescription;
    private NotificationManager notificationManager;
    /**
     * Guards createNotificationChannel so that one instance registers its channel at most once.
     */
    private boolean channelCreated = false;
    private int maxNotifications = 4;
    /**
     * Last id handed out to a movie refreshed with number 0; it starts at 0, so the first
     * generated id is 1.
     */
    private int notificationCounter = 0;
    String channelId;
    String channelName;

    public ArrayList<Movie> movies = new ArrayList<>();

    public MovieNotifier(Context appContext, String channelDesc) {
        context = appContext;
        this.channelDescription = channelDesc;
        if (notificationManager == null) {
            notificationManager = (NotificationManager) appContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);

        }
        // The channel id depends only on the package name, so every instance in the app posts to
        // the same channel.
        channelId = context.getPackageName() + "_00";
        channelName = channelDesc;
        createNotificationChannel();
    }

    /**
     * The notification id is the PendingIntent request code, so each notification gets its own
     * intent; with FLAG_UPDATE_CURRENT, a repost under the same id replaces the extras, here the
     * movie message.
     */
    private PendingIntent createContentIntent(Movie movie, int notificationId) {

        Intent startAppIntent = new Intent(context, DeviceUtils.getActivityClass());
        startAppIntent.putExtra("packageName", context.getPackageName());
        startAppIntent.putExtra("sender", "");
        startAppIntent.putExtra("message", movie.getMessage());
        startAppIntent.putExtra("messageID", 0);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this.context.getApplicationContext());
        stackBuilder.addParentStack(DeviceUtils.getActivityClass());
        stackBuilder.addNextIntent(startAppIntent);

        return stackBuilder.getPendingIntent(notificationId,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Loads and converts the app icon on first use, then returns the cached bitmap on later calls.
     */
    private Bitmap getAppIcon() {
        if (appIcon == null) {
            Drawable dr = context.getApplicationInfo().loadIcon(context.getPackageManager());
            appIcon = drawableToBitmap(dr);
        }
        return appIcon;
    }

    /**
     * A BitmapDrawable that holds a bitmap returns that bitmap itself; any other drawable is
     * rendered into a new ARGB_8888 bitmap of its intrinsic size.
     */
    static public Bitmap drawableToBitmap(Drawable drawable) {

        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;
        // Drawables with no intrinsic size, such as plain colours reporting -1, get a 1x1 bitmap,
        // so createBitmap is never given a zero or negative size.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // Without bounds matching the canvas, the drawable keeps its previous bounds, which are
        // empty by default, and would draw nothing.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public void showNotification(final int number, final Movie movie, final int priority) {

        // When notifications are off, the notification id stays unset, so a later refresh tries
        // this movie again.
        if (!AppConfig.notificationsEnabled)
            return;
        // A non-negative id marks the movie as shown, so refreshNotifications will not post it
        // again and can later cancel it. It is set before the worker runs, so a refresh meanwhile
        // does not post the movie twice.
        if (movie!=null)
            movie.setNotificationId(number);

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (movie!=null) {
                    try {
                        Bitmap background = loadArt(movie.getCardImageUrl(), 1920, 1080);
                        if (!movie.hasCardImage() && movie.getCardImageUrl()!= null) {
                            movie.loadCardImage(movie.getCardImageUrl());
                        }
                        // A cached card image wins; otherwise the card falls back to the same app
                        // artwork that loadArt returns.
                        Bitmap card = movie.hasCardImage() ?  movie.getCardImage() : loadArt(movie.getCardImageUrl(),500, 500);
                        PendingIntent intent = createContentIntent(movie, number);
                        RecommendationBuilder builder = new RecommendationBuilder(context)
                                .setSmallIcon(Drawables.ic_play_arrow_white)
                                .setBackground(background)
                                .setId(number)
                                .setPriority(priority)
                                .setTitle(movie.getTitle())
                                .setDescription(movie.getDescription())
                                .setIntent(intent)
                                .setChannelId(channelId)
                                .setBitmap(card)
                                .setColor(context.getResources().getColor(Colors.fastlane_background));

                        Notification notification = builder.build();
                        // Any notification already under this id is removed first, so the card is
                        // posted afresh rather than updated in place.
                        notificationManager.cancel(number);
                        notificationManager.notify(number, notification);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Not shown: a later refresh posts it again.
                        movie.setNotificationId(-1);
                    }


                }
            }

        }).start();
    }

    public void createNotificationChannel() {
        // Notification channels exist only from API 26 (O); older systems skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !channelCreated) {

            // Low importance posts without sound; lights and vibration are also switched off
            // below.
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
            mChannel.setDescription(channelDescription);
            mChannel.setLightColor(Color.BLUE);
            mChannel.enableLights(false);
            mChannel.setVibrationPattern(new long[]{ 100, 200, 300, 400, 500, 400, 300, 200, 400 });
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
            channelCreated = true;
        }
    }

    /**
     * Returns the app's banner on API 26 and up, and the cached app icon before that.
     */
    public Bitmap loadArt(String url, int width, int height) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return MovieNotifier.drawableToBitmap(context.getApplicationInfo().loadBanner(context.getPackageManager()));
        } else {
            return getAppIcon();
        }
    }

    /**
     * Synchronized so concurrent callers cannot hand out the same counter value or change movies
     * while it is walked; the posting threads started by showNotification run outside this lock.
     */
    public synchronized void refreshNotifications(int number, Movie movie, MediaSession mediaSession) {

        // Number 0 asks for a fresh id: with notificationCounter at 2, number becomes 3, the
        // counter is stored as 3, and a movie whose id is 0 gets id 3, which later becomes its
        // notification id.
        if (number == 0) {
            number = this.notificationCounter + 1;
            this.notificationCounter = number;
            if (movie != null && movie.getId() == 0) {
                movie.setId(number);
            }
        }

        if (movie!=null)
            movies.add(movie);

        // Only one entry is dropped per call, which holds the list at the limit as long as each
        // call adds at most one movie.
        if (movies.size()>maxNotifications) {
            Movie first = movies.get(0);
            int mId = first.getNotificationId();
            if (mId>=0)
                notificationManager.cancel(mId);
            movies.remove(0);
        }
        // show every movie that has no notification yet
        for (int i = movies.size()-1; i>=0; i--){
            Movie m = movies.get(i);
            int mId = m.getNotificationId();
            if (mId < 0)
                showNotification(m.getId(), m, -1);
        }


    }
}

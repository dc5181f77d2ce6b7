/*
 * Collects a recommendation card's parts through chained setters and turns them into one
 * Notification in build. Each setter only stores its value. build reads them all at once, so the
 * setters can be called in any order, and build can be called again to get a fresh Notification.
 */
package com.brasano.webview.recommendation;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

/**
 * Builds the notification of one recommendation card.
 */
public class RecommendationBuilder {
    private final Context context;
    private int smallIcon;
    private Bitmap background;
    private Bitmap bitmap;
    private int id;
    /**
     * Unset, it is 0, the same value as Notification.PRIORITY_DEFAULT.
     */
    private int priority;
    private String title;
    private String description;
    private PendingIntent intent;
    private String channelId;
    private int color;

    public RecommendationBuilder(Context context) {
        this.context = context;
    }

    public RecommendationBuilder setSmallIcon(int smallIcon) {
        this.smallIcon = smallIcon;
        return this;
    }

    public RecommendationBuilder setBackground(Bitmap background) {
        this.background = background;
        return this;
    }

    public RecommendationBuilder setId(int id) {
        this.id = id;
        return this;
    }

    public RecommendationBuilder setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public RecommendationBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public RecommendationBuilder setDescription(String description) {
        this.description = description;
        return this;
    }

    public RecommendationBuilder setIntent(PendingIntent intent) {
        this.intent = intent;
        return this;
    }

    public RecommendationBuilder setChannelId(String channelId) {
        this.channelId = channelId;
        return this;
    }

    public RecommendationBuilder setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        return this;
    }

    public RecommendationBuilder setColor(int color) {
        this.color = color;
        return this;
    }

    public Notification build() {
        // From Android O the channel id must name a notification channel that already exists; on
        // older versions it is not used.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, channelId)
                : new Notification.Builder(context);
        builder.setContentTitle(title)
                .setContentText(description)
                .setSmallIcon(smallIcon)
                .setLargeIcon(bitmap)
                .setColor(color)
                .setContentIntent(intent)
                .setPriority(priority)
                .setSortKey(String.valueOf(id))
                .setCategory(Notification.CATEGORY_RECOMMENDATION)
                .setLocalOnly(true)
                .setOngoing(true);
        // Without a background there is no big-picture style, and the card shows only the large
        // icon set by setBitmap.
        if (background != null) {
            builder.setStyle(new Notification.BigPictureStyle().bigPicture(background));
        }
        return builder.build();
    }
}

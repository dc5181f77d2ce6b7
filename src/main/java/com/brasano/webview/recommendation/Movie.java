/*
 * Carries one recommendation's data from the page to the notification code. The event's fields are
 * filled in one setter at a time. Title, description, the command (read back as getMessage) and
 * the channel logo URL (read back as getCardImageUrl) are the values the class gives back. The
 * card image is a Bitmap that loadCardImage downloads, and hasCardImage tells whether that worked.
 */
package com.brasano.webview.recommendation;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;

/**
 * One recommendation: the event the page described and the notification that shows it.
 */
public class Movie {
    /**
     * Set by the caller; nothing here checks it against other movies.
     */
    private int id;
    /**
     * Starts at -1 so a movie that has no notification yet can be told apart from one that has.
     */
    private int notificationId = -1;
    private String title;
    private String description;
    private String channelLogo;
    private String videoUrl;
    private String playbackModeTelemetry;
    private String eventType;
    private String channelTag;
    private String channelName;
    private String command;
    private long eventStart;
    private long eventEnd;
    private Bitmap cardImage;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /** -1 until the notification is being posted or shown. */
    public int getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setChannelLogo(String channelLogo) {
        this.channelLogo = channelLogo;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public void setPlaybackModeTelemetry(String playbackModeTelemetry) {
        this.playbackModeTelemetry = playbackModeTelemetry;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public void setChannelTag(String channelTag) {
        this.channelTag = channelTag;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public void setEventStart(long eventStart) {
        this.eventStart = eventStart;
    }

    public void setEventEnd(long eventEnd) {
        this.eventEnd = eventEnd;
    }

    /** The messaging-hub command that the notification starts the app with. */
    public String getMessage() {
        return command;
    }

    /** The card shows the channel's logo. */
    public String getCardImageUrl() {
        return channelLogo;
    }

    public boolean hasCardImage() {
        return cardImage != null;
    }

    public Bitmap getCardImage() {
        return cardImage;
    }

    /** Downloads the card image; on failure the movie stays without one. */
    public void loadCardImage(String url) {
        // Blocks the calling thread for the whole download, so it belongs off the main thread.
        try (InputStream in = new URL(url).openStream()) {
            // decodeStream gives null for data that is not an image, which also leaves
            // hasCardImage false.
            cardImage = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            // Covers a null or malformed URL as well as network errors; any earlier image is
            // dropped.
            cardImage = null;
        }
    }
}

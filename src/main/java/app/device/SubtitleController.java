package app.device;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects the audio and subtitle tracks of a stream and its video info, and gives them to the
 * page as the JSON that getTracksJson returns.
 */
public class SubtitleController {
    private JSONArray audioTracks = new JSONArray();
    private JSONArray subtitleTracks = new JSONArray();
    private JSONObject videoInfo;

    public void addAudioTrack(String language, int index) {
        audioTracks.put(track(language, index));
    }

    public void addSubtitleTrack(String language, int index) {
        subtitleTracks.put(track(language, index));
    }

    public void setVideoInfo(int width, int height, float fps, float aspectRatio) {
        try {
            videoInfo = new JSONObject()
                    .put("width", width)
                    .put("height", height)
                    .put("fps", (double) fps)
                    .put("aspectRatio", (double) aspectRatio);
        } catch (JSONException e) {
            videoInfo = null;
        }
    }

    public void clear() {
        audioTracks = new JSONArray();
        subtitleTracks = new JSONArray();
        videoInfo = null;
    }

    /**
     * Example: {"audio":[{"language":"eng","index":1}],"subtitles":[],"video":{"width":1920,...}};
     * "video" is absent until setVideoInfo is called.
     */
    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("audio", audioTracks);
            json.put("subtitles", subtitleTracks);
            if (videoInfo != null) {
                json.put("video", videoInfo);
            }
        } catch (JSONException e) {
            return "{}";
        }
        return json.toString();
    }

    private static JSONObject track(String language, int index) {
        JSONObject track = new JSONObject();
        try {
            track.put("language", language == null ? "" : language);
            track.put("index", index);
        } catch (JSONException e) {
            // a string and an int always fit
        }
        return track;
    }
}

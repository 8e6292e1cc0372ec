/*
 * Carries the four values needed to join a consultation's video session and reads them from its
 * JSON. The fields are final and set only by the constructor, which checks nothing, so fromJson is
 * the only path that rejects incomplete input.
 */
package video;

import org.json.JSONObject;

/**
 * What joining a consultation's video session takes: the vendor's api key, the session id, the
 * attendee's token and the name shown to the others.
 */
public final class VideoAuthDetails {
    public final String apiKey;
    public final String sessionId;
    public final String token;
    public final String participantName;

    public VideoAuthDetails(String apiKey, String sessionId, String token, String participantName) {
        this.apiKey = apiKey;
        this.sessionId = sessionId;
        this.token = token;
        this.participantName = participantName;
    }

    /**
     * The details of a consultation's JSON ("video": {"api_key", "session_id", "token", "name"}, or
     * those keys at its top); null when one of the first three is missing.
     */
    public static VideoAuthDetails fromJson(JSONObject json) {
        JSONObject video = json.optJSONObject("video") != null ? json.optJSONObject("video") : json;
        String apiKey = video.optString("api_key");
        String sessionId = video.optString("session_id");
        String token = video.optString("token");
        // optString gives an empty string for an absent key, so a missing key, session id or token
        // returns null, while an absent name stays empty.
        if (apiKey.isEmpty() || sessionId.isEmpty() || token.isEmpty()) {
            return null;
        }
        return new VideoAuthDetails(apiKey, sessionId, token, video.optString("name"));
    }
}

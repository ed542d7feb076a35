package ch.miveno.api;

import ch.miveno.api.callback.ResponseListener;

import com.fasterxml.jackson.databind.JavaType;

/**
 * One call of the API: what is sent, what type the answer has and who receives it. The same
 * instance is handed to its listener and can be sent again.
 */
public class ApiRequest {
    public final String method;
    public final String path;
    public final Object body;
    public final JavaType responseType;
    public final ResponseListener<?> listener;

    /** Kept to be sent again after a repeated login. */
    public boolean persistent;
    /** How often the request has been sent. */
    public int attempts;
    /** A login or registration with a device token. */
    public boolean usesToken;
    /** A login or registration with a Facebook token. */
    public boolean usesFacebook;
    public String token;
    public String facebookToken;
    public volatile boolean cancelled;

    public ApiRequest(String method, String path, Object body, JavaType responseType, ResponseListener<?> listener) {
        this.method = method;
        this.path = path;
        this.body = body;
        this.responseType = responseType;
        this.listener = listener;
    }

    public ApiRequest setPersistent(boolean persistent) {
        this.persistent = persistent;
        return this;
    }

    @Override
    public String toString() {
        return method + " " + path + " (attempt " + attempts + ")";
    }
}

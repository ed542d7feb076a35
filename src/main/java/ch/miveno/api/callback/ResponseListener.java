package ch.miveno.api.callback;

import ch.miveno.api.ApiRequest;
import ch.miveno.entities.ApiError;

/**
 * Receives the outcome of an API request on the main thread.
 */
public interface ResponseListener<T> {

    void onSuccess(int httpCode, T data, ApiRequest request);

    void onError(ApiError error, ApiRequest request);

    void onFailure(Throwable throwable, ApiRequest request);
}

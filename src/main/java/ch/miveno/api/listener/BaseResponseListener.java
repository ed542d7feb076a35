package ch.miveno.api.listener;

import ch.miveno.api.ApiRequest;
import ch.miveno.api.callback.ResponseListener;
import ch.miveno.entities.ApiError;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * global, default failure / success handling solution for data model
 * interaction
 */
public class BaseResponseListener<T> implements ResponseListener<T> {

    /**
     * receive callbacks of the current activity / fragment context
     */
    public interface ErrorCallbacks {

        /**
         * called in case of an API UNAUTHORIZED error.
         * implement this method to perform actions, resulting
         * from this error e.g. show a logout message
         */
        public void onUnauthorized(ApiError error, ApiRequest request);

        /**
         * called in case of an API FORBIDDEN error.
         * implement this method to perform actions, resulting
         * from this error e.g. show a logout message
         */
        public void onForbidden(ApiError error, ApiRequest request);

        /**
         * called after BaseResponseListener handled the error: inform the
         * user, that the last operation has not worked out, if necessary.
         */
        public void onApiFailure(ApiError error, ApiRequest request);

    }

    final protected ErrorCallbacks callbacks;
    final protected Logger logger;

    /**
     * set let the Response Listener handle failure, then only
     * perform the failure action. On success, do nothing
     */
    public BaseResponseListener(ErrorCallbacks callback) {
        // Used on every error path except a cancelled request, so it must not be null.
        callbacks = callback;
        // Logger.getLogger returns the same named logger, so all listeners log to the one
        // "GlobalResponseListener".
        logger = Logger.getLogger("GlobalResponseListener");
    }

    /**
     * called in case of a generally valid error, that has to be
     * handled in context of the current view. The callback is called
     * after logging the error.
     *
     * @param error the ApiError
     */
    private void reportError(ApiError error, String logMsg, ApiRequest request) {
        // Logs before the callback, so the entry exists even if the callback throws. The
        // throwable, if any, adds its stack trace.
        logger.log(Level.INFO, logMsg + " (" + error.getHttpCode() + "): " + error.getMessage(), error.getThrowable());
        callbacks.onApiFailure(error, request);
    }

    @Override
    public void onSuccess(int httpCode, T data, ApiRequest request) {
        // NOP by default
    }

    /**
     * Final and empty: subclasses cannot react here, and a raw throwable failure never reaches any
     * ErrorCallbacks method. Only onError drives the callbacks.
     */
    @Override
    public final void onFailure(Throwable throwable, ApiRequest request) {
        // NOP by default
    }

    @Override
    public void onError(ApiError error, ApiRequest request) {
        // Unauthorized (2) and forbidden (4) go to their own callbacks and skip onApiFailure. A
        // cancelled request (-3) is only logged and gets no callback at all. Every other code is
        // logged and reported through onApiFailure.
        switch (error.getErrorCode()) {
            case 2:
                // unauthorized
                callbacks.onUnauthorized(error, request);
                break;
            case 3:
                reportError(error, "malformed API URL / 404 not found", request);
                break;
            case 1:
                reportError(error, "malformed API request", request);
                break;
            case 0:
                reportError(error, "internal error on API server", request);
                break;
            case -2:
                reportError(error, "no connection to server possible", request);
                break;
            case -3:
                logger.info("request cancelled: " + request.toString());
                break;
            case 4:
                // forbidden
                callbacks.onForbidden(error, request);
                break;
            case -1:
                reportError(error, "JSON deserialize problem", request);
                break;
            // Unknown codes still reach onApiFailure, with the raw code kept in the log message.
            default:
                reportError(error, "API error [" + error.getErrorCode() + "] not handled", request);
        }
    }

}

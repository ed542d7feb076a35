package ch.miveno.entities;

/**
 * A failed API request. Codes 0 and below come from the transport: -3 cancelled, -2 no
 * connection, -1 unreadable JSON, 0 server error; 1 to 4 are HTTP refusals (bad request,
 * unauthorized, not found, forbidden); higher codes are the server's own.
 */
public class ApiError {
    private final int errorCode;
    private final int httpCode;
    private final String message;
    private final Throwable throwable;

    public ApiError(int errorCode, int httpCode, String message, Throwable throwable) {
        this.errorCode = errorCode;
        this.httpCode = httpCode;
        this.message = message;
        this.throwable = throwable;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getHttpCode() {
        return httpCode;
    }

    public String getMessage() {
        return message;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    /** True when the request failed on the way rather than being refused, so a retry may help. */
    public boolean isInternalError() {
        return errorCode <= 0;
    }
}

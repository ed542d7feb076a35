package ch.miveno.api.callback;

/**
 * Receives a response that is not JSON, such as an image. The fields are set before onComplete
 * runs on the main thread.
 */
public abstract class RawResponseCallback<T> {
    /** True for an HTTP status of 2xx. */
    public boolean success;
    /** The HTTP status, or 0 when no response came. */
    public int status;
    /** The response body, or null. */
    public byte[] body;
    /** What made the request fail, or null. */
    public Throwable exception;

    public abstract void onComplete();
}

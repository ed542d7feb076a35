package ch.miveno.api.listener;

import ch.miveno.api.ApiRequest;

import java.lang.ref.WeakReference;

import net.vplay.util.Consumer;

/**
 * callbacks listener that consumes a data model entity
 */
public class ConsumerResponseListener<T> extends BaseResponseListener<T> {

    private final WeakReference<Consumer<T>> consumerRef;

    /**
     * set let the Response Listener handle failure and callback consumer
     * on success
     */
    public ConsumerResponseListener(ErrorCallbacks callback, Consumer<T> consumer) {
        super(callback);
        // Held weakly, so a pending request does not keep the consumer alive. If it has been
        // collected, the success result is dropped silently.
        consumerRef = new WeakReference<Consumer<T>>(consumer);
    }

    @Override
    public void onSuccess(int httpCode, T data, ApiRequest request) {
        super.onSuccess(httpCode, data, request);
        Consumer<T> consumer = consumerRef.get();
        if (consumer != null) {
            consumer.consume(data);
        }
    }

}

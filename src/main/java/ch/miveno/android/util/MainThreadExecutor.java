/*
 * Executor that queues each task on a Handler's looper instead of running it on the calling
 * thread.
 */
package ch.miveno.android.util;

import android.os.Handler;

import java.util.concurrent.Executor;

public class MainThreadExecutor implements Executor {
	private final Handler handler;

	public MainThreadExecutor() {
		// The no-argument form binds to the looper of the thread that constructs it, so it targets
		// the main thread only when built there.
		this(new Handler());
	}

	public MainThreadExecutor(final Handler handler) {
		this.handler = handler;
	}

	@Override
	public void execute(final Runnable command) {
		handler.post(command);
	}
}

/*
 * Links a transfer worker to an optional ProgressView and lets another thread stop it. cancel sets
 * a volatile flag, and the worker's next updateProgress or updateProgressMessage call then throws
 * InterruptedException, which is how cancellation reaches the transfer loop. Each view call is
 * followed by a 1 ms sleep, which yields so the UI can repaint.
 */
package unnamed;

import elnenor.ProgressView;

public final class TransferMonitor {
	public TransferCallback client = null;

	public Thread worker = null;

	private volatile boolean cancelled = false;

	public ProgressView progressView = null;

	/**
	 * Reports the size of the item to transfer. After cancel, reports are dropped silently rather
	 * than thrown.
	 */
	public final void reportSize(long total, long blockSize, String text) {
		if (cancelled) {
			return;
		}

		if (progressView != null) {
			progressView.setMax(total);
		}
	}

	public TransferMonitor(TransferCallback stream, ProgressView progressView, Thread thread) {
		client = stream;
		worker = thread;

		this.progressView = progressView;
	}

	public final void cancel() {
		cancelled = true;
	}

	public final void updateProgress(long total) throws InterruptedException {
		if (cancelled) {
			throw new InterruptedException();
		}

		if (progressView != null) {
			progressView.setProgress(total);
			Thread.sleep(1);
		}
	}

	public final void updateProgressMessage(long total, String text) throws InterruptedException {
		if (cancelled) {
			throw new InterruptedException();
		}

		if (progressView != null) {
			progressView.begin(total, text);
			Thread.sleep(1);
		}
	}

	/**
	 * Does not check cancelled, so the view can still be shown or hidden after cancel.
	 */
	public final void beginTask() throws InterruptedException {
		if(progressView != null) {		
			progressView.show();
			Thread.sleep(1);
		}
	}
	
	public final void endTask() throws InterruptedException {
		if(progressView != null) {		
			progressView.hide();
			Thread.sleep(1);
		}
	}
}

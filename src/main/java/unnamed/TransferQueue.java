package unnamed;

import elnenor.ProgressView;

/**
 * Single-thread queue for I/O data transfers
 */
public final class TransferQueue
{
	/**
	 * Busy flag
	 */
	private volatile boolean busy = false;
	/**
	 * Set by submitJob, so that a job submitted before the worker waits is not lost
	 */
	private boolean submitted = false;
	/**
	 * The worker thread to use when executing callbacks
	 */
	public Thread workerThread = null;
	/**
	 * Current owner of the thread
	 * Set to null when execution has ended, together with {@see busy}
	 */
	public volatile TransferMonitor currentJob = null;
	/**
	 * Constructor starts the worker thread
	 */
	public TransferQueue()
	{
		this.workerThread = new Thread()
		{
			public final void run()
			{
				try
				{
					for (;;)
					{
						synchronized (this)
						{
							// The lock is the worker thread object itself, which is the same
							// object submitJob uses for notify.
							while (!submitted) wait();// woken up by submitJob
							submitted = false;
						}
						// A callback that throws a RuntimeException must not stop the worker
						// thread.
						try	{ currentJob.client.notifyTransfer(currentJob); }
						catch (RuntimeException ignored) { }
						// Effectively set free
						synchronized (this)
						{
							// The queue is freed only after the callback returns, so startJob
							// throws BusyException until then.
							busy = false; currentJob = null;
						}
					}
				}
				catch (InterruptedException stopped) { }
			}
		};
		this.workerThread.start();
	}
	/**
	 * Reserve the queue for a new job
	 * @throws BusyException the queue is already taken
	 * @param client the class to be notified when this job is complete
	 * @param progressView the UI element to update
	 */
	public final TransferMonitor startJob(TransferCallback client, ProgressView progressView)
		throws BusyException
	{
		// Not synchronized, so calls must come from one thread.
		if (this.busy == false)
		{
			this.busy = true;
			return this.currentJob = new TransferMonitor(client, progressView, this.workerThread);
		}
		throw new BusyException();
	}
	/**
	 * Run the job, on the worker thread if the monitor has one, otherwise on the calling thread
	 * @param monitor the I/O operation monitor
	 */
	public final void submitJob(TransferMonitor monitor) throws BusyException
	{
		// A monitor with no worker thread runs its callback on the calling thread, and busy stays
		// set.
		if (monitor.worker == null)
			// Current thread, calling thread
			monitor.client.notifyTransfer(monitor);
		else
			synchronized (this.currentJob.worker)
			{
				this.currentJob = monitor;
				this.submitted = true;
				monitor.worker.notify();
			}
	}
	/**
	 * Terminate
	 */
	public final void cancelJob()
	{
		if (this.currentJob != null) this.currentJob.cancel();
	}
}

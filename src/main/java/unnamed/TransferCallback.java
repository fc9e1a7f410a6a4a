package unnamed;

/**
 * Callback informing the owner that a job was run until completion
 */
public interface TransferCallback
{
	/**
	 * Called when the transfer is complete
	 * @param monitor the transfer that was completed
	 */
	public abstract void notifyTransfer(TransferMonitor monitor);
}

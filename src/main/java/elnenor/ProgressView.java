/*
 * Contract for a progress display: begin it with a value and detail text, update its progress and
 * maximum, and show or hide it.
 */
package elnenor;

public interface ProgressView {
	public void begin(long progress, String detail);
	public void setProgress(long progress);
	public void setMax(long max);
	public void hide();
	public void show();
}

/*
 * Adapts the ProgressView interface onto a wrapped ProgressBar dialog, turning each call into a
 * field write or method call on that dialog.
 */
package unnamed;

import elnenor.ProgressView;

public final class ProgressAdapter implements ProgressView {

    /**
     * Every method dereferences this without a check, so a null dialog fails on the first call.
     */
    public ProgressBar dialog = null;

    public ProgressAdapter(ProgressBar dialog) {
        this.dialog = dialog;
    }

    /**
     * Only setMax here changes the maximum, and it resets the progress to zero.
     */
    public final void setProgress(long progress) {
        this.dialog.setProgress(progress);
    }

    public final void begin(long progress, String detail) {
        this.dialog.detail = detail;
        this.dialog.setProgress(progress);
    }

    public final void setMax(long max) {
        // A new maximum also resets the title to "Progress".
        this.dialog.title = "Progress";
        this.dialog.max = max;
        this.dialog.setProgress(0L);
    }

    public final void hide() {
        this.dialog.hide();
    }

    public final void show() {
        this.dialog.show();
    }

    public final void setCancellable(boolean enabled) {
        // The cancellable flag is stored in the dialog's active field.
        this.dialog.active = enabled;
    }
}

package unnamed;

import elnenor.ProgressView;

public final class ProgressAdapter implements ProgressView {

    public ProgressBar dialog = null;

    public ProgressAdapter(ProgressBar dialog) {
        this.dialog = dialog;
    }

    /**
     * Every call passes its argument straight to the dialog's setProgress. Only setProgress(long)
     * here changes the maximum, and it resets the progress to zero.
     */
    public final void setMax(long max) {
        this.dialog.setProgress(max);
    }

    public final void begin(long current, String operation) {
        this.dialog.detail = operation;
        this.dialog.setProgress(current);
    }

    public final void setProgress(long max) {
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
        this.dialog.active = enabled;
    }
}

package org.telrirex.windbroadcasting.message;

/**
 * Asks the host activity to show or update the auto-dismiss message dialog. The values are fixed
 * when the object is built.
 */
public final class ConfirmEvent {
    private final String message;
    private final boolean newDialog;
    private final float dismissDelay;
    private final boolean popBackStack;

    public ConfirmEvent(String message, boolean newDialog, float dismissDelay, boolean popBackStack) {
        this.message = message;
        this.newDialog = newDialog;
        this.dismissDelay = dismissDelay;
        this.popBackStack = popBackStack;
    }

    public String getMessage() {
        return message;
    }

    /**
     * True opens a new dialog; false updates the one already shown.
     */
    public boolean isNewDialog() {
        return newDialog;
    }

    /**
     * Seconds before the dialog closes: negative never, zero at once.
     */
    public float getDismissDelay() {
        return dismissDelay;
    }

    /**
     * True pops the back stack once the dialog has closed itself.
     */
    public boolean shouldPopBackStack() {
        return popBackStack;
    }
}

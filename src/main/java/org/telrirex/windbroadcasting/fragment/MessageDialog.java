package org.telrirex.windbroadcasting.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import org.greenrobot.eventbus.EventBus;
import org.telrirex.android.SOH.R;
import org.telrirex.windbroadcasting.message.ConfirmEvent;
import org.telrirex.windbroadcasting.util.BackgroundScheduler;

/**
 * A non-cancelable titled dialog. Its message is set after creation through setMessage.
 */
public class MessageDialog extends DialogFragment {
    private static final String ARG_TITLE = "title";
    private AlertDialog dialog;

    public interface DismissCallback {
        void onDismiss();
    }

    public static MessageDialog newInstance(String title) {
        MessageDialog fragment = new MessageDialog();
        fragment.setCancelable(false);
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The dialog is requested through an EventBus ConfirmEvent. postUpdate drops null messages,
     * but postNew posts them.
     */
    public static void postNew(String message, float delay, boolean popBackStack) {
        EventBus.getDefault().post(new ConfirmEvent(message, true, delay, popBackStack));
    }

    public static void postUpdate(String message, float delay, boolean popBackStack) {
        if (message != null) {
            EventBus.getDefault().post(new ConfirmEvent(message, false, delay, popBackStack));
        }
    }

    // A negative value prevents the dialog from being closed automatically;
    // Zero means to close the dialog immediately; a positive value specifies the seconds that the
    // dialog would wait and then close itself.
    public void autoDismiss(float delaySecond, final DismissCallback dismissCallback) {
        // Only one timed dismissal can be pending. Any earlier one is cancelled first, even when
        // the new delay is negative.
        BackgroundScheduler.cancelOnMain("auto_dismiss_dialog_dismissing");
        if (delaySecond == 0.0) {
            // An immediate dismissal does not call dismissCallback; only the timed path does.
            dismiss();
        } else if (delaySecond > 0.0) {
            // Seconds become milliseconds, so 1.5 gives 1500. There is no repeat period.
            BackgroundScheduler.runOnMain("auto_dismiss_dialog_dismissing", Math.round(delaySecond * 1000), 0, new Runnable() {
                @Override
                public void run() {
                    dismiss();
                    if (dismissCallback != null) {
                        dismissCallback.onDismiss();
                    }
                }
            });
        }
    }

    /**
     * Has no effect before onCreateDialog has built the dialog.
     */
    public void setMessage(String message) {
        if (dialog != null) {
            dialog.setMessage(message);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setIcon(R.mipmap.ic_launcher_round);
        builder.setTitle(getArguments().getString(ARG_TITLE));
        // An AlertDialog built without a message drops its message view, so later setMessage calls
        // would show nothing; an empty message keeps it.
        builder.setMessage("");
        dialog = builder.create();
        return dialog;
    }
}

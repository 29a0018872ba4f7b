/*
 * Shows a dialog that cannot be cancelled, with a confirm button and a cancel button, and reports
 * the user's choice to a listener. The title and message travel in the arguments bundle. The
 * listener is kept in a plain field. newInstance must be used, so that the bundle and the listener
 * are both set before the dialog is shown.
 */
package org.telrirex.windbroadcasting.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import org.telrirex.android.SOH.R;

public class ConfirmDialogFragment extends DialogFragment {

    public interface ConfirmListener {
        void onConfirm();
        void onCancel();
    }

    /**
     * Kept only in memory and not in the arguments bundle, so a fragment the framework recreates
     * has a null listener. The null checks in both button handlers cover that case.
     */
    private ConfirmListener listener;

    public static ConfirmDialogFragment newInstance(String title, String body, ConfirmListener listener) {
        ConfirmDialogFragment dialogFragment = new ConfirmDialogFragment();
        dialogFragment.listener = listener;
        // Back presses and outside taps do not close the dialog, so one of the two buttons is the
        // only way out.
        dialogFragment.setCancelable(false);
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("body", body);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String title = getArguments().getString("title");
        final String body = getArguments().getString("body");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setIcon(R.mipmap.ic_launcher_round)
                .setMessage(body)
                .setPositiveButton(R.string.dialog_normal_push_notification_button_positive,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog is dismissed first and the listener is notified
                                // after. With a null listener the button only closes the dialog.
                                dismiss();
                                if (listener != null)
                                    listener.onConfirm();
                            }
                        })
                .setNegativeButton(R.string.dialog_normal_push_notification_button_negative,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismiss();
                                if (listener != null)
                                    listener.onCancel();
                            }
                        });
        // A null title passed to newInstance falls back to the default push-notification title
        // resource.
        if (title != null)
            builder = builder.setTitle(title);
        else
            builder = builder.setTitle(R.string.dialog_push_notification_title_dft);
        return builder.create();
    }

}

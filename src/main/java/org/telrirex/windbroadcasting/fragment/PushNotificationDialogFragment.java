/*
 * Shows an alert that cannot be cancelled, with one button that only dismisses it. The title and
 * message are kept in the arguments bundle, so they survive recreation of the fragment. Unlike
 * ConfirmDialogFragment, it reports nothing back.
 */
package org.telrirex.windbroadcasting.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import org.telrirex.android.SOH.R;

public class PushNotificationDialogFragment extends DialogFragment {

    public static PushNotificationDialogFragment newInstance(String title, String body) {
        PushNotificationDialogFragment dialogFragment = new PushNotificationDialogFragment();
        // Back presses and outside taps are ignored, so the single button is the only way to close
        // the dialog.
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
                .setPositiveButton(R.string.dialog_simple_push_notification_button,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismiss();
                        }
                    });
        // A null title falls back to the default push-notification title resource.
        if (title != null)
            builder = builder.setTitle(title);
        else
            builder = builder.setTitle(R.string.dialog_push_notification_title_dft);
        return builder.create();
    }

}

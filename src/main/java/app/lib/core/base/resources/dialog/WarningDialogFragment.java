/*
 * Builds a one-button warning dialog whose title, message and button label are resource ids kept
 * in the fragment arguments, so the dialog can be rebuilt from them when the fragment is
 * re-created. newInstance packs the three ids and the ResultReceiver, showDialog adds the fragment
 * under a fixed tag, and onCreateDialog reads the arguments back. Pressing the button sends result
 * code 10 with no data to the receiver.
 */
package app.lib.core.base.resources.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * A warning with one button; the button sends result code 10 to the receiver.
 */
public class WarningDialogFragment extends DialogFragment {

    /**
     * The three ints go unchanged to the AlertDialog builder as resource ids. The receiver is
     * stored as a Parcelable, so it must be one the Bundle can restore.
     */
    public static WarningDialogFragment newInstance(int title, int text, int button, ResultReceiver receiver) {
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("text", text);
        args.putInt("button", button);
        args.putParcelable("receiver", receiver);
        WarningDialogFragment fragment = new WarningDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void showDialog(FragmentManager manager) {
        show(manager, "WarningDialogFragment");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireArguments throws if the fragment was not created through newInstance, because
        // only newInstance sets the arguments.
        final Bundle args = requireArguments();
        return new AlertDialog.Builder(requireContext())
                .setTitle(args.getInt("title"))
                .setMessage(args.getInt("text"))
                .setPositiveButton(args.getInt("button"), new DialogInterface.OnClickListener() {
                    // The receiver is read from the arguments at click time, not when the dialog
                    // is built.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((ResultReceiver) args.getParcelable("receiver")).send(10, null);
                    }
                })
                .create();
    }
}

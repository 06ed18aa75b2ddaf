/*
 * Wraps a ready-made Dialog, such as one built by Play services, in a support DialogFragment so
 * the fragment manager shows and dismisses it. setDialog must be called before the fragment is
 * shown, because onCreateDialog reads the field then.
 */
package com.soldavan.adhawk.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Shows the Dialog handed to setDialog, such as the Play-services error dialog.
 */
public class ErrorDialogFragment extends DialogFragment {

    private Dialog mDialog;

    public ErrorDialogFragment() {
        super();
        mDialog = null;
    }

    public void setDialog(Dialog dialog) {
        mDialog = dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A fragment recreated by the system no longer has its dialog, so it falls back to the
        // default one.
        if (mDialog == null) {
            return super.onCreateDialog(savedInstanceState);
        }
        return mDialog;
    }
}

/*
 * Dialog fragment base whose onParserHTML hook does nothing, leaving subclasses to override it.
 */
package com.privavo.collegemoji.fragments;

import android.support.v4.app.DialogFragment;

public class BaseDialogFragment extends DialogFragment {

    public void onParserHTML(String html, String requestKey) {
    }

}

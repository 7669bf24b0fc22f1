package com.privavo.collegemoji.fragments;

import android.support.v4.app.DialogFragmentV2;

public class BaseDialogFragment extends DialogFragmentV2 {

    /**
     * Empty by default. Subclasses override it only when they handle parsed HTML.
     */
    @Override
    public void onParserHTML(String html, String requestKey) {
    }

}

/*
 * A Button that applies the app-wide custom typeface held by BaseApp when it is created, whichever
 * of the three constructors code or the layout inflater uses.
 */
package com.privavo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.privavo.BaseApp;

public class CustomButton extends Button {


    public CustomButton(Context context) {
        super(context);
        setTypeFace();
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeFace();
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTypeFace();
    }

    private void setTypeFace() {
        // Skipped in the IDE layout preview, where isInEditMode is true.
        if (!isInEditMode()) {
            setTypeface(BaseApp.getApp().customfont);
        }
    }

}

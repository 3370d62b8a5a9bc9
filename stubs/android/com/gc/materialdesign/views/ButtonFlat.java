// Stand-in for ButtonFlat of the Material Design widget library (com.gc.materialdesign): no registry
// serves it here; this project only sets its text, visibility and click listener.
package com.gc.materialdesign.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A flat button: a plain Button with no background of its own.
 */
public class ButtonFlat extends Button {

    public ButtonFlat(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setBackgroundColor(Color.TRANSPARENT);
    }
}

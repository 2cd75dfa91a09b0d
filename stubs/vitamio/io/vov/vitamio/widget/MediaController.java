/*
 * Stand-in for Vitamio's MediaController (the library is not served): a plain view that
 * VideoView holds; it draws no controls.
 */
package io.vov.vitamio.widget;

import android.content.Context;
import android.widget.FrameLayout;

public class MediaController extends FrameLayout {

    public MediaController(Context context) {
        super(context);
    }
}

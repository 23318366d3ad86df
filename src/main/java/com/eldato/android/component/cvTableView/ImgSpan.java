package com.eldato.android.component.cvTableView;

import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * Image span for icons in cell text; the drawable's bounds give its size and the alignment is one
 * of ImageSpan's ALIGN_ values.
 */
public class ImgSpan extends ImageSpan {

    public ImgSpan(Drawable drawable, int verticalAlignment) {
        super(drawable, verticalAlignment);
    }
}

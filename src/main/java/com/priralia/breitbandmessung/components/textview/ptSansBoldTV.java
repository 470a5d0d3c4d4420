/*
 * Text view for layout inflation whose constructor sets its typeface from the pt_sans_web_bold
 * font resource after the superclass has applied the XML attributes, overriding any typeface set
 * there.
 */
package com.priralia.breitbandmessung.components.textview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

import com.priralia.breitbandmessung.R;

public class ptSansBoldTV extends androidx.appcompat.widget.AppCompatTextView
{
    public ptSansBoldTV(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        this.setTypeface(ResourcesCompat.getFont(context, R.font.pt_sans_web_bold));
    }
}

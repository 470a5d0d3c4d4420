package com.priralia.breitbandmessung.components.button;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.res.ResourcesCompat;

import com.priralia.breitbandmessung.R;

/**
 * Button whose typeface is set from the pt_sans_web_regular font resource each time it is inflated
 * from a layout.
 */
public class ptSansButton extends androidx.appcompat.widget.AppCompatButton
{
    public ptSansButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        this.setTypeface(ResourcesCompat.getFont(context, R.font.pt_sans_web_regular));
    }
}

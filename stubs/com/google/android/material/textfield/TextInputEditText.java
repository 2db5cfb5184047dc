// Stand-in for Material Components' TextInputEditText. The library is served
// (com.google.android.material:material:1.4.0), but its resources, and those of the
// constraintlayout it needs, don't compile in Debian's aapt (a styleable defining android:alpha
// twice, forward @id references); so the one view the code uses is an AppCompatEditText here.
package com.google.android.material.textfield;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class TextInputEditText extends AppCompatEditText {
    public TextInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

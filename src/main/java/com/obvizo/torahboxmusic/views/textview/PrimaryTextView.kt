/*
 * A text view whose two constructors, one used from code and one used from XML, both set white
 * text and end the text with an ellipsis when it doesn't fit.
 */
package com.obvizo.torahboxmusic.views.textview

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class PrimaryTextView : AppCompatTextView {
    constructor(context: Context) : super(context) {
        setup()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setup()
    }

    private fun setup() {
        setTextColor(Color.WHITE)
        ellipsize = TextUtils.TruncateAt.END
    }
}

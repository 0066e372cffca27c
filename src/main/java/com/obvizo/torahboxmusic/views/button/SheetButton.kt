/*
 * Button that shows its icon and text aligned to the start, on the theme's selectable background,
 * and switches between a white enabled look and a grey disabled look through setState. Both
 * constructors run the same setup, so every instance starts enabled.
 */
package com.obvizo.torahboxmusic.views.button

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity

import androidx.appcompat.widget.AppCompatButton

import com.obvizo.torahboxmusic.R
import com.obvizo.torahboxmusic.application.constants.TBColor
import com.obvizo.torahboxmusic.application.extensions.toDp

class SheetButton : AppCompatButton {
    constructor(context: Context) : super(context) {
        setup()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setup()
    }



    private fun setup() {
        gravity = Gravity.CENTER_VERTICAL or Gravity.START
        compoundDrawablePadding = 16.toDp
        val value = TypedValue()
        // Resolving with resolveRefs true turns the attribute into a drawable resource id that
        // setBackgroundResource can use.
        context.theme.resolveAttribute(R.attr.selectableItemBackground,value,true)
        setBackgroundResource(value.resourceId)
        setState(true)
    }

    fun setState(state: Boolean) {
        isEnabled = state
        // Icon tint and text colour are set together, so both always follow the enabled flag.
        compoundDrawableTintList = if (state) ColorStateList.valueOf(Color.WHITE) else ColorStateList.valueOf(TBColor.disableGrey)
        setTextColor(if (state) Color.WHITE else TBColor.disableGrey)
    }

}

/*
 * Describes one sheet row: its label, an optional tap action and a style whose color tints the
 * label.
 */
package com.obvizo.torahboxmusic.views.sheetMenu

import android.graphics.Color

class SheetButton(
    val title: String,
    val action: (() -> Unit)?,
    val style: Style = Style.DEFAULT
) {
    enum class Style {
        DEFAULT,
        CANCEL,
        DESTROY;

        /**
         * DEFAULT and CANCEL both give white; only DESTROY gives red.
         */
        val color: Int
            get() {
                return when (this) {
                    Style.DEFAULT -> Color.WHITE
                    Style.CANCEL -> Color.WHITE
                    Style.DESTROY -> Color.RED
                }
            }
    }
}

/*
 * Holds one menu entry's label, optional click callback and optional icon for
 * IMMultipleFloatingButton.
 */
package com.obvizo.torahboxmusic.views.floatingbtton

import android.graphics.drawable.Drawable

class FloatAction(
    val title: String,
    val action: (() -> Unit)? = null,
    val drawable: Drawable? = null
) {
}

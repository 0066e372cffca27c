/*
 * Maps ItemTouchHelper swipe flags to directions.
 */
package com.obvizo.torahboxmusic.application.utils

import androidx.recyclerview.widget.ItemTouchHelper

enum class DirectionSwiped(val raw : Int) {
    LEFT(raw = ItemTouchHelper.LEFT),
    RIGHT(raw = ItemTouchHelper.RIGHT);

    companion object {
        /**
         * Returns null for any value other than exactly LEFT or RIGHT.
         */
        fun init(rawValue: Int) = values().firstOrNull { it.raw == rawValue }
    }

}

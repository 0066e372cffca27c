/*
 * Extension functions that attach a new ItemTouchHelper, driven by a RecyclerViewSwipe callback,
 * and pass the swiped row's adapter position to completion. Each call attaches another helper to
 * the list and does not replace an earlier one.
 */
@file:JvmName("RecyclerViewSwipeKt")

package com.obvizo.torahboxmusic.application.utils

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

fun RecyclerView.addOnItemSwipeLeftListener(completion: (Int) -> Unit) {
    val swipeHandler = object : RecyclerViewSwipe(context, ItemTouchHelper.LEFT) {
        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            // adapterPosition can be RecyclerView.NO_POSITION (-1) if the row has left the adapter
            // before this callback runs.
            completion(viewHolder.adapterPosition)
        }
    }
    val itemTouchHelperSwipe = ItemTouchHelper(swipeHandler)
    itemTouchHelperSwipe.attachToRecyclerView(this)
}

fun RecyclerView.addOnItemSwipeRightListener(completion: (Int) -> Unit) {
    val swipeHandler = object : RecyclerViewSwipe(context, ItemTouchHelper.RIGHT) {
        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            completion(viewHolder.adapterPosition)
        }
    }
    val itemTouchHelperSwipe = ItemTouchHelper(swipeHandler)
    itemTouchHelperSwipe.attachToRecyclerView(this)
}

fun RecyclerView.addOnItemSwipeRightAndLeftListener(completion: (Int, DirectionSwiped) -> Unit) {
    val swipeHandler = object : RecyclerViewSwipe(context, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            // When DirectionSwiped.init returns null for a direction, the swipe is dropped without
            // calling completion.
            DirectionSwiped.init(direction)?.let { directionSwiped ->
                completion(viewHolder.adapterPosition, directionSwiped)
            }
        }
    }
    val itemTouchHelperSwipe = ItemTouchHelper(swipeHandler)
    itemTouchHelperSwipe.attachToRecyclerView(this)
}

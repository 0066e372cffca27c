/*
 * Base ItemTouchHelper callback that paints a coloured band and an icon behind a row while it is
 * swiped, and leaves onSwiped to subclasses. A rightward swipe (positive dX) shows the edit icon
 * on a blue band growing from the left edge. Any other dX shows the delete icon on a red band
 * growing from the right edge. Reordering by drag is off: the drag directions are zero and onMove
 * always refuses.
 */
package com.obvizo.torahboxmusic.application.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.obvizo.torahboxmusic.R
import com.obvizo.torahboxmusic.application.extensions.toDp

abstract class RecyclerViewSwipe(val context: Context, direction: Int)  : ItemTouchHelper.SimpleCallback(0, direction) {

    private val deleteIcon: Drawable? = ContextCompat.getDrawable(context, R.drawable.ics_trash)
    private val editIcon: Drawable? = ContextCompat.getDrawable(context, R.drawable.ics_edit)
    /**
     * Both icons are sized from the delete icon's intrinsic dimensions, never from the edit icon's
     * own.
     */
    private val intrinsicWidth = deleteIcon?.intrinsicWidth
    private val intrinsicHeight = deleteIcon?.intrinsicHeight
    private val background = ColorDrawable()
    private val backgroundRedColor = Color.parseColor("#f44336")
    private val backgroundBlueColor = Color.parseColor("#5182ad")

    override fun onChildDraw(
        c: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {

        // If any drawable or size is missing, this returns before super.onChildDraw, so the row is
        // neither decorated nor moved by the default drawing.
        if (intrinsicWidth == null) return
        if (intrinsicHeight == null) return

        if (editIcon == null) return
        if (deleteIcon == null) return

        val itemView = viewHolder.itemView
        val itemHeight = itemView.bottom - itemView.top
        if (dX > 0) {
            background.color = backgroundBlueColor
            background.setBounds(
                itemView.left,
                itemView.top,
                itemView.left + dX.toInt(),
                itemView.bottom
            )
            background.draw(c)

            // Example: itemHeight 100 and intrinsicHeight 40 give itemView.top + 30 + 22.toDp, and
            // editIconMargin is (100 + 40) / 2 = 70.
            val editIconTop = itemView.top + (itemHeight - intrinsicHeight) / 2 + 22.toDp
            val editIconMargin = (itemHeight + intrinsicHeight) / 2
            val editIconLeft = itemView.left + editIconMargin - intrinsicWidth + 4.toDp
            val editIconRight = itemView.left + editIconMargin - 28.toDp
            val editIconBottom = editIconTop + intrinsicHeight - 44.toDp
            editIcon.setBounds(editIconLeft, editIconTop, editIconRight, editIconBottom)

            editIcon.draw(c)
        } else {
            // This branch also runs for dX == 0, where the red band has zero width.
            background.color = backgroundRedColor
            background.setBounds(
                itemView.right + dX.toInt(),
                itemView.top,
                itemView.right,
                itemView.bottom
            )
            background.draw(c)

            val deleteIconTop = itemView.top + (itemHeight - intrinsicHeight) / 2 + 22.toDp
            // With the same numbers this margin is (100 - 40) / 2 = 30, so the icon's right edge
            // is itemView.right - 30 - 20.toDp.
            val deleteIconMargin = (itemHeight - intrinsicHeight) / 2
            val deleteIconLeft = itemView.right - deleteIconMargin - intrinsicWidth + 12.toDp
            val deleteIconRight = itemView.right - deleteIconMargin - 20.toDp
            val deleteIconBottom = deleteIconTop + intrinsicHeight - 44.toDp
            deleteIcon.setBounds(deleteIconLeft, deleteIconTop, deleteIconRight, deleteIconBottom)

            deleteIcon.draw(c)
        }

        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        return false
    }

}

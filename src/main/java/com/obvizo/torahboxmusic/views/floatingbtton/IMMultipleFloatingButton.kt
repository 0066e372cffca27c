/*
 * Builds a vertical speed-dial menu: a main floating action button at the bottom end, with one
 * hidden row above it for each registered entry. Each row holds a label card and a mini button.
 * Callers register entries with addButton and then call build, because rows are created from the
 * buttons list only at that point. Tapping the main button rotates it and shows or hides every
 * row. Tapping a row's card or mini button runs that entry's action and then toggles the menu
 * again, which hides the open rows.
 */
package com.obvizo.torahboxmusic.views.floatingbtton

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.obvizo.torahboxmusic.application.extensions.toDp
import com.obvizo.torahboxmusic.application.extensions.isGone
import com.obvizo.torahboxmusic.application.extensions.isHidden
import com.obvizo.torahboxmusic.application.extensions.setGone
import com.obvizo.torahboxmusic.application.utils.edAnimate
import com.google.android.material.floatingactionbutton.FloatingActionButton

class IMMultipleFloatingButton : LinearLayout {

    /**
     * Row containers created by addBtn, which toggleButtons animates in or out.
     */
    private val btnLayout = arrayListOf<LinearLayout>()
    private lateinit var btnMenu: FloatingActionButton
    private var drawableMenu: Drawable? = null
    /**
     * Entries in addButton call order; they are read only when build runs.
     */
    private val buttons: ArrayList<FloatAction> = arrayListOf()

    /**
     * Replaces the main button's icon after construction, while drawableMenu applies only during
     * setup.
     */
    var image: Drawable? = null
        set(value) {
            field = value
            btnMenu.setImageDrawable(value)
        }

    /**
     * drawableMenu must be stored before setup, because floatingBtn reads it when it creates the
     * main button.
     */
    constructor(context: Context, drawable: Drawable? = null) : super(context) {
        drawableMenu = drawable
        setup()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setup()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        setup()
    }


    private fun setup() {
        orientation = VERTICAL
        floatingBtn()

    }

    // Each row is inserted at index 0, so iterating in reverse keeps the declaration order top-down.
    private fun addBtn() {
        buttons.reversed().forEach { floatActionClick ->
            val layoutParam = LayoutParams(
                WRAP_CONTENT,
                MATCH_PARENT
            ).also { it.gravity = Gravity.END }
            // The container is switched to HORIZONTAL while rows are built, and addAllButtons sets
            // it back to VERTICAL afterwards.
            orientation = HORIZONTAL
            val layout = LinearLayout(context).also {
                it.layoutParams = layoutParam
            }.apply {
                // Rows start gone, so the menu opens collapsed until toggleButtons reveals them.
                setGone(true)
            }

            val cardLayoutParam = LayoutParams(
                WRAP_CONTENT,
                WRAP_CONTENT
            ).also { it.topMargin = 8.toDp; it.setMarginEnd(15.toDp) }
            val cardView = CardView(context).also {
                it.setCardBackgroundColor(Color.parseColor("#99797979"))
                it.layoutParams = cardLayoutParam
                // The label card reacts exactly like the row's mini button: it runs the action,
                // then toggles the menu.
                it.setOnClickListener { floatActionClick.action?.invoke(); toggleButtons() }
            }

            val textLayoutParam = LayoutParams(
                WRAP_CONTENT,
                WRAP_CONTENT
            ).also {
                it.marginStart = 8.toDp
                it.marginEnd = 8.toDp
                it.topMargin = 3.toDp
                it.bottomMargin = 3.toDp
            }

            val textView = TextView(context).also {
                it.text = floatActionClick.title
                it.setTextColor(Color.WHITE)
                it.layoutParams = textLayoutParam
            }
            cardView.addView(textView)
            layout.addView(cardView)

            val buttonLayoutParam = LayoutParams(
                WRAP_CONTENT,
                WRAP_CONTENT
            ).also { it.bottomMargin = 16.toDp; it.setMarginEnd(33.toDp) }
            // The card is added first and the mini button second, so the label sits on the start
            // side of its button.
            layout.addView(FloatingActionButton(context).also {
                it.size = FloatingActionButton.SIZE_MINI
                it.layoutParams = buttonLayoutParam
                floatActionClick.drawable?.let { drawable -> it.setImageDrawable(drawable) }
                it.setOnClickListener {
                    floatActionClick.action?.invoke()
                    toggleButtons()
                }
            })
            btnLayout.add(layout)
            // Inserting at index 0 places each row above earlier rows and above btnMenu, which
            // setup added first. With entries A then B, the loop adds B and then A, leaving A, B
            // and the main button from top to bottom.
            addView(layout, 0)

        }
    }

    private fun floatingBtn() {
        val layoutParams = LayoutParams(
            WRAP_CONTENT,
            WRAP_CONTENT
        ).also { it.gravity = Gravity.END; it.marginEnd = 24.toDp; it.bottomMargin = 24.toDp }
        btnMenu = FloatingActionButton(context).also {
            layoutParams.also { layoutParams ->  it.layoutParams = layoutParams}
            drawableMenu?.let { drawable -> it.setImageDrawable(drawable) }
        }
        addView(btnMenu)
        btnMenu.setOnClickListener {
            toggleButtons()
        }
    }

    internal fun toggleButtons() {
            btnMenu.edAnimate().rotateToggle(270f, 500)
            // Visibility is checked row by row: a gone or hidden row animates in, and any other
            // row animates out, each over 150.
            btnLayout.forEach { linearLayout ->
                if (linearLayout.isGone() || linearLayout.isHidden()) {
                    linearLayout.edAnimate().showIn(150)
                } else {
                    linearLayout.edAnimate().showOut(150)
                }
            }
        }

    /**
     * Only records the entry, and nothing appears until build. The arguments go to FloatAction in
     * its own order, with action before drawable.
     */
    fun addButton(title: String, drawable: Drawable? = null, action: (() -> Unit)? = null) {
        val floatAct = FloatAction(title, action, drawable)
        buttons.add(floatAct)
    }

    /**
     * Call this after all addButton calls, since it creates the rows from the entries recorded so
     * far.
     */
    fun build(){
        addAllButtons()
    }

    private fun addAllButtons() {
        addBtn()
        // Restores vertical stacking after addBtn switched the container to horizontal.
        orientation = VERTICAL
    }

}

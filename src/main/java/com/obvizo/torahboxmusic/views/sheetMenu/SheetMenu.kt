/*
 * A bottom sheet that builds its layout in code: an optional bold title, an optional subtitle,
 * then one tappable row per button, with thin lines between them. A caller gets an instance from
 * create, which stores the title and message in the fragment arguments. The caller then appends
 * rows with addButton and shows the sheet with build. onCreateView reads the arguments and the
 * button list once, in that order, so rows added after the view exists never appear. Tapping a row
 * runs its action and then closes the sheet.
 */
package com.obvizo.torahboxmusic.views.sheetMenu

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.obvizo.torahboxmusic.application.constants.TBColor
import com.obvizo.torahboxmusic.application.extensions.toDp
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class SheetMenu : BottomSheetDialogFragment() {
    companion object {
        /**
         * The message is stored under the "subtitle" key, which is the key onCreateView reads
         * back.
         */
        fun create(title: String? = null, message: String? = null): SheetMenu {
            val sheet = SheetMenu()
            val bundle = Bundle(2)
            bundle.putString("title", title)
            bundle.putString("subtitle", message)
            sheet.arguments = bundle
            return sheet
        }
    }

    private var subtitle: String? = null
    private var title: String? = null
    /**
     * Rows are kept only in memory, in insertion order, which is also their top-to-bottom order on
     * screen.
     */
    private val buttons = ArrayList<SheetButton>()

    /**
     * Used only as the container's bottom margin, passed through toDp.
     */
    private val radius = 10
    /**
     * One color shared by every separator line: under the title, under the subtitle and between
     * rows.
     */
    private val underlineColor = Color.parseColor("#59D4D4D4")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The buttons' actions can't be saved, so a sheet that the fragment manager restores
        // (after a rotation, say) closes instead of showing without its rows.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // An empty title or subtitle is turned into null here, so it is hidden exactly as if it
        // had been null.
        arguments?.let {
            title = it.getString("title")
            subtitle = it.getString("subtitle")
            if (title?.isEmpty() == true) title = null
            if (subtitle?.isEmpty() == true) subtitle = null
        }

        val containerParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        containerParams.bottomMargin = radius.toDp

        val context = requireContext()
        val container = LinearLayout(context)

        container.orientation = LinearLayout.VERTICAL
        container.setBackgroundColor(TBColor.sheetMenu)
        container.layoutParams = containerParams

        title?.let {
            val titleParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )

            // With a subtitle, the gap comes from the subtitle's own 8 top margin and 12 bottom
            // margin instead of this 12.
            if (subtitle == null) titleParams.bottomMargin = 12.toDp
            val titleTextView = TextView(requireContext())
            titleTextView.layoutParams = titleParams
            titleTextView.text = it
            titleTextView.setTextColor(Color.WHITE)
            titleTextView.gravity = Gravity.CENTER
            titleTextView.textSize = 13f
            titleTextView.setTypeface(titleTextView.typeface, Typeface.BOLD)
            container.addView(titleTextView)

            // The title gets its own line only when no subtitle follows, because the subtitle
            // block draws the line itself. Either way, one separator sits between the header and
            // the rows.
            if (subtitle == null) {
                val titleUnderlineHeight = 1.toDp
                val titleUnderlineParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    titleUnderlineHeight
                )
                val titleUnderline = View(requireContext())
                titleUnderline.layoutParams = titleUnderlineParams
                titleUnderline.setBackgroundColor(underlineColor)
                container.addView(titleUnderline)
            }
        }

        subtitle?.let {
            val subtitleParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            subtitleParams.topMargin = 8.toDp
            subtitleParams.bottomMargin = 12.toDp
            val subtitleTextView = TextView(requireContext())
            subtitleTextView.layoutParams = subtitleParams
            subtitleTextView.text = it
            subtitleTextView.setTextColor(Color.WHITE)
            subtitleTextView.gravity = Gravity.CENTER
            subtitleTextView.textSize = 13f
            container.addView(subtitleTextView)

            // This height is a raw 1, not passed through toDp, the same as the lines between rows.
            val subtitleUnderlineHeight = 1
            val subtitleUnderlineParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                subtitleUnderlineHeight
            )
            val subtitleUnderline = View(requireContext())
            subtitleUnderline.layoutParams = subtitleUnderlineParams
            subtitleUnderline.setBackgroundColor(underlineColor)
            container.addView(subtitleUnderline)
        }

        // Each row is 50 passed through toDp in height, and its label color comes from the
        // button's style.
        buttons.forEachIndexed { index, button ->
            val contentHeight = 50
            val contentHeightToDp = contentHeight.toDp
            val contentParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                contentHeightToDp
            )

            val textView = TextView(requireContext())
            textView.layoutParams = contentParams
            textView.text = button.title
            textView.gravity = Gravity.CENTER
            textView.textSize = 16f
            textView.setTextColor(button.style.color)
            // A null action still closes the sheet. A non-null action runs before dismiss.
            textView.setOnClickListener {
                button.action?.invoke()
                dismiss()
            }
            container.addView(textView)

            // Lines go only between rows. For example, three buttons give lines after rows 0 and 1
            // and none after the last row.
            if (index < buttons.size - 1) {
                val underlineHeight = 1
                val underlineParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    underlineHeight
                )
                val underline = View(requireContext())
                underline.layoutParams = underlineParams
                underline.setBackgroundColor(underlineColor)
                container.addView(underline)
            }
        }

        return container
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Clears the background of the view that holds this fragment's root, so that only the
        // container's TBColor.sheetMenu color shows. The cast throws if that parent is not a View.
        val dialog = requireView().parent as View
        dialog.setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * Style comes before action, so callers can pass the action as a trailing lambda and keep the
     * default style.
     */
    fun addButton(title: String, style: SheetButton.Style = SheetButton.Style.DEFAULT, action: (() -> Unit)?) {
        val button = SheetButton(title, action, style)
        buttons.add(button)
    }

    /**
     * The context must be a FragmentActivity, or the cast throws. showNow commits at once with an
     * empty tag, so every addButton call has to come before this one.
     */
    fun build(context: Context) {
        (context as FragmentActivity).supportFragmentManager.let { showNow(it, "") }
    }
}

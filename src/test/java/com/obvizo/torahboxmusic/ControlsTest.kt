/*
 * Exercises the app's custom touch controls under Robolectric, using a ContactActivity as host:
 * the multi-button floating control, and the RecyclerView and View extension helpers for swipe,
 * long press and double tap. Each test builds its view, installs it as the activity's content
 * view, and drives it with clicks or synthetic MotionEvents. Between steps, idle advances the
 * paused main looper so animations and delayed callbacks run. setUp must create host before list
 * or swipe are used, since both build views from it.
 */
package com.obvizo.torahboxmusic

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.obvizo.torahboxmusic.application.utils.DirectionSwiped
import com.obvizo.torahboxmusic.application.utils.addOnItemSwipeLeftListener
import com.obvizo.torahboxmusic.application.utils.addOnItemSwipeRightAndLeftListener
import com.obvizo.torahboxmusic.application.utils.addOnItemSwipeRightListener
import com.obvizo.torahboxmusic.application.utils.addOnLongItemClickListener
import com.obvizo.torahboxmusic.application.utils.setOnDoubleClickListener
import com.obvizo.torahboxmusic.features.contact.ContactActivity
import com.obvizo.torahboxmusic.views.floatingbtton.IMMultipleFloatingButton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubhost.AppHost
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ControlsTest {
    /**
     * Owner of every view the tests build; a fresh one is created before each test.
     */
    private lateinit var host: ContactActivity

    @Before
    fun setUp() {
        host = Robolectric.buildActivity(ContactActivity::class.java).setup().get()
    }

    @After
    fun tearDown() = AppHost.endProcess(null)

    /**
     * Moves the main looper's clock forward by ms so posted and delayed work runs; the swipe and
     * double-tap checks depend on these exact gaps.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Builds a list of five 100-pixel-high TextView rows that show their own position. helper
     * attaches listeners before the list becomes the content view, and the list is returned only
     * once all five rows are laid out, so callers can use getChildAt right away.
     */
    private fun list(helper: RecyclerView.() -> Unit): RecyclerView = RecyclerView(host).apply {
        layoutManager = LinearLayoutManager(host)
        adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
                TextView(host).apply { layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100) }) {}
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) { (holder.itemView as TextView).text = "$position" }
            override fun getItemCount() = 5
        }
        helper()
        host.setContentView(this)
        assertTrue(AppHost.idleUntil { childCount == 5 })
    }

    /**
     * Fakes one horizontal drag across a row as eleven events at the row's vertical centre: DOWN
     * at step 0, MOVE at steps 1 to 9, UP at step 10, each followed by 10 ms of looper time.
     * midway runs after the sixth event, while the row is partly dragged.
     */
    private fun swipe(list: RecyclerView, row: Int, right: Boolean, midway: () -> Unit = {}) {
        val y = list.getChildAt(row).let { (it.top + it.bottom) / 2f }
        val (from, to) = if (right) 0.05f to 0.95f else 0.95f to 0.05f
        val down = SystemClock.uptimeMillis()
        (0..10).forEach { step ->
            val action = when (step) { 0 -> MotionEvent.ACTION_DOWN; 10 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            // x is linear in step: going right, step 5 gives width × (0.05 + 0.9 × 5 / 10) = width
            // × 0.5. Every event shares the DOWN time, so together they form a single gesture.
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, list.width * (from + (to - from) * step / 10), y, 0))
            idle(10)
            if (step == 5) midway()
        }
        // Leaves time for the swipe animation and the listener callback before the caller checks
        // results.
        idle(3000)
    }

    @Test
    fun floatingButtonShowsItsRowsRunsAnActionAndCollapses() {
        val ran = mutableListOf<String>()
        val control = IMMultipleFloatingButton(host)
        control.addButton("Un") { ran += "Un" }
        control.addButton("Deux") { ran += "Deux" }
        control.build()
        host.setContentView(control)
        // The casts require children 0 and 1 to be the rows, in addButton order, and child 2 to be
        // the main button.
        val rows = (0..1).map { control.getChildAt(it) as LinearLayout }
        val main = control.getChildAt(2) as FloatingActionButton
        assertEquals(listOf("Un", "Deux"), rows.map { ((it.getChildAt(0) as CardView).getChildAt(0) as TextView).text })
        assertTrue(rows.all { it.visibility == View.GONE })

        main.performClick()
        // Opening shows both rows fully opaque and turns the main button to 270°. Collapsing hides
        // them and turns it back to 0°.
        assertTrue(AppHost.idleUntil { rows.all { it.visibility == View.VISIBLE && it.alpha == 1f } && main.rotation == 270f })
        // Clicking a row's first or second child each runs that row's action exactly once and then
        // collapses the control.
        rows[1].getChildAt(0).performClick()
        assertEquals(listOf("Deux"), ran)
        assertTrue(AppHost.idleUntil { rows.all { it.visibility == View.GONE } && main.rotation == 0f })

        main.performClick()
        assertTrue(AppHost.idleUntil { rows.all { it.visibility == View.VISIBLE } })
        rows[0].getChildAt(1).performClick()
        assertEquals(listOf("Deux", "Un"), ran)
        assertTrue(AppHost.idleUntil { rows.all { it.visibility == View.GONE } })
    }

    @Test
    fun rowHelpersReportSwipesLongPressAndDoubleTap() {
        val seen = mutableListOf<Any>()
        swipe(list { addOnItemSwipeLeftListener { seen += "left $it" } }, 1, false)
        val drawn = list { addOnItemSwipeRightListener { seen += "right $it" } }
        var edge = 0
        swipe(drawn, 2, true) {
            val image = Bitmap.createBitmap(drawn.width, drawn.height, Bitmap.Config.ARGB_8888).also { drawn.draw(Canvas(it)) }
            edge = image.getPixel(2, drawn.getChildAt(2).top + 2)
        }
        assertEquals(Color.parseColor("#5182ad"), edge)
        swipe(list { addOnItemSwipeRightAndLeftListener { p, d -> seen += p to d } }, 3, true)
        swipe(list { addOnItemSwipeRightAndLeftListener { p, d -> seen += p to d } }, 0, false)
        // Each helper reports the swiped row's adapter position. The two-way helper also reports
        // the direction, so rows 3 and 0 come with RIGHT and LEFT.
        assertEquals(listOf("left 1", "right 2", 3 to DirectionSwiped.RIGHT, 0 to DirectionSwiped.LEFT), seen)
        list { addOnLongItemClickListener { position, _ -> seen += "long $position" } }.getChildAt(4).performLongClick()
        assertEquals("long 4", seen.last())

        var doubles = 0
        val view = View(host).apply { setOnDoubleClickListener { doubles++ } }
        // A second click 150 ms after the first counts as one double tap. A third click 250 ms
        // later adds nothing, so these timings place the window somewhere between 150 and 250 ms.
        idle(300); view.performClick()
        idle(150); view.performClick()
        assertEquals(1, doubles)
        idle(250); view.performClick()
        assertEquals(1, doubles)
    }
}

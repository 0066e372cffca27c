/*
 * Robolectric UI tests of the running-queue screen, the per-track bottom-sheet menu and the share,
 * website and contact intents, run against a fresh StubServer each time. setUp starts the server
 * before launching MainActivity so the app reads its address from the app.server setting. It then
 * waits for the list and the running playlist and clicks the first row, so row 0 is the running
 * track in every test. Tests read the queue live through GlobalController's running playlist.
 * tearDown stops the server and resets the container and the notifiers so the next test starts
 * empty.
 */
package com.obvizo.torahboxmusic

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.obvizo.torahboxmusic.application.constants.Constants
import com.obvizo.torahboxmusic.application.utils.DependencyFactory
import com.obvizo.torahboxmusic.features.contact.ContactActivity
import com.obvizo.torahboxmusic.features.globalcontroller.GlobalController
import com.obvizo.torahboxmusic.features.mainactivity.MainActivity
import com.obvizo.torahboxmusic.features.playmusic.controlmusic.ControlMusicFragment
import com.obvizo.torahboxmusic.features.playmusic.menubottomsheet.MusicMenuBottomSheetFragment
import com.obvizo.torahboxmusic.features.playmusic.runningplaylist.RunningPlaylistActivity
import com.obvizo.torahboxmusic.models.music.Music
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import stubhost.AppHost
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1400dp")
class QueueAndMenuTest {
    private lateinit var server: StubServer
    private lateinit var main: MainActivity
    private lateinit var rows: RecyclerView
    /**
     * A getter rather than a stored value, so each read resolves from whatever container
     * DependencyFactory holds at that moment.
     */
    private val global get() = DependencyFactory.container.resolve(GlobalController::class.java)
    /**
     * The !! fails the test if no playlist is running yet, which is why setUp waits for one.
     */
    private val queue get() = global.runningPlaylist.value!!.musics

    @Before
    fun setUp() {
        server = AppHost.startServer()
        AppHost.createProviders()
        main = AppHost.launchMain().get()
        rows = main.findViewById(R.id.recyclerView)
        // Waits up to 10 s of wall time for more than three rows and a running playlist, and fails
        // setUp on timeout.
        assertTrue(AppHost.idleUntil { rows.childCount > 3 && global.runningPlaylist.value != null })
        // Starts the first track, so later tests can expect row 0 to be the running track and row
        // 1 the next one.
        rows.getChildAt(0).performClick()
        // The condition is never true, so this just runs the main looper for about 200 ms and
        // ignores the result.
        AppHost.idleUntil(200) { false }
    }

    @After
    fun tearDown() = AppHost.endProcess(server)

    /**
     * nextStartedActivity consumes the recorded intent, so each call reads the next one. The
     * assertion checks it targets cls before that activity is built and set up with it.
     */
    private fun <T : Activity> next(from: Activity, cls: Class<T>): T =
        Robolectric.buildActivity(cls, shadowOf(from).nextStartedActivity.also { assertEquals(cls.name, it.component!!.className) }).setup().get()

    /**
     * last() picks the sheet just opened, because sheets from earlier calls may still be in the
     * fragment manager.
     */
    private fun menu(screen: FragmentActivity, list: RecyclerView, row: Int): View {
        list.getChildAt(row).findViewById<View>(R.id.menuBtn).performClick()
        return screen.supportFragmentManager.fragments.filterIsInstance<MusicMenuBottomSheetFragment>().last().requireView()
    }

    /**
     * The share intent sits inside a chooser intent under EXTRA_INTENT. A missing intent or text
     * fails the test through !!.
     */
    private fun sharedText(from: Activity): String {
        val chooser = shadowOf(from).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    /**
     * Builds the expected message with the id appended straight after the link, so a link ending
     * in "watch?v=" and an id of 12 give "…watch?v=12".
     */
    private fun sharing(music: Music, link: String) = "Écoutez « ${music.title} » de ${music.author} : $link${music.id}"

    @Test
    fun queueShowsPlaysEmptiesAndMovesReadNext() {
        // single() also asserts that exactly one control fragment exists.
        val control = main.supportFragmentManager.fragments.filterIsInstance<ControlMusicFragment>().single()
        control.requireView().findViewById<View>(R.id.playlistBtn).performClick()
        val screen = next(main, RunningPlaylistActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        val before = queue.toList()
        // Waits until the queue screen shows the first visible rows in the same order as the
        // queue.
        assertTrue(AppHost.idleUntil { list.childCount > 3 && titles(list) == before.take(list.childCount).map { it.title } })

        list.getChildAt(1).performClick()
        assertEquals(before[1], global.runningMusic.value)
        // Track 1 is now running, so "read next" on row 3 must move before[3] to index 2, right
        // after the running track.
        menu(screen, list, 3).findViewById<View>(R.id.readNextBtn).performClick()
        assertTrue(AppHost.idleUntil { queue[2] == before[3] })
        assertEquals(before[3].title, titles(list)[2])

        screen.findViewById<View>(R.id.emptyBtn).performClick()
        // Emptying keeps only the running track, in both the list and the queue.
        assertTrue(AppHost.idleUntil { titles(list).size == 1 })
        assertEquals(listOf(global.runningMusic.value!!.title), titles(list))
        assertEquals(listOf(global.runningMusic.value), queue)
    }

    @Test
    fun trackMenuReadNextQueueAndShare() {
        val before = queue.toList()
        val sheet = menu(main, rows, 3)
        assertEquals(before[3].title, sheet.findViewById<TextView>(R.id.titleTxt).text)
        assertEquals(before[3].author, sheet.findViewById<TextView>(R.id.authorTxt).text)
        sheet.findViewById<View>(R.id.shareBtn).performClick()
        assertEquals(sharing(before[3], "https://www.share.example/music/watch?v="), sharedText(main))
        sheet.findViewById<View>(R.id.readNextBtn).performClick()
        // Row 0 is running after setUp, so "read next" places before[3] at queue index 1.
        assertTrue(AppHost.idleUntil { queue[1] == before[3] })

        // The main list keeps the playlist's original order, so row 2 is still before[2] even
        // though the queue was reordered. Because it is queued, the button removes it.
        menu(main, rows, 2).findViewById<View>(R.id.addOrRemoveFromQueueBtn).performClick()
        assertFalse(before[2] in queue)
        // The menu is reopened to read the button's new label, since the first sheet was built
        // before the removal.
        val add = menu(main, rows, 2).findViewById<TextView>(R.id.addOrRemoveFromQueueBtn)
        assertEquals(main.getString(R.string.addToWaitingList), add.text)
        add.performClick()
        // Adding appends the track at the end of the queue.
        assertEquals(before[2], queue.last())
    }

    @Test
    fun trackMenuGuardsTheRunningAndTheNextTrack() {
        val running = menu(main, rows, 0)
        // The running track can neither be read next nor leave the queue.
        assertFalse(running.findViewById<View>(R.id.readNextBtn).isEnabled)
        assertFalse(running.findViewById<View>(R.id.addOrRemoveFromQueueBtn).isEnabled)
        val following = menu(main, rows, 1)
        // The track already next cannot be moved next again, but it can still be removed, as the
        // remove label shows.
        assertFalse(following.findViewById<View>(R.id.readNextBtn).isEnabled)
        assertTrue(following.findViewById<View>(R.id.addOrRemoveFromQueueBtn).isEnabled)
        assertEquals(main.getString(R.string.removeFromWaitingList), following.findViewById<TextView>(R.id.addOrRemoveFromQueueBtn).text)
    }

    @Test
    fun shareContactAndWebsiteOpenTheirIntents() {
        main.findViewById<View>(R.id.shareBtn).performClick()
        assertEquals(sharing(global.runningMusic.value!!, "https://music.example/music/watch?v="), sharedText(main))
        main.findViewById<View>(R.id.backContainerBtn).performClick()
        // The website button opens the home URL from Constants as the intent's data.
        assertEquals(Constants.Networking.torahBoxHomeURL, shadowOf(main).nextStartedActivity.dataString)

        // Triggers the Contact item as if it had been chosen in the navigation drawer.
        main.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.contactUs, 0)
        val contact = next(main, ContactActivity::class.java)
        // Each started intent is taken right after its own click, so the two mail intents stay
        // apart and in order.
        val mails = listOf(R.id.managerBtn, R.id.techniqueBtn).map {
            contact.findViewById<View>(it).performClick()
            shadowOf(contact).nextStartedActivity
        }
        assertEquals(listOf(Intent.ACTION_VIEW, Intent.ACTION_VIEW), mails.map { it.action })
        // The space in the subject is percent-encoded as %20 in the mailto URI.
        assertEquals(listOf("mailto:manager@contact.example?subject=Torah-box%20Music",
            "mailto:support@contact.example?subject=Torah-box%20Music"), mails.map { it.dataString })
    }
}

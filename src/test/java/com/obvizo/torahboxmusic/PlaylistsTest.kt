/*
 * Covers the signed-in user's playlists against the stub server. It creates, renames and deletes
 * them in MyPlaylistActivity, and adds a track from the main screen's track menu. It also opens a
 * playlist's contents to favourite, remove and play tracks, and checks the view model's argument
 * rules. setUp launches the main screen, waits for its rows and signs in, so every test begins
 * authenticated. next moves between screens by building the activity the previous screen asked to
 * start, using its intent. answer and sheetMenu act on the latest dialog or sheet.
 */
package com.obvizo.torahboxmusic

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.obvizo.torahboxmusic.application.utils.DependencyFactory
import com.obvizo.torahboxmusic.features.globalcontroller.GlobalController
import com.obvizo.torahboxmusic.features.mainactivity.MainActivity
import com.obvizo.torahboxmusic.features.myplaylist.MyPlaylistActivity
import com.obvizo.torahboxmusic.features.myplaylist.MyPlaylistMusicActivity
import com.obvizo.torahboxmusic.features.myplaylist.MyPlaylistViewModel
import com.obvizo.torahboxmusic.features.myplaylist.MyPlaylistViewModel.PlaylistAction
import com.obvizo.torahboxmusic.features.playmusic.menubottomsheet.MusicMenuBottomSheetFragment
import com.obvizo.torahboxmusic.models.category.Category
import com.obvizo.torahboxmusic.models.user.UserRepository
import com.obvizo.torahboxmusic.services.sharedpreference.PrefsHelper
import com.obvizo.torahboxmusic.views.sheetMenu.SheetMenu
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubhost.AppHost
import stubserver.StubServer

/**
 * Runs the repository login in GlobalScope and waits until it has completed and PrefsHelper holds
 * a user. It is internal and top-level so other tests in this package can call it.
 */
internal fun signIn() {
    val users = DependencyFactory.container.resolve(UserRepository::class.java)
    val login = GlobalScope.async { users.loginWith("david.levy@example.com", "Shalom2024") }
    assertTrue(AppHost.idleUntil { login.isCompleted && PrefsHelper.user != null })
}

/**
 * Reads titleTxt from laid-out children only, in screen order, so rows scrolled out of view are
 * missing.
 */
internal fun titles(list: RecyclerView) =
    (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.titleTxt).text.toString() }

/**
 * Collects the view tree depth-first, root first and each parent before its children.
 */
internal fun allViews(view: View): List<View> =
    listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { allViews(g.getChildAt(it)) } } ?: listOf())

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1400dp")
class PlaylistsTest {
    private lateinit var server: StubServer
    private lateinit var main: MainActivity
    private val global get() = DependencyFactory.container.resolve(GlobalController::class.java)

    @Before
    fun setUp() {
        server = AppHost.startServer()
        AppHost.createProviders()
        main = AppHost.launchMain().get()
        assertTrue(AppHost.idleUntil { main.findViewById<RecyclerView>(R.id.recyclerView).childCount > 2 })
        signIn()
    }

    @After
    fun tearDown() = AppHost.endProcess(server)

    // Fails unless the latest recorded start targets cls, then builds that activity with the same
    // intent and runs setup. Reading the start consumes it.
    private fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    private fun openMyPlaylists(): Pair<MyPlaylistActivity, RecyclerView> {
        main.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.myPlaylists, 0)
        val screen = next(main, MyPlaylistActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        // A freshly signed-in user has exactly one playlist, Ma sélection.
        assertTrue(AppHost.idleUntil { titles(list) == listOf("Ma sélection") })
        return screen to list
    }

    // Fills the dialog's only EditText when text is given, then presses the positive button.
    // single() fails if the dialog has no text field or several.
    private fun answer(text: String? = null) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        text?.let { allViews(dialog.window!!.decorView).filterIsInstance<EditText>().single().setText(it) }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    private fun sheetMenu(screen: FragmentActivity, list: RecyclerView, row: Int, label: Int) {
        list.getChildAt(row).findViewById<View>(R.id.menuBtn).performClick()
        // Uses the most recently added SheetMenu, in case older ones are still attached.
        val sheet = screen.supportFragmentManager.fragments.filterIsInstance<SheetMenu>().last()
        allViews(sheet.requireView()).filterIsInstance<TextView>().single { it.text == screen.getString(label) }.performClick()
    }

    @Test
    fun myPlaylistsCreateRenameAndDeleteOnTheServer() {
        val (screen, list) = openMyPlaylists()
        val plus = screen.findViewById<View>(R.id.plusBtn)
        // Confirming an empty name adds no row. Route is added, and the stub server's playlist 502
        // then exists with no items.
        plus.performClick(); answer("")
        plus.performClick(); answer("Route")
        assertTrue(AppHost.idleUntil { titles(list) == listOf("Ma sélection", "Route") })
        assertEquals(listOf<String>(), server.playlistItems("502"))

        sheetMenu(screen, list, 1, R.string.edit); answer("Chemin")
        assertTrue(AppHost.idleUntil { titles(list) == listOf("Ma sélection", "Chemin") })
        sheetMenu(screen, list, 1, R.string.delete)
        assertTrue(AppHost.idleUntil { titles(list) == listOf("Ma sélection") })
        // After the delete, the server no longer has playlist 502 at all.
        assertNull(server.playlistItems("502"))

        // Opens the sheet menu on a second screen, then recreates that screen; within one second
        // no SheetMenu may survive the recreation.
        val rotated = Robolectric.buildActivity(MyPlaylistActivity::class.java).setup()
        val rows = rotated.get().findViewById<RecyclerView>(R.id.recyclerView)
        assertTrue(AppHost.idleUntil { titles(rows) == listOf("Ma sélection") })
        rows.getChildAt(0).findViewById<View>(R.id.menuBtn).performClick()
        rotated.recreate()
        assertTrue(AppHost.idleUntil(1_000) { rotated.get().supportFragmentManager.fragments.none { it is SheetMenu } })
    }

    @Test
    fun trackMenuAddsTheTrackToAPlaylist() {
        val rows = main.findViewById<RecyclerView>(R.id.recyclerView)
        // Picks the first of rows 0 to 2 whose track is neither 101 nor 108. This way the appended
        // id can't repeat the two ids the final assertion expects first.
        val row = (0..2).first { global.selectedPlaylist.value!!.musics[it].id !in listOf("101", "108") }
        val music = global.selectedPlaylist.value!!.musics[row]
        rows.getChildAt(row).findViewById<View>(R.id.menuBtn).performClick()
        val sheet = main.supportFragmentManager.fragments.filterIsInstance<MusicMenuBottomSheetFragment>().single()
        sheet.requireView().findViewById<View>(R.id.addToPlaylistBtn).performClick()
        val screen = next(main, MyPlaylistActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        assertTrue(AppHost.idleUntil { titles(list) == listOf("Ma sélection") })

        // In this flow, tapping a playlist asks for confirmation, and answering it adds the track
        // and closes the screen.
        list.getChildAt(0).performClick()
        answer()
        assertTrue(AppHost.idleUntil { screen.isFinishing })
        assertEquals(listOf("101", "108", music.id), server.playlistItems("501"))
    }

    @Test
    fun playlistContentsPlayDeleteAndHeart() {
        val (screen, list) = openMyPlaylists()
        list.getChildAt(0).performClick()
        // Keeps the for-result intent, both to return a result later and to rebuild the contents
        // screen.
        val intent = shadowOf(screen).peekNextStartedActivityForResult().intent
        val contents = next(screen, MyPlaylistMusicActivity::class.java)
        val rows = contents.findViewById<RecyclerView>(R.id.recyclerView)
        assertTrue(AppHost.idleUntil { titles(rows).size == 2 })
        assertEquals(listOf("Lekha Dodi"), titles(rows).take(1))

        // The heart on row 0 marks track 101 as a favourite for user 7001 on the server. Removing
        // row 1 after confirming leaves only 101 in playlist 501.
        rows.getChildAt(0).findViewById<View>(R.id.favoriteBtn).performClick()
        assertTrue(AppHost.idleUntil { "101" in server.favorites("7001", "items") })
        rows.getChildAt(1).findViewById<View>(R.id.menuBtn).performClick()
        answer()
        assertTrue(AppHost.idleUntil { titles(rows).size == 1 })
        assertEquals(listOf("101"), server.playlistItems("501"))

        // Tapping a row plays just that track: the contents screen finishes with RESULT_OK, and
        // the running playlist holds only 101, marked as favourite.
        rows.getChildAt(0).performClick()
        assertTrue(contents.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(contents).resultCode)
        assertEquals("101", global.runningMusic.value!!.id)
        assertEquals(listOf("101"), global.runningPlaylist.value!!.musics.map { it.id })
        assertTrue(global.runningMusic.value!!.isFavorite)
        // Handing that result back to the playlist list closes it as well.
        shadowOf(screen).receiveResult(intent, Activity.RESULT_OK, null)
        assertTrue(screen.isFinishing)

        // On a rebuilt contents screen, playBtn plays the whole playlist, titled Ma sélection,
        // from 101.
        val again = Robolectric.buildActivity(MyPlaylistMusicActivity::class.java, intent).setup().get()
        assertTrue(AppHost.idleUntil { titles(again.findViewById(R.id.recyclerView)).size == 1 })
        again.findViewById<View>(R.id.playBtn).performClick()
        assertTrue(again.isFinishing)
        assertEquals("Ma sélection", global.runningPlaylist.value!!.title)
        assertEquals("101", global.runningMusic.value!!.id)
    }

    @Test
    fun playlistActionsWithoutTheirArgumentsSendNothing() {
        val viewModel = DependencyFactory.container.resolve(MyPlaylistViewModel::class.java)
        val item = viewModel.run { getPlaylists(); AppHost.idleUntil { playlists.value!!.isNotEmpty() }; playlists.value!![0] }
        // Points the app.server property somewhere else. The four calls with missing arguments
        // below must send nothing, so errorMsg stays null and the list stays the same. A DELETE
        // with its item does send and ends with errorMsg set.
        System.setProperty("app.server", "http://127.0.0.1:9/")
        viewModel.executeActionOnPlaylist(PlaylistAction.CREATE, null, null)
        viewModel.executeActionOnPlaylist(PlaylistAction.UPDATE, null, item)
        viewModel.executeActionOnPlaylist(PlaylistAction.UPDATE, "Titre", null)
        viewModel.executeActionOnPlaylist(PlaylistAction.DELETE, "Titre", null)
        // The predicate is never true, so this only lets 300 ms pass for any request to show up.
        AppHost.idleUntil(300) { false }
        assertNull(viewModel.errorMsg.value)
        assertEquals(listOf(item), viewModel.playlists.value)
        viewModel.executeActionOnPlaylist(PlaylistAction.DELETE, null, item)
        assertTrue(AppHost.idleUntil { viewModel.errorMsg.value != null })
    }
}

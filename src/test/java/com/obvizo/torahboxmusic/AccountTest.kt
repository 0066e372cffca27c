/*
 * Robolectric tests that drive the signed-in flows through the real screens: signing in from the
 * drawer, signing out after a confirmation, toggling a row's heart, browsing the favorites tabs,
 * and sending a new push token. setUp starts the stub server, builds the providers and launches
 * the main screen. It then waits until both the selected playlist and the categories are loaded,
 * because every test reads them through the GlobalController. Each screen opened by a click is
 * built from the intent its parent started, so the opened helper must follow right after the click
 * that starts it. tearDown clears the stored user and ends the process.
 */
package com.obvizo.torahboxmusic

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.navigation.NavigationView
import com.obvizo.torahboxmusic.application.constants.Constants
import com.obvizo.torahboxmusic.application.utils.DependencyFactory
import com.obvizo.torahboxmusic.features.favorites.FavoritesActivity
import com.obvizo.torahboxmusic.features.globalcontroller.GlobalController
import com.obvizo.torahboxmusic.features.mainactivity.MainActivity
import com.obvizo.torahboxmusic.features.registration.RegistrationActivity
import com.obvizo.torahboxmusic.services.firebase.PushNotificationService
import com.obvizo.torahboxmusic.services.sharedpreference.PrefsHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubhost.AppHost
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private lateinit var server: StubServer
    private lateinit var main: MainActivity
    private lateinit var launched: ActivityController<MainActivity>
    /**
     * Resolved on every access rather than cached, so it always refers to the container built for
     * the current test.
     */
    private val global get() = DependencyFactory.container.resolve(GlobalController::class.java)

    @Before
    fun setUp() {
        server = AppHost.startServer()
        AppHost.createProviders()
        launched = AppHost.launchMain()
        main = launched.get()
        assertTrue(AppHost.idleUntil { global.selectedPlaylist.value != null && global.categories.value != null })
    }

    @After
    fun tearDown() {
        PrefsHelper.user = null
        AppHost.endProcess(server)
    }

    /**
     * Runs a drawer menu action by id, as a tap on that item would.
     */
    private fun drawer(id: Int) = main.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(id, 0)

    /**
     * Consumes the next intent that from started and builds T from it through setup. Call it right
     * after the action that opens T, or it reads the wrong intent.
     */
    private inline fun <reified T : Activity> opened(from: Activity): T =
        Robolectric.buildActivity(T::class.java, shadowOf(from).nextStartedActivity).setup().get()

    /**
     * Signs in on the account screen with credentials the stub server accepts. A successful
     * sign-in is recognised by the screen finishing itself.
     */
    private fun signIn(): RegistrationActivity {
        drawer(R.id.myAccount)
        val screen = opened<RegistrationActivity>(main)
        screen.findViewById<EditText>(R.id.emailEdt).setText("david.levy@example.com")
        screen.findViewById<EditText>(R.id.passwordEdt).setText("Shalom2024")
        screen.findViewById<View>(R.id.connectBtn).performClick()
        assertTrue(AppHost.idleUntil { screen.isFinishing })
        return screen
    }

    /**
     * FragmentStateAdapter tags each fragment "f" followed by its item id, and this lookup takes
     * that id to be the tab index. It waits for the fragment's view and then for laid-out rows.
     */
    private fun rows(screen: FavoritesActivity, tab: Int): RecyclerView {
        screen.findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(tab, false)
        AppHost.idleUntil { screen.supportFragmentManager.findFragmentByTag("f$tab")?.view != null }
        val list = screen.supportFragmentManager.findFragmentByTag("f$tab")!!.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        assertTrue(AppHost.idleUntil { list.childCount > 0 })
        return list
    }

    /**
     * Counts laid-out children, not adapter positions, so row 0 is the first visible row.
     */
    private fun RecyclerView.title(row: Int) = getChildAt(row).findViewById<TextView>(R.id.titleTxt).text.toString()

    @Test
    fun signInStoresUserFlagsFavoritesAndOpensAccountPages() {
        val screen = signIn()

        // Sign-in stores the user and marks favorites in place on data that was already loaded.
        // Only author 202, category 402 and music 103 are flagged. No push token is sent during
        // sign-in.
        assertEquals("7001", PrefsHelper.user?.id)
        val categories = global.categories.value!!
        assertEquals(listOf("202"), categories.authors.filter { it.isFavorite }.map { it.id })
        assertEquals(listOf("402"), categories.categories.filter { it.isFavorite }.map { it.id })
        val musics = global.selectedPlaylist.value!!.musics!!
        assertEquals(musics.filter { it.id == "103" }, musics.filter { it.isFavorite })
        assertNull(server.token("7001"))

        // Both account buttons start a view intent whose data is the matching web address from
        // Constants.
        screen.findViewById<View>(R.id.createAccountBtn).performClick()
        assertEquals(Constants.Networking.inscriptionURL, shadowOf(screen).nextStartedActivity.dataString)
        screen.findViewById<View>(R.id.forgetPasswordBtn).performClick()
        assertEquals(Constants.Networking.forgetPasswordURL, shadowOf(screen).nextStartedActivity.dataString)
    }

    @Test
    fun signOutAfterConfirmForgetsUserAndEveryFavoriteFlag() {
        signIn()
        // Flags every music so sign-out has something to clear. The running music is one of the
        // running playlist's own objects.
        global.selectedPlaylist.value!!.musics!!.forEach { it.isFavorite = true }
        global.runningPlaylist.value!!.musics!!.forEach { it.isFavorite = true }
        global.runningMusic.value = global.runningPlaylist.value!!.musics!!.last()

        // With a user stored, the account item asks for confirmation instead of opening sign-in.
        // The positive button signs out.
        drawer(R.id.myAccount)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertNull(PrefsHelper.user)
        val categories = global.categories.value!!
        val flagged = global.selectedPlaylist.value!!.musics!! + global.runningPlaylist.value!!.musics!! +
            global.runningMusic.value!! + categories.authors + categories.categories
        // Sign-out clears every local flag but leaves the server's favorites untouched: the author
        // list still holds 202.
        assertEquals(emptyList<Any>(), flagged.filter { it.isFavorite })
        assertEquals(listOf("202"), server.favorites("7001", "authors"))
        // Once signed out, the same item opens the sign-in screen again.
        drawer(R.id.myAccount)
        assertEquals(RegistrationActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun rowHeartAddsThenRemovesTheFavoriteOnServer() {
        signIn()
        // Recreated so the main list is built again with a user signed in.
        main = launched.recreate().get()
        val list = main.findViewById<RecyclerView>(R.id.recyclerView)
        val music = global.selectedPlaylist.value!!.musics!![0]
        val was = music.isFavorite

        // The first click sets the opposite of the starting flag, and the second sets it back.
        // After each click, both the local flag and the server's items list must match the target.
        for (target in listOf(!was, was)) {
            list.getChildAt(0).findViewById<View>(R.id.favoriteBtn).performClick()
            assertTrue(AppHost.idleUntil { music.isFavorite == target })
            assertTrue(AppHost.idleUntil { (music.id in server.favorites("7001", "items")) == target })
        }
    }

    @Test
    fun favoritesScreenListsEachTabAndPlaysOrLoadsIt() {
        signIn()
        drawer(R.id.myFavorites)
        var screen = opened<FavoritesActivity>(main)
        // Tab 1 lists favorite playlists. Tapping one makes it the selected playlist and closes
        // the screen.
        val playlists = rows(screen, 1)
        assertEquals("Fêtes et mariages", playlists.title(0))
        playlists.getChildAt(0).performClick()
        assertTrue(AppHost.idleUntil { global.selectedPlaylist.value?.title == "Fêtes et mariages" && screen.isFinishing })

        drawer(R.id.myFavorites)
        screen = opened(main)
        assertEquals("Ensemble Hallel", rows(screen, 2).title(0))
        val titles = rows(screen, 0)
        assertEquals("Yedid Nefesh", titles.title(0))
        val played = mutableListOf<String?>()
        // Records each running music id, since observeForever fires at once with the current
        // value. "playing" is appended only when playback starts right after 103 became the
        // running music. Clearing the list afterwards drops the initial values, so the expected
        // list proves the order: music set, then playback started.
        global.runningMusic.observeForever { played += it?.id }
        global.isPlayingMusic.observeForever { if (it == true && played == listOf("103")) played += "playing" }
        played.clear()
        titles.getChildAt(0).performClick()
        assertTrue(screen.isFinishing)
        assertTrue(AppHost.idleUntil { played.size > 1 })
        assertEquals(listOf("103", "playing"), played.take(2))
        // Playing a favorite logs its id for the user on the server.
        assertTrue(AppHost.idleUntil { "103" in server.logs("7001") })

        drawer(R.id.myFavorites)
        screen = opened(main)
        // Tapping the music that is already running closes the screen with no dialog, and playback
        // continues.
        rows(screen, 0).getChildAt(0).performClick()
        assertTrue(screen.isFinishing)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals("103", global.runningMusic.value!!.id)
        assertTrue(global.isPlayingMusic.value!!)

        drawer(R.id.myFavorites)
        screen = opened(main)
        rows(screen, 0)
        // The play button makes all favorite titles the running playlist, which here is only 103.
        // The running music is the one the server lists as favorite.
        screen.findViewById<View>(R.id.playBtn).performClick()
        assertTrue(screen.isFinishing)
        assertEquals(listOf("103"), global.runningPlaylist.value!!.musics!!.map { it.id })
        assertEquals(server.favorites("7001", "items"), listOf(global.runningMusic.value!!.id))
    }

    @Test
    fun newPushTokenReachesServerForSignedInUser() {
        signIn()
        // For a signed-in user, a new token is sent to the server.
        val service = Robolectric.buildService(PushNotificationService::class.java).create().get()
        service.onNewToken("token-7001")
        assertTrue(AppHost.idleUntil { server.token("7001") == "token-7001" })

        // Sets the app.server property to a local port where nothing is expected to listen, then
        // sends another token. Any exception that reaches the thread's handler is collected. The
        // 2000 ms wait ends early only if one arrives, and the list must stay empty.
        val crashes = mutableListOf<Throwable>()
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
        System.setProperty("app.server", "http://127.0.0.1:1/")
        service.onNewToken("token-7002")
        AppHost.idleUntil(2_000) { crashes.isNotEmpty() }
        Thread.currentThread().uncaughtExceptionHandler = null
        assertEquals(listOf<Throwable>(), crashes)
    }
}

/*
 * Robolectric tests of browsing: paging the selected playlist, the category picker with its hearts
 * and search, the toolbar search, shared links, the drawer and toolbar actions, exiting the app,
 * and reordering the running playlist. Every test reads state through the GlobalController
 * resolved from the container on each access. start launches the main screen and waits until both
 * the selected playlist and the categories exist. signIn logs in through the repository directly,
 * not through the screens. tearDown logs the user out and ends the process, so each test starts
 * with a fresh stub server.
 */
package com.obvizo.torahboxmusic

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Process
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.obvizo.torahboxmusic.application.constants.DeepLinkType
import com.obvizo.torahboxmusic.application.constants.Drawables
import com.obvizo.torahboxmusic.application.constants.ObserverCenter
import com.obvizo.torahboxmusic.application.utils.DependencyFactory
import com.obvizo.torahboxmusic.features.contact.ContactActivity
import com.obvizo.torahboxmusic.features.favorites.FavoritesActivity
import com.obvizo.torahboxmusic.features.globalcontroller.GlobalController
import com.obvizo.torahboxmusic.features.mainactivity.MainActivity
import com.obvizo.torahboxmusic.features.myplaylist.MyPlaylistActivity
import com.obvizo.torahboxmusic.features.playmusic.selectedplaylist.SelectedPlaylistViewModel
import com.obvizo.torahboxmusic.features.registration.RegistrationActivity
import com.obvizo.torahboxmusic.features.selectcategory.SelectCategoryActivity
import com.obvizo.torahboxmusic.models.CategoryType
import com.obvizo.torahboxmusic.models.playlist.Playlist
import com.obvizo.torahboxmusic.models.user.UserRepository
import com.obvizo.torahboxmusic.services.sharedpreference.PrefsHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowProcess
import stubhost.AppHost
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class BrowsingTest {
    private lateinit var server: StubServer
    private val gc get() = DependencyFactory.container.resolve(GlobalController::class.java)
    /**
     * Throws when nothing is selected, so use it only after waiting for a selection.
     */
    private val selected get() = gc.selectedPlaylist.value!!
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server = AppHost.startServer()
        AppHost.createProviders()
    }

    @After
    fun tearDown() {
        PrefsHelper.logoutUser()
        AppHost.endProcess(server)
    }

    private fun start(intent: Intent? = null): ActivityController<MainActivity> =
        AppHost.launchMain(intent).also {
            assertTrue(AppHost.idleUntil { gc.selectedPlaylist.value != null && gc.categories.value != null })
        }

    /**
     * The login runs on the main dispatcher, and the helper waits until the user is stored.
     */
    private fun signIn() {
        val users = DependencyFactory.container.resolve(UserRepository::class.java)
        GlobalScope.launch(Dispatchers.Main) { users.loginWith("david.levy@example.com", "Shalom2024") }
        assertTrue(AppHost.idleUntil { PrefsHelper.user != null })
    }

    /**
     * Music ids in playlist order. Throws on a null playlist.
     */
    private fun ids(playlist: Playlist?) = playlist!!.musics.map { it.id }
    private fun Activity.list() = findViewById<RecyclerView>(R.id.recyclerView)
    /**
     * Class name of the next activity this one started, which consumes that intent. Null when it
     * started none.
     */
    private fun Activity.opened() = shadowOf(this).nextStartedActivity?.component?.className
    /**
     * Character ranges of every ForegroundColorSpan in a row's title, used to check which part the
     * search highlighted. The title must be a Spanned.
     */
    private fun spans(view: View) = (view.findViewById<TextView>(R.id.titleTxt).text as Spanned).let { text ->
        text.getSpans(0, text.length, ForegroundColorSpan::class.java).map { text.getSpanStart(it) until text.getSpanEnd(it) }
    }

    @Test
    fun displayMoreAppendsPagesUntilTotalAndReadAllMakesTheSelectionRun() {
        val main = start().get()
        // Posting STYLES with id 301 selects that style's playlist. Its first page holds 5 musics,
        // and the running playlist stays the discover list.
        ObserverCenter.getPlaylistForType.postNotification(CategoryType.STYLES to "301")
        assertTrue(AppHost.idleUntil { gc.selectedPlaylist.value?.title == "Chants de Shabbat" })
        assertEquals(5, selected.musics.size)
        assertEquals("Découvrir", gc.runningPlaylist.value!!.title)
        val more = main.findViewById<View>(R.id.displayMoreBtn)
        assertEquals(View.VISIBLE, more.visibility)

        // Both clicks land while the server is held, so the second comes while the first page is
        // still loading. The list grows only from 5 to 6, which equals the total "6", and the 500
        // ms wait checks that no further page arrives. With 6 of 6 loaded, the more button is
        // GONE.
        synchronized(server) { more.performClick(); more.performClick() }
        assertTrue(AppHost.idleUntil { selected.musics.size == 6 && main.list().adapter!!.itemCount == 6 })
        AppHost.idleUntil(500) { selected.musics.size > 6 }
        assertEquals(listOf("101", "102", "103", "107", "111", "112"), ids(selected))
        assertEquals("6", selected.total)
        assertEquals(View.GONE, more.visibility)

        // Read all copies the selection's ids into the running playlist and runs its first music,
        // the same object.
        main.findViewById<View>(R.id.readAllBtn).performClick()
        assertEquals(ids(selected), ids(gc.runningPlaylist.value))
        assertSame(selected.musics[0], gc.runningMusic.value)
    }

    @Test
    fun categoryScreenShowsHeartsFiltersAndLoadsThePickedPlaylist() {
        // Signed in, so the hearts follow the user's favorites: of the three playlists, only the
        // second is filled.
        signIn()
        val main = start().get()
        main.findViewById<View>(R.id.playlistBtn).performClick()
        val screen = Robolectric.buildActivity(SelectCategoryActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertEquals(CategoryType.PLAYLISTS.title, screen.title)
        val list = screen.list()
        assertTrue(AppHost.idleUntil { list.childCount == 3 })
        fun heart(row: Int) = list.getChildAt(row).findViewById<ImageView>(R.id.favoriteBtn).drawable
        assertEquals(listOf(false, true, false), (0..2).map { heart(it) === Drawables.favoriteFilled })

        // Tapping the first heart adds 401 to the server's favorites and fills that heart.
        list.getChildAt(0).findViewById<View>(R.id.favoriteBtn).performClick()
        assertTrue(AppHost.idleUntil { server.favorites("7001", "playlists").contains("401") && heart(0) === Drawables.favoriteFilled })

        // The uppercase query matches case-insensitively and leaves one row. In "Shabbat en
        // famille" the matched word starts at 11 and is 7 characters long, so the highlight covers
        // 11 until 18.
        screen.findViewById<SearchView>(R.id.searchView).setQuery("FAMILLE", false)
        assertTrue(AppHost.idleUntil { list.adapter!!.itemCount == 1 && list.childCount == 1 })
        assertEquals(listOf(11 until 18), spans(list.getChildAt(0)))
        // A click made right after notifyDataSetChanged, before a new layout, selects nothing and
        // the screen stays open. Once the row is back at position 0, a click selects it.
        list.adapter!!.notifyDataSetChanged()
        list.getChildAt(0).performClick()
        assertFalse(screen.isFinishing)
        assertTrue(AppHost.idleUntil { list.getChildAdapterPosition(list.getChildAt(0)) == 0 })
        list.getChildAt(0).performClick()
        // The picked playlist is stored with type PLAYLISTS and the server's first 5 items, and
        // the main list then shows 5 rows.
        assertTrue(AppHost.idleUntil { screen.isFinishing && gc.selectedPlaylist.value?.title == "Shabbat en famille" })
        assertEquals(CategoryType.PLAYLISTS, gc.selectedCategoryType)
        assertEquals(server.playlistItems("401").take(5), ids(selected))
        assertTrue(AppHost.idleUntil { main.list().adapter!!.itemCount == 5 })
    }

    @Test
    fun toolbarSearchShowsTheResultPlaylist() {
        val main = start().get()
        val toolbar = main.findViewById<Toolbar>(R.id.mainToolbar)
        assertTrue(AppHost.idleUntil { toolbar.menu.findItem(R.id.search) != null })
        // Submitting "Shalom" makes a SEARCH playlist whose title uses the lowercased query. The
        // header adds the count of titles, here 2.
        val search = toolbar.menu.findItem(R.id.search).actionView as SearchView
        search.isIconified = false
        search.setQuery("Shalom", true)

        assertTrue(AppHost.idleUntil { gc.selectedPlaylist.value?.title == "Recherche : shalom" && main.list().adapter!!.itemCount == 2 })
        assertEquals(CategoryType.SEARCH, gc.selectedCategoryType)
        assertEquals(listOf("102", "114"), ids(selected))
        assertEquals("Recherche : shalom (2 titres)", main.findViewById<TextView>(R.id.playlistTitleTxt).text.toString())
    }

    @Test
    fun shareLinksReachMainActivityAndLoadTheirPlaylist() {
        // Builds a view link and checks that the manifest routes it to MainActivity alone, for
        // both hosts used below.
        fun link(host: String, path: String) = Intent(Intent.ACTION_VIEW, Uri.parse("https://$host/music/$path")).also {
            val found = app.packageManager.queryIntentActivities(it, 0)
            assertEquals(listOf(MainActivity::class.java.name), found.map { info -> info.activityInfo.name })
        }
        // A watch link with v=108 loads that single music as a MUSIC playlist and makes it the
        // running one.
        val controller = start(link("music.example", "watch?v=108"))
        assertTrue(AppHost.idleUntil { gc.selectedCategoryType == CategoryType.MUSIC && gc.selectedPlaylist.value?.title == "Mizmor LeDavid" })
        assertEquals(listOf("108"), ids(gc.runningPlaylist.value))

        // Each later link reaches the same activity through newIntent. The query key a selects an
        // author, c a style, and id a playlist.
        listOf(
            Triple("channel?a=202", CategoryType.AUTHORS, "Ensemble Hallel"),
            Triple("channel?c=303", CategoryType.STYLES, "Musique de fête"),
            Triple("playlist?id=403", CategoryType.PLAYLISTS, "Méditation")
        ).forEach { (path, type, title) ->
            controller.newIntent(link("www.share.example", path))
            assertTrue(path, AppHost.idleUntil { gc.selectedCategoryType == type && gc.selectedPlaylist.value?.title == title })
        }
        // The playlist link loads all 3 items of 403.
        assertEquals(server.playlistItems("403"), ids(selected))
        assertTrue(AppHost.idleUntil { controller.get().list().adapter!!.itemCount == 3 })
        // A watch link with id instead of v matches no deep-link type, so after 300 ms the
        // selection is still the last playlist.
        controller.newIntent(link("music.example", "watch?id=101"))
        AppHost.idleUntil(300) { false }
        assertEquals("Méditation", selected.title)
    }

    @Test
    fun drawerToolbarBackExitLogoAndHeaderDoubleTap() {
        val controller = start()
        val main = controller.get()
        val nav = main.findViewById<NavigationView>(R.id.navigationView)
        val toolbar = main.findViewById<Toolbar>(R.id.mainToolbar)
        assertTrue(AppHost.idleUntil { toolbar.menu.findItem(R.id.favorite) != null })
        // Runs each id from the drawer menu when the drawer has it, otherwise from the toolbar
        // menu, and checks which screen opened.
        fun opens(screen: Class<*>, vararg ids: Int) = ids.forEach { id ->
            (if (nav.menu.findItem(id) != null) nav.menu else toolbar.menu).performIdentifierAction(id, 0)
            assertEquals(screen.name, main.opened())
        }
        // Signed out, every account item leads to sign-in. Contact opens either way.
        opens(RegistrationActivity::class.java, R.id.myFavorites, R.id.myPlaylists, R.id.myAccount, R.id.favorite, R.id.playlist)
        opens(ContactActivity::class.java, R.id.contactUs)
        signIn()
        // Signed in, favorites and playlists open their own screens from both menus.
        opens(FavoritesActivity::class.java, R.id.myFavorites, R.id.favorite)
        opens(MyPlaylistActivity::class.java, R.id.myPlaylists, R.id.playlist)

        ObserverCenter.getPlaylistForType.postNotification(CategoryType.STYLES to "303")
        assertTrue(AppHost.idleUntil { gc.selectedCategoryType == CategoryType.STYLES })
        // The logo resets the selection to the RANDOM discover playlist.
        main.findViewById<View>(R.id.toolbarLogo).performClick()
        assertTrue(AppHost.idleUntil { gc.selectedCategoryType == CategoryType.RANDOM && gc.selectedPlaylist.value?.title == "Découvrir" })

        val header = nav.getHeaderView(0)
        val snackbarText = com.google.android.material.R.id.snackbar_text
        // A single tap on the header shows no snackbar within 300 ms. After two more taps, the
        // snackbar shows its fixed text.
        header.performClick()
        AppHost.idleUntil(300) { false }
        assertNull(main.findViewById<TextView>(snackbarText))
        header.performClick()
        header.performClick()
        assertTrue(AppHost.idleUntil { main.findViewById<TextView>(snackbarText)?.text == "מצווה גדולה ליהות בשמחה תמיד" })

        val drawer = main.findViewById<DrawerLayout>(R.id.drawerLayout)
        // Back with the drawer open closes the drawer and shows no exit dialog. computeScroll
        // moves the closing animation forward.
        drawer.openDrawer(GravityCompat.START, false)
        main.onBackPressed()
        assertTrue(AppHost.idleUntil { drawer.computeScroll(); !drawer.isDrawerOpen(GravityCompat.START) })
        assertFalse(ShadowDialog.getLatestDialog() is AlertDialog)

        // After pause and resume a notification is still posted. Back then asks to exit, and
        // confirming removes every notification and kills the process.
        controller.pause().resume()
        val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertTrue(shadowOf(notifications).allNotifications.isNotEmpty())
        main.onBackPressed()
        val exit = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(exit.isShowing)
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(AppHost.idleUntil { shadowOf(notifications).allNotifications.isEmpty() })
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun deepLinkTypeNeedsBothHalves() {
        // A type needs both the path and its matching query key. A known path with another type's
        // key gives null.
        assertEquals(DeepLinkType.MUSIC, DeepLinkType.init("watch" to "v"))
        assertEquals(DeepLinkType.AUTHOR, DeepLinkType.init("channel" to "a"))
        assertEquals(DeepLinkType.CATEGORY, DeepLinkType.init("channel" to "c"))
        assertEquals(DeepLinkType.PLAYLIST, DeepLinkType.init("playlist" to "id"))
        assertNull(DeepLinkType.init("channel" to "v"))
        assertNull(DeepLinkType.init("watch" to "id"))
    }

    @Test
    fun pagingAppendsFromTheLastTwoRowsUntilTotalThenLoadsFresh() {
        // Drives the view model directly, with no screen.
        val vm = DependencyFactory.container.resolve(SelectedPlaylistViewModel::class.java)
        vm.getPlaylist()
        assertTrue(AppHost.idleUntil { gc.selectedPlaylist.value != null && vm.isLoadingNetwork.value == false })
        val first = selected
        // The first page holds 5 musics with nextPage 5, and the running playlist holds the same
        // 5.
        assertEquals(listOf(5, 5, 5), listOf(first.musics.size, first.nextPage, gc.runningPlaylist.value!!.musics.size))

        // Only the last two rows, matched by id, start a load. Index 2 does not, and neither does
        // a copy of row 4 with another id. Row 3 does, and loading is set at once.
        vm.loadingMoreMusicIfNecessary(first.musics[2])
        vm.loadingMoreMusicIfNecessary(first.musics[4].copy(id = "0"))
        assertFalse(vm.isLoadingNetwork.value!!)
        vm.loadingMoreMusicIfNecessary(first.musics[3])
        assertTrue(vm.isLoadingNetwork.value!!)
        assertTrue(AppHost.idleUntil { first.musics.size == 10 && vm.isLoadingNetwork.value == false })
        // With no argument the call loads the next page as well. That page brings 4 more, for 14,
        // after which nextPage is 0 and a further call starts nothing.
        vm.loadingMoreMusicIfNecessary()
        assertTrue(AppHost.idleUntil { first.musics.size == 14 && vm.isLoadingNetwork.value == false })
        // Pages are appended to the same playlist object with no duplicate ids, and the running
        // playlist follows.
        assertSame(first, selected)
        assertEquals(0, first.nextPage)
        assertEquals(14, ids(first).toSet().size)
        assertEquals(ids(first), ids(gc.runningPlaylist.value))
        vm.loadingMoreMusicIfNecessary()
        assertFalse(vm.isLoadingNetwork.value!!)

        // getPlaylist replaces the selection with a fresh first page.
        vm.getPlaylist()
        assertTrue(AppHost.idleUntil { gc.selectedPlaylist.value !== first && vm.isLoadingNetwork.value == false })
        assertEquals(listOf(5, 5), listOf(selected.musics.size, selected.nextPage))
    }

    @Test
    fun readNowAndReadNextReorderTheRunningPlaylist() {
        val vm = DependencyFactory.container.resolve(SelectedPlaylistViewModel::class.java)
        vm.getPlaylist()
        assertTrue(AppHost.idleUntil { gc.runningPlaylist.value != null })
        val i = ids(selected)
        // running is the live list of the running playlist, so the reorders below show through it.
        // Removing index 4 changes only the running list, not the selection.
        val running = gc.runningPlaylist.value!!.musics as ArrayList
        running.removeAt(4)

        // readNowMusicAt takes the index in the selection. After both calls the removed music is
        // back in front, the others keep their order, and the running music is selection[1].
        vm.readNowMusicAt(4)
        assertSame(selected.musics[4], gc.runningMusic.value)
        vm.readNowMusicAt(1)
        assertEquals(listOf(i[4], i[0], i[1], i[2], i[3]), ids(gc.runningPlaylist.value))
        assertSame(selected.musics[1], gc.runningMusic.value)

        // running[4] is i3 and the current music is i1, so i3 moves to just after i1. Then
        // running[0], which is i4, is moved after i1 as well.
        vm.moveMusicToBeTheNextOne(running[4])
        assertEquals(listOf(i[4], i[0], i[1], i[3], i[2]), ids(gc.runningPlaylist.value))
        vm.moveMusicToBeTheNextOne(running[0])
        val expected = listOf(i[0], i[1], i[4], i[3], i[2])
        assertEquals(expected, ids(gc.runningPlaylist.value))
        // running[2] is i4, already next, and running[1] is i1, the current one, so neither call
        // changes the order.
        vm.moveMusicToBeTheNextOne(running[2])
        vm.moveMusicToBeTheNextOne(running[1])
        assertEquals(expected, ids(gc.runningPlaylist.value))
    }

    @Test
    fun categorySearchFiltersCaseInsensitivelyAndHighlights() {
        val main = start().get()
        main.findViewById<View>(R.id.artisteBtn).performClick()
        val screen = Robolectric.buildActivity(SelectCategoryActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val list = screen.list()
        val search = screen.findViewById<SearchView>(R.id.searchView)
        fun titles() = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.titleTxt).text.toString() }

        // Authors are matched case-insensitively. "EN" hits two titles, highlighted at 8 until 10
        // in the first and 0 until 2 in the second. "zzz" empties the list, and an empty query
        // brings back all 3 rows.
        search.setQuery("EN", false)
        assertTrue(AppHost.idleUntil { list.childCount == 2 })
        assertEquals(listOf("Yossef Benhamou", "Ensemble Hallel"), titles())
        assertEquals(listOf(listOf(8 until 10), listOf(0 until 2)), (0..1).map { spans(list.getChildAt(it)) })
        search.setQuery("zzz", false)
        assertTrue(AppHost.idleUntil { list.childCount == 0 })
        search.setQuery("", false)
        assertTrue(AppHost.idleUntil { list.childCount == 3 })

        // Signed out, the heart opens sign-in instead of changing the favorite.
        list.getChildAt(0).findViewById<View>(R.id.favoriteBtn).performClick()
        assertEquals(RegistrationActivity::class.java.name, screen.opened())
    }
}

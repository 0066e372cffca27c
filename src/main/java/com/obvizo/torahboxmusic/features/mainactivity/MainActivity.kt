/*
 * Runs the app's main screen. On creation it starts the media player service, runs background
 * tasks, loads an ad and categories through MainViewModel, sets up the navigation drawer and
 * subscribes to ObserverCenter. A deep link arrives as an intent's data URI and becomes a
 * DeepLinkType, which is posted as a getPlaylistForType notification pairing a CategoryType with
 * the link's query value. A link in a new intent is handled at once, while the launching intent's
 * link is handled only when selectedPlaylistSet fires and no link has yet been handled. Favorites
 * and playlist entries send logged-out users to registration, and leaving the app asks for
 * confirmation before the process is killed.
 */
package com.obvizo.torahboxmusic.features.mainactivity

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Process
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.core.view.GravityCompat
import com.obvizo.torahboxmusic.R
import com.obvizo.torahboxmusic.application.constants.DeepLinkType
import com.obvizo.torahboxmusic.application.constants.ObserverCenter
import com.obvizo.torahboxmusic.application.extensions.openURL
import com.obvizo.torahboxmusic.application.extensions.setActionBar
import com.obvizo.torahboxmusic.application.extensions.setGone
import com.obvizo.torahboxmusic.application.utils.DoubleClickListener
import com.obvizo.torahboxmusic.application.utils.Resolving
import com.obvizo.torahboxmusic.features.contact.ContactActivity
import com.obvizo.torahboxmusic.features.favorites.FavoritesActivity
import com.obvizo.torahboxmusic.features.myplaylist.MyPlaylistActivity
import com.obvizo.torahboxmusic.features.registration.RegistrationActivity
import com.obvizo.torahboxmusic.models.CategoryType
import com.obvizo.torahboxmusic.services.backgroundtasks.BackgroundTasks
import com.obvizo.torahboxmusic.services.mediaplayer.MediaPlayerService
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity:BaseActivity(), NavigationView.OnNavigationItemSelectedListener {
    //--------------------------------------
    // Region Variables
    //--------------------------------------
    private val viewModel:MainViewModel by Resolving(MainViewModel::class.java)
    private val backgroundTasks:BackgroundTasks by Resolving(BackgroundTasks::class.java)
    // Set once a link reaches handleDeepLinkType and never reset here, so later
    // selectedPlaylistSet events stop re-reading the launching intent.
    private var isDeepLinkHandled = false
    //endregion

    //--------------------------------------
    // Region Override Functions
    //--------------------------------------
    override fun onCreate(savedInstanceState:Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        setActionBar(mainToolbar, false, true)
        setup()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // No isDeepLinkHandled check here, so a link delivered to the running activity is always
        // handled.
        handleDeepLink(intent)
    }

    // The URI's last path segment and its first query parameter name form the pair given to
    // DeepLinkType.init, and a null at any step drops the link silently; e.g. if init maps the
    // pair to a type whose value.second is "id", then "id=42" yields "42".
    private fun handleDeepLink(intent: Intent?) {
        intent?.data?.let { data ->
            data.lastPathSegment?.let { linkType ->
                data.queryParameterNames.firstOrNull()?.let {
                    val deepLinkType = DeepLinkType.init(linkType to it)
                    // The handler runs only if the named parameter has a value, so a link without
                    // one leaves isDeepLinkHandled false.
                    deepLinkType?.value?.second?.let(data::getQueryParameter)?.let {
                        handleDeepLinkType(deepLinkType, it)
                    }
                }
            }
        }
    }

    private fun handleDeepLinkType(deepLinkType: DeepLinkType?, value: String) {
        // The running playlist is cleared even when deepLinkType is null, and the flag below is
        // still set in that case.
        viewModel.globalController.runningPlaylist.value = null
        deepLinkType?.apply {
            when (this) {
                DeepLinkType.MUSIC -> ObserverCenter.getPlaylistForType.postNotification(Pair(CategoryType.MUSIC, value))
                DeepLinkType.CATEGORY -> ObserverCenter.getPlaylistForType.postNotification(Pair(CategoryType.STYLES, value))
                DeepLinkType.AUTHOR -> ObserverCenter.getPlaylistForType.postNotification(Pair(CategoryType.AUTHORS, value))
                DeepLinkType.PLAYLIST -> ObserverCenter.getPlaylistForType.postNotification(Pair(CategoryType.PLAYLISTS, value))
            }
        }
        isDeepLinkHandled = true
    }

    // With a null menu nothing is inflated and false is returned, so no options menu is shown.
    override fun onCreateOptionsMenu(menu: Menu?):Boolean {
        menu?.let {
            menuInflater.inflate(R.menu.main_toolbar, it)

            setupMenuItem(it)
            return super.onCreateOptionsMenu(it)
        }
        return false
    }
    //endregion

    //--------------------------------------
    // Region Setup Functions
    //--------------------------------------
    private fun setup() {
        MediaPlayerService.start(this)
        backgroundTasks.runRequiredTasks()
        getAD()
        getCategories()
        setDrawerLayout()
        // Observers are registered last, after the ad and categories requests have been started.
        setObservers()
    }
    //endregion

    //--------------------------------------
    // Region Menu Functions
    //--------------------------------------
    private fun setupMenuItem(menu:Menu) {
        // findItem returns a platform type, so if main_toolbar lacks either id the listener calls
        // below throw a NullPointerException.
        val favoritesItem = menu.findItem(R.id.favorite)
        val playlistItem = menu.findItem(R.id.playlist)

        // Returning true consumes the click, so onOptionsItemSelected is not called for this item.
        playlistItem.setOnMenuItemClickListener {
            if (viewModel.globalController.isUserLogged())
                MyPlaylistActivity.open(this)
            else
                RegistrationActivity.open(this)
            true
        }

        favoritesItem.setOnMenuItemClickListener {
            if (viewModel.globalController.isUserLogged())
                FavoritesActivity.open(this)
            else
                RegistrationActivity.open(this)
            true
        }

        val searchItem = menu.findItem(R.id.search)
        val searchView = searchItem.actionView as SearchView
        // The logo and both items are hidden when focus arrives and come back only when
        // invalidateOptionsMenu rebuilds the menu in the close listener.
        searchView.setOnQueryTextFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                this.toolbarLogo.setGone(true)
                favoritesItem.isVisible = false
                playlistItem.isVisible = false
            }
        }
        searchView.setOnCloseListener {
            this.toolbarLogo.setGone(false)
            invalidateOptionsMenu()
            // Returning false lets SearchView carry out its default close behaviour.
            false
        }
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Only a submitted query posts a search; clearing focus dismisses the keyboard, and
            // returning false leaves SearchView's default submit handling in place.
            override fun onQueryTextSubmit(text: String): Boolean {
                ObserverCenter.performSearchMusicWithText.postNotification(text)
                searchView.clearFocus()
                return false
            }

            // Typing alone triggers nothing.
            override fun onQueryTextChange(text: String?): Boolean {
                return false
            }
        })
    }
    //endregion

    //--------------------------------------
    // Region Network Functions
    //--------------------------------------
    private fun getAD() = viewModel.getADS { ad ->
        Picasso.get().load(ad.imgURL).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(adImageView)
        // NO_CACHE and NO_STORE make Picasso skip its memory cache for this image, and each ad
        // callback replaces the click listener, so the link opened is always the latest ad's.
        adImageView.setOnClickListener {
            openURL(ad.link)
        }
    }

    private fun getCategories() = viewModel.getCategories()
    //endregion

    //--------------------------------------
    // Region Drawer Navigation Functions
    //--------------------------------------
    private fun setDrawerLayout() {
        val toggle = ActionBarDrawerToggle(this, drawerLayout, mainToolbar, R.string.navigationOpen, R.string.navigationClose)

        drawerLayout.addDrawerListener(toggle)
        // syncState aligns the toolbar indicator with the drawer's current open or closed state
        // once the toggle is registered.
        toggle.syncState()

        navigationView.setNavigationItemSelectedListener(this)


        // Only the first header view gets the double-click handler, which shows a fixed short
        // snackbar message.
        navigationView.getHeaderView(0).apply {
            setOnClickListener(object : DoubleClickListener() {
                override fun onDoubleClick(v: View) {
                    Snackbar.make(window.decorView.rootView, "מצווה גדולה ליהות בשמחה תמיד", Snackbar.LENGTH_SHORT).show()
                }
            })
        }
    }

    // Back closes an open drawer first and otherwise asks before leaving, so it never finishes the
    // activity directly.
    override fun onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START)
        else
            exitApp()
    }

    private fun exitApp() = AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert).run {
        this@run.setTitle(this@MainActivity.getString(R.string.exitApp))
        this@run.setMessage(this@MainActivity.getString(R.string.sureExitMsg))
        this@run.setPositiveButton(this@MainActivity.getString(R.string.yes)) { _, _ ->
            // Notifications must be cleared before the process is killed
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
            Process.killProcess(Process.myPid())
        }
        // A neutral button with a null listener only dismisses the dialog.
        this@run.setNeutralButton(this@MainActivity.getString(R.string.no), null)
        this@run.create().apply {
            // Button colours are set in the show listener because AlertDialog.getButton returns
            // null until the dialog has been shown.
            setOnShowListener {
                getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(Color.WHITE)
                getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.WHITE)
            }
            show()
        }
    }

    // Every branch closes the drawer and returns true so the item is shown as selected. For a
    // logged-in user "my account" opens the logout confirmation rather than an account screen.
    override fun onNavigationItemSelected(item: MenuItem):Boolean {
        when (item.itemId) {
            R.id.myFavorites -> if (viewModel.globalController.isUserLogged())
                FavoritesActivity.open(this)
            else
                RegistrationActivity.open(this)
            R.id.myAccount -> if (viewModel.globalController.isUserLogged())
                displayLogoutAlertDialog()
            else
                RegistrationActivity.open(this)
            R.id.contactUs -> ContactActivity.open(this)
            R.id.myPlaylists -> if (viewModel.globalController.isUserLogged())
                MyPlaylistActivity.open(this)
            else
                RegistrationActivity.open(this)
        }
        drawerLayout.closeDrawer(GravityCompat.START)
        return true
    }

    // Uses the same theme and white button styling as exitApp; only a positive answer calls
    // viewModel.logoutUser.
    private fun displayLogoutAlertDialog() =
        AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert).run {
            this@run.setTitle(this@MainActivity.getString(R.string.logout))
            this@run.setMessage(this@MainActivity.getString(R.string.logoutSure))
            this@run.setPositiveButton(this@MainActivity.getString(R.string.yes)) { _, _ ->
                viewModel.logoutUser()
            }
            this@run.setNeutralButton(this@MainActivity.getString(R.string.no), null)
            this@run.create().apply {
                setOnShowListener {
                    getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(Color.WHITE)
                    getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.WHITE)
                }
                show()
            }
        }
    //endregion

    //--------------------------------------
    // Region Observers Functions
    //--------------------------------------
    private fun setObservers() {
        ObserverCenter.selectedPlaylistSet.observe(this) {
            /**
             * if deep link already triggered and handled, do not handle it again.
             */
            if (isDeepLinkHandled) return@observe

            // getIntent still returns the launching intent, because onNewIntent does not call
            // setIntent.
            handleDeepLink(intent)
        }
    }
    //endregion
}

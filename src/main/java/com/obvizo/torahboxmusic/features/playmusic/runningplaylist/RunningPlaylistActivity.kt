/*
 * Screen listing the queue of music waiting to play, built around an embedded MusicListFragment
 * and a RunningPlaylistViewModel. onCreate sets the layout and toolbar, then registers the
 * observer on globalController.runningPlaylist, wires the empty button, sets the title and finally
 * installs the fragment callbacks. Each playlist the observer emits is pushed into the fragment.
 * Taps in the fragment flow back through the view model into the shared GlobalController state or
 * onto ObserverCenter.
 */
package com.obvizo.torahboxmusic.features.playmusic.runningplaylist

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import com.obvizo.torahboxmusic.R
import com.obvizo.torahboxmusic.application.constants.Drawables
import com.obvizo.torahboxmusic.application.constants.ObserverCenter
import com.obvizo.torahboxmusic.application.extensions.leftDrawable
import com.obvizo.torahboxmusic.application.extensions.setActionBar
import com.obvizo.torahboxmusic.application.utils.Resolving
import com.obvizo.torahboxmusic.features.mainactivity.BaseActivity
import com.obvizo.torahboxmusic.features.playmusic.musiclist.MusicListFragment
import com.obvizo.torahboxmusic.features.registration.RegistrationActivity
import com.obvizo.torahboxmusic.models.playlist.Playlist
import com.google.android.material.snackbar.Snackbar

class RunningPlaylistActivity : BaseActivity() {

    private val viewModel by Resolving(RunningPlaylistViewModel::class.java)

    companion object {

        fun open(context: Context) {

            // The cast makes the caller's context an Activity or throws. CLEAR_TOP with SINGLE_TOP
            // reuses an instance already in the task and finishes the activities above it instead
            // of stacking a second copy. The negative request code means no result is delivered
            // back.
            val intent =
                Intent(context as Activity, RunningPlaylistActivity::class.java).apply {

                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                }
            context.startActivityForResult(intent, -1)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_running_playlist)

        val toolbarRunningPlaylist = findViewById<Toolbar>(R.id.mainToolbar)
        setActionBar(toolbarRunningPlaylist, true, false)

        setup()
    }


    /****************************
    **      Setup Methods      **
    ****************************/

    private fun setup() {

        setObservers()
        setListeners()
        setUI()

        // This must run before the fragment builds its view holders, because the favorite callback
        // is copied into each holder when the holder is created.
        setMusicListFragment()
    }


    /****************************
     **   Setup User Actions   **
     ****************************/

    private fun setListeners() {

        // Emptying only changes the shared playlist, and the visible list refreshes through the
        // runningPlaylist observer.
        findViewById<Button>(R.id.emptyBtn).setOnClickListener { viewModel.emptyList() }
    }


    /****************************
     **     Setup Interface    **
     ****************************/

    private fun setUI() {

        title = getString(R.string.awaitingList)

        // Empty Button
        findViewById<Button>(R.id.emptyBtn).leftDrawable(Drawables.trash)

        // Favorite Button
        updateFavoriteBtn()
    }

    private fun updateFavoriteBtn() {
    }

    /**
     * A row tap makes the music at that position the running one and shows a short snackbar. A
     * favorite tap posts the music to ObserverCenter for a logged-in user and otherwise opens
     * registration.
     */
    private fun setMusicListFragment() {

        (supportFragmentManager.findFragmentById(R.id.musicListFragment) as? MusicListFragment)?.apply {

            // If the layout holds no MusicListFragment under that id, the safe cast yields null
            // and none of these callbacks is installed.
            this.addBottomPaddingToAdjustFloatingActionButton()

            // User click `Read next` from menu options
            readNextDidClickHandler = { music ->

                viewModel.moveMusicToBeTheNextOne(music)
            }

            // User Selected Music
            musicDidClickHandler = { position ->

                viewModel.replaceSelectedMusicByMusicAt(position)
                val message = this@RunningPlaylistActivity.getString(R.string.playingTheMusic)
                Snackbar.make(window.decorView.rootView, message, Snackbar.LENGTH_SHORT).show()
            }

            // User add or remove to FavoriteList
            favoriteDidClickHandler = { music ->

                if (viewModel.globalController.isUserLogged()) ObserverCenter.itemMustBeAddOrRemoveFromFavorite.postNotification(music)
                else RegistrationActivity.open(this@RunningPlaylistActivity)
            }
        }
    }


    /****************************
     **     Setup Observers    **
     ****************************/

    private fun setObservers() {

        observeRunningPlaylist()
    }

    private fun observeRunningPlaylist() {

        // Only non-null Playlist values reach the fragment, so a null value leaves the list as it
        // was.
        viewModel.globalController.runningPlaylist.observe(this) { playlist ->

            when (playlist) {

                is Playlist -> setMusicListWith(playlist)
            }
        }
    }

    /**
     * setPlaylist calls requireView, so this must run only while the fragment has a view.
     */
    private fun setMusicListWith(playlist: Playlist) {

        (supportFragmentManager.findFragmentById(R.id.musicListFragment) as? MusicListFragment)?.setPlaylist(
            playlist
        )
    }


}

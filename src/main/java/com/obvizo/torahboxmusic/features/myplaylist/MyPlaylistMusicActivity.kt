/*
 * Shows the tracks of one playlist category and sends the user's playback choice back to the
 * screen that opened it. onCreate calls setup, which registers the LiveData observers, decodes the
 * category from the intent, sets the title and wires the embedded MusicListFragment callbacks.
 * setup then asks the view model to load the playlist. Tapping a track or the play button hands
 * the choice to the view model and finishes the activity. The menu button asks for confirmation
 * before deleting a track, after which the view model reloads the list and the observer pushes it
 * to the fragment.
 */
package com.obvizo.torahboxmusic.features.myplaylist

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.obvizo.torahboxmusic.R
import com.obvizo.torahboxmusic.application.constants.Drawables
import com.obvizo.torahboxmusic.application.extensions.leftDrawable
import com.obvizo.torahboxmusic.application.extensions.putObject
import com.obvizo.torahboxmusic.application.extensions.returnDataAndFinish
import com.obvizo.torahboxmusic.application.extensions.setActionBar
import com.obvizo.torahboxmusic.application.utils.ProgressBarDialog
import com.obvizo.torahboxmusic.application.utils.Resolving
import com.obvizo.torahboxmusic.features.mainactivity.BaseActivity
import com.obvizo.torahboxmusic.features.playmusic.musiclist.MusicListFragment
import com.obvizo.torahboxmusic.models.category.Category
import com.obvizo.torahboxmusic.models.music.Music
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class MyPlaylistMusicActivity : BaseActivity() {
    /**
     * Stays null when the extra is missing, because Gson returns null for a null string; then the
     * title is empty and no load or delete runs.
     */
    var category: Category? = null
    private val viewModel: MyPlaylistMusicViewModel by Resolving(MyPlaylistMusicViewModel::class.java)
    private val progressBarDialog by lazy { ProgressBarDialog(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_playlist_music)
        val toolbar = findViewById<Toolbar>(R.id.mainToolbar)
        setActionBar(toolbar,true,false)

        setup()
    }

    private fun setup() {
        setObservers()
        getDataIntent()
        setUI()
        setMusicListFragment()
        // Must come after getDataIntent, since it needs the decoded category.
        getPlaylist()
        setListeners()
    }

    private fun getDataIntent() {
        val categoryAsString = intent.getStringExtra(ICAT)
        // The TypeToken gives Gson the Category type to build from the JSON string that open
        // stored under ICAT.
        val type = object : TypeToken<Category>() {}.type
        this.category = Gson().fromJson(categoryAsString, type)
    }

    private fun setUI() {
        this.title = this.category?.title
        findViewById<Button>(R.id.playBtn).leftDrawable(Drawables.playLittle)
    }

    private fun setMusicListFragment() {
        (supportFragmentManager.findFragmentById(R.id.musicListFragment) as? MusicListFragment)?.apply {
            // The position indexes the view model's loaded playlist, so the fragment must show
            // that same list in the same order.
            musicDidClickHandler = { position ->
                this@MyPlaylistMusicActivity.readMusicAt(position)
            }

            favoriteDidClickHandler = { music ->
                this@MyPlaylistMusicActivity.viewModel.handleFavoriteClickFor(music)
            }

            menuDidClickHandler = { music ->
                this@MyPlaylistMusicActivity.openDeleteDialogFor(music)
            }
        }
    }

    private fun readMusicAt(position: Int) {
        viewModel.readMusicAt(position)
        // The global playback state is already set when the screen closes, so the opener sees the
        // new running track.
        returnDataAndFinish()
    }

    private fun openDeleteDialogFor(music: Music) {
        val dialogBuilder = AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert)
        dialogBuilder.setTitle("Confirmer")
        dialogBuilder.setMessage("Voulez-vous supprimer ${music.title} de la playlist?")
        // Deletion needs the category id; with no category the confirmation does nothing.
        dialogBuilder.setPositiveButton(getString(R.string.yes)) { _, _ ->
            this@MyPlaylistMusicActivity.category?.let { category ->
                viewModel.delete(category, music)
            }
        }

        dialogBuilder.setNeutralButton(getString(R.string.no), null)
        val dialog = dialogBuilder.create()
        // The buttons are recoloured in the show listener because AlertDialog creates them only
        // when the dialog is shown.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(Color.WHITE)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.WHITE)
        }

        dialog.show()
    }

    private fun getPlaylist() {
        this.category?.let {
            viewModel.getMusicsOf(it)
        }
    }

    private fun setListeners() {
        //PlayBtn Listener
        findViewById<Button>(R.id.playBtn).setOnClickListener {
            readPlaylist()
        }
    }

    private fun readPlaylist() {
        viewModel.readPlaylist()
        returnDataAndFinish()
    }

    private fun setObservers() {
        observeLoadingState()
        observeForPlaylist()
    }

    private fun observeLoadingState() {
        // A delete passes through loading states twice, once for the delete and once for the
        // reload, so the dialog can show and hide more than once.
        viewModel.isLoading.observe(this) { loading ->
            if (loading) progressBarDialog.showDialog() else progressBarDialog.hideDialog()
        }
    }

    private fun observeForPlaylist() {
        // A null value is skipped, and the fragment is looked up again on each emission rather
        // than cached.
        viewModel.playlist.observe(this) { playlist ->
            playlist?.let {
                (supportFragmentManager.findFragmentById(R.id.musicListFragment) as? MusicListFragment)?.apply {
                    setPlaylist(it)
                }
            }
        }
    }

    companion object {
        private const val ICAT = "icat"

        fun open(context: Context, category: Category, requestCode : Int) {
            // A context that is not an Activity throws ClassCastException here.
            val activity: Activity = (context as Activity)

            val intent = Intent(activity, MyPlaylistMusicActivity::class.java).apply {
                // With these flags, an instance already in the task is brought to the top instead
                // of a second one being stacked.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putObject(ICAT, category)
            }

            activity.startActivityForResult(intent, requestCode, null)
        }
    }
}

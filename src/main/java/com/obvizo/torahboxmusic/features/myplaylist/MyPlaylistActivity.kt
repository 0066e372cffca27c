/*
 * Shows the user's playlists and lets them create, rename or delete one, or, when started with a
 * music, add that music to a chosen playlist. The companion open method packs the optional music
 * into the intent, and onCreate reads it back. Whether that music is present decides what a row
 * tap does. All changes go through MyPlaylistViewModel, and the activity only renders its
 * playlists, loading flag and error message through observers registered in setup. In browse mode
 * a tap opens MyPlaylistMusicActivity for a result, and a RESULT_OK from it closes this screen
 * too.
 */
package com.obvizo.torahboxmusic.features.myplaylist

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvizo.torahboxmusic.R
import com.obvizo.torahboxmusic.application.extensions.toDp
import com.obvizo.torahboxmusic.application.extensions.putObject
import com.obvizo.torahboxmusic.application.extensions.setActionBar
import com.obvizo.torahboxmusic.application.utils.addOnItemClickListener
import com.obvizo.torahboxmusic.application.utils.GenericAdapter
import com.obvizo.torahboxmusic.application.utils.ProgressBarDialog
import com.obvizo.torahboxmusic.application.utils.Resolving
import com.obvizo.torahboxmusic.features.mainactivity.BaseActivity
import com.obvizo.torahboxmusic.features.selectcategory.CategoryViewHolder
import com.obvizo.torahboxmusic.models.category.Category
import com.obvizo.torahboxmusic.models.category.HasCategory
import com.obvizo.torahboxmusic.models.music.Music
import com.obvizo.torahboxmusic.views.sheetMenu.SheetButton
import com.obvizo.torahboxmusic.views.sheetMenu.SheetMenu
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class MyPlaylistActivity : BaseActivity() {
    /**
     * Filled only from the intent extra in getIntentData; null means plain browsing, non-null
     * switches row taps to the add-music confirmation.
     */
    private var music: Music? = null
    val viewModel: MyPlaylistViewModel by Resolving(MyPlaylistViewModel::class.java)
    /**
     * Built on first use, which is the first isLoading update, so no dialog exists until the view
     * model reports a loading state.
     */
    private val progressBarDialog: ProgressBarDialog by lazy {
        ProgressBarDialog(this)
    }

    // When opened with a music, tapping a playlist adds that music to it
    private val isAddingToPlaylistMode: Boolean
        get() = music != null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_playlist)
        val toolbar = findViewById<Toolbar>(R.id.mainToolbar)
        this.setActionBar(toolbar, true, false)
        this.setup()
    }

    /**
     * The intent must be read before any tap can test isAddingToPlaylistMode. Observers may be
     * registered before the adapter exists because lifecycle-aware observers only receive values
     * once the activity is started, after onCreate has set the adapter.
     */
    private fun setup() {
        this.getIntentData()
        this.setObservers()
        this.setUI()
        this.getPlaylists()
        this.setRecyclerView()
        this.setListeners()
    }

    /**
     * Gson returns null for a null string, so opening without the extra leaves music null and the
     * screen in browse mode.
     */
    private fun getIntentData() {
        val playlistAsString: String? = intent.getStringExtra(IATPM)
        val type = object: TypeToken<Music>() {}.type
        this.music = Gson().fromJson(playlistAsString, type)
    }

    private fun setUI() {
        this.title = this.getString(R.string.myPlaylists)
    }

    private fun getPlaylists() {
        viewModel.getPlaylists()
    }

    private fun setRecyclerView() {
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        val linearLayout = LinearLayoutManager(recyclerView.context)
        recyclerView.layoutManager = linearLayout
        // The only adapter ever attached here; observeForPlaylists finds it again through the
        // RecyclerView and feeds it the playlists.
        recyclerView.adapter = object: GenericAdapter<Category>() {
            override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                val viewHolder = CategoryViewHolder(view,true, false)
                // The row's menu control routes to displayMenu with that row's item, giving the
                // edit and delete sheet.
                viewHolder.menuDidClickHandler = {
                    this@MyPlaylistActivity.displayMenu(it)
                }
                return viewHolder
            }

            override fun getLayoutId(position: Int, obj: Category): Int {
                return R.layout.li_category_adapter
            }
        }
        // Row taps branch on the mode: with a music, the user confirms adding it; without, the
        // playlist opens for a result so this screen can close when that one reports RESULT_OK.
        recyclerView.addOnItemClickListener { item: Category ->
            if (this@MyPlaylistActivity.isAddingToPlaylistMode) {
                this@MyPlaylistActivity.showAlertToAddMusicToThis(item)
            } else {
                MyPlaylistMusicActivity.open(this@MyPlaylistActivity, item, MY_PLAYLIST_REQUEST_CODE)
            }
        }
    }

    private fun setListeners() {
        val addButton = findViewById<ImageButton>(R.id.plusBtn)
        addButton.setOnClickListener {
            // Passing null makes the shared dialog start empty and send CREATE instead of UPDATE.
            this@MyPlaylistActivity.displayDialogToCreateOrEdit(null)
        }
    }

    private fun showAlertToAddMusicToThis(category: Category) {
        // Does nothing when music is null, so this only acts in add mode.
        this.music?.also { music ->
            val builder = AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert)
            builder.setTitle("Confirmer")
            builder.setMessage("Voulez-vous ajouter ${music.title} à la playlist ${category.title}?")
            builder.setPositiveButton(this.getString(R.string.yes)) { _, _ ->
                viewModel.addToPlaylist(music, category) { finish() }
            }
            builder.setNeutralButton(this.getString(R.string.no), null)
            val dialog = builder.create()
            // Dialog buttons only exist once the dialog is shown, so their colours are set in the
            // show listener rather than after create.
            dialog.setOnShowListener {
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(Color.WHITE)
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.WHITE)
            }
            dialog.show()
        }
    }

    /**
     * One dialog serves both create and edit: a non-null item pre-fills its title and turns OK
     * into UPDATE on that item; null leaves the field empty and sends CREATE with no item.
     */
    private fun displayDialogToCreateOrEdit(item: HasCategory?) {
        val builder = AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert)
        builder.setTitle(this.getString(R.string.plsylist))
        builder.setMessage(this.getString(R.string.enterPlaylistName))
        val frameLayout = FrameLayout(this)
        frameLayout.setPaddingRelative(16.toDp, 0.toDp, 16.toDp, 8.toDp)
        val editText = EditText(this)
        editText.hint = this.getString(R.string.enterNamePlaylist)
        editText.maxLines = 1
        editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        editText.setTextColor(Color.WHITE)
        if (item != null) {
            editText.setText(item.title)
        }
        frameLayout.addView(editText)
        builder.setView(frameLayout)
        builder.setPositiveButton(this.getString(R.string.ok)) { _, _ ->
            if (editText.text.toString().isNotEmpty()) {
                item?.also {
                    viewModel.executeActionOnPlaylist(
                        MyPlaylistViewModel.PlaylistAction.UPDATE,
                        editText.text.toString(),
                        it
                    )
                } ?: run {
                    viewModel.executeActionOnPlaylist(
                        MyPlaylistViewModel.PlaylistAction.CREATE,
                        editText.text.toString(),
                        null
                    )
                }
            }
        }
        builder.setNeutralButton(this.getString(R.string.cancel), null)
        val dialog = builder.create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(Color.WHITE)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.WHITE)
        }
        dialog.show()
    }

    /**
     * Called from each row's menu handler; edit reopens the name dialog pre-filled, and delete
     * goes straight to the view model with a null name.
     */
    fun displayMenu(item: HasCategory) {
        val menu = SheetMenu.create()
        val edit = this.getString(R.string.edit)
        menu.addButton(edit) {
            displayDialogToCreateOrEdit(item)
        }
        val delete = this.getString(R.string.delete)
        menu.addButton(delete, SheetButton.Style.DESTROY) {
            viewModel.executeActionOnPlaylist(MyPlaylistViewModel.PlaylistAction.DELETE, null, item)
        }
        menu.build(this)
    }

    private fun setObservers() {
        observeForPlaylists()
        observeLoadingState()
        observeError()
    }

    private fun observeForPlaylists() {
        // Null emissions are skipped. Otherwise the list replaces the adapter's items, but only if
        // the attached adapter is a GenericAdapter.
        viewModel.playlists.observe(this, Observer {
            it?.also { playlists ->
                val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
                recyclerView.adapter?.also { adapter ->
                    if (adapter is GenericAdapter<*>) {
                        (adapter as GenericAdapter<Category>).setItems(playlists)
                    }
                }
            }
        })
    }

    private fun observeLoadingState() {
        viewModel.isLoading.observe(this, Observer {
            // The progress dialog mirrors the flag: true shows it, false hides it.
            if (it) {
                progressBarDialog.showDialog()
            } else {
                progressBarDialog.hideDialog()
            }
        })
    }

    private fun observeError() {
        viewModel.errorMsg.observe(this, Observer {
            // A null message is ignored; any other message appears as a short Snackbar on the
            // window's root view.
            it?.also { errorMsg ->
                Snackbar.make(this.window.decorView.rootView, errorMsg, Snackbar.LENGTH_SHORT).show()
            }
        })
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results from the playlist screen opened in browse mode count; a RESULT_OK there
        // closes this screen as well.
        if (requestCode == MY_PLAYLIST_REQUEST_CODE && resultCode == RESULT_OK) {
            this.finish()
        }
    }

    companion object {
        private const val IATPM = "iatpm"
        private const val MY_PLAYLIST_REQUEST_CODE = 736

        /**
         * A negative request code starts the activity without asking for a result, so the caller
         * gets no onActivityResult for this launch.
         */
        fun open(context: Context, music: Music? = null) {
            val intent = Intent(context, MyPlaylistActivity::class.java)
            // With CLEAR_TOP and SINGLE_TOP, an existing instance in the task has the activities
            // above it cleared and is reused instead of a new one being stacked.
            intent.flags = (Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            music?.also { intent.putObject(IATPM, it) }
            (context as Activity).startActivityForResult(intent, -1, null)
        }
    }
}

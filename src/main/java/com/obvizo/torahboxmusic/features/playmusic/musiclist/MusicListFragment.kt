/*
 * Shows a list of Music rows in a RecyclerView and hands user taps to its owner through nullable
 * callback properties. onViewCreated builds the adapter once. After that, the host pushes data in
 * with setPlaylist and can add bottom padding. Row taps reach musicDidClickHandler as a position,
 * while favorite, author and menu taps go through each MusicViewHolder. When no menu callback is
 * set, the fragment opens its own bottom-sheet menu and passes readNextDidClickHandler on to it.
 */
package com.obvizo.torahboxmusic.features.playmusic.musiclist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvizo.torahboxmusic.R
import com.obvizo.torahboxmusic.application.extensions.toDp
import com.obvizo.torahboxmusic.application.utils.GenericAdapter
import com.obvizo.torahboxmusic.application.utils.addOnItemClickListener
import com.obvizo.torahboxmusic.features.playmusic.MusicViewHolder
import com.obvizo.torahboxmusic.features.playmusic.menubottomsheet.MusicMenuBottomSheetFragment
import com.obvizo.torahboxmusic.features.playmusic.menubottomsheet.create
import com.obvizo.torahboxmusic.models.music.Music
import com.obvizo.torahboxmusic.models.playlist.Playlist

class MusicListFragment : Fragment() {

    /**
     * Receives the adapter position of the tapped row, not the Music itself.
     */
    var musicDidClickHandler: ((position: Int) -> Unit)? = null
    var favoriteDidClickHandler: ((music: Music) -> Unit)? = null
    var menuDidClickHandler: ((music: Music) -> Unit)? = null
    var authorDidClickHandler: ((path: String) -> Unit)? = null
    var readNextDidClickHandler: ((music: Music) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_music_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setup()
    }


    /***********************
     **  Setup Methods    **
     **********************/
    private fun setup() {

        setRecyclerView()
    }


    /***********************
     **  Setup RecyclerView    **
     **********************/
    private fun setRecyclerView() {

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.adapter = object : GenericAdapter<Music>() {

            override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {

                // The favorite and author callbacks are copied into the holder when it is created,
                // so setting them on the fragment later only affects holders built afterwards. The
                // menu lambda instead reads menuDidClickHandler at tap time.
                val viewHolder = MusicViewHolder(view, recyclerView.context)
                // When menuDidClickHandler is set, invoke returns Unit and the elvis branch is
                // skipped, so only a null handler falls back to the built-in bottom sheet.
                viewHolder.menuBtnDidClickHandler = { music ->

                    menuDidClickHandler?.invoke(music) ?: openBottomSheetMenuFor(music)
                }
                viewHolder.favoriteDidClickHandler = favoriteDidClickHandler
                viewHolder.authorDidClickHandler = authorDidClickHandler

                return viewHolder
            }

            // Every row uses the same layout, whatever its position or music.
            override fun getLayoutId(position: Int, obj: Music): Int {

                return R.layout.li_music_adapter
            }
        }
        // A tap on a whole row reports only the position, and the handler's owner looks up the
        // Music.
        recyclerView.addOnItemClickListener { position, _ ->

            musicDidClickHandler?.invoke(position)
        }
    }

    internal fun openBottomSheetMenuFor(music: Music) {

        // The read-next callback is copied when the sheet opens, so a later change on the fragment
        // does not reach a sheet that is already shown.
        val bottomSheet = MusicMenuBottomSheetFragment.create(music).apply {

            readNextDidClickHandler = this@MusicListFragment.readNextDidClickHandler
        }
        // showNow adds the sheet synchronously. The cast requires the fragment's context to be a
        // FragmentActivity and throws ClassCastException otherwise.
        bottomSheet.showNow((context as FragmentActivity).supportFragmentManager, "")
    }

    fun setPlaylist(playlist: Playlist) {

        // requireView throws if there is no fragment view yet or any more. If the adapter is not a
        // GenericAdapter, the safe cast yields null and the call does nothing.
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        val genericAdapter = (recyclerView.adapter as? GenericAdapter<Music>)
        genericAdapter?.setItems(playlist.musics)
    }

    // Adds 56dp of bottom padding to the list
    fun addBottomPaddingToAdjustFloatingActionButton() {

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.overScrollMode = View.OVER_SCROLL_NEVER
        // Existing start, top and end padding is kept, and only the bottom value is replaced.
        recyclerView.setPaddingRelative(
            recyclerView.paddingStart,
            recyclerView.paddingTop,
            recyclerView.paddingEnd,
            56.toDp
        )
    }
}

/*
 * Shows a bottom sheet of actions for one music. The music arrives in the arguments under IMUSIC
 * and is parsed with Gson in onCreateView, before the layout is inflated. onViewCreated then fills
 * in the title, author and cover, and enables the buttons using the view model's checks against
 * the running music and playlist. The queue button adds the music to the running playlist or
 * removes it, and read-next passes the music to readNextDidClickHandler. The other buttons open
 * the playlist screen or share a message, and both the queue and read-next actions dismiss the
 * sheet.
 */
package com.obvizo.torahboxmusic.features.playmusic.menubottomsheet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.obvizo.torahboxmusic.R
import com.obvizo.torahboxmusic.application.constants.Drawables
import com.obvizo.torahboxmusic.application.extensions.loadCoverFrom
import com.obvizo.torahboxmusic.application.extensions.shareText
import com.obvizo.torahboxmusic.application.utils.Resolving
import com.obvizo.torahboxmusic.features.myplaylist.MyPlaylistActivity
import com.obvizo.torahboxmusic.models.music.Music
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.android.synthetic.main.fragment_music_menu_bottom_sheet.view.*

class MusicMenuBottomSheetFragment : BottomSheetDialogFragment() {

    // This stays null until getPassedObject runs. While it is null, setUI and setListeners do
    // nothing, so the sheet shows no data and its buttons have no actions.
    var music: Music? = null
    private val viewModel : MusicMenuBottomSheetViewModel by Resolving(MusicMenuBottomSheetViewModel::class.java)

    // The caller sets this before showing the sheet. If it is left null, read-next only dismisses
    // the sheet.
    var readNextDidClickHandler : ((Music) -> Unit)? = null

    companion object {
        const val IMUSIC = "Imusic"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The music is parsed before inflation so that it is already set when onViewCreated runs
        // setup.
        getPassedObject()
        return inflater.inflate(R.layout.fragment_music_menu_bottom_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setup()
    }

    private fun getPassedObject() {
        music = arguments?.let { arguments ->
            val type = object : TypeToken<Music>() {}.type
            Gson().fromJson<Music>(arguments.getString(IMUSIC), type)
        }
    }

    private fun setup() {
        setUI()
        setListeners()
    }

    private fun setUI() {
        this.music?.let { music ->
            requireView().readNextBtn.setState(!viewModel.isMusicRunning(music) && !viewModel.isNext(music))
            requireView().addOrRemoveFromQueueBtn.setState(!viewModel.isMusicRunning(music))
            // The label and the icon set below both depend on playlist membership, so they switch
            // between remove and add together.
            requireView().addOrRemoveFromQueueBtn.text = if (viewModel.isMusicInSelectedPlaylist(music)) getString(R.string.removeFromWaitingList)
                else requireContext().getString(R.string.addToWaitingList)

            requireView().addOrRemoveFromQueueBtn.setCompoundDrawablesWithIntrinsicBounds(if (viewModel.isMusicInSelectedPlaylist(music)) Drawables.removeFromAwaitingListLittle else Drawables.addToAwaitingListLittle,
                null,
                null,
                null)
            requireView().titleTxt.text = music.title
            requireView().authorTxt.text = music.author
            requireContext().loadCoverFrom(music.imageURL, requireView().coverImg)

            setStates()
        }
    }

    private fun setStates() {
    }

    private fun setListeners() {
        this.music?.let { music ->
            requireView().addOrRemoveFromQueueBtn.setOnClickListener { addOrRemove(music) }
            requireView().readNextBtn.setOnClickListener { readNext(music) }
            requireView().addToPlaylistBtn.setOnClickListener {
                MyPlaylistActivity.open(requireContext(), music)
            }
            requireView().shareBtn.setOnClickListener {

                // This shares the music this sheet was opened for.
                val sharingMsg = String.format(getString(R.string.sharingMsg), music.title, music.author, "https://www.share.example/music/watch?v=${music.id}")
                requireContext().shareText(sharingMsg)
            }
        }
    }

    private fun addOrRemove(music: Music) {
        viewModel.addOrRemoveMusicFromCurrentQueue(music)
        dismiss()
    }

    private fun readNext(music: Music) {
        readNextDidClickHandler?.invoke(music)
        dismiss()
    }
}

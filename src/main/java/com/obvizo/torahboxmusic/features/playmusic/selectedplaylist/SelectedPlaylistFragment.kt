/*
 * Drives the selected-playlist screen: it shows the running music's title, author, cover and
 * favorite state, and feeds the selected playlist to a child MusicListFragment. setup runs once
 * the view exists; it fetches the playlist, registers observers, attaches click listeners and
 * wires the child fragment's callbacks. Data arrives through the selectedPlaylist and runningMusic
 * LiveData on viewModel.globalController and through ObserverCenter notifications. User actions go
 * back to the view model or open other activities. Four observers are registered with
 * observeForever and must be removed in onDestroyView; the rest are bound to viewLifecycleOwner
 * and end with the view.
 */
package com.obvizo.torahboxmusic.features.playmusic.selectedplaylist

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.obvizo.torahboxmusic.R
import com.obvizo.torahboxmusic.application.constants.Constants
import com.obvizo.torahboxmusic.application.constants.Drawables
import com.obvizo.torahboxmusic.application.constants.ObserverCenter
import com.obvizo.torahboxmusic.application.constants.TBColor
import com.obvizo.torahboxmusic.application.extensions.leftDrawable
import com.obvizo.torahboxmusic.application.extensions.loadCoverFrom
import com.obvizo.torahboxmusic.application.extensions.openURL
import com.obvizo.torahboxmusic.application.extensions.setGone
import com.obvizo.torahboxmusic.application.extensions.setHidden
import com.obvizo.torahboxmusic.application.extensions.shareText
import com.obvizo.torahboxmusic.application.utils.ProgressBarDialog
import com.obvizo.torahboxmusic.application.utils.Resolving
import com.obvizo.torahboxmusic.features.contact.ContactActivity
import com.obvizo.torahboxmusic.features.playmusic.musiclist.MusicListFragment
import com.obvizo.torahboxmusic.features.registration.RegistrationActivity
import com.obvizo.torahboxmusic.features.selectcategory.SelectCategoryActivity
import com.obvizo.torahboxmusic.models.CategoryType
import com.obvizo.torahboxmusic.models.category.HasCategory
import com.obvizo.torahboxmusic.models.music.Music
import com.obvizo.torahboxmusic.models.playlist.Playlist
import com.google.android.material.snackbar.Snackbar
import kotlinx.android.synthetic.main.fragment_selected_playlist.*
import java.util.Locale

class SelectedPlaylistFragment : Fragment() {

    /**
     * Its globalController supplies the shared selectedPlaylist and runningMusic LiveData, the
     * selected category type and the login state used throughout this fragment.
     */
    private val viewModel: SelectedPlaylistViewModel by Resolving(SelectedPlaylistViewModel::class.java)
    /**
     * Lazy, so requireContext is only called on first use, while the fragment is attached;
     * requireContext throws when it is not.
     */
    private val progressBarDialog by lazy { ProgressBarDialog(requireContext())}

    /**
     * Kept as fields so the exact instances registered with observeForever can be passed to
     * removeObserver in onDestroyView.
     */
    private val selectedPlaylistObserver = Observer<Playlist?> {
        selectedPlaylistObserver(it)
    }

    private val runningMusicObserver = Observer<Music?> {
        runningMusicObserver(it)
    }

    private val moveMusicToBeTheNextOneObserver = Observer<Music> { viewModel.moveMusicToBeTheNextOne(it) }

    private val itemToAddOrRemoveFromFavoriteObserver = Observer<HasCategory> { viewModel.addOrRemoveFromFavorite(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_selected_playlist, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setup must run here, after the view exists, because the synthetic view properties
        // resolve against the fragment's view.
        setup()
    }

    override fun onResume() {
        super.onResume()
        // The play icon on readAllBtn is set again on every resume.
        readAllBtn.leftDrawable(Drawables.playLittle)
    }

    /**
     * The observeForever registrations made when the view was created end with it here, so none
     * touches a view that is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        viewModel.globalController.runningMusic.removeObserver(runningMusicObserver)
        viewModel.globalController.selectedPlaylist.removeObserver(selectedPlaylistObserver)
        ObserverCenter.moveMusicToBeTheNextOne.removeObserver(moveMusicToBeTheNextOneObserver)
        ObserverCenter.itemMustBeAddOrRemoveFromFavorite.removeObserver(itemToAddOrRemoveFromFavoriteObserver)
    }

    //region private methods
    private fun setup() {
        // setUI reads the view model's load state before any fetch, and the playlist request is
        // issued before the observers are registered.
        setUI()
        getDiscoverPlaylist() //fetch
        setObservers()
        setListeners()
        setMusicListFragment()
    }

    private fun setUI() {
        toggleMoreBtn()
    }

    private fun toggleMoreBtn() {
        // The button is removed from layout when the view model reports that no more music remains
        // to load.
        displayMoreBtn.setGone(viewModel.isNoMoreMusicToLoad())
    }

    private fun getDiscoverPlaylist() {
        viewModel.getPlaylist()
    }

    private fun setListeners() {
        displayMoreBtn.setOnClickListener { viewModel.loadingMoreMusicIfNecessary() }
        readAllBtn.setOnClickListener { readCurrentSelectedPlaylist() }
        playlistBtn.setOnClickListener { SelectCategoryActivity.open(requireContext(), CategoryType.PLAYLISTS) }
        stylesBtn.setOnClickListener { SelectCategoryActivity.open(requireContext(), CategoryType.STYLES) }
        artisteBtn.setOnClickListener { SelectCategoryActivity.open(requireContext(), CategoryType.AUTHORS) }
        shareBtn.setOnClickListener {
            // Sharing does nothing when no music is running; sharingMsg is formatted with title,
            // author and a link built from the music id, in that order.
            viewModel.globalController.runningMusic.value?.let { music ->
                val message = getString(R.string.sharingMsg).format(music.title, music.author, "https://music.example/music/watch?v=${music.id}")
                requireContext().shareText(message)
            }
        }
        backContainerBtn.setOnClickListener { requireContext().openURL(Constants.Networking.torahBoxHomeURL) }
        contactUSBtn.setOnClickListener { ContactActivity.open(requireContext()) }
        titleFavorite.setOnClickListener { viewModel.addOrRemoveAuthorOrPlaylistOfSelected() }
        // Nothing happens unless a music is running and it has a non-null authorID.
        authorTxt.setOnClickListener { viewModel.globalController.runningMusic.value?.let { music ->
            music.authorID?.let { authorID ->
                viewModel.getPlaylistFor(CategoryType.AUTHORS, authorID)
            }
        } }

        // Toggling a favorite needs a logged-in user; otherwise the registration screen opens
        // instead.
        favoriteBtn.setOnClickListener {
            if (viewModel.globalController.isUserLogged()) {
                viewModel.globalController.runningMusic.value?.let { music -> viewModel.addOrRemoveFromFavorite(music) }
            } else {
                RegistrationActivity.open(requireContext())
            }
        }
    }

    private fun setMusicListFragment() {
        // The safe cast yields null if the child is missing or of another type, and then none of
        // the handlers are set.
        val musicListFragment = childFragmentManager.findFragmentById(R.id.musicListFragment) as? MusicListFragment
        musicListFragment?.musicDidClickHandler = { viewModel.readNowMusicAt(it) }
        musicListFragment?.readNextDidClickHandler = { viewModel.moveMusicToBeTheNextOne(it) }
        // The favorite toggle is posted through ObserverCenter rather than sent to the view model
        // directly; itemToAddOrRemoveFromFavoriteObserver, registered on the same notification,
        // passes it on to addOrRemoveFromFavorite.
        musicListFragment?.favoriteDidClickHandler = {
            if (viewModel.globalController.isUserLogged()) {
                ObserverCenter.itemMustBeAddOrRemoveFromFavorite.postNotification(it)
            } else {
                RegistrationActivity.open(requireContext())
            }
        }
        musicListFragment?.authorDidClickHandler = { viewModel.getPlaylistFor(CategoryType.AUTHORS, it) }
    }

    private fun readCurrentSelectedPlaylist() {
        viewModel.readAll()
    }

    /**
     * These category checks decide how selectedPlaylistObserver formats the title and whether it
     * starts playback.
     */
    private fun isMusicSelected() = viewModel.globalController.selectedCategoryType == CategoryType.MUSIC

    private fun isRandomSelected() = viewModel.globalController.selectedCategoryType == CategoryType.RANDOM

    private fun isPlaylistSelected() = viewModel.globalController.selectedCategoryType == CategoryType.PLAYLISTS
    //endregion

    //region observers
    private fun setObservers() {
        // The selectedPlaylist, runningMusic, moveMusicToBeTheNextOne and
        // itemMustBeAddOrRemoveFromFavorite registrations use observeForever; the other six are
        // bound to viewLifecycleOwner.
        observerSelectedPlaylist()
        observeSelectedMusic()
        observeLoadingNetwork()
        observeForMusicToBeMovedToNextOne()
        observeForItemToAddToFavorite()
        observeForSearchMusic()
        observeForResetSelectPlaylist()
        observeForGettingPlaylistByAuthorID()
        observeForFavoriteStatusChange()
        observerErrorMsg()
    }

    private fun observerSelectedPlaylist() {
        viewModel.globalController.selectedPlaylist.observeForever(selectedPlaylistObserver)
    }

    private fun observeLoadingNetwork() {
        // The progress dialog follows each loading value, shown while true and hidden while false.
        viewModel.isLoadingNetwork.observe(viewLifecycleOwner, Observer { isLoading ->
            if (isLoading) progressBarDialog.showDialog()
            else progressBarDialog.hideDialog()
        })
    }

    private fun observeForMusicToBeMovedToNextOne() {
        ObserverCenter.moveMusicToBeTheNextOne.observeForever(moveMusicToBeTheNextOneObserver)
    }

    private fun observeForItemToAddToFavorite() {
        ObserverCenter.itemMustBeAddOrRemoveFromFavorite.observeForever(itemToAddOrRemoveFromFavoriteObserver)
    }

    private fun observeForSearchMusic() {
        // Tied to the view's lifecycle, like the other observers set up with it. The query is
        // lowercased with the device locale before searching.
        ObserverCenter.performSearchMusicWithText.observe(viewLifecycleOwner) { text -> text?.let { it ->
            val query = it.lowercase(Locale.getDefault())
            viewModel.searchPlaylistFor(query)
        } }
    }

    private fun observeForResetSelectPlaylist() {
        ObserverCenter.toolbarLogoDidClick.observe(viewLifecycleOwner) { viewModel.resetSelectedPage() }
    }

    private fun observeForGettingPlaylistByAuthorID() {
        // The pair carries the category type first and the id second.
        ObserverCenter.getPlaylistForType.observe(viewLifecycleOwner) { viewModel.getPlaylistFor(it.first, it.second) }
    }

    private fun observeForFavoriteStatusChange() {
        // Only the favorite icons are refreshed, and only while a music is running.
        ObserverCenter.favoriteStatusDidChange.observe(viewLifecycleOwner) {
            viewModel.globalController.runningMusic.value?.let { music -> updateFavoriteBtn(music) }
        }
    }

    private fun observerErrorMsg() { viewModel.errorMsg.observe(viewLifecycleOwner, Observer { message -> message?.let {
        // The snackbar is attached to the activity's root view; if the fragment has no activity,
        // nothing is shown.
        activity?.window?.decorView?.rootView?.let { rootView -> Snackbar.make(rootView, it, Snackbar.LENGTH_SHORT) }?.show()
    } }) }
    //endregion

    private fun setMusicListWith(playlist: Playlist) {
        // This is the same child lookup as setMusicListFragment; if the child is absent, the
        // playlist is dropped silently.
        val musicListFragment = childFragmentManager.findFragmentById(R.id.musicListFragment) as? MusicListFragment
        musicListFragment?.setPlaylist(playlist)
    }

    private fun observeSelectedMusic() {
        viewModel.globalController.runningMusic.observeForever(runningMusicObserver)
    }

    private fun updateUI(music: Music) {
        titleTxt.text = music.title
        authorTxt.text = music.author
        // The large cover URL is loaded into coverImg.
        requireContext().loadCoverFrom(music.imageLargeURL, coverImg)

        updateFavoriteBtn(music)
        // The favorite and share buttons become visible once some music has been shown.
        favoriteBtn.setHidden(false)
        shareBtn.setHidden(false)
    }

    private fun updateFavoriteBtn(music: Music) {
        // A favorite shows the filled icon tinted with the accent color; otherwise the outline
        // icon is tinted white.
        favoriteBtn.setImageDrawable(if (music.isFavorite) Drawables.favoriteFillLittle else Drawables.favoriteLittle)
        favoriteBtn.setColorFilter(if (music.isFavorite) TBColor.accent else Color.WHITE)

        // With no selected playlist, titleFavorite keeps whatever icon it had.
        val playlist = viewModel.globalController.selectedPlaylist.value ?: return
        titleFavorite.setImageDrawable(if (viewModel.isAuthorOrPlaylist(playlist)) Drawables.favoriteFilled else Drawables.favoriteOutlined)
    }

    private fun runningMusicObserver(music: Music?) {
        music?.let {
            // The current music is passed so the view model can decide whether to load more before
            // the screen updates; a null music is ignored.
            viewModel.loadingMoreMusicIfNecessary(it)
            updateUI(it)
        }
    }

    private fun selectedPlaylistObserver(playlist: Playlist?) {
        playlist?.let {
            // Random and single-music selections show the bare title; other selections append
            // nbOfTitles formatted with total, so a playlist with total 12 shows its title, a
            // space, then that string filled with 12.
            playlistTitleTxt.text = if (isRandomSelected() || isMusicSelected()) it.title
            else "${it.title} ${getString(R.string.nbOfTitles).format(it.total)}"

            readAllBtn.setHidden(false)
            // The playlist favorite toggle is only kept in the layout when the view model reports
            // an author or playlist selection type.
            titleFavorite.setGone(!viewModel.isAuthorOrPlaylistSelectedType())
            titleFavorite.setImageDrawable(if (viewModel.isAuthorOrPlaylist(it)) Drawables.favoriteFilled else Drawables.favoriteOutlined)
            toggleMoreBtn()
            setMusicListWith(it)
            // When the playlists category is active, every emission of a selected playlist starts
            // playback of the whole playlist through readAll.
            if (isPlaylistSelected()) readCurrentSelectedPlaylist()
        }
    }
}

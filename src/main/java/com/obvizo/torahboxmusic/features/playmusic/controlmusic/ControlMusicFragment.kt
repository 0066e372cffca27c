/*
 * Drives a music control panel: it shows the running track's title, author and favorite state, the
 * play/pause and loop icons, a loading spinner and a time seek bar, and passes taps and seeks to
 * ControlMusicViewModel. State arrives through LiveData from viewModel.globalController,
 * viewModel.remainingTime and ObserverCenter events. The observers tied to viewLifecycleOwner stop
 * with the view. Those registered through observeForever in setup stay active until onDestroy
 * removes them. Each non-null running music is stored in currentMusic, logged, counted and passed
 * to viewModel.playMusic, and a user who should be logged in is paused and sent to registration
 * once a track passes 20 seconds.
 */
package com.obvizo.torahboxmusic.features.playmusic.controlmusic

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.obvizo.torahboxmusic.R
import com.obvizo.torahboxmusic.application.constants.Drawables
import com.obvizo.torahboxmusic.application.constants.ObserverCenter
import com.obvizo.torahboxmusic.application.extensions.displayControlNotification
import com.obvizo.torahboxmusic.application.extensions.setGone
import com.obvizo.torahboxmusic.application.extensions.toFormattedTime
import com.obvizo.torahboxmusic.application.utils.Resolving
import com.obvizo.torahboxmusic.features.playmusic.runningplaylist.RunningPlaylistActivity
import com.obvizo.torahboxmusic.features.registration.RegistrationActivity
import com.obvizo.torahboxmusic.models.CategoryType
import com.obvizo.torahboxmusic.models.music.Music
import com.obvizo.torahboxmusic.views.textview.PrimaryTextView
import java.util.concurrent.TimeUnit

class ControlMusicFragment : Fragment() {

    private val viewModel by Resolving(ControlMusicViewModel::class.java)

    /**
     * The last non-null music delivered by runningMusic. The favorite icon, the author tap and the
     * favorite tap all read it, so those taps do nothing until a first music has arrived.
     */
    private var currentMusic: Music? = null

    /**
     * True from onStartTrackingTouch to onStopTrackingTouch, and while it is true
     * updateRemainingUI skips incoming time values so they do not move the bar under the user's
     * finger.
     */
    var isRemainingBarSliding = false

    /**
     * Observers that onDestroy must remove are kept as fields, because removeObserver needs the
     * same instance that was registered.
     */
    private val isPlayingMusicObserver = Observer<Boolean> { isPlaying ->
        playingMusicObserver(isPlaying)
    }

    private val runningMusicObserver = Observer<Music?> { music ->
        runningMusicObserver(music)
    }

    private val remainingTimeForRegistrationCheckObserver = Observer<Triple<String, Long, Long>> { remaining ->
        remainingTimeForRegistrationObserver(remaining)
    }

    /**
     * ObserverCenter's toggle, next and previous events call the same view model methods as the
     * on-screen buttons.
     */
    private val toggleMusicObserver = Observer<Unit> { viewModel.togglePlayingMusic() }

    private val playNextMusicObserver = Observer<Unit> { viewModel.playNext() }

    private val playPreviousMusicObserver = Observer<Unit> { viewModel.playPrevious() }

    //region Override
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.fragment_control_music, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setup()
    }

    /**
     * The observers registered with observeForever are removed here, not when the view goes
     * away, so they keep firing after onDestroyView.
     */
    override fun onDestroy() {
        super.onDestroy()

        viewModel.globalController.isPlayingMusic.removeObserver(isPlayingMusicObserver)
        viewModel.globalController.runningMusic.removeObserver(runningMusicObserver)
        viewModel.remainingTime.removeObserver(remainingTimeForRegistrationCheckObserver)
        ObserverCenter.toggleMusic.removeObserver(toggleMusicObserver)
        ObserverCenter.playNextMusic.removeObserver(playNextMusicObserver)
        ObserverCenter.playPreviousMusic.removeObserver(playPreviousMusicObserver)
    }
    //endregion

    //region Setup
    private fun setup() {
        // The observers are registered before the listeners. observeForever delivers the current
        // value at once, so runningMusicObserver can already start playback during setup.
        setObservers()
        setListeners()
    }

    private fun setObservers() {
        observeSelectedMusic()
        observePlayingState()
        observeRemainingTime()
        observeLoopingState()
        observeLoadingState()
        observeFoFavoriteStateUpdate()
        observeForToggleMusic()
        observeForPlayNextMusic()
        observeForPlayPreviousMusic()
        observeForRegistration()
    }
    //endregion

    private fun runningMusicObserver(music: Music?) {
        // A null value is ignored, and the previous title, author and icons stay on screen.
        music?.let { m ->
            ObserverCenter.sendMusicLog.postNotification(m)
            // The counter grows on every non-null value delivered to this observer, including the
            // current value delivered when it is registered.
            viewModel.addPlayingToCounter()

            currentMusic = m

            // The view may be gone while this observer still runs; then only the labels are skipped.
            view?.findViewById<PrimaryTextView>(R.id.musicTitleTxt)?.text = m.title
            view?.findViewById<PrimaryTextView>(R.id.authorNameTxt)?.text = m.author

            updateFavoriteBtn()
            playMusic(m)
        }
    }

    private fun updateFavoriteBtn() {

        // Plain let rather than ?.let, so the block also runs when no music is set and then shows
        // the outlined icon.
        currentMusic.let {
            val drawable = if (it?.isFavorite == true) {
                Drawables.favoriteFilled
            } else {
                Drawables.favoriteOutlined
            }

            view?.findViewById<ImageView>(R.id.favoriteBtn)?.setImageDrawable(drawable)
        }

    }

    private fun playMusic(music: Music) {
        viewModel.playMusic(music)
    }

    private fun playingMusicObserver(isPlaying: Boolean) {
        // The icon and the notification change only while a music is running. The notification is
        // shown whenever isLoadingMusic holds any value, true or false, because let checks only
        // for null.
        viewModel.globalController.runningMusic.value?.let { currentMusic ->
            view?.findViewById<ImageView>(R.id.togglePlayingBtn)?.setImageDrawable(
                if (isPlaying) {
                    Drawables.pause
                } else {
                    Drawables.play
                }
            )

            viewModel.globalController.isLoadingMusic.value?.let {
                requireContext().displayControlNotification(currentMusic, isPlaying)
            }
        }
    }

    //region Observers
    private fun observeSelectedMusic() {
        viewModel.globalController.runningMusic.observeForever(runningMusicObserver)
    }

    private fun observePlayingState() {
        viewModel.globalController.isPlayingMusic.observeForever(isPlayingMusicObserver)
    }

    private fun observeRemainingTime() {
        // This observer is bound to the view lifecycle and only drives the seek bar. The
        // registration check runs on the same LiveData through observeForever.
        viewModel.remainingTime.observe(viewLifecycleOwner, Observer { remaining ->
            setRemainBarMaxTimeIfNecessary(remaining)
            updateRemainingUI(remaining)
        })
    }

    private fun observeForRegistration() {
        viewModel.remainingTime.observeForever(remainingTimeForRegistrationCheckObserver)
    }

    private fun remainingTimeForRegistrationObserver(remaining: Triple<String, Long, Long>) {
        // Example: a second value of 21000 ms becomes 21 s, which is over 20 and triggers the
        // check, while 20999 ms truncates to 20 s and does not.
        if (viewModel.isUserShouldBeLogged() && TimeUnit.MILLISECONDS.toSeconds(remaining.second) > 20) {
            stopMusicAndDisplayLoginScreenIfNecessary()
        }
    }

    private fun observeLoopingState() {
        viewModel.isLooping().observe(viewLifecycleOwner, Observer {
            // Looping shows the button fully opaque; otherwise it is dimmed to 0.3.
            requireView().findViewById<ImageView>(R.id.loopBtn).alpha = if (it) {
                1f
            } else {
                0.3f
            }
        })
    }

    private fun observeLoadingState() {
        viewModel.globalController.isLoadingMusic.observe(viewLifecycleOwner, Observer {
            // The spinner is hidden when isLoadingMusic is false.
            requireView().findViewById<ProgressBar>(R.id.progressBar).setGone(!it)
        })
    }

    private fun observeFoFavoriteStateUpdate() {
        // Refreshes the favorite icon from currentMusic's isFavorite after another screen changes
        // a favorite.
        ObserverCenter.favoriteStatusDidChange.observe(viewLifecycleOwner) {
            updateFavoriteBtn()
        }
    }

    private fun observeForToggleMusic() {
        ObserverCenter.toggleMusic.observeForever(toggleMusicObserver)
    }

    private fun observeForPlayNextMusic() {
        ObserverCenter.playNextMusic.observeForever(playNextMusicObserver)
    }

    private fun observeForPlayPreviousMusic() {
        ObserverCenter.playPreviousMusic.observeForever(playPreviousMusicObserver)
    }
    //endregion

    //region RemainingTimeUtils
    private fun setRemainBarMaxTimeIfNecessary(total: Triple<String, Long, Long>) {
        // The third value becomes the seek bar's maximum, and it is written only when it differs
        // from the current max.
        if (requireView().findViewById<SeekBar>(R.id.remainingTimeBar).max != total.third.toInt()) {
            requireView().findViewById<SeekBar>(R.id.remainingTimeBar).max = total.third.toInt()
        }
    }

    private fun updateRemainingUI(remaining: Triple<String, Long, Long>) {
        // While the user is dragging, both the bar and the label are left to the seek listener.
        if (isRemainingBarSliding) return

        requireView().findViewById<SeekBar>(R.id.remainingTimeBar).apply {
            // Setting progress here also fires onProgressChanged, whose formatted label is then
            // replaced by remaining.first on the next line.
            progress = remaining.second.toInt()
        }

        requireView().findViewById<PrimaryTextView>(R.id.remainingTimeTxt).apply {
            text = remaining.first
        }
    }
    //endregion

    private fun setListeners() {
        requireView().findViewById<ImageView>(R.id.togglePlayingBtn).setOnClickListener {
            viewModel.togglePlayingMusic()
        }

        requireView().findViewById<ImageView>(R.id.nextBtn).setOnClickListener {
            viewModel.playNext()
        }

        requireView().findViewById<ImageView>(R.id.previousBtn).setOnClickListener {
            viewModel.playPrevious()
        }

        requireView().findViewById<ImageView>(R.id.loopBtn).setOnClickListener {
            // Flips the current loop value, so isLooping() must already hold a value when the
            // button is tapped.
            viewModel.isLooping(!viewModel.isLooping().value!!)
        }

        requireView().findViewById<ImageView>(R.id.playlistBtn).setOnClickListener {
            RunningPlaylistActivity.open(requireContext())
        }

        requireView().findViewById<PrimaryTextView>(R.id.authorNameTxt).setOnClickListener {
            // Asks for the author's playlist with CategoryType.AUTHORS, and nothing is sent when
            // there is no music or it has no authorID.
            currentMusic?.let {
                it.authorID?.let { authorID ->
                    ObserverCenter.getPlaylistForType.postNotification(Pair(CategoryType.AUTHORS, authorID))
                }
            }
        }

        requireView().findViewById<ImageView>(R.id.favoriteBtn).setOnClickListener {
            currentMusic?.let { music ->
                if (viewModel.globalController.isUserLogged()) {
                    ObserverCenter.itemMustBeAddOrRemoveFromFavorite.postNotification(music)
                } else {
                    RegistrationActivity.open(requireContext())
                }
            }
        }

        requireView().findViewById<SeekBar>(R.id.remainingTimeBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // fromUser is not checked, so the label is rebuilt for drags and for programmatic
            // progress changes alike, using the progress against
            // viewModel.currentTotalDurationTime.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                requireView().findViewById<PrimaryTextView>(R.id.remainingTimeTxt).apply {
                    text = String.format(getString(R.string.remainingFormattedTime), progress.toLong().toFormattedTime(), viewModel.currentTotalDurationTime.toFormattedTime())
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) { isRemainingBarSliding = true }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                isRemainingBarSliding = false
                // The player seeks only once, when the finger lifts, to the final progress value.
                viewModel.seekMusicTo(seekBar.progress.toLong())
            }

        })

    }

    private fun stopMusicAndDisplayLoginScreenIfNecessary() {
        // togglePlayingMusic flips the state, so it is called only when music is playing, and
        // registration opens in either case.
        if (viewModel.globalController.isPlayingMusic.value == true) {
            viewModel.togglePlayingMusic()
        }

        RegistrationActivity.open(requireContext())
    }
}

/*
 * Stand-in for the device's audio output when the app runs under Robolectric (its host here):
 * Robolectric's AudioTrack counts all it is given as played at once, so a track ends as soon as it
 * is loaded. A device plays at the track's rate: here the play head moves with the fake clock while
 * playing, never past what was written. A Robolectric shadow that robolectric.properties applies to every run.
 */
package stubhost

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class DeviceAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var frames = 0L
    private var at = 0L

    @Implementation
    public override fun play() {
        super.play()
        at = SystemClock.uptimeMillis()
    }

    @Implementation
    public override fun getPlaybackHeadPosition(): Int {
        val now = SystemClock.uptimeMillis()
        if (track.playState == AudioTrack.PLAYSTATE_PLAYING) frames += (now - at) * track.sampleRate / 1000
        at = now
        frames = minOf(frames, super.getPlaybackHeadPosition().toLong())
        return frames.toInt()
    }
}

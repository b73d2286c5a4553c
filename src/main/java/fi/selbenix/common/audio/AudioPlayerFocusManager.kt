/*
 * Requests media audio focus for speech playback and turns focus changes and, below Android 12,
 * phone call states into callbacks on one Listener. Callbacks arrive only after requestAudioFocus,
 * since both system listeners are attached there. abandonAudioFocus undoes the request, using the
 * AudioFocusRequest saved by the last requestAudioFocus call.
 */
package fi.selbenix.common.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager

class AudioPlayerFocusManager(context: Context, private val listener: Listener) {

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

    /**
     * Set on every requestAudioFocus call, even when focus is denied; abandonAudioFocus does
     * nothing while it is null.
     */
    private var audioFocusRequest: AudioFocusRequest? = null

    private val audioFocusChangeListener =
        AudioManager.OnAudioFocusChangeListener { focusChange ->
            when (focusChange) {
                // Passes true so a focus regain can be told apart from a call going idle, which
                // passes false.
                AudioManager.AUDIOFOCUS_GAIN -> listener.onDidGainFocus(true)

                AudioManager.AUDIOFOCUS_LOSS -> listener.onDidLoseFocus(LossReason.FOCUS)

                // Ducking counts as a transient loss because the request sets willPauseWhenDucked,
                // so the system leaves the volume to the app.
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ->
                    listener.onDidLoseFocus(LossReason.FOCUS_TRANSIENT)
            }
        }

    @Suppress("DEPRECATION")
    private val phoneStateListener =
        object : PhoneStateListener() {
            @Deprecated("Deprecated in Java")
            override fun onCallStateChanged(state: Int, phoneNumber: String?) {
                when (state) {
                    // Any move to idle reaches onDidGainFocus(false), not only the end of a
                    // ringing or off-hook call.
                    TelephonyManager.CALL_STATE_IDLE -> listener.onDidGainFocus(false)

                    TelephonyManager.CALL_STATE_RINGING -> listener.onDidLoseFocus(LossReason.PHONE_RING)

                    TelephonyManager.CALL_STATE_OFFHOOK -> listener.onDidLoseFocus(LossReason.PHONE_OFFHOOK)
                }
            }
        }

    /**
     * onDidGetFocus fires once per granted requestAudioFocus call, while onDidGainFocus reports
     * later regains.
     */
    interface Listener {
        fun onDidGainFocus(focusGranted: Boolean)
        fun onDidLoseFocus(reason: LossReason)
        fun onDidGetFocus()
    }

    enum class LossReason {
        PHONE_RING,
        PHONE_OFFHOOK,
        FOCUS,
        FOCUS_TRANSIENT,
    }

    /**
     * Returns true only for AUDIOFOCUS_REQUEST_GRANTED; any other result skips the call-state
     * listener and onDidGetFocus.
     */
    fun requestAudioFocus(): Boolean {
        val request = AudioFocusRequest
            .Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            .setWillPauseWhenDucked(true)
            .setOnAudioFocusChangeListener(audioFocusChangeListener)
            .build()
            .also { audioFocusRequest = it }
        val granted = audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        if (granted) {
            // From Android 12 (S) on, no call-state listener is registered, so PHONE_RING and
            // PHONE_OFFHOOK are never reported there.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                @Suppress("DEPRECATION")
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
            }
            listener.onDidGetFocus()
        }
        return granted
    }

    fun abandonAudioFocus() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            @Suppress("DEPRECATION")
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
        }
        // The early return skips the abandon call when no request was ever built.
        audioFocusRequest.let { audioManager.abandonAudioFocusRequest(it ?: return) }
    }
}

package fi.selbenix.common

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

/**
 * Allows monitoring the application coming in and out of the foreground
 *
 * @param callbacks the callbacks you wish to be notified for
 * @param autostart whether to start listening for events on construction or not, default is true
 */
class ApplicationLifecycle @JvmOverloads constructor(private val callbacks: Callbacks, autostart: Boolean = true) :
  LifecycleEventObserver {

  private val processLifecycleOwner: LifecycleOwner = ProcessLifecycleOwner.get()

  var appInBackground: Boolean = false
    private set

  init {
    // Registering replays events up to the current state while appInBackground is still false, so
    // a replayed ON_RESUME fires no callback; the real state is set just below.
    if (autostart) {
      startListeningForApplicationLifecycleCallbacks()
    }

    // Anything short of RESUMED counts as background.
    appInBackground = processLifecycleOwner.lifecycle.currentState != Lifecycle.State.RESUMED
  }

  fun startListeningForApplicationLifecycleCallbacks() {
    processLifecycleOwner.lifecycle.addObserver(this)
  }

  fun stopListeningForApplicationLifecycleCallbacks() {
    processLifecycleOwner.lifecycle.removeObserver(this)
  }

  override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
    when (event) {
      // The flag drops repeated events, so foreground and background callbacks always alternate.
      Lifecycle.Event.ON_RESUME -> if (appInBackground) {
        appInBackground = false
        callbacks.onAppToForeground()
      }

      Lifecycle.Event.ON_STOP -> if (!appInBackground) {
        appInBackground = true
        callbacks.onAppToBackground()
      }

      // Pause or start alone does not change the state; only resume and stop do.
      Lifecycle.Event.ON_DESTROY,
      Lifecycle.Event.ON_PAUSE,
      Lifecycle.Event.ON_START,
      Lifecycle.Event.ON_CREATE,
      Lifecycle.Event.ON_ANY,
        -> Unit
    }
  }

  /**
   * Callbacks to use to get notified
   */
  interface Callbacks {
    /**
     * Called when app comes to the foreground, will be called each time it comes back
     * into the foreground
     */
    fun onAppToForeground()

    /**
     * Called when the app is brought to the background, will be called each time it goes
     * into the background
     */
    fun onAppToBackground()
  }
}

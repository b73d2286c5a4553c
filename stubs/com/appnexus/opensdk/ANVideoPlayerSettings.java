// Stand-in for the Xandr (AppNexus) ad SDK (an ad service, not served here): the called members only.
package com.appnexus.opensdk;

/** How the SDK's video player shows its controls. */
public class ANVideoPlayerSettings {
  private static final ANVideoPlayerSettings settings = new ANVideoPlayerSettings();
  private boolean clickThroughControl = true, volumeControl = true, fullScreenControl, adText = true;
  private ANInitialAudioSetting initialAudio = ANInitialAudioSetting.DEFAULT;

  public static ANVideoPlayerSettings getVideoPlayerSettings() { return settings; }

  public void shouldShowClickThroughControl(boolean show) { clickThroughControl = show; }
  public void shouldShowVolumeControl(boolean show) { volumeControl = show; }
  public void shouldShowFullScreenControl(boolean show) { fullScreenControl = show; }
  public void shouldShowAdText(boolean show) { adText = show; }
  public ANInitialAudioSetting getInitialAudio() { return initialAudio; }
  public void setInitialAudio(ANInitialAudioSetting audio) { initialAudio = audio; }
}

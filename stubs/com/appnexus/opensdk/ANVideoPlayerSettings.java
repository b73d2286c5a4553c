// Stand-in for the Xandr (AppNexus) ad SDK (an ad service, not served here): the called members only.
package com.appnexus.opensdk;

/** How the SDK's video player shows its controls. */
public class ANVideoPlayerSettings {
  private static final ANVideoPlayerSettings settings = new ANVideoPlayerSettings();
  private ANInitialAudioSetting initialAudio = ANInitialAudioSetting.DEFAULT;

  public static ANVideoPlayerSettings getVideoPlayerSettings() { return settings; }

  public void shouldShowClickThroughControl(boolean show) {}
  public void shouldShowVolumeControl(boolean show) {}
  public void shouldShowFullScreenControl(boolean show) {}
  public void shouldShowAdText(boolean show) {}
  public ANInitialAudioSetting getInitialAudio() { return initialAudio; }
  public void setInitialAudio(ANInitialAudioSetting audio) { initialAudio = audio; }
}

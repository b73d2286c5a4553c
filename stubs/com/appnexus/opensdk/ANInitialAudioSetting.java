// Stand-in for the Xandr (AppNexus) ad SDK (an ad service, not served here): the called members only.
package com.appnexus.opensdk;

public enum ANInitialAudioSetting { DEFAULT, SOUND_ON, SOUND_OFF }

// Stand-in for fbjni (React Native's JNI helper): holds the native part of a hybrid object.
package com.facebook.jni;

import com.facebook.proguard.annotations.DoNotStrip;

@DoNotStrip
public class HybridData {
  @DoNotStrip private long mNativePointer;

  public boolean isValid() { return mNativePointer != 0; }
}

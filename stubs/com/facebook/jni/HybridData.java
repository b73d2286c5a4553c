// Stand-in for fbjni (React Native's JNI helper): the handle of a hybrid object's native part (there is no C++ instance here).
package com.facebook.jni;

import com.facebook.proguard.annotations.DoNotStrip;

@DoNotStrip
public class HybridData {}

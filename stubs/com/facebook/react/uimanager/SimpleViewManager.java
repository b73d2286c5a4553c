// Stand-in for React Native (a host whose runtime is native and can't run on the JVM): the called members only.
package com.facebook.react.uimanager;

import android.view.View;

public abstract class SimpleViewManager<T extends View> extends ViewManager<T, Object> {}

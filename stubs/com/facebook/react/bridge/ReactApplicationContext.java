// Stand-in for React Native (a host whose runtime is native and can't run on the JVM): the called members only.
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {
  public ReactApplicationContext(Context context) { super(context.getApplicationContext()); }
}

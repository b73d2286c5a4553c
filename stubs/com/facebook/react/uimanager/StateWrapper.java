// Stand-in for React Native (a host whose runtime is native and can't run on the JVM): the called members only.
package com.facebook.react.uimanager;

/** The state a Fabric view receives with its props. */
public interface StateWrapper {}

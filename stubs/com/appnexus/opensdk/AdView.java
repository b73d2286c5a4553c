// Stand-in for the Xandr (AppNexus) ad SDK (an ad service, not served here): the called members only.
package com.appnexus.opensdk;

import android.content.Context;
import android.widget.FrameLayout;

/** A view that shows one ad. */
public abstract class AdView extends FrameLayout {
  AdView(Context context) { super(context); }
}

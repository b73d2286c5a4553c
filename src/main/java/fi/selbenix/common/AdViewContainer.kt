package fi.selbenix.common

import android.view.View

/** An ad view an AdViewProvider built. */
class AdViewContainer(val view: View)

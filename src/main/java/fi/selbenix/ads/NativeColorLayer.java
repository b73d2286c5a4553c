/*
 * A plain view filled with a single background colour, with nothing to release on dispose.
 */
package fi.selbenix.ads;

import android.content.Context;
import android.view.View;

class NativeColorLayer extends View implements NativeContentLayer {
    NativeColorLayer(Context context, int color) {
        super(context);

        setBackgroundColor(color);
    }

    @Override
    public void dispose() {
    }
}

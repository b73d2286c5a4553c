package fi.selbenix.editions.reader.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * The pages screen's button that opens the thumbnail grid (layout fragment_pages).
 */
public class GridImageButton extends AppCompatImageButton {

    public GridImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

/*
 * An attribute array for obtainStyledAttributes; each attribute's TypedArray index is its position
 * in this array.
 */
package styleable;

import dev.soldavo.android.melnovel.lite.R;

/**
 * Attributes of a colour state list item, in the order ColorStateListInflater reads them:
 * 0 android:color, 1 android:alpha, 2 the app's alpha.
 */
public final class ColorStateListAttrs {
    public static final int[] attrs = {android.R.attr.color, android.R.attr.alpha, R.attr.alpha};
}

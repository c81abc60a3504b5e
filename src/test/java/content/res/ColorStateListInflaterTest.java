/*
 * Inflates a real appcompat colour selector through the app's own inflater and checks the alpha it
 * applies for each state.
 */
package content.res;

import android.content.res.ColorStateList;
import android.content.res.Resources;

import dev.soldavo.android.melnovel.lite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ColorStateListInflaterTest {

    @Test
    public void selectorGivesAlphaModulatedColourPerState() throws Exception {
        // appcompat's selector, linked into the app's resources: black at alpha 0.54 when enabled
        // and pressed, else at alpha 0.38.
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // The theme is null, so no theme attributes are resolved.
        ColorStateList colors = ColorStateListInflater.createFromXml(res,
                res.getXml(R.color.abc_hint_foreground_material_light), null);

        // 0.54 × 255 = 137.7, which rounds to 138 = 0x8A, applied to black.
        assertEquals(0x8A000000, colors.getColorForState(
                new int[] {android.R.attr.state_enabled, android.R.attr.state_pressed}, 0));
        // With only the enabled state, the next item applies: 0.38 × 255 = 96.9, which rounds to
        // 97 = 0x61.
        assertEquals(0x61000000, colors.getColorForState(new int[] {android.R.attr.state_enabled}, 0));
    }
}

/*
 * Builds a ColorStateList from an XML selector. createFromXml moves the parser to the first start
 * tag and passes it to createFromXmlInner, which requires that tag to be "selector". Each item tag
 * one level below the selector adds one color and one state spec at the same index of two parallel
 * arrays. The filled part of both arrays becomes the result.
 */
package content.res;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.Xml;

import dev.soldavo.android.melnovel.lite.R;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import styleable.ColorStateListAttrs;

public final class ColorStateListInflater
{
    public static ColorStateList createFromXmlInner(Resources r, XmlPullParser parser, AttributeSet attrs, Theme theme)
    throws IOException, XmlPullParserException {
        final String name = parser.getName();
        if (!name.equals("selector")) {
            throw new XmlPullParserException(parser.getPositionDescription() + ": invalid color state list tag " + name);
        }

        int type;
        // Items are direct children of the selector at this depth. The loop ends on the END_TAG
        // below this depth, which is the selector's closing tag, or at end of document.
        final int innerDepth = parser.getDepth()+1;
        int depth;

        int[][] stateSpecList = new int[20][];
        int[] colorList = new int[20];
        int listSize = 0;

        while ((type=parser.next()) != XmlPullParser.END_DOCUMENT
        && ((depth=parser.getDepth()) >= innerDepth || type != XmlPullParser.END_TAG)) {
            if (type != XmlPullParser.START_TAG) {
                continue;
            }

            if (depth > innerDepth || !parser.getName().equals("item")) {
                continue;
            }

            TypedArray typedArray;
            
            if(theme == null)
                typedArray = r.obtainAttributes(attrs, ColorStateListAttrs.attrs);
            else
                typedArray = theme.obtainStyledAttributes(attrs, ColorStateListAttrs.attrs, 0, 0);

            int baseColor = typedArray.getColor(0, 0xFFFF00FF);

            float alphaMod = 1.0f;
            // Index 1 wins over index 2. With neither set, the multiplier stays 1.0 and the alpha
            // is unchanged.
            if (typedArray.hasValue(1)) {
                alphaMod = typedArray.getFloat(1, 1.0f);
            } else if (typedArray.hasValue(2)) {
                alphaMod = typedArray.getFloat(2, 1.0f);
            }

            typedArray.recycle();

            int numAttrs = attrs.getAttributeCount();
            int[] stateSpec = new int[numAttrs];
            int i = 0;
               
            // Every attribute except the color and the two alpha attributes counts as a state. Its
            // id is stored positive when the value is true and negated when false, so
            // state_pressed=true and state_enabled=false give {pressed, -enabled} with i = 2.
            for(int j=0; j<numAttrs; j++) {
                final int stateResId = attrs.getAttributeNameResource(j);
                if (stateResId == android.R.attr.color || stateResId == android.R.attr.alpha || stateResId == R.attr.alpha) {
                    continue;
                }
                stateSpec[i++] = attrs.getAttributeBooleanValue(j, false)?stateResId:-stateResId;
            }

            // Drops the unused slots left by the skipped attributes.
            stateSpec = StateSet.trimStateSet(stateSpec, i);

            // Apply alpha modulation.
            final int color = baseColor;
            // Example: alpha 128 with alphaMod 0.5 gives round(64.0) = 64.
            final int alphaRounded = Math.round(Color.alpha(color)*alphaMod);
            
            // Grow the arrays when they are full.
            if (listSize + 1 > colorList.length) {
                int[] grownColors = new int[listSize <= 4 ? 8 : listSize * 2];
                System.arraycopy(colorList, 0, grownColors, 0, listSize);
                colorList = grownColors;
            }
            // Keeps the RGB bits and puts the modulated alpha in the top byte.
            colorList[listSize] = (color & 0xFFFFFF) | (alphaRounded << 24);
            if (listSize + 1 > stateSpecList.length) {
                int[][] grownSpecs = new int[listSize <= 4 ? 8 : listSize * 2][];
                System.arraycopy(stateSpecList, 0, grownSpecs, 0, listSize);
                stateSpecList = grownSpecs;
            }
            stateSpecList[listSize] = stateSpec;
            ++listSize;
        }

        int[] colors = new int[listSize];
        int[][] stateSpecs = new int[listSize][];
        System.arraycopy(colorList, 0, colors, 0, listSize);
        System.arraycopy(stateSpecList, 0, stateSpecs, 0, listSize);

        return new ColorStateList(stateSpecs, colors);
    }

    /**
     * The attribute set reads from this same parser, so it describes whatever tag the parser is on
     * when the inner method reads it.
     */
    public static ColorStateList createFromXml(Resources r, XmlPullParser parser, Theme theme) throws IOException, XmlPullParserException {
        final AttributeSet attrs = Xml.asAttributeSet(parser);
        int type;
        while ((type=parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
        }
        if (type != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        }

        return createFromXmlInner(r, parser, attrs, theme);
    }

}

/*
 * A StateListDrawable whose inflate overloads run inflateChildElements on the same parser,
 * resources and attributes before handing off to the platform inflation. The three-argument form
 * passes a null theme to that step. extractStateSet turns an item's attributes into the platform's
 * state-set form, keeping only state attributes and trimming the array to the number found.
 */
package com.velnera.uicompat.scale;

import android.content.res.Resources;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.StateSet;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ScaleStateListDrawable extends StateListDrawable {

    public void inflate(Resources resources, XmlPullParser parser, AttributeSet attrs)
            throws IOException, XmlPullParserException {
        // Runs first, while the parser is still at the position the caller gave, before
        // super.inflate consumes it.
        inflateChildElements(resources, parser, attrs, null);
        super.inflate(resources, parser, attrs);
    }

    public void inflate(Resources resources, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme)
            throws IOException, XmlPullParserException {
        inflateChildElements(resources, parser, attrs, theme);
        super.inflate(resources, parser, attrs, theme);
    }

    // Collects the state attributes of an item; states set to false are stored negated.
    int[] extractStateSet(AttributeSet attrs) {
        // The array is sized to all attributes, the upper bound, and trimmed at the end; for
        // example, state_pressed="true", drawable and state_enabled="false" give a three-slot
        // array that trims to [state_pressed, -state_enabled].
        int count = 0;
        int attributeCount = attrs.getAttributeCount();
        int[] states = new int[attributeCount];
        for (int i = 0; i < attributeCount; i++) {
            int nameResource = attrs.getAttributeNameResource(i);
            switch (nameResource) {
                default:
                    int nextCount = count + 1;
                    if (!attrs.getAttributeBooleanValue(i, false)) {
                        nameResource = -nameResource;
                    }
                    states[count] = nameResource;
                    count = nextCount;
                    break;
                // Attributes with no resource id, and the item's id and drawable, are not states,
                // so they are skipped and leave count unchanged.
                case 0:
                case android.R.attr.id:
                case android.R.attr.drawable:
                    break;
            }
        }
        return StateSet.trimStateSet(states, count);
    }

    /**
     * Gets the caller's arguments unchanged; theme is null when the three-argument inflate is
     * used.
     */
    private void inflateChildElements(Resources resources, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme)
            throws XmlPullParserException, IOException {
    }
}

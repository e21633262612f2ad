package beldetia.jchem.interop.core;

import beldetia.util.CxOptions;
import beldetia.util.HitColoringAndAlignmentOptions;

import java.awt.Color;

/**
 * Settings of the table searches of the database integrations.
 */
public final class InteropJChemSearch {

    private InteropJChemSearch() {
    }

    /**
     * Sets hit colouring and alignment from an option string of space separated
     * {@code name:value} items: {@code hitColor} (y/n, or a colour as {@code #RRGGBB} or a
     * number, which also switches colouring on), {@code nonHitColor} (a colour), {@code align}
     * (n off, r rotate, pc partial clean) and {@code enumerateMarkush} (y/n).
     * @throws IllegalArgumentException on an unknown option or a bad value
     */
    public static void setOptions(HitColoringAndAlignmentOptions o, String optionList) {
        CxOptions cx = new CxOptions(new String[] { "hitColor", "nonHitColor", "align",
            "enumerateMarkush" }, optionList);
        String hit = cx.getStringValue("hitColor");
        if (hit != null) {
            // y and n only switch colouring and keep the current colour. Any other value is read
            // as a colour and also switches colouring on.
            if (hit.equalsIgnoreCase("y") || hit.equalsIgnoreCase("n")) {
                o.coloring = hit.equalsIgnoreCase("y");
            } else {
                o.coloring = true;
                o.hitColor = color(hit);
            }
        }
        String nonHit = cx.getStringValue("nonHitColor");
        if (nonHit != null) {
            o.nonHitColor = color(nonHit);
        }
        String align = cx.getStringValue("align");
        if (align != null) {
            if (align.equalsIgnoreCase("n")) {
                o.alignmentMode = HitColoringAndAlignmentOptions.ALIGNMENT_OFF;
            } else if (align.equalsIgnoreCase("r")) {
                o.alignmentMode = HitColoringAndAlignmentOptions.ALIGNMENT_ROTATE;
            } else if (align.equalsIgnoreCase("pc")) {
                o.alignmentMode = HitColoringAndAlignmentOptions.ALIGNMENT_PARTIAL_CLEAN;
            } else {
                throw new IllegalArgumentException("Bad value for align: " + align);
            }
        }
        // When the option is unset, the current value is kept.
        o.enumerateMarkush = cx.getBoolValue("enumerateMarkush", o.enumerateMarkush);
    }

    private static Color color(String v) {
        try {
            // Color.decode takes decimal, 0x or # hex, and leading-0 octal; "#FF0000" and
            // "16711680" give the same red.
            return Color.decode(v.trim());
        } catch (NumberFormatException e) {
            // Rethrown with the offending value in the message.
            throw new IllegalArgumentException("Bad colour: " + v);
        }
    }
}

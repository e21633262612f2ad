package beldetia.marvin.uif.action.support;

import beldetia.marvin.uif.action.ActionProperties;

import java.awt.event.KeyEvent;

/**
 * Helpers for filling {@link ActionProperties} from text.
 */
public final class PropertiesUtil {

    private PropertiesUtil() {
    }

    /**
     * Sets the name of the properties from a label in which '&amp;' marks the mnemonic
     * character ("&amp;Open" = name "Open", mnemonic O at index 0; "&amp;&amp;" is a literal
     * '&amp;'). Without a marker the mnemonic is left as it is.
     */
    public static void configure(ActionProperties p, String label) {
        if (label == null) {
            return;
        }
        StringBuffer name = new StringBuffer(label.length());
        int mnemonicIndex = -1;
        char mnemonic = 0;
        for (int i = 0; i < label.length(); i++) {
            char c = label.charAt(i);
            // A '&' at the very end of the label has no character after it. It is kept in the name
            // as a literal.
            if (c == '&' && i + 1 < label.length()) {
                char next = label.charAt(i + 1);
                if (next == '&') {
                    name.append('&');
                    i++;
                    continue;
                }
                // Only the first marker sets the mnemonic. Later single '&'s are dropped, and the
                // character after them still goes into the name on the next pass.
                if (mnemonicIndex == -1) {
                    // The index counts positions in the built name, not in the label. For example
                    // "A&&B&C" gives the name "A&BC" with mnemonic C at index 3.
                    mnemonicIndex = name.length();
                    mnemonic = next;
                }
                continue;
            }
            name.append(c);
        }
        // The name is always set, even to "" when the label is "" or "&".
        p.setName(name.toString());
        if (mnemonicIndex != -1) {
            // The character is mapped to an extended key code. The key and the index are only
            // written when a marker was found.
            int code = KeyEvent.getExtendedKeyCodeForChar(mnemonic);
            p.setMnemonicKey(Integer.valueOf(code));
            p.setDisplayedMnemonicIndex(Integer.valueOf(mnemonicIndex));
        }
    }
}

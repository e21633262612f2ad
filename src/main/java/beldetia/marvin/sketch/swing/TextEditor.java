package beldetia.marvin.sketch.swing;

import beldetia.marvin.sketch.MolEditor;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MTextAttributes;
import beldetia.struc.graphics.MTextBox;

import java.awt.Font;

/**
 * Edits the style of the text in the text box that has the focus in the sketcher: bold and
 * italic apply to the selected text, or without a selection to the text typed next at the
 * cursor. {@link #update()} reads the style at the cursor back, so a toggle works from the
 * state the user sees.
 */
public class TextEditor implements MObjectEditor, java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private final SketchPanel sketchPanel;
    private boolean bold;
    private boolean italic;

    /**
     * @param sketchPanel the panel whose focused text box is edited
     */
    public TextEditor(SketchPanel sketchPanel) {
        this.sketchPanel = sketchPanel;
    }

    /** The focused text box of the panel's editor, null if none. */
    private MTextBox getTextBox() {
        MolEditor editor = sketchPanel.getEditor();
        return editor != null ? editor.getFocusedMTextBox() : null;
    }

    /** Reads the font style at the cursor (or of the selection) of the focused text box. */
    public void update() {
        MTextBox box = getTextBox();
        if (box == null) {
            return;
        }
        // Only the font attributes are asked for. Where none are set at the cursor, the base font
        // stands, so the flags match the text the user sees.
        MTextAttributes at = box.getCurrentTextAttributes(MTextAttributes.SET_FONT);
        MFont font = at != null ? at.getEffectiveFont(box.getBaseFont()) : box.getBaseFont();
        // A missing font reads as plain, so both toggles start off.
        bold = font != null && font.isBold();
        italic = font != null && font.isItalic();
    }

    public boolean isBoldFont() {
        return bold;
    }

    public boolean isItalicFont() {
        return italic;
    }

    /** Sets bold for the selection or the text typed next. */
    public void setBoldFont(boolean b) {
        bold = b;
        applyStyle(MTextAttributes.SET_BOLD);
    }

    /** Sets italic for the selection or the text typed next. */
    public void setItalicFont(boolean b) {
        italic = b;
        applyStyle(MTextAttributes.SET_ITALIC);
    }

    /** Applies the current bold/italic flags; the mask tells which of them is set. */
    private void applyStyle(int mask) {
        MTextBox box = getTextBox();
        if (box == null) {
            return;
        }
        MFont base = box.getBaseFont();
        // Both flags go into the style even though the mask names only one. For example, bold and
        // italic on gives Font.BOLD | Font.ITALIC = 1 | 2 = 3, and the mask tells the box which of
        // the two to change.
        int style = (bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0);
        // Without a base font, the default family and size are used so the style still has a font
        // to go on.
        MFont font = base != null ? base.deriveStyle(style)
                : new MFont(MFont.DEFAULT_FAMILY, style, MFont.DEFAULT_SIZE);
        box.setCurrentFont(font, mask);
        // Stores the style change in the editor's history.
        sketchPanel.getEditor().historize();
    }
}

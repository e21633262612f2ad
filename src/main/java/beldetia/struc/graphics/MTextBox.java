package beldetia.struc.graphics;

import beldetia.marvin.util.GraphicsUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ActionMap;

/**
 * A rectangular field containing text.
 *
 */
public class MTextBox extends MRectangle {

    private static final long serialVersionUID = -7272723232157967384L;

    static final int FONT_DEFAULT_SCALE = 10;

    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_CENTER = 1;
    public static final int ALIGN_RIGHT = 2;
    public static final int ALIGN_TOP = 0;
    public static final int ALIGN_BOTTOM = 2;

    private transient MTextDocument text;
    private transient double fontScale;
    private transient int horizontalAlignment;
    private transient int verticalAlignment;

    /** Row of text cursor. Between 0 and wrappedLinesSize() */
    transient int cursorRow;
    /** Column of text cursor. Between 0 and line length of cursorRow */
    transient int cursorColumn;

    /** Position of text cursor. Between 0 and textLength() */
    transient int cursorPosition;
    /**
     * The attributes to be inherited by text inserted at the cursor.
     * Can be null if no text is selected and the cursor is not within
     * any section. In this case the default font, foreground and
     * subscript level is assumed for new text.
     */
    private transient MTextAttributes textAttributesAtCursor;
    /** Position of alternative text cursor when a selection is made. */
    private transient int selectionStartPosition;
    /** Position of selection end. End position can be either smaller or larger than start position. */
    private transient int selectionEndPosition;

    /** The wrapped lines of the text. */
    private transient List<MTextDocument.Portion> wrappedLines; //array list is not thread save

    private transient int selectionStartRow;
    private transient int selectionStartColumn;
    private transient int selectionEndRow;
    private transient int selectionEndColumn;

    private transient double minimumHeight;

    transient double currentWidth;
    transient double currentHeight;
    transient FontMetrics currentDefaultFontMetrics;

    private transient boolean minimumHeightSet;
    private transient boolean autoSize;

    transient boolean autoHeight;

    /**
     * ActionMap that can be used for menu and keyboard actions when this
     * object is edited.
     */
    private ActionMap actionMap = null;

    //------------------------------------------------------------------------------

    public MTextBox() {
        text = new MTextDocument();
        fontScale = FONT_DEFAULT_SCALE;
        horizontalAlignment = ALIGN_LEFT;
        verticalAlignment = ALIGN_TOP;
        // Start and end both at 0 means no selection.
        cursorPosition = cursorRow = cursorColumn = 0;
        selectionEndPosition = selectionStartPosition = selectionEndRow =
                selectionStartRow = selectionEndColumn = selectionStartColumn = 0;
        wrappedLines = new ArrayList<MTextDocument.Portion>();
    }

    /**
     * text is copied before setCursorPos0, which reads this.text to rebuild the cursor attributes.
     * Wrapped lines are copied as a new list holding the same Portion references. actionMap and
     * minimumHeight are not copied.
     */
    protected MTextBox(MTextBox box) {
        super(box);
        text = new MTextDocument(box.text);
        autoSize = box.autoSize;
        fontScale = box.fontScale;
        horizontalAlignment = box.horizontalAlignment;
        verticalAlignment = box.verticalAlignment;
        cursorRow = box.cursorRow;
        cursorColumn = box.cursorColumn;
        setCursorPos0(box.cursorPosition);
        selectionStartPosition = box.selectionStartPosition;
        selectionStartRow = box.selectionStartRow;
        selectionStartColumn = box.selectionStartColumn;
        selectionEndPosition = box.selectionEndPosition;
        selectionEndRow = box.selectionEndRow;
        selectionEndColumn = box.selectionEndColumn;
        wrappedLines = new ArrayList<MTextDocument.Portion>(box.wrappedLines.size());
        wrappedLines.addAll(box.wrappedLines);
    }

    @Override
    public Object clone() {
        return new MTextBox(this);
    }

    //------------------------------------------------------------------------------

    /**
     * Returns the ActionMap that can used for menu and keyboard actions.
     * @return the ActionMap or null if it is not previously set.
     */
    public ActionMap getActionMap() {
        return actionMap;
    }

    /**
     * Sets the ActionMap that can used for menu and keyboard actions.
     * @param actionMap the ActionMap.
     */
    public void setActionMap(ActionMap actionMap) {
        this.actionMap = actionMap;
    }

    //------------------------------------------------------------------------------

    /**
     * Returns the text document of this text box.
     * @return the text document.
     */
    public MTextDocument getTextDocument() {
        return text;
    }

    /**
     * Returns the raw text of this text box (styling removed).
     * @return the raw text.
     */
    public String getText() {
        return text.getPlainText();
    }

    /**
     * Sets the text, without any styling (= default font, foreground,
     * subscript is used).
     * @param plainText the new text
     */
    public void setText(String plainText) {
        text.setPlainText(plainText);
    }

    /**
     * Returns whether this string is editable.
     * @return always true.
     */
    public boolean isEditable() {
        return true;
    }

    //------------------------------------------------------------------------------

    /**
     * Returns the base font of this text box, used to render the part
     * of the string without own formatting attributes.
     * @return the default font
     */
    public final MFont getBaseFont() {
        return text.getDefaultFont();
    }

    /**
     * Returns the family of the base font of this text box, used to
     * render the part of the string without own formatting attributes.
     * @return the family of the default font
     */
    public final String getBaseFontFamily() {
        return getBaseFont().getFamily();
    }

    /**
     * Sets the family of the base font of this text box. The new values
     * is used to render the part of the string without own formatting
     * attributes.
     * @param family the new family to apply
     */
    public final void setBaseFontFamily(String family) {
        MFont defaultFont = text.getDefaultFont();
        text.setDefaultFont(new MFont(family, defaultFont.getStyle(), defaultFont.getSizeDouble()));
    }

    /**
     * Returns the style of the base font of this text box, used to
     * render the part of the string without own formatting attributes.
     * @return the style of the default font
     */
    public final int getBaseFontStyle() {
        return getBaseFont().getStyle();
    }

    /**
     * Sets the style of the base font of this text box. The new values
     * is used to render the part of the string without own formatting
     * attributes.
     * @param style the new style to apply
     */
    public final void setBaseFontStyle(int style) {
        MFont defaultFont = text.getDefaultFont();
        text.setDefaultFont(new MFont(defaultFont.getFamily(), style, defaultFont.getSizeDouble()));
    }

    //------------------------------------------------------------------------------

    /**
     * Returns the font scale for this text box.
     * @return the font scale
     */
    public final double getFontScale() {
        return fontScale;
    }

    /**
     * Sets the font scale for this text box.
     * @param fontScale the new font scale
     */
    public final void setFontScale(double fontScale) {
        this.fontScale = fontScale;
    }

    /**
     * Returns the horizontal alignment of the text inside the box.
     * @return the horizontal alignment: ALIGN_LEFT (the default), ALIGN_CENTER or ALIGN_RIGHT.
     */
    public final int getHorizontalAlignment() {
        return horizontalAlignment;
    }

    /**
     * Sets the horizontal alignment of the text inside the box.
     * @param horizontalAlignment the new horizontal alignment: ALIGN_LEFT, ALIGN_CENTER or ALIGN_RIGHT.
     */
    public final void setHorizontalAlignment(int horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
    }

    /**
     * Returns the vertical alignment of the text inside the box.
     * @return the vertical alignment: ALIGN_TOP (the default), ALIGN_CENTER or ALIGN_BOTTOM.
     */
    public final int getVerticalAlignment() {
        return verticalAlignment;
    }

    /**
     * Sets the vertical alignment of the text inside the box.
     * @param verticalAlignment the new vertical alignment: ALIGN_TOP,
     *      ALIGN_CENTER or ALIGN_BOTTOM.
     */
    public final void setVerticalAlignment(int verticalAlignment) {
        this.verticalAlignment = verticalAlignment;
    }

    //------------------------------------------------------------------------------

    int getLineCount() {
        return wrappedLines.size();
    }

    MTextDocument.Portion getLine(int row) {
        return wrappedLines.get(row);
    }

    int getLinePosition(int row) {
        return getLine(row).getStartPos();
    }

    /**
     * Sets if autosize feature of the textbox is enabled.
     * @param autoSize true for enabling autoSize
     */
    public void setAutoSize(boolean autoSize) {
        this.autoSize = autoSize;
    }

    @Override
    public boolean isEmpty() {
        return text.getPlainText().length() == 0;
    }

    /**
     * Returns false if all text is formatted by default attributes.
     * @return true if text is not the default.
     */
    public boolean hasRichText() {
        // Any section count other than one counts as rich text, as does a single section with
        // non-default attributes.
        return text.getSectionCount() != 1 || !text.getSection(0).getAttributes().isDefault();
    }

    //------------------------------------------------------------------------------

    @Override
    public void addAttributeKeys(List<String> attributes) {
        super.addAttributeKeys(attributes);
        attributes.add("fontScale");
        attributes.add("halign");
        attributes.add("valign");
        attributes.add("autoSize");
    }

    @Override
    public void addCdataAttributeKeys(List<String> attributes) {
        attributes.add("text");
    }

    @Override
    public String getAttribute(String attribute) {
        String superValue = super.getAttribute(attribute);
        // Superclass attributes take precedence over the ones handled here.
        if (superValue != null) {
            return superValue;
        }
        if (attribute.equalsIgnoreCase("text")) {
            return text.toString();
        } else if (attribute.equalsIgnoreCase("fontScale")) {
            return String.valueOf(fontScale);
        } else if (attribute.equalsIgnoreCase("halign")) {
            // Values other than RIGHT and CENTER are reported as LEFT; the vertical case falls
            // back to TOP the same way.
            return horizontalAlignment == ALIGN_RIGHT ? "RIGHT" : horizontalAlignment == ALIGN_CENTER ? "CENTER" : "LEFT";
        } else if (attribute.equalsIgnoreCase("valign")) {
            return verticalAlignment == ALIGN_BOTTOM ? "BOTTOM" : verticalAlignment == ALIGN_CENTER ? "CENTER" : "TOP";
        } else if (attribute.equalsIgnoreCase("autoSize")) {
            return String.valueOf(autoSize);
        }
        return null;
    }

    @Override
    public void setAttribute(String attribute, String value) {
        if (attribute.equalsIgnoreCase("text")) {
            text.readFromString(value);
        } else if (attribute.equalsIgnoreCase("fontScale")) {
            // Non-numeric text makes Double.valueOf throw NumberFormatException.
            fontScale = Double.valueOf(value).doubleValue();
        } else if (attribute.equalsIgnoreCase("halign")) {
            if (value.equalsIgnoreCase("LEFT")) {
                horizontalAlignment = ALIGN_LEFT;
            } else if (value.equalsIgnoreCase("RIGHT")) {
                horizontalAlignment = ALIGN_RIGHT;
            } else if (value.equalsIgnoreCase("CENTER")) {
                horizontalAlignment = ALIGN_CENTER;
            } else {
                throw new IllegalArgumentException("invalid horizontal alignment " + value);
            }
        } else if (attribute.equalsIgnoreCase("valign")) {
            if (value.equalsIgnoreCase("TOP")) {
                verticalAlignment = ALIGN_TOP;
            } else if (value.equalsIgnoreCase("BOTTOM")) {
                verticalAlignment = ALIGN_BOTTOM;
            } else if (value.equalsIgnoreCase("CENTER")) {
                verticalAlignment = ALIGN_CENTER;
            } else {
                throw new IllegalArgumentException("invalid vertical alignment " + value);
            }
        } else if (attribute.equalsIgnoreCase("autoSize")) {
            // Anything other than "true", ignoring case, gives false.
            autoSize = Boolean.valueOf(value);
        } else {
            super.setAttribute(attribute, value);
        }
    }

    //------------------------------------------------------------------------------
    //                  Methods used in simple text box editing
    //------------------------------------------------------------------------------

    /**
     * Returns if there is a non-empty selection on the text
     * @return true if there is a selection
     */
    public boolean hasSelection() {
        return selectionEndPosition != selectionStartPosition;
    }

    /**
     * Returns text or null if getSelectionStartPos() == getSelectionEndPos().
     * @return the text component's current selection,
     * or null if no text is selected
     */
    public String getSelectedString() {
        if (hasSelection()) {
            return text.substring(getSelectionStartPos(), getSelectionEndPos());
        } else {
            return null;
        }
    }


    /**
     * Removes last char at insert position.
     */
    public void deleteCharBackward() {
        MTextBoxModule.deleteCharBackwards(this);
    }

    /**
     * Removes the char at insert position.
     */
    public void deleteChar() {
        MTextBoxModule.deleteChar(this);
    }

    /**
     * Inserts char ch at the cursor position.
     * If there is a selection it is two deleted.
     */
    public void addChar(char ch) {
        addString(String.valueOf(ch));
    }

    /** Inserts s at the cursor position. If there is a selection it is two deleted. */
    public void addString(String str) {
        MTextBoxModule.addString(this, str);
        if (textAttributesAtCursor != null) {
            // After insertion the cursor attributes advance by createNext(), as setCursorPos0 does
            // for positions inside a section.
            textAttributesAtCursor = textAttributesAtCursor.createNext();
        }
    }

    /** Returns char index of text cursor. The cursor is between pos - 1 and pos. */
    public int getCursorPos() {
        return cursorPosition;
    }

    /**
     * Sets cursor position to pos. If shiftDown is true the selection is modified,
     * otherwise the contents are unselected.
     */
    public void setCursorPos(int pos, boolean shiftDown) {
        if (shiftDown) {
            if (!hasSelection()) {
                // The anchor is set only when a new selection starts. The end may then move before
                // or after it.
                selectionStartPosition = cursorPosition;
            }
            selectionEndPosition = pos;
        } else {
            unselectContents();
        }

        setCursorPos0(pos);
    }

    /**
     * Walks back from the section before the cursor or selection to the first section with a
     * smaller |sub level|. For example, with levels 0, 1, 1 and the cursor in the third section,
     * this returns 0. It returns -1 at position 0 or when no such section exists.
     */
    public final int getPreviousNormalTextSectionIndex() {
        int prevIndex = -1;
        byte subscriptLevel = 0;

        if (hasSelection()) {
            int startPos = getSelectionStartPos();
            int endPos = getSelectionEndPos();
            if (startPos > 0) {
                MTextAttributes at = text.getAttributes(startPos, endPos - startPos, 0);
                prevIndex = text.getSectionIndexOfCharAt(startPos - 1);
                subscriptLevel = at.getSubLevel();
            }
        } else {
            if (cursorPosition > 0) {
                prevIndex = text.getSectionIndexOfCharAt(cursorPosition - 1);
                MTextAttributes at = textAttributesAtCursor;
                if (at == null) {
                    at = text.getSection(prevIndex).getAttributes();
                }
                subscriptLevel = at.getSubLevel();
            }
        }
        int absLevel = Math.abs(subscriptLevel);

        for (int i = prevIndex; i >= 0; --i) {
            if (Math.abs(text.getSection(i).getAttributes().getSubLevel()) < absLevel) {
                return i;
            }
        }
        return -1;
    }

    public final int getCurrentSubLevel() {
        MTextAttributes at = getCurrentTextAttributes(0);

        if (hasSelection()) {
            int startPos = getSelectionStartPos();

            // With a selection, the level comes from the section at the selection start, not from
            // the merged attributes.
            int sectionIndex = text.getSectionIndexOfCharAt(startPos);
            return text.getSection(sectionIndex).getAttributes().getSubLevel();
        } else {
            // bit 1 of the set flags: sub level is defined
            if (at != null && (at.getSet() & MTextAttributes.SET_SUBLEVEL) != 0) {
                return at.getSubLevel();
            } else {
                return 0;
            }
        }
    }

    public final int getCurrentScriptCount(int scriptType) {
        return text.getScriptCount(getCursorPos(), scriptType);
    }

    /**
     * Returns the complete text attributes for a position or range.
     * @param flags the defaults to fill in
     * @return the completed MTextAttributes for this text selection or position
     */
    public final MTextAttributes getCurrentTextAttributes(int flags) {
        if (hasSelection()) {
            int startPos = getSelectionStartPos();
            int endPos = getSelectionEndPos();
            return text.getAttributes(startPos, endPos - startPos, flags);
        } else {
            MTextAttributes at = textAttributesAtCursor;
            // With flags 0 the raw cursor attributes are returned, which may be null.
            if (flags != 0 && at != null) {
                at = at.getCompatibleAttributes(at, text.getDefaultFont(), text, flags);
            }
            return at;
        }
    }

    /**
     * Apply the provided new attributes to the selected text region.
     * It changes hasRichText() to true if the applied attributes != text's default.
     * @param at the attributes to apply
     */
    public void setCurrentTextAttributes(MTextAttributes at) {
        if (hasSelection()) {
            int startPos = getSelectionStartPos();
            int endPos = getSelectionEndPos();
            text.setAttributes(startPos, endPos - startPos, at);
        } else {
            MTextAttributes cursorAt = textAttributesAtCursor;
            // With no cursor attributes yet, the given ones are taken as they are; otherwise they
            // are merged into the existing ones.
            if (cursorAt == null) {
                textAttributesAtCursor = at;
            } else {
                textAttributesAtCursor = cursorAt.createCompatible(at,
                        null, text.getDefaultFont(), text);
            }
        }
    }

    public final boolean isCurrentFontDefault() {
        if (hasSelection()) {
            int startPos = getSelectionStartPos();
            int endPos = getSelectionEndPos();
            return text.isFontDefaultInRange(startPos, endPos - startPos);
        } else {
            MTextAttributes at = textAttributesAtCursor;
            return at == null || at.isFontDefault(text.getDefaultFont());
        }
    }

    public final boolean isCurrentFontRegular() {
        if (hasSelection()) {
            int startPos = getSelectionStartPos();
            int endPos = getSelectionEndPos();
            return text.isFontRegularInRange(startPos, endPos - startPos);
        } else {
            MTextAttributes at = textAttributesAtCursor;
            return at == null || at.isFontRegular();
        }
    }

    public final Color getCurrentForeground() {
        if (hasSelection()) {
            int startPos = getSelectionStartPos();
            int endPos = getSelectionEndPos();
            MTextAttributes at = text.getAttributes(startPos, endPos - startPos, 0);
            // bit 2 of the set flags: foreground is defined
            if (at != null && (at.getSet() & MTextAttributes.SET_FOREGROUND) != 0) {
                return at.getForeground();
            } else {
                return null;
            }
        } else {
            MTextAttributes at = textAttributesAtCursor;
            if (at != null) {
                return at.getForeground();
            } else {
                return null;
            }
        }
    }

    public final void setCurrentForeground(Color color) {
        MTextAttributes cursorAt = getCurrentTextAttributes(0);
        MTextAttributes newAt;
        if (cursorAt != null) {
            // dy is kept only for a selection; cursor attributes start with no vertical offset.
            double dy = hasSelection() ? cursorAt.getDy() : 0;
            newAt = new MTextAttributes(2, cursorAt.getSubLevel(),
                    color, cursorAt.getBaseFont(), cursorAt.getScale(), cursorAt.getDx(), dy);
        } else {
            // Mask 2 marks only the foreground as set. Without current attributes the other values
            // are sub level 0 and scale 1.0.
            newAt = new MTextAttributes(2, (byte) 0,
                    color, null, 1.0, 0, 0);
        }
        setCurrentTextAttributes(newAt);
    }

    public final void setCurrentFont(MFont baseFont, int attrMask) {
        MTextAttributes cursorAt = getCurrentTextAttributes(0);
        MTextAttributes newAt;
        if (cursorAt != null) {
            double dy = hasSelection() ? cursorAt.getDy() : 0;
            newAt = new MTextAttributes(attrMask, cursorAt.getSubLevel(),
                    cursorAt.getForeground(), baseFont, cursorAt.getScale(), cursorAt.getDx(), dy);
        } else {
            newAt = new MTextAttributes(attrMask, (byte) 0,
                    null, baseFont, 1.0, 0, 0);
        }
        setCurrentTextAttributes(newAt);
    }

    /**
     * Sets cursor position to pos and updates the attributes at the cursor.
     */
    void setCursorPos0(int pos) {
        int lastPos = cursorPosition;

        cursorPosition = pos;

        if (pos >= 0 && pos < this.text.length()) {
            int secIdx = text.getSectionIndexOfCharAt(pos);
            MTextDocument.Section sec = text.getSection(secIdx);
            // At a section boundary the cursor takes the attributes of the preceding section, so
            // typed text continues the earlier run. For example, with sections starting at 0 and
            // 5, position 5 uses section 0. Position 0 stays with section 0 itself.
            if (sec.getPosition() == pos & secIdx > 0) {
                --secIdx;
                sec = text.getSection(secIdx);
            }
            MTextAttributes at = sec.getAttributes();
            // Strictly inside a section, createNext() of its attributes is used instead of the
            // section's own.
            if (sec.getPosition() < pos) {
                at = at.createNext();
            }
            textAttributesAtCursor = at;
        } else if (pos == text.length() && text.length() != 0) {
            MTextDocument.Section sec = text.getSection(text.getSectionCount() - 1);
            MTextAttributes at = sec.getAttributes();
            if (sec.getPosition() < pos) {
                at = at.createNext();
            }
            textAttributesAtCursor = at;
        } else {
            textAttributesAtCursor = null;
        }

    }

    public void cursorUp(boolean shiftDown) {
        MTextBoxModule.cursorUp(this, shiftDown);
    }

    public void cursorDown(boolean shiftDown) {
        MTextBoxModule.cursorDown(this, shiftDown);
    }

    public void cursorToRowStart(boolean shiftDown) {
        MTextBoxModule.cursowToRowStart(this, shiftDown);
    }

    public void cursorToRowEnd(boolean shiftDown) {
        MTextBoxModule.cursowToRowEnd(this, shiftDown);
    }

    //------------------------------------------------------------------------------
    //                  Internal methods used in simple text box editing  
    //------------------------------------------------------------------------------

    /**
     * Returns the smaller selection position. Currently it is not required that
     * selection start < selection end.
     */
    public int getSelectionStartPos() {
        // For example, start 7 and end 3 give 3 here and 7 from getSelectionEndPos.
        return selectionStartPosition < selectionEndPosition
                ? selectionStartPosition : selectionEndPosition;
    }

    /**
     * Returns the larger selection position. Currently it is not required that
     * selection start < selection end.
     */
    public int getSelectionEndPos() {
        return selectionStartPosition < selectionEndPosition
                ? selectionEndPosition : selectionStartPosition;
    }

    //------------------------------------------------------------------------------
    //                           MText methods
    //------------------------------------------------------------------------------

    @Override
    public void setPoints(MPoint[] points) {
        super.setPoints(points);
        minimumHeightSet = false;
    }

    @Override
    public boolean hasColor() {
        return true;
    }

    @Override
    public boolean hasBackground() {
        return true;
    }

    @Override
    public boolean hasFace() {
        return true;
    }

    @Override
    public void transform(CTransform3D transformationMatrix, int mode,
            CTransform3D turn) {
        super.transform(transformationMatrix, mode, turn);

        double scale = transformationMatrix.getScale();
        fontScale *= scale;
        // Snaps the accumulated scale to the nearest multiple of 0.5 when it lies within 1e-12 of
        // one. This keeps repeated scale-up and scale-down from drifting. For example,
        // 9.999999999999998 becomes 10.0, while 10.3 is left alone.
        if (Math.abs(Math.round(2 * fontScale) - 2 * fontScale) < 0.000000000001) {
            fontScale = Math.round(2 * fontScale) / 2.0;
        }
    }

    @Override
    public void paint(Graphics2D g, CTransform3D transformationMatrix,
            int options, Color textColor, Color faceColor, Color highlightColor) {

        CTransform3D t3d = convertTransform(transformationMatrix, true);

        // Converts the stored scale into the size of one font unit before the view transform. With
        // the default fontScale of 10 this is 0.0616.
        double _fontScale =
                0.6160000000000001 * fontScale / 100.0;

        MPoint p0 = getPoint(0);
        MPoint p1 = getPoint(1);
        MPoint p2 = getPoint(2);
        MPoint p3 = getPoint(3);

        DPoint3 p03D0 = p0.getLocation(t3d);
        DPoint3 p03D1 = p1.getLocation(t3d);
        DPoint3 p03D2 = p2.getLocation(t3d);
        DPoint3 p03D3 = p3.getLocation(t3d);

        double ux2D = p03D1.x - p03D0.x;
        double uy2D = p03D1.y - p03D0.y;
        double sz2D = p03D1.z - p03D0.z;

        double uw2D = Math.sqrt(ux2D * ux2D + uy2D * uy2D + sz2D * sz2D); //uw is the length of the
        // transformed u vector

        double vx2D = p03D3.x - p03D0.x;
        double vy2D = p03D3.y - p03D0.y;
        double vz2D = p03D3.z - p03D0.z;

        double vl2D = Math.sqrt(vx2D * vx2D + vy2D * vy2D + vz2D * vz2D); //vl2D is the length of the
        // transformed v vector

        double ux = p03D2.x - p03D1.x;
        double uy = p03D2.y - p03D1.y;
        double uz = p03D2.z - p03D1.z;

        double ul = Math.sqrt(ux * ux + uy * uy + uz * uz);

        // unit vectors of the transformed box edges
        double ux0 = 1;
        double ux1 = 0;
        double ux2 = 0;
        double uz0 = 0;
        double uz1 = 1;
        double uz2 = 0;
        double vx0 = 0;
        double vx1 = 1;
        double vx2 = 0;
        // _fontScale is always positive, 
        //no scaling with negative fontScale, so
        //_fontScale is always the size of the 3D transformed char
        double localFontScale = Math.abs(_fontScale * t3d.getScale());
        double eps = 0.1 * localFontScale;

        // Edges shorter than a tenth of a character keep the default axis set above, so a
        // collapsed box never divides by a near-zero length.
        if (uw2D > eps) {
            //p0, p1, p3 are not in one "line", we can calculate the trnsformed u vector

            ux0 = ux2D / uw2D;
            ux1 = uy2D / uw2D;
            ux2 = sz2D / uw2D;
        }

        if (vl2D > eps) {
            //p0, p1, p3 are not in one "line", we can calculate the trnsformed v vector
            vx0 = vx2D / vl2D;
            vx1 = vy2D / vl2D;
            vx2 = vz2D / vl2D;
        }

        if (ul > eps) {
            //p1, p2, p3 are not in one "line", we can calculate the trnsformed w vector
            uz0 = ux / ul;
            uz1 = uy / ul;
            uz2 = uz / ul;
        }

        // Box height in font units. For example, a 30.8-unit tall box at localFontScale 3.08 is 10
        // units high.
        currentHeight = Math.sqrt(vx2D * vx2D + vy2D * vy2D + vz2D * vz2D) / localFontScale;

        Font oldFont = g.getFont();

        g.setFont(text.getDefaultFont().getAWTFont());

        currentDefaultFontMetrics = g.getFontMetrics();

        // wrap must run before getTextHeight and doAutoSize, because both read the freshly rebuilt
        // wrappedLines and currentWidth.
        wrap(g, currentDefaultFontMetrics, p03D0, p03D1, localFontScale);


        AffineTransform origAT = (AffineTransform) GraphicsUtil.setAffineTransform(g, p03D0.x,
                p03D0.y, ux0 * localFontScale, ux1 * localFontScale, vx0 * localFontScale, vx1 * localFontScale);

        int lineCount = getLineCount();

        double textHeight = getTextHeight(g, currentDefaultFontMetrics);

        if (autoHeight || autoSize) {
            // Precedence reads as (height changed and not below the minimum) or autoSize. An
            // autoHeight request alone only resizes when the wrapped text got taller or shorter,
            // and never below minimumHeight.
            if (textHeight != currentHeight && textHeight >= minimumHeight || autoSize) {
                doAutoSize(t3d, p0, p03D0, p03D1, p03D3, textHeight, localFontScale,
                        ux0, ux1, ux2, vx0, vx1, vx2, uz0, uz1, uz2);
            }
            // autoHeight is a one-shot request and is consumed by this paint.
            autoHeight = false;
        } else if (!minimumHeightSet) {
            minimumHeight = currentHeight;
            minimumHeightSet = true;
        }
                              
        //parent paint is here because width and height has been recalculated
        //after setAutoHeight parent paints the frameshape again
        g.setTransform(origAT);
        super.paint(g, transformationMatrix, options, textColor, faceColor, highlightColor);

        Shape clip = g.getClip();
        String graphics2DClass = g.getClass().getName();
        // no clipping for the freehep EMF and PDF graphics
        if (!graphics2DClass.equals("org.freehep.graphicsio.emf.EMFGraphics2D")
                && !graphics2DClass.equals("org.freehep.graphicsio.pdf.PDFGraphics2D")) {
            if (clip == null) {
                g.setClip(getClip(t3d));
            } else {
                // Only the bounding rectangles of the two clips are intersected, not their exact
                // shapes. The original clip is put back at the end of paint.
                g.setClip(getClip(t3d).getBounds2D().createIntersection(clip.getBounds2D()));
            }
        }
        GraphicsUtil.setAffineTransform(g, p03D0.x, p03D0.y,
                ux0 * localFontScale, ux1 * localFontScale, vx0 * localFontScale,
                vx1 * localFontScale);

        Color defaultColor = g.getColor();
        if (textColor != null) {
            g.setColor(textColor);
        }
        Color backgroundColor = getBackground();
        if (backgroundColor == null) {
            // Without a background, the inverse of the current color is used. new Color(int)
            // ignores the alpha bits, so the result is opaque. For example, black 0xFF000000 gives
            // 0x00FFFFFF, which is white.
            backgroundColor = new Color(~g.getColor().getRGB());
        }

        // Per-row x positions indexed by |sub level| - 1. Index 0 starts at the row's x.
        // drawTextLine jumps back to a stored value when a script of the opposite sign follows, so
        // that a subscript and a superscript are stacked.
        double[] charSubLevelTop = new double[256];
        if ((options & PAINT_ANTIALIAS) != 0) {
            GraphicsUtil.setAntialias(g, true);
        }

        // y accumulates in font units from the vertical alignment offset. Each row adds its ascent
        // to reach the baseline before drawing, then adds its descent.
        double y = alignVertically(textHeight);
        for (int row = 0; row < getLineCount(); ++row) {
            MTextDocument.Portion line = getLine(row);
            double yt = y;
            y += line.getAscent(g, currentDefaultFontMetrics);
            double x = p03D0.x;
            if (isLineAligned(row)) {
                x += alignHorizontally(line.portionWidth(g, currentDefaultFontMetrics));
            }
            // Rows starting below the box height are skipped but still advance y. Partly visible
            // rows are cut by the clip.
            if (yt < currentHeight) {
                // The trailing newline is dropped so that it is neither drawn nor highlighted.
                if (line.endsWith('\n')) {
                    line = line.getPortion(0, line.length() - 1);
                }
                charSubLevelTop[0] = x;
                drawText(g, currentDefaultFontMetrics, line, row, x, p03D0.y + y, textColor,
                        backgroundColor, charSubLevelTop);
            }

            y += line.getDescent(g, currentDefaultFontMetrics);

        }
                              
        //draw text cursor
        if ((options & PAINT_FOCUSED) != 0 && isEditable()) {
            drawCursor(g, p03D0, currentDefaultFontMetrics, highlightColor, textHeight);
        }


        if ((options & PAINT_ANTIALIAS) != 0) {
            GraphicsUtil.setAntialias(g, false);
        }

        g.setTransform(origAT);
        g.setClip(clip);
        g.setColor(defaultColor);
        g.setFont(oldFont);
    }

    /**
     * Recalculates the four points of this text box.
     */
    private void doAutoSize(CTransform3D t3d, MPoint p0, DPoint3 p3dt0, DPoint3 p3dt1,
            DPoint3 p3dt3, double textHeight, double fontScale, double ux, double uy, double uz, double vx, double vy,
            double vz, double wx, double wy, double wz) {

        // expecting the representation of matrix to be the right one :)
        CTransform3D t3dNew = new CTransform3D(t3d);
        // The inverted view transform maps the recalculated device-space corners back to model
        // coordinates.
        t3dNew.invert();
        int ha = getHorizontalAlignment();
        int va = getVerticalAlignment();

        currentHeight = textHeight;
        // Text height and width come back from font units to device units. For example, 20 font
        // units at scale 3.08 gives 61.6.
        double h = textHeight * fontScale;
        double w = currentWidth * fontScale;
        DPoint3 p3dt1_t0 = new DPoint3(p3dt1);
        // Without autoSize only the height changes: p0 and p1 stay, and p2 and p3 move h along the
        // box's w and v axes.
        if (autoSize) {
            // The anchor follows the alignment. Center keeps the horizontal midpoint, right keeps
            // p1, and bottom keeps p3 in place. Only then is p0 replaced. Top-left keeps the given
            // p0.
            if (ha != ALIGN_LEFT || va != ALIGN_TOP) {
                if (ha == ALIGN_CENTER) {
                    DPoint3 center = new DPoint3((p3dt0.x + p3dt1.x) / 2, (p3dt0.y + p3dt1.y) / 2, (p3dt0.z + p3dt1.z) / 2);
                    // p3dt0 is the caller's object and is moved in place, so paint then draws the
                    // text from the new corner.
                    p3dt0.x = center.x - 0.5 * w * ux;
                    p3dt0.y = center.y - 0.5 * w * uy;
                    p3dt0.z = center.z - 0.5 * w * uz;
                } else if (ha == ALIGN_RIGHT) {
                    p3dt0.x = p3dt1.x - w * ux;
                    p3dt0.y = p3dt1.y - w * uy;
                    p3dt0.z = p3dt1.z - w * uz;
                }
                if (va == ALIGN_CENTER) {
                    DPoint3 middle = new DPoint3((p3dt0.x + p3dt3.x) / 2, (p3dt0.y + p3dt3.y) / 2, (p3dt0.z + p3dt3.z) / 2);
                    p3dt0.x = middle.x - 0.5 * h * vx;
                    p3dt0.y = middle.y - 0.5 * h * vy;
                    p3dt0.z = middle.z - 0.5 * h * vz;

                } else if (va == ALIGN_BOTTOM) {
                    p3dt0.x = p3dt3.x - h * vx;
                    p3dt0.y = p3dt3.y - h * vy;
                    p3dt0.z = p3dt3.z - h * vz;
                }

                DPoint3 p3 = new DPoint3(p3dt0);
                t3dNew.transform(p3);
                p0 = new MPoint(p3);

            }
            p3dt1_t0 = new DPoint3(p3dt0);
            p3dt1_t0.x += w * ux;
            p3dt1_t0.y += w * uy;
            p3dt1_t0.z += w * uz;

        }

        DPoint3 p3dt2_t0 = new DPoint3(p3dt1_t0);
        DPoint3 p3dt3_t0 = new DPoint3(p3dt0);
        p3dt2_t0.x += h * wx;
        p3dt2_t0.y += h * wy;
        p3dt2_t0.z += h * wz;
        p3dt3_t0.x += h * vx;
        p3dt3_t0.y += h * vy;
        p3dt3_t0.z += h * vz;


        t3dNew.transform(p3dt1_t0);
        t3dNew.transform(p3dt2_t0);
        t3dNew.transform(p3dt3_t0);
        MPoint[] points = new MPoint[4];
        points[0] = p0;
        points[1] = new MPoint(p3dt1_t0);
        points[2] = new MPoint(p3dt2_t0);
        points[3] = new MPoint(p3dt3_t0);
        // Calls the superclass directly so that this class's setPoints does not reset
        // minimumHeightSet.
        super.setPoints(points);

    }

    private void drawText(Graphics2D g, FontMetrics defaultFontMetrics,
            MTextDocument.Portion portion, int row, double x, double y, Color textColor, Color highlightColor,
            double[] subLevelT) {

        // Rows strictly between the selection rows are fully highlighted. On the start and end
        // rows only the columns from start or up to end are highlighted. Highlighted spans run
        // with the highlight color set on g and the text color passed along; plain spans pass
        // null.
        if (hasSelection()) {
            if (row > selectionStartRow && row < selectionEndRow) {
                //text of this row is highlighted
                g.setColor(highlightColor);
                drawTextLine(g, defaultFontMetrics, textColor, portion, x, y, subLevelT);
                g.setColor(textColor);
                return;

            } else if (row == selectionStartRow) {
                //draw begin of row
                drawTextLine(g, defaultFontMetrics, null, portion.getPortion(0, selectionStartColumn), x, y,
                        subLevelT);
                //draw middle of row
                g.setColor(highlightColor);
                if (selectionEndRow == selectionStartRow) {
                    // The end column can exceed the trimmed row, for example when the newline was
                    // cut off. The rest of the row is then highlighted.
                    if (selectionEndColumn <= portion.length()) {
                        //end of row highlighted
                        drawTextLine(g, defaultFontMetrics, textColor, portion.getPortion(0, selectionEndColumn), selectionStartColumn,
                                x, y, subLevelT);
                        g.setColor(textColor);
                        drawTextLine(g, defaultFontMetrics, null, portion, selectionEndColumn, x, y, subLevelT);
                    } else {
                        drawTextLine(g, defaultFontMetrics, textColor, portion, selectionStartColumn, x, y,
                                subLevelT);
                        g.setColor(textColor);
                    }
                } else {
                    drawTextLine(g, defaultFontMetrics, textColor, portion, selectionStartColumn, x, y, subLevelT);
                    g.setColor(textColor);
                }
                return;
            } else if (row == selectionEndRow) {
                //draw middle of row
                g.setColor(highlightColor);
                drawTextLine(g, defaultFontMetrics, textColor, portion.getPortion(0, selectionEndColumn), x, y,
                        subLevelT);
                g.setColor(textColor);
                //draw end of row
                drawTextLine(g, defaultFontMetrics, null, portion, selectionEndColumn, x, y, subLevelT);
                return;
            }
        }
        //no highlighting in this row
        drawTextLine(g, defaultFontMetrics, null, portion, x, y, subLevelT);

    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
    }

    @Override
    public void unselectContents() {
        super.unselectContents();
        // Row and column fields are not reset here; the next wrap recomputes them.
        selectionStartPosition = selectionEndPosition = 0;
    }

    private void drawTextLine(Graphics2D g, FontMetrics defaultFontMetrics,
            Color highlightColor, MTextDocument.Portion portion, int startColumn, double baseX, double baseY,
            double[] subLevelT) {
        double startX = 0;
        // The prefix up to startColumn is measured so that the remaining columns are drawn where
        // they would sit in the full row.
        if (startColumn > 0) {
            startX = portion.getPortion(0, startColumn).portionWidth(g, defaultFontMetrics);
            portion = portion.getPortion(startColumn, portion.length());
        }
        startX += baseX;
        drawTextLine(g, defaultFontMetrics, highlightColor, portion, startX, baseY, subLevelT);
    }

    /**
     * Draws lines with specified font. If highlightColor is not null highlighting is used.
     */
    private void drawTextLine(Graphics2D g, FontMetrics defaultFontMetrics, Color highlightColor,
            MTextDocument.Portion portion, double startX, double startY, double[] subLevelT) {
        if (portion.length() == 0) {
            return;
        }

        int startPos = portion.getStartPos();
        int endPos = portion.getEndPos();

        int startSectionIndex = text.getSectionIndexOfCharAt(startPos);
        int endSectionIndex = text.getSectionIndexOfCharAt(endPos);

        MTextDocument.Section section = text.getSection(startSectionIndex);
        MTextAttributes at = section.getAttributes();
        byte lastSubLevel = at.getSubLevel();
        int firstCharPos = section.getPosition();
        at.getDx();
        double sectionYOffset = text.getSectionShiftY(startSectionIndex);

        Color defaultForeground = g.getColor();

        // A portion inside one section is drawn in one call with that section's vertical shift.
        if (startSectionIndex == endSectionIndex) {//one single section
            startX = drawString(g, defaultFontMetrics, startX, startY - sectionYOffset,
                    portion.getPlainText(), startSectionIndex, defaultForeground, highlightColor);
            text.updateSubLevel(subLevelT, startX, startSectionIndex);
        } else { //need to iterate through all sections

            //process first section
            String sectionString = section.substring(startPos - firstCharPos);
            startX = drawString(g, defaultFontMetrics, startX, startY - sectionYOffset,
                    sectionString, startSectionIndex, defaultForeground, highlightColor);
            text.updateSubLevel(subLevelT, startX, startSectionIndex);
            //process middle sections
            for (int se = startSectionIndex + 1; se < endSectionIndex; ++se) {
                section = text.getSection(se);
                at = section.getAttributes();
                sectionString = section.getString();
                byte subscriptLevel = at.getSubLevel();
                // A script of the opposite sign to the previous one restarts at the x stored for
                // that level, drawing above or below it.
                if (subscriptLevel != 0 && subscriptLevel == -lastSubLevel) {
                    startX = subLevelT[Math.abs(lastSubLevel) - 1];
                }
                lastSubLevel = subscriptLevel;
                startX = startX + at.getDx();

                startX = drawString(g, defaultFontMetrics, startX, startY - text.getSectionShiftY(se),
                        sectionString, se, defaultForeground, highlightColor);
                text.updateSubLevel(subLevelT, startX, se);

            }

            //process last section
            if (endSectionIndex < text.getSectionCount()) {
                section = text.getSection(endSectionIndex);
                firstCharPos = section.getPosition();
                // endPos is past the portion's last character. When it equals the section's start,
                // nothing of that section belongs here.
                if (endPos != firstCharPos) {
                    at = section.getAttributes();
                    byte subscriptLevel = at.getSubLevel();
                    if (subscriptLevel != 0 && subscriptLevel == -lastSubLevel) {
                        startX = subLevelT[Math.abs(lastSubLevel) - 1];
                    }
                    lastSubLevel = subscriptLevel;
                    sectionString = section.substring(0, endPos - firstCharPos);
                    startX = startX + at.getDx();
                    startX = drawString(g, defaultFontMetrics, startX, startY - text.getSectionShiftY(endSectionIndex),
                            sectionString, endSectionIndex, defaultForeground, highlightColor);
                    text.updateSubLevel(subLevelT, startX, endSectionIndex);

                }
            }
        }

        g.setColor(defaultForeground);
    }

    private double drawString(Graphics2D g, FontMetrics defaultFontMetrics, double x, double y, String string,
            int sectionIndex, Color defaultForeground, Color highlightColor) {

        MTextDocument.Section section = text.getSection(sectionIndex);
        MTextAttributes at = section.getAttributes();
        MFont baseFont = at.getBaseFont();
        MFont defaultFont = text.getDefaultFont();

        double scale = at.getScale();
        FontMetrics fontMetrics;
        // Sections with their own base font measure through the section; otherwise the scaled
        // default font's metrics are used.
        if (baseFont != null) {
            g.setFont(GraphicsUtil.scaleFont(baseFont.getAWTFont(), scale));
            fontMetrics = section.getFontMetrics(g, defaultFont);
        } else {
            g.setFont(GraphicsUtil.scaleFont(defaultFont.getAWTFont(), scale));
            fontMetrics = g.getFontMetrics();
        }

        Color foreground = at.getForeground();
        g.setColor(foreground != null ? foreground : defaultForeground);
        GraphicsUtil.drawString(g, highlightColor, string, x, y);
        // Returns the x just past the drawn string, so that sections can be chained.
        return x + GraphicsUtil.doubleStringWidth(fontMetrics, string, g);
    }

    /**
     * Draw line on the text insertion place in selected node - in current row, at current col
     * numbers.
     */
    private void drawCursor(Graphics2D g, DPoint3 p3dt0, FontMetrics defaultFontMetrics,
            Color highlightColor, double textHeight) {

        // The cursor is drawn only with a highlight color, or for a selected empty box. A negative
        // position hides it.
        if ((highlightColor == null && !(isSelected() && isEmpty())) || cursorPosition < 0) {
            return;
        }

        double stringWidth = 0;

        if (cursorColumn > 0 && cursorRow < getLineCount()) {
            MTextDocument.Portion line = getLine(cursorRow);
            if (line.endsWith('\n')) {
                line = line.getPortion(0, line.length() - 1);
            }
            stringWidth = line.getPortion(0, cursorColumn).portionWidth(g,
                    defaultFontMetrics);
        }

        double y = alignVertically(textHeight);
        for (int i = 0; i < cursorRow; ++i) {
            MTextDocument.Portion line = getLine(i);
            y += line.getAscent(g, defaultFontMetrics) + line.getDescent(g, defaultFontMetrics);
        }

        // Clamps into 0..length-1; empty text gives 0. For example, with length 5 and the cursor
        // at 5, the clamped position is 4.
        int clippedPosition = Math.min(Math.max(cursorPosition, 0), Math.max(text.length() - 1, 0));
        int secIdx = text.getSectionIndexOfCharAt(clippedPosition);
        MTextDocument.Section sec = text.getSection(secIdx);
        // A cursor at the very end is already on the last character after clamping, so it must not
        // step back another section.
        if ((cursorPosition != text.length()) && (sec.getPosition() == clippedPosition) & secIdx > 0) {
            --secIdx;
            sec = text.getSection(secIdx);
        }

        MTextAttributes at = sec.getAttributes();

        double curAscent;
        double curStringWidth;
        boolean curAligned;
        if (getLineCount() == 0) {//if getLineCount() == 0, then cursorRow is also 0
            curAscent = defaultFontMetrics.getAscent();
            curStringWidth = 0;
            curAligned = true;
        } else {
            MTextDocument.Portion line = getLine(cursorRow);
            curAscent = line.getAscent(g, defaultFontMetrics);
            curStringWidth = line.portionWidth(g, defaultFontMetrics);
            curAligned = isLineAligned(cursorRow);
        }
        double xCursor = p3dt0.x + stringWidth;
        if (curAligned) {
            xCursor += alignHorizontally(curStringWidth);
        }
        double yCursor = p3dt0.y + curAscent + y;


        MTextAttributes lastAt = textAttributesAtCursor;
        MFont defaultFont = text.getDefaultFont();
        FontMetrics fontMetrics;
        if (lastAt != null) {
            MFont baseFont = lastAt.getBaseFont();
            if (baseFont == null) {
                baseFont = defaultFont;
            }
            byte subLevel = at.getSubLevel();
            byte lastSubLevel = lastAt.getSubLevel();
            double scale = lastAt.getScale();
            double size = baseFont.getSizeDouble() * scale;
            Font newFont = GraphicsUtil.scaleFont(baseFont.getAWTFont(), scale);
            // A smaller |sub level| at the cursor's section than in the cursor attributes means
            // text typed here would be raised or lowered. The cursor is shifted by the section
            // shift plus the attributes' dy times the font size.
            if (Math.abs(subLevel) < Math.abs(lastSubLevel)) {
                //the default char is a superscript
                yCursor -= (text.getSectionShiftY(secIdx) + lastAt.getDy() * size);
                fontMetrics = g.getFontMetrics(newFont);
            } else if (lastSubLevel != -subLevel && Math.abs(subLevel) <= Math.abs(lastSubLevel)) {
                fontMetrics = sec.getFontMetrics(g, defaultFont);
                yCursor -= text.getSectionShiftY(secIdx);
            } else { //last char is sub(or super)script
                // Otherwise the cursor is placed relative to the nearest earlier section with a
                // smaller |sub level|, if one exists.
                int prevIdx = getPreviousNormalTextSectionIndex();
                if (prevIdx >= 0) {
                    yCursor -= text.getSectionShiftY(prevIdx);
                }
                yCursor -= lastAt.getDy() * size;
                fontMetrics = g.getFontMetrics(newFont);
            }
        } else {
            fontMetrics = sec.getFontMetrics(g, defaultFont);
            yCursor -= text.getSectionShiftY(secIdx);
        }
        if (fontMetrics == null) {
            fontMetrics = defaultFontMetrics;
        }
        double ascent = fontMetrics.getAscent();
        double descent = fontMetrics.getDescent();
        g.drawLine((int) Math.round(xCursor),
                (int) Math.round(yCursor + descent),
                (int) Math.round(xCursor),
                (int) Math.round(yCursor - ascent));
    }

    /**
     * Breaks the text into lines. The lines are added to
     * wrappedLines.
     */
    private void wrap(Graphics2D g, FontMetrics defaultFontMetrics, DPoint3 p3dt0, DPoint3 p3dt1, double fontScale) {
        double ux = p3dt1.x - p3dt0.x;
        double uy = p3dt1.y - p3dt0.y;
        double uz = p3dt1.z - p3dt0.z;
        if (autoSize) {
            // With autoSize the width starts at 0 and grows to the widest line.
            currentWidth = 0;
        } else {
            // Box width in font units, the same unit as the line widths.
            currentWidth = Math.sqrt(ux * ux + uy * uy + uz * uz) / fontScale;
        }

        wrappedLines.clear();

        int p = 0; // begin pos index

        boolean lineTooLongFound = false;

        // Reset here; addLine and setRowAndColumn0 reassign cursorRow while lines are added.
        cursorRow = 0;
        // Scans only hard line breaks. The first line too wide for the box stops the scan, and
        // everything from p on is handed to MTextBoxModule.wrap. With autoSize no line is ever too
        // wide.
        for (int i = 0; i < text.length() && !lineTooLongFound; ++i) {
            if (text.charAt(i) != '\n') {
                continue;
            }

            MTextDocument.Portion line = text.getPortion(p, i);

            double stringWidth = line.portionWidth(g, defaultFontMetrics);
            if (autoSize && stringWidth > currentWidth) {
                currentWidth = stringWidth;
            }

            // Compared against the rounded width, so a line up to half a unit wider still fits.
            // For example, width 99.6 accepts a line of 100.
            if (stringWidth <= Math.round(currentWidth) || autoSize) {
                line = text.getPortion(p, i + 1); //add line-end '\n'

                addLine(line);
                p = i + 1;

                // Positions right after the newline belong to column 0 of the next row.
                // getLineCount() already counts the line just added.
                setRowAndColumn0(p);
            } else {
                lineTooLongFound = true;
            }
        }

        if (!lineTooLongFound) {
            MTextDocument.Portion line = text.getPortion(p, text.length());
            if (line.length() != 0) {
                double stringWidth = line.portionWidth(g, defaultFontMetrics);
                if (autoSize && stringWidth > currentWidth) {
                    currentWidth = stringWidth;
                }
                if (stringWidth <= Math.round(currentWidth) || autoSize) {
                    addLine(line);
                } else {
                    lineTooLongFound = true;
                }
            }
        }
        if (lineTooLongFound) {
            MTextBoxModule.wrap(this, p, g, defaultFontMetrics);
        }

        // A trailing newline gets an empty final row, so a cursor after it has a row and the row's
        // height is counted.
        if (text.endsWith('\n')) {
            addLine(text.getPortion(text.length(), text.length())); //dummy, add size of line-end '\n'
        }

    }

    /**
     * Only row 0 and rows following a space, tab or newline get the alignment offset. Rows broken
     * inside a word stay at the left edge.
     */
    private boolean isLineAligned(int row) {
        if (row == 0) {
            return true;
        }
        int lastPos = getLine(row - 1).getEndPos() - 1;
        // Character 0 is not in the set, so an empty previous row at position 0 does not align the
        // next one.
        char lastChar = lastPos < 0 ? 0 : text.charAt(lastPos);
        return " \t\n".indexOf(lastChar) >= 0;
    }

    /**
     * Works in font units and can go negative for lines wider than the box. For example, width 100
     * with a line of 60 gives 40 for RIGHT and 20 for CENTER.
     */
    private double alignHorizontally(double stringWidth) {
        double xPadd = 0;
        if (horizontalAlignment != ALIGN_LEFT) {
            if (horizontalAlignment == ALIGN_RIGHT) {
                xPadd = currentWidth - stringWidth;
            } else {
                xPadd = (currentWidth - stringWidth) / 2;
            }
        }
        return xPadd;
    }

    /**
     * Same idea vertically. For example, height 50 with text of 30 gives 20 for BOTTOM and 10 for
     * CENTER.
     */
    private double alignVertically(double textHeight) {
        double yPadd = 0;
        if (verticalAlignment != ALIGN_TOP) {
            if (verticalAlignment == ALIGN_BOTTOM) {
                yPadd = currentHeight - textHeight;
            } else {
                yPadd = (currentHeight - textHeight) / 2;
            }

        }
        return yPadd;
    }

    /**
     * Sets the cursor and selection rows to the current line count and
     * their columns to 0 if they are at the given character position.
     */
    void setRowAndColumn0(int position) {
        // Called right after a line is added, so row is the index of the line that follows.
        int row = getLineCount();
        if (cursorPosition == position) {
            cursorRow = row;
            cursorColumn = 0;
        }
        if (getSelectionStartPos() == position) {
            selectionStartRow = row;
            selectionStartColumn = 0;
        }
        if (getSelectionEndPos() == position) {
            selectionEndRow = row;
            selectionEndColumn = 0;
        }
    }

    /**
     * Adds a line to wrappedLines.
     * Side effect: cursorRow, cursorCol, selectionStartRow,
     * selectionStartCol, selectionEndRow, selectionEndCol
     * are set if the line contains the cursor or a
     * selection position.
     */
    void addLine(MTextDocument.Portion line) {
        int lineStartPos = line.getStartPos();
        int row = getLineCount();
        if (cursorPosition >= lineStartPos && cursorPosition <= line.getEndPos()) {
            cursorRow = row;
            cursorColumn = cursorPosition - lineStartPos;
            // A position just after a line's '\n' belongs to the start of the next row. For
            // example, with line "ab\n" starting at 0, position 3 gives row + 1, column 0.
            if (cursorColumn == line.length() && line.endsWith('\n')) {
                cursorColumn = 0;
                ++cursorRow;
            }
        }

        if (getSelectionStartPos() >= lineStartPos && getSelectionStartPos() <= line.getEndPos()) {
            selectionStartRow = row;
            selectionStartColumn = getSelectionStartPos() - lineStartPos;
            if (selectionStartColumn == line.length() && line.endsWith('\n')) {
                selectionStartColumn = 0;
                ++selectionStartRow;
            }
        }

        if (getSelectionEndPos() >= lineStartPos && getSelectionEndPos() <= line.getEndPos()) {
            selectionEndRow = row;
            selectionEndColumn = getSelectionEndPos() - lineStartPos;
            if (selectionEndColumn == line.length() && line.endsWith('\n')) {
                selectionEndColumn = 0;
                ++selectionEndRow;
            }
        }
        wrappedLines.add(line);
    }

    public int determinePosition(DPoint3 point, boolean nearest) {
        return MTextBoxModule.determinePosition(this, point, nearest);
    }

    private double getTextHeight(Graphics2D g, FontMetrics defaultFontMetrics) {
        int lineCount = getLineCount();
        double textHeight = 0;
        // Sums per-row ascent and descent, which differ for rows with scaled or shifted sections.
        if (lineCount == 0) {
            // no lines: use the height of the default font
            textHeight = defaultFontMetrics.getAscent() + defaultFontMetrics.getDescent();
        } else {
            for (int i = 0; i < lineCount; ++i) {
                MTextDocument.Portion line = getLine(i);
                textHeight += line.getAscent(g, defaultFontMetrics) + line.getDescent(g, defaultFontMetrics);
            }
        }
        return textHeight;
    }

    public String getPreBreakingChars() {
        return "";
    }

    public String getBreakingChars() {
        return " \t";
    }

    static final byte classVersion = 3;

    /**
     * The field order here must match readObject exactly. defaultWriteObject is never called, so
     * no field of this class is written except those listed here; actionMap is therefore null
     * after reading.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeByte(classVersion);
        text.writeExternal(oos);
        oos.writeDouble(fontScale);
        // Packs both alignments into one byte, horizontal in bits 0-1 and vertical in bits 2-3.
        // Each value is 0 to 2, so it fits two bits. For example, RIGHT (2) with BOTTOM (2) gives
        // 2 | 8 = 10, and readObject unpacks it with the 0x03 masks.
        oos.writeByte((byte) (horizontalAlignment | (verticalAlignment << 2)));
        oos.writeInt(cursorPosition);
        oos.writeInt(selectionStartPosition);
        oos.writeInt(selectionEndPosition);
        int flags = 0;
        if (autoSize) {
            flags |= 0x01;
        }
        oos.writeInt(flags);
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        byte readVersion = ois.readByte();
        // Streams from a newer class version are rejected. Older ones are read, with the fields
        // they lack handled by the version checks below.
        if (readVersion > classVersion) {
            throw new IOException("Cannot deserialize text object with future version (" + readVersion + ")");
        }
        text = new MTextDocument();
        text.readExternal(ois);

        // Version 0 streams carry no font scale. This class's constructor does not run on
        // deserialization, so fontScale keeps its Java default in that case.
        if (readVersion > 0) {
            fontScale = ois.readDouble();
        }

        if (readVersion > 2) {
            byte aligns = ois.readByte();
            horizontalAlignment = aligns & 0x03;
            verticalAlignment = (aligns >> 2) & 0x03;
        } else {
            horizontalAlignment = ALIGN_LEFT;
            verticalAlignment = ALIGN_TOP;
        }

        cursorPosition = ois.readInt();
        selectionStartPosition = ois.readInt();
        selectionEndPosition = ois.readInt();

        int flags = ois.readInt();
        autoSize = (flags & 0x01) != 0;
        // wrappedLines is transient and not in the stream. It must be recreated here, because
        // paint clears and refills it on every call. Cursor and selection rows and columns are
        // rebuilt there as well.
        wrappedLines = new ArrayList<MTextDocument.Portion>();
    }
}

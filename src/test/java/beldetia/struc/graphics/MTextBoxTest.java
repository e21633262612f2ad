/*
 * Tests a rich-text box in which the text is held as a document of sections, each with its own
 * attributes. Editing through the cursor, the selection and typing splits or joins these sections.
 * The tests cover formatting a selection as a subscript, and the escaped attribute-string form of
 * the text with its round trip. They also cover moving the cursor between newline-separated rows
 * and word wrapping when the box is painted into an image through a 3D transform.
 */
package beldetia.struc.graphics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.struc.CTransform3D;
import beldetia.struc.MPoint;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/**
 * Editing of a text box: typing, deleting, formatting, the text attribute string,
 * cursor rows and word wrapping when painted.
 */
class MTextBoxTest {

    @Test
    void typingFormattingAndDeletingEditTheRichText() {
        MTextBox box = new MTextBox();
        box.addString("H2O");
        // Moving to 1 without extending and then to 2 with extending selects the single character
        // 2.
        box.setCursorPos(1, false);
        box.setCursorPos(2, true);
        assertEquals("2", box.getSelectedString());
        // Formatting only the selected character must split the text into three sections: H, the
        // subscript 2, and O.
        box.setCurrentTextAttributes(new MTextAttributes(MTextAttributes.SET_SUBLEVEL, (byte) -1,
                null, null, 0.7, 0, -0.4));
        MTextDocument doc = box.getTextDocument();
        assertTrue(box.hasRichText());
        assertEquals(3, doc.getSectionCount());

        // typing after the subscript continues it
        box.setCursorPos(2, false);
        // Position 2 is right after the subscript, so the typed character joins section 1 and the
        // current sub level stays -1.
        box.addChar('2');
        assertEquals("H22O", box.getText());
        assertEquals("22", doc.getSection(1).getString());
        assertEquals(-1, box.getCurrentSubLevel());

        // deleting the subscript joins the rest again
        box.deleteCharBackward();
        // The backspace removed the typed 2. Deleting forward at position 1 removes the remaining
        // subscript, the plain neighbours merge, and no rich text is left.
        box.setCursorPos(1, false);
        box.deleteChar();
        assertEquals("HO", box.getText());
        assertEquals(1, box.getCursorPos());
        assertFalse(box.hasRichText());
    }

    @Test
    void textAttributeStringIsReadAndWrittenBack() {
        MTextBox box = new MTextBox();
        // Braces hold the attributes for the text that follows them, and escaped braces are
        // literal. The plain text is therefore CH4 {x}, in three sections: CH, the subscript 4,
        // and the bold red rest.
        box.setAttribute("text", "CH{subL=-1,scale=0.7,dy=-0.4}4{subL=0,scale=1,dy=0,bold,fg=#ff0000} \\{x\\}");
        MTextDocument doc = box.getTextDocument();
        assertEquals("CH4 {x}", box.getText());
        assertEquals(3, doc.getSectionCount());
        assertEquals(Color.RED, doc.getSection(2).getAttributes().getForeground());
        assertTrue(doc.getSection(2).getAttributes().getBaseFont().isBold());

        MTextBox copy = new MTextBox();
        // Writing the attribute string and reading it into a new box must reproduce both the
        // string and the section attributes.
        copy.setAttribute("text", box.getAttribute("text"));
        assertEquals(box.getAttribute("text"), copy.getAttribute("text"));
        assertEquals(doc.getSection(1).getAttributes(), copy.getTextDocument().getSection(1).getAttributes());
    }

    @Test
    void cursorMovesBetweenRowsAndSelectsToRowEnd() {
        MTextBox box = new MTextBox();
        box.setText("abc\nde\nfghij");
        // Position 5 is column 1 of row de. Moving up keeps column 1 in row abc (position 1), and
        // two moves down reach column 1 of fghij, at offset 7 + 1 = 8.
        box.setCursorPos(5, false);
        box.cursorUp(false);
        assertEquals(1, box.getCursorPos());
        box.cursorDown(false);
        box.cursorDown(false);
        assertEquals(8, box.getCursorPos());
        // Extending to the row end selects offsets 8 to 12, and deleteChar with a selection
        // removes the whole selection.
        box.cursorToRowEnd(true);
        assertEquals("ghij", box.getSelectedString());
        box.deleteChar();
        assertEquals("abc\nde\nf", box.getText());
    }

    @Test
    void paintingWrapsLongTextIntoRowsOfTheBox() {
        BufferedImage img = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 300, 300);
        // Scales model units by 30 pixels, flips y and shifts the origin to pixel (10, 200). The
        // box with corners (0, 5) and (4, 0) therefore covers x 10 to 130 and y 50 to 200.
        CTransform3D t = new CTransform3D();
        t.m00 = 30;
        t.m11 = -30;
        t.m22 = 30;
        t.m03 = 10;
        t.m13 = 200;

        MTextBox box = new MTextBox();
        box.setCorners(new MPoint(0, 5), new MPoint(4, 0));
        String text = "the quick brown fox jumps over the lazy dog";
        box.setText(text);
        // With the cursor at the end of the text, it must end up on the last wrapped row.
        box.setCursorPos(text.length(), false);
        box.paint(g, t, 0, Color.BLACK, null, null);

        // Rows are read after paint, which is where the test expects the wrapping to be laid out.
        int rows = box.getLineCount();
        assertTrue(rows > 1);
        // The wrapped rows together hold the text exactly once, spaces included, so joining them
        // gives back the original.
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < rows; i++) {
            joined.append(box.getLine(i).getPlainText());
        }
        assertEquals(text, joined.toString());
        assertEquals(rows - 1, box.cursorRow);

        // Counts non-white pixels inside the box's pixel area to check that text was drawn there.
        int dark = 0;
        for (int x = 10; x < 130; x++) {
            for (int y = 50; y < 200; y++) {
                if ((img.getRGB(x, y) & 0xffffff) != 0xffffff) {
                    ++dark;
                }
            }
        }
        assertTrue(dark > 0);
    }
}

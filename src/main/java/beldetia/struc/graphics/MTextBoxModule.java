package beldetia.struc.graphics;

import beldetia.struc.DPoint3;

import java.awt.FontMetrics;
import java.awt.Graphics2D;

/**
 * Editing and line breaking of an {@link MTextBox}: inserting and deleting text,
 * cursor movement by rows, word wrapping and hit testing.
 * <p>
 * Rows are the wrapped lines of the last painting; before the box is painted the
 * rows are the lines between hard line breaks.
 */
class MTextBoxModule {

    /**
     * Inserts a string at the cursor, replacing the selection. The new text gets the
     * attributes at the cursor (those of the selection when there is one).
     */
    static void addString(MTextBox box, String str) {
        MTextDocument doc = box.getTextDocument();
        // The attributes are read before the selection is removed, while they are still found at
        // the cursor.
        MTextAttributes at = box.getCurrentTextAttributes(0);
        int pos = box.getCursorPos();
        if (box.hasSelection()) {
            pos = box.getSelectionStartPos();
            doc.remove(pos, box.getSelectionEndPos() - pos);
            box.unselectContents();
        }
        // The cursor may lie past the end of the text, and inserting there would fail.
        pos = Math.max(0, Math.min(pos, doc.length()));
        doc.insert(pos, str, at);
        box.setCursorPos0(pos + str.length());
    }

    /**
     * Deletes the selection, or the character before the cursor.
     */
    static void deleteCharBackwards(MTextBox box) {
        if (deleteSelection(box)) {
            return;
        }
        int pos = box.getCursorPos();
        // Outside 1..length nothing is deleted and the cursor stays where it is.
        if (pos > 0 && pos <= box.getTextDocument().length()) {
            box.getTextDocument().remove(pos - 1, 1);
            box.setCursorPos0(pos - 1);
        }
    }

    /**
     * Deletes the selection, or the character after the cursor.
     */
    static void deleteChar(MTextBox box) {
        if (deleteSelection(box)) {
            return;
        }
        int pos = box.getCursorPos();
        if (pos >= 0 && pos < box.getTextDocument().length()) {
            box.getTextDocument().remove(pos, 1);
            box.setCursorPos0(pos);
        }
    }

    /**
     * Returns true when there was a selection to delete; the cursor then moves to its start.
     */
    private static boolean deleteSelection(MTextBox box) {
        if (!box.hasSelection()) {
            return false;
        }
        int start = box.getSelectionStartPos();
        box.getTextDocument().remove(start, box.getSelectionEndPos() - start);
        box.unselectContents();
        box.setCursorPos0(start);
        return true;
    }

    //------------------------------------------------------------------------------

    /**
     * Returns the start positions of the rows, followed by the text length.
     */
    private static int[] rowStarts(MTextBox box) {
        MTextDocument doc = box.getTextDocument();
        // These are the rows of the last painting. The extra last entry is at least the text
        // length, so every row has an end even when the rows are older than the last edit.
        int n = box.getLineCount();
        if (n > 0) {
            int[] starts = new int[n + 1];
            for (int i = 0; i < n; i++) {
                starts[i] = box.getLinePosition(i);
            }
            starts[n] = Math.max(doc.length(), box.getLine(n - 1).getEndPos());
            return starts;
        }
        // The box is not painted yet, so the rows are the hard lines. "ab\ncd" gives {0, 3, 5},
        // "ab\n" gives {0, 3, 3} with an empty last row, and empty text gives {0, 0}.
        String s = doc.getPlainText();
        int count = 1;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\n') {
                ++count;
            }
        }
        int[] starts = new int[count + 1];
        int k = 1;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\n') {
                starts[k++] = i + 1;
            }
        }
        starts[count] = s.length();
        return starts;
    }

    /** Returns the row of a position: the last row starting at or before it. */
    private static int rowOf(int[] starts, int pos) {
        int rows = starts.length - 1;
        int r = 0;
        // The extra last entry is skipped, so the end of the text stays in the last row. A
        // position equal to a row start belongs to that row: 3 in {0, 3, 5} is row 1.
        for (int i = 1; i < rows; i++) {
            if (starts[i] <= pos) {
                r = i;
            }
        }
        return r;
    }

    /** Returns the length of a row without its line break. */
    private static int rowLength(MTextBox box, int[] starts, int row) {
        MTextDocument doc = box.getTextDocument();
        int start = starts[row];
        // The end is capped because the rows may reach past text that was shortened after the last
        // painting.
        int end = Math.min(starts[row + 1], doc.length());
        // Only a line break is dropped; a wrapped row keeps its trailing blanks.
        if (end > start && doc.charAt(end - 1) == '\n') {
            --end;
        }
        return Math.max(0, end - start);
    }

    /** Keeps a position within the text (rows may be older than the last edit). */
    private static int clamp(MTextBox box, int pos) {
        return Math.max(0, Math.min(pos, box.getTextDocument().length()));
    }

    static void cursorUp(MTextBox box, boolean shiftDown) {
        int[] starts = rowStarts(box);
        int pos = box.getCursorPos();
        int row = rowOf(starts, pos);
        int newPos;
        // Up from the first row goes to the start of the text.
        if (row == 0) {
            newPos = 0;
        } else {
            // The column is kept but cut to the length of the target row, so the cursor stays
            // before its line break. Over "ab\ncd", position 4 (column 1) goes to 1.
            int col = pos - starts[row];
            newPos = starts[row - 1] + Math.min(col, rowLength(box, starts, row - 1));
        }
        box.setCursorPos(clamp(box, newPos), shiftDown);
    }

    static void cursorDown(MTextBox box, boolean shiftDown) {
        int[] starts = rowStarts(box);
        int pos = box.getCursorPos();
        int row = rowOf(starts, pos);
        int newPos;
        // Down from the last row goes to the end of the text.
        if (row >= starts.length - 2) {
            newPos = box.getTextDocument().length();
        } else {
            int col = pos - starts[row];
            newPos = starts[row + 1] + Math.min(col, rowLength(box, starts, row + 1));
        }
        box.setCursorPos(clamp(box, newPos), shiftDown);
    }

    static void cursowToRowStart(MTextBox box, boolean shiftDown) {
        int[] starts = rowStarts(box);
        box.setCursorPos(clamp(box, starts[rowOf(starts, box.getCursorPos())]), shiftDown);
    }

    static void cursowToRowEnd(MTextBox box, boolean shiftDown) {
        int[] starts = rowStarts(box);
        int row = rowOf(starts, box.getCursorPos());
        int end = starts[row] + rowLength(box, starts, row);
        // At the end of a wrapped row the position equals the start of the next row, and rowOf
        // counts that as the next row, so one step back keeps the cursor on this row. An empty row
        // is left as it is.
        if (row < starts.length - 2 && end >= starts[row + 1] && end > starts[row]) {
            --end;
        }
        box.setCursorPos(clamp(box, end), shiftDown);
    }

    //------------------------------------------------------------------------------

    /**
     * Breaks the text from <code>p</code> on into rows not wider than the box and adds
     * them with {@link MTextBox#addLine}. Rows break after a breaking character (space,
     * tab) or before a pre-breaking one; a word wider than the box is broken between
     * characters. Hard line breaks end rows.
     */
    static void wrap(MTextBox box, int p, Graphics2D g, FontMetrics fm) {
        MTextDocument doc = box.getTextDocument();
        String breaking = box.getBreakingChars();
        String preBreaking = box.getPreBreakingChars();
        double maxWidth = box.currentWidth;
        int n = doc.length();
        int lineStart = p;
        while (lineStart < n) {
            int hardEnd = lineStart;
            while (hardEnd < n && doc.charAt(hardEnd) != '\n') {
                ++hardEnd;
            }
            int lineEnd = hardEnd < n ? hardEnd + 1 : n;
            // A hard line that fits becomes one row, including its line break.
            if (width(doc, lineStart, hardEnd, g, fm) <= maxWidth) {
                box.addLine(doc.getPortion(lineStart, lineEnd));
                if (hardEnd < n) {
                    box.setRowAndColumn0(lineEnd);
                }
                lineStart = lineEnd;
                continue;
            }
            // Breaks are tried from left to right, and the last one that still fits is kept. The
            // first break that does not fit ends the search.
            int best = -1;
            for (int k = lineStart + 1; k <= hardEnd; k++) {
                // k is a break after the character at k - 1. A pre-breaking character at the very
                // end of the line gives no break.
                boolean canBreak = breaking.indexOf(doc.charAt(k - 1)) >= 0
                        || (k < hardEnd && preBreaking.indexOf(doc.charAt(k)) >= 0);
                if (!canBreak) {
                    continue;
                }
                // trailing blanks may hang over the edge
                int visibleEnd = k;
                while (visibleEnd > lineStart && breaking.indexOf(doc.charAt(visibleEnd - 1)) >= 0) {
                    --visibleEnd;
                }
                if (width(doc, lineStart, visibleEnd, g, fm) <= maxWidth) {
                    best = k;
                } else {
                    break;
                }
            }
            // No break fits, so the row breaks between characters. It takes at least one character
            // so the loop always advances, even when a single character is wider than the box.
            if (best < 0) {
                best = lineStart + 1;
                while (best < hardEnd && width(doc, lineStart, best + 1, g, fm) <= maxWidth) {
                    ++best;
                }
            }
            // A row that did not fit never takes the line break, which is left for a later row.
            box.addLine(doc.getPortion(lineStart, best));
            lineStart = best;
        }
    }

    private static double width(MTextDocument doc, int start, int end, Graphics2D g, FontMetrics fm) {
        return doc.getPortion(start, end).portionWidth(g, fm);
    }

    //------------------------------------------------------------------------------

    /**
     * Returns the text position at a point given in the text coordinates of the box
     * (font units, x to the right from the left edge, y downwards from the top edge),
     * using the rows of the last painting.
     *
     * @param nearest true: the character boundary nearest to the point;
     *                false: the start of the character under the point
     */
    static int determinePosition(MTextBox box, DPoint3 point, boolean nearest) {
        MTextDocument doc = box.getTextDocument();
        FontMetrics fm = box.currentDefaultFontMetrics;
        // The box is not painted yet, so the row is measured with the default font through an
        // off-screen graphics.
        if (fm == null) {
            fm = MTextDocument.getFontMetrics(null, doc.getDefaultFont().getAWTFont());
        }
        int[] starts = rowStarts(box);
        int rows = starts.length - 1;
        double y = 0;
        // A point below the last row hits the last row. A point above the first row hits the
        // first.
        int row = rows - 1;
        for (int r = 0; r < rows; r++) {
            MTextDocument.Portion line = doc.getPortion(starts[r], Math.min(starts[r + 1], doc.length()));
            y += line.getAscent(null, fm) + line.getDescent(null, fm);
            if (point.y < y) {
                row = r;
                break;
            }
        }
        int start = starts[row];
        int len = rowLength(box, starts, row);
        double lineWidth = width(doc, start, start + len, null, fm);
        double x = point.x;
        int align = box.getHorizontalAlignment();
        // Right-aligned and centred rows start later by the free space of the box: all of it, or
        // half of it.
        if (align == MTextBox.ALIGN_RIGHT) {
            x -= box.currentWidth - lineWidth;
        } else if (align == MTextBox.ALIGN_CENTER) {
            x -= (box.currentWidth - lineWidth) / 2;
        }
        int best = start;
        double prevW = 0;
        // Each prefix is measured from the row start because scripts and offsets keep widths from
        // adding up per character. The result never passes the row's line break.
        for (int k = start + 1; k <= start + len; k++) {
            double w = width(doc, start, k, null, fm);
            // With boundaries at widths 0, 10 and 20 and x = 16, nearest gives start + 2 because
            // 16 is past the midpoint 15; otherwise it gives start + 1 because 16 < 20. A negative
            // x gives start.
            if (nearest ? x >= (prevW + w) / 2 : x >= w) {
                best = k;
            } else {
                break;
            }
            prevW = w;
        }
        return best;
    }
}

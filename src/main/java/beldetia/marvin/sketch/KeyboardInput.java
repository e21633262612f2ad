package beldetia.marvin.sketch;

import beldetia.marvin.util.HourglassHandler;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.graphics.MTextBox;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The keyboard input of the sketcher.
 * <p>
 * While a text box has the focus, the typed characters and the cursor keys edit its text.
 * Otherwise the typed characters are collected as a key-in string naming what to draw next:
 * an element symbol ("C", "Cl", "Br") or an abbreviated group ("Ph", "COOH"); the names that
 * start with the key-in string are its possible completions. As soon as the key-in string
 * names exactly one thing (no longer name starts with it), the drawing mode for it is made
 * ({@link #getSketchMode()}); a name that is also the start of longer names ("C" of "Cl")
 * waits for the next key, Enter or End. A lone digit gives a bond ('1', '2', '3': single,
 * double, triple) or a ring of that many atoms ('4' to '9'). Backspace and Delete remove the
 * last key-in character; without key-in they delete the selection, and Delete with nothing
 * selected gives the eraser.
 */
public class KeyboardInput implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Bond length used for the ring pieces (C-C). */
    private static final double BOND_LENGTH = 1.54;

    private final MolEditor editor;
    private final StringBuilder keyin = new StringBuilder();
    /** Abbreviated groups by name, in the order they were given. */
    private Map<String, Molecule> abbreviations = new LinkedHashMap<String, Molecule>();
    private transient SketchMode sketchMode;
    private int templateNumber;
    private String temporaryClipboard;

    /**
     * @param editor the editor the drawing modes are made for and whose focused text box is
     *               edited
     */
    public KeyboardInput(MolEditor editor) {
        this.editor = editor;
    }

    /**
     * Sets the abbreviated groups that can be keyed in, by name. Each molecule is the group to
     * place (with its attachment point).
     */
    public void setAbbreviations(Map<String, Molecule> groups) {
        // Copied, so later changes to the caller's map have no effect here.
        abbreviations = new LinkedHashMap<String, Molecule>(groups);
    }

    /** The abbreviated groups that can be keyed in. */
    public Map<String, Molecule> getAbbreviations() {
        return Collections.unmodifiableMap(abbreviations);
    }

    // ------------------------------------------------------------------ key-in

    /** The key-in string typed so far, empty if none. */
    public String getKeyinString() {
        return keyin.toString();
    }

    /**
     * The names that start with the key-in string (letter case of the first letter ignored),
     * shortest first; empty without key-in.
     */
    public String[] getPossibleCompletions() {
        if (keyin.length() == 0) {
            return new String[0];
        }
        List<String> l = completionsOf(keyin.toString());
        return l.toArray(new String[l.size()]);
    }

    private List<String> completionsOf(String s) {
        List<String> l = new ArrayList<String>();
        for (int z = 1; z <= PeriodicSystem.LAST_ELEMENT; ++z) {
            String sym = PeriodicSystem.getSymbol(z);
            if (sym != null && startsWith(sym, s)) {
                l.add(sym);
            }
        }
        for (String name : abbreviations.keySet()) {
            // A name that is also an element symbol is listed once.
            if (startsWith(name, s) && !l.contains(name)) {
                l.add(name);
            }
        }
        // Shortest first, so the first completion is the one Enter takes; the exact match
        // comes before longer names of the same start.
        Collections.sort(l, (a, b) -> {
            boolean ea = a.equals(s), eb = b.equals(s);
            if (ea != eb) {
                return ea ? -1 : 1;
            }
            return a.length() != b.length() ? a.length() - b.length() : a.compareTo(b);
        });
        return l;
    }

    /**
     * Whether the name starts with the typed string; the first letter matches in any case,
     * the others exactly ("cl" and "Cl" both start "Cl", "CL" does not).
     */
    private static boolean startsWith(String name, String s) {
        // An empty key-in, or one longer than the name, never matches.
        if (s.length() == 0 || s.length() > name.length()) {
            return false;
        }
        if (Character.toUpperCase(name.charAt(0)) != Character.toUpperCase(s.charAt(0))) {
            return false;
        }
        // Past the first letter the match is case-sensitive.
        return name.regionMatches(1, s, 1, s.length() - 1);
    }

    /** The name the key-in string stands for exactly (first letter in any case), or null. */
    private String exactName(String s) {
        for (String c : completionsOf(s)) {
            // Every completion starts with s, so equal length means the same name up to the case
            // of its first letter.
            if (c.length() == s.length()) {
                return c;
            }
        }
        return null;
    }

    /**
     * The drawing mode made by the last key, null if the key did not finish a name. It is
     * taken only once: reading it clears it.
     */
    public SketchMode getSketchMode() {
        SketchMode m = sketchMode;
        sketchMode = null;
        return m;
    }

    /** The ring size picked by the last key ('4' to '9'), 0 if none. */
    public int getTemplateNumber() {
        return templateNumber;
    }

    /**
     * Takes a typed character: into the focused text box, or into the key-in string.
     *
     * @param c   the character; '\b' and DEL remove, '\t' completes the key-in string
     * @param hgh shows the hourglass while a drawing mode is made
     */
    public void add(char c, HourglassHandler hgh) {
        // Reset on every key, so a mode or ring size from an earlier key is never reported again.
        sketchMode = null;
        templateNumber = 0;
        MTextBox box = editor.getFocusedMTextBox();
        // A focused text box takes every character, Backspace, Delete and Tab included.
        if (box != null) {
            addToTextBox(box, c);
            return;
        }
        if (c == '\b' || c == '\u007f') {
            if (keyin.length() > 0) {
                keyin.setLength(keyin.length() - 1);
            } else if (editor.hasSelection()) {
                editor.edit(MolEditor.DELSEL);
            } else if (c == '\u007f') {
                // Delete with nothing selected: the eraser, deleting what is clicked next
                sketchMode = new RubberSM(editor);
            }
            return;
        }
        if (c == '\t') {
            complete();
            return;
        }
        // A digit counts as a bond or ring only at the start of a key-in; after letters it is part
        // of a name.
        if (keyin.length() == 0 && c >= '1' && c <= '9') {
            digit(c - '0');
            return;
        }
        // Any other character drops the key-in; parentheses are kept as part of names.
        if (!Character.isLetterOrDigit(c) && c != '(' && c != ')') {
            clear();
            return;
        }
        keyin.append(c);
        List<String> completions = completionsOf(keyin.toString());
        if (completions.isEmpty()) {
            // A key that continues no name starts a new key-in; an exact name before it is made.
            String pending = exactName(keyin.substring(0, keyin.length() - 1));
            if (pending != null) {
                resolve(pending, hgh);
            }
            keyin.setLength(0);
            // A digit or parenthesis cannot start a fresh key-in.
            if (Character.isLetter(c)) {
                keyin.append(c);
                completions = completionsOf(keyin.toString());
            }
            if (completions.isEmpty()) {
                keyin.setLength(0);
                return;
            }
        }
        // Made only when no longer name starts with the key-in; "C" waits because longer symbols
        // start with it.
        if (completions.size() == 1 && completions.get(0).length() == keyin.length()) {
            resolve(completions.get(0), hgh);
        }
    }

    /** A lone digit: a bond of that order (1 to 3), else a ring of that many atoms. */
    private void digit(int n) {
        // 1 to 3 are passed to createBondMol as the bond order.
        if (n <= 3) {
            sketchMode = new BondSM(editor, BondSM.createBondMol(n).getBond(0));
        } else {
            templateNumber = n;
            sketchMode = editor.createSM(createRing(n), false, null);
        }
    }

    /** A carbocycle of n atoms (a regular polygon of C-C bonds). */
    static Molecule createRing(int n) {
        Molecule m = new Molecule();
        // Circumradius that puts neighbouring atoms BOND_LENGTH apart: for n = 6 it is 1.54, for n
        // = 4 about 1.089.
        double r = BOND_LENGTH / (2 * Math.sin(Math.PI / n));
        MolAtom[] a = new MolAtom[n];
        for (int i = 0; i < n; ++i) {
            double t = 2 * Math.PI * i / n;
            a[i] = new MolAtom(6, r * Math.cos(t), r * Math.sin(t), 0);
            m.add(a[i]);
        }
        for (int i = 0; i < n; ++i) {
            // The (i + 1) % n index closes the ring with a bond from the last atom to the first.
            m.add(new MolBond(a[i], a[(i + 1) % n], 1));
        }
        m.setDim(2);
        return m;
    }

    /** Makes the drawing mode of a name (element or abbreviated group) and clears the key-in. */
    private void resolve(String name, HourglassHandler hgh) {
        // The key-in is cleared even when the name gives no mode.
        keyin.setLength(0);
        Molecule group = abbreviations.get(name);
        if (group != null) {
            // A clone is handed over, so the stored group is never changed by placing it.
            sketchMode = editor.createSM(group.cloneMolecule(), false, hgh);
            return;
        }
        int z = PeriodicSystem.getAtomicNumber(name);
        // A name that is no abbreviation and no element symbol makes no mode.
        if (z > 0) {
            sketchMode = editor.createSM(new Molecule(null, new MolAtom(z)), false, hgh);
        }
    }

    /**
     * Enter: finishes the key-in string if it names something exactly.
     *
     * @return true if a drawing mode was made
     */
    public boolean enter() {
        MTextBox box = editor.getFocusedMTextBox();
        if (box != null) {
            // A focused text box gets a newline, and that counts as handled.
            box.addChar('\n');
            return true;
        }
        // Only an exact name is taken, so Enter on "C" makes carbon even though longer names start
        // with it.
        String name = keyin.length() > 0 ? exactName(keyin.toString()) : null;
        if (name == null) {
            return false;
        }
        resolve(name, null);
        return sketchMode != null;
    }

    /** Whether a key-in string is being typed that is the start of some names. */
    public boolean isUnfinishedButCompletionPossible() {
        return keyin.length() > 0 && !completionsOf(keyin.toString()).isEmpty();
    }

    /** Completes the key-in string to its first completion and makes its drawing mode. */
    public void complete() {
        if (keyin.length() == 0) {
            return;
        }
        List<String> l = completionsOf(keyin.toString());
        if (!l.isEmpty()) {
            // The first completion is the shortest one, after the sort in completionsOf.
            resolve(l.get(0), null);
        } else {
            // A key-in no name starts with is dropped.
            keyin.setLength(0);
        }
    }

    /** Drops the key-in string (and a drawing mode not taken yet). */
    public void clear() {
        keyin.setLength(0);
        sketchMode = null;
        templateNumber = 0;
    }

    // ------------------------------------------------------------------ text box

    private void addToTextBox(MTextBox box, char c) {
        if (c == '\b') {
            box.deleteCharBackward();
        } else if (c == '\u007f') {
            box.deleteChar();
        } else {
            box.addChar(c);
        }
    }

    /**
     * Copies the selected text of the focused text box to the temporary clipboard.
     *
     * @param copy whether the selection is copied
     * @return true if the box has a selected text
     */
    public boolean insertChar(boolean copy) {
        MTextBox box = editor.getFocusedMTextBox();
        if (box == null || !box.hasSelection()) {
            return false;
        }
        if (copy) {
            temporaryClipboard = box.getSelectedString();
        }
        return true;
    }

    /**
     * Deletes the selected text of the focused text box; with <code>cut</code> it goes to the
     * temporary clipboard. Without a selection, a plain delete removes the character after
     * the cursor.
     *
     * @return true if text was removed
     */
    public boolean deleteChar(boolean cut) {
        MTextBox box = editor.getFocusedMTextBox();
        if (box == null) {
            return false;
        }
        if (box.hasSelection()) {
            if (cut) {
                temporaryClipboard = box.getSelectedString();
            }
            box.deleteChar();
            return true;
        }
        // Without a selection a cut removes nothing; a plain delete works only before the end of
        // the text.
        if (!cut && box.getCursorPos() < box.getText().length()) {
            box.deleteChar();
            return true;
        }
        return false;
    }

    /** The text copied or cut last from a text box, null if none. */
    public String getTemporaryTextClipboardContents() {
        return temporaryClipboard;
    }

    /** Moves the cursor to the start of the text; false without a focused text box. */
    public boolean cursorHome(boolean select) {
        MTextBox box = editor.getFocusedMTextBox();
        if (box == null) {
            return false;
        }
        box.setCursorPos(0, select);
        return true;
    }

    /** Moves the cursor to the end of the text; false without a focused text box. */
    public boolean cursorEnd(boolean select) {
        MTextBox box = editor.getFocusedMTextBox();
        if (box == null) {
            return false;
        }
        box.setCursorPos(box.getText().length(), select);
        return true;
    }

    public boolean cursorToRowStart(boolean select) {
        MTextBox box = editor.getFocusedMTextBox();
        if (box == null) {
            return false;
        }
        box.cursorToRowStart(select);
        return true;
    }

    public boolean cursorToRowEnd(boolean select) {
        MTextBox box = editor.getFocusedMTextBox();
        if (box == null) {
            return false;
        }
        box.cursorToRowEnd(select);
        return true;
    }

    public boolean cursorUp(boolean select) {
        MTextBox box = editor.getFocusedMTextBox();
        if (box == null) {
            return false;
        }
        box.cursorUp(select);
        return true;
    }

    public boolean cursorDown(boolean select) {
        MTextBox box = editor.getFocusedMTextBox();
        if (box == null) {
            return false;
        }
        box.cursorDown(select);
        return true;
    }

    public boolean cursorLeft(boolean select) {
        MTextBox box = editor.getFocusedMTextBox();
        if (box == null) {
            return false;
        }
        // Clamped to the start of the text.
        box.setCursorPos(Math.max(0, box.getCursorPos() - 1), select);
        return true;
    }

    public boolean cursorRight(boolean select) {
        MTextBox box = editor.getFocusedMTextBox();
        if (box == null) {
            return false;
        }
        // Clamped to the end of the text.
        box.setCursorPos(Math.min(box.getText().length(), box.getCursorPos() + 1), select);
        return true;
    }
}

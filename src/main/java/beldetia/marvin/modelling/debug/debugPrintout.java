package beldetia.marvin.modelling.debug;

import java.io.PrintStream;

/**
 * Indented debug output: incLevel opens a titled section, decLevel closes it; every line is
 * indented by the current level. Prints nothing while disabled.
 */
public class debugPrintout {

    private final PrintStream out;
    private boolean enabled = true;
    private int level = 0;
    /**
     * True while print has begun a line that no println has ended yet.
     */
    private boolean lineStarted = false;

    /** Prints to standard error. */
    public debugPrintout() {
        this(System.err);
    }

    public debugPrintout(PrintStream out) {
        this.out = out;
    }

    public void setEnabled(boolean b) {
        enabled = b;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getLevel() {
        return level;
    }

    /** Prints the title at the current level and indents what follows by one more level. */
    public void incLevel(String title) {
        println(title);
        // The level changes even while disabled, so sections stay balanced when output is switched
        // back on.
        level++;
    }

    public void decLevel() {
        // Extra decLevel calls stop at 0 instead of making the indentation negative.
        if (level > 0) {
            level--;
        }
    }

    /** Starts a new line at the current indentation; print then continues it. */
    public void startPrint() {
        if (!enabled) {
            return;
        }
        // A line left open by print is ended first, so the new line starts at the indentation.
        if (lineStarted) {
            out.println();
        }
        indent();
        lineStarted = true;
    }

    public void print(String s) {
        if (!enabled) {
            return;
        }
        if (!lineStarted) {
            indent();
            lineStarted = true;
        }
        out.print(s);
    }

    public void println(String s) {
        if (!enabled) {
            return;
        }
        if (!lineStarted) {
            indent();
        }
        out.println(s);
        lineStarted = false;
    }

    /** Ends the current line. */
    public void println() {
        if (!enabled) {
            return;
        }
        out.println();
        lineStarted = false;
    }

    private void indent() {
        for (int i = 0; i < level; i++) {
            out.print("  ");
        }
    }
}

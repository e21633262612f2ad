package beldetia.marvin.sketch.swing;

import beldetia.marvin.util.text.StringTree;

/**
 * The dialog listing the abbreviated groups by name; choosing one calls
 * {@link SketchPanel#selectAbbrevGroup(String)}.
 */
public interface AbbrevGroupsDialog {

    /** Sets the names shown, as a tree grouped by their leading characters. */
    void setNames(String[] names);

    /**
     * Sets the names shown from a tree that has already been built.
     */
    void setStringTree(StringTree tree);
}

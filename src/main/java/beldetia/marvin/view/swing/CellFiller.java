package beldetia.marvin.view.swing;

import beldetia.struc.MDocument;

/**
 * Abstract base class that defines operations about filling viewpanel cell providers with MDocument data.
 */
abstract public class CellFiller {
    private boolean showSingleCellLabel;
    private boolean fieldsShown;
    private boolean molNameShown;
    private boolean genNameShown;
    private boolean smilesShown;
    private String[] incFields;
    /**
     * Null means no SD coloring is applied; set through setSDFColoring.
     */
    private SDFColoring sdfColoring;

    /**
     * Constructs an empty CellFiller instance.
     */
    public CellFiller() {
        showSingleCellLabel = false;
        sdfColoring = null;
        fieldsShown = false;
        molNameShown = false;
        genNameShown = false;
        smilesShown = false;
        // An empty array rather than null, so callers can iterate the selected fields without a
        // null check until setSelectedFields is called.
        incFields = new String[0]; // no fields
    }

    /**
     * Returns true if the single cell label is shown.
     */
    public boolean isSingleCellLabelShown() {
        return showSingleCellLabel;
    }

    /**
     * Returns the coloring which has to be performed
     *
     * @return a <code>SDFColoring</code>, or <code>null</code> if no coloring is set
     */
    public SDFColoring getSDFColoring() {
        return sdfColoring;
    }

    /**
     * Set the coloring which has to be performed or not
     *
     * @param coloring
     */
    public void setSDFColoring(SDFColoring coloring) {
        sdfColoring = coloring;
    }

    /** Set visible the molecule label.
     */
    public void setSingleCellLabelShown(boolean b) {
        showSingleCellLabel = b;
    }

    /** Returns true if the molecule name is shown.
     */
    public boolean isMolNameShown() {
        return molNameShown;
    }

    /** Setup be shown molecule names.
     *
     * @param set shown flag
     */
    public void setMolNameShown(boolean set) {
        molNameShown = set;
    }

    /** Returns true if generated name is shown.
     */
    public boolean isGenNameShown() {
        return genNameShown;
    }

    /** Setup be shown generated names.
     *
     * @param set shown flag
     */
    public void setGenNameShown(boolean set) {
        genNameShown = set;
    }

    /** Return true if SMILES string is shown.
     */
    public boolean isSMILESShown() {
        return smilesShown;
    }

    /** Setup be shown SMILES strings.
     *
     * @param set shown flag
     */
    public void setSMILESShown(boolean set) {
        smilesShown = set;
    }

    /** Returns true if field data is displayed.
     */
    public boolean getFieldsShown() {
        return fieldsShown;
    }

    /** Setup be shown field information.
     *
     * @param set shown flag
     */
    public void setFieldsShown(boolean set) {
        fieldsShown = set;
    }

    /** Returns the selected SD fields.
     *
     * @return selected SD fileds
     */
    public String[] getSelectedFields() {
        // Returns the stored array itself, so a caller that modifies it changes this filler's
        // selection.
        return incFields;
    }

    /** Setup the selected SD fields.
     *
     * @param sel selected SD fileds
     */
    public void setSelectedFields(String[] sel) {
        // The array is stored as given, not copied, so later changes to it by the caller show
        // through getSelectedFields; null is accepted and then returned as is.
        incFields = sel;
    }

    /**
     * Should set a custom cell provider's properties from the specified MDocument.
     * @param row row index
     * @param m MDocument
     * @param selectedIds selected fields
     * @param column column index
     */
    abstract public void fillCellInViewApp(int row, MDocument m, String selectedIds, int column);

}

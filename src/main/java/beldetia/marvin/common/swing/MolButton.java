package beldetia.marvin.common.swing;

import javax.swing.JButton;

/**
 * A push button of a viewer cell (the "B" cell component). It knows the
 * index of the cell it belongs to; ViewHandler.mouseReleasedOver receives it.
 */
public class MolButton extends JButton {

    private static final long serialVersionUID = 1L;

    /**
     * Any value is stored. Nothing here checks it against the number of cells.
     */
    private int cellIndex;

    public MolButton(String text, int cellIndex) {
        super(text);
        this.cellIndex = cellIndex;
    }

    public int getCellIndex() {
        return cellIndex;
    }

    public void setCellIndex(int i) {
        cellIndex = i;
    }
}

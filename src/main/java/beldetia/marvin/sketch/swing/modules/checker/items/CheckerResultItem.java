package beldetia.marvin.sketch.swing.modules.checker.items;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.fixers.StructureFixer;

import java.util.List;

/**
 * Result item for the AutomaticChecker module panel. Computed results of
 * different checkers are converted into this format for easier use in the
 * user interface.
 */
public class CheckerResultItem extends DefaultCheckerItem {

	/** Checker result */
	private StructureCheckerResult result = null;
	/** One or more fixer objects to fix the error reported by the result */
	private List<StructureFixer> fixerList = null;
	/** Currently selected fixer index */
	private int selectedFixerIndex = 0;
	/** Result is highlighted in the task panel */
	private boolean higlighted = false;

	/**
	 * Constructor.
	 * 
	 * @param result the result of the corresponding checker
	 * @param fixerList one or more fixer objects
	 */
    public CheckerResultItem(final StructureCheckerResult result, final List<StructureFixer> fixerList) {
		// The id and checker class are null because a result item only describes a finished check.
		// An editor class is set only when at least one fixer exists. Both result and fixerList
		// must be non-null, or construction throws.
		super(
		        null, 
		        result.getName(), 
		        result.getDescription(), 
		        result.getHelpText(), 
		        result.getIcon(), 
		        null, // no checker class name
                fixerList.size() < 1 ? null : 
                    "beldetia.marvin.sketch.swing.modules.checker.editors.DefaultCheckerResultEditor");

        this.result = result;
		this.fixerList = fixerList;
	}

	/**
	 * Get the result of the checker.
	 * 
	 * @return the result
	 */
	public StructureCheckerResult getResult() {
		return result;
	}

	/**
	 * Get back the fixer or fixers used to fix the error reported by the
	 * result. 
	 */
	public StructureFixer[] getFixers() {
		// Each call returns a new array, so changing it does not change the item's list.
		return fixerList.toArray(new StructureFixer[fixerList.size()]);
	}

	/**
	 * Get the index of the current selected fixer. This is only used in
	 * connection with the task panel.
	 * 
	 * @return the index of the selected fixer 
	 */
	public int getSelectedFixerIndex() {
		// The index is not checked against the fixer list. It stays 0 even when there are no
		// fixers, so callers must test isFixable first.
		return selectedFixerIndex;
	}

	/**
	 * Set the currently selected fixer.
	 * 
	 * @param selectedFixerIndex the index of the currently selected fixer 
	 */
	public void setSelectedFixerIndex(int selectedFixerIndex) {
		this.selectedFixerIndex = selectedFixerIndex;
	}

	/**
	 * Fixer object is available.
	 * 
	 * @return true if at least one fixer is available 
	 */
	public boolean isFixable() {
		// This agrees with the constructor's choice of editor: an item is fixable exactly when it
		// has a result editor.
		return fixerList.size() > 0;
	}

	/**
	 * The item is highlighted in the task panel. If there is a selected fixer
	 * for the result (in the taskPanel) the fixer panel is also shown.
	 * 
	 * @return true if item is selected in the task panel
	 */
	public boolean isHiglighted() {
		return higlighted;
	}

	/**
	 * Mark the item as higlighted.
	 * 
	 * @param higlighted true if item is highlighted in the task panel
	 */
	public void setHiglighted(boolean higlighted) {
		this.higlighted = higlighted;
	}
}

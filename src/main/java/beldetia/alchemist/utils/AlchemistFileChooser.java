package beldetia.alchemist.utils;

import beldetia.marvin.common.swing.modules.MolFileFilter;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * The file chooser of Alchemist applications: a JFileChooser that takes its filters as arrays,
 * with the molecule file filters as defaults.
 */
public class AlchemistFileChooser extends JFileChooser {

	private static final long serialVersionUID = 1L;

	private static final String[] OPEN_FORMATS = {"mrv", "mol", "sdf", "rxn", "smiles", "smarts", "cxsmiles"};

	private static final String[] SAVE_FORMATS = {"mrv", "mol", "sdf", "smiles", "cxsmiles"};

	/**
	 * Adds the filters in order; the first one becomes the selected filter.
	 *
	 * @param filters the filters, may be null
	 */
	public void addFileFilters(FileFilter[] filters) {
		if (filters == null) {
			return;
		}
		for (FileFilter f : filters) {
			addChoosableFileFilter(f);
		}
		// An empty array adds nothing and leaves the current filter selected.
		if (filters.length > 0) {
			// Selected only after all filters are added, so the first filter becomes the current
			// one.
			setFileFilter(filters[0]);
		}
	}

	/**
	 * @return the molecule formats offered when opening a file
	 */
	public static FileFilter[] getDefaultOpenFileFilters() {
		return filters(OPEN_FORMATS);
	}

	/**
	 * @return the molecule formats offered when saving a file
	 */
	public static FileFilter[] getDefaultSaveFileFilters() {
		return filters(SAVE_FORMATS);
	}

	private static FileFilter[] filters(String[] formats) {
		// Each call builds a new array with new filters, one per format, in the order of the
		// format array.
		FileFilter[] r = new FileFilter[formats.length];
		for (int i = 0; i < formats.length; i++) {
			r[i] = new MolFileFilter(formats[i]);
		}
		return r;
	}
}

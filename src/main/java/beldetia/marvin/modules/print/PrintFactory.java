/*
 * Builds the PrintProvider for a print type by reflection: each type picks a class name and
 * matching constructor argument types and values, then the class is loaded and constructed with
 * them. The serialized file and molecule count are used only by type 2.
 */
package beldetia.marvin.modules.print;

import beldetia.marvin.util.PrintConstants;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.Color;
import java.io.File;

class PrintFactory implements PrintConstants {

	private ViewPanel viewPanel;
	private File tserFile = null;
	/**
	 * Stays -1 when the one-argument constructor is used.
	 */
	private int tserMolcount = -1;

	/**
	 * Constructor
	 */
	public PrintFactory(ViewPanel viewPanel) {
		this.viewPanel = viewPanel;
	}

	/**
	 * Constructor
	 */
	public PrintFactory(ViewPanel viewPanel, File tserFile, int tserMolcount) {
		this.viewPanel = viewPanel;
		this.tserFile = tserFile;
		this.tserMolcount = tserMolcount;
	}

	/**
	 * Uploads the extended PrintProvider class:
	 * printProviderClassName = "beldetia.marvin.modules.print.SimpleCellPanel" or
	 * printProviderClassName = "beldetia.marvin.modules.print.SinglePageTable" or
	 * the multi page supported print provider of the view handler
	 */
	public PrintProvider createPrintProvider(int type) throws InstantiationException {
		PrintProvider printProvider = null;
		String className = null;
		Class[] constructorArgsType = null;
		Object[] initargs = null;

		// Type 0 prints the selected cell on the background color for its molecule's dimension;
		// with no canvas at the selected index it fails before loading any class.
		if (type == 0) {
			className = "beldetia.marvin.modules.print.SimpleCellPanel";
			int cellIndex = viewPanel.getSelectedCellIndex();
			ViewCanvas canvasObj = viewPanel.getCanvas(cellIndex);
			if (canvasObj == null) {
				throw new InstantiationException("No cell selected for printing");
			}
			int molGraphDim = canvasObj.getDocument().getMainMoleculeGraph().getDim();
			constructorArgsType = new Class[]{ViewCanvas.class, Color.class};
			Color backgroundColor = viewPanel.getMolbg(molGraphDim);
			initargs = new Object[]{canvasObj, backgroundColor};
		} else if (type == 1) {
			className = "beldetia.marvin.modules.print.SinglePageTable";
			constructorArgsType = new Class[]{ViewPanel.class};
			initargs = new Object[]{viewPanel};
		} else if (type == 2) {
			className = viewPanel.getViewHandler().getMultiPageSupportedPrintProviderClassName();
			constructorArgsType = new Class[]{ViewPanel.class, File.class, Integer.class};
			// tserMolcount is autoboxed to Integer to match Integer.class, so the provider's
			// constructor must declare Integer, not int.
			initargs = new Object[]{viewPanel, tserFile, tserMolcount};
		}
		if (className != null) {
			try {
				Class providerClass = Class.forName(className);
				if (constructorArgsType == null) {
					printProvider = (PrintProvider)providerClass.newInstance();
				} else {
					printProvider = (PrintProvider)providerClass.getConstructor(constructorArgsType).newInstance(initargs);
				}
			} catch (Exception exc) {
				throw new InstantiationException(exc.getMessage());
			}
		}
		// Reached for a type other than 0, 1 or 2, or when the view handler returns no class name
		// for type 2.
		if (className == null) {
			throw new InstantiationException("PrintProvider extended class is not found.");
		}

		return printProvider;
	}
}

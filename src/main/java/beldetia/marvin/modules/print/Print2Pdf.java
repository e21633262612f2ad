/*
 * Exports the view content to a PDF file. Callers set the ViewPanel, call initSettings to take the
 * default page format and choose the output file, then call doPrint. For type 2 the table is first
 * saved in the background, and the PDF is built from SerializeEndListener once saving ends; other
 * types build it at once. createPdf0 gets a PrintProvider from PrintFactory and drives a PDF
 * exporter, loaded by class name, page by page through callbacks named by string.
 */
package beldetia.marvin.modules.print;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.CancelPrintException;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.PrintControl;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * Print "real" document to PDF.
 */
public class Print2Pdf implements PrintControl {

	/**
	 * Gives the content, the parent for dialogs and the target for error reports; it must be set
	 * before initSettings or doPrint.
	 */
	private ViewPanel viewPanel;
	/**
	 * Passed to PrintFactory: 0 prints the selected cell, 1 a single-page table, 2 the view
	 * handler's multi-page provider; 2 also sends doPrint down the serializing path.
	 */
	private int type = 0;
	private PageFormat pageFormat = null;
	private File outputPdf = null;

	/**
	 * Empty constructor.
	 */
	public Print2Pdf() {
	}

	/**
	 * Structure-panel ViewPanel object constructor.
	 */
	public Print2Pdf(ViewPanel viewPanel) {
		setContent(viewPanel);
	}

	/* (non-Javadoc)
	 * @see beldetia.marvin.util.PrintControl#setContent(java.lang.Object)
	 */
	public void setContent(Object panel) throws ClassCastException {
		this.viewPanel = (ViewPanel)panel;
	}

	/* (non-Javadoc)
	 * @see beldetia.marvin.util.PrintControl#initSettings(int)
	 */
	public void initSettings(int type) throws CancelPrintException {
		this.type = type;
		pageFormat = PrinterJob.getPrinterJob().defaultPage();
		outputPdf = openFileChooser();
		if (outputPdf == null) {
			outputPdf = new File("output.pdf");
		}
	}

	private File openFileChooser() throws CancelPrintException {
		String confirmMessage;
		JFileChooser chooser = new JFileChooser();
		chooser.putClientProperty("FileChooser.readOnly", Boolean.TRUE);
		// make a file filter
		FileFilter pdfFileFilter = new FileFilter() {
			public boolean accept(File f) {
				return f.getName().endsWith(".pdf");
			}
			public String getDescription() {
				return "Adobe Acrobat Document (.pdf)";
			}
		};
		FileFilter acceptAllFileFilter = chooser.getAcceptAllFileFilter();
		chooser.addChoosableFileFilter(pdfFileFilter);
		chooser.setFileFilter(acceptAllFileFilter);
		if (chooser.showSaveDialog(viewPanel) == JFileChooser.APPROVE_OPTION) {
			File fileChooserFileName = chooser.getSelectedFile();
			// An existing file is deleted here, during initSettings, once the user confirms, so it
			// is gone even if the export later fails; any answer but Yes, or a failed delete,
			// throws CancelPrintException.
			if (fileChooserFileName.exists()) {
				confirmMessage = "Are you sure to overwrite\n" + fileChooserFileName.getAbsolutePath();
				if (JOptionPane.showConfirmDialog(viewPanel, confirmMessage) == JOptionPane.YES_OPTION) {
					// remove an existing file
					if (!fileChooserFileName.delete()) {
						confirmMessage = "Cannot overwrite " + fileChooserFileName.getAbsolutePath();
						throw new CancelPrintException(confirmMessage);
					}
				} else {
					confirmMessage = "The user denied to overwrite " + fileChooserFileName.getAbsolutePath();
					throw new CancelPrintException(confirmMessage);
				}
			}
			return fileChooserFileName;
		}
		throw new CancelPrintException("Print to PDF is canceled by selecting output file");
	}

	/* (non-Javadoc)
	 * @see beldetia.marvin.util.PrintControl#doPrint()
	 */
	public void doPrint() {
		// Type 2 needs the table saved to a file first; the work continues in SerializeEndListener
		// on the "fileSaveEnd" event.
		if (type == 2) {
			TableSerializer serializeObj = new TableSerializer(viewPanel);
			serializeObj.addListener(new SerializeEndListener());
			serializeObj.saveViewPanelInBackground();
		} else {
			try {
				createPdf(outputPdf, pageFormat, null, -1);
			} catch (IOException ioExc) {
				viewPanel.getErrorDisplay().error("Print to PDF failed.", ioExc);
			}
		}
	}

	private void createPdf(File file, PageFormat pageFormat, File tserFile, int tserMolcount) throws IOException {
		// On the event dispatch thread the export runs in a new thread so it does not block that
		// thread; there an IOException is only printed, while off that thread it propagates to the
		// caller.
		if (SwingUtilities.isEventDispatchThread()) {
			Runnable runnable = new Runnable() {
				public void run() {
					try {
						createPdf0(file, pageFormat, tserFile, tserMolcount);
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
				}
			};
			new Thread(runnable).start();
		} else {
			createPdf0(file, pageFormat, tserFile, tserMolcount);
		}
	}

	private void createPdf0(File file, PageFormat pageFormat, File tserFile, int tserMolcount) throws IOException {
		// get page size
		Dimension paperSize = new Dimension();
		// The PDF page gets the imageable size, not the full paper: a 612x792 page with 72-point
		// margins gives 468x648.
		paperSize.setSize(pageFormat.getImageableWidth(), pageFormat.getImageableHeight());
		// create & initialise current print provider instance
		PrintProvider printProvider = null;
		try {
			if (type == 2) {
				printProvider = new PrintFactory(viewPanel, tserFile, tserMolcount)
				.createPrintProvider(type);
			} else {
				printProvider = new PrintFactory(viewPanel)
				.createPrintProvider(type);
			}
		} catch (InstantiationException ie) {
			viewPanel.getErrorDisplay().error(ie.getMessage(), ie);
			return;
		}

		// create the PDF file exporter
		String pdfExporterClass = "beldetia.marvin.io.formats.vectgraphics.PdfExport";
		CallbackIface exporter = null;
		Graphics2D g2d = null;
		Object status = null;
		try {
			// The exporter is resolved by class name at run time; a null result or a
			// SecurityException becomes an IOException.
			exporter = (CallbackIface)MarvinModule.loadClass(pdfExporterClass, viewPanel);
			if (exporter == null) {
				throw new IOException("Cannot instantiate PDF exporter.");
			}
			g2d = (Graphics2D)exporter.callback("createPdfDocument",
					new Object[]{new FileOutputStream(file), paperSize, new Boolean(printProvider.hasMorePages())});
			if (g2d == null) {
				throw new IOException("Cannot create PDFGraphics2D.");
			}
		} catch (SecurityException se) {
			se.printStackTrace();
			throw new IOException(se.getMessage());
		}

		// print page-by-page
		int pnum = 0;
		// The loop relies on print changing hasMorePages; SimpleCellPanel reports false after page
		// 0 is printed, so it yields one page.
		while (printProvider.hasMorePages()) {
			// Page labels are 1-based, so pnum 0 opens as "1"; a non-null callback status is an
			// IOException that is rethrown without calling endExport.
			status = exporter.callback("openPage",
					new Object[]{g2d, paperSize, new Integer(pnum + 1).toString()});
			if (status != null) {
				throw (IOException)status;
			}
			try {
				printProvider.print(g2d, pageFormat, pnum);
			} catch (PrinterException pe) {
				status = exporter.callback("closePage", g2d);
				if (status != null) {
					throw (IOException)status;
				}
				exporter.callback("endExport", g2d);
				return;
			}
			status = exporter.callback("closePage", g2d);
			if (status != null) {
				throw (IOException)status;
			}
			pnum++;
		}
		exporter.callback("endExport", g2d);
		String message = "Printing into PDF format was successful.\n" +
		"The output is saved into \n" + file.getAbsolutePath();
		JOptionPane.showMessageDialog(viewPanel, message);
	}


	/**
	 * This is an internal class is invoked after table serializing.
	 */
	private class SerializeEndListener implements PropertyChangeListener {
		/**
		 * The listener removes itself before exporting, so a later save event does not start a
		 * second export.
		 */
		public void propertyChange(PropertyChangeEvent e) {
			File tserFile = null;
			int tserMolcount = -1;
			String propertyName = e.getPropertyName();
			if (propertyName != null && propertyName.equals("fileSaveEnd")) {
				TableSerializer serializeObj = (TableSerializer)e.getNewValue();
				serializeObj.removeListener(this);
				tserFile = serializeObj.getFile();
				tserMolcount = serializeObj.getMolCount();
				try {
					createPdf(outputPdf, pageFormat, tserFile, tserMolcount);
				} catch (IOException ioExc) {
					viewPanel.getErrorDisplay().error("Print to PDF failed.", ioExc);
				}
			}
		}
	}

}

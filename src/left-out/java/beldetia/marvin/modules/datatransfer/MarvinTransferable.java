/*
 * Base class for clipboard transfer objects that each offer one DataFlavor. The last setter called
 * sets the direction: setMolecule marks an export and setTransfer an import, and getTransferData
 * then calls the matching abstract hook in the subclass. createMoleculeFromInputStream is the
 * shared import path; it turns a byte stream into a Molecule and retries from the first 20 lines
 * when format detection fails.
 */
package beldetia.marvin.modules.datatransfer;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.formats.pdb.PDBReader;
import beldetia.marvin.util.MolLoader;
import beldetia.struc.Molecule;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public abstract class MarvinTransferable implements MTransferable {

    /**
     * The flavor provided
     */
    protected DataFlavor flavor = null;
    
    /**
     * Format is used to create a MolInputStream
     */
    protected String format = null;
    
    /**
     * 1: transfer to clipboard, 2: transfer from clipboard
     */
    protected int clipboardOperation = 0;
    
    /**
     * The molecule is transfered
     */
    protected Molecule molecule = null;
    
    /**
     * Extra properties to provide custom transfer functionality.
     */
    protected Properties properties = null;
    
    /**
     * The transferable the data is read from
     */
    protected Transferable transfer = null;
    
    public Object getTransferData(DataFlavor flavor) 
                                        throws UnsupportedFlavorException {
        
        if (!isDataFlavorSupported(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        if (clipboardOperation == 1) {
         	return getDataToClipboard(flavor);
        } else if (clipboardOperation == 2) {
        	return getDataFromClipboard(flavor);
        } else {
        	throw new IllegalStateException("MarvinDataTransfer initialization failure");
        }
    } 
    
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        // The subclass must set the flavor field first; only an equal flavor is accepted.
        return this.flavor.equals(flavor);
    }
    
    protected abstract Object getDataToClipboard(DataFlavor flavor);
    
    protected abstract Object getDataFromClipboard(DataFlavor flavor);
    
	public DataFlavor[] getTransferDataFlavors() {
		DataFlavor res[] = new DataFlavor[1];
		res[0] = flavor;
		return res;
	}
	
    /**
     * Does nothing by default.
     */
	public void registerNativeNames() {
	}

    
    public void setMolecule(Molecule mol) {
        clipboardOperation = 1;
        this.molecule = mol;
    }
    
    public void setProperties(Properties props) {
        this.properties = props;
    }
    
    public boolean isInputAvailable() {
        return true;
    }

	public void setTransfer(Transferable t) {
        clipboardOperation = 2;
		this.transfer = t;
	}
	
	public Object createMoleculeFromInputStream(InputStream ins) {
	    
	    // Returns a Molecule, or null if any step of decoding throws.
	    try {
	        String format = null;
	        InputStream iinn = ins;
	        // The hint is the text before the first colon, so "mol:V" gives "mol" and "sdf" stays
	        // "sdf"; "source" and "file" give no hint.
	        if (!"source".equals(this.format) && !"file".equals(this.format)) { 
	            format = this.format.substring(0, this.format.indexOf(":") == -1 
	                    ? this.format.length() : this.format.indexOf(":"));
            }
	        MolInputStream in;
	        MFileFormat mff;
	        try {
                in = new MolInputStream(iinn, format);
                mff = MFileFormatUtil.getFormat(in.getFormat());
    	        // When the stream yields no known format, the hint is looked up instead.
    	        if (mff == null && format != null) {
    	            mff = MFileFormatUtil.getFormat(format);
    	        }
                // For formats with flag bit 65536 set, input that is not a file stream is read
                // again from a stream built by readMultipleLines, under the format's name.
                if (mff != null && mff.isFlagSet(65536L) && !(iinn instanceof FileInputStream)) {
                    in = new MolInputStream(readMultipleLines(iinn), mff.getName());    
                } 
            } catch (MolFormatException e) {
                in = new MolInputStream(readMultipleLines(iinn), null);
                // When the first attempt rejects the format, the stream is rewound, rebuilt from
                // its first lines, and its format is read again.
                mff = MFileFormatUtil.getFormat(in.getFormat());
            }
            // PDB input uses its own reader with bond-type fixing; every other format goes through
            // the generic importer.
            if (!MFileFormat.PDB.equals(mff)) {
                return MolLoader.createImporter(in, null).readMol(null);
            } else {
                PDBReader reader = new PDBReader();
                reader.setInput(in);
                reader.setFixBondTypes(true);
                reader.setHydrogenize(39);
                return reader.read();
            }
	    } catch (Exception e) {
	    	return null;
	    }
	}
	
	
	
	private InputStream readMultipleLines(InputStream ins) throws IOException {
	    InputStream res;
	    // Marked streams return to their mark, and file streams are moved to byte 0; other streams
	    // continue from their current position.
	    if (ins.markSupported()) {
	        ins.reset();
	    } else if (ins instanceof FileInputStream) {
	        ((FileInputStream)ins).getChannel().position(0);
	    }
	    StringBuffer sb = new StringBuffer();
        BufferedReader in = new BufferedReader(new InputStreamReader(ins));
        String line;
        int i = 0;
        // The counter stops after the twentieth line, and lines are joined with no separator.
        // Example: "\t\tCCO" followed by "N" becomes "CCON".
        while ((line = in.readLine()) != null && ++i <= 20) {
            // remove the tabs from the beginning of the first line
            if (i == 1) {
                while (line.startsWith("\t")) {
                    line = line.substring(1);
                }
            }
            sb.append(line);
        }
        res = new ByteArrayInputStream(sb.toString().getBytes());
	    return res;
	}
}

package beldetia.marvin.modules.datatransfer;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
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

/**
 * This class implements the MTransferable interface.
 */
public abstract class MarvinTransferable implements MTransferable {
    
    protected DataFlavor flavor = null;
    
    protected String format = null;
    
    // 0: undefined, 1: copy, 2: paste
    protected int clipboardOperation = 0;
    
    protected Molecule molecule = null;
    
    protected Properties properties = null;
    
    protected Transferable transfer = null;
        
    public Object getTransferData(DataFlavor flav) 
    		throws UnsupportedFlavorException {
        
        if (!isDataFlavorSupported(flav)) {
            throw new UnsupportedFlavorException(flav);
        }
        
        if (clipboardOperation == 1) {
            return getDataToClipboard(flav);
        } else if (clipboardOperation == 2) {
            return getDataFromClipboard(flav);
        } else {
            // This is reached when neither setMolecule nor setTransfer was called before the
            // transfer.
            throw new IllegalStateException("MarvinDataTransfer initialization failure");
        }
    }
    
    
    public boolean isDataFlavorSupported(DataFlavor flav) {
        // Each transferable supports exactly one flavor, and flavor must be set first or this
        // throws a NullPointerException.
        return flavor.equals(flav);
    }
    
    /**
     * Extracts requested flavor from the data buffer(s) and returns it.
     */
    protected abstract Object getDataToClipboard(DataFlavor flav);
    
    /**
     * Extract data from the <code>Transferable</code> object, and implements
     * the different flavor types to the destination buffer.
     */
    protected abstract Object getDataFromClipboard(DataFlavor flav);
    
    public DataFlavor[] getTransferDataFlavors() {
        DataFlavor[] df = new DataFlavor[1];
        df[0] = flavor;
        return df;
    }
    
    /**
     * Registers no native names by default.
     */
    public void registerNativeNames() {}
    
    
    public void setMolecule(Molecule mol) {
        clipboardOperation = 1;
        molecule = mol;
    }
    
    public void setProperties(Properties props) {
        properties = props;
    }
    
    public boolean isInputAvailable() {
        return true;
    }
    
    public void setTransfer(Transferable trans) {
        clipboardOperation = 2;
        transfer = trans;
    }
    
    
    /* Reads molecule from inputstream in the given format and return with the molecule
     * if the reading was succesfull. Return null otherwise.
     */
    public Object createMoleculeFromInputStream(InputStream input) {
        MolInputStream is = null;
        Molecule mol = null;
        String formatImp = null;
        try {
            // Everything before the first ':' is used as the import format hint. For example,
            // "smiles:u" gives "smiles". "source" and "file" leave it null so the format is
            // detected automatically. A null format fails here and the method returns null.
            if (!"source".equals(format) && !"file".equals(format)) {                
                formatImp = format.substring(0, (format.indexOf(":") == -1) ? format.length() : format
                        .indexOf(":"));
            }
 
            MFileFormat fmt;

            try {
                is = new MolInputStream(input, formatImp);
                fmt = MFileFormatUtil.getFormat(is.getFormat());

                if (fmt == null && formatImp != null) {
                    fmt = MFileFormatUtil.getFormat(formatImp);
                }
                //raw-only formats are re-read from the leading lines
                if (fmt != null && fmt.isFlagSet(MFileFormat.F_REREAD_LEADING_LINES)
                        && !(input instanceof FileInputStream)) {
                    is = new MolInputStream(readMultipleLines(input), fmt.getName());
                }
                
            } catch (MolFormatException mfe) {
                //unrecognized input: retry with the leading lines only
                is = new MolInputStream(readMultipleLines(input), null);
                fmt = MFileFormatUtil.getFormat(is.getFormat());

            }

            // PDB input goes through PDBReader so that bond types are fixed and hydrogens added.
            // Any other format uses the generic importer.
            if (!MFileFormat.PDB.equals(fmt)) {
                MolImporter mi = MolLoader.createImporter(is, null);
                mol = mi.readMol(null);
            } else {
                PDBReader pdbr = new PDBReader(); // PDBReader is run on it
                pdbr.setInput(is);
                pdbr.setFixBondTypes(true);
                pdbr.setHydrogenize(39);
                mol = pdbr.read();
            }

        } catch (Exception e){ 
            // Every failure, including a null format or a failed rewind, returns null instead of
            // throwing.
            mol = null;

        }
        return mol;
        
    }
    
        /**
         * Rereads at most the first 20 lines of the given stream (leading tabs
         * of the first line removed) and returns them joined as a new input stream.
         **/
        private InputStream readMultipleLines(InputStream input) throws IOException { 
        
        // A reset only works if mark() was called earlier, and otherwise throws an IOException.
        // File streams are rewound through their channel instead.
        if (input.markSupported()) {
            input.reset(); //We can't be sure that the input stream is not read before
        } else if (input instanceof FileInputStream) {
            ((FileInputStream)input).getChannel().position(0);
        }
        
        StringBuffer sb = new StringBuffer();
        String pastedText;
        BufferedReader reader = new BufferedReader(new InputStreamReader(input));
        
        int lineCount = 0;
        int maxLine = 20;
        
        while ((pastedText = reader.readLine()) != null) {
            if (++lineCount > maxLine) {
                break;
            }
            
            if (lineCount == 1) {
                // Leading tabs are removed from the first line only.
                while(pastedText.startsWith("\t")) {
                    pastedText = pastedText.substring(1); 
                }             
            }
            // Lines are joined without separators, so multi-line formats lose their line breaks.
            sb.append(pastedText);
        }
       
        return new ByteArrayInputStream(sb.toString().getBytes());
    
    }
                
}

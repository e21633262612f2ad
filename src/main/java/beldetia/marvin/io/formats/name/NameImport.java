/*
 * Turns lines of text into molecules: each line holds a name, optionally followed by tab-separated
 * data values, and the name is converted with IUPACNameReader. setOptions sets the license
 * environment, user dictionary, data-mining and systematic flags and the data field names.
 * initMolImport passes the dictionary and data-mining setting to IUPACNameReader, so options set
 * after it do not affect those two. readMol then reads one line per call and fuses the converted
 * structure into the caller's molecule.
 */
package beldetia.marvin.io.formats.name;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.name.nameimport.IUPACNameReader;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;

public class NameImport extends MolImportModule implements Licensable {
    
    /**
     * Set by initMolImport; readMol reads from it, so initMolImport must be called first.
     */
    private MolInputStream istream;
    private String licenseEnvironment = "";
    /**
     * Names for the tab-separated data values, in the order of the 'f' options; null when none
     * were given.
     */
    private ArrayList fieldNames = null;
    /**
     * Directory name of the user defined dictionary.
     */
    private String userDictPath = null;
    
    /**
     * setOptions clears only fieldNames, so once these flags are set they stay set for this
     * instance.
     */
    private boolean dataMining = false;
    private boolean systematic = false;

    public void initMolImport(MolInputStream is) throws IOException {
        istream = is;
        if(userDictPath != null){
            IUPACNameReader.setUserDefineDictionary(userDictPath);
        }
        IUPACNameReader.setDataMiningMode(dataMining);
    }

    /**
     * Returns false at end of input, otherwise true after filling mol from one line.
     */
    public boolean readMol(Molecule mol) throws IOException {
        mol.clearForImport("name");
        String line = istream.readLine();
        if (line == null) return false;
        // Data values are split off first, so only the text before the first tab is converted.
        line = readData(line, mol);
        Molecule imported;
        try {
            imported = importName(line);
        } catch (MolFormatException ex) {
            // Detection is based on the stack trace of the failure, so only calls made from
            // beldetia.marvin.view classes fall back to a name-only molecule.
            if(runningInMView(ex)){
                // in MView the name is kept in an empty molecule instead of failing
                imported = new Molecule();
                imported.setName(line);
            } else {
                // Outside an MView call stack, the conversion error reaches the caller unchanged.
                throw ex;
            }
        }
        // The name is copied before fusing, and clean(2, null) runs on the result.
        mol.setDim(0);
        mol.setName(imported.getName());
        mol.fuse(imported);
        mol.clean(2, null);
        return true;
    }
    
    /**
     * MolFormatException and LicenseException pass through unchanged; any other exception becomes
     * a MolFormatException that names the input.
     */
    private Molecule importName(String nstr) throws MolFormatException{
        try {
            return IUPACNameReader.importName(nstr, systematic, licenseEnvironment);
        } catch (MolFormatException ex) {
            throw ex;
        } catch (LicenseException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new MolFormatException(nstr + " : error in molecule file: " + ex);        	
        }    	
    }
    
    /**
     * Checks whether an exception was thrown when MView is processing the input.
     * 
     * @param ex - an exception thrown during the importName operation
     * @return true if in MView, false otherwise
     */
    private boolean runningInMView(final Exception ex){
        final StackTraceElement[] stes = ex.getStackTrace();
        for (StackTraceElement ste : stes) {
            // A single frame from a beldetia.marvin.view class anywhere in the trace is enough.
            if(ste.getClassName().startsWith("beldetia.marvin.view.")){
                return true;
            }
        }
        return false;
    	
    }
    
    private String readData(String line, Molecule mol){
        if(line.indexOf('\t') == -1){
            return line;
        }
        // For "benzene\t12\tx" with fieldNames ["id"], mol gets id=12 and field_2=x, and "benzene"
        // is returned. split drops trailing empty values, so those set no property.
        String[] ss = line.split("\t");
        String fieldName;
        for (int i = 1; i < ss.length; i++) {
            if (fieldNames != null && fieldNames.size() >= i) {
                fieldName = (String)fieldNames.get(i-1);
            } else {
                fieldName = "field_" + i;            	
            }
            mol.setProperty(fieldName, ss[i]);
        }
        return ss[0];
    }

    public Molecule createMol() {
        return new Molecule();
    }

    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("Name to Structure", licenseEnvironment);
    }

    public void setLicenseEnvironment(String licenseEnvironment) {
        this.licenseEnvironment = licenseEnvironment;
    }

    /**
     * Options are comma-separated. Each branch consumes text up to the next comma, and the
     * lone-comma branch removes the comma. For "licenseEnvironment=abc,dict=/d,fid" the license
     * environment is abc, the dictionary path is /d and fieldNames is [id].
     */
    public void setOptions(String options) {
        fieldNames = null;
        if (options == null) {
            return;
        }
        int p;
        while (options.length() > 0) {
            if (options.startsWith("licenseEnvironment=")) {
                p = options.indexOf(',');
                if (p == -1) {
                    p = options.length();
                }
                // The value runs from the first '=' in the remaining text to the next comma.
                licenseEnvironment = options.substring(options.indexOf('=') + 1, p);
                options = options.substring(p);
            } else if (options.startsWith("dict=")) {
                p = options.indexOf(',');
                if (p == -1) {
                    p = options.length();
                }
                userDictPath = options.substring(options.indexOf('=') + 1, p);
                options = options.substring(p);
            } else if (options.regionMatches(true, 0, "dataMining", 0, "dataMining".length())){
                p = options.indexOf(',');
                if (p == -1) {
                    p = options.length();
                }
                options = options.substring(p);
                dataMining = true;
            
            } else if (options.startsWith("systematic")) {
                p = options.indexOf(',');
                if (p == -1) {
                    p = options.length();
                }
                options = options.substring(p);
                systematic = true;
            
            } else {
                char ch = options.charAt(0);
                if (ch == ',') {
                    options = options.substring(1);
                } else if (ch == 'f') {
                    p = options.indexOf(',');
                    if (p < 0) {
                        p = options.length();
                    }
                    String name = options.substring(1, p);
                    if (fieldNames == null) fieldNames = new ArrayList();
                    fieldNames.add(name);
                    options = options.substring(p);
                } else {
                    // When the unknown text contains "license", it is blanked, so the error
                    // message shows none of it.
                    if (options.indexOf("license") != -1) {
                        options = "";
                    }
                    throw new IllegalArgumentException("Unknow name import option: " + options);
                }
            }
        }
    }
    
}

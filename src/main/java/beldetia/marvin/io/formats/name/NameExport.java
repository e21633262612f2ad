/*
 * Exports each molecule as a one-line name built by IUPACNamer.generateName. Naming style options
 * are parsed by parseOption into static fields of Options, which open resets first. Those settings
 * are therefore shared by every exporter in the same JVM and last until the next open. The timeout
 * and license environment are per-instance and are passed to generateName on each convert call.
 */
package beldetia.marvin.io.formats.name;

import beldetia.license.Licensable;
import beldetia.license.LicenseHandler;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.formats.name.nameexport.IUPACNamer;
import beldetia.marvin.io.formats.name.nameexport.Options;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.util.List;

public class NameExport
        extends MolExportModule
	implements Licensable {

    private String licenseEnvironment = "";
    /**
     * Stays -1 unless a "timeout=" option is parsed, and is passed to the namer as is.
     */
    private int timeout = -1;
    
    protected void getOptionDescriptors(String s, String s1, List list) {
    }

    public Object convert(Molecule mol) throws MolExportException {
        // A molecule with no atoms gives an empty line without calling the namer.
        if (mol.getAtomCount() == 0) {
            return "\n";
        }
        String name = null;
        try {
            // Namer failures are wrapped in MolExportException, so callers only handle the export
            // exception type.
            name = IUPACNamer.generateName(mol, timeout, true, licenseEnvironment);
        } catch (IUPACNamer.Error ex) {
            throw new MolExportException(ex);
        }
        return name + '\n';
    }

    /**
     * Puts the name exporter options back into their default state
     * and then calls super.open().
     * @param option export options
     * @param mpc Source molecule properties, may be null
     * @return the result of super.open()
     * @throws MolExportException
     */
    public Object open(String option, MPropertyContainer mpc)
        throws MolExportException {
            Options.resetToDefault();
        return super.open(option, mpc);
    }

    /**
     * Returns the index just past the consumed option, or xk unchanged if the text at xk is not
     * recognised. The superclass gets the first try, and "+dict"/"-dict" are checked before the
     * single-letter codes.
     */
    protected int parseOption(String s, int xk) throws IllegalArgumentException {
        int ret = super.parseOption(s,xk);
        if ( ret != xk )
            return ret;            
        String sub = s.substring(xk);
        if ( sub.startsWith("+dict") ) {
            Options.traditionalFullNames = true;
            return xk + "+dict".length();
        } else if ( sub.startsWith("-dict") ) {
            Options.traditionalFullNames = false;
            return xk + "-dict".length();
        }
        char ch = s.charAt(xk);
        switch (ch) {
            case 'u': // unicode
                Options.unicode = true;
                return ++xk;
            case 'a': // ascii
                Options.unicode = false;
                return ++xk;
            case 'i': //pure IUPAC (no traditional)
                Options.IUPAC();
                return ++xk;
            case 't': //traditional - non systematic
                // "timeout=" is checked before the plain 't' flag. For "timeout=500,u" at xk 0 the
                // timeout becomes 500 and 11, the comma's index, is returned. A number that fails
                // to parse returns xk, consuming nothing.
                if ( s.substring(xk).startsWith("timeout=") ) {
                    try {
                        int endIndex = s.indexOf(',', xk);
                        if ( endIndex == -1 )
                            endIndex = s.length();
                        timeout = Integer.parseInt(s.substring(xk + "timeout=".length(), endIndex));
                        return endIndex;
                    } catch ( Throwable t ) {
                        return xk;
                    }
                } else {
                    Options.traditional();
                    return ++xk;
                }
            default:
                return xk;
        }
    }

	public boolean isCleanable() {
        return false;
	}

    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("Structure to Name Plugin");
    }

    public void setLicenseEnvironment(String licenseEnvironment) {
        this.licenseEnvironment = licenseEnvironment;
    }


}

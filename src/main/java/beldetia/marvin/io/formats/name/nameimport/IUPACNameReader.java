package beldetia.marvin.io.formats.name.nameimport;

import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.naming.Bridge;
import beldetia.naming.NameConverter;
import beldetia.naming.NameConverters;
import beldetia.naming.NameFormatException;
import beldetia.naming.NamePrefixException;
import beldetia.struc.Molecule;

/**
 * Importer class for IUPAC names.
 */
public class IUPACNameReader {

	public static class Options{
		public boolean rel = false;
	}

	/**
	 * Shared static state; each importName call replaces it with fresh defaults.
	 */
	public static Options options = new Options();

    static boolean dataMining = false;
    
	private static SystematicNameConverter systematicNameConverter = 
			new SystematicNameConverter();
	
    static {        
    	NameConverters.add(Dictionary.getUserDict(), -100);
    	NameConverters.add(Dictionary.getTraditionalDict(), -300);
        NameConverters.add(systematicNameConverter, -300);
    }
    

    /**
     * Resolve the (list of) names of a molecule.
     * if name field contains multiple semicolons, split the name field.
     * @param name any names separated with ;
     * @param systematic systematic flag
     * @param license
     * @return
     * @throws NameFormatException
     * @throws LicenseException
     *
     */
    public static Molecule importName(String name, boolean systematic, String license)
                                    throws NameFormatException, LicenseException{
    	checkLicense(license);
    	
        options = new Options();
        // Each non-blank part is converted on its own and fused into one molecule with dimension
        // 0.
        String[] parts = name.split(";");
        
        Molecule m = new Molecule();
        m.setDim(0);
        m.setName(name);

        for (int i = 0; i < parts.length; i++) {
        	try {
        		String part = parts[i].trim();
        		if (!part.equals("")) {
        			m.fuse(importSingleName(part, systematic));
                }
            } catch (NameFormatException nfe) {
                throw nfe;
            } catch (Throwable e) {
                throw new NameFormatException(e);
            }
        }

        return m;
    }

    /**
     * Import single name
     * @param name
     * @return
     * @throws NameFormatException
     */
    public static Molecule importName(String name) throws NameFormatException {
    	return importName(name, false, null);
    }

    static Molecule importSingleName(String name, boolean systematic) 
    									throws NameFormatException{
    	name = Standardize.get(name);

    	// The systematic flag bypasses the dictionaries and all registered converters.
    	if (systematic) {
    		return systematicNameConverter.convert(name);
    	}

    	NamePrefixException ex = null;
    	NameFormatException fe = null;
    	// The first converter that returns a non-null molecule wins. The first prefix exception is
    	// preferred over the last format exception when rethrowing.
    	for(NameConverter converter : Bridge.getNameConverters()){
    		try {
    			Molecule m = converter.convert(name);
    			if(m == null){
    				continue;
    			}
    			return m;
    		} catch (NamePrefixException e) {
    			if(ex == null){
    				ex = e;
    			}
    		} catch (NameFormatException e) {
    			fe = e;
    		}
    	}
    	if(ex != null){
    		throw ex;
    	}
    	if(fe != null){
    		throw fe;
    	}

    	throw new NameFormatException("Name could not be converted to structure: " + name);
    }

    /**
     * Set user define dictionary.
     * The dictionary under userDictPath will be used as the user dictionary.
     */ 
    public static void setUserDefineDictionary(String userDictPath) {
        Dictionary.getUserDict(userDictPath);
    }

    /**
     * Reset user define dictionary path to the default user dictionary path.
     */
    public static void resetUserDefineDictionaryPath() {
        Dictionary.getUserDict(Dictionary.USER_PATH);
    }

    /**
     * Reload user dictionary.
     * Useful when updating user define dictionary file.
     */
    public static void reloadUserDefineDictionary() {
        Dictionary.getUserDict().reloadDict();
    }

    private static void checkLicense(String license) throws LicenseException {   	
    	LicenseHandler.getInstance().checkLicense("Name to Structure", license);    	
    }
    
    /**
     * Stores the mode and passes it to every converter; returns false if any converter refuses it.
     */
    public static boolean setDataMiningMode(boolean dataMining) {
		IUPACNameReader.dataMining = dataMining;
		boolean valid = true;
		for(NameConverter converter : Bridge.getNameConverters()){
			valid &= converter.setPrefixMode(dataMining);
		}
		return valid;
	}

}

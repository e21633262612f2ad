/*
 * Base for the parameter tables. Entries are keyed by a string of space-separated atom types in a
 * canonical order, so a bond, angle or torsion written in either direction finds one entry.
 * Subclasses fill hm through addParams from XML. Index-based lookups turn atoms into types through
 * the shared FFProviderTools, so the provider's input molecule must be set first, and a key absent
 * from hm falls through to an optional extra table.
 */
package beldetia.marvin.modelling.forcefield;

import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public abstract class FFProviderHM {
    protected FFProvider.FFProviderTools ffpt;
    protected HashMap hm = new HashMap();
    
    /**
     * Fallback table; both getParams forms hand a missed key to it, and it may have a fallback of
     * its own.
     */
    FFProviderHM extraComponentProviderHM = null;
    
    public abstract void xmlImport(String path) throws ParserConfigurationException, SAXException, IOException;
    
    /**
     * A second entry for an existing key is added to the stored object, which must then be a
     * MultipleFFComponentProvider, or the cast fails.
     */
    public void addParams(String keyString, FFComponentProvider params){

        if (hm.get(keyString) == null){
            hm.put(keyString, params);
        }
        else {
            ((MultipleFFComponentProvider) hm.get(keyString)).addFFComponentProvider(params);
        }

    }
    
    public FFComponentProvider getParams(String keyString){
        if (hm.get(keyString) == null) {
            if (extraComponentProviderHM != null){
                return extraComponentProviderHM.getParams(keyString);
            }
            else
                return null;
        }
        else
            return (FFComponentProvider) hm.get(keyString);
    }
    
    /**
     * Builds the key from atom indices; for three atoms this may swap the caller's first and last
     * index. On a miss the atoms, not the key, go to the fallback so it builds its own key.
     */
    public FFComponentProvider getParams(int[] atoms){
        String keyString = getKeyForIndeces(atoms);
        FFComponentProvider ffcp;
        
        if (hm.get(keyString) == null) {
            if (extraComponentProviderHM != null){
                return extraComponentProviderHM.getParams(atoms);
            }
            else
                return null;
                
        }
        else {
            ffcp = (FFComponentProvider) hm.get(keyString);
            return ffcp;
        }

    }

    /**
     * Two types are sorted ascending, for example 5 1 gives "1 5". Three types put the smaller end
     * first, for example 4 2 1 gives "1 2 4", with the two end atom indices swapped as well. Other
     * lengths keep their order.
     */
    public String getKeyForIndeces(int[] atoms_input){

        int[] types = new int[atoms_input.length];

        for(int i=0; i< atoms_input.length; i++){
            types[i] = ffpt.getAtomType(atoms_input[i]);
        }

        String retVal = "";
        int tmp;

        switch (types.length){
            case 2:
                if (types[0] > types[1]){
                    tmp = types[0];
                    types[0] = types[1];
                    types[1] = tmp;
                }
                break;
            case 3:
                // angle keys also reorder the given atom indices
                if (types[0] > types[2]){
                    tmp = types[0];
                    types[0] = types[2];
                    types[2] = tmp;
                    tmp = atoms_input[0];
                    atoms_input[0] = atoms_input[2];
                    atoms_input[2] = tmp;
                }
                break;
            case 4:
                // Torsions are reversed whole when the second type exceeds the third (or they are
                // equal and the first exceeds the fourth). Example: 1 7 2 3 gives "3 2 7 1".
                if (types[1] > types[2] || (types[1] == types[2] && types[0] > types[3])){
                    tmp = types[0];
                    types[0] = types[3];
                    types[3] = tmp;
                    tmp = types[1];
                    types[1] = types[2];
                    types[2] = tmp;
                }
                break;
        }
        for(int i=0; i<types.length; i++){
            retVal += " " + types[i];
        }
        retVal = retVal.trim();

        return retVal;
        
    }

    /**
     * Same canonical ordering as getKeyForIndeces, but for types already known. It reorders the
     * caller's array in place and has no atom indices to swap.
     */
    public String getKeyForTypes(int[] types){
        String retVal = "";
        int tmp;

        switch (types.length){
            case 2:
                if (types[0] > types[1]){
                    tmp = types[0];
                    types[0] = types[1];
                    types[1] = tmp;
                }
                break;
            case 3:
                if (types[0] > types[2]){
                    tmp = types[0];
                    types[0] = types[2];
                    types[2] = tmp;
                }
                break;
            case 4:
                if (types[1] > types[2] || (types[1] == types[2] && types[0] > types[3])){
                    tmp = types[0];
                    types[0] = types[3];
                    types[3] = tmp;
                    tmp = types[1];
                    types[1] = types[2];
                    types[2] = tmp;
                }
                break;
        }
        for(int i=0; i<types.length; i++){
            retVal += " " + types[i];
        }

        return retVal.trim();

    }
    
    public FFProviderHM(FFProvider.FFProviderTools ffpt){

        this.ffpt = ffpt;
    }
    
    public void setExtraComponentProviderHM(FFProviderHM efpm){
        extraComponentProviderHM = efpm;
    }
}

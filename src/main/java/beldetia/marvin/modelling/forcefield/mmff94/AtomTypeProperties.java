/*
 * Loads per-atom-type properties (aspec, crd, val, pilp, mltb, arom, lin, sbmb) from the
 * "MMFF-atom-type-properties" section into arrays indexed by type number, and returns them through
 * getters. Parse and I/O errors in the constructor are printed and not rethrown. If XML2FF fails,
 * no array is allocated, and every getter then throws NullPointerException. The covalent radius
 * table is static and independent of the file.
 */
package beldetia.marvin.modelling.forcefield.mmff94;

import beldetia.marvin.modelling.forcefield.XML2FF;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class AtomTypeProperties {

    private int[] aspec;
    private int[] crd;
    private int[] val;
    private int[] pilp;
    private int[] mltb;
    private int[] arom;
    private int[] lin;
    private int[] sbmb;

    /**
     * The table has 54 entries and is read at type minus one, so valid types are 1 to 54.
     */
    private static final double[] MMFF_COVALENT_RADIUS = {
        0.33, -1.0, 1.34, 0.9, 0.81, 0.77, 0.73, 0.72, 0.74, -1.0, 1.54, 1.3, 1.22, 1.15, 1.09, 1.03, 1.01, -1.0, 1.96, 1.74, 1.44, 1.36,
        -1.0, -1.0, -1.0, -1.0, -1.0, -1.0, 1.38, 1.31, 1.19, 1.2, 1.2, 1.16, 1.15, -1.0, 2.11, 1.92, 1.62, 1.48,
        -1.0, -1.0, -1.0, -1.0, -1.0, -1.0, 1.53, 1.48, 1.46, 1.4, 1.41, 1.35, 1.33, -1.0
    };

    public int getAspec(int type){
        return aspec[type];
    }

    public int getCrd(int type){
        return crd[type];
    }

    public int getVal(int type){
        return val[type];
    }

    public int getPilp(int type){
        return pilp[type];
    }

    public int getMltb(int type){
        return mltb[type];
    }

    public int getArom(int type){
        return arom[type];
    }

    public int getLin(int type){
        return lin[type];
    }

    public int getSbmb(int type){
        return sbmb[type];
    }

    public static double getCovalentRadius(int type){
        // Type 1 reads index 0; type 0 or any type above 54 throws ArrayIndexOutOfBoundsException.
        return MMFF_COVALENT_RADIUS[type - 1];
    }

    public AtomTypeProperties(String filename) {
    	try {
    		XML2FF ff = new XML2FF(filename);
    	    NodeList defs = ff.readParameters("MMFF-atom-type-properties");
			// The fixed size of 100 limits types to 0 to 99, and types absent from the file read
			// as 0.
			aspec = new int[100];
            crd = new int[100];
            val = new int[100];
            pilp = new int[100];
            mltb = new int[100];
            arom = new int[100];
    	    lin = new int[100];
    	    sbmb = new int[100];
    	    for(int i=0; i<defs.getLength(); i++){
	        	// If a type appears twice in the file, the later def overwrites the earlier
	        	// values.
	        	int i0 = Integer.parseInt(((Element)defs.item(i)).getAttribute("type"));

                aspec[i0] = Integer.parseInt(((Element)defs.item(i)).getAttribute("aspec"));
	        	crd[i0] = Integer.parseInt(((Element)defs.item(i)).getAttribute("crd"));
	        	val[i0] = Integer.parseInt(((Element)defs.item(i)).getAttribute("val"));
	        	pilp[i0] = Integer.parseInt(((Element)defs.item(i)).getAttribute("pilp"));
	        	mltb[i0] = Integer.parseInt(((Element)defs.item(i)).getAttribute("mltb"));
	        	arom[i0] = Integer.parseInt(((Element)defs.item(i)).getAttribute("arom"));
                lin[i0] = Integer.parseInt(((Element)defs.item(i)).getAttribute("lin"));
                sbmb[i0] = Integer.parseInt(((Element)defs.item(i)).getAttribute("sbmb"));
    	    }
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
}

/*
 * Reads torsion records from the "torsion" section of a force-field XML file and stores each one
 * under a key made of its four atom-type numbers joined by spaces. Lookups by atom index turn each
 * index into an atom type through the shared tools object and then use the four-type lookup. That
 * lookup tries the stored order first and then the reverse order.
 */
package beldetia.marvin.modelling.forcefield;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class TorsionHashMap extends FFProviderHM{


    public TorsionHashMap(FFProvider.FFProviderTools tools) {
		super(tools);
	}



	/**
     * Looks up torsion parameters for the given atom types, trying the
     * forward and then the reversed order.
     */
    public FFComponentProvider getParams(int type1, int type2, int type3, int type4){

    	// Types 1,2,3,4 try the key "1 2 3 4" and then "4 3 2 1", so a torsion written in either
    	// direction finds the same entry; null is returned when neither key exists.
    	if(getParams(type1 + " " + type2+ " " + type3+ " " + type4) != null)
    		return getParams(type1 + " " + type2+ " " + type3+ " " + type4);

    	if(getParams(type4 + " " + type3+ " " + type2+ " " + type1) != null)
    		return getParams(type4 + " " + type3+ " " + type2+ " " + type1);

    	return null;
	}

	@Override
	public FFComponentProvider getParams(int[] indexes) {
        // Only the first four indexes are used, so the array must hold at least four.
        return getParams(ffpt.getAtomType(indexes[0]),ffpt.getAtomType(indexes[1]),ffpt.getAtomType(indexes[2]),ffpt.getAtomType(indexes[3]));
	}

	@Override
	public void xmlImport(String filename) throws ParserConfigurationException, SAXException, IOException {
		XML2FF ff = new XML2FF(filename);
	    NodeList defs = ff.readParameters("torsion");
	    for(int i=0; i<defs.getLength(); i++){
	    	TorsionParameters torsion = new TorsionParameters(ffpt);
	    	torsion.setTt(Integer.parseInt(((Element)defs.item(i)).getAttribute("TT")));
	    	torsion.setI(Integer.parseInt(((Element)defs.item(i)).getAttribute("i")));
	    	torsion.setJ(Integer.parseInt(((Element)defs.item(i)).getAttribute("j")));
	    	torsion.setK(Integer.parseInt(((Element)defs.item(i)).getAttribute("k")));
	    	torsion.setL(Integer.parseInt(((Element)defs.item(i)).getAttribute("l")));
	    	torsion.setV1(Double.parseDouble(((Element)defs.item(i)).getAttribute("V1")));
	    	torsion.setV2(Double.parseDouble(((Element)defs.item(i)).getAttribute("V2")));
	    	torsion.setV3(Double.parseDouble(((Element)defs.item(i)).getAttribute("V3")));
	    	torsion.setSource(((Element)defs.item(i)).getAttribute("source"));
	    	// The key leaves out TT, so records that differ only in torsion type are passed to
	    	// addParams under the same key.
	    	addParams(torsion.getI()+" "+torsion.getJ()+" "+torsion.getK()+" "+torsion.getL(), torsion);
	    }
	}



}

/*
 * Reads "bond-extension" defs (i, j, r0, kb) into ExtraBondParameters stored under the key "i j".
 * Lookups build their key from the atomic numbers of the two atoms, not their atom types, so i and
 * j in the file are matched as atomic numbers.
 */
package beldetia.marvin.modelling.forcefield.mmff94;

import beldetia.marvin.modelling.forcefield.FFComponentProvider;
import beldetia.marvin.modelling.forcefield.FFProvider;
import beldetia.marvin.modelling.forcefield.FFProviderHM;
import beldetia.marvin.modelling.forcefield.XML2FF;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ExtraBondHashMap extends FFProviderHM{

    @Override
    public void xmlImport(String filename) throws ParserConfigurationException, SAXException, IOException {
        XML2FF ff = new XML2FF(filename);
	    NodeList defs = ff.readParameters("bond-extension");
	    for(int i=0; i<defs.getLength(); i++){
	    	ExtraBondParameters temp = new ExtraBondParameters(ffpt);
	    	temp.setI(Integer.parseInt(((Element)defs.item(i)).getAttribute("i")));
	    	temp.setJ(Integer.parseInt(((Element)defs.item(i)).getAttribute("j")));
	    	temp.setR0(Double.parseDouble(((Element)defs.item(i)).getAttribute("r0")));
	    	temp.setKb(Double.parseDouble(((Element)defs.item(i)).getAttribute("kb")));
			addParams(temp.getI()+" "+temp.getJ(), temp);
		}

	}

	@Override
	public FFComponentProvider getParams(int[] indexes){
		// type holds two entries, so indexes may have at most two; a third index throws, and fewer
		// leave zeros.
		int[] type = new int[2];
		for(int i=0;i<indexes.length; i++)
			type[i] = (ffpt.getInputMolecule()).getAtom(indexes[i]).getAtno();
		// A match needs getKeyForTypes to produce the same "i j" form used by xmlImport.
		return getParams(getKeyForTypes(type));
	}

    public ExtraBondHashMap(FFProvider.FFProviderTools ft) {
        super(ft);
    }
}

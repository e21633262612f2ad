/*
 * Reads "angle-extension" defs into the inherited map as a two-element array {Z, C}, keyed by the
 * def's atom attribute string. Parameters for three atom indexes are built by looking up each
 * atom's atomic number as a string key. The two end atoms supply Z and the middle atom supplies C.
 */
package beldetia.marvin.modelling.forcefield.mmff94;

import beldetia.marvin.modelling.forcefield.FFProvider;
import beldetia.marvin.modelling.forcefield.FFProviderHM;
import beldetia.marvin.modelling.forcefield.XML2FF;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ExtraAngleHashMap extends FFProviderHM {

    public ExtraAngleHashMap(FFProvider.FFProviderTools ft) {
        super(ft);
    }

    @Override
    public void xmlImport(String filename) throws ParserConfigurationException, SAXException, IOException {
        XML2FF ff = new XML2FF(filename);
	    NodeList defs = ff.readParameters("angle-extension");
	    for(int i=0; i<defs.getLength(); i++){
            double[] val = new double[2];
            val[0]=Double.parseDouble((((Element)defs.item(i)).getAttribute("Z")));
            val[1]=Double.parseDouble((((Element)defs.item(i)).getAttribute("C")));
            String atom = ((Element)defs.item(i)).getAttribute("atom");
            // The key is the raw attribute text, so it only matches when it is written the way
            // Integer.toString writes an atomic number, such as "6" rather than "06".
            hm.put(atom, val);
        }
    }

    @Override
    public ExtraAngleParameters getParams(int[] indexes) {
        ExtraAngleParameters param = new ExtraAngleParameters(ffpt);
        String key = Integer.toString(ffpt.getInputMolecule().getAtom(indexes[0]).getAtno());
        // Every element in the angle needs an entry; a missing key makes temp null and the next
        // line throws.
        double[] temp = (double[]) hm.get(key);
        param.setZi(temp[0]);
        key = Integer.toString(ffpt.getInputMolecule().getAtom(indexes[1]).getAtno());
        temp = (double[]) hm.get(key);
        param.setCj(temp[1]);
        key = Integer.toString(ffpt.getInputMolecule().getAtom(indexes[2]).getAtno());
        temp = (double[]) hm.get(key);
        param.setZk(temp[0]);
        return param;
    }

}

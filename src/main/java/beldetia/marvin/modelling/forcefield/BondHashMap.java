/*
 * Maps atom-type pairs such as "3 5" to bond parameters read from the "bond" elements of an XML
 * file. getOptimalValues finds the reference length for a concrete bond. When the stored entry
 * holds several variants, it matches the bond type that ffpt reports for those atoms.
 */
package beldetia.marvin.modelling.forcefield;

import beldetia.marvin.modelling.forcefield.mmff94.ExtraBondParameters;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class BondHashMap extends FFProviderHM {

    /**
     * Tries "i j" and then "j i", so a bond matches in either atom order.
     */
    @Deprecated
    public FFComponentProvider getParams(int i, int j) {
        if (this.getParams(i + " " + j) != null)
            return this.getParams(i + " " + j);
        else if (this.getParams(j + " " + i) != null)
            return this.getParams(j + " " + i);
        else
            return null;
    }

    public BondHashMap(FFProvider.FFProviderTools ffpt) {
        super(ffpt);
    }

    public void xmlImport(String filename) throws ParserConfigurationException, SAXException, IOException {
        XML2FF ff = new XML2FF(filename);
        NodeList nl = ff.readParameters("bond");
        for (int i = 0; i < nl.getLength(); i ++) {
            BondParameters bp = new BondParameters(ffpt);
            bp.setBt(Integer.parseInt(((Element) nl.item(i)).getAttribute("BT")));
            bp.setI(Integer.parseInt(((Element) nl.item(i)).getAttribute("i")));
            bp.setJ(Integer.parseInt(((Element) nl.item(i)).getAttribute("j")));
            bp.setKb(Double.parseDouble(((Element) nl.item(i)).getAttribute("kb")));
            bp.setR0(Double.parseDouble(((Element) nl.item(i)).getAttribute("r0")));
            bp.setSource(((Element) nl.item(i)).getAttribute("source"));
            bp.setSmiles(((Element) nl.item(i)).getAttribute("smiles"));
            // The key holds only the two atom types; the bond type from the BT attribute is kept
            // on the object but is not part of the key.
            this.addParams(bp.getI() + " " + bp.getJ(), bp);
        }
    }

    public double getOptimalValues(int[] atomindices) {
        // Computed ExtraBondParameters carry a single value, which is returned directly.
        if (getParams(atomindices) instanceof ExtraBondParameters)
            return getParams(atomindices).getOptimalValues()[0];
        else {
            BondParameters bp = (BondParameters)getParams(atomindices);
            // The first variant whose bond type equals the type ffpt reports for these atoms wins.
            // If none matches, the outer entry's own r0 is used.
            if (bp.isMultipleFFComponentProvider()) {
                for (int i = 0; i < bp.size(); i++) {
                    BondParameters bp1 = (BondParameters)bp.getFFComponentProvider(i);
                    if (ffpt.getBondType(atomindices) == bp1.getBt())
                        return bp1.getOptimalValues()[0];
                }
            }
            return bp.getOptimalValues()[0];
        }
    }
}

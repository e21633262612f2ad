/*
 * Looks up angle parameters by string keys of the form "angle-type type1 type2 type3" and fills
 * the map from the "angle" elements of an XML file. The current lookup tries an exact key, then a
 * wildcard key that names only the central atom type. When it has to fall back, it asks
 * extraComponentProviderHM for computed ExtraAngleParameters. It takes the reference angle from
 * the wildcard entry when one exists.
 */
package beldetia.marvin.modelling.forcefield;

import beldetia.marvin.modelling.forcefield.mmff94.ExtraAngleParameters;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class AngleHashMap extends FFProviderHM {

    /**
     * Tries the key as given, then with the second and fourth numbers swapped, so an angle matches
     * in either direction. For example, (0, 5, 1, 6) tries "0 5 1 6" and then "0 6 1 5".
     */
    @Deprecated
    public FFComponentProvider getParams(int i, int j, int k, int l) {
        if (getParams(i + " " + j + " " + k + " " + l) != null)
            return getParams(i + " " + j + " " + k + " " + l);
        if (getParams(i + " " + l + " " + k + " " + j) != null)
            return getParams(i + " " + l + " " + k + " " + j);
        return null;
    }

    public FFComponentProvider getParams(int instance, int[] atomindeces) {
        String s = instance + " " + getKeyForIndeces(atomindeces);
        if (getParams(s) != null)
            return getParams(s);

        // wildcard key: only the central atom type is specified
        s = instance + " " + "0 " + ffpt.getAtomType(atomindeces[1]) + " 0";
        if (getParams(s) != null) {
            // The extra provider supplies the force constant, but the wildcard entry's reference
            // angle overwrites its theta0.
            ExtraAngleParameters eap =
                    (ExtraAngleParameters) extraComponentProviderHM.getParams(atomindeces);
            eap.setTheta0(getParams(s).getOptimalValues()[0]);
            return eap;
        }
        // With neither an exact nor a wildcard entry, the extra provider's parameters are returned
        // unchanged.
        return (ExtraAngleParameters) extraComponentProviderHM.getParams(atomindeces);
    }

    public AngleHashMap(FFProvider.FFProviderTools ffpt) {
        super(ffpt);
    }

    public void xmlImport(String filename) throws ParserConfigurationException, SAXException, IOException {
        XML2FF ff = new XML2FF(filename);
        NodeList nl = ff.readParameters("angle");
        for (int i = 0; i < nl.getLength(); i++) {
            AngleParameters ap = new AngleParameters(ffpt);
            ap.setAt(Integer.parseInt(((Element) nl.item(i)).getAttribute("AT")));
            ap.setI(Integer.parseInt(((Element) nl.item(i)).getAttribute("i")));
            ap.setJ(Integer.parseInt(((Element) nl.item(i)).getAttribute("j")));
            ap.setK(Integer.parseInt(((Element) nl.item(i)).getAttribute("k")));
            ap.setKa(Double.parseDouble(((Element) nl.item(i)).getAttribute("ka")));
            ap.setTheta0(Double.parseDouble(((Element) nl.item(i)).getAttribute("theta0")));
            ap.setSource(((Element) nl.item(i)).getAttribute("source"));
            ap.setSmiles(((Element) nl.item(i)).getAttribute("smiles"));
            // The key order (AT, i, j, k) matches the keys built by both getParams overloads.
            this.addParams(ap.getAt() + " " + ap.getI() + " " + ap.getJ() + " " + ap.getK(), ap);
        }
    }
}

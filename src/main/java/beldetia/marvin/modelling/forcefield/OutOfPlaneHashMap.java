/*
 * Looks up out-of-plane parameters by atom types, using keys "i j k l" in which j is the central
 * atom. Lookup sorts the three outer types and keeps j in second place, so types (10,3,1,5) give
 * the key "1 3 5 10". xmlImport stores keys in file order, so an entry is found only if its i, k
 * and l are ascending. An unmatched key returns null.
 */
package beldetia.marvin.modelling.forcefield;

import java.io.IOException;
import java.util.Arrays;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class OutOfPlaneHashMap extends FFProviderHM {

    public FFComponentProvider getParams(int i, int j, int k, int l) {
        int[] iti = new int[]{i,k,l};
        Arrays.sort(iti);
        if((getParams(iti[0]+" "+j+" "+iti[1]+" "+iti[2]))!=null){
            return getParams(iti[0]+" "+j+" "+iti[1]+" "+iti[2]);
        }
        else return null;
    }



    public FFComponentProvider getParams(int[] atomIndeces){
        // atomIndeces[1] is the central atom; each index becomes an atom type before the key is
        // built.
        int i = this.ffpt.getAtomType(atomIndeces[0]);
        int j = this.ffpt.getAtomType(atomIndeces[1]);
        int k = this.ffpt.getAtomType(atomIndeces[2]);
        int l = this.ffpt.getAtomType(atomIndeces[3]);
        return getParams(i,j,k,l);
    }



    public void xmlImport(String file) throws ParserConfigurationException, SAXException, IOException {
        XML2FF xml2FF = new XML2FF(file);
        NodeList oop = xml2FF.readParameters("out-of-plane");

        for (int n=0;n<oop.getLength();n++) {
            OutOfPlaneParameters oopp = new OutOfPlaneParameters();
            // A missing or non-numeric attribute makes parseInt throw NumberFormatException and
            // stops the import.
            oopp.setI(Integer.parseInt(((Element)(oop.item(n))).getAttribute("i")));
            oopp.setJ(Integer.parseInt(((Element)(oop.item(n))).getAttribute("j")));
            oopp.setK(Integer.parseInt(((Element)(oop.item(n))).getAttribute("k")));
            oopp.setL(Integer.parseInt(((Element)(oop.item(n))).getAttribute("l")));
            oopp.setKoop(Double.parseDouble(((Element)(oop.item(n))).getAttribute("koop")));
            oopp.setSource(((Element)(oop.item(n))).getAttribute("source"));
            addParams(oopp.getI()+" "+oopp.getJ()+" "+oopp.getK()+" "+oopp.getL(),oopp);
        }
    }




    public OutOfPlaneHashMap(FFProvider.FFProviderTools ffpt){
        super(ffpt);
    }
}

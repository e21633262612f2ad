/*
 * Stores stretch-bend parameters under keys "SBT i j k" read from the "stretch-bend" elements of
 * an XML file. Lookup joins the stretch-bend type with getKeyForIndeces for the atom indices. If
 * no entry matches, it falls back to extraComponentProviderHM, whose result is cast to
 * ExtraStretchBendParameters.
 */
package beldetia.marvin.modelling.forcefield;

import beldetia.marvin.modelling.forcefield.mmff94.ExtraStretchBendParameters;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class StretchBendHashMap extends FFProviderHM {


    public FFComponentProvider getParams(int sbt, int[] atomIndeces){
        String sbt_index = sbt+" "+getKeyForIndeces(atomIndeces);
        // The cast applies only to the fallback; a direct hit returns the stored
        // StretchBendParameters.
        if(getParams(sbt_index)!=null){
            return getParams(sbt_index);
        }
        else return (ExtraStretchBendParameters)this.extraComponentProviderHM.getParams(atomIndeces);
    }




    public void xmlImport(String file) throws ParserConfigurationException, SAXException, IOException {
        XML2FF xml2FF = new XML2FF(file);
        NodeList sb = xml2FF.readParameters("stretch-bend");

        for (int n=0;n<sb.getLength();n++) {
            // Each entry gets ffpt, and its constructor takes the bond and angle maps from it for
            // later component building.
            StretchBendParameters sbp = new StretchBendParameters(ffpt);
            sbp.setSbt(Integer.parseInt(((Element)(sb.item(n))).getAttribute("SBT")));
            sbp.setI(Integer.parseInt(((Element)(sb.item(n))).getAttribute("i")));
            sbp.setJ(Integer.parseInt(((Element)(sb.item(n))).getAttribute("j")));
            sbp.setK(Integer.parseInt(((Element)(sb.item(n))).getAttribute("k")));
            sbp.setKbaIJK(Double.parseDouble(((Element)(sb.item(n))).getAttribute("kbaIJK")));
            sbp.setKbaKJI(Double.parseDouble(((Element)(sb.item(n))).getAttribute("kbaKJI")));
            sbp.setSource(((Element)(sb.item(n))).getAttribute("source"));
            addParams(sbp.getSbt()+" "+sbp.getI()+" "+sbp.getJ()+" "+sbp.getK(),sbp);
        }
    }



    public StretchBendHashMap(FFProvider.FFProviderTools ffpt){
        super(ffpt);
    }
}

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

/**
 * Default stretch-bend constants keyed by the periodic-table rows of the three atoms, read from
 * the "stretch-bend-extension" section (attributes IR, JR, KR, kbaIJK, kbaKJI; IR not above KR).
 */
public class ExtraStretchBendHashMap extends FFProviderHM {

    public ExtraStretchBendHashMap(FFProvider.FFProviderTools ffpt) {
        super(ffpt);
    }

    @Override
    public void xmlImport(String filename) throws ParserConfigurationException, SAXException, IOException {
        XML2FF ff = new XML2FF(filename);
        NodeList defs = ff.readParameters("stretch-bend-extension");
        for (int n = 0; n < defs.getLength(); n++) {
            Element e = (Element) defs.item(n);
            ExtraStretchBendParameters p = new ExtraStretchBendParameters(ffpt);
            p.setIR(Integer.parseInt(e.getAttribute("IR")));
            p.setJR(Integer.parseInt(e.getAttribute("JR")));
            p.setKR(Integer.parseInt(e.getAttribute("KR")));
            p.setKbaIJK(Double.parseDouble(e.getAttribute("kbaIJK")));
            p.setKbaKJI(Double.parseDouble(e.getAttribute("kbaKJI")));
            // The key is the three rows separated by spaces, for example "1 1 2". A repeated
            // triple replaces the earlier entry.
            hm.put(p.getIR() + " " + p.getJR() + " " + p.getKR(), p);
        }
    }

    /**
     * Row of the periodic table: 0 for H and He, 1 for Li-Ne, 2 for Na-Ar, 3 for K-Kr, 4 beyond.
     */
    public static int getPeriodicTableRow(int atno) {
        // Examples: atomic number 6 gives 1, 17 gives 2, 35 gives 3 and 53 gives 4.
        if (atno <= 2) {
            return 0;
        }
        if (atno <= 10) {
            return 1;
        }
        if (atno <= 18) {
            return 2;
        }
        if (atno <= 36) {
            return 3;
        }
        return 4;
    }

    /**
     * Constants for the angle atoms[0]-atoms[1]-atoms[2], oriented to that atom order; null when
     * the row triple is not in the table.
     */
    @Override
    public FFComponentProvider getParams(int[] atoms) {
        int ri = getPeriodicTableRow(ffpt.getInputMolecule().getAtom(atoms[0]).getAtno());
        int rj = getPeriodicTableRow(ffpt.getInputMolecule().getAtom(atoms[1]).getAtno());
        int rk = getPeriodicTableRow(ffpt.getInputMolecule().getAtom(atoms[2]).getAtno());
        // The table stores each triple only with IR not above KR. Rows (2,1,1) are therefore
        // looked up as "1 1 2", and a reversed copy is returned so the constants follow the
        // caller's atom order.
        if (ri <= rk) {
            return (ExtraStretchBendParameters) hm.get(ri + " " + rj + " " + rk);
        }
        ExtraStretchBendParameters p = (ExtraStretchBendParameters) hm.get(rk + " " + rj + " " + ri);
        return p == null ? null : p.reversed();
    }
}

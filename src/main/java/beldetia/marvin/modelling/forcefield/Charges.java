/*
 * Computes partial atomic charges and the electrostatic energy and gradient built from them.
 * readParameters must run first: it loads bond charge increments keyed "bt i j" and per-atom-type
 * arrays. getPartialAtomCharges builds the charges once and caches them. getEnergy and
 * getDerivative read that cache, so it must be filled before they are called. The totals take the
 * superclass results and subtract a quarter of each close 1-4 pair's contribution.
 */
package beldetia.marvin.modelling.forcefield;

import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.BitSet;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Charges extends NonBondedComponent {
    private HashMap bondCharges;
    private double[] partBondCharges;
    private double[] primCharges;
    private double[] theta;
    private double[] partAtomCharges = null;

    /**
     * Each connection table row lists the atom's neighbors, so its length is the neighbor count.
     */
    private int getNeighborCount(Molecule m, int atomIndex) {
        return m.getCtab()[atomIndex].length;
    }

    private int getNeighbor(Molecule m, int atomIndex, int neighborIndex) {
        return m.getCtab()[atomIndex][neighborIndex];
    }

    public double[] getPartialAtomCharges() {
        // The charges are computed on the first call only, and later calls return the cached
        // array.
        if (partAtomCharges == null) {
            partAtomCharges = new double[ffpt.getInputMolecule().getAtomCount()];
            Molecule ac = ffpt.getInputMolecule();
            for (int i = 0; i < partAtomCharges.length; i++) {
                int at = ffpt.getAtomType(i);
                // Using += keeps any share this atom already received as a neighbor of an earlier
                // atom.
                partAtomCharges[i] += ffpt.getFCharge(i);
                for (int j = 0; j < getNeighborCount(ac, i); j++) {
                    int idx = getNeighbor(ac, i, j);
                    // A fraction theta of the formal charge moves to each neighbor. Example:
                    // formal charge -1, theta 0.5 and two neighbors leave the atom at 0, and each
                    // neighbor gets -0.5, so the total stays -1.
                    partAtomCharges[i] -= theta[at] * ffpt.getFCharge(i);
                    partAtomCharges[idx] += theta[at] * ffpt.getFCharge(i);
                }
            }
            // The second pass runs after all formal-charge sharing, adding for each atom the bond
            // increments from every neighbor toward it.
            for (int i = 0; i < partAtomCharges.length; i++) {
                double tmp = 0.0;
                for (int j = 0; j < getNeighborCount(ac, i); j++)
                    tmp += getOmega(getNeighbor(ac, i, j), i);
                partAtomCharges[i] += tmp;
            }
        }
        return partAtomCharges;
    }

    public double getEnergy(int i, int j) {
        double q1 = partAtomCharges[i];
        double q2 = partAtomCharges[j];
        return FFFunctions.electrostatic(getDist(i, j), q1, q2);
    }

    public double getDerivative(int i, int j) {
        double q1 = partAtomCharges[i];
        double q2 = partAtomCharges[j];
        return FFFunctions.electrostaticDer(getDist(i, j), q1, q2);
    }

    public void readParameters(String filename) throws ParserConfigurationException, SAXException, IOException {
        bondCharges = new HashMap(); // bond charge increments
        XML2FF ff = new XML2FF(filename);
        NodeList nl = ff.readParameters("electrostatic-bond-charge-increments");
        for (int i = 0; i < nl.getLength(); i ++) {
            BondCharge bc = new BondCharge();
            bc.setBT(Integer.parseInt(((Element) nl.item(i)).getAttribute("bt")));
            bc.setIType(Integer.parseInt(((Element) nl.item(i)).getAttribute("i")));
            bc.setJType(Integer.parseInt(((Element) nl.item(i)).getAttribute("j")));
            bc.setCharge(Double.parseDouble(((Element) nl.item(i)).getAttribute("bci")));
            bc.setSource(((Element) nl.item(i)).getAttribute("source"));
            bondCharges.put(bc.getKey(), bc);
        }
        nl = ff.readParameters("electrostatic-partial-bond-charge"); // per atom type parameters
        // The arrays are indexed directly by atom type, so types must be below 100. Types missing
        // from the file keep 0.
        partBondCharges = new double[100];
        theta = new double[100];
        primCharges = new double[100];
        for (int i = 0; i < nl.getLength(); i ++) {
            int atomtype = Integer.parseInt(((Element) nl.item(i)).getAttribute("atomtype"));
            partBondCharges[atomtype] = Double.parseDouble(((Element) nl.item(i)).getAttribute("pbc"));
            theta[atomtype] = Double.parseDouble(((Element) nl.item(i)).getAttribute("theta"));
            primCharges[atomtype] = Double.parseDouble(((Element) nl.item(i)).getAttribute("pcharge"));
        }
    }

    /**
     * The key order matches BondCharge.getKey.
     */
    private BondCharge getBondCharge(int bt, int i, int j) {
        return (BondCharge) bondCharges.get(bt + " " + i + " " + j);
    }

    private double getOmega(int i, int j) {
        int[] ai = new int[2];
        ai[0] = i;
        ai[1] = j;
        int fci = ffpt.getAtomType(i);
        int fcj = ffpt.getAtomType(j);
        // The bond type of the actual atoms picks the increment, since one atom-type pair can have
        // increments for several bond types.
        BondParameters bp = (BondParameters) ffpt.getBondHashMap().getParams(fci, fcj);
        if (bp != null) {
            int bt = bp.getBondType(ai);
            if (getBondCharge(bt, fci, fcj) != null)
                return getBondCharge(bt, fci, fcj).getCharge();
            // An increment stored in the opposite direction applies with reversed sign.
            if (getBondCharge(bt, fcj, fci) != null)
                return -getBondCharge(bt, fcj, fci).getCharge();
        }
        // no bond charge increment found: use the partial bond charge difference
        return partBondCharges[fcj] - partBondCharges[fci];
    }

    public double getTotalEnergy() {
        double result = super.getTotalEnergy(); // nonbonded energy
        int n = ffpt.getInputMolecule().getAtomCount();
        BitSet[] b = ffpt.getInternalCoordinateSystem().getClose14Atoms();
        for (int i = 0; i < n; i ++)
            for (int j = b[i].nextSetBit(i + 1); j >= 0; j = b[i].nextSetBit(j + 1))
                result -= 0.25 * getEnergy(i, j);
        return result;
    }

    public double[] getTotalGradient() {
        // The return value is discarded; the corrections below go into the inherited gradient
        // field, which is what gets returned.
        super.getTotalGradient();
        // the 1-4 pairs count 0.75, as in getTotalEnergy
        int n = ffpt.getInputMolecule().getAtomCount();
        BitSet[] b = ffpt.getInternalCoordinateSystem().getClose14Atoms();
        for (int i = 0; i < n; i ++)
            for (int j = b[i].nextSetBit(i + 1); j >= 0; j = b[i].nextSetBit(j + 1))
                addDerivative(-0.25 * getDerivative(i, j), i, j);
        return gradient;
    }

    public Charges(FFProvider.FFProviderTools ffpt) {
        super(ffpt);
    }
}

/*
 * Stores bond-stretching parameters for one atom-type pair and builds BondComponents from them. An
 * instance either carries its own kb and r0 or acts as a container of variant BondParameters.
 * Variants are chosen by SMILES pattern in getComponent and getBondType, or by bond type in
 * getOptimalValues. The int[]/double[] overload wraps raw Cartesian data in a bond-length
 * coordinate and delegates to the InternalCoordinate overload.
 */
package beldetia.marvin.modelling.forcefield;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.linalg.internals.Internals;

import java.io.IOException;

public class BondParameters extends MultipleFFComponentProvider implements FFComponentProvider{
    private int bt;
    private int i;
    private int j;
    private double kb;
    private double r0;
    private String source;
    private String smiles;
    private FFProvider.FFProviderTools ffpt;

    public int getBt() {
        return bt;
    }

    public void setBt(int bt) {
        this.bt = bt;
    }

    public int getI() {
        return i;
    }

    public void setI(int i) {
        this.i = i;
    }

    public int getJ() {
        return j;
    }

    public void setJ(int j) {
        this.j = j;
    }

    public double getKb() {
        return kb;
    }

    public void setKb(double kb) {
        this.kb = kb;
    }

    public double getR0() {
        return r0;
    }

    public void setR0(double r0) {
        this.r0 = r0;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSmiles() {
        return smiles;
    }

    public void setSmiles(String source) {
        this.smiles = source;
    }

    public MMFFComponent getComponent(InternalCoordinate intc) {
        BondComponent bc = new BondComponent();
        if (!isMultipleFFComponentProvider()) {
            bc.setKb(kb);
            bc.setR0(r0);
            bc.setInternalCoordinate(intc);
            return bc;
        } else {
            // Every variant is checked in order, and each applicable one overwrites the previous
            // values, so the last applicable variant wins. An entry with an empty pattern always
            // applies. If no variant applies, the component keeps kb and r0 at 0 and has no
            // coordinate set.
            for (int i = 0; i < size(); i ++) {
                String SMART = ((BondParameters)getFFComponentProvider(i)).getSmiles();
                if ("".equals(SMART)) { // no SMILES pattern: applies to any bond
                    bc.setKb(((BondParameters)getFFComponentProvider(i)).getKb());
                    bc.setR0(((BondParameters)getFFComponentProvider(i)).getR0());
                    bc.setInternalCoordinate(intc);
                } else {
                    if (ffpt.isMatch(SMART, intc.getAtomIndeces())) {
                        bc.setKb(((BondParameters)getFFComponentProvider(i)).getKb());
                        bc.setR0(((BondParameters)getFFComponentProvider(i)).getR0());
                        bc.setInternalCoordinate(intc);
                    }
                }
            }
            return bc;
        }
    }

    public MMFFComponent getComponent(int[] atomindeces, double[] intcoord) throws IOException {
        // The Cartesian array and atom indices become an InternalBondLength, which is then handled
        // like any other coordinate.
        Internals.InternalBondLength ibl = new Internals.InternalBondLength(intcoord, atomindeces);
        return getComponent(ibl);
    }

    @Deprecated
    public int getBondType(int[] atomindeces) {
        if (!isMultipleFFComponentProvider())
            return getBt();
        // Uses the same last-applicable-wins scan as getComponent and returns 0 when no variant
        // applies.
        int bt = 0;
        for (int i = 0; i < size(); i ++) {
            String SMART = ((BondParameters)getFFComponentProvider(i)).getSmiles();
            if ("".equals(SMART)) { // no SMILES pattern: applies to any bond
                bt = ((BondParameters)getFFComponentProvider(i)).getBt();
            } else {
                if (ffpt.isMatch(SMART, atomindeces)) {
                    bt = ((BondParameters)getFFComponentProvider(i)).getBt();
                }
            }
        }
        return bt;
    }

    public double[] getOptimalValues() {
        return new double[] {r0};
    }

    public double[] getOptimalValues(int[] atomindeces) {
        // Unlike getComponent, this picks a variant by comparing bond types, returning the first
        // whose bt equals the type ffpt reports for the atoms.
        if (isMultipleFFComponentProvider()) {
            for (int i = 0; i < size(); i++) {
                BondParameters bp1 = (BondParameters)getFFComponentProvider(i);
                if (ffpt.getBondType(atomindeces) == bp1.getBt())
                    return bp1.getOptimalValues();
            }
        }
        return new double[] {r0};
    }

    public BondParameters(FFProvider.FFProviderTools ffpt) {
        this.ffpt = ffpt;
    }
}

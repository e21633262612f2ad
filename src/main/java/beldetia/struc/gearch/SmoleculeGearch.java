/*
 * Caches graph analysis for a Smolecule: two kinds of connected components kept in connComps by
 * type index 0 or 1, plus the ring set from an "SSSR" module loaded by name. Each accessor builds
 * what it needs on first use through regenFragIds or regenSSSR, which subclasses override to add
 * steps. resetGrinv empties the ring caches. findFrags splits the structure into one new
 * WSmolecule per component.
 */
package beldetia.struc.gearch;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.Gearch;
import beldetia.struc.Smolecule;
import beldetia.struc.WSmolecule;

public class SmoleculeGearch implements Gearch {

    private Smolecule smolecule;

    /**
     * Indexed by component type, 0 or 1; a null entry means that type is not built yet.
     */
    protected ConnectedComponents connComps[];
    protected transient int sssr[][] = null;
    protected transient int cssr[][] = null;
    protected transient int sssrl2idx[] = null;
    protected transient int sssr2idx[][] = null;
    protected transient CallbackIface sssrModule = null;
    protected transient long sssrBondSetInLong[] = null;

    public SmoleculeGearch(Smolecule smol) {

        connComps = new ConnectedComponents[2];
        smolecule = smol;
    }

    /**
     * Components are always deep-copied through the ConnectedComponents copy constructor; sssr and
     * cssr are copied row by row only when clonelessf is false, otherwise they stay null and are
     * rebuilt on demand.
     */
    public SmoleculeGearch(SmoleculeGearch clonek, Smolecule smol, boolean clonelessf) {

        connComps = new ConnectedComponents[2];
        smolecule = smol;

        for (int i = 0; i < connComps.length; i++) {
            ConnectedComponents cc = clonek.connComps[i];
            connComps[i] = (cc != null) ? new ConnectedComponents(cc) : null;
        }

        int s = 0;

        if (clonek.sssr != null && !clonelessf) {
            s = clonek.sssr.length;
            sssr = new int[s][];
            for (int i = 0; i < s; i++) {
                int[] slnek = clonek.sssr[i];
                int s2 = slnek.length;
                sssr[i] = new int[s2];
                System.arraycopy(clonek.sssr[i], 0, sssr[i], 0, s2);
            }
        }

        if (clonek.cssr != null && !clonelessf) {
            s = clonek.cssr.length;
            cssr = new int[s][];
            for (int i = 0; i < s; i++) {
                int[] slnek = clonek.cssr[i];
                int s2 = slnek.length;
                cssr[i] = new int[s2];
                System.arraycopy(clonek.cssr[i], 0, cssr[i], 0, s2);
            }
        }

        if (sssrl2idx != null && !clonelessf) {
            s = clonek.sssrl2idx.length;
            sssrl2idx = new int[s];
            System.arraycopy(clonek.sssrl2idx, 0, sssrl2idx, 0, s);
        }

        if (sssr2idx != null && !clonelessf) {
            s = clonek.sssr2idx.length;
            sssr2idx = new int[s][];
            for (int i = 0; i < s; i++) {
                int[] slnek = clonek.sssr2idx[i];
                int s2 = slnek.length;
                sssr2idx[i] = new int[s2];
                System.arraycopy(clonek.sssr2idx[i], 0, sssr2idx[i], 0, s2);
            }
        }
    }

    private void initConnComps(int type) {

        if (connComps[type] == null) {
            regenFragIds(type);
        }
    }

    public final int fragCount(int type) {

        initConnComps(type);
        return connComps[type].count();
    }

    public final int fragId(int type, int idx) {

        initConnComps(type);
        return connComps[type].getCC(idx);
    }

    public int fragSize(int type, int atom) {
        initConnComps(type);

        return connComps[type].getSize(atom);
    }

    /**
     * Replaces any earlier result of this type with components built from the current structure.
     */
    protected void regenFragIds(int type) {

        connComps[type] = new ConnectedComponents(smolecule);

        if (type == 1)
            mergeFrags();
    }

    private void mergeFrags() {
        }

    public int getGrinv(int[] target, int grinvOptions) {

        throw new RuntimeException("getGrinv is not implemented");
    }

    public final Smolecule[] findFrags(int ccType, WSmolecule target, int options) {

        return findFrags(this, smolecule, ccType, target, options);
    }

    /**
     * Static so any Gearch can supply the component data. First one fragment per component is
     * allocated, sized by fragSize, then each atom is added to its component's fragment in index
     * order.
     */
    static Smolecule[] findFrags(Gearch gearch, Smolecule atmol, int ccType, WSmolecule templ, int options) {

        int acount_atmol = atmol.getAtomCount();
        WSmolecule[] indres = new WSmolecule[gearch.fragCount(ccType)];

        for (int i = 0; i < indres.length; i++) {
            int sizi = gearch.fragSize(ccType, i);
            indres[i] = templ.newInstance(sizi, sizi, options);
        }

        int atommapping[] = new int[acount_atmol];
        int i = 0;

        for (; i < acount_atmol; i++) {

            int nc = gearch.fragId(ccType, i);
            WSmolecule wsma_frag = indres[nc];

            // atommapping holds each atom's index inside its fragment: with atoms 0 and 2 in
            // component 0 and atom 1 in component 1, it becomes [0, 0, 1].
            atommapping[i] = wsma_frag.getAtomCount();
            wsma_frag.addAtom(atmol, i);

            // option bit 1: also copy the bonds inside each fragment
            if ((options & 1) != 0) {
                int s = atmol.getNeighborCount(i);
                for (int j = 0; j < s; j++) {
                    int nbr = atmol.getNeighbor(i, j);
                    // Taking only lower-index neighbours adds each bond once and guarantees
                    // atommapping[nbr] is already set; neighbours in other fragments are skipped.
                    if (nbr < i && gearch.fragId(ccType, nbr) == nc) {
                        int bt = atmol.getBondType(i, nbr);
                        wsma_frag.addBond(atommapping[i], atommapping[nbr], bt);
                    }
                }
            }
        }

        return indres;
    }

    /**
     * The SSSR accessors build the ring list on first call; ring and atom positions are not
     * range-checked.
     */
    final public int getSSSRCount() {

        if (sssr == null) {
            regenSSSR();
        }

        return sssr.length;
    }

    final public int getSSSRAtomCount(int ringIdx) {

        if (sssr == null) {
            regenSSSR();
        }

        return sssr[ringIdx].length;
    }

    final public int getSSSRAtom(int ringIdx, int atomNum) {

        if (sssr == null) {
            regenSSSR();
        }

        return sssr[ringIdx][atomNum];
    }

    protected void regenSSSR() {

        // Loads a new module on every rebuild and keeps it in sssrModule, where subclasses reuse
        // it for bond queries.
        sssrModule = (CallbackIface) MarvinModule.load("SSSR", null);
        sssrModule.callback("setGraph", smolecule);
        sssr = (int[][]) sssrModule.callback("findSSSR", null);
    }

    /**
     * The module is dropped too, so the next ring query reloads it; components are left untouched.
     */
    public void resetGrinv() {

        sssr = null;
        cssr = null;

        sssrl2idx = null;
        sssr2idx = null;

        sssrModule = null;
        sssrBondSetInLong = null;
    }

}

/*
 * Runs an exact structure match between a query Markush structure and a target one by comparing
 * flattened graph unions of the two. setQuery and setTarget expand S-groups, deconvert homologies,
 * rewrite multiposition bonds and hand the base search a plain Molecule copied from the graph
 * union. An added comparator maps union atom indices back to diagram atoms and rejects atom pairs
 * that differ in R-group number, repeating-unit S-group signature, maximum repetitions or
 * attachment points. The comparator reads the diagram fields when its own setQuery/setTarget runs,
 * so those fields are assigned before the union is passed on.
 */
package beldetia.sss.search;

import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.marvin.util.AttachmentUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

class MarkushPerfectSearch extends StructureSearch {

    /**
     * Extra atom test on top of the base comparators; each array below is filled per atom on
     * setQuery/setTarget and indexed by diagram atom index.
     */
    private class MarkushPerfectComparator extends MolComparator {
        /**
         * R-group number per atom: -2 for root atoms, otherwise the R-group id of the member the
         * atom comes from.
         */
        int[] qRgNo = null;
        int[] tRgNo = null;
        /**
         * Repeating-unit S-group signature per atom, empty when the atom is in none.
         */
        String[] qSg = null;
        String[] tSg = null;
        /**
         * Sorted attachment point numbers per atom.
         */
        int[][] qAtt = null;
        int[][] tAtt = null;

        @Override
        public boolean compareAtoms(int ai1, int ai2) {
            // The markush diagram atom indices are different from the
            // union molecule atom indices, therefore a conversion is required.
            int a1 = getOrigQueryAtom(ai1);
            int a2 = getOrigTargetAtom(ai2);

            // Atoms from different R-groups, or root against R-group atoms, never match.
            int qrgno = qRgNo[a1];
            int trgno = tRgNo[a2];

            if (qrgno != trgno) {
                return false;
            }

            if (!qSg[a1].equalsIgnoreCase(tSg[a2])) {
                return false;
            }

            MolAtom ma1 = sub.atoms[a1];
            MolAtom ma2 = atoms[a2];
            if (ma1.getMaxRepetitions() != ma2.getMaxRepetitions()) {
                return false;
            }

            if (!compareAttachments(a1, a2)) {
                return false;
            }

            return true;
        }

        private boolean compareAttachments(int q, int t) {
            // When either table is missing, a match needs both to be missing.
            if ((qAtt == null) || (tAtt == null)) {
                return qAtt == tAtt;
            }
            int[] qA = qAtt[q];
            int[] tA = tAtt[t];
            // Both arrays were sorted when built, so element-wise comparison ignores the order the
            // points were stored in: {2,1} and {1,2} both become {1,2}.
            if (qA.length != tA.length) {
                return false;
            }
            for (int i = 0; i < qA.length; i++) {
                if (qA[i] != tA[i]) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public void setQuery(Molecule q) {
            super.setQuery(q);
            // Arrays are sized by the union's atom count; the S-group data is read from the
            // diagram as it was before multiposition conversion.
            qRgNo = getRgroupNumbers(queryMarkushDiagram, q.getAtomCount());
            qSg = getSgroupProperties(queryMarkushDiagramNonConv, q.getAtomCount());
            qAtt = getAttachmentNumbers(queryMarkushDiagram, q.getAtomCount());
        }

        @Override
        public void setTarget(Molecule t) {
            super.setTarget(t);
            // A null target keeps the previous target arrays.
            if (t != null) {
                tRgNo = getRgroupNumbers(targetMarkushDiagram, t.getAtomCount());
                tSg = getSgroupProperties(targetMarkushDiagramNonConv, t.getAtomCount());
                tAtt = getAttachmentNumbers(targetMarkushDiagram, t.getAtomCount());
            }
        }

        private int[][] getAttachmentNumbers(Molecule targetMarkushDiagram, int atomCount) {
            int[][] att = new int[atomCount][];
            for (int i = 0; i < atomCount; i++) {
                att[i] = AttachmentUtil.getAttachData(targetMarkushDiagram.getAtom(i));

                // no attachment data: derive it from the attach flag
                if (att[i].length == 0) {
                    int attach = targetMarkushDiagram.getAtom(i).getAttach();
                    IntVector data = new IntVector();
                    // odd value means it has a first attachment point
                    if (attach % 2 == 1) {
                        data.add(1);
                    }
                    // a value above 1 means it has a second attachment point
                    if (attach > 1) {
                        data.add(2);
                    }
                    att[i] = data.toArray();
                }
                // Sorting lets compareAttachments compare element by element.
                Arrays.sort(att[i]);
            }
            return att;
        }

        /**
         * This method only returns Rgroup index of the atom - no other label is checked
         */
        private int[] getRgroupNumbers(Molecule m, int atomCount) {
            // Fills indices in order: root atoms first, then each R-group's members in turn.
            // Example: a 5-atom root and R-group id 1 with members of 2 and 3 atoms give -2 at
            // 0..4 and 1 at 5..9.
            int[] rgNums = new int[atomCount];
            int ac = 0;
            Molecule root;
            if (m instanceof RgMolecule) {
                root = ((RgMolecule) m).getRoot();
            } else {
                root = m;
            }
            ac += setMolRno(rgNums, root, 0, -2);
            if (m instanceof RgMolecule) {
                RgMolecule rgm = (RgMolecule) m;
                int rgroupCount = rgm.getRgroupCount();
                for (int i = 0; i < rgroupCount; i++) {
                    int id = rgm.getRgroupId(i);
                    int rgroupMemberCount = rgm.getRgroupMemberCount(i);
                    for (int j = 0; j < rgroupMemberCount; j++) {
                        Molecule rdef = rgm.getRgroupMember(i, j);
                        // ac is the running offset, so each member starts right after the previous
                        // one.
                        ac += setMolRno(rgNums, rdef, ac, id);
                    }
                }
            }
            return rgNums;
        }

        /**
         * Writes rgNo into rgNums[startIdx .. startIdx+count-1] and returns the count so the
         * caller can advance its offset.
         */
        private int setMolRno(int[] rgNums, Molecule m, int startIdx, int rgNo) {
            int ac = m.getAtomCount();
            for (int j = 0; j < ac; j++) {
                rgNums[startIdx + j] = rgNo;
            }
            return ac;
        }

        /**
         * Builds a per-atom key from the non-polymer repeating-unit S-groups holding the atom:
         * each group gives subscript plus connectivity, the strings are sorted, joined and
         * followed by their count, so an atom in groups yielding "B" and "A" gets "AB2".
         */
        private String[] getSgroupProperties(Molecule m, int aCount) {
            String[] ret = new String[aCount];

            ArrayList<Sgroup> sgl = new ArrayList<Sgroup>();
            for (int i = 0; i < m.getSgroupCount(); i++) {
                Sgroup sg = m.getSgroup(i);
                if (sg instanceof RepeatingUnitSgroup) {
                    if (!PolymerUtil.isPolymerSgroup(sg)) {
                        sgl.add(m.getSgroup(i));
                    }
                }
            }
            Sgroup[] sg = new Sgroup[sgl.size()];
            sgl.toArray(sg);

            for (int j = 0; j < aCount; j++) {
                MolAtom ma = m.getAtom(j);
                ArrayList<String> al = new ArrayList<String>();
                for (int i = 0; i < sg.length; i++) {
                    if (sg[i].hasAtom(ma)) {
                        al.add(sg[i].getSubscript() + sg[i].getConnectivity());
                    }
                }
                // Atoms in no such group get "", which equalsIgnoreCase only matches against
                // another "".
                ret[j] = "";
                if (al.size() > 0) {
                    Collections.sort(al);
                    for (int i = 0; i < al.size(); i++) {
                        ret[j] += al.get(i);
                    }
                    ret[j] += al.size();
                }
            }
            return ret;
        }
    }

    /**
     * "Diagram" fields hold the structure after multiposition conversion, "NonConv" fields the
     * state before it (a clone, or the same object when nothing changed), and the unions are the
     * graphs searched.
     */
    private Molecule targetMarkushDiagram = null;
    private Molecule targetMarkushDiagramNonConv = null;
    private MoleculeGraph targetOrigUnion;
    private Molecule queryMarkushDiagram = null;
    private Molecule queryMarkushDiagramNonConv = null;
    private MoleculeGraph queryOrigUnion;

    /**
     * Alias given to pseudo atoms that replace multicenter atoms.
     */
    final String MULTIPOS_PSEUDO = "multipos_multicenter";

    @Override
    protected int getDefaultUndefinedRAtom() {
        return 0;
    }

    @Override
    public void setTarget(Molecule mol) {
        // Expansion and homology deconversion change the caller's molecule in place.
        if (mol != null) {
            mol.expandSgroups();
            HomologyConversionUtil.deconvertHomologies(mol, true);
        }
        targetMarkushDiagram = mol;
        // Conversion runs before the union is taken, so the searched graph carries the added
        // bonds.
        convertMultipositionBonds(false);

        if (mol != null) {
            targetOrigUnion = mol.getGraphUnion();
            // The union is copied into a new Molecule, keeping targetOrigUnion apart from the base
            // search's target.
            super.setTarget(makeMolecule(targetOrigUnion));
        } else {
            super.setTarget(null);
        }
    }

    private Molecule makeMolecule(MoleculeGraph oldUnion) {
        Molecule newUnion = new Molecule();
        oldUnion.clonecopy(newUnion);
        return newUnion;
    }

    @Override
    public void setTarget(Molecule mol, int[] exclude) {
        // The exclude array is ignored.
        setTarget(mol);
    }

    @Override
    public void setQuery(Molecule mol) {
        if (mol != null) {
            mol.expandSgroups();
            HomologyConversionUtil.deconvertHomologies(mol, true);
        }
        queryMarkushDiagram = mol;
        convertMultipositionBonds(true);

        // The query must be non-null here, since getGraphUnion is called on it directly.
        queryOrigUnion = mol.getGraphUnion();
        super.setQuery(makeMolecule(queryOrigUnion));
    }


    @Override
    protected void selectInitMode() {
        
        // Init mode 0 is used for this search and for sub alike.
        int im = 0;
        setInitMode(im);
        
        // use the same initMode for subgraph
        InitializationIndicator save_ti = sub.targetInit;
        sub.targetInit = null;

        sub.setInitMode(im);

        sub.targetInit = save_ti;
    }

    @Override
    protected void selectStereoModel() {
        MolSearchOptions mso = getSearchOptions();
        // Stereo model 3 is replaced by 0; other models are left unchanged.
        if (mso.getStereoModel() == 3) {
            mso.setStereoModel(0);
        }
    }

    @Override
    protected void createMolComparators() {
        super.createMolComparators();
        // The Markush test is added after the base comparators.
        addComparator(new MarkushPerfectComparator());
    }

    @Override
    protected void initSearch() throws SearchException {
        // Query order is fixed before the base initialization runs.
        searchOptions.setKeepQueryOrder(true);
        super.initSearch();
    }

    /**
     * Clones the diagram before conversion so the S-group data still sees the original atoms; a
     * null target stores null and stops, while the query is expected to be non-null.
     */
    private void convertMultipositionBonds(boolean processQuery) {
        if (processQuery) {
            queryMarkushDiagramNonConv = queryMarkushDiagram.cloneMolecule();
        } else {
            if (targetMarkushDiagram == null) {
                targetMarkushDiagramNonConv = targetMarkushDiagram;
                return;
            }
            targetMarkushDiagramNonConv = targetMarkushDiagram.cloneMolecule();
        }
        Molecule molToProc = processQuery ? queryMarkushDiagram : targetMarkushDiagram;
        boolean hasChanged = false;
        if (molToProc instanceof RgMolecule) {
            RgMolecule rgMol = ((RgMolecule) molToProc);
            // Root and every R-group member are converted; |= records whether any of them changed.
            hasChanged |= convertMultiposInMol(rgMol.getRoot());
            for (int r = 0; r < rgMol.getRgroupCount(); r++) {
                for (int rM = 0; rM < rgMol.getRgroupMemberCount(r); rM++) {
                    hasChanged |= convertMultiposInMol(rgMol.getRgroupMember(r, rM));
                }
            }
        } else {
            hasChanged |= convertMultiposInMol(molToProc);
        }

        // When no multicenter atom was found the clone is identical, so it is dropped in favour of
        // the diagram itself.
        if (!hasChanged) {
            // nothing was converted: the original molecule can be used
            if (processQuery) {
                queryMarkushDiagramNonConv = queryMarkushDiagram;
            } else {
                targetMarkushDiagramNonConv = targetMarkushDiagram;
            }
        }
    }

    /**
     * Turns each multicenter atom into a pseudo atom and bonds every atom of its multicenter
     * S-group either to that pseudo atom (single bonds) or, when it has a coordination bond, to
     * the coordination partner (coordination bonds); in the latter case the pseudo atom is
     * removed. Returns whether any was converted.
     */
    private boolean convertMultiposInMol(Molecule molToProc) {
        boolean hasMultipos = false;
        for (int i = 0; i < molToProc.getAtomCount(); i++) {
            MolAtom multiCenterA = molToProc.getAtom(i);
            if (multiCenterA.getAtno() == MolAtom.MULTICENTER) {
                int bondType = MolBond.SINGLE;
                hasMultipos = true;
                //change atom no
                multiCenterA.setAtno(MolAtom.PSEUDO);
                multiCenterA.setAliasstr(MULTIPOS_PSEUDO);

                boolean isCoord = false;
                MolAtom bondOtherEnd = multiCenterA;
                // With several coordination bonds the last one found decides the bond's other end.
                for (int b = 0; b < multiCenterA.getBondCount(); b++) {
                    if (multiCenterA.getBond(b).getType() == MolBond.COORDINATION) {
                        isCoord = true;
                        bondOtherEnd = multiCenterA.getBond(b).getOtherAtom(multiCenterA);
                        bondType = MolBond.COORDINATION;
                    }
                }

                MulticenterSgroup msg = molToProc.findContainingMulticenterSgroup(multiCenterA);
                for (int msgI = 0; msgI < msg.getAtomCount(); msgI++) {
                    MolAtom msgA = msg.getAtom(msgI);
                    MolBond bond = new MolBond(bondOtherEnd, msgA, bondType);
                    molToProc.add(bond);
                }
                if (isCoord) {
                    molToProc.removeAtom(multiCenterA);
                    // Removal shifts later atoms down one index, so i is stepped back to avoid
                    // skipping the next atom.
                    i--;
                }
            }
        }
        return hasMultipos;
    }
}

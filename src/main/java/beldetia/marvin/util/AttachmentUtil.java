package beldetia.marvin.util;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.Arrays;
import java.util.Comparator;
import java.util.logging.Logger;

/**
 * Set of static methods to set the attachment points (R-ligand orders and
 * attachment orders) of a supershell.
 *
 * The R-ligand orders and the attachment orders are stored in data sgroups.
 *
 * Orders are counted starting with 1.
 *
 */
public class AttachmentUtil {
    public static final String ORDER = "ORDER R";
    private static final int ORDERLEN = ORDER.length();
    public static final String ATTACH = "ATTACH";
    private static final String SEPARATOR = ",";
     private static final Logger logger =
            Logger.getLogger(AttachmentUtil.class.getName());


     /**
      * Sorts atoms by ascending index in their graph. Both atoms must share a parent graph.
      */
     static final Comparator<MolAtom> ATOMINDEX_COMPARATOR =
             new Comparator<MolAtom>() {

         public int compare(MolAtom a1, MolAtom a2) {
             assert a1.getParent() == a2.getParent();
             MoleculeGraph g = a1.getParent();
             return g.indexOf(a1) - g.indexOf(a2);
         }
     };


    /** Adds the specified order data to the specified atom's R-ligand.
     * @param atom the atom of the R-ligand
     * @param rLigand the R-ligand
     * @param order the order
     */
    public static void setOrder(MolAtom atom, final MolAtom rLigand, int order) {
        setOrder(atom, rLigand.getRgroup(), order);
    }


    /** Adds the specified order data to the specified atom's shell with the
     * same R-id as the ligand.
     * @param atom the atom which is a part of the R-ligand
     * @param rgroup the R-id
     * @param order the order
     */
    public static void setOrder(MolAtom atom, final int rgroup, int order) {
        setOrder(atom, rgroup, order, rgroup);
    }


    /** Adds the specified order data to the specified atom's shell with the
     * specified R-id.
     * @param atom the atom which is a part of the R-ligand
     * @param rgroup the R-id
     * @param order the order
     * @param rLigand the ligand's R-id
     * @see #setOrder(MolAtom, int, int)
     */
    public static void setOrder(MolAtom atom, final int rgroup, int order,
            final int rLigand) {
        SuperatomSgroup sgroup = null;
        if (atom instanceof SgroupAtom) {
            sgroup = ((SgroupAtom) atom).getSgroup();
            // The superatom is expanded so its inner atoms and crossing bonds can be reached. It
            // is always contracted again below, so it ends up contracted.
            sgroup.expand(0);
            // Data goes on the inner atom bonded to the R-ligand with the given R-id, not on the
            // superatom itself.
            atom = findRLigand(sgroup, rLigand);
            assert atom != null;
        }

        if (!hasOrder(atom, rgroup, order)) {
            setOrderData(atom, rgroup, order, sgroup);
        }

        if (sgroup != null) {
            sgroup.contract(0);
        }
    }


    private static MolAtom findRLigand(SuperatomSgroup sgroup, int rLigand) {
        // Returns the far end of the first crossing bond touching an atom with this R-id, or null
        // if none does.
        for (MolBond b : sgroup.findCrossingBonds()) {
            if (b.getAtom1().getRgroup() == rLigand) {
                return b.getAtom2();
            }
            if (b.getAtom2().getRgroup() == rLigand) {
                return b.getAtom1();
            }
        }
        return null;
    }


    /** Adds the specified attachment order to the specified atom's shell.
     * @param atom the atom of the attachment point
     * @param attach the attachment order
     */
    public static void setAttach(MolAtom atom, int attach) {
        SuperatomSgroup sgroup = null;
        if (atom instanceof SgroupAtom) {
            sgroup = ((SgroupAtom) atom).getSgroup();
            // Same expand/contract bracket as in setOrder. The data is placed on an inner atom
            // chosen below.
            sgroup.expand(0);
            atom = findFreeAttachAtom(sgroup);
            if (atom == null) {
                //There is no free R-ligand/attachment point!
                logger.info("setAttach: sgroup=" + sgroup + " attach=" + attach +
                        " - no free ligand");

                //Choose one which is not too bad...

                atom = findAttachAtom(sgroup, attach);
                assert atom != null : sgroup;
            }
        }

        if (!hasAttach(atom, attach)) {
            setAttachData(atom, attach, sgroup);
        }

        if (sgroup != null) {
            sgroup.contract(0);
        }
    }
    
 
    private static MolAtom findFreeAttachAtom(SuperatomSgroup sgroup) {
        for (MolAtom a : sgroup.getLegalAttachAtoms()) {
            // Attach 3 offers two ATTACH orders and any other value offers one. The atom is free
            // while it carries fewer ATTACH entries than that.
            final int orders = a.getAttach() == 3 ? 2 : 1;
            if (orders - getAttachData(a).length > 0) {
                return a;
            }
        }
        return null;
    }


    private static MolAtom findAttachAtom(SuperatomSgroup sgroup, int attach) {
        MolAtom odd = null;

        //Find an atom with double attachment or with matching parity:
        for (int i = sgroup.getAtomCount() - 1; i >= 0; --i) {
            MolAtom a = sgroup.getAtom(i);
            int att = a.getAttach();
            if (att != 0) {
                if (att == 3) {
                    return a;
                }
                else if (att % 2 == attach % 2) {
                    return a; //matching atom
                }
                else {
                    odd = a;
                }
            }
        }
        if (odd != null) {
            //There is no atom with matching attachment:
            return odd;
        }


        //There is no atom with attachments:
        MolBond[] b = sgroup.findCrossingBonds();
        if (b.length == 0) {
            return null;
        }

        // With two or more crossing bonds, an odd attach picks b[1] and an even attach picks b[0].
        // Whichever end lies inside the sgroup is returned.
        MolBond bond = b.length > 1 ? b[attach % 2] : b[0];
        MolAtom a = bond.getAtom1();
        if (sgroup.hasAtom(a)) {
            return a;
        }
        a = bond.getAtom2();
        assert sgroup.hasAtom(a);
        return a;
    }


    /** Removes the order data of the specified R-id.
     * @param atom the atom having order data
     * @param rgroup the R-id to be removed
     */
    public static void clearOrder(MolAtom atom, int rgroup) {
        clearOrderData(atom, rgroup);
    }


    /** Removes the order data of the specified R-id.
     * @param atom the atom having order data
     * @param rLigand the atom of the R-ligand whose order is to be removed
     */
    public static void clearOrder(MolAtom atom, MolAtom rLigand) {
        clearOrderData(atom, rLigand.getRgroup());
    }


    /** Removes the attachment order data of the specified atom and
     * sets its attachment to 0.
     * @param atom the atom having attachment order data
     */
    public static void clearAttach(MolAtom atom) {
        // Clears both styles: the ATTACH data and the old-style attach value.
        clearAttachData(atom);
        atom.setAttach(0);
    }


    /** Finds the specified atom's R-ligand with the specified order.
     * @param atom the atom of the R-ligand
     * @param order the order
     * @return the specified atom's R-ligand with the specified order
     */
    public static MolAtom getRLigand(MolAtom atom, int order) {
        MolAtom[] rLigands = getRLigands(atom);
        // Orders start at 1, so order n sits at index n - 1. An order beyond the array gives null.
        return (order <= rLigands.length) ? rLigands[order - 1] : null;
    }


    /** Finds the position-ordered R-ligands of the specified atom's shell.
     * If order data is missing, the ligands are ordered by atom index.
     * If some R-ligand's order is somehow missing, array item will be left null.
     * @param atom the atom of the R-ligand
     * @return R-ligands ordered by position
     */
    public static MolAtom[] getRLigands(MolAtom atom) {
        // This is also true for an R atom with no bonds, which then goes down the ordered-data
        // path.
        if (!hasOrderData(atom)) {
            return getRLigandsByAtomIndex(atom);
        }

        final int rgroup = atom.getRgroup();
        int[] orderData;

        int attachments = countAttachments(atom);
        // This is the starting size, and it grows whenever a stored order exceeds it. For example,
        // with 2 bonds, no attachments and a stored order of 5, the array grows to 5 and indexes 2
        // and 3 stay null.
        MolAtom[] res = new MolAtom[atom.getBondCount() + attachments];
        if (attachments == 0) {
            for (int i = atom.getBondCount() - 1; i >= 0; --i) {
                MolAtom r = atom.getLigand(i);

                orderData = getOrderData(r, rgroup);
                for (int order : orderData) {
                    if (order > res.length) {
                        // Called only when order > res.length, so the new size always covers the
                        // old contents.
                        res = expandArray(res, order);
                    }
                    res[order - 1] = r;
                }
            }
        }
        else {
            // Ligands reached through attachment points are not bonded to this R atom. So every
            // atom of the enclosing graph union is checked for order data under this R-id. If
            // there is no enclosing graph, the array stays all null.
            MoleculeGraph g = atom.getParent().getParent();
            if (g != null) {
                g = g.getGraphUnion();

                for (int i = g.getAtomCount() - 1; i >= 0; --i) {
                    final MolAtom r = g.getAtom(i);

                    orderData = getOrderData(r, rgroup);
                    for (int order : orderData) {
                        if (order > res.length) {
                            res = expandArray(res, order);
                        }
                        res[order - 1] = r;
                    }
                }
            }
        }

        return res;
    }


    private static MolAtom[] expandArray(MolAtom[] res, int size) {
        MolAtom[] newRes = new MolAtom[size];
        System.arraycopy(res, 0, newRes, 0, res.length);
        return newRes;
    }


    private static MolAtom[] getRLigandsByAtomIndex(MolAtom atom) {
        MolAtom[] res = getLigandArray(atom);
        Arrays.sort(res, ATOMINDEX_COMPARATOR);
        return res;
    }


    /** Finds the specified molecule's attachment point with the specified order.
     * @param shell the supershell
     * @param order the attachment order
     * @return specified molecule's attachment point with the specified order
     * or null if it is not found
     */
    public static MolAtom getAttachment(Molecule shell, int order) {
        MolAtom[] rLigands = findAttachments(shell);
        return (order <= rLigands.length) ? rLigands[order - 1] : null;
    }


    /** Finds all attachment atoms of the specified supershell.
     * @param molecule the supershell
     * @return the ordered array of the attachment atoms
     */
    public static MolAtom[] findAttachments(Molecule molecule) {
        int maxOrder = 0;
        // Two passes are needed. The first finds the highest order to size the array. The second
        // places each atom at order - 1. For example, ATTACH "1,3" on one atom gives length 3 with
        // index 1 null.
        for (int i = molecule.getAtomCount() - 1; i >= 0; --i) {
            for (int a : getAttachData(molecule.getAtom(i))) {
                maxOrder = Math.max(a, maxOrder);
            }
        }
        if (maxOrder > 0) {
            MolAtom[] res = new MolAtom[maxOrder];

            for (int i = molecule.getAtomCount() - 1; i >= 0; --i) {
                MolAtom atom = molecule.getAtom(i);
                for (int o : getAttachData(atom)) {
                    res[o - 1] = atom;
                }
            }
            return res;
        }
        else {
            // Old-style attach values are used only when no atom carries ATTACH data.
            return findOldAttachments(molecule);
        }
    }


    /** Searches for old attachments: atoms with attachment != 0.
     * Clears the corresponding attachments of the containing superatoms.
     * @param molecule the molecule to be searched
     * @return the found attachments (atoms with nonzero attachment)
     */
    public static MolAtom[] findOldAttachments(Molecule molecule) {
        MolAtom att1 = null;
        MolAtom att2 = null;
        SuperatomSgroup parent;

        for (int i = molecule.getAtomCount() - 1; i >= 0; --i) {
            MolAtom a = molecule.getAtom(i);
            int att = a.getAttach();
            if (att != 0) {
                parent = getContainingSuperatomSgroup(a);
                // The result is the number of free slots. With one free slot, the atom goes to the
                // slot matching its attach value (1 or 2) if that slot is empty, otherwise to any
                // empty slot. With two free slots (attach 3), it fills both empty slots. Atoms
                // with no free slot are skipped. Scanning from the highest index means
                // higher-index atoms claim slots first.
                switch (countOldAttachments(a, parent)) {
                case 1:
                    if (att == 1 && att1 == null) {
                        att1 = a;
                    }
                    else if (att == 2 && att2 == null) {
                        att2 = a;
                    }
                    else {
                        if (att1 == null) {
                            att1 = a;
                        }
                        else if (att2 == null) {
                            att2 = a;
                        }
                    }
                    break;
                case 2:
                    if (att1 == null) {
                        att1 = a;
                    }
                    if (att2 == null) {
                        att2 = a;
                    }
                    break;
                default:
                    break;
                }

                // Taking an atom lowers the enclosing superatom's own old-style attach, so this
                // search changes the molecule. A value of 1 or 2 drops to 0. A value of 3 drops to
                // 0 if this atom took both slots, to 2 if it took only slot 1, and to 1 if it took
                // only slot 2.
                if ((att1 == a || att2 == a) && parent != null) {
                    final MolAtom sa = parent.getSuperAtom();
                    switch (sa.getAttach()) {
                    case 1:
                    case 2:
                        sa.setAttach(0);
                        break;
                    case 3:
                        if (att1 == a) {
                            if (att2 == a) {
                                sa.setAttach(0);
                            }
                            else {
                                sa.setAttach(2);
                            }
                        }
                        else {
                            sa.setAttach(1);
                        }
                        break;
                    }
                }
            }
        }

        int size = 0;
        if (att1 != null) {
            ++size;
        }
        if (att2 != null) {
            ++size;
        }

        // Holds 0 to 2 atoms. If only the second slot was filled, that atom sits at index 0, so
        // position need not equal the order.
        MolAtom[] res = new MolAtom[size];
        int i = 0;
        if (att1 != null) {
            res[i++] = att1;
        }
        if (att2 != null) {
            res[i] = att2;
        }

        return res;
    }


    private static void setOrderData(MolAtom atom, int rgroup, int order) {
        setOrderData(atom, rgroup, order, null);
    }

    private static void setOrderData(MolAtom atom, int rgroup,
            int order, Sgroup parent) {
        // The field name carries the R-id; for example, R-id 2 gives "ORDER R2".
        final String fieldname = ORDER + rgroup;
        setData(atom, fieldname, String.valueOf(order), parent);
    }


    private static void setAttachData(MolAtom atom, int attach) {
        setAttachData(atom, attach, null);
    }


    private static void setAttachData(MolAtom atom, int attach,
            Sgroup parent) {
        setData(atom, ATTACH, String.valueOf(attach), parent);
    }


    /** Decides whether all ligands of the specified atom have order data
     * for the atom's R-id.
     * @param atom the R atom
     * @return true if every ligand has order data, false otherwise
     */
    public static boolean hasOrderData(MolAtom atom) {
        final String fieldname = ORDER + atom.getRgroup();
        // Returns false as soon as one ligand lacks the field, so data on only some ligands counts
        // as missing.
        for (int i = atom.getBondCount() - 1; i >= 0; --i) {
            if (getDataSgroup(atom.getLigand(i), fieldname) == null) {
                return false;
            }
        }
        return true;
    }


    /** Decides whether the specified atom's specified R-ligand has the
     * specified order.
     * @param atom the atom of the R-ligand
     * @param rgroup the R-id
     * @param order the order
     * @return decision about order
     */
    public static boolean hasOrder(MolAtom atom, int rgroup, int order) {
        final int[] orders = getOrderData(atom, rgroup);
        for (int o : orders) {
            if (o == order) {
                return true;
            }
        }
        return false;
    }


    /** Returns order of the specified R-ligand.
     * @param atom the atom of the R-ligand
     * @param rgroup the R-id
     * @return order of the specified R-ligand, 0 if no order is given, -1 if
     *         atom has multiple orders for the specified R-ligand
     */
    public static int getOrder(MolAtom atom, int rgroup) {
        final int[] orders = getOrderData(atom, rgroup);
        if (orders.length == 0) {
            return 0; //missing order
        }
        if (orders.length > 1) {
            return -1; //multiple orders - ERROR!
        }
        return orders[0];
    }
    

    /** Decides whether the specified atom has the specified attachment order.
     * @param atom the atom of the attachment
     * @param order the order
     * @return true if the specified atom has the specified attachment order,
     *         false otherwise
     */
    public static boolean hasAttach(MolAtom atom, int order) {
        final int[] orders = getAttachData(atom);
        for (int o : orders) {
            if (o == order) {
                return true;
            }
        }
        return false;
    }


    /** Finds the specified R-ligand's ordinals.
     * @param atom the atom of the R-ligand
     * @param rgroup the R-id
     * @return the specified R-ligand's ordinals
     */
    public static int[] getOrderData(MolAtom atom, int rgroup) {
        return getIntData(atom, ORDER + rgroup);
    }


    /** Moves order data to another atom.
     * @param src the atom having order data
     * @param tgt the atom to receive order data
     * @param rgroup the R-id
     */
    public static void moveOrderData(MolAtom src, MolAtom tgt, int rgroup) {
        int[] orders = getOrderData(src, rgroup);
        // The orders are read before clearing. They are appended to any order data already on tgt.
        clearOrderData(src, rgroup);
        for (int order : orders) {
            setOrderData(tgt, rgroup, order);
        }
    }


    /** Finds the specified atom's attachment ordinals.
     * @param atom the atom having attachment data
     * @return the specified atom's attachment ordinals
     */
    public static int[] getAttachData(MolAtom atom) {
        return getIntData(atom, ATTACH);
    }


    private static void setData(MolAtom atom, String fieldname, String data) {
        setData(atom, fieldname, data, null);
    }


    private static void setData(MolAtom atom, String fieldname, String data,
            Sgroup parent) {
        // Values are appended with a comma, for example "1" becomes "1,3". Duplicates are not
        // filtered here, so the public setters check hasOrder or hasAttach first.
        DataSgroup dataSg = getDataSgroup(atom, fieldname);
        if (dataSg == null) {
            createDataSgroup(atom, fieldname, parent).setData(data);
        }
        else {
            dataSg.setData(dataSg.getData() + SEPARATOR + data);
        }
    }


    private static void clearOrderData(MolAtom atom, int rgroup) {
        clearData(atom, ORDER + rgroup);
    }


    private static void clearAttachData(MolAtom atom) {
        clearData(atom, ATTACH);
    }


    private static void clearData(MolAtom atom, String fieldname) {
        DataSgroup dataSgroup = getDataSgroup(atom, fieldname);
        if (dataSgroup != null) {
            ((Molecule) atom.getParent()).ungroupSgroup(dataSgroup);
        }
    }



    /** Writes the atom's order data into query properties named by the
     * order field names, overwriting existing values.
     * @param atom the atom having order data
     */
    public static void writeOrderDataToQueryProps(MolAtom atom) {
        Sgroup[] groups = ((Molecule) atom.getParent()).
                findAllSgroupContaining(atom);
        for (int i = 0; i < groups.length; ++i) {
            // 10: data sgroup
            if (groups[i].getType() != 10) {
                continue;
            }
            DataSgroup sgroup = (DataSgroup) groups[i];
            String fieldName = sgroup.getFieldName();
            // Every R-id's order field shares this prefix. Each is stored as an int array under
            // its full field name.
            if (fieldName.startsWith(ORDER)) {
                String[] s = sgroup.getData().split(SEPARATOR);
                atom.setQProp(fieldName, convertToInt(s));
            }
        }
    }


    /** Removes all order and attachment data sgroups of the molecule.
     * @param molecule the molecule containing order data
     */
    public static void clearData(Molecule molecule) {
        // Iterates from the last index, so removing the current sgroup leaves the lower indices
        // still to visit unchanged.
        for (int i = molecule.getSgroupCount() - 1; i >= 0; --i) {
            Sgroup sgroup = molecule.getSgroup(i);
            if (sgroup.getType() != 10) {
                continue;
            }
            DataSgroup dataSgroup = (DataSgroup) sgroup;
            String fieldname = dataSgroup.getFieldName();
            if (fieldname.startsWith(ORDER) || fieldname.equals(ATTACH)) {
                molecule.ungroupSgroup(dataSgroup);
            }
        }
    }


    private static int[] getIntData(MolAtom atom, String fieldname) {
        return convertToInt(getData(atom, fieldname));
    }


    /**
     * Integer.parseInt throws NumberFormatException for any entry that is not an integer.
     */
    private static int[] convertToInt(String[] s) {
        int[] res = new int[s.length];
        for (int i = 0; i < s.length; ++i) {
            res[i] = Integer.parseInt(s[i]);
        }
        return res;
    }


    private static String[] getData(MolAtom atom, String fieldname) {
        DataSgroup dataSgroup = getDataSgroup(atom, fieldname);
        if (dataSgroup == null) {
            return new String[0];
        }
        return (dataSgroup.getData()).split(SEPARATOR);
    }


    private static DataSgroup getDataSgroup(MolAtom atom, String fieldname) {
        MoleculeGraph graph = atom.getParent();
        if (graph == null) {
            // A parentless SgroupAtom's data is looked up on the first inner atom of its sgroup,
            // in that sgroup's parent molecule.
            if (!(atom instanceof SgroupAtom)) {
                return null;
            }
            Sgroup parent = ((SgroupAtom) atom).getSgroup();
            graph = parent.getParentMolecule();
            atom = parent.getAtom(0);
        }

        Sgroup[] groups = ((Molecule) graph).findAllSgroupContaining(atom);
        for (int i = 0; i < groups.length; ++i) {
            if (groups[i].getType() != 10) {
                continue;
            }
            DataSgroup s = (DataSgroup) groups[i];
            // Field names must match exactly, and the first match is returned.
            if (s.getFieldName().equals(fieldname)) {
                return s;
            }
        }
        return null;
    }


    private static DataSgroup createDataSgroup(MolAtom atom, String fieldname) {
        return createDataSgroup(atom, fieldname, null);
    }


    private static DataSgroup createDataSgroup(MolAtom atom, String fieldname,
            Sgroup parent) {
        Molecule molecule = (Molecule) atom.getParent();
        // Data sgroups live in the atom's molecule, so an atom without a parent cannot carry data.
        if (molecule == null) {
            throw new RuntimeException("could not create DataSgroup for atom "
                    + "(parent molecule is null): " + atom);
        }

        DataSgroup res = null;

        // For a superatom, a detached data sgroup covering all its inner atoms becomes a child of
        // the superatom sgroup. The superatom sgroup, not the data sgroup, is then placed under
        // parent.
        if (atom instanceof SgroupAtom) {
            SuperatomSgroup sgroup = ((SgroupAtom) atom).getSgroup();
            sgroup.expand(0);

            assert molecule == sgroup.getParentMolecule();


            res = new DataSgroup(molecule);
            res.setDataDetached(true);
            res.setAbsolutePlacement(false);

            //Move SgroupAtom's atoms to the new DataSgroup:
            for (int i = sgroup.getAtomCount() - 1; i >= 0; --i) {
                molecule.setSgroupParent(sgroup.getAtom(i), res, true);
            }
            sgroup.addChildSgroup(res);

            if (parent != null) {
                parent.addChildSgroup(sgroup);
            }

            sgroup.contract(0);
        }
        else {
            res = new DataSgroup(molecule);
            res.setDataDetached(false);
            res.setAbsolutePlacement(false);

            molecule.setSgroupParent(atom, res, true);

            if (parent != null) {
                parent.addChildSgroup(res);
            }
        }


        res.setFieldName(fieldname);

        return res;
    }


    private static MolAtom[] getLigandArray(MolAtom atom) {
        MolAtom[] res = new MolAtom[atom.getBondCount()];
        for (int i = 0; i < res.length; ++i) {
            res[i] = atom.getLigand(i);
        }
        return res;
    }


    /** Counts the possible number of attachments in all atoms of the molecule.
     * @param molecule the molecule to be searched
     * @return number of possible attachments
     */
    public static int countAttachments(Molecule molecule) {
        int res = 0;
        for (int i = molecule.getAtomCount() - 1; i >= 0; --i) {
            final MolAtom a = molecule.getAtom(i);
            res += getAttachData(a).length;
        }

        // Old-style attachments are counted only when no atom has any ATTACH data.
        if (res == 0) {
            res = countOldAttachments(molecule);
        }

        return res;
    }


    /** Counts the possible number of attachments in the specified atom.
     * @param atom the atom to be searched
     * @return number of possible attachments at the specified atom
     */
    public static int countAttachments(MolAtom atom) {
        int[] aptData = getAttachData(atom);
        // New ATTACH data takes precedence over the old-style attach value.
        int res = (aptData.length > 0) ? aptData.length : countOldAttachments(atom);
        if ((res == 0) && (atom.getBondCount() == 0) && (atom.getParent() != null)) {
            MoleculeGraph parent = atom.getParent();
            if (parent.getParent() instanceof RgMolecule) {
                RgMolecule rg = (RgMolecule) parent.getParent();
                int atomCount = rg.getGraphUnion().getAtomCount();
                // This runs only for an isolated atom (no bonds, no attachment data). Its slots
                // are taken from the R atom in the RgMolecule whose R-id matches the atom's
                // R-group: that R atom's bond count plus its own attachments. The loop stops as
                // soon as the count is nonzero, or when no member ID or matching R atom exists.
                while (res == 0) {
                    long duplicationID = rg.getRgroupMemberID(atom);
                    if (duplicationID >= 0) {
                        int rgroup = rg.getRgroupId(
                                rg.getRgroupIndex(duplicationID));
                        for (int i = 0; i < atomCount; ++i) {
                            MolAtom ra = rg.getAtom(i);
                            // 134: R atom
                            if ((ra.getAtno() == 134) &&
                                    (ra.getRgroup() == rgroup)) {
                                atom = ra;
                                res += ra.getBondCount() +
                                        countAttachments(ra);
                                break;
                            }
                            else if (i == atomCount - 1) {
                                return res;
                            }
                        }
                    }
                    else {
                        return res;
                    }
                }
            }
        }
        return res;
    }


    /** Counts possible number of old-style attachments in all atoms of a molecule.
     * @param molecule the molecule to be searched
     * @return number of possible old-style attachments
     */
    public static int countOldAttachments(Molecule molecule) {
        int res = 0;
        for (int i = molecule.getAtomCount() - 1; i >= 0; --i) {
            res += countOldAttachments(molecule.getAtom(i));
        }
        return res;
    }


    /** Counts the possible number of old-style attachments in the specified atom.
     * @param atom the atom to be searched
     * @return number of possible attachments at the specified atom
     */
    public static int countOldAttachments(MolAtom atom) {
        if (atom.getAttach() == 0) {
            return 0;
        }
        return countOldAttachments(atom, getContainingSuperatomSgroup(atom));
    }


    /** Counts the possible number of old-style attachments in the specified atom.
     * Each ligand outside the containing sgroup uses up one attachment.
     */
    private static int countOldAttachments(MolAtom atom, Sgroup parent) {
        // An attach value of 3 gives two slots and any other nonzero value gives one. Each ligand
        // outside the superatom uses one slot, so attach 3 with one outside ligand leaves 1. With
        // no containing superatom, no slots are used up.
        int res = atom.getAttach() == 3 ? 2 : 1;

        if (parent == null) {
            return res;
        }

        for (int i = atom.getBondCount() - 1; i >= 0; --i) {
            MolAtom l = atom.getLigand(i);
            if (!parent.hasAtom(l) && --res == 0) {
                return res;
            }
        }

        return res;
    }


    /** Returns the first SuperatomSgroup that contains the specified atom.
     */
    private static SuperatomSgroup getContainingSuperatomSgroup(MolAtom atom) {
        if (!(atom.getParent() instanceof Molecule)) {
            return null;
        }

        Sgroup res = ((Molecule) atom.getParent()).findSgroupOf(atom);
        while (res != null && !(res instanceof SuperatomSgroup)) {
            res = res.getParentSgroup();
        }
        return res instanceof SuperatomSgroup ? (SuperatomSgroup) res : null;
    }


    /** Decides whether the specified atom has assigned attachment points.
     * @param atom the atom to be checked
     * @return true if the specified atom has assigned attachment points, false
     * otherwise
     */
    public static boolean hasAttachment(MolAtom atom) {
        // True for either style: a nonzero old attach value or any ATTACH entries.
        return atom.getAttach() != 0 || getAttachData(atom).length > 0;
    }


    /** Sets orders by ligand atom indices for each R atom that has more than
     * two ligands and no order data.
     * @param molecule the molecule containing shells
     */
    public static void setMissingOrders(Molecule molecule) {
        MoleculeGraph g = molecule.getGraphUnion();
        for (int i = g.getAtomCount() - 1; i >= 0; --i) {
            MolAtom a1 = g.getAtom(i);
            // Only R atoms with more than two ligands and incomplete order data are renumbered.
            if (a1.getAtno() == 134 && 
                    a1.getBondCount() > 2 && !hasOrderData(a1)) {
                setMissingOrders(a1.getParent(), a1);
            }
        }
    }


    /** Sets orders for the specified R-ligand seperately by ligand atom indices.
     * If some order is present, then it is cleared.
     * @param parent the graph containing the R-ligand
     * @param atom the R-ligand atom
     */
    public static void setMissingOrders(MoleculeGraph parent, MolAtom atom) {
        int rgroup = atom.getRgroup();
        // Ligands get orders 1..n by ascending atom index; for example, indices 7, 2, 5 get orders
        // 3, 1, 2. Each old order is cleared first, because setOrder would otherwise append to it.
        int[] ind = new int[atom.getBondCount()];
        for (int i = 0; i < ind.length; ++i) {
            ind[i] = parent.indexOf(atom.getLigand(i));
        }
        Arrays.sort(ind);
        for (int i = 0; i < ind.length; ++i) {
            MolAtom l = parent.getAtom(ind[i]);
            clearOrder(l, rgroup);
            setOrder(l, rgroup, i + 1);
        }
    }


    /** Decides whether the specified molecule has an R atom with more than
     * two ligands and missing ordering of R-ligands.
     * @param molecule the molecule to be checked
     * @return true if an atom has missing ordering of R-ligands,
     *              false - otherwise
     */
    public static boolean hasMissingOrder(Molecule molecule) {
        MoleculeGraph g = molecule.getGraphUnion();
        for (int i = g.getAtomCount() - 1; i >= 0; --i) {
            MolAtom a1 = g.getAtom(i);
            if (a1.getAtno() == 134 && 
                    a1.getBondCount() > 2 && !hasOrderData(a1)) {
                return true;
            }
        }
        return false;
    }


    /** Tries to make supershells that can be loaded by old versions of Marvin.
     * For R atoms with at most one ligand or attachment, the attachment data of
     * single-atom R-group members is replaced by old style attachments and the
     * order of the single R-ligand is removed.
     */
    public static void convertToOld(Molecule molecule) {
        RgMolecule rg = (molecule instanceof RgMolecule) ?
            (RgMolecule) molecule : null;

        MoleculeGraph g = molecule.getGraphUnion();
        int atno;
        int rgroup;
        for (int i = g.getAtomCount() - 1; i >= 0; --i) {
            MolAtom a1 = g.getAtom(i);
        
            if (a1.getAtno() != 134) {
                continue;
            }
            
            rgroup = a1.getRgroup();

            // Skipped unless the R atom has at most one ligand and attachment in total.
            if (a1.getBondCount() + countAttachments(a1) > 1) {
                continue;
            }
            
            if (rg != null) {
                int ri = rg.findRgroupIndex(rgroup);
                if (ri >= 0) {
                    for (int j = rg.getRgroupMemberCount(ri) - 1; j >= 0; --j) {
                        Molecule rgroupMember = rg.getRgroupMember(ri, j);
                        if (rgroupMember.getAtomCount() != 1) {
                            continue;
                        }
                        MolAtom rgroupMemberAtom = rgroupMember.getAtom(0);

                        clearAttachData(rgroupMemberAtom);
                        atno = rgroupMemberAtom.getAtno();
                        // Single-atom members lose their ATTACH data. Only those with atno other
                        // than 136 get old-style attach 1.
                        if (atno != 136) {
                            rgroupMemberAtom.setAttach(1);
                        }
                    }
                }
            }

            if (a1.getBondCount() != 1) {
                continue;
            }

            // An R atom with exactly one ligand needs no order, so that ligand's order data is
            // dropped.
            clearOrder(a1.getLigand(0), rgroup);
        }
    }


    private static boolean reversedOrders(MolAtom rgroup, Molecule rLigand) {
        int r = rgroup.getRgroup();
        MolAtom l1 = rgroup.getLigand(0);
        MolAtom l2 = rgroup.getLigand(1);

        int a1 = rLigand.indexOf(l1);
        int a2 = rLigand.indexOf(l2);

        int o1 = AttachmentUtil.getOrder(l1, r);
        int o2 = AttachmentUtil.getOrder(l2, r);

        // Requires at least two bonds, with exactly one positive order on each of the first two
        // ligands.
        assert o1 > 0 && o2 > 0;

        // True when the two ligands' index order disagrees with their stored orders.
        return a1 > a2 && o1 < o2 || a1 < a2 && o1 > o2;
    }



    /** Tries to generate old attachment style from the new ones.
     */
    private static void convertToOldAttachments(Molecule member, int members,
            boolean reverseOrders) {
        // A single-atom member only loses its ATTACH data and keeps its attach value.
        if (member.getAtomCount() == 1) {
            AttachmentUtil.clearAttachData(member.getAtom(0));
        }

        if (member.getAtomCount() != 1 && members <= 2) {
            for (MolAtom a : findAttachments(member)) {
                final int o;
                int[] se = AttachmentUtil.getAttachData(a);
                assert se.length <= 2;

                // Two ATTACH entries become attach 3. A single order of 1 or 2 maps to the same
                // value, or is swapped when reverseOrders is set. Any other single order becomes
                // 0.
                switch (se.length) {
                case 0:
                    // Without ATTACH data, the old attach value is kept, with 1 and 2 swapped when
                    // reversed.
                    int attach = a.getAttach();
                    if (!reverseOrders) {
                        o = attach;
                    }
                    else if (attach == 1) {
                        o = 2;
                    }
                    else if (attach == 2) {
                        o = 1;
                    }
                    else {
                        o = attach;
                    }
                    break;
                case 1:
                    if (se[0] == 1) {
                        o = reverseOrders ? 2 : 1;
                    }
                    else if (se[0] == 2) {
                        o = reverseOrders ? 1 : 2;
                    }
                    else {
                        o = 0;
                    }
                    break;
                case 2:
                    o = 3;
                    break;
                default:
                    o = 0;
                }

                clearAttachData(a);
                a.setAttach(o);
            }
        }
    }

}

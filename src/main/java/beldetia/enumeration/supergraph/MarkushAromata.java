package beldetia.enumeration.supergraph;

import beldetia.enumeration.ExpansionUtil;
import beldetia.formats.MolExporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Aromatizes a generic (Markush) structure. Rings of the scaffold whose aromaticity depends on
 * the choices of a generic atom (an R-atom, a list or any atom) or of a bond list are ambiguous:
 * their atoms get the {@link ExpansionUtil#BASE_RING_PROP} query property, which the R-group
 * expansion uses to aromatize the inserted members.
 */
public class MarkushAromata {
    private MolExporter debug = null;

    /** Writes the aromatized structures to an exporter (debugging). */
    public void setDebug(MolExporter exporter) {
        debug = exporter;
    }

    /**
     * Aromatizes the structure and marks its ambiguous rings.
     * @return the atom indexes of the ambiguous rings of the scaffold
     */
    public int[][] aromatize(Molecule mol) {
        // The scaffold is the root of an R-group structure and the molecule itself otherwise. Only
        // the scaffold gets ring marks.
        Molecule root = (mol instanceof RgMolecule) ? ((RgMolecule) mol).getRoot() : mol;
        if (mol instanceof RgMolecule) {
            RgMolecule rg = (RgMolecule) mol;
            // Each R-group member is aromatized on its own, so its rings are perceived without the
            // scaffold around it.
            for (int i = 0; i < rg.getRgroupCount(); i++) {
                for (int j = 0; j < rg.getRgroupMemberCount(i); j++) {
                    rg.getRgroupMember(i, j).aromatize();
                }
            }
        }
        root.aromatize();
        List<int[]> ambiguous = new ArrayList<int[]>();
        // Ring arrays hold scaffold atom indexes. The same arrays are returned for the ambiguous
        // rings.
        int[][] rings = root.getSSSR();
        for (int[] ring : rings) {
            if (isAmbiguous(root, ring)) {
                ambiguous.add(ring);
                // An atom shared by two ambiguous rings is marked twice with the same value.
                for (int a : ring) {
                    root.getAtom(a).setQProp(ExpansionUtil.BASE_RING_PROP, 1);
                }
            }
        }
        if (debug != null) {
            try {
                debug.write(mol);
            } catch (Exception e) {
                // debugging output only
            }
        }
        // Empty when no ring is ambiguous.
        return ambiguous.toArray(new int[ambiguous.size()][]);
    }

    /**
     * A ring is ambiguous if one of its atoms is generic, or if a bond between neighbouring ring
     * atoms has a bond type that maps to more than one choice.
     */
    private static boolean isAmbiguous(Molecule m, int[] ring) {
        for (int i = 0; i < ring.length; i++) {
            MolAtom a = m.getAtom(ring[i]);
            int atno = a.getAtno();
            if (atno == MolAtom.RGROUP || atno == MolAtom.LIST || atno == MolAtom.NOTLIST
                    || atno == MolAtom.ANY) {
                return true;
            }
            // The index wraps, so in a six-membered ring the last atom is paired with the first.
            MolAtom b = m.getAtom(ring[(i + 1) % ring.length]);
            for (int j = 0; j < a.getBondCount(); j++) {
                MolBond bond = a.getBond(j);
                if (bond.getOtherAtom(a) == b
                        && ExpansionUtil.BOND_TYPES[bond.getType() & 15].length != 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Removes the ambiguous ring marks from every atom of the structure. */
    public static void clearAllRingProperties(Molecule mol) {
        // The graph union covers the scaffold and the R-group members, so marks set on either are
        // removed.
        MoleculeGraph union = mol.getGraphUnion();
        for (int i = 0; i < union.getAtomCount(); i++) {
            union.getAtom(i).setQProp(ExpansionUtil.BASE_RING_PROP, null);
        }
    }
}

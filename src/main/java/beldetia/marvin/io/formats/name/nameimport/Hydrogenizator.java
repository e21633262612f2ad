package beldetia.marvin.io.formats.name.nameimport;

import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * Adds or removes hydrogens from a molecule.
 */
public class Hydrogenizator {

    /**
     * Applies one hydrogen per listed atom by lowering bond order or implicit H count. A single N,
     * P, As, Bi or Sb atom with aromatic bonds only gains an implicit hydrogen and returns early.
     */
    public static void addHydrogens(ArrayList<MolAtom> atoms, Structure structure) {
        if (hasSpecialCases(atoms)) return;

        // With one atom, aromatic bonds are de-aromatized first, then an implicit hydrogen is
        // consumed, and only when there is none is a double or triple bond lowered.
        if (atoms.size() == 1) {
            MolAtom atom = atoms.get(0);
            ArrayList<MolBond> aromaticBonds = getAromaticBonds(atom);
            if (!aromaticBonds.isEmpty()) {
                setAromBondsToSingle(aromaticBonds);
            } else {
                int implHcount;
                if ((implHcount = atom.getImplicitHcount()) > 0) {
                    atom.setImplicitHcount(implHcount - 1);
                } else {
                    decreaseDoubleOrTripleBonds(atom, structure);
                }
            }
            return;
        }

        // Aromatic bonds are collected and set to single only after the loop, so later atoms in
        // the list still see their bonds as aromatic.
        ArrayList<MolBond> aromBondsToSet = new ArrayList<MolBond>();

        for (int n = 0; n < atoms.size(); n++) {
            MolAtom atom = atoms.get(n);
            ArrayList<MolBond> aromBonds = getAromaticBonds(atom);
            if (aromBonds.isEmpty()) {
                decreaseDoubleOrTripleBonds(atom, structure);
            } else {
                aromBondsToSet.addAll(aromBonds);
            }
        }

        setAromBondsToSingle(aromBondsToSet);
    }

    /**
     * Sets the aromatic bonds to single.
     * After adding the hydrogens the molecule is de-aromatized. That means each aromatic bonds will be single.
     * @param bonds The bonds to set to single.
     */
    private static void setAromBondsToSingle(ArrayList<MolBond> bonds) {
        for (int n = 0; n < bonds.size(); n++) {
            bonds.get(n).setType(MolBond.SINGLE);
        }
    }

    /**
     * Removes the hydrogens from the molecule.
     * @param atoms The atoms whose hydrogens are removed.
     */
    public static void remHydrogens(ArrayList<MolAtom> atoms) {
        // Working copy so the caller's list is left intact; atoms are consumed in pairs.
        ArrayList<MolAtom> unconnectedAtoms = new ArrayList<MolAtom>();
        unconnectedAtoms.addAll(atoms);

        while (!unconnectedAtoms.isEmpty()) {
            MolAtom atom = unconnectedAtoms.get(0);
            unconnectedAtoms.remove(0);
            // Pairs the head atom with its first bonded partner still in the list; an atom with no
            // such partner is dropped without any bond change.
            int neighbouringAtomA = findNeighbouringAtom(atom, unconnectedAtoms);
            if (neighbouringAtomA > -1) {
                // The index is taken before the partner is removed, so the bond lookup still sees
                // the partner.
                increaseBondType(atom.getBondTo(unconnectedAtoms.get(neighbouringAtomA)));
                unconnectedAtoms.remove(neighbouringAtomA);
            }
        }
    }

    /**
     * Looks for special cases and adds the corresponding hydrogen to the atom.
     * @param atoms The list of atoms to which the hydrogens are being added.
     * @return The hydrogens were added successfully.
     */
    private static boolean hasSpecialCases(ArrayList<MolAtom> atoms) {
        MolAtom atom = null;

        // The pattern matches anywhere in the symbol, so any symbol containing N, P, As, Bi or Sb
        // counts, not only those exact symbols.
        if (atoms.size() == 1 && (atom = atoms.get(0)).getSymbol().matches("^.*(N|P|As|Bi|Sb).*$")) {
            if (!getAromaticBonds(atom).isEmpty()) {
                atom.setImplicitHcount(atom.getImplicitHcount() + 1);
                return true;
            }
        }
        return false;
    }

    /**
     * Subtracts one from a double or a triple bond that is valid
     * @param atom The atom whose bond is decreased.
     * @param s The structure used to check the other atom of the bond.
     */
    private static void decreaseDoubleOrTripleBonds(MolAtom atom, Structure s) {
        MolBond maxBond = getMaxNonAromaticBond(atom);
        // If the atom has any aromatic bond they are all made single and no other bond is lowered.
        ArrayList<MolBond> aromBonds = getAromaticBonds(atom);

        if (!aromBonds.isEmpty()) {
            for (int n = 0; n < aromBonds.size(); n++) {
                aromBonds.get(n).setType(MolBond.SINGLE);
            }
            return;
        }

        // The bond is lowered only when it is above single and the atom on the other end passes
        // the structure's basic-atom check; e.g. a triple becomes double.
        if (maxBond != null && aromBonds.size() == 0 && maxBond.getType() > MolBond.SINGLE && s.isBasicAtom(maxBond.getOtherAtom(atom))) {
            maxBond.setType(maxBond.getType() - 1);
        }
    }

    /**
     * Returns the maximum non-aromatic bond of an atom.
     * @param atomA The atom from which the bond should start (one of the two atoms of the bond).
     */
    private static MolBond getMaxNonAromaticBond(MolAtom atomA) {
        MolBond maxBond = null;
        int maxBondOrder = -1;

        for (int i = 0; i < atomA.getBondCount(); i++) {
            MolBond bond = atomA.getBond(i);
            // Bond types from AROMATIC up are skipped; ties keep the first bond found.
            if (bond.getType() > maxBondOrder && bond.getType() < MolBond.AROMATIC) {
                maxBond = bond;
                maxBondOrder = bond.getType();
            }
        }

        return maxBond;
    }

    /**
     * Returns an ArrayList containing all aromatic bonds  of an atom.
     * @param atom The atom from which the bonds should start (one of the two atoms of the bond).
     */
    private static ArrayList<MolBond> getAromaticBonds(MolAtom atom) {
        ArrayList<MolBond> result = new ArrayList<MolBond>();
        for (int i = 0; i < atom.getBondCount(); i++) {
            MolBond bond = atom.getBond(i);
            if (bond.getType() == MolBond.AROMATIC) {
                result.add(bond);
            }
        }

        return result;
    }

    /**
     * Finds the first atom in atomList that is bound to the given atom.
     * @return  Index of atoms in atomList, or -1 if there is none
     */
    private static int findNeighbouringAtom(MolAtom atom, ArrayList<MolAtom> atomList) {
        for (int i = 0; i < atomList.size(); i++) {
            if (atom.isBoundTo(atomList.get(i))) return i;
        }
        return -1;
    }

    /**
     * Increases the type of a bond.
     * (from single -> double -> triple)
     * @param bond The bond whose type needs to be increased.
     */
    private static void increaseBondType(MolBond bond) {
        // Single or double goes up by one. An aromatic bond turns every aromatic bond of both end
        // atoms into double, and triple or other types are left unchanged.
        switch (bond.getType()) {
            case MolBond.SINGLE:
            case MolBond.DOUBLE:
                bond.setType(bond.getType() + 1);
                break;
            case MolBond.AROMATIC:
                ArrayList<MolBond> aromBondsA = getAromaticBonds(bond.getAtom1());
                for (int i = 0; i < aromBondsA.size(); i++) {
                    aromBondsA.get(i).setType(MolBond.DOUBLE);
                }
                ArrayList<MolBond> aromBondsB = getAromaticBonds(bond.getAtom2());
                for (int i = 0; i < aromBondsB.size(); i++) {
                    aromBondsB.get(i).setType(MolBond.DOUBLE);
                }
        }
    }

    /**
     * Adds the specified number of hydrogens to the molecule.
     * @param mol The molecule which will get the hydrogens.
     * @param hCount The number of hydrogens that should be added.
     * @return The hydrogens were added successfully.
     */
    public static boolean addHydrogens(Molecule mol, int hCount, ArrayList<MolAtom> atoms, Structure struct) {
        // Always returns true; atoms chosen here are appended to the caller's list, which is then
        // processed.
        if (hCount == 0) return true;

        atoms.addAll(getAtomsToHydrogenize(mol, hCount));
        addHydrogens(atoms, struct);

        return true;
    }

    /**
     * Removes the specified number of hydrogens from the molecule.
     * @param mol The molecule from which the hydrogens should be removed.
     * @param hCount The number of hydrogens that should be removed.
     * @return The hydrogen were removed successfully.
     */
    public static boolean remHydrogens(Molecule mol, int hCount) {
        if (hCount == 0) return true;

        ArrayList<MolAtom> atoms = getAtomsTodeHydrogenize(mol);
        // Fails without changes unless the number of atoms carrying implicit hydrogens equals
        // hCount exactly.
        if (atoms.size() != hCount) return false;
        remHydrogens(atoms);

        return true;
    }

    /**
     * Returns the highest bond type from the atoms bonds.
     */
    private static int getMaxBondType(MolAtom atom) {
        // Starts at 0, so an atom without bonds yields 0.
        int maxBondType = 0;
        int bondType;
        for (int i = 0; i < atom.getBondCount(); i++) {
            if ((bondType = atom.getBond(i).getType()) > maxBondType) {
                maxBondType = bondType;
            }
        }
        return maxBondType;
    }

    /**
     * Returns the atoms that can get hydrogens. The non-aromatic candidates are only
     * included if the total number of candidates equals hCount.
     */
    private static ArrayList<MolAtom> getAtomsToHydrogenize(Molecule mol, int hCount) {
        ArrayList<MolAtom> validAromAtoms = new ArrayList<MolAtom>();
        ArrayList<MolAtom> validNonAromAtoms = new ArrayList<MolAtom>();

        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom atom = mol.getAtom(i);

            // An O is used anyway.
            if (atom.getSymbol().equals("O") || (atom.getSymbol().equals("N") && atom.getBondCount() == 3)) {
                validNonAromAtoms.add(atom);
                continue;
            }

            if (atom.hasAromaticBond()) {
                validAromAtoms.add(atom);
            } else if (getMaxBondType(atom) > 1) {
                validNonAromAtoms.add(atom);
            }

        }

        // Aromatic candidates are always returned; non-aromatic ones join only when the combined
        // count equals hCount, e.g. 2 aromatic plus 1 non-aromatic with hCount 3.
        if (validAromAtoms.size() + validNonAromAtoms.size() == hCount) {
            validAromAtoms.addAll(validNonAromAtoms);
        }

        return validAromAtoms;
    }

    /**
     * Returns an ArrayList containing all atoms whose implicit hydrogen count is higher than 0.
     */
    private static ArrayList<MolAtom> getAtomsTodeHydrogenize(Molecule mol) {
        ArrayList<MolAtom> atoms = new ArrayList<MolAtom>();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom atom = mol.getAtom(i);
            if (atom.getImplicitHcount() > 0) {
                atoms.add(atom);
            }
        }

        return atoms;
    }

}

package beldetia.reaction;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Performs a mapped reaction (the schema) on a molecule in place, at a hit of the reactant side.
 * Reactant atoms whose map number is found on the product side take the element, charge and
 * isotope of their product atom; an unmapped reactant atom stays as the unmapped product atom of
 * the same element bonded to the counterpart of one of its neighbours (as the C in
 * {@code C=[N:1]=[O:2]>>[#8-:2][N+:1]=C}); the other reactant atoms are removed. Bonds between mapped atoms
 * are created, removed or retyped as the product side has them, and product atoms with no
 * reactant counterpart are added with their bonds.
 */
public class ReactionPerformer {
    /**
     * Both stay null until setSchema, and performReaction returns false before then.
     */
    private Molecule reactants = null;
    private Molecule products = null;
    /** Product side atom -> target atom of the last reaction performed. */
    private Map<MolAtom, MolAtom> lastPlaced = new HashMap<MolAtom, MolAtom>();

    public ReactionPerformer() {
    }

    /**
     * Sets the reaction. Its reactants, taken in order, are the query whose atom indexes the hits
     * of {@link #performReaction(Molecule, int[])} refer to.
     */
    public void setSchema(RxnMolecule rxn) {
        // Atom i of the fused reactant side is the query atom whose target index is hit[i].
        reactants = new Molecule();
        for (int i = 0; i < rxn.getReactantCount(); i++) {
            reactants.fuse(rxn.getReactant(i).cloneMolecule(), false);
        }
        products = new Molecule();
        for (int i = 0; i < rxn.getProductCount(); i++) {
            products.fuse(rxn.getProduct(i).cloneMolecule(), false);
        }
    }

    /** The reactant side of the schema (one molecule). */
    public Molecule getReactantSide() {
        return reactants;
    }

    /**
     * Performs the reaction on a molecule.
     *
     * @param target the molecule, changed in place
     * @param hit    target atom index of each reactant atom (-1: none)
     * @return false if there is no schema or the hit does not fit it
     */
    public boolean performReaction(Molecule target, int[] hit) {
        // A hit longer than the reactant side is accepted, and its extra entries are ignored.
        if (reactants == null || hit == null || hit.length < reactants.getAtomCount()) {
            return false;
        }
        int rn = reactants.getAtomCount();
        // Atoms are removed only at the end, so hit indexes into this array stay valid throughout.
        MolAtom[] tatoms = target.getAtomArray();
        Map<MolAtom, MolAtom> counterpart = counterparts();
        // product atom -> target atom
        Map<MolAtom, MolAtom> placed = new HashMap<MolAtom, MolAtom>();
        lastPlaced = placed;
        MolAtom[] reactantTarget = new MolAtom[rn];
        List<MolAtom> removed = new ArrayList<MolAtom>();
        for (int i = 0; i < rn; i++) {
            // An entry of -1 or out of range leaves the reactant atom untouched, and the bonds at
            // it are skipped below.
            if (hit[i] < 0 || hit[i] >= tatoms.length) {
                continue;
            }
            MolAtom r = reactants.getAtom(i);
            MolAtom t = tatoms[hit[i]];
            reactantTarget[i] = t;
            MolAtom p = counterpart.get(r);
            // A reactant atom with no product counterpart is removed only at the end.
            if (p == null) {
                removed.add(t);
                continue;
            }
            placed.put(p, t);
            // Product atom numbers from MolAtom.LIST upward are not set, so the target keeps its
            // element.
            if (p.getAtno() < MolAtom.LIST && p.getAtno() != t.getAtno()) {
                t.setAtno(p.getAtno());
            }
            // Charge and mass number change only where the schema itself changes them; other
            // values on the target are kept.
            if (p.getCharge() != r.getCharge()) {
                t.setCharge(p.getCharge());
            }
            if (p.getMassno() != r.getMassno()) {
                t.setMassno(p.getMassno());
            }
            t.setImplicitHcount(-1);
        }
        // bonds of the reactant side between placed atoms: removed or retyped
        for (int i = 0; i < reactants.getBondCount(); i++) {
            MolBond rb = reactants.getBond(i);
            MolAtom t1 = reactantTarget[reactants.indexOf(rb.getAtom1())];
            MolAtom t2 = reactantTarget[reactants.indexOf(rb.getAtom2())];
            // Bonds to atoms being removed go with those atoms.
            if (t1 == null || t2 == null || removed.contains(t1) || removed.contains(t2)) {
                continue;
            }
            MolBond tb = bondBetween(t1, t2);
            MolBond pb = productBond(placed, t1, t2);
            // A reactant bond with no bond in the target is skipped.
            if (tb == null) {
                continue;
            }
            // With no product bond between the counterparts the bond is broken. A query bond type
            // on the product side leaves the target bond as it is.
            if (pb == null) {
                target.removeBond(tb);
            } else if (pb.getType() != rb.getType() && isConcrete(pb.getType())) {
                tb.setType(pb.getType());
            }
        }
        // product atoms with no reactant counterpart
        for (int i = 0; i < products.getAtomCount(); i++) {
            MolAtom p = products.getAtom(i);
            if (!placed.containsKey(p)) {
                MolAtom a = new MolAtom(p.getAtno(), p.getX(), p.getY(), p.getZ());
                a.setCharge(p.getCharge());
                a.setMassno(p.getMassno());
                target.add(a);
                placed.put(p, a);
            }
        }
        // product bonds missing from the target
        for (int i = 0; i < products.getBondCount(); i++) {
            MolBond pb = products.getBond(i);
            MolAtom t1 = placed.get(pb.getAtom1());
            MolAtom t2 = placed.get(pb.getAtom2());
            if (t1 != null && t2 != null && bondBetween(t1, t2) == null) {
                target.add(new MolBond(t1, t2, isConcrete(pb.getType()) ? pb.getType() : 1));
            }
        }
        // Neighbours lose a bond, so their implicit H count is reset while the bonds are still
        // there.
        for (MolAtom a : removed) {
            for (int j = 0; j < a.getBondCount(); j++) {
                a.getBond(j).getOtherAtom(a).setImplicitHcount(-1);
            }
            target.removeAtom(a);
        }
        for (MolAtom a : placed.values()) {
            a.setImplicitHcount(-1);
        }
        target.valenceCheck();
        return true;
    }

    /**
     * Reactant atom -> product atom: the atoms of the same map number, then, until no more are
     * found, unmapped atoms of the same element bonded to a pair already found.
     */
    private Map<MolAtom, MolAtom> counterparts() {
        Map<MolAtom, MolAtom> pair = new HashMap<MolAtom, MolAtom>();
        Map<Integer, MolAtom> productByMap = new HashMap<Integer, MolAtom>();
        for (int i = 0; i < products.getAtomCount(); i++) {
            MolAtom p = products.getAtom(i);
            if (p.getAtomMap() > 0) {
                // A map number used twice on the product side keeps the last atom.
                productByMap.put(p.getAtomMap(), p);
            }
        }
        for (int i = 0; i < reactants.getAtomCount(); i++) {
            MolAtom r = reactants.getAtom(i);
            // A mapped reactant atom whose number is missing on the product side gets no
            // counterpart and is removed.
            if (r.getAtomMap() > 0 && productByMap.containsKey(r.getAtomMap())) {
                pair.put(r, productByMap.get(r.getAtomMap()));
            }
        }
        boolean found = true;
        // Each pass can pair atoms next to those paired in the pass before. Chains of unmapped
        // atoms are followed outward until a pass adds none.
        while (found) {
            found = false;
            for (int i = 0; i < reactants.getAtomCount(); i++) {
                MolAtom r = reactants.getAtom(i);
                for (int j = 0; r.getAtomMap() == 0 && !pair.containsKey(r) && j < r.getBondCount(); j++) {
                    MolAtom pn = pair.get(r.getBond(j).getOtherAtom(r));
                    for (int k = 0; pn != null && k < pn.getBondCount(); k++) {
                        MolAtom p = pn.getBond(k).getOtherAtom(pn);
                        // The first free unmapped product neighbour of the same element is taken,
                        // and containsValue keeps one product atom from being paired twice.
                        if (p.getAtomMap() == 0 && p.getAtno() == r.getAtno() && !pair.containsValue(p)) {
                            pair.put(r, p);
                            found = true;
                            break;
                        }
                    }
                }
            }
        }
        return pair;
    }

    /** The product side of the schema (one molecule). */
    public Molecule getProductSide() {
        return products;
    }

    /**
     * The target atom that became a product side atom in the last reaction performed, or null.
     * @param productAtom index of the atom in {@link #getProductSide()}
     */
    public MolAtom getPlacedAtom(int productAtom) {
        // Before any reaction is performed the map is empty, so the result is null.
        return lastPlaced.get(products.getAtom(productAtom));
    }

    /** The product bond between the product atoms placed on two target atoms. */
    private static MolBond productBond(Map<MolAtom, MolAtom> placed, MolAtom t1, MolAtom t2) {
        // Only counterpart atoms are in the map when this is called, since new atoms are added
        // afterwards.
        MolAtom p1 = null;
        MolAtom p2 = null;
        for (Map.Entry<MolAtom, MolAtom> e : placed.entrySet()) {
            if (e.getValue() == t1) {
                p1 = e.getKey();
            } else if (e.getValue() == t2) {
                p2 = e.getKey();
            }
        }
        return (p1 == null || p2 == null) ? null : bondBetween(p1, p2);
    }

    private static MolBond bondBetween(MolAtom a, MolAtom b) {
        for (int i = 0; i < a.getBondCount(); i++) {
            MolBond bond = a.getBond(i);
            if (bond.getOtherAtom(a) == b) {
                return bond;
            }
        }
        return null;
    }

    /** Single, double, triple or aromatic (not a query bond type). */
    private static boolean isConcrete(int type) {
        return type >= MolBond.SINGLE && type <= MolBond.AROMATIC;
    }
}

package beldetia.fragmenter;

import beldetia.license.Licensable;
import beldetia.license.LicenseHandler;
import beldetia.reaction.ReactionPerformer;
import beldetia.reaction.Standardizer;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.StructureSearch;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

/**
 * Cuts molecules into fragments. The cuts are given by reactions of one reactant (the bond
 * pattern) whose products are the cut pieces; subclasses decide how the cuts are combined.
 * Needs the "Fragmenter" licence.
 */
public abstract class Fragmenter implements Licensable {
    private static final String PRODUCT = "Fragmenter";

    /** The cutting reactions. */
    protected RxnMolecule[] reactions = new RxnMolecule[0];
    /** Standardizes the molecules before cutting (may be null). */
    protected Standardizer standardizer = null;
    /**
     * An empty environment is passed to the licence checks until setLicenseEnvironment is called.
     */
    private String licenseEnvironment = "";

    public Fragmenter() {
    }

    /**
     * @param reactions the cutting reactions
     * @throws SearchException if a reaction has not one reactant or no product
     */
    public Fragmenter(RxnMolecule[] reactions) throws SearchException {
        this(reactions, null);
    }

    /**
     * @param reactions    the cutting reactions
     * @param standardizer standardizes the molecules before cutting (may be null)
     * @throws SearchException if a reaction has not one reactant or no product
     */
    public Fragmenter(RxnMolecule[] reactions, Standardizer standardizer) throws SearchException {
        setReactions(reactions);
        this.standardizer = standardizer;
    }

    /**
     * Sets the cutting reactions.
     * @throws SearchException if a reaction has not one reactant or no product
     */
    protected void setReactions(RxnMolecule[] reactions) throws SearchException {
        // Every reaction is checked before anything is assigned, so a rejected array leaves the
        // earlier reactions in place.
        for (RxnMolecule r : reactions) {
            if (r.getReactantCount() != 1 || r.getProductCount() == 0) {
                throw new SearchException("A fragmenting reaction needs one reactant and its products.");
            }
        }
        // The array is cloned, so later changes to the caller's array have no effect. The reaction
        // objects themselves are shared.
        this.reactions = reactions.clone();
    }

    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }

    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed(PRODUCT, licenseEnvironment);
    }

    /**
     * Cuts a molecule into fragments; the molecule itself is not changed.
     * @throws SearchException if the standardization or a search fails
     */
    public Molecule[] fragment(Molecule mol) throws SearchException {
        // The licence is checked on every call, before the molecule is copied.
        LicenseHandler.getInstance().checkLicense(PRODUCT, licenseEnvironment);
        // Subclasses cut m in place, so they work on a copy.
        Molecule m = mol.cloneMolecule();
        if (standardizer != null) {
            standardizer.standardize(m);
        }
        return fragments(m);
    }

    /** Cuts a copy of the molecule (it may be changed) into fragments. */
    protected abstract Molecule[] fragments(Molecule m) throws SearchException;

    /**
     * Performs a cutting reaction at its first hit in the molecule.
     * @return whether there was a hit
     */
    protected static boolean cutOnce(Molecule m, RxnMolecule reaction) throws SearchException {
        // A new performer and search are built for each call, so nothing carries over between
        // reactions or molecules.
        ReactionPerformer p = new ReactionPerformer();
        p.setSchema(reaction);
        StructureSearch s = new StructureSearch();
        // The query is the reactant side, so the hit maps the reactant pattern onto atoms of m.
        s.setQuery(p.getReactantSide());
        s.setTarget(m);
        int[] hit = s.findFirst();
        // Without a hit the reaction is not performed and false is returned.
        return hit != null && p.performReaction(m, hit);
    }
}

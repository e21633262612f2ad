package beldetia.reaction;

import beldetia.formats.MolImporter;
import beldetia.license.Licensable;
import beldetia.license.LicenseHandler;
import beldetia.sss.search.SearchException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Performs a reaction on reactants: each combination of the hits of the reaction's reactants
 * (as queries) in the given reactant molecules gives a product set, made by the mapped reaction
 * ({@link ReactionPerformer}): mapped atoms keep their substituents, unmapped reactant atoms are
 * removed and unmapped product atoms added. {@link #react()} gives the product sets one by one
 * (null when there are no more). Duplicate filtering 1 drops product sets met before. Needs the
 * "Reactor" licence.
 */
public class Reactor implements Licensable {
    /**
     * Product name checked both by isLicensed and by the checkLicense calls in setReactants and
     * react.
     */
    private static final String PRODUCT = "Reactor";

    private String licenseEnvironment = "";
    private Reaction reaction = null;
    private final ReactionPerformer performer = new ReactionPerformer();
    private ReactionSearcher searcher = null;
    private Molecule[] reactants = null;
    private Standardizer standardizer = null;
    private Standardizer productStandardizer = null;
    private int outputMappingStyle = 0;
    /**
     * Created once and changed in place by the setters. setReactants hands it to ReactionSearcher
     * when it first creates the searcher.
     */
    private final ReactorOptions options = new ReactorOptions(0, 0, 0, null, false, false, false,
            null, null, null);
    /**
     * Survives setReactants calls and is cleared only when a reaction is set. Duplicate filtering
     * therefore also drops product sets already returned for earlier reactant sets.
     */
    private final Set<EqualableMoleculeArray> seen = new HashSet<EqualableMoleculeArray>();

    public Reactor() {
    }

    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }

    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed(PRODUCT, licenseEnvironment);
    }

    /**
     * Sets the reaction (reactants, products, atom maps).
     * @throws ReactionException if it has no reactant or no product
     */
    public void setReaction(RxnMolecule rxn) throws ReactionException {
        setReaction(rxn, null);
    }

    /**
     * Sets the reaction with its identifier.
     * @throws ReactionException if it has no reactant or no product
     */
    public void setReaction(RxnMolecule rxn, String id) throws ReactionException {
        if (rxn == null || rxn.getReactantCount() == 0 || rxn.getProductCount() == 0) {
            throw new ReactionException("The reaction must have reactants and products.");
        }
        // Without an id, the identity hash in hex is used. This is not guaranteed to differ
        // between reactions.
        setReaction(new Reaction(rxn, id == null ? Integer.toHexString(System.identityHashCode(rxn)) : id));
    }

    /**
     * Sets a reaction made before (see {@link Reaction#setReaction(RxnMolecule, boolean)}).
     * @throws ReactionException if its schema is not set
     */
    public void setReaction(Reaction r) throws ReactionException {
        if (r == null || r.getRxnMolecule() == null) {
            throw new ReactionException("The reaction must have reactants and products.");
        }
        reaction = r;
        performer.setSchema(r.getRxnMolecule());
        // Dropping the searcher means setReactants must be called again before react; otherwise
        // react throws.
        searcher = null;
        seen.clear();
    }

    /**
     * Sets the reaction given as text (reaction SMILES/SMARTS or a reaction file).
     * @throws ReactionException if the text is no reaction
     */
    public void setReactionString(String reaction) throws ReactionException {
        setReactionString(reaction, null);
    }

    /**
     * Sets the reaction given as text, with its identifier.
     * @throws ReactionException if the text is no reaction
     */
    public void setReactionString(String reaction, String id) throws ReactionException {
        RxnMolecule rxn;
        try {
            // A text that is read but is not a reaction gives null here and is reported below.
            rxn = RxnMolecule.getReaction(MolImporter.importMol(reaction));
        } catch (java.io.IOException e) {
            throw new ReactionException("Cannot read the reaction: " + e.getMessage());
        }
        if (rxn == null) {
            throw new ReactionException("Not a reaction: " + reaction);
        }
        setReaction(rxn, id);
    }

    public int getReactantCount() {
        return reaction == null ? 0 : reaction.getReactantCount();
    }

    public int getProductCount() {
        return reaction == null ? 0 : reaction.getProductCount();
    }

    /** Standardizes the reactants before the search. */
    public void setStandardizer(Standardizer st) {
        standardizer = st;
    }

    /** Standardizes the products. */
    public void setProductStandardizer(Standardizer st) {
        productStandardizer = st;
    }

    /** Gives only these products (indexes in the reaction); null: all. */
    public void setProductIndexes(int[] pinds) {
        options.setProductIndexes(pinds);
    }

    public void setTransform(boolean b) {
        options.setTransform(b);
    }

    /** 0: no filtering, 1: product sets met before are dropped. */
    public void setDuplicateFiltering(int method) {
        options.setDuplicateFilteringMethod(method);
    }

    public void setOutputReactionMappingStyle(int style) {
        outputMappingStyle = style;
    }

    public int getOutputReactionMappingStyle() {
        return outputMappingStyle;
    }

    public void setReverse(boolean b) {
        options.setReverse(b);
    }

    public void setSingle(boolean b) {
        options.setSingle(b);
    }

    public void setIgnoreRules(int rules) {
        options.setIgnoreRules(rules);
    }

    public void setRemoveDuplicateProductReferences(boolean b) {
        options.setRemoveDuplicateProductReferences(b);
    }

    public void setResultType(int type) {
        options.setResultType(type);
    }

    public void setRatio(int[] ratio) {
        options.setRatio(ratio);
    }

    /**
     * Sets the reactants, one for each reactant of the reaction.
     * @throws ReactionException if their number differs from that of the reaction
     */
    public void setReactants(Molecule[] mols) throws ReactionException {
        // The licence is checked before the reaction or the input are looked at.
        LicenseHandler.getInstance().checkLicense(PRODUCT, licenseEnvironment);
        if (reaction == null) {
            throw new ReactionException("No reaction is set.");
        }
        if (mols == null || mols.length != reaction.getReactantCount()) {
            throw new ReactionException("The reaction needs " + reaction.getReactantCount() + " reactants.");
        }
        reactants = new Molecule[mols.length];
        for (int i = 0; i < mols.length; i++) {
            // A null entry in mols throws here. The standardizer runs on the clone, not on the
            // caller's molecule.
            reactants[i] = mols[i].cloneMolecule();
            if (standardizer != null) {
                try {
                    standardizer.standardize(reactants[i]);
                } catch (SearchException e) {
                    throw new ReactionException("Reactant standardization failed: " + e.getMessage());
                }
            }
        }
        // For the same reaction the searcher is built once and only its targets are replaced.
        if (searcher == null) {
            searcher = new ReactionSearcher(reaction, options);
        }
        searcher.setTargets(reactants);
    }

    /**
     * Gives the next product set, or null if there are no more.
     * @throws ReactionException if the search fails
     */
    public Molecule[] react() throws ReactionException {
        LicenseHandler.getInstance().checkLicense(PRODUCT, licenseEnvironment);
        if (searcher == null) {
            throw new ReactionException("No reactants are set.");
        }
        try {
            // Hits that give no products, or only a repeated product set, are skipped. null is
            // returned only when find runs out.
            while (searcher.find()) {
                Molecule[] products = makeProducts(searcher.getHitData());
                if (products == null) {
                    continue;
                }
                // Any nonzero method turns filtering on, not just 1.
                if (options.getDuplicateFilteringMethod() != 0
                        && !seen.add(new EqualableMoleculeArray(products))) {
                    continue;
                }
                return products;
            }
        } catch (SearchException e) {
            throw new ReactionException("Reactant search failed: " + e.getMessage());
        }
        return null;
    }

    /** Performs the reaction on copies of the reactants at the hits; null if it does not fit. */
    private Molecule[] makeProducts(HitData[] hd) throws ReactionException {
        // All reactants are fused into one molecule. Example: reactants of 5 and 3 atoms get
        // offsets 0 and 5, so hit atom 2 of the second reactant becomes fused atom 7.
        Molecule fused = new Molecule();
        int[] targetOffset = new int[reactants.length];
        List<Integer> hit = new ArrayList<Integer>();
        for (int i = 0; i < reactants.length; i++) {
            targetOffset[i] = fused.getAtomCount();
            fused.fuse(reactants[i].cloneMolecule(), false);
        }
        for (int i = 0; i < reactants.length; i++) {
            Molecule q = reaction.getReactants()[i];
            for (int j = 0; j < q.getAtomCount(); j++) {
                // A missing hit array, a hit shorter than the query, or a negative entry all
                // become -1 for that query atom.
                int t = (hd[i].hit != null && j < hd[i].hit.length) ? hd[i].hit[j] : -1;
                // h lists the query atoms of all reaction reactants in reactant order, with target
                // indexes into fused.
                hit.add(t < 0 ? -1 : targetOffset[i] + t);
            }
        }
        int[] h = new int[hit.size()];
        for (int i = 0; i < h.length; i++) {
            h[i] = hit.get(i);
        }
        if (!performer.performReaction(fused, h)) {
            // react skips this hit when null is returned.
            return null;
        }
        int[] frag = fused.getFragIds();
        int[] pinds = options.getProductIndexes();
        List<Molecule> out = new ArrayList<Molecule>();
        int offset = 0;
        // offset is the index of product k's first atom within all product atoms. It must also be
        // advanced for products that are not wanted, so later offsets stay right.
        for (int k = 0; k < reaction.getProductCount(); k++) {
            Molecule p = reaction.getProducts()[k];
            boolean wanted = pinds == null || pinds.length == 0 || contains(pinds, k);
            // Empty and unwanted products add no entry, so the result can be shorter than the
            // product count and positions do not follow product indexes.
            if (wanted && p.getAtomCount() > 0) {
                MolAtom a = performer.getPlacedAtom(offset);
                int ai = a == null ? -1 : fused.indexOf(a);
                if (ai < 0) {
                    throw new ReactionException("Product " + (k + 1) + " could not be made.");
                }
                List<Integer> atoms = new ArrayList<Integer>();
                // The whole fragment containing the placed atom is copied. If two products end up
                // in one fragment, both get the same atoms.
                for (int j = 0; j < frag.length; j++) {
                    if (frag[j] == frag[ai]) {
                        atoms.add(j);
                    }
                }
                int[] sel = new int[atoms.size()];
                for (int j = 0; j < sel.length; j++) {
                    sel[j] = atoms.get(j);
                }
                Molecule m = new Molecule();
                fused.clonecopy(sel, m);
                if (productStandardizer != null) {
                    try {
                        productStandardizer.standardize(m);
                    } catch (SearchException e) {
                        throw new ReactionException("Product standardization failed: " + e.getMessage());
                    }
                }
                out.add(m);
            }
            offset += p.getAtomCount();
        }
        return out.toArray(new Molecule[out.size()]);
    }

    private static boolean contains(int[] a, int v) {
        for (int x : a) {
            if (x == v) {
                return true;
            }
        }
        return false;
    }
}

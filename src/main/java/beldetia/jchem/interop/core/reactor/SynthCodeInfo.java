package beldetia.jchem.interop.core.reactor;

import beldetia.reaction.Reactor;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.CxOptions;

/**
 * Builds the synthesis codes of products: the reaction id followed by the ids of the
 * reactants a product was made from ({@code "R1:A7-B3"}). Reactant ids come from the reactants
 * themselves (an id column of a reactant query) or, when the {@code reactantIds} option is set,
 * from the molecule property of that name.
 */
public class SynthCodeInfo {

    private int reactantCount;
    private String reactionId;
    private String reactantIdTag;
    private String[] currentReactantIds;

    public SynthCodeInfo(CxOptions options, int reactantCount) {
        this.reactantCount = reactantCount;
        setReactantIdTags(options);
    }

    /**
     * The id of the reaction: the name of the reaction molecule, null if it has none or the
     * reaction is given as SMARTS rules.
     */
    public static String getReactionId(RxnMolecule rxn, CxOptions options) {
        if (rxn == null) {
            return null;
        }
        String name = rxn.getName();
        // A blank name counts as none. A name is returned trimmed.
        return name == null || name.trim().length() == 0 ? null : name.trim();
    }

    /**
     * Takes the reactant count of the reactor's reaction.
     */
    public void setComponentIDPropertyNames(Reactor reactor) {
        // Replaces the count given to the constructor.
        reactantCount = reactor.getReactantCount();
    }

    /**
     * Reads the {@code reactantIds} option (the molecule property holding reactant ids).
     */
    public void setReactantIdTags(CxOptions options) {
        reactantIdTag = InteropReactOption.REACTANT_IDS.getStringValue(options);
    }

    public void setReactionId(String reactionId) {
        this.reactionId = reactionId;
    }

    /**
     * Records the reactants that the next products are made of.
     */
    public void setCurrentReactants(Reactant[] reactants) {
        currentReactantIds = new String[reactants.length];
        for (int i = 0; i < reactants.length; i++) {
            String id = reactants[i].getReactantId();
            // The reactant's own id wins over the property.
            if (id == null && reactantIdTag != null) {
                id = reactants[i].getMolecule().getProperty(reactantIdTag);
            }
            // Falls back to the 1-based position, so reactants without ids give codes like "1-2".
            currentReactantIds[i] = id == null ? Integer.toString(i + 1) : id;
        }
    }

    public int getReactantCount() {
        return reactantCount;
    }

    /**
     * The synthesis code of each product of the current reactants.
     */
    public String[] getProductIds(Molecule[] products) {
        StringBuilder sb = new StringBuilder();
        // Without a reaction id there is no "R1:" prefix, only the reactant ids.
        if (reactionId != null) {
            sb.append(reactionId).append(':');
        }
        // Before setCurrentReactants the code holds only the reaction part, or is empty.
        if (currentReactantIds != null) {
            for (int i = 0; i < currentReactantIds.length; i++) {
                if (i > 0) {
                    sb.append('-');
                }
                sb.append(currentReactantIds[i]);
            }
        }
        String code = sb.toString();
        String[] ids = new String[products.length];
        for (int i = 0; i < ids.length; i++) {
            // Several products of one reactant set get numbered suffixes: "R1:A7-B3" with two
            // products gives "R1:A7-B3.1" and "R1:A7-B3.2". A single product keeps the bare code.
            ids[i] = products.length > 1 ? code + "." + (i + 1) : code;
        }
        return ids;
    }
}

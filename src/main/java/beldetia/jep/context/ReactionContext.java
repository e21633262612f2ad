/*
 * Supplies reaction data to expression context functions: reactant and product molecules by index,
 * and reactant or product atoms by atom map number. callback reads the numeric argument as an
 * index into the matching array. It returns the element, a ParseException object when that slot is
 * null, or null for names it does not know. The copy flag, fixed at construction, decides whether
 * the atom-by-map arrays are copied when set or kept by reference; the molecule arrays are always
 * kept by reference.
 */
package beldetia.jep.context;

import beldetia.jep.ChemContext;
import beldetia.nfunk.jep.ParseException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Contextual evaluation of reaction functions
 *
 *
 */

public class ReactionContext extends ChemContext {

    public static String[] CFNS = {"reactant", "product", "ratom", "patom"};

    private Molecule[] reactant = null;
    private Molecule[] product = null;
    /**
     * The array index is the atom map number, so ratom(3) is the reactant atom with map 3.
     */
    private MolAtom[] map2ratom = null; // reactant atom by map
    private MolAtom[] map2patom = null; // product atom by map
    /**
     * When true, the caller may reuse or change its atom arrays after handing them over.
     */
    private boolean copy = false;

    public ReactionContext() {}

    public ReactionContext(boolean copy) {
        this.copy = copy;
    }

    public String[] getContextFunctionNames() {
        return CFNS;
    }

    public Object callback(String name, Object param) {
        if (name.equalsIgnoreCase("reactant")) {
            // intValue truncates the argument, so 1.0 or 1.7 both select index 1.
            int v = ((Number)param).intValue();
            return (reactant[v] != null) ?
                reactant[v] :
                (Object)new ParseException("Undefined symbol: reactant(" + v + ")");
        }
        if (name.equalsIgnoreCase("product")) {
            int v = ((Number)param).intValue();
            return (product[v] != null) ?
                product[v] :
                (Object)new ParseException("Undefined symbol: product(" + v + ")");
        }
        if (name.equalsIgnoreCase("ratom")) { //reactant atom
            int v = ((Number)param).intValue();
            return (map2ratom[v] != null) ?
                map2ratom[v] :
                (Object)new ParseException("Undefined symbol: ratom(" + v + ")");
        }
        if (name.equalsIgnoreCase("patom")) { //product atom
            int v = ((Number)param).intValue();
            return (map2patom[v] != null) ?
                map2patom[v] :
                (Object)new ParseException("Undefined symbol: patom(" + v + ")");
        }
        return null;
    }

    public void setReactants(Molecule[] mols) {
        reactant = mols;
    }

    public void setProducts(Molecule[] mols) {
        product = mols;
    }

    public void setReactantAtomsByMap(MolAtom[] atoms) {
        // With copy set, later changes to the caller's array are not seen here.
        map2ratom = copy ? arraycopy(atoms) : atoms;
    }

    public void setProductAtomsByMap(MolAtom[] atoms) {
        map2patom = copy ? arraycopy(atoms) : atoms;
    }

    /**
     * The array itself is new, but it holds the same MolAtom objects; a null input stays null.
     */
    private static MolAtom[] arraycopy(MolAtom[] atoms) {
        if (atoms == null) {
            return null;
        }

        MolAtom[] copy = new MolAtom[atoms.length];
        System.arraycopy(atoms, 0, copy, 0, atoms.length);
        return copy;
    }

    public boolean isEmpty() {
        // The context is empty only when none of the four arrays has been set.
        return (reactant == null &&
                product == null &&
                map2ratom == null &&
                map2patom == null);
    }

    public void clear() {
        // The copy flag is kept, so a cleared context copies the same way as before.
        reactant = null;
        product = null;
        map2ratom = null;
        map2patom = null;
    }
}

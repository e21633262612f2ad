/*
 * Adds an atom index to the molecule context, answered through the name "atom", after the molecule
 * names have been tried.
 */
package beldetia.jep.context;

import beldetia.nfunk.jep.ParseException;

/**
 * Contextual evaluation of expression functions.
 *
 */

public class AtomContext extends MolContext {

    public static String[] CFNS = {"mol", "fingerprint", "atom"};

    /**
     * A value of -1 means no atom is set.
     */
    private int atom = -1;

    public String[] getContextFunctionNames() {
        return CFNS;
    }

    public Object callback(String name, Object param) {
        // The molecule context answers "mol" and "fingerprint"; any non-null answer from it is
        // returned as is.
        Object result = super.callback(name, param);
        if (result != null) {
            return result;
        }
        if (name.equalsIgnoreCase("atom")) {
            // An unset atom yields a ParseException returned as a value, not thrown.
            return (atom != -1) ?
                new Integer(atom) :
                (Object)new ParseException("Undefined symbol: atom");
        }
        return null;
    }

    public void setAtom(int i) {
        atom = i;
    }

    public int getAtom() {
        return atom;
    }

    public void clear() {
        super.clear();
        atom = -1;
    }
}

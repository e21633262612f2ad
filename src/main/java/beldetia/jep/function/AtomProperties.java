/*
 * Reads one property of a single atom and pushes it as a Double, or as TRUE/FALSE for aromaticity.
 * The property name comes from a string parameter, or else from the "property" setting that
 * setParameters checks against PROPS. The atom comes from a MolAtom parameter, or else from an
 * index looked up in a molecule; the "atom" and "mol" callbacks supply whatever parameters are
 * absent.
 */
package beldetia.jep.function;

import beldetia.jep.ChemFunction;
import beldetia.nfunk.jep.ParseException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Properties;
import java.util.Stack;

/**
 * This class implements functions for accessing the properties of single atoms.
 * 
 */
public class AtomProperties extends ChemFunction {
	
    public static final String CHARGE = "charge";
    public static final String HCOUNT = "hcount";
    public static final String CONNECTIONS = "connections";
    public static final String VALENCE = "valence";
    public static final String RADICAL_COUNT = "radicalcount";
    public static final String ATNO = "atno";
    public static final String MAP = "map";
    public static final String AROM = "arom";
    
	/**
	 * Names accepted by checkProperty; matching is case-insensitive, so "Charge" is valid.
	 */
	public static final String[] PROPS =
		{					
					CHARGE, HCOUNT, CONNECTIONS, VALENCE,
					RADICAL_COUNT, ATNO, MAP, AROM
		};
    
    private String property = null;
    
	public AtomProperties() {
        super(-1);
	}
    
    /**
     * A missing "property" key leaves property null, so the name must then be passed to run.
     */
    protected void setParameters(Properties parameters) throws ParseException {
        property = parameters.getProperty("property");
        if (property != null) {
            if (!checkProperty(property)) {
                throw new ParseException(
                        "Atomic property not implemented: "+property);
            }
        }
    }

    private boolean checkProperty(String property) {
        for (int i=0; i<PROPS.length; i++) {
            if (PROPS[i].equalsIgnoreCase(property)) {
                return true;
            }
        }
        return false;
    }
    
	public void run(Stack inStack) throws ParseException {
        Molecule mol = null;
        String prop = property;
		int atomidx = -1; 
		MolAtom a = null;
        boolean setProp = true;
        int i = curNumberOfParameters-1;
		for ( ; i>=0; i-- ) {
			Object o = inStack.pop();
            // A null parameter makes the whole call push NAN, whatever else was passed.
            if (o == null) {
                setProp = false;
            } else if (o instanceof String) {
				prop = (String)o;
			} else if (o instanceof Number) {
				atomidx = getInt(o);
			} else if (o instanceof Molecule) {
				mol = (Molecule)o;
			} else if (o instanceof MolAtom) {
				a = (MolAtom)o;
			} else {
				throw new ParseException("Illegal argument: "+o);
			}
		}
        if (!setProp) {
            inStack.push(NAN);
            return;
        }
		// A MolAtom parameter takes priority, and any index or molecule parameter is then ignored.
		if (a == null) {
            if (atomidx == -1) {
				Object atom = callback("atom", null);
				if (atom != null) {
					atomidx = getInt(atom);
				}
                if (atomidx == -1) {
                    atomidx = 0; // falls back to the first atom
                }
			}
            if (mol == null) {
                // Without a molecule the value cannot be computed yet, so UNDECIDED is pushed
                // instead of failing.
                mol = (Molecule)callback("mol", null);
            }
            if (mol == null) {
                inStack.push(UNDECIDED);
                return;
            } else {
                a = mol.getAtom(atomidx);
            }
		}
		if (CHARGE.equalsIgnoreCase(prop)) {
            inStack.push(new Double(a.getCharge()));
		} else if (HCOUNT.equalsIgnoreCase(prop)) {
            inStack.push(new Double(a.getExplicitHcount()+a.getImplicitHcount()));
        } else if (CONNECTIONS.equalsIgnoreCase(prop)) {
            // Connections count bonds plus implicit hydrogens; for example, 2 bonds and 1 implicit
            // H give 3.0.
            inStack.push(new Double(a.getBondCount()+a.getImplicitHcount()));
        } else if (VALENCE.equalsIgnoreCase(prop)) {
            inStack.push(new Double(a.getValence()));
        } else if (RADICAL_COUNT.equalsIgnoreCase(prop)) {
            inStack.push(new Double(a.getRadicalCount()));
        } else if (ATNO.equalsIgnoreCase(prop)) {
            inStack.push(new Double(a.getAtno()));
        } else if (MAP.equalsIgnoreCase(prop)) {
            inStack.push(new Double(a.getAtomMap()));
        } else if (AROM.equalsIgnoreCase(prop)) {
            inStack.push(a.hasAromaticBond() ? TRUE : FALSE);
		} else {			
			throw new ParseException("Atomic property not implemented: "+prop);
		}
	}
}

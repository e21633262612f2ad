/*
 * Flags non-pseudo atoms that carry an alias string and sorts the flagged aliases into atom
 * aliases and group aliases. The per-atom test in check selects the atoms, and createResult looks
 * at their aliases to choose the error type.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Checks for aliases (atom and groups) 
 */
public class AliasChecker extends AtomChecker {

	/**
	 * Creates a new instance of AliasChecker
	 */
	public AliasChecker() {
		super(StructureCheckerErrorType.ALIAS);
	}
	
	/**
	 * True if atom is not pseudo atom and the alias string is not null 
	 */
	protected boolean check(Molecule mol, MolAtom atom) {
		return (!atom.isPseudo()) && (atom.getAliasstr() != null);
	}

	/**
	 * Creates the result of the checker algorithm
	 */
	protected StructureCheckerResult createResult(Molecule mol, List<MolAtom> errors) {
		if (errors.size() == 0) {
			return null;
		}
		
		Map<String, Molecule> defaultAbbrevgroups = null; 
		try {
			// If the default abbreviation groups cannot be read, an empty map is used, so no alias
			// counts as a group alias and the check still completes.
			defaultAbbrevgroups = StructureCheckerHelper.getDefaultAbbrevgroups();
		} catch (IOException ioe) {
			defaultAbbrevgroups = new HashMap<String, Molecule>();
		}
		boolean hasAtomAlias = false;
		boolean hasGroupAlias = false;
		for (MolAtom atom : errors) {
			// An alias is an atom alias when it is * or a name PeriodicSystem resolves to an
			// atomic number; a single alias can set both flags.
			if (atom.getAliasstr().equals("*") || PeriodicSystem.getAtomicNumber(atom.getAliasstr()) != -1) {
				hasAtomAlias = true;
			}
			if (defaultAbbrevgroups.containsKey(atom.getAliasstr())) {
				hasGroupAlias = true;
			} 
		}
		
		StructureCheckerErrorType errType;
		// Example: aliases Cl and a known group name together give ALIAS, and an alias that passes
		// neither test gives ALIAS_NONE.
		if (hasAtomAlias && !hasGroupAlias) {
			errType = StructureCheckerErrorType.ALIAS_ATOM;
		} else
		if (hasGroupAlias && !hasAtomAlias) {
			errType = StructureCheckerErrorType.ALIAS_GROUP;
		} else
		if (hasAtomAlias && hasGroupAlias) {
			errType = StructureCheckerErrorType.ALIAS;
		} else {
			errType = StructureCheckerErrorType.ALIAS_NONE;
		}
		
		return new DefaultStructureCheckerResult(errors, new ArrayList<MolBond>(), errType, mol, getErrorDescription(errors.size()), getName(), getLocalMenuName(), getHelpText(), getIcon());
	}
	
}

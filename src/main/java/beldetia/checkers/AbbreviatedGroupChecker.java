/*
 * Finds superatom (abbreviated group) sgroups in a molecule and reports their atoms as one checker
 * result. check1 sorts each superatom sgroup into a contracted list or an expanded list, for
 * whichever searches are switched on. It then gathers the molecule's SgroupAtom atoms and the
 * member atoms of every collected sgroup. calcErrorType picks a narrower error type when only one
 * kind of group was found. The two search flags are set by a constructor and only read afterwards.
 */
package beldetia.checkers;

import beldetia.checkers.result.SgroupCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Checks for abbreviated groups
 */
public class AbbreviatedGroupChecker extends AbstractStructureChecker {

	boolean searchContracted = false;
	boolean searchExpanded = false;
	
	/**
	 * Creates a new instance of AbbreviatedGroupChecker
	 */
	public AbbreviatedGroupChecker() {
		super(StructureCheckerErrorType.ABBREVIATED_GROUP);
		searchContracted = true;
		searchExpanded = true;
	}
	
	/**
	 * A missing key gives null, which Boolean.parseBoolean reads as false, so each search stays
	 * off unless its value is true in any letter case.
	 */
	public AbbreviatedGroupChecker(Map<String, String> params) {
		super(StructureCheckerErrorType.ABBREVIATED_GROUP);
		if (Boolean.parseBoolean(params.get("contracted"))) {
			searchContracted = true;
		}
		if (Boolean.parseBoolean(params.get("expanded"))) {
			searchExpanded = true;
		}
	}

	/**
	 * @see beldetia.checkers.StructureChecker#check(Molecule)
	 */
	protected StructureCheckerResult check1(Molecule mol) {
		// check sgroups
		if (mol.getSgroupCount() == 0) {
			return null;
		}

		List<Sgroup> abbreviatedGroups = new ArrayList<Sgroup>();
		List<Sgroup> expandedAbbreviatedGroups = new ArrayList<Sgroup>();
		List<Sgroup> contractedAbbreviatedGroups = new ArrayList<Sgroup>();
		SuperatomSgroup sgroup;

		// A contracted group is taken and the continue skips the expanded test, so one sgroup
		// lands in at most one list.
		for (int i = 0; i < mol.getSgroupCount(); i++) {
			Sgroup currentSgroup = mol.getSgroup(i);
			if (searchContracted && currentSgroup instanceof SuperatomSgroup) {
				sgroup = (SuperatomSgroup) currentSgroup;
				if (sgroup.isContracted()) {
					contractedAbbreviatedGroups.add(sgroup);
					continue;
				}
			}
			if (searchExpanded && currentSgroup instanceof SuperatomSgroup) {
				sgroup = (SuperatomSgroup) currentSgroup;
				if (sgroup.isExpanded()) {
					expandedAbbreviatedGroups.add(sgroup);
				}
			}
		}

		// Sgroups of other kinds alone, or superatoms that match no enabled search, give no
		// result.
		if (expandedAbbreviatedGroups.isEmpty() && contractedAbbreviatedGroups.isEmpty()) {
			return null;
		}

		// Expanded groups come first; only the size of this combined list feeds the error message,
		// so the message counts groups, not atoms.
		abbreviatedGroups.addAll(expandedAbbreviatedGroups);
		abbreviatedGroups.addAll(contractedAbbreviatedGroups);

		// Atoms of SgroupAtom type are reported even when they belong to none of the collected
		// groups.
		List<MolAtom> abbreviatedGroupAtoms = new ArrayList<MolAtom>();
		for (int i = 0; i < mol.getAtomArray().length; i++) {
			if (mol.getAtom(i) instanceof SgroupAtom) {
				abbreviatedGroupAtoms.add(mol.getAtom(i));
			}
		}
		MolAtom[] atoms = mol.getAtomArray();
		List<MolAtom> molAtoms = Arrays.asList(atoms);
		// Only sgroup members present in the molecule's own atom array are added, as tested in
		// addSgroupAtomsToList.
		for (Sgroup sgroup1 : expandedAbbreviatedGroups) {
			addSgroupAtomsToList(abbreviatedGroupAtoms, molAtoms, sgroup1);
		}
		for (Sgroup sgroup1 : contractedAbbreviatedGroups) {
			addSgroupAtomsToList(abbreviatedGroupAtoms, molAtoms, sgroup1);
		}
		
		// Example: two contracted and no expanded groups give
		// ABBREVIATED_GROUP_WITH_ONLY_CONTRACTED, while one of each falls back to the inherited
		// errorType.
		StructureCheckerErrorType errType = calcErrorType(contractedAbbreviatedGroups.size() > 0 && expandedAbbreviatedGroups.size() == 0, contractedAbbreviatedGroups.size() == 0 && expandedAbbreviatedGroups.size() > 0);

		// The result carries an empty bond list and is null when no atom was gathered.
		return ((abbreviatedGroupAtoms.isEmpty()) ? null : new SgroupCheckerResult(abbreviatedGroupAtoms, new ArrayList<MolBond>(), errType, mol, getErrorDescription(abbreviatedGroups.size()), abbreviatedGroups, getName(), getLocalMenuName(), getHelpText(), getIcon()));
	}

	private StructureCheckerErrorType calcErrorType(boolean onlyContracted, boolean onlyExpanded) {
		StructureCheckerErrorType ret;
		if (onlyContracted) {
			ret = StructureCheckerErrorType.ABBREVIATED_GROUP_WITH_ONLY_CONTRACTED;
		} else
		if (onlyExpanded) {
			ret = StructureCheckerErrorType.ABBREVIATED_GROUP_WITH_ONLY_EXPANDED;
		} else {
			ret = errorType;
		}
		return ret;
	}

	private void addSgroupAtomsToList(List<MolAtom> abbreviatedGroupAtoms, List<MolAtom> molAtoms, Sgroup sgroup1) {
		List<MolAtom> sgAtoms1 = Arrays.asList(sgroup1.getAtomArray());
		for (MolAtom molAtom : sgAtoms1) {
			// indexOf compares with equals, so -1 means the molecule's atom array holds no equal
			// atom, and that atom is skipped.
			int i = molAtoms.indexOf(molAtom);
			if (i != -1) {
				abbreviatedGroupAtoms.add(molAtom);
			}
		}
	}
	
}

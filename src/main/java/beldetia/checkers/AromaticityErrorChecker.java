package beldetia.checkers;

import beldetia.checkers.result.AromaticityCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Checks for bonds whose aromaticity differs from the result of aromatization.
 */
public class AromaticityErrorChecker extends AbstractStructureChecker {

	/*Aromaticity type which is used when the checker algorithm checks (1: basic, 2: default, 3: loose).*/
	int type = MoleculeGraph.AROM_GENERAL;
	
	/**
	 * Creates a new instance of AromaticityErrorChecker
	 */
	public AromaticityErrorChecker() {
		super(StructureCheckerErrorType.AROMATICITY);
	}
	
	/**
	 * A missing or unrecognised "type" value falls back to 2.
	 */
	public AromaticityErrorChecker(Map<String, String> params) {
		super(StructureCheckerErrorType.AROMATICITY);
		String aromType = params.get("type");
		if ("basic".equals(aromType)) {
			type = MoleculeGraph.AROM_BASIC;
		} else
		if ("loose".equals(aromType)) {
			type = MoleculeGraph.AROM_LOOSE;
		} else {
			type = MoleculeGraph.AROM_GENERAL;
		}
	}

	/**
	 * @see beldetia.checkers.StructureChecker#check(Molecule)
	 */
	protected StructureCheckerResult check1(Molecule mol) {
		// All aromatize and dearomatize calls work on clones, so the caller's molecule keeps its
		// bonds.
		Molecule molMenetel = mol.cloneMolecule();
		
		List<Integer> aromaticBonds = new ArrayList<Integer>();
		for (int i = 0; i < molMenetel.getBondCount(); i++) {
			// Records indices of bonds of type 4 before dearomatization changes them.
			if (molMenetel.getBond(i).getType() == MolBond.AROMATIC)
				aromaticBonds.add(i);
		}
		//molecule gr invariants before aromatisation
		Molecule molGrInvBeforeArom = mol.cloneMolecule();

		molMenetel.dearomatize();
		//bonds that remain aromatic after dearomatisation are errors
		List<MolBond> aromaticErrorBonds = new ArrayList<MolBond>();

		for (int i = 0; i < molMenetel.getBondCount(); i++) {
			// Bond indices of the clone are used on mol, so this relies on the clone keeping the
			// original bond order.
			if (molMenetel.getBond(i).getType() == MolBond.AROMATIC)
				aromaticErrorBonds.add(mol.getBond(i));
		}
		//aromatise the molecule copy to compare it to the original one  
		molMenetel.aromatize(type);
		
		// grinv of arom mol
		int inv[] = new int[molMenetel.getAtomCount()];
		// grinv of original mol
		int grinvOfMol[] = new int[molGrInvBeforeArom.getAtomCount()];

		molMenetel.getGrinv(inv);
		molGrInvBeforeArom.getGrinv(grinvOfMol);
		
		// Bond types are compared only when the graph invariants of the re-aromatized copy and the
		// untouched copy differ.
		if (!Arrays.equals(inv, grinvOfMol)) {
			for (int i = 0; i < molMenetel.getBondArray().length; i++) {
				if (aromaticBonds.contains(i) && (molMenetel.getBond(i).getType() != molGrInvBeforeArom.getBond(i).getType()))
					aromaticErrorBonds.add(mol.getBond(i));
			}
		}

		// The count in the message is the number of bonds collected. Atoms are never reported.
		return ((aromaticErrorBonds.isEmpty()) ? null : new AromaticityCheckerResult(new ArrayList<MolAtom>(), aromaticErrorBonds, mol, getErrorDescription(aromaticErrorBonds.size()), type, getName(), getLocalMenuName(), getHelpText(), getIcon()));
	}
}

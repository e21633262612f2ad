package beldetia.marvin.alignment;

import beldetia.calculations.TopologyAnalyser;
import beldetia.marvin.modelling.mm.Dreiding;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/* PACKAGE */ class RotatableBondCollector {

	TopologyAnalyser top;
	int ctab[][]; 
	Dreiding dreiding;

	/**
	 * Construct a RotatableBondCollector to analize the given structure and
	 * collect the rotatable bond.
	 * @param mol
	 */
	public RotatableBondCollector(Molecule mol) {
		top = new TopologyAnalyser();
		top.setMolecule(mol); 
		// The connection table and Dreiding types are taken once, for the molecule as it is now;
		// later edits to mol are not reflected.
		ctab = mol.getCtab();
		dreiding = new Dreiding();
		// Atom types are computed on the molecule's bonds as given, without aromatizing them
		// first.
		dreiding.setAromatize(false);
		dreiding.calculateAtomTypes(mol);		
	}

	/**
	 * Return with true if the given bond is a rotatable bond.
	 * A bond is rotatable if the topology analyser finds it rotatable, or
	 * if it has no ring membership AND at least one of its atoms has
	 * Dreiding atom type 13, 9, 21 or 20.
	 * @param bond number
	 * @return true if it is rotatable.
	 */
	public boolean isRotatableBond(int bond) {
		// A rotatable verdict from the analyser always wins; a ring bond it rejects is never
		// rotatable.
		if(top.isRotatableBond(bond)) {
			return true;
		}
		if(top.isRingBond(bond)) {
			return false;
		}
		
		/*
		 * Determine rotatable bond by dreiding atom type. If at least one atom
		 * of a non-ring bond has one of the listed types, it is rotatable.
		 */
		MolAtom at1 = top.getMolecule().getBond(bond).getAtom1();
		MolAtom at2 = top.getMolecule().getBond(bond).getAtom2();
		int ind1 = top.getMolecule().indexOf(at1);
		int ind2 = top.getMolecule().indexOf(at2);
		
		// Any of the four listed Dreiding type IDs on either end atom makes a non-ring bond
		// rotatable.
		if(dreiding.getDreidingAtomTypeID(ind1) == 13
				|| dreiding.getDreidingAtomTypeID(ind2) == 13) {
			return true;
		}
		if(dreiding.getDreidingAtomTypeID(ind1) == 9
				|| dreiding.getDreidingAtomTypeID(ind2) == 9) {
			return true;
		}
		if(dreiding.getDreidingAtomTypeID(ind1) == 21
				|| dreiding.getDreidingAtomTypeID(ind2) == 21) {
			return true;
		}
		if(dreiding.getDreidingAtomTypeID(ind1) == 20
				|| dreiding.getDreidingAtomTypeID(ind2) == 20) {
			return true;
		}
		
		
		return false;
	}
	
	/**
	 * Return with the number of the rotatable bonds in the molecule.
	 * @return int
	 */
	int rotatableBondCount(){
		// Every bond is tested, so each call costs a full pass over the bonds with up to eight
		// type lookups per bond.
		int rotbondcnt = 0;
		for(int i = 0; i < top.getMolecule().getBondCount(); i++) {
			if(isRotatableBond(i)) {
				rotbondcnt++;
			}
		}
		return rotbondcnt;
	}

	
	boolean isAromaticAtom(int atom) {
		return top.isAromaticAtom(atom);
	}
	
	boolean isBarredAtom(int atom) {
		return top.isBarredAtom(atom);
	}	
}

/*
 * Replaces each homology group atom in an expanded target with a copy of the query atoms that the
 * hit mapped onto it, then rewrites the hit to match. expand walks the target atoms. For each
 * handled homology alias that has mapped query atoms, getHomologyPart copies those atoms and
 * collects paired border atoms, and addMissingAttachments pads the border list up to the homology
 * atom's bond count. The copy is then fused in, bonded to the outer atoms, and the homology atom
 * is removed. The hit array is changed in place and also returned.
 */
package beldetia.util;

import beldetia.enumeration.homology.HomologyConstants;
import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.marvin.util.AttachmentUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.ArrayList;

class HomologyExpansionUtil {

	private HomologyExpansionUtil(){
	}
	
	static int[] expand(Molecule mol, Molecule query, int[] hit){
		int rgID = 1;
		if (mol instanceof RgMolecule){
			RgMolecule rgm = (RgMolecule)mol;
			for (int i = 0; i < rgm.getRgroupCount(); i++){
				if (rgID <= rgm.getRgroupId(i)){
					rgID = rgm.getRgroupId(i) + 1;
				}
			}
		}
		// Walking from the last atom down means removing atom i shifts only higher indexes, which
		// have already been visited.
		for (int i = mol.getAtomCount() - 1; i >= 0; i--){
			MolAtom hgAtom = mol.getAtom(i);
			if (HomologyConstants.isHandledHomology(hgAtom.getAliasstr())){
				int[] qHgInd = getAtomsMatchingOnHG(hit, i);
				// Homology atoms that no query atom maps onto are left unchanged.
				if (qHgInd.length != 0){
					
					ArrayList<MolAtom> targetOuterAtoms = new ArrayList<MolAtom>();
					ArrayList<MolAtom> defBorderAtoms = new ArrayList<MolAtom>();
					Molecule hgDef = getHomologyPart(query, mol, qHgInd, targetOuterAtoms, defBorderAtoms, hit);
					addMissingAttachments(hgAtom, hgDef, mol, targetOuterAtoms, defBorderAtoms);
					
					mol.fuse(hgDef);
					
					// Each new bond copies the homology atom's bond to that outer atom, so
					// targetOuterAtoms and defBorderAtoms must stay index-aligned.
					for (int l = 0; l < targetOuterAtoms.size(); l++){
						MolBond bond = hgAtom.getBondTo(targetOuterAtoms.get(l));
						mol.add(bond.cloneBond(targetOuterAtoms.get(l), defBorderAtoms.get(l)));
					}
					mol.removeAtom(hgAtom);
					
					// Fused atoms sit at the end, so with 10 atoms after removal and 3 fused
					// atoms, the query atoms map to 7, 8 and 9.
					updateHitIndexes(hit, mol, qHgInd, i);
				}
			}
		}
		return hit;
	}

	private static void addMissingAttachments(MolAtom hgAtom, Molecule hgDef, Molecule mol, ArrayList<MolAtom> targetOuterAtoms,
			ArrayList<MolAtom> defBorderAtoms) {
		int fixAttachNum = defBorderAtoms.size();
		int neededAttachNum = hgAtom.getBondCount();
		// Nothing is added when every bond of the homology atom already has a border atom.
		if (fixAttachNum == neededAttachNum) return;
		HomologyConversionUtil.addRandomAttachmentPoints(hgDef, neededAttachNum, hgAtom.getAliasstr(), fixAttachNum);
		
		MolAtom[] attachAtoms = AttachmentUtil.findAttachments(hgDef);
		for (MolAtom atom : attachAtoms){
			if (atom != null){
				defBorderAtoms.add(atom);
				AttachmentUtil.clearAttach(atom);
			}
		}
		
		for (int i = targetOuterAtoms.size(), needed = defBorderAtoms.size(); i < needed; i++){
			boolean found = false;
			for (int j = 0, n = hgAtom.getBondCount(); (j < n) && !found; j++){
				MolAtom ligand = hgAtom.getLigand(j);
				if (!targetOuterAtoms.contains(ligand)){
					targetOuterAtoms.add(ligand);
				}
			}
		}
		return;
	}

	private static void updateHitIndexes(int[] hit, Molecule mol, int[] qHgInd, int hgInd){
		for (int i = 0; i < hit.length; i++){
			if (hit[i] > hgInd){
				hit[i]--;
			}
		}
		int targetAtNum = mol.getAtomCount();
		for (int i = 0; i < qHgInd.length; i++){
			hit[qHgInd[i]] = targetAtNum - qHgInd.length + i;
		}
		
	}

	private static Molecule getHomologyPart(Molecule query, Molecule target, int[] qHgInd,
			ArrayList<MolAtom> targetOuterAtoms, ArrayList<MolAtom> defBorderAtoms, int[] hit) {
		Molecule res = new Molecule();
		query.clonecopy(qHgInd, res);
		
		for (int i = 0; i < qHgInd.length; i++){
			MolAtom atom = query.getAtom(qHgInd[i]);
			for (int j = 0, n = atom.getBondCount(); j < n; j++){
				MolAtom other = atom.getLigand(j);
				int otherInd = query.indexOf(other);
				// A query neighbour outside the homology part marks a border bond: its target atom
				// comes through hit, and its partner is copy atom i.
				if (!ArrayTools.foundInArray(qHgInd, otherInd)){
					targetOuterAtoms.add(target.getAtom(hit[otherInd]));
					defBorderAtoms.add(res.getAtom(i));
				}
			}
		}
		return res;
	}

	/**
	 * Collects the query indexes whose hit entry is hgInd, in ascending order.
	 */
	private static int[] getAtomsMatchingOnHG(int[] hit, int hgInd){
		IntVector atomV = new IntVector();
		for (int i = 0; i < hit.length; i++){
			if (hit[i] == hgInd){
				atomV.add(i);
			}
		}
		return atomV.toArray();	
	}
}

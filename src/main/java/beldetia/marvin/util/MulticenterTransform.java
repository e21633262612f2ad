package beldetia.marvin.util;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.util.ArrayList;

/**
 * This class helps converting the molecule.
 */

public class MulticenterTransform {
    
	/**
	 * Holds the state of one multicenter Sgroup between transform and restore: the removed central
	 * atom, its original bonds and their far atoms, and the explicit bonds added in their place.
	 */
	private class MulticenterSgroupTransform {
		
		/**
		 * This starts as a plain Sgroup index and is rewritten by convertToIndices.
		 * restoreCentralAtom looks the group up with the rewritten value.
		 */
		public int sgroupIndex = -1;
		private int[] connectionAtomIndices;
		private int[] representedBondIndices;
		private MolAtom[] connectionAtoms = null;
		private MolBond[] representedBonds = null;
		private MolBond[] connectionBonds = null;
		private MolAtom savedCenter = null;

		public MulticenterSgroupTransform(int index) {
			sgroupIndex = index;
		}

		/**
		* Replaces a Multicenter attachment point with explicit bonds, but does NOT
		* destroy the connection information.
		*/
	public void replaceCentralAtom(Molecule mol) {
		MulticenterSgroup mulCent = null;
		MolBond molBond = null;
		MolAtom centralAtom = null;
		MolAtom atomToConnect;
		MulticenterSgroup connectedSg = null;

			MolAtom b1 = null; // the first atom of the bond to be created
			MolAtom b2 = null; // the second atom of the bond to be created

		if (mol.getSgroup(sgroupIndex) instanceof MulticenterSgroup) {
			mulCent = (MulticenterSgroup) mol.getSgroup(sgroupIndex);
		} else {
			return;
		}
			centralAtom = mulCent.getCentralAtom();
			savedCenter = centralAtom;
			if (centralAtom == null) {
				return;
			}

			ArrayList tmpBonds = new ArrayList();
			connectionAtoms = new MolAtom[centralAtom.getBondCount()];
			connectionBonds = new MolBond[centralAtom.getBondCount()];
			for (int i = 0; i < centralAtom.getBondCount(); ++i) {
				molBond = centralAtom.getBond(i);
				atomToConnect = molBond.getOtherAtom(centralAtom);

				// Every member atom gets its own bond to the far atom. So 3 members and 2 central
				// bonds add 6 bonds, or more when the far atom is a star.
				for (int k = mulCent.getAtomCount() - 1; k >= 0; --k) {
					b1 = mulCent.getAtom(k);

					if (atomToConnect.getAtno() == 137) // star atom
					{
						// A star far atom is the central atom of another multicenter group. Each
						// member of this group is then bonded to each member of that group, with
						// no bond type copied.
						if ((connectedSg = findContainingGroup(atomToConnect, mol)) != null) {
							for (int j = connectedSg.getAtomCount() - 1; j >= 0; --j) {
								b2 = connectedSg.getAtom(j);
								MolBond newBond = new MolBond(b1,b2);
								mol.add(newBond);
								tmpBonds.add(newBond);
							}
						}
					} else {
						b2 = atomToConnect;
						MolBond newBond = new MolBond(b1, b2);
						newBond.setType(molBond.getType());
						mol.add(newBond);
						tmpBonds.add(newBond);
					}
				}
				// Recorded so restoreCentralAtom can clone each original bond between the saved
				// center and this atom.
				connectionAtoms[i] = molBond.getOtherAtom(centralAtom);
				connectionBonds[i] = molBond;
			}

			// removal flags
			mol.removeAtom(centralAtom, -49);
			// Once the center is cleared, transformMulticenters skips this group on a later call.
			// restoreCentralAtom puts the center back.
			mulCent.setCentralAtom(null);

			representedBonds = new MolBond[tmpBonds.size()];
			tmpBonds.toArray(representedBonds);
	}

	private MulticenterSgroup findContainingGroup(MolAtom searchedAtom, Molecule mol) {
		MulticenterSgroup sg = null;

		if (mol==null) {
			return null;
		}

		for (int i = mol.getSgroupCount() - 1; i >= 0; --i) {
			if (mol.getSgroup(i) instanceof MulticenterSgroup) {
				sg = (MulticenterSgroup) mol.getSgroup(i);
				if (sg.getCentralAtom() == searchedAtom) {
					return sg;

				}

			}
		}

		return null;
	}

		/**
		 * Restores a replaced central atom of a multicenter attachment point.
		 */

		public void restoreCentralAtom(Molecule mol) {
			MulticenterSgroup msg = null;

			if (mol==null) {
				return;
			}

			if (mol.getSgroup(sgroupIndex) instanceof MulticenterSgroup) {
				msg = (MulticenterSgroup)mol.getSgroup(sgroupIndex);
			} else {
				return;
			}

			// All four are set only when replaceCentralAtom ran to the end. Otherwise nothing was
			// changed, so there is nothing to undo.
			if (connectionBonds == null || connectionAtoms == null || 
				savedCenter == null || representedBonds == null) {
				return;
			}

			// Remove the temporarily added bonds
			for (int i = representedBonds.length - 1; i >= 0; --i) {
				mol.removeBond(representedBonds[i]);
			}

			// Restore the real bonds
			for (int i = connectionBonds.length - 1; i >= 0; --i) {
				// The clones rejoin the saved center to each recorded far atom with the original
				// bond settings.
				mol.add(connectionBonds[i].cloneBond(savedCenter, connectionAtoms[i]));
			}

			mol.add(savedCenter);
			msg.setCentralAtom(savedCenter);

			msg.recalcCentralAtom(); // center

			// Cleared so a second restore stops at the null check instead of adding the atom
			// again.
			connectionBonds = null;
			connectionAtoms = null;
			representedBonds = null;
			savedCenter = null;
		}

		/**
		 * Converts molecule references into array indices.
		 */

		private void convertToIndices(Molecule mol) {
			MulticenterSgroup msg = null;

			if (mol.getSgroup(sgroupIndex) instanceof MulticenterSgroup) {
				msg = (MulticenterSgroup)mol.getSgroup(sgroupIndex);
			} else {
				return;
			}

			// This runs only after every group has been replaced, so the indices refer to the
			// final atom and bond order.
			connectionAtomIndices = new int[connectionAtoms.length];

			for (int i = connectionAtomIndices.length - 1; i >= 0; --i) {
				connectionAtomIndices[i] = mol.indexOf(connectionAtoms[i]);
			}

			representedBondIndices = new int[representedBonds.length];

			for (int i = representedBondIndices.length - 1; i >= 0; --i) {
				representedBondIndices[i] = mol.indexOf(representedBonds[i]);
			}

			// sgroupIndex describe an index on a filtered list of all Sgroups
			// which are instances of Expandable. So filtering should be done:

			int expandableCount = 0;
			sgroupIndex = mol.indexOf(msg);
			for (int i = 0; i < sgroupIndex; ++i) {

				if (mol.getSgroup(i) instanceof Expandable) {
					++expandableCount;
				}
			}

			sgroupIndex -= expandableCount;
		}

		/**
		 * Converts array indices into molecule references.
		 */

		private void convertToReferences(Molecule mol) {
			// This must run for every group before any group is restored, because removing and
			// adding bonds during a restore can shift the stored indices.
			connectionAtoms = new MolAtom[connectionAtomIndices.length];

			for (int i = connectionAtoms.length - 1; i >= 0; --i)
			{
				connectionAtoms[i] = mol.getAtom(connectionAtomIndices[i]);
			}

			representedBonds = new MolBond[representedBondIndices.length];

			for (int i = representedBonds.length - 1; i >= 0; --i)
			{
				representedBonds[i] = mol.getBond(representedBondIndices[i]);
			}
		}
	}

	/**
	 * One entry per group replaced by the last transformMulticenters call. It stays null until
	 * that method runs, and restoreMulticenters needs it set.
	 */
	private MulticenterSgroupTransform[] msto;

	/**
	 * Replaces all Multicenters with explicit bonds to the representants.
	 * After this method was called the molecule should not be edited,
	 * because it can not be restored.
	 */
		
	public void transformMulticenters(Molecule mol) {
		MulticenterSgroupTransform mst;

		if (mol == null) {
			return;
		}

		ArrayList mstList = new ArrayList();

		for (int i = mol.getSgroupCount() - 1; i >= 0; --i) {

			// Groups without a central atom are skipped, including groups already transformed.
			if (mol.getSgroup(i) instanceof MulticenterSgroup &&
				((MulticenterSgroup)mol.getSgroup(i)).getCentralAtom() != null) {
				mst = new MulticenterSgroupTransform(i);
				mstList.add(mst);
				mst.replaceCentralAtom(mol);
			}
		}

		msto = new MulticenterSgroupTransform[mstList.size()];
		mstList.toArray(msto);

		// Indices are taken only after all replacements, since each replacement removes an atom
		// and adds bonds.
		for (int i = msto.length - 1; i >= 0; --i) {
			msto[i].convertToIndices(mol);

		}

	}

	/**
	 * Restores all previously transformed mulicenters.
	 */
		
	public void restoreMulticenters(Molecule mol) {

		// All references are rebuilt before any restore changes the molecule.
		for (int i = msto.length - 1; i >= 0; --i) {
			msto[i].convertToReferences(mol);
		}

		for (int i = msto.length - 1; i >= 0; --i) {
			msto[i].restoreCentralAtom(mol);
		}

	}

}

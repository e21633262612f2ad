package beldetia.util.iterator;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The role of this class is to provide a central place for iterator instantiation over molecular structures.
 * Skipping of different structural components can be set, and special iteration over Rgroup and Reaction objects is also provided.
 */
public class IteratorFactory {

	// Enumeration for handling different types of bonds
	public static final int INCLUDE_ALL_BONDS = 0;
	public static final int SKIP_COORDINATE_BONDS = 1;
	public static final int SKIP_COVALENT_BONDS = 2;
	
	// Enumeration for handling different types of atoms
	public static final int INCLUDE_ALL_ATOMS = 0;
	public static final int SKIP_EXPLICIT_H = 1;
	public static final int SKIP_MULTICENTER = 2;
	public static final int SKIP_LONE_PAIR = 4;
	public static final int SKIP_PSEUDO_ATOM = 8;
	/**
	 * Skips multicenter, lone pair and pseudo atoms but keeps explicit hydrogens.
	 */
	public static final int INCLUDE_CHEMICAL_ATOMS = SKIP_MULTICENTER | SKIP_LONE_PAIR | SKIP_PSEUDO_ATOM;

	private int bondRelatedBehavior = INCLUDE_ALL_BONDS;
	private int atomRelatedBehavior = INCLUDE_ALL_ATOMS;

	private Molecule molecule = null;

	private boolean skip_multicenter = false;
	private boolean skip_lone_pair = false;
	private boolean skip_explicit_h = false;
	private boolean skip_pseudo_atom = false;
	private boolean skip_coordinate_bond = false;

	/**
	 * Create an IteratorFactory and set how atoms and bonds should be handled.
	 * 
	 * @param molecule the target molecule
	 * @param atomRelatedBehavior the atom related behavior
	 * @param bondRelatedBehavior the bond related behavior
	 */
	public IteratorFactory(Molecule molecule, int atomRelatedBehavior, int bondRelatedBehavior) {
		this.molecule = molecule;
		this.bondRelatedBehavior = bondRelatedBehavior;
		this.atomRelatedBehavior = atomRelatedBehavior;
		skip_multicenter = (this.atomRelatedBehavior & SKIP_MULTICENTER) != 0;
		skip_lone_pair = (this.atomRelatedBehavior & SKIP_LONE_PAIR) != 0;
		skip_explicit_h = (this.atomRelatedBehavior & SKIP_EXPLICIT_H) != 0;
		skip_pseudo_atom = (this.atomRelatedBehavior & SKIP_PSEUDO_ATOM) != 0;
		// SKIP_COVALENT_BONDS is not read anywhere; only the coordinate flag affects iteration.
		skip_coordinate_bond = (this.bondRelatedBehavior & SKIP_COORDINATE_BONDS) != 0;
	}

	/**
	 * Create an IteratorFactory and include all bonds and atoms. 
	 * 
	 * @param molecule the target molecule
	 */
	public IteratorFactory(Molecule molecule) {
		// Leaves every skip flag false, so all atoms and bonds are returned.
		this.molecule = molecule;
	}
	/**
	 * Creates an AtomIterator.
	 * 
	 * @return the AtomIterator
	 */
	public AtomIterator createAtomIterator() {
		return new AtomIterator();
	}

	/**
	 * Creates a BondIterator.
	 * 
	 * @return the BondIterator
	 */
	public BondIterator createBondIterator() {
		return new BondIterator();
	}

	/**
	 * Creates an iterator for the neighbour atoms of the atom given as parameter.
	 * 
	 * @param atom the atom whose neighbours are iterated
	 * @return the AtomNeighbourIterator
	 */
	public AtomNeighbourIterator createAtomNeighbourIterator(MolAtom atom) {
		return new AtomNeighbourIterator(atom);
	}

	/**
	 * Creates an iterator for the neighbour bonds of the atom given as parameter.
	 * 
	 * @param atom the atom whose bonds are iterated
	 * @return the BondNeighbourIterator
	 */
	public BondNeighbourIterator createBondNeighbourIterator(MolAtom atom) {
		return new BondNeighbourIterator(atom);
	}

	/**
	 * Iterates over a reaction molecule. The first reactants, then products, and last agents are enumerated.
	 * If the molecule is not a reaction molecule, then nothing is returned.
	 * 
	 * @return the RxnComponentIterator
	 */
	public RxnComponentIterator createRxnComponentIterator() {
		return new RxnComponentIterator();
	}

	/**
	 * Iterates over the members of all Rgroups of an Rgroup molecule.
	 * If the molecule is not an Rgroup molecule, then nothing is returned.
	 * 
	 * @return the RgComponentIterator
	 */
	public RgComponentIterator createRgComponentIterator() {
		return new RgComponentIterator();
	}

	public class RgComponentIterator implements Iterator {
		
		private RgMolecule rgm = null;

		private int current_rgroup = 0;
		private int current_member = 0;
		private int rgroup_count = 0;

		public RgComponentIterator() {
			if (molecule instanceof RgMolecule) {
				rgm = (RgMolecule)molecule;
				rgroup_count = rgm.getRgroupCount();
			}
		}

		public boolean hasNext() {
			// rgm is dereferenced only when rgroup_count > 0, which needs an RgMolecule. An Rgroup
			// with no members ends the whole iteration, even when later ones have members.
			return current_rgroup < rgroup_count && current_member < rgm.getRgroupMemberCount(current_rgroup);
		}

		public Molecule nextComponent() {
			Molecule m = rgm.getRgroupMember(current_rgroup, current_member);
			current_member++;
			if (current_member >= rgm.getRgroupMemberCount(current_rgroup)) {
				current_rgroup++;
				current_member = 0;
			}
			return m;
		}
		
		public Object next() {
			return nextComponent();
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
	
	public class RxnComponentIterator implements Iterator {
		// Current index
		int index = 0;
		
		private int reactantCount = 0;
		private int productEnd = 0;
		private int agentEnd = 0;
		
		private RxnMolecule rxn = null;

		/**
		 * Indices run over reactants, then products, then agents; for a non-reaction all ends stay
		 * 0, so hasNext is false at once.
		 */
		public RxnComponentIterator() {
			if (molecule instanceof RxnMolecule) {
				rxn = (RxnMolecule)molecule;
				reactantCount = rxn.getReactantCount();
				int productCount = rxn.getProductCount();
				int agentCount = rxn.getAgentCount();
				productEnd = reactantCount + productCount;
				agentEnd = productEnd +	agentCount;
			}
		}

		public Molecule nextComponent() {
			Molecule m = null;
			if (index < reactantCount) {
				m = rxn.getReactant(index);
				
			} else if (index < productEnd) {
				m = rxn.getProduct(index - reactantCount);
				
			} else {
				m = rxn.getAgent(index - productEnd);
			}
			
			index++;
			return m;
		}

		public boolean hasNext() {
			return index < agentEnd;
		}
		
		public Object next() {
			return nextComponent();
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	public class BondNeighbourIterator extends NeighbourIterator {
		public BondNeighbourIterator(MolAtom atom) {
			super(atom);
		}

		public MolBond nextBond() {
			int nextBond = currentBond;
			currentBond = super.nextBondIndex(currentBond);
			return getBond(nextBond);
		}
		
		public Object next() {
			return nextBond();
		}
	}

	public class BondIterator implements Iterator {
		protected int currentBond = 0;

		public BondIterator() {
			// Starts at -1 so the first kept bond is found by the same skip logic used later.
			currentBond = nextBondIndex(currentBond - 1);
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
		
		public boolean hasNext() {
			return currentBond < molecule.getBondCount();
		}

		/**
		 * Recursion depth grows with the run of skipped bonds in a row.
		 */
		private int nextBondIndex(int currentBond) {
			currentBond++;
			
			if (currentBond == molecule.getBondCount()) {
				return currentBond;
			}
			
			// Skip bonds
			if (molecule.getBond(currentBond).isCoordinate() && skip_coordinate_bond) {
				return nextBondIndex(currentBond);
			}
			
			return currentBond;
		}

		/**
		 * Returns the current bond, then moves on; with no bonds left it calls getBond with the
		 * bond count.
		 */
		public MolBond nextBond() {
			int next_bond = currentBond;
			currentBond = nextBondIndex(currentBond);
			return molecule.getBond(next_bond);
		}
		
		public Object next() {
			return nextBond();
		}
	}

	public class AtomNeighbourIterator extends NeighbourIterator {

		public AtomNeighbourIterator(MolAtom atom) {
			super(atom);
		}

		public MolAtom nextAtom() {
			int next_bond = currentBond;
			currentBond = super.nextBondIndex(currentBond);
			MolBond bond = getBond(next_bond);
			return bond.getOtherAtom(atom);
		}
		
		public Object next() {
			return nextAtom();
		}
	}

	public class AtomIterator implements Iterator {
		// Current index
		int currentAtom = 0;

		public AtomIterator() {
			this.currentAtom = nextAtomIndex(currentAtom - 1);
		}

		public boolean hasNext() {
			return currentAtom < molecule.getAtomCount();
		}

		/**
		 * Recurses once per skipped atom, so long runs of skipped atoms deepen the stack.
		 */
		private int nextAtomIndex(int currentAtom) {
			currentAtom++;
			
			if (currentAtom == molecule.getAtomCount()) {
				return currentAtom;
			}
			
			MolAtom atom = molecule.getAtom(currentAtom);
			
			// Skip atoms (137: multicenter, 130: lone pair, 1: hydrogen)
			if (atom.getAtno() == MolAtom.MULTICENTER && skip_multicenter) {
				return nextAtomIndex(currentAtom);
			}
			if (atom.isPseudo() && skip_pseudo_atom) {
				return nextAtomIndex(currentAtom);
			}
			if (atom.getAtno() == MolAtom.LP && skip_lone_pair) {
				return nextAtomIndex(currentAtom);
			}
			if (atom.getAtno() == 1 && skip_explicit_h) {
				return nextAtomIndex(currentAtom);
			}
			
			return currentAtom;
		}
		
		public MolAtom nextAtom() {
			int next_atom = currentAtom;
			currentAtom = nextAtomIndex(currentAtom);
			return molecule.getAtom(next_atom);
		}
		
		public Object next() {
			return nextAtom();
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	public abstract class NeighbourIterator implements Iterator {
		protected MolAtom atom = null;
		protected int currentBond = 0;
		protected MolBond[] virtualBonds = new MolBond[0];

		/**
		 * Virtual bonds are built before the first index is chosen, because nextBondIndex and
		 * getBondCount count them.
		 */
		public NeighbourIterator(MolAtom atom) {
			this.atom = atom;
			// If coordinate bonds are included but multicenter atoms are skipped, virtual bonds stand in for the bonds through multicenters.
			if (!skip_coordinate_bond && skip_multicenter) { 
				generateVirtualBonds();
			}
			
			// A neighbour iterator for an excluded atom starts at the end and returns nothing.
			if (isExcludedAtom(atom)) {
				currentBond = getBondCount();
				
			} else {
				currentBond = nextBondIndex(currentBond - 1);
			}
		}
		
		/**
		 * Returns the number of neighbour bonds, virtual ones included
		 */
		private int getBondCount() {
			return atom.getBondCount() + virtualBonds.length;
		}

		/**
		 * Indices below the real bond count map to real bonds; the remainder index virtualBonds in
		 * order.
		 */
		protected MolBond getBond(int index) {
			if (index < atom.getBondCount()) {
				return atom.getBond(index);
				
			} else {
				return virtualBonds[index - atom.getBondCount()];
			}
		}

		private void generateVirtualBonds() {
			ArrayList list = new ArrayList();

			// The coordinate bonds of the central atom of the multicenter Sgroup containing this atom
			// become virtual bonds of this atom.
			MolAtom centralAtom = getVirtualNeighbour(atom);
			if (centralAtom != null) {
				for (int i = 0; i < centralAtom.getBondCount(); i++) {
					// skipping non-coordinate bonds
					if (!centralAtom.getBond(i).isCoordinate()) {
						continue;
					}

					MolAtom otherAtom = centralAtom.getBond(i).getOtherAtom(centralAtom);
					// bond type 9: coordinate
					list.add(new MolBond(atom, otherAtom, MolBond.COORDINATION));
				}
			}

			// Coordinate bonds from this atom to a multicenter atom: this atom is connected to all atoms
			// of the multicenter Sgroup with virtual bonds.
			for (int i = 0; i < atom.getBondCount(); i++) {
				MolBond bond = atom.getBond(i);
				
				// skipping non-coordinate bonds
				if (!bond.isCoordinate()) {
					continue;
				}
				
				MolAtom otherAtom = bond.getOtherAtom(atom);
				// 137: multicenter atom
				if (otherAtom.getAtno() != MolAtom.MULTICENTER) {
					continue;
				}

				// Assumes every multicenter atom lies in a multicenter Sgroup; otherwise sgroup is
				// null here.
				MulticenterSgroup sgroup = molecule.findContainingMulticenterSgroup(otherAtom);

				for (int j = 0; j < sgroup.getAtomCount(); j++) {
					// One virtual bond per Sgroup atom, so an atom reached through several
					// multicenters may appear more than once.
					list.add(new MolBond(sgroup.getAtom(j), atom, MolBond.COORDINATION));
				}
			}

			virtualBonds = new MolBond[list.size()];
			list.toArray(virtualBonds);
		}

		private MolAtom getVirtualNeighbour(MolAtom atom) {
			Sgroup sgroup = molecule.findSmallestSgroupContaining(atom);

			// Sgroup type 14: multicenter
			if (sgroup != null && sgroup.getType() == Sgroup.ST_MULTICENTER) {
				MulticenterSgroup mcsg = (MulticenterSgroup)sgroup;
				MolAtom centralAtom = mcsg.getCentralAtom();
				
				// Only a central atom that has bonds, in a group with no non-coordinate bond,
				// yields virtual neighbours.
				if (centralAtom != null && centralAtom.getBondCount() > 0 && !mcsg.hasNonCoordinateBond()) {			
					return centralAtom;
				}
			}

			return null;
		}

		public boolean hasNext() {
			return currentBond < getBondCount();
		}

		private boolean isExcludedAtom(MolAtom atom) {
			// 137: multicenter, 130: lone pair, 1: hydrogen
			if (atom.getAtno() == MolAtom.MULTICENTER && skip_multicenter) {
				return true;
			}
			if (atom.isPseudo() && skip_pseudo_atom) {
				return true;
			}
			if (atom.getAtno() == MolAtom.LP && skip_lone_pair) {
				return true;
			}
			if (atom.getAtno() == 1 && skip_explicit_h) {
				return true;
			}

			return false;
		}

		protected int nextBondIndex(int currentBond) {
			currentBond++;
			// Clamps to the count so hasNext turns false and the index never passes the end.
			if (currentBond >= getBondCount()) {
				return getBondCount();
			}

			MolBond bond = getBond(currentBond);
			
			// Skip coordinate type bonds
			if (bond.isCoordinate() && skip_coordinate_bond) {
				return nextBondIndex(currentBond);
			}
			
			// Skip excluded atoms
			if (isExcludedAtom(bond.getOtherAtom(atom))) {
				return nextBondIndex(currentBond);
			}
			
			return currentBond;
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
}

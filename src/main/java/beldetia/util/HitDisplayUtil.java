package beldetia.util;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.Arrays;

public class HitDisplayUtil {		
	public static final int SEQ_RESTORE = 63;
	/**
	 * Property to write molecule atom with hit information
	 at this level does not support sss matching
	 int[] hitList[i] =a > -1 is the index of an atom in the molecule 
	 matching atom with index i in pattern,if -1 no match found
	*/
	public static final String PROP_ALIGNHIT = "alignHit";
	
	private final static int MULTIATOM_HIT_NUM = 2;

	/**
	 * Orients the matched subtructure in the scaffold direction. First builds
	 * the hit list from the atom properties, then rotates to scaffold orientation.
	 */
	public static Molecule getScaffoldOrientatedHit(final Molecule scaffold, final Molecule hit) {
		//handles null
		if (scaffold == null) {
			return hit;
		}
		return getScaffoldOrientatedHit(scaffold, hit, createHitList(scaffold, hit));
	}

	/**
	 * Builds the scaffold-indexed hit list from the PROP_ALIGNHIT value stored on each hit atom.
	 * Slots that no hit atom claims are set to -1, meaning no match. If two hit atoms carry
	 * the same scaffold index, the lower hit index wins
	 * because the loop runs downward. An index outside the scaffold's atom range throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static int[] createHitList(final Molecule scaffold, final Molecule hit) {
		int[] hitList = new int[scaffold.getAtomCount()];
		Arrays.fill(hitList, -1);
		for (int z = hit.getAtomCount() -1; z >= 0; z--) {
			int atomsHitIndex = hit.getAtom(z).getQPropAsInt(HitDisplayUtil.PROP_ALIGNHIT);
			if (atomsHitIndex > -1) {
				hitList[atomsHitIndex] = z;
			}
		}
		return hitList;
	}

	public static void rotateMolecule(Molecule molecule, MolAligner molAligner,
			MolAligner.AlignmentResult calculate) {
		// Rotates only when the first angle triple exists. Angles are in degrees and are turned
		// into radians, so 90 becomes 90/180*PI = PI/2.
		if (calculate.angles[0] != null) {
			double x = molAligner.fragCenter[0][0];
			double y = molAligner.fragCenter[0][1];
			double z = molAligner.fragCenter[0][2]; //info necessary for rotation

//set new coordinate for mol, using old center of coordinate
			final DPoint3 new_center = new DPoint3(x, y, z);
//x rotation
			final CTransform3D tx = new CTransform3D();
			tx.setRotation(1.0, 0.0, 0.0, calculate.angles[0][0] /180*Math.PI);
			tx.setRotationCenter(new_center);
			molecule.transform(tx);
//y rotation
			final CTransform3D ty = new CTransform3D();
			ty.setRotation(0.0, 1.0, 0.0, calculate.angles[0][1] /180*Math.PI);
			ty.setRotationCenter(new_center);
			molecule.transform(ty);
//z rotation
			final CTransform3D tz = new CTransform3D();
			tz.setRotation(0.0, 0.0, 1.0, calculate.angles[0][2] /180*Math.PI);
			tz.setRotationCenter(new_center);
			molecule.transform(tz);
		}
	}
	
	public static void rotateTarget(Molecule scaffold, Molecule target, int[] hitList) {
		MolAligner molAligner = new MolAligner();
		molAligner.setPatternMolecule(scaffold);
		molAligner.setTargetMolecule(target);

		//calculate rotation to put on plane
		MolAligner.AlignmentResult calculate = molAligner.calculate(hitList);
		rotateMolecule(target, molAligner, calculate);
	}
	/**
	 * A null hitList leaves the hit untouched. Either way the same hit instance is returned,
	 * rotated in place, never a copy.
	 */
	public static Molecule getScaffoldOrientatedHit(final Molecule scaffold, final Molecule hit, int[] hitList) {
		if (hitList != null) {
			MolAligner molAligner = new MolAligner();
			molAligner.setPatternMolecule(scaffold);
			molAligner.setTargetMolecule(hit);

			//calculate rotation to put on plane
			MolAligner.AlignmentResult calculate = molAligner.calculate(hitList);
			molAligner.rotate(calculate);
		}
		return hit;
	}

	/**
	 * Colors the hit if not already colored
	 */
	public static void color(Molecule scaffold, Molecule hit, HitColoringAndAlignmentOptions config) {
		if (scaffold != null) {
			color(scaffold, hit, createHitList(scaffold, hit), config);
		}
	}
	
	/**
	 * Colors the hit according to templates atom coloring. Does not color alone bonds,
	 * atoms end up as a seperate set.
	 * Current implementation is a quick solution, does not handle unit structures and hybrid
	 * models very well. If we handle unit structures manually then the current implementation
	 * won't even be able to determine single bond atoms directly linked (ignoring LV_TERM) atom
	 * but connected with extra bond atoms.
	 */
	public static void color(Molecule scaffold, Molecule hit, int[] hitList, HitColoringAndAlignmentOptions config) {
		// Every mutation below, including sgroup expansion and set sequences, happens only when
		// coloring is enabled.
		if (!config.coloring) {
//no coloring no option to check, do nothing
			return;
		}
		
		int sgroupCount = hit.getSgroupCount();
		// Xstates are captured before expandSgroups and written back at the end. Any early return
		// added between those two points would leave the sgroups in their expanded state.
		int[] xstates = new int[sgroupCount];
//save original xstates
		for (int i = 0; i < sgroupCount; i++) {
			Sgroup sgroup = hit.getSgroup(i);
			xstates[i] = sgroup.getXState();
		}			
//below operation will modify xstate values through collapse+expand, thats why we need to save and restore them
		hit.expandSgroups();

		MDocument mutableHit = new MDocument(hit);
		// Set 0 is the non-hit color and set 1 the hit color. Hit atoms are then moved into set 1.
		mutableHit.setAtomSetRGB(0, config.nonHitColor.getRGB());
		mutableHit.setAtomSetRGB(1, config.hitColor.getRGB());

		//two different bond non hit colors for 2D and 3D is needed
		//3D is needed because looks bad when compared with atom colors, as bonds are mostly
		//and atoms only sometimes overlap
		if (hit.getDim() == 3) { //yes if atomcount = 0 then not 3D
			mutableHit.setBondSetRGB(1, config.nonHitColor3D.getRGB());
		} else {
			mutableHit.setBondSetRGB(1, config.nonHitColor.getRGB());
		}

//Setting atom colors. i index means atom index in scaffold
		for (int i = 0; i < hitList.length; i++) {
			// Negative entries mean "no match" and are skipped. Zero is a valid hit atom index.
			if (hitList[i] >= 0) {
				MolAtom hitAtom = hit.getAtom(hitList[i]);
				hitAtom.setSetSeq(1);
//If atom is masked in a superatom then second seq should be changed too
				for (int j = 0; j < sgroupCount; j++) {
					Sgroup sgroup = hit.getSgroup(j);
					if (sgroup instanceof SuperatomSgroup) {
//check if sgroup contains this atom
						if (sgroup.hasAtom(hitAtom)) {
							((SuperatomSgroup)sgroup).getSuperAtom().setSetSeq(1);
						}
					}
				}
			}
		}
		
//Determine bonds need coloring, color bonds with one end are same highlighted by atoms
//TODO use template Chain object instead
//TODO this algo does not work well for expanded miao atoms (unit structure)
		ArrayList<MolBond> nonHitBonds = getNonHitBonds(scaffold, hit, hitList);
		for (int i = 0; i < nonHitBonds.size(); i++) {
			MolBond molBond = nonHitBonds.get(i);
			// Only bonds still in the default set 0 are moved, so any set already assigned to a
			// bond is kept.
			if (molBond.getSetSeq() == 0) {
				molBond.setSetSeq(1);
			}
		}
		
		// This must run after the atom loop, because it overrides set 1 with MULTIATOM_HIT_NUM for
		// qualifying atoms.
		setMultiAtomHitColor(scaffold, hit, hitList);
		
//		Aromatic pseudoBond structure
		//q> is this correct? Not need to check existance of coloring?
		for (int i = 0; i < hit.getBondCount(); i++) {
			MolBond molBond = hit.getBond(i);
			// Bonds marked with SEQ_RESTORE are returned to set 0 after the coloring pass.
			if (molBond.getSetSeq() == SEQ_RESTORE) {
				molBond.setSetSeq(0);
			}
		}
			
		for (int i = 0; i < sgroupCount; i++) {
			Sgroup sgroup = hit.getSgroup(i);
			sgroup.setXState(xstates[i]);
		}
	}
	
	/**
	 * Sets atom coloring for hydrogen link, benzene link, oh etc..
	 * Mutates hit adds second atom set, aromatic bonds will be highlighted with atom set 2
	 * Not fully correct solution, use with caution
	 */
	private static void setMultiAtomHitColor(Molecule scaffold, Molecule hit,
			int[] hitList) {
		
		int scaffoldAtomCount = scaffold.getAtomCount();
		// A hit list exactly as long as the scaffold atom count is treated as a plain one-to-one
		// match and is left alone.
		if (hitList.length == scaffoldAtomCount) {
//nothing to do for an absolute hit, hydrogen bond vanishing is only possible with superstructure matches
		} else {
			int bondCount = hit.getBondCount();
			for (int i = 0; i < bondCount; i++) {
				MolBond molBond = hit.getBond(i);
				int indexOf1 = hit.indexOf(molBond.getAtom1());
				int indexOf2 = hit.indexOf(molBond.getAtom2());
				int indexInArray1 = ArrayTools.indexInArray(hitList, indexOf1);
				// A hit index found beyond the scaffold length is folded back modulo the scaffold
				// atom count. With 6 scaffold atoms, position 8 maps to scaffold atom 2; -1 (not
				// found) passes through unchanged.
				int match1 = indexInArray1 < 0 ? indexInArray1 : indexInArray1 % scaffoldAtomCount;
				int indexInArray2 = ArrayTools.indexInArray(hitList, indexOf2);
				int match2 = indexInArray2 < 0 ? indexInArray2 : indexInArray2 % scaffoldAtomCount;
				// Both ends of the bond map to the same scaffold atom, so both atoms are put in
				// set MULTIATOM_HIT_NUM.
				if (match1 != -1 && match2 != -1 
						&& match1 == match2) {
					
					molBond.getAtom1().setSetSeq(MULTIATOM_HIT_NUM);
					molBond.getAtom2().setSetSeq(MULTIATOM_HIT_NUM);
				}
			}
		}
	}

	protected static ArrayList<MolBond> getNonHitBonds(Molecule scaffold, Molecule hit,
			int[] hitList) {
		ArrayList<MolBond> nonHitBonds = new ArrayList<MolBond>();
		int bondCount = hit.getBondCount();
		int scaffoldAtomCount = scaffold.getAtomCount();
		for (int i = 0; i < bondCount; i++) {
			MolBond molBond = hit.getBond(i);
			// An empty scaffold adds every bond to the result and also avoids modulo by zero.
			if (scaffoldAtomCount != 0) {
				int indexOf1 = hit.indexOf(molBond.getAtom1());
				int indexOf2 = hit.indexOf(molBond.getAtom2());
				// Java's % keeps the sign of the dividend, so -1 stays -1 here. The -1 checks
				// below rely on that.
				int match1 = ArrayTools.indexInArray(hitList, indexOf1) % scaffoldAtomCount;
				int match2 = ArrayTools.indexInArray(hitList, indexOf2) % scaffoldAtomCount;
				// A bond is skipped when its ends map to bonded scaffold atoms, to the same
				// scaffold atom, or to a scaffold atom with no hit neighbour. The remaining bonds
				// are returned.
				if ((match1 != -1 && match2 != -1 
						&& scaffold.getBtab()[match1][match2] != -1 //includes (match1 == match2), not needed for highlight
					)
						|| match1 == match2 || (match1 != -1 && !hasNeighbourInHit(scaffold, match1, hitList))
						|| (match2 != -1 && !hasNeighbourInHit(scaffold, match2, hitList))
				) {
					continue;
				}	
			}
			nonHitBonds.add(molBond);
		}
		return nonHitBonds;
	}

	private static boolean hasNeighbourInHit(Molecule scaffold, int match,
			int[] hitList) {
		MolAtom atom2 = scaffold.getAtom(match);
		int bondCount2 = atom2.getBondCount();
		for (int i = 0; i < bondCount2; i++) {
			MolAtom ligand = atom2.getLigand(i);
			// Treats a ligand as present when its hitList slot is 0 or more. hitList must
			// therefore be at least as long as the scaffold atom count.
			if (hitList[scaffold.indexOf(ligand)] >= 0) { //-1 does not go to the if
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Initializes molecule alignment, add checks here..
	 */
	static MolAligner initRotate(Molecule scaffold, Molecule hit) {
		//if no coordinates then generate 2D coords to get stable perspective
		//q> can't we call clean() of 3D automatic?
		if (hit.getDim() == 0) {
			hit.clean(2, null);
		}
		if (scaffold.getDim() == 0) {
			scaffold.clean(2, null);
		}
		MolAligner molAligner = new MolAligner();
		molAligner.setPatternMolecule(scaffold);
		molAligner.setTargetMolecule(hit);
		return molAligner;
	}
}

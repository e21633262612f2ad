package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.HashMap;

abstract class Part {
	private Part parent;
	protected Molecule originalMolecule;
	/**
	 * One entry per atom of the molecule passed to the constructor; stays null when the part is
	 * built from a root atom alone.
	 */
	int[] primes; // a number of apostrophes for each atom
	MolAtom root;
	MolAtom radical;
	String cachedPrefixName;
	String ending = null;

	/**
	 * a <code>Part</code> might be fused. each of its atoms might belong to a
	 * number of ring systems. maps original atoms to the part owning them.
	 */
	HashMap owners;

	/**
	 * The atom count is fixed here, so primes must be rebuilt if atoms are later added to the
	 * molecule.
	 */
	Part(Molecule m) {
		originalMolecule = m;
		primes = new int[m.getAtomCount()];
	}

	/**
	 * Leaves originalMolecule null, so getAtomCount returns -1 and getAtom, getRadicalIndex and
	 * the locant lookup in addSubstituent cannot use it.
	 */
	Part(MolAtom r) {
		root = r;
	}

	void setParent(Part p) {
		parent = p;
	}

	Part getParent() {
		return parent;
	}

	int getRadicalIndex() {
		return originalMolecule.indexOf(radical);
	}

	/**
	 * override this method when molecule was not passed to constructor.
	 */
	int getAtomCount() {
		return originalMolecule == null ? -1 : originalMolecule.getAtomCount();
	}

	/**
	 * override this method when molecule was not passed to constructor.
	 */
	MolAtom getAtom(int i) {
		return originalMolecule.getAtom(i);
	}

	/**
	 * @return the charge, or Integer.MAX_VALUE if unknown
	 */
	int getCharge() {
		// Integer.MAX_VALUE marks an unknown charge, so hasCharge treats it like a neutral part.
		return Integer.MAX_VALUE;
	}

	boolean hasCharge() {
		int q = getCharge();
		return (q != 0) && (q != Integer.MAX_VALUE);
	}

	boolean isSalt() {
		return false;
	}

	/**
	 * gives the name like 'methyl' a 'methane' part, or a complete name like 'methoxylheptenal'
	 */
	abstract String getName();

	/**
	 * Naming failures of any kind turn into "?" so that printing a part never throws.
	 */
	public String toString() {
		try {
			return getName();
		} catch (Error err) {
			err.printStackTrace(System.out);
			return "?";
		} catch (Exception e) {
			e.printStackTrace(System.out);
			return "?";
		}
	}

	/**
	 * clears the cached prefix name of this part and of all its ancestors
	 */
	void resetPrefixName() {
		// Ancestors embed this part's prefix name in their own, so their caches go stale as well.
		cachedPrefixName = null;
		if (parent != null) {
			parent.resetPrefixName();
		}
	}

	/**
	 * the cached name as it will appear in the prefix name of the parent
	 */
	final String getPrefixName() {
		if (cachedPrefixName == null) {
			cachedPrefixName = computePrefixName();
		}
		return cachedPrefixName;
	}

	/**
	 * use this method before the final name is produced, because after that has
	 * no effect
	 */
	void setEnding(String end) {
		ending = end;
	}

	/**
	 * the name as it will appear in the prefixName of the parent
	 */
	String computePrefixName() {
		return getName();
	}

	/**
	 * ----------------------------------------- Parent selection methods
	 * -----------------------------------------
	 */

	int suffixJuniority() {
		return -1;
	}

	/**
	 * the most senior portion of a substance will be made into the root,
	 * depending on the suffix actually used, it may not have the same seniority
	 * value as returned by this method
	 */
	int parentSeniority() {
		// Subclasses compare against this base value; Integer.MAX_VALUE means the part cannot be a
		// parent, as canBeParent shows.
		return 3 * 0x10000000;
	}

	boolean canBeParent() {
		return parentSeniority() != Integer.MAX_VALUE;
	}

	/**
	 * @return 0 by default
	 */
	int compareSeniority(Part p) {
		return 0;
	}

	boolean complex() {
		return false;
	}

	boolean cyclic() {
		return false;
	}

	boolean isBenzene() {
		return false;
	}

	boolean isMethane() {
		return false;
	}

	boolean isAmine() {
		return false;
	}

	boolean isAminoAcid() {
		return false;
	}

	boolean isHydroxy() {
		return false;
	}

	boolean isHydrogen() {
		if (originalMolecule == null) {
			return false;
		}
		return (originalMolecule.getAtomCount() == 1)
				&& (originalMolecule.getAtom(0).getAtno() == 1);
	}

	/**
	 * radicals first, then anions, then cations; Integer.MAX_VALUE otherwise
	 */
	int getSeniorityClass() {
		// Lower values are more senior. Fewer anions rank lower, e.g. one anion gives 400 + 99 =
		// 499 and three give 497.
		if (hasRadical()) {
			return 100;
		}
		int anionCount = getAnionCount();
		if (anionCount > 0) {
			return 400 + (100 - anionCount);
		}
		int cationCount = getCationCount();
		if (cationCount > 0) {
			return 600 + (100 - cationCount);
		}
		return Integer.MAX_VALUE;
	}

	private int getAnionCount() {
		return suffixCount("ide");
	}

	private int getCationCount() {
		return suffixCount("ium");
	}

	Modifiers getModifiers() {
		return null;
	}

	/**
	 * for example 'ide', 'ium', 'ylium'
	 */
	private int suffixCount(String tail) {
		Modifiers mm = getModifiers();
		if (mm == null) {
			return 0;
		}
		if (mm.suffixes.isEmpty()) {
			return 0;
		}
		int ret = 0;
		// Counts suffixes ending in the tail, so "ylium" is counted as a cation along with "ium".
		for (Modifiers.Suffix suffix : mm.suffixes) {
			if (suffix.suffix.endsWith(tail)) {
				ret++;
			}
		}
		return ret;
	}

	/**
	 * TODO: extend for stable radicals like diphenylmethyl (D-+, D-0, +)
	 */
	boolean hasRadical() {
		if (radical == null) {
			return false;
		}
		return Chem.isRadical(SubmoleculeBuilder.originalAtom(radical));
	}

	/**
	 * -------------------------------- End of parent selection methods
	 * -------------------------------
	 */
	/**
	 * add a new substituent to this parent
	 */
	void addSubstituent(Part p) {
		p.setParent(this);
		// Integer.MAX_VALUE stays as the locant when there is no label and no molecule to look the
		// root up in.
		int locant = Integer.MAX_VALUE;
		String ls = p.root.getExtraLabel(); // it can be null!
		if ((ls == null) || (ls.length() == 0)) {
			if (originalMolecule != null) // localAtom requires
											// originalMolecule
			{
				MolAtom lRoot = SubmoleculeBuilder.localAtom(p.root,
						originalMolecule);
				if (lRoot != null) {
					locant = originalMolecule.indexOf(lRoot);
				}
				// The root has no local counterpart in this molecule, so it falls back to an
				// encoded hetero locant.
				if (locant == Integer.MAX_VALUE) {
					locant = heteroLocant(p.root);
				}
			}
		} else {
			// A non-empty extra label on the substituent's root takes precedence over any position
			// lookup.
			locant = Util.groupLocant(ls);
		}
		addSubstituent(p, locant);
		// Adding a substituent changes this part's name, so the cached prefix names up the chain
		// are cleared.
		resetPrefixName();
	}

	static int heteroLocant(MolAtom a) {
		String s = a.getSymbol();
		// Only one-letter symbols fit the encoding; a two-letter symbol throws an Error.
		if (s.length() != 1)
			throw new Error(s);
		// encodes the atom index and the one-letter symbol as a negative locant
		return -(1000000000 + 100000 * SubmoleculeBuilder.indexOf(a)
				+ s.charAt(0));
	}

	static char heteroSymbol(int loc) {
		// -1 is taken to mean nitrogen without the encoded form.
		if (loc == -1) {
			return 'N';
		}
		loc = -loc;
		if (loc < 1000000000)
			throw new Error("" + loc);
		// Drops the index part and keeps the character; for -1000300078 that is 78, i.e. 'N'.
		return (char) ((loc - 1000000000) % 100000);
	}

	/**
	 * overridden by parts that accept substituents
	 */
	void addSubstituent(Part p, int r) {
		throw new Error("Not supported");
	}

	/**
	 * records this part as the owner of the original atom of <code>a</code>
	 */
	void makeOwner(MolAtom a) {
		// Throws if owners has not been created; getRealParent, by contrast, tolerates a null map.
		owners.put(SubmoleculeBuilder.originalAtom(a), this);
	}

	Part getRealParent(Part p) {
		return getRealParent(SubmoleculeBuilder.originalAtom(p.root));
	}

	/**
	 * @param a
	 *            an atom attached to a Part, that doesn't know yet his parent
	 */
	Part getRealParent(MolAtom a) {
		if (owners == null) {
			return null;
		}
		return (Part) owners.get(a);
	}

	void removeSubstituents(java.util.ArrayList xl) {
	}

	int getParentRootBondStereo() {
		return 0;
	}

	/**
	 * IUPAC doesn't allow prefixes at the ring Parents like cyclopropane or
	 * benzene. they get &quot;hydro&quot; suffixes indeed so we need to define
	 * which portion of the mol get noHydro()==true
	 */
	boolean noHydro() {
		return false;
	}

	/**
	 * special ring systems don't need locants
	 */
	boolean needsLocants() {
		return true;
	}

	/**
	 * @return true if any of the locants is special, otherwise depending on
	 *         needsLocants() and the substitutable positions
	 */
	boolean needsLocants(int[] val, boolean remove) {
		// Any special locant forces locants, even for ring systems that otherwise omit them.
		for (int i = val.length; --i >= 0;) {
			if (Util.isSpecialLocant(val[i])) {
				return true;
			}
		}
		if (!needsLocants()) {
			return false;
		}

		if (!remove) {
			return true;
		}
		if (hasSubstituablePosition()) {
			return true;
		}

		return false;
	}

	boolean hasSubstituablePosition() {
		return true;
	}

	boolean ignoreBonds() {
		return false;
	}

	boolean canHaveSuffix() {
		return true;
	}
}

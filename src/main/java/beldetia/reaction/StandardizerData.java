/*
 * Describes one standardization step, whose type is one of the constants REACTION through
 * REMOVEATTACHEDDATA. Each constructor fills only the parameters for its kind of step and leaves
 * the rest at their defaults. The action-string constructor turns text into an ACT_ code, and
 * getTBCleaner builds a template-based cleaner lazily from the stored templates. Equality and
 * hashing look only at type and data.
 */
package beldetia.reaction;

import beldetia.sss.search.TemplateBasedClean;
import beldetia.struc.Molecule;

import java.io.Serializable;
import java.util.HashSet;

class StandardizerData implements Serializable {
	/**
	 * Step type codes, numbered 0 to 24; toString maps each one to its name.
	 */
	public static final int REACTION = 0;
	public static final int ACTION = 1;
	public static final int REMOVAL = 2;
	public static final int CLEAN = 3;
	public static final int IMPLH = 4;
	public static final int SGROUPS = 5;
	public static final int CLEARSTEREO = 6;
	public static final int ABSOLUTESTEREO = 7;
	public static final int EXPAND = 8;
	public static final int TAUTOMERIZE = 9;
	public static final int MESOMERIZE = 10;
	public static final int MAPREACTION = 11;
	public static final int MAP = 12;
	public static final int UNMAPATOMS = 13;
	public static final int CONVERTDOUBLEBONDS = 14;
	public static final int WEDGECLEAN = 15;
	public static final int CONVERTWEDGEINTERPRETATION = 16;
	public static final int NEUTRALIZE = 17;
	public static final int CLEARISOTOPES = 18;
	public static final int ALIASTOGROUP = 19;
	public static final int ALIASTOATOM = 20;
	public static final int REMOVERGROUPDEFINITIONS = 21;
	public static final int ENHANCEDSTEREO = 22;
	public static final int REMOVEATOMVALUES = 23;
	public static final int REMOVEATTACHEDDATA = 24;

	public static final int ACT_AROMATIZE_BASIC = 1;
	public static final int ACT_AROMATIZE_GENERAL = 2;
	public static final int ACT_AROMATIZE_LOOSE = 3;
	public static final int ACT_DEAROMATIZE = 4;
	public static final int ACT_HYDROGENIZE = 5;

	public static final int RMETHOD_REMOVE_SMALLEST = 1;
	public static final int RMETHOD_KEEP_LARGEST = 2;
	public static final int RMETHOD_REMOVE_LARGEST = 3;
	public static final int RMETHOD_KEEP_SMALLEST = 4;
	public static final int RMETHOD_RGROUPS = 5;

	public static final int RMEASURE_ATOM_COUNT = 1;
	public static final int RMEASURE_MOL_MASS = 2;

	public static final int SGROUPS_CONTRACT = 1;
	public static final int SGROUPS_EXPAND = 2;
	public static final int SGROUPS_UNGROUP = 3;

	/**
	 * The CLEARSTEREO_ and ENHANCEDSTEREO_ values are powers of two, so they can be combined by
	 * bitwise OR; for example, CHIRALITY | SINGLE_UP_OR_DOWN_BOND gives 5.
	 */
	public static final int CLEARSTEREO_CHIRALITY = 1;
	public static final int CLEARSTEREO_DOUBLEBOND = 2;
	public static final int CLEARSTEREO_SINGLE_UP_OR_DOWN_BOND = 4;

	public static final int ABSOLUTESTEREO_CLEAR = 1;
	public static final int ABSOLUTESTEREO_SET = 2;
	public static final int ENHANCEDSTEREO_ABS = 1;
	public static final int ENHANCEDSTEREO_AND = 2;
	public static final int ENHANCEDSTEREO_OR = 4;

	public static final int CLEAN_PARTIAL = 1;
	public static final int CLEAN_FULL = 2;
	public static final int CLEAN_TEMPLATE_BASED = 3;

	public static final int CONVERTDOUBLEBONDS_WIGGLY = 1;
	public static final int CONVERTDOUBLEBONDS_CROSSED = 2;

	int type = -1;
	String id = null;
	// action code, one of the ACT_ constants
	int data = -1;
	/**
	 * Set only by the ReactionPerformer constructor; null otherwise.
	 */
	ReactionPerformer performer = null;
	// rmethod has 5 possible variants
	int rmethod = -1;
	// rmeasure has 2 possible variants (atom count or mol mass)
	int rmeasure = -1;
	// dimensionality, -1=unspecified
	int dim = -1;
	// one of the CLEAN_ constants
	int cleantype = CLEAN_PARTIAL;
	// bitset for further parameters
	int flags = 0;

	/**
	 * Transient, so it is null after deserialization; getTBCleaner then rebuilds it from
	 * cleanTemplates, which is serialized.
	 */
	private transient TemplateBasedClean tbCleaner = null;
	private Molecule[] cleanTemplates = null;
	/**
	 * Filled only for EXPAND steps, by the action-string constructor.
	 */
	String datafield = null;
	HashSet sgroups = null;
	HashSet groups = null;

	/**
	 * Base constructor used by all the others; fields it does not set keep the defaults declared
	 * above.
	 */
	StandardizerData(int type, String id, HashSet groups) {
		this.type = type;
		this.id = id;
		this.groups = groups;
	}

	/**
	 * EXPAND keeps the raw string in datafield. For other types a null string leaves data at -1,
	 * and any other text that is not recognized throws StandardizerException. Matching uses the
	 * lowercased string, so "Aromatize:Loose" becomes "aromatize:loose" and selects
	 * ACT_AROMATIZE_LOOSE.
	 */
	StandardizerData(int type, String id, String datastr, HashSet groups) throws StandardizerException {
		this(type, id, groups);
		if (type == EXPAND) {
			datafield = datastr;
		} else if (datastr != null) {
			datastr = datastr.toLowerCase();
			// Order matters: the two specific aromatize forms are tested before the bare prefix,
			// which treats every remaining string beginning with "aromatize", such as
			// "aromatize:2", as general.
			if (datastr.startsWith("aromatize:b") || datastr.equals("aromatize:1")) {
				data = ACT_AROMATIZE_BASIC;
			} else if (datastr.startsWith("aromatize:l")) {
				data = ACT_AROMATIZE_LOOSE;
			} else if (datastr.startsWith("aromatize")) {
				data = ACT_AROMATIZE_GENERAL;
			} else if (datastr.equals("dearomatize")) {
				data = ACT_DEAROMATIZE;
			} else if (datastr.equals("hydrogenize") || datastr.equals("addexplicith")) {
				data = ACT_HYDROGENIZE;
			} else {
				throw new StandardizerException("Standardizer action \"" + datastr + "\" is not implemented.");
			}
		}
	}

	StandardizerData(int type, String id, ReactionPerformer performer, HashSet groups)
			throws StandardizerException {
		this(type, id, groups);
		this.performer = performer;
	}

	StandardizerData(int type, String id, int rmethod, int rmeasure, HashSet groups) {
		this(type, id, groups);
		this.rmethod = rmethod;
		this.rmeasure = rmeasure;
	}

	/**
	 * cleantype replaces the CLEAN_PARTIAL default, and the templates are kept for getTBCleaner.
	 */
	StandardizerData(int type, String id, int dim, int cleantype, Molecule[] cleanTemplates, HashSet groups)
			throws StandardizerException {
		this(type, id, groups);
		this.dim = dim;
		this.cleantype = cleantype;
		this.cleanTemplates = cleanTemplates;
	}

	StandardizerData(int type, String id, int flags, HashSet groups) throws StandardizerException {
		this(type, id, groups);
		this.flags = flags;
	}

	/**
	 * Works like the flags constructor but also keeps a set in sgroups.
	 */
	StandardizerData(int type, String id, int flags, HashSet sgroups, HashSet groups) throws StandardizerException {
		this(type, id, groups);
		this.flags = flags;
		this.sgroups = sgroups;
	}

	/**
	 * Returns the cached cleaner if there is one; otherwise it builds and caches one when
	 * templates exist, and with no templates it returns null on each call.
	 */
	TemplateBasedClean getTBCleaner() {
		if (tbCleaner != null) {
			return tbCleaner;
		} else if (cleanTemplates != null) {
			tbCleaner = new TemplateBasedClean(cleanTemplates);
			return tbCleaner; 
		} else {
			return null;
		}
	}

	/**
	 * Compares only type and data, so two REMOVAL steps with a different rmethod or id are equal,
	 * because data stays -1 for both. hashCode uses the same two fields, which keeps the two
	 * methods consistent.
	 */
	@Override
	public boolean equals(Object obj) {
		// TODO: naive implementation, must be refined
		if (this == obj) {
			return true;
		}
		if (obj instanceof StandardizerData) {
			StandardizerData other = (StandardizerData) obj;

			if ((this.type == other.type) && (this.data == other.data)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * For type ACTION (1) and data ACT_DEAROMATIZE (4): 31*7+1 = 218, then 218*31+4 = 6762.
	 */
	@Override
	public int hashCode() {
		// TODO: naive implementation, must be refined

		int hash = 7;
		hash = 31 * hash + this.type;
		hash = 31 * hash + data;
		return hash;
	}

	/**
	 * A type outside the known codes, such as the default -1, prints as "-". With a null id the
	 * result reads like "ACTION - null - 4".
	 */
	@Override
	public String toString() {
		String stype = "-";
		switch (type) {
		case REACTION:
			stype = "REACTION";
			break;
		case ACTION:
			stype = "ACTION";
			break;
		case REMOVAL:
			stype = "REMOVAL";
			break;
		case CLEAN:
			stype = "CLEAN";
			break;
		case IMPLH:
			stype = "IMPLH";
			break;
		case SGROUPS:
			stype = "SGROUPS";
			break;
		case CLEARSTEREO:
			stype = "CLEARSTEREO";
			break;
		case ABSOLUTESTEREO:
			stype = "ABSOLUTESTEREO";
			break;
		case EXPAND:
			stype = "EXPAND";
			break;
		case TAUTOMERIZE:
			stype = "TAUTOMERIZE";
			break;
		case MESOMERIZE:
			stype = "MESOMERIZE";
			break;
		case MAPREACTION:
			stype = "MAPREACTION";
			break;
		case MAP:
			stype = "MAP";
			break;
		case UNMAPATOMS:
			stype = "UNMAPATOMS";
			break;
		case CONVERTDOUBLEBONDS:
			stype = "CONVERTDOUBLEBONDS";
			break;
		case WEDGECLEAN:
			stype = "WEDGECLEAN";
			break;
		case CONVERTWEDGEINTERPRETATION:
			stype = "CONVERTWEDGEINTERPRETATION";
			break;
		case NEUTRALIZE:
			stype = "NEUTRALIZE";
			break;
		case CLEARISOTOPES:
			stype = "CLEARISOTOPES";
			break;
		case ALIASTOGROUP:
			stype = "ALIASTOGROUP";
			break;
		case ALIASTOATOM:
			stype = "ALIASTOATOM";
			break;
		case REMOVERGROUPDEFINITIONS:
			stype = "REMOVERGROUPDEFINITIONS";
			break;
		case ENHANCEDSTEREO:
			stype = "ENHANCEDSTEREO";
			break;
		case REMOVEATOMVALUES:
			stype = "REMOVEATOMVALUES";
			break;
		case REMOVEATTACHEDDATA:
			stype = "REMOVEATTACHEDDATA";
			break;
		}
		return stype + " - " + id + " - " + data;
	}
}

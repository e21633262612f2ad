/*
 * Converts a molecule graph or a reaction into SMILES or SMARTS text, which can be followed by SDF
 * property columns or compressed and Base64 encoded. convert calls toSMILES, which checks for
 * unsupported features, prepares a working graph with preconvert and passes each molecule to
 * singleMolToSMILES; a reaction goes component by component through exportReaction.
 * singleMolToSMILES fills the instance arrays in a fixed order: bond tables, canonical ranks and a
 * depth-first atom order, SMILES bond numbering, tetrahedral and double bond stereo flags, and
 * finally the text written into stringBuffer by generateSmilesString. All of these arrays live on
 * the instance and are rebuilt on every call, so two exports running at once on one exporter would
 * overwrite each other. The double bond stereo steps read ctab2smi, ringNumbers and smilesBondIdx,
 * so they must run after the atom order is fixed.
 */
package beldetia.marvin.io.formats.smiles;

import beldetia.enumeration.EnumeratorFactory;
import beldetia.enumeration.MolEnumerator;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.formats.base64.Base64OutputStream;
import beldetia.marvin.modules.GraphInvariants;
import beldetia.marvin.util.CleanUtil;
import beldetia.marvin.util.text.LocaleUtil;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.QueryBond;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.util.ArrayTools;
import beldetia.util.SmilesCompressor;

import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Exports a molecule to SMILES format.
 * The implementation of this class is not thread-safe, use it with care
 * in multithreaded environment.
 */
public class SmilesExport extends MolExportModule implements StereoConstants {

	private static final Logger logger = Logger.getLogger(SmilesExport.class.getName());

	private static final Level FINE = Level.FINE;
	private static final Level FINEST = Level.FINEST;

	private final static boolean
		DEBUG_UNCROWD = false,
		DEBUG_DB_FLAGS = false,
		DEBUG_DB_EXPORT = false,
		DEBUG_RINGATOMS = false
	;
	// Flags of the double bond description (dbsActiveBonds[i][0])
	private final static int
		FFINAL = 1,					// Final bit
		FACTIVE = 2,				// Active bond
		FDOUBLE = 4,				// Double bond flag
		FTERMINAL = 8,				// One end of the bond is a terminal atom
		FRING = 16,					// Ring bond
		FBETWEEN = 32				// Both ends of the bond have other neighbours
	;
	/**
	 * FSMARI is set on every bond of an SSSR ring shorter than SMALL_R_SIZE. initStereo2 then
	 * removes FACTIVE from every double bond that carries both FDOUBLE and FSMARI.
	 * setDBSProps4Bond uses the same pair of bits to find single bonds whose neighbouring double
	 * bonds all lie in small rings.
	 */
	static final int
		FSMARI = 64					// Bond of a small ring
	;
	/**
	 * With SMALL_R_SIZE at 8, rings of up to seven atoms count as small; canonicalize uses the
	 * same limit as a literal. FSLASH selects '/' instead of '\\' in writeRecipe. FFSBON1 and
	 * FFSBON2 record that the stereo single bond for end 1 or end 2 of a double bond is stored in
	 * column 5 or 6. FN1HV and FN2HV are set when the bond order sum at that end exceeds 4, with
	 * an aromatic bond counted as 1.
	 */
	private final static int
		SMALL_R_SIZE = 8,
		FWARIBO = 128,				// Bond written as a ring closure
		FSLASH = 256,				// Slash direction flag
		FUNSPEC = 512,				// Unspecified stereo
		FDEFAULT = 1024,
		FCARE = 2048,
		FFSBON1 = 4096,		// Constraint already set on bond with index 1
		FFSBON2 = 8192,		// Constraint already set on bond with index 2
		FALLEN = 16384,
		FN1HV = 32768,		// Atom 1 has too many valences
		FN2HV = 65536		// Atom 2 has too many valences
	;
	/**
	 * FCXCIS and FCXTRANS record a double bond configuration for CXSMILES. A chain double bond
	 * with an undefined configuration gets both bits. removeFCXCTFlag later clears the pair unless
	 * the bond has substituents at both ends (FBETWEEN) and neither atom has a wiggly bond.
	 */
	static final int
		FCXCIS = 131072, // Cx cis flag
		FCXTRANS = 262144 // Cx trans flag
	;
	/**
	 * FNRPDB marks the active double bonds of a ring whose cis and trans counts add up to half the
	 * ring length while the cis count is odd. For example, a six-membered ring with one cis and
	 * two trans double bonds qualifies. forceDoubleBondStereoOptions then removes FACTIVE from
	 * these bonds.
	 */
	private static final int
		FNRPDB = 524288
	;
	/**
	 * FDBINACTIVE marks double bonds whose stereo value was neither pure cis nor pure trans. At
	 * rigor DBSTEREOCHECK, such a bond that lies between active, final stereo bonds aborts the
	 * export. CISTRANS is 192, the sum of the two bits the code reads as cis (128) and trans (64).
	 */
	static final int
		FDBINACTIVE = 1048576, 	// Double bond without stereo information
		CISTRANS = 192
	;

	/**
	 * origBtab2 is a flat table of atomCount times atomCount bond descriptors, addressed as i*a+j.
	 * createBtab2 fills it symmetrically and puts -1 for unbonded pairs. smilesAtoms lists the
	 * atom indexes in the order they are written.
	 */
	int[] origBtab2, smilesAtoms;
	/**
	 * For each atom, both arrays are as long as its neighbour list. ringNumbers holds a ring
	 * closure digit written after the atom, or -1 for an empty slot. ringAtoms holds, in the same
	 * slot, the atom that digit closes to.
	 */
	int[][] ringAtoms, ringNumbers;
	MoleculeGraph molecule;
	private int[][] origCtab, origBtab;
	/**
	 * smiCtab is the neighbour table re-indexed by SMILES position; each row lists neighbour
	 * positions sorted in descending order. uncrowd reads it.
	 */
	int[][] smiCtab;
	/**
	 * ctab2smi is the inverse of smilesAtoms: it maps an atom index to its SMILES position.
	 */
	int[] ctab2smi;
	/**
	 * H_OFFSET lifts the marker used for hydrogens and missing ligands above every real atom
	 * index, so sorting puts these markers after the real neighbours. For a 12-atom graph the
	 * marker is 22.
	 */
	private static final int 
		H_OFFSET = 10
	;
	/**
	 * Rows are indexed by SMILES bond index. Column 0 holds the F* flags; columns 1 and 2 hold the
	 * bond's atoms, with the atom written first in column 1; columns 3 and 4 count the relevant
	 * neighbour bonds at each end. Columns 5 and 6 hold the SMILES index of the single bond that
	 * carries the stereo for end 1 or end 2. Column 7 holds the ring slot when the bond is written
	 * as a ring closure, and column 8 counts the SSSR rings that contain the bond.
	 */
	int[][] dbsActiveBonds;
	private boolean[] ringbond;
	/**
	 * dbsActiveAtoms is indexed by SMILES position and holds the slash recipe for the chain bond
	 * written before that atom: bit 1 means write a mark, bit 2 means '/' rather than '\\', and
	 * bit 4 means append '?'. dbsActiveRingAtomFlags holds the same codes for each ring closure
	 * slot of a position.
	 */
	private int[] dbsActiveAtoms;
	private int[][] dbsActiveRingAtomFlags;

	private static final long
		F_AROMATIC   = 1,
		F_QUERYAROM  = 2 // Query atom bit
	;
	static final long
		/**
		 * F_BEGINBRANCH - This atom is the beginning of a branch
		 */
		F_BEGINBRANCH = 4,
		/**
		 * F_ENDBRANCH - This atom is the end of a branch
		 */
		F_ENDBRANCH = 8,
		/**
		 * F_ENDFRAG - This atom is the end of a fragment (unconnected part)
		 */
		F_ENDFRAG    = 16
	;
	private static final long
		/**
		 * F_BEGINCLG - This atom is the beginning of a charged group
		 */
		F_BEGINCLG   = 32,
		/**
		 * F_ENDCLG - This atom is the end of a charged group
		 */
		F_ENDCLG     = 64
	;
	/**
	 * BOND_SHIFT places the bond code above bit value 64, the highest F_* flag.
	 * generateSmilesString reads it back as (flags >> 7 & 15) - 1, so a single bond stored as 2
	 * reads as 1, and a position with no stored bond reads as -1.
	 */
	private static final int
		BOND_SHIFT = 7
	;

	/**
	 * atomFlags starts as the initial invariants from GraphInvariants.makeInitial.
	 * determineSmilesAtomOrder then overwrites it with one entry per SMILES position: the F_* bits
	 * in the low bits, and from BOND_SHIFT up, the type of the bond to the next written atom plus
	 * one.
	 */
	long[] atomFlags;
	/**
	 * initStereo1 fills branchDepth with the number of branches open before each SMILES position.
	 */
	private int[] branchDepth;

	/** Write double bond stereo flags ('/' and '\'). */
	private boolean wrdbsEnabled = true;
	/** Write tetrahedral stereo parities ('@' or '@@'). */
	private boolean wrparEnabled = true;
	/**
	 * Internal flag. If true, the parities are written
	 * (depending on the dimension of the molecule).
	 */
	boolean wrparinfo = true;

	/**
	 * <p>If this option is switched on indexing of the atoms is invariant, so
	 *    equivalent molecules will be exported into the same unique SMILES string.
	 * </p>
	 * <p>Can be set with <code>u</code> option.</p>
	 * @see GraphInvariants
	 */
	boolean uniqueFormat = false;

	/**
	 * <p>Passed to the double bond stereo calculation.</p>
	 * <p>The variable can be manipulated with <code>q</code> option.</p>
	 */
	private boolean gInvCheck = true;

	/** Should use parity and cis/trans info in canonicalization. */
	private boolean parityAndCTinCanon = true;

	/** Flag for SMARTS export */
	boolean querySmarts = false;

	/** Forces SMARTS export without checks. By default it is false. */
	private boolean forceQuerySmarts = false;

	/** If true writes the name of the molecule after the SMILES string. */
	boolean writeMolName = false;
	/**
	 * If true sets the aromaticity of the terminal atoms automatically.
	 */
	private boolean setTerminalAtomArom = false;

	/** Type mask. */
	private static final int TYPE_MASK = 0xf; // 15
	/**
	 * 4 - Aromatic bond
	 */
	private static final int AROMATICB = 4;
	/**
	 * 6 - Single or aromatic bond type
	 */
	private static final int SINGLE_OR_AROMATIC = 6;
	/**
	 * 7 - Double or aromatic bond type
	 */
	private static final int DOUBLE_OR_AROMATIC = 7;
	/**
	 * 5 - Single or double bond type
	 */
	private static final int SINGLE_OR_DOUBLE = 5;
	/**
	 * 0 - Any bond type
	 */
	private static final int ANYBOND = 0;
	/**
	 * 131
	 */
	private static final int ANY = 131;
	/**
	 * AROMATICA and ALIPHATIC are query aromaticity values. The code also uses 3 for an atom that
	 * may be either, and 0 when nothing is set.
	 */
	private static final int AROMATICA = 1;
	private static final int ALIPHATIC = 2;
	/**
	 * 16
	 */
	private static final int QUERY_STR = 16;

	/** Converts the explicit Hydrogens (as properties) to the Hydrogen count. */
	private boolean convExpToHCount = false;

	/**
	 * simplestForm is set by option z. It writes only element symbols, in lower case when
	 * aromatic, and removes empty "()" pairs.
	 */
	private boolean simplestForm = false;

	/** Flag for compressed SMILES String export, off by default. */
	boolean compress = false;

	/**
	 * The compressor is created on the first compressed export and reused afterwards.
	 */
	SmilesCompressor compressor = null;

	/**
	 * If false, atom maps are taken into account in canonicalization
	 * (<code>M</code> option).
	 */
	private boolean ignoreMaps = true;

	/**
	 * If true it writes column headers in the first row.
	 */
	private boolean writeHeader = true;

	/** List of the fields to export */
	String[] incFields = null;

	/**
	 * <p>True if there is a query bond with an up or down string.</p>
	 */
	private boolean queryBondStrRearrange = false;

	/**
	 * <p>This is a map from the original bond index to the SMILES bond index.
	 * </p>
	 */
	int[] smilesBondIdx = null;
	/**
	 * smiToOrigBondIdx is the inverse of smilesBondIdx: it maps a SMILES bond index to the
	 * original bond index.
	 */
	int[] smiToOrigBondIdx = null;

	private int startingIndex = -1;

	/**
	 * originalQueryAromaticity keeps each atom's query aromaticity from before
	 * determineSmilesAtomOrder may change it to 3, so that restoreMolecule can put it back.
	 */
	private int[] originalQueryAromaticity = null;

	/**
	 * flipQueryString marks the bonds whose query string had its slashes swapped by
	 * rearrangeQueryBondString; restoreMolecule swaps them back.
	 */
	private boolean[] flipQueryString = null;

	/** True if CXSMILES has to be exported. */
	boolean cx = false;

	/** GraphInvariant for creating of unique smiles format. */
	private GraphInvariants grinv = new GraphInvariants();

	static {
		// Loads GraphInvariants when this class initializes. A failure is only printed to standard
		// error, so this class still loads.
		try {
			Class.forName("beldetia.marvin.modules.GraphInvariants");
		} catch (Exception ex) {
			System.err.println("could not load module from SmilesExport: "+
						   ex.getMessage());
		}
	}
	/** No checks. */
	public static final int FULL_FLEXIBLE = 1;
	/** Checks the atoms and the molecule. */
	public static final int ATOM_AND_MOL_CHECK = 5;
	/** Checks the atoms, the molecule, and the double bond stereo. */
	public static final int DBSTEREOCHECK = 7;
	/**
	 * The feature checks compare this value with > FULL_FLEXIBLE, and the double bond check in
	 * grabDBSActiveBonds compares it with >= DBSTEREOCHECK.
	 */
	private int SMILES_strictness = ATOM_AND_MOL_CHECK;

	/**
	 * @param strictness values 1, 5 and 7 according to the levels:
	 *                   1 - FULL_FLEXIBLE - do not check
	 *                   5 - ATOM_AND_MOL_CHECK - default
	 *                   7 - DBSTEREOCHECK - it is checking the single bonds around active double bonds too
	 */
	public void setSMILESExportRigor(int strictness) {
		// The value is stored without validation and is only ever compared. A value of 3 therefore
		// turns on the atom and molecule checks like 5 but not the double bond check, and 0
		// behaves like 1.
		SMILES_strictness = strictness;
	}

	/**
	 * @return According to the rules given in {@link #setSMILESExportRigor(int) }
	 */
	public int getSMILESExportRigor() {
		return SMILES_strictness;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return false
	 */
	@Override
	public boolean isCleanable() {
		return false;
	}

	static boolean hasNonSupportedSmilesAtomFeature(MolAtom a) {
		// Extends the CXSMILES atom test: any atom with a nonzero stereo group type is also
		// rejected. The SMARTS variant below does the same on top of the CXSMARTS test.
		return CxsmilesExport.hasNonSupportedCxsmilesAtomFeature(a) || a.getStereoGroupType() !=0;
	}

	static boolean hasNonSupportedSmartsAtomFeature(MolAtom a) {
		return CxsmilesExport.hasNonSupportedCxsmartsAtomFeature(a) || a.getStereoGroupType() !=0;
	}

	static boolean hasNonSupportedSmilesMolecularFeature(Molecule mol) {
		// Before the general CXSMILES molecular test runs, any multicenter S-group that contains a
		// non-coordinate bond makes the molecule unsupported.
		for (int i = mol.getSgroupCount() - 1; i >= 0; i--) {
			Sgroup s = mol.getSgroup(i);
			if (s instanceof MulticenterSgroup) {
				MulticenterSgroup mcg = (MulticenterSgroup)s;
				if (mcg.hasNonCoordinateBond()) {
					return true;
				}
			}
		}
		if (CxsmilesExport.hasNonSupportedCxsmilesMolecularFeature(mol)) {
			return true;
		}
		return false;
	}

	static boolean hasNonSupportedSmartsMolecularFeature(Molecule mol) {
		if (CxsmilesExport.hasNonSupportedCxsmartsMolecularFeature(mol)) {
			return true;
		}
		return false;
	}

	// Exporter options
	@Override
	protected void getOptionDescriptors(String extraOpts,
										String userFormats,
										List descList) {
		// Collects the inherited descriptors without extra options, then adds this class's
		// descriptors from its resource bundle, together with the caller's extra options.
		super.getOptionDescriptors(null, null, descList);
		getOptionDescriptors(LocaleUtil.
							 getResourceBundle(SmilesExport.class.getName(),
											   null),
							 extraOpts, null, descList);
	}

	/**
	 * Opens the exporter. In this case the desired String is the format.
	 */
	@Override
	public Object open(String s) throws MolExportException {
		// wrparinfo and incFields are reset before super.open, so the header below is built only
		// if incFields became non-null during super.open. For example, fields name and id return
		// "#SMILES\tname\tid\n".
		wrparinfo = true;
		incFields = null;
		super.open(s);
		// A format of "smarts", in any letter case, turns on SMARTS output for the rest of this
		// exporter's use.
		if (getFormat() != null && getFormat().toLowerCase().equals("smarts")) {
			querySmarts = true;
		}
		if (incFields != null && writeHeader) {
			StringBuffer sb = new StringBuffer("#");
			sb.append(getSMILESColumnName());
			for (int i = 0; i < incFields.length; i++) {
				sb.append("\t");
				sb.append(incFields[i]);
			}
			sb.append('\n');
			return sb.toString();
		}
		return null;
	}

	/**
	 * It returns the String that should be in the first column of the header line.
	 * 
	 * @return The name of the column.
	 */
	protected String getSMILESColumnName() {
		// For example, the format "cxsmiles" gives the column name "CXSMILES".
		return getFormat().toUpperCase();
	}
	
	/**
	 * Both getters return the instance arrays of the latest export; the next export allocates new
	 * ones.
	 */
	public int[] getOriginalAtomIndexes(){
		return this.smilesAtoms;
	}
	
	public int[] getSmilesAtomIndexes(){
		return this.ctab2smi;
	}

	/**
	 * Parses exporter options (e.g. export -f smiles:q0 out ...).
	 */
	@Override
	protected int parseOption(String s, int pos) throws IllegalArgumentException {
		// parse common export options
		int npos = super.parseOption(s, pos);
		// Options that the superclass recognizes are consumed there; only an unchanged position
		// falls through to the letters below.
		if (npos != pos) {
			return npos;
		}

		npos = parseCharIfOptionSign(s, pos);
		int os = getOptionSign();

		char c = s.charAt(npos);
		// '0' turns off both the slash marks and the '@' parities.
		if (c == '0') {
			wrdbsEnabled = false;
			wrparEnabled = false;
			npos++;
		} else if (c == 'q') {
			gInvCheck = true;
			npos++;
		} else if (c == 'r') {
			// 'r' reads the following decimal digits as the rigor; for example, "r7" gives
			// DBSTEREOCHECK. With no digits the rigor becomes 0.
			int next = npos + 1;
			int i = 0;
			while (next < s.length()
				   && ((c = s.charAt(next)) >= '0' && c <= '9')) {
				i = i * 10 + c - '0';
				next++;
			}

			npos = next;
			this.SMILES_strictness = i;
		} else if (c == 'S') {
			forceQuerySmarts = true;
			querySmarts = true;
			this.SMILES_strictness = FULL_FLEXIBLE;
			npos++;
		} else if (c == 's') {
			querySmarts = true;
			npos++;
		} else if (c == 'z') {
			simplestForm = true;
			npos++;
		} else if (c == 'Z') {
			compress = true;
			npos++;
		} else if (c == 'n') {
			writeMolName = true;
			npos++;
		} else if (c == 'h') {
			convExpToHCount = true;
			npos++;
		} else if (!(this instanceof CxsmilesExport) &&
				   ((c == 'e') || (c == 'l') || (c == 'w') || (c == 'd') 
				   || (c == 'f') || (c == 'p') || (c == 'R') || (c == 'L') 
				   || (c == 'm') || (c == 'N') || (c == 'D') || (c == 'c'))) {
			npos++;
		} else if (c == 'u') {
			uniqueFormat = true;
			gInvCheck = true;
			aromatize = aromatize == 0 ? 3 : aromatize;
			hydrogenize = -1;
			parityAndCTinCanon = true;
			npos++;
		} else if (c == 'M') {
			ignoreMaps = false;
			npos++;
		} else if (c == 'T') {
			writeHeader = os >= 0;
			int send = npos + 1;
			// find end of options
			while (send < s.length()
				   && ((c = s.charAt(send)) != ',' && c != '\n' && c != '\r')) {
				send++;
			}
			if (send > npos + 1) {
				StringTokenizer st = new StringTokenizer(s.substring
								   (npos + 1, send), ":");
				int count = st.countTokens();
				if (count > 0) {
					incFields = new String[count];
					for (int i = 0; i < count; i++) {
						incFields[i] = st.nextToken();
					}
				}
			}
			return send;
		} else if (c == 't'){ 
			setTerminalAtomArom = true;
			npos++;
		} else if (c == 'I') {
			int send = npos + 1;
			// find end of options
			while (send < s.length()
				   && ((c = s.charAt(send)) != ',' && c != ' ' && c != '\n' &&
					   c != '\r')) {
				send++;
			}
			if (send > npos + 1) {
				String tmpIdx = s.substring(npos + 1, send);
				startingIndex = new Integer(tmpIdx).intValue();
			}
			return send;
		}
		return npos;
	}

	/**
	 * Exports to SMILES format from Molecule.
	 */
	@Override
	public Object convert(Molecule mol) throws MolExportException {
		// cx is cleared, so a plain conversion never carries a CXSMILES setting into toSMILES.
		cx = false;
		toSMILES(mol);
		if (compress) {
			CompressAndBase64Encode();
		}
		// Property columns are appended tab-separated after the SMILES text and before the
		// newline.
		if (incFields != null || writeMolName) {
			writeSDFFields(mol, incFields, stringBuffer, writeMolName);
		}
		stringBuffer.append('\n');
		return stringBuffer.toString();
	}

	protected MoleculeGraph preconvert(MoleculeGraph mol) {
		// res starts as the input. The res == mol tests below call a clone method only before the
		// first change, so at most one clone call happens and later steps edit res directly.
		MoleculeGraph res = mol;

		// Outside CXSMILES, S-groups are contracted on the input and then ungrouped on the copy.
		// The ungrouping call with 14 is skipped for SMARTS.
		if (!cx && mol instanceof Molecule && ((Molecule)mol).getSgroupCount() > 0) {
			((Molecule)mol).setGUIContracted(true);
			MDocument md = mol.getDocument();
			if (md != null) {
				res = md.cloneMainMoleculeGraph();
			} else {
				res = (MoleculeGraph)mol.clone();
			}
			Molecule resm = (Molecule)res;
			if (!querySmarts) {
				resm.ungroupSgroups(14);
			}
			resm.ungroupSgroups(0);
		}

		// Coordinates are dropped by setting the dimension to 0 when hydrogenize is 1 and the
		// graph has a dimension.
		if (res.getDim() > 0 && hydrogenize == 1) {
			if (res == mol) {
				MDocument md = res.getDocument();
				if (md != null) {
					res = md.cloneMainMoleculeGraph();
				} else {
					res = (MoleculeGraph)mol.clone();
				}
			}
			res.setDim(0);
		}

		res = preconvert(res, true, 0, false);

		// Outside CXSMILES, coordinate bonds are removed. Iterating from the last bond keeps the
		// indexes of the bonds not yet visited valid after each removal.
		if (!cx && res instanceof Molecule) {
			if (res == mol) {
				MDocument md = res.getDocument();
				if (md != null) {
					res = md.cloneMainMoleculeGraph();
				} else {
					res = (MoleculeGraph)res.clone();
				}
			}
			// remove coordinate bonds
			Molecule resm = (Molecule)res;
			for (int i = resm.getBondCount() - 1; i >= 0; i--) {
				MolBond b = res.getBond(i);
				if (b.isCoordinate()) {
					resm.removeBond(b);
				}
			}
		}

		// remove explicit lone pairs
		if (res.hasExplicitLonePairs()) {
			if (res == mol) {
				MDocument md = res.getDocument();
				if (md != null) {
					res = md.cloneMainMoleculeGraph();
				} else {
					res = (MoleculeGraph)res.clone();
				}
			}
			res.removeExplicitLonePairs();
		}
		return res;
	}

	/**
	 * Creates a SMILES from a Reaction or from a Molecule.
	 *
	 * @param gmol Molecule graph or RxnMolecule for SMILES creation.
	 * @return This is the SMILES string.
	 */
	public String toSMILES(MoleculeGraph gmol) throws MolExportException {
		// With forceQuerySmarts no feature check runs. Otherwise, for a Molecule at rigor above
		// FULL_FLEXIBLE, the CXSMARTS molecular test runs first, followed by the test for the
		// output mode (SMARTS, CXSMILES or plain SMILES).
		if (!forceQuerySmarts) {
			if (SMILES_strictness > FULL_FLEXIBLE && gmol instanceof Molecule) {
				Molecule mol = (Molecule)gmol;

				if (CxsmilesExport.hasNonSupportedCxsmartsMolecularFeature(mol)) {
					throwMolExportException(mol);
				}
				
				if (querySmarts) {
					if (!cx) {
						if (hasNonSupportedSmartsMolecularFeature(mol)) {
							throwMolExportExceptionSMARTS(mol);
						}
					}
				} else if (cx) {
					if (CxsmilesExport.hasNonSupportedCxsmilesMolecularFeature(mol)) {
						CxsmilesExport.throwMolExportExceptionSMILES(mol);
					}
				} else {
					if (hasNonSupportedSmilesMolecularFeature(mol)) {
						throwMolExportExceptionSMILES(mol);
					}
				}
			}
		}

		// The buffer and the per-export query bookkeeping are reset before anything is written.
		stringBuffer.setLength(0);
		originalQueryAromaticity = null;
		flipQueryString = null;
		// Query strings that contain slashes are rearranged only when slash output is on.
		queryBondStrRearrange = wrdbsEnabled ? checkQueryBond(gmol) : false;
		// With convExpToHCount the input is cloned first, because convertExplicitHToHCount removes
		// hydrogens from the graph it receives.
		MoleculeGraph mol = preconvert(convExpToHCount ? (MoleculeGraph)gmol.clone() : gmol);

		// The type of the input gmol decides the path. An R-group molecule is exported through its
		// root, which may itself be a reaction.
		if (gmol instanceof RxnMolecule) {
			exportReaction((RxnMolecule)mol);
		} else if (gmol instanceof RgMolecule) {
			mol = ((RgMolecule)mol).getRoot();
			if (mol instanceof RxnMolecule) {
				exportReaction((RxnMolecule)mol);
			} else {
				singleMolToSMILES(mol);
			}
		} else {
			if (mol instanceof RgMolecule) {
				mol = ((RgMolecule)mol).getRoot();
			}
			singleMolToSMILES(mol);
		}
		// molecule is left pointing at the prepared graph, which for R-group input is the root.
		this.molecule = mol;

		return stringBuffer.toString();
	}

	/**
	 * Compresses and base64 encodes the smiles string represented by stringBuffer.
	 */
	void CompressAndBase64Encode() throws MolExportException {
		// Compresses the current buffer content and replaces it with Base64 text of the compressed
		// bytes.
		try {
			if (compress) {
				if (compressor == null) {
					compressor = new SmilesCompressor();
				}
				byte[] out = compressor.compress(stringBuffer.toString());

				stringBuffer.setLength(0);
				int len = out.length;
				// The bytes are encoded in two parts: whole groups of three bytes give four
				// characters each, and the remaining one or two bytes are encoded separately. For
				// example, 10 bytes give b64lim 9, b64olim 12 and diff 1.
				int b64lim = 3 * (len / 3);
				int b64olim = 4 * (len / 3);
				Base64OutputStream b64os = new Base64OutputStream(null);
				byte[] encoded = b64os.convertBase64(0, out, b64lim, b64olim, false);
				stringBuffer.append(new String(encoded));
				int diff = len - b64lim;

				if (diff > 0) {
					byte[] rest = new byte[diff];
					System.arraycopy(out, b64lim, rest, 0, diff);
					byte[] encodedRest = b64os.convertBase64(rest, diff);
					stringBuffer.append(new String(encodedRest));
				}
			}
		} catch (Exception ex) {
			// Any failure is printed and then rethrown as a MolExportException without the
			// original cause attached.
			ex.printStackTrace();
			throw new MolExportException("SMILES Compression failure");
		}
	}

	String singleMolToSMILES(MoleculeGraph molm) throws MolExportException {
		// Resets the buffer and sets molecule, which every later helper reads instead of taking it
		// as a parameter.
		stringBuffer.setLength(0);
		molecule = molm;
		molm.valenceCheck();

		// Runs after valenceCheck and before the tables are read, so the removed hydrogens do not
		// appear in origCtab.
		if (convExpToHCount) {
			convertExplicitHToHCount(molm);
		}

		// For SMARTS, link nodes or position variation bonds make the whole output a list of
		// enumerated recursive SMARTS, and the rest of this method is skipped.
		if (querySmarts && !cx) {
			enumerateLinkAndPosVarBonds((Molecule)molm, stringBuffer);
			if (stringBuffer.length() != 0) {
				return stringBuffer.toString();
			}
		}

		final int a = molm.getAtomCount();
		final int b = molm.getBondCount();
		origCtab = molm.getCtab();
		origBtab = molm.getBtab();
		// queryOrder only serves as a scratch branch stack for rearrangeQueryBondString and
		// generateSmilesString.
		int[] queryOrder = new int[a];
		createBtab2();
		smilesAtoms = new int[a]; // this array will receive the atoms in smiles order
		final boolean recalcCanonInvariants = !parityAndCTinCanon;
		// The initial invariants double as the rank input to determineSmilesAtomOrder, which
		// overwrites the same array with per-position flags.
		atomFlags = grinv.makeInitial(molm, false, recalcCanonInvariants);
		ringNumbers = new int[a][]; // the ring numbers added to atoms
		ringAtoms = new int[a][]; // the ring partner atoms are stored here
		for (int i = 0; i < a; i++) {
			int sz = origCtab[i].length;
			ringNumbers[i] = new int[sz];
			for (int j = sz - 1; j >= 0; j--) {
				ringNumbers[i][j] = -1;
			}
			ringAtoms[i] = new int[sz];
		}
		ctab2smi = new int[a]; // the atom mapping between input and output
		// Parities are written only when they are enabled and either the graph is not 2D or it has
		// a wedge bond.
		wrparinfo = wrparEnabled && checkParityPossibility(molm);
		// determineSmilesAtomOrder returns how many atoms it placed. Fewer than all of them makes
		// this method return null, which exportReaction passes on.
		if (determineSmilesAtomOrder(atomFlags, ringAtoms) != a) {
			return null;
		}
		if (logger.isLoggable(FINE)) {
		}
		// Bond numbering needs the final atom order and ring numbers. The loop then builds the
		// inverse map; for example, smilesBondIdx {2,0,1} gives smiToOrigBondIdx {1,2,0}.
		smilesBondIdx = generateSmilesBonds(molm, smilesAtoms, ringAtoms, ringNumbers, atomFlags);
		smiToOrigBondIdx = new int[b];
		for (int i = 0; i < b; i++) {
			smiToOrigBondIdx[smilesBondIdx[i]] = i;
		}
		// Each atom's neighbours are translated to SMILES positions and sorted in descending
		// order; for example, neighbours at positions 2, 7 and 4 give {7, 4, 2}.
		smiCtab = new int[a][];
		for (int i1 = 0; i1 < a; i1++) {
			int[] args = origCtab[i1];
			int i2len = args.length;
			int[] asmis = new int[i2len];
			smiCtab[ctab2smi[i1]] = asmis;
			for (int i2 = 0; i2 < i2len; i2++) {
				asmis[i2] = ctab2smi[args[i2]];
			}
			ArrayTools.sortDescending(asmis);
		}
		// initStereo1 only fills branchDepth. initStereo2 computes the slash recipe and needs
		// smilesBondIdx, smiToOrigBondIdx, smiCtab and ringNumbers to be set already.
		if (wrparinfo) {
			initStereo1(molm);
		}
		if (wrdbsEnabled) {
			initStereo2(origBtab);
		} else {
			// the ring bonds in the molecule should be stored, although they are not really written into the SMILES
			ringbond = new boolean[molm.getBondCount()];
			int[][] rings = molm.getSSSR();
			for (int i = 0; i < rings.length; i++) {
				int[] ring = rings[i];
				int ring_len = ring.length;
				for (int j = 0; j < ring_len; j++) {
					final int x = ring[j];
					final int y = ring[(j + 1) % ring_len];
					final int bi = origBtab[x][y];
					ringbond[bi] = true;
				}
			}
		}
		// Runs after initStereo2 because it compares query strings with dbsActiveAtoms.
		if (queryBondStrRearrange) {
			flipQueryString = new boolean[molm.getBondCount()];
			rearrangeQueryBondString(queryOrder, origBtab);
		}

		generateSmilesString(queryOrder, ringAtoms);

		// Undoes the temporary changes to query aromaticity and query strings made during this
		// export.
		restoreMolecule(molm, originalQueryAromaticity, flipQueryString, queryBondStrRearrange);
		return stringBuffer.toString();
	}

	private void canonicalize(long[] ranks, int[] order) {
		int i;
		boolean recalcCanonInvariants = !parityAndCTinCanon;
		// ngrec is the number of atoms whose rank is not -1, which is the class count at which
		// every such atom is distinct. a is the array length without the trailing -1 ranks.
		int[] nums = numberOfNonNegativeRanks(ranks);
		int ngrec = nums[0];
		int a = nums[1];
		int b = molecule.getBondCount();
		int[][] ctab = origCtab;
		int[][] btab = origBtab;

		// temporarily switch on the atom map option of the graph invariants
		if (!ignoreMaps) {
			int grinvPreset = molecule.getGrinvOptions();
			molecule.setGrinvOptions(grinvPreset | 0x20);

			ranks = grinv.recalcCanInv(molecule);
			molecule.setGrinvOptions(grinvPreset & ~0x20);
		}
		// genRanks turns the ranks into classes and returns the class count. Each refinement below
		// runs only while that count is below ngrec.
		int rankCount = GraphInvariants.genRanks(ranks, order, recalcCanonInvariants, a);

		// break ties
		if (rankCount != ngrec && parityAndCTinCanon) {
			// Refinement runs in a fixed order: weighted neighbour classes first, then cis/trans,
			// then parity, and finally arbitrary tie breaking in the loop at the end.
			rankCount = breakTies(molecule, ranks, order, rankCount, ctab, btab, nums, recalcCanonInvariants);
		}

		// convert well defined cis/trans information
		if (rankCount != ngrec && parityAndCTinCanon) {
			// btag holds a cis/trans tag for each double bond whose ends both have other
			// neighbours and whose other bonds can carry cis/trans. The CISTRANS value becomes 0,
			// and so does every bond of an SSSR ring with fewer than 8 atoms.
			int[] btag = new int[b];

			for (i = 0; i < b; i++) {
				MolBond mb = molecule.getBond(i);
				MolAtom n1 = mb.getAtom1();
				MolAtom n2 = mb.getAtom2();

				if (mb.getType() == 2
					&& n1.getBondCount() > 1
					&& n2.getBondCount() > 1 && checkForSingleBonds(mb)) {
					MolAtom ctn1 = mb.getCTAtom1();
					MolAtom ctn4 = mb.getCTAtom4();
					final int ctMsk = molecule.getStereo2(mb, ctn1, ctn4, true) & 0xc0;

					btag[i] = ctMsk == 192 ? 0 : ctMsk;
				}
			}

			int[][] rings = molecule.getSSSR();
			for (i = 0; i < rings.length; i++) { // bonds of small rings are ignored
				int[] ring = rings[i];
				int ring_len = ring.length;
				if (ring_len < 8) {
					for (int j = 0; j < ring_len; j++) {
						final int x = ring[j];
						final int y = ring[(j + 1) % ring_len];
						final int bi = btab[x][y];
						btag[bi] = 0;
					}
				}
			}

			rankCount = CTInfoToRanks(molecule, ranks, order, rankCount, btag, nums, recalcCanonInvariants);
		}

		// transfer tetrahedral center parities to ranks
		int[] vtag = null;
		// vtag keeps parity 1 or 2 for each atom; 0 and 3 become 0, so those atoms add nothing.
		if (rankCount != ngrec && parityAndCTinCanon && wrparinfo) {
			vtag = new int[a];
			for (i = 0; i < a; i++) { // include parities into canonicalization
				final int ch = molecule.getParity(i) & 3;
				vtag[i] = ch == 3 ? 0 : ch;
			}

			rankCount =
					addParityInfoToRanks(molecule, ranks, order, vtag, ctab, nums, recalcCanonInvariants);
		}

		// Each round picks one tied atom, rewrites the ranks as (class+1)*2, lowers the chosen
		// atom by one and refines again. For example, classes {0,1,1,2} become {2,4,4,6}, and
		// choosing atom 1 gives {2,3,4,6}, which splits the tie. Rounds repeat until all ngrec
		// atoms are distinct.
		for (; rankCount != ngrec;
				rankCount = addParityInfoToRanks(molecule, ranks, order, vtag, ctab, nums, recalcCanonInvariants)) {
			int firstTiedAtom = selectFromTiedAtoms(order, vtag, ctab, molecule, nums,
					recalcCanonInvariants, parityAndCTinCanon);

			for (i = 0; i < a; i++) {
				if (order[i] == -1) {
					ranks[i] = -1L;
				} else {
					ranks[i] = order[i] + 1 << 1;
				}
			}
			ranks[firstTiedAtom] -= 1;
		}
	}
	
	/**
	 * Selects an atom from amongst the tied ones.
	 */
	private static final int selectFromTiedAtoms(int[] order, int[] vtag, int[][] ctab, MoleculeGraph molecule, int[] nums, boolean recalcCanonInvariants, boolean parityAndCTinCanon) {
		// When parity tags exist, it first tries a choice that separates the stereo centres.
		// Otherwise it returns the first atom of the lowest class with more than one member; for
		// example, classes {0,1,1,2} give atom 1. It returns -1 when no such class is found.
		if (parityAndCTinCanon) {

			final int a = ctab.length;
			int atomsWithParity = 0;
			if(vtag != null) {
				for (int i = 0; i < a; i++) {
					if(vtag[i] != 0) {
						atomsWithParity++;
					}
				}
			}

			if(atomsWithParity > 0) {
				int[][] tmpRank = new int[2][atomsWithParity];
				int ind = 0;
				for (int i = 0; i < a; i++) {
					if(vtag[i] != 0) {
						tmpRank[0][ind] = i;
						tmpRank[1][ind++] = order[i];
					}
				}

				// Sorting by class in descending order puts the lowest-class parity atoms at the
				// end of both arrays, which is where getTiedIndexFromCommonLigandRank starts.
				ArrayTools.sortDescending(tmpRank[1], tmpRank[0]);

				int atom = getTiedIndexFromCommonLigandRank(tmpRank, ctab, order, vtag, molecule, nums, recalcCanonInvariants);
				if(atom >= 0) {
					return atom;
				}
			}
		}

		int current_rank_value, i, num = 0, firstAtom = -1;

		current_rank_value = -1;

		do {
			current_rank_value++;
			num = 0;
			firstAtom = -1;
			for (i = 0; i < order.length; i++) {
				if (order[i] == current_rank_value) {
					if (firstAtom < 0) {
						firstAtom = i;
					}
					num++;
				}
			}
		} while (num == 1);

		return firstAtom;
	}	

	private static final int getTiedIndexFromCommonLigandRank(int[][] tmpRank, int[][] ctab, int[] order, int[] vtag,
			MoleculeGraph molecule, int[] nums, boolean recalcCanonInvariants) {
		// Walks the parity atoms from the lowest class upward and stops once the class changes
		// after at least one candidate was found. A candidate is an atom for which
		// getCommonRankCount reports less than 3.
		int uniqueAtomsIndex = 0;
		int[] tmpRank0 = tmpRank[0];
		int[] tmpRank1 = tmpRank[1];
		int[] uniqueAtoms = new int[tmpRank0.length];
		for (int i = tmpRank0.length - 1; i >= 0; i--) {
			if (i < tmpRank0.length - 1 && tmpRank1[i] != tmpRank1[i + 1] && uniqueAtomsIndex > 0) {
				break;
			}
			int atom = tmpRank0[i];
			int commonCount = getCommonRankCount(ctab[atom], order);

			if (commonCount < 3) {
				uniqueAtoms[uniqueAtomsIndex++] = atom;
			}
		}
		if (uniqueAtomsIndex > 0) {
			BitSet[] bitSet = new BitSet[uniqueAtomsIndex];
			int[] atoms = new int[uniqueAtomsIndex];
			for (int i = 0; i < uniqueAtomsIndex; i++) {
				int atom = uniqueAtoms[i];
				bitSet[i] = new BitSet();
				atoms[i] = getAtomIdxBasedOnParity(atom, ctab, order, vtag, bitSet[i], molecule, nums, recalcCanonInvariants);
			}
			// Each candidate proposes a tied neighbour together with a bitset of the resulting
			// parity outcomes. The candidate whose bitset differs first wins, and -1 means no
			// choice separated them.
			int distinctBitSetIdx = getDistinctSetIdx(bitSet, 0);
			if (distinctBitSetIdx == -1) {
				return -1;
			}
			return atoms[distinctBitSetIdx];
		}
		return -1;
	}

	private static final int getCommonRankCount(int[] smilesCtab, int[] order) {
		// Counts pairs of neighbours with equal classes: no pair gives 1, one pair gives 2, and a
		// second pair returns 3 at once. For example, neighbour classes {5,5,7} give 2.
		int result = 0;
		for (int i = 0; i < smilesCtab.length; i++) {
			int equalCount = 0;
			int rankVal = order[smilesCtab[i]];
			for (int j = i + 1; j < smilesCtab.length; j++) {
				if(rankVal == order[smilesCtab[j]]) {
					equalCount++;
					if (equalCount > 1) {
						break;
					}
				}
			}
			if (equalCount > 1) {
				break;
			} else if(equalCount == 1) {
				result++;
			}
			if (result > 1) {
				return 3;
			}
		}
		return result + 1;
	}

	static final int getAtomIdxBasedOnParity(int atomIdx, int[][] ctab, int[] order, int[] vtag, BitSet bitSet, MoleculeGraph molecule,
			int[] nums, boolean recalcCanonInvariants) {
		// For each neighbour in the first tied group, it lowers that neighbour by one in the
		// doubled ranks and refines using a copy of the parity tags. For each parity atom it then
		// records bit 2*class plus 0 or 1 according to the converted parity, or both bits when the
		// parity cannot be compared.
		int[] bondedCtab = ctab[atomIdx];
		int size = order.length;
		int[] order2 = new int[size];
		int[] vtag2 = new int[size];
		long[] longRank = new long[size];
		int[] tiedRindex = getEquals(bondedCtab, order);

		BitSet[] bSet = new BitSet[tiedRindex.length];
		for (int i = 0; i < tiedRindex.length; i++) {
			bSet[i] = new BitSet();
			System.arraycopy(vtag, 0, vtag2, 0, size);

			for (int j = 0; j < size; j++) {
				longRank[j] = order[j] + 1 << 1;
			}

			longRank[tiedRindex[i]]--;

			addParityInfoToRanks(molecule, longRank, order2, vtag2, ctab, nums, recalcCanonInvariants);
			for (int j = 0; j < size; j++) {
				if (vtag[j] != 0) {
					int[] bonded = ctab[j];
					int b3 = bonded.length == 3 ? Integer.MAX_VALUE : bonded[3];
					final int parityConv =
							parityConversion(bonded[0], bonded[1], bonded[2], b3, order2, molecule);

					if (parityConv != 0) {
						int stereo2 = vtag[j] == 1 ? 0 : 1;
						int stereoBit = parityConv == 1 ? stereo2 : stereo2 ^ 1;
						bSet[i].set(order2[j] * 2 + stereoBit);
					} else {
						bSet[i].set(order2[j] * 2);
						bSet[i].set(order2[j] * 2 + 1);
					}
				}
			}
		}
		// The neighbour whose bitset differs first is returned, and its bitset is OR-ed into the
		// caller's set; the result is -1 if all bitsets match.
		final int distinctBitSetIdx = getDistinctSetIdx(bSet, 0);
		if (distinctBitSetIdx == -1) {
			return -1;
		}
		bitSet.or(bSet[distinctBitSetIdx]);
		return tiedRindex[distinctBitSetIdx];
	}

	/**
	 * @param   bsArr   lower -> higher ranking atoms
	 * @param   from for recursive calls, resume testing from here in case of tie
	 * @return  -1 if all equal rank after tie breaking
	 */
	static final int getDistinctSetIdx(final BitSet[] bsArr, final int from) { 
		// Compares the lowest set bit at or after from. A unique minimum returns its index;
		// otherwise sets lacking that bit are nulled in bsArr itself and the search resumes one
		// bit higher. For example, {1,4} and {1,3} tie on bit 1, and then bit 3 beats bit 4,
		// giving index 1. A set with no bit left reports -1, which counts as the lowest. A single
		// set returns 0; a null or empty array returns -1.
		final int len = bsArr != null ? bsArr.length : -1;
		if (len == 1) {
			return 0;
		} else if (len >= 1) {
			int minNextSetIdx = Integer.MAX_VALUE;
			int minNextSetIdxArrIdx = 0;
			boolean equal = false;

			for (int i = bsArr.length - 1; i >= 0; i--) {
				if (bsArr[i] != null) {
					int nextSetBit = bsArr[i].nextSetBit(from);

					if (nextSetBit < minNextSetIdx) {
						minNextSetIdx = nextSetBit;
						minNextSetIdxArrIdx = i;
						equal = false; 
					} else if (nextSetBit == minNextSetIdx) {
						equal = true;
					}
				}
			}

			if (!equal) {
				return minNextSetIdxArrIdx;
			}

			if (minNextSetIdx == Integer.MAX_VALUE || minNextSetIdx == -1) { // end of bitsets reached
				return -1;
			}

			// remove sets where minNextSetIdx given bit is not set, iterate again 
			for (int i = bsArr.length - 1; i >= 0; i--) {
				if ((bsArr[i] != null) && !bsArr[i].get(minNextSetIdx)) {
					bsArr[i] = null;
				}
			}

			int result = getDistinctSetIdx(bsArr, minNextSetIdx + 1); // recursive
			// When the deeper search finds no difference, the index of the last minimum found at
			// this level is returned instead of -1.
			return result < 0 ? minNextSetIdxArrIdx : result;

		} else {
			return -1;
		}
	}

	static int[] getEquals(int[] atoms, int[] order) {
		// Returns the first group of at least two atoms that share a class, taken in list order
		// from its first member onward, or an empty array. For example, atoms {3,7,9} with classes
		// {2,5,5} give {7,9}.
		int length = atoms.length;
		int[] tmp = new int[length];

		for (int i = 0; i < length; i++) {
			int index = 0;
			final int current = order[atoms[i]];
			tmp[index] = atoms[i];
			for (int j = i; j < length; j++) {
				if (current == order[atoms[j]]) {
					tmp[index++] = atoms[j];
				}
			}
			if (index > 1) {
				int[] singles = new int[index];
				System.arraycopy(tmp, 0, singles, 0, index);
				return singles;
			}
		}
		return new int[0];
	}

	public static int breakTies(MoleculeGraph molecule, long[] ranks, int[] order, int rankCount, int[][] ctab,
			int[][] btab, int[] nums, boolean recalcCanonInvariants) {

	int    i, old_rank_count;
	int    ngrec = nums[0];
	int 	a = nums[1];
	// primetab supplies one multiplier per class index; it is indexed by order[arg] below.
	long[] primetab = GraphInvariants.getPrimeNumbers(ngrec);

	do {
	    long offset = 0;
	    for (i = 0; i < a; i++) { // calculate the sum of the prime numbers of the neighbours and increase the offset
	        if (order[i] == -1) continue;
	        int[] args   = ctab[i];
	        int[] btargs = btab[i];
	        long s = 0;
	        for (int j = 0; j < args.length; j++) {
	            final int arg = args[j];
	            if (order[arg] == -1) continue;
	            final int bo = molecule.getBond(btargs[arg]).getType();
	            // Each neighbour adds its class multiplier, weighted by the bond type: aromatic 3,
	            // single 2, double 4, triple 6, any other type 0.
	            s += ((bo == 4 ? 3 : (bo <= 3 ? 2*bo : 0))) * primetab[order[arg]];
	        }
	        if (s > offset) offset = s;
	        ranks[i] = s;
	    }
	    // offset exceeds every sum, so offset times the class keeps the old order and the sums
	    // only split atoms within a class. For example, sums 8 and 12 in class 3 with offset 20
	    // become 68 and 72.
	    offset++;
	    // add the current rank of the atoms to multiples of the offset
	    for (i = 0; i < a; i++) {
	        if (order[i] == -1) ranks[i] = -1;
	        else ranks[i] += offset * order[i];
	    }
	    old_rank_count = rankCount;
	    rankCount =
	        GraphInvariants.genRanks(ranks, order, recalcCanonInvariants,a);
	} while (old_rank_count < rankCount && rankCount < ngrec);

	// On return, ranks hold the refined class numbers rather than the weighted sums.
	for (i = 0; i < a; i++) {
	    ranks[i] = order[i];
	}
	return rankCount;
	}

	public static int CTInfoToRanks(MoleculeGraph molecule, long[] ranks, int[] order, int rankCount, int[] btag, int[] nums, boolean recalcCanonInvariants) {
		int i;
		int firstTimeRankCountWCT = 0;
		int[][] ctab = molecule.getCtab();
		int[][] btab = molecule.getBtab();
		int ngrec = nums[0];
		int a = nums[1];

		// ranks start at zero. Each round adds the cis/trans contributions of the remaining tags
		// plus 1, and then offset times the class, as in breakTies.
		Arrays.fill(ranks, 0L);
		do {
			long offset = 0;
			for (i = 0; i < a; i++) {
				if (order[i] == -1) {
					continue;
				}
				int[] fct = ctab[i];
				int[] ctargs = btab[i];
				for (int j = 0; j < fct.length; j++) {
					int ctarg = fct[j];
					final int b = ctargs[ctarg];
					if (btag[b] != 0) {
						MolBond mb = molecule.getBond(b);
						// A tag is used only when both ends have at most three neighbours and the
						// other neighbours at each end have different classes. The lowest-class
						// other neighbour of each end then serves as the reference atom for
						// transformCT.
						if (allLigandRankDiffer(i, ctarg, ctab, order)) {
							int i2 = getSmallestRank(i, ctarg, ctab, order);
							int i3 = getSmallestRank(ctarg, i, ctab, order);

							// The reference atoms are swapped when atom i is the bond's second
							// atom, so they are passed in atom 1, atom 2 order.
							if (molecule.getAtom(i) != mb.getAtom1()) {
								int i4 = i2;
								i2 = i3;
								i3 = i4;
							}

							int bitTrio = mb.transformCT(molecule.getAtom(i2), molecule.getAtom(i3), btag[b]);
							// Clearing the tag makes each bond count once, even though both of its
							// ends visit it.
							btag[b] = 0;

							ranks[i] += (long) bitTrio;
							if (order[ctarg] != -1) {
								ranks[ctarg] += (long) bitTrio;
							}
						}
					}
				}
				ranks[i] += 1;
				if (order[i] > offset) {
					offset = order[i];
				}
			}
			offset++;
			// add the current rank of the atoms to multiples of the offset
			for (i = 0; i < a; i++) {
				if (order[i] == -1) {
					continue;
				}
				ranks[i] += offset * order[i];
			}
			// firstTimeRankCountWCT holds the count from before this round. Rounds continue while
			// makeRanks reports more classes than before and fewer than ngrec.
			firstTimeRankCountWCT = rankCount;
			GraphInvariants.genRanks(ranks, order, recalcCanonInvariants, a);
			// reset ranks to the atom orders
			for (i = 0; i < a; i++) {
				if (order[i] == -1) {
					continue;
				}
				ranks[i] = order[i];
			}
			rankCount = GraphInvariants.makeRanks(ctab, ranks, order, recalcCanonInvariants);
		} while (firstTimeRankCountWCT < rankCount && rankCount < ngrec);
		for (i = 0; i < a; i++) {
			if (order[i] == -1) {
				continue;
			}
			ranks[i] = order[i];
		}

		return rankCount;
	}

	static boolean allLigandRankDiffer(int atom, int auxAtom, int[][] ctab, int[] order) {
		// Both ends may have at most three neighbours, and the other neighbours of each end must
		// differ in class. An end whose only neighbour is the partner fails, because both of its
		// markers stay at Integer.MIN_VALUE; an end with a single other neighbour passes.
		int t;
		int[] atfh = ctab[atom];
		int atfh_len = atfh.length;
		int atfh_len_3 = 3;

		int ind0 = Integer.MIN_VALUE, ind2 = Integer.MIN_VALUE;

		if (atfh_len > atfh_len_3) {
			return false;
		}

		for (t = 0; t < atfh_len; t++) {
			if (atfh[t] != auxAtom) {
				if (ind0 == Integer.MIN_VALUE) {
					ind0 = order[atfh[t]];
				} else {
					ind2 = order[atfh[t]];
				}
			}
		}

		if (ind0 == ind2) {
			return false;
		}

		atfh = ctab[auxAtom];
		atfh_len = atfh.length;

		int ind1 = Integer.MIN_VALUE, ind3 = Integer.MIN_VALUE;

		if (atfh_len > atfh_len_3) {
			return false;
		}

		for (t = 0; t < atfh_len; t++) {
			if (atfh[t] != atom) {
				if (ind1 == Integer.MIN_VALUE) {
					ind1 = order[atfh[t]];
				} else {
					ind3 = order[atfh[t]];
				}
			}
		}

		if (ind1 == ind3) {
			return false;
		}
		return true;
	}

	static int getSmallestRank(int atom, int auxAtom, int[][] ctab, int[] order) {
		// Returns the neighbour of atom, other than auxAtom, with the smallest class, taking the
		// first one on ties. Returns -1 when atom has no other neighbour.
		int rankCis = Integer.MAX_VALUE;
		int auxAtomRank = -1;
		int[] atfh = ctab[atom];

		for (int aa : atfh) {
			if ((aa != auxAtom) && order[aa] < rankCis) {
				rankCis = order[aa];
				auxAtomRank = aa;
			}
		}

		return auxAtomRank;
	}

	static int addParityInfoToRanks(MoleculeGraph molecule, long[] ranks, int[] order, int[] vtag, int[][] ctab,
			int[] nums, boolean recalcCanonInvariants) {
		int ngrec = nums[0];
		int a = nums[1];
		int i;
		long[] tab = GraphInvariants.getPrimeNumbers(ngrec);
		// curr_group is the current class count. Each pass rebuilds the classes, and passes repeat
		// until the order no longer changes.
		int curr_group = GraphInvariants.genRanks(ranks, order, recalcCanonInvariants, a);
		int[] ao3 = new int[ctab.length];
		boolean changed;
		do {
			// An atom's key is the product of its neighbours' class multipliers; neighbours in
			// class -1 are skipped.
			for (i = 0; i < a; i++) { // calculate the product of prime numbers corresponding to atoms in order
				if (order[i] == -1) {
					continue;
				}
				long product = 1;
				int[] atfh = ctab[i];
				final int atfh_len = atfh.length;
				for (int j = 0; j < atfh_len; j++) {
					final int atf = atfh[j];
					if (order[atf] != -1) {
						product *= tab[order[atf]];
					}
				}
				// When a parity centre's ligand order can be compared, its key is multiplied by
				// tab[1] or tab[2] according to the converted parity. Its tag is then cleared, so
				// later passes and later calls no longer add it.
				if ((vtag != null) && vtag[i] != 0) { // parity check
					int b3 = atfh_len == 3 ? Integer.MAX_VALUE : atfh[3];
					final int parityConv =
							parityConversion(atfh[0], atfh[1], atfh[2], b3, order, molecule);

					if (parityConv != 0) { // if not impossible to compare
						final int stereo2 =
								(parityConv == 1) ? vtag[i] : (vtag[i] ^ 3);
						product *= tab[stereo2 == 1 ? 1 : 2];
						vtag[i] = 0;
					}
				}
				ranks[i] = product;
			}
			// convert products into rank starting from 0
			for (i = 0; i < a; i++) {
				// Regrouping keeps the old class order. Within each old class, members are split
				// off one key at a time, smallest key first, and each split gets the next new
				// class number. For example, old class 2 with keys {30,15,30} gives the atom with
				// 15 one class and the two atoms with 30 the next.
				ao3[i] = -1;
			}
			int ngrc = 0;
			for (int j = 0; j < curr_group; j++) {
				int size;
				do {
					size = 0;
					long max_product = Long.MAX_VALUE;
					for (i = 0; i < a; i++) {
						if (ao3[i] == -1 && order[i] == j) {
							size++;
							if (ranks[i] < max_product) {
								max_product = ranks[i];
							}
						}
					}
					if (size != 0) {
						for (i = 0; i < a; i++) {
							if (order[i] == j && ranks[i] == max_product) {
								ao3[i] = ngrc;
							}
						}
						ngrc++; // new atom group found
					}
				} while (size != 0);
			}

			// The outer loop repeats while any atom's class changed in this pass.
			changed = false;
			i = 0;
			while (i < a && !changed) {
				changed = ao3[i] != order[i];
				i++;
			}

			System.arraycopy(ao3, 0, order, 0, a);
			curr_group = ngrc;
		} while (changed);
		return curr_group;
	}

	/**
	 * It determines the parity of lig1, lig2, lig3, lig4
	 * 
	 * @param vect for determining the necessary comparisons
	 * @param parMol MoleculeGraph for getting the proper atom
	 * @return 0 if the parity cannot be determined, 1 if the parities
	 * agree, -1 otherwise.
	 */
	static int parityConversion(int lig1, int lig2, int lig3, int lig4, int[] vect, MoleculeGraph parMol) {
		// Compares the permutation parity of the ligand indexes with that of their classes.
		// Hydrogens and a missing fourth ligand are replaced by Integer.MAX_VALUE in both lists.
		// The result is 0 when MolAtom.paritySign gives 0 for either list.
		int i1, i2, i3, i4, i5, i6, i7, i8;

		// hydrogens are treated as missing ligands
		if (isHydrogen(parMol.getAtom(lig1))) {
			i1 = Integer.MAX_VALUE;
		} else {
			i1 = lig1;
		}
		if (isHydrogen(parMol.getAtom(lig2))) {
			i2 = Integer.MAX_VALUE;
		} else {
			i2 = lig2;
		}
		if (isHydrogen(parMol.getAtom(lig3))) {
			i3 = Integer.MAX_VALUE;
		} else {
			i3 = lig3;
		}
		if (lig4 == Integer.MAX_VALUE || isHydrogen(parMol.getAtom(lig4))) {
			i4 = Integer.MAX_VALUE;
		} else {
			i4 = lig4;
		}
		int paritySign = MolAtom.paritySign(i1, i2, i3, i4);
		if (paritySign == 0) {
			return 0;
		}

		i5 = i1 == Integer.MAX_VALUE ? Integer.MAX_VALUE : vect[i1]; // lig1
		i6 = i2 == Integer.MAX_VALUE ? Integer.MAX_VALUE : vect[i2]; // lig2
		i7 = i3 == Integer.MAX_VALUE ? Integer.MAX_VALUE : vect[i3]; // lig3
		i8 = i4 == Integer.MAX_VALUE ? Integer.MAX_VALUE : vect[i4]; // lig4
		int paritySign2 = MolAtom.paritySign(i5, i6, i7, i8);
		if (paritySign2 == 0) {
			return 0;
		}
		return paritySign == paritySign2 ? 1 : -1;
	}

	/**
	 * Determines the order of the atoms in the SMILES string.
	 * 
	 * @param ranks Initially the canonical or invariant numbers, the atom flags on return
	 * @param ringAtoms After ring detection, the ring partners will be listed here
	 * @return the number of ordered atoms
	 */
	private int determineSmilesAtomOrder(long[] ranks, int[][] ringAtoms) {
		// Performs a depth-first walk that moves to the lowest-class unvisited neighbour, except
		// when a ring bond is double or triple, and records branches, fragment ends and ring
		// closures as it goes.
		MoleculeGraph molm = molecule; // the input molecule
		int[][] ctab = origCtab; // connection table
		int a = ctab.length; // atom number
		originalQueryAromaticity = new int[a];
		int[] btab2 = origBtab2;

		int ringCount = 0; // number of open ring connections
		int b_sp = 0; // stack pointer for branches
		// ringStack holds ring closure pairs as consecutive (atom, partner) entries; ringCount
		// counts entries, two per pair.
		int[] ringStack = new int[2 * a * (a - 1)]; // stack for ring connections
		int[] bstack = new int[a]; // stack for branches of a node
		boolean[] availableRings = new boolean[a];
		boolean[] aOrdered = new boolean[a]; // atom order is already determined
		int[] smiOrderOfAtom = new int[a]; // smi ordering of atoms
		int[] order = new int[a];
		boolean trueAtom = true;
		int curatom;
		// canonicalize fills order with the final classes, which are distinct for every ranked
		// atom once it finishes.
		canonicalize(ranks, order);
		// find atom with the smallest rank, to begin the ordering
		if (startingIndex < 0) {
			curatom = findSmallestRankUnvisitedAtom(order, aOrdered);
		} else {
			if (startingIndex >= a) {
				System.err.println("Invalid starting atomindex,you should " + "consider H atoms that removed");
			}
			curatom = startingIndex;
		}

		int smipos = 0;
		while (smipos < a && curatom != -1) {
			smilesAtoms[smipos] = curatom;
			ctab2smi[curatom] = smipos;
			long flags = 0;
			final MolAtom curatomAtom = molecule.getAtom(curatom);
			final int curatomQCharge;
			// A positive "c" query property opens a charged group only where trueAtom is set.
			// trueAtom is true at the start and after a fragment end where the property changed.
			if ((curatomQCharge = curatomAtom.getQPropAsInt("c")) > 0 && trueAtom) {
				flags |= F_BEGINCLG;
			}
			final int curatomQAromaticity = curatomAtom.getQueryAromaticity();
			if (curatomQAromaticity == AROMATICA) {
				flags |= F_AROMATIC;
			}
			if (curatomQAromaticity != 0) {
				flags |= F_QUERYAROM;
			}
			originalQueryAromaticity[curatom] = curatomQAromaticity;

			boolean needQueryArom = false;
			// An atom not marked aliphatic or undefined becomes aromatic when any of its bonds is
			// aromatic. For SMARTS the scan continues, so that single-or-aromatic and
			// double-or-aromatic bonds can also set needQueryArom.
			if (curatomQAromaticity != ALIPHATIC && curatomQAromaticity != 3) {
				int[] atomEnv = origCtab[curatom]; // look for aromatic bonds
				for (int i = atomEnv.length - 1; i >= 0; i--) {
					int abondType = (btab2[curatom * a + atomEnv[i]]) & TYPE_MASK;
					if ((abondType & TYPE_MASK) == AROMATICB) {
						flags |= F_AROMATIC; // aromatic bond, aromatic atom
						if (!querySmarts) {
							break;
						}
					} else if (abondType == SINGLE_OR_AROMATIC || abondType == DOUBLE_OR_AROMATIC) {
						needQueryArom = true;
					}
				}
			}
			int curatomAtno = curatomAtom.getAtno();
			final boolean curatomIsAnyAtom = (curatomAtno == 129);
			if (curatomIsAnyAtom) {
				curatomAtno = 128;
			}
			// Atom number 129 is treated as 128 here. The valence limit is the absolute value of
			// the element's first oxidation state, or 4 when the element has none.
			final int curatomMaxValence = MolAtom.numoxstatesOf(curatomAtno) > 0 ? Math.abs(MolAtom.oxstateOf(curatomAtno, 0)) : 4;
			// The bond count is kept in half units, which is why it is divided by 2 below. A count
			// of 6 on an atom with limit 4 and charge 0 leaves 4 - 3 - 0 = 1.
			final int curatomBondCount = curatomAtom.twicesumbonds(true, false) + getQueryBondCount(curatomAtom);
			final int charge = curatomAtom.getCharge();
			// For SMARTS, the free valence comes from the X property when it is set (more than one
			// free becomes 3), and an explicit valence property overrides it. N, O and S get one
			// more, and terminal ones get a second with option t. A value above 2, a needQueryArom
			// bond or atom number 131 marks an atom with no aromaticity information as undefined
			// (3).
			if (querySmarts) {
				int orig_arom_val = curatomMaxValence - curatomBondCount / 2 - charge;
				final int xval = curatomAtom.getQPropAsInt("X");
				final int curatomImplicitHCount = curatomAtom.getImplicitHcount();
				if (xval >= 0) {
					int free = xval - curatomImplicitHCount - curatomAtom.getBondCount();
					orig_arom_val = free > 1 ? 3 : free;
				}
				final int valenceProp = curatomAtom.getValenceProp();
				if (valenceProp >= 0) {
					orig_arom_val = valenceProp - curatomBondCount / 2;
				}
				if (curatomAtno == 7 || curatomAtno == 8 || curatomAtno == 16) {
					++orig_arom_val;
					if (setTerminalAtomArom && curatomAtom.getBondCount() == 1) {
						++orig_arom_val;
					}
				}
				// atoms with undefined aromaticity may be aromatic or aliphatic
				if (!curatomIsAnyAtom && curatomQAromaticity == 0
					&& (flags & F_AROMATIC) == 0
					&& curatomAtom.getQuerystr() == null
					&& curatomAtno != 132
					&& (orig_arom_val > 2 || needQueryArom || curatomAtno == 131)) {
					curatomAtom.setQueryAromaticity(3);
				}
			}
			smiOrderOfAtom[curatom] = smipos;
			aOrdered[curatom] = true;
			// find connected atoms which are unvisited
			if (countUnvisitedNeighbors(origCtab[curatom], aOrdered) == 0) {
				if (b_sp <= 0) {
					int curatomQCharge2 = 0;
					if (smipos != a - 1) {
						flags |= F_ENDFRAG;
						curatom = findSmallestRankUnvisitedAtom(order, aOrdered);
						curatomQCharge2 = molm.getAtom(curatom).getQPropAsInt("c");
					}

					// When the "c" property changes across a fragment boundary, the charged group
					// is closed (if the property was positive) and the next atom may open a new
					// one.
					if (curatomQCharge != curatomQCharge2) {
						trueAtom = true;
						if (curatomQCharge > 0) {
							flags |= F_ENDCLG;
						}
					} else {
						trueAtom = false;
					}

					ranks[smipos] = flags;
					smipos++;
					continue;
				}
				// jump back to previous branch
				flags |= F_ENDBRANCH;
				// Otherwise a branch ends here and the walk resumes at the branch atom. The flags
				// stay with the current position, so generateSmilesString writes ')' after this
				// atom.
				curatom = bstack[--b_sp];
			}
			// find the atom with the highest precedence = lowest rank
			int lastAtom = findSmallestRankUnvisitedAtom(order, aOrdered, origCtab[curatom]);

			if (lastAtom == -1) {
				continue;
			}
			trueAtom = false;
			int actualRingCount = ringCount;
			// findUnvisitedRing looks for another unvisited neighbour that reaches lastAtom by a
			// second path; that neighbour becomes a ring closure partner.
			int aRing = findUnvisitedRing(curatom, lastAtom, aOrdered, availableRings, order);
			if (aRing != -1) {
				int ringbondtype = (btab2[curatom * a + aRing]) & TYPE_MASK;
				// double and triple bonds are not written as ring closures
				if (ringbondtype == 2 || ringbondtype == 3) {
					// Swapping makes a double or triple ring bond the chain bond to the next atom,
					// so it is written in the chain, while the former next atom becomes the
					// closure partner.
					int LAtent = lastAtom;
					lastAtom = aRing;
					aRing = LAtent;
				}
				ringCount = pushRings(curatom, aRing, lastAtom, ringCount, ringStack, aOrdered, availableRings, order);
			}
			// Each pushed pair adds two entries, so this value is the number of closures opened at
			// this atom.
			int currentRings = (ringCount - actualRingCount) / 2;
			// if more connections remain, the atom is one of a branch
			if (countUnvisitedNeighbors(origCtab[curatom], aOrdered) - currentRings > 1) {
				// More unvisited neighbours than the closures plus the chain bond means a branch
				// starts here, and the atom is stacked so the walk can return to it.
				flags |= F_BEGINBRANCH;
				bstack[b_sp++] = curatom;
			}
			// remove all ring closures for curatom, from the stack
			ringCount = removeRingClosure(ringStack, ringCount, curatom, lastAtom);
			// write out bond presentation and set flags for next loop
			int bond = ((btab2[curatom * a + lastAtom]) & TYPE_MASK) + 1;
			curatom = lastAtom;
			// Stores this position's flags together with the type of the bond to the next atom
			// plus one. The closure that became the chain bond has already been removed from the
			// stack.
			ranks[smipos] = flags | (long)bond << BOND_SHIFT;
			smipos++;
		}

		// Duplicate pairs are dropped, and ring numbers are assigned only when every atom was
		// placed.
		final int curTopLimit = removeSuperfluousRings(ringStack, ringCount);

		if (smipos == a) {
			closeRings(curTopLimit, ringStack, ringAtoms, btab2, smiOrderOfAtom, ringNumbers, smilesAtoms);
		}
		return smipos;
	}

	void generateSmilesString(int[] bstack, int[][] ringAtoms) throws 
		MolExportException {
		
		final MoleculeGraph mol = molecule;
		final boolean wrparinfo = this.wrparinfo;
		final boolean wrdbsEnabled = this.wrdbsEnabled;
		final int a = smilesAtoms.length;
		// b_sp indexes the branch stack passed in as bstack, which holds the SMILES positions of
		// branch atoms.
		int b_sp = 0;

		for (int smipos = 0; smipos < a; smipos++) {
			int curatom = smilesAtoms[smipos];
			MolAtom curatomAtom = mol.getAtom(curatom);
			final int atn = curatomAtom.getAtno();
			final long flags = atomFlags[smipos];
			boolean aromatic = (flags & F_AROMATIC) != 0;
			// any atom, or pseudo atom in SMILES
			final boolean isNonBlankSymbol = isAnyType(curatomAtom) || (!querySmarts && atn == 136);
			int queryAromatic = 0;
			final int atom_h_n = curatomAtom.getImplicitHcount();
			// An opening charged group is written as '(' in SMARTS; in SMILES the export fails.
			if ((flags & F_BEGINCLG) != 0) {
				if (!querySmarts) {
					throwMolExportExceptionSMILES(mol);
				}
				stringBuffer.append('(');
			}
			if (simplestForm) {
				if (atn > 0) {
					String s0 = MolAtom.symbolOf(atn);
					if (aromatic) {
						s0 = s0.toLowerCase();
					}
					stringBuffer.append(s0);
				}
			} else {
				// These checks repeat the toSMILES tests for each atom. They are skipped with
				// forceQuerySmarts or at rigor FULL_FLEXIBLE.
				if (!forceQuerySmarts && SMILES_strictness > FULL_FLEXIBLE) {
					if (CxsmilesExport.hasNonSupportedCxsmartsAtomFeature(curatomAtom)) {
						throwMolExportException(mol);
					}

					if (querySmarts) {
						if (!cx && hasNonSupportedSmartsAtomFeature(curatomAtom)) {
							throwMolExportExceptionSMARTS(mol);
						}
					} else if (cx) {
						if (CxsmilesExport.hasNonSupportedCxsmilesAtomFeature(curatomAtom)) {
							CxsmilesExport.throwMolExportExceptionSMILES(mol);
						}
					} else if (hasNonSupportedSmilesAtomFeature(curatomAtom)) {
						throwMolExportExceptionSMILES(mol);
					}
				} 
				// isOrgSub decides whether the bare symbol may be written. In SMILES, non-aromatic
				// N and P need valence 3 or 5 and S needs 2, 4 or 6, and the higher valences count
				// only with fewer than two implicit hydrogens.
				boolean isOrgSub = isOrganicSubsetLowestNormalValence(curatomAtom, querySmarts, flags) && curatomAtom.getRadical() == 0;
				isOrgSub = isOrgSub && !curatomAtom.hasValenceError();
				if (!querySmarts && isOrgSub && !aromatic 
						&& (atn == 7 || atn == 15 || atn == 16)) {
					int vl = curatomAtom.getValence();
					if ((atn == 15 || atn == 7) && vl != 3 && (vl != 5 || atom_h_n >= 2)) {
						isOrgSub = false;
					}
					if (atn == 16 && vl != 2 && (vl != 4 || atom_h_n >= 2) && (vl != 6 || atom_h_n >= 2)) {
						isOrgSub = false;
					}
				}

				String atomSymbol;
				if (isNonBlankSymbol) {
					atomSymbol = querySmarts ? "A" : "*";
				} else {
					atomSymbol = MolAtom.symbolOf(atn);
				}

				queryAromatic = curatomAtom.getQueryAromaticity();

				if (aromatic && queryAromatic == 0) {
					// In SMILES, aromatic N, P, As and B that carry implicit hydrogens are not
					// lowercased; they lose organic subset status and are written through
					// getAtomSymbol instead.
					if ((atn != 7 && atn != 15 && atn != 33 && atn != 5) || atom_h_n == 0 || querySmarts) {
						if (atn != 128 && atn != 129) {
							if (isNonBlankSymbol) {
								atomSymbol = querySmarts ? "a" : "*";
							} else if (SMILES_strictness > FULL_FLEXIBLE && !MolAtom.isAromaticSMILESSubset(atn)) {
								if (cx && atn == 5) {
									atomSymbol = atomSymbol.toLowerCase();
								} else {
									if (!querySmarts) {
										throw new MolExportException("The following atom cannot be aromatic according to the SMILES definition: " + atomSymbol);
									}
									atomSymbol = "[#" + String.valueOf(atn) + "&a]";
								}
							} else {
								atomSymbol = atomSymbol.toLowerCase();
							}
						} else {
							// For atom numbers 128 and 129, the aromaticity is set on the atom as
							// query aromaticity rather than shown in the symbol.
							curatomAtom.setQueryAromaticity(AROMATICA);
						}
					} else {
						isOrgSub = false;
					}
				} else if (queryAromatic == AROMATICA) {
					if (isNonBlankSymbol) {
						atomSymbol = querySmarts ? "a" : "*";
					} else if (SMILES_strictness > FULL_FLEXIBLE && !MolAtom.isAromaticSMILESSubset(atn)) {
						if (!querySmarts) {
							throw new MolExportException("The following atom cannot be aromatic according to the SMILES definition: " + atomSymbol);
						}
						atomSymbol = "[#" + String.valueOf(atn) + "&a]";
					} else {
						atomSymbol = atomSymbol.toLowerCase();
					}
				} else if (queryAromatic == 3) {
					if (isNonBlankSymbol) {
						atomSymbol = "*";
					} else {
						atomSymbol = "[#" + String.valueOf(atn) + "]";
					}
				}

				// double bond stereo written before the atom
				if (wrdbsEnabled){
					// A chain stereo bond is marked before the atom, replacing a '-' just written
					// for the bond, because the slash also stands for the single bond. Bit 4,
					// which writeRecipe takes from FUNSPEC, adds '?', which only SMARTS accepts.
					final int dbsActiveAtom = dbsActiveAtoms[smipos];
					if ((dbsActiveAtom & 1) != 0) {
						int len = stringBuffer.length();

						// The replacement needs at least two characters already in the buffer.
						if (len - 1 > 0 && stringBuffer.charAt(len - 1) == '-') {
							stringBuffer.setCharAt(len - 1, (((dbsActiveAtom & 2) != 0) ? '/' : '\\'));
						} else {
							stringBuffer.append(((dbsActiveAtom & 2) != 0) ? '/' : '\\');
						}
						if ((dbsActiveAtom & 4) != 0) { // query bond
							if (!querySmarts) {
								throwMolExportExceptionSMILES(mol);
							}
							stringBuffer.append('?');
						}
					}
				}

				// The stereo bits start from the atom's own flags under the mask. For non-aromatic
				// atoms, the computed tetrahedral value is added when parities are written.
				int stereoFlags = curatomAtom.getFlags() & 0xffc0000;

				if (wrparinfo && !aromatic) {
					stereoFlags |= tetrahedralMol2Smi(smilesAtoms[smipos], ringAtoms);
				}

				// A charge, a mass number or any stereo bit forces brackets. Query atom numbers,
				// query strings and SMARTS properties other than "a" force the getAtomSymbol form.
				boolean truebracket = curatomAtom.getCharge() != 0 || curatomAtom.getMassno() != 0 || stereoFlags != 0;
				boolean querybracket = atn == 132 || atn == 133 || atn == 128 || atn == 129
						|| curatomAtom.getQuerystr() != null || curatomAtom.hasSMARTSPropsExcluding("a");

				// The bare symbol is written only for organic subset atoms with no reason for
				// brackets and with atom number 109 or below, or a placeholder symbol.
				if (isOrgSub && !truebracket && !querybracket && ((atn <= 109) || isNonBlankSymbol)) {
					stringBuffer.append(atomSymbol);
				} else if (atn == 134) {
					MoleculeGraph gmol = curatomAtom.getParent();
					MoleculeGraph parent = gmol != null ? gmol.getParent() : null;
					RgMolecule molangolo = null;
					if (parent != null && parent instanceof RgMolecule) {
						molangolo = (RgMolecule)parent;
					}
					MoleculeGraph grandParent = parent != null ? parent.getParent() : null;
					if (molangolo == null && grandParent != null && grandParent instanceof RgMolecule) {
						molangolo = (RgMolecule)grandParent;
					}
					if (molangolo == null) {
						if(!querySmarts)
							stringBuffer.append("[*]");
						else
							stringBuffer.append("[$([#1,*])]");
					} else {
						int rggg = molangolo.findRgroupIndex(curatomAtom.getRgroup());
						int rcount = rggg >= 0 ? molangolo.getRgroupMemberCount(rggg) : 0;
						if(rcount > 0){
							stringBuffer.append("[");
							for (int i2 = 0; i2 < rcount; i2++) {
								stringBuffer.append("$(");
								stringBuffer.append(molangolo.getRgroupMember(rggg, i2).
													toFormat("smarts"));
								if (i2 < rcount - 1) {
									stringBuffer.append("),");
								}
							}
							stringBuffer.append(")]");
						} else {
							if (!querySmarts) {
								stringBuffer.append("[*]");
							} else {
								stringBuffer.append("[$([#1,*])]");
							}
						}
					}
				} else if (atn != 130) {
					// Atom number 130 skips this block and writes no symbol.
					if (atn == 0) { // #0
						stringBuffer.append("[#0]");
					} else if (atn == ANY && !truebracket && !querybracket) {
						// only atom symbol, no need to brackets    
						stringBuffer.append(atomSymbol);
					} else if (querySmarts) {
						stringBuffer.append(curatomAtom.getAtomSymbol(17, stereoFlags, null, null));
					} else { // pure SMILES
						stringBuffer.append(curatomAtom.getAtomSymbol(1 | (cx ? 64 : 0), stereoFlags, null, null));
					}
				}
			}
			
			int[] tchOrgBtab2_i = origBtab2;
			final int[][] btab = molecule.getBtab();
			int[] rgarr = ringNumbers[curatom];
			
			// Ring closure digits follow the atom. Each digit is preceded by a bond symbol when
			// the bond needs one: a single ring bond between two aromatic atoms is written as '-',
			// and a stereo ring bond takes its slash from dbsActiveRingAtomFlags.
			for (int rgnumElemLen = rgarr.length - 1; rgnumElemLen >= 0; rgnumElemLen--) {
				final int rgelem = rgarr[rgnumElemLen];
				if (rgelem != -1) {
					final int aatom = ringAtoms[curatom][rgnumElemLen];
					final int bondDescriptors = tchOrgBtab2_i[curatom * a + aatom];
					final int bondDescr = bondDescriptors & TYPE_MASK;
					final MolAtom atomRef = molecule.getAtom(aatom);
					final int atomRefQArom = atomRef.getQueryAromaticity();
					final String querystr = molecule.getBond(btab[curatom][aatom]).getQuerystr();
					
					final boolean isBondRefSpecificDummy = querySmarts && ((curatomAtom.getQuerystr() != null) ||
							(atomRef.getQuerystr() != null));
					final boolean isAtomRefAny = atomRef.getAtno() == ANY;
					
					if (isBondRefSpecificDummy || (querySmarts && bondDescr == AROMATICB && (atn == ANY || isAtomRefAny))) {
						appendBond(stringBuffer, bondDescriptors, querystr, querySmarts, mol);
					} else if (bondDescr != 1 && bondDescr != AROMATICB && 
							(bondDescr != SINGLE_OR_AROMATIC || queryAromatic != 3 || atomRefQArom != 3)) {
						appendBond(stringBuffer, bondDescriptors, querystr, querySmarts, mol);
					} else if (bondDescr == 1 && aromatic && (atomFlags[ctab2smi[aatom]] & F_AROMATIC) != 0) {
						stringBuffer.append('-');
					} else if (wrdbsEnabled) {
						final int dbsActiveAtom = dbsActiveRingAtomFlags[smipos][rgnumElemLen];
						if ((dbsActiveAtom & 1) != 0) {
							stringBuffer.append((dbsActiveAtom & 2) != 0 ? '/' : '\\');
							if ((dbsActiveAtom & 4) != 0) { // query bond
								if (!querySmarts) {
									throwMolExportExceptionSMILES(mol);
								}
								stringBuffer.append('?');
							}
						}
					}
					
					// Ring numbers of 10 and above use the '%' form; for example, 12 is written as
					// "%12".
					if (rgelem >= 10) {
						stringBuffer.append('%');
					}
					stringBuffer.append(rgelem);
				}
			}
			
			final int nextAtomIndex = smipos + 1;
			final int nextatom = nextAtomIndex < a ? smilesAtoms[nextAtomIndex] : -1;
			// slashstate is the type of the bond to the next atom, or -1 when this position stores
			// no bond.
			final int slashstate = (int)(flags >> BOND_SHIFT & 15) - 1;
			boolean closedone = false;
			// After ')', a single bond from an aromatic branch atom to an aromatic next atom is
			// written explicitly, with its slash when it has one; closedone then stops a second
			// bond symbol from being written.
			if ((flags & F_ENDBRANCH) != 0) {
				stringBuffer.append(')');
				// In simplest form, an empty "()" pair is removed.
				if (simplestForm) {
					int len = stringBuffer.length();
					if (stringBuffer.charAt(len - 2) == '(') {
						stringBuffer.setLength(len - 2);
					}
				}
				final int branchAtom = bstack[b_sp - 1];
				// append the bond for the next atom
				if (slashstate == 1 && nextatom != -1 
						&& (flags & F_BEGINBRANCH) == 0 
						&& (atomFlags[nextAtomIndex] & atomFlags[branchAtom] & F_AROMATIC) != 0) {
					if (wrdbsEnabled) {
						final int dbsActiveAtom = dbsActiveAtoms[nextAtomIndex];
						if ((dbsActiveAtom & 1) != 0) {
							stringBuffer.append((dbsActiveAtom & 2) != 0 ? '/' : '\\');
							if ((dbsActiveAtom & 4) != 0) { // query bond
								if (!querySmarts) {
									throwMolExportExceptionSMILES(mol);
								}
								stringBuffer.append('?');
							}
						} else {
							stringBuffer.append('-');
						}
					} else {
						stringBuffer.append('-');
					}
					closedone = true;
				}
			}

			if ((flags & F_ENDCLG) != 0) {
				if (!querySmarts) {
					throwMolExportExceptionSMILES(mol);
				}
				stringBuffer.append(')');
			}

			// Nothing more is written after the last atom.
			if (nextatom == -1) {
				return;
			}

			if ((flags & F_ENDFRAG) != 0) {
				stringBuffer.append('.');
			} else {
				// An opening branch stacks this position. When the same position also ends a
				// branch, the branch atom on top of the stack is duplicated, so it is still there
				// for the next ')'.
				if ((flags & F_BEGINBRANCH) != 0) {
					stringBuffer.append('(');
					if ((flags & F_ENDBRANCH) == 0) {
						bstack[b_sp++] = smipos;
					} else {
						// if the atom ends a branch and begins a new one then
						// the branching atom is kept on the stack
						bstack[b_sp] = bstack[b_sp - 1];
						b_sp++;
					}
				}
				final int atom;
				// After a branch end, the bond is taken from the branch atom, and that atom's
				// aromaticity replaces the current one when choosing the bond symbol.
				if ((flags & F_ENDBRANCH) != 0) {
					atom = b_sp - 1 >= 0 ? bstack[b_sp - 1] : bstack[b_sp];
					b_sp--;
					curatom = smilesAtoms[atom];
					curatomAtom = mol.getAtom(curatom);
					aromatic = (atomFlags[atom] & F_AROMATIC) != 0;
					queryAromatic = curatomAtom.getQueryAromaticity();
				} else {
					atom = smipos;
				}

				final int dd = origBtab2[curatom * a + nextatom];
				final int bondType = dd & TYPE_MASK;
				final String querystr = molecule.getBond(btab[curatom][nextatom]).getQuerystr();
				final MolAtom atomRef = molecule.getAtom(nextatom);
				final boolean isBondRefSpecificDummy = querySmarts && ((curatomAtom.getQuerystr() != null) ||
						(atomRef.getQuerystr() != null));
				final boolean isAtomRefAny = atomRef.getAtno() == ANY;
				// In SMARTS, a bond is always written when either atom has a query string, or when
				// it is aromatic and touches an ANY atom.
				if (isBondRefSpecificDummy || (querySmarts && bondType == AROMATICB && (atn == ANY || isAtomRefAny))) {
					appendBond(stringBuffer, dd, querystr, querySmarts, mol);
				} else {
					final boolean nextAtomAromatic = (atomFlags[nextAtomIndex] & F_AROMATIC) != 0;
					final int nextAtomQAromaticity = atomRef.getQueryAromaticity();
					final int bdn = origBtab[smilesAtoms[atom]][nextatom];
					final int bond = smilesBondIdx[bdn];
					final boolean ringbond = this.wrdbsEnabled ? 
							((dbsActiveBonds[bond][0] & FRING) != 0) : this.ringbond[bdn];
					final boolean activeDB = this.wrdbsEnabled ? (dbsActiveAtoms[nextAtomIndex] & 1) != 0 : false;
					// Single bonds are implicit between aliphatic atoms, and single bonds with
					// extra topology bits get '@' or '!@'. Between aromatic atoms an explicit '-'
					// is written unless a slash, a bond written after ')' or option t already
					// covers it.
					if (bondType == 1) {
						boolean exportTopology = (!aromatic && (queryAromatic == 0 || queryAromatic == ALIPHATIC)) || 
								(!nextAtomAromatic && (nextAtomQAromaticity == 0 || nextAtomQAromaticity == ALIPHATIC));

						if (dd != 1 && exportTopology) {
							appendTopology(stringBuffer, dd, querySmarts, mol);
						} else if (!exportTopology && !activeDB && !closedone && !setTerminalAtomArom) {
							appendBond(stringBuffer, dd, querystr, querySmarts, mol);
						}
					} else if (bondType == AROMATICB && (!ringbond || !aromatic || !nextAtomAromatic || dd != AROMATICB)) {
						appendBond(stringBuffer, dd, querystr, querySmarts, mol);
					} else if (bondType == SINGLE_OR_AROMATIC && (dd != SINGLE_OR_AROMATIC
							|| (!aromatic && queryAromatic != AROMATICA && queryAromatic != 3)
							|| (!nextAtomAromatic && nextAtomQAromaticity != AROMATICA && nextAtomQAromaticity != 3))) {
						// A single-or-aromatic bond is left implicit only when both atoms are
						// aromatic or undefined (3) and the bond has no extra bits.
						appendBond(stringBuffer, dd, querystr, querySmarts, mol);
					} else if (bondType == ANYBOND || bondType == 2 || bondType == 3
							|| bondType == SINGLE_OR_DOUBLE || bondType == DOUBLE_OR_AROMATIC) {
						// Any, double and triple bonds, and the other two combined query types,
						// are always written.
						appendBond(stringBuffer, dd, querystr, querySmarts, mol);
					}
				}
			}
		}
	}

	void appendTopology(StringBuffer sb, int dd, boolean querySmarts, MoleculeGraph mol) throws MolExportException {
		// The mask selects two bits: 1024 writes "@" and 2048 writes "!@". Either one makes the
		// export fail in SMILES mode.
		int cf = dd & 0xc00;

		if (cf != 0 && !querySmarts) {
			throwMolExportExceptionSMILES(mol);
		}

		if (cf == 1024) {
			sb.append("@");
		} else if (cf == 2048) {
			sb.append("!@");
		}
	}

	void appendBond(StringBuffer sb, int dd, String query, boolean querySmarts, MoleculeGraph mol) throws MolExportException {
		// A query bond with its string flag is written as its stored string. In SMILES mode the
		// string is appended first and then the export fails.
		if ((dd & 0x10) == 16) {
			sb.append(query);
			if(!querySmarts){
				throwMolExportExceptionCXSMILES(mol);
			}
			return;
		}
		int bondDescr = dd & TYPE_MASK;
		// In SMILES mode only types 1 to 4 pass, plus type 9 in CXSMILES.
		if ((bondDescr > 4 || bondDescr < 1) && !querySmarts && (!cx || bondDescr != 9)) {
			throwMolExportExceptionSMILES(mol);
		}

		final int cf = dd & 0xc00;
		appendTopology(sb,dd,querySmarts,mol);

		if (bondDescr == 1) {
			sb.append("-");
		} else if (bondDescr == 2) {
			sb.append("=");
		} else if (bondDescr == 3) {
			sb.append("#");
		} else if (bondDescr == 4) {
			sb.append(":");
		} else if (bondDescr == ANYBOND && cf == 0) {
			sb.append("~");
		} else if (bondDescr == SINGLE_OR_DOUBLE) {
			sb.append("-,");
			appendTopology(sb,dd,querySmarts,mol);
			sb.append("=");
		} else if (bondDescr == SINGLE_OR_AROMATIC) {
			sb.append("-,");
			appendTopology(sb,dd,querySmarts,mol);
			sb.append(":");
		} else if (bondDescr == DOUBLE_OR_AROMATIC) {
			sb.append("=,");
			appendTopology(sb,dd,querySmarts,mol);
			sb.append(":");
		}
	}

	public final int[] getSmilesAtomOrder() {
		return smilesAtoms;
	}

	/**
	 * Pushes the ring connections of the current atom to the stack.
	 * The availableRings array is only used as a scratch array of visited atoms.
	 */
	private int pushRings(int curatom, int atomWithMaxIndex, int lastAtom, 
			int ringCount, int[] ringStack, boolean[] aOrdered, 
				boolean[] availableRings, int[] order) {
		
		// Pushes the (curatom, partner) pair, then every other unvisited neighbour of curatom,
		// except lastAtom, for which findUnvisitedRing still finds a second path.
		ringStack[ringCount++] = curatom;
		ringStack[ringCount++] = atomWithMaxIndex;

		final int[] curatomAdmes = origCtab[curatom];

		for (int laElem : curatomAdmes) {
			if (laElem != lastAtom && laElem != atomWithMaxIndex && !aOrdered[laElem] &&
					findUnvisitedRing(curatom, laElem, aOrdered, availableRings, order) >= 0) {
				ringStack[ringCount++] = curatom;
				ringStack[ringCount++] = laElem;
			}
		}

		return ringCount;
	}

	/**
	 * Removes the given atom pair from the stack of ring connections.
	 */
	private int removeRingClosure(int[] ringStack, int ringCount, int getSus, int getErd) {

		// Scans pairs from the top and deletes every matching (getSus, getErd) pair by shifting
		// the entries above it down.
		int maxi3 = ringCount;
		while (maxi3 >= 2) {
			int ibb = ringStack[--maxi3];
			int iba = ringStack[--maxi3];
			if (iba == getSus && ibb == getErd) {
				ringCount -= 2;
				System.arraycopy(ringStack, maxi3 + 2, ringStack, maxi3, ringCount - maxi3);
			}
		}
		
		return		ringCount;
	}

	/**
	 * Deletes ring connections which are stored more times.
	 */
	private int removeSuperfluousRings(int[] ringStack, int ringCount) {
		// For each pair, scanning from the top, it deletes that pair when the same pair also
		// occurs lower in the stack, so the lower copy survives.
		int curTopLimit = ringCount;
		while (curTopLimit >= 2) {
			final int rs1p_int = ringStack[--curTopLimit];
			final int rs0p_int = ringStack[--curTopLimit];
			int j = curTopLimit;
			while (j >= 2) {
				final int rs1_int = ringStack[--j];
				final int rs0_int = ringStack[--j];
				if (rs0_int == rs0p_int && rs1_int == rs1p_int) {
					ringCount -= 2;
					System.arraycopy(ringStack, curTopLimit + 2, ringStack, curTopLimit, ringCount - curTopLimit);
					break;
				}
			}
		}

		return ringCount;
	}

	private static void closeRings(int curTopLimit, int[] ringStack, int[][] ringAtoms, int[] origBtab2, int[] smiOrderOfAtom, int[][] ringNumbers, int[] smilesAtoms){
		// Ring numbers are first issued from curTopLimit/2 down to 1, with the top pair getting
		// the largest. Each pair fills the first free slot of both of its atoms.
		int[] ringTranslationTab = new int[curTopLimit / 2 + 1];
		int getErd, getSus;
		int ibSmi, abSmi;

		// issue ring numbers
		for (int maxrr = curTopLimit / 2; maxrr > 0; maxrr--) {
				getErd = ringStack[--curTopLimit];
				getSus = ringStack[--curTopLimit];

				ibSmi = smiOrderOfAtom[getErd];
				abSmi = smiOrderOfAtom[getSus];

				int[] anum_ar = ringNumbers[getErd];
				int rindex = 0;
				while (rindex < anum_ar.length && anum_ar[rindex] != -1)
					rindex++;
				anum_ar[rindex] = maxrr;

				ringAtoms[getErd][rindex] = getSus;

				anum_ar = ringNumbers[getSus];
				int rindex2 = 0;
				while (rindex2 < anum_ar.length && anum_ar[rindex2] != -1)
					rindex2++;
				anum_ar[rindex2] = maxrr;

				ringAtoms[getSus][rindex2] = getErd;

				// When the earlier atom already has a ring number, the slots may be reordered by
				// fixUniqueness.
				if (rindex2 != 0) // multiple rings
				{
					fixUniqueness(ibSmi, rindex, abSmi, rindex2, ringAtoms, ringNumbers, smilesAtoms);
				}
		}

		// translate ring numbers to the smallest free ones
		BitSet freeRingNrs = new BitSet(ringTranslationTab.length);
		// The numbers are then renumbered in written order to the smallest free digit starting at
		// 1. The first occurrence takes a free digit and the second releases it, so later rings
		// reuse low digits; for example, two separate three-membered rings both get 1.
		for (int upper = 0; upper < smilesAtoms.length; upper++) {
			int[] anum_ar = ringNumbers[smilesAtoms[upper]];
			for (int rindex = anum_ar.length - 1; rindex >= 0; rindex--) {
				int anum = anum_ar[rindex];
				if (anum >= 0) {
					if (ringTranslationTab[anum] > 0) {
						int tr = ringTranslationTab[anum];
						freeRingNrs.clear(tr);
						anum_ar[rindex] = tr;
					} else {
						int tr = freeRingNrs.nextClearBit(1);
						ringTranslationTab[anum] = tr;
						anum_ar[rindex] = tr;
						freeRingNrs.set(tr);
					}
				}
			}
		}
	}

	private static void fixUniqueness(int frombase, int baseIndex, int fromprev, int prevIndex, int[][] ringAtoms, int[][] ringNumbers, int[] smilesAtoms){
		// Looks at the atoms written strictly between the two ring atoms. When one of them carries
		// the number in the earlier atom's previous slot, the numbers and partners of the two
		// slots are exchanged, and the same is repeated for lower slots.
		final int atomPrev = smilesAtoms[fromprev];
		final int atomBase = smilesAtoms[frombase];
		for (int upper = fromprev + 1; upper < frombase; upper++) { // check ring closure number wrt. atom positions
			int[] anum_ar = ringNumbers[smilesAtoms[upper]];
			for (int rgindex = 0; rgindex < anum_ar.length; rgindex++) {
				final int anum = anum_ar[rgindex];
				if (anum != -1) {
					final int prev = prevIndex - 1;
					if (anum == ringNumbers[atomPrev][prev]) {
						// swap the ring closures
						ringNumbers[atomBase][baseIndex] = ringNumbers[atomPrev][prev];
						anum_ar[rgindex] = ringNumbers[atomPrev][prevIndex];
						int ring_atom = ringAtoms[atomPrev][prev];
						ringAtoms[atomPrev][prev] = ringAtoms[atomPrev][prevIndex];
						ringAtoms[atomPrev][prevIndex] = ring_atom;

						if (prev > 0) {
							fixUniqueness(
									frombase,
									baseIndex,
									fromprev,
									prev,
									ringAtoms,
									ringNumbers,
									smilesAtoms);
						}
						return;
					}
				}
			}
		}
	}

	/**
	 * It selects the not visited atom with the smallest rank.
	 *
	 * @param ranks Ranks
	 * @param aOrdered visited atoms
	 * @return the atom index or -1
	 */
	private static final int findSmallestRankUnvisitedAtom(int[] ranks, boolean[] aOrdered) {
		// Returns the unvisited atom with the lowest class, the lowest index on ties, or -1 when
		// every atom is visited.
		int min = 0;
		int atom = -1;
		for (int j = 0; j < ranks.length; j++) {
			if (!aOrdered[j] && (atom == -1 || ranks[j] < min)) {
				min = ranks[j];
				atom = j;
			}
		}
		return atom;
	}

	private static final int findSmallestRankUnvisitedAtom(int[] ranks, boolean[] aOrdered, int[] depolargx) {
		// Same search restricted to the given neighbours. The start value exceeds any class, and
		// ties keep the first neighbour.
		int min = aOrdered.length + 1;
		int asm = -1;
		for (int i = 0; i < depolargx.length; i++) {
			int atom = depolargx[i];
			if (!aOrdered[atom] && ranks[atom] < min) {
				min = ranks[atom];
				asm = atom;
			}
		}
		return asm;
	}

	/**
	 * It calculates the number of unvisited neighbours.
	 *
	 * @param fct neighbours
	 * @param aOrdered visited atoms
	 * @return the number of unvisited neighbours
	 */
	private int countUnvisitedNeighbors(int[] fct, boolean[] aOrdered) {
		int j = 0;
		// The count is accumulated in the loop's update clause; the loop body is empty.
		for (int i = fct.length - 1; i >= 0; j += aOrdered[fct[i]] ? 0 : 1, --i) {
		}
		return j;
	}

	private int findUnvisitedRing(int curatom, int lastAtom, boolean[] aOrdered, boolean[] availableRings, int[] order) {
		// Neighbours are tried from the lowest class upward. For each unvisited one other than
		// lastAtom, a fresh copy of the visited marks is searched for a path to lastAtom that does
		// not step back to curatom.
		int[] adme_ar = origCtab[curatom];
		int aLen = adme_ar.length;
		int[] pretab = new int[aLen]; // temporary
		System.arraycopy(adme_ar, 0, pretab, 0, aLen);
		int[] smcoll1 = new int[aLen];
		for(int i = 0; i < aLen; i++){
			int s = adme_ar[i];
			smcoll1[i] = order[s];
		}
		ArrayTools.sortDescending(smcoll1, pretab);
		int aElem;
		// check not yet used atoms for more than one path to the previous atom
		for (int felem = aLen - 1; felem >= 0; felem--) {
			aElem = pretab[felem];
			if (aElem != lastAtom && !aOrdered[aElem]) {
				// test pathways
				System.arraycopy(aOrdered, 0, availableRings, 0, aOrdered.length);
				if(areConnected(curatom, aElem, lastAtom, availableRings)){
					return aElem;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Tests reachability of toAtom from atsavoid without stepping back to fromAtom.
	 * @return true if toAtom is reachable via any path
	 */
	private boolean areConnected(int fromAtom, int atsavoid, int toAtom, boolean[] vis) {
		// Depth-first search that marks atoms in vis as it enters them, so each atom is entered at
		// most once per search.
		int[] atoms = origCtab[atsavoid];
		for (int a : atoms) {
			if (a != fromAtom && !vis[a]) {
				vis[a] = true;
				if (a == toAtom || areConnected(atsavoid, a, toAtom, vis)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * It is for fast access of bond descriptors.
	 * btab2[i*countofatoms+j]
	 */
	private void createBtab2() {
		// Each bonded pair stores the bond flags under the mask. A typeless bond with a query
		// string also gets bit 0x10, which appendBond writes as the string. The table is
		// symmetric; for example, atoms 2 and 5 of 8 share entries 21 and 42.
		MoleculeGraph mol = molecule;
		final int a = mol.getAtomCount();
		int[][] ctab = origCtab;
		int[][] btab = origBtab;
		int[] btab2 = origBtab2 = new int[a * a];
		int[] aEdit = new int[a];
		// Pairs without a bond keep -1.
		for(int i=0;i<a;i++) aEdit[i] = -1;
		for(int i=0;i<a;i++) {
			System.arraycopy(aEdit,0,btab2,i*a,a);
		}
		for(int i=0;i<a;i++){
			final MolAtom mai = mol.getAtom(i);
			int[] fct = ctab[i];
			for(int j=0;j<fct.length;j++) {
				int aAtom = fct[j];
				MolBond mb = mol.getBond(btab[i][aAtom]);
				int bElem = mb.getFlags() & 0xdcf;
				if ((bElem & TYPE_MASK) == 0) {
					if (mb.getQuerystr() != null) { // query bond
						bElem |= 0x10;
					}
				}
				btab2[aAtom*a+i]=bElem;
				btab2[i*a+aAtom]= bElem;
			}
		}
	}

	/**
	 * Reads the tetrahedral information from molecule and converts it to SMILES format.
	 * 
	 * @param atpos Number of current atom.
	 * @param ringAtoms the ring partners
	 * 
	 * @return Returns the SMILES information.
	 */
	private int tetrahedralMol2Smi(int atpos, int[][] ringAtoms) {
		// Only centres with three or four neighbours and parity 1 or 2 are converted. The result
		// is 0, or 1 or 2 with bit 4 kept from the stored parity.
		int i, l, n;
		MoleculeGraph amol = molecule;
		final int a = origCtab[atpos].length;
		if (a > 4 || a < 3) {
			return 0;
		}
		// au marks a position beyond every atom; au + 1 stands for the reference neighbour m in
		// the keys below.
		int au = origCtab.length + H_OFFSET;
		int nonhcnt = origCtab.length;

		// SMARTS uses the local parity; SMILES uses the stored parity.
		final int parity = querySmarts ? molecule.getLocalParity(atpos) : molecule.getParity(atpos);
		final boolean ordered = (parity & 4) == 4;
		int vlppos = parity & 3;

		if (vlppos != 1 && vlppos != 2) {
			vlppos = 0;
		} else {
			boolean[] flag = new boolean[2];
			int[] autom = orderMolType(atpos, flag, origCtab, amol);
			int rawatnigh0 = autom[0];
			int rawatnigh1 = autom[1];
			int rawatnigh2 = autom[2];
			int rawatnigh3 = autom[3];
			// Markers in both of the last two sorted slots, which come from an explicit hydrogen
			// on a three-neighbour centre or from two hydrogens, make the centre unconvertible.
			if (rawatnigh2 == rawatnigh3) {
				return 0;
			}
			
			boolean atmissing = flag[0];
			boolean imph = flag[1];
			int hSmi = imph ? ctab2smi[autom[4]] : -1;

			// This sign of the ligands in index order is compared at the end with the sign of
			// their keys in written order.
			final int paritySign = MolAtom.paritySign(rawatnigh0, rawatnigh1, rawatnigh2, rawatnigh3);
			int motap = ctab2smi[atpos];
			int m = -1;

			// m is the written position used as the reference ligand. It is the nearest earlier
			// neighbour; for the first atom with three neighbours it is the atom's own position;
			// otherwise it is the partner of the last filled ring slot or the nearest later
			// neighbour.
			if (motap > 0) { // the nearest preceding neighbour
				int[] auatind = new int[4];
				l = 0;
				for (i = 0; i < 5; i++) {
					if (autom[i] < nonhcnt && ctab2smi[autom[i]] < motap) {
						auatind[l++] = ctab2smi[autom[i]];
					}
				}
				for (i = 1; (motap - i) >= 0; i++) {
					for (n = 0; n < l; n++) {
						if ((motap - i) == auatind[n]) {
							m = motap - i;
							i = nonhcnt;
							break;
						}
					}
				}
			} else if (atmissing) {
				m = motap;
			} else {
				int c2 = -1;
				// check rings first
				int c = 0;
				l = ringNumbers[atpos].length;
				while (ringNumbers[atpos][c] >= 0 && c < l) {
					c2 = ctab2smi[ringAtoms[atpos][c++]];
				}
				if (c2 >= 0) {
					m = c2;
				} else {
					int[] auatind = new int[4];
					l = 0;
					for (i = 0; i < 5; i++) {
						if (autom[i] < nonhcnt) {
							auatind[l++] = ctab2smi[autom[i]];
						}
					}
					for (i = 1; (motap + i) < nonhcnt; i++) {
						for (n = 0; n < l; n++) {
							if ((motap + i) == auatind[n]) {
								m = motap + i;
								i = nonhcnt;
								break;
							}
						}
					}
				}
			}
			// c counts the ring closures on the atom. Their partners get keys right after the atom
			// (motap+1, motap+2 and so on), matching digits written right after the symbol, and
			// later chain neighbours shift up by c.
			int c = 0;
			for (i = 0; i < ringNumbers[atpos].length; i++) {
				if (ringNumbers[atpos][i] >= 0) {
					c++;
				}
			}
			int smi0 = ctab2smi[rawatnigh0];
			int smi1 = ctab2smi[rawatnigh1];
			int smi2 = ctab2smi[rawatnigh2];
			int smi3 = rawatnigh3 < nonhcnt ? ctab2smi[rawatnigh3] : rawatnigh3;

			int rawreg0 = smi0 == m ? au + 1 : smi0;
			int rawreg1 = smi1 == m ? au + 1 : smi1;
			int rawreg2 = smi2 == m ? au + 1 : smi2;
			int rawreg3 = smi3 == m ? au + 1 : smi3;
			int regH = hSmi == m ? rawreg3 : hSmi;
			int p0, p1, p2, p3;

			if (c == 0) {
				p0 = rawreg0;
				p1 = rawreg1;
				p2 = rawreg2;
				p3 = imph ? regH : rawreg3;
			} else if (c == 1) {
				int comindex = ctab2smi[ringAtoms[atpos][0]];
				p0 = rawreg0 == m ? rawreg0 : rawreg0 == comindex ? motap + 1 : rawreg0 < motap ? rawreg0 : rawreg0 + 1;
				p1 = rawreg1 == m ? rawreg1 : rawreg1 == comindex ? motap + 1 : rawreg1 < motap ? rawreg1 : rawreg1 + 1;
				p2 = rawreg2 == m ? rawreg2 : rawreg2 == comindex ? motap + 1 : rawreg2 < motap ? rawreg2 : rawreg2 + 1;
				p3 = imph ? (regH < motap ? regH : regH + 1)
						: rawreg3 == m ? rawreg3 : rawreg3 == comindex ? motap + 1 : rawreg3 < motap ? rawreg3 : rawreg3 + 1;
			} else if (c == 2) {
				int comindex = ctab2smi[ringAtoms[atpos][1]];
				int comindex2 = ctab2smi[ringAtoms[atpos][0]];
				p0 = rawreg0 == m ? rawreg0 : rawreg0 == comindex ? motap + 1 : rawreg0 == comindex2 ? motap + 2 : rawreg0 < motap ? rawreg0 : rawreg0 + 2;
				p1 = rawreg1 == m ? rawreg1 : rawreg1 == comindex ? motap + 1 : rawreg1 == comindex2 ? motap + 2 : rawreg1 < motap ? rawreg1 : rawreg1 + 2;
				p2 = rawreg2 == m ? rawreg2 : rawreg2 == comindex ? motap + 1 : rawreg2 == comindex2 ? motap + 2 : rawreg2 < motap ? rawreg2 : rawreg2 + 2;
				p3 = imph ? (regH < motap ? regH : regH + 2)
						: rawreg3 == m ? rawreg3 : rawreg3 == comindex ? motap + 1 : rawreg3 == comindex2 ? motap + 2 : rawreg3 < motap ? rawreg3 : rawreg3 + 2;
			} else { // 3 or more rings connected to the chiral atom
				int comindex3 = ctab2smi[ringAtoms[atpos][2]];
				int comindex2 = ctab2smi[ringAtoms[atpos][1]];
				int comindex1 = ctab2smi[ringAtoms[atpos][0]];
				p0 = rawreg0 == m ? rawreg0
						: rawreg0 == comindex3 ? motap + 1
						: rawreg0 == comindex2 ? motap + 2 : rawreg0 == comindex1 ? motap + 3 : rawreg0 < motap ? rawreg0 : rawreg0 + 3;
				p1 = rawreg1 == m ? rawreg1
						: rawreg1 == comindex3 ? motap + 1
						: rawreg1 == comindex2 ? motap + 2 : rawreg1 == comindex1 ? motap + 3 : rawreg1 < motap ? rawreg1 : rawreg1 + 3;
				p2 = rawreg2 == m ? rawreg2
						: rawreg2 == comindex3 ? motap + 1
						: rawreg2 == comindex2 ? motap + 2 : rawreg2 == comindex1 ? motap + 3 : rawreg2 < motap ? rawreg2 : rawreg2 + 3;
				p3 = imph ? (regH < motap ? regH : regH + 3)
						: rawreg3 == m ? rawreg3
						: rawreg3 == comindex3 ? motap + 1
						: rawreg3 == comindex2 ? motap + 2 : rawreg3 == comindex1 ? motap + 3 : rawreg3 < motap ? rawreg3 : rawreg3 + 3;
			}

			// Differing signs swap the parity between 1 and 2, since (~1)&3 is 2 and (~2)&3 is 1.
			if (paritySign != MolAtom.paritySign(p0, p1, p2, p3)) {
				vlppos = (~vlppos) & 3;
			}
			if (ordered) {
				vlppos |= 4;
			}
		}
		return vlppos;
	}

	/**
	 * It gets the neighbour atom indexes of the atom "ind" in ascending order.
	 * Implicit or explicit hydrogens are marked by a large index.
	 * flag[0] is true if only 3 neighbours were found.
	 * flag[1] is true if an explicit hydrogen was found among the neighbour atoms,
	 * its index is stored in list[4].
	 */
	private static final int[] orderMolType(int ind, boolean[] flag, int[][] ctab, MoleculeGraph molecule) {
		// Returns the neighbours in ascending index order, with a hydrogen (atomic number 1, no
		// mass number) replaced by mx. Entry 3 is mx for a three-neighbour atom, and entry 4 holds
		// the hydrogen's index, or mx+1 when there is none.
		final int mx = ctab.length + H_OFFSET;
		int i;
		int k = -1;
		int[] retarg = new int[5];
		retarg[4] = mx + 1;

		if (ctab[ind].length == 3) {
			retarg[3] = mx;
			flag[0] = true;
		}

		for (i = 0; i < ctab[ind].length; i++) {
			int r = ctab[ind][i];

			MolAtom a = molecule.getAtom(r);
			if (a.getAtno() == 1 && a.getMassno() == 0) {
				retarg[i] = mx;
				flag[1] = true;
				k = r;
			} else {
				retarg[i] = r;
			}
		}
		// A swap resets i to 1, so the first four entries end up in ascending order.
		i = 1; // straight insertion
		do {
			if (retarg[i - 1] > retarg[i]) {
				int temp = retarg[i - 1];
				retarg[i - 1] = retarg[i];
				retarg[i] = temp;
				i = 1;
			} else {
				i++;
			}
		} while (i < 4);

		if (flag[1]) {
			retarg[4] = k;
		}
		return retarg;
	}

	/**
	 * It calculates the branch depth of the atoms.
	 * 
	 * @param molm Input molecule.
	 */
	private void initStereo1(MoleculeGraph molm) {
		// The depth is stored before the position's own flags apply, so a branch opened at a
		// position counts from the next position onward.
		int depth = 0;
		final int a = origCtab.length;
		branchDepth = new int[a];

		for (int i = 0; i < a; i++) {
			branchDepth[i] = depth;
			long flags = atomFlags[i];
			if ((flags & F_BEGINBRANCH) != 0) {
				depth++;
			}
			if ((flags & F_ENDBRANCH) != 0) {
				depth--;
			}
		}
	}

	/**
	 * It calculates double bond stereo information.
	 * 
	 * @param btab This array contains the index of the bonds according the start and end atom.
	 */
	private void initStereo2(int[][] btab) throws MolExportException {
		final MoleculeGraph mol = molecule;
		int[][] ringNumbers = this.ringNumbers;
		final int b = mol.getBondCount();
		int dbsActiveBonds[][] = new int[b][9];
		this.dbsActiveBonds = dbsActiveBonds;
		boolean warningUnspec = false;

		for (int i = 0; i < b; i++) {
			MolBond m = mol.getBond(smiToOrigBondIdx[i]);
			int bt = m.getType();
			int flags = m.getFlags();

			// Single, aromatic, double and any-type bonds start active. A double bond with flag
			// bit 0x100 makes the unspecified-stereo passes below run.
			if (canBeCTBond(bt) || bt == 2 || bt == ANYBOND) {
				dbsActiveBonds[i][0] = FACTIVE;
			}

			if (bt == 2 && (flags & 0x100) == 256) {
				warningUnspec = true;
			}
		}
		final int a = origCtab.length;

		dbsActiveAtoms = new int[a];
		dbsActiveRingAtomFlags = new int[a][];

		for (int i = 0; i < a; i++) {
			dbsActiveRingAtomFlags[i] = new int[ringNumbers[smilesAtoms[i]].length];
		}
		// grabDBSActiveBonds fills the flags and atom columns and uses FFINAL as a processed mark,
		// so that mark is cleared before the conjugated groups are walked.
		grabDBSActiveBonds(btab);

		for (int i = 0; i < dbsActiveBonds.length; i++) { // clear all final flags
			dbsActiveBonds[i][0] &= ~FFINAL;
		}
		// walkIslands sets the slash directions. Afterwards, small-ring double bonds lose FACTIVE,
		// undefined CX pairs are cleaned, and active bonds with no active bond of the other kind
		// on a shared atom lose FACTIVE.
		walkIslands();

		removeActiveFlag(dbsActiveBonds, FDOUBLE | FSMARI);

		if (cx) {
			removeFCXCTFlag(dbsActiveBonds, mol, smiToOrigBondIdx);
		}
		
		removeActiveWithoutConn(dbsActiveBonds);

		// These passes copy FUNSPEC from unspecified double bonds to their stereo single bonds,
		// remove it around specified double bonds, and clear it from the side-1 bond where both
		// sides carry it.
		if (warningUnspec) {
			setupUnspecForSingleBonds();
			removeUnspecAroundDoubleBonds();
			removeUnnecessaryUnspec();
			if (!checkUnspecAtSingleBonds()) {
				System.err.println("Warning: \nThe molecule has double bond with unspec" + " flag which is supressed in the SMARTS string.");
			}
		}

		// A row whose two atom columns differ is marked final.
		for (int i = 0; i < dbsActiveBonds.length; i++) {
			if (dbsActiveBonds[i][1] != dbsActiveBonds[i][2]) {
				dbsActiveBonds[i][0] |= FFINAL;
			}
		}

		// writeRecipe turns the final flags into the per-position arrays that generateSmilesString
		// reads.
		writeRecipe();
	}

	/**
	 * Collects the double bond stereo information.
	 * 
	 * @param btab original bond table
	 */
	private void grabDBSActiveBonds(int[][] btab) throws MolExportException {
		int[][] dbsActiveBonds = this.dbsActiveBonds;
		MoleculeGraph mol = molecule;

		if (logger.isLoggable(FINE)) {
		}

		// First pass over the SSSR rings: every ring bond gets FRING and its ring count in column
		// 8, and a bond found in a second ring loses FDEFAULT.
		int[][] rings = mol.getSSSR();

		for (int i = 0; i < rings.length; i++) {
			int[] ring = rings[i];
			int cisCount = 0;
			int transCount = 0;
			int ring_len = ring.length;

			for (int j = 0; j < ring_len; j++) {
				final int x = ring[j];
				final int y = ring[(j + 1) % ring_len];
				final int bi = btab[x][y];
				final int si = smilesBondIdx[bi];
				MolBond m = mol.getBond(bi);
				int bt = m.getType();
				dbsActiveBonds[si][0] |= FRING;
				dbsActiveBonds[si][8]++;

				if (dbsActiveBonds[si][8] == 2) {
					dbsActiveBonds[si][0] &= ~FDEFAULT;
				}

				// A ring double bond stays active only when the ring bonds on both sides are
				// single or aromatic. Its stereo is read against the ring neighbours, and columns
				// 5 and 6 receive the ring single bonds beside atom 1 and atom 2.
				if (bt == 2 && (dbsActiveBonds[si][0] & FACTIVE) != 0) {
					mol.getAtom(x);
					mol.getAtom(y);
					// neighbour before x and neighbour after y in the ring
					final int leftNear = ring[(j + ring_len - 1) % ring_len];
					final int rightNear = ring[(j + 2) % ring_len];
					final int ab = btab[leftNear][x];
					final int bb = btab[y][rightNear];
					final int leftBackBond = smilesBondIdx[ab];
					final int rightBackBond = smilesBondIdx[bb];
					MolBond m1 = mol.getBond(ab);
					MolBond m2 = mol.getBond(bb);

					setDBSProps4Bond(bi);
					int bt1 = m1.getType(); // must be single or aromatic
					int bt2 = m2.getType(); // must be single or aromatic

					if ((bt1 != 1 && bt1 != AROMATICB) || (bt2 != 1 && bt2 != AROMATICB)) {
						dbsActiveBonds[si][0] &= ~FACTIVE;
					} else {
						MolAtom left_near_atom = mol.getAtom(leftNear);
						MolAtom right_near_atom = mol.getAtom(rightNear);

						if (dbsActiveBonds[si][1] == x) {
							dbsActiveBonds[si][5] = leftBackBond;
							dbsActiveBonds[si][6] = rightBackBond;
						} else {
							dbsActiveBonds[si][5] = rightBackBond;
							dbsActiveBonds[si][6] = leftBackBond;
						}

						int stereoconf2 = mol.getStereo2(m, left_near_atom, right_near_atom, gInvCheck);
						final int stereoconf3 = stereoconf2 & 0xc0;

						if (logger.isLoggable(FINEST)) {
						}

						// 128 sets FDEFAULT and counts in cisCount; 64 counts in transCount; 192
						// or 0 make the bond inactive and set FDBINACTIVE.
						if (stereoconf3 == 128) {
							dbsActiveBonds[si][0] |= FDEFAULT;
							cisCount++;
						} else if (stereoconf3 == 64) {
							transCount++;
						} else if (stereoconf3 == 192 || stereoconf3 == 0) {
							dbsActiveBonds[si][0] |= FDBINACTIVE;
							dbsActiveBonds[si][0] &= ~FACTIVE;
						}
						if ((stereoconf2 & 0x100) == 256) {
							dbsActiveBonds[si][0] |= FUNSPEC;
						}
					}
				}
				if (ring_len < SMALL_R_SIZE) {
					dbsActiveBonds[si][0] |= FSMARI;
				}
			}

			// Second pass: the stored configuration is converted to CX bits through transformCT,
			// then FNRPDB and the single-bond check are applied.
			for (int j = 0; j < ring_len; j++) {
				final int x = ring[j];
				final int y = ring[(j + 1) % ring_len];
				final int bi = btab[x][y];
				final int si = smilesBondIdx[bi];
				MolBond m = mol.getBond(bi);
				int bt = m.getType();
				int locatedDb = dbsActiveBonds[si][0];

				if (bt == 2 && (locatedDb & FACTIVE) != 0) {
					final int prev = ring[(j + ring_len - 1) % ring_len];
					final int next = ring[(j + 2) % ring_len];
					int newFlags;
					if (m.transformCT(mol.getAtom(prev), mol.getAtom(next), (locatedDb & FDEFAULT) != 0 ? 128 : 64)
							== 128) {
						newFlags = locatedDb | FCXCIS;
					} else {
						newFlags = locatedDb | FCXTRANS;
					}
					// The division is done in floating point, so odd ring sizes never match; a
					// seven-membered ring gives 3.5.
					if (cisCount + transCount == ring_len / 2.0F && cisCount % 2 == 1) {
						newFlags |= FNRPDB;
					}
					dbsActiveBonds[si][0] = newFlags;
				}
				forceDoubleBondStereoOptions(si, m);
			}
		}

		if (logger.isLoggable(FINE)) {
		}

		final int b = dbsActiveBonds.length;
		// double bonds outside of rings
		for (int i = 0; i < b; i++) {
			// For chain double bonds with substituents at both ends, an undefined result (192, 0
			// or 512) makes the bond inactive and sets both CX bits. Without substituents at both
			// ends, in CX mode, a bond that can be cis/trans gets FCXCIS or FCXTRANS.
			final int si = smilesBondIdx[i];
			final MolBond m = mol.getBond(i);
			if (m.getType() == 2 && (dbsActiveBonds[si][0] & FRING) == 0) {
				setDBSProps4Bond(i);
				int locatedBondFlag = dbsActiveBonds[si][0];

				if ((locatedBondFlag & FBETWEEN) != 0) {
					int stereoconf2 = mol.getStereo2(m, m.getCTAtom1(), m.getCTAtom4(), gInvCheck);
					final int stereoconf3 = stereoconf2 & 0xc0;

					if (logger.isLoggable(FINEST)) {
					}

					if (stereoconf3 == 192 || stereoconf3 == 0 || stereoconf3 == 512) {
						locatedBondFlag = locatedBondFlag & ~FACTIVE | (FCXCIS | FCXTRANS) | FDBINACTIVE;
					}
					if ((stereoconf2 & 0x100) == 256) {
						locatedBondFlag |= FUNSPEC;
					}
				} else if (cx && mol.canBeCT(mol.indexOf(m.getAtom1()), mol.indexOf(m.getAtom2()))) {
					final int ct = mol.getStereo2(m, m.getCTAtom1(), m.getCTAtom4(), gInvCheck) & 0xc0;

					if (ct == 128) {
						locatedBondFlag |= FCXCIS;
					} else if (ct == 64) {
						locatedBondFlag |= FCXTRANS;
					}
				}
				dbsActiveBonds[si][0] = locatedBondFlag;
				forceDoubleBondStereoOptions(si, m);
			}
		}

		// Non-double bonds get their properties only now, after every double bond is flagged,
		// because their counts read the FACTIVE bits of the double bonds. Double bonds are marked
		// FFINAL as processed.
		for (int i = 0; i < b; i++) {
			final int si = smilesBondIdx[i];
			final int locatedDb = dbsActiveBonds[si][0];

			if ((locatedDb & FDOUBLE) == 0) {
				setDBSProps4Bond(i);
				if ((locatedDb & (FACTIVE | FRING)) == (FACTIVE | FRING)) {
					setDBSASBARB(si);
				}
			} else {
				dbsActiveBonds[si][0] |= FFINAL;
			}
		}

		// An inactive ring double bond with FBETWEEN and FDEFAULT becomes active again when both
		// of its ends have a neighbouring atom that carries an active double bond.
		for (int i = 0; i < b; i++) {
			setDBSADBARB(i);
			if ((dbsActiveBonds[i][0] & (FACTIVE | FDOUBLE | FRING | FBETWEEN | FDEFAULT))
					== (FDOUBLE | FRING | FBETWEEN | FDEFAULT)) {
				final int atom1 = dbsActiveBonds[i][1];
				boolean found1 = false;
				for (int k = 0; k < origCtab[atom1].length; k++) {
					if (checkActiveDoubleBond(origCtab[atom1][k])) {
						found1 = true;
						break;
					}
				}
				if (found1) {
					final int atom2 = dbsActiveBonds[i][2];
					boolean found2 = false;
					for (int k = 0; k < origCtab[atom2].length; k++) {
						if (checkActiveDoubleBond(origCtab[atom2][k])) {
							found2 = true;
							break;
						}
					}
					if (!found2) {
						continue;
					}
					dbsActiveBonds[i][0] |= FACTIVE;
				}
			}
		}

		// A double bond flagged FBETWEEN stays active only when each of its ends has another
		// active bond.
		for (int i = 0; i < b; i++) {
			if ((dbsActiveBonds[i][0] & (FDOUBLE | FBETWEEN)) == (FDOUBLE | FBETWEEN)) {
				final int atom1 = dbsActiveBonds[i][1];
				boolean found1 = false;
				for (int k = 0; k < origCtab[atom1].length; k++) {
					final int nb = origCtab[atom1][k];
					final int nsi = smilesBondIdx[origBtab[nb][atom1]];
					if (nsi != i && (dbsActiveBonds[nsi][0] & FACTIVE) != 0) {
						found1 = true;
						break;
					}
				}
				if (!found1) {
					dbsActiveBonds[i][0] &= ~(FACTIVE | FBETWEEN);
				} else {
					final int atom2 = dbsActiveBonds[i][2];
					boolean found2 = false;
					for (int k = 0; k < origCtab[atom2].length; k++) {
						final int nb = origCtab[atom2][k];
						final int nsi = smilesBondIdx[origBtab[atom2][nb]];
						if (nsi != i && (dbsActiveBonds[nsi][0] & FACTIVE) != 0) {
							found2 = true;
							break;
						}
					}
					if (!found2) {
						dbsActiveBonds[i][0] &= ~(FACTIVE | FBETWEEN);
					}
				}
			}
		}

		// For final, active double bonds, uncrowd keeps a single stereo single bond at each end.
		for (int i = 0; i < dbsActiveBonds.length; i++) {
			if ((dbsActiveBonds[i][0] & (FFINAL | FACTIVE | FDOUBLE)) == (FFINAL | FACTIVE | FDOUBLE)) {
				uncrowd(i, 1);
				uncrowd(i, 2);
			}
		}

		if (logger.isLoggable(FINE)) {
		}

		// At DBSTEREOCHECK rigor, an inactive double bond whose two ends both touch an active,
		// final bond outside small rings aborts the export.
		if (SMILES_strictness >= DBSTEREOCHECK) {
			for (int i = 0; i < b; i++) {
				if ((dbsActiveBonds[i][0] & FDBINACTIVE) != 0) {
					boolean bothSides = true;
					for (int side = 1; side < 3 && bothSides; side++) {
						final int atom = dbsActiveBonds[i][side];
						final int[] nbrs = origCtab[atom];
						boolean found = false;
						for (int k = 0; k < nbrs.length && bothSides; k++) {
							final int nsi = smilesBondIdx[origBtab[atom][nbrs[k]]];
							final int nf = dbsActiveBonds[nsi][0];
							if (nsi != i && (nf & (FSMARI | FACTIVE | FFINAL)) == (FACTIVE | FFINAL)) {
								found = true;
								break;
							}
						}
						if (!found) {
							bothSides = false;
						}
					}
					if (bothSides) {
						throw new MolExportException("Nonstereo double bond between active CIS TRANS stereo bonds. Not possible to export it correctly to SMILES.");
					}
				}
			}
		}
	}

	static void removeActiveFlag(int[][] bsA, int rmFlag) {
		// Clears FACTIVE on every row that holds all bits of rmFlag.
		for (int j1 = 0; j1 < bsA.length; j1++) {
			final int locatedDb = bsA[j1][0];
			if ((locatedDb & rmFlag) == rmFlag) {
				bsA[j1][0] = locatedDb & (~FACTIVE);
			}
		}
	}

	static void removeFCXCTFlag(int[][] bsA, MoleculeGraph mol, int[] sbi) {
		final int cxFlagMask = FCXCIS | FCXTRANS;

		for (int j = 0; j < bsA.length; j++) {
			int locatedDb = bsA[j][0];

			if ((locatedDb & cxFlagMask) == cxFlagMask) {
				if ((locatedDb & FBETWEEN) == 0) {
					locatedDb &= ~cxFlagMask;
				} else {
					MolBond mb = mol.getBond(sbi[j]);
					MolAtom ultA1 = mb.getAtom1();
					MolAtom ultA2 = mb.getAtom2();
					if (CleanUtil.hasWiggly(ultA1) ||
						CleanUtil.hasWiggly(ultA2)
					) {
						locatedDb &= ~cxFlagMask;
					}
				}
				bsA[j][0] = locatedDb;
			}
		}
	}

	/**
	 * It removes the active flag from bonds which are not connected to
	 * another active bond of the other kind.
	 *
	 * @param bsA - dbsActiveBonds
	 */
	static void removeActiveWithoutConn(int[][] bsA) {
		final int len = bsA.length;

		for (int i = 0; i < len; i++) {
			int locatedDb = bsA[i][0];

			if ((locatedDb & FACTIVE) != 0 &&
				!checkActive(bsA[i][1], bsA[i][2], bsA, i, locatedDb)) {
				bsA[i][0] = locatedDb & (~FACTIVE);
			}
		}
	}

	static boolean checkActive(int atom1, int atom2, int[][] bsA, int bondInd, int flags) {
		// Linear scan over all rows: returns true when an active bond of the other kind (double
		// versus not double) shares an atom with atom1 or atom2.
		final int len  = bsA.length;
		final boolean stereoFlags = (flags & FDOUBLE) != 0;

		for (int i = 0; i < len; i++) {
			final int flags2 = bsA[i][0];

			if (i != bondInd &&
				(flags2 & FACTIVE) != 0 &&
				// only bonds of the other kind (double vs. single)
				((flags ^ flags2) & FDOUBLE) != 0
			) {
				int a1 = bsA[i][1];
				int a2 = bsA[i][2];

				if (a1 == atom1 || a1 == atom2 ||
					a2 == atom1 || a2 == atom2
				) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Checks whether all other bonds of the atoms of the given bond
	 * can hold cis/trans information.
	 */
	static boolean checkForSingleBonds(MolBond bond) {
		// Single, aromatic, single-or-aromatic, single-or-double and any bonds are accepted; any
		// other bond type at either end returns false.
		MolAtom a1 = bond.getAtom1();
		MolAtom a2 = bond.getAtom2();
		// first side of double bond
		int bx = a1.getBondCount();

		for (int i = 0; i < bx; i++) {
			MolBond midst = a1.getBond(i);
			int tC = midst.getType();

			if (midst == bond || canBeCTBond(tC) ||
				tC == SINGLE_OR_AROMATIC ||
				tC == SINGLE_OR_DOUBLE ||
				tC == ANYBOND
			) {
				continue;
			}

			return false;
		}

		// second side of double bond
		bx = a2.getBondCount();

		for (int i = 0; i < bx; i++) {
			MolBond midst = a2.getBond(i);
			int tC = midst.getType();

			if (midst == bond || 
				canBeCTBond(tC) ||
				tC == SINGLE_OR_AROMATIC ||
				tC == SINGLE_OR_DOUBLE ||
				tC == ANYBOND
			) {
				continue;
			}

			return false;
		}

		return true;
	}

	/**
	 * Sets the double bond stereo properties of a bond.
	 * 
	 * @param Bi Bond index
	 */
	private void setDBSProps4Bond(final int Bi) throws MolExportException {
		// Runs only on rows that are not yet final. It fills columns 1 to 4 and rebuilds the flags
		// from the bond's neighbourhood.
		final int si = smilesBondIdx[Bi];
		final MoleculeGraph mol = molecule;
		final int[][] ctab = origCtab;
		final int[][] btab = origBtab;
		final MolBond m = mol.getBond(Bi);
		final int bt = m.getType();
		final int[][] dbsActiveBonds = this.dbsActiveBonds;
		int locatedBondFlags = dbsActiveBonds[si][0];

		if ((locatedBondFlags & FFINAL) == 0) {
			MolAtom ma = m.getAtom1();
			MolAtom otherAtom = null;
			final int i31 = mol.indexOf(ma);

			if (i31 < 0) {
				throw new MolExportException("The molecule doesn't contain the" + " first atom of the bond");
			}

			dbsActiveBonds[si][1] = i31;
			final int[] nbrs1 = ctab[i31];
			final int len1 = nbrs1.length;
			// sum1 is the bond order sum at atom 1, including this bond, with aromatic counted as
			// 1. A C=C carbon with two single bonds gives 2+1+1 = 4; a third single bond makes 5
			// and sets FN1HV.
			int sum1 = bt == AROMATICB ? 1 : bt;
			final boolean chainDouble = bt == 2 && (locatedBondFlags & FRING) == 0;
			final boolean small1 = len1 < 4;

			if (len1 == 1) {
				locatedBondFlags |= FTERMINAL;
			}

			int active1 = 0;
			int double1 = 0;
			int active2 = 0;
			int double2 = 0;
			final int activeMask = FDOUBLE | FSMARI;

			for (int j = 0; j < len1; j++) {
				final int ji2 = btab[i31][nbrs1[j]];
				final int si2 = smilesBondIdx[ji2];
				MolBond mi = mol.getBond(ji2);
				if (!m.equals(mi)) {
					int bb2 = mi.getType();
					if (bb2 == 2) {
						double1++;
					}
					sum1 += bb2 == AROMATICB ? 1 : bb2;
					// For a non-double bond, column 3 counts the active double bonds at atom 1.
					// For a double bond it counts the neighbouring bonds that are neither double
					// nor triple, and another double or triple bond sets FALLEN.
					if (bt != 2) {
						final int f2 = dbsActiveBonds[si2][0];
						if (bb2 == 2 && (f2 & FACTIVE) != 0) {
							dbsActiveBonds[si][3]++;
						}
						if (bt == 1 && (f2 & activeMask) == activeMask) {
							active1++;
						}
					} else if (bb2 != 2 && bb2 != 3) {
						dbsActiveBonds[si][3]++;
						if (chainDouble && len1 == 2) {
							otherAtom = mi.getOtherAtom(ma);
						}
					} else {
						locatedBondFlags |= FALLEN;
					}
				}
			}

			if (sum1 > 4) {
				locatedBondFlags |= FN1HV;
			}

			// check second atom neighbourhood
			MolAtom ma2 = m.getAtom2();
			final int i32 = mol.indexOf(ma2);

			if (i32 < 0) {
				throw new MolExportException("The molecule doesn't contain the" +
					" second atom of the bond");
			}

			dbsActiveBonds[si][2] = i32;
			// Columns 1 and 2 are ordered so that column 1 holds the atom written first.
			if (ctab2smi[i31] > ctab2smi[i32]) {
				dbsActiveBonds[si][1] = i32;
				dbsActiveBonds[si][2] = i31;
			}
			final int[] nbrs2 = ctab[i32];
			final int len2 = nbrs2.length;
			int sum2 = bt == AROMATICB ? 1 : bt;
			final boolean bothSmall = small1 && len2 < 4;

			if (len2 == 1) {
				locatedBondFlags |= FTERMINAL;
			}

			for (int k = 0; k < len2; k++) {
				final int kii2 = btab[i32][nbrs2[k]];
				final int si3 = smilesBondIdx[kii2];
				MolBond mii = mol.getBond(kii2);
				if (!m.equals(mii)) {
					int bb = mii.getType();
					if (bb == 2) {
						double2++;
					}
					sum2 += bb == AROMATICB ? 1 : bb;
					if (bt != 2) {
						final int f3 = dbsActiveBonds[si3][0];
						if (bb == 2 && (f3 & FACTIVE) != 0) {
							dbsActiveBonds[si][4]++;
						}
						if (bt == 1 && (f3 & activeMask) == activeMask) {
							active2++;
						}
					} else if (bb != 2 && bb != 3) {
						dbsActiveBonds[si][4]++;
						if (chainDouble && len2 == 2 && otherAtom != null) {
							mii.getOtherAtom(ma2);
						}
					} else {
						locatedBondFlags |= FALLEN;
					}
				}
			}

			if (sum2 > 4) {
				locatedBondFlags |= FN2HV;
			}

			// FALLEN removes FACTIVE unless an end is over-valent, in which case FALLEN itself is
			// dropped.
			if ((locatedBondFlags & FALLEN) != 0) {
				if ((locatedBondFlags & (FN1HV | FN2HV)) != 0) {
					locatedBondFlags &= ~FALLEN;
				} else {
					locatedBondFlags &= ~FACTIVE;
				}
			}

			// A bond with no counted bond at either end loses FACTIVE; counts at both ends set
			// FBETWEEN.
			if (dbsActiveBonds[si][3] == 0 && dbsActiveBonds[si][4] == 0) {
				locatedBondFlags &= ~FACTIVE;
			} else if (dbsActiveBonds[si][3] > 0 && dbsActiveBonds[si][4] > 0) {
				locatedBondFlags |= FBETWEEN;
			}

			// A double bond stays active only when both ends have fewer than four neighbours and
			// neither end is terminal. FDOUBLE is set, and flag bit 0x200 gives FCARE.
			if (bt == 2) {
				if (!bothSmall) {
					locatedBondFlags &= ~FACTIVE;
				}
				if ((locatedBondFlags & FTERMINAL) != 0) {
					locatedBondFlags &= ~FACTIVE;
				}
				if ((m.getFlags() & 0x200) != 0) {
					locatedBondFlags |= FCARE;
				}
				locatedBondFlags |= FDOUBLE;
			}

			// A non-double bond with counted double bonds at both ends is finalized at once.
			if (bt != 2 && (locatedBondFlags & FBETWEEN) != 0) {
				locatedBondFlags |= FFINAL;
			}

			if ((dbsActiveBonds[si][0] & FACTIVE) == 0) {
				dbsActiveBonds[si][0] |= FFINAL;
			}

			// A single bond loses FACTIVE when, at each end, the double bonds all carry both
			// FDOUBLE and FSMARI; this includes ends with no double bond.
			if (bt == 1 && active1 == double1 && active2 == double2) {
				locatedBondFlags &= ~FACTIVE;
			}
		}
		dbsActiveBonds[si][0] = locatedBondFlags;
	}

	/**
	 * Marks the bond if it is written as a ring closure.
	 * @param si SMILES bond index
	 */
	private void setDBSASBARB(int si) {
		// Skips bonds whose atoms are adjacent in written order. Otherwise it looks for a ring
		// number shared by both atoms and records FWARIBO together with the matching slot of the
		// second atom.
		final int[][] dbsAB = this.dbsActiveBonds;
		final int el = dbsAB[si][1];
		final int or = dbsAB[si][2];
		final boolean skip = Math.abs((ctab2smi[el]) - (ctab2smi[or])) == 1;

		if (!skip) {
			for (int i = 0; i < ringNumbers[el].length; i++) {
				int ianum = ringNumbers[el][i];

				if (ianum != -1) {
					for (int j6 = ringNumbers[or].length - 1; j6 >= 0; j6--) {
						if (ianum == ringNumbers[or][j6]) {
							dbsAB[si][0] |= FWARIBO;
							// position of the ring closure
							dbsAB[si][7] = j6;
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Marks the active double bond if it is written as a ring closure.
	 * @param si SMILES bond index
	 */	
	private void setDBSADBARB(int si) {
		int[][] atoms = ringAtoms;
		final int[][] dbsAB = dbsActiveBonds;
		final int el = dbsAB[si][1];
		final int or = dbsAB[si][2];
		// For an active ring double bond, the bond is marked as written as a closure when atom 2
		// appears among atom 1's ring partners.
		if ((dbsAB[si][0] & (FACTIVE | FDOUBLE | FRING)) == (FACTIVE | FDOUBLE | FRING)) {
			for (int j6 = 0, j6len = atoms[el].length; j6 < j6len; j6++) {
				int ianum = atoms[el][j6];
				if (ianum > 0 && ianum == or) {
					dbsAB[si][0] |= FWARIBO;
					return;
				}
			}
		}
	}

	/**
	 * Check for an active double bond connected to atom.
	 * 
	 * @param atom atom index
	 * @return true if found
	 */
	private boolean checkActiveDoubleBond(int atom) {
		final int[][] dbsActiveBonds = this.dbsActiveBonds;
		final int[] args = origCtab[atom];
		final int i2len = args.length;

		for (int i2 = 0; i2 < i2len; i2++) {
			final int arg = args[i2];
			final int btaarg = origBtab[arg][atom];
			final int si = smilesBondIdx[btaarg];
			if ((dbsActiveBonds[si][0] & (FACTIVE | FDOUBLE)) == (FACTIVE | FDOUBLE)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Removes FACTIVE from FNRPDB bonds and from double bonds whose ends carry a bond that
	 * checkForSingleBonds rejects.
	 */
	private void forceDoubleBondStereoOptions(int si, MolBond m) {
		final int[] ai = dbsActiveBonds[si];
		int flg = ai[0];
		if ((flg & FACTIVE) != 0 && (flg & FNRPDB) != 0) {
			flg &= ~FACTIVE;
		}
		
		boolean cleanBool = ((flg & FDOUBLE) != 0) ? 
				checkForSingleBonds(m) : 
					true;
		if ((flg & FACTIVE) != 0 && !cleanBool) {
			flg &= ~FACTIVE;
		}
		ai[0] = flg;
	}

	/**
	 * Selects the single bond which holds the stereo information at one
	 * end of a double bond.
	 *
	 * @param si SMILES index of the double bond
	 * @param side 1 or 2, the end of the double bond
	 */
	private void uncrowd(final int si, final int side) {
		final int[][] btab = origBtab;
		final int[][] dbsActiveBonds = this.dbsActiveBonds;
		final int atom = dbsActiveBonds[si][side];
		final int[] chi0 = smiCtab[ctab2smi[atom]];
		final int len = chi0.length;

		if (logger.isLoggable(FINEST)) {
		}

		// With more than two neighbours, the candidate single bonds are reduced to one active
		// bond. An active ring bond not written as a closure wins; otherwise the active bond to
		// the atom written just before (end 1) or just after (end 2) wins. Any already final bond
		// leaves none of the others active, and with no preferred bond the first candidate stays.
		// All candidates end up final.
		if (len > 2) {
			int finalCount = 0;
			int candCount = 0;
			int[] cand = new int[len];
			int keep = -1;
			int ringKeep = -1;

			for (int j = 0; j < len; j++) {
				final int nb = smilesAtoms[chi0[j]];
				final int si2 = smilesBondIdx[btab[atom][nb]];
				if (si2 != si) {
					final int f2 = dbsActiveBonds[si2][0];
					if ((f2 & FDOUBLE) == 0) {
						if ((f2 & FFINAL) != 0) {
							finalCount++;
						} else {
							if ((f2 & (FWARIBO | FRING | FACTIVE)) == (FRING | FACTIVE)) {
								ringKeep = candCount;
							}
							if ((f2 & FACTIVE) != 0 && ringKeep == -1) {
								int other = dbsActiveBonds[si2][1];
								if (other == atom) {
									other = dbsActiveBonds[si2][2];
								}
								if (ctab2smi[atom] + (side << 1) - 3 == ctab2smi[other]) {
									keep = candCount;
								}
							}
						}
						cand[candCount++] = si2;
					}
				}
			}
			if (ringKeep != -1) {
				keep = ringKeep;
			}
			if (finalCount > 0) {
				keep = -1;
			}
			boolean first = true;
			for (int k = 0; k < candCount; k++) {
				final int si2 = cand[k];
				int f2 = dbsActiveBonds[si2][0];
				if ((f2 & FFINAL) == 0) {
					if (keep != -1) {
						if (keep != k) {
							f2 &= ~FACTIVE;
						}
					} else if (finalCount == 0) {
						if (first) {
							first = false;
						} else {
							f2 &= ~FACTIVE;
						}
					} else {
						f2 &= ~FACTIVE;
					}
					f2 |= FFINAL;
				}
				dbsActiveBonds[si2][0] = f2;
			}
		} else {
			// With one or two neighbours, the only other bond at this end is finalized. A terminal
			// end has no other bond, so nothing is changed.
			final int nb = smilesAtoms[chi0[0]];
			final int si2 = smilesBondIdx[btab[atom][nb]];
			if (si2 != si) {
				dbsActiveBonds[si2][0] |= FFINAL;
			} else if (len == 2) {
				final int nb2 = smilesAtoms[chi0[1]];
				dbsActiveBonds[smilesBondIdx[btab[atom][nb2]]][0] |= FFINAL;
			}
		}

		if (logger.isLoggable(FINEST)) {
		}
	}

	/**
	 * Walks through the groups of conjugated double bonds and sets their
	 * stereo information.
	 */
	private void walkIslands() {
		final boolean finalize = true;
		final int[][] ctab = origCtab;
		final int[][] btab = origBtab;
		final int[][] dbsActiveBonds = this.dbsActiveBonds;

		// Each round takes a double bond at the end of a conjugated group. If neither end has a
		// fixed single bond yet, the first active, non-final single bond at atom 1 is fixed as it
		// is. The directions then spread through setupDB until no double bond with a fixed end
		// remains.
		for (int auxIsland = findIslandEndDoubleBond(); auxIsland > -1; auxIsland = findIslandEndDoubleBond()) {
			if ((dbsActiveBonds[auxIsland][0] & (FFSBON1 | FFSBON2)) == 0) {
				final int att = dbsActiveBonds[auxIsland][1];
				final int[] args = ctab[att];
				for (int atts = 0; atts < args.length; atts++) {
					final int arg = smilesBondIdx[btab[att][args[atts]]];
					if ((dbsActiveBonds[arg][0] & (FFINAL | FACTIVE | FDOUBLE)) == FACTIVE) {
						finalizeSB(arg, finalize);
						break;
					}
				}
			}

			for (int aLoop = auxIsland; aLoop > -1; aLoop = findNextDoublebondWithFixedEnd()) {
				setupDB(aLoop, finalize);
			}
		}
	}

	/** Finds an active double bond at the end of a group of double bonds. */
	int findIslandEndDoubleBond() {
		final int[][] ctab = origCtab;
		final int[][] btab = origBtab;
		final int[][] dbsActiveBonds = this.dbsActiveBonds;
		final int b = dbsActiveBonds.length;
		// Prefers active, non-final double bonds that have an end with no other double or FBETWEEN
		// bond; the second loop relaxes the test to other double bonds only. Bonds flagged FALLEN,
		// FN1HV or FN2HV are never chosen.
		final int mask = FFINAL | FACTIVE | FDOUBLE | FALLEN | FN1HV | FN2HV;
		int j;
		for (j = 0; j < b; j++) {
			if ((dbsActiveBonds[j][0] & mask) != (FACTIVE | FDOUBLE)) {
				continue;
			}
			final int att = dbsActiveBonds[j][1];
			final int att2 = dbsActiveBonds[j][2];
			// check atom1
			boolean ll = true;
			for (int attat = 0; attat < ctab[att].length; attat++) {
				final int att3 = ctab[att][attat];
				final int tesi = dbsActiveBonds[smilesBondIdx[btab[att3][att]]][0];
				if (att3 != att2 && (tesi & (FDOUBLE | FBETWEEN)) != 0) {
					ll = false;
					break;
				}
			}
			if (ll) {
				return j;
			}

			// check atom2
			ll = true;
			for (int attat = 0; attat < ctab[att2].length; attat++) {
				final int att3 = ctab[att2][attat];
				final int tesi = dbsActiveBonds[smilesBondIdx[btab[att2][att3]]][0];
				if (att3 != att && (tesi & (FDOUBLE | FBETWEEN)) != 0) {
					ll = false;
					break;
				}
			}
			if (ll) {
				return j;
			}
		}
		for (j = 0; j < b; j++) {
			if ((dbsActiveBonds[j][0] & mask) != (FACTIVE | FDOUBLE)) {
				continue;
			}
			final int att = dbsActiveBonds[j][1];
			final int att2 = dbsActiveBonds[j][2];
			// check atom1
			boolean ll = true;
			for (int attat = 0; attat < ctab[att].length; attat++) {
				final int att3 = ctab[att][attat];
				final int tesi = dbsActiveBonds[smilesBondIdx[btab[att3][att]]][0];
				if (att3 != att2 && (tesi & FDOUBLE) != 0) {
					ll = false;
				}
			}
			if (ll) {
				return j;
			}
			// check atom2
			ll = true;
			for (int attat = 0; attat < ctab[att2].length; attat++) {
				final int att3 = ctab[att2][attat];
				final int tesi = dbsActiveBonds[smilesBondIdx[btab[att2][att3]]][0];
				if (att3 != att && (tesi & FDOUBLE) != 0) {
					ll = false;
				}
			}
			if (ll) {
				return j;
			}
		}
		return -1;
	}

	/** Finds a double bond with a finalized neighbour bond. */
	int findNextDoublebondWithFixedEnd() {
		final int[][] ctab = origCtab;
		final int[][] btab = origBtab;
		final int[][] dbsActiveBonds = this.dbsActiveBonds;
		final int b = dbsActiveBonds.length;
		// Returns the first non-final double bond without FALLEN, FN1HV or FN2HV that has a final
		// bond at either end, or -1.
		for (int j = 0; j < b; j++) {
			if ((dbsActiveBonds[j][0] & (FFINAL | FDOUBLE | FALLEN | FN1HV | FN2HV)) != FDOUBLE) {
				continue;
			}
			final int att = dbsActiveBonds[j][1];
			final int att2 = dbsActiveBonds[j][2];
			// check atom1
			boolean ll = false;
			for (int attat = 0; attat < ctab[att].length; attat++) {
				final int att3 = ctab[att][attat];
				final int tesi = dbsActiveBonds[smilesBondIdx[btab[att3][att]]][0];
				if (att3 != att2 && (tesi & FFINAL) != 0) {
					ll = true;
					break;
				}
			}
			if (ll) {
				return j;
			}
			// check atom2
			ll = false;
			for (int attat = 0; attat < ctab[att2].length; attat++) {
				final int att3 = ctab[att2][attat];
				final int tesi = dbsActiveBonds[smilesBondIdx[btab[att2][att3]]][0];
				if (att3 != att && (tesi & FFINAL) != 0) {
					ll = true;
					break;
				}
			}
			if (ll) {
				return j;
			}
		}
		return -1;
	}

	/**
	 * Sets the slash directions of the single bonds around a double bond,
	 * starting from the already fixed end.
	 *
	 * @param aLoop SMILES index of the double bond
	 * @param finalize if true the single bonds are finalized
	 */
	private void setupDB(final int aLoop, boolean finalize) {
		final MoleculeGraph mol = molecule;
		final int[][] ctab = origCtab;
		final int[][] btab = origBtab;
		final int[][] dbsActiveBonds = this.dbsActiveBonds;
		final int dbFlags = dbsActiveBonds[aLoop][0];
		// side is 0 when end 1 holds the fixed bond. The double bond is finalized first, so the
		// recursion through conjugated neighbours cannot enter it again.
		final int side = (dbFlags & FFSBON1) != 0 ? 0 : 1;
		dbsActiveBonds[aLoop][0] |= FFSBON1 | FFSBON2 | FFINAL;
		int fixedAtom = -1;
		MolAtom fixedAtomObj = null;
		final int atom1 = dbsActiveBonds[aLoop][1 + side];
		final int atom2 = dbsActiveBonds[aLoop][2 - side];
		final int[] args = ctab[atom1];
		final int fixedBond = dbsActiveBonds[aLoop][5 + side];
		final int fixedFlags = dbsActiveBonds[fixedBond][0];
		final boolean fixedRing = (fixedFlags & FWARIBO) != 0;
		final boolean fixedSlash = (fixedFlags & FSLASH) != 0;

		for (int k = 0; k < args.length; k++) {
			final int nsi = smilesBondIdx[btab[atom1][args[k]]];
			if (nsi != fixedBond) {
				continue;
			}
			fixedAtom = dbsActiveBonds[nsi][1];
			if (fixedAtom == atom1) {
				fixedAtom = dbsActiveBonds[nsi][2];
			}
			fixedAtomObj = mol.getAtom(fixedAtom);
			break;
		}
		final int smiFixed = ctab2smi[fixedAtom];
		final int smi1 = ctab2smi[atom1];
		final int smi2 = ctab2smi[atom2];

		if (logger.isLoggable(FINE)) {
		}

		// other bonds at the fixed end
		for (int k = 0; k < args.length; k++) {
			// Other single bonds at the fixed end are set relative to the fixed bond. "same"
			// starts true and toggles once for each case: atom 1 written before atom 2 with the
			// fixed or the other neighbour written before atom 1 in the chain; the fixed bond a
			// closure to a later atom; the other bond a closure to a later atom. True gives the
			// opposite FSLASH bit to the fixed bond's. A double bond found here is marked fixed on
			// that side and entered recursively.
			final int nsi = smilesBondIdx[btab[atom1][args[k]]];
			int nf = dbsActiveBonds[nsi][0];
			final int smiNb = ctab2smi[args[k]];
			final boolean nbRing = (nf & FWARIBO) != 0;
			if (nsi != fixedBond && (nf & (FFINAL | FACTIVE)) == FACTIVE) {
				if ((nf & FDOUBLE) == 0) {
					boolean same = true;
					if (smi1 < smi2 && ((!fixedRing && smiFixed < smi1) || (!nbRing && smiNb < smi1))) {
						same = !same;
					}
					if (fixedRing && smiFixed > smi1) {
						same = !same;
					}
					if (nbRing && smiNb > smi1) {
						same = !same;
					}
					if (same) {
						nf |= fixedSlash ? 0 : FSLASH;
					} else {
						nf |= fixedSlash ? FSLASH : 0;
					}
					if (logger.isLoggable(FINE)) {
					}
					dbsActiveBonds[nsi][0] = nf;
					finalizeSB(nsi, finalize);
				} else if ((dbsActiveBonds[nsi][0] & (FN1HV | FN2HV)) == 0) {
					final boolean isFirst = dbsActiveBonds[nsi][1] == atom1;
					dbsActiveBonds[nsi][0] |= isFirst ? FFSBON1 : FFSBON2;
					dbsActiveBonds[nsi][5 + (isFirst ? 0 : 1)] = fixedBond;
					setupDB(nsi, finalize);
				}
			}
		}

		// bonds at the other end
		final int[] args2 = ctab[atom2];
		// Bonds at the far end start from cis, read against the fixed atom and this neighbour. The
		// value is inverted for a double bond written as a closure and for each written-order case
		// below. True gives the opposite FSLASH bit to the fixed bond's and false the same bit, so
		// in plain order a trans pair shares the mark, as in F/C=C/F.
		for (int k = 0; k < args2.length; k++) {
			final int nsi = smilesBondIdx[btab[atom2][args2[k]]];
			int nf = dbsActiveBonds[nsi][0];
			final boolean nbRing = (nf & FWARIBO) != 0;
			if (nsi != aLoop && (nf & (FFINAL | FACTIVE)) == FACTIVE) {
				if ((nf & FDOUBLE) == 0) {
					int other = dbsActiveBonds[nsi][1];
					if (other == atom2) {
						other = dbsActiveBonds[nsi][2];
					}
					final MolAtom otherAtom = mol.getAtom(other);
					if (fixedAtomObj != null) {
						final int ct = mol.getStereo2(mol.getBond(smiToOrigBondIdx[aLoop]), fixedAtomObj, otherAtom, gInvCheck)
								& 0xc0;
						final int smiOther = ctab2smi[other];
						final boolean cis = ct == 128;
						if (logger.isLoggable(FINE)) {
						}
						final boolean v1 = (dbFlags & FWARIBO) != 0 ? !cis : cis;
						if (logger.isLoggable(FINEST)) {
						}
						final boolean v2 = (!fixedRing && smi1 < smi2 && smiFixed > smi1)
								|| (!nbRing && smi2 < smi1 && smiOther > smi2) ? !v1 : v1;
						if (logger.isLoggable(FINEST)) {
						}
						final boolean v3 = fixedRing && ((smi1 < smi2 && smiFixed < smi1) || (smi1 > smi2 && smiFixed > smi1))
								? !v2 : v2;
						if (logger.isLoggable(FINEST)) {
						}
						final boolean v4 = nbRing && ((smi1 < smi2 && smiOther > smi2) || (smi1 > smi2 && smiOther < smi2))
								? !v3 : v3;
						if (logger.isLoggable(FINEST)) {
						}
						if (v4) {
							nf |= fixedSlash ? 0 : FSLASH;
						} else {
							nf |= fixedSlash ? FSLASH : 0;
						}
						if (logger.isLoggable(FINE)) {
						}
					}
					dbsActiveBonds[nsi][0] = nf;
					if (logger.isLoggable(FINE)) {
					}
					finalizeSB(nsi, finalize);
				} else if ((dbsActiveBonds[nsi][0] & (FN1HV | FN2HV)) == 0) {
					final boolean isFirst = dbsActiveBonds[nsi][1] == atom2;
					dbsActiveBonds[nsi][0] |= isFirst ? FFSBON1 : FFSBON2;
					dbsActiveBonds[nsi][5 + (isFirst ? 0 : 1)] = fixedBond;
					setupDB(nsi, finalize);
				}
			}
		}
	}

	/**
	 * Registers the single bond at the double bonds connected to it.
	 */
	private void finalizeSB(int si, boolean finalize) {
		// Registers single bond si at every double bond that shares an atom with it: in column 5
		// with FFSBON1 when the shared atom is atom 1, otherwise in column 6 with FFSBON2.
		final int[][] dbsActiveBonds = this.dbsActiveBonds;
		final int a1 = dbsActiveBonds[si][1];
		final int a2 = dbsActiveBonds[si][2];
		for (int j = 0; j < dbsActiveBonds.length; j++) {
			if ((dbsActiveBonds[j][0] & FDOUBLE) == FDOUBLE) {
				if (dbsActiveBonds[j][1] != a1 && dbsActiveBonds[j][1] != a2) {
					if (dbsActiveBonds[j][2] == a1 || dbsActiveBonds[j][2] == a2) {
						dbsActiveBonds[j][0] |= FFSBON2;
						dbsActiveBonds[j][6] = si;
					}
				} else {
					dbsActiveBonds[j][0] |= FFSBON1;
					dbsActiveBonds[j][5] = si;
				}
			}
		}
		if (finalize) {
			dbsActiveBonds[si][0] |= FFINAL;
		}
	}

	private void setupUnspecForSingleBonds() {
		final int[][] dbsActiveBonds = this.dbsActiveBonds;
		// Every final, active double bond with FUNSPEC passes FUNSPEC to both of its stereo single
		// bonds.
		final int filtercomp = FUNSPEC | FDOUBLE | FACTIVE | FFINAL;

		for(int j=0;j<dbsActiveBonds.length;j++) {
			final int flags = dbsActiveBonds[j][0];

			if ((flags&filtercomp)==filtercomp) {
				dbsActiveBonds[dbsActiveBonds[j][5]][0] |= FUNSPEC;
				dbsActiveBonds[dbsActiveBonds[j][6]][0] |= FUNSPEC;
			}
		}
	}

	private void removeUnspecAroundDoubleBonds() {
		final int[][] dbsActiveBonds = this.dbsActiveBonds;
		// Every final, active double bond without FUNSPEC removes it from both of its stereo
		// single bonds, so a single bond shared with a specified double bond carries no '?'.
		final int filtercomp = FUNSPEC | FDOUBLE | FACTIVE | FFINAL;

		for(int j=0;j<dbsActiveBonds.length;j++) {
			final int flags = dbsActiveBonds[j][0];

			if ((flags&filtercomp)==(FDOUBLE | FACTIVE | FFINAL)) {
				dbsActiveBonds[dbsActiveBonds[j][5]][0] &= ~FUNSPEC;
				dbsActiveBonds[dbsActiveBonds[j][6]][0] &= ~FUNSPEC;
			}
		}
	}

	private void removeUnnecessaryUnspec() throws MolExportException {
		final int[][] dbsActiveBonds  = this.dbsActiveBonds;
		// Clears the fixed and final marks on all rows and walks the groups again with
		// removeExtraUnspec.
		final int andcomp = ~(FFSBON1 | FFSBON2 | FFINAL);

		for(int j=0;j<dbsActiveBonds.length;j++) {
			dbsActiveBonds[j][0] &= andcomp;
		}

		for (int auxIsland = findIslandEndDoubleBond(); auxIsland > -1; auxIsland = findIslandEndDoubleBond()) {
			removeExtraUnspec(auxIsland);
		}
	}

	private void removeExtraUnspec(final int j) throws MolExportException {
		final int[][] dbsActiveBonds = this.dbsActiveBonds;
		// On a double bond with no fixed side, FUNSPEC is removed from the side-1 bond when both
		// sides carry it. Then, for each FBETWEEN side not yet fixed, the walk continues to the
		// bonds at the far atom of that single bond. The test (flags | 4) == 4 passes only for
		// rows whose flags are 0 or 4.
		final int flags = dbsActiveBonds[j][0];
		final int db_1_si = dbsActiveBonds[j][5];
		final int db_1_org_bo = smiToOrigBondIdx[db_1_si];
		final int cAtom = dbsActiveBonds[j][1];
		final int db_2_cAtom = dbsActiveBonds[j][2];
		final int db_2_si = dbsActiveBonds[j][6];
		final int db_2_org_bo = smiToOrigBondIdx[db_2_si];
		final MoleculeGraph mol = molecule;
		final int[][] ctab = origCtab;
		final int[][] btab = origBtab;

		if ((flags & (FFSBON1 | FFSBON2)) == 0) {
			final boolean wiggly_1 = (dbsActiveBonds[db_1_si][0]&FUNSPEC)!=0;
			final boolean wiggly_2 = (dbsActiveBonds[db_2_si][0]&FUNSPEC)!=0;
			final boolean between_1 = (dbsActiveBonds[db_1_si][0]&FBETWEEN)!=0;
			final boolean between_2 = (dbsActiveBonds[db_2_si][0]&FBETWEEN)!=0;

			if (wiggly_1 && wiggly_2) {
				dbsActiveBonds[db_1_si][0]&=~FUNSPEC;
			}
			dbsActiveBonds[j][0] |= FFSBON1 | FFSBON2 | FFINAL;

			if (between_1) {
				final MolBond b = mol.getBond(db_1_org_bo);
				dbsActiveBonds[db_1_si][0] |= FFINAL;
				final int uLI = mol.indexOf(b.getOtherAtom(mol.getAtom(cAtom)));

				if (uLI<0) throw new MolExportException("The molecule " +
					"doesn't contain the atom of the bond");

				final int[] args = ctab[uLI];
				for(int k=0;k<args.length;k++) {
					final int bref = args[k];
					final int bS = smilesBondIdx[btab[uLI][bref]];
					if (bref != cAtom && (dbsActiveBonds[bS][0]|4)==4) {
						removeExtraUnspec(bS);
					}
				}
			}

			if (between_2) {
				final MolBond b = mol.getBond(db_2_org_bo);
				dbsActiveBonds[db_2_si][0] |= FFINAL;
				final int uLI = mol.indexOf(b.getOtherAtom(mol.getAtom(db_2_cAtom)));

				if (uLI<0) throw new MolExportException("The molecule " +
					"doesn't contain the atom of the bond");

				final int[] args = ctab[uLI];
				for(int k=0;k<args.length;k++) {
					final int bref = args[k];
					final int bS = smilesBondIdx[btab[uLI][bref]];
					if (bref != db_2_cAtom && (dbsActiveBonds[bS][0]|4)==4) {
						removeExtraUnspec(bS);
					}
				}
			}
		} else if ((flags & FFSBON1) == 0) {
			if ((dbsActiveBonds[db_1_si][0]&FBETWEEN)!=0) {
				final MolBond b = mol.getBond(db_1_org_bo);
				dbsActiveBonds[db_1_si][0] |= FFINAL;
				final int uLI = mol.indexOf(b.getOtherAtom(mol.getAtom(cAtom)));

				if (uLI<0) throw new MolExportException("The molecule " +
					"doesn't contain the atom of the bond");

				final int[] args = ctab[uLI];
				for(int k=0;k<args.length;k++) {
					final int bref = args[k];
					final int bS = smilesBondIdx[btab[uLI][bref]];
					if (bref != cAtom && (dbsActiveBonds[bS][0]|4)==4) {
						removeExtraUnspec(bS);
					}
				}
			}
		} else if ((flags & FFSBON2) == 0 && (dbsActiveBonds[db_2_si][0]&FBETWEEN)!=0) {
			final MolBond b = mol.getBond(db_2_org_bo);
			dbsActiveBonds[db_2_si][0] |= FFINAL;
			final int uLI = mol.indexOf(b.getOtherAtom(mol.getAtom(db_2_cAtom)));

			if (uLI<0) throw new MolExportException("The molecule " +
				"doesn't contain the atom of the bond");

			final int[] args = ctab[uLI];
			for(int k=0;k<args.length;k++) {
				final int bref = args[k];
				final int bS = smilesBondIdx[btab[uLI][bref]];
				if (bref != db_2_cAtom && (dbsActiveBonds[bS][0]|4)==4) {
					removeExtraUnspec(bS);
				}
			}
		}
	}

	/**
	 * It checks that the unspecified double bonds keep their unspec flag
	 * on at least one of the neighbouring single bonds.
	 *
	 * @return boolean
	 */
	private boolean checkUnspecAtSingleBonds() {
		// Returns false when a final, active, unspecified double bond has FUNSPEC on neither of
		// its stereo single bonds.
		final int filtercomp = FUNSPEC | FDOUBLE | FACTIVE | FFINAL;
		final int[][] dbsActiveBonds = this.dbsActiveBonds;

		for(int j = 0; j < dbsActiveBonds.length; j++) {
			final int flags = dbsActiveBonds[j][0];
			if ((flags&filtercomp)==filtercomp) {
				boolean v0 = (dbsActiveBonds[dbsActiveBonds[j][5]][0]&FUNSPEC)==FUNSPEC;
				boolean v1 = (dbsActiveBonds[dbsActiveBonds[j][6]][0]&FUNSPEC)==FUNSPEC;
				if (!v0 && !v1) {return false;}
			}
		}
		return true;
	}

	/**
	 * Stores the slash information of the final active single bonds
	 * at the SMILES positions of their second atoms.
	 */
	private void writeRecipe() {
		// A final, active non-double bond becomes a recipe code of 1, plus 2 for FSLASH and 4 for
		// FUNSPEC; a slashed, unspecified bond gives 7. The code is stored at the position of the
		// atom written later, or in the ring slot from column 7 for closure bonds.
		final int[][] dbsActiveBonds = this.dbsActiveBonds;
		for(int j=0;j<dbsActiveBonds.length;j++) {
			final int flags = dbsActiveBonds[j][0];
			int sr=0;

			if ((flags&(FFINAL | FACTIVE | FDOUBLE))==(FFINAL | FACTIVE)) {
				sr = 1;
				if ((flags&FSLASH)!=0) sr |= 2;
				if ((flags&FUNSPEC)!=0) sr |= 4;
			}

			if (sr != 0) {
				final int b1 = ctab2smi[dbsActiveBonds[j][2]];

				if ((flags&FWARIBO)==0) {
					dbsActiveAtoms[b1]=sr;
				} else {
					dbsActiveRingAtomFlags[b1][dbsActiveBonds[j][7]]=sr;
				}
			}
		}
	}

	/**
	 * Exports a reaction. This is done by generating a SMILES string for each
	 * component separately and concatenating them with a "." character in
	 * between.
	 * @param rxn RxnMolecule object.
	 * @return the SMILES string or null
	 */
	private String exportReaction(RxnMolecule rxn) throws MolExportException {
		// Components are exported by one fresh exporter carrying the same options. Roles are
		// separated by '>' and components within a role by '.': two reactants, an agent and a
		// product give "R1.R2>A>P", and a reaction without agents gives "R1>>P".
		int a0 = rxn.getAtomCount();
		final int b0 = rxn.getBondCount();

		smilesAtoms = new int[a0]; // indexes of the composite reaction atom list with SMILES ordering
		ctab2smi = new int[a0];
		dbsActiveBonds = new int[b0][8]; // indexes of the composite reaction bond list

		int reactantNum = rxn.getReactantCount();
		int productNum = rxn.getProductCount();
		int agentNum = rxn.getAgentCount();
		int componentNum = reactantNum + agentNum + productNum;
		int smiAtomIndex = 0;
		int smiAtomCount = 0;
		int smiDBCount = 0;
		MoleculeGraph mc = null;
		smilesBondIdx = new int[rxn.getBondCount()];
		int smiBondIndex = 0;
		SmilesExport smiEx = new SmilesExport();
		migrateOptions(this, smiEx);
		for (int component = 0; component < componentNum; component++) {

			if (component == reactantNum) {
				stringBuffer.append(">");
			}
			if (component == reactantNum+agentNum) {
				stringBuffer.append(">");
			}
			if (component > 0 && component != reactantNum) {
				if(component != reactantNum+agentNum)
					stringBuffer.append('.');
			}
			if (component < reactantNum) {
				mc = rxn.getReactant(component);
			} else {
				if (component < agentNum + reactantNum) {
					mc = rxn.getAgent(component - reactantNum);
				} else {
					mc = rxn.getProduct(component - (agentNum + reactantNum));
				}
			}
			// A null result for any component ends the export with null.
			final String componentSmiles = smiEx.singleMolToSMILES(mc);

			if (componentSmiles == null) {
				return null;
			}

			stringBuffer.append(componentSmiles.trim());
			// For CXSMILES, component atom and bond indexes are shifted by the counts of the
			// earlier components, so they refer to the whole reaction.
			if(this instanceof CxsmilesExport){
				final int[] singleMolSmilesAtoms = smiEx.getOriginalAtomIndexes();
				if(smilesBondIdx != null){
					final int[] singleMolSmilesBondIdx = generateSmilesBonds(mc, smiEx.smilesAtoms, smiEx.ringAtoms, smiEx.ringNumbers, smiEx.atomFlags);
					for(int i = 0; i < singleMolSmilesBondIdx.length; i++){
						singleMolSmilesBondIdx[i] += smiBondIndex;
					}
					System.arraycopy(singleMolSmilesBondIdx,0,smilesBondIdx,smiBondIndex,singleMolSmilesBondIdx.length);						
					smiBondIndex += singleMolSmilesBondIdx.length;
				}
				if(smiAtomIndex > 0){
					for(int x = 0; x < singleMolSmilesAtoms.length; x++){
						singleMolSmilesAtoms[x] += smiAtomIndex;
					}
				}
				System.arraycopy(singleMolSmilesAtoms,0,smilesAtoms, smiAtomIndex, singleMolSmilesAtoms.length);
				smiAtomIndex += singleMolSmilesAtoms.length;
				int[][] componentDbs = smiEx.dbsActiveBonds;
				if(componentDbs != null){
					for(int y = 0; y < componentDbs.length; y++){
						componentDbs[y][1] += smiAtomCount;
						componentDbs[y][2] += smiAtomCount;
						componentDbs[y][5] += smiDBCount;
						componentDbs[y][6] += smiDBCount;
					}
					System.arraycopy(componentDbs, 0,dbsActiveBonds, smiDBCount, componentDbs.length);
					smiAtomCount += mc.getAtomCount();
					smiDBCount += mc.getBondCount();
				}
			}
		}
		
		// With hydrogen conversion, the atom list is cut to the atoms actually written.
		if(convExpToHCount){
			int[] auxSmilesAtoms = new int[smiAtomIndex];
			System.arraycopy(this.smilesAtoms,0,auxSmilesAtoms,0,auxSmilesAtoms.length);
			this.smilesAtoms = auxSmilesAtoms;
			a0 = smiAtomIndex;
		}
		// A reaction with reactants only ends with ">>", and one with agents but no products ends
		// with a second ">".
		if (componentNum == reactantNum) {
			stringBuffer.append(">>");
		}else if (componentNum == reactantNum + agentNum) {
			stringBuffer.append(">");
		}
		if(this instanceof CxsmilesExport){
			// After the indexes are corrected, ctab2smi is rebuilt as the inverse of smilesAtoms.
			CxsmilesExport.correctSmiAtomIdx(smilesAtoms, rxn);
			for(int i = 0; i < a0; i++) ctab2smi[smilesAtoms[i]] = i;			
		}
		return stringBuffer.toString();
	}

	/**
	 * Converts the explicit hydrogen atoms to hydrogen count
	 */
	static void convertExplicitHToHCount(MoleculeGraph mol) {
		// save the explicit hydrogen counts of the atoms which remain
		final int[] explicitHCount = new int[mol.getAtomCount()];
		// Counts are recorded for the atoms that survive implicitizeHydrogens(33), in index order,
		// and are later read by position against the remaining atoms. A difference in the number
		// of atoms is only reported.
		int index = 0;
		for (int i = 0; i < mol.getAtomCount(); i++) {
			final MolAtom matom = mol.getAtom(i);
			if(!matom.isImplicitizableH(33)){
				final int hQueryCount = matom.getQPropAsInt("H");
				final int hydrogenCount = matom.getExplicitHcount();
				explicitHCount[index++] = hQueryCount == -1 ? hydrogenCount : 0;
			}
		}
		mol.implicitizeHydrogens(33);
		if(mol.getAtomCount() != index){
			System.err.println("Error converting Explicit H to H count");
		}
		for (int i = 0; i < mol.getAtomCount(); i++) {
			final MolAtom matom = mol.getAtom(i);
			final int explHCount = explicitHCount[i];
			// A count n becomes the SMARTS "at least n hydrogens"; for example, 3 gives
			// "[!H0&!H1&!H2]". Counts above 5 stay at the form for 5. The count is kept only for
			// atoms without an "H" query property.
			if(explHCount > 0){
				// the hydrogen count is written as a SMARTS query
				final StringBuffer buff = new StringBuffer("[");
				buff.append("!H0");
				if(explHCount > 1)  buff.append("&!H1");
				if(explHCount > 2)  buff.append("&!H2");
				if(explHCount > 3)  buff.append("&!H3");
				if(explHCount > 4)  buff.append("&!H4");
				buff.append("]");	
				matom.setQuerystr(buff.toString());
			}
		}
	}

	/**
	 * If the string contains a space or tab character then it is
	 * put between quotation marks.
	 * @param s the string
	 */
	private static String quoteIfNeeded(String s) {
		// Wraps a value that contains a space or tab in double quotes and escapes backslashes and
		// quotes; for example, a b"c becomes "a b\"c".
		int space = s.indexOf(' ');
		int tab = s.indexOf('\t');

		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
			case ' ':
			case '\t':
				StringBuffer sb = new StringBuffer("\"");
				for (int j = 0; j < s.length(); j++) {
					char ch1 = s.charAt(j);
					if (ch1 == '\\' || ch1 == '"') {
						sb.append('\\');
					}
					sb.append(ch1);
				}				
				sb.append("\"");
				return sb.toString();
			}
		}

		return s;
	}

	/**
	 * Checks whether a query bond contains an up or down bond.
	 */
	static boolean checkQueryBond(MoleculeGraph mol) {
		// Returns true at the first bond query string that contains '/' or '\\'.
		for (int i = 0; i < mol.getBondCount(); i++) {
			MolBond bond = mol.getBond(i);
			String querystr = bond.getQuerystr();
			if (querystr != null) {
				for (int j = 0; j < querystr.length(); j++) {
					char ch = querystr.charAt(j);
					if (ch == '/' || ch == '\\') {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * @return 1 if the first slash is '/', 2 if it is '\', 0 if there is none
	 */
	static int checkFirstSlash(String s) {
		// For example, "-,/" gives 1.
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch == '/') {
				return 1;
			}
			if (ch == '\\') {
				return 2;
			}
		}
		return 0;
	}

	/**
	 * Flips the up and down bonds of the query strings which do not agree
	 * with the calculated double bond stereo.
	 */
	public void rearrangeQueryBondString(int[] bstack, int[][] btab) {
		// Walks the written chain the way generateSmilesString does. For a typeless query bond
		// with a stereo recipe, the query string is flipped and remembered when its first slash
		// opposes the recipe, and in either case the recipe at that position is cleared, leaving
		// the direction to the query string.
		MoleculeGraph mol = this.molecule;
		int a = smilesAtoms.length;
		int b_sp = 0;
		for (int smipos = 0; smipos < a - 1; smipos++) {
			int curatom = smilesAtoms[smipos];
			long flags = atomFlags[smipos];
			if ((flags & F_BEGINBRANCH) != 0) {
				if ((flags & F_ENDBRANCH) == 0) {
					bstack[b_sp++] = smipos;
				} else {
					bstack[b_sp] = bstack[b_sp - 1];
					b_sp++;
				}
			}
			if ((flags & F_ENDBRANCH) != 0) {
				int pos = b_sp - 1 >= 0 ? bstack[b_sp - 1] : bstack[b_sp];
				b_sp--;
				curatom = smilesAtoms[pos];
			}
			int nextatom = smilesAtoms[smipos + 1];
			int bi = btab[curatom][nextatom];
			if (bi != -1) {
				MolBond bond = mol.getBond(bi);
				String querystr = bond.getQuerystr();
				int dbsActiveAtom = dbsActiveAtoms[smipos + 1];
				if ((dbsActiveAtom & 1) != 0 && querystr != null && bond.getType() == 0) {
					int firstSlash = checkFirstSlash(querystr);
					if ((dbsActiveAtom & 2) != 0 && firstSlash == 2 || (dbsActiveAtom & 2) == 0 && firstSlash == 1) {
						flipQueryString[bi] = true;
						((QueryBond) bond).setQuerystr(flipBondInString(querystr));
					}
					dbsActiveAtoms[smipos + 1] = 0;
				}
			}
		}
	}

	static String flipBondInString(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			char ch = chars[i];
			if (ch == '/') {
				chars[i] = '\\';
			} else if (ch == '\\') {
				chars[i] = '/';
			}
		}
		return new String(chars);
	}

	/**
	 * Only Molecule instances get columns; a missing property leaves an empty column after its
	 * tab.
	 */
	static void writeSDFFields(MoleculeGraph gmol, String[] fields, StringBuffer sb, boolean writeName) {
		if (gmol instanceof Molecule) {
			Molecule mol = (Molecule) gmol;
			if (writeName) {
				sb.append('\t');
				sb.append(mol.getName());
			}
			if (fields != null) {
				for (int i = 0; i < fields.length; i++) {
					sb.append("\t");
					String property = mol.getProperty(fields[i]);
					if (property != null) {
						sb.append(quoteIfNeeded(property));
					}
				}
			}
		}
	}

	/**
	 * Calculates the SMILES index of each bond.
	 *
	 * @return the SMILES bond indexes by original bond index
	 */
	static int[] generateSmilesBonds(MoleculeGraph mol, int[] smilesAtoms, int[][] ringAtoms, int[][] ringNumbers, long[] atomFlags) {
		// Numbers bonds in written order: a ring bond when its digit closes, then the chain bond
		// to the next atom, taken from the branch atom after a branch end. In "C1CC1", the first
		// two chain bonds get 0 and 1 and the closure gets 2.
		int[] smilesBondIdx = new int[mol.getBondCount()];
		int a = smilesAtoms.length;
		int[] bstack = new int[a];
		BitSet openRings = new BitSet(a);
		int[][] btab = mol.getBtab();
		int bondIndex = 0;
		int b_sp = 0;
		for (int smipos = 0; smipos < a; smipos++) {
			int curatom = smilesAtoms[smipos];
			long flags = atomFlags[smipos];
			int[] rgarr = ringNumbers[curatom];
			for (int k = rgarr.length - 1; k >= 0; k--) {
				int ringNumber = rgarr[k];
				if (ringNumber != -1) {
					if (openRings.get(ringNumber)) {
						int partner = ringAtoms[curatom][k];
						smilesBondIdx[btab[curatom][partner]] = bondIndex++;
						openRings.clear(ringNumber);
					} else {
						openRings.set(ringNumber);
					}
				}
			}
			if ((flags & F_BEGINBRANCH) != 0) {
				if ((flags & F_ENDBRANCH) == 0) {
					bstack[b_sp++] = smipos;
				} else {
					bstack[b_sp] = bstack[b_sp - 1];
					b_sp++;
				}
			}
			if ((flags & F_ENDBRANCH) != 0) {
				int pos = b_sp - 1 >= 0 ? bstack[b_sp - 1] : bstack[b_sp];
				b_sp--;
				curatom = smilesAtoms[pos];
				flags = atomFlags[pos];
			}
			if ((flags & F_ENDFRAG) == 0 && smipos < a - 1) {
				int nextatom = smilesAtoms[smipos + 1];
				smilesBondIdx[btab[curatom][nextatom]] = bondIndex++;
			}
		}
		return smilesBondIdx;
	}

	private static void restoreMolecule(MoleculeGraph mol, int[] queryAromaticity, boolean[] flipped, boolean rearranged) {
		// Restores each atom's query aromaticity from the saved array and flips the remembered
		// query strings back.
		for (int i = 0; i < mol.getAtomCount(); i++) {
			MolAtom atom = mol.getAtom(i);
			if (atom.getQueryAromaticity() != queryAromaticity[i]) {
				atom.setQueryAromaticity(queryAromaticity[i]);
			}
		}
		if (rearranged) {
			for (int i = 0; i < mol.getBondCount(); i++) {
				if (flipped[i]) {
					MolBond bond = mol.getBond(i);
					String querystr = bond.getQuerystr();
					((QueryBond) bond).setQuerystr(flipBondInString(querystr));
				}
			}
		}
	}

	/**
	 * Adds 1 for each typeless QueryBond and subtracts 2 for any other typeless bond;
	 * determineSmilesAtomOrder adds the result to the doubled bond sum.
	 */
	static int getQueryBondCount(MolAtom atom) {
		int count = 0;
		for (int i = atom.getBondCount() - 1; i >= 0; i--) {
			MolBond bond = atom.getBond(i);
			if (bond instanceof QueryBond && bond.getType() == 0) {
				count++;
			} else if (bond.getType() == 0) {
				count -= 2;
			}
		}
		return count;
	}

	static final boolean isAnyType(MolAtom atom) {
		int atno = atom.getAtno();
		return atno == 131 || atno == 137;
	}

	/**
	 * Copies the options that component exports use; incFields, startingIndex, uniqueFormat,
	 * parityAndCTinCanon and the header setting are not copied.
	 */
	static final void migrateOptions(SmilesExport from, SmilesExport to) {
		to.querySmarts = from.querySmarts;
		to.cx = from.cx;
		to.wrdbsEnabled = from.wrdbsEnabled;
		to.wrparinfo = from.wrparinfo;
		to.wrparEnabled = from.wrparEnabled;
		to.gInvCheck = from.gInvCheck;
		to.forceQuerySmarts = from.forceQuerySmarts;
		to.simplestForm = from.simplestForm;
		to.compress = from.compress;
		to.writeMolName = from.writeMolName;
		to.convExpToHCount = from.convExpToHCount;
		to.aromatize = from.aromatize;
		to.ignoreMaps = from.ignoreMaps;
		to.setSMILESExportRigor(from.getSMILESExportRigor());
	}

	static final boolean canBeCTBond(int type) {
		return type == 1 || type == 4;
	}

	static final boolean isOrganicSubsetLowestNormalValence(MolAtom atom, boolean querySmarts, long flags) {
		int atno = atom.getAtno();
		int v = !querySmarts && (flags & F_QUERYAROM) == 0L ? getValence(atom) : -1;
		return atno == 5 && (v == -1 || v == 3) || atno == 6 && (v == -1 || v == 4)
				|| atno == 7 && (v == -1 || v == 3 || v == 5) || atno == 8 && (v == -1 || v == 2)
				|| atno == 15 && (v == -1 || v == 3 || v == 5) || atno == 16 && (v == -1 || v == 2 || v == 4 || v == 6)
				|| atno == 9 && (v == -1 || v == 1) || atno == 17 && (v == -1 || v == 1)
				|| atno == 35 && (v == -1 || v == 1) || atno == 53 && (v == -1 || v == 1) || atno == 131 || atno == 137
				|| !querySmarts && atno == 136;
	}

	/**
	 * Uses the valence property when it is set. Otherwise it takes implicit hydrogens and bonds in
	 * half units and rounds up; for example, a doubled total of 7 gives 4.
	 */
	static final int getValence(MolAtom atom) {
		int valenceProp = atom.getValenceProp();
		if (valenceProp != -1) {
			return valenceProp;
		}
		int twiceValence = atom.getImplicitHcount() * 2 + atom.twicesumbonds(true, false);
		return (twiceValence % 2 == 1 ? twiceValence + 1 : twiceValence) / 2;
	}

	/**
	 * Writes the enumerated forms of link nodes and position variation
	 * bonds as a recursive SMARTS.
	 */
	static void enumerateLinkAndPosVarBonds(Molecule mol, StringBuffer sb) {
		// Returns without writing when there is no link node and no position variation bond.
		// Otherwise each enumerated molecule becomes a "$(...)" item and the final comma is
		// replaced by ']', as in "[$(CC),$(CCC)]".
		int atomCount = mol.getAtomCount();
		boolean found = false;
		for (int i = 0; i < atomCount && !found; i++) {
			if (mol.getAtom(i).isLinkNode()) {
				found = true;
			}
		}
		int bondCount = mol.getBondCount();
		for (int i = 0; i < bondCount && !found; i++) {
			if (mol.getBond(i).isPositionVariation()) {
				found = true;
			}
		}
		if (!found) {
			return;
		}
		MolEnumerator enumerator = new EnumeratorFactory(2049).createEnumerator(mol);
		enumerator.setLicenseEnvironment("FreeMarkushEnumerationForInternalUseLicenseEnvironment");
		sb.append("[");
		while (enumerator.hasMoreElements()) {
			Molecule enumerated = (Molecule) enumerator.nextElement();
			sb.append("$(" + enumerated.toFormat("smarts") + "),");
		}
		sb.setCharAt(sb.length() - 1, ']');
	}

	/**
	 * Each helper puts the molecule, written with the SMARTS S option, into the message; the
	 * variants differ only in the format they suggest.
	 */
	static void throwMolExportExceptionSMILES(MoleculeGraph mol) throws MolExportException {
		throw new MolExportException(new StringBuilder().append("\nSome features of ")
				.append(((Molecule) mol).toFormat("smarts:S")).append(" cannot be converted to smiles.")
				.append(" Use the cxsmiles, smarts or cxsmarts format.").toString());
	}

	static void throwMolExportExceptionCXSMILES(MoleculeGraph mol) throws MolExportException {
		throw new MolExportException(new StringBuilder().append("\nSome features of ")
				.append(((Molecule) mol).toFormat("smarts:S")).append(" cannot be converted to smiles.")
				.append(" Use the smarts or cxsmarts format.").toString());
	}

	static void throwMolExportExceptionSMARTS(MoleculeGraph mol) throws MolExportException {
		throw new MolExportException(new StringBuilder().append("\nSome features of ")
				.append(((Molecule) mol).toFormat("smarts:S")).append(" cannot be converted to smarts.")
				.append(" Use cxsmarts format.").toString());
	}

	static void throwMolExportException(MoleculeGraph mol) throws MolExportException {
		throw new MolExportException(new StringBuilder().append("\nSome features of ")
				.append(((Molecule) mol).toFormat("smarts:S")).append(" cannot be converted to the given format.")
				.append(" Try mrv format.").toString());
	}

	static final String toString(int[] arr) {
		StringBuffer sb = new StringBuffer();
		int length = arr.length;
		for (int i = 0; i < length; i++) {
			sb.append(i + " " + arr[i] + "\n");
		}
		return sb.toString();
	}

	static final String toRowString(int[] arr) {
		StringBuffer sb = new StringBuffer();
		int length = arr.length;
		for (int i = 0; i < length; i++) {
			sb.append(arr[i] + " ");
		}
		return sb.toString();
	}

	static final String toString(int[][] arr) {
		StringBuffer sb = new StringBuffer();
		int length = arr.length;
		for (int i = 0; i < length; i++) {
			sb.append(i + ": ");
			for (int j = 0; j < arr[i].length; j++) {
				sb.append(" " + arr[i][j]);
			}
			sb.append("\n");
		}
		return sb.toString();
	}

	static final String toString(long[] arr) {
		StringBuffer sb = new StringBuffer();
		int length = arr.length;
		for (int i = 0; i < length; i++) {
			sb.append(i + " " + arr[i] + "\n");
		}
		return sb.toString();
	}

	/**
	 * Returns true at the first differing index; only the first arr1.length entries are compared.
	 */
	static final boolean differ(int[] arr1, int[] arr2) {
		int length = arr1.length;
		for (int i = 0; i < length; i++) {
			if (arr1[i] != arr2[i]) {
				return true;
			}
		}
		return false;
	}

	private static final String flagsToString(int flags) {
		StringBuffer sb = new StringBuffer();
		if ((flags & FFINAL) != 0) {
			sb.append("FINAL ");
		}
		if ((flags & FACTIVE) != 0) {
			sb.append("FACTIVE ");
		}
		if ((flags & FDOUBLE) != 0) {
			sb.append("FDOUBLE ");
		}
		if ((flags & FTERMINAL) != 0) {
			sb.append("FTERMINAL ");
		}
		if ((flags & FRING) != 0) {
			sb.append("FRING ");
		}
		if ((flags & FBETWEEN) != 0) {
			sb.append("FBETWEEN ");
		}
		if ((flags & FSMARI) != 0) {
			sb.append("FSMARI ");
		}
		if ((flags & FWARIBO) != 0) {
			sb.append("FWARIBO ");
		}
		if ((flags & FDEFAULT) != 0) {
			sb.append("FDEFAULT ");
		}
		if ((flags & FCARE) != 0) {
			sb.append("FCARE ");
		}
		if ((flags & FALLEN) != 0) {
			sb.append("FALLEN ");
		}
		if ((flags & FN1HV) != 0) {
			sb.append("FN1HV ");
		}
		if ((flags & FN2HV) != 0) {
			sb.append("FN2HV ");
		}
		if ((flags & FCXCIS) != 0) {
			sb.append("FCXCIS ");
		}
		if ((flags & FCXTRANS) != 0) {
			sb.append("FCXTRANS ");
		}
		if ((flags & FNRPDB) != 0) {
			sb.append("FNRPDB ");
		}
		return sb.toString();
	}

	private static final String flagsToString(int[][] bsA) {
		StringBuffer sb = new StringBuffer();
		int length = bsA.length;
		for (int i = 0; i < length; i++) {
			int flags = bsA[i][0];
			sb.append(i + " bond " + (bsA[i][1] + 1) + "-" + (bsA[i][2] + 1) + "  " + flagsToString(flags) + "\n");
		}
		return sb.toString();
	}

	/**
	 * A hydrogen with a mass number set is not counted here, so the parity code treats it as an
	 * ordinary ligand.
	 */
	static final boolean isHydrogen(MolAtom atom) {
		return atom.getAtno() == 1 && atom.getMassno() == 0;
	}

	/**
	 * Parities can be written for non 2D molecules and for 2D molecules
	 * having wedge bonds.
	 */
	static final boolean checkParityPossibility(MoleculeGraph mol) {
		// In 2D, the first bond whose 0x30 flag bits equal 16 or 32 allows parities; any other
		// dimension always allows them.
		if (mol.getDim() == 2) {
			int bondCount = mol.getBondCount();
			for (int i = 0; i < bondCount; i++) {
				int wedge = mol.getBond(i).getFlags() & 0x30;
				if (wedge == 16 || wedge == 32) {
					return true;
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * @return the number of non-negative ranks and the length of the ranks
	 * without the trailing negative ones
	 */
	static final int[] numberOfNonNegativeRanks(long[] ranks) {
		// Counts the ranks that are not -1 and trims only the trailing -1 entries from the length;
		// for example, {3,-1,5,-1,-1} gives {2, 3}.
		int count = 0;
		int length = ranks.length;
		for (int i = ranks.length - 1; i >= 0; i--) {
			if (ranks[i] != -1L) {
				count++;
			} else if (count == 0) {
				length--;
			}
		}
		return new int[]{count, length};
	}
}

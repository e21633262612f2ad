/*
 * Converts one molecule graph into a single SMILES or SMARTS line. Options are parsed first, then
 * preconvert works on a copy where needed (ungrouping sgroups, dropping coordinate bonds and lone
 * pairs). singleMolToSMILES then runs its passes in a fixed order, and they share instance tables:
 * origCtab/origBtab and origBtab2, the canonical walk in smilesAtoms/ctab2smi, ring closures in
 * ringAtoms/ringNumbers, atomFlags, and the double-bond stereo tables. Writing uses the inherited
 * string buffer, and atom changes made during writing are undone at the end. Reactions are written
 * component by component through a second exporter with copied options.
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
 * This class is a {@link beldetia.marvin.io.MolExportModule}
 * implementation to export molecule structure to SMILES.
 */
public class SmilesExport extends MolExportModule implements StereoConstants {

    private static final Logger logger = Logger.getLogger(SmilesExport.class.getName());

    private static final Level FINE = Level.FINE;

    private static final Level FINEST = Level.FINEST;

    private static final boolean DEBUG_UNCROWD = false;

    private static final boolean DEBUG_DB_FLAGS = false;

    private static final boolean DEBUG_DB_EXPORT = false;

    private static final boolean DEBUG_RINGATOMS = false;

    /**
     * FFINAL marks a row of dbsActiveBonds whose slash decision is settled: the walk routines only
     * pick rows without it, and writeRecipe emits a direction mark only for active rows that have
     * it.
     */
    private static final int FFINAL = 1;

    /**
     * FACTIVE marks a bond still taking part in double-bond stereo; rows start active in
     * initStereo2 and lose the bit through the many filters that follow.
     */
    private static final int FACTIVE = 2;

    /**
     * FDOUBLE is set by setDBSProps4Bond on double-bond rows and is how every later pass tells a
     * double-bond row from its adjacent single-bond rows.
     */
    private static final int FDOUBLE = 4;

    /**
     * FTERMINAL is set when an end atom has one neighbor only; on a double bond it clears FACTIVE,
     * since such an end has no substituent to orient.
     */
    private static final int FTERMINAL = 8;

    /**
     * FRING is set for bonds found in an SSSR ring by grabDBSActiveBonds, which also counts those
     * rings in column 8 of the row.
     */
    private static final int FRING = 16;

    /**
     * FBETWEEN is set when the counts in columns 3 and 4 are both nonzero, that is, the bond has
     * relevant bonds on both of its sides.
     */
    private static final int FBETWEEN = 32;

    /**
     * FSMARI marks a bond of an SSSR ring shorter than SMALL_R_SIZE; together with FDOUBLE it
     * makes removeActiveFlag drop the bond from slash output.
     */
    static final int FSMARI = 64;

    /**
     * Ring-size bound: rings of fewer than eight atoms count as small here and in canonicalize,
     * where their double bonds are kept out of the cis/trans rank refinement.
     */
    private static final int SMALL_R_SIZE = 8;

    /**
     * FWARIBO marks a bond that is written at a ring-closure digit; writeRecipe then stores its
     * mark in the ring slot table instead of in front of the atom.
     */
    private static final int FWARIBO = 128;

    /**
     * FSLASH selects '/' for a directional single bond; a directional bond without it is written
     * with a backslash.
     */
    private static final int FSLASH = 256;

    /**
     * FUNSPEC asks for a '?' after the direction mark; it comes from crossed double bonds and
     * plain SMILES output throws when it meets one.
     */
    private static final int FUNSPEC = 512;

    /**
     * FDEFAULT records that a ring double bond is cis relative to its ring neighbors; a bond found
     * in a second ring has the bit cleared when its ring count reaches two.
     */
    private static final int FDEFAULT = 1024;

    /**
     * FCARE copies bit 0x200 of a double bond's own flags; in this class it is only reported by
     * flagsToString.
     */
    private static final int FCARE = 2048;

    /**
     * FFSBON1 and FFSBON2 tell that the first or second end of a double bond already has a
     * reference single bond, whose row index is kept in column 5 or 6.
     */
    private static final int FFSBON1 = 4096;

    private static final int FFSBON2 = 8192;

    /**
     * FALLEN marks a bond with a double or triple bond at an end; it survives only next to a
     * hypervalence flag, otherwise it clears FACTIVE.
     */
    private static final int FALLEN = 16384;

    /**
     * FN1HV and FN2HV are set when the bond orders summed at the first or second end exceed 4,
     * aromatic bonds counting as 1.
     */
    private static final int FN1HV = 32768;

    private static final int FN2HV = 65536;

    /**
     * FCXCIS and FCXTRANS record cis or trans relative to the ring neighbors or to the cis/trans
     * ligands; a row carrying both is handled as undefined by removeFCXCTFlag.
     */
    static final int FCXCIS = 131072;

    static final int FCXTRANS = 262144;

    /**
     * FNRPDB is set on the ring double bonds of a ring where cis and trans ring double bonds
     * together number half the ring size and the cis count is odd; forceDoubleBondStereoOptions
     * then deactivates them.
     */
    private static final int FNRPDB = 524288;

    /**
     * FDBINACTIVE marks a double bond whose cis/trans state came out undefined; the DBSTEREOCHECK
     * test looks for such bonds flanked on both ends by stereo bonds.
     */
    static final int FDBINACTIVE = 1048576;

    /**
     * Mask applied to getStereo2 results; a masked value equal to the whole mask is handled like
     * no cis/trans information throughout the class.
     */
    static final int CISTRANS = 192;

    /**
     * Flattened atom-by-atom matrix of bond words built by createBtab2: entry i*NA+j holds the
     * filtered flags of the bond between atoms i and j, or -1 when they are not bonded.
     */
    int[] origBtab2;

    /**
     * smilesAtoms[pos] is the molecule atom index written at SMILES position pos; ctab2smi below
     * is its inverse.
     */
    int[] smilesAtoms;

    /**
     * Per atom, the partner atom of each ring-closure slot, filled by closeRings in step with
     * ringNumbers so that slot k of both arrays describes the same closure.
     */
    int[][] ringAtoms;

    /**
     * Per atom and neighbor slot, the ring-closure digit written at that atom, or -1 for an unused
     * slot; each atom has one slot per neighbor.
     */
    int[][] ringNumbers;

    MoleculeGraph molecule;

    /**
     * Neighbor lists and bond index matrix of the current graph, fetched once per export in
     * singleMolToSMILES and read by nearly every pass.
     */
    private int[][] origCtab;

    private int[][] origBtab;

    //connection table in SMILES atom order
    int[][] smiCtab;

    //ctab2smi[idxInOrigCtab]=idxInSmiCtab
    int[] ctab2smi;

    /**
     * Offset used in parity work: a hydrogen neighbor becomes atomCount+H_OFFSET and the preceding
     * SMILES atom that value plus one, so both sort after every real atom index.
     */
    private static final int H_OFFSET = 10;

    //double bond stereo data per SMILES bond index
    //0: flags
    //1, 2: atom indexes of the bond ends
    //3, 4: number of the relevant bonds connected to the first and second end
    //5, 6: SMILES index of the adjacent single bonds
    //7: ring closure index if the bond is a ring closure bond
    //8: number of rings containing the bond
    int[][] dbsActiveBonds;

    /**
     * Ring-bond marks by molecule bond index, built only when slash output is off so that
     * generateSmilesString can still tell ring bonds apart.
     */
    private boolean[] ringbond;

    //atom flags in WRDBS
    private int[] dbsActiveAtoms;

    /**
     * Per SMILES position and ring slot, the direction code for a bond written at a ring-closure
     * digit, using the same 1/2/4 bit layout as dbsActiveAtoms.
     */
    private int[][] dbsActiveRingAtomFlags;

    //flags
    private static final long F_AROMATIC = 0x1;

    /**
     * F_QUERYAROM marks an atom with any nonzero query aromaticity, which makes
     * isOrganicSubsetLowestNormalValence skip its valence test; these atom bits live in atomFlags,
     * indexed by SMILES position.
     */
    private static final long F_QUERYAROM = 0x2;

    /**
     * F_BEGINBRANCH opens a parenthesis after the atom; F_ENDBRANCH closes one, and the bond to
     * the next atom then starts from the stacked branch point.
     */
    static final long F_BEGINBRANCH = 0x4;

    static final long F_ENDBRANCH = 0x8;

    /**
     * F_ENDFRAG ends a disconnected fragment, which is written as '.'.
     */
    static final long F_ENDFRAG = 0x10;

    /**
     * F_BEGINCLG and F_ENDCLG wrap a run of atoms sharing a positive 'c' query property in
     * parentheses, which only SMARTS output accepts.
     */
    private static final long F_BEGINCLG = 0x20;

    private static final long F_ENDCLG = 0x40;

    /**
     * The type nibble of the bond walked out of an atom is stored plus one from bit 7 upward, so
     * zero means no bond; e.g. a double bond of type 2 is stored as 3<<7 and decoded back to 2.
     */
    private static final int BOND_SHIFT = 7;

    /**
     * Starts as the initial graph invariants from makeInitial; determineSmilesAtomOrder ranks from
     * them and then overwrites each slot, by SMILES position, with the flag bits above.
     */
    long[] atomFlags;

    //number of opened parentheses at every position in the smiles atom order
    private int[] branchDepth;

    //indicates writing double bond stereo descriptors (/,\) into smiles string
    private boolean wrdbsEnabled = true;

    //indicates whether parity atoms(@,@@) should be written
    private boolean wrparEnabled = true;

    /**
     * Effective parity switch for one export: wrparEnabled combined with a graph that can carry
     * parity according to checkParityPossibility.
     */
    boolean wrparinfo = true;

    boolean uniqueFormat = false;

    /**
     * Passed as the last argument of every getStereo2 call made by this class.
     */
    private boolean gInvCheck = true;

    /**
     * When true, canonicalize refines tied ranks with bond types, cis/trans states and parities;
     * the preferV value handed to GraphInvariants is its negation.
     */
    private boolean parityAndCTinCanon = true;

    //if true it exports smarts strings
    boolean querySmarts = false;

    /**
     * Set only by option 'S': the unsupported-feature checks are skipped and strictness drops to
     * FULL_FLEXIBLE.
     */
    private boolean forceQuerySmarts = false;

    //write molecule name to the end of the line
    boolean writeMolName = false;

    //setting the terminal atom in smarts aromatic
    private boolean setTerminalAtomArom = false;

    /**
     * The low four bits of a bond word hold the bond type; the constants below are values of that
     * nibble, or atom numbers, compared by the writer.
     */
    private static final int TYPE_MASK = 0xf;

    private static final int AROMATICB = 4;

    private static final int SINGLE_OR_AROMATIC = 6;

    private static final int DOUBLE_OR_AROMATIC = 7;

    private static final int SINGLE_OR_DOUBLE = 5;

    private static final int ANYBOND = 0;

    private static final int ANY = 131;

    private static final int AROMATICA = 1;

    private static final int ALIPHATIC = 2;

    /**
     * Set by createBtab2 when a bond's type nibble is 0 and the bond has a query string;
     * appendBond then writes the string verbatim.
     */
    private static final int QUERY_STR = 16;

    //convert explicit H to query node H count
    private boolean convExpToHCount = false;

    /**
     * Option 'z': atoms are written as bare element symbols and empty branch parentheses are
     * dropped.
     */
    private boolean simplestForm = false;

    //write the compressed string in base64 format
    boolean compress = false;

    /**
     * Created on the first compression and reused for later molecules.
     */
    SmilesCompressor compressor = null;

    /**
     * When false (option 'M'), canonicalize recomputes the invariants with grinv option bit 0x20
     * set for the duration of that call.
     */
    private boolean ignoreMaps = true;

    //write the header line for annotation fields
    private boolean writeHeader = true;

    //the list of the desired fields to write
    String[] incFields = null;

    /**
     * True when slash output is on and some bond query string contains a slash; such strings are
     * aligned with the computed directions and restored after writing.
     */
    private boolean queryBondStrRearrange = false;

    //maps the original bond indexes to the SMILES bond indexes
    int[] smilesBondIdx = null;

    //maps from the SMILES bond index to the original bond index
    int[] smiToOrigBondIdx = null;

    //used to start the export from the particular atom index
    private int startingIndex = -1;

    /**
     * Query aromaticity of every atom as found at entry, saved because the walk and the writer set
     * it on atoms; restoreMolecule puts these values back.
     */
    private int[] originalQueryAromaticity = null;

    /**
     * Per bond index, whether rearrangeQueryBondString flipped the bond's query string, so
     * restoreMolecule can flip it back.
     */
    private boolean[] flipQueryString = null;

    /**
     * Reset to false by convert; feature checks, sgroup handling, coordinate bond removal and the
     * cis/trans flags all branch on it.
     */
    boolean cx = false;

    private GraphInvariants grinv = new GraphInvariants();

    /**
     * In this case the exports will be performed without any chem check.
     */
    public static final int FULL_FLEXIBLE = 1;

    /**
     * The aromaticity and the valences of the atoms will be checked during the smiles export
     */
    public static final int ATOM_AND_MOL_CHECK = 5;

    /**
     * In this case the valence check and the stereo checks.
     */
    public static final int DBSTEREOCHECK = 7;

    /**
     * Values above FULL_FLEXIBLE turn on the unsupported-feature and aromatic-element checks;
     * DBSTEREOCHECK and above also run the non-stereo double bond test in grabDBSActiveBonds.
     */
    private int SMILES_strictness = ATOM_AND_MOL_CHECK;

    static {
        // Forces GraphInvariants to load when this class initializes; a failure is only printed to
        // stderr.
        try {
            Class.forName("beldetia.marvin.modules.GraphInvariants");
        } catch (Exception e) {
            System.err.println("could not load module from SmilesExport: " + e.getMessage());
        }
    }

    /**
     * Setting the specified level of strictness.
     * @see SmilesExport#FULL_FLEXIBLE
     * @see SmilesExport#ATOM_AND_MOL_CHECK
     * @see SmilesExport#DBSTEREOCHECK 
     */
    public void setSMILESExportRigor(int level) {
        SMILES_strictness = level;
    }

    /**
     * Returns the level of strictness.
     */
    public int getSMILESExportRigor() {
        return SMILES_strictness;
    }

    /**
     * MolExportModules are never cleanable.
     * @return false
     */
    public boolean isCleanable() {
        return false;
    }

    static boolean hasNonSupportedSmilesAtomFeature(MolAtom atom) {
        // Adds a stereo group test to the extended-format atom test, so an atom with any stereo
        // group type is rejected by plain SMILES.
        return CxsmilesExport.hasNonSupportedCxsmilesAtomFeature(atom) || atom.getStereoGroupType() != 0;
    }

    static boolean hasNonSupportedSmartsAtomFeature(MolAtom atom) {
        // Same rule for SMARTS: an atom with a stereo group type is rejected by the plain format.
        return CxsmilesExport.hasNonSupportedCxsmartsAtomFeature(atom) || atom.getStereoGroupType() != 0;
    }

    static boolean hasNonSupportedSmilesMolecularFeature(Molecule mol) {
        // Scans sgroups from the last; a multicenter sgroup holding a non-coordinate bond rejects
        // plain SMILES, and otherwise the extended-format molecular test decides.
        for (int i = mol.getSgroupCount() - 1; i >= 0; --i) {
            final Sgroup sgroup = mol.getSgroup(i);
            if ((sgroup instanceof MulticenterSgroup) && ((MulticenterSgroup)sgroup).hasNonCoordinateBond())
                return true;
        }

        if (CxsmilesExport.hasNonSupportedCxsmilesMolecularFeature(mol))
            return true;
        return false;
    }

    static boolean hasNonSupportedSmartsMolecularFeature(Molecule mol) {
        if (CxsmilesExport.hasNonSupportedCxsmartsMolecularFeature(mol))
            return true;
        return false;
    }

    @Override
    protected void getOptionDescriptors(String lang, String resourcePath, List optionDescs) {
        // Base descriptors are added first, then this class's own, read from its resource bundle
        // in the requested language.
        super.getOptionDescriptors(null, null, optionDescs);
        getOptionDescriptors(LocaleUtil.getResourceBundle(SmilesExport.class.getName(), null), lang, null, optionDescs);
    }

    @Override
    public Object open(String filename) throws MolExportException {
        // Clearing incFields first means the header below is returned only if something during
        // super.open sets the field list again, as the 'T' option does in parseOption.
        wrparinfo = true;
        incFields = null;
        super.open(filename);

        // A format named smarts, in any letter case, turns on query output.
        if (this.getFormat() != null && this.getFormat().toLowerCase().equals("smarts"))
            querySmarts = true;

        if (incFields != null && writeHeader) {
            // Header line: '#', the format name in upper case, then each field name after a tab,
            // then a newline; e.g. fields name and id under format smiles give #SMILES, tab, name,
            // tab, id.
            StringBuffer head = new StringBuffer("#");
            head.append(getSMILESColumnName());
            for (int i = 0; i < incFields.length; i++) {
                head.append("\t");
                head.append(incFields[i]);
            }
            head.append('\n');
            return head.toString();
        }
        return null;
    }

    protected String getSMILESColumnName() {
        // Uses the format set on this module, upper-cased; the format must not be null here.
        return this.getFormat().toUpperCase();
    }

    /**
     * Returns with the original atom index of the atoms as the atoms written in the SMILES string
     */
    public int[] getOriginalAtomIndexes() {
        // Returns the internal array of the last export, not a copy; for reactions in the
        // extended-format subclass it spans all components.
        return smilesAtoms;
    }

    /**
     * Returns the SMILES position of each original atom index.
     */
    public int[] getSmilesAtomIndexes() {
        // Internal array of the last export: ctab2smi[atom] is the SMILES position of that atom.
        return ctab2smi;
    }

    /** Sign of the option read by the last parseCharIfOptionSign. */
    private int optSign = 0;

    /**
     * Reads the sign of an option. Letter options may be run together; a sign before a run
     * applies to each letter up to the next sign or separator ("-aH" = "-a,-H").
     */
    @Override
    protected int parseCharIfOptionSign(String options, int idx) {
        // The base method consumes a sign at idx if there is one; its sign becomes the default
        // result.
        int i = super.parseCharIfOptionSign(options, idx);
        optSign = super.getOptionSign();
        // Only when no sign was consumed (i == idx) does the loop look back for the sign of the
        // current letter run, stopping at a comma or whitespace; e.g. at 'H' in -aH it passes 'a'
        // and finds '-', giving -1.
        for (int k = idx - 1; i == idx && k >= 0; k--) {
            char c = options.charAt(k);
            if (c == '+' || c == '-') {
                optSign = c == '+' ? 1 : -1;
                break;
            } else if (c == ',' || Character.isWhitespace(c)) {
                break;
            }
        }
        return i;
    }

    @Override
    protected int getOptionSign() {
        return optSign;
    }

    @Override
    protected int parseOption(String options, int idx) throws IllegalArgumentException {
        // Options known to the base class are consumed there; a moved index means this class has
        // nothing more to do.
        int res = super.parseOption(options, idx);
        if (res != idx)
            return res;
        idx = parseCharIfOptionSign(options, idx);
        int sgn = getOptionSign();
        char option = options.charAt(idx);
        // '0' turns off both direction marks on bonds and @/@@ marks on atoms.
        if (option == '0') {
            wrdbsEnabled = false;
            wrparEnabled = false;
            idx++;
        } else if (option == 'q') {
            gInvCheck = true;
            idx++;
        } else if (option == 'r') {
            // A digit run after 'r' sets the strictness.
            int i = idx + 1;
            int v = 0;
            while (i < options.length()) {
                char c = options.charAt(i);
                if (c < '0' || c > '9')
                    break;
                v *= 10;
                v += c - '0';
                i++;
            }
            idx = i;
            SMILES_strictness = v;
        } else if (option == 'S') {
            // 'S' writes SMARTS and skips the unsupported-feature checks by lowering the
            // strictness.
            forceQuerySmarts = true;
            querySmarts = true;
            SMILES_strictness = FULL_FLEXIBLE;
            idx++;
        } else if (option == 's') {
            querySmarts = true;
            idx++;
        } else if (option == 'z') {
            simplestForm = true;
            idx++;
        } else if (option == 'Z') {
            compress = true;
            idx++;
        } else if (option == 'n') { // output structure name as last field of output
            writeMolName = true;
            idx++;
        } else if (option == 'h') {
            convExpToHCount = true;
            idx++;
        } else if (option == 'a' || option == 'H') {
            // aromatization or hydrogens run together with other letters
            if (option == 'a')
                aromatize = sgn < 0 ? -1 : MoleculeGraph.AROM_GENERAL;
            else
                hydrogenize = sgn < 0 ? -1 : 1;
            idx++;
        } else if (!(this instanceof CxsmilesExport)
                   && (option == 'e' || option == 'l' || option == 'w' || option == 'd' || option == 'f' || option == 'p'
                       || option == 'R' || option == 'L' || option == 'm' || option == 'N' || option == 'D' || option == 'c')) {
            //ignored options
            idx++;
        } else if (option == 'u') {
            // 'u' selects the canonical form: graph-invariant checking, aromatization mode 3
            // unless one was already chosen, hydrogenize -1 as with '-H', and stereo used in
            // ranking.
            uniqueFormat = true;
            gInvCheck = true;
            aromatize = aromatize == 0 ? 3 : aromatize;
            hydrogenize = -1;
            parityAndCTinCanon = true;
            idx++;
        } else if (option == 'M') {
            ignoreMaps = false;
            idx++;
        } else if (option == 'T') {
            //names of the fields to append, separated by ':'
            writeHeader = sgn >= 0;
            int i = idx + 1;
            for (; i < options.length(); i++) {
                char ch = options.charAt(i);
                if (ch == ',' || ch == '\n' || ch == '\r')
                    break;
            }
            if (i > idx + 1) {
                String inc = options.substring(idx + 1, i);
                StringTokenizer tokenizer = new StringTokenizer(inc, ":");
                final int sz = tokenizer.countTokens();
                if (sz > 0) {
                    incFields = new String[sz];
                    for (int l = 0; l < sz; l++) {
                        incFields[l] = tokenizer.nextToken();
                    }
                }
            }
            // Returns the separator's index so the caller continues parsing from it.
            return i;
        } else if (option == 't') {
            setTerminalAtomArom = true;
            idx++;
        } else if (option == 'I') {
            // starting atom index
            int i = idx + 1;
            // 'I' reads an atom index up to a comma, space or line break; a non-numeric value
            // raises NumberFormatException from the Integer constructor.
            for (; i < options.length(); i++) {
                char ch = options.charAt(i);
                if (ch == ',' || ch == ' ' || ch == '\n' || ch == '\r')
                    break;
            }
            if (i > idx + 1) {
                String index = options.substring(idx + 1, i);
                startingIndex = (new Integer(index)).intValue();
            }
            return i;
        }
        // An unrecognized letter leaves idx on that letter, after any sign that was consumed.
        return idx;
    }

    /**
     * Exports the specified molecule in SMILES format. 
     */
    public Object convert(Molecule mol) throws MolExportException {
        // Plain convert never writes the extended format; the line is the SMILES, optionally
        // compressed, then tab-separated name and fields, then a newline.
        cx = false;
        toSMILES(mol);
        if (compress)
            CompressAndBase64Encode();
        if (incFields != null || writeMolName)
            writeSDFFields(mol, incFields, stringBuffer, writeMolName);
        stringBuffer.append('\n');
        return stringBuffer.toString();
    }

    /**
     * Each mutating step below clones first while toExport is still the caller's graph, cloning
     * through the document when the graph is its main one; setGUIContracted is the only call here
     * made on the caller's graph.
     */
    protected MoleculeGraph preconvert(MoleculeGraph mol) {
        MoleculeGraph toExport = mol;
        // Outside the extended format sgroups are expanded on a copy so their atoms are written
        // explicitly; SMARTS output skips the first ungroup pass.
        if (!cx && mol instanceof Molecule && ((Molecule)mol).getSgroupCount() > 0) {
            ((Molecule)mol).setGUIContracted(true);
            MDocument doc = mol.getDocument();
            toExport = doc != null && doc.getMainMoleculeGraph() == mol
                    ? doc.cloneMainMoleculeGraph() : (MoleculeGraph)mol.clone();
            Molecule t = (Molecule)toExport;
            if (!querySmarts)
                t.ungroupSgroups(14);
            t.ungroupSgroups(0);
        }
        // With hydrogen addition requested, a graph with coordinates is turned 0D on a copy before
        // the inherited preconversion runs.
        if (toExport.getDim() > 0 && hydrogenize == 1) {
            if (toExport == mol) {
                MDocument doc = toExport.getDocument();
                toExport = doc != null && doc.getMainMoleculeGraph() == toExport
                        ? doc.cloneMainMoleculeGraph() : (MoleculeGraph)toExport.clone();
            }
            toExport.setDim(0);
        }
        toExport = preconvert(toExport, true, 0, false);

        // Plain output can't carry coordinate bonds, so they are removed from a copy; going from
        // the last index keeps removals from shifting bonds still to be visited.
        if (!cx && toExport instanceof Molecule) {
            if (toExport == mol) {
                MDocument doc = toExport.getDocument();
                toExport = doc != null && doc.getMainMoleculeGraph() == toExport
                        ? doc.cloneMainMoleculeGraph() : (MoleculeGraph)toExport.clone();
            }
            Molecule t = (Molecule)toExport;
            for (int i = t.getBondCount() - 1; i >= 0; --i) {
                MolBond b = toExport.getBond(i);
                if (b.isCoordinate())
                    t.removeBond(b);
            }
        }

        // Explicit lone pairs are removed from a copy before writing.
        if (toExport.hasExplicitLonePairs()) {
            if (toExport == mol) {
                MDocument doc = toExport.getDocument();
                toExport = doc != null && doc.getMainMoleculeGraph() == toExport
                        ? doc.cloneMainMoleculeGraph() : (MoleculeGraph)toExport.clone();
            }
            toExport.removeExplicitLonePairs();
        }
        return toExport;
    }

    /**
     * Converts a molecule to SMILES lowlevel function, without cx string and name field
     */
    public String toSMILES(MoleculeGraph mol) throws MolExportException {
        // Molecule-level feature checks run before anything changes; the test used depends on
        // query output and the extended format, and forceQuerySmarts or FULL_FLEXIBLE skip them
        // all.
        if (!forceQuerySmarts && SMILES_strictness > FULL_FLEXIBLE && mol instanceof Molecule) {
            Molecule m = (Molecule)mol;
            if (CxsmilesExport.hasNonSupportedCxsmartsMolecularFeature(m))
                throwMolExportException(m);
            if (querySmarts) {
                if (!cx && hasNonSupportedSmartsMolecularFeature(m))
                    throwMolExportExceptionSMARTS(m);
            } else if (cx) {
                if (CxsmilesExport.hasNonSupportedCxsmilesMolecularFeature(m))
                    CxsmilesExport.throwMolExportExceptionSMILES(m);
            } else if (hasNonSupportedSmilesMolecularFeature(m)) {
                throwMolExportExceptionSMILES(m);
            }
        }
        // Per-export state is reset, so the string is rebuilt from scratch on every call.
        stringBuffer.setLength(0);
        originalQueryAromaticity = null;
        flipQueryString = null;
        queryBondStrRearrange = wrdbsEnabled ? checkQueryBond(mol) : false;
        // Converting explicit H edits the graph, so that path works on a clone of the input.
        MoleculeGraph toExport = preconvert(convExpToHCount ? (MoleculeGraph)mol.clone() : mol);

        // Dispatch uses the caller's type: reactions go through exportReaction, R-group molecules
        // write their root (itself possibly a reaction), anything else a single graph.
        if (mol instanceof RxnMolecule)
            exportReaction((RxnMolecule)toExport);
        else if (mol instanceof RgMolecule) {
            toExport = ((RgMolecule)toExport).getRoot();
            if (toExport instanceof RxnMolecule) {
                exportReaction((RxnMolecule)toExport);
            } else
                singleMolToSMILES(toExport);
        } else {
            if (toExport instanceof RgMolecule)
                toExport = ((RgMolecule)toExport).getRoot();
            singleMolToSMILES(toExport);
        }
        // Kept so later getters and subclasses refer to the graph actually written, which may be a
        // clone.
        molecule = toExport;
        return stringBuffer.toString();
    }

    /**
     * Compresses the current string and replaces it with base64 text; any failure is printed and
     * rethrown as MolExportException.
     */
    void CompressAndBase64Encode() throws MolExportException {
        try {

            if (compress) {
                if (compressor == null)
                    compressor = new SmilesCompressor();

                byte[] buff = compressor.compress(stringBuffer.toString());

                //clear the stringbuffer for the b64 string
                stringBuffer.setLength(0);
                int len = buff.length;
                // Whole 3-byte groups become 4 characters each; e.g. 10 bytes give 9 bytes as 12
                // characters, and the one left-over byte is encoded separately.
                int fullLen = len / 3 * 3;
                Base64OutputStream base64 = new Base64OutputStream(null);

                // convert the full 3 byte groups and append to stringbuffer
                byte[] base64Bytes = base64.convertBase64(0, buff, fullLen, len / 3 * 4, false);
                stringBuffer.append(new String(base64Bytes));

                if (len - fullLen > 0) {
                    byte[] last = new byte[len - fullLen];
                    System.arraycopy(buff, fullLen, last, 0, len - fullLen);
                    base64Bytes = base64.convertBase64(last, last.length);
                    stringBuffer.append(new String(base64Bytes));
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            throw new MolExportException("SMILES Compression failure");
        }
    }

    /**
     * Runs the per-graph pipeline in a fixed order, each step reading tables made by the earlier
     * ones: bond words, atom order and ring closures, bond numbering, SMILES-ordered neighbor
     * rows, stereo tables, optional query-string alignment, writing, and restoring the atoms.
     * Returns null when the walk can't place every atom.
     */
    String singleMolToSMILES(MoleculeGraph mol) throws MolExportException {
        stringBuffer.setLength(0);
        molecule = mol;
        // Valence state is refreshed before implicit hydrogen counts and valence errors are read
        // during writing.
        mol.valenceCheck();

        if (convExpToHCount)
            convertExplicitHToHCount(mol);

        // SMARTS with link nodes or position-variation bonds is written as a recursive list of
        // enumerated structures and returned early.
        if (querySmarts && !cx) {
            enumerateLinkAndPosVarBonds((Molecule)mol, stringBuffer);
            if (stringBuffer.length() != 0)
                return stringBuffer.toString();
        }

        int NA = mol.getAtomCount();
        int NB = mol.getBondCount();

        origCtab = mol.getCtab();
        origBtab = mol.getBtab();

        // Scratch stack for branch points, shared by rearrangeQueryBondString and
        // generateSmilesString; NA entries bound the nesting depth.
        int[] branchStack = new int[NA];

        createBtab2();

        smilesAtoms = new int[NA];

        final boolean preferV = !parityAndCTinCanon;

        // The initial invariants double as the atom flag array: the walk ranks from them and then
        // overwrites each slot by position.
        atomFlags = grinv.makeInitial(mol, false, preferV);

        ringNumbers = new int[NA][];
        ringAtoms = new int[NA][];

        for (int i = 0; i < NA; i++) {
            final int l = origCtab[i].length;
            ringNumbers[i] = new int[l];
            // -1 marks a free ring-closure slot; one slot per neighbor leaves room for a closure
            // on every bond of the atom.
            for (int j = l - 1; j >= 0; --j)
                ringNumbers[i][j] = -1;
            ringAtoms[i] = new int[l];
        }

        ctab2smi = new int[NA];

        wrparinfo = wrparEnabled && checkParityPossibility(mol);

        // A count below NA means the walk stopped early; nothing is written then.
        if (determineSmilesAtomOrder(atomFlags, ringAtoms) != NA)
            return null;

        if (logger.isLoggable(FINE)) {
        }

        smilesBondIdx = generateSmilesBonds(mol, smilesAtoms, ringAtoms, ringNumbers, atomFlags);
        // Inverse of smilesBondIdx, indexed by SMILES bond index.
        smiToOrigBondIdx = new int[NB];
        for (int i = 0; i < NB; i++)
            smiToOrigBondIdx[smilesBondIdx[i]] = i;

        // Neighbor rows re-expressed as SMILES positions, indexed by SMILES position and sorted
        // descending; uncrowd reads the neighbors of a double-bond end from here.
        smiCtab = new int[NA][];

        int[] tmpRow;
        for (int i = 0; i < NA; i++) {
            tmpRow = origCtab[i];
            int tmpLen = tmpRow.length;
            int[] tmpSmiCtabRow = new int[tmpLen];
            smiCtab[ctab2smi[i]] = tmpSmiCtabRow;
            for (int j = 0; j < tmpLen; j++) {
                tmpSmiCtabRow[j] = ctab2smi[tmpRow[j]];
            }
            ArrayTools.sortDescending(tmpSmiCtabRow);
        }

        if (wrparinfo)
            initStereo1(mol);

        // With slash output on, initStereo2 fills the double-bond tables, which also record ring
        // membership; otherwise only ring bonds are marked, from the SSSR.
        if (wrdbsEnabled) {
            initStereo2(origBtab);
        } else {
            ringbond = new boolean[mol.getBondCount()];
            int[][] sssr = mol.getSSSR();
            for (int j = 0; j < sssr.length; j++) {
                int[] ring = sssr[j];
                int l = ring.length;
                for (int k = 0; k < l; k++) {
                    int a1 = ring[k];
                    int a2 = ring[(k + 1) % l];
                    int b = origBtab[a1][a2];
                    ringbond[b] = true;
                }
            }
        }

        // Must run before writing: it may flip query strings and clear atom direction marks that
        // generateSmilesString would otherwise print.
        if (queryBondStrRearrange) {
            flipQueryString = new boolean[mol.getBondCount()];
            rearrangeQueryBondString(branchStack, origBtab);
        }

        generateSmilesString(branchStack, ringAtoms);

        // Undoes the query aromaticity and query-string changes made during this export on the
        // graph that was written.
        restoreMolecule(mol, originalQueryAromaticity, flipQueryString, queryBondStrRearrange);

        return stringBuffer.toString();
    }

    /**
     * Fills ranks with a complete canonical order, refining ties in stages: neighbor bonds,
     * cis/trans of double bonds outside small rings, tetrahedral parity, and finally forced splits
     * of the remaining ties. Each stage runs only while the rank count is below the number of
     * ranked atoms, and the method returns only when they are equal.
     */
    private void canonicalize(long[] invariants, int[] ranks) {
        final boolean preferV = !parityAndCTinCanon;
        // tmpR holds the number of entries other than -1 and the array length with trailing -1
        // entries trimmed.
        int[] tmpR = numberOfNonNegativeRanks(invariants);
        final int numRanks = tmpR[0];
        final int len = tmpR[1];
        final int NB = molecule.getBondCount();
        int[][] origCtab = this.origCtab;
        int[][] origBtab = this.origBtab;

        if (!ignoreMaps) {
            int flags = molecule.getGrinvOptions();
            molecule.setGrinvOptions(flags | 0x20);
            invariants = grinv.recalcCanInv(molecule);
            molecule.setGrinvOptions(flags & ~0x20);
        }
        int newRanks = GraphInvariants.genRanks(invariants, ranks, preferV, len);
        if (newRanks != numRanks && parityAndCTinCanon) {
            newRanks = breakTies(molecule, invariants, ranks, newRanks, origCtab, origBtab, tmpR, preferV);
        }
        if (newRanks != numRanks && parityAndCTinCanon) {
            // Per bond, the cis/trans value of a double bond whose ends both have other neighbors,
            // all of them single-like; 0 when there is none or when it is undefined.
            final int[] notStereoBonds = new int[NB];
            for (int i = 0; i < NB; i++) {
                final MolBond b = molecule.getBond(i);
                final MolAtom a1 = b.getAtom1();
                final MolAtom a2 = b.getAtom2();
                if (b.getType() != MolBond.DOUBLE || a1.getBondCount() <= 1 || a2.getBondCount() <= 1 || !checkForSingleBonds(b))
                    continue;
                final MolAtom ligand1 = b.getCTAtom1();
                final MolAtom ligand2 = b.getCTAtom4();
                final int ct = molecule.getStereo2(b, ligand1, ligand2, true) & CISTRANS;
                notStereoBonds[i] = ct == CISTRANS ? 0 : ct;
            }
            // Double bonds in rings of fewer than eight atoms are left out of this stage.
            final int[][] rings = molecule.getSSSR();
            for (int i = 0; i < rings.length; i++) {
                final int[] ring = rings[i];
                final int l = ring.length;
                if (l < SMALL_R_SIZE) {
                    for (int j = 0; j < l; j++) {
                        final int a1Idx = ring[j];
                        final int a2Idx = ring[(j + 1) % l];
                        notStereoBonds[origBtab[a1Idx][a2Idx]] = 0;
                    }
                }
            }
            newRanks = CTInfoToRanks(molecule, invariants, ranks, newRanks, notStereoBonds, tmpR, preferV);
        }
        int[] notStereoAtoms = null;
        if (newRanks != numRanks && parityAndCTinCanon && wrparinfo) {
            // Parity values 1 and 2 are used; 0 and 3 count as no parity.
            notStereoAtoms = new int[len];
            for (int i = 0; i < len; i++) {
                int x = molecule.getParity(i) & 3;
                notStereoAtoms[i] = x == 3 ? 0 : x;
            }
            newRanks = addParityInfoToRanks(molecule, invariants, ranks, notStereoAtoms, origCtab, tmpR, preferV);
        }
        // Forced split: invariants become 2*(rank+1) and the chosen atom loses one, so it sits
        // between its tie partners and the rank below; e.g. ranks 0,1,1 give 2,4,4, choosing the
        // second atom gives 2,3,4 and ranks 0,1,2. Parity refinement then spreads the split.
        while (newRanks != numRanks) {
            int r = selectFromTiedAtoms(ranks, notStereoAtoms, origCtab, molecule, tmpR, preferV, parityAndCTinCanon);
            for (int i = 0; i < len; i++) {
                if (ranks[i] == -1)
                    invariants[i] = -1;
                else
                    invariants[i] = (ranks[i] + 1) << 1;
            }
            invariants[r] -= 1;
            newRanks = addParityInfoToRanks(molecule, invariants, ranks, notStereoAtoms, origCtab, tmpR, preferV);
        }
    }

    /*
     * @param ranks should be valid rank array.
     * @param tmpR result of numberOfNonNegativeRanks
     * @return selectedAtom 
     */
    private static final int selectFromTiedAtoms(final int[] ranks, final int notStereoAtoms[], final int[][] origCtab,
            final MoleculeGraph mol, final int[] tmpR, final boolean preferV, final boolean parityAndCTinCanon) {
        // With stereo ranking on, parity atoms are tried first: their indexes and ranks are
        // collected and sorted by rank so getTiedIndexFromCommonLigandRank can choose a neighbor
        // whose promotion gives a distinct outcome.
        if (parityAndCTinCanon) {

            int r3 = 0;
            int len = origCtab.length;

            if (notStereoAtoms != null) {
                for (int i = 0; i < len; i++) {
                    if (notStereoAtoms[i] == 0) {
                        //not have parity
                        continue;
                    }
                    r3++;
                }
            }
            if (r3 > 0) {
                final int[][] r = new int[2][r3];
                int rc = 0;//rankCounter
                for (int i = 0; i < len; i++) {
                    if (notStereoAtoms[i] == 0) {
                        //not have parity
                        continue;
                    }
                    r[0][rc] = i;
                    r[1][rc++] = ranks[i];
                }
                ArrayTools.sortDescending(r[1], r[0]);
                int res = getTiedIndexFromCommonLigandRank(r, origCtab, ranks, notStereoAtoms, mol, tmpR, preferV);
                if (res >= 0)
                    return res;
            }
        }

        // Fallback: the lowest rank held by more than one atom, returning its lowest-index atom;
        // e.g. ranks 0,1,1,2 give index 1. A rank with no atoms also ends the loop, with -1.
        int rank = -1;
        int noAtomsWithRank;
        int retIdx = -1;
        do {
            rank++;
            noAtomsWithRank = 0;
            retIdx = -1;
            for (int i = 0; i < ranks.length; i++) {
                if (ranks[i] == rank) {
                    if (retIdx < 0)
                        retIdx = i;
                    noAtomsWithRank++;
                }
            }
        } while (noAtomsWithRank == 1);
        return retIdx;
    }

    /*
     * @param r r[0] contains the atoms having parity information, r[1] contains their ranks in descending order
     */
    private static final int getTiedIndexFromCommonLigandRank(final int[][] r, final int[][] origCtab, final int[] ranks,
            final int[] notStereoAtoms, final MoleculeGraph mol, final int[] tmpR, final boolean preferV) {
        // Entries are sorted by descending rank, so scanning from the end visits the lowest ranks
        // first; the scan stops at the first rank change after candidates were found, keeping a
        // single rank group.
        final int[] rPoint = r[0];
        final int[] rankCounter = r[1];
        int[] lessThan3 = new int[rPoint.length];

        int lessCounter = 0;
        for (int i = rPoint.length - 1; i >= 0; --i) {
            if (i < rPoint.length - 1 && rankCounter[i] != rankCounter[i + 1] && lessCounter > 0)
                break;
            int a = rPoint[i];

            // Only parity atoms with at most one pair of tied neighbors are candidates.
            if (getCommonRankCount(origCtab[a], ranks) < 3) {
                lessThan3[lessCounter++] = a;
            }
        }

        // Each candidate picks a neighbor to promote; the candidate whose resulting parity set
        // getDistinctSetIdx picks decides the returned atom.
        if (lessCounter > 0) {
            BitSet[] permutated = new BitSet[lessCounter];
            int[] equal = new int[lessCounter];
            for (int i = 0; i < lessCounter; i++) {
                permutated[i] = new BitSet();
                equal[i] = getAtomIdxBasedOnParity(lessThan3[i], origCtab, ranks, notStereoAtoms, permutated[i], mol, tmpR, preferV);
            }
            int resultIdx = getDistinctSetIdx(permutated, 0);
            if (resultIdx == -1)
                return -1;
            return equal[resultIdx];
        }
        return -1;
    }

    /*
     * Counts the neighbors having a common rank; returns 3 if there are more than one such group.
     */
    private static final int getCommonRankCount(final int[] neighborList, final int[] ranks) {
        // Returns 1 plus the number of neighbors that have exactly one later neighbor of equal
        // rank, giving 3 once two such pairs exist; e.g. ranks 5,5,7 give 2 and 5,5,6,6 give 3. A
        // neighbor with two later equals stops the scan at once, so 5,5,5 gives 1.
        int c = 0;
        for (int i = 0; i < neighborList.length; i++) {
            int count = 0;
            int rank = ranks[neighborList[i]];
            for (int j = i + 1; j < neighborList.length; j++) {
                if (rank == ranks[neighborList[j]] && ++count > 1)
                    break;
            }
            if (count > 1)
                break;
            if (count == 1)
                ++c;
            if (c > 1)
                return 3;
        }
        return ++c;
    }

    /*
     * Tries to break the tie at each equally ranked neighbor and collects the resulting parity states.
     */
    static final int getAtomIdxBasedOnParity(int atomIdx, int[][] origCtab, int[] ranks, final int[] notStereoAtoms, BitSet distinct,
            MoleculeGraph mol, final int[] tmpR, final boolean preferV) {
        // For each neighbor in the first tied group of atomIdx, ranks are re-derived as if that
        // neighbor were promoted, and every parity atom's resulting state is recorded as bit
        // 2*rank or 2*rank+1, both bits when undetermined. The neighbor whose set
        // getDistinctSetIdx picks is returned and its set is or-ed into distinct.
        final int[] neighborList = origCtab[atomIdx];
        final int len = ranks.length;
        final int[] ranks2 = new int[len];
        final int[] notStereoAtoms1 = new int[len];
        final long[] invariants = new long[len];
        final int[] equalRankAtoms = getEquals(neighborList, ranks);
        BitSet[] perms = new BitSet[equalRankAtoms.length];
        for (int k = 0; k < equalRankAtoms.length; k++) {
            perms[k] = new BitSet();
            // addParityInfoToRanks clears entries of the parity array it works on, so each trial
            // starts from a fresh copy.
            System.arraycopy(notStereoAtoms, 0, notStereoAtoms1, 0, len);
            for (int i = 0; i < len; i++) {
                invariants[i] = (ranks[i] + 1) << 1;
            }
            // Same promotion as in canonicalize: 2*(rank+1), minus one for the chosen neighbor.
            invariants[equalRankAtoms[k]] -= 1;
            addParityInfoToRanks(mol, invariants, ranks2, notStereoAtoms1, origCtab, tmpR, preferV);
            for (int i = 0; i < len; i++) {
                if (notStereoAtoms[i] == 0) {
                    //not have parity
                    continue;
                }
                final int[] nei = origCtab[i];
                // A three-neighbor atom has no fourth index; MAX_VALUE fills that slot, which
                // parityConversion handles like a hydrogen.
                final int pyramid = nei.length == 3 ? Integer.MAX_VALUE : nei[3];
                final int isSameConDir = parityConversion(nei[0], nei[1], nei[2], pyramid, ranks2, mol);
                if (isSameConDir != 0) {
                    // State 0 for parity 1 and 1 for parity 2, inverted when the rank order
                    // reverses the index sign.
                    int stereoStateOfTmp = notStereoAtoms[i] == 1 ? 0 : 1;
                    final int isFinalChange = isSameConDir == 1 ? stereoStateOfTmp : stereoStateOfTmp ^ 1;
                    final int cnt = ranks2[i] * 2 + isFinalChange;
                    perms[k].set(cnt);
                } else {
                    int rankIdx = ranks2[i] * 2;
                    perms[k].set(rankIdx);
                    perms[k].set(rankIdx + 1);
                }
            }
        }
        int resultIdx = getDistinctSetIdx(perms, 0);
        if (resultIdx == -1)
            return -1;
        distinct.or(perms[resultIdx]);

        return equalRankAtoms[resultIdx];
    }

    /*
     * @param idx the bits are searched from this position.
     */
    static final int getDistinctSetIdx(final BitSet[] perms, int idx) {
        // Picks the set whose first bit at or after idx is smallest and unique; on a tie, sets
        // lacking that bit are nulled in place and the search resumes after it. E.g.
        // {1,4},{2},{1,5}: bit 1 ties, {2} is dropped, then 4 beats 5 and index 0 is returned.
        // Returns -1 for a null or empty array.
        final int len = perms != null ? perms.length : -1;
        if (len == 1)
            return 0;
        if (len >= 1) {
            int min = Integer.MAX_VALUE;
            int idxMin = 0;
            boolean eq = false;
            for (int i = perms.length - 1; i >= 0; i--) {
                if (perms[i] == null)
                    continue;
                int prevPos = perms[i].nextSetBit(idx);
                if (prevPos < min) {
                    min = prevPos;
                    idxMin = i;
                    eq = false;
                } else if (prevPos == min) {
                    eq = true;
                }
            }
            if (!eq)
                return idxMin;
            else if (min != Integer.MAX_VALUE && min != -1) {
                for (int i = perms.length - 1; i >= 0; i--) {
                    if (perms[i] == null)
                        continue;
                    if (!perms[i].get(min))
                        perms[i] = null;
                }
                int ret = getDistinctSetIdx(perms, min + 1);
                return ret < 0 ? idxMin : ret;
            }
        }
        return -1;
    }

    /*
     * Returns the first group of neighbors having the same rank, or an empty array.
     */
    static int[] getEquals(int[] neighborList, int[] ranks) {
        // Scans neighbors in order and returns the first one whose rank is shared, together with
        // all later neighbors of that rank; e.g. ranks 3,5,5 give the last two neighbors. An empty
        // array means every neighbor rank is distinct.
        final int len = neighborList.length;
        final int[] equal = new int[len];
        for (int i = 0; i < len; i++) {
            int count = 0;
            int rank = ranks[neighborList[i]];
            equal[count] = neighborList[i];
            for (int j = i; j < len; j++) {
                if (rank == ranks[neighborList[j]])
                    equal[count++] = neighborList[j];
            }
            if (count > 1) {
                int[] ret = new int[count];
                System.arraycopy(equal, 0, ret, 0, count);
                return ret;
            }
        }
        return new int[0];
    }

    /**
     * Refines ties by neighbor bonds: an atom's new invariant is the sum over ranked neighbors of
     * a bond weight times the prime of the neighbor's rank, and the old rank stays dominant
     * through an added (max+1)*rank. Bond type 4 weighs 3, types 1 to 3 weigh 2, 4 and 6, others
     * 0. Invariants end up holding the ranks.
     */
    public static int breakTies(MoleculeGraph mol, long[] invariants, int[] ranks, int newRanks, int[][] origCtab, int[][] origBtab, int[] tmpR,
            boolean preferV) {
        final int numRanks = tmpR[0];
        final int len = tmpR[1];
        final long primesP[] = GraphInvariants.getPrimeNumbers(numRanks);
        int prevRanks;
        do {
            long maxInv = 0;
            for (int ii = 0; ii < len; ii++) {
                if (ranks[ii] == -1)
                    continue;
                int[] conn = origCtab[ii];
                int[] bondConn = origBtab[ii];
                long inv = 0;
                for (int j = 0; j < conn.length; j++) {
                    int NIdx = conn[j];

                    if (ranks[NIdx] == -1)
                        continue;

                    MolBond b = mol.getBond(bondConn[NIdx]);
                    int type = b.getType();
                    type = type == 4 ? 3 : (type <= 3 ? type << 1 : 0);
                    inv += type * primesP[ranks[NIdx]];
                }
                if (inv > maxInv)
                    maxInv = inv;
                invariants[ii] = inv;
            }
            // E.g. ranks A0, B1, C1 with sums 10, 6, 8: max+1 is 11, giving 10, 17, 19, so B and C
            // split while both stay above A.
            maxInv++;
            for (int ii = 0; ii < len; ii++) {
                if (ranks[ii] == -1)
                    invariants[ii] = -1;
                else
                    invariants[ii] += maxInv * ranks[ii];
            }
            // The loop repeats while a round adds ranks and not every ranked atom is yet distinct.
            prevRanks = newRanks;
            newRanks = GraphInvariants.genRanks(invariants, ranks, preferV, len);
        } while (prevRanks < newRanks && newRanks < numRanks);
        for (int ii = 0; ii < len; ii++) {
            invariants[ii] = ranks[ii];
        }

        return newRanks;
    }

    /*
     * Refines the ranks with the cis/trans information of the double bonds.
     */
    public static int CTInfoToRanks(MoleculeGraph mol, long[] invariants, int[] ranks, int newRanks, int[] bondStereo, int[] tmpR,
            boolean preferV) {

        // Each stereo double bond whose two ends each have two differently ranked other ligands
        // adds its cis/trans value, re-expressed against the lowest-ranked ligand at each end, to
        // the invariants of both ends. Its entry in bondStereo is then zeroed so it counts once;
        // the array is consumed in place.
        int[][] ctab = mol.getCtab();
        int[][] btab = mol.getBtab();

        final int numRanks = tmpR[0];
        final int len = tmpR[1];

        // Invariants restart from zero; the ranks carry the existing order into each round.
        Arrays.fill(invariants, 0);

        int prevRanks;

        do {
            long maxInv = 0;
            for (int ii = 0; ii < len; ii++) {
                if (ranks[ii] == -1)
                    continue;
                int[] conn = ctab[ii];
                int[] bondConn = btab[ii];
                for (int j = 0; j < conn.length; j++) {
                    int nIdx = conn[j];
                    int bIdx = bondConn[nIdx];

                    if (bondStereo[bIdx] == 0)
                        continue;

                    MolBond b = mol.getBond(bIdx);
                    MolAtom a1;
                    MolAtom a2;
                    if (allLigandRankDiffer(ii, nIdx, ctab, ranks)) {
                        int ligI1 = getSmallestRank(ii, nIdx, ctab, ranks);
                        int ligI2 = getSmallestRank(nIdx, ii, ctab, ranks);
                        // transformCT takes the ligands in bond-atom order, so they are swapped
                        // when ii is the bond's second atom.
                        if (mol.getAtom(ii) == b.getAtom1()) {
                            a1 = mol.getAtom(ligI1);
                            a2 = mol.getAtom(ligI2);
                        } else {
                            a2 = mol.getAtom(ligI1);
                            a1 = mol.getAtom(ligI2);
                        }
                    } else {
                        continue;
                    }

                    int stereoToConv = bondStereo[bIdx];
                    int conv = b.transformCT(a1, a2, stereoToConv);
                    bondStereo[bIdx] = 0;

                    invariants[ii] += conv;
                    if (ranks[nIdx] != -1)
                        invariants[nIdx] += conv;
                }
                // Every ranked atom gets 1 added, so an atom without a stereo bond still has a
                // nonzero invariant.
                invariants[ii] += 1;
                if (ranks[ii] > maxInv)
                    maxInv = ranks[ii];
            }

            maxInv++;
            for (int ii = 0; ii < len; ii++) {
                if (ranks[ii] == -1)
                    continue;
                invariants[ii] += maxInv * ranks[ii];
            }

            prevRanks = newRanks;

            // makeRanks then spreads the new order over the neighbor lists, reading the ranks just
            // produced as invariants.
            GraphInvariants.genRanks(invariants, ranks, preferV, len);

            for (int ii = 0; ii < len; ii++) {
                if (ranks[ii] == -1)
                    continue;
                invariants[ii] = ranks[ii];
            }

            newRanks = GraphInvariants.makeRanks(ctab, invariants, ranks, preferV);

        } while (prevRanks < newRanks && newRanks < numRanks);

        for (int ii = 0; ii < len; ii++) {
            if (ranks[ii] == -1)
                continue;
            invariants[ii] = ranks[ii];
        }

        return newRanks;
    }

    /*
     * @return true if the other ligands of both given atoms have different ranks.
     */
    static boolean allLigandRankDiffer(int i1, int i2, int[][] origCtab, int[] ranks) {
        // False if either end has more than three neighbors or its other ligands share a rank. An
        // end with one other ligand passes, because the unset slot keeps MIN_VALUE; an end with
        // none fails, both slots staying MIN_VALUE.
        int[] ligands;
        ligands = origCtab[i1];

        if (ligands.length > 3)
            return false;

        int oneBranch = Integer.MIN_VALUE;
        int otherBranch = Integer.MIN_VALUE;

        for (int i = 0; i < ligands.length; i++) {
            if (ligands[i] == i2)
                continue;
            if (oneBranch == Integer.MIN_VALUE)
                oneBranch = ranks[ligands[i]];
            else
                otherBranch = ranks[ligands[i]];
        }

        if (oneBranch == otherBranch)
            return false;

        ligands = origCtab[i2];

        if (ligands.length > 3)
            return false;

        oneBranch = Integer.MIN_VALUE;
        otherBranch = Integer.MIN_VALUE;

        for (int i = 0; i < ligands.length; i++) {
            if (ligands[i] == i1)
                continue;
            if (oneBranch == Integer.MIN_VALUE)
                oneBranch = ranks[ligands[i]];
            else
                otherBranch = ranks[ligands[i]];
        }

        if (oneBranch == otherBranch)
            return false;
        return true;
    }

    /**
     * Neighbor of ai other than ex with the lowest rank, the first one on ties, or -1 when ai has
     * no other neighbor.
     */
    static int getSmallestRank(int ai, int ex, int[][] origCtab, int[] ranks) {
        int[] linkedAtoms = origCtab[ai];
        int sr = Integer.MAX_VALUE;
        int sai = -1;
        for (int i : linkedAtoms) {
            if (i == ex)
                continue;
            if (ranks[i] < sr) {
                sr = ranks[i];
                sai = i;
            }
        }
        return sai;
    }

    /**
     * Refines the ranks from the given invariants until they are stable: an atom's invariant is
     * the product of its ranked neighbors' primes, times a prime chosen from its parity in rank
     * order, and each old rank class is split by ascending invariant with the class order kept.
     * Each parity entry is cleared once used, so parities changes in place. Returns the rank
     * count.
     */
    static int addParityInfoToRanks(MoleculeGraph mol, long[] invariants, int[] ranks, int[] parities, int[][] origCtab, int[] tmpR,
            boolean preferV) {
        final int numRanks = tmpR[0];
        final int len = tmpR[1];
        final long[] primesP = GraphInvariants.getPrimeNumbers(numRanks);
        int newRanks = GraphInvariants.genRanks(invariants, ranks, preferV, len);
        final int[] refinedRanks = new int[origCtab.length];
        boolean changed;
        do {
            for (int ii = 0; ii < len; ii++) {
                if (ranks[ii] == -1)
                    continue;
                final int[] conn = origCtab[ii];
                final int connLen = conn.length;
                long inv = 1;
                for (int j = 0; j < connLen; j++) {
                    int nIdx = conn[j];
                    if (ranks[nIdx] != -1)
                        inv *= primesP[ranks[nIdx]];
                }
                if (parities != null && parities[ii] != 0) {
                    int conv = parityConversion(conn[0], conn[1], conn[2], connLen == 3 ? Integer.MAX_VALUE : conn[3], ranks, mol);
                    if (conv != 0) {
                        // The parity in rank order is parities[ii] when the signs agree and the
                        // other value when they differ (^3 swaps 1 and 2); parity 1 then picks
                        // prime index 1, parity 2 index 2.
                        inv *= primesP[(conv == 1 ? parities[ii] : parities[ii] ^ 3) == 1 ? 1 : 2];
                        parities[ii] = 0;
                    }
                }
                invariants[ii] = inv;
            }
            int rankCounter = 0;
            for (int ii = 0; ii < len; ii++)
                refinedRanks[ii] = -1;
            // E.g. a class of rank 2 whose atoms have invariants 15, 10, 15 becomes two ranks: the
            // atom with 10 first, the two with 15 next.
            for (int rank = 0; rank < newRanks; rank++) {
                int count;
                do {
                    count = 0;
                    long minInv = Long.MAX_VALUE;
                    for (int ii = 0; ii < len; ii++) {
                        if (refinedRanks[ii] == -1 && ranks[ii] == rank) {
                            count++;
                            if (invariants[ii] < minInv)
                                minInv = invariants[ii];
                        }
                    }
                    if (count != 0) {
                        for (int ii = 0; ii < len; ii++) {
                            if (ranks[ii] == rank && invariants[ii] == minInv)
                                refinedRanks[ii] = rankCounter;
                        }
                        rankCounter++;
                    }
                } while (count != 0);
            }
            changed = false;
            // Repeats until a round leaves every rank unchanged.
            for (int ii = 0; ii < len && !changed; ii++)
                changed = refinedRanks[ii] != ranks[ii];
            System.arraycopy(refinedRanks, 0, ranks, 0, len);
            newRanks = rankCounter;
        } while (changed);
        return newRanks;
    }

    /*
     * @return 1 if the parity sign is the same for the atom indexes and for the ranks, -1 if differs, 0 if undefined
     */
    static int parityConversion(int a1, int a2, int a3, int a4, int[] ranks, MoleculeGraph mol) {
        // Non-isotopic hydrogens become MAX_VALUE in both orderings, so a hydrogen counts as the
        // largest entry; the parity sign of the four indexes is compared with the sign of their
        // ranks.
        final int i1 = isHydrogen(mol.getAtom(a1)) ? Integer.MAX_VALUE : a1;
        final int i2 = isHydrogen(mol.getAtom(a2)) ? Integer.MAX_VALUE : a2;
        final int i3 = isHydrogen(mol.getAtom(a3)) ? Integer.MAX_VALUE : a3;
        final int i4 = a4 != Integer.MAX_VALUE && !isHydrogen(mol.getAtom(a4)) ? a4 : Integer.MAX_VALUE;
        final int idxSign = MolAtom.paritySign(i1, i2, i3, i4);
        if (idxSign == 0)
            return 0;
        final int rankSign = MolAtom.paritySign(i1 == Integer.MAX_VALUE ? Integer.MAX_VALUE : ranks[i1],
                i2 == Integer.MAX_VALUE ? Integer.MAX_VALUE : ranks[i2],
                i3 == Integer.MAX_VALUE ? Integer.MAX_VALUE : ranks[i3],
                i4 == Integer.MAX_VALUE ? Integer.MAX_VALUE : ranks[i4]);
        if (rankSign == 0)
            return 0;
        return idxSign == rankSign ? 1 : -1;
    }

    /**
     * Depth-first walk in rank order that fixes the written order. At each atom the lowest-ranked
     * unvisited neighbor is followed; other neighbors reaching it through unvisited atoms are
     * queued as ring closures, and extra neighbors beyond those make a branch point. Flags for
     * each position are written into invariants, and closeRings numbers the closures once every
     * atom is placed. Returns the number of placed atoms.
     */
    private int determineSmilesAtomOrder(final long[] invariants, int[][] ringStack) {
        final MoleculeGraph molecule = this.molecule;
        final int[][] origCtab = this.origCtab;
        final int NA = origCtab.length;
        originalQueryAromaticity = new int[NA];
        final int[] origBtab2 = this.origBtab2;
        int topStackIdx = 0;
        int bpStackIdx = 0;
        // Ring-closure pairs (atom, partner) are pushed here; the size leaves room for a pair for
        // every ordered pair of atoms.
        final int[] stack = new int[2 * NA * (NA - 1)];
        // Branch points, popped when an atom has no unvisited neighbor left.
        final int[] bpStack = new int[NA];
        final boolean[] tmpVisited = new boolean[NA];
        final boolean[] visitedAtoms = new boolean[NA];
        final int[] smilesPos = new int[NA];
        final int[] ranks = new int[NA];
        boolean prevClusterEnded = true;

        // Ranks come from the initial invariants before the same array is reused for flags.
        canonicalize(invariants, ranks);

        int nextAtomIdx;
        // The walk starts at the lowest-ranked atom unless option 'I' chose one; an index past the
        // atom count is only reported on stderr.
        if (startingIndex < 0)
            nextAtomIdx = findSmallestRankUnvisitedAtom(ranks, visitedAtoms);
        else {
            if (startingIndex >= NA)
                System.err.println("Invalid starting atomindex,you should consider H atoms that removed");
            nextAtomIdx = startingIndex;
        }

        int currentSmilesLen = 0;
        while (currentSmilesLen < NA && nextAtomIdx != -1) {

            smilesAtoms[currentSmilesLen] = nextAtomIdx;
            ctab2smi[nextAtomIdx] = currentSmilesLen;
            long af = 0;

            MolAtom currentMolAtom = molecule.getAtom(nextAtomIdx);
            int currentCluster;
            // Atoms with a positive 'c' query property are grouped; a group opens only when the
            // previous one has ended.
            if ((currentCluster = currentMolAtom.getQPropAsInt("c")) > 0 && prevClusterEnded)
                af |= F_BEGINCLG;

            // Query aromaticity 1 marks the atom aromatic; any nonzero value also records
            // F_QUERYAROM, and the original value is saved for restoreMolecule.
            int queryAromaticity = currentMolAtom.getQueryAromaticity();
            if (queryAromaticity == 1)
                af |= F_AROMATIC;
            if (queryAromaticity != 0)
                af |= F_QUERYAROM;
            originalQueryAromaticity[nextAtomIdx] = queryAromaticity;

            boolean hasQueryAliphaticB = false;
            // An aromatic bond makes the atom aromatic; for SMARTS the scan goes on to note
            // single-or-aromatic and double-or-aromatic bonds.
            if (queryAromaticity != 2 && queryAromaticity != 3) {
                int[] linkedAtoms = origCtab[nextAtomIdx];
                for (int i = linkedAtoms.length - 1; i >= 0; i--) {
                    int bondType = origBtab2[nextAtomIdx * NA + linkedAtoms[i]] & TYPE_MASK;
                    if (bondType == MolBond.AROMATIC) {
                        af |= F_AROMATIC;
                        if (!querySmarts)
                            break;
                    } else if (bondType == SINGLE_OR_AROMATIC || bondType == DOUBLE_OR_AROMATIC)
                        hasQueryAliphaticB = true;
                }
            }

            int currentAtomNo = currentMolAtom.getAtno();
            boolean isQuerySmartsAtomAny = currentAtomNo == 129;
            // Atom number 129 is handled as 128 for the bound below.
            if (isQuerySmartsAtomAny)
                currentAtomNo = 128;
            // Bound on bonding: the absolute value of the element's first oxidation state when it
            // has any, else 4.
            int bondLimit = MolAtom.numoxstatesOf(currentAtomNo) > 0 ? Math.abs(MolAtom.oxstateOf(currentAtomNo, 0)) : 4;
            // Twice the bond-order sum, corrected by getQueryBondCount for bonds of type 0.
            int validBondSum = currentMolAtom.twicesumbonds(true, false) + getQueryBondCount(currentMolAtom);
            int currentMolCharge = currentMolAtom.getCharge();
            // SMARTS only: an atom with room for more bonds is given query aromaticity 3 and later
            // written as [#n], which in SMARTS matches aromatic and aliphatic forms alike. E.g. an
            // element with bound 4, one single bond and no charge has 4-1-0=3 free valence and is
            // marked.
            if (querySmarts) {
                int freeValence = bondLimit - validBondSum / 2 - currentMolCharge;
                int explicitHC = currentMolAtom.getQPropAsInt("X");
                int msHC = currentMolAtom.getImplicitHcount();
                // A query 'X' property overrides the estimate: X minus implicit H minus bond
                // count, taken as 3 when above 1.
                if (explicitHC >= 0) {
                    int X = explicitHC - msHC - currentMolAtom.getBondCount();
                    freeValence = X > 1 ? 3 : X;
                }
                int valenceProp = currentMolAtom.getValenceProp();
                // A valence property overrides both estimates.
                if (valenceProp >= 0)
                    freeValence = valenceProp - validBondSum / 2;
                // N, O and S get one more unit, and another with option 't' when they are
                // terminal.
                if (currentAtomNo == 7 || currentAtomNo == 8 || currentAtomNo == 16) {
                    freeValence++;
                    if (setTerminalAtomArom && currentMolAtom.getBondCount() == 1)
                        freeValence++;
                }
                if (!isQuerySmartsAtomAny && queryAromaticity == 0 && (af & F_AROMATIC) == 0 && currentMolAtom.getQuerystr() == null
                        && currentAtomNo != 132 && (freeValence > 2 || hasQueryAliphaticB || currentAtomNo == ANY))
                    currentMolAtom.setQueryAromaticity(3);
            }

            smilesPos[nextAtomIdx] = currentSmilesLen;
            visitedAtoms[nextAtomIdx] = true;

            // No unvisited neighbor: the atom ends either a fragment, when no branch is open, or a
            // branch.
            if (countUnvisitedNeighbors(origCtab[nextAtomIdx], visitedAtoms) == 0) {
                if (bpStackIdx <= 0) {
                    int nextCluster = 0;
                    // The last atom needs no fragment end; otherwise the walk jumps to the
                    // lowest-ranked unvisited atom, and comparing 'c' properties decides whether
                    // the group closes here.
                    if (currentSmilesLen != NA - 1) {
                        af |= F_ENDFRAG;
                        nextAtomIdx = findSmallestRankUnvisitedAtom(ranks, visitedAtoms);
                        nextCluster = molecule.getAtom(nextAtomIdx).getQPropAsInt("c");
                    }
                    if (currentCluster != nextCluster) {
                        prevClusterEnded = true;
                        if (currentCluster > 0)
                            af |= F_ENDCLG;
                    } else {
                        prevClusterEnded = false;
                    }
                    // Fragment end: the flags are stored and the loop continues from the jumped-to
                    // atom.
                    invariants[currentSmilesLen] = af;
                    currentSmilesLen++;
                    continue;
                }
                af |= F_ENDBRANCH;
                // Branch end: the branch point is popped and becomes the atom the next step starts
                // from.
                bpStackIdx--;
                nextAtomIdx = bpStack[bpStackIdx];
            }

            // Follow the lowest-ranked unvisited neighbor.
            int nextCandidIdx = findSmallestRankUnvisitedAtom(ranks, visitedAtoms, origCtab[nextAtomIdx]);
            if (nextCandidIdx == -1)
                continue;
            prevClusterEnded = false;
            int oldStackIdx = topStackIdx;
            // Another unvisited neighbor that reaches the candidate through unvisited atoms closes
            // a ring; if that closure would be a double or triple bond the two are swapped, so the
            // multiple bond is walked and the other becomes the closure.
            int nextIndex = findUnvisitedRing(nextAtomIdx, nextCandidIdx, visitedAtoms, tmpVisited, ranks);
            if (nextIndex != -1) {
                int dbType = origBtab2[nextAtomIdx * NA + nextIndex] & TYPE_MASK;
                if (dbType == MolBond.DOUBLE || dbType == MolBond.TRIPLE) {
                    int tmp = nextCandidIdx;
                    nextCandidIdx = nextIndex;
                    nextIndex = tmp;
                }
                topStackIdx = pushRings(nextAtomIdx, nextIndex, nextCandidIdx, topStackIdx, stack, visitedAtoms, tmpVisited, ranks);
            }
            // Each pushed closure is one pair; unvisited neighbors left beyond the closures and
            // the followed one open a branch.
            int pushedRings = (topStackIdx - oldStackIdx) / 2;
            if (countUnvisitedNeighbors(origCtab[nextAtomIdx], visitedAtoms) - pushedRings > 1) {
                af |= F_BEGINBRANCH;
                bpStack[bpStackIdx++] = nextAtomIdx;
            }
            // The edge now being walked is no longer a pending closure.
            topStackIdx = removeRingClosure(stack, topStackIdx, nextAtomIdx, nextCandidIdx);

            int tl = origBtab2[nextAtomIdx * NA + nextCandidIdx] & TYPE_MASK;
            // Stores type+1 of the walked bond in the flag bits read back by generateSmilesString
            // and generateSmilesBonds.
            af |= (tl + 1) << BOND_SHIFT;
            nextAtomIdx = nextCandidIdx;
            invariants[currentSmilesLen] = af;
            currentSmilesLen++;
        }
        // Pairs pushed twice from different atoms are reduced to one.
        topStackIdx = removeSuperfluousRings(stack, topStackIdx);

        // Ring numbers are assigned only after a complete walk.
        if (currentSmilesLen == NA)
            closeRings(topStackIdx, stack, ringStack, origBtab2, smilesPos, ringNumbers, smilesAtoms);

        return currentSmilesLen;
    }

    /**
     * Writes atoms in SMILES order: an optional group parenthesis, the atom token, ring-closure
     * digits with their bond symbols, then parentheses or a dot and the bond symbol to the next
     * atom. stack is scratch for branch points and neighborAtoms is ringAtoms; the order, ring and
     * stereo tables from the earlier passes must already be filled.
     */
    void generateSmilesString(int[] stack, int[][] neighborAtoms) throws MolExportException {
        final MoleculeGraph molecule = this.molecule;
        final boolean wrparinfo = this.wrparinfo;
        final boolean wrdbsEnabled = this.wrdbsEnabled;
        final int spLen = smilesAtoms.length;
        int topStackIdx = 0;
        for (int pos = 0; pos < spLen; pos++) {
            int newAtomIdx = smilesAtoms[pos];

            MolAtom currentAtom = molecule.getAtom(newAtomIdx);
            int finalAtomNo = currentAtom.getAtno();

            long af = atomFlags[pos];
            boolean isNaturallyAromatic = (af & F_AROMATIC) != 0;
            // Atoms answered by isAnyType, and atom number 136 outside SMARTS, take the any token
            // chosen below: 'A' in SMARTS, '*' otherwise.
            boolean isQuerySmartsAtomAny = isAnyType(currentAtom) || !querySmarts && finalAtomNo == 136;
            int queryAromaticity = 0;
            int msHC = currentAtom.getImplicitHcount();
            // Group parentheses exist only in SMARTS; plain output throws here.
            if ((af & F_BEGINCLG) != 0) {
                if (!querySmarts)
                    throwMolExportExceptionSMILES(molecule);
                stringBuffer.append('(');
            }
            // Option 'z': symbol only, lower-cased when aromatic; no brackets, charge or stereo
            // bits come from this branch.
            if (simplestForm) {
                if (finalAtomNo > 0) {
                    String str = MolAtom.symbolOf(finalAtomNo);
                    if (isNaturallyAromatic)
                        str = str.toLowerCase();
                    stringBuffer.append(str);
                }
            } else {
                // Per-atom feature checks, mirroring the molecule-level checks in toSMILES.
                if (!forceQuerySmarts && SMILES_strictness > FULL_FLEXIBLE) {
                    if (CxsmilesExport.hasNonSupportedCxsmartsAtomFeature(currentAtom))
                        throwMolExportException(molecule);
                    if (querySmarts) {
                        if (!cx && hasNonSupportedSmartsAtomFeature(currentAtom))
                            throwMolExportExceptionSMARTS(molecule);
                    } else if (cx) {
                        if (CxsmilesExport.hasNonSupportedCxsmilesAtomFeature(currentAtom))
                            CxsmilesExport.throwMolExportExceptionSMILES(molecule);
                    } else if (hasNonSupportedSmilesAtomFeature(currentAtom))
                        throwMolExportExceptionSMILES(molecule);
                }
                // The bare organic-subset form needs a normal valence, no radical and no valence
                // error.
                boolean isOrganicSubset = isOrganicSubsetLowestNormalValence(currentAtom, querySmarts, af)
                        && currentAtom.getRadical() == 0 && !currentAtom.hasValenceError();
                // Plain N, P and S stay bare only at a valence a reader would infer: N or P at 3,
                // or 5 with fewer than two implicit H; S at 2, or 4 or 6 with fewer than two
                // implicit H.
                if (!querySmarts && isOrganicSubset && !isNaturallyAromatic
                        && (finalAtomNo == 7 || finalAtomNo == 15 || finalAtomNo == 16)) {
                    int valence = currentAtom.getValence();
                    if ((finalAtomNo == 15 || finalAtomNo == 7) && valence != 3 && (valence != 5 || msHC >= 2))
                        isOrganicSubset = false;
                    if (finalAtomNo == 16 && valence != 2 && (valence != 4 || msHC >= 2) && (valence != 6 || msHC >= 2))
                        isOrganicSubset = false;
                }

                String str = isQuerySmartsAtomAny ? querySmarts ? "A" : "*" : MolAtom.symbolOf(finalAtomNo);
                queryAromaticity = currentAtom.getQueryAromaticity();

                if (isNaturallyAromatic && queryAromaticity == 0) {
                    // Aromatic N,P,As,B with implicit H is written in brackets, unless we are writing query SMARTS
                    if (finalAtomNo != 7 && finalAtomNo != 15 && finalAtomNo != 33 && finalAtomNo != 5 || msHC == 0 || querySmarts) {
                        // Atom numbers 128 and 129 are not lower-cased; they get query aromaticity
                        // 1 on the atom instead, which restoreMolecule reverts.
                        if (finalAtomNo != 128 && finalAtomNo != 129) {
                            if (isQuerySmartsAtomAny)
                                str = querySmarts ? "a" : "*";
                            else if (SMILES_strictness > FULL_FLEXIBLE && !MolAtom.isAromaticSMILESSubset(finalAtomNo)) {
                                // An element outside the aromatic subset can't be aromatic in
                                // SMILES and throws; the extended format lower-cases boron, and
                                // SMARTS writes [#n&a].
                                if (cx && finalAtomNo == 5)
                                    str = str.toLowerCase();
                                else {
                                    if (!querySmarts) {
                                        throw new MolExportException("The following atom cannot be aromatic according to the SMILES definition: "
                                                + str);
                                    }
                                    str = "[#" + String.valueOf(finalAtomNo) + "&a]";
                                }
                            } else
                                str = str.toLowerCase();
                        } else {
                            currentAtom.setQueryAromaticity(1);
                        }
                    } else {
                        isOrganicSubset = false;
                    }
                } else if (queryAromaticity == 1) {
                    if (isQuerySmartsAtomAny)
                        str = querySmarts ? "a" : "*";
                    else if (SMILES_strictness > FULL_FLEXIBLE && !MolAtom.isAromaticSMILESSubset(finalAtomNo)) {
                        if (!querySmarts) {
                            throw new MolExportException("The following atom cannot be aromatic according to the SMILES definition: "
                                    + str);
                        }
                        str = "[#" + String.valueOf(finalAtomNo) + "&a]";
                    } else {
                        str = str.toLowerCase();
                    }
                } else if (queryAromaticity == 3) {
                    // Query aromaticity 3 writes the element number without any aromaticity claim.
                    if (isQuerySmartsAtomAny)
                        str = "*";
                    else
                        str = "[#" + String.valueOf(finalAtomNo) + "]";
                }
                if (wrdbsEnabled) {
                    // bit 1: directional bond, bit 2: '/', bit 4: unspecified
                    int ringOrCHAtomFlags = dbsActiveAtoms[pos];
                    // Direction mark for the bond into this atom; a '-' just written for an
                    // aromatic single bond is replaced rather than followed.
                    if ((ringOrCHAtomFlags & 1) != 0) {
                        int stringLen = stringBuffer.length();
                        if (stringLen - 1 > 0 && stringBuffer.charAt(stringLen - 1) == '-')
                            stringBuffer.setCharAt(stringLen - 1, (ringOrCHAtomFlags & 2) != 0 ? '/' : '\\');
                        else
                            stringBuffer.append((ringOrCHAtomFlags & 2) != 0 ? '/' : '\\');
                        if ((ringOrCHAtomFlags & 4) != 0) {
                            if (!querySmarts)
                                throwMolExportExceptionSMILES(molecule);
                            stringBuffer.append('?');
                        }
                    }
                }

                // High flag bits of the atom; any set bit forces brackets and is passed to
                // getAtomSymbol together with the @/@@ bits from tetrahedralMol2Smi.
                int bits = currentAtom.getFlags() & 0xffc0000;

                // Parity is never written on atoms flagged aromatic.
                if (wrparinfo && !isNaturallyAromatic)
                    bits |= tetrahedralMol2Smi(smilesAtoms[pos], neighborAtoms);

                boolean hasBracket = currentAtom.getCharge() != 0 || currentAtom.getMassno() != 0 || bits != 0;

                boolean isQueryAtom = finalAtomNo == 132 || finalAtomNo == 133 || finalAtomNo == 128 || finalAtomNo == 129
                        || currentAtom.getQuerystr() != null || currentAtom.hasSMARTSPropsExcluding("a");
                // Bare symbol when no bracket is needed, the atom is no query atom, and its number
                // is at most 109 or it is an any type.
                if (isOrganicSubset && !hasBracket && !isQueryAtom && (finalAtomNo <= 109 || isQuerySmartsAtomAny)) {
                    stringBuffer.append(str);
                } else if (finalAtomNo == 134) {
                    // Atom number 134: when an RgMolecule is found among the first three parents,
                    // its R-group members are written as a recursive SMARTS list like [$(A),$(B)];
                    // otherwise '[*]', or an H-or-any query in SMARTS.
                    MoleculeGraph parent1 = currentAtom.getParent();
                    MoleculeGraph parent2 = parent1 != null ? parent1.getParent() : null;
                    RgMolecule parentAsRG = parent2 != null && parent2 instanceof RgMolecule ? (RgMolecule)parent2 : null;
                    MoleculeGraph parent3 = parent2 != null ? parent2.getParent() : null;
                    if (parentAsRG == null && parent3 != null && parent3 instanceof RgMolecule) {
                        parentAsRG = (RgMolecule)parent3;
                    }
                    if (parentAsRG == null) {
                        if (!querySmarts)
                            stringBuffer.append("[*]");
                        else
                            stringBuffer.append("[$([#1,*])]");
                    } else {
                        int rgIdx = parentAsRG.findRgroupIndex(currentAtom.getRgroup());
                        int memberCount = rgIdx >= 0 ? parentAsRG.getRgroupMemberCount(rgIdx) : 0;
                        if (memberCount > 0) {
                            stringBuffer.append("[");
                            for (int lc = 0; lc < memberCount; lc++) {
                                stringBuffer.append("$(");
                                stringBuffer.append(parentAsRG.getRgroupMember(rgIdx, lc).toFormat("smarts"));
                                if (lc < memberCount - 1)
                                    stringBuffer.append("),");
                            }
                            stringBuffer.append(")]");
                        } else if (!querySmarts)
                            stringBuffer.append("[*]");
                        else
                            stringBuffer.append("[$([#1,*])]");
                    }
                } else if (finalAtomNo != 130) {
                    // Atom number 130 writes nothing; number 0 gives [#0]; otherwise getAtomSymbol
                    // builds the bracket token, with flag 64 added for the extended format.
                    if (finalAtomNo == 0) {
                        stringBuffer.append("[#0]");
                    } else if (finalAtomNo == ANY && !hasBracket && !isQueryAtom)
                        stringBuffer.append(str);
                    else if (querySmarts)
                        stringBuffer.append(currentAtom.getAtomSymbol(17, bits, null, null));
                    else
                        stringBuffer.append(currentAtom.getAtomSymbol(1 | (cx ? 64 : 0), bits, null, null));
                }
            }
            final int[] bondWords = this.origBtab2;
            final int[][] btab = molecule.getBtab();

            // Ring-closure slots are scanned from the last; each used slot writes its bond symbol
            // when needed and then the digit, with '%' from 10 on, e.g. ring 12 gives %12.
            final int[] currentRingNumbers = ringNumbers[newAtomIdx];
            for (int i = currentRingNumbers.length - 1; i >= 0; --i) {
                int ringNo = currentRingNumbers[i];
                if (ringNo != -1) {
                    int neibIdx = neighborAtoms[newAtomIdx][i];
                    int btabW = bondWords[newAtomIdx * spLen + neibIdx];
                    int bondType = btabW & TYPE_MASK;
                    MolAtom neiAtom = molecule.getAtom(neibIdx);
                    int neiAtomAromaticity = neiAtom.getQueryAromaticity();
                    final String queryStr = molecule.getBond(btab[newAtomIdx][neibIdx]).getQuerystr();
                    boolean isQueryStrAtomsPresentSmarts = querySmarts
                            && (currentAtom.getQuerystr() != null || neiAtom.getQuerystr() != null);
                    boolean isNeiAtomAnyInSmarts = neiAtom.getAtno() == ANY;
                    boolean isQueryAromaticBtwAnyAtom = querySmarts && bondType == MolBond.AROMATIC
                            && (finalAtomNo == ANY || isNeiAtomAnyInSmarts);
                    // Query strings on either atom, or an aromatic bond touching an any atom,
                    // force an explicit bond in SMARTS.
                    if (isQueryStrAtomsPresentSmarts || isQueryAromaticBtwAnyAtom) {
                        appendBond(stringBuffer, btabW, queryStr, querySmarts, molecule);
                    } else if (bondType != MolBond.SINGLE && bondType != MolBond.AROMATIC
                            && (bondType != SINGLE_OR_AROMATIC || queryAromaticity != 3 || neiAtomAromaticity != 3)) {
                        appendBond(stringBuffer, btabW, queryStr, querySmarts, molecule);
                    } else if (bondType == MolBond.SINGLE && isNaturallyAromatic && (atomFlags[ctab2smi[neibIdx]] & F_AROMATIC) != 0) {
                        // A single bond between two aromatic atoms is written '-' so it isn't read
                        // as aromatic.
                        stringBuffer.append('-');
                    } else if (wrdbsEnabled) {
                        // Otherwise only a direction mark is written, taken from the ring slot
                        // table.
                        int bondFlags = dbsActiveRingAtomFlags[pos][i];
                        if ((bondFlags & 1) != 0) {
                            stringBuffer.append((bondFlags & 2) != 0 ? '/' : '\\');
                            if ((bondFlags & 4) != 0) {
                                if (!querySmarts)
                                    throwMolExportExceptionSMILES(molecule);
                                stringBuffer.append('?');
                            }
                        }
                    }
                    if (ringNo >= 10)
                        stringBuffer.append('%');
                    stringBuffer.append(ringNo);
                }
            }
            final int nextPos = pos + 1;
            final int nextAtom = nextPos < spLen ? smilesAtoms[nextPos] : -1;

            // Type of the bond walked out of this atom, decoded from the flag bits; -1 when none
            // was stored.
            int bondOrder = (int)((af >> BOND_SHIFT) & 0xf) - 1;
            boolean prevWasWrittenAr = false;
            if ((af & F_ENDBRANCH) != 0) {
                stringBuffer.append(')');
                if (simplestForm) { //there is nothing inside the branch, '()'
                    int ll = stringBuffer.length();
                    if (stringBuffer.charAt(ll - 2) == '(')
                        stringBuffer.setLength(ll - 2);
                }
                // After ')' a single bond between the branch point and the next atom, both
                // aromatic, gets an explicit '-' or direction mark so it isn't read as aromatic;
                // prevWasWrittenAr keeps the later bond step from writing it again.
                final int tmpIdx = stack[topStackIdx - 1];
                final int tmpDabIdx = pos + 1;
                if (bondOrder == 1 && nextAtom != -1 && (af & F_BEGINBRANCH) == 0
                        && (atomFlags[tmpDabIdx] & atomFlags[tmpIdx] & F_AROMATIC) != 0) {
                    if (wrdbsEnabled) {
                        int bondFlags = dbsActiveAtoms[tmpDabIdx];
                        if ((bondFlags & 1) != 0) {
                            stringBuffer.append((bondFlags & 2) != 0 ? '/' : '\\');
                            if ((bondFlags & 4) != 0) {
                                if (!querySmarts)
                                    throwMolExportExceptionSMILES(molecule);
                                stringBuffer.append('?');
                            }
                        } else
                            stringBuffer.append('-');
                    } else
                        stringBuffer.append('-');
                    prevWasWrittenAr = true;
                }
            }
            if ((af & F_ENDCLG) != 0) {
                if (!querySmarts)
                    throwMolExportExceptionSMILES(molecule);
                stringBuffer.append(')');
            }
            //the last atom is written
            if (nextAtom == -1)
                return;
            if ((af & F_ENDFRAG) != 0)
                stringBuffer.append('.');
            else {
                // Open a branch and remember the branch point; on an atom that also ends a branch
                // the current top is duplicated, matching the pop below.
                if ((af & F_BEGINBRANCH) != 0) {
                    stringBuffer.append('(');
                    if ((af & F_ENDBRANCH) == 0)
                        stack[topStackIdx++] = pos;
                    else {
                        //copy top index when we have consecutive "))"
                        stack[topStackIdx] = stack[topStackIdx - 1];
                        topStackIdx++;
                    }
                }
                int origIdx;
                // The bond to the next atom starts from the branch point, so the atom, its
                // aromaticity and later the bond word are taken from there.
                if ((af & F_ENDBRANCH) != 0) {
                    origIdx = topStackIdx - 1 >= 0 ? stack[topStackIdx - 1] : stack[topStackIdx];
                    topStackIdx--;
                    newAtomIdx = smilesAtoms[origIdx];
                    currentAtom = molecule.getAtom(newAtomIdx);
                    isNaturallyAromatic = (atomFlags[origIdx] & F_AROMATIC) != 0;
                    queryAromaticity = currentAtom.getQueryAromaticity();
                } else {
                    origIdx = pos;
                }

                int btabW = bondWords[newAtomIdx * spLen + nextAtom];
                int bondType = btabW & TYPE_MASK;

                final String queryStr = molecule.getBond(btab[newAtomIdx][nextAtom]).getQuerystr();
                final MolAtom nextMolAtom = molecule.getAtom(nextAtom);
                boolean isQueryStrAtomsPresentSmarts = querySmarts
                        && (currentAtom.getQuerystr() != null || nextMolAtom.getQuerystr() != null);
                boolean isNextAtomAnyInSmarts = nextMolAtom.getAtno() == ANY;
                boolean isQueryAromaticBtwAnyAtom = querySmarts && bondType == MolBond.AROMATIC
                        && (finalAtomNo == ANY || isNextAtomAnyInSmarts);

                if (isQueryStrAtomsPresentSmarts || isQueryAromaticBtwAnyAtom) {
                    appendBond(stringBuffer, btabW, queryStr, querySmarts, molecule);
                } else {
                    boolean isNextAtomAromatic = (atomFlags[nextPos] & F_AROMATIC) != 0;
                    int nextMolAtomArom = nextMolAtom.getQueryAromaticity();

                    // Molecule bond index of this edge, then its row in the stereo tables.
                    int smi2OrigBond = origBtab[smilesAtoms[origIdx]][nextAtom];

                    int smiBondIdx = smilesBondIdx[smi2OrigBond];

                    // Ring membership comes from the stereo table when it exists, else from
                    // ringbond.
                    boolean isRingBond = this.wrdbsEnabled ? (dbsActiveBonds[smiBondIdx][0] & FRING) != 0 : this.ringbond[smi2OrigBond];

                    boolean isNextAtomDirectional = this.wrdbsEnabled ? (dbsActiveAtoms[nextPos] & 1) != 0 : false;

                    if (bondType == MolBond.SINGLE) {
                        // An end counts as aliphatic when it is not aromatic by flag and its query
                        // aromaticity is 0 or 2.
                        boolean hasAliphaticEnd = !isNaturallyAromatic && (queryAromaticity == 0 || queryAromaticity == 2)
                                || !isNextAtomAromatic && (nextMolAtomArom == 0 || nextMolAtomArom == 2);

                        // A single bond with extra bits at an aliphatic end writes only its
                        // topology; between aromatic ends '-' is written unless a direction mark
                        // follows, one was already written, or option 't' is set.
                        if (btabW != MolBond.SINGLE && hasAliphaticEnd) {
                            appendTopology(stringBuffer, btabW, querySmarts, molecule);
                        } else if (!hasAliphaticEnd && !isNextAtomDirectional && !prevWasWrittenAr && !setTerminalAtomArom)
                            appendBond(stringBuffer, btabW, queryStr, querySmarts, molecule);
                    } else if (bondType == MolBond.AROMATIC && (!isRingBond || !isNaturallyAromatic || !isNextAtomAromatic || btabW != MolBond.AROMATIC)) {
                        // An aromatic bond stays implicit only as a ring bond between two aromatic
                        // atoms with a plain bond word.
                        appendBond(stringBuffer, btabW, queryStr, querySmarts, molecule);
                    } else if (bondType == SINGLE_OR_AROMATIC && (btabW != SINGLE_OR_AROMATIC
                            || !isNaturallyAromatic && queryAromaticity != 1 && queryAromaticity != 3
                            || !isNextAtomAromatic && nextMolAtomArom != 1 && nextMolAtomArom != 3)) {
                        // Single-or-aromatic stays implicit only with a plain word between atoms
                        // that are aromatic or have query aromaticity 1 or 3.
                        appendBond(stringBuffer, btabW, queryStr, querySmarts, molecule);
                    } else if (bondType == ANYBOND || bondType == MolBond.DOUBLE || bondType == MolBond.TRIPLE || bondType == SINGLE_OR_DOUBLE
                            || bondType == DOUBLE_OR_AROMATIC) {
                        appendBond(stringBuffer, btabW, queryStr, querySmarts, molecule);
                    }
                }
            }
        }
    }

    void appendTopology(StringBuffer stringBuffer, int btabW, boolean querySmarts, MoleculeGraph molecule) throws MolExportException {
        // Topology field 0xc00 of the bond word: 1024 writes '@', 2048 writes '!@'; any topology
        // throws in plain output.
        final int topology = btabW & 0xc00;
        if (topology != 0 && !querySmarts)
            throwMolExportExceptionSMILES(molecule);
        if (topology == 1024)
            stringBuffer.append("@");
        else if (topology == 2048)
            stringBuffer.append("!@");
    }

    void appendBond(StringBuffer stringBuffer, int btabW, String queryStr, boolean querySmarts, MoleculeGraph molecule)
            throws MolExportException {
        // A query-string bond is written verbatim; in plain output the exception follows after the
        // string is appended.
        if ((btabW & QUERY_STR) == QUERY_STR) {
            stringBuffer.append(queryStr);
            if (!querySmarts) {
                throwMolExportExceptionCXSMILES(molecule);
            }
            return;
        }
        final int bondType = btabW & TYPE_MASK;
        // Types above aromatic or below single are rejected in plain output, except coordination
        // bonds in the extended format.
        if ((bondType > MolBond.AROMATIC || bondType < MolBond.SINGLE) && !querySmarts && (!cx || bondType != MolBond.COORDINATION)) {
            throwMolExportExceptionSMILES(molecule);
        }
        final int topology = btabW & 0xc00;
        appendTopology(stringBuffer, btabW, querySmarts, molecule);
        if (bondType == MolBond.SINGLE)
            stringBuffer.append("-");
        else if (bondType == MolBond.DOUBLE)
            stringBuffer.append("=");
        else if (bondType == MolBond.TRIPLE)
            stringBuffer.append("#");
        else if (bondType == MolBond.AROMATIC)
            stringBuffer.append(":");
        else if (bondType == ANYBOND && topology == 0)
            stringBuffer.append("~");
        else if (bondType == SINGLE_OR_DOUBLE) {
            // Composite types repeat the topology before the second alternative, e.g.
            // single-or-double with the '@' topology gives @-,@=.
            stringBuffer.append("-,");
            appendTopology(stringBuffer, btabW, querySmarts, molecule);
            stringBuffer.append("=");
        } else if (bondType == SINGLE_OR_AROMATIC) {
            stringBuffer.append("-,");
            appendTopology(stringBuffer, btabW, querySmarts, molecule);
            stringBuffer.append(":");
        } else if (bondType == DOUBLE_OR_AROMATIC) {
            stringBuffer.append("=,");
            appendTopology(stringBuffer, btabW, querySmarts, molecule);
            stringBuffer.append(":");
        }
    }

    public final int[] getSmilesAtomOrder() {
        // Same internal array as getOriginalAtomIndexes.
        return smilesAtoms;
    }

    /*
     * Pushes the ring closures starting from the given atom and returns the new top stack index.
     */
    private int pushRings(final int i, final int r, final int goUp, int topStackIdx, final int[] stack, final boolean[] btabVisited,
            final boolean visitedAtom[], final int[] ranks) {
        // The pair (i, r) is pushed first; each further unvisited neighbor, other than goUp and r,
        // that lies on a cycle back to i according to findUnvisitedRing is pushed as another
        // closure pair.
        stack[topStackIdx++] = i;
        stack[topStackIdx++] = r;
        int[] linkedAtoms = origCtab[i];
        for (int j = 0; j < linkedAtoms.length; j++) {
            if (linkedAtoms[j] == goUp || linkedAtoms[j] == r || btabVisited[linkedAtoms[j]])
                continue;
            int possibleRingAtom = findUnvisitedRing(i, linkedAtoms[j], btabVisited, visitedAtom, ranks);
            if (possibleRingAtom >= 0) {
                stack[topStackIdx++] = i;
                stack[topStackIdx++] = linkedAtoms[j];
            }
        }
        return topStackIdx;
    }

    /*
     * @return the top stack index after removing the given pair
     */
    private int removeRingClosure(final int[] stack, int topStackIdx, int i, int nextCandidIdx) {
        // Removes every (i, nextCandidIdx) pair, scanning from the top and shifting the pairs
        // above each match down by two.
        int tIdx = topStackIdx;
        while (tIdx >= 2) {
            int a2 = stack[--tIdx];
            int a1 = stack[--tIdx];
            if (!(a1 == i && a2 == nextCandidIdx))
                continue;
            topStackIdx = topStackIdx - 2;
            System.arraycopy(stack, tIdx + 2, stack, tIdx, topStackIdx - tIdx);
        }
        return topStackIdx;
    }

    /*
     * Removes the duplicate entries.
     */
    private int removeSuperfluousRings(final int[] stack, int topStackIdx) {
        // For each pair from the top, an identical pair lower in the stack removes the upper copy.
        int stIdx = topStackIdx;
        while (stIdx >= 2) {
            --stIdx;
            int a2 = stack[stIdx];
            --stIdx;
            int a1 = stack[stIdx];
            int ttIdx = stIdx;
            while (ttIdx >= 2) {
                --ttIdx;
                int aa2 = stack[ttIdx];
                --ttIdx;
                int aa1 = stack[ttIdx];
                if (aa1 == a1 && aa2 == a2) {
                    topStackIdx = topStackIdx - 2;
                    System.arraycopy(stack, stIdx + 2, stack, stIdx, topStackIdx - stIdx);
                    break;
                }
            }
        }
        return topStackIdx;
    }

    /**
     * Pops the pairs, giving them provisional numbers from the pair count down to 1, and records
     * each number and partner in the first free slot of both atoms. The numbers are then
     * renumbered in SMILES order: a first sighting takes the lowest free digit from 1 and a second
     * frees it, so digits are reused, e.g. two separate rings both get 1.
     */
    private static void closeRings(int topStackIdx, int[] stack, int[][] ctab, int[] btab2, int[] smilesPos, int[][] ringNumbers,
            int[] smilesAtoms) {
        final int[] ringDB = new int[topStackIdx / 2 + 1];
        for (int ringCounter = topStackIdx / 2; ringCounter > 0; ringCounter--) {

            int a2 = stack[--topStackIdx];
            int a1 = stack[--topStackIdx];

            int a2Pos = smilesPos[a2];
            int a1Pos = smilesPos[a1];

            int[] ringAt = ringNumbers[a2];
            int m2;
            for (m2 = 0; m2 < ringAt.length && ringAt[m2] != -1; ++m2) {
            }
            ringAt[m2] = ringCounter;
            ctab[a2][m2] = a1;

            ringAt = ringNumbers[a1];
            int m1;
            for (m1 = 0; m1 < ringAt.length && ringAt[m1] != -1; ++m1) {
            }
            ringAt[m1] = ringCounter;
            ctab[a1][m1] = a2;
            //repair the ring directions and the neighbor order
            if (m1 != 0)
                fixUniqueness(a2Pos, m2, a1Pos, m1, ctab, ringNumbers, smilesAtoms);
        }
        //reordering of ring numbers
        BitSet ringNumbersBS = new BitSet(ringDB.length);
        for (int a = 0; a < smilesAtoms.length; a++) {
            int[] ringAt = ringNumbers[smilesAtoms[a]];
            for (int b = ringAt.length - 1; b >= 0; --b) {
                int ringIdx = ringAt[b];
                if (ringIdx >= 0) {
                    if (ringDB[ringIdx] > 0) {
                        int newNumber = ringDB[ringIdx];
                        ringNumbersBS.clear(newNumber);
                        ringAt[b] = newNumber;
                    } else {
                        // nextClearBit(1) starts at 1, so digit 0 is never written.
                        int newNumber = ringNumbersBS.nextClearBit(1);
                        ringDB[ringIdx] = newNumber;
                        ringAt[b] = newNumber;
                        ringNumbersBS.set(newNumber);
                    }
                }
            }
        }
    }

    /*
     * Repair the ring directions and the neighbor order.
     * @param endPos, startPos the positions of the ring closure atoms in smiles
     */
    private static void fixUniqueness(int endPos, final int idxInEnd, final int startPos, final int idxInStart, final int[][] ringAtoms,
            final int[][] ringNumbers, final int[] smilesAtoms) {
        // When an atom written between the closure's ends uses the number of the start atom's
        // previous slot, the end atom takes that number, the intermediate atom takes the current
        // one, and the two start slots swap partners; it recurses toward lower slots and stops
        // after the first swap.
        final int startAtom = smilesAtoms[startPos];
        final int endAtom = smilesAtoms[endPos];
        for (int i = startPos + 1; i < endPos; i++) {
            //check intermediate atoms for ring openings and closings with same number 
            int[] currentRingNumbers = ringNumbers[smilesAtoms[i]];
            for (int j = 0; j < currentRingNumbers.length; j++) {
                int ringNo = currentRingNumbers[j];
                if (ringNo == -1)
                    continue;
                int prevIdx = idxInStart - 1;
                if (ringNo == ringNumbers[startAtom][prevIdx]) {
                    ringNumbers[endAtom][idxInEnd] = ringNumbers[startAtom][prevIdx];
                    currentRingNumbers[j] = ringNumbers[startAtom][idxInStart];

                    int atom2Tmp = ringAtoms[startAtom][prevIdx];
                    ringAtoms[startAtom][prevIdx] = ringAtoms[startAtom][idxInStart];
                    ringAtoms[startAtom][idxInStart] = atom2Tmp;
                    if (prevIdx > 0)
                        fixUniqueness(endPos, idxInEnd, startPos, prevIdx, ringAtoms, ringNumbers, smilesAtoms);

                    return;
                }
            }
        }
    }

    /**
     * Lowest-ranked unvisited atom, lower index first on ties, or -1 when every atom is visited.
     */
    private static final int findSmallestRankUnvisitedAtom(int[] ranks, boolean[] btabVisited) {
        int minorank = 0;
        int atomIdx = -1;
        for (int i = 0; i < ranks.length; i++)
            if (!btabVisited[i])
                if (atomIdx == -1 || ranks[i] < minorank) {
                    minorank = ranks[i];
                    atomIdx = i;
                }
        return atomIdx;
    }

    private static final int findSmallestRankUnvisitedAtom(int[] ranks, boolean[] btabVisited, int[] linkedAtoms) {
        // The start bound exceeds any rank; -1 when every listed atom is visited.
        int minorank = btabVisited.length + 1;
        int atomIdx = -1;
        for (int k = 0; k < linkedAtoms.length; k++) {
            int a = linkedAtoms[k];
            if (!btabVisited[a] && ranks[a] < minorank) {
                minorank = ranks[a];
                atomIdx = a;
            }
        }
        return atomIdx;
    }

    private int countUnvisitedNeighbors(int[] linkedAtoms, boolean[] btabVisited) {
        int sum = 0;
        for (int i = linkedAtoms.length - 1; i >= 0; --i) {
            if (!btabVisited[linkedAtoms[i]])
                ++sum;
        }
        return sum;
    }

    /*
     * Returns an unvisited neighbor of targetAtomIdx (other than ringAtomIdx) which is
     * connected to ringAtomIdx through unvisited atoms, or -1.
     */
    private int findUnvisitedRing(int targetAtomIdx, int ringAtomIdx, boolean[] btabVisited, boolean[] tmp, int[] ranks) {
        // Neighbors are tried in ascending rank, each with a fresh copy of the visited marks,
        // since areConnected marks atoms as it searches.
        final int[] linkedAtoms = origCtab[targetAtomIdx];
        final int sptol = linkedAtoms.length;
        final int[] tr1 = new int[sptol];
        System.arraycopy(linkedAtoms, 0, tr1, 0, sptol);
        final int[] r = new int[sptol];
        for (int k = 0; k < sptol; k++) {
            r[k] = ranks[linkedAtoms[k]];
        }
        ArrayTools.sortDescending(r, tr1);

        for (int i = sptol - 1; i >= 0; i--) {
            int tmpAtomIdx = tr1[i];
            if (tmpAtomIdx == ringAtomIdx || btabVisited[tmpAtomIdx])
                continue;
            System.arraycopy(btabVisited, 0, tmp, 0, btabVisited.length);
            boolean possible = areConnected(targetAtomIdx, tmpAtomIdx, ringAtomIdx, tmp);
            if (possible)
                return tmpAtomIdx;
        }
        return -1;
    }

    /**
     * Depth-first search from c1 for c2 through unmarked atoms, never stepping straight back to
     * stopAt; every atom reached is marked in visited.
     */
    private boolean areConnected(int stopAt, final int c1, final int c2, final boolean[] visited) {
        final int[] linkedAtoms = origCtab[c1];
        for (final int lpc2 : linkedAtoms) {
            if (lpc2 == stopAt)
                continue;
            if (!visited[lpc2]) {
                visited[lpc2] = true;
                if (lpc2 == c2 || areConnected(c1, lpc2, c2, visited))
                    return true;
            }
        }
        return false;
    }

    /**
     * Fills origBtab2 from the neighbor lists: -1 off the bonds, and for each bond its flags
     * masked with 0xdcf, which keeps the type nibble and the 0xc00 topology field, stored at both
     * i-j and j-i.
     */
    private void createBtab2() {
        MoleculeGraph molecule = this.molecule;
        int NA = molecule.getAtomCount();
        int[][] ctab = origCtab;
        int[][] btab = origBtab;
        origBtab2 = new int[NA * NA];

        final int[] tmpRow = new int[NA];
        for (int i = 0; i < NA; i++)
            tmpRow[i] = -1;
        for (int i = 0; i < NA; i++) {
            System.arraycopy(tmpRow, 0, origBtab2, i * NA, NA);
        }

        for (int i = 0; i < NA; i++) {
            int[] ns = ctab[i];
            for (int j = 0; j < ns.length; j++) {
                final int at2I = ns[j];
                final MolBond b = molecule.getBond(btab[i][at2I]);
                int bt = b.getFlags() & 0xdcf;
                if ((bt & TYPE_MASK) == 0 && b.getQuerystr() != null)
                    bt |= QUERY_STR;
                origBtab2[at2I * NA + i] = bt;
                origBtab2[i * NA + at2I] = bt;
            }
        }
    }

    /**
     * Turns a stored parity, defined over neighbor indexes, into @/@@ bits for the written
     * neighbor order: the atom written before, ring-closure partners by slot, then later atoms. If
     * that order's sign differs from the index order's sign, parity 1 and 2 swap. Returns 0
     * without a usable parity or when the atom has fewer than 3 or more than 4 neighbors.
     */
    private int tetrahedralMol2Smi(int atomIdx, int[][] neighborAtoms) {
        final MoleculeGraph molecule = this.molecule;
        final int NB = origCtab[atomIdx].length;
        if (NB > 4 || NB < 3)
            return 0;

        final int h = origCtab.length + H_OFFSET;
        final int noAtoms = origCtab.length;

        // SMARTS uses the local parity, SMILES the global one.
        final int s = querySmarts ? this.molecule.getLocalParity(atomIdx) : this.molecule.getParity(atomIdx);
        final boolean wedgeBit = (s & 4) == 4;
        int prev = s & 3;
        // Only parity 1 or 2 is converted; the bit with value 4 is carried over unchanged.
        if (prev != 1 && prev != 2) {
            prev = 0;
        } else {
            boolean[] bools = new boolean[2];
            final int[] fst = orderMolType(atomIdx, bools, origCtab, molecule);

            final int fstI = fst[0];
            final int sndI = fst[1];
            final int thrI = fst[2];
            final int frhI = fst[3];
            // Two hydrogen entries (three neighbors with one H, or four with two) leave no parity
            // to write.
            if (thrI == frhI)//two H atoms, no valid parity
                return 0;
            final boolean is3rd = bools[0];
            final boolean hasH = bools[1];

            final int hSmiIdx = hasH ? ctab2smi[fst[4]] : -1;
            final int origSign = MolAtom.paritySign(fstI, sndI, thrI, frhI);

            final int myIdx = ctab2smi[atomIdx];
            int prevIdx = -1;

            // prevIdx becomes the SMILES position of the neighbor written closest before this
            // atom.
            if (myIdx > 0) {
                int[] tmp = new int[4];
                int ll = 0;
                for (int y = 0; y < 5; y++) {
                    if (fst[y] < noAtoms && ctab2smi[fst[y]] < myIdx)
                        tmp[ll++] = ctab2smi[fst[y]];
                }
                for (int m = 1; myIdx - m >= 0; m++) {
                    for (int l = 0; l < ll; l++)
                        if (myIdx - m == tmp[l]) {
                            prevIdx = myIdx - m;
                            m = noAtoms;
                            break;
                        }
                }
            } else if (is3rd) {
                // For a first atom with three neighbors no neighbor is treated as preceding.
                prevIdx = myIdx;
            } else {
                // Otherwise the first atom's preceding neighbor is the partner of the last slot in
                // its leading run of closures, or else its nearest later neighbor in SMILES order.
                int ls = -1;
                int dim = 0;
                int lenDim = ringNumbers[atomIdx].length;
                while (ringNumbers[atomIdx][dim] >= 0 && dim < lenDim) {
                    ls = ctab2smi[neighborAtoms[atomIdx][dim++]];
                }
                if (ls >= 0)
                    prevIdx = ls;
                else {
                    int[] tmp = new int[4];
                    int ll = 0;
                    for (int y = 0; y < 5; y++) {
                        if (fst[y] < noAtoms)
                            tmp[ll++] = ctab2smi[fst[y]];
                    }
                    for (int m = 1; myIdx + m < noAtoms; m++) {
                        for (int l = 0; l < ll; l++)
                            if (myIdx + m == tmp[l]) {
                                prevIdx = myIdx + m;
                                m = noAtoms;
                                break;
                            }
                    }
                }
            }
            //number of ring closures at the atom
            int noAllAtoms = 0;
            // Ring closures count as neighbors written right after the atom, so later positions
            // shift by the closure count.
            for (int y = 0; y < ringNumbers[atomIdx].length; y++) {
                if (ringNumbers[atomIdx][y] >= 0)
                    noAllAtoms++;
            }

            final int fstIdx = ctab2smi[fstI];
            final int sndIdx = ctab2smi[sndI];
            final int thrIdx = ctab2smi[thrI];
            // A fourth entry holding the hydrogen value is kept as it is.
            final int frhIdx = frhI < noAtoms ? ctab2smi[frhI] : frhI;

            // The preceding neighbor is moved to h+1, above every other index.
            final int fstA = fstIdx == prevIdx ? h + 1 : fstIdx;
            final int sndA = sndIdx == prevIdx ? h + 1 : sndIdx;
            final int thrA = thrIdx == prevIdx ? h + 1 : thrIdx;
            final int frhA = frhIdx == prevIdx ? h + 1 : frhIdx;
            final int hA = hSmiIdx == prevIdx ? frhA : hSmiIdx;

            int p1;
            int p2;
            int p3;
            int p4;
            // Cases by closure count: closure partners take positions myIdx+1, +2, +3 in reverse
            // slot order, earlier atoms keep their positions and later ones shift past the
            // closures; e.g. with one closure the partner becomes myIdx+1 and a later neighbor at
            // myIdx+1 becomes myIdx+2.
            if (noAllAtoms == 0) {
                p1 = fstA;
                p2 = sndA;
                p3 = thrA;
                p4 = hasH ? hA : frhA;
            } else if (noAllAtoms == 1) {
                final int ra = ctab2smi[neighborAtoms[atomIdx][0]];
                p1 = fstA == prevIdx ? fstA : (fstA == ra ? myIdx + 1 : (fstA < myIdx ? fstA : fstA + 1));
                p2 = sndA == prevIdx ? sndA : (sndA == ra ? myIdx + 1 : (sndA < myIdx ? sndA : sndA + 1));
                p3 = thrA == prevIdx ? thrA : (thrA == ra ? myIdx + 1 : (thrA < myIdx ? thrA : thrA + 1));
                p4 = hasH ? (hA < myIdx ? hA : hA + 1)
                          : frhA == prevIdx ? frhA : (frhA == ra ? myIdx + 1 : (frhA < myIdx ? frhA : frhA + 1));
            } else if (noAllAtoms == 2) {
                final int rb = ctab2smi[neighborAtoms[atomIdx][1]];
                final int ra = ctab2smi[neighborAtoms[atomIdx][0]];
                p1 = fstA == prevIdx ? fstA : (fstA == rb ? myIdx + 1 : (fstA == ra ? myIdx + 2 : (fstA < myIdx ? fstA : fstA + 2)));
                p2 = sndA == prevIdx ? sndA : (sndA == rb ? myIdx + 1 : (sndA == ra ? myIdx + 2 : (sndA < myIdx ? sndA : sndA + 2)));
                p3 = thrA == prevIdx ? thrA : (thrA == rb ? myIdx + 1 : (thrA == ra ? myIdx + 2 : (thrA < myIdx ? thrA : thrA + 2)));
                p4 = hasH ? (hA < myIdx ? hA : hA + 2)
                          : frhA == prevIdx ? frhA
                                            : (frhA == rb ? myIdx + 1 : (frhA == ra ? myIdx + 2 : (frhA < myIdx ? frhA : frhA + 2)));
            } else {
                final int rc = ctab2smi[neighborAtoms[atomIdx][2]];
                final int rb = ctab2smi[neighborAtoms[atomIdx][1]];
                final int ra = ctab2smi[neighborAtoms[atomIdx][0]];
                p1 = fstA == prevIdx ? fstA
                                     : (fstA == rc ? myIdx + 1
                                                   : (fstA == rb ? myIdx + 2 : (fstA == ra ? myIdx + 3 : (fstA < myIdx ? fstA : fstA + 3))));
                p2 = sndA == prevIdx ? sndA
                                     : (sndA == rc ? myIdx + 1
                                                   : (sndA == rb ? myIdx + 2 : (sndA == ra ? myIdx + 3 : (sndA < myIdx ? sndA : sndA + 3))));
                p3 = thrA == prevIdx ? thrA
                                     : (thrA == rc ? myIdx + 1
                                                   : (thrA == rb ? myIdx + 2 : (thrA == ra ? myIdx + 3 : (thrA < myIdx ? thrA : thrA + 3))));
                p4 = hasH ? (hA < myIdx ? hA : hA + 3)
                          : frhA == prevIdx ? frhA
                                            : (frhA == rc ? myIdx + 1
                                                          : (frhA == rb ? myIdx + 2
                                                                        : (frhA == ra ? myIdx + 3 : (frhA < myIdx ? frhA : frhA + 3))));
            }
            // A sign change swaps the parity: ~1&3 is 2 and ~2&3 is 1.
            if (origSign != MolAtom.paritySign(p1, p2, p3, p4)) {
                prev = ~prev & 3;
            }
            if (wedgeBit) {
                prev |= 4;
            }
        }
        return prev;
    }

    /**
     * Returns five entries: the neighbor indexes with non-isotopic hydrogens replaced by h =
     * atomCount+H_OFFSET, h in slot 3 for three neighbors, the first four sorted ascending, and in
     * slot 4 the last hydrogen neighbor found or h+1. bools[0] tells three neighbors, bools[1] a
     * hydrogen.
     */
    private static final int[] orderMolType(final int i, boolean[] bools, final int[][] origCtab, final MoleculeGraph molecule) {
        int[] ret = new int[5];
        int h = origCtab.length + H_OFFSET;
        int hh = -1;
        ret[4] = h + 1;
        if (origCtab[i].length == 3) {
            ret[3] = h;
            bools[0] = true;
        }
        for (int y = 0; y < origCtab[i].length; y++) {
            int ix = origCtab[i][y];
            final MolAtom a = molecule.getAtom(ix);
            if (a.getAtno() == 1 && a.getMassno() == 0) {
                ret[y] = h;
                bools[1] = true;
                hh = ix;
            } else {
                ret[y] = ix;
            }
        }
        // Exchange sort that restarts after each swap and stops once slots 0 to 3 are in order.
        int s = 1;
        do {
            if (ret[s - 1] > ret[s]) {
                int tmp = ret[s - 1];
                ret[s - 1] = ret[s];
                ret[s] = tmp;
                s = 1;
            } else {
                s++;
            }
        } while (s < ret.length - 1);
        if (bools[1])
            ret[ret.length - 1] = hh;
        return ret;
    }

    private void initStereo1(MoleculeGraph mol) {
        // branchDepth[pos] is the number of parentheses open before the flags of position pos are
        // applied.
        int len = origCtab.length;

        branchDepth = new int[len];
        int depth = 0;

        for (int i = 0; i < len; ++i) {
            long af = atomFlags[i];

            branchDepth[i] = depth;

            if ((af & F_BEGINBRANCH) != 0)
                ++depth;
            if ((af & F_ENDBRANCH) != 0)
                --depth;
        }
    }

    private void initStereo2(final int[][] origBtab) throws MolExportException {
        // Builds the double-bond stereo tables and turns them into per-atom direction marks in a
        // fixed order: property collection and ring and chain analysis, slash propagation over
        // connected double bonds, filters, optional unspecified marks, finalization, then
        // writeRecipe.
        MoleculeGraph molecule = this.molecule;
        int[][] ringNumbers = this.ringNumbers;
        int NB = molecule.getBondCount();
        // Rows are indexed by SMILES bond index, with the nine columns listed at the field.
        int[][] DBSActBonds = new int[NB][9];
        dbsActiveBonds = DBSActBonds;
        boolean hasUnspecDB = false;
        for (int i = 0; i < NB; i++) {
            MolBond b = molecule.getBond(smiToOrigBondIdx[i]);
            int bondType = b.getType();
            int bondFlags = b.getFlags();
            // Single, aromatic, double and any bonds start active.
            if (canBeCTBond(bondType) || bondType == MolBond.DOUBLE || bondType == ANYBOND)
                DBSActBonds[i][0] = FACTIVE;
            // A crossed double bond means unspecified marks must be handled further down.
            if (bondType == MolBond.DOUBLE && (bondFlags & MolBond.CT_CROSSED) == MolBond.CT_CROSSED)
                hasUnspecDB = true;
        }
        int NA = origCtab.length;
        dbsActiveAtoms = new int[NA];
        dbsActiveRingAtomFlags = new int[NA][];
        for (int i = 0; i < NA; i++) {
            // One entry per ring slot of the atom written at each position.
            dbsActiveRingAtomFlags[i] = new int[ringNumbers[smilesAtoms[i]].length];
        }
        grabDBSActiveBonds(origBtab);

        // Clears the final bit left by collection so the walk can decide the slashes.
        for (int i = 0; i < DBSActBonds.length; i++) {
            DBSActBonds[i][0] &= ~FFINAL;
        }

        walkIslands();

        // Double bonds in small rings take no direction marks.
        removeActiveFlag(DBSActBonds, FDOUBLE | FSMARI);

        if (cx) {
            removeFCXCTFlag(DBSActBonds, molecule, smiToOrigBondIdx);
        }

        // Active bonds must touch an active bond of the other kind.
        removeActiveWithoutConn(DBSActBonds);

        // Unspecified marks: spread from crossed double bonds to their reference singles, cleared
        // where a specified double bond shares that single, then thinned to one per double bond.
        if (hasUnspecDB) {
            setupUnspecForSingleBonds();
            removeUnspecAroundDoubleBonds();
            removeUnnecessaryUnspec();
            if (!checkUnspecAtSingleBonds()) {
                System.err
                        .println("Warning: \nThe molecule has double bond with unspec flag which is supressed in the SMARTS string.");
            }
        }

        // Every row whose end columns differ is made final before writeRecipe.
        for (int i = 0; i < DBSActBonds.length; i++) {
            if (DBSActBonds[i][1] != DBSActBonds[i][2]) {
                DBSActBonds[i][0] |= FFINAL;
            }
        }

        writeRecipe();
    }

    private void grabDBSActiveBonds(final int[][] origBtab) throws MolExportException {
        // Collects ring and chain properties of all bonds. The ring pass counts rings per bond
        // and, for active ring double bonds, records the flanking ring bonds as references with
        // cis/trans relative to them. The chain pass does the same from the CT atoms. Then single
        // bonds get properties, sandwiched ring double bonds are reactivated, lone between double
        // bonds are dropped, crowded ends are thinned, and the strict test runs.
        final int[][] dbsActiveBonds = this.dbsActiveBonds;
        final MoleculeGraph molecule = this.molecule;

        if (logger.isLoggable(FINE)) {
        }

        final int[][] rings = molecule.getSSSR();
        for (int ringsCounter = 0; ringsCounter < rings.length; ringsCounter++) {
            final int[] ring = rings[ringsCounter];
            int noCDBs = 0;
            int noTDBs = 0;
            final int spl = ring.length;
            for (int n = 0; n < spl; n++) {
                final int first = ring[n];
                final int last = ring[(n + 1) % spl];
                final int origBondIdx = origBtab[first][last];
                final int pairIdx = smilesBondIdx[origBondIdx];
                final MolBond b = molecule.getBond(origBondIdx);
                final int bondType = b.getType();
                dbsActiveBonds[pairIdx][0] |= FRING;
                dbsActiveBonds[pairIdx][8]++;
                // A bond in a second ring loses the cis marker, so FDEFAULT only holds for a bond
                // in one ring.
                if (dbsActiveBonds[pairIdx][8] == 2)
                    dbsActiveBonds[pairIdx][0] &= ~FDEFAULT;

                if (bondType == MolBond.DOUBLE && (dbsActiveBonds[pairIdx][0] & FACTIVE) != 0) {
                    //ring neighbors of the double bond ends
                    final int si2 = ring[(n + spl - 1) % spl];
                    final int sio1 = ring[(n + 2) % spl];

                    final int beforeDB = origBtab[si2][first];
                    final int afterDB = origBtab[last][sio1];

                    final int bi1 = smilesBondIdx[beforeDB];
                    final int bi2 = smilesBondIdx[afterDB];

                    final MolBond bd1 = molecule.getBond(beforeDB);
                    final MolBond bd2 = molecule.getBond(afterDB);

                    setDBSProps4Bond(origBondIdx);
                    int bondType2 = bd1.getType();
                    int bondType3 = bd2.getType();

                    if ((bondType2 == MolBond.SINGLE || bondType2 == MolBond.AROMATIC)
                            && (bondType3 == MolBond.SINGLE || bondType3 == MolBond.AROMATIC)) {
                        final MolAtom bd1ANear = molecule.getAtom(si2);
                        final MolAtom bd2ANear = molecule.getAtom(sio1);
                        // Columns 5 and 6 follow the end order in columns 1 and 2, which
                        // setDBSProps4Bond may have swapped.
                        if (dbsActiveBonds[pairIdx][1] == first) {
                            dbsActiveBonds[pairIdx][5] = bi1;
                            dbsActiveBonds[pairIdx][6] = bi2;
                        } else {
                            dbsActiveBonds[pairIdx][5] = bi2;
                            dbsActiveBonds[pairIdx][6] = bi1;
                        }

                        int stereo2 = molecule.getStereo2(b, bd1ANear, bd2ANear, gInvCheck);
                        int tmpMask2 = stereo2 & CISTRANS;
                        if (logger.isLoggable(FINEST)) {
                        }
                        // Cis relative to the ring neighbors sets FDEFAULT; an undefined state
                        // makes the bond inactive with FDBINACTIVE.
                        if (tmpMask2 == CIS) {
                            dbsActiveBonds[pairIdx][0] |= FDEFAULT;
                            ++noCDBs;
                        } else if (tmpMask2 == TRANS) {
                            ++noTDBs;
                        } else if (tmpMask2 == CISTRANS || tmpMask2 == 0) {
                            dbsActiveBonds[pairIdx][0] |= FDBINACTIVE;
                            dbsActiveBonds[pairIdx][0] &= ~FACTIVE;
                        }

                        // A crossed double bond also gets FUNSPEC.
                        if ((stereo2 & MolBond.CT_CROSSED) == MolBond.CT_CROSSED) {
                            dbsActiveBonds[pairIdx][0] |= FUNSPEC;
                        }
                    } else {
                        // A ring double bond not flanked by single or aromatic ring bonds is
                        // dropped.
                        dbsActiveBonds[pairIdx][0] &= ~FACTIVE;
                    }
                }

                if (spl < SMALL_R_SIZE) {
                    dbsActiveBonds[pairIdx][0] |= FSMARI;
                }
            }

            for (int n = 0; n < spl; n++) {
                final int first = ring[n];
                final int last = ring[(n + 1) % spl];
                final int origBondIdx = origBtab[first][last];
                final int pairIdx = smilesBondIdx[origBondIdx];
                final MolBond b = molecule.getBond(origBondIdx);

                final int flags = dbsActiveBonds[pairIdx][0];

                if (b.getType() == MolBond.DOUBLE && (flags & FACTIVE) != 0) {
                    final int is2 = ring[(n + spl - 1) % spl];
                    final int isol = ring[(n + 2) % spl];

                    int setted;
                    // transformCT maps the ring-relative state onto the atoms before and after,
                    // recorded as FCXCIS or FCXTRANS.
                    if (b.transformCT(molecule.getAtom(is2), molecule.getAtom(isol), (flags & FDEFAULT) != 0 ? CIS : TRANS) == CIS)
                        setted = flags | FCXCIS;
                    else
                        setted = flags | FCXTRANS;
                    // E.g. a six-membered ring with three ring double bonds all cis gives 3 = 6/2
                    // with an odd cis count, so FNRPDB is set.
                    if (noCDBs + noTDBs == spl / 2.0F && noCDBs % 2 == 1)
                        setted |= FNRPDB;
                    dbsActiveBonds[pairIdx][0] = setted;
                }
                // Applied to every bond of the ring, single or double.
                forceDoubleBondStereoOptions(pairIdx, b);
            }

        }
        if (logger.isLoggable(FINE)) {
        }

        int sz = dbsActiveBonds.length;

        for (int i = 0; i < sz; i++) {
            final int pairIdx = smilesBondIdx[i];
            final MolBond b = molecule.getBond(i);
            // Chain double bonds: the loop index is the molecule bond index, mapped to its row.
            if (b.getType() == MolBond.DOUBLE && (dbsActiveBonds[pairIdx][0] & FRING) == 0) {
                setDBSProps4Bond(i);
                int flags = dbsActiveBonds[pairIdx][0];
                if ((flags & FBETWEEN) != 0) {
                    final int tunsStereo2 = molecule.getStereo2(b, b.getCTAtom1(), b.getCTAtom4(), gInvCheck);
                    final int tunsCTInfo = tunsStereo2 & CISTRANS;

                    if (logger.isLoggable(FINEST)) {
                    }

                    // An undefined state on a double bond between relevant bonds makes it inactive
                    // and sets both CX flags and FDBINACTIVE.
                    if (tunsCTInfo == CISTRANS || tunsCTInfo == 0 || tunsCTInfo == FUNSPEC) {
                        flags = flags & ~FACTIVE | FCXCIS | FCXTRANS | FDBINACTIVE;
                    }

                    if ((tunsStereo2 & MolBond.CT_CROSSED) == MolBond.CT_CROSSED) {
                        flags |= FUNSPEC;
                    }
                } else if (cx && molecule.canBeCT(molecule.indexOf(b.getAtom1()), molecule.indexOf(b.getAtom2()))) {
                    // Extended format only: a double bond not between relevant bonds still records
                    // cis or trans when canBeCT allows it.
                    final int tunsCTInfo = molecule.getStereo2(b, b.getCTAtom1(), b.getCTAtom4(), gInvCheck) & CISTRANS;
                    if (tunsCTInfo == CIS) {
                        flags |= FCXCIS;
                    } else if (tunsCTInfo == TRANS) {
                        flags |= FCXTRANS;
                    }
                }
                dbsActiveBonds[pairIdx][0] = flags;
                forceDoubleBondStereoOptions(pairIdx, b);
            }
        }

        for (int i = 0; i < sz; i++) {
            final int pairIdx = smilesBondIdx[i];
            int flags = dbsActiveBonds[pairIdx][0];
            // Non-double rows get their properties, and active ring singles are checked for being
            // written at a closure; double rows are final here.
            if ((flags & FDOUBLE) == 0) {
                setDBSProps4Bond(i);
                if ((flags & (FACTIVE | FRING)) == (FACTIVE | FRING)) {
                    setDBSASBARB(pairIdx);
                }
            } else {
                dbsActiveBonds[pairIdx][0] |= FFINAL;
            }
        }

        for (int i = 0; i < sz; i++) {
            setDBSADBARB(i);
            //inactive ring double bonds between active double bonds are activated
            final int mask = FDEFAULT | FBETWEEN | FRING | FDOUBLE | FACTIVE;
            // Requires FDEFAULT, FBETWEEN, FRING and FDOUBLE with FACTIVE clear; the bond is
            // reactivated when each end has a neighbor carrying an active double bond.
            if ((dbsActiveBonds[i][0] & mask) == (FDEFAULT | FBETWEEN | FRING | FDOUBLE)) {
                int atom = dbsActiveBonds[i][1];
                int a_len = origCtab[atom].length;
                boolean ringFound = false;
                for (int k = 0; k < a_len; k++) {
                    if (checkActiveDoubleBond(origCtab[atom][k])) {
                        ringFound = true;
                        break;
                    }
                }
                if (!ringFound)
                    continue;

                atom = dbsActiveBonds[i][2];
                a_len = origCtab[atom].length;
                ringFound = false;
                for (int k = 0; k < a_len; k++) {
                    if (checkActiveDoubleBond(origCtab[atom][k])) {
                        ringFound = true;
                        break;
                    }
                }
                if (!ringFound)
                    continue;

                dbsActiveBonds[i][0] |= FACTIVE;
            }
        }

        for (int i = 0; i < sz; i++) {
            // A between double bond keeps FBETWEEN and FACTIVE only when each end has another
            // active bond.
            if ((dbsActiveBonds[i][0] & (FBETWEEN | FDOUBLE)) == (FBETWEEN | FDOUBLE)) {

                int atom = dbsActiveBonds[i][1];
                int a_len = origCtab[atom].length;
                boolean found = false;
                for (int k = 0; k < a_len; k++) {
                    final int aconn = origCtab[atom][k];
                    final int bconn = origBtab[aconn][atom];
                    final int i_conn = smilesBondIdx[bconn];
                    if (i_conn != i && (dbsActiveBonds[i_conn][0] & FACTIVE) != 0) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    dbsActiveBonds[i][0] &= ~(FBETWEEN | FACTIVE);
                    continue;
                }

                atom = dbsActiveBonds[i][2];
                a_len = origCtab[atom].length;
                found = false;
                for (int k = 0; k < a_len; k++) {
                    final int aconn = origCtab[atom][k];
                    final int bconn = origBtab[atom][aconn];
                    final int i_conn = smilesBondIdx[bconn];
                    if (i_conn != i && (dbsActiveBonds[i_conn][0] & FACTIVE) != 0) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    dbsActiveBonds[i][0] &= ~(FBETWEEN | FACTIVE);
                }
            }
        }

        for (int i = 0; i < dbsActiveBonds.length; i++) {
            // Each end of an active final double bond keeps at most one directional single bond.
            if ((dbsActiveBonds[i][0] & (FACTIVE | FDOUBLE | FFINAL)) == (FACTIVE | FDOUBLE | FFINAL)) {
                uncrowd(i, 1);
                uncrowd(i, 2);
            }
        }

        if (logger.isLoggable(FINE)) {
        }

        if (SMILES_strictness >= DBSTEREOCHECK) {
            //a non-stereo double bond between stereo double bonds cannot be expressed in SMILES
            for (int i = 0; i < sz; i++) {
                // Fires when both ends of an FDBINACTIVE bond touch an active final bond outside
                // small rings.
                if ((dbsActiveBonds[i][0] & FDBINACTIVE) != 0) {
                    boolean ok = true;
                    for (int j = 1; j < 3 && ok; j++) {
                        int a = dbsActiveBonds[i][j];
                        int[] arr = origCtab[a];
                        int tunl = arr.length;
                        boolean setTrue = false;
                        for (int k = 0; k < tunl && ok; k++) {
                            int f = arr[k];
                            int b = origBtab[a][f];
                            int idx = smilesBondIdx[b];
                            int flags = dbsActiveBonds[idx][0];
                            if (idx != i && (flags & (FSMARI | FACTIVE | FFINAL)) == (FACTIVE | FFINAL)) {
                                setTrue = true;
                                break;
                            }
                        }
                        if (!setTrue)
                            ok = false;
                    }
                    if (ok) {
                        throw new MolExportException(
                                "Nonstereo double bond between active CIS TRANS stereo bonds. Not possible to export it correctly to SMILES.");
                    }
                }
            }
        }
    }

    /**
     * Clears FACTIVE on every row that has all of the given bits.
     */
    static void removeActiveFlag(final int[][] DBSActBonds, int FLAGS) {
        for (int i = 0; i < DBSActBonds.length; i++) {
            final int flags = DBSActBonds[i][0];
            if ((flags & FLAGS) == FLAGS)
                DBSActBonds[i][0] = flags & ~FACTIVE;
        }
    }

    /**
     * Rows with both CX bits lose them unless the bond is between relevant bonds and neither end
     * atom has a wiggly bond. The index array maps rows to molecule bonds; initStereo2 passes
     * smiToOrigBondIdx.
     */
    static void removeFCXCTFlag(final int[][] DBSActBonds, final MoleculeGraph m, final int[] smilesBondIdx) {
        final int FLAGS = FCXTRANS | FCXCIS;
        for (int i = 0; i < DBSActBonds.length; i++) {
            final int flags = DBSActBonds[i][0];
            if ((flags & FLAGS) == FLAGS) {
                if ((flags & FBETWEEN) == 0) {
                    DBSActBonds[i][0] = flags & ~FLAGS;
                    continue;
                }
                MolBond b = m.getBond(smilesBondIdx[i]);
                final MolAtom a1 = b.getAtom1();
                final MolAtom a2 = b.getAtom2();
                DBSActBonds[i][0] = flags;
                if (CleanUtil.hasWiggly(a1) || CleanUtil.hasWiggly(a2))
                    DBSActBonds[i][0] = flags & ~FLAGS;
            }
        }
    }

    /*
     * Removes the active flag of the bonds which are not connected to an active bond of the other kind.
     */
    static void removeActiveWithoutConn(final int[][] DBSActBonds) {
        // Rows are visited in order and earlier changes are seen by later checks, so a bond
        // dropped early can no longer keep a later one active.
        for (int i = 0, len = DBSActBonds.length; i < len; i++) {
            final int flags = DBSActBonds[i][0];
            if ((flags & FACTIVE) == 0)
                continue;

            if (checkActive(DBSActBonds[i][1], DBSActBonds[i][2], DBSActBonds, i, flags))
                continue;
            DBSActBonds[i][0] = flags & ~FACTIVE;
        }
    }

    /**
     * True when another active row of the opposite kind, double versus not by XOR of FDOUBLE,
     * shares an end atom.
     */
    static boolean checkActive(final int a1, final int a2, final int[][] DBSActBonds, final int idx, final int flags) {
        final int len = DBSActBonds.length;
        for (int i = 0; i < len; i++) {
            final int tunlFlags = DBSActBonds[i][0];
            if (i == idx)
                continue;
            if ((tunlFlags & FACTIVE) == 0 || ((flags ^ tunlFlags) & FDOUBLE) == 0)
                continue;
            final int form = DBSActBonds[i][1];
            final int to = DBSActBonds[i][2];
            if (form == a1 || form == a2 || to == a1 || to == a2)
                return true;
        }
        return false;
    }

    /**
     * True when every other bond at both ends is single, aromatic, single-or-aromatic,
     * single-or-double or any.
     */
    static boolean checkForSingleBonds(MolBond b) {
        final MolAtom a1 = b.getAtom1();
        final MolAtom a2 = b.getAtom2();
        int len = a1.getBondCount();
        for (int k = 0; k < len; k++) {
            final MolBond tmpBond = a1.getBond(k);
            int x = tmpBond.getType();
            if (tmpBond != b && !canBeCTBond(x) && x != SINGLE_OR_AROMATIC && x != SINGLE_OR_DOUBLE && x != ANYBOND)
                return false;
        }
        len = a2.getBondCount();
        for (int k = 0; k < len; k++) {
            final MolBond tmpBond = a2.getBond(k);
            int x = tmpBond.getType();
            if (tmpBond != b && !canBeCTBond(x) && x != SINGLE_OR_AROMATIC && x != SINGLE_OR_DOUBLE && x != ANYBOND)
                return false;
        }
        return true;
    }

    /**
     * Fills the end atoms, relevant-bond counts and structural flags of one row, unless it is
     * final. Ends go in columns 1 and 2, earlier SMILES atom first. For a double bond columns 3
     * and 4 count non-double, non-triple bonds at each end; for other bonds they count active
     * double bonds. Summed orders above 4 set the hypervalence flags.
     */
    private void setDBSProps4Bond(int i) throws MolExportException {
        final int pairIdx = smilesBondIdx[i];
        final MoleculeGraph molecule = this.molecule;
        final int[][] origCtab = this.origCtab;
        final int[][] origBtab = this.origBtab;
        final MolBond b = molecule.getBond(i);
        final int bondType = b.getType();
        final int[][] dbsActiveBonds = this.dbsActiveBonds;

        int flags = dbsActiveBonds[pairIdx][0];

        if ((flags & FFINAL) == 0) {

            MolAtom a1 = b.getAtom1();
            MolAtom terminalNeighbor = null;

            int a1i = molecule.indexOf(a1);
            if (a1i < 0) {
                throw new MolExportException("The molecule doesn't contain the first atom of the bond");
            }

            dbsActiveBonds[pairIdx][1] = a1i;

            int[] lpA1 = origCtab[a1i];
            int a1Len = lpA1.length;

            // Valence sums count aromatic as 1 and other types by their value.
            int a1Valence = bondType == MolBond.AROMATIC ? 1 : bondType;

            boolean isChainDB = bondType == MolBond.DOUBLE && (flags & FRING) == 0;

            boolean isA1LessThan4 = a1Len < 4;

            if (a1Len == 1)
                flags |= FTERMINAL;

            int a1ActiveSingles = 0;
            int a1BondDB = 0;
            int a2ActiveSingles = 0;
            int a2BondDB = 0;

            final int tmpMask = FDOUBLE | FSMARI;

            for (int j = 0; j < a1Len; j++) {
                final int idx = origBtab[a1i][lpA1[j]];
                final int smIdx = smilesBondIdx[idx];
                final MolBond tmpBond = molecule.getBond(idx);

                if (!b.equals(tmpBond)) {
                    int tmpBondType = tmpBond.getType();

                    if (tmpBondType == MolBond.DOUBLE) {
                        ++a1BondDB;
                    }

                    a1Valence += tmpBondType == MolBond.AROMATIC ? 1 : tmpBondType;

                    if (bondType != MolBond.DOUBLE) {
                        int neiFlags = dbsActiveBonds[smIdx][0];
                        if (tmpBondType == MolBond.DOUBLE && (neiFlags & FACTIVE) != 0) {
                            dbsActiveBonds[pairIdx][3]++;
                        }
                        if (bondType == MolBond.SINGLE && (neiFlags & tmpMask) == tmpMask) {
                            ++a1ActiveSingles;
                        }
                    } else if (tmpBondType != MolBond.DOUBLE && tmpBondType != MolBond.TRIPLE) {
                        dbsActiveBonds[pairIdx][3]++;
                        if (isChainDB && a1Len == 2) {
                            terminalNeighbor = tmpBond.getOtherAtom(a1);
                        }
                    } else {
                        // A double or triple bond sits next to this double bond.
                        flags |= FALLEN;
                    }
                }
            }

            if (a1Valence > 4)
                flags |= FN1HV;

            MolAtom a2 = b.getAtom2();

            int a2i = molecule.indexOf(a2);

            if (a2i < 0)
                throw new MolExportException("The molecule doesn't contain the second atom of the bond");

            dbsActiveBonds[pairIdx][2] = a2i;

            if (ctab2smi[a1i] > ctab2smi[a2i]) {
                dbsActiveBonds[pairIdx][1] = a2i;
                dbsActiveBonds[pairIdx][2] = a1i;
            }

            int[] lpA2 = origCtab[a2i];
            int a2Len = lpA2.length;

            int a2Valence = bondType == MolBond.AROMATIC ? 1 : bondType;

            boolean isBothLessThan4 = isA1LessThan4 ? a2Len < 4 : false;

            if (a2Len == 1) {
                flags |= FTERMINAL;
            }

            for (int j = 0; j < a2Len; j++) {
                final int idx = origBtab[a2i][lpA2[j]];
                final int smIdx = smilesBondIdx[idx];
                final MolBond tmpBond = molecule.getBond(idx);
                if (!b.equals(tmpBond)) {
                    int tmpBondType = tmpBond.getType();

                    if (tmpBondType == MolBond.DOUBLE) {
                        a2BondDB++;
                    }

                    a2Valence += tmpBondType == MolBond.AROMATIC ? 1 : tmpBondType;

                    if (bondType != MolBond.DOUBLE) {
                        int neiFlags = dbsActiveBonds[smIdx][0];
                        if (tmpBondType == MolBond.DOUBLE && (neiFlags & FACTIVE) != 0) {
                            dbsActiveBonds[pairIdx][4]++;
                        }
                        if (bondType == MolBond.SINGLE && (neiFlags & tmpMask) == tmpMask) {
                            ++a2ActiveSingles;
                        }
                    } else if (tmpBondType != MolBond.DOUBLE && tmpBondType != MolBond.TRIPLE) {
                        dbsActiveBonds[pairIdx][4]++;
                        if (isChainDB && a2Len == 2 && terminalNeighbor != null)
                            tmpBond.getOtherAtom(a2);
                    } else {
                        flags |= FALLEN;
                    }
                }
            }
            if (a2Valence > 4)
                flags |= FN2HV;

            // Cumulated bonds stay active only with a hypervalent end.
            if ((flags & FALLEN) != 0) {
                if ((flags & (FN1HV | FN2HV)) != 0) {
                    flags &= ~FALLEN;
                } else {
                    flags &= ~FACTIVE;
                }
            }

            // No relevant bond on either side leaves nothing to orient; relevant bonds on both
            // sides give FBETWEEN.
            if (dbsActiveBonds[pairIdx][3] == 0 && dbsActiveBonds[pairIdx][4] == 0) {
                flags &= ~FACTIVE;
            } else if (dbsActiveBonds[pairIdx][3] > 0 && dbsActiveBonds[pairIdx][4] > 0) {
                flags |= FBETWEEN;
            }
            // A double bond needs fewer than four neighbors at both ends and no terminal end.
            if (bondType == MolBond.DOUBLE) {
                if (!isBothLessThan4) {
                    flags &= ~FACTIVE;
                }
                if ((flags & FTERMINAL) != 0) {
                    flags &= ~FACTIVE;
                }
                if ((b.getFlags() & 0x200) != 0) {
                    flags |= FCARE;
                }
                flags |= FDOUBLE;
            }

            // A non-double bond between relevant bonds is settled here.
            if (bondType != MolBond.DOUBLE && (flags & FBETWEEN) != 0) {
                flags |= FFINAL;
            }
            if ((dbsActiveBonds[pairIdx][0] & FACTIVE) == 0) {
                dbsActiveBonds[pairIdx][0] |= FFINAL;
            }

            // A single bond whose adjacent double bonds at each end are all small-ring doubles is
            // dropped; e.g. one such double at each end gives 1 = 1 on both sides. With no
            // adjacent double bonds the counts are 0 = 0 as well.
            if (bondType == MolBond.SINGLE && a1ActiveSingles == a1BondDB && a2ActiveSingles == a2BondDB) {
                flags &= ~FACTIVE;
            }
        }
        dbsActiveBonds[pairIdx][0] = flags;
    }

    /**
     * An active ring single bond whose ends aren't consecutive in SMILES order is written at a
     * closure when the ends share a ring number; FWARIBO is set and column 7 holds the slot index
     * at the second end, where writeRecipe stores the mark.
     */
    private void setDBSASBARB(int pairIdx) {
        final int[][] ringNumbers = this.ringNumbers;
        final int[][] dbsActiveBonds = this.dbsActiveBonds;
        final int a1Smi = dbsActiveBonds[pairIdx][1];
        final int a2Smi = dbsActiveBonds[pairIdx][2];

        if (Math.abs(ctab2smi[a1Smi] - ctab2smi[a2Smi]) == 1)
            return;
        for (int i = 0; i < ringNumbers[a1Smi].length; i++) {
            final int ringNumber = ringNumbers[a1Smi][i];
            if (ringNumber == -1)
                continue;
            for (int k = ringNumbers[a2Smi].length - 1; k >= 0; k--) {
                if (ringNumber == ringNumbers[a2Smi][k]) {
                    dbsActiveBonds[pairIdx][0] |= FWARIBO;
                    dbsActiveBonds[pairIdx][7] = k;
                    return;
                }
            }
        }
    }

    /**
     * An active ring double bond whose second end is listed as a closure partner of the first is
     * marked as written at a closure.
     */
    private void setDBSADBARB(int pairIdx) {
        final int[][] ringAtoms = this.ringAtoms;
        final int[][] dbsActiveBonds = this.dbsActiveBonds;
        final int a1Smi = dbsActiveBonds[pairIdx][1];
        final int a2Smi = dbsActiveBonds[pairIdx][2];

        final int requires = FRING | FDOUBLE | FACTIVE;
        if ((dbsActiveBonds[pairIdx][0] & requires) == requires) {
            for (int i = 0, len = ringAtoms[a1Smi].length; i < len; i++) {
                if (ringAtoms[a1Smi][i] > 0 && ringAtoms[a1Smi][i] == a2Smi) {
                    dbsActiveBonds[pairIdx][0] |= FWARIBO;
                    return;
                }
            }
        }
    }

    /**
     * True when any bond at the atom is an active double bond.
     */
    private boolean checkActiveDoubleBond(int atomOrigIdx) {
        final int[][] dbsActiveBonds = this.dbsActiveBonds;
        int len = origCtab[atomOrigIdx].length;
        for (int j = 0; j < len; j++) {
            int origNeiIdx = origCtab[atomOrigIdx][j];
            int pairIdx = smilesBondIdx[origBtab[origNeiIdx][atomOrigIdx]];
            if ((dbsActiveBonds[pairIdx][0] & (FDOUBLE | FACTIVE)) == (FDOUBLE | FACTIVE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Deactivates FNRPDB rows and double bonds whose ends carry bonds other than single-like ones.
     */
    private void forceDoubleBondStereoOptions(int pairIdx, MolBond b) {
        final int[] ints = dbsActiveBonds[pairIdx];
        int flags = ints[0];
        if ((flags & FACTIVE) != 0 && (flags & FNRPDB) != 0) {
            flags &= ~FACTIVE;
        }
        boolean check = (flags & FDOUBLE) != 0 ? checkForSingleBonds(b) : true;
        if ((flags & FACTIVE) != 0 && !check) {
            flags &= ~FACTIVE;
        }
        ints[0] = flags;
    }

    /*
     * Keeps only one directional single bond at the given end of an active double bond.
     */
    private void uncrowd(final int idx, final int highlightedParity) {
        // At end highlightedParity (1 or 2) of double bond idx, picks which adjacent non-double
        // bonds keep a mark: if one is already final all undecided ones drop; else an active ring
        // bond not at a closure, then an active bond to the atom just before (end 1) or after (end
        // 2), else the first. All become final.
        int[][] origBtab = this.origBtab;
        int[][] dbsActiveBonds = this.dbsActiveBonds;
        final int central = dbsActiveBonds[idx][highlightedParity];
        int[] ring = smiCtab[ctab2smi[central]];
        int spLen = ring.length;
        if (logger.isLoggable(FINEST)) {
        }
        if (spLen > 2) {
            int finalCount = 0;
            int unspecs = 0;
            int[] candidates = new int[spLen];
            int preferred = -1;
            int ringPreferred = -1;
            for (int i = 0; i < spLen; i++) {
                int pAtom = smilesAtoms[ring[i]];
                int pCisBond = origBtab[central][pAtom];
                int orBond = smilesBondIdx[pCisBond];
                if (orBond != idx) {
                    int flags = dbsActiveBonds[orBond][0];
                    if ((flags & FDOUBLE) == 0) {
                        if ((flags & FFINAL) != 0) {
                            finalCount++;
                        } else {
                            if ((flags & (FWARIBO | FRING | FACTIVE)) == (FRING | FACTIVE)) {
                                ringPreferred = unspecs;
                            }
                            if ((flags & FACTIVE) != 0 && ringPreferred == -1) {
                                int other = dbsActiveBonds[orBond][1];
                                if (other == central)
                                    other = dbsActiveBonds[orBond][2];
                                // (highlightedParity << 1) - 3 is -1 for end 1 and +1 for end 2.
                                if (ctab2smi[central] + (highlightedParity << 1) - 3 == ctab2smi[other]) {
                                    preferred = unspecs;
                                }
                            }
                        }
                        candidates[unspecs++] = orBond;
                    }
                }
            }
            if (ringPreferred != -1)
                preferred = ringPreferred;
            if (finalCount > 0)
                preferred = -1;
            boolean keepFirst = true;
            for (int i = 0; i < unspecs; i++) {
                int orBond = candidates[i];
                int flags = dbsActiveBonds[orBond][0];
                if ((flags & FFINAL) == 0) {
                    if (preferred != -1) {
                        if (preferred != i)
                            flags &= ~FACTIVE;
                    } else if (finalCount == 0) {
                        if (keepFirst)
                            keepFirst = false;
                        else
                            flags &= ~FACTIVE;
                    } else {
                        flags &= ~FACTIVE;
                    }
                    flags |= FFINAL;
                }
                dbsActiveBonds[orBond][0] = flags;
            }
        } else {
            // Two or fewer neighbors: the other bond is simply made final, keeping its active
            // state.
            int tmpAtom = smilesAtoms[ring[0]];
            int pCisBond = origBtab[central][tmpAtom];
            int orBond = smilesBondIdx[pCisBond];
            if (orBond != idx) {
                dbsActiveBonds[orBond][0] |= FFINAL;
            } else if (spLen == 2) {
                int pCisBond2 = origBtab[central][smilesAtoms[ring[1]]];
                int orBond2 = smilesBondIdx[pCisBond2];
                dbsActiveBonds[orBond2][0] |= FFINAL;
            }
        }

        if (logger.isLoggable(FINEST)) {
        }
    }

    /**
     * Assigns slashes island by island: pick a double bond with a free end, give it a reference
     * single bond at its first end if it has none, then set up every double bond reachable through
     * fixed ends. setupDB finalizes each bond it handles, so the outer loop ends once no active
     * undecided double bond is left.
     */
    private void walkIslands() {
        final boolean isNatural = true;
        final int[][] origCtab = this.origCtab;
        final int[][] origBtab = this.origBtab;
        final int[][] dbsActiveBonds = this.dbsActiveBonds;

        for (int b = findIslandEndDoubleBond(); b > -1; b = findIslandEndDoubleBond()) {
            // The first active undecided single bond at the first end becomes the reference,
            // recorded by finalizeSB for every double bond sharing it.
            if ((dbsActiveBonds[b][0] & (FFSBON1 | FFSBON2)) == 0) {
                int a1 = dbsActiveBonds[b][1];
                final int[] l = origCtab[a1];
                for (int i = 0; i < l.length; i++) {
                    final int idx1 = origBtab[a1][l[i]];
                    final int smiBond1 = smilesBondIdx[idx1];
                    if ((dbsActiveBonds[smiBond1][0] & (FFINAL | FACTIVE | FDOUBLE)) == FACTIVE) {
                        finalizeSB(smiBond1, isNatural);
                        break;
                    }
                }
            }
            // Then each double bond with a fixed end is set up until none is left.
            for (int temp = b; temp > -1; temp = findNextDoublebondWithFixedEnd()) {
                setupDB(temp, isNatural);
            }
        }
    }

    /**
     * The first pass wants an end free of FBETWEEN and FDOUBLE neighbors, the second only of
     * FDOUBLE neighbors; both consider active, non-final double bonds without hypervalence or
     * cumulation flags. Returns a row or -1.
     */
    int findIslandEndDoubleBond() {
        final int[][] origCtab = this.origCtab;
        final int[][] origBtab = this.origBtab;
        final int[][] dbsActiveBonds = this.dbsActiveBonds;
        final int mask = FN2HV | FN1HV | FALLEN | FDOUBLE | FACTIVE | FFINAL;
        int sz = dbsActiveBonds.length;
        for (int i = 0; i < sz; i++) {
            if ((dbsActiveBonds[i][0] & mask) == (FDOUBLE | FACTIVE)) {
                int a1 = dbsActiveBonds[i][1];
                int a2 = dbsActiveBonds[i][2];
                boolean hasAll = true;
                for (int j = 0; j < origCtab[a1].length; j++) {
                    int jc = origCtab[a1][j];
                    int jcb = origBtab[jc][a1];
                    final int jcbf = dbsActiveBonds[smilesBondIdx[jcb]][0];
                    if (jc != a2 && (jcbf & (FBETWEEN | FDOUBLE)) != 0) {
                        hasAll = false;
                        break;
                    }
                }
                if (hasAll)
                    return i;
                boolean hasAll2 = true;
                for (int j = 0; j < origCtab[a2].length; j++) {
                    int jc = origCtab[a2][j];
                    int jcb = origBtab[a2][jc];
                    final int jcbf = dbsActiveBonds[smilesBondIdx[jcb]][0];
                    if (jc != a1 && (jcbf & (FBETWEEN | FDOUBLE)) != 0) {
                        hasAll2 = false;
                        break;
                    }
                }
                if (hasAll2)
                    return i;
            }
        }
        for (int i = 0; i < sz; i++) {
            if ((dbsActiveBonds[i][0] & mask) == (FDOUBLE | FACTIVE)) {
                int a1 = dbsActiveBonds[i][1];
                int a2 = dbsActiveBonds[i][2];
                boolean hasAll = true;
                for (int j = 0; j < origCtab[a1].length; j++) {
                    int jc = origCtab[a1][j];
                    int jcb = origBtab[jc][a1];
                    final int jcbf = dbsActiveBonds[smilesBondIdx[jcb]][0];
                    if (jc != a2 && (jcbf & FDOUBLE) != 0) {
                        hasAll = false;
                    }
                }
                if (hasAll)
                    return i;
                boolean hasAll2 = true;
                for (int j = 0; j < origCtab[a2].length; j++) {
                    int jc = origCtab[a2][j];
                    int jcb = origBtab[a2][jc];
                    final int jcbf = dbsActiveBonds[smilesBondIdx[jcb]][0];
                    if (jc != a1 && (jcbf & FDOUBLE) != 0) {
                        hasAll2 = false;
                    }
                }
                if (hasAll2)
                    return i;
            }
        }
        return -1;
    }

    /**
     * Undecided double-bond rows, active or not, without hypervalence or cumulation flags and with
     * a final bond at either end; -1 when none.
     */
    int findNextDoublebondWithFixedEnd() {
        final int[][] origCtab = this.origCtab;
        final int[][] origBtab = this.origBtab;
        final int[][] dbsActiveBonds = this.dbsActiveBonds;
        final int mask = FN2HV | FN1HV | FALLEN | FDOUBLE | FFINAL;
        int sz = dbsActiveBonds.length;

        for (int i = 0; i < sz; i++) {
            if ((dbsActiveBonds[i][0] & mask) == FDOUBLE) {
                int a1 = dbsActiveBonds[i][1];
                int a2 = dbsActiveBonds[i][2];
                boolean hasFixed = false;

                for (int j = 0; j < origCtab[a1].length; j++) {
                    int jc = origCtab[a1][j];
                    int jcb = origBtab[jc][a1];
                    final int jcbf = dbsActiveBonds[smilesBondIdx[jcb]][0];
                    if (jc != a2 && (jcbf & FFINAL) != 0) {
                        hasFixed = true;
                        break;
                    }
                }
                if (hasFixed)
                    return i;
                for (int j = 0; j < origCtab[a2].length; j++) {
                    int jc = origCtab[a2][j];
                    int jcb = origBtab[a2][jc];
                    final int jcbf = dbsActiveBonds[smilesBondIdx[jcb]][0];
                    if (jc != a1 && (jcbf & FFINAL) != 0) {
                        hasFixed = true;
                        break;
                    }
                }
                if (hasFixed)
                    return i;
            }
        }
        return -1;
    }

    /**
     * Propagates directions over one double bond from its reference single bond. Other undecided
     * singles at the near end get a slash relative to the reference, those at the far end one
     * derived from cis/trans, and further double bonds at either end are set up recursively with
     * the same reference.
     */
    private void setupDB(int currentI, boolean isNatural) {
        final MoleculeGraph molecule = this.molecule;
        final int[][] origCtab = this.origCtab;
        final int[][] origBtab = this.origBtab;
        final int[][] dbsActiveBonds = this.dbsActiveBonds;
        final int flags = dbsActiveBonds[currentI][0];
        // is2N is 0 when the first end has the reference, else 1; it selects columns 1/2 and 5/6.
        final int is2N = (flags & FFSBON1) != 0 ? 0 : 1;
        dbsActiveBonds[currentI][0] |= FFSBON1 | FFSBON2 | FFINAL;
        int refAtomIdx = -1;
        MolAtom referedAtom = null;
        // fs2 is the near end, which holds the reference, and tn2 the far end.
        final int fs2 = dbsActiveBonds[currentI][1 + is2N];
        final int tn2 = dbsActiveBonds[currentI][2 - is2N];
        final int[] arr = origCtab[fs2];

        final int refBond = dbsActiveBonds[currentI][5 + is2N];
        final int refFlags = dbsActiveBonds[refBond][0];
        final boolean refRing = (refFlags & FWARIBO) != 0;
        final boolean refSlash = (refFlags & FSLASH) != 0;

        // Finds the reference bond among the near end's bonds to get the atom at its other end.
        for (int i = 0; i < arr.length; i++) {
            final int idx2 = origBtab[fs2][arr[i]];
            final int smiBond2 = smilesBondIdx[idx2];
            if (smiBond2 != refBond)
                continue;
            refAtomIdx = dbsActiveBonds[smiBond2][1];
            if (refAtomIdx == fs2)
                refAtomIdx = dbsActiveBonds[smiBond2][2];
            referedAtom = molecule.getAtom(refAtomIdx);
            break;
        }

        final int refPos = ctab2smi[refAtomIdx];
        final int nearPos = ctab2smi[fs2];
        final int farPos = ctab2smi[tn2];
        if (logger.isLoggable(FINE)) {
        }
        for (int i = 0; i < arr.length; i++) {
            final int idx2 = origBtab[fs2][arr[i]];
            final int smiBond2 = smilesBondIdx[idx2];
            final int nearFlags = dbsActiveBonds[smiBond2][0];
            final int neiPos = ctab2smi[arr[i]];
            final boolean neiRing = (nearFlags & FWARIBO) != 0;
            if (smiBond2 != refBond && (nearFlags & (FFINAL | FACTIVE)) == FACTIVE) {
                if ((nearFlags & FDOUBLE) == 0) {
                    boolean sameDir = true;
                    // sameDir starts true, which gives the opposite character of the reference;
                    // the position and closure tests flip it when the reference or neighbor is
                    // written before the near atom or at a closure.
                    if (nearPos < farPos && (!refRing && refPos < nearPos || !neiRing && neiPos < nearPos))
                        sameDir = !sameDir;
                    if (refRing && refPos > nearPos)
                        sameDir = !sameDir;
                    if (neiRing && neiPos > nearPos)
                        sameDir = !sameDir;
                    int newFlags;
                    if (sameDir)
                        newFlags = nearFlags | (refSlash ? 0 : FSLASH);
                    else
                        newFlags = nearFlags | (refSlash ? FSLASH : 0);
                    if (logger.isLoggable(FINE)) {
                    }
                    dbsActiveBonds[smiBond2][0] = newFlags;
                    finalizeSB(smiBond2, isNatural);
                } else if ((dbsActiveBonds[smiBond2][0] & (FN1HV | FN2HV)) == 0) {
                    // A neighboring double bond inherits this reference at the shared end and is
                    // set up in turn.
                    boolean atFirst = dbsActiveBonds[smiBond2][1] == fs2;
                    dbsActiveBonds[smiBond2][0] |= atFirst ? FFSBON1 : FFSBON2;
                    dbsActiveBonds[smiBond2][5 + (atFirst ? 0 : 1)] = refBond;
                    setupDB(smiBond2, isNatural);
                }
            }
        }

        final int[] arr2 = origCtab[tn2];
        for (int i = 0; i < arr2.length; i++) {
            final int idx2 = origBtab[tn2][arr2[i]];
            final int smiBond2 = smilesBondIdx[idx2];
            int nearFlags = dbsActiveBonds[smiBond2][0];
            final boolean neiRing = (nearFlags & FWARIBO) != 0;
            if (smiBond2 != currentI && (nearFlags & (FFINAL | FACTIVE)) == FACTIVE) {
                if ((nearFlags & FDOUBLE) == 0) {
                    int nearIdx = dbsActiveBonds[smiBond2][1];
                    if (nearIdx == tn2)
                        nearIdx = dbsActiveBonds[smiBond2][2];
                    MolAtom tmpAtom = molecule.getAtom(nearIdx);
                    // Without a reference atom the far-end bond is finalized keeping whatever
                    // slash bit it had.
                    if (referedAtom != null) {
                        int ct = molecule.getStereo2(molecule.getBond(smiToOrigBondIdx[currentI]), referedAtom, tmpAtom, gInvCheck)
                                & CISTRANS;
                        int otherPos = ctab2smi[nearIdx];
                        boolean isCis = ct == CIS;
                        if (logger.isLoggable(FINE)) {
                        }
                        // Far end: cis against the reference gives sameDir and so the opposite
                        // character, as in F/C=C\F; FWARIBO on this double bond inverts the start,
                        // and the tests below flip it by position and closure.
                        boolean sameDir = (flags & FWARIBO) != 0 ? !isCis : isCis;
                        if (logger.isLoggable(FINEST)) {
                        }
                        if (!refRing && nearPos < farPos && refPos > nearPos || !neiRing && farPos < nearPos && otherPos > farPos)
                            sameDir = !sameDir;
                        if (logger.isLoggable(FINEST)) {
                        }
                        if (refRing && (nearPos < farPos && refPos < nearPos || nearPos > farPos && refPos > nearPos))
                            sameDir = !sameDir;
                        if (logger.isLoggable(FINEST)) {
                        }
                        if (neiRing && (nearPos < farPos && otherPos > farPos || nearPos > farPos && otherPos < farPos))
                            sameDir = !sameDir;
                        if (logger.isLoggable(FINEST)) {
                        }
                        if (sameDir)
                            nearFlags |= refSlash ? 0 : FSLASH;
                        else
                            nearFlags |= refSlash ? FSLASH : 0;
                        if (logger.isLoggable(FINE)) {
                        }
                    }
                    dbsActiveBonds[smiBond2][0] = nearFlags;
                    if (logger.isLoggable(FINE)) {
                    }
                    finalizeSB(smiBond2, isNatural);
                } else if ((dbsActiveBonds[smiBond2][0] & (FN1HV | FN2HV)) == 0) {
                    boolean atFirst = dbsActiveBonds[smiBond2][1] == tn2;
                    dbsActiveBonds[smiBond2][0] |= atFirst ? FFSBON1 : FFSBON2;
                    dbsActiveBonds[smiBond2][5 + (atFirst ? 0 : 1)] = refBond;
                    setupDB(smiBond2, isNatural);
                }
            }
        }
    }

    /**
     * Records the single bond as the reference of every double-bond row sharing one of its atoms:
     * column 5 and FFSBON1 when that atom is the row's first end, column 6 and FFSBON2 when it is
     * the second. Callers here pass isNatural true, so the single bond becomes final.
     */
    private void finalizeSB(int smiBond2, boolean isNatural) {
        final int[][] dbsActiveBonds = this.dbsActiveBonds;
        int a1 = dbsActiveBonds[smiBond2][1];
        int a2 = dbsActiveBonds[smiBond2][2];
        for (int k = 0; k < dbsActiveBonds.length; k++) {
            if ((dbsActiveBonds[k][0] & FDOUBLE) == FDOUBLE) {
                if (dbsActiveBonds[k][1] != a1 && dbsActiveBonds[k][1] != a2) {
                    if (dbsActiveBonds[k][2] == a1 || dbsActiveBonds[k][2] == a2) {
                        dbsActiveBonds[k][0] |= FFSBON2;
                        dbsActiveBonds[k][6] = smiBond2;
                    }
                } else {
                    dbsActiveBonds[k][0] |= FFSBON1;
                    dbsActiveBonds[k][5] = smiBond2;
                }
            }
        }
        if (isNatural)
            dbsActiveBonds[smiBond2][0] |= FFINAL;
    }

    /**
     * Crossed active final double bonds mark both reference singles unspecified.
     */
    private void setupUnspecForSingleBonds() {
        final int[][] dbsActiveBonds = this.dbsActiveBonds;
        int sz = dbsActiveBonds.length;
        int compBit = FUNSPEC | FDOUBLE | FACTIVE | FFINAL;
        for (int i = 0; i < sz; i++) {
            int tmp = dbsActiveBonds[i][0];
            if ((tmp & compBit) == compBit) {
                dbsActiveBonds[dbsActiveBonds[i][5]][0] |= FUNSPEC;
                dbsActiveBonds[dbsActiveBonds[i][6]][0] |= FUNSPEC;
            }
        }
    }

    /**
     * Specified active final double bonds clear the mark from their references; this runs after
     * the spreading step, so a single shared with a specified double ends unmarked.
     */
    private void removeUnspecAroundDoubleBonds() {
        final int[][] dbsActiveBonds = this.dbsActiveBonds;
        int sz = dbsActiveBonds.length;
        int compBit = FUNSPEC | FDOUBLE | FACTIVE | FFINAL;
        for (int i = 0; i < sz; i++) {
            int tmp = dbsActiveBonds[i][0];
            if ((tmp & compBit) == (FDOUBLE | FACTIVE | FFINAL)) {
                dbsActiveBonds[dbsActiveBonds[i][5]][0] &= ~FUNSPEC;
                dbsActiveBonds[dbsActiveBonds[i][6]][0] &= ~FUNSPEC;
            }
        }
    }

    /**
     * Clears the reference and final bits and walks the islands again, this time only thinning the
     * unspecified marks.
     */
    private void removeUnnecessaryUnspec() throws MolExportException {
        final int[][] dbsActiveBonds = this.dbsActiveBonds;
        int sz = dbsActiveBonds.length;
        int k = ~(FFSBON1 | FFSBON2 | FFINAL);
        for (int i = 0; i < sz; i++) {
            dbsActiveBonds[i][0] &= k;
        }
        for (int b = findIslandEndDoubleBond(); b > -1; b = findIslandEndDoubleBond()) {
            removeExtraUnspec(b);
        }
    }

    /**
     * When both references of a double bond are unspecified only the second keeps the mark, so one
     * '?' describes the bond. References lying between double bonds are finalized and the double
     * bonds beyond them processed recursively; the FFSBON bits pick which sides still need work.
     */
    private void removeExtraUnspec(int smiBond) throws MolExportException {
        final int[][] dbsActiveBonds = this.dbsActiveBonds;
        final int inc = dbsActiveBonds[smiBond][0];
        final int smiBond2 = dbsActiveBonds[smiBond][5];
        final int freq = smiToOrigBondIdx[smiBond2];
        final int a1 = dbsActiveBonds[smiBond][1];
        final int a2 = dbsActiveBonds[smiBond][2];
        final int smiBond3 = dbsActiveBonds[smiBond][6];
        final int freq2 = smiToOrigBondIdx[smiBond3];
        final MoleculeGraph molecule = this.molecule;
        final int[][] origCtab = this.origCtab;
        final int[][] origBtab = this.origBtab;

        if ((inc & (FFSBON1 | FFSBON2)) == 0) {
            boolean ish = (dbsActiveBonds[smiBond2][0] & FUNSPEC) != 0;
            boolean toh = (dbsActiveBonds[smiBond3][0] & FUNSPEC) != 0;
            boolean isBetween = (dbsActiveBonds[smiBond2][0] & FBETWEEN) != 0;
            boolean toBetween = (dbsActiveBonds[smiBond3][0] & FBETWEEN) != 0;
            if (ish && toh)
                dbsActiveBonds[smiBond2][0] &= ~FUNSPEC;
            dbsActiveBonds[smiBond][0] |= FFSBON1 | FFSBON2 | FFINAL;
            if (isBetween) {
                MolBond b = molecule.getBond(freq);
                dbsActiveBonds[smiBond2][0] |= FFINAL;
                int tmpIdx = molecule.indexOf(b.getOtherAtom(molecule.getAtom(a1)));
                if (tmpIdx < 0)
                    throw new MolExportException("The molecule doesn't contain the atom of the bond");
                final int[] l = origCtab[tmpIdx];
                for (int i = 0; i < l.length; i++) {
                    int at = l[i];
                    final int idx1 = origBtab[tmpIdx][at];
                    final int smiBond4 = smilesBondIdx[idx1];
                    if (at != a1 && (dbsActiveBonds[smiBond4][0] | FDOUBLE) == FDOUBLE) {
                        removeExtraUnspec(smiBond4);
                    }
                }
            }
            if (toBetween) {
                MolBond b = molecule.getBond(freq2);
                dbsActiveBonds[smiBond3][0] |= FFINAL;
                int tmpIdx = molecule.indexOf(b.getOtherAtom(molecule.getAtom(a2)));
                if (tmpIdx < 0)
                    throw new MolExportException("The molecule doesn't contain the atom of the bond");
                final int[] l = origCtab[tmpIdx];
                for (int i = 0; i < l.length; i++) {
                    final int at = l[i];
                    final int idx1 = origBtab[tmpIdx][at];
                    final int smiBond4 = smilesBondIdx[idx1];
                    if (at != a2 && (dbsActiveBonds[smiBond4][0] | FDOUBLE) == FDOUBLE) {
                        removeExtraUnspec(smiBond4);
                    }
                }
            }
        } else if ((inc & FFSBON1) == 0) {
            boolean isBetween = (dbsActiveBonds[smiBond2][0] & FBETWEEN) != 0;
            if (isBetween) {
                MolBond b = molecule.getBond(freq);
                dbsActiveBonds[smiBond2][0] |= FFINAL;
                int tmpIdx = molecule.indexOf(b.getOtherAtom(molecule.getAtom(a1)));
                if (tmpIdx < 0)
                    throw new MolExportException("The molecule doesn't contain the atom of the bond");
                final int[] l = origCtab[tmpIdx];
                for (int i = 0; i < l.length; i++) {
                    int at = l[i];
                    final int idx1 = origBtab[tmpIdx][at];
                    final int smiBond4 = smilesBondIdx[idx1];
                    if (at != a1 && (dbsActiveBonds[smiBond4][0] | FDOUBLE) == FDOUBLE) {
                        removeExtraUnspec(smiBond4);
                    }
                }
            }
        } else if ((inc & FFSBON2) == 0) {
            boolean toBetween = (dbsActiveBonds[smiBond3][0] & FBETWEEN) != 0;
            if (toBetween) {
                MolBond b = molecule.getBond(freq2);
                dbsActiveBonds[smiBond3][0] |= FFINAL;
                int tmpIdx = molecule.indexOf(b.getOtherAtom(molecule.getAtom(a2)));
                if (tmpIdx < 0)
                    throw new MolExportException("The molecule doesn't contain the atom of the bond");
                final int[] l = origCtab[tmpIdx];
                for (int i = 0; i < l.length; i++) {
                    int at = l[i];
                    final int idx1 = origBtab[tmpIdx][at];
                    final int smiBond4 = smilesBondIdx[idx1];
                    if (at != a2 && (dbsActiveBonds[smiBond4][0] | FDOUBLE) == FDOUBLE)
                        removeExtraUnspec(smiBond4);
                }
            }
        }
    }

    /**
     * False when some crossed active final double bond has no unspecified reference left.
     */
    private boolean checkUnspecAtSingleBonds() {
        final int[][] dbsActiveBonds = this.dbsActiveBonds;
        int sz = dbsActiveBonds.length;
        int compBit = FUNSPEC | FDOUBLE | FACTIVE | FFINAL;
        for (int i = 0; i < sz; i++) {
            int tmp = dbsActiveBonds[i][0];
            if ((tmp & compBit) == compBit) {
                boolean is = false;
                tmp = dbsActiveBonds[dbsActiveBonds[i][5]][0];
                if ((tmp & FUNSPEC) == FUNSPEC)
                    is = true;
                tmp = dbsActiveBonds[dbsActiveBonds[i][6]][0];
                if ((tmp & FUNSPEC) == FUNSPEC)
                    is = true;

                if (!is)
                    return false;
            }
        }
        return true;
    }

    /**
     * Turns each active final non-double row into a code: 1 directional, 2 '/', 4 '?', e.g. '/'
     * with '?' gives 7. The code goes to the SMILES position of the row's second end, written
     * before that atom, or to its ring slot when the bond is written at a closure.
     */
    private void writeRecipe() {
        final int[][] dbsActiveBonds = this.dbsActiveBonds;
        int sz = dbsActiveBonds.length;
        for (int i = 0; i < sz; i++) {
            int zz = dbsActiveBonds[i][0];
            int unffs = 0;
            if ((zz & (FDOUBLE | FACTIVE | FFINAL)) == (FACTIVE | FFINAL)) {
                unffs = 1;
                if ((zz & FSLASH) != 0)
                    unffs |= 2;
                if ((zz & FUNSPEC) != 0)
                    unffs |= 4;
            }
            if (unffs != 0) {
                final int bondTO = ctab2smi[dbsActiveBonds[i][2]];
                if ((zz & FWARIBO) == 0)
                    dbsActiveAtoms[bondTO] = unffs;
                else
                    dbsActiveRingAtomFlags[bondTO][dbsActiveBonds[i][7]] = unffs;
            }
        }
    }

    /**
     * Writes each reactant, agent and product through a separate exporter with this one's options,
     * joined by '.' within a role and '>' between roles; e.g. two reactants, no agents and one
     * product give A.B>>C. A component that can't be written makes the result null. For the
     * extended-format subclass, component tables are offset and merged here.
     */
    private String exportReaction(final RxnMolecule in) throws MolExportException {

        int atomCount = in.getAtomCount();
        int bondCount = in.getBondCount();
        smilesAtoms = new int[atomCount];
        ctab2smi = new int[atomCount];
        dbsActiveBonds = new int[bondCount][8];

        final int rmin = in.getReactantCount();
        final int pdc = in.getProductCount();
        final int limit = rmin + in.getAgentCount();
        final int limit2 = limit + pdc;
        int atomCounter = 0;
        int atomOffset = 0;
        int bc4Db = 0;
        smilesBondIdx = new int[in.getBondCount()];
        int bondCounter = 0;
        final SmilesExport tmpSmiles = new SmilesExport();
        migrateOptions(this, tmpSmiles);
        for (int i = 0; i < limit2; i++) {
            if (i == rmin)
                stringBuffer.append(">");
            if (i == limit)
                stringBuffer.append(">");
            if (i > 0 && i != rmin && i != limit)
                stringBuffer.append('.');
            MoleculeGraph mg;
            if (i < rmin)
                mg = in.getReactant(i);
            else if (i < limit) {
                mg = in.getAgent(i - rmin);
            } else {
                mg = in.getProduct(i - limit);
            }
            // Each call resets the helper's buffer, so tmp holds only this component.
            String tmp = tmpSmiles.singleMolToSMILES(mg);
            if (tmp == null)
                return null;
            stringBuffer.append(tmp.trim());
            if ((this instanceof CxsmilesExport)) {
                int[] locRes = tmpSmiles.getOriginalAtomIndexes();
                if (smilesBondIdx != null) {
                    int[] bondIdx = SmilesExport.generateSmilesBonds(mg, tmpSmiles.smilesAtoms, tmpSmiles.ringAtoms, tmpSmiles.ringNumbers,
                            tmpSmiles.atomFlags);
                    for (int k = 0; k < bondIdx.length; k++) {
                        bondIdx[k] += bondCounter;
                    }
                    System.arraycopy(bondIdx, 0, smilesBondIdx, bondCounter, bondIdx.length);
                    bondCounter += bondIdx.length;
                }
                if (atomCounter > 0)
                    for (int l = 0; l < locRes.length; l++) {
                        locRes[l] = locRes[l] + atomCounter;
                    }
                System.arraycopy(locRes, 0, smilesAtoms, atomCounter, locRes.length);
                atomCounter += locRes.length;
                int[][] db = tmpSmiles.dbsActiveBonds;
                if (db == null)
                    continue;
                for (int k = 0; k < db.length; k++) {
                    // Row end atoms and reference-bond columns are shifted by the atoms and bonds
                    // of the earlier components.
                    db[k][1] += atomOffset;
                    db[k][2] += atomOffset;
                    db[k][5] += bc4Db;
                    db[k][6] += bc4Db;
                }
                System.arraycopy(db, 0, dbsActiveBonds, bc4Db, db.length);
                atomOffset += mg.getAtomCount();
                bc4Db += mg.getBondCount();
            }
        }
        // Hydrogen conversion may leave fewer atoms than the reaction had, so the order array is
        // trimmed to the atoms written.
        if (convExpToHCount) {
            int[] tmpSA = new int[atomCounter];
            System.arraycopy(smilesAtoms, 0, tmpSA, 0, tmpSA.length);
            smilesAtoms = tmpSA;
            atomCount = atomCounter;
        }
        // Closing marks for empty roles: nothing after the reactants gives '>>', nothing after the
        // agents one more '>'.
        if (limit2 == rmin) {
            stringBuffer.append(">>");
        } else if (limit2 == limit) {
            stringBuffer.append(">");
        }
        if (this instanceof CxsmilesExport) {
            CxsmilesExport.correctSmiAtomIdx(smilesAtoms, in);
            for (int i = 0; i < atomCount; i++) {
                ctab2smi[smilesAtoms[i]] = i;
            }
        }
        return stringBuffer.toString();
    }

    /**
     * Records, for each atom that stays, its explicit H count (0 when it has an 'H' query
     * property), removes the hydrogens, and gives an atom with count k a query string requiring at
     * least k hydrogens, e.g. 2 gives [!H0&!H1]. Counts line up with the new indexes only when
     * exactly the skipped atoms go, order kept; a mismatch is only reported.
     */
    static void convertExplicitHToHCount(MoleculeGraph mol) {
        int[] a = new int[mol.getAtomCount()];
        int counter = 0;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            final MolAtom at = mol.getAtom(i);
            // Hydrogens that implicitizeHydrogens(33) will remove are skipped, so counter should
            // match the atom count afterwards.
            if (at.isImplicitizableH(33)) {
                continue;
            }
            int qPropAsInt = at.getQPropAsInt("H");
            int explicit = at.getExplicitHcount();
            a[counter++] = qPropAsInt == -1 ? explicit : 0;
        }
        mol.implicitizeHydrogens(33);
        if (mol.getAtomCount() != counter) {
            System.err.println("Error converting Explicit H to H count");
        }
        for (int i = 0; i < mol.getAtomCount(); i++) {
            final MolAtom a2 = mol.getAtom(i);
            final int aa = a[i];
            if (aa > 0) {
                StringBuffer qStr = new StringBuffer("[!H0");
                if (aa > 1)
                    qStr.append("&!H1");
                if (aa > 2)
                    qStr.append("&!H2");
                if (aa > 3)
                    qStr.append("&!H3");
                if (aa > 4)
                    qStr.append("&!H4");
                qStr.append("]");
                a2.setQuerystr(qStr.toString());
            }
        }
    }

    /**
     * A value with a space or tab is wrapped in double quotes, with a backslash put before each
     * backslash and double quote inside; other values are returned as they are.
     */
    private static String quoteIfNeeded(String str) {
        for (int pos = 0; pos < str.length(); ++pos) {
            char c = str.charAt(pos);
            if (c == ' ' || c == '\t') {
                StringBuffer sb = new StringBuffer("\"");
                for (int i = 0; i < str.length(); ++i) {
                    c = str.charAt(i);
                    if (c == '\\' || c == '"')
                        sb.append('\\');
                    sb.append(c);
                }
                sb.append("\"");
                return sb.toString();
            }
        }
        return str;
    }

    /*
     * Checks all bonds for query string chars "/" and "\".
     */
    static boolean checkQueryBond(MoleculeGraph mol) {
        for (int i = 0; i < mol.getBondCount(); ++i) {
            MolBond bond = mol.getBond(i);
            String qStr = bond.getQuerystr();
            if (qStr == null)
                continue;
            for (int j = 0; j < qStr.length(); ++j) {
                char c = qStr.charAt(j);
                if (c == '/' || c == '\\')
                    return true;
            }
        }
        return false;
    }

    /**
     * Return values:
     * 0 no slash or backslash
     * 1 first is slash
     * 2 first is backslash
     */
    static int checkFirstSlash(String queryStr) {
        for (int pos = 0; pos < queryStr.length(); ++pos) {
            char c = queryStr.charAt(pos);
            if (c == '/')
                return 1;
            if (c == '\\')
                return 2;
        }
        return 0;
    }

    /*
     * Walks the SMILES atom order like generateSmilesString and flips the
     * directional characters of the query strings of "any" bonds whose
     * first directional character contradicts the computed direction.
     */
    public void rearrangeQueryBondString(final int[] stack, int[][] origBtab) {
        // When an any-type bond with a query string leads into an atom that has a direction mark,
        // the string is flipped if its first slash disagrees, the flip is recorded, and the atom's
        // mark is cleared so only the query string carries the direction.
        final MoleculeGraph molecule = this.molecule;
        final int spLen = smilesAtoms.length;
        int topStackIdx = 0;

        for (int pos = 0; pos < spLen - 1; pos++) {
            int newAtomIdx = smilesAtoms[pos];
            long af = atomFlags[pos];

            if ((af & F_BEGINBRANCH) != 0) {
                if ((af & F_ENDBRANCH) == 0) {
                    stack[topStackIdx++] = pos;
                } else {//copy top index when we have consecutive "))"
                    stack[topStackIdx] = stack[topStackIdx - 1];
                    topStackIdx++;
                }
            }

            if ((af & F_ENDBRANCH) != 0) {
                // A branch end resumes from the branch point, matching generateSmilesString.
                int origIdx = topStackIdx - 1 >= 0 ? stack[topStackIdx - 1] : stack[topStackIdx];
                topStackIdx--;
                newAtomIdx = smilesAtoms[origIdx];
            }
            int nextAtom = smilesAtoms[pos + 1];

            int bondIdx = origBtab[newAtomIdx][nextAtom];
            if (bondIdx != -1) {
                final MolBond b = molecule.getBond(bondIdx);
                String qStr = b.getQuerystr();
                int nextAtomFlags = dbsActiveAtoms[pos + 1];
                if ((nextAtomFlags & 1) != 0 && qStr != null && b.getType() == 0) {
                    int slashOrBslash = checkFirstSlash(qStr);
                    if (((nextAtomFlags & 2) != 0 && slashOrBslash == 2)
                            || ((nextAtomFlags & 2) == 0 && slashOrBslash == 1)) {
                        flipQueryString[bondIdx] = true;
                        ((QueryBond)b).setQuerystr(flipBondInString(qStr));
                    }
                    dbsActiveAtoms[pos + 1] = 0;
                }
            }
        }
    }

    /**
     * Swaps every '/' and backslash; applying it twice gives back the input, which restoreMolecule
     * relies on.
     */
    static String flipBondInString(String qStr) {
        char[] cStr = qStr.toCharArray();
        for (int i = 0; i < cStr.length; ++i) {
            char c = cStr[i];
            if (c == '/')
                cStr[i] = '\\';
            else if (c == '\\')
                cStr[i] = '/';
        }
        return new String(cStr);
    }

    /**
     * Each requested field adds a tab even when the property is missing, keeping the columns
     * aligned with the header.
     */
    static void writeSDFFields(MoleculeGraph g, String[] fields, StringBuffer buff, boolean writeName) {
        if (g instanceof Molecule) {
            Molecule m2 = (Molecule)g;
            //write out molecule name
            if (writeName) {
                buff.append('\t');
                buff.append(m2.getName());
            }

            if (fields != null) {
                for (int i = 0; i < fields.length; ++i) {
                    buff.append("\t");
                    String val = m2.getProperty(fields[i]);
                    if (val != null)
                        buff.append(quoteIfNeeded(val));
                }
            }
        }
    }

    /**
     * Numbers bonds in the order they appear in the string: a closure bond when its second digit
     * is reached, a chain bond when stepping to the next position from the current atom or, after
     * ')', from the branch point. A bit per ring number tells opening from closing, which works
     * because closeRings frees a digit at its second sighting.
     */
    static int[] generateSmilesBonds(MoleculeGraph mol, int[] smilesAtoms, int[][] ringAtoms, int[][] ringNumbers, long[] atomFlags) {
        int[] smilesBonds = new int[mol.getBondCount()];
        final int spLen = smilesAtoms.length;
        int topStackIdx = 0;
        int smilesBondsCounter = 0;
        final int[] stack = new int[spLen];
        BitSet ringNumberBitSet = new BitSet(spLen);
        final int[][] btab = mol.getBtab();
        for (int pos = 0; pos < spLen; pos++) {
            int newAtomIdx = smilesAtoms[pos];
            long af = atomFlags[pos];
            final int[] currentAtomRingNumbers = ringNumbers[newAtomIdx];
            for (int j = currentAtomRingNumbers.length - 1; j >= 0; j--) {
                int ringNumber = currentAtomRingNumbers[j];
                if (ringNumber != -1)
                    if (ringNumberBitSet.get(ringNumber)) {
                        int neibIdx = ringAtoms[newAtomIdx][j];
                        int idx = btab[newAtomIdx][neibIdx];
                        smilesBonds[idx] = smilesBondsCounter++;
                        ringNumberBitSet.clear(ringNumber);
                    } else {
                        ringNumberBitSet.set(ringNumber);
                    }
            }
            if ((af & F_BEGINBRANCH) != 0) {
                if ((af & F_ENDBRANCH) == 0) {
                    stack[topStackIdx++] = pos;
                } else {//copy top index when we have consecutive "))"
                    stack[topStackIdx] = stack[topStackIdx - 1];
                    topStackIdx++;
                }
            }
            if ((af & F_ENDBRANCH) != 0) {
                int origIdx = topStackIdx - 1 >= 0 ? stack[topStackIdx - 1] : stack[topStackIdx];
                topStackIdx--;
                newAtomIdx = smilesAtoms[origIdx];
                af = atomFlags[origIdx];
            }
            if ((af & F_ENDFRAG) == 0 && pos < spLen - 1) {
                int nextAtom = smilesAtoms[pos + 1];
                int idx = btab[newAtomIdx][nextAtom];
                smilesBonds[idx] = smilesBondsCounter++;
            }
        }
        return smilesBonds;
    }

    private static void restoreMolecule(MoleculeGraph mol, int[] origQueryAromaticity, boolean[] flipQueryString, boolean queryBondRealig) {
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            final MolAtom atom = mol.getAtom(i);
            if (atom.getQueryAromaticity() != origQueryAromaticity[i])
                atom.setQueryAromaticity(origQueryAromaticity[i]);
        }
        if (queryBondRealig) {
            for (int i = 0; i < mol.getBondCount(); ++i) {
                if (flipQueryString[i]) {
                    final MolBond b = mol.getBond(i);
                    final String qStr = b.getQuerystr();
                    ((QueryBond)b).setQuerystr(flipBondInString(qStr));
                }
            }
        }
    }

    /**
     * Correction added to twice the bond-order sum: +1 for each type-0 query bond, -2 for each
     * other type-0 bond.
     */
    static int getQueryBondCount(final MolAtom at) {
        int valCorrector = 0;
        final int sizeOfBTab = at.getBondCount();
        for (int i = sizeOfBTab - 1; i >= 0; i--) {
            final MolBond b = at.getBond(i);
            if ((b instanceof QueryBond) && b.getType() == 0) {
                valCorrector++;
            } else if (b.getType() == 0) {
                valCorrector -= 2;
            }
        }
        return valCorrector;
    }

    static final boolean isAnyType(MolAtom at) {
        int finalAtomNo = at.getAtno();
        return (finalAtomNo == ANY || finalAtomNo == 137);
    }

    /**
     * Copies the listed options to a fresh exporter; others, such as hydrogenize, uniqueFormat or
     * the starting index, keep the target's defaults.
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

    static final boolean canBeCTBond(int b) {
        return b == MolBond.SINGLE || b == MolBond.AROMATIC;
    }

    /**
     * True for B, C, N, O, P, S and the halogens at a normal valence (B 3, C 4, N and P 3 or 5, O
     * 2, S 2, 4 or 6, halogens 1) and for the any types; the valence test is skipped for SMARTS
     * and query-aromatic atoms.
     */
    static final boolean isOrganicSubsetLowestNormalValence(MolAtom atom, boolean querySmarts, long af) {

        final int atno = atom.getAtno();

        int valence = querySmarts || (af & F_QUERYAROM) != 0 ? -1 : getValence(atom);
        return atno == 5 && (valence == -1 || valence == 3) || atno == 6 && (valence == -1 || valence == 4)
                || atno == 7 && (valence == -1 || valence == 3 || valence == 5) || atno == 8 && (valence == -1 || valence == 2)
                || atno == 15 && (valence == -1 || valence == 3 || valence == 5)
                || atno == 16 && (valence == -1 || valence == 2 || valence == 4 || valence == 6)
                || atno == 9 && (valence == -1 || valence == 1) || atno == 17 && (valence == -1 || valence == 1)
                || atno == 35 && (valence == -1 || valence == 1) || atno == 53 && (valence == -1 || valence == 1) || atno == ANY
                || atno == 137 || !querySmarts && atno == 136;
    }

    /**
     * Valence property when set, else twice the implicit H count plus twice the bond-order sum,
     * rounded up to even and halved; e.g. 2*1+5=7 rounds to 8, giving 4.
     */
    static final int getValence(MolAtom atom) {
        int v = atom.getValenceProp();
        if (v != -1)
            return v;
        v = atom.getImplicitHcount() * 2 + atom.twicesumbonds(true, false);
        if (v % 2 == 1) {
            ++v;
        }
        return v / 2;
    }

    /**
     * Only a link node or a position-variation bond triggers enumeration; each enumerated
     * structure becomes a $(...) entry and the trailing comma is replaced by ']'. The bond scan is
     * skipped once a link node is found.
     */
    static void enumerateLinkAndPosVarBonds(Molecule molecule, StringBuffer fillBuffer) {
        //enumerate only if there is a link node or a position variation bond
        int lmax = molecule.getAtomCount();
        boolean isLinkNodePresent = false;
        for (int i = 0; i < lmax && !isLinkNodePresent; i++) {
            MolAtom a = molecule.getAtom(i);
            if (a.isLinkNode()) {
                isLinkNodePresent = true;
            }
        }
        lmax = molecule.getBondCount();
        boolean isPosVarBondPresent = false;
        for (int i = 0; i < lmax && !isLinkNodePresent && !isPosVarBondPresent; i++) {
            MolBond b = molecule.getBond(i);
            if (b.isPositionVariation()) {
                isPosVarBondPresent = true;
            }
        }

        if (!isLinkNodePresent && !isPosVarBondPresent)
            return;

        MolEnumerator en = new EnumeratorFactory(2049).createEnumerator(molecule);
        en.setLicenseEnvironment("FreeMarkushEnumerationForInternalUseLicenseEnvironment");
        fillBuffer.append("[");
        while (en.hasMoreElements()) {
            Molecule m = (Molecule)en.nextElement();
            fillBuffer.append("$(" + m.toFormat("smarts") + "),");
        }
        fillBuffer.setCharAt(fillBuffer.length() - 1, ']');
    }

    /**
     * Each of these helpers always throws; the message shows the molecule as SMARTS with option S
     * and names formats that can hold it, and the argument must be a Molecule.
     */
    static void throwMolExportExceptionSMILES(MoleculeGraph m) throws MolExportException {
        throw new MolExportException("\nSome features of " + ((Molecule)m).toFormat("smarts:S")
                + " cannot be converted to smiles." + " Use the cxsmiles, smarts or cxsmarts format.");
    }

    static void throwMolExportExceptionCXSMILES(MoleculeGraph m) throws MolExportException {
        throw new MolExportException("\nSome features of " + ((Molecule)m).toFormat("smarts:S") + " cannot be converted to smiles."
                + " Use the smarts or cxsmarts format.");
    }

    static void throwMolExportExceptionSMARTS(MoleculeGraph m) throws MolExportException {
        throw new MolExportException("\nSome features of " + ((Molecule)m).toFormat("smarts:S") + " cannot be converted to smarts."
                + " Use cxsmarts format.");
    }

    static void throwMolExportException(MoleculeGraph m) throws MolExportException {
        throw new MolExportException("\nSome features of " + ((Molecule)m).toFormat("smarts:S")
                + " cannot be converted to the given format." + " Try mrv format.");
    }

    /**
     * Debug text: one line of index and value per entry.
     */
    static final String toString(final int[] row) {
        final StringBuffer sb = new StringBuffer();
        int rl = row.length;
        for (int i = 0; i < rl; i++) {
            sb.append(i + " " + row[i] + "\n");
        }
        return sb.toString();
    }

    /**
     * Debug text: the values on one line, separated by spaces.
     */
    static final String toRowString(final int[] row) {
        final StringBuffer sb = new StringBuffer();
        int rl = row.length;
        for (int i = 0; i < rl; i++) {
            sb.append(row[i] + " ");
        }
        return sb.toString();
    }

    /**
     * Debug text: one line per row, the row index followed by its values.
     */
    static final String toString(final int[][] smatrix) {
        final StringBuffer sb = new StringBuffer();
        int rl = smatrix.length;
        for (int i = 0; i < rl; i++) {
            sb.append(i + ": ");
            for (int z = 0; z < smatrix[i].length; z++) {
                sb.append(" " + smatrix[i][z]);
            }
            sb.append("\n");
        }
        return sb.toString();
    }

    static final String toString(final long[] row) {
        final StringBuffer sb = new StringBuffer();
        int rl = row.length;
        for (int i = 0; i < rl; i++) {
            sb.append(i + " " + row[i] + "\n");
        }
        return sb.toString();
    }

    /**
     * True at the first differing index; the second array must be at least as long as the first.
     */
    static final boolean differ(final int[] ranks1, final int[] ranks2) {
        for (int i = 0, len = ranks1.length; i < len; i++) {
            if (ranks1[i] != ranks2[i])
                return true;
        }
        return false;
    }

    /**
     * Debug text listing the names of set flag bits.
     */
    private static final String flagsToString(final int flags) {
        StringBuffer sb = new StringBuffer();
        if ((flags & FFINAL) != 0)
            sb.append("FINAL ");
        if ((flags & FACTIVE) != 0)
            sb.append("FACTIVE ");
        if ((flags & FDOUBLE) != 0)
            sb.append("FDOUBLE ");
        if ((flags & FTERMINAL) != 0)
            sb.append("FTERMINAL ");
        if ((flags & FRING) != 0)
            sb.append("FRING ");
        if ((flags & FBETWEEN) != 0)
            sb.append("FBETWEEN ");
        if ((flags & FSMARI) != 0)
            sb.append("FSMARI ");

        if ((flags & FWARIBO) != 0)
            sb.append("FWARIBO ");

        if ((flags & FDEFAULT) != 0)
            sb.append("FDEFAULT ");
        if ((flags & FCARE) != 0)
            sb.append("FCARE ");

        if ((flags & FALLEN) != 0)
            sb.append("FALLEN ");
        if ((flags & FN1HV) != 0)
            sb.append("FN1HV ");
        if ((flags & FN2HV) != 0)
            sb.append("FN2HV ");
        if ((flags & FCXCIS) != 0)
            sb.append("FCXCIS ");
        if ((flags & FCXTRANS) != 0)
            sb.append("FCXTRANS ");
        if ((flags & FNRPDB) != 0)
            sb.append("FNRPDB ");
        return sb.toString();
    }

    /**
     * One line per row, with the end atoms printed 1-based.
     */
    private static final String flagsToString(final int[][] flags) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0, len = flags.length; i < len; i++) {
            final int tmp = flags[i][0];
            sb.append(i + " bond " + (flags[i][1] + 1) + "-" + (flags[i][2] + 1) + "  " + flagsToString(tmp) + "\n");
        }
        return sb.toString();
    }

    /**
     * Hydrogen without a mass number.
     */
    static final boolean isHydrogen(final MolAtom a) {
        return a.getAtno() == 1 && a.getMassno() == 0;
    }

    /*
     * We check the possibility of parity atoms.
     */
    static final boolean checkParityPossibility(MoleculeGraph g) {
        // A 2D graph needs a bond whose 0x30 flag field is 16 or 32; any other dimension passes.
        if (g.getDim() == 2) {
            // We check whether there are up/down bonds at all.
            for (int b = 0, len = g.getBondCount(); b < len; b++) {
                final int x = g.getBond(b).getFlags() & 0x30;
                if (x == 16 || x == 32) {
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * @return the number of non-negative ranks and the size of the ranks in an array {@code {numRank, sizeOfRanks}} 
     */
    static final int[] numberOfNonNegativeRanks(long[] arr) {
        // Counts entries other than -1 and trims only trailing -1 entries from the size; e.g.
        // [3,-1,5,-1,-1] gives {2,3}.
        int r = 0;
        int sizeOfRanks = arr.length;
        for (int i = arr.length - 1; i >= 0; --i) {
            if (arr[i] != -1) {
                r++;
            } else {
                if (r == 0) {
                    --sizeOfRanks;
                }
            }
        }
        return new int[]{r, sizeOfRanks};
    }
}

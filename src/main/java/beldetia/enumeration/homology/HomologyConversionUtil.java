package beldetia.enumeration.homology;

import beldetia.enumeration.ExpansionUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.calculations.MarkushEnumerationPlugin;
import beldetia.marvin.modelling.struc.Substructure3DSearch;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.util.AttachmentUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.util.ArrayTools;
import beldetia.util.BondClassifier;
import beldetia.util.ConfigUtils;
import beldetia.util.DotfileUtil;
import beldetia.util.IntVector;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HomologyConversionUtil {

    // original molecule given
    private Molecule origMol = null;
    // converted molecule
    private RgMolecule convMol = null;
    // true if at least one homology was converted
    private boolean converted = false;
    // mapping between converted and original atoms, or null
    private int[] oldIndices = null;

    // temporary alias marking the atom whose context is searched
    private final String toSearchAlias = "protectingDefinitionSearch";
    // convert all handled homologies for enumeration
    private boolean enumerateAll = false;
    // the molecule to convert is a query molecule
    private boolean queryMode = false;
    private HashMap<String, Integer> hgRgIdMap = null;
    private int rgIDforHG = -1;
    private HashMap<String, ArrayList<Molecule>> hgDefMap = null;
    private ArrayList<MolAtom> atomsToRemove = null;
    private int maxRgID = -1;
    private String postfixForNotHadled = "_notHandled";

    private static final Logger logger 
	= Logger.getLogger(HomologyConversionUtil.class.getName());

    private static final String NL = System.getProperty("line.separator");
    private static final String HELP  
	= "Usage:" + NL
	+ "  java beldetia.enumeration.homology.HomologyConversionUtil" + NL
	+ "       [options] <mol file/string>" + NL
	+ "          options: " + NL	
	+ "                   e: do enumeration, convert all homologies" + NL
	+ "                   q: the molecule to convert is a query molecule";

    public HomologyConversionUtil() {}
    
    public HomologyConversionUtil(Molecule mol) {
	setMol(mol);
    }

    public HomologyConversionUtil(Molecule mol, boolean isEnumerateAll, boolean isQuery) {
	setMol(mol,isEnumerateAll,isQuery);
    }

    /**
     * Converts the homology atoms of convMol.
     */
    private void convert() {
	// The caches must be reset before any conversion, because the definitions and the R-group ids
	// found earlier belong to another molecule.
	init();
	// The root is converted first, so R-group ids handed out for it are lower than those for
	// homologies found inside definitions.
	convertMol(convMol.getRoot());
	// getRgroupCount is read on every pass because convertAtom adds new R-groups while looping, so
	// nested homologies in freshly added definitions are converted as well.
	for(int i = 0; i < convMol.getRgroupCount(); i++) {
	    for(int j = 0; j < convMol.getRgroupMemberCount(i); j++) {
	    if (logger.isLoggable(Level.FINE)) {
                logger.fine("Converting Rgroup:" + convMol.getRgroupId(i) +
                            " def:" + j);
            }
		convertMol(convMol.getRgroupMember(i, j));
	    }
	}
	
	// Atoms are collected during the loop and removed only afterwards, so the atom indices used in
	// the loops stay valid.
	removeDefinitionlessHG();

	// In query mode nested R-groups inside homology definitions are enumerated, and a plugin
	// failure is turned into an unchecked exception.
	if ( queryMode) {
	    try {
		convMol = enumerateNestedRgr(convMol,true);
	    }catch(PluginException e){
		throw new IllegalArgumentException("The user-defined homology group definition is not markush enumerable.",e);
	    }
	}
	// The mapping is computed last, after every atom has been added or removed.
	calculateMapping();
    }
    
    private void removeDefinitionlessHG() {
	if(atomsToRemove == null) 
	    return;
	for(MolAtom a:atomsToRemove) {
	    convMol.removeAtom(a);
	}
	atomsToRemove.clear();
    }

    /**
     * Initialization
     */
    private void init(){
	hgRgIdMap = new HashMap<String,Integer>();
	hgDefMap = new HashMap<String,ArrayList<Molecule>>();
	atomsToRemove = new ArrayList<MolAtom>();
	maxRgID = -1;
    }
    
    /**
     * Calculates the index mapping. The first N elements (where N is the
     * number of heavy atoms in the original molecule) of convMol should
     * correspond to the atoms of origMol in the first N elements of origMol,
     * but there is no guarantee. So there is the mapping (which is an 
     * array of size M (convMol heavy atom count) from new atom indices to 
     * the indices of the original atoms.
     */
    private void calculateMapping() {
	// For a converted atom with no original counterpart, this follows the chain of R-group
	// references upwards until an atom index below the original atom count is reached.
	int removeOffset = 0;
	//the number of heavy atoms in origMol
	int origHvyCount = 0;
	if(origMol instanceof RgMolecule) {
	    origHvyCount = ((RgMolecule)origMol).getGraphUnion().getAtomCount();
	} else 
	    origHvyCount = origMol.getAtomCount();
	
	final RgMolecule mol = convMol;
	final MoleculeGraph mgraph = mol.getGraphUnion();
	final int convHvyCount =  mgraph.getAtomCount();
	oldIndices = new int[ convHvyCount];
	for (int i = 0; i < convHvyCount; i++) {
	    if(i >= origHvyCount) {
		int rgBaseID = mol.rgroupIdOf(mgraph.getAtom(i));
		int firstAtIndex = -1;
		// The loop ends on an index inside the original range, on a root atom (rgroupIdOf gives
		// -1), or when no atom refers to the R-group; in that case the map entry stays -1.
		while((firstAtIndex == -1 || firstAtIndex >= origHvyCount) && rgBaseID != -1) {
		    firstAtIndex = -1;
		    for(int j = 0; j < mgraph.getAtomCount() && firstAtIndex == -1; j++) {
			if (mgraph.getAtom(j).getRgroup() == rgBaseID) {
			    firstAtIndex = j;
			    rgBaseID = mol.rgroupIdOf(mgraph.getAtom( j));
			}
		    }
		    if(firstAtIndex == -1) {
			break;
		    }
		}
		// Example: with 5 original atoms, an atom at index 7 in an R-group referred to by the R
		// atom at index 2 gets oldIndices[7] = 2.
		oldIndices[ i] = firstAtIndex;
	    } else 
		oldIndices[ i] = i;
	}
    }
    
    /**
     * Converts the molecule containing the rgroups
     * @param mol
     */ 
    private void convertMol(final Molecule mol) {
	for (int i = 0; i < mol.getAtomCount(); i++) {
	    final MolAtom a = mol.getAtom(i);
	    // Only atoms with atno 136 that carry an alias are candidates.
	    if (a.getAtno() == MolAtom.PSEUDO ) {
		final String aliass = a.getAliasstr();
		// An atom is converted if it is convertible in the current mode, or handled when
		// enumerating everything; in enumerate-all mode it must also have been marked by
		// ExpansionUtil.
		if ( (HomologyConstants.isConvertibleHomology(aliass,queryMode) || (enumerateAll && (HomologyConstants.isHandledHomology(aliass)))) && (!enumerateAll || ExpansionUtil.isMarkedAtom(a))) {
		    convertAtom(a);
		}
	    }
	}
    }
    
    /**
     * Replaces the homology alias to an R-atom and adds it as a new rgroup definition.
     * @param a Homology atom
     */
    private void convertAtom(final MolAtom a) {
	final String aliass = a.getAliasstr();
	// New R-group ids start above every id used so far, so they never clash with existing ones.
	int offset = getMaxRgroupID() + 1;
	// readHomologyRepresentation sets rgIDforHG when the same alias, attachment count and
	// definition were already converted; the atom then reuses that R-group.
	rgIDforHG = -1;
	final Molecule[][] m_r = readHomologyRepresentation(a,offset);
	
	if (rgIDforHG != -1) {
	    offset = rgIDforHG;
	} else {
	    if(m_r == null) {
	    	// An unhandled alias gets a suffix, so it is not picked up again.
	    	if (!this.enumerateAll)
	    	    a.setAliasstr(a.getAliasstr() + postfixForNotHadled);
	    	return;
	    }
	    converted = true;
	    
	    // Each row of m_r becomes one R-group, numbered offset, offset + 1, ...; maxRgID grows
	    // with each row so that the next call starts above them.
	    for (int i = 0; i < m_r.length; i++) {
		for (int j = 0; j < m_r[i].length; j++) {
		    if (enumerateAll) {
			// Marked atoms are converted later in enumerate-all mode, so homologies nested in a
			// definition are expanded as well.
			for (int h = 0; h < m_r[i][j].getAtomCount(); h++) {
			    ExpansionUtil.markAtom(m_r[i][j].getAtom(h));
			}
		    }
		    	    
		    convMol.addRgroup(offset + i,m_r[i][j]);

		}
		maxRgID = maxRgID + 1;
	    }
	    
	}
	// The homology atom becomes an R atom that refers to the new R-group; the alias keeps the
	// homology name so deconvertAtom can restore it.
	a.setAtno(MolAtom.RGROUP);
	a.setRgroup(offset);
	a.setAliasstr(HomologyConstants.getAliasStr(aliass,offset));
    }
    /**
     * Returns the maxium of the rgroup field of atoms and rgroup ids of the 
     * RgMolecule convMol.
     * @return Maximal group id found
     */
    private int getMaxRgroupID() {
	// The maximum is computed once per conversion and then only increased by convertAtom; init
	// resets it to -1.
	if (maxRgID == -1) {
	    int rC = convMol.getRgroupCount();
	    for (int i = 0; i < rC; i++) {
		if (maxRgID < convMol.getRgroupId(i))
		    maxRgID = convMol.getRgroupId(i); 
	    }
	    
	    int aC = convMol.getGraphUnion().getAtomCount();
	    for (int i = 0; i < aC; i++) {
		int rg = convMol.getAtom(i).getRgroup();
		if (maxRgID < rg)
		    maxRgID = rg;
	    }
	}
	return maxRgID;
    }

    
    /**
     * Gets the definition of the homology from the files
     * @param a Homology atom
     * @param fst First free rgroup id
     * @return A 2D array of Molecules containing all the rgroup definitions
     */
    private Molecule[][] readHomologyRepresentation(final MolAtom a, int fst) {
	String aliass = a.getAliasstr();
	Molecule[][] m = null;
	try {	    
	    if ( (m = readContextSensitiveRepresentation(a,fst,enumerateAll)) == null)
		return null;
	    // Only the first row, the definition that replaces the homology atom itself, needs its
	    // attachment points fitted to the atom's bonds.
	    m[0] = removeSuperflAtt(m[0],a);
	} catch (IOException e) {
	    // An I/O failure while reading the definition is reported as an unhandled homology.
	    throw new IllegalArgumentException("Unhandled homology used:" + aliass);
	}
	return m;
    }

    /**
     * Remove the attachment points that are superfluous, maintaining different atachment points
     * Checks if there is a suitable position to attach more than two
     * attachment points
     * @param m Array of molecules of the definition
     * @param a A homology atom of which we extract
     * @return Array of molecules in the new definition
     */
    private Molecule[] removeSuperflAtt(final Molecule[] m, final MolAtom a) {
	// The number of attachment points needed equals the bonds of the homology atom plus its own
	// attachment points.
	int attc = a.getBondCount() + ExpansionUtil.countAttachments(a);
	for (int i = 0; i < m.length; i++) {						
	    final Molecule mi = m[i];
	    final MolAtom[] ma = AttachmentUtil.findAttachments(mi);
	    for(MolAtom atom:ma){
		AttachmentUtil.clearAttach(atom);
	    }
	    
	    // Existing attachment atoms are renumbered 1..attc in the order found; surplus ones stay
	    // cleared.
	    for(int c = 0 ; c < attc && c < ma.length; c++) {
		int at = c + 1;
		addAttachment(ma[ c], at,attc);
	    }
	    // addRandomAttachmentPoints returns null when no atom can take another attachment, and
	    // such members are dropped below.
	    if (attc > ma.length) { //we need to add an attachment point
		final Molecule mol = addRandomAttachmentPoints(mi,attc,a.getAliasstr(),ma.length);
		m[i] = mol;
	    }
	}
	ArrayList<Molecule> nonNullMols = new ArrayList<Molecule>();
	for(Molecule mol:m) {
	    if (mol != null) 
		nonNullMols.add(mol);
	}
	Molecule[] nonNullArray = new Molecule[nonNullMols.size()];
	for(int i = 0; i < nonNullArray.length; i++) {
	    nonNullArray[i] = nonNullMols.get(i);
	}
	final Molecule[] returnMols = nonNullArray;
	// If no member fits, this is an error in the root; inside a homology definition the atom is
	// removed later instead.
	if ( returnMols.length == 0) {
	    if (!isInDefinitionOfHg(a))
		throw new IllegalArgumentException("No suitable definition with enough free valence sites (" + attc + ") is found for atom: " + a.getAliasstr());
	    else {
		atomsToRemove.add(a);
	    }
	}
	return returnMols;
    }
    
    /**
     * Checks if the given atom is in the definition of a hg
     * @param a
     * @return True if a is in a definition
     */
    private boolean isInDefinitionOfHg(MolAtom a) {
	int rgCountCrystal =0;
	if( origMol instanceof RgMolecule)			
	    rgCountCrystal = ((RgMolecule)origMol).getRgroupCount();
	// R-groups added by conversion come after those of the original molecule, so an index at or
	// above the original count means the atom is inside a homology definition.
	return convMol.rgroupIndexOf(a) >= rgCountCrystal;
    }
    
    /**
     * Adds an attachment point counting from 1 on the given
     * @param ma The MolAtom
     * @param at The attachment point to add
     * @param attc Number of attachment points, if greater than 2 @Atomattributes.attachAll is 
     * done to keep existing attachment points
     */
    private static void addAttachment(final MolAtom ma, final int at,int attc) {
	// With more than two attachment points the attachment is set by number; otherwise it is ORed
	// into the bit mask, e.g. at = 2 sets bit 1 (value 2).
	if ( attc > 2) 
	    AttachmentUtil.setAttach(ma,at);
	else
	    ma.setAttach( ma.getAttach() | (1 << (at-1)));
    }
    
    /**
     * Adds a new attachment point. The new attachment point is added to the first
     * suitable atom. 
     * @param m The Molecule to add
     * @param attc Attachment count to add
     * @param aliass Alias string of the molecule, should be a homology alias
     * @param index Number of attachment points already present
     * @return Same molecule as m, if the addition was unsuccessful, returns null
     */
    public static Molecule addRandomAttachmentPoints(final Molecule m, final int attc,final String aliass,int index) {
	final boolean aromatic = HomologyConstants.isAromaticHomology(aliass);
	final boolean ring = HomologyConstants.isCyclicHomology(aliass);
	int mi = -1;
	int start;
	final int mac = m.getAtomCount();
	BondClassifier bc = null;
	if (ring) {
	    bc = new BondClassifier();
	    bc.classify(m);
	}
	// Attachments index + 1 .. attc are added, each on the next suitable atom after the previous
	// one, wrapping around the molecule.
	for(int i = index + 1; i < attc + 1; i++) {
	    boolean ok = false;
	    // start is the atom at which the cyclic scan stops after one full round without success.
	    start = (mi + mac) % mac;
	    while(!ok) {
		mi = (mi + 1)%mac;
		final MolAtom an = m.getAtom(mi);
		// Ring homologies need a ring atom, aromatic ones an atom with an aromatic bond; beyond
		// that the atom needs a free implicit hydrogen, or the homology is atomic, or the atom is
		// a pseudo atom.
		if (ring && !(bc != null &&  bc.isRingAtom(mi)) )
		    ok = false;
		else if (aromatic && !an.hasAromaticBond())
		    ok = false;
		else if (an.getImplicitHcount() - AttachmentUtil.countAttachments(an) > 0)
		    ok = true;
		else if (HomologyConstants.isAtomicHomology(aliass))
                    ok = true;
		else if (an.isPseudo())
		    ok = true;
		else ok = false;
		if (start == mi) 
		    break;
	    }
	    if (!ok) {
		return null;
	    }
	    addAttachment( m.getAtom(mi),i,attc);
	}
	return m;
    }

    /**
     * Reads the definition for the given homology atom whose context matches the atom's context.
     * @param atom Homology atom
     * @param startRnum First free rgroup id
     * @param enumall Whether enumeration-only definitions are also looked up
     * @return The rgroup definitions, or null if none is found or it was processed before
     */
    private Molecule[][] readContextSensitiveRepresentation( MolAtom atom, final int startRnum, final boolean enumall) throws IOException{
	final String alias = atom.getAliasstr();
	final InputStream inputS = getDirName(alias, enumall); 
	// A homology without a definition file is an error rather than being left unconverted.
	if(inputS == null) 
	    throw new IllegalArgumentException("Unhandled homology used:" + alias);
	try {
	readDefinitionsForHg(inputS,alias);
	Molecule foundMol   = null;
	int i = -1;
	// Definitions are tried in file order, and the first one whose root matches the atom's context
	// is used.
	while( (foundMol = getNextDefinition(alias, ++i)) != null) { 
	    if (foundMol instanceof RgMolecule) {
		RgMolecule rgmol = (RgMolecule)foundMol;
		if (hasSameContext(rgmol.getRoot(),atom)) {
		    Molecule[][] molArray = readRgroupDefinitions(rgmol,startRnum);
		    if(molArray != null) { // read the rgroups correctly
			// In enumerate-all mode the same alias, attachment count and definition index map to
			// one R-group; returning null then makes convertAtom reuse the stored id.
			if(isRgIDStoredInMap(atom,i,startRnum)) {
			    // the atom has been processed before, we do not have to add rgroups to rgIDmap
			    return null;
			}
							
		    }
		    // The first matching context ends the search, even if its R-groups could not be read.
		    return molArray; 
		    
		}
	    }
	    foundMol = null;
	}
	return null;
	}
	finally {
	    // The stream is closed in every case; the definitions stay cached in hgDefMap.
	    inputS.close();
	}
    }

    private static RgMolecule enumerateNestedRgr(RgMolecule rgmol,boolean remAtt) throws PluginException {
	
	// Only the R-group definitions of the copy are used; its root is replaced by each member that
	// is enumerated.
	RgMolecule mcopy = rgmol.cloneMolecule();
	mcopy.getRoot().removeAll();
	Molecule root = null;
	
	MolAtom a = null;
	IntVector doneRG = new IntVector();
	int rgid = -1;	
	final int rootAtomCount = rgmol.getRoot().getAtomCount();
	for(int i = 0; i < rootAtomCount; i++) {
	    a = rgmol.getRoot().getAtom(i);
	    rgid = a.getRgroup();
	    if (a.getAtno() == MolAtom.RGROUP && !doneRG.contains(rgid) && HomologyConstants.aliasToHomology(a.getAliasstr()) != null) {
		int rdim = rgmol.findRgroupIndex(rgid);
		// Members are walked backwards because enumerated structures are appended and the member
		// itself is then removed.
		for(int j = rgmol.getRgroupMemberCount(rdim) - 1; j >= 0; j--) {
		    Molecule member = rgmol.getRgroupMember(rdim,j);
		    if ( hasRAtom(member)) {
			root = member.cloneMolecule();
			// Attachment points are saved as pseudo atoms first, so the enumeration keeps them;
			// removeAttachPseudoAtoms restores them afterwards.
			addAttachPseudoAtoms(root);
			
			mcopy.setRoot(root);
			
			MarkushEnumerationPlugin eu = new MarkushEnumerationPlugin();
			eu.setEnumerateHomology(false);
			eu.setFilter(null);
			eu.setMolecule(mcopy);
			eu.run();
			
			Molecule mi = null;
			while(  (mi = eu.getNextStructure()) != null ) {
			    removeAttachPseudoAtoms(mi);
			    rgmol.addRgroup(rgid,mi);
			}
			for(int k = member.getAtomCount()-1;k >= 0; k--) 
			    rgmol.removeAtom(member.getAtom(k));			   		
			
			rgmol = (RgMolecule) ExpansionUtil.fixRgroupDefs(rgmol);
		    }
		}
	    }
	}
	return rgmol;
    }

    private final static String ATTACH_PSEUDO = "ATTACH_PSEUDO";

    private static void removeAttachPseudoAtoms(Molecule mi) {
	MolAtom attAtom = null;
	MolAtom a = null;
	String alias = null;
	int at = -1;
	int attc = 0;
	for(int k = mi.getAtomCount() - 1; k >= 0; k--) {
	    a = mi.getAtom(k);
	    if (a.getAtno() == MolAtom.PSEUDO && a.getAliasstr().startsWith(ATTACH_PSEUDO))
		attc++;
	}
	for(int k = mi.getAtomCount() - 1; k >= 0; k--) {
	    a = mi.getAtom(k);
	    alias = a.getAliasstr();
	    if (a.getAtno() == MolAtom.PSEUDO && alias.startsWith(ATTACH_PSEUDO)) {
		// The numeric suffix is the attachment ordinal; it is added back to the neighbour as
		// addAttachment does, and the pseudo atom is removed.
		at = Integer.parseInt(alias.substring(ATTACH_PSEUDO.length()));
		attAtom = a.getLigand(0);
		addAttachment(attAtom, at, attc);
		mi.removeAtom(a);
	    }
	}
    }
    private static void addAttachPseudoAtoms(Molecule root) {
	MolAtom[] atoms = AttachmentUtil.findAttachments(root);
	MolAtom h = null;
	MolBond b = null;
	for(int k = 0; k < atoms.length;k++) {
	    h = new MolAtom(MolAtom.PSEUDO);
	    // Each attachment atom gets a pseudo neighbour with aliases ATTACH_PSEUDO1,
	    // ATTACH_PSEUDO2, ... in the order found.
	    h.setAliasstr(ATTACH_PSEUDO + String.valueOf(k + 1));
	    b = new MolBond(atoms[k],h);
	    root.add(h);
	    root.add(b);
	    AttachmentUtil.clearAttach(atoms[k]);
	}
    }

    
    private static boolean hasRAtom(Molecule root) {
	for(int i = 0, mac = root.getAtomCount(); i < mac; i++) {
	    if (root.getAtom(i).getAtno() == MolAtom.RGROUP) 
		return true;
	}
	return false;
    }

    private Molecule getNextDefinition(String alias, int start) {
	alias = HomologyConstants.getStandardHomologyName(alias);
	if (hgDefMap.get(alias) == null) {
	    throw new IllegalArgumentException("Definition data is not cached for homology: " + alias);
	}
	ArrayList<Molecule> defs = hgDefMap.get(alias);
	// A clone is returned, so callers can modify the definition without changing the cache.
	if (start < defs.size())
	    return ((defs.get(start)).cloneMolecule());
	else
	    return null;
    }

    private void readDefinitionsForHg(InputStream inputS,String alias) throws MolFormatException, IOException{	
	alias = HomologyConstants.getStandardHomologyName(alias);
	// Each standard homology name is read from its stream only once per conversion.
	if (hgDefMap.containsKey(HomologyConstants.getStandardHomologyName(alias)))
	    return;
	
	MolImporter mImp = new MolImporter(inputS);
	try {
	Molecule m = null;
	ArrayList<Molecule> mList = new ArrayList<Molecule>();
	while ((m = mImp.read()) != null) {
	    mList.add(m);
	}
	hgDefMap.put(alias,mList);
	}finally {
	    mImp.close();
	}
		
    }	
	       
    private boolean isRgIDStoredInMap(MolAtom a, int defIndex,int startRnum) {
	if (!enumerateAll)
	    return false;
	final String aliass = a.getAliasstr();
	final int attc = a.getBondCount() + ExpansionUtil.countAttachments(a);
	StringBuffer sb = new StringBuffer();
	// Example key: alias "X", 3 attachments, definition 0 gives "X3_0".
	sb.append(aliass); sb.append(attc); sb.append("_");sb.append(defIndex);
	String key = sb.toString();
	Integer i;
	if ( (i = hgRgIdMap.get(key)) != null) {
	    rgIDforHG = (int)i;
	    return true;
	} else {
	    hgRgIdMap.put(key,startRnum);
	    rgIDforHG = -1;
	    return false;
	}
    }
    /**
     * Returns the two dimensional rgroup structure of the real definition (not necessary
     * for homologies)  Rgroup ids are numbered continously starting from fst.
     * @param mol Molecule object of the RgMolecule definition
     * @param fst First rgroup id to use
     * @return The array representation of the RgMolecule definition
     */
    private Molecule[][] readRgroupDefinitions(final RgMolecule mol,int fst) {
	// Definitions without R-groups, or without an R atom in the root, are not used.
	if (mol.getRgroupCount() <= 0) 
	    return null;
	int rgId = -1;
	//get the rgroupid of the base atom
	Molecule r = mol.getRoot();
	for (int i = 0; i < r.getAtomCount() && rgId == -1; i++) {
	    MolAtom a = r.getAtom(i);
	    if (a.getAtno() == MolAtom.RGROUP)
		rgId = a.getRgroup();
	}
	if(rgId == -1) 
	    return null;
	
	int k = 1;
	int origRgDim = mol.getRgroupCount();
	int[] origRgIds = new int[origRgDim];
	Molecule[][] m = new Molecule[origRgDim][];
	int curr = 0;
	for (int i = 0; i < origRgDim; i++) {
	    
	    int beforeRg = mol.getRgroupId(i);
	    // The R-group of the root's R atom always goes to row 0; the others follow in order in
	    // rows 1, 2, ...
	    curr = ((beforeRg == rgId)? 0:k);
	    if (beforeRg != rgId ) k++;
	    m[curr] = new Molecule[mol.getRgroupMemberCount(i)];
	    for (int j = 0; j < mol.getRgroupMemberCount(i); j++) {
		m[curr][j] = mol.getRgroupMember(i,j);
	    }

	    // Example: with fst = 10 and ids 5 (root) and 7, id 5 becomes 10 and id 7 becomes 11.
	    origRgIds[i] = curr + fst;
	}
	
	// With a single R-group there are no inner references to renumber.
	if(origRgDim > 1) {
	    for(int i = 0; i < m.length; i++) {
		for(int j = 0; j < m[i].length; j++) {
		    for(int h = 0; h < m[i][j].getAtomCount();h++) {
			MolAtom a = m[i][j].getAtom(h);
			if (a.getAtno() != MolAtom.RGROUP) continue;
			a.setRgroup(origRgIds[mol.findRgroupIndex(a.getRgroup())]);
		    }
		}
	    }
	}
	return m;
    }
    
    /**
     * Checks whether the context of the R atom in the definition root matches
     * the context of the homology atom in the converted molecule.
     * @param oMol Root of the homology definition
     * @param atom Homology atom whose context is checked
     * @return True, if the definition matches the context of the atom
     */
    private  boolean hasSameContext( Molecule oMol, final MolAtom atom){       
	Molecule mol = oMol.cloneMolecule();
	String realAlias = null;
	MolAtom foundAtom = null;
	MolAtom at = null;
	int i = 0;
	for (i = 0; i < mol.getAtomCount() && foundAtom == null ; i++) {
	    at = mol.getAtom(i);	    
	    if (at.getAtno() == MolAtom.RGROUP) {
		foundAtom = at;
		// The definition's R atom is given the search alias so that it can be paired with the
		// homology atom, which getPRTsMol gives the same alias.
		foundAtom.setAtno(MolAtom.PSEUDO);
		foundAtom.setAliasstr(toSearchAlias);
	    }
	}
	if (foundAtom == null) return false;

	realAlias = atom.getAliasstr();
	MolAtom[] at3 = new MolAtom[2];
	Molecule search = getPRTsMol(atom,at3);
	i = 0;

	// The alias is compared by reference, because both sides were set from the same field.
	while( i< search.getAtomCount() && ((at = search.getAtom(i)).getAliasstr() != toSearchAlias)) 
	    i++;
	
	Substructure3DSearch patternSearch = new Substructure3DSearch();
	patternSearch.setMolecules(mol, search);

	int[] frozenMatch = ArrayTools.initArrayAndFill(null, mol.getAtomCount(),-1);
	// The R atom of the definition is pinned to the homology atom; the other atoms must match
	// around it.
	frozenMatch[ mol.indexOf(foundAtom)] = i;
	patternSearch.setFrozenMatch(frozenMatch);
	boolean r = patternSearch.findFirst();
	// getPRTsMol changed the alias of the atom, and it is restored here.
	atom.setAliasstr(realAlias);
	

	// If getPRTsMol replaced a referring R atom, it is restored from the saved clone.
	if (at3[0] != null && at3[1] != null) {// if it is a simple crystal then two atom 
	    at3[1].setAtno(MolAtom.RGROUP);
	    at3[1].setAliasstr(at3[0].getAliasstr());
	}	
	return r;
    }

    private Molecule getPRTsMol(final MolAtom ra,MolAtom[] at3) {
	String oldAlias = ra.getAliasstr();
	ra.setAliasstr(this.toSearchAlias);
	long memberID = convMol.getRgroupMemberID(ra);
	int rgID = convMol.rgroupIdOf(ra);
	Molecule search = null;
	if (memberID == -1) 
	    return convMol.getRoot();
	
	int index = convMol.getRgroupIndex(memberID);
	int memID  = convMol.getRgroupMemberIndex(memberID);
	search = convMol.getRgroupMember(index,memID);
	// If the member holds only the homology atom, the search is done in the context of the R atom
	// that refers to that R-group; that atom is altered temporarily and its clone saved in at3.
	if (search.getAtomCount() == 1) {
	    MoleculeGraph mgname = convMol.getGraphUnion();
	    
	    for(int h = 0; h < mgname.getAtomCount(); h++) {
		MolAtom ss = mgname.getAtom(h);
		if (ss.getAtno() == MolAtom.RGROUP && ss.getRgroup() == rgID) {
		    at3[0] = (MolAtom)ss.clone();
		    ss.setAtno(MolAtom.PSEUDO);
		    ss.setAliasstr(this.toSearchAlias);
		    at3[1] = ss;
		    memberID = convMol.getRgroupMemberID(ss);
		    if (memberID == -1) 
			return convMol.getRoot();
		    index = convMol.getRgroupIndex(memberID);
		    memID  = convMol.getRgroupMemberIndex(memberID);
		    search = convMol.getRgroupMember(index,memID);
		    break;
		}
	    }	  
	}
	if (search instanceof RgMolecule ) 
	    search = ((RgMolecule)search).getRoot();
	
	return search;
    }

    /**
     * Opens the definition file of the homology, looking first in the dot
     * directory and then in the bundled resources.
     * @param aliass Alias of the Atom
     * @param enumerateAll Whether enumeration-only definitions are also looked up
     * @return Stream of the definition, or null if none exists
     */
    private InputStream getDirName(final String aliass, boolean enumerateAll) {
	// Lookup order: user dot directory (enumeration_only first, when enumerating everything), then
	// bundled resources in the same order; for each directory every alternative name is tried.
	final String[] alternativeAliases = HomologyConstants.getAlternativeHomologyNames(aliass.toLowerCase());
	
	File df = null;
	int i;
	if (enumerateAll) {
	    // The loop stops at the first file that exists; df keeps the last name tried.
	    for( i = 0; i < alternativeAliases.length && (df == null || !df.exists()); i++) {
		df = DotfileUtil.getDotFile("homology/enumeration_only/" + 
					    alternativeAliases[i] + ".mrv");
	    }
	}
	for( i = 0; i < alternativeAliases.length && (df == null || !df.exists()); i++) {
	    df = DotfileUtil.getDotFile("homology/user_def_groups/" + 
					alternativeAliases[i] + ".mrv");
	}
	
	if(df != null && df.exists()) {
	    InputStream fls;
	    try {
		fls = new FileInputStream(df);
	    }  catch(FileNotFoundException e) {
		return null;	
	    }
	    return fls;
	}
	
	InputStream fls =  null;
	
	if ( enumerateAll  ) {
	    for (i = 0; i < alternativeAliases.length && fls == null; i++) {
	    	fls = HomologyConversionUtil.class.getResourceAsStream("/beldetia/enumeration/homology/enumeration_only/" + alternativeAliases[i] + ".mrv");
	    	
	    }
	}
	
	for (i = 0; i < alternativeAliases.length && fls == null; i++) {
	        	fls = HomologyConversionUtil.class.getResourceAsStream("/beldetia/enumeration/homology/user_def_groups/" + alternativeAliases[i] + ".mrv");
	}
	
	return fls;
		
    }
    
    

    /**
     * Resets the conversion state and converts the given molecule at once; the result and the map
     * are read back with getConvertedMol and getMap.
     */
    public void setMol(final Molecule mol, boolean isEnumAll, boolean isQuery) {
	origMol = mol;
	converted = false;
	this.enumerateAll = isEnumAll;
	this.queryMode = isQuery;
	if (origMol instanceof RgMolecule) {
	    convMol = (RgMolecule)origMol;
	} else {
	    convMol = new RgMolecule();
	    convMol.setRoot(origMol);
	}
	//CLONE needed 

	convMol = convMol.cloneMolecule();
	convert();        
    }
    
    public void setMol(final Molecule mol) {
	this.setMol(mol,false,false);
    }   
    /**
     * Sets an already converted molecule and calculates the mapping from it.
     * @param mol
     */
    public void setConvertedMol(Molecule mol) {			
	RgMolecule r = null;
	if (mol instanceof RgMolecule) 
	    r = (RgMolecule)mol;
	else {
	    r = new RgMolecule();
	    r.setRoot(mol);
	}
	convMol = r;
	oldIndices = HomologyConversionUtil.calculateMapFromConverted(r);
    }
    
    public Molecule getConvertedMol() {
	return convMol;
    }
    
    /** 
     * Returns a mapping of new and old atom indices. The indices are in the
     * index order of the molecule. The atom indices of the deconverted
     * homologies are numbered together, which corresponds to the index
     * of the R atom replacing the homology. The mapping between old and new
     * molecule indexes differs only at homologies.
     * @return Mapping from the atom indices of the converted molecule to the 
     * atom indices of the original molecule
     */
    public int[] getMap() {
	return this.oldIndices;
    }

   /**
    * Take a converted/partially converted molecule and returns a mapping in a way that
    * all atoms which belong to a homology is numbered together and this number is the same as
    * the index of the R atom which replaces the homology. Atoms are identified as part of
    * a homology if their rgroup is reachable by a cascade of rgroup references from an R atom
    * replacing an atom which contains an R atom as a substituent. Its uses points to the R atom
    * which tells the homology which are the attachment points, its rgroup is referenced by the 
    * R atom directly and by the rgroup references of any atom which is inside of a context-sensitive 
    * definition of a homology.
    * @param mol Molecule in which the map should be calculated
    * @return Array of integers with the described numbering
    */
    public static int[] calculateMapFromConverted(RgMolecule mol) {
	MoleculeGraph mgname = mol.getGraphUnion();
	// A value of -1 means not yet assigned; atoms inside a homology definition take the index of
	// the R atom above them.
	int[] retval = ArrayTools.initArrayAndFill(null,mgname.getAtomCount(), -1);
	for(int i=0; i<retval.length; i++ ) {
	    if(retval[i] != -1)
		continue;
	    retval[i] = i;
	    MolAtom baseRAtom = mgname.getAtom(i);
	    if(baseRAtom.getAtno() != MolAtom.RGROUP || 
	       HomologyConstants.aliasToHomology(baseRAtom.getAliasstr()) == null) 
		continue;
	    // All atoms reachable from this R atom through R-group references get its index, and later
	    // loop passes skip them.
	    int[] indices = getRgroupDefinition( baseRAtom,mol);
	    for(int j = 0; j < indices.length;j++) {
		retval[ indices[ j] ] = i;
	    }
	}
	return retval;
    }
    
    /**
     * Return the indices of all atoms which stand in the definition of an R atom,
     * who's rgroups are called by an atom with an rgroup id given.
     * @param a Atom with rgroup id used in the definition, maybe an R-atom
     * @param mol RgMolecule
     * @return Indices of the atoms
     */
    private static int[] getRgroupDefinition(MolAtom a, RgMolecule mol) {
	int rgindex = mol.findRgroupIndex(a.getRgroup());
	IntVector indices = new IntVector();
	for(int j = 0; j < mol.getRgroupMemberCount(rgindex); j++) {
	    Molecule mi = mol.getRgroupMember(rgindex,j);
	    for(int h = 0; h < mi.getAtomCount(); h++) {
		MolAtom ai = mi.getAtom(h);
		// Definitions nested through R atoms are collected recursively; a cycle of R-group
		// references would not end.
		indices.add( mol.indexOf(ai));
		if(ai.getAtno() != MolAtom.RGROUP)
		    continue;
		int[] retindices = getRgroupDefinition(ai,mol);
		for(int k = 0; k < retindices.length; k++) {
		    indices.add(retindices[ k]);
		}
	    }
	}
	return indices.toArray();
    }


    /**
     * Given a molecule with R atoms replacing homologies, convert these atoms
     * back to pseudo atoms with their original homology alias. If such a
     * representation is not known then the atom is not converted.
     * @param mol1 Molecule to deconvert or molecule containing the hgs
     * @param deep boolean to recursively go through the definitions of a hg.
     * 
     */
    public static void deconvertHomologies(final Molecule mol1, boolean deep) {
	
	Molecule rmol = mol1;
	IntVector rgidv = new IntVector();
	MolAtom patom = null;
	for(int i = 0; i < rmol.getGraphUnion().getAtomCount(); i++) {
	    patom = rmol.getAtom(i);
	    if (HomologyConstants.isHomologyRAtom(patom)) {
		int rgroup = patom.getRgroup();
		deconvertAtom(patom);	
		IntVector toProc = new IntVector();
		toProc.add(rgroup);
		// With deep set, every R-group reachable from the deconverted atom is emptied, since the
		// restored alias stands for them again.
		if (deep && rmol instanceof RgMolecule)  {
		    while(toProc.size() > 0) {
			RgMolecule rmol2 = (RgMolecule)rmol;
			int group = rmol2.findRgroupIndex(toProc.removeLast());
			if (group == -1) 
			    continue;
			for(int j = rmol2.getRgroupMemberCount(group) -1; j >= 0; j--) {
			    Molecule rmol3 = rmol2.getRgroupMember(group,j);
			    for(int k = rmol3.getAtomCount() - 1; k >= 0;k--) {
				if (rmol3.getAtom(k).getAtno() == MolAtom.RGROUP) {
				    int jrgroup = rmol3.getAtom(k).getRgroup();
				    if (!toProc.contains(jrgroup)) 
					toProc.add(jrgroup);
				}
				// Each atom but the last is removed from the member; the last is removed through
				// the RgMolecule, which drops the member.
				if( k != 0)
				    rmol3.removeAtom(rmol3.getAtom(k));
				else
				    rmol2.removeAtom(rmol3.getAtom(k));
			    }
			}		
		    }
		}
	    }
	}	 
    }


    /**
     * Changes the atom type from R to pseudo atoms and alias to the original
     * homology (if the R atom has a homology tt corresponds to)
     * @param patom atom to deconvert
     */
    public static void deconvertAtom(MolAtom patom) {
	String aliass = patom.getAliasstr();
	if (aliass != null) {
	    String adjS = HomologyConstants.aliasToHomology(aliass);
	    // Atoms whose alias maps to no homology stay unchanged.
	    if (adjS != null) {
		patom.setAtno(MolAtom.PSEUDO);
		patom.setAliasstr(adjS);
	    }
	}
	
    }

 
    public static void main(final String[] argv) throws Exception {
	if (argv.length == 0) {
	    System.out.print(HomologyConversionUtil.HELP);
	    return;
	}
	int i1 = 0;
	boolean enumAll = false;
	boolean queryMolecule = false;
	// A first argument without a dot is read as options, not as a file name or molecule.
	if(argv[0].indexOf(".") == -1) {
	    i1=1;
	    final String options = argv[0].toLowerCase();
	    enumAll = options.indexOf("e") != -1;
	    	
	    queryMolecule = options.indexOf("q") != -1;
	}
	for(int j = i1;j < argv.length; j++) {
	    final Molecule m1 = ConfigUtils.getQueryMolecule(argv[j]);
	    HomologyConversionUtil hcu = new HomologyConversionUtil();
	    hcu.setMol(m1,enumAll,queryMolecule);
	    	    
	    final Molecule fMol = hcu.getConvertedMol();
	    final int[] map = hcu.getMap();
	    System.out.println(fMol.toFormat("mrv"));
	    System.out.println("\nMap:\n");
	    for (final int element : map) {
		System.out.print("\t" + element);
	    }
	    
	    System.out.println();
	}
    }
}

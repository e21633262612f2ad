/*
 * Turns a parsed chemical-name tree into one Molecule. Each Structure node builds its own skeleton
 * through the abstract getMol. buildMolecule then attaches the node's substituents and suffixes in
 * fixed passes and adds indicated hydrogens, stereo descriptors and R-group atoms; at the root it
 * also runs valence, radical and aromaticity repairs. Nodes reach each other through parent links,
 * getStructure(index) and getMolecule(index), which build the referenced node on demand, and each
 * node keeps its built molecule. Locant numbers become atom indices through atomMap, or locant
 * minus one when that map is empty, and basicAtomCount marks where the skeleton's own atoms end.
 * Radicals are only added when the build starts at the root's getMolecule, and handleFlags turns
 * per-structure flag strings into locants, default hydrogens, R-groups and suffixes.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.calculations.TopologyAnalyser;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.formats.name.nameimport.Hydrogenizator;
import beldetia.marvin.io.formats.name.nameimport.MolNameFormatException;
import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.LocantLexer;
import beldetia.marvin.io.formats.name.nameimport.lex.data.AtomLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.AzaLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.BondNumber;
import beldetia.marvin.io.formats.name.nameimport.lex.data.ComplexLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Hydro;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.NonStdValenceLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.RingNumber;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.StereoNumber;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.marvin.io.formats.name.nameimport.parse.ParserUtil;
import beldetia.marvin.io.formats.name.nameimport.parse.StereoCalculator;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/*
 * This class is responsible for generating the molecule and stereo data
 * The generated molecule has all the substituents connected, suffixes applied, stereo locants considered.
 */

public abstract class Structure {
	
	/**
	 * Upper bound for molCache. The field is static and not final, so a new value applies to every
	 * later put.
	 */
	static int MAX_CACHE_SIZE = 200;
    /**
     * Shared cache of molecules imported by readMol, keyed by the SMILES text. The default
     * LinkedHashMap constructor keeps insertion order, so once a put makes the size exceed
     * MAX_CACHE_SIZE the entry inserted first is dropped, however recently it was read. readMol
     * only ever hands out cloneMolecule copies of the cached entries.
     */
    public static LinkedHashMap<String,Molecule> molCache = new LinkedHashMap<String,Molecule>(){
    	
    	private static final long serialVersionUID = 1L;
		protected boolean removeEldestEntry(Map.Entry<String,Molecule> eldest){
	        return size() > MAX_CACHE_SIZE;
	    }
    };
    static final boolean debug = false;
	/**
	 * Alias written on atoms by removeGroupFromMol. removeFalseRGroups later deletes an R-group
	 * atom bonded to an atom carrying this alias.
	 */
	public static final String remRGroup = "remRGroup";
    private static final String DEOXY = "deoxy";
	/**
	 * Alias set by removeGroup(Structure, MolAtom, Molecule) for deoxy ligands; removeMarkedAtoms
	 * deletes every atom carrying it when the root finishes building.
	 */
	protected static final String removeMark = "toremove";
	protected ArrayList<RGroup> rgroups = new ArrayList<RGroup>();
	protected ArrayList<Structure> substituentList = new ArrayList<Structure>();  //the ligands
	protected ArrayList<Suffix> suffixList = new ArrayList<Suffix>();
	protected LocantList locantInParent;  //the relative numbering of the ligand; e.g. '1','2'
	/**
	 * Maps a locant number to an atom index in molecule. When it is empty, getAtomIndex falls back
	 * to index = locant - 1. It is filled by setAtomMap from a "|$...$" section or from a position
	 * list, by buildAtomMap, or by the repair methods used while suffixes are fused.
	 */
	protected HashMap<Integer,Integer> atomMap = new HashMap<Integer, Integer>();
	protected Molecule molecule = null;
	protected ArrayList<Suffix> radicals = new ArrayList<Suffix>();
	protected ArrayList<Hydro> hydroList = new ArrayList<Hydro>();
	/**
	 * Stays null unless a "Hydrogens:" flag creates it. addHydrogens copies it into hydroList only
	 * when no explicit indicated hydrogen was given.
	 */
	protected ArrayList<Hydro> defaultHydro;
	/**
	 * List from getStereoInfoList whose contains and indexOf also match on an entry's structure,
	 * atom or stereo number, which addStereoData2 relies on.
	 */
	protected ArrayList<StereoInfo> stereoData = getStereoInfoList();
	/**
	 * Atom count of the getMol result, recorded before any ligand or suffix is fused. Atom indices
	 * below it belong to this structure's own skeleton, and several checks reject simple locants
	 * that land at or beyond it.
	 */
	protected int basicAtomCount = 0;
	
	/**
	 * Locant numbers that canAttach and getMinLocant must skip. "NoAttach:" and "SpaceAttach:"
	 * flags fill it.
	 */
	protected IntVector noAttach = new IntVector();
	/**
	 * Locants reserved for space-separated parts. canAttach refuses them once any substituent is
	 * space-separated, and the acetate and spiro remapping adds the remapped locants here.
	 */
	protected IntVector spaceAttach = new IntVector();
	protected boolean spaceSeparated = false;
	protected int moleculeCharge = 0;
	protected Structure parent = null;
	protected LocantList nonStdValence = new LocantList();
	protected LocantList stereoLocants = new LocantList();
	protected LocantList defaultStereo = new LocantList();       //these two: stereo descriptors
	/**
	 * Guard so preProcessTree runs at most once per node, even though both getMolecule and
	 * buildMolecule call it.
	 */
	protected boolean preProcessed = false;
	
	/**
	 * Default locants for the next suffix without locants; set by the DefaultSuffix flag.
	 * 
	 */
	protected LocantList defaultSuffixNumbering = null;
	/**
	 * Filled by addSuffix with each nitrogen atom of an AMIDE or AMINE suffix group, paired with
	 * the suffix locant; getNitrogeneIndex picks attachment nitrogens from it.
	 */
	protected ArrayList<Pair<MolAtom,Locant>> nitrogensForNConnections=new ArrayList<Pair<MolAtom,Locant>>(); //nitrogen atoms of suffixes, used for N-connections
	/**
	 * Atoms paired with their requested valence, collected during building and from child
	 * structures in addLigand. setNonStdValence applies them and then empties the list.
	 */
	protected ArrayList<Pair<MolAtom,NonStdValenceLocant>> nonStdValenceAtoms=new ArrayList<Pair<MolAtom,NonStdValenceLocant>>();
	/**
	 * Set by cloneProperties to the first original, so a clone of a clone points at the same
	 * source; hasCloneLigands compares these links between neighbouring substituents.
	 */
	protected Structure cloneOf = null;
	/**
	 * Null until the first ACETATE suffix is connected. removeHalfAromaticBonds deletes the
	 * collected atoms while keeping their neighbours' chirality.
	 */
	protected ArrayList<MolAtom> removalHydroxyGroups = null;
	protected LocantCalculator locantCalculator = new LocantCalculator(this);
	protected boolean locantCalculated = false;
	public boolean isRoot = false;
	
	/**
	 * Only getMolecule sets this, so a tree built by calling buildMolecule directly never gets
	 * radicals added.
	 */
	protected boolean canAddRadicals = false;
	protected boolean explicitSingle = false;
	/**
	 * Atoms that received indicated hydrogen. Nitrogen hydrogen setting and the atomic-number-15
	 * reset skip them, and addLigands copies them up to the parent so the root's aromatic-bond
	 * repair sees every one.
	 */
	protected ArrayList<MolAtom> hydrogenizedAtoms = new ArrayList<MolAtom>();
	/**
	 * Double bonds that already got an E/Z descriptor; getDoubleBond and findAtomToBondStereo skip
	 * them so two descriptors never land on one bond.
	 */
	ArrayList<MolBond> stereoBonds = new ArrayList<MolBond>();
	/**
	 * Index in suffixList of the "yl" suffix added by a "ConnectionPoint:" flag, or -1 when there
	 * is none.
	 */
	protected int hasConnectionPoint = -1;
	
	
	public void setParent(Structure parent) {
		this.parent = parent;
	}
	
	public boolean isLocantCalculated() {
		return locantCalculated;
	}

	public void setLocantCalculated(boolean locantCalculated) {
		this.locantCalculated = locantCalculated;
	}

	protected void addRGroup(RGroup group) {
		rgroups.add(group);
	}
	
	protected RGroup getRGroup(int index) {
		if(index>=rgroups.size())return null;
		return rgroups.get(index);
	}

	public boolean isExplicitSingle() {
		return explicitSingle;
	}

	public void setExplicitSingle(boolean explicitSingle) {
		this.explicitSingle = explicitSingle;
	}	
	
	public boolean isRoot() {
		return isRoot;
	}

	public void setRoot(boolean root) {
		this.isRoot = root;
	}

	public Structure(){		
	}
	
	public Structure getParent() {
		return parent;
	}
	
	public LocantList getLocantInParent() {
		return locantInParent;
	}

	/**sets the value of locantInParent. If called with null parameter then
	 * it will set the locantInParent to null
	 * 
	 * @param locant
	 */
	public void setLocantInParent(LocantList locant) {
		// A null argument clears the list. Otherwise each locant is copied into a fresh list
		// through addLocant, which also registers non-standard-valence locants.
		if(locant == null){
			this.locantInParent = null;
		}else{
			this.locantInParent = new LocantList();
			for (int i = 0; i < locant.size(); i++) {
				addLocant(locant.getLocant(i));
			}
		}
	}

	/**sets the value of locantInParent to a new list holding the given locant
	 * 
	 * @param locant
	 */
	public void setLocantInParent(Locant locant) {
		// A non-standard-valence locant is also recorded in nonStdValence so
		// storeNonStandardValence can apply it after building.
		if(locant instanceof NonStdValenceLocant)nonStdValence.tryAddLocant(locant);
		
		this.locantInParent = new LocantList();
		this.locantInParent.tryAddLocant(locant);
	}
	
	/**sets the value of locantInParent to a new list holding a simple locant with the given value
	 * 
	 * @param locant
	 */
	public void setLocantInParent(int locant) {
		this.locantInParent = new LocantList();
		this.locantInParent.tryAddLocant(new SimpleLocant(locant,0));
	}
	
	/**
	 * adds a locant to the locantInParent. 
	 * 
	 * @param locant
	 */
	public void addLocant(Locant locant){
		// The list is created on first use, so a structure with no locant keeps a null list until
		// one is added.
		if(locantInParent == null)locantInParent = new LocantList();
		locantInParent.tryAddLocant(locant);
		if(locant instanceof NonStdValenceLocant)nonStdValence.tryAddLocant(locantInParent);
	}
	/**
	 * adds a locant to the locantInParent. 
	 * 
	 * @param locant
	 */
	public void addLocant(LocantList locant) {
		if(locant == null)return;
		if(locantInParent == null)locantInParent = new LocantList();
		locantInParent.tryAddLocant(locant);
		// Only the first entry's type decides whether the whole list is recorded as non-standard
		// valence.
		if(locant.getLocant(0)instanceof NonStdValenceLocant)nonStdValence.tryAddLocant(locant);
	}
	
	public void removeLocant(int index){
		if(locantInParent == null)return;
		// An index past the end is clamped, so the last locant is removed instead.
		index = Math.min(index,locantInParent.size()-1);
		locantInParent.removeLocant(index);	
	}
	
	public void removeLastLocant(){
		if(locantInParent == null)return;
		locantInParent.removeLocant(locantInParent.size() - 1);	
		// An emptied list becomes null so hasLocant and the locant-type filters treat the
		// structure as unlocanted.
		if (locantInParent.size() == 0) {
			locantInParent = null;
		}
	}
	
	public ArrayList<Structure> getSubstituentList() {
		return this.substituentList;
	}
	
	public Structure getSubstituent(int index) {
		if(substituentList.size() > index && index >= 0)return substituentList.get(index);
		return null;
	}
	
	public void removeSubstituent(int index){
		if(substituentList.size()>index){
			// The parent link is cleared before removal so the detached structure no longer
			// resolves through this tree.
			substituentList.get(index).parent=null;
			substituentList.remove(index);
		}
	}
	
	public int indexOf(Structure structure){
		return substituentList.indexOf(structure);
	}
	
	public void removeSubstituent(Structure structure){
		for(int i = 0; i < substituentCount();i++ ){
			if(substituentList.get(i).equals(structure)){
				substituentList.remove(i);
				structure.parent=null;
				return;
			}	
		}
	}
	
	public void clearSubstituentList(){
		this.substituentList = new ArrayList<Structure>();
	}
	
	public void clearSubstituentList(boolean keepHeteroAtoms){
		int l=substituentCount();
		// l1 only moves past kept hetero atoms, because each removal shifts the remaining items
		// down. With [Hetero, A, B] and keepHeteroAtoms set, l1 becomes 1 and index 1 is removed
		// twice, leaving [Hetero].
		for(int i=0,l1=0;i<l;i++){
			if(keepHeteroAtoms && (getSubstituent(l1) instanceof HeteroAtom)){
				l1++;
			}else{
				removeSubstituent(l1);
			}
		}
	}
	
	public int	substituentCount(){
		return this.substituentList.size();
	}
	
	public int substituentCount(boolean noHeteroAtoms){
		if(!noHeteroAtoms)return substituentCount();
		int result=0;
		for(int i=0;i<substituentCount();i++){
			if(!(getSubstituent(i) instanceof HeteroAtom)){
				result++;
			}
		}
		return result;
	}
	
	public void addSubstituent(Structure structure){
		this.substituentList.add(structure);
		structure.setParent(this);
	}
	
	public void addSubstituent(ArrayList<Structure> structureList){
		if(structureList == null)return;
		this.substituentList.addAll(structureList);
		for(int i = 0; i < structureList.size();i++){	
			// The parent field is set directly here, not through setParent.
			structureList.get(i).parent=this;
		}
	}
	
	
	
	public ArrayList<Suffix> getSuffixList(){
		return this.suffixList;
		
	}
	
	public Suffix getSuffix(int index){
		if(suffixList.size() <= index)return null;
		return suffixList.get(index);
	}
	
	public Suffix removeSuffix(int i){
		if(suffixList.size() <= i)return null;
		return suffixList.remove(i);
	}
	
	public void removeSuffix(Suffix suffix){
		for(int i = 0; i  < suffixCount();i++){
			if(suffixList.get(i).equals(suffix)){
				removeSuffix(i);
				return;
			}
		}
	}
	
	public void clearSuffixList(){
		this.suffixList = new ArrayList<Suffix>();
	}

	public void addSuffix(Suffix suffix){
		// Inserts at the front, so the suffix added last is processed first; the list overload
		// appends at the end instead.
		this.suffixList.add(0, suffix);
	}
	
	public void addSuffix(ArrayList<Suffix> newSuffixList){
		this.suffixList.addAll(newSuffixList);
	}
	
	public void addSuffixClones(ArrayList<Suffix> suffixList){
		// Replaces the current suffix list. "hydrat" suffixes are not carried into the clone.
		this.suffixList = new ArrayList<Suffix>();
		for (int i = 0; i < suffixList.size(); i++) {
			Suffix suffix = suffixList.get(i);
			if(isClonable(suffix))this.suffixList.add(suffix.cloneSuffix());
		}
	}
	  
	private boolean isClonable(Suffix suffix) {
		if("hydrat".equals(suffix.getName()))return false;
		return true;
	}

	public int suffixCount(){
		return suffixList.size();
	}
	
	public int indexOf(Suffix suffix){
		return suffixList.indexOf(suffix);
	}

	public boolean hasLocant() {
		return getLocantInParent() != null && getLocantInParent().size() != 0; 
	}

	/**
	 * Tree debugging method
	 * prints all information about the substituent and his substituents
	 * 
	 */
	public void print() {
		print(0);
	}
	
	private void printTabs(int level){
		for(int i=0;i<level;i++)
			System.out.print("\t");
	}
	

    /**
     * Returns the name of the structure; null by default.
     */
	public String getName(){
		return null;
	}

    public boolean is(String name){
        // The argument must not be null; with the default null getName the answer is false.
        return name.equals(getName());
    }

	/**
	 * Debug dump: one indented block per node with suffixes, hydrogens, stereo descriptors and
	 * space-attach locants, then the substituents one level deeper.
	 */
	protected void print(int level) {
		printTabs(level);
		String val = getClass().toString();
		val = val.substring(val.lastIndexOf('.')+1);
		String spaceSeparatedString = this.spaceSeparated ? "\t" + "spaceSep" : "";
		String cloneid=cloneOf==null?"null":Integer.toString(cloneOf.hashCode());
		System.out.println(val + " "+printValue() + "\t" + locantInParent + spaceSeparatedString+"\tclone:"+cloneid);
		if(suffixList.size() > 0) {
			printTabs(level);
			System.out.println("Suffixes:");
		}
		for(int i = 0; i < suffixList.size(); i++){
			printTabs(level);
			Suffix suffix = this.suffixList.get(i);
			System.out.println(suffix.getMultiplicity() + "* " + suffix);
		}
		if (!hydroList.isEmpty()) {
			printTabs(level);
			System.out.print("Hydrogens:  ");
			for(int i = 0; i < hydroCount(); i ++){
				Hydro hydro = hydroList.get(i);
				System.out.print(hydro + "  ");
			}
			System.out.println();
		}
		if (this.stereoLocants.size() > 0) {
			printTabs(level);
			System.out.print("Stereo:  ");
			for(int i = 0; i < this.stereoLocants.size(); i ++){
				StereoNumber stLoc = (StereoNumber) this.stereoLocants.getLocant(i);
				System.out.print(stLoc + "  ");
			}
			System.out.println();
		}
		if (!this.spaceAttach.isEmpty()) {
			printTabs(level);
			System.out.print("SpaceAttach:  ");
			for (int i = 0; i < spaceAttach.size(); i++) {
				int inx = spaceAttach.get(i);
				System.out.print(inx + "  ");
			}
			System.out.println();
		}
		if(substituentList.size()>0){
			printTabs(level);
			System.out.println("Substituents:");
		}
		for(int i = 0; i < substituentList.size(); i++){
			this.substituentList.get(i).print(level + 1);
		}
	}

	protected abstract String printValue();
	
	public abstract boolean checkSyntax(ArrayList<Token> tokens);
	
	public abstract Structure cloneStructure();
	
	/**
	 * Copies the parse data a clone needs in order to be built again. Substituents are cloned
	 * recursively, suffixes through addSuffixClones, and hydrogen and stereo entries are added to
	 * the clone's own lists. molecule, atomMap, rgroups and nonStdValence are not copied here, so
	 * the clone builds its molecule anew.
	 */
	protected void cloneProperties(Structure structure) {
		structure.setLocantInParent(this.locantInParent);
		structure.addSuffixClones(this.suffixList);
		for (int i = 0; i < substituentList.size(); i++) {
			structure.addSubstituent(substituentList.get(i).cloneStructure());	
		}
		structure.hydroList.addAll(this.hydroList);
		if (defaultHydro != null) {
			structure.defaultHydro = new ArrayList<Hydro>();
			structure.defaultHydro.addAll(defaultHydro);
		}		
		structure.spaceSeparated = this.spaceSeparated; 
		structure.stereoLocants.tryAddLocant(this.stereoLocants);
		structure.defaultStereo.tryAddLocant(this.defaultStereo);
		structure.spaceAttach.addAll(this.spaceAttach);
		structure.noAttach.addAll(this.noAttach);
		structure.hasConnectionPoint = this.hasConnectionPoint;
		// Points at the first original so every generation of clones shares one cloneOf value.
		structure.setCloneOf(this.cloneOf==null?this:this.cloneOf);
	}
	
	protected abstract Molecule getMol();
	
	/**
	 * Builds the molecule for structure and all its children
	 * 
	 * @return Molecule 
	 */
	protected Molecule buildMolecule() throws MolNameFormatException {
		// Builds once and keeps the result in molecule; later calls return it unchanged. The
		// skeleton count is taken before ligands are fused, and stereo is stored after they are
		// attached so locants resolve against the full molecule. The root-only block applies
		// pending valences, deletes marked atoms, removes false R-groups, adds radicals and
		// repairs aromatic bonds.
		if(molecule == null){
	
			preProcessTree();
			molecule = getMol();
			basicAtomCount = molecule.getAtomCount();
			storeNonStandardValence();
			
			// Spiro systems and hetero atoms do not attach their ligands here.
			if(!(this instanceof PolyCyclicSpiroSystem) && !(this instanceof MultipliedSpiroSystem) && !(this instanceof HeteroAtom)) addLigands();

			setNitrogenHydrogens(molecule, 0, hydrogenizedAtoms);
			storeStereoData();
			
			// Other nodes leave their stereoData for the parent, which copies it in addLigand and
			// applies it there.
			if(parent == null || this instanceof FusedSystem || parent instanceof MultipliedSystem){
				setStereoData();
			}
			
			addRGroups();
			
			// Dearomatizing is skipped while valence errors remain.
			if (!molecule.hasValenceError()) {
				dearomatize();
			}
			if (parent == null) {
				setNonStdValence();
				if (!molecule.hasValenceError()) {
					molecule.aromatize();
					dearomatize();
				}
				// Deoxy-marked atoms must go before removeFalseRGroups, because that method clears
				// every alias, including the removeMark ones.
				removeMarkedAtoms();
				removeFalseRGroups();
				if(canAddRadicals){
					addRadicals();
				}
				// Uses the hydrogenized atoms collected from the whole tree, so atoms given
				// indicated hydrogen are tried first when aromatic bonds cannot be resolved.
				removeFalseAromaticBonds(hydrogenizedAtoms);
				removeHydrogens();
			}
			dearomatize();			
		}
		return molecule;
	}

	protected void addLigands() {
		// Locant-type selectors for canBeProcessed: -1 takes everything, 1 takes unlocanted items
		// and 2 takes Greek-letter locants.
		int any = -1;
		int noLocant = 1;
		int greek = 2;
		// Indicated hydrogens are placed before any ligand or suffix so they land on skeleton
		// atoms.
		hydrogenizedAtoms.addAll(addHydrogens());
		

		// Hetero-atom replacements come first, before suffixes, so later steps see the final
		// elements.
		connectLigands(getLigandsByType(L_HETERO_ATOM, any));
		setNitrogenHydrogens(molecule, 0, hydrogenizedAtoms);
		// Salt, amine, ion and acid suffixes form one early pass, whatever their locant type.
		connectSuffixes(getSuffixesByType(true, any));

		// First stereo pass: entries that cannot be resolved yet are returned and stored after all
		// ligands are attached.
		LocantList locants = storeStereoData();
		
		// For each locant type the order is fused systems, ordinary ligands, remaining suffixes,
		// then replacement ligands, so replaceIfPossible can find atoms those suffixes fused in.
		connectLigands(getLigandsByType(L_FUSED, 0));
		connectLigands(getLigandsByType(L_DEFAULT, 0));
		connectSuffixes(getSuffixesByType(false, 0));
		connectLigands(getLigandsByType(L_REPLACEMENT, 0));

		
		connectLigands(getLigandsByType(L_FUSED, noLocant));
		connectLigands(getLigandsByType(L_DEFAULT, noLocant));
		connectSuffixes(getSuffixesByType(false, noLocant));
		connectLigands(getLigandsByType(L_REPLACEMENT, noLocant));

		
		connectLigands(getLigandsByType(L_FUSED, greek));
		connectLigands(getLigandsByType(L_DEFAULT, greek));
		connectSuffixes(getSuffixesByType(false, greek));		
		connectLigands(getLigandsByType(L_REPLACEMENT, greek));
		
		
		connectLigands(getLigandsByType(L_SPACE_SEP, any));
		// The parent's list gets this node's hydrogenized atoms so the root's aromatic repair can
		// use them.
		if(parent!= null) parent.hydrogenizedAtoms.addAll(hydrogenizedAtoms);
		storeStereoData(locants);
	}	

	protected void connectSuffixes(ArrayList<Suffix> suffixes) {
		for (int i = 0; i < suffixes.size(); i++) {
			connectSuffix(suffixes.get(i));
		}
	}

	/**
	 * Returns suffixes by locantType: 
	 * 0: has locant
	 * 1: has no locant
	 * 2: has greek-letter locant
	 * -1: all
	 * @param isSalt if true: if suffixes need to be 'salt or amine or anion' (-uric acid)
	 * @param locantType
	 * @return
	 */
	protected ArrayList<Suffix> getSuffixesByType(boolean isSalt, int locantType ) {
		// Builds a new list before any suffix is connected, so connecting suffixes does not change
		// what this pass processes.
		ArrayList<Suffix> result = new ArrayList<Suffix>();
		for (int j = 0; j < suffixCount(); j++) {
			Suffix suffix = getSuffix(j);
			if(isSalt == saltOrAmineOrIon(suffix) && canBeProcessed(suffix, locantType))result.add(suffix);
		}
		return result;
	}

	protected void connectLigands(ArrayList<Structure> ligands) {
		// Locants are calculated first for the ligands that have none, so addLigand never sees an
		// unplaced ligand.
		calcLocants(getLigandsForlocantGeneration(ligands));		
		for (int i = 0; i < ligands.size(); i++) {
			addLigand(ligands.get(i));
		}
	}
	
	/**
	 * locantType: 
	 * 0: has locant
	 * 1: has no locant
	 * 2: has greek-letter locant
	 * -1: all
	 * 
	 * @param type
	 * @param locantType
	 * @return
	 */
	protected ArrayList<Structure> getLigandsByType(int type, int locantType) {
		// Each substituent falls into exactly one category, checked in order: space-separated,
		// FusedSystem, HeteroAtom, REPLACEMENT SimpleStructure, then default. For example, a
		// space-separated FusedSystem is returned only for L_SPACE_SEP.
		ArrayList<Structure> resultList = new ArrayList<Structure>();
		for (int i = 0; i < substituentCount(); i++) {
			Structure substituent = getSubstituent(i);
			if (canBeProcessed(substituent, locantType)) {
				if(substituent.isSpaceSeparated()){
					if(type == L_SPACE_SEP)resultList.add(substituent);
				}else if (substituent instanceof FusedSystem) {
					if(type == L_FUSED)resultList.add(substituent);
				}else if(substituent instanceof HeteroAtom){
					if(type == L_HETERO_ATOM)resultList.add(substituent);
				}else if (substituent instanceof SimpleStructure && ((SimpleStructure)substituent).getType() == SimpleStructure.REPLACEMENT){
					if(type == L_REPLACEMENT)resultList.add(substituent);
				} else {
					if(type == L_DEFAULT)resultList.add(substituent);
				}
			}
		}
		return resultList;
	}

	/**
	 * A Greek-letter first locant counts as type 0 when this structure also accepts it as a locant
	 * (hasLocant), and as type 2 otherwise. Any negative type accepts every structure, and types
	 * above 2 accept none.
	 */
	protected boolean canBeProcessed(Structure structure, int locantType) {
		Locant locant0 = null;
		if(structure.hasLocant())locant0 = structure.getLocantInParent().getLocant(0);
		if(locantType == 0){
			return locant0 != null && (!locant0.isGreekLetter() || hasLocant(locant0));
		}else if(locantType == 1){
			return locant0 == null;
		}else if(locantType == 2){
			return locant0 != null && locant0.isGreekLetter() && !hasLocant(locant0);
		}else{
			return locantType < 0;
		}
	}
	
	protected boolean canBeProcessed(Suffix suffix, int locantType) {
		if(locantType == 0){
			// Unlike the structure version, a Greek letter here always means type 2, without
			// checking hasLocant.
			return suffix.hasLocant() && !suffix.getLocant().getLocant(0).isGreekLetter(); 
		}else if(locantType == 1){
			return !suffix.hasLocant();
		}else if(locantType == 2){
			return suffix.hasLocant() && suffix.getLocant().getLocant(0).isGreekLetter();
		}else{
			return locantType < 0;
		}
	}

	protected void dearomatize() {
		molecule.dearomatize();
	}

	protected void addRGroups(){	
		// Each RGroup gets one new atom built with the constant 134 and tagged with its index. It
		// is bonded to every listed neighbour locant, resolved through getAtomIndex, with the bond
		// order given in the flag.
		for (int i = 0; i < rgroups.size(); i++) {
			RGroup group = rgroups.get(i);
			MolAtom atom = new MolAtom(134);
			atom.setRgroup(group.getRGroupIndex());
			molecule.add(atom);
			for (int j = 0; j < group.getNeighbourCount(); j++) {
				MolAtom other = this.molecule.getAtom(getAtomIndex(group.getNeighbour(j)));
				int bondType = group.getBond(j);
				molecule.add(new MolBond(other, atom,bondType));
			}			
		}
	}

	protected void removeFalseRGroups() {
		// An atom aliased remRGroup loses its first bonded R-group neighbour. Every aliased atom
		// then has its alias cleared, whatever the alias was.
		for (int i = 0; i < molecule.getAtomCount(); i++) {
			MolAtom atom = molecule.getAtom(i);
			if(atom.getAliasstr() != null){
				if(atom.getAliasstr().equals(remRGroup)){
					for (int j = 0; j < atom.getBondCount(); j++) {
						MolAtom rgroup = atom.getBond(j).getOtherAtom(atom);
						if(Util.isRGroup(rgroup)){
							molecule.removeAtom(rgroup);
							break;
						}
					}
				}
				atom.setAliasstr(null);
			}
		}
	}
	
	/**
	 * Calls buildMolecule() on itself
	 * 
	 * @return
	 */
	public Molecule getMolecule() throws MolNameFormatException{
		// Public entry point. Radicals are enabled before the tree is pre-processed and built, and
		// the result is memoized like buildMolecule's.
		if(molecule == null){
			canAddRadicals  = true;
			preProcessTree();
			molecule = buildMolecule();
			molecule.dearomatize();
			molecule.setAbsStereo(true); 
		}
		
		return molecule;
	}

	protected void addRadicals() {
		if (canAddRadicals()) {
			// Skips plain "rad" radicals when the structure has substituents, and skips radicals
			// equal to an earlier one. Each locant atom's radical count rises by the bond order:
			// 1, or 2 and 3 for values ending in "=" and "#". For example, "|=" at locant 3 adds 2
			// to the atom at getAtomIndex(3).
			for (int i = 0; i < radicals.size(); i++) {
				Suffix suffix = radicals.get(i);
				if (suffix.getName().equals("rad") && substituentCount() > 0) {
					continue;
				}
				if (radicals.subList(0, i).contains(suffix)) {
					continue;
				}
				for (int j = 0; j < suffix.locant.size(); j++) {
					Locant locant = suffix.locant.getLocant(j);
					// A locant shared with a non-radical suffix, or any salt or acid suffix, ends
					// the whole method, so no further radicals are added.
					if (getLigandsIndexesFromSuffix().contains(locant) || hasSaltOrAcidEnding()) {
						return;
					}
					int bondOrder = 1;
					if (suffix.getValue().endsWith("=")) {
						bondOrder = 2;
					} else if (suffix.getValue().endsWith("#")) {
						bondOrder = 3;
					}
					MolAtom atom = molecule.getAtom(getAtomIndex(locant.getValue()));
					atom.setRadical(atom.getRadical() + bondOrder);
				}
			}
		}
	}

	protected boolean canAddRadicals() {
		// Only at the root, only with pending radicals and no ConnectionPoint flag, and never when
		// neighbouring substituents are clones of one source or R-groups exist.
		if(parent == null && !radicals.isEmpty() && !hasConnectionPoint()){
			if(hasCloneLigands())return false;
			if(!rgroups.isEmpty())return false;
			return true;
		}
		return false;
	}

	private boolean hasSaltOrAcidEnding() {
		for (int i = 0; i < suffixCount(); i++) {
			if(getSuffix(i).getType() == Suffix.SALT || getSuffix(i).getType() == Suffix.ACID) {
				return true;
			}
		}
		return false;
	}

	private ArrayList<Locant> getLigandsIndexesFromSuffix() {
		ArrayList<Locant> result = new ArrayList<Locant>();
		
		for (int i = 0; i < suffixCount(); i++) {
			Suffix suffix = getSuffix(i);
			// Collects the first locant of every suffix that is not a registered radical.
			if(!radicals.contains(suffix))result.add(suffix.getLocant().getLocant(0));
		}
		return result;
	}

	protected void removeHydrogens() {
		for (int i = 0; i < molecule.getAtomCount(); i++) {
			MolAtom atom = molecule.getAtom(i);
			// A negatively charged atom in an aromatic bond loses one implicit hydrogen, and the
			// molecule is dearomatized after each change.
			if (atom.hasAromaticBond() && atom.getCharge() < 0 && atom.getImplicitHcount() > 0) {
				atom.setImplicitHcount(atom.getImplicitHcount() - 1);
				molecule.dearomatize();
			}
		}		
	}
	
	/**
	 * In rare cases the aromaticity cannot be solved due to invalid chemical properties
	 * of aromatic atoms (eg.: only one of the four bonds of C or N is aromatic)
	 * 
	 * This function attempts to fix some cases such as these by changing the bond 
	 * to single;

	 */
	protected void removeHalfAromaticBonds(ArrayList<MolAtom> hydrogenizatedAtoms, Molecule molecule) {
		// Cascade of attempts that stops at the first success, judged by dearomatize succeeding
		// with no valence error: hydrogenized atoms, atoms that are never aromatic, the general
		// passes, then the subclass hook fixBySpecificRules.
		removeArtificialPFiveAtoms(molecule, hydrogenizatedAtoms);
		
		// Hydroxy atoms queued for acetate endings are removed before aromaticity is judged.
		if (removalHydroxyGroups != null) {
			for (int i = 0; i < removalHydroxyGroups.size(); i++) {
				removeAtomAndKeepChirality(removalHydroxyGroups.get(i));
			}
		} 
		if (molecule.dearomatize() && !molecule.hasValenceError()) {
			return;
		}

		ArrayList<MolAtom> aromAtoms = getAromAtoms(molecule);
		
		if (fixOnHydrogenizedAtoms(molecule, hydrogenizatedAtoms)) {
			return;
		}
		
		if (fixOnNeverAromaticAtoms(molecule, aromAtoms)) {
			return;
		}
		
		if (fixByAll(molecule, aromAtoms)) {
			return;
		}
		
		fixBySpecificRules();
	}
	
	private void removeArtificialPFiveAtoms(Molecule molecule, ArrayList<MolAtom> hydrogenizatedAtoms) {
		// Atoms of atomic number 15 that did not receive indicated hydrogen and whose bond orders
		// sum to 3 get zero implicit hydrogens.
		for (int i = 0; i < molecule.getAtomCount(); i++) {
			MolAtom atom = molecule.getAtom(i);
			if (hydrogenizatedAtoms.contains(atom)) {
				continue;
			}
			if (Util.isAtom(atom, 15) && Util.sumBonds(atom) == 3) {
				atom.setImplicitHcount(0);
			}
		}
	}

	protected ArrayList<MolAtom> getAromAtoms(Molecule molecule) {
		ArrayList<MolAtom> aromAtoms = new ArrayList<MolAtom>();
		for (int i = 0; i < molecule.getAtomCount(); i++) {
			if (molecule.getAtom(i).hasAromaticBond()) {
				aromAtoms.add(molecule.getAtom(i));
			}
		}
		return aromAtoms;
	}
	
	protected boolean fixBySpecificRules(){
		return false;
	}

	private boolean fixOnHydrogenizedAtoms(Molecule molecule, ArrayList<MolAtom> hydrogenizatedAtoms) {
		// Three attempts on the hydrogenized atoms: TestAtom on each, then each collected bond
		// tried single on a copy, then each atom with all its aromatic bonds tried single on a
		// copy. A trial that works is applied to the real molecule; in the last case every bond to
		// a non-oxygen neighbour of that atom becomes single.
		ArrayList<MolBond> bondsToDearomatize = new ArrayList<MolBond>();
		for (int i = 0; i < hydrogenizatedAtoms.size(); i++) {
			if (TestAtom(hydrogenizatedAtoms.get(i), molecule, bondsToDearomatize)) {
				return true;
			}
		}
		for (int i = 0; i < bondsToDearomatize.size(); i++) {
			if (tryDearomatize(molecule.indexOf(bondsToDearomatize.get(i)), molecule)) {
				bondsToDearomatize.get(i).setType(1);
				return true;
			}
		}
		if (!hydrogenizatedAtoms.isEmpty()) {
			for (int i = 0; i < hydrogenizatedAtoms.size(); i++) {
				if (tryDearomatize(hydrogenizatedAtoms.get(i), molecule)) {
					setBondsType(molecule, molecule.indexOf(hydrogenizatedAtoms.get(i)), 1);
					return true;
				}
			}
		}
		return false;
	}

	private boolean fixOnNeverAromaticAtoms(Molecule molecule, ArrayList<MolAtom> aromAtoms) {
		// Every aromatic bond of an atom in neverAromaticAtoms becomes single. valenceCheck runs
		// before the result is read.
		for (int i = 0; i < aromAtoms.size(); i++) {
			MolAtom atom = aromAtoms.get(i);
			if (isNeverAromaticAtom(atom)) {
				setAromaticBondsToSingle(atom, null);
			}
		}
		molecule.valenceCheck();
		return molecule.dearomatize() && !molecule.hasValenceError();
	}

	private boolean fixByAll(Molecule molecule, ArrayList<MolAtom> aromAtoms) {
		// Tries the oxo rule, then the single-bond pass, then the repeated one-aromatic-bond
		// sweep.
		if (fixOnOxoGroup(molecule, aromAtoms)) {
			return true;
		}
		
		if (fixOnSingleBond(molecule)) {
			return true;
		}
		
		return fixOnMoreBonds(molecule, aromAtoms);
	}
	
	private boolean fixOnOxoGroup(Molecule molecule, ArrayList<MolAtom> aromAtoms) {
		// The first aromatic atom of atomic number 6 with three bonds, one of them a double bond
		// to an atomic number 8 atom, has its aromatic bonds made single. The result is
		// dearomatize's answer alone; valence errors are not checked.
		for (MolAtom atom : aromAtoms) {
			if (atom.getAtno()==6 && atom.getBondCount()==3) {
				for (int i = 0; i < atom.getBondCount(); i++) {
					MolBond bond = atom.getBond(i);
					if (bond.getType()==2 && bond.getOtherAtom(atom).getAtno()==8) {
						setAromaticBondsToSingle(atom, null);
						return molecule.dearomatize();
					}
				}
			}
		}
		return false;
	}

	private boolean fixOnMoreBonds(Molecule molecule, ArrayList<MolAtom> aromAtoms) {
		// Repeated sweeps. An atom with exactly one aromatic bond, a negative valence property and
		// a valence outside its element's oxidation states has that bond made single. It stops at
		// the first successful dearomatize; each change removes an aromatic bond, so the loop ends
		// once a sweep changes nothing.
		ArrayList<MolAtom> oneAromBondAtoms = new ArrayList<MolAtom>();
		boolean changed = true;
		
		while(changed){
			changed = false;
			for (int i = 0; i < aromAtoms.size(); i++) {
				if (getAromBondCount(aromAtoms.get(i)) == 1) {
					oneAromBondAtoms.add(aromAtoms.get(i));
				}
			}
			for (int i = 0; i < oneAromBondAtoms.size(); i++) {
				MolAtom atom = oneAromBondAtoms.get(i);
				if ((atom.getValenceProp() < 0) && !isDefaultValence(atom, atom.getValence())) {
					setAromaticBondsToSingle(atom, null);
					changed = true;
					if (molecule.dearomatize()) {
						return true;
					}
				} 
			}
			oneAromBondAtoms.clear();
		}
		
		return false;
	}
	
	private boolean isDefaultValence(MolAtom atom, int valence) {
		// True when valence equals one of the oxidation states MolAtom lists for this atomic
		// number.
		int atno = atom.getAtno();
		int oxstateCount = MolAtom.numoxstatesOf(atno);
		
		for (int i = 0; i < oxstateCount; i++) {
			if (valence == MolAtom.oxstateOf(atno, i)) {
				return true;
			}
		}
		
		return false;
	}

	private int getAromBondCount(MolAtom atom) {
		int c = 0;
		for (int i = 0; i < atom.getBondCount(); i++) {
			if (atom.getBond(i).getType()==4) {
				c++;
			}
		}
		return c;
	}

	private boolean fixOnSingleBond(Molecule molecule) {
		ArrayList<MolBond> bondsToDearomatize = new ArrayList<MolBond>();
		molecule.valenceCheck();
		
		// Returns false when the molecule already dearomatizes cleanly, which lets fixByAll go on
		// to fixOnMoreBonds.
		if (!molecule.hasValenceError() && molecule.dearomatize()) {
			return false;
		}
		
		// For each atom with a valence error, tryFixValence comes first; then TestAtom collects
		// candidate bonds, which are tried on copies afterwards.
		for (int i = 0; i < molecule.getAtomCount(); i++) {
			MolAtom atom = molecule.getAtom(i);
			if (atom.hasValenceError()) {
				if (tryFixValence(molecule, atom)) {
					return true;
				}
			}
			if (TestAtom(atom, molecule, bondsToDearomatize)) {
				return true;
			}
		}
		for (int i = 0; i < bondsToDearomatize.size(); i++) {
			if (tryDearomatize(molecule.indexOf(bondsToDearomatize.get(i)), molecule)) {
				bondsToDearomatize.get(i).setType(1);
				return true;
			}
		}
		
		return false;
	}
	
	private static boolean isNeverAromaticAtom(MolAtom atom) {
		return neverAromaticAtoms.contains(atom.getAtno());
	}

	/**
	 * Tries to fix valence errors on atoms which are not oxygen
	 * For these atoms not (only) aromatic bond has to be set to single
	 * Also a double bond to ring atom should be set to single, and tried to de-aromatize molecule
	 * 
	 * @param molecule
	 * @param atom
	 * @return true if an problematic aromatic bond was found and fixed (= set to single)
	 */
	private boolean tryFixValence(Molecule molecule, MolAtom atom) {
		
		// Every bond of type above 1, including aromatic type 4, from this atom to a non-oxygen
		// ring neighbour is set single directly on the molecule. These edits stay even when the
		// method returns false.
		for (int i = 0; i < atom.getBondCount(); i++) {
			MolBond bond = atom.getBond(i);
			if (bond.getType() > 1) {
				if (!Util.isOxygen(bond.getOtherAtom(atom)) && molecule.isRingBond(molecule.indexOf(bond))) {
					bond.setType(1);
				}
			}
		}

		if (!molecule.hasValenceError() && molecule.dearomatize()) {
			return true;
		}
		
		return false;
	}

	protected boolean tryDearomatize(int index, Molecule molecule) {
		// Trial on a copy, so the caller's molecule is untouched. A bond index of -1 from indexOf,
		// or any out-of-range index, gives false.
		if(index<0 || index>=molecule.getBondCount()){
			return false;
		}
		Molecule mol2 = molecule.cloneMolecule();
		MolBond bond = mol2.getBond(index);
		bond.setType(1);
		return mol2.dearomatize();
	}
	
	
	protected boolean tryDearomatize(MolAtom atom, Molecule molecule) {
		if (molecule.indexOf(atom) < 0) {
			return false;
		}
		// Trial on a copy with every aromatic (type 4) bond of the atom made single. It is false
		// when the atom had no aromatic bond to change.
		boolean changed = false;
		Molecule mol = molecule.cloneMolecule();
		MolAtom mol2atom = mol.getAtom(molecule.indexOf(atom));
		for (int j = 0; j < mol2atom.getBondCount(); j++) {
			MolBond bond = mol2atom.getBond(j);
			if (bond.getType() == 4) {
				bond.setType(1);
				changed = true;
			}
		}
		if (changed && mol.dearomatize()) {
			return true;
		}
		return false;
	}

	protected boolean TestAtom(MolAtom atom, Molecule molecule, ArrayList<MolBond> bondsToDearomatize) {
		ArrayList<MolBond> bonds = new ArrayList<MolBond>();
		// Collects the atom's aromatic bonds, except for an oxygen atom, whose aromatic bonds are
		// made single at once. The loop returns false as soon as the atom has no aromatic bond
		// left, including right after those oxygen edits.
		for (int i = 0; i < atom.getBondCount(); i++) {
			if(!atom.hasAromaticBond())return false;
			if (atom.getBond(i).getType() == 4) {
				if(Util.isOxygen(atom))atom.getBond(i).setType(1);
				else{
					bonds.add(atom.getBond(i));
				}
			}
		}
		// A single candidate bond is tried on a copy and applied when it works; if not, it is
		// still queued below.
		if (bonds.size() == 1) {
			if (tryDearomatize(molecule.indexOf(bonds.get(0)), molecule)) {
				bonds.get(0).setType(1);
				return true;
			}
		} else if((Util.isAtom(atom, 15) || Util.isAtom(atom, 50)) && bonds.size() == 2 && atom.getBondCount() == 2) {
			// P or Sn with exactly two aromatic bonds: both are set to single
			atom.getBond(0).setType(1);
			atom.getBond(1).setType(1);
			return molecule.dearomatize();
		}
		// Unresolved candidates are appended without duplicates so the caller can try each on its
		// own.
		for (int i = 0; i < bonds.size(); i++) {
			if (!bondsToDearomatize.contains(bonds.get(i))) {
				bondsToDearomatize.add(bonds.get(i));
			}
		}
		return false;
	}

	protected void removeFalseAromaticBonds(ArrayList<MolAtom> hydrogenizatedAtoms) {
		removeHalfAromaticBonds(hydrogenizatedAtoms, molecule);
	}

	/**
	 * sets aromatic bonds to single on the atoms inside the molecule corresponding to this object
	 * @param atom
	 */
	private void setAromaticBondsToSingle(MolAtom atom, ArrayList<MolBond> bonds) {
		// With no bond list, every aromatic bond of the atom is made single. A given list is
		// applied whatever the bond types. All callers here pass null.
		if(bonds == null || bonds.isEmpty()){
			for (int i = 0; i < atom.getBondCount(); i++) {
				if (atom.getBond(i).getType() == 4) {
					atom.getBond(i).setType(1);
				}
			}
		}else{
			for (int i = 0; i < bonds.size(); i++) {
				bonds.get(i).setType(1);
			}
		}	
	}

	protected void storeNonStandardValence() {
		// Each NonStdValenceLocant builds its parent structure's molecule and is paired with the
		// atom found through getAtomIndex at parent index 0. setNonStdValence applies the pairs
		// later at the root.
		for(int i=0;i<nonStdValence.size();i++){
			if(nonStdValence.getLocant(i) instanceof NonStdValenceLocant){
				NonStdValenceLocant n=(NonStdValenceLocant)nonStdValence.getLocant(i);
				Structure parentS=getStructure(n.getParent());
				Molecule m=parentS.buildMolecule();
				Pair<MolAtom,NonStdValenceLocant> pair=new Pair(m.getAtom(getAtomIndex(n.getValue())),n);
				nonStdValenceAtoms.add(pair);
			}
		}		
	}

	protected void setNonStdValence() {
		// An atom is changed only when it has a valence error or its valence differs from the
		// requested one.
		for(int i=0;i<nonStdValenceAtoms.size();i++){
			MolAtom atom=nonStdValenceAtoms.get(i).getFirst();
			NonStdValenceLocant nVal=nonStdValenceAtoms.get(i).getSecond();
			if(atom.hasValenceError() || atom.getValence() != nVal.getValence()){
				atom.setValenceProp(nVal.getValence());
				// The implicit hydrogens fill up the new valence.
				atom.setImplicitHcount(-1);
			}
		}
		// Emptied so a later call, such as the "+h-" ending in addSuffix, does not apply the same
		// valences twice.
		nonStdValenceAtoms.clear();
	}

	protected void getNonStandardValence() {
		// Only lists of type SIMPLE_LOCANTS are scanned.
		if(locantInParent != null && locantInParent.getType() == LocantList.SIMPLE_LOCANTS ){
			for (int i = 0; i < locantInParent.size(); i++) {
				if(locantInParent.getLocant(i) instanceof NonStdValenceLocant){
					nonStdValence.tryAddLocant(locantInParent.getLocant(i));
				}
			}
		}
	}
	
	/**	
	 * Tries if hydrogen(s) can be set on the aromatic nitrogen atoms to make sure everything is aromatic.
	 */
	protected void setNitrogenHydrogens(Molecule molecule, int impH, ArrayList<MolAtom> hydrogenizatedAtoms) {
		boolean nitrogenFixNeeded = nitrogenFixNeeded(molecule); //this is very time consuming: reading and writing smiles strings
		IntVector nitrogens = new IntVector();
		// With nitrogenFixNeeded, aromatic nitrogens without indicated hydrogen are collected, and
		// a non-aromatic nitrogen whose valence exceeds charge+3 gets max(0, charge+3 - bond sum)
		// hydrogens; a neutral N with bond sum 2 and valence 5 gets 1. Otherwise, in a multi-atom
		// molecule outside HeteroAtom nodes, a set valence property is reset to -1 unless the atom
		// was hydrogenized.
		for (int i = 0; i < molecule.getAtomCount(); i++) {
			MolAtom atom = molecule.getAtom(i);
			boolean hasAromatic = atom.hasAromaticBond();
			if (nitrogenFixNeeded && hasAromatic && Util.isNitrogen(atom) && !hydrogenizatedAtoms.contains(atom)) {
				nitrogens.add(i);
			} else if(nitrogenFixNeeded && !hasAromatic && Util.isNitrogen(atom) && atom.getValence() > atom.getCharge()+3)atom.setImplicitHcount(Math.max(0, atom.getCharge()+3 - Util.sumBonds(atom)));
			else if (atom.getValenceProp() > -1 && !hydrogenizatedAtoms.contains(atom) && !(this instanceof HeteroAtom) && molecule.getAtomCount() > 1) {
				atom.setValenceProp(-1);
			}
		}
		if(nitrogenFixNeeded && !nitrogens.isEmpty()){
			// The new count is written only when it does not turn a dearomatizable molecule into
			// one that fails.
			if(canSetHydrogenCount(molecule, nitrogens, impH)){
				for(int i=0;i<nitrogens.size();i++){
					molecule.getAtom(nitrogens.get(i)).setImplicitHcount(impH);
				}
			}
		}
	}

	protected boolean canSetHydrogenCount(Molecule molecule, IntVector nitrogens, int hcount){
		try {
			// Compares dearomatize on two copies, one with the new hydrogen count and one
			// unchanged. Only the case "worked before, fails after" is rejected, and an
			// IllegalArgumentException counts as allowed.
			Molecule m1 = molecule.cloneMolecule();	
			Molecule m2 = molecule.cloneMolecule();
			for (int i = 0; i < nitrogens.size(); i++) {
				m1.getAtom(nitrogens.get(i)).setImplicitHcount(hcount);
			}
			boolean aromatizeAvailable = m1.dearomatize();
			boolean baseAromatizeAvailable = m2.dearomatize();	
			if (!aromatizeAvailable && baseAromatizeAvailable) {
				return false;
			}
			return true;
		} catch (IllegalArgumentException e) {
			return true;
		}
	}
	
	protected boolean nitrogenFixNeeded(Molecule molecule) {
		try {
			// Compares unique SMILES of a copy before and after dearomatize. A failed dearomatize
			// or a changed string means nitrogen hydrogens need setting, and an
			// IllegalArgumentException means no.
			Molecule m = molecule.cloneMolecule();
			String smiles = m.toFormat("smiles:u");
			boolean aromatizeAvailable = m.dearomatize();
			if (!aromatizeAvailable) {
				return true;
			}
			String dearomaticSmiles = m.toFormat("smiles:u");
			return !dearomaticSmiles.equals(smiles);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	protected ArrayList<MolAtom> addHydrogens() throws MolNameFormatException {
		ArrayList<MolAtom> hydrogenizated = new ArrayList<MolAtom>();
		if(hydroList.isEmpty() && defaultHydro == null)return hydrogenizated;
		// Default hydrogens are merged into hydroList for good, so they are also seen by later
		// readers of the list.
		if (hydroList.isEmpty()) {
			hydroList.addAll(defaultHydro);
		}
		return addHydrogens(hydroList);
	}
	
	protected ArrayList<MolAtom> addHydrogens(ArrayList<Hydro> hydroList){
		ArrayList<MolAtom> hydrogenizated = new ArrayList<MolAtom>();
		if(hydroList.isEmpty())return hydrogenizated;
		
		// When some locant points past the current molecule, canAddHydrogens has already copied
		// the list into the parent's hydroList. The parent then places it immediately, this node
		// returns nothing, and a parent must exist.
		if (!canAddHydrogens(hydroList)) {
			parent.hydrogenizedAtoms.addAll(parent.addHydrogens(hydroList));
			return hydrogenizated;
		}

		ArrayList<MolAtom> plus = new ArrayList<MolAtom>();
		ArrayList<MolAtom> minus = new ArrayList<MolAtom>();
		int plusCount = 0;
		int minusCount = 0;
		int parentIndex = 0;
		
		// Locanted HYDRO entries go to plus and other locanted entries to minus; unlocanted
		// entries are only counted. Counted entries use the parent index of the last locanted
		// entry, or 0 when there is none.
		for (int j = 0; j < hydroList.size(); j++) {
			Hydro hydro = hydroList.get(j);
			if(hydro.getLocant() != null){
				parentIndex = hydro.getLocant().getParent();
				int index = getAtomIndex(hydro.getLocant().getValue(), parentIndex);
				MolAtom atom = getMolecule(parentIndex).getAtom(index);
				if(hydro.getType() == Hydro.HYDRO){
					plus.add(atom);
				}else{
					minus.add(atom);
				}
			}else{
				if (hydro.getType() == Hydro.HYDRO) {
					plusCount++;
				} else {
					minusCount++;
				}
			}

		}
		// Before this node's molecule exists, the molecule of the referenced structure is
		// aromatized instead.
		if (molecule != null) {
			aromatizeMolecule();
		} else {
			getMolecule(parentIndex).aromatize();
		}

		Hydrogenizator.addHydrogens(plus,this);
		Hydrogenizator.remHydrogens(minus);
		
		boolean added = Hydrogenizator.addHydrogens(getMolecule(parentIndex), plusCount,hydrogenizated,this);
		// Removal is attempted only when addition succeeded; if either fails, parsing stops with
		// MolNameFormatException. The result holds the atoms chosen for counted hydrogens plus the
		// located plus atoms.
		boolean removed = added && Hydrogenizator.remHydrogens(getMolecule(parentIndex), minusCount);

		if (added && removed) {
			hydrogenizated.addAll(plus);
			return hydrogenizated;
		} else {
			throw new MolNameFormatException("Hydrogenization failed.");
		}
	}
	
	public boolean isBasicAtom(MolAtom atom) {
		// False before building. Otherwise the atom must be in this molecule and in no
		// already-built substituent's molecule.
		if(molecule == null)return false;
		Molecule molecule = getMolecule();
		if(molecule.indexOf(atom)<0)return false;
		for(int i = 0; i < substituentCount();i++){
			Structure sub;
			if((sub = getSubstituent(i)).molecule!=null && sub.getMolecule().indexOf(atom) > -1)return false;
		}
		return true;
	}
	

	protected void aromatizeMolecule() {
			molecule.aromatize();
	}

	/**
	 * returns true if hydrogens can be added to the molecule
	 * False if a hydrogen is to be added to an atom
	 * of a structure, which's atoms are not added to his parent yet
	 * @param hydroList
	 * @return
	 */
	private boolean canAddHydrogens(ArrayList<Hydro> hydroList) {
		// Side effect: on a false result the whole list has been appended to the parent's
		// hydroList.
		for(int i = 0; i < hydroList.size(); i++){
			Hydro hydro = hydroList.get(i);
			if(hydro.getLocant() != null){
				int parentIndex = hydro.getLocant() == null ? 0 : hydro.getLocant().getParent();
				int index = getAtomIndex(hydro.getLocant() == null ? 1 : hydro.getLocant().getValue());
				if(getMolecule(parentIndex).getAtomCount() <= index){
					parent.hydroList.addAll(hydroList); //we move the hydro to the structures parent
					return false;
				}
			}
		}
		return true;
	}

	MolAtom getAtom(Locant locant) {
		// Null when this structure does not accept the locant. Otherwise the locant is resolved in
		// the numbering and molecule of the structure named by its parent index.
		if(!hasLocant(locant))return null;
		int parent = locant.getParent();
		int atomindex = getAtomIndex(locant.getValue(), parent);
		Molecule molecule = getMolecule(parent);
		return molecule.getAtom(atomindex);
	}

	//Stereo data is stored in two passes: locants that cannot be resolved yet are returned and stored later
	protected LocantList storeStereoData(){
		// Runs only while stereoData is empty, so the repeated calls from buildMolecule and
		// addLigands do not store entries twice. It returns the locants left for the second pass.
		if(stereoData.isEmpty()){
			return addStereoData2(this, stereoLocants, true);
		}
		return null;
	}
	
	protected void storeStereoData(LocantList locants){
		if(locants!=null){
			addStereoData2(this, locants, false);
		}
	}

	protected LocantList addStereoData2(Structure structure, LocantList locants, boolean store){
		// An empty list is first filled from the "Stereo:" flag defaults; the caller's list is
		// changed in place.
		if(locants.size() == 0){
			locants.tryAddLocant(defaultStereo);
		}
		LocantList notProcessedLocants = new LocantList();
		for (int i = 0; i < locants.size(); i++) {
			StereoNumber stereoNumber = (StereoNumber) locants.getLocant(i);
			// A descriptor without a locant refers to locant 1 of parent 0.
			Locant  locant = stereoNumber.getLocant() == null ? new SimpleLocant(1,0) : stereoNumber.getLocant();
			int inx;
			int parentIndex = locant.getParent();
			int locantValue = locant.getValue();

			Molecule molecule = structure.getMolecule(parentIndex);
			// Stereo type 0 with value 1 is exempt from deferral.
			boolean defaultStereoFlag = stereoNumber.getStereoType() == 0 && stereoNumber.getValue() == 1;

			// A descriptor already recorded for this structure is deferred on the first pass and
			// resolved on the second through Util.getIndexOfDoubleBoundedAtom. Otherwise an
			// accepted locant resolves through the nitrogen lookup for AzaLocant or getAtomIndex,
			// and anything else uses the default atom. A negative index stores nothing.
			if (stereoData.contains(stereoNumber) && stereoData.contains(structure) && !defaultStereoFlag) {
				if (store) {
					notProcessedLocants.addLocant(stereoNumber);// to be processed later
					inx = -1;
				} else {
					inx = Util.getIndexOfDoubleBoundedAtom(molecule, stereoData);
				}
				
			} else if (structure.hasLocant(locant)) {
				if (locant instanceof AzaLocant) {
					inx = getNitrogeneIndex(this.molecule, locantValue, parentIndex, true);
				} else {
					inx = structure.getAtomIndex(locantValue, parentIndex);
				}
			} else {
				inx = structure.getDefaultAtomIndex();
			}

			if (inx >= 0) {
				MolAtom atom = molecule.getAtom(inx);
				stereoData.add(new StereoInfo(structure, atom, stereoNumber));
			}
		}
		return notProcessedLocants.size() > 0 ? notProcessedLocants : null;
	}
	
	protected void setStereoData() {
		setStereoData(stereoData, molecule, true);
	}
	
	protected void setStereoData(ArrayList<StereoInfo> stereoData, Molecule molecule, boolean firstCall){
		int toBeSetLater = 0;
		// Entries without an atom are skipped. Complex locants copy a neighbouring wedge, stereo
		// type 1 sets E/Z on a double bond, and the rest set R/S; complex and R/S entries that
		// fail are counted as pending.
		for (int i = 0; i < stereoData.size(); i++) {
			StereoInfo stereoInfo = stereoData.get(i);
			
			if(stereoInfo.getAtom() == null){
				continue;
			}
			if(stereoInfo.getStereoData().getLocant() instanceof ComplexLocant){
				if(!addComplexStereoLocants(stereoInfo))toBeSetLater++;
				continue;
			}
			if (stereoInfo.getStereoData().getStereoType() == 1) {
				addEZLocants(stereoInfo, molecule);
			} else {
				if (!addRSLocants(stereoInfo, molecule)) {
					toBeSetLater++;
				}
			}
		}
		TopologyAnalyser analyser = new TopologyAnalyser(); 
		analyser.setMolecule(molecule);
		
		// One retry when some but not all entries are pending. For example, with 3 entries and 1
		// pending the loop runs again. Otherwise, if StereoCalculator accepts the data, entries
		// are moved to the chiral centres TopologyAnalyser finds, in order, and applied again.
		if(firstCall && toBeSetLater > 0 && toBeSetLater < stereoData.size()){
			setStereoData(stereoData, molecule, false);
		} else if(firstCall && StereoCalculator.isChiralDataFit(molecule, stereoData)) {
			setStereoDataNumbering(stereoData, analyser.chiralCenters(), molecule);
			setStereoData(stereoData, molecule, false); //always check if data fits on molecule	
		}
	}

	private void setStereoDataNumbering(ArrayList<StereoInfo> stereoData, int[] numbering, Molecule molecule) {
		// Entry i gets the atom at numbering[i], so the chiral-centre array needs at least as many
		// entries as stereoData.
		for (int i = 0; i < stereoData.size(); i++) {
			stereoData.get(i).setAtom(molecule.getAtom(numbering[i]));
		}
	}
	private boolean addComplexStereoLocants(StereoInfo stereoInfo) {
		StereoNumber number = stereoInfo.getStereoData();
		Structure structure = stereoInfo.getParentStruc();
		ComplexLocant locant = (ComplexLocant) number.getLocant();
		SimpleLocant first = locant.getFirstLocant();
		SimpleLocant second = locant.getSecondLocant();
		MolAtom firstAtom = structure.getAtom(first);
		MolAtom secondAtom = structure.getAtom(second);
		// Exactly one of the two atoms must already carry an up/down bond; that wedge is copied to
		// the other atom. If both or neither have one, the entry stays pending.
		int sFirst = getUpDownBond(firstAtom);
		int sSecond = getUpDownBond(secondAtom);
		if(sFirst != 0 && sSecond == 0){
			copyStereo(sFirst, secondAtom, number.getStereoData());		
			return true;
		}else if(sSecond != 0 && sFirst == 0){
			copyStereo(sSecond, firstAtom, number.getStereoData());
			return true;
		} 
		return false;
	}
	
	private void addEZLocants(StereoInfo stereoInfo, Molecule molecule) {
		Structure structure = stereoInfo.getParentStruc();
		MolAtom atom = stereoInfo.getAtom();
		StereoNumber stereoData = stereoInfo.getStereoData();
		
		// Fallbacks in order: a double bond at or next to the atom, the first unused double bond
		// among this structure's atoms, then a recursive one-entry pass on the owning structure's
		// last substituent.
		MolBond doublebond = getDoubleBond(atom);
		if(doublebond != null){
			StereoCalculator.setBondStereo(molecule, doublebond, stereoData.getStereoData());
			stereoBonds.add(doublebond);
		}else{
			doublebond = findAtomToBondStereo(); //if there is no direct-pointing double bond
			if(doublebond != null){
				StereoCalculator.setBondStereo(molecule, doublebond, stereoData.getStereoData());
				stereoBonds.add(doublebond);
			}else {
				if(!structure.substituentList.isEmpty()){
					//if everything fails we add stereo-info to the last substituent
					Structure sub = structure.getSubstituent(structure.substituentCount() - 1);
					MolAtom subMolAtom = getAtomForStereo(sub, stereoData);
					ArrayList<StereoInfo> newStereoData = getStereoInfoList();
					newStereoData.add(new StereoInfo(sub, subMolAtom, stereoData));
					setStereoData(newStereoData, molecule, true);
				}
			}
		}
	}
	
	private MolAtom getAtomForStereo(Structure sub, StereoNumber stereoData) {
		int i;
		// Values above 1 are treated as locants; otherwise the substituent's default atom is used.
		// An index outside the molecule gives null.
		if(stereoData.getValue() > 1){
			i = sub.getAtomIndex(stereoData.getValue());
		}else{
			i = sub.getDefaultAtomIndex();
		}
		if(sub.buildMolecule().getAtomCount() > i){
			return sub.buildMolecule().getAtom(i);
		}
		return null;
	}

	private boolean addRSLocants(StereoInfo stereoInfo, Molecule molecule) {
		MolAtom atom = stereoInfo.getAtom();
		StereoNumber stereoData = stereoInfo.getStereoData();
		int index = molecule.indexOf(atom);
		// Atoms not in this molecule give false, which setStereoData counts as pending.
		if (index > -1 && index < molecule.getAtomCount()) {
			return StereoCalculator.setAtomStereo(molecule, index, stereoData.getStereoData());
		}
		return false;		
	}
	
	private void copyStereo(int stereo, MolAtom atom, int i) {
		MolBond bond = getNonRingBond(atom);
		int newstereo;
		// A Z descriptor copies the neighbour's wedge and an E descriptor inverts it. Any other
		// value throws an Error, so callers must pass only these two.
		if (i == StereoNumber.STEREO_Z) {
			newstereo = stereo;
		} else if (i == StereoNumber.STEREO_E) {
			newstereo = invertUpDown(stereo);
		} else {
			throw new Error();
		}
		// Only the up/down bits of the bond are overwritten. Its other flags stay as they were.
		bond.setFlags(newstereo, MolBond.STEREO1_MASK);
	}
	
	private MolBond findAtomToBondStereo() {
		if(this.molecule == null)return null;
		// The root scans every atom; other nodes scan only their skeleton atoms. Oxygen atoms and
		// bonds already used are skipped.
		int limit = getParent() == null ? molecule.getAtomCount() : basicAtomCount;
		for (int i = 0; i < limit; i++) {
			MolBond bond = getDoubleBond(molecule.getAtom(i),false);
			if(bond != null && !stereoBonds.contains(bond)){
				return bond;
			}
		}
		return null;		
	}

	private MolBond getDoubleBond(MolAtom atom) {
		return getDoubleBond(atom, true);
	}

	/**
	 * First unused double bond from the atom to a non-oxygen atom. If there is none and oxygen is
	 * allowed, single-bonded neighbours are searched once with oxygen barred, so recursion stops
	 * one level down. A neighbour with the same atomic number is preferred, and otherwise the
	 * first found is returned.
	 */
	private MolBond getDoubleBond(MolAtom atom, boolean oxygenAllowed) {
		if (atom == null) {
			return null;
		}
		if(!oxygenAllowed && Util.isOxygen(atom))return null;
		MolBond bond;
		for (int i = 0; i < atom.getBondCount(); i++) {
			if((bond = atom.getBond(i)).getType() == 2 && !Util.isOxygen(bond.getOtherAtom(atom))&& !stereoBonds.contains(bond)){
				return atom.getBond(i);
			}
			
		}
		if(!oxygenAllowed){
			return null;
		}
		ArrayList<Pair<MolAtom,MolBond>> childDoubleBonds = new ArrayList<Pair<MolAtom,MolBond>>();
		for (int i = 0; i < atom.getBondCount(); i++) {
			if(atom.getBond(i).getType() == 1){
				MolAtom next = atom.getBond(i).getOtherAtom(atom);
				MolBond doublebond = getDoubleBond(next, false);
				if(doublebond != null){
					childDoubleBonds.add(new Pair<MolAtom, MolBond>(next,doublebond));
				}
			}
		}
		if(!childDoubleBonds.isEmpty()){
			int atno = atom.getAtno();
			for (int i = 0; i < childDoubleBonds.size(); i++) {
				MolBond dbond = childDoubleBonds.get(i).getSecond();
				if(atno == childDoubleBonds.get(i).getFirst().getAtno()){
					return dbond;
				}
			}
			return childDoubleBonds.get(0).getSecond();
		}
		return null;
	}

	protected void addHeteroAtom(Molecule molecule, int inx, HeteroAtom hetero){
		// Changes the element of an existing skeleton atom in place, keeping its bonds and alias.
		// Hydrogens become max(old H + hetero H - old valence, 0); a ring atom of valence 4 with 2
		// H replaced by an atom built with 2 H gets 0. The hetero charge is copied only onto a
		// neutral atom.
		MolAtom structAtom = molecule.getAtom(inx);
		MolAtom heteroAtom = hetero.buildMolecule().getAtom(0);
		
		int valence = structAtom.getValence();
		int structHcount = structAtom.getImplicitHcount();
		structAtom.setAtno(heteroAtom.getAtno());
		int hcount = heteroAtom.getImplicitHcount();
		hcount = Math.max(structHcount + (hcount - valence), 0);
		String aliasstr = structAtom.getAliasstr();
		structAtom.clear();
		structAtom.setAliasstr(aliasstr);
		structAtom.setImplicitHcount(hcount);
		if(structAtom.getCharge()==0)structAtom.setCharge(heteroAtom.getCharge());
		
		if(hetero.nonStdValence != null && hetero.nonStdValence.size() > 0){
			nonStdValenceAtoms.add(new Pair(structAtom,(NonStdValenceLocant) hetero.nonStdValence.getLocant(0)));
		}else{
			// Aromatic atoms of atomic number 15 without a requested valence get no implicit
			// hydrogens.
			if(structAtom.hasAromaticBond() && Util.isAtom(structAtom, 15)){
				structAtom.setImplicitHcount(0);
			}
		}
	}

	protected boolean canBeProcessed(Structure structure, boolean other) {
		// The two flag values select complementary sets: true takes structures whose first locant
		// is a SimpleLocant, false takes the rest, including unlocanted ones.
		boolean simple = other && structure.hasLocant() 
		&&  structure.getLocantInParent().getLocant(0) instanceof SimpleLocant;
		boolean k = !other && (!structure.hasLocant() || !(structure.getLocantInParent().getLocant(0) instanceof SimpleLocant));
		return simple || k;
	}

	private ArrayList<Structure> getLigandsForlocantGeneration(ArrayList<Structure> ligands) {
		ArrayList<Structure> ligandsForCalculation = new ArrayList<Structure>();
		for (int i = 0; i < ligands.size(); i++) {
			Structure ligand = ligands.get(i);
			// Only ligands without locants need locants calculated.
			if(ligand.getLocantInParent() == null || ligand.getLocantInParent().size() == 0){
				ligandsForCalculation.add(ligand);
			}
		}
		return ligandsForCalculation;
	}
	
	/**
	 * Add a new ligand (substituent) to the parent group (eg. nonyl to octane)
	 * The structure is built to fit previously inserted ligands. 
	 * If there is a conflict with higher-order locants (eg.:5,6 and 1',2') then a MolNameFormatException is thrown  
	 * 
	 * @param sub
	 * @exception MolNameFormatException
	 */
	protected void addLigand(Structure sub) {
		// An unlocanted ligand goes on locant 1 and is marked as calculated, which
		// replaceIfPossible checks later. Each locant is then resolved to an atom of the structure
		// it names, R-groups on that atom are dropped, and the ligand is applied by kind.
		if(!sub.hasLocant()){
			sub.addLocant(new SimpleLocant(1, 0));
			sub.setLocantCalculated(true);
		}
		for (int j = 0; j < sub.getLocantInParent().size(); j++) {
			Locant locant = sub.getLocantInParent().getLocant(j);
			boolean isHetero = locant instanceof AzaLocant;
			int locantType = setLocantAndGetItsTypeAtLigandAddition(sub, locant);
			// Negative values, including lookups that found nothing and returned -1, stop parsing.
			if(locant.getValue()<0){
				throw new MolNameFormatException("Invalid numbering.");
			}
			Molecule molecule = getMolecule(locant.getParent());
			int position = indexOfAttachPointInChild(locant, locantType);

			removeGroup(locant.getValue());
			// A hetero atom replaces an element only on its first locant, and its requested
			// valence follows it to the new locant.
			if(sub instanceof HeteroAtom && j==0){
				addHeteroAtom(molecule, position, (HeteroAtom) sub);
				if(sub.nonStdValence != null && sub.nonStdValence.size() > 0){
					NonStdValenceLocant nLoc = (NonStdValenceLocant) sub.nonStdValence.getLocant(0);
					nLoc.setValue(sub.getLocantInParent().getLocant(j).getValue());
					nonStdValence.tryAddLocant(nLoc);
				}
			} else if (sub instanceof SimpleStructure && ((SimpleStructure) sub).getValue().equals("[H+]")) {
				// A "[H+]" ligand only adds +1 charge to the atom at each of its locants.
				molecule.getAtom(position).setCharge(molecule.getAtom(position).getCharge() + 1);
			} else if (isRemovalGroup(sub)) {
				removeGroup(sub, molecule.getAtom(position), molecule);
			} else {
				int n = sub instanceof SimpleStructure ? ((SimpleStructure) sub).getType() : -1;
				// A replacement that succeeds ends the method, so any remaining locants of that
				// ligand are not processed.
				if ((n == L_REPLACEMENT && replaceIfPossible(sub, molecule, position, j))) {
					return;
				}
				// The ligand's molecule is fused only on the first locant; later locants only add
				// bonds to the same fused atoms.
				if(j==0)position = createLigand(sub, molecule, isHetero, position);
				// A simple locant must hit a skeleton atom. With basicAtomCount 6, locant 7 gives
				// position 6 and parsing stops.
				if(!sub.spaceSeparated && locantType == 0 && position >= basicAtomCount && basicAtomCount > 0){
					throw new MolNameFormatException("Invalid numbering.");
				}
				// addBonds returns how many extra locants it used, and those are skipped.
				j+= addBonds(molecule, sub, position, sub.isSpaceSeparated(), j);
			}
			// Stereo and valence data of the ligand are taken over once, after its first locant.
			if(j==0){
				stereoData.addAll(sub.stereoData);
				nonStdValenceAtoms.addAll(sub.nonStdValenceAtoms);
			}
		}
	}

	private boolean replaceIfPossible(Structure sub, Molecule molecule, int position, int j) {
		if(!(sub instanceof SimpleStructure)) return false;
		SimpleStructure simple = (SimpleStructure) sub;
		if(simple.getType() != SimpleStructure.REPLACEMENT) return false;
		// Looks for an oxygen: the attachment atom, else its first oxygen neighbour, else, for a
		// calculated locant only, the first terminal oxygen among the skeleton atoms. The oxygen's
		// element is then changed through addHeteroAtom.
		MolAtom atom = molecule.getAtom(position); 
		if(!Util.isOxygen(atom)){
			for (int i = 0; i < atom.getBondCount(); i++) {
				MolAtom next = atom.getBond(i).getOtherAtom(atom);
				if(Util.isOxygen(next)){
					atom = next;
					break;
				}
			}
		}
		if(sub.isLocantCalculated() && !Util.isOxygen(atom)){
			for (int i = 0; i < basicAtomCount; i++) {
				MolAtom newAtom = molecule.getAtom(i);
				if(Util.isOxygen(newAtom) && newAtom.getBondCount()==1){
					atom = molecule.getAtom(i);
					break;
				}
			}
		}
		
		if(Util.isOxygen(atom)){
			HeteroAtom hetero = new HeteroAtom(simple.getValue());
			hetero.nonStdValence.tryAddLocant(sub.nonStdValence);

			addHeteroAtom(molecule, molecule.indexOf(atom), hetero);
			return true;
		}
		return false;
	}

	private int createLigand(Structure sub, Molecule molecule, boolean isHetero, int position) {
		// buildMolecule is memoized, so both calls return the same molecule. A FusedSystem not
		// placed by AzaLocant, or an Oxime, is attached at the atom of its own first locant, read
		// in this structure's numbering, or at atom 0.
		sub.buildMolecule();

		molecule.fuse(sub.buildMolecule());
		if ((sub instanceof FusedSystem && !isHetero) || sub instanceof Oxime) {
			position = sub.getLocantInParent() != null && sub.getLocantInParent().size() > 0 ? getAtomIndex(sub.getLocantInParent().getLocant(0).getValue()) : 0;
		} 
		return position;
	}

	/**
	 * Rewrites AzaLocant and AtomLocant values into atom indices and reports type 1, which tells
	 * indexOfAttachPointInChild to use the value directly.
	 */
	private int setLocantAndGetItsTypeAtLigandAddition(Structure sub, Locant locant) {
		int locantType = 0;
		if (sub.getLocantInParent() != null){
			if( locant instanceof SimpleLocant){
				locantType = 0;
			} else if(locant instanceof AzaLocant){	
				AzaLocant azaLocant = (AzaLocant) locant;
				Molecule parentMol = getStructure(azaLocant.getParent()).buildMolecule();
				int inxParent = azaLocant.getParent() > 0 ? azaLocant.getParent() : -1;
				boolean atStart = ParserUtil.isAmide(this, false); // amides locant are counted from the beginning of the chain
				int valueAtom = getNitrogeneIndex(parentMol, azaLocant.getValue(),  inxParent, atStart);
				
				locant.setValue(valueAtom);
				locantType = 1;
			} else if(locant instanceof AtomLocant){
				Molecule parentMol = getStructure(0).buildMolecule();
					
				AtomLocant atomLocant = (AtomLocant) locant;
				// The one-element array only receives a bond index that is not used here.
				locant.setValue(getAtomBySymbol(parentMol, atomLocant, atomLocant.getLocantIndex(), new int[1]));
				locantType = 1;
			}
		}
		return locantType;
	}
	

	protected boolean isRemovalGroup(Structure sub) {
		if(!(sub instanceof SimpleStructure))return false;
		return ((SimpleStructure)sub).getName().equals(DEOXY);
	}

	protected boolean removeGroup(Structure sub, MolAtom atom, Molecule molecule) {
		// The ligand value minus its first character names the atom to drop. A terminal neighbour
		// with that symbol is marked first; otherwise the atom itself is marked when it is
		// terminal and matches. Deletion happens later in removeMarkedAtoms.
		String value = ((SimpleStructure) sub).getValue().substring(1);
		
		for (int j = 0; j < atom.getBondCount(); j++) {
			MolAtom other = atom.getBond(j).getOtherAtom(atom);
			if(other.getSymbol().equals(value) && other.getBondCount()==1){
				other.setAliasstr(removeMark);
				return true;
			}
		}
		if (atom.getSymbol().equals(value) && atom.getBondCount() == 1) {
			atom.setAliasstr(removeMark);
			return true;
		}
		return false;
	}

	/** Removes atoms which were marked during deoxy ligand addition **/
    protected void removeMarkedAtoms() {
    	if (molecule==null) {
    		return;
    	}
		for (int i = 0; i < molecule.getAtomCount(); i++) {
			String alias = molecule.getAtom(i).getAliasstr();
            if (alias != null && alias.equals(removeMark)) {
                // The index steps back after a removal so the atom shifted into this slot is also
                // checked.
                molecule.removeAtom(i--);
            }
        }

	}
	
	private int indexOfAttachPointInChild(Locant locant, int type) {
		// Type 1 values are already atom indices. A primed locant naming this structure is looked
		// up by its Util.locantToInt key, a RingNumber by the value parsed from its text, and
		// anything else in the named structure's numbering.
		if(type > 0){ //atom-number
			return locant.getValue();
		}else{
			if(locant.getParent()>0 && getStructure(locant.getParent()) == this){
				return getAtomIndex(Util.locantToInt(locant));
			}else if(locant instanceof RingNumber){
				return getStructure(locant.getParent()).getAtomIndex(Util.stringToLocant(locant.toString()));
			}
			return getStructure(locant.getParent()).getAtomIndex(locant.getValue());
		}
	}
	
	private void removeGroup(int index) {
		// Only the first R-group whose first neighbour equals the locant is dropped.
		for(int i = 0; i < rgroups.size(); i++){
			if(rgroups.get(i).getNeighbour(0) == index){
				rgroups.remove(i);
				return;
			}	
		}	
	}

	protected void removeGroupFromMol(int inxOfConnectionAtoms) {
		// Does nothing before this node's molecule is built.
		if(this.molecule == null)return;
		molecule.getAtom(inxOfConnectionAtoms).setAliasstr(remRGroup);
	}
	
	protected void removeGroupFromMol(MolAtom molAtom) {
		molAtom.setAliasstr(remRGroup);	
	}	
	
	private int getAtomBySymbol(Molecule molecule, AtomLocant atomLocant, int anInt, int asubstituentRingbondIndex[]) {
		// A non-positive number searches the whole molecule for the first atom with the symbol; if
		// none matches, the locant lookup below still runs. Otherwise the atom at that locant is
		// checked, then the ligands attached there are searched recursively. A ligand hit returns
		// its index in this molecule and writes the bond linking it to a skeleton atom into the
		// out-array. The result is -1 when nothing is found.
		String symbol = atomLocant.getAtomSymbol();
		if (anInt <= 0) {
			for (int j = 0; j < molecule.getAtomCount(); j++) {
				if (molecule.getAtom(j).getSymbol().equals(symbol)) {
					return j;
				}
			}
		}
		int inx = getAtomIndex(anInt);
		if (molecule.getAtom(inx).getSymbol().equals(symbol)) {
			return inx;
		}
		ArrayList<Structure> liganst = this.getLigand(new SimpleLocant(anInt, 0));
		for (int k = 0; k < liganst.size(); k++) {
			int index = liganst.get(k).getAtomBySymbol(liganst.get(k).buildMolecule(), atomLocant, 0, asubstituentRingbondIndex);
			if (index > -1) {
				MolAtom atom = liganst.get(k).buildMolecule().getAtom(index);
				for (int l = 0; l < atom.getBondCount(); l++) {
					if(isBasicAtom(atom.getBond(l).getOtherAtom(atom))){
						asubstituentRingbondIndex[0] = this.molecule.indexOf(atom.getBond(l));
					}
				}
				return buildMolecule().indexOf(atom);
			}
		}
	
		return -1;
	}
	
	private ArrayList<Structure> getLigand(Locant value) {
		// Gathers suffix structures whose locants contain the value, then substituents whose
		// parent locants do.
		ArrayList<Structure> result = new ArrayList<Structure>();
		for(int i = 0; i < suffixCount(); i++){
			if(getSuffix(i).getLocant().contains(value) && getSuffix(i).getStructure()!=null){
				result.add(getSuffix(i).getStructure());
			}
		}
		for(int i = 0; i < substituentCount();i++){
			
			if(getSubstituent(i).getLocantInParent().contains(value)){
				result.add(getSubstituent(i));
			}
		}
		return result;
	}
	private int getNitrogeneIndex(Molecule molecule, int inx, int parentIndex, boolean fromstart) {
		int result = -1;
		
		// An Amine with a positive parent index answers through getAtomIndex(parentIndex).
		if(this instanceof Amine && parentIndex>0)return getAtomIndex(parentIndex);
		if (fromstart == false && !nitrogensForNConnections.isEmpty()) {
			// The matching search starts at the second recorded nitrogen; without a match, entry
			// inx is used, capped at the last entry.
			for (int i = 1; i < nitrogensForNConnections.size(); i++) {
				if(nitrogensForNConnections.get(i).getSecond().getValue() == parentIndex ){
					return molecule.indexOf(nitrogensForNConnections.get(i).getFirst());
				}
			}
			int index;
			if (nitrogensForNConnections.size() <= inx) {
				index = nitrogensForNConnections.size() - 1;
			} else {
				index = inx;
			}
			MolAtom atom = nitrogensForNConnections.get(index).getFirst(); // e.g.: ,n-nitrosobenzamide
			return molecule.indexOf(atom);
			
		}
		// Counts nitrogens whose alias equals inx and returns the parentIndex-th one, or the last
		// one found when there are fewer.
		if (fromstart == false && parentIndex >= 1) {
			for (int i = 0; i < molecule.getAtomCount(); i++) {
				if (Util.isNitrogen(molecule.getAtom(i)) && molecule.getAtom(i).getAliasstr()!=null && molecule.getAtom(i).getAliasstr().equals(Integer.toString(inx))) {
					parentIndex--;
					result = i;
					if(parentIndex == 0) return i;
				}
			}
		} else {
			// Returns the nitrogen at zero-based position inx, or the last nitrogen when there are
			// fewer. With three nitrogens, inx 1 gives the second and inx 5 the third; with none,
			// -1.
			for (int i = 0; i < molecule.getAtomCount(); i++) {
				if (Util.isNitrogen(molecule.getAtom(i))) {
					if (inx == 0) {
						return i;
					}
					result = i;
					inx--;
				}
			}
		}
		return result;
	
	}

	/**
	 * Attaches structure to the molecule. 
	 * Bridges are attached with addBridge, structures without radicals are bonded at their default atom,
	 * otherwise a bond is created for each locant of the i-th radical of the substituent.
	 * 
	 * @param molecule
	 * @param toAdd
	 * @param position
	 * @param spaceSeparated
	 * @param i
	 * @return
	 */
	protected int addBonds(Molecule molecule, Structure toAdd, int position, boolean spaceSeparated, int i) {
		// Bridges go through addBridge. Ligands without radicals bond once at their default atom,
		// or at the first R-group neighbour. Otherwise radical i supplies one bond per locant,
		// ordered by its trailing "=" or "#". Afterwards the child connection atom, and the parent
		// atom when this node has no R-groups, get the remRGroup alias.
		int bondType = 1;
		int indexOfConnectionAtomInChild = toAdd.getDefaultAtomIndex();
		int multipleBonded = -1;

		if(toAdd instanceof Bridge){
			addBridge(molecule, toAdd, position, spaceSeparated, i);
		}else if(toAdd.radicals.isEmpty()){
			if(!toAdd.rgroups.isEmpty()){
				indexOfConnectionAtomInChild = toAdd.getAtomIndex(toAdd.rgroups.get(0).neighbours.get(0));
			}
			
			if ((bondNeeded(toAdd, indexOfConnectionAtomInChild, molecule, position))){
					//Simply bond it to the substituent's connection atom
				addBond(molecule, molecule.getAtom(position), toAdd.buildMolecule().getAtom(indexOfConnectionAtomInChild), bondType);
				// A negatively charged oxygen on the parent side becomes neutral once bonded to a
				// child atom that is not negative.
				if(molecule.getAtom(position).getCharge() == -1 && Util.isOxygen(molecule.getAtom(position)) && toAdd.buildMolecule().getAtom(indexOfConnectionAtomInChild).getCharge() >= 0){
					molecule.getAtom(position).setCharge(0);
				}
			}
		}else if(toAdd.radicals.size() > i){
			Suffix radicalSuffix = toAdd.radicals.get(i);
			LocantList locant = radicalSuffix.getLocant();
			for (int k = 0; k < locant.size(); k++) {
				SimpleLocant simploc = (SimpleLocant) locant.getLocant(k);
				indexOfConnectionAtomInChild = toAdd.getAtomIndex(simploc);
				if (radicalSuffix.getValue().endsWith("=")) {
					bondType = 2;
				} else if (radicalSuffix.getValue().endsWith("#")) {
					bondType = 3;
				}
				// In a MultipliedSpiroSystem each radical locant k pairs with parent locant k+i,
				// and each pairing after the first counts as one extra consumed locant.
				if(this instanceof MultipliedSpiroSystem && radicalSuffix.getLocant().size() <= toAdd.getLocantInParent().size() && radicalSuffix.getLocant().size() > 1){
					molecule = getMolecule(toAdd.getLocantInParent().getLocant(k+i).getParent());
					position = getAtomIndex(toAdd.getLocantInParent().getLocant(k+i));
					multipleBonded ++;
				}
				if ((bondNeeded(toAdd, indexOfConnectionAtomInChild, molecule, position))) {
					MolAtom actualSubstituentAtom = toAdd.getMolecule(simploc.getParent()).getAtom(indexOfConnectionAtomInChild);

					MolAtom prevMolAtom = molecule.getAtom(position);
					//map the C or N atom which will stand as the connection point for the futher attached substituents (i.e. for: propyl{+indole+indole})
					if(this instanceof Amine && parent == null && !atomMap.containsValue(position)){
						atomMap.put(toAdd.getMappedIndex(indexOfConnectionAtomInChild), position);
					}
					// When the child atom has fewer hydrogens than the bond order needs and the
					// parent atom has some, the bond is added between aromatize and dearomatize.
					if (actualSubstituentAtom.getImplicitHcount() < bondType && prevMolAtom.getImplicitHcount() > 0) {
						molecule.aromatize();
						addBond(molecule, prevMolAtom, actualSubstituentAtom, bondType);
						molecule.dearomatize();
					} else {
					    addBond(molecule, prevMolAtom, actualSubstituentAtom, bondType);
					}
					if(prevMolAtom.getCharge() == -1 && Util.isOxygen(prevMolAtom) && actualSubstituentAtom.getCharge() >= 0){ 
						extraOxygenCheck(prevMolAtom, actualSubstituentAtom);
						prevMolAtom.setCharge(0);
					} else if (hasAcetateEnding() && spaceSeparated) {
						prevMolAtom.setCharge(0);
					} else if (bondType == 2 && Util.isAtom(prevMolAtom,6) && prevMolAtom.hasAromaticBond()) {
						removeAromaticBondsWhenDoublebondAdded(prevMolAtom, actualSubstituentAtom, bondType);
					}						
				}
				// For amines each further radical locant bonds to the next parent atom index.
				if(this instanceof Amine){
					position++;
				}
			}
		}
		toAdd.removeGroupFromMol(indexOfConnectionAtomInChild);
		if(rgroups.isEmpty())removeGroupFromMol(position);
		// Example: two paired locants raise multipleBonded from -1 to 1, so addLigand skips one
		// locant. The floor keeps the result at 0 when nothing was paired.
		return Math.max(multipleBonded,0);
	}	

	private void addBond(Molecule molecule, MolAtom atomInDerivativeParent, MolAtom indexOfConnectionAtomInChild, int bondType) {
		Util.addBond(molecule,atomInDerivativeParent, indexOfConnectionAtomInChild, computeBondType(molecule, atomInDerivativeParent, bondType));		
	}

	private int computeBondType(Molecule molecule, MolAtom atomInDerivativeParent, int bondType) {
		// Only single bonds to ring atoms of a structure with a cis or trans descriptor get stereo
		// flags. They are the flags of the last flagged bond in the molecule, or the constant 528
		// when there is none, inverted for trans and OR-ed onto the bond type.
		if (bondType != 1) return bondType;
		if (!(isCis() || isTrans())) return 1;
		if (!Util.isRingAtom(atomInDerivativeParent)) return 1;

		int stereoFlags = getCurrentStereoLigand(molecule);
		if (stereoFlags == 0) {
			assert cisTransLigandCount == 0;
			stereoFlags = 528;
		}
		if (isTrans()) {
			stereoFlags = invertUpDown(stereoFlags);
		}
		return bondType | stereoFlags; // add the stereoFlags to the actual bondType
	}
	

	private static int invertUpDown(int stereoFlags) {
		// Swaps the 0x10 and 0x20 bits, keeps 0x200 and drops every other bit. For example, 0x210
		// becomes 0x220 and 0x20 becomes 0x10.
		if((stereoFlags & 0x10) != 0){
			return (stereoFlags  & 0x200) | 0x20;
		}else{
			return (stereoFlags  & 0x200) | 0x10;
		}
	}
	
	private MolBond getNonRingBond(MolAtom atom) {
		// Scans from the last bond and returns the first bond outside a ring, or null when every
		// bond is in a ring.
		MoleculeGraph mol = atom.getParent();
		for (int i = atom.getBondCount(); --i >= 0; ) {
			MolBond bond  = atom.getBond(i);
			if(!mol.isRingBond(mol.indexOf(bond))){
				return bond;
			}
		}
		return null;
	}

	private int getUpDownBond(MolAtom atom) {
		MoleculeGraph mol = atom.getParent();
		// A molecule without coordinates is cleaned to 2D first. The last bond of the atom with
		// any 0x30 bit gives the flags, plus 0x200 when either end has stereo group type 2; 0
		// means no such bond.
		if (mol.getDim() == 0)  mol.clean(2, null);
		for (int i = atom.getBondCount(); --i >= 0; ) {
			MolBond bond  = atom.getBond(i);
			int stereoflags = bond.getFlags() & 0x30;
			if (stereoflags != 0) {
				if (bond.getAtom1().getStereoGroupType() == 2
						|| bond.getAtom2().getStereoGroupType() == 2) {
					stereoflags |= 0x200;
				}
				return stereoflags;
			}
		}
		return 0;
	}
	

	private int getCurrentStereoLigand(Molecule mol) {
		// Same rule as getUpDownBond, but over every bond of the molecule, searched from the last.
		if (mol.getDim() == 0)  mol.clean(2, null);
		for (int i = mol.getBondCount(); --i >= 0; ) {
			MolBond bond = mol.getBond(i);
			int stereoFlags = bond.getFlags() & 0x30;
			if (stereoFlags != 0) {
				if (bond.getAtom1().getStereoGroupType() == 2
						|| bond.getAtom2().getStereoGroupType() == 2)
					stereoFlags |= 0x200;
				return stereoFlags;
			}
		}
		return 0;
	}
	
	/**
	 * Only read by the assertion in computeBondType.
	 */
	private int cisTransLigandCount = 0;
	
	boolean isCis(){
		return stereoLocants.isCis();
	}
	
	boolean isTrans(){
		return stereoLocants.isTrans();
	}

	/**
	 * Adds a bridge to the molecule
	 * The Bridge class is built of a starterSuffix and it's derivatives which are the suffixList of Bridge.
	 * The molecule with the first element of suffixList is attached to the molecule and the others are just fused to it
	 *
	 * @param molecule
	 * @param attachToMol
	 * @param posInAttached
	 * @param spaceSeparated
	 * @param ii
	 * 
	 */
	private void addBridge(Molecule molecule, Structure attachToMol, int posInAttached, boolean spaceSeparated, int ii) {		
		//Attaching bridge to atom
		int connectionAtomInChild =  attachToMol.getAtomIndex(1);
		int bondType = 1;
		
		// The bond order comes from the first suffix's trailing "=" or "#", and only for a
		// one-atom bridge with more than ii suffixes.
		if (attachToMol.suffixCount() > ii && attachToMol.getAtomCount() == 1) {
			Suffix bondedSuffix = attachToMol.getSuffix(0);
			String atoms = bondedSuffix.getValue();

			//Counting the bonds to be bonded together
			if (atoms.endsWith("=")) {
				bondType = 2;
			} else if (atoms.endsWith("#")) {
				bondType = 3;
			}
		}
		// The connection atom is radical locant ii, else the last atom for later locants, else
		// locant 1.
		if(!attachToMol.radicals.isEmpty() && attachToMol.radicals.get(0).getLocant().size()>ii){
			connectionAtomInChild = attachToMol.getAtomIndex(attachToMol.radicals.get(0).getLocant().getLocant(ii).getValue());
		}else if(ii>0){ //one on a radical
			connectionAtomInChild = attachToMol.getAtomIndex(attachToMol.getAtomCount());
		}
		
		Molecule toAdd = attachToMol.buildMolecule();
		Util.addBond(molecule, toAdd.getAtom(connectionAtomInChild),molecule.getAtom(posInAttached), bondType);
	}

	
	/**
	 * Removes singly bonded oxygens from the atom with valence error
	 * when a negatively charged oxygen is bonded to it.
	 * 
	 * @param to
	 * @param from
	 */
	protected void extraOxygenCheck(MolAtom to, MolAtom from) {
		// Acts only when an oxygen anion is joined to an atom with a valence error; terminal
		// singly bonded oxygens on that atom are then removed from this molecule.
		if(!(to.getCharge() < 0 && Util.isOxygen(to) && from.hasValenceError()))return;
		for (int i = 0; i < from.getBondCount(); i++) {
			MolBond bond = from.getBond(i);
			MolAtom other = bond.getOtherAtom(from);
			if(bond.getType() == 1 && Util.isOxygen(other) && other.getBondCount()==1){
				molecule.removeAtom(other);
			}
		}
		
	}

	private void removeAromaticBondsWhenDoublebondAdded(MolAtom atomInChild, MolAtom indexOfConnectionAtomInChild, int bondType) {
		// When the new double bond goes to a positively charged nitrogen, the bond between the two
		// atoms is set single. Otherwise every bond of type 4 or higher on the atomic number 6
		// atom becomes single.
		if (bondType == 2 && Util.isAtom(atomInChild, 6) && atomInChild.hasAromaticBond()) {
			for (int i = 0; i < atomInChild.getBondCount(); i++) {
				if(Util.isNitrogen(indexOfConnectionAtomInChild) && indexOfConnectionAtomInChild.getCharge()>0){
					atomInChild.getBondTo(indexOfConnectionAtomInChild).setType(1);
				}else if (atomInChild.getBond(i).getType() >= 4) {
					atomInChild.getBond(i).setType(1);
				}
			}
		}
	}

	boolean hasAcetateEnding() {
		for (int i = 0; i < suffixCount(); i++) {
			if (getSuffix(i).getType() == Suffix.ACETATE) {
				return true;
			}
		}
		return false;
	}

	/**
	 * This functions checks whether a bond is needed to form between the the substituent and parent
	 * 
	 * @param toAttach
	 * @param indexOfConnectionAtomInChild
	 * @param molecule
	 * @param molAtom
	 * @return
	 */
	protected boolean bondNeeded(Structure toAttach, int indexOfConnectionAtomInChild, Molecule molecule, int molAtom) {
		// Radical ligands always bond. Otherwise, since && binds tighter than ||, the first gate
		// passes when (the child is placed and has implicit H) or the child is neutral or has a
		// valence error. The second gate needs an anionic oxygen parent or a placed child. N+ to
		// O- pairs and O to N pairs bond at once, and the rest bond when the charge test passes,
		// canHasBond agrees and not both atoms are charged.
		boolean radicalFlag = !toAttach.radicals.isEmpty();
		boolean spaceSeparated = toAttach.spaceSeparated;
		MolAtom parentAtom = molecule.getAtom(molAtom);
		MolAtom childAtom = toAttach.buildMolecule().getAtom(indexOfConnectionAtomInChild);

		if (radicalFlag) {
			return true;
		}
		
		// valenceCheck runs before hasValenceError is read below.
		toAttach.buildMolecule().valenceCheck();
		
		if(toAttach.getLocantInParent() != null && childAtom.getImplicitHcount() != 0 || childAtom.getCharge() == 0 || childAtom.hasValenceError()){
			if(Util.isOxygen(parentAtom) && parentAtom.getCharge() == -1 || toAttach.getLocantInParent() != null) {
				if (!spaceSeparated && parentAtom.getCharge() != 0 && childAtom.getCharge() != 0 && Util.isNitrogen(parentAtom) && Util.isOxygen(childAtom) || Util.isOxygen(parentAtom) && Util.isNitrogen(childAtom)) {
					return true;
				}
				if ((childAtom.getCharge() <= 0 && parentAtom.getCharge() == 0) || !spaceSeparated && !hasIonNeighbour(molecule, molAtom) || Util.isOxygen(parentAtom)) {
					if (canHasBond(parentAtom, childAtom)){
					    return !(childAtom.getCharge() != 0 && parentAtom.getCharge() != 0);
					}
				}
			}
		}
		return false;
	}
	private boolean canHasBond(MolAtom parentAtom, MolAtom childAtom) {
		// True when either atom has atomic number 6 or 17; otherwise false when either has 25 or
		// 28.
		if (Util.isAtom(parentAtom, 6) || Util.isAtom(childAtom, 6)) {
			return true;
		}
		if (Util.isAtom(parentAtom, 17) || Util.isAtom(childAtom, 17)) {
			return true;
		}
		IntVector cantHaveBond = new IntVector(new int[] {25, 28});
		return !cantHaveBond.contains(parentAtom.getAtno()) && !cantHaveBond.contains(childAtom.getAtno());
	}

	private boolean hasIonNeighbour(Molecule molecule, int molAtom) {
		// True when the atom has a charged neighbour with only one bond.
		MolAtom atom = molecule.getAtom(molAtom);
		for(int i = 0; i < atom.getBondCount(); i++){
			MolAtom other = molecule.getAtom(molAtom).getBond(i).getOtherAtom(atom);
			if(other.getCharge() != 0 && other.getBondCount() == 1){
				return true;
			}
		}
		return false;
	}

	protected abstract String toSmiles();

	public int getAtomIndex(Locant locant){
		return getAtomIndex(locant.getValue(), locant.getParent());
	}
	
	public int getAtomIndex(int index) throws MolNameFormatException {
		return getAtomIndex(index, 0);
	}

	protected int getAtomIndex(int index, int parentIndex) throws MolNameFormatException {
		// With an empty map the result is index-1, floored at 0, so locants 0 and 1 both give atom
		// 0. A missing key makes the unboxed null throw NullPointerException, which is caught and
		// reported as an invalid locant.
		if (getStructure(parentIndex).atomMap.isEmpty()) {
			return Math.max(index - 1, 0);
		} else {
            try{
            	SimpleLocant locant;
                // A locant this structure accepts itself is looked up by its Util.locantToInt key;
                // other locants use the plain number in the named structure's map.
                if (getStructure(parentIndex).equals(this) && hasLocant(locant = new SimpleLocant(index,parentIndex))) {
                    return atomMap.get(Util.locantToInt(locant));
                } else {
                    Structure structure = getStructure(parentIndex);
                    return structure.atomMap.get(new Integer(index));
                }
            }catch(Exception e){
                throw new MolNameFormatException("Invalid locant: " + index);
            }
		}
	}
	
    protected int getMappedIndex(int inx){
        // Reverse of atomMap. With an empty map, atom index i gives locant i+1; otherwise the key
        // whose value is i, or -1 when the atom is unnumbered.
        if(atomMap.isEmpty()) return inx + 1;
        if(atomMap.containsValue(new Integer(inx))){
            Iterator iterator = atomMap.keySet().iterator();
            Integer newInx = new Integer(inx);
            while (iterator.hasNext()) {
                Integer itt = (Integer) iterator.next();
                if(newInx.equals(atomMap.get(itt))) return itt;
            }
        }
        return -1;
    }
	protected int getAtomIndex0(int index) {
		// Unlike getAtomIndex there is no floor, so locant 0 gives -1, and a missing key throws
		// NullPointerException.
		if (atomMap.isEmpty()) {
			return index - 1;
		} else {
			return atomMap.get(new Integer(index));
		}
	}

	public int getAtomIndex(int index, Molecule molecule) {
		// Finds the atom whose alias parses to the number; a non-numeric alias throws
		// NumberFormatException. Without a match the result is index - 1.
		for(int i = 0;i < molecule.getAtomCount();i++){
			String alias = molecule.getAtom(i).getAliasstr();
			if(alias != null && new Integer(alias).intValue() == index)return i;
		}
		return index - 1;
	}

	protected void setAtomMap(String name) {
		// Applies only to a name containing a space, and only while the map is empty. The text
		// between the last "|$" and the next "$" holds one ";"-separated field per atom, and each
		// non-empty comma-separated label maps through Util.stringToLocant to that atom's
		// position. For example, "1;2;;3" maps 1→0, 2→1 and 3→3, leaving atom 2 unnumbered.
		if(name.indexOf(' ') < 0 || !atomMap.isEmpty())return;

		int inx = name.lastIndexOf("|$");
		String map = name.substring(inx+2, name.indexOf("$", inx + 2));
		String[] sets = map.split(";");
		for (int i = 0; i < sets.length; i++) {
			String[] locants = sets[i].split(",");
			for (int j = 0; j < locants.length; j++) {
				if (locants[j].length() > 0) {
					Integer locant = new Integer(Util.stringToLocant(locants[j]));
					atomMap.put(locant, new Integer(i));
				}
			}
		}
	}

	protected void setAtomMap(IntVector positions) { 
		// The i-th listed locant maps to atom i.
		for (int i = 0; i < positions.size(); i++) {
			atomMap.put(positions.get(i), i);
		}		
	}

	protected void connectSuffix(Suffix suffix) {
		// The acetate hydroxy check must run before any suffix atoms are fused.
		hydroxyDuplicationCheck(suffix);

		// Locants are calculated when missing, or when fewer than the multiplicity.
		if (suffix.getLocant() == null || suffix.getLocant().size() < suffix.getMultiplicity()) {
			calcLocants(suffix);
		}
		for (int j = 0; j < suffix.getMultiplicity(); j++) {

			Locant locant = suffix.getLocant().getLocant(j);
			// Atom-symbol locants become numbered locants through getPlaceOfAtom and are written
			// back to the suffix.
			if (locant instanceof AtomLocant) {
				locant = getPlaceOfAtom((AtomLocant) locant);
				suffix.setLocant(locant);
			}
			if (locant instanceof SimpleLocant) {
				if(!addSuffix(getMolecule(locant.getParent()), suffix, locant, -1)){
					throw new MolNameFormatException("Invalid numbering. ("+locant+")");
				}
			} else if (locant instanceof BondNumber) {
				BondNumber suffixLocant = (BondNumber) locant;

				SimpleLocant firstLocant = suffixLocant.getFirstLocant();
				SimpleLocant secondLocant = suffixLocant.getSecondLocant();
				Molecule molecule = getStructure(firstLocant.getParent()).buildMolecule();
				if(!addSuffix(molecule, suffix, firstLocant, secondLocant == null ? -1 : secondLocant.getValue())){
					throw new MolNameFormatException("Invalid numbering. ("+locant+")");
				}
			}
		}
	}

	protected void hydroxyDuplicationCheck(Suffix suffix) {
		// Only done once per structure, on the first ACETATE suffix.
		if(suffix.getType() == Suffix.ACETATE && removalHydroxyGroups == null){
			removalHydroxyGroups = new ArrayList<MolAtom>();
			// Space-separated substituents each lose one hydroxy, and the removed atoms are queued
			// in removalHydroxyGroups.
			for(int i = 0; i < substituentCount();i++){
				if(getSubstituent(i).isSpaceSeparated()){
					removeExtraHydroxyGroup(getSubstituent(i), "O",removalHydroxyGroups);
				}
			}
		}
	}

	private SimpleLocant getPlaceOfAtom(AtomLocant atomLocant) {
		// Returns the locant of the first atom with the symbol. An unnumbered atom in a mapped
		// structure is given max locant + 1 and registered in atomMap. With no molecule or no
		// match the result is locant 1.
		if(molecule != null){
			for (int i = 0; i < molecule.getAtomCount(); i++) {
				if(molecule.getAtom(i).getSymbol().equals(atomLocant.getAtomSymbol())){
					int index = getMappedIndex(i);
					if(index < 0){
						index = getMaxLocant() + 1;
						atomMap.put(index, i);
						
					}
					return new SimpleLocant(index);
				}
			}
		}
		return new SimpleLocant(1);
	}
	
	private boolean saltOrAmineOrIon(Suffix suffix) {
		String alias = suffix.getValue();
		// Suffixes starting with + or -, "[SALT]", containing N, ions and acids
		// go in the first suffix pass, right after hetero atoms.
		boolean isSalt = alias.startsWith("-") || alias.startsWith("+") || alias.equals("[SALT]");
		boolean isNAtom = alias.indexOf('N') > -1;
		boolean ion = suffix.getType() == Suffix.ION;
		boolean acid = suffix.getType() == Suffix.ACID;
		return isSalt ||  isNAtom || ion || acid;
	}

	protected int getMinLocant() {
		// Smallest numbered, attachable locant from 1 up to, but not including, basicAtomCount;
		// with 6 skeleton atoms and noAttach {1} it returns 2. It falls back to 1.
		for(int i = 1; i < basicAtomCount; i++){
			if((atomMap.isEmpty() || atomMap.containsKey(new Integer(i)))  && !noAttach.contains(i))return i;
		}
		return 1;
	}
	
	protected void calcLocants(ArrayList<Structure> ligands) {
		locantCalculator.calcLocantsForLigands(ligands);
	}	

	
	protected int calcParentIndex() {
		return 0;
	}
	
	protected boolean isHydro(Structure ligand){
		if(ligand instanceof SimpleStructure && ((SimpleStructure) ligand).getValue().equals("[H+]"))return true;
		return false;
	}

	protected int ImplicitHCount(int parentIndex, int index) {
		// Hydrogen count, implicit plus explicit, at the locant in the named structure's molecule,
		// minus the bond order of each radical placed there when needRadical holds. A CH3 carbon
		// with a "|=" radical at its locant gives 3-2 = 1.
		Molecule molecule = getStructure(parentIndex).buildMolecule();
		MolAtom atom = molecule.getAtom(getAtomIndex(index));
		
		if(atom==null)return -1;

		int result = atom.getImplicitHcount() + atom.getExplicitHcount();
		boolean needRadical = needRadical(index);

		for (int i = 0; needRadical && i < radicals.size(); i++) {
			Suffix radical = radicals.get(i);
			LocantList suffixLocants = radical.getLocant();
			for (int j = 0; j < suffixLocants.size(); j++) {
				Locant suffixLocant;
				if ((suffixLocant = suffixLocants.getLocant(j)) instanceof SimpleLocant) {
					if (((SimpleLocant) suffixLocant).getParent() != parentIndex) {
						continue;
					}
					if (((SimpleLocant) suffixLocant).getValue() == index) {
						int radicalCount = 1;
						if (radical.getValue().endsWith("=")) {
							radicalCount = 2;
						}
						if (radical.getValue().endsWith("#")) {
							radicalCount = 3;
						}
						result -= radicalCount;
					}
				}
			}
		}
		return result;
	}

	protected boolean needRadical(int index) {
		// Radicals reduce the count except at a root that has a ConnectionPoint flag.
		return !hasConnectionPoint() || getParent() != null;
	}

	protected void calcLocants(Suffix suffix) {
		// Marked as calculated first. It copies the locants of a preceding RADICAL suffix that
		// realRadical rejects; next it tries the one-shot DefaultSuffix numbering, which must
		// match the multiplicity and is then cleared; last it falls back to LocantCalculator.
		suffix.setLocantCalculated(true);
		int indexInList;
		if((indexInList = suffixList.indexOf(suffix))>0){ // if there is no locant use the previous one
			Suffix prev = suffixList.get(indexInList - 1);
			if (prev.getType() == Suffix.RADICAL && !realRadical(prev) && prev.getLocant() != null && prev.getLocant().size() > 0) {
				suffix.setLocant(prev.getLocant());
				return;
			}
		}
		if(defaultSuffixNumbering != null){
			if(defaultSuffixNumbering.size() != suffix.getMultiplicity()){
				throw new MolNameFormatException("Invalid ending: " + suffix);
			}
			suffix.setLocant(defaultSuffixNumbering);
			defaultSuffixNumbering = null;
			return;
		}
		
		locantCalculator.calcLocantForSuffixes(suffix);		
	}
	
	protected void getIonNumbers(IntVector result){
		result.addAll(spaceAttach);
	}

	protected void getAtomNumbers(IntVector set) {
		getAtomNumbers(set, -1);
	}
	
	protected void getAtomNumbers(IntVector set, int valence) {
		// Candidate attachment locants. Mapped numbering takes locants under 100 that canAttach
		// allows and that have hydrogens; unmapped numbering takes skeleton numbers
		// 1..basicAtomCount of structure 0, accepting a one-atom skeleton regardless of hydrogens.
		// With a positive valence and a built molecule, non-aromatic atoms whose valence plus that
		// amount is an oxidation state also qualify. An empty result becomes {1}, and the set is
		// sorted.
		if (!atomMap.isEmpty()) {
			Iterator iterator = atomMap.keySet().iterator();
			while (iterator.hasNext()) {
				int index = ((Integer) iterator.next()).intValue();
				if (index < 100 && canAttach(index) && ImplicitHCount(0, index) > 0) {
					set.add(index);
					continue;
				}
				if (valence > 0 && molecule != null) {
					MolAtom atom = molecule.getAtom(getAtomIndex(index));
					if (!atom.hasAromaticBond() && isDefaultValence(atom, atom.getValence() + valence)) {
						set.add(index);
					}						
				}
			}
		} else {
			boolean single = getStructure(0).basicAtomCount == 1;
			for (int i = 0; i < getStructure(0).basicAtomCount; i++) {
				if ((single || ImplicitHCount(0, i + 1) > 0) && canAttach(i + 1)) {
					set.add(i + 1);
				} else if (valence > 0 && molecule != null) {
					MolAtom atom = molecule.getAtom(i);
					if (!atom.hasAromaticBond() && isDefaultValence(atom, atom.getValence() + valence)) {
						set.add(i + 1);
					}
				}
			}
		}	
		if (set.isEmpty()) {
			set.add(1);
		}
		set.sort(); 
	}
	
	protected void getAtomNumbersForHeteroAtom(IntVector set) {
		// Every numbered locant, or every skeleton number of structure 0, qualifies for a hetero
		// atom whatever its hydrogens; {1} is returned when there is none.
		if (!atomMap.isEmpty()) {
			Iterator iterator = atomMap.keySet().iterator();
			while (iterator.hasNext()) {
				set.add(((Integer) iterator.next()).intValue());
			}
		} else {
			for (int i = 0; i < getStructure(0).basicAtomCount; i++) {
				set.add(i + 1);
			}
		}	
		if (set.isEmpty()) {
			set.add(1);
		}
		set.sort(); 
	}
	
	protected void getAtomNumbersForCharge(IntVector set){
		// Like getAtomNumbers without the valence test; mapped locants need only to be under 100
		// and attachable.
		boolean single;
		if (!atomMap.isEmpty()) {
			Iterator iterator = atomMap.keySet().iterator();
			while (iterator.hasNext()) {
				int index = ((Integer) iterator.next()).intValue();
				if (index < 100) {
					if (canAttach(index)) {
						set.add(index);
						continue;
					} 
				}
			}
		} else {
			single = getStructure(0).basicAtomCount == 1;
			for (int i = 0; i < getStructure(0).basicAtomCount; i++) {
				if (single || ImplicitHCount(0, i + 1) > 0) {
					if (canAttach(i + 1)) {
						set.add(i + 1);
						continue;
					}
				} 
			}
		}	
		if (set.isEmpty()) {
			set.add(1);
		}
		set.sort(); 
	}

	protected int getMaxLocant() {
		// Largest mapped locant under 100 and at least 1; without a map, the skeleton atom count.
		if(!atomMap.isEmpty()){
			int max = 1;
			Iterator iterator = atomMap.keySet().iterator();
			while (iterator.hasNext()) {
				int locant = ((Integer) iterator.next()).intValue();
				max = locant > max && locant < 100 ? locant : max;
			}
			return max;
		}else{
			return basicAtomCount;
		}	
	}

	/*
	 * Connects one ending at the given locant: bond orders, charges (+, -, +h+, -h-, ...),
	 * salts, radicals and other groups which are fused to the molecule
	 */
	protected boolean addSuffix(Molecule molecule, Suffix suffix, Locant locant, int loc2) {
		// Only the text before "{" is examined.
		String alias = suffix.getValue().indexOf('{') < 0 ? suffix.getValue() : suffix.getValue().substring(0, suffix.getValue().indexOf("{"));

		// An empty ending does nothing, except FROMSTRUCTURE, which carries a whole structure.
		if(alias.length() < 1 && suffix.getType() != Suffix.FROMSTRUCTURE){
			return true;
		}
		int atomIndex = getAtomIndex(locant);
		MolAtom atom = molecule.getAtomCount() > atomIndex ? molecule.getAtom(atomIndex) : null;
	
		if(atom==null)return false;
		
		// On an oxygen atom, a hydrazide ending rewrites its value before the group is built
		// below.
		if(Util.isOxygen(atom) && suffix.getName().startsWith("hydrazid")){
			suffix.setValue("&NN");
		}
		// FROMSTRUCTURE endings are attached as full ligands at the suffix locants.
		if(suffix.getType() == Suffix.FROMSTRUCTURE){
			Structure struc = suffix.getStructure();
			struc.setLocantInParent(suffix.getLocant());
			struc.setParent(this);
			addLigand(struc);	
			return true;
		}
		// A leading "|" on a value with atoms registers the suffix as a radical and strips the
		// bar, so the rest is fused as a group.
		if(alias.startsWith("|") && Util.atomCount(alias)>0){
			addRadical(suffix);
			alias = alias.substring(1);
			suffix.setValue(suffix.getValue().substring(1));
		}
		// Bond order used for the bond type or the attachment bond below.
		int radicals = suffix.getRadical();
		
		// At the root, "ylen" endings are skipped when a FROMSTRUCTURE suffix, a diamine or clone
		// ligands are present.
		if(suffix.getName() != null && suffix.getName().startsWith("ylen") && parent == null  && (this.getFirstSuffixWithStructureProp() > -1 || hasDiamineSuffix() || hasCloneLigands())){
			return true;
		}
		if (alias.equals("=") || alias.equals("#")){
			// Sets the bond between the locant atom and the second atom from getAtom2 to the
			// suffix's order. On a one-atom skeleton, locant 1 with order above 1 turns into a
			// radical instead; anything else stops parsing.
			MolAtom prev = getAtom2(locant, loc2, molecule);
			MolBond bond = prev != null ? atom.getBondTo(prev) : null;
			if (basicAtomCount != 1 && bond != null) {
				bond.setType(radicals);
			} else {
				if (locant.getValue() == 1 && basicAtomCount == 1 && radicals > 1) {
					suffix.setValue("|" + alias);
					addRadical(suffix);
				} else {
					throw new MolNameFormatException("Invalid numbering for bond: " + locant + "(" + loc2 + ")");
				}
			}
		} else if (alias.startsWith("+")) {
			// "+" endings add +1 charge. "+h-" first applies pending valences, then lowers the
			// valence by 1, and "+h+" raises it by 1 except on nitrogen.
			atom.setCharge(atom.getCharge() + 1);
			if (alias.equalsIgnoreCase("+h-")) {
				setNonStdValence();
				atom.setValenceProp(atom.getValence() - 1);
			}
			if (alias.equalsIgnoreCase("+h+") && !Util.isNitrogen(atom)) {
				atom.setValenceProp(atom.getValence() + 1);
			}
		} else if (!(suffix instanceof SaltEnding) && alias.equalsIgnoreCase("[SALT]")) {
			atom.setCharge(atom.getCharge() - 1);
		} else if (!alias.equalsIgnoreCase("[ION]")) {
			if (alias.startsWith("-")) {
				atom.setCharge(atom.getCharge() - 1);
				if (alias.equalsIgnoreCase("-h-")) {
					atom.setValenceProp(atom.getValence() + 1);
				} else if(alias.equalsIgnoreCase("-h+")) {
					atom.setValenceProp(atom.getValence() - 1);
				}
			} else if (alias.startsWith("|")) {
				addRadical(suffix);
			} else if (alias.length() > 0) {
				Molecule molecule1 = null;
				SimpleStructure saltStruc = null;
				if (suffix instanceof SaltEnding) {
					String alias1 = ((SaltEnding) suffix).getAtom();
					saltStruc = new SimpleStructure(alias1, suffix.getName());
					// A SaltEnding on a root with a neutral first atom bonds with the group atom's
					// hydrogen count, at least 1.
					if (this.molecule != null && this.molecule.getAtom(0).getCharge() == 0) {
						radicals = Math.max(saltStruc.getMolecule().getAtom(0).getImplicitHcount(), 1);
					}
				} else {
					saltStruc = new SimpleStructure(suffix.getValue(), suffix.getName());
				}
				molecule1 = saltStruc.buildMolecule();
				suffix.setStructure(saltStruc);
				// Nitrogens of amide and amine groups are recorded for later N-locant connections.
				if (suffix.getType() == Suffix.AMIDE || suffix.getType() == Suffix.AMINE) {
					for(int l=0;l<saltStruc.getAtomCount();l++){
						if(Util.isNitrogen(saltStruc.buildMolecule().getAtom(l)))nitrogensForNConnections.add(new Pair(saltStruc.buildMolecule().getAtom(l),locant));
					}
				}
				boolean radicalFlag = radicals > 0 ;
				// Without explicit radicals, radical endings (RADICAL) and groups whose first atom
				// has hydrogens bond by a single bond.
				if (radicals <= 0 && (suffix.getType() == Suffix.RADICAL || molecule1.getAtom(0).getImplicitHcount() > 0 && saltStruc.radicals.isEmpty() && saltStruc.spaceAttach.isEmpty())) {
					radicalFlag = true;
				}
				boolean addHydro = false;
				// For SaltEnding, addHydro means the group is fused without a bond. It is set by
				// hydrogen-carrying salts, a charged target atom or a positive charge on this
				// structure; in those last two cases, and when a one-atom parent is positive, the
				// group's first atom becomes -1.
				if (suffix instanceof SaltEnding) {
					if(((SaltEnding)suffix).hasHydro()){
						addHydro = true;
					}else if(atom.getCharge() != 0){
						molecule1.getAtom(0).setCharge(-1);
						addHydro = true;
					} else if (getMoleculeCharge(this) > 0) {
						molecule1.getAtom(0).setCharge(-1);
						addHydro = true;
					} else if(parent != null && parent.basicAtomCount == 1 && getMoleculeCharge(parent) > 0){
						molecule1.getAtom(0).setCharge(-1);
					}					
				}
				fuseSuffix(molecule, atom, locant, saltStruc, molecule1, suffix, radicals, radicalFlag, addHydro);

			}
		}
		return true;
	}

	private boolean hasCloneLigands() {
		// Compares each substituent with the next. Two neighbours with the same cloneOf give true,
		// and an original followed directly by its own clone gives false at once.
		for(int i = 0; i < substituentCount() - 1;i++){
			Structure struc = getSubstituent(i).getCloneOf();
			Structure next;
			if((next = getSubstituent(i+1).getCloneOf()) != null){
				if(struc==null && next==getSubstituent(i)) return false;
				if(struc==next) return true;
			}
		}
		return false;
	}

	private boolean hasDiamineSuffix() {
		for (int i = 0; i < suffixCount(); i++) {
			if(getSuffix(i).getType() == Suffix.AMINE && getSuffix(i).getMultiplicity() == 2) return true;
		}
		return false;
	}

	/**
	 * Finally fuses suffix to parent
	 */
	private void fuseSuffix(Molecule molecule, MolAtom atom, Locant locant, SimpleStructure saltStruc, Molecule molecule1,
			Suffix suffix, int radicals, boolean radicalFlag, boolean addHydro) {
		// Ring and aromatic targets are promoted to a single bond. With no bond the group is fused
		// through a spiro connection at its first atom. A target that is a lone proton is cleared
		// and the group's first atom takes +1 instead of being fused. Otherwise the bond is added
		// unless addHydro or addBond(suffix) says no, and the group is fused.
		if (radicals <=  0) {
			radicals = fixConnectionAtRings(atom, radicalFlag, molecule, saltStruc, locant);
		}
		MolAtom proton = molecule1.getAtom(0);
		if (radicals <= 0) {
			if (!radicalFlag) {
				repairBeforeSpiro(molecule, saltStruc, locant, true);
			}
			molecule.fuse(molecule1);
			RingUtil.createSpiroConnection(molecule, atom, proton);
			removeGroupFromMol(atom);
		} else if (isProton(molecule)) {
			molecule.clear();
			proton.setCharge(proton.getCharge() + 1);
		} else {
			if (!addHydro ) {
				if(suffix.getType() == Suffix.ACETATE){
					// Numbering is repaired before fusing so that the remapped index counts from
					// the atom total before the group's atoms are added.
					repairBeforeAcetateAttached(molecule, saltStruc, locant);
				}
				if (addBond(suffix)) {
					addBond(molecule, atom, proton, radicals);
					removeGroupFromMol(atom);
					removeAromaticBondsWhenDoublebondAdded(atom, proton, radicals);
				}				
			}
			molecule.fuse(molecule1);
		}
		removeGroupFromMol(proton);
	}

	private int fixConnectionAtRings(MolAtom atom, boolean radicalFlag, Molecule molecule, SimpleStructure saltStruc, Locant locant) {
		boolean inRing = atom.sringsize() < Integer.MAX_VALUE; // if above returns sys max the atom is not ring atom
		// Atoms that are neither in a ring nor aromatic keep 0, which leads to the spiro path;
		// ring atoms without a radical flag have their numbering remapped first.
		if(!inRing && !atom.hasAromaticBond()){
			return 0;
		}
		if(inRing && !radicalFlag){
			repairBeforeSpiro(molecule, saltStruc, locant, false);
		}
		return 1;
	}
	
	private boolean addBond(Suffix suffix) {
		// Acetate endings skip the bond for "[OH2]", all other endings for "[OH-]".
		if(suffix.getType() == Suffix.ACETATE){
			return !suffix.getValue().equals("[OH2]");
		}
		return !suffix.getValue().equals("[OH-]");
	}

	private static boolean isProton(Molecule molecule) {
		// A single atom of atomic number 1 with charge +1.
		if (molecule.getAtomCount() != 1)
			return false;
		MolAtom atom = molecule.getAtom(0);
		return Util.isAtom(atom, 1) && atom.getCharge() == 1;
	}
	/**
	 * Adds a radical to the structure.
	 * If an unlocanted plain radical meets a radical with calculated locants, the locants
	 * are taken over instead of adding a second radical.
	 * 
	 * @param radical
	 */
	private void addRadical(Suffix radical) {
		if(!realRadical(radical))return;
		
		// An unlocanted plain "|" passes its locants to a calculated first radical. A calculated
		// radical takes the place and locants of an uncalculated plain "|" at the front. Anything
		// else is appended.
		if (!radicals.isEmpty() && radical.getValue().equals("|") && !radical.isLocantCalculated() && radicals.get(0).isLocantCalculated()) {
			radicals.get(0).setLocant(radical.getLocant());
		} else if (!radicals.isEmpty() && radicals.get(0).getValue().equals("|") && !radicals.get(0).isLocantCalculated() && radical.isLocantCalculated()) {
			Suffix first = radicals.get(0);
			radical.setLocant(first.getLocant());
			radicals.remove(first);
			radicals.add(0, radical);
		} else {
			radicals.add(radical);
		}
	}
	
	private boolean realRadical(Suffix radical) {
		int thisIndex = this.suffixList.indexOf(radical);
		// A plain "|" at the root, with no radicals yet, followed by a calculated non-SaltEnding
		// suffix is not a real radical; calcLocants then copies its locants to the next suffix.
		if(radicals.isEmpty() && radical.getValue().equals("|") && !(getParent() != null) && suffixCount() > thisIndex + 1 && getSuffix(thisIndex + 1).isLocantCalculated() && !(getSuffix(thisIndex + 1) instanceof SaltEnding)){
			return false;
		}
		
		return true;

	}

	protected MolAtom getAtom2(Locant locant, int loc2, Molecule molecule) {
		// Greek or unaccepted locants are converted by Util.greekLetterToNumbering, which changes
		// the locant object itself.
		if (locant.isGreekLetter() || !hasLocant(locant)) {
			int newlocant = Util.greekLetterToNumbering(locant.getValue());
			if(newlocant > -1){
				locant.setValue(newlocant);
			}
		}
		
		int inxn2 = -1;
		// The second atom is loc2 when given, otherwise locant+1; "=" at locant 2 therefore joins
		// atoms 2 and 3. Out of range, the single neighbour of a terminal locant atom is used
		// instead.
		if (hasLocant(locant)) {
			if(loc2 > -1){
				inxn2 = getAtomIndex(loc2, locant.getParent());
			}else{
				inxn2 = getAtomIndex(locant.getValue() + 1, locant.getParent());
			}
		}
		if( inxn2 > -1 && molecule.getAtomCount() > inxn2){
			return molecule.getAtom(inxn2);
		}
		MolAtom atom =  molecule.getAtom(getAtomIndex(locant));
		if(atom!=null && atom.getBondCount()==1){
			return atom.getBond(0).getOtherAtom(atom);
		}
		return null;
	}

	protected int getMoleculeCharge(Structure sub) {
		// Sums the charges of the argument's molecule and, recursively, of its substituents. The
		// total is cached on this object only after this molecule is built, and once non-zero it
		// is returned for any argument.
		if(moleculeCharge == 0 && this.molecule!=null){
			Molecule molecule = sub.buildMolecule();
			int i = 0;
			for (int j = 0; j < molecule.getAtomCount(); j++) {
				i+=molecule.getAtom(j).getCharge();
			}
			for (int j = 0; j < sub.substituentCount(); j++) {
				i+=getMoleculeCharge(sub.getSubstituent(j));
			}
			moleculeCharge = i;
			return i;
		} else {
			return moleculeCharge;
		}
	}
	
	protected void repairBeforeAcetateAttached(Molecule mol, Structure sub, Locant locant) {
		// Uses this structure's numbering, or that of the locant's parent structure when this one
		// has no skeleton atoms, filling an identity map first if it is empty.
		HashMap map = atomMap;
		int bac = basicAtomCount;
		IntVector spaceNoAttach = spaceAttach;
		if(bac == 0){
			map = getStructure(locant.getParent()).atomMap;
			bac = getStructure(locant.getParent()).basicAtomCount;
			spaceNoAttach = getStructure(locant.getParent()).spaceAttach;
		}
		if (map.isEmpty()) {
			for (int i = 1; i < bac + 1; i++) {
				map.put(new Integer(i), new Integer(i - 1));
			}
		}

		mapFunctionalGroup(sub, locant, mol, spaceNoAttach, map);
	}
	
	protected void mapFunctionalGroup(Structure sub, Locant locant, Molecule mol, IntVector spaceNoAttach, HashMap<Integer,Integer> map) {
		// The group's first negatively charged atom i takes over the locant at index i + atom
		// count before fusing; with 10 atoms and the anion at 1, the locant maps to 11. The locant
		// is also reserved in spaceAttach.
		Molecule thisMol = sub.buildMolecule();
		for (int i = 0; i < thisMol.getAtomCount(); i++) {
			if (thisMol.getAtom(i).getCharge() >= 0)
				continue;
			map.remove(new Integer(locant.getValue()));
			int index = i + mol.getAtomCount();
			map.put(new Integer(locant.getValue()), new Integer(index));
			spaceNoAttach.add(locant.getValue());
			if(locant.getParent() > 0){
				spaceAttach.add(locant.getValue());
			}
			break;
		}
	}
	
	public void buildAtomMap() {
		// Identity numbering: locant n maps to atom n-1.
		if (atomMap.isEmpty()) {
			for (int i = 1; i < basicAtomCount + 1; i++) {
				atomMap.put(new Integer(i), new Integer(i - 1));
			}
		}
	}
	
	protected void repairBeforeSpiro(Molecule mol, Structure sub, Locant locant, boolean radical) {
		// Remaps the locant to the group atom that stays available after fusing: its first radical
		// atom (one less when called on the spiro path), else its first anion, else its last
		// attachable skeleton atom. The anion and skeleton cases subtract 1 from the atom count.
		// With 8 atoms and the anion at index 2, the locant maps to 9.
		HashMap map = atomMap;
		int bac = basicAtomCount;
		if(locant.getParent() > 0){
			map = getStructure(locant.getParent()).atomMap;
			bac = getStructure(locant.getParent()).basicAtomCount;
		}
		if(map.isEmpty()){
			for (int i = 1; i < bac + 1; i++) {
				map.put(new Integer(i), new Integer(i - 1));
			}
		}
		
		if(!sub.radicals.isEmpty()){
			map.remove(new Integer(locant.getValue()));
			int inx = sub.getAtomIndex(sub.radicals.get(0).locant.getLocant(0).getValue());
			int spiroRadicalInx = radical ? mol.getAtomCount() - 1 : mol.getAtomCount();
			int index = inx + spiroRadicalInx;
			map.put(new Integer(locant.getValue()), new Integer(index));
			return;
		}
		
		boolean mapped = false;
		for (int i = 0; i < sub.buildMolecule().getAtomCount(); i++) {
			if(sub.buildMolecule().getAtom(i).getCharge() >= 0)continue;
			map.remove(new Integer(locant.getValue()));
			int index = i + mol.getAtomCount() - 1;
			map.put(new Integer(locant.getValue()), new Integer(index));
			if(sub.spaceAttach.size()>0 && sub.getAtomIndex(sub.spaceAttach.get(0)) == i){
				spaceAttach.add( locant.getValue());
			}
			mapped = true;
			break;
		}
		if(mapped)return;
		for(int i = sub.basicAtomCount - 1; i > -1; i--){
			if(!sub.canAttach(i))continue;
			map.remove(new Integer(locant.getValue()));
			int index = i + mol.getAtomCount() - 1;
			map.put(new Integer(locant.getValue()), new Integer(index));
			break;
		}
	}

	protected Molecule readMol(String smiles) {
		// A cache hit returns a copy. A miss imports the text as CXSMILES, caches the imported
		// molecule and returns a copy, and a MolFormatException becomes a RuntimeException.
		Molecule molecule2 = molCache.get(smiles);
		if (molecule2!= null) return molecule2.cloneMolecule();

		 
		try {
			Molecule res = MolImporter.importMol(smiles,"cxsmiles");
			molCache.put(smiles, res);
			return res.cloneMolecule();

		} catch (MolFormatException e) {
			
			throw new RuntimeException(e);
		}
	}
	protected abstract Structure getStructure(int index);
	
	public void addHydro(Hydro hydro){
		hydroList.add(hydro);
	}

	public Hydro getHydro(int index) {
		if(hydroList.size() > index){
			return hydroList.get(index);
		}
		return null;
	}

	public void removeHydro(int index) {
		if(hydroList.size() > index){
			hydroList.remove(index);
		}
	}

	public ArrayList<Hydro> getHydroList() {
		return hydroList;
	}

	public int hydroCount() {
		return hydroList.size();
	}

	/****************
		Tools
	*****************/
	
	protected void setBondsType(Molecule molecule, int i, int type){
		// Every bond to a non-oxygen neighbour gets the type, whatever its previous type.
		MolAtom atom = molecule.getAtom(i);
		for (int j = 0; j < atom.getBondCount(); j++) {
			MolAtom o = atom.getBond(j).getOtherAtom(atom);
			if(!Util.isOxygen(o)){
				atom.getBond(j).setType(type);
			}
		}		
	}
	
	protected Molecule getMolecule(int parent) {
		// Building on demand means resolving a locant can build another structure of the tree
		// first.
		return getStructure(parent).buildMolecule();
	}
	
	public void addAtomToNoAttach(int number) {
		noAttach.add(number);
	}
	
    public void addAllAtomToNoAttach(IntVector indexes) {
    	noAttach.addAll(indexes);
	}
	
	protected IntVector getNoAttachPoints() {
		return noAttach;
	}
	
	protected boolean canAttach(int number) {
		// Space-attach locants are refused while a space-separated ligand exists. A mapped locant
		// must not be in noAttach. With an empty map every number passes, including noAttach ones.
		if(hasSpaceSeparatedLigand() && spaceAttach.contains(number))return false;
		if (atomMap.containsKey(new Integer(number)) && !noAttach.contains(number))
			return true;
		if(atomMap.isEmpty())
			return true;
		return false;
	}

	private boolean hasSpaceSeparatedLigand() {
		for(Structure sub : getSubstituentList()){
			if(sub.isSpaceSeparated())return true;
		}
		return false;
	}
	
	public void addAtomToSpaceAttach(int number) {
		spaceAttach.add(number);		
	}
	
	public void addAllAtomToSpaceAttach(IntVector indexes) {			
		spaceAttach.addAll(indexes);
	}

	protected IntVector getSpaceAttachPoints() {			
		return spaceAttach;							
	}
	
	protected void handleFlags(Structure structure, String[] flag) throws MolNameFormatException {
		// Each flag has the form "Name: value", with values separated by spaces; an unknown name
		// stops parsing. Names compared without ":" match only flags that have no colon.
		if(flag==null){
			return;
		}
		for (int i = 0; i < flag.length; i++) {
			flag[i] = flag[i].trim();
			String type = "";
			int inx = flag[i].indexOf(':');
			type = inx > -1 ? flag[i].substring(0,inx).trim() + ':' : flag[i];
			String value = inx > -1 ? flag[i].substring(inx+1).trim() : "";			
			if (type.equals("ConnectionPoint:")) {
				// The new "yl" suffix's index is taken as the last position in the list.
				Util.addSuffix(structure, "yl", "|", Integer.parseInt(value));
				hasConnectionPoint = suffixCount() - 1;
			} else if (type.equals("NoAttach:")) {
				String[] spaceSeparated = value.split(" ");
				for (int j = 0; j < spaceSeparated.length; j++) {
					structure.addAtomToNoAttach(Integer.parseInt(spaceSeparated[j]));
				}
			} else if (type.equals("SpaceAttach:")) {
				String[] spaceSeparated = value.split(" ");
				for (int j = 0; j < spaceSeparated.length; j++) {
					int parseInt = Integer.parseInt(spaceSeparated[j]);
					// SpaceAttach locants also join noAttach; CanSpaceAttach locants do not.
					structure.addAtomToNoAttach(parseInt);
					structure.addAtomToSpaceAttach(parseInt);
				}
			} else if (type.equals("CanSpaceAttach:")) {
				String[] spaceSeparated = value.split(" ");
				for (int j = 0; j < spaceSeparated.length; j++) {
					structure.addAtomToSpaceAttach(Integer.parseInt(spaceSeparated[j]));
				}	
			} else if (type.equals("Substituent:")) {
				String[] substituents = value.split(" ");
				Suffix suffix = null;
				for (int j = 0; j < substituents.length; j++) {
					// Items are "symbol:locant". Every "=O" item feeds one oxo suffix, created on
					// the first and given one more multiplicity and locant for each further item;
					// other symbols become SimpleStructure substituents at their locant.
					String symbol = substituents[j].substring(0, substituents[j].lastIndexOf(':'));
					SimpleLocant loc = LocantLexer.parseSimpleLocant(substituents[j].substring(substituents[j].lastIndexOf(':') + 1, substituents[j].length()));
					if(symbol.equals("=O")){
						if(suffix!=null){
							suffix.setMultiplicity(suffix.getMultiplicity()+1);
						}else{
							suffix = SuffixFactory.createSuffix(symbol, "on", (LocantList)null, 1, 0);	
							this.addSuffix(suffix);
						}
						suffix.addLocant(loc);						
					}else{
						SimpleStructure sub = new SimpleStructure(symbol,symbol);
						sub.addLocant(loc);
						addSubstituent(sub);	
					}
				}
			} else if (type.equals("AtomsToReplace:")) {
				String[] atomsToReplace = value.split(" ");
				for (int j = 0; j < atomsToReplace.length; j++) {
					String symbol = atomsToReplace[j].substring(0, atomsToReplace[j].indexOf(':'));
					int intValue = Integer.parseInt(atomsToReplace[j].substring(atomsToReplace[j].indexOf(':') + 1,atomsToReplace[j].length()));
					HeteroAtom atom = new HeteroAtom(symbol);
					atom.addLocant(new SimpleLocant(intValue,0));
					addSubstituent(atom);
				}
			} else if (type.equals("Stereo:")) {
				structure.defaultStereo = LocantLexer.parseSpaceSeparatedLocants(value);
			} else if (type.equals("Hydrogens:")) {
				String[] hydrogens = value.split(" ");
				
				if (this.defaultHydro == null) {
					this.defaultHydro = new ArrayList<Hydro>();
				}

				for (int j = 0; j < hydrogens.length; j++) {
					// Each number followed by "H" becomes a default indicated hydrogen.
					Hydro hydro = new Hydro(hydrogens[j] + "H", hydrogens[j] + "H");
					structure.defaultHydro.add(hydro);
				}
			} else if (type.equals("DoubleBonds:")) {
				LocantList locants = LocantLexer.parseSpaceSeparatedLocants(value);
				Suffix  suffix = new Suffix("=",locants, locants.size(), Suffix.NOT_SET, 1, 2);	
				addSuffix(suffix);
			} else if (type.equals("Valence:")) {
				nonStdValence = LocantLexer.parseSpaceSeparatedLocants(value);
			} else if (type.equals("AminoAcid")) {
				if (this instanceof SimpleStructure) {
					((SimpleStructure)this).setType(SimpleStructure.AMINO_ACID);
				}
			} else if(type.equals("NucleoBase")){
				
			} else if (type.equals("RGroups:") || type.equals("RGroups_optional:")) {
				String[] rgroups = value.split(" ");
				for (int j = 0; j < rgroups.length; j++) {
					// Items look like "R1:3,=5": the number between the first character and ":" is
					// the group index, and each comma-separated neighbour is single, double after
					// "=" or triple after "#". This one bonds to 3 by a single bond and to 5 by a
					// double bond.
					int paren = Integer.parseInt(rgroups[j].substring(1, rgroups[j].indexOf(':')));
					RGroup rgroup = new RGroup(paren);
					addRGroup(rgroup);
					String[] neighbours = rgroups[j].substring(rgroups[j].indexOf(':') + 1, rgroups[j].length()).split(",");
					for (int k = 0; k < neighbours.length; k++) {
						int index;
						int bondType = 1;
						if(neighbours[k].startsWith("=")){
							bondType = 2;
							index = Integer.parseInt(neighbours[k].substring(1));
						}else if(neighbours[k].startsWith("#")){
							bondType = 3;
							index  = Integer.parseInt(neighbours[k].substring(1));
						}else{
							index = Integer.parseInt(neighbours[k]);
						}
						rgroup.addNeighbour(index, bondType);
					}			
				}
			} else if (type.equals("FixOxoGroup:")) {
				String[] substituents = value.split(" ");
				LocantList locants = new LocantList();
				for (int j = 0; j < substituents.length; j++) {
					int s = Integer.parseInt(substituents[j]);
					Locant loc = new SimpleLocant(s);
					locants.addLocant(loc);
				}
				Suffix suffix = SuffixFactory.createSuffix("=O", "on", locants, locants.size(), Suffix.NOT_SET);
				this.addSuffix(suffix);
			} else if (type.equals("Radical:")){
				String locant = "|";
				// Value 2 or 3 adds "=" or "#" to the radical bar, giving a double or triple
				// attachment.
				if(value.equals("2")){
					locant = locant + "=";
				}else if(value.equals("3")){
					locant = locant + "#";
				}
				Suffix rad = SuffixFactory.createSuffix(locant, "rad", (LocantList)null, 1, Suffix.RADICAL);
				this.addSuffix(rad);
			} else if(type.equals("DefaultSuffix:")){
				String[] spaceSeparated = value.split(" ");
				// Consumed by the next calcLocants call for an unlocanted suffix.
				defaultSuffixNumbering = new LocantList();
				for (int j = 0; j < spaceSeparated.length; j++) {
					int s = Integer.parseInt(spaceSeparated[j]);
					Locant loc = new SimpleLocant(s);
					defaultSuffixNumbering.addLocant(loc);
				}
			} else {
				throw new MolNameFormatException("Unknown field name: " + type);
			}
		}
	}
	
	public boolean isSpaceSeparated() {
		return this.spaceSeparated;
	}

	public void setSpaceSeparated(boolean spaceSeparated) {
		this.spaceSeparated = spaceSeparated;
	}

	protected String removeHydrogens(String alias) {
		// When the text has an "H" after its first character and its second-last character is a
		// digit c, every c in the text becomes c-1; "[CH3]" becomes "[CH2]", while "[NH4+]" is
		// unchanged.
		if (alias == null || alias.length() < 3) return alias;
		if (alias.indexOf('H') > 0 && Character.isDigit(alias.charAt(alias.length() - 2))) {
			int c = Character.getNumericValue(alias.charAt(alias.length() - 2));
			alias = alias.replace((c + "").charAt(0), ((c-1) + "").charAt(0));
		}
		return alias;
	}

	public void addStereoLocant(LocantList  stereoLocants){
		if(stereoLocants==null){
			return;
		}
		for (int i = 0;  stereoLocants!=null &&i < stereoLocants.size(); i++) {
			// Each entry must be a StereoNumber, otherwise the cast throws.
			StereoNumber stereonumber = (StereoNumber) stereoLocants.getLocant(i);
			addStereoLocant(stereonumber);
		}
	}
	
	public void addStereoLocant(StereoNumber locant){
		this.stereoLocants.tryAddLocant(locant);
	}
	
	public LocantList getStereoLocants(){
		return this.stereoLocants;
	}
	public void clearStereoLocants(){
		this.stereoLocants = new LocantList();
	}

	public boolean hasConnectionPoint() {
		return hasConnectionPoint > -1;
	}

	public Locant getConnectionPoint() {
		if(hasConnectionPoint  < 0)return null;
		// Reads the first locant of the ConnectionPoint suffix.
		return getSuffix(hasConnectionPoint).getLocant().getLocant(0);
	}
	
	public void setConnectionPoint(int hasConnectionPoint) {
		this.hasConnectionPoint = hasConnectionPoint;
	}
	protected void setCloneOf(Structure cloneOf) {
		this.cloneOf = cloneOf;
	}

	public boolean  isCloneOf(Structure ligand) {
		return this.cloneOf!=null && this.cloneOf.equals(ligand);
	}

	public Structure getCloneOf() {
		return cloneOf;
	}

	public abstract boolean hasLocant(Locant locant);
	public abstract boolean hasAtom(String atom);
	
	public boolean hasAtom(String atom, boolean lastSuffix) {
		// With lastSuffix set, a plain substring match on any suffix value also counts.
		if(hasAtom(atom)) return true;
		if(!lastSuffix) return false;
		for(int i = 0; i < suffixCount(); i++){
			if(getSuffix(i).getValue().indexOf(atom) >= 0) return true;
		}
		return false;
	}

	public int getAtomCount(){
		// Counts the atoms of toSmiles' text, not of the built molecule.
		return Util.atomCount(toSmiles());
	}

	public boolean hasSpaceseparatedParent() {	
		Structure structure = this;
		while(structure.getParent() != null){
			if(structure.getParent().isSpaceSeparated())return true;
			structure = structure.getParent();
		}
		return false;
	}
	
	public Structure getSpaceseparatedParent() {	
		Structure structure = this;
		while(structure.getParent() != null){
			if(structure.getParent().isSpaceSeparated())return structure.getParent();
			structure = structure.getParent();
		}
		return null;
	}
	
	protected int getRadicalMultiplicity() {
		// Takes the first registered radical, else the first RADICAL suffix, else the first
		// suffix; 1 when there is none.
		int radical = 1;
		Suffix suffix = null;
		if(!radicals.isEmpty()){
			suffix = radicals.get(0);
		}else if(!suffixList.isEmpty()){
			int index = getFirstRadicalSuffixIndex();
			suffix = index > -1 ? suffixList.get(index) : null;
			for (int i = 0; suffix == null && i < suffixList.size(); i++) {
				suffix = suffixList.get(i);
				if(suffix.getType() == Suffix.RADICAL)break;
				
			}
		}
		if(suffix != null){
			radical = suffix.getRadical();
		}
		return radical;
	}
	
	public int getFirstRadicalSuffixIndex() {
		for (int i = 0; i < suffixList.size(); i++) {
			Suffix suffix = suffixList.get(i);
			if(suffix.getType() == Suffix.RADICAL)return i;
		}
		return -1;
	}
	
	public int getFirstSuffixWithoutLocant() {
		// Skips SALT suffixes, empty values and suffixes with radical below 1.
		for (int i = 0; i < suffixList.size(); i++) {
			Suffix suffix = suffixList.get(i);
			if(!suffix.hasLocant() && suffix.getType() != Suffix.SALT && !suffix.getValue().equals("") && suffix.getRadical() >= 1) return i;
		}
		return -1;
	}
	
	protected void removeExtraHydroxyGroup(Structure sub, String symbol,ArrayList<MolAtom> removalHydroxyGroups) {
		// An unlocanted suffix with the symbol is removed. Otherwise, in a multi-atom skeleton,
		// the first terminal, singly bonded skeleton atom with that symbol whose neighbour has a
		// locant is queued for deletion, and a "yl" radical at that neighbour's locant takes its
		// place.
		if(sub == null)return;
		for(int i = 0; i < sub.suffixCount();i++){
			Suffix suffix = sub.getSuffix(i);
			if((suffix.getLocant() == null || suffix.getLocant().size() == 0) && suffix.getValue().equals(symbol)){
				sub.removeSuffix(i);
				return;
			}
		}
		Molecule molecule = sub.buildMolecule();
		
		if(sub.basicAtomCount==1) return;
		for (int j = 0; j < molecule.getAtomCount(); j++) {
			MolAtom atom = molecule.getAtom(j);
			if(atom.getBondCount() == 1 && atom.getSymbol().equals(symbol) && sub.isBasicAtom(atom) && atom.getBond(0).getType() == 1){
				MolAtom other = atom.getBond(0).getOtherAtom(atom);
				if(sub.getMappedIndex(molecule.indexOf(other)) > 0){
					removalHydroxyGroups.add(atom);
					int index = sub.getMappedIndex(molecule.indexOf(other));
					LocantList list = new LocantList();
					list.tryAddLocant(new SimpleLocant(index,0));
					Suffix radical = SuffixFactory.createSuffix("|", "yl", list, 1, Suffix.RADICAL);
					sub.radicals.add(radical);
					return;
				}
			}
		}
	}
	
	protected void removeAtomAndKeepChirality(MolAtom molAtom) {
		// Removing an atom shifts indices, so chiral neighbours are found again by object after
		// the removal to restore their parities.
		IntVector parities = new IntVector();
		ArrayList<MolAtom> neighs = new ArrayList<MolAtom>();
		for (int i = 0; i < molAtom.getBondCount(); i++) {
			MolAtom neigh = molAtom.getBond(i).getOtherAtom(molAtom);
			int neigh1,neighParity;
			if((neigh1=molecule.indexOf(neigh))>-1 && (neighParity = molecule.getChirality(neigh1)) > 0){
				neighs.add(neigh);
				parities.add(neighParity);
			}
		}
		molecule.removeAtom(molAtom);
		for (int i = 0; i < neighs.size(); i++) {
			molecule.setChirality(molecule.indexOf(neighs.get(i)), parities.get(i));
		}
	}
	
	/**
	 * Counts direct HeteroAtom substituents whose name matches, ignoring case.
	 */
	public int getHeteroAtomCountOf(String atom){
		int hetCount = 0;
		Structure sub;
		for(int i = 0; i < substituentCount(); i++){
			if((sub = getSubstituent(i)) instanceof HeteroAtom && ((HeteroAtom)sub).getName().equalsIgnoreCase(atom)){
				hetCount++;
			}
		}
		return hetCount;
	}

	public int getDefaultAtomIndex() {
		// Order: the ConnectionPoint atom unless it is an atom-symbol locant, then the
		// lowest-numbered atom with implicit H, then locant 1. This needs the molecule already
		// built.
		if(hasConnectionPoint()){
			Locant connectionPoint = getSuffix(hasConnectionPoint).getLocant().getLocant(0);
			if(!(connectionPoint instanceof AtomLocant)){
				return getAtomIndex(connectionPoint.getValue());
			}
		}
		if (!atomMap.isEmpty()) {
			Iterator iterator = atomMap.keySet().iterator();
			IntVector set = new IntVector();
			while (iterator.hasNext()) {
				set.add(((Integer) iterator.next()).intValue());
			}
			set.sort(); 
			
			for (int i = 0; i < set.size(); i++) {
				int index = atomMap.get(set.get(i));

				if (molecule.getAtom(index).getImplicitHcount() > 0) {
					return index;
				}
			}
		}
		else {
			for(int i = 0; i<basicAtomCount; i++) {
				if(molecule.getAtom(i).getImplicitHcount() > 0) {
					return i;
				}
			}
		}
		return getAtomIndex(1);
	}
	
	
	public int indexOfUnLocantedSuffix() {
		for (int i = 0; i < suffixCount(); i++) {
			// RADICAL suffixes qualify only in last position.
			if((getSuffix(i).getType() != Suffix.RADICAL || i == suffixCount() -1) && getSuffix(i).getValue().length()> 0 && !getSuffix(i).hasLocant()){
				return i;
			}
		}
		return -1;
	}
	
	protected void preProcessTree(){
		if(preProcessed)return;
		preProcessed = true;
		// Children are pre-processed before their parent so locants moved by checkAtomLocant are
		// in place first.
		for(int i = 0; i < substituentCount();i++){
			getSubstituent(i).preProcessTree();
		}
		checkAtomLocant();
		preProcess();
	}
	
	protected void preProcess() {
	}

	protected void checkAtomLocant(){
		// Only ATOM_LOCANT lists, atom-symbol locants, are handled.
		if(!hasLocant() || getLocantInParent().getType() != LocantList.ATOM_LOCANT){
			return;
		}
		// Applies only when both this node and its parent have real parents and the parent is
		// unlocanted. Searches run on clones with substituents cleared, so only bare skeleton
		// atoms count.
		if(Util.hasRealParent(this) && Util.hasRealParent(getParent()) && !getParent().hasLocant()){
			AtomLocant atomLocant = (AtomLocant) getLocantInParent().getLocant(0);
			//the parent itself has such an atom with free hydrogen: keep the locant here
			Structure notRootStructure = getParent().cloneStructure();
			notRootStructure.clearSubstituentList();
			if(notRootStructure.hasAtomWithFreeRadical(atomLocant)) return;
			
			//otherwise move the locant to the parent if the grandparent has such an atom
			Structure rootStructure = getParent().getParent().cloneStructure();
			rootStructure.clearSubstituentList();
			if(rootStructure.hasAtomWithFreeRadical(atomLocant)){
				getParent().setLocantInParent(getLocantInParent());
				setLocantInParent(new LocantList());
			}
			return;
		}
	}
	
	protected boolean hasAtomWithFreeRadical(AtomLocant atomLocant) {
		int ignore[] = new int[1];
		// -1 searches the whole molecule by symbol; a match must also have implicit hydrogens.
		int index = getAtomBySymbol(getMolecule(), atomLocant, -1, ignore);
		return index > -1 && getMolecule().getAtom(index).getImplicitHcount() > 0;
	}
	
	public int getFirstSuffixWithStructureProp() {
		int i = 0;
		// Finds the first FROMSTRUCTURE suffix; -1 if there is none or it has no structure.
		for(; i < suffixCount() && getSuffix(i).getType() != Suffix.FROMSTRUCTURE;i++);
		return i < suffixCount() && getSuffix(i).getStructure() != null ? i : -1;
	}	

	/**
	 * One stereo descriptor with the structure it belongs to and the atom it applies to;
	 * setStereoData may replace the atom.
	 */
	public static class StereoInfo {				
		Structure parentStruc;
		MolAtom atom;
		StereoNumber stereoData;
		public StereoInfo(Structure parentStruc, MolAtom atom, StereoNumber stereoData) {
			super();
			this.parentStruc = parentStruc;
			this.atom = atom;
			this.stereoData = stereoData;
		}
		Structure getParentStruc() {
			return parentStruc;
		}
		void setParentStruc(Structure parentStruc) {
			this.parentStruc = parentStruc;
		}
		MolAtom getAtom() {
			return atom;
		}
		void setAtom(MolAtom atom) {
			this.atom = atom;
		}
		public StereoNumber getStereoData() {
			return stereoData;
		}
		void setStereoData(StereoNumber stereoData) {
			this.stereoData = stereoData;
		}
		
		/**
		 * Matches when the argument equals any of the three fields.
		 */
		public boolean contains(Object o) {
			if(o == null)return false;
			return o.equals(parentStruc) || o.equals(atom) || o.equals(stereoData);
		}
		@Override
		public String toString() {
			return stereoData + " " + parentStruc + " " + atom; 
		}
	}
	
	/**
	 * Ligand categories for getLigandsByType; only their distinctness matters.
	 */
	static int L_DEFAULT = 0;
	static int L_SPACE_SEP = 1;
	static int L_HETERO_ATOM = 2;
	static int L_FUSED = 3;
	static int L_REPLACEMENT = 4;
	
	static final  IntVector neverAromaticAtoms;
	/**
	 * The overridden contains and indexOf also match an entry's structure, atom or stereo number,
	 * so stereoData.contains(structure) asks whether any entry belongs to that structure.
	 */
	protected static ArrayList<StereoInfo> getStereoInfoList() {
		return new ArrayList<StereoInfo>(){
		private static final long serialVersionUID = 107270552347797478L;

			public boolean contains(Object object) {
				for (int i = 0; i < size(); i++) {
					if(get(i).contains(object)){
						return true;
					}
				}
				return super.contains(object);
			}
			
			public int indexOf(Object object) {
				for (int i = 0; i < size(); i++) {
					if(get(i).contains(object)){
						return i;
					}
				}
				return super.indexOf(object);
			}
		};
	}

	/**
	 * Holds two values, read and replaced through getters and setters.
	 */
	static class Pair<U,V>{
		 
	    private U first;
	    private V second;
	 
	    public Pair(U arg1, V arg2) {
	        super();
	        this.first = arg1;
	        this.second = arg2;
	    }
	 
	    U getFirst() {
	        return first;
	    }
	 
	    void setFirst(U first) {
	        this.first = first;
	    }
	 
	    V getSecond() {
	        return second;
	    }
	 
	    void setSecond(V second) {
	        this.second = second;
	    }
	    
	}
	
	/**
	 * An R-group index with parallel lists of neighbour locants and bond orders, both created by
	 * the first addNeighbour.
	 */
	static class RGroup {

		int rgroupIndex;
		IntVector neighbours;
		IntVector bonds;
		
		
		RGroup(int rgroupIndex) {
			super();
			this.rgroupIndex = rgroupIndex;
		}
		
		int getRGroupIndex() {
			return rgroupIndex;
		}
		void setRGroupIndex(int rgroupIndex) {
			this.rgroupIndex = rgroupIndex;
		}
		void addNeighbour(int atom, int bond){
			if(neighbours==null){
				neighbours = new IntVector();
				bonds = new IntVector();
			}
			neighbours.add(atom);
			bonds.add(bond);
		}
		int getNeighbourCount(){
			if(neighbours==null){
				return 0;
			}
			return neighbours.size();
		}
		/**
		 * -1 when out of range or when no neighbour has been added.
		 */
		int getNeighbour(int index){
			if(neighbours!=null && neighbours.size() > index){
				return neighbours.get(index);
			}
			return -1;
		}
		/**
		 * Replaces the neighbour list with a single entry and leaves the bond orders as they were.
		 */
		void setNeighbour(int atom){
			this.neighbours = new IntVector();
			this.neighbours.add(atom);
		}
		int	getBond(int index){
			if(bonds!=null && bonds.size() > index){
				return bonds.get(index);
			}
			return -1;			
		}
	}



	static{
		// atomic numbers of atoms which are never aromatic
		neverAromaticAtoms= new IntVector(new int[]{
				8,
				50,
				17,
				35,
				53,
				51,
				13,
				31,
				49,
				81,
			});		
	}


	
}

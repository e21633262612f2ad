/*
 * Proposes locant numbers for the ligands and suffixes of a parent structure when the name gives
 * none. A counter array, reservedPlaces, records how much each atom number is already used. It is
 * built lazily, raised by reserve, and set back to null at the end of each top-level call,
 * calcLocantsForLigands or calcLocantForSuffixes. processFreePlacesWithMultiplicity filters
 * candidate atom numbers through canAttach and repeats each one by how many groups it can still
 * take. calculateLocants then assigns places according to whether there are as many, more or fewer
 * candidates than groups, with chain ends handled first for open chains.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.MolNameFormatException;
import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.BondNumber;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.struc.MolAtom;
import beldetia.util.IntVector;

import java.util.ArrayList;

/**
 *  This class makes proposals to locants in several sets of radicals.
 *
 */
public class LocantCalculator {
    /**
     * Parent whose numbering is used; its molecule, atom map, suffixes, R-groups, noAttach and
     * spaceAttach sets are all read here.
     */
    Structure structure;
    //number of basic atoms in chain substructures
    int basicAtomCount = 0;
    //list of possible places reserving only one atom
    IntVector possiblePlaces = new IntVector();
    /**
     * Indexed by atom number. A positive value counts groups already placed, 10 or more marks a
     * place as full, and a negative value marks an R-group neighbour whose attachment is already
     * known.
     */
    int[] reservedPlaces;
    /**
     * Running total of locants proposed by this calculator over all calls; calcLocantsForChain
     * looks at it to decide whether a lone suffix goes to a free chain end.
     */
    int createdLocants = 0;
    /**
     * Set by init; together with a non-zero basicAtomCount it stops the count from being worked
     * out again.
     */
    boolean initialized = false;
    
    /**
     * Tries the sources in order: the molecule's own basic atom count, then the size of the atom
     * map, then the atoms written in a SimpleStructure value. A count of 0 is retried on the next
     * call, so a later call made after the molecule exists still gets a real count.
     */
    private void init(){
        if(initialized && basicAtomCount != 0){
            return;
        }
        initialized = true;
        if(structure.molecule != null){ 
            basicAtomCount = structure.basicAtomCount;
        }
        else if(!structure.atomMap.isEmpty()){
            basicAtomCount = structure.atomMap.size();
        }
        else if(structure instanceof SimpleStructure){
            basicAtomCount = Util.atomCount(((SimpleStructure)structure).getValue());
        }
        else{
            basicAtomCount = 0;
        }
    }
    
    protected LocantCalculator(Structure structure) {
        this.structure = structure;
    }
    
    /**
     * Builds the array only while it is null. Its length is the largest atom number plus one, so
     * numbers 1 to 6 give a length of 7 and index 6 stays valid. With init false, only the empty
     * array is made, with no R-group or suffix counts.
     */
    private void initReservedPlaces(boolean init){
        if(reservedPlaces == null){
            IntVector numbers = new IntVector();
            structure.getAtomNumbers(numbers);
            numbers.sort();
            if(numbers.size() > 0){
                reservedPlaces = new int[numbers.get(numbers.size() - 1) + 1]; 
            }
            if(!init){
                return ;
            }
            // R-group neighbours are decremented first, so their negative markers are in place
            // before the suffix counts below are added.
            addPriorToRGoups();
            if(structure.molecule != null && !structure.suffixList.isEmpty()){
                for(int i = 0; i < structure.suffixCount(); i++){
                    Suffix own = structure.suffixList.get(i);
                    // A suffix without a locant is counted at place 1; otherwise its first locant
                    // is used.
                    Locant l = !own.hasLocant() ? new SimpleLocant(1, 0) 
                                                : own.getLocant().getLocant(0);
                    // Only suffix values starting with "|" are counted, only when the structure
                    // has a parent, and only if the locant lies inside the array.
                    if(structure.getParent() != null 
                            && l != null && l.getValue() < reservedPlaces.length 
                            && own.getValue().startsWith("|")){
                        reservedPlaces[l.getValue()]++;
                    }
                }                
            }
        }
    }
    
    /**
     * Add prior number to places containing RGroups
     */
    private void addPriorToRGoups(){
        // Each R-group lowers the counter of its first neighbour by one, so two R-groups on place
        // 3 leave -2 there. processFreePlacesWithMultiplicity then lists place 3 twice. Neighbours
        // of 0 or less, and numbers outside the array, are skipped.
        if(structure.rgroups.isEmpty()){
            return;
        }
        for(int i = 0; i < structure.rgroups.size(); i++){
            int neighbour = structure.rgroups.get(i).getNeighbour(0);
            if(neighbour > 0 && reservedPlaces.length > neighbour){
                reservedPlaces[neighbour]--;
            }
        }
    }
    
    private void initReservedPlaces(){
        initReservedPlaces(false);
    }

    /**
     * For the "on" suffix on a chain, both ends (1 and basicAtomCount) get 10 added, so they count
     * as full and a ketone is kept off the chain ends.
     */
    private void ignorePlaces(String name){
        if(name == null){
            return;
        }
        if(name.equals("on") && isChain()){
            reservedPlaces[1] += 10;
            reservedPlaces[basicAtomCount] += 10;
        }
    }
    
    /**
     * A positive occupied value adds that many uses. Zero or a negative value adds 10, which fills
     * the place, as for bridges. Places outside the array are ignored.
     */
    private void reserve(int place, int occupied){
        initReservedPlaces();
        if(reservedPlaces != null && reservedPlaces.length > place){
            if(occupied > 0){
                reservedPlaces[place] += occupied;
            }else{
                reservedPlaces[place] += 10;
            }
        }
    }

    /**
     * Make proposals to ligands
     * @param ligands ligand structure array.
     */
    protected void calcLocantsForLigands(ArrayList<Structure> ligands) {
        // An empty list leaves both the state and createdLocants unchanged.
        if(ligands.isEmpty()){
            return;
        }
        init();
        // The full reservation pass, with R-groups and "|" suffixes, is done once for all ligands
        // of this call.
        initReservedPlaces(true);
        int bridgeCount = 0;
        // The index is advanced inside the body, because a group can swallow several following
        // ligands.
        for(int index = 0; index < ligands.size();){
            ArrayList<Structure> toTreat = new ArrayList<Structure>();
            Structure actual = ligands.get(index++);
            toTreat.add(actual);
            /*add ligands which are similar to actual ligand and additionally
             * only add simple ligands which are in the same space separated
             * group as the actual one
             */
            while(index < ligands.size() && 
                  !(ligands.get(index) instanceof Bridge) && (
                          (ligands.get(index)).isCloneOf(actual) || 
                          (toTreat.get(0)).isSpaceSeparated() && 
                          ligands.get(index).isSpaceSeparated())){
                toTreat.add(ligands.get(index++));
            }
            // The whole group shares one set of proposals, and its size is the number of locants
            // needed.
            calcLocantForMultiLigand(toTreat);
            createdLocants += toTreat.size();
            // On odd-numbered bridge visits the index steps back one, so each Bridge gets a second
            // turn. For ligands [B, X], B is handled at index 0, the index goes back to 0, B is
            // handled again (count 2, no step back), and then X follows.
            if(actual instanceof Bridge){
                bridgeCount++;
                index -= bridgeCount % 2;
            }
        }
        // Reset so that the next top-level call starts from a fresh numbering.
        possiblePlaces.clear();
        reservedPlaces = null;
    }
    
    /**
     * Make locant proposals for suffixes.
     * @param currentSuffix current suffix
     */
    protected void calcLocantForSuffixes(Suffix currentSuffix) {
        init();
        initReservedPlaces();
        // Must come after initReservedPlaces, because it writes into the array.
        ignorePlaces(currentSuffix.getName());
        currentSuffix.setLocantCalculated(true);
        // How many hydrogens one copy of the suffix replaces at its place.
        int occupied = currentSuffix.getRadicalMultiplicity();
        // Only locants not already given in the name are proposed; for example, a multiplicity of
        // 3 with one locant written leaves 2.
        int freePlaces = currentSuffix.getMultiplicity() - currentSuffix.getLocantCount();
        ArrayList<Locant> possibleLocants = new ArrayList<Locant>();
        // Double and triple bond suffixes need pairs of neighbouring places, not single atoms.
        boolean isMultipleBond = currentSuffix.getValue().equals("=") 
                              || currentSuffix.getValue().equals("#");
        // True for a three-character value with h in the middle and one of +, | or - on each side.
        boolean hetero = currentSuffix.getValue().matches("[+|-]h[+|-]"); 
        /*add rgrous to occupied */
        if(!isMultipleBond 
                && currentSuffix.getType() != Suffix.RADICAL 
                && currentSuffix.getType() != Suffix.ION){
            // R-group places are only marked for ordinary suffixes; bonds, radicals and ions skip
            // it.
            addPriorToRGoups();
        }
        boolean isFit = false;
        // Plain suffixes on an open chain use the end-first rule; every other case goes through
        // the general placement without space-separated handling.
        if(!isMultipleBond && isChain()){
            /*if it simple suffx, and the structure is a chain,
             * than special location is needed 
             */
            isFit = calcLocantsForChain(currentSuffix, occupied);
        }else{
            //Calculate locants for the suffix
            isFit = calculateLocants(possibleLocants, occupied, freePlaces, 
                                     false, isMultipleBond, false, hetero);
            for(int i = 0; i < possibleLocants.size(); i++){
                currentSuffix.addLocant(possibleLocants.get(i));
            }
        }
        possiblePlaces.clear();
        reservedPlaces = null;
        // Counts the requested places, not how many were actually found.
        createdLocants += freePlaces;
    }
    
    private boolean calculateLocants(ArrayList<Locant> possibleLocants, 
                                     int occupied, int freePlaces, 
                                     boolean processSpaceSeparated, 
                                     boolean isMultipleBond, 
                                     boolean isBridge, boolean hetero){
        boolean isFit = true;
        //Divide to spaceseparated groups and calculate them separately 
        if(processSpaceSeparated && !structure.spaceAttach.isEmpty()) {
            int parentIndex = structure.calcParentIndex();
            for(int i = 0; i < freePlaces; i++){
                if(i >= structure.spaceAttach.size()){
                    /*Cannot add more locants than it is proposed
                     * if they are space separated clones
                     */
                    return true; 
                }
                possibleLocants.add(
                        new SimpleLocant(structure.spaceAttach.get(i), 
                                         parentIndex));
            }
            return true;
        }
        // Candidates come back repeated by capacity, and in bond mode as consecutive pairs.
        possiblePlaces = processFreePlacesWithMultiplicity(occupied, 
                                                           isMultipleBond, 
                                                           hetero);
        if(possiblePlaces.isEmpty()){
            throw new MolNameFormatException("Cannot calculate ligands.");
        }
        else if(possiblePlaces.size() == 1){
            isMultipleBond = false;
        }
        
        // In bond mode every two entries form one bond, so [1,2,4,5] counts as 2.
        int size = isMultipleBond ? possiblePlaces.size() / 2 
                                  : possiblePlaces.size();
        int indexPlace = 0;
        // Equal counts: the candidates are used in list order, which puts known R-group places
        // first.
        if(size == freePlaces ){
            /*The number of free places is equal to the number of ligands, 
             * so place each ligands to a free place
             */
            if(!isMultipleBond){
                while(indexPlace < freePlaces){
                    int indexN = possiblePlaces.remove(0);
                    possibleLocants.add(new SimpleLocant(indexN, 0));
                    reserve(indexN, occupied);
                    indexPlace++;
                }
            }else{
                while(indexPlace < freePlaces){
                    int indexN1 = possiblePlaces.remove(0);
                    int indexN2 = possiblePlaces.remove(0);
                    BondNumber bn = new BondNumber(
                            new SimpleLocant(indexN1, 0), 
                            new SimpleLocant(indexN2, 0));
                    possibleLocants.add(bn);
                    reserve(indexN1, occupied);
                    reserve(indexN2, occupied);
                    indexPlace++;
                }
            }
        }
        else if(size > freePlaces){
            /*The number of free places is bigger than
             * the number of ligands
             */
            if(!isMultipleBond && !isBridge && calcAsChain(possiblePlaces, freePlaces)){
                if(freePlaces > 1){
                    possibleLocants.add(new SimpleLocant(1, 0));
                    reserve(1, occupied);
                }
                possibleLocants.add(new SimpleLocant(basicAtomCount, 0));
                reserve(basicAtomCount, occupied);
                int indexPlaces = 1;
                while(indexPlaces < freePlaces - 1){
                    possibleLocants.add(new SimpleLocant(indexPlaces % basicAtomCount + 1, 0));
                    reserve(indexPlaces % basicAtomCount + 1, occupied);
                    indexPlaces++;
                }
                possiblePlaces.clear();
            }
            else{
                //the placement fits only if all possible places are equivalent
                int[] grinv = getGraphInvariantsOfPossibleFreePlaces(possiblePlaces);
                int invar = grinv[0];
                for(int i = 1; i < grinv.length; i++){
                    if(invar != grinv[i]){
                        isFit = false;
                        break;
                    }
                }
                // Only one pair is placed here, whatever freePlaces is.
                if(isMultipleBond){
                    /*The ligand has multiplicity and it is bond twise to 
                     * the skeleton
                     */
                    int indexN1 = possiblePlaces.remove(0);
                    int indexN2 = possiblePlaces.remove(0);
                    BondNumber bn = new BondNumber(
                            new SimpleLocant(indexN1, 0), 
                            new SimpleLocant(indexN2, 0));
                    possibleLocants.add(bn);
                    reserve(indexN1, occupied);
                    reserve(indexN2, occupied);
                }
                else{
                    for(int i = 0; i < freePlaces; i++){
                        int indexN1 = possiblePlaces.remove(0);
                        possibleLocants.add(new SimpleLocant(indexN1, 0));
                        // A bridge end is marked full (reserve with -1 adds 10), so no second
                        // bridge uses it.
                        reserve(indexN1, isBridge ? -1 : occupied);
                    }
                }
            }
        }
        else{
            /*The number of free places is smaller than
             * the number of ligands
             */
            int bigger = possiblePlaces.size();
            if(isMultipleBond){
                /*The ligand has multiplicity and it is bond twise to 
                 * the skeleton
                 */
                // Every bond needs a pair of places of its own, and here there are fewer pairs
                // than bonds, so pairs taken again would put two bonds on one place.
                throw new MolNameFormatException("Cannot calculate ligands.");
            }
            else{
                // Fewer candidates than ligands: the candidates are reused cyclically, so [2,5]
                // with 3 ligands gives 2, 5, 2.
                while(indexPlace < freePlaces){
                    int indexN1 = possiblePlaces.get(indexPlace % bigger);
                    possibleLocants.add(new SimpleLocant(indexN1, 0));
                    reserve(indexN1, occupied);
                    indexPlace++;
                }
            }
            possiblePlaces.clear();
        }
        return isFit;
    }
    
    /**
     * Make proposal to ligands. 
     */
    private void calcLocantForMultiLigand(ArrayList<Structure> ligands) {
        // The first ligand stands for the whole group: all members share its radical multiplicity,
        // hetero flag and bridge or space-separated status.
        Structure currentLigand = ligands.get(0);
        int freePlaces = ligands.size();
        int occupied = currentLigand.getRadicalMultiplicity();
        ArrayList<Locant> possibleLocants = new ArrayList<Locant>();
        boolean hetero = Util.isHetero(currentLigand);                
        calculateLocants(possibleLocants, occupied, freePlaces, 
                         currentLigand.isSpaceSeparated(), false, 
                         currentLigand instanceof Bridge,
                         hetero);
        // Hetero ligands that are not HeteroAtom instances go the oxygen-neighbour way in
        // addLocants.
        addLocants(possibleLocants, ligands, 
                   currentLigand instanceof HeteroAtom || !hetero);
    }
    
    private void addLocants(ArrayList<Locant> possibleLocants, 
                            ArrayList<Structure> ligands, boolean heteratom){
        // Each proposed atom hands its locant to one ligand for every oxygen bonded to it, so an
        // atom with two oxygen neighbours serves two ligands. Ligands left over after the
        // proposals run out get no locant.
        if(!heteratom &&  structure.molecule != null){
            int ligandIndex = 0;
            for(int i = 0; i < possibleLocants.size(); i++){
                if(ligandIndex >= ligands.size()){
                    break;
                }
                int atomIndex = structure.getAtomIndex(possibleLocants.get(i).getValue());
                MolAtom atom = structure.molecule.getAtom(atomIndex);
                for(int j = 0; j < atom.getBondCount(); j++){
                    MolAtom otherAtom = (atom.getBond(j)).getOtherAtom(atom);
                    if(Util.isOxygen(otherAtom)){
                        if(ligandIndex < ligands.size()){
                            Structure ligand = ligands.get(ligandIndex++);
                            ligand.addLocant(possibleLocants.get(i));
                            ligand.setLocantCalculated(true);
                        }
                    }
                }
            }
        }
        else{
            // Otherwise the i-th proposal goes to the i-th ligand of the group.
            for(int i = 0; i < possibleLocants.size(); i++){
                Structure ligand = (ligands.get(i));
                ligand.addLocant(possibleLocants.get(i));
                ligand.setLocantCalculated(true);
            }
        }
    }
    
    private IntVector processFreePlacesWithMultiplicity(
            int multiplicity, boolean isMultipleBond, boolean hetero){
        IntVector retIntVector = new IntVector();
        IntVector numOfPlaces = new IntVector();
        IntVector numbers = new IntVector();
        // Hetero placement asks for its own list of atom numbers; otherwise the numbers are chosen
        // by the needed multiplicity.
        if(hetero){
            structure.getAtomNumbersForHeteroAtom(numbers);
        }
        else{
            structure.getAtomNumbers(numbers, multiplicity);
        }
        int placesIndex = 0;
        for(int i = 0; i < numbers.size(); i++ ){
            int number = numbers.get(i);
            //reservations already made on this place
            int reservedPlace = number < reservedPlaces.length 
                                    ? reservedPlaces[number] 
                                    : 0;
            // Known R-group places skip every check and are inserted at the front of the list,
            // repeated by the number of R-groups there.
            if(reservedPlace < 0){
                //-- RGROUP where the proposal is already known
                retIntVector.add(placesIndex, number);
                numOfPlaces.add(placesIndex++, -reservedPlace);
                continue;
            }
            // Free hydrogens are the implicit ones minus those already used; a bond gets one
            // extra. Without a molecule the value is 0.
            int freeH = structure.molecule == null ? 0 
                    : (structure.ImplicitHCount(0, number) - reservedPlace) +
                      (isMultipleBond ? 1 : 0);
            // A full place with no hydrogen left gets -1, so canAttach refuses it for any positive
            // occupied value.
            if(freeH == 0 && reservedPlace >= 10){
                freeH = -1;
            }
            // Hetero placement ignores hydrogen counting; every canAttach check runs with one free
            // hydrogen.
            if(hetero){
                freeH = 1;
            }
            if(canAttach(number, multiplicity, false, freeH)){
                retIntVector.add(number);
                /** set the numofplaces multiplicity, 
                 *  but the multiplicity bond has been separeted
                 *  the number of free hydrogens must be divided by the multiplicity
                 */
                int num = multiplicity > 0 && !isMultipleBond ? 
                                        Math.max(freeH / multiplicity, 1) : 1; 
                numOfPlaces.add(num);
            }
        }
        // If nothing passes, the first atom number, or 1 when there are none, is used once, so
        // callers never get an empty list.
        if(retIntVector.isEmpty()){
            retIntVector.add(numbers.isEmpty() ? 1 : numbers.get(0));
            numOfPlaces.add(1);
        }
        if(!isMultipleBond){
            return calcMultiPlaces(retIntVector, numOfPlaces);
       }
        /*If there is multiplicity bond, than group 
         * the possible places to twos.
         */
        retIntVector = calcMultiPlaces(retIntVector, numOfPlaces);
        IntVector retValue = new IntVector();
        // Pairs n with n+1 where possible, otherwise with a bonded atom later in the list.
        // [1,2,4,5] gives (1,2), then (4,5) once 2 has been removed. Atoms left without a partner
        // are dropped.
        for(int i = 0; i < retIntVector.size() - 1; i++){
            if(retIntVector.get(i) == retIntVector.get(i + 1) - 1){
                /*Bonds between atoms in a square of two ring belongs
                 * to the same ring.
                 */
                retValue.add(retIntVector.get(i));
                retValue.add(retIntVector.get(i + 1));
                retIntVector.remove(i + 1);
            }
            else{
                int indexOfPair = getOtherAtomOfBond(retIntVector, i); 
                if(indexOfPair > 0){
                    retValue.add(retIntVector.get(i));
                    retValue.add(retIntVector.get(indexOfPair));
                    retIntVector.remove(indexOfPair);
                }
            }
        }
        // With no pair found, the single entry 1 makes calculateLocants drop bond mode.
        if(retValue.isEmpty()){
            retValue.add(1);
        }
        return retValue;
    }
    /**
     * Try to find an atom which is bond twise to this atom.
     * @param possibleFreePlaces vector with the possibles
     * @param searchedIndex the index of atom which pair is searched.
     * @return the possible pair.
     */
    private int getOtherAtomOfBond(IntVector possibleFreePlaces, 
                                   int searchedIndex){
        // Returns a list index greater than searchedIndex whose atom is bonded to the searched
        // one, translating molecule indices back to atom numbers; returns -1 if there is none or
        // if there is no molecule.
        if(structure.molecule == null){
            return -1;
        }
        int freeplace = possibleFreePlaces.get(searchedIndex);
        int atomInd = structure.getAtomIndex(freeplace);
        MolAtom atom = structure.molecule.getAtom(atomInd);
        for(int j = 0; j < atom.getBondCount(); j++){
            MolAtom other = (atom.getBond(j)).getOtherAtom(atom);
            int otherIndex = structure.getMolecule().indexOf(other);
            otherIndex = structure.getMappedIndex(otherIndex);
            if(possibleFreePlaces.indexOf(otherIndex) > searchedIndex){
                return possibleFreePlaces.indexOf(otherIndex);
            }
        }
        return -1;
    }

    private boolean canAttach(int index, int occupied,
                              boolean approvedSpace, int freeHydr){
            
        //------ do not remove the spaceattach -> why is it used in float.
        if(structure.noAttach.contains(index) 
                && !(approvedSpace && structure.spaceAttach.contains(index))){
            return false;
        }
        // For a multiplicity of 0, only places with no reservation at all are accepted.
        if(occupied == 0){
            //this is a chain not a radical
            return reservedPlaces[index] == 0;
        }
        if(occupied < 0){
            //RGOUP where the attach place is already known
            return true;
        }

        // Without a molecule there are no hydrogen counts, so any place below the full mark of 10
        // is accepted.
        if(structure.molecule == null){
            return reservedPlaces[index] < 10;
        }
        else if(freeHydr >= occupied){
            //free can be replaced by occupied
            return true;
        }
        return false;
    }


    private int[] getGraphInvariantsOfPossibleFreePlaces(IntVector possibleFreePlaces) {
        // Without a molecule all invariants are 0, so every candidate set counts as equivalent.
        if(structure.molecule == null){
            return new int[possibleFreePlaces.size()];
        }
        int[] result = new int[possibleFreePlaces.size()];
        int[] grinv = new int[structure.molecule.getAtomCount()];
        structure.molecule.getGrinv(grinv);
        for(int i = 0; i < possibleFreePlaces.size(); i++){
            result[i] = grinv[structure.getAtomIndex(possibleFreePlaces.get(i))];
        }
        return result;
    }
 
    /**
     * Repeats each place by its factor: places [1,3] with factors [2,1] give [1,1,3]. A factor of
     * 0 drops the place.
     */
    private IntVector calcMultiPlaces(IntVector places, IntVector factors){
        IntVector ret = new IntVector();
        for(int i = 0; i < places.size(); i++){
            for(int j = 0; j < factors.get(i); j++){
                ret.add(places.get(i));
            }
        }
        return ret;
    }
    
    /**
     * A chain is a HeteroChain or a SimpleStructure whose value passes the carbon-chain test, and
     * it also needs an atom count of its skeleton above 1.
     */
    private boolean isChain(){
        boolean ischain = structure instanceof HeteroChain;
        String skeleton = structure instanceof SimpleStructure 
                          ? ((SimpleStructure)structure).getValue() : "";
        ischain = ischain || Util.isCharbonChain(skeleton); 
        int atomCount = ischain ? Util.atomCount(skeleton) : 0;
        return ischain && atomCount > 1;
    }
    
    /**
     * Chain placement needs the far end, basicAtomCount, among the candidates. If place 1 is also
     * free, a single ligand is left to the general rule. If it is not, a suffix ending in "oic
     * acid" with locant 1 blocks chain placement.
     */
    private boolean calcAsChain(IntVector freeplaces, int numOfFreePlaces){
        if(isChain() && freePlacesContainsChainEndPoint(freeplaces) && 
                        numOfFreePlaces >= 1){
            if(freeplaces.contains(1)){
                return numOfFreePlaces > 1;
            }else{
                for(int i = 0; i < structure.suffixCount(); i++){
                    Suffix s = structure.getSuffix(i);
                    if(s.getLocant().contains(new SimpleLocant(1, 0)) 
                            && s.getName().endsWith("oic acid")){
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }
    
    private boolean  freePlacesContainsChainEndPoint(IntVector freePlaces){
        return freePlaces.contains(basicAtomCount);
    }

    /**
     * A lone non-radical suffix that follows earlier locants goes to a free terminal end.
     * Otherwise candidates are taken alternately from the front and the back, so [2,3,4,5] with
     * multiplicity 3 gives 2, 5 and then 3.
     */
    protected boolean calcLocantsForChain(Suffix suffix, int radicalNumber) {
        IntVector freePlaces = processFreePlacesWithMultiplicity(
                radicalNumber, false, false);
        LocantList suffixLocants = new LocantList();
        int locant;
        // The locant is assigned inside the condition, so it is only set when the other checks
        // pass.
        if (suffix.getMultiplicity() == 1 && createdLocants > 0 
                && suffix.getType() != Suffix.RADICAL 
                && (locant = getFreeEndOfTheChain(freePlaces)) > -1) {
            suffixLocants.tryAddLocant(new SimpleLocant(locant, 0));
        }
        else {
            int index = 0;
            while (!freePlaces.isEmpty()
                    && index < suffix.getMultiplicity()) {
                suffixLocants.tryAddLocant(
                        new SimpleLocant(freePlaces.remove(0), 0));
                if (!freePlaces.isEmpty() 
                        && index < suffix.getMultiplicity() - 1) {
                    suffixLocants.tryAddLocant(new SimpleLocant(
                            freePlaces.removeLast(), 0));
                }
                index += 2;
            }
        }
        if (suffix.getName().equals("on")) {
            // On a two-atom chain a multiple "on" also gets locant 2.
            if (basicAtomCount == 2
                    && suffix.getMultiplicity() > 1) {
                suffixLocants.addLocant(new SimpleLocant(2, 0));
            }
            // Too few places for every "on" makes the name unusable, so an error is thrown.
            if (suffixLocants.size() < suffix.getMultiplicity()) {
                throw new MolNameFormatException(
                        "Cannot place ligand: \"one\"");
            }
        }
        suffix.setLocant(suffixLocants);
        // The result compares the candidates left after removal with the multiplicity.
        return freePlaces.size() == suffix.getMultiplicity();
    }
    
    /**
     * Prefers place 1, then basicAtomCount. An end is used only if it is a candidate and its atom
     * has exactly one bond; -1 means no such end.
     */
    private int getFreeEndOfTheChain(IntVector freePlaces){
        MolAtom atom;
        if(freePlaces.contains(1) && 
                (atom = structure.getMolecule().getAtom(structure.getAtomIndex(1))) 
                                                            != null){
            if(atom.getBondCount() == 1){
                return 1;
            }
        }
        int locant = basicAtomCount;
        if(freePlaces.contains(locant) && 
                (atom = structure.getMolecule().getAtom(structure.getAtomIndex(locant))) 
                                                            != null){
            if(atom.getBondCount() == 1){
                return basicAtomCount;
            }
        }
        return -1;
    }
}

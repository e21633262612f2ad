/*
 * Builds a force-field energy model for one molecule from a single parameter file. The constructor
 * reads the bond, angle, stretch-bend, torsion, out-of-plane, van der Waals and charge parameters
 * from that same path, and puts the extra bond, angle and stretch-bend tables behind the main ones
 * as fallbacks. setInputMolecule must be called before getComponents or any type lookup, because
 * it fills the per-molecule atom types and formal charges that every table key is built from.
 * getComponents walks the molecule's internal coordinates, turns each into an energy component by
 * parameter lookup, and then adds stretch-bend terms for the angles. The inner FFProviderTools
 * shares this provider's molecule and tables with the hash maps and classifies bonds, angles,
 * rings and stretch-bends for them.
 */
package beldetia.marvin.modelling.forcefield;

import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.marvin.modelling.forcefield.mmff94.AtomTypeProperties;
import beldetia.marvin.modelling.forcefield.mmff94.ExtraAngleHashMap;
import beldetia.marvin.modelling.forcefield.mmff94.ExtraBondHashMap;
import beldetia.marvin.modelling.forcefield.mmff94.ExtraBondParameters;
import beldetia.marvin.modelling.forcefield.mmff94.ExtraStretchBendHashMap;
import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinateSystem;
import beldetia.marvin.modelling.struc.Substructure3DSearch;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.io.IOException;
import java.util.BitSet;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class FFProvider {
    
    /**
     * Rebuilt from inputMolecule on each getComponents call; coordinates without usable parameters
     * are removed from it there.
     */
    private InternalCoordinateSystem ics;
    /**
     * Atom typer loaded from the parameter file; it turns a molecule into the types and formal
     * charges held in mtc.
     */
    private FFAtomTypeArray ata;
    /**
     * Main parameter tables, each keyed by atom types through FFProviderHM; they are consulted by
     * getComponents and by the type classifiers in FFProviderTools.
     */
    private AngleHashMap ahm;
    private BondHashMap bhm;

    private StretchBendHashMap sbhm;
    
    private TorsionHashMap thm;
    private OutOfPlaneHashMap oophm;
    private VanDerWaals vdw;
    /**
     * Charge term; getNonBondedEnergy adds its energy to the van der Waals energy.
     */
    private Charges q;
    
    private Molecule inputMolecule;
    private FFProviderTools ffpt;
    /**
     * Atom types and formal charges of the current input molecule, indexed by atom index; it stays
     * null until setInputMolecule is called.
     */
    private MoleculeTypeCharge mtc;
    private AtomTypeProperties atp;
    /**
     * Fallback tables, consulted by sbhm, bhm and ahm when their own map has no entry for a key.
     */
    private ExtraStretchBendHashMap extrasbhm;
    private ExtraBondHashMap extrabhm;
    private ExtraAngleHashMap extraahm;
    
    public Molecule getInputMolecule(){
        return inputMolecule;
    }

    public FFProviderTools getFFProviderTools(){
        return ffpt;
    }

    /** Name of the MMFF94 parameter file shipped next to this class. */
    public static final String DEFAULT_PARAMETER_RESOURCE = "mmff94.xml";

    /**
     * A file path of the shipped MMFF94 parameters, for the constructor (which reads a file): the
     * resource itself when it is a plain file, else a temporary copy of it.
     */
    public static String getDefaultParameterFile() throws IOException {
        // getResource resolves the name relative to this class's package.
        java.net.URL url = FFProvider.class.getResource(DEFAULT_PARAMETER_RESOURCE);
        if (url == null) {
            throw new IOException("Missing resource " + DEFAULT_PARAMETER_RESOURCE);
        }
        // A resource on the plain file system can be used in place, while one inside an archive
        // has no file path and must be copied out.
        if ("file".equals(url.getProtocol())) {
            try {
                return new java.io.File(url.toURI()).getPath();
            } catch (java.net.URISyntaxException ex) {
                // fall through to the copy
            }
        }
        // The copy is deleted when the JVM exits, so the returned path is only valid for the life
        // of this process.
        java.io.File tmp = java.io.File.createTempFile("mmff94", ".xml");
        tmp.deleteOnExit();
        try (java.io.InputStream in = url.openStream()) {
            java.nio.file.Files.copy(in, tmp.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        return tmp.getPath();
    }
    
    public void setInputMolecule(Molecule m){
        inputMolecule = m;   
        // The types must be refreshed here because every later key lookup reads them through
        // ffpt.getAtomType.
        mtc = ata.getMoleculeProp(inputMolecule);
    }
    
    public int[] getAtomTypes(){
        return mtc.getMolAtomTypes();
    }
    
    public double[] getFCharges(){
        return mtc.getMolFormalCharges();
    }
    
    /**
     * Returns one component object per parameterised internal coordinate, plus stretch-bend terms.
     * A missing bond parameter throws IllegalStateException, while torsions, out-of-plane
     * coordinates and unknown coordinate types without parameters are dropped from ics and left
     * out of the result.
     */
    public Vector getComponents(){
        
        ics.setCosAngleEnabled(true);
        ics.setM(inputMolecule);
        
        InternalCoordinate[] ic = ics.getInternalCoordinates();
        Vector v = new Vector();
        int[] ai;

        // The coordinate's type code picks the table: 1 bonds, 2 and 6 angles, 3 torsions, 4
        // out-of-plane terms; any other code is removed from ics.
        for (int i=0; i<ic.length; i++){
            ai = ic[i].getAtomIndeces();
            switch (ic[i].getType()) {
                case 1:
                    if (bhm.getParams(ai) != null){
                        v.add(bhm.getParams(ai).getComponent(ic[i]));
                    }
                    else {
                        // A missing bond parameter is reported with an IllegalStateException.
                        System.err.println("This bond parameter not specified!");
                        System.err.println("Atomindeces: " + ai[0] + "  " + ai[1]);
                        throw new IllegalStateException("This bond parameter not specified! Atomindeces: "
                                + ai[0] + "  " + ai[1]);
                    }
                    break;

                case 2:
                    // The angle type, worked out from the two bond types and the ring size,
                    // chooses among parameter sets that share the same atom types.
                    int angletype = ffpt.getAngleType(ai);
                    v.add(ahm.getParams(angletype, ai).getComponent(ic[i]));
                    break;
                    
                // For atom types a b c d the lookups run a b c d, then 0 b c d, then a b c 0, then
                // 0 b c 0, where 0 is the wildcard. The first three levels are taken only when the
                // table entry and its component for this coordinate are both non-null.
                case 3:
                    // fall back to wildcard torsion parameters when no exact match exists
                    if ((thm.getParams(ai) != null)
                            &&
                            (thm.getParams(ai).getComponent(ic[i]) != null)){
                        v.add(thm.getParams(ai).getComponent(ic[i]));
                    }
                    else if ((thm.getParams(0,
                                            ffpt.getAtomType(ai[1]),
                                            ffpt.getAtomType(ai[2]),
                                            ffpt.getAtomType(ai[3])) != null) 
                            &&
                            (thm.getParams(0,
                                            ffpt.getAtomType(ai[1]),
                                            ffpt.getAtomType(ai[2]),
                                            ffpt.getAtomType(ai[3])).getComponent(ic[i]) != null)){
                        v.add(thm.getParams(0,
                                            ffpt.getAtomType(ai[1]),
                                            ffpt.getAtomType(ai[2]),
                                            ffpt.getAtomType(ai[3])).getComponent(ic[i]));
                        
                    }
                    else if ((thm.getParams(ffpt.getAtomType(ai[0]),
                                         ffpt.getAtomType(ai[1]),
                                         ffpt.getAtomType(ai[2]),
                                         0) != null)
                            &&
                            (thm.getParams(ffpt.getAtomType(ai[0]),
                                         ffpt.getAtomType(ai[1]),
                                         ffpt.getAtomType(ai[2]),
                                         0).getComponent(ic[i]) != null)){
                        v.add(thm.getParams(ffpt.getAtomType(ai[0]),
                                         ffpt.getAtomType(ai[1]),
                                         ffpt.getAtomType(ai[2]),
                                         0).getComponent(ic[i]));
                        
                    }
                    else if (thm.getParams(0,
                                         ffpt.getAtomType(ai[1]),
                                         ffpt.getAtomType(ai[2]),
                                         0) != null){
                        if (thm.getParams(0,
                                         ffpt.getAtomType(ai[1]),
                                         ffpt.getAtomType(ai[2]),
                                         0).getComponent(ic[i]) != null)
                            v.add(thm.getParams(0,
                                         ffpt.getAtomType(ai[1]),
                                         ffpt.getAtomType(ai[2]),
                                         0).getComponent(ic[i]));
                    }

                    else {
                        // A torsion with no entry at any level is taken out of the coordinate
                        // system instead of raising an error.
                        ics.removeInternalCoordinate(ic[i]);
                    }
                    
                    break;
                    
                case 4:
                    // The fallback keys the out-of-plane term on the central atom ai[1] alone,
                    // with wildcards in the other three places.
                    if (oophm.getParams(ai) != null){
                        v.add(oophm.getParams(ai).getComponent(ic[i]));
                    }
                    else if (oophm.getParams(0, 
                                           ffpt.getAtomType(ai[1]), 0, 0) != null){
                        v.add(oophm.getParams(0, 
                                             ffpt.getAtomType(ai[1]), 0, 0).getComponent(ic[i]));
                    }
                    else {
                        ics.removeInternalCoordinate(ic[i]);
                    }
                    
                    break;
                case 6:
                    int angletype3 = ffpt.getAngleType(ai);
                    v.add(ahm.getParams(angletype3, ai).getComponent(ic[i]));
                    break;

                default:
                    ics.removeInternalCoordinate(ic[i]);
                    break;
            }
            
        }

        // stretch-bend terms for the angles
        InternalCoordinate[] ic2 = ics.getInternalsForType(2);

        // Only type 2 coordinates get stretch-bend terms; an angle with no stretch-bend entry is
        // only printed and keeps its bending term.
        for (int i=0; i<ic2.length; i++){
            if (sbhm.getParams(ic2[i].getAtomIndeces()) != null){
                ai = ic2[i].getAtomIndeces();
                int[][] ctab = ffpt.getInputMolecule().getCtab();
                // no stretch-bend term in three-membered rings of carbons having four neighbours each
                if (ffpt.getRingSize(ai) != 3
                        || ffpt.getInputMolecule().getAtom(ai[0]).getAtno() != 6
                        || ffpt.getInputMolecule().getAtom(ai[1]).getAtno() != 6
                        || ffpt.getInputMolecule().getAtom(ai[2]).getAtno() != 6
                        || ctab[ai[0]].length != 4
                        || ctab[ai[1]].length != 4
                        || ctab[ai[2]].length != 4){
                    // getStretchBendType may swap the end atoms in the array it is given so that
                    // the lower atom type comes first.
                    int sbtype = ffpt.getStretchBendType(ic2[i].getAtomIndeces());
                    v.add(sbhm.getParams(sbtype, ic2[i].getAtomIndeces()).getComponent(ic2[i]));
                }
            }
            else {
                ai = ic2[i].getAtomIndeces();
                System.out.println("SBC: " + ai[0] + " " + ai[1] + " " + ai[2]);
            }
        }
        
        return v;
    }
    
    public double getNonBondedEnergy(){
        // Partial charges are requested before the charge energy is read and added to the van der
        // Waals energy.
        q.getPartialAtomCharges();
        return q.getTotalEnergy() + vdw.getTotalEnergy();
    }

    public double[] getNonBondedGradient(){
        // Adds the charge and van der Waals gradients element by element, so both must have the
        // same length.
        return JLinAlg.VectAdd(q.getTotalGradient(), vdw.getTotalGradient());
    }
    
    /**
     * Every table reads the same file. A parse or read error is printed and stops loading, so the
     * tables after the failing step stay null.
     */
    public FFProvider(String file_to_read){
             
        try {

            // Created first because every table below is built around it.
            ffpt = new FFProviderTools();
            
            ics = new InternalCoordinateSystem();
            
            inputMolecule = new Molecule();
            inputMolecule.aromatize();
            
            ata = new FFAtomTypeArray(file_to_read);
            ahm = new AngleHashMap(ffpt);
            ahm.xmlImport(file_to_read);
            
            bhm = new BondHashMap(ffpt);
            bhm.xmlImport(file_to_read);
            
            sbhm = new StretchBendHashMap(ffpt);
            sbhm.xmlImport(file_to_read);
            
            thm = new TorsionHashMap(ffpt);
            thm.xmlImport(file_to_read);
            
            oophm = new OutOfPlaneHashMap(ffpt);
            oophm.xmlImport(file_to_read);
            
            atp = new AtomTypeProperties(file_to_read);
            
            extrasbhm = new ExtraStretchBendHashMap(ffpt);
            extrasbhm.xmlImport(file_to_read);
            // From here on, a key missing from sbhm is looked up in extrasbhm; bhm and ahm are
            // linked the same way below.
            sbhm.setExtraComponentProviderHM(extrasbhm);
            
            extrabhm = new ExtraBondHashMap(ffpt);
            extrabhm.xmlImport(file_to_read);
            bhm.setExtraComponentProviderHM(extrabhm);
 
            extraahm = new ExtraAngleHashMap(ffpt);
            extraahm.xmlImport(file_to_read);
            ahm.setExtraComponentProviderHM(extraahm);
            
            vdw = new VanDerWaals(ffpt);
            vdw.readParameters(file_to_read);
            
            q = new Charges(ffpt);
            q.readParameters(file_to_read);
            
        } catch (ParserConfigurationException ex) {
            ex.printStackTrace();
        } catch (SAXException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        
    }
    
    
    /**
     * Inner, non-static class, so it reads the enclosing provider's molecule, atom types and
     * tables directly; the hash maps get their types through it.
     */
    public class FFProviderTools {
        
        /**
         * Tests whether the SMILES pattern matches the input molecule at the given atoms, ignoring
         * charge and geometry. When fewer atoms are given than the pattern has, the pattern atoms
         * with map number 1 are pinned to the given atoms in both orders, and it is a match if
         * either order succeeds. Otherwise the search is restricted to the given atoms.
         */
        public boolean isMatch(String smiles, int[] atoms){
            
            SmilesImport si = new SmilesImport();
            
            Molecule smiles_mol = new Molecule();
            
            boolean match = false;
            
            try {
                si.readMol(smiles, smiles_mol);
            } catch (IOException ex) {
                System.err.println("Cannot read smiles string!");
                ex.printStackTrace();
            }

            Substructure3DSearch s3ds = new Substructure3DSearch();
            s3ds.setIgnoreCharge(true);
            s3ds.setIgnoreQueryProperties(false);
            s3ds.setIgnoreGeometryMatching(true, 0.0);

            s3ds.setMolecules(smiles_mol, inputMolecule);
            
            if (atoms.length < smiles_mol.getAtomCount()){
            
                // try the mapped atoms in both orders
                int[] frozen_Dup = new int[smiles_mol.getAtomCount()];
                int[] frozen_Dup2 = new int[smiles_mol.getAtomCount()];
                
                // Mapped pattern atoms take atoms[0] and then atoms[1], and the second array takes
                // them in reverse, so atoms[1-j] needs exactly two given atoms and two mapped
                // atoms. Example: atoms {5,9} with a three-atom pattern mapped at 0 and 2 gives
                // {5,-1,9} and {9,-1,5}.
                for (int i=0, j=0; i<frozen_Dup.length; ){
                    if (smiles_mol.getAtom(i).getAtomMap() == 1){
                        frozen_Dup[i] = atoms[j];
                        frozen_Dup2[i] = atoms[1-j];
                        ++j;
                    }
                    else {
                        // -1 leaves that pattern atom free to match any atom.
                        frozen_Dup[i] = -1;
                        frozen_Dup2[i] = -1;
                    }
                    ++i;
                }
                
                s3ds.setFrozenMatch(frozen_Dup);
                
                boolean expr1 = s3ds.findFirst();
                
                s3ds.setFrozenMatch(frozen_Dup2);

                boolean expr2 = s3ds.findFirst();
                
                match = expr1 || expr2;
            }
            else {

                s3ds.restrictMatching(atoms);

                match = s3ds.findFirst();
            }
            return match;
        }
        
        /**
         * Grows the atom set outward from aoi, one neighbour shell at a time, until it holds at
         * least target_number atoms. If the connected part is smaller than that, the whole
         * connected part is returned.
         */
        public int[] getTargetAtoms(int[] aoi, int target_number){

            int[][] ctab = inputMolecule.getCtab();

            BitSet aat = new BitSet(inputMolecule.getAtomCount()); //atoms already tested
            BitSet todo = new BitSet(inputMolecule.getAtomCount()); //atoms to test
            BitSet neis = new BitSet(inputMolecule.getAtomCount()); //neighbours of atoms to test

            //atoms to test now:
            for (int i=0; i<aoi.length; i++){
                aat.set(aoi[i]);
                todo.set(aoi[i]);
            }

            // Each round adds every neighbour of the last round's frontier. Example: chain
            // 0-1-2-3, aoi {0}, target 3: round one gives {0,1}, round two gives {0,1,2}, and the
            // loop stops.
            while(aat.cardinality() < target_number){

                System.out.println(aat.cardinality());
                int tested = aat.cardinality();

                for(int i=todo.nextSetBit(0); i>=0; i=todo.nextSetBit(i+1)){

                    for(int j=0; j<ctab[i].length; j++)
                        neis.set(ctab[i][j]);
                }

                aat.or(neis);
                todo.clear();
                // The next frontier is the whole neighbour set, including atoms seen before; only
                // the count check below ends the loop.
                todo = (BitSet)neis.clone();
                neis.clear();

                // No growth means the connected part is exhausted, which stops an endless loop
                // when the target exceeds it.
                if (aat.cardinality() == tested) break;
            }
            int[] dd = new int[aat.cardinality()];

            // nextSetBit walks upward, so the returned indices are in ascending order.
            int last=aat.nextSetBit(0);
            for(int i = 0; i<dd.length; i++){
                dd[i]=last;
                last=aat.nextSetBit(last+1);
            }

            return dd;

        }
          
        /**
         * Returns 3 when atomsToSearch[0] is bonded to atomsToSearch[2], 4 when some neighbour of
         * atom 0 other than atom 1 is also bonded to atom 2, and 0 otherwise. Example: ring
         * 0-1-2-3 with atoms {0,1,2}: the other neighbours of 0 are {3}, atom 2 also neighbours 3,
         * so the result is 4.
         */
        public int getRingSize(int[] atomsToSearch){
                    int RingSize=0;

                    int[][] ctab = (FFProvider.this).ffpt.getInputMolecule().getCtab();

                    IntVector iv0=new IntVector(ctab[atomsToSearch[0]]);
                    // Removing the middle atom keeps the shared neighbour atoms[1] from counting
                    // as the closing atom of a four-membered ring.
                    iv0.removeElement(atomsToSearch[1]);

                    for(int i=0; i<ctab[atomsToSearch[2]].length; i++){
                        if (iv0.contains(atomsToSearch[2])){
                            RingSize=3;
                            break;
                        }
                        if(iv0.contains(ctab[atomsToSearch[2]][i])) {
                            RingSize=4;
                            break;
                        }
                    }
                    return RingSize;
          }
         
        /**
         * Returns the bond type code used in angle and stretch-bend typing. Entries from the extra
         * bond table count as 0.
         */
        public int getBondType(int[] atoms){

            if (bhm.getParams(atoms) instanceof ExtraBondParameters){
                return 0;
            }
            else {
                BondParameters bp = (BondParameters) bhm.getParams(atoms);

                // A single entry gives its type directly.
                if (!bp.isMultipleFFComponentProvider()){
                    return bp.getBt();
                }
                else {
                    // For several entries sharing a key, the last entry whose condition holds sets
                    // the type, and 0 is returned if none does.
                    int bt = 0;
                    for(int i=0; i<bp.size(); i++){
                        String smiles = ((BondParameters) (bp.getFFComponentProvider(i))).getSmiles();
                        if (smiles == ""){
                            bt = ((BondParameters) (bp.getFFComponentProvider(i))).getBt();
                        }
                        else {
                            if (ffpt.isMatch(smiles, atoms)) bt = ((BondParameters) (bp.getFFComponentProvider(i))).getBt();
                        }
                    }
                    return bt;
                }
            }
        }

        /**
         * Outside three- and four-membered rings the angle type is the sum of the two bond types.
         * In a ring of size R a sum of 0, 1 or 2 gives R, 2R-1 or 2R, so a three-ring gives 3, 5,
         * 6 and a four-ring gives 4, 7, 8. A ring with a sum above 2 gives 0.
         */
        public int getAngleType(int[] atoms){
                  int bt1, bt2, RingSize, bt, angle_type;
                  int[] bond1a = {atoms[0], atoms[1]};
                  int[] bond2a = {atoms[1], atoms[2]};
                  bt1 = getBondType(bond1a);
                  bt2 = getBondType(bond2a);
                  
                  angle_type = 0;
                  RingSize = getRingSize(atoms);
                  if (RingSize==3 || RingSize==4) {
                      switch (bt1+bt2) {
                        case 0:  angle_type=RingSize; break;
                        case 1:  angle_type=(2*RingSize-1); break;
                        case 2:  angle_type=(2*RingSize); break;
                      }
                  }
                  else angle_type = bt1+bt2;
                  return angle_type;
        }



          /**
           * Maps the angle type and the two bond types to a stretch-bend type, or -1 where the
           * combination has no case. Example: angle type 1 gives 1 when the first bond carries the
           * type 1 and 2 when the second does.
           */
          public int getStretchBendType(int[] atoms){
              int bt1, bt2, angle_type, stretchbend_type;
              
              // This swap changes the caller's array in place, so bt1 and bt2 refer to the bonds
              // after the ends are put in order of atom type.
              if (getAtomType(atoms[0]) > getAtomType(atoms[2])){
                  int tmp = atoms[0];
                  atoms[0] = atoms[2];
                  atoms[2] = tmp;
              }
              
              int[] atoms2a = {atoms[0], atoms[1]};
              int[] atoms3a = {atoms[1], atoms[2]};
              bt1 = getBondType(atoms2a);
              bt2 = getBondType(atoms3a);
              int at = getAngleType(atoms);
                  
              switch (at) {
                  case 0:   if (bt1==0 && bt2==0) stretchbend_type=0; else stretchbend_type=-1; break;
                  case 1:   if (bt1==1 && bt2==0) stretchbend_type=1;
                            else if (bt1==0 && bt2==1) stretchbend_type=2;
                            else stretchbend_type=-1; break;
                  case 2:   if (bt1==1 && bt2==1) stretchbend_type=3; else stretchbend_type=-1; break;
                  case 3:   if (bt1==0 && bt2==0) stretchbend_type=5; else stretchbend_type=-1; break;
                  case 4:   if (bt1==0 && bt2==0) stretchbend_type=4; else stretchbend_type=-1; break;
                  case 5:   if (bt1==1 && bt2==0) stretchbend_type=6;
                            else if (bt1==0 && bt2==1) stretchbend_type=7;
                            else stretchbend_type=-1; break;
                  case 6:   if (bt1==1 && bt2==1) stretchbend_type=8; else stretchbend_type=-1; break;
                  case 7:   if (bt1==1 && bt2==0) stretchbend_type=9;
                            else if (bt1==0 && bt2==1) stretchbend_type=10;
                            else stretchbend_type=-1; break;
                  case 8:   if (bt1==1 && bt2==1) stretchbend_type=11; else stretchbend_type=-1; break;
                  default:  stretchbend_type=-1; break;

              }
            return stretchbend_type;
          }
        
        public BondHashMap getBondHashMap(){
            return bhm;
        }
        
        public AngleHashMap getAngleHashMap(){
            return ahm;
        }
        
        public AtomTypeProperties getAtomTypeProp(){
            return atp;
        }

        public int[] getTypes(){
            return getAtomTypes();
        }
        
        
        /**
         * Needs setInputMolecule to have been called, or mtc is still null.
         */
        public int getAtomType(int atom_index){
            return getAtomTypes()[atom_index];
        }
        
        public double getFCharge(int atom_index){
            return getFCharges()[atom_index];
        }
        
        public Molecule getInputMolecule(){
            return inputMolecule;
        }
        
        public InternalCoordinateSystem getInternalCoordinateSystem(){
            return ics;
        }
    }
    
}

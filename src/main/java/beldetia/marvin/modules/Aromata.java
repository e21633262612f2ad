/*
 * Decides which rings of a molecule graph are aromatic and, on request, rewrites their bonds to
 * the aromatic type. A caller supplies a MoleculeGraph through a constructor, setMol or the
 * callback dispatcher, then calls aromatize, which picks one of four rule sets: an electron count
 * over SSSR rings that also tests growing fused ring sets, isCxnAromatic or isMDLAromatic over all
 * rings found by FindAllRings with repeated passes, or a strict alternating-bond test for
 * substructures. Bond types are saved before any change so that replaced any bonds can be turned
 * into query types or the whole molecule reset. The resulting ring lists stay in instance fields
 * for getRings and its siblings, and coordinate bonds are handled on a copy whose aromatic bond
 * types are written back to the caller's graph.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.QueryBond;
import beldetia.struc.SelectionMolecule;

import java.util.BitSet;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Each aromatize call overwrites the ring results and saved bond types of the previous call, so
 * the getters only reflect the latest run on this instance.
 */
public final class Aromata implements CallbackIface
{

   private static final Logger logger = Logger.getLogger(Aromata.class.getName());
   /**
    * These switches gate the debug logging on top of the logger level; with a switch false, that
    * logging is skipped even when the level is enabled.
    */
   private static boolean DEBUG_DAYLIGHT   = false;
   private static boolean DEBUG_CXN   = false;
   private static boolean DEBUG_RINGDET   = false;

   /**
    * Indexed by the atom's getAtno value; the array has only 138 entries, so every reader checks
    * atno < 138 or caps the value before indexing.
    */
   private static final int ELECTRONS[] = new int[138];
   /**
    * Bond type code that the ring-detection-only branch treats as aromatic; elsewhere the literal
    * 4 is used for the same type.
    */
   private final static int AROMBOND = 4;
   /**
    * m_orig keeps the caller's graph, while m may be switched to a copy without coordinate bonds;
    * aromatize copies results back when the two differ.
    */
   private MoleculeGraph m_orig = null;
   private MoleculeGraph m = null;
   /**
    * Default ring count limit passed by the general, basic and loose named requests.
    */
   private static int RINGNUMBERLIMIT = 10000;

   /**
    * This flag switches the general aromatization algorithm between two modes
    * of aromatic/non-aromatic cycles check with respect to AnyBonds and
    * QueryBonds. If true, then an AnyBond in a cycle which does not change
    * during the aromatization won't make that cycle aromatic. In other words,
    * it ensures that either all bonds of the cycle are aromatic or at least
    * one of them is non-aromatic.
    */
   private boolean replaceAnyBonds = true;

   /**
    * Rings as int[] of atom indices in ring order, so consecutive entries and the last and first
    * entry are bonded; filled by the basic, loose, substructure and full detection paths.
    */
   private Vector aromRing;
   private Vector nonAromRing;
   /**
    * Exposed directly by the getters; init resets them to null and only some paths fill them
    * again.
    */
   private int[][]        aromRingIdx = null;
   private int[][]        nonAromRingIdx = null;

   /**
    * Indexed by bond index of m at the start of aromatize, after any coordinate bonds were
    * removed, so it matches the graph the bonds are later restored on.
    */
   private int originalBondType[] = null;

   /**
    * Only stored and returned through the callback; the named aromatize requests fill it from
    * m.getGrinvCC, and setMol resets it to -1.
    */
   private long       grinvCC = 0;


   private long  daylightGrinvCC = 0;
   private long  mdlGrinvCC = 0;

   /**
    * Equal to the default int value, so a freshly allocated atomState array starts with every atom
    * uncalculated.
    */
   public static final int NOT_CALCULATED         = 0;
   /**
    * State codes stored in atomState and returned by the per-atom helpers; the negative codes
    * cannot clash with a non-negative electron count, which isDaylightAromatic adds straight to
    * its total. ATOM_ADDING_2_ELECTRONS is 2, so it is read as an ordinary count of two.
    */
   private static final int ATOM_ADDING_2_ELECTRONS = 2;
   /**
    * Public ring verdicts returned by isDaylightAromatic.
    */
   public final static int DL_ALIPHATIC = -1;
   public final static int DL_AROMATIC = -2;
   public final static int DL_UNKNOWN = -3;
   private final static int AROMATOM = -5;
   private final static int ATOM_ADDING_0_ELECTRONS = -6;
   private final static int AMBIGUOUS_BOND = -7;
   private final static int AMBIGUOUS_ATOM = -8;
   private final static int QUERYAROMATOM = -9;
   private final static int AROMATOM_ADDING_2_ELECTRONS = -10;
   private final static int AROMATOM_ADDING_0_ELECTRONS = -11;

 /**
  * Rule set selectors for aromatize; the callback reads the same values from bits 2 to 4 of its
  * flag word.
  */
 private final static int AROM_BASIC = 1;
 private final static int AROM_GENERAL = 2;
 private final static int AROM_LOOSE = 3;
 private final static int AROM_SUBSTRUCTURE = 4;



   /**
    * Java already zero-fills the array; afterwards atno 7, 8, 15, 16, 34 and 52 count two
    * electrons and every other atno below 138 counts none when an atom lacks a ring double bond.
    */
   static
   {
      for (int i = 0; i < ELECTRONS.length; i++)
      {
         ELECTRONS[i] = 0;
      }
      ELECTRONS[7] = 2;
      ELECTRONS[8] = 2;
      ELECTRONS[15] = 2;
      ELECTRONS[16] = 2;
      ELECTRONS[34] = 2;
      ELECTRONS[52] = 2;
   }

   /**
    * Leaves m null, so setMol or the setMol request must come before aromatize, which dereferences
    * m at once.
    */
   public Aromata()
   {
      init();
   }


   /**
    * The caller's graph is used as both the working and the original graph until coordinate bonds
    * force a copy.
    */
   public Aromata(MoleculeGraph m)
   {
      this.m = m;
      m_orig = m;
      init();
   }


   /**
    * Read by the next aromatize call in the general, basic and loose paths; the substructure path
    * never looks at it.
    */
   public final void setAmbiguousGeneralAromatization(boolean replaceAnyBonds)
   {
      this.replaceAnyBonds = replaceAnyBonds;
   }




   /**
    * Dispatches a named request.
    * @param serialno the request name
    * @param param the request parameter
    * @return the requested value or null
    */
   public Object callback(String serialno, Object param)
   {
      // A null request name is ignored and answered with null.
      if (serialno == null)
      {
         return null;
      }

	  // Only the get requests return a value; every other branch falls through to the final return
	  // null.
	  if (serialno.equals("setMol")) {
		  setMol((MoleculeGraph) param);
	  }

	  else if (serialno.equals("aromatize")) {
		  // Clearing first keeps ring arrays from an earlier run from surviving when the chosen
		  // mode does not set them again.
		  init();
		  //param==null if Princ. method: aromatize
		  if (param==null) {
			  aromatize();
		  } else if (param instanceof Integer[]) {
			  Integer[] args = (Integer[])param;
			  // An Integer[] with fewer than three elements does nothing beyond the init above.
			  if (args.length>2) {
				  //flags from bit 0.. :
				  //1st: 01 = aromatize bonds, 02 = remove non-aromatic rings
				  //3rd-5th: 01=basic 02=general 03=loose 04=substructure (consts AROM_BASIC, AROM_GENERAL, AROM_LOOSE, AROM_SUBSTRUCTURE)
				  int flags = args[0];
				  int minRingLen=args[1];
				  int maxRingNum=args[2];
				  // Example: flags 9 is binary 1001, so bonds are applied, non-aromatic rings are
				  // kept, and (9 & 28) >> 2 = 8 >> 2 = 2 selects AROM_GENERAL; the run collects
				  // complete ring lists because the last argument is true.
				  int aromMethod = (flags&28)>>2; //(0000 0000 0000 0001 1100)b

				  aromatize((flags&1)!=0, (flags&2)!=0, minRingLen, maxRingNum, aromMethod, true);
			  }
		  } else aromatize(); //other parameter types: general aromatization

	  } else if (serialno.equals("getRings")) {
         return getRings();
	  } else if (serialno.equals("getAromRings")) {
         return getAromRings();
	  } else if (serialno.equals("getNonAromRings")) {
         return getNonAromRings();
	  } else if (serialno.equals("getGrinvCC")) {
         // Boxed copy of the current value; the set requests below unbox param, so a null param
         // throws NullPointerException and a non-Long one ClassCastException.
         return new Long(grinvCC);
	  } else if (serialno.equals("setGrinvCC")) {
         grinvCC = ((Long) param).longValue();
	  }

	  else if (serialno.equals("getDaylightGrinvCC")) {
         return new Long(daylightGrinvCC);
	  } else if (serialno.equals("setDaylightGrinvCC")) {
         daylightGrinvCC = ((Long) param).longValue();
	  }

	  else if (serialno.equals("getMDLGrinvCC")) {
         return new Long(mdlGrinvCC);
	  } else if (serialno.equals("setMDLGrinvCC")) {
         mdlGrinvCC = ((Long) param).longValue();
	  }

	  else
	  {
         // Named requests set the molecule, run one fixed configuration without complete ring
         // detection, then read the code from m, which is the coordinate-free copy when one was
         // made; generalAromatize stores it in daylightGrinvCC, the other three in grinvCC.
         if (serialno.equals("generalAromatize")) {
			 setMol((MoleculeGraph) param);
			 aromatize(true, true, -1, RINGNUMBERLIMIT, AROM_GENERAL, false);
			 daylightGrinvCC = m.getGrinvCC();
		 } else if (serialno.equals("basicAromatize")) {
			 setMol((MoleculeGraph) param);
			 aromatize(true, true, 18, RINGNUMBERLIMIT, AROM_BASIC, false);
			 grinvCC = m.getGrinvCC();
		 } else if (serialno.equals("mdlAromatize")) {
			 setMol((MoleculeGraph) param);
			 aromatize(true, true, 18, RINGNUMBERLIMIT, AROM_LOOSE, false);
			 grinvCC = m.getGrinvCC();
		 }

		 else if (serialno.equals("substrAromatize")) {
			 setMol((MoleculeGraph) param);
			 // The substructure branch of aromatize uses its own fixed ring search, so the ring
			 // size and number passed here have no effect.
			 aromatize(true, true, 18, -1, AROM_SUBSTRUCTURE, false);
			 grinvCC = m.getGrinvCC();
		 } else if (serialno.equals("checkAmbiguity")) {
			 // The Boolean is auto-unboxed, so a null param throws NullPointerException.
			 setAmbiguousGeneralAromatization((Boolean) param);
	     }
      }
      return null;
   }

   /**
    * Resets the ring results and the saved bond types.
    */
   private final void init()
   {
      // The aromRing and nonAromRing vectors are not touched here; the paths that use them empty
      // or replace them themselves.
      aromRingIdx = null;
      nonAromRingIdx = null;
      originalBondType = null;
   }

   /**
    * Resets grinvCC and daylightGrinvCC to -1 but leaves mdlGrinvCC as it was.
    */
   public final void setMol(MoleculeGraph molgr) {
	  m = molgr;
      m_orig = m;
      grinvCC = -1;
      daylightGrinvCC = grinvCC;
      init();
   }



   /**
    *  return a 2D int array of aliphatic ring atoms.
    *  Each row consits of the atom numbers in the ring.
    * @return the aliphatic ring info.
    */
   public final int[][] getNonAromRings()
   {
      // Returns the stored array itself; it is null until a run sets it: basic and loose runs
      // always do, the general and detection-only paths only with completeringdetection, and the
      // substructure path never does.
      return (nonAromRingIdx);
   }




   /**
    *  This method returns the ring info.
    *
    * @return    2D array of ring indeces each row consists of the
    *      atom numbers
    */
   public final int[][] getAromRings()
   {
      return (aromRingIdx);
   }



   /**
    *  get el array of ring atom numbers.
    *  The first el[0] is the result of the
    * getAromRings() and second el[1] is the result of the
    * getNonAromRings().
    * @return    int[][][] containing aromatic ring info at el[0],
    *      and aliphatic ring infot at el[1]
    */
   public final int[][][] getRings()
   {
      // Both slots hold the live arrays, so either may be null under the same conditions as the
      // single getters.
      int el[][][] = new int[2][][];
      el[0] = aromRingIdx;
      el[1] = nonAromRingIdx;
      return el;
   }



   /**
    *  Princ. method: aromatize
    */
   public final void aromatize()
   {
      // General rules with no ring size limit, bonds applied, and no complete ring detection, so
      // the ring getters stay null after this call.
      aromatize(true, true, -1, RINGNUMBERLIMIT, AROM_GENERAL, false);
   }




   /**
    * Aromatize with given parameters.
    *
    * @param    applyBonds    if true the mol. changes to aromatized
    * @param    dropNonAromatic    if true the aliphatic rings will not be
    *      put into the nonAromRingIdx
    * @param    ringSize    ring size limit of the ring search
    * @param    NumberOfRings    ring number limit
    * @param    method    AROM_BASIC, AROM_GENERAL, AROM_LOOSE or AROM_SUBSTRUCTURE
    * @param    completeringdetection    if true the aromatic and aliphatic rings are collected
    */
   public final void aromatize
   (
      boolean applyBonds,
      boolean dropNonAromatic,
      int ringSize,
      int NumberOfRings,
      int method,
      boolean completeringdetection
   )
   {
      // Scanned from the last bond down; the first coordinate bond found is enough to decide that
      // a copy is needed.
      boolean coords = false;
      for(int i = m.getBondCount() - 1; i >= 0; --i){
           if(m.getBond(i).isCoordinate()) {
             coords = true;
             break;
           }
        }
	  // From here on m is the copy, so all bond indices below refer to the copy and not to the
	  // caller's graph.
	  if(coords) m = removeCoordinativeBonds(m);

     // Looked up as bt[a][b] to get the index of the bond between two neighbouring ring atoms.
     int bt[][] = m.getBtab();
     int n = m.getBondCount();
     // Saved before any bond is changed, because classification itself rewrites bonds and the
     // later restore steps need the untouched types.
     originalBondType = new int[n];
     int tmp;
     for(int i = 0; i < n; i++) {
        tmp = m.getBond(i).getType();
        originalBondType[i] = tmp;
     }
     if(method == AROM_GENERAL) {
        if (logger.isLoggable(Level.FINE) && DEBUG_DAYLIGHT) logger.fine("General aromatization");
        // General mode tests only the SSSR rings here; the full ring search happens afterwards and
        // only for detection.
        int r[][] = m.getSSSR();
        // Returns the indices of bonds lying in aromatic rings, or null when there are no rings or
        // neither applyBonds nor completeringdetection asks for the set.
        BitSet aromatic = daylightAromatizationWithBitSet(m, applyBonds, dropNonAromatic, NumberOfRings, r, completeringdetection, bt, originalBondType, replaceAnyBonds);
        // Every ring from the full search is then sorted by whether all of its bonds are in that
        // set.
        if(completeringdetection) searchAromaticAliphaticRings( new FindAllRings(m), aromatic,  ringSize,  NumberOfRings, bt);
     } else if(method == AROM_BASIC || method == AROM_LOOSE) {

        if (logger.isLoggable(Level.FINE) && DEBUG_CXN)  logger.fine("Beldetia or Loose aromatization");
        boolean anyChanged = false;
        // The vectors are reused across runs and emptied rather than reallocated.
        if(aromRing == null) aromRing = new Vector();
        else  aromRing.removeAllElements();
        if(nonAromRing == null) nonAromRing = new Vector();
        else nonAromRing.removeAllElements();
        FindAllRings far = new FindAllRings(m);
        far.startRingSearch(ringSize, dropNonAromatic, NumberOfRings);
        int[][] r = far.getRings();
        MolBond bond;
        int udt[];
        // With replaceAnyBonds, every any bond (type 0) in a ring is set to aromatic first, so
        // rings holding such bonds can pass the bond-based tests; anyChanged records that these
        // bonds must later be turned into query types or restored.
        if(replaceAnyBonds){
			for (int i = r.length - 1; i >= 0; --i) {
				udt = r[i];
				int len = udt.length;
				for (int idx = 0; idx < len; idx++) {
					int a1 = udt[idx];
					int a2 = udt[(idx + 1) % len];
					bond = m.getBond(bt[a1][a2]);
					if (bond.getType() == 0) {
						//any bond in a ring becomes aromatic
						bond.setFlags(4, 15);
						anyChanged = true;
					}
				}
			}
		}
        // First pass: accepted rings get aromatic bonds at once, and later rings in this loop and
        // in the passes below already see those bonds.
        for (int i = r.length - 1; i >= 0; --i)
        {
         	// Loose mode uses the MDL electron count, basic mode the Beldetia rules.
         	if(method == AROM_LOOSE? isMDLAromatic(r[i], m, bt): isCxnAromatic(r[i], m, bt)) {
               aromRing.addElement(r[i]);
               setAromRing(m, r[i], bt);
            }
            else nonAromRing.addElement(r[i]);
         }
         int c;
         // Repeat passes over the remaining rings, because isAromatic also accepts rings whose
         // bonds are all aromatic already, or five rings with one single bond between aromatic
         // ones, and these can only succeed after neighbours were aromatized.
         while(true) {
               c = nonAromRing.size();
               for(int i = c -1; i >= 0; --i) {
                  int [] elr = (int[])nonAromRing.elementAt(i);
                  if(isAromatic(method, elr, m, bt)) {
                     setAromRing(m, elr, bt);
                     aromRing.addElement(elr);
                     nonAromRing.remove(i);
                  }
               }
              // A pass that moved no ring leaves the size unchanged and ends the loop; every other
              // pass shrinks the list, so the loop always terminates.
              if(c <= nonAromRing.size()) break;
          }

        // Classification already rewrote bonds through setAromRing, so without applyBonds every
        // bond is put back to its saved type.
        if(!applyBonds) {
            resetToOriginal(originalBondType, m);
        } else {
            c = aromRing.size();
            //Clear the query aromaticity of the atoms in the aromatic rings.
            for(int i = 0; i < c; i++)
               setAromAtoms(m, (int[])aromRing.elementAt(i));
            //any bonds were replaced: turn them into query bonds in the aromatic rings
            if(anyChanged) {
                // Replaced any bonds become query bond types in aromatic rings and go back to any
                // bonds in the other rings.
                setQueryAromaticBonds(m, aromRing, originalBondType);
                //and restore them in the aliphatic rings
                c = nonAromRing.size();
                for(int i = 0; i < c; i++)
                   resetAnyBonds(m, (int[])nonAromRing.elementAt(i),originalBondType, bt);
            }
        }
        // With dropNonAromatic the non-aromatic list becomes an empty array rather than null.
        if(!dropNonAromatic) {
			nonAromRingIdx = new int[nonAromRing.size()][];
			nonAromRing.toArray(nonAromRingIdx);
        } else nonAromRingIdx = new int[0][];
        aromRingIdx = new int[aromRing.size()][];
        aromRing.toArray(aromRingIdx);
     } else if(method == AROM_SUBSTRUCTURE) {
          // Substructure mode searches rings with fixed arguments, sets bonds of accepted rings
          // aromatic whatever applyBonds says, and fills only the vectors, not the ring arrays.
          if (logger.isLoggable(Level.FINE) && DEBUG_CXN) logger.fine("Substructure aromatization");
          if(aromRing == null) aromRing = new Vector();
          else  aromRing.removeAllElements();

          if(nonAromRing == null) nonAromRing = new Vector();
          else  nonAromRing.removeAllElements();
          FindAllRings far = new FindAllRings(m);
          far.startRingSearch(9, true, -1);
          int[][] r = far.getRings();
          for(int i= r.length - 1; i >= 0; --i) {
              if(isSubstrAromatic(r[i], m, bt)) {
                 aromRing.addElement(r[i]);
                 setAromRing(m, r[i], bt);
              } else nonAromRing.addElement(r[i]);
          }
     } else {
          // Any other method value changes no bond; with completeringdetection it only sorts rings
          // by the bonds that are already of the aromatic type.
          if (logger.isLoggable(Level.FINE) && DEBUG_RINGDET) logger.fine("No aromatization just aromatic and aliphatic ring detection.");
          if(completeringdetection) {
              int n2 = m.getBondCount();
              BitSet aromaticBondTable = new BitSet(n2);
              for(tmp = 0; tmp < n2; tmp++) {
                 if(m.getBond(tmp).getType() == AROMBOND) aromaticBondTable.set(tmp);
              }
              searchAromaticAliphaticRings( new FindAllRings(m), aromaticBondTable,  ringSize,  NumberOfRings, bt);
          }
     }


      //coordinate bonds were removed on a copy, transfer bond info back
      if (m!=m_orig)
         transferInfo(m,m_orig);
   }

   /**
    * Runs a full ring search that keeps non-aromatic rings and splits the rings by the given
    * aromatic bond set.
    */
   void searchAromaticAliphaticRings(FindAllRings far, BitSet aromatic, int ringSize, int NumberOfRings, int[][] bt) {
      far.startRingSearch(ringSize, false, NumberOfRings);
      int[][] r = far.getRings();
      // A null or empty set means no bond is aromatic, so the search result is used directly as
      // the non-aromatic list.
      if(isEmpty(aromatic)) {
           //all rings are aliphatic
           aromRingIdx = new int[0][0];
           nonAromRingIdx = r;
       } else {
           aromRing = new Vector();
           nonAromRing = new Vector();
           separateAromNonaromRings(r, aromRing, nonAromRing, aromatic, bt);
           aromRingIdx = new int[aromRing.size()][];
           aromRing.toArray(aromRingIdx);
           nonAromRingIdx = new int[nonAromRing.size()][];
           nonAromRing.toArray(nonAromRingIdx);
       }
   }



  /**
   * Tests each SSSR ring alone with isDaylightAromatic, keeps aromatic and undecided rings, lets
   * generateRingSets try fused combinations of them, then sets or collects the bonds of all rings
   * found aromatic. The returned set holds bond indices of aromatic rings and is null when no set
   * was requested.
   */
  static final BitSet daylightAromatizationWithBitSet(MoleculeGraph m, boolean applybonds, boolean du1, int NumberOfRings, int r[][], boolean fBGexists, int [][]bt , int[] originalBondType, boolean replaceany) {
     if (logger.isLoggable(Level.FINE) && DEBUG_DAYLIGHT) logger.fine("General aromatization with bitset");
     boolean anyChanged = false;
     int n = r.length;

     // No rings means nothing to mark; callers treat null like an empty set.
     if(n == 0) return null;

     int aromRingI[][] = new int[n][];

     int am = m.getAtomCount();

     boolean isAromatic[] = new boolean[n];

     // Shared by every ring test of this run, so each atom's state is worked out once; a state of
     // 0 means not yet calculated.
     int atomState[] = new int[am];

     int ringSize[] = new int[n];
     BitSet daylightRingBitSet[] = new BitSet[n];

     int count = 0;

     MolBond bond;


     // Marks every atom of any SSSR ring; the electron helpers use it to tell double bonds that
     // leave the ring system.
     boolean[] outerRingAtoms = new boolean[am];
     setAllRingAtomIdxes(outerRingAtoms, r);


     for(int i = 0; i < n; i++) {
       int udt[] = r[i];
       int len = udt.length;
       ringSize[i] = len;
       daylightRingBitSet[i] = new BitSet(am);
       for(int idx = 0; idx < len; idx++) {
           int a1 = udt[idx];
           daylightRingBitSet[i].set(a1);
           // Same any-bond replacement as in the basic and loose path, applied ring by ring while
           // the atom bit sets are built.
           if(replaceany) {
             int a2 = udt[(idx + 1) % len];
             bond = m.getBond(bt[a1][a2]);
             if(bond.getType() == 0) {
               //any bond in a ring becomes aromatic
               bond.setFlags(4, 15);
               anyChanged = true;
             }
          }
       }

       // Each ring is classified on its own first, with no property name, so ambiguous atoms end
       // the test early as unknown.
       int stat = isDaylightAromatic(daylightRingBitSet[i], m, outerRingAtoms, atomState, null);
       // Aromatic and undecided rings are moved to the front of aromRingI and daylightRingBitSet,
       // with count holding their number; only aromatic ones get isAromatic set.
       if(stat == DL_AROMATIC) {
          isAromatic[count] = true;
          aromRingI[count] = udt;
          daylightRingBitSet[count++] = daylightRingBitSet[i];
       } else {
         //this is an aliphatic ring:
         if(stat == DL_ALIPHATIC) {
          // An aliphatic ring is dropped from further testing and its replaced any bonds go back
          // to any bonds.
          if(anyChanged) resetAnyBonds(m, udt,originalBondType, bt);
        } else {
            //unknown or ambiguous
            aromRingI[count] = udt;
            daylightRingBitSet[count++] = daylightRingBitSet[i];
        }

       }
       if(logger.isLoggable(Level.FINER) && DEBUG_DAYLIGHT) logger.finer("Ring " + toString(udt) + " " +(stat == DL_AROMATIC? "aromatic" : stat == DL_ALIPHATIC? "aliphatic" : " other"));
    }

    // Only the compacted rings take part in the fused set search.
    generateRingSets(m, count, ringSize, daylightRingBitSet, isAromatic, outerRingAtoms, atomState, NumberOfRings);
    BitSet ret = null;
    if(applybonds || fBGexists) {
        ret = new BitSet(m.getBondCount());
        for(int i = 0; i < count; i++) {
           if(isAromatic[i]) {
               if(logger.isLoggable(Level.FINER) && DEBUG_DAYLIGHT) logger.finer("GENERAL aromatic " + toString(r[i]));
               setAromRing(m, aromRingI[i], bt, applybonds, fBGexists, ret);
           }
        }
        // With applybonds, replaced any bonds become query types in aromatic rings and are
        // restored elsewhere; without it the whole molecule goes back to the saved types.
        if(anyChanged){
          if(applybonds){
			for(int i = 0; i < n; i++) {
				if(isAromatic[i]) setQueryAromaticBonds(m, aromRingI[i], originalBondType, bt);
			   	else if(aromRingI[i] != null) resetAnyBonds(m, aromRingI[i],originalBondType, bt);
			}
		  }
		  else{
		  	  resetToOriginal(originalBondType, m);
		  }
		}
	}

   return ret;
  }


  /**
   * For each ring still undecided, grows a list of pairs (atom bit set, ring index bit set) by
   * adding rings that share an atom, and tests each merged atom set as one ring. If the union is
   * aromatic, every ring in its index set is marked aromatic. Example: two rings undecided alone
   * whose merged atoms count 10 electrons give 10 % 4 = 2, so both become aromatic.
   */
  static final void generateRingSets(MoleculeGraph m, int n, int ringSize[], BitSet daylightRingBitSet[], boolean isAromatic[], boolean outerRingAtoms[], int atomState[], int maxSSSRnumber) {
    if(logger.isLoggable(Level.FINER) && DEBUG_DAYLIGHT) logger.finer("generateRingSets, ring number limit " + maxSSSRnumber);
    int ma = m.getAtomCount();
    int na = n;
    // Nothing to combine with one ring, or when the ring count already reaches a non-negative
    // limit; a limit of 0 therefore disables the search.
    boolean circlearound = n > 1;
    int num = n;
     if(maxSSSRnumber >= 0) {
         if(num >= maxSSSRnumber) circlearound = false;
     }
     if(!circlearound) return;
     boolean nonAromatic[] = new boolean[na];

     boolean done = true;
     // Each ring starts with a single pair: its own atoms and a set holding only its own index.
     Vector arompairs[] = new Vector[na];
     BitSet tmp;
     for(int i = na -1; i >= 0; --i) {
        arompairs[i] = new Vector();
        arompairs[i].addElement(daylightRingBitSet[i]);
        tmp = new BitSet(na);
        tmp.set(i);
        arompairs[i].addElement(tmp);
     }

     // Each pass extends every pending ring's combinations by one more sharing ring.
     while(done) {
        for(int i = 0; i < na; ++i) {
         // Rings already aromatic or already exhausted are marked finished and their pairs
         // dropped.
         if(isAromatic[i] || nonAromatic[i]) {
            arompairs[i].removeAllElements();
            nonAromatic[i] = true;
         } else {
            Vector pairs = arompairs[i];
            BitSet bs1, bs2;
            generateRingsBitSets(ma, na, daylightRingBitSet, pairs);
            for(int idx = pairs.size() - 1; idx >= 0; --idx) {
                 // The list alternates atom sets at even positions and index sets at odd ones, so
                 // idx - 1 and idx read one pair and the extra decrement steps over it.
                 bs1 = (BitSet)pairs.elementAt(idx - 1);
                 bs2 = (BitSet)pairs.elementAt(idx);
                 if(isDaylightAromatic(bs1, m, outerRingAtoms, atomState, null) == DL_AROMATIC) {
                     setSSSRtoAromatic(bs2, isAromatic);
                 }
                 --idx;
                 ++num;
                 //Check for limit, because the number of ring pairs can grow large.
                 if(maxSSSRnumber > 0 && num >= maxSSSRnumber) return;
             }
         // A ring with no combination left to extend is finished.
         nonAromatic[i] = pairs.size() == 0;
         }
     }//next i
      // Another pass runs while any ring is not yet finished.
      done = false;
      for(int i = 0; i < na; ++i) {
         done = !nonAromatic[i];
         if(done) break;
      }
   }
}

  /**
   * Replaces every pair in the list by its extensions with one more ring whose atoms overlap the
   * pair's atoms and which is not yet in its index set; new pairs go to the end and are not
   * revisited in this call.
   */
  static final void generateRingsBitSets(int ma, int n, BitSet ringb[], Vector pairs) {
     BitSet pr1, pr2, pair1, pair2, tmp;
     for(int idx = pairs.size() - 1; idx >= 0; --idx) {
           pair2 = (BitSet)pairs.elementAt(idx);
           pairs.removeElementAt(idx);
           --idx;
           pair1 = (BitSet)pairs.elementAt(idx);
           pairs.removeElementAt(idx);
           pr1 = (BitSet)pair1.clone();
           tmp = (BitSet)pair1.clone();
           // pr2 and tmp are the same object: and() reduces it to the overlap with ring i, and the
           // or with pair1 after the branch restores it to pair1, since the overlap is a subset of
           // pair1.
           for(int i = 0; i < n; ++i) {
                 pr2 = tmp;
                 pr2.and(ringb[i]);
                 if(!isEmpty(pr2)) {
                    // Rings already in the combination are skipped, so no ring is added twice.
                    if(!pair2.get(i)) {
                        pr1.or(ringb[i]);
                        tmp = (BitSet)pair2.clone();
                        tmp.set(i);
                        // Duplicates are detected by the ring index set alone, so the same
                        // combination reached in another order is added once.
                        if(notYetGenerated(pairs, tmp)) {
                           pairs.addElement(pr1);
                           pairs.addElement(tmp);
                        }
                        // pr1 now belongs to the list, so a fresh copy of pair1 is needed for the
                        // next extension.
                        pr1 = (BitSet)pair1.clone();
                     }
               }
               tmp = pr2;
               tmp.or(pair1);
           }
     }
  }

  /**
   * Steps by two from the last element down to index 1, comparing only the ring index sets at odd
   * positions; an empty list returns true.
   */
  static final boolean notYetGenerated(Vector v, BitSet tmp) {
           int s = v.size();
           for(int i = s - 1; i > 0; --i) if(tmp.equals(v.elementAt(i--))) return false;
           return true;
  }

   static final boolean isAromatic
   (
        int method,
        int[] el,
        MoleculeGraph m,
        int bt[][]
   ) {
        // Besides the electron count, the Beldetia rules accept rings whose bonds are all aromatic
        // already and five rings with one single bond between aromatic bonds, as in azulene.
        if(method == AROM_LOOSE) return isMDLAromatic(el, m, bt);
        return isCxnAromatic(el, m, bt) ||
                hasOnlyAromBonds(el, m, bt) ||
                isAzuleneRing(el, m, bt);
   }

   /**
    * Basic rule set: each ring atom must be sp2 and pass FindAllRings.aromAtom, an atom in one
    * ring double bond adds one electron, an atom with none adds a count by atno and charge, and
    * any other case rejects the ring. Example: four atoms in ring double bonds (4) plus a neutral
    * atno 7 atom of valence 3 (2) give 6, and 6 % 4 = 2.
    */
   static final boolean isCxnAromatic(int udt[], MoleculeGraph m, int[][] bt) {
     int k = 0; //k is the number of electrons counted for the ring
     int i = 0;
     int elec = 0; //number of double bonds of the current atom inside the ring
	 int elec_ = 0; //electrons of the previous list member
     MolAtom a;
     int atno;
     int len = udt.length;
     int anyatoms = 0;
     // Rings shorter than five atoms are never aromatic here.
     if(len < 5) return false;
     label1: for  (i = 0; i < len; i++) {
         a = m.getAtom(udt[i]);
         if(!sp2(a)) return false;
         atno = a.getAtno();
         if(!FindAllRings.aromAtom(a)) return false;
         // 1 means exactly one of the atom's two ring bonds is double or aromatic; 0 means both
         // are single; 2 or 10 reject the ring below.
         elec = doubleBondNumberInRing(i,udt, m, bt);
         if(elec==1){
			 // A list atom adds one electron only if some list member passes aromElements;
			 // otherwise it adds nothing but does not reject the ring.
			 if(atno == 128){
	             int[] el999 = null;
	             el999 = a.getList();
	             int ssize = el999.length;
	             int a1;
	             for ( a1 = 0; a1 < ssize; a1++) {
					if(FindAllRings.aromElements(el999[a1])){
                        ++k;
                        break;
                    }
	             }
             }
             else ++k;
         }
         else if(elec==0){
			 // An atom with no double bond in the ring may still carry at most one double or type
			 // 7 bond elsewhere.
			 if(doubleBond(a, m) <= 1){
			    // Atoms marked query-aromatic are counted so they can make up a shortfall in the
			    // final test.
			    if(a.getQueryAromaticity() == 1) ++anyatoms;
				int atno_;
			    int el9[] = null;
			    //one aromatic atom
			    int numOfAtoms = 1;
				if(atno == 128){
	                el9 = a.getList();
	                numOfAtoms = el9.length;
	            }else if(atno == 129) return false;
	            for(int tmpI = 0; tmpI < numOfAtoms; ++tmpI) {
	                atno_ = el9 == null? atno: el9[tmpI];
	                int charge = a.getCharge();
	                int dang = 0;
	                // Only neutral atoms of valence below 4 take their count from ELECTRONS;
	                // charged ones fall through to the atno checks.
	                if(charge == 0 && a.getValence() < 4 && atno_ < 138) dang = ELECTRONS[atno_];
	                // Every member of a list atom must add the same count as the first, else the
	                // ring is rejected; only the first member's count is added.
	                if(tmpI !=0 && dang != elec_) return false;
	                elec_ = dang;
	                if(dang != 0) {
	                   if(tmpI==0) k+=dang;
	                }else if(atno_ == 5){
		                         // A neutral atno 5 atom adds no electrons and keeps the ring
		                         // possible.
		                         if(charge != 0) return false;
	                }
	                else if(atno_ == 6) {
	                      // atno 6 adds two electrons with charge -1, none with charge +1, and
	                      // rejects the ring otherwise.
	                      if(charge == -1 && tmpI == 0) k += 2;
	                      else if(charge != 1) return false;
	                }
	                else if(atno_ == 7){
	                     // A charged atno 7 atom is accepted only with charge -1, adding two
	                     // electrons.
	                     if(charge == -1 && tmpI == 0) k += 2;
	                     else return false;
	                } else return false;

	            }//next contained atoms in the list
		        continue label1;
		        }
			   return false;
			}
	    else return false;
	 }//next atom

    // Example: six electrons leave 2 and pass; four electrons leave 0, which passes only if at
    // least one query-aromatic atom was counted.
    int remaining = k%4;
    //aromatic if the electron count is 4n+2 or query aromatic atoms can complete it
    if(remaining == 2) return true;
    if(remaining < anyatoms) return true;
    return false;
}



  /**
   * Strict substructure test: every atom must have exactly one double or aromatic ring bond and
   * must not be atno 1, so k equals the ring length and only lengths like 6 or 10 pass, while 5 or
   * 8 fail.
   */
  static final boolean isSubstrAromatic(int udt[], MoleculeGraph m, int bt[][]) {
     int k = 0; //k is the expected number of electrons for aromaticity
     int i = 0;
     int c = 0; //availability of double bonds concerning the current atom
     MolAtom a;
     int atno;
     int len = udt.length;
     if(len < 5) return false;
     for(i = 0; i < len; i++) {
        a = m.getAtom(udt[i]);
        atno = a.getAtno();
        if(atno == 1) return false;
        c = doubleBondNumberInRing(i,udt, m, bt);
        if(c != 1) return false;
        ++k;
     }
     return k % 4 == 2;
  }

  /**
   * Each atom in one ring double bond adds one electron, an atom with both ring bonds single adds
   * two unless it is an uncharged or positive atno 6 atom, and anything else rejects the ring.
   * Example: four atoms of one ring double bond each plus one atom with two single bonds give 4 +
   * 2 = 6, which passes.
   */
  static final boolean isMDLAromatic(int udt[], MoleculeGraph m, int bt[][]) {
     int k = 0; //k is the expected number of electrons for aromaticity
     int i = 0;
     int c = 0; //availability of double bonds concerning the current atom
     MolAtom a;
     int atno;
     int len = udt.length;
     if(len < 5) return false;
     for(i = 0; i < len; i++) {
        a = m.getAtom(udt[i]);
        atno = a.getAtno();
        if(atno == 1) return false;
        c = doubleBondNumberInRing(i,udt, m, bt);
        if(c == 1) ++k;
        else if(c != 0) return false;
        else {
           if(atno == 6 && a.getCharge() != -1) return false;
           k+=2;
        }

     }
     return k % 4 == 2;
  }

 //Classifies the ring given by its atom bit set as DL_AROMATIC, DL_ALIPHATIC or DL_UNKNOWN.
 public static final int isDaylightAromatic(BitSet aromstr, MoleculeGraph m, boolean outerRingAtom[], int atomState[], String testNotAtoms) {
     if(logger.isLoggable(Level.FINER) && DEBUG_DAYLIGHT) logger.finer("START new ring, size " + aromstr.cardinality());
	 int glock = 0;
     MolAtom a;
     int doc[] = new int[3];
     int elecs = 0;
     int anyatoms = 0;
     boolean anyCircuit = false;
     int cnt = 0;
     int k = 0;
     int state;
     int atno;

      //this part calculates the electrons
      int n = m.getAtomCount();
      for(int i = 0; i < n; ++i) {
         // Only atoms in the ring's bit set take part; cnt counts them.
         if(!aromstr.get(i)) continue;
          ++cnt;
         state = atomState[i];
         // A state of 0 is recomputed, so an atom whose helper returned zero electrons is
         // evaluated again in later ring tests.
         if(state == 0) {
            a = m.getAtom(i);
            atno = a.getAtno();
            k = 0;
            state = DL_ALIPHATIC;
            // A bond-level verdict from queryNonaromaticRingAtom wins over electron counting.
            if((k = queryNonaromaticRingAtom(a, aromstr, m, outerRingAtom, testNotAtoms)) != 0){ state = k; }
            else if(isDaylightAromaticAtom(atno) && sp2(a)) {
                 state = electronsAdded(m, i, outerRingAtom, doc,atomState,testNotAtoms);
            }
            else if(testNotAtoms != null){
				// When a property name is given, link nodes and the other markush-like atoms are
				// marked and left undecided.
				if(aromElementsMarkushExt(a)) {
                     a.setQProp(testNotAtoms,1);
                   state = AMBIGUOUS_ATOM;
                }
            }
            // doc is reused for every atom, and its ligand slot must not carry over to the next
            // one.
            doc[2] = 0;
            atomState[i] = state;
          }
         if(logger.isLoggable(Level.FINEST) && DEBUG_DAYLIGHT) logger.finest(" atom " + i + " " + (state == DL_ALIPHATIC ?  "DL_ALIPHATIC" : state == DL_UNKNOWN ?  "DL+UNKNOWN" : state == QUERYAROMATOM ? "QUERYAROMATOM" : state == AMBIGUOUS_ATOM ? "AMBIGUOUS_ATOM" : state == AMBIGUOUS_BOND ? "AMBIGUOUS_BOND" : state == ATOM_ADDING_0_ELECTRONS ? "ATOM_ADDING_0_ELECTRONS"  : state == AROMATOM_ADDING_0_ELECTRONS ? "AROMATOM_ADDING_0_ELECTRONS" : state == AROMATOM_ADDING_2_ELECTRONS ? "AROMATOM_ADDING_2_ELECTRONS" :  state == AROMATOM ? "AROMATOM" :  "electrons "+ state));
         // One aliphatic atom makes the whole ring aliphatic.
         if(state == DL_ALIPHATIC) return DL_ALIPHATIC;
         if(state == DL_UNKNOWN) anyCircuit = true;
         else if(state == QUERYAROMATOM) ++anyatoms;
         else if(state == AMBIGUOUS_ATOM) anyCircuit = true;
         else if(state == AMBIGUOUS_BOND) anyCircuit = true;
         else if(state == ATOM_ADDING_0_ELECTRONS) ;
         else if(state == AROMATOM_ADDING_0_ELECTRONS) ++glock;
		 else if(state  ==  AROMATOM_ADDING_2_ELECTRONS) {++glock; elecs+= 2;}
         else if(state == AROMATOM) {++glock;  ++elecs;}// aromatic
         else elecs += state;

         // Without a property name there is nothing to mark, so the first ambiguous atom decides
         // at once.
         if(testNotAtoms == null && anyCircuit) return DL_UNKNOWN;

         }
      if(anyCircuit) return DL_UNKNOWN; //DL_UNKNOWN
      int modules = elecs%4;
   if(logger.isLoggable(Level.FINER) && DEBUG_DAYLIGHT) {
		logger.finer("Ossz e- "+elecs+" " + modules + " " + aromstr.toString());
		logger.finer("return " +
			(
				modules == 2? "DL_AROMATIC" :
				modules > 2 && modules <= anyatoms % 4 ? "DL_AROMATIC" : "DL_UNKNOWN"
			)
			);
	}
   // Example: six atoms in ring double bonds give 6 % 4 = 2 and the ring is aromatic.
   if(modules == 2) return DL_AROMATIC;
   // A remainder of 3 can still pass when at least three query-aromatic atoms, counted mod 4, can
   // complete it.
   if(modules > 2 && modules <= (anyatoms % 4)) return DL_AROMATIC;
   return DL_UNKNOWN; //DL_UNKNOWN
 }

 /**
  * Counts electrons for an sp2 candidate atom: atoms with more than three bonds are aliphatic,
  * atoms with a double or aromatic bond are judged by where that bond goes, and atoms without one
  * by electronsWithoutDoubleBond. The doubleBonds array is filled by hasDoubleBond and read below.
  */
 static final int electronsAdded(MoleculeGraph m, int inda, boolean outerRingAtom[], int []doubleBonds, int [] atomState, String autoCalculable) {
      int electrons = 0;
	  MolAtom a = m.getAtom(inda);
      int edgeCount =  a.getBondCount();
      if(edgeCount > 3) return DL_ALIPHATIC;
      int charge = a.getCharge();
      int atno = a.getAtno();

      //the atom has a double bond or aromatic bonds
      if(hasDoubleBond(doubleBonds, a, m, outerRingAtom, autoCalculable)!=0){
		if(doubleBonds[2]==AROMATOM ) return AROMATOM;
        // Double bonds to ring atoms, found by subtracting those that leave the ring system.
        int a2e = doubleBonds[0] - doubleBonds[1];
        int ii = doubleBonds[2];
        MolAtom n;
        if( ii == AMBIGUOUS_BOND ) {
           if(autoCalculable == null) return DL_UNKNOWN;
           return AMBIGUOUS_BOND;
        }
        // More than one double bond leaving the ring system, or more than one inside it, makes the
        // atom aliphatic.
        if(doubleBonds[1] > 1) return DL_ALIPHATIC;
        if(a2e > 1) return DL_ALIPHATIC;
        n = ii >= 0? m.getAtom(ii): null;
        if(a2e > 0) { //Double bond is in ring
           // atno 16 counts one electron only as a cation of valence 3.
           if(atno == 16) {
               if(charge == 1 && a.getValence() == 3)
                  electrons = 1;
               else return DL_ALIPHATIC;

          } else if(atno == 7 || atno == 15) {
			  // atno 7 or 15 counts one electron as a cation of valence 4, neutral with valence 3,
			  // or neutral with valence 5 when its double bond leaving the ring system goes to an
			  // atno 8 atom.
			  if( (charge == 1 && a.getValence() == 4  ) ||
			      (charge == 0 && (a.getValence()==3 || (a.getValence()==5 && ii >=0 && n.getAtno()==8 )) )
			  ) electrons = 1;
			  else return DL_ALIPHATIC;
		  }
          else if(atno == 128){

		      int []sp_tmp = null;
		      sp_tmp = a.getList();

		      // A list atom counts one electron if any member passes aromElements.
		      for(int a1 = 0; a1 < sp_tmp.length; ++a1 ) {
				if(FindAllRings.aromElements(sp_tmp[a1])){
					++electrons;
					break;
				}
			  }
           }
          else ++electrons; //carbon atom with double bond
        }
		else { //atom has outer ring double bond
           // Only a double bond leaving the ring system remains here; its effect depends on the
           // ligand, and a negative code from the check is passed on unchanged.
           if( ii >= 0){ //has outer ring double bond
                electrons = exocyclicDoubleBondCheck(a, n, autoCalculable);
                if(electrons < 0) return electrons;
           }
         }
       }
       else {//there is no double bond

          // Query-aromatic atoms without a double bond stay open and are counted separately by the
          // ring test.
          if(a.getQueryAromaticity() == 1) return QUERYAROMATOM;
          electrons =  electronsWithoutDoubleBond(a, m, autoCalculable);
          if(electrons < 0) return electrons;

          // An atom adding no electrons without a double bond breaks the ring.
          if(electrons == 0) return DL_ALIPHATIC;
       }
      return electrons;
   }

	//Electrons added by a ring atom having an exocyclic double bond to the given ligand
    static final int exocyclicDoubleBondCheck(MolAtom a, MolAtom ligand, String autoCalculable) {
      int electrons = 0;
      int atno = a.getAtno();
      int charge = a.getCharge();
      // Atoms with a radical are aliphatic here regardless of the ligand.
      if(a.getRadical() != 0) return DL_ALIPHATIC;
      // atno 7 or 15 adds one electron with a double bond leaving the ring only when positively
      // charged.
      if(atno == 7 || atno ==15) {
         if(charge != 1) return DL_ALIPHATIC;
         else electrons = 1;
      }
      else if(charge==0){
		   int n2 = ligand.getAtno();
		   if(atno==16){
			// A neutral atno 16 atom double bonded to an atno 8 ligand adds two electrons; any
			// other ligand makes it aliphatic.
			if(charge == 0 && n2 == 8) return 2;
			return DL_ALIPHATIC;
		 }
		 // A list or markush-like ligand cannot be decided, so with a property name it is marked
		 // ambiguous.
		 if(autoCalculable != null && (n2 == 128 || aromElementsMarkushExt(ligand))) {
               ligand.setQProp(autoCalculable,1);
             return AMBIGUOUS_ATOM;
            } else {
               if(ligand.getAtno() == 6) electrons = 1;
            }
        }
      return electrons;
   }

    /**
     * For a plain atom the loop runs once; for a list atom it runs over the members, which must
     * all give the same ELECTRONS value or the atom is aliphatic, or ambiguous when a property
     * name is given.
     */
    static final int electronsWithoutDoubleBond(MolAtom a, MoleculeGraph m, String autoCalculable) {
      int electrons = 0;
      int atno = a.getAtno();
      int charge = a.getCharge();
      int bond_lig2 = 1;
      int[] ali = null;
	  if(atno == 128){
	     ali = a.getList();
         bond_lig2 = ali.length;
      }
      for(int idx = 0; idx < bond_lig2; ++idx) {
		 atno = ali == null ? atno : ali[idx];
         // atno 16 with more than two bonds in the graph cannot donate electrons.
         if(atno == 16 && getRealEdgeCount(a,m) > 2) return DL_ALIPHATIC;
		 if(charge <= 0 && getRealValence(a, m) < 4 && atno < 138) {
            if(idx==0) electrons = ELECTRONS[atno];
            else if(electrons != ELECTRONS[atno]){
               if(autoCalculable == null) return DL_ALIPHATIC;
               a.setQProp(autoCalculable,1);
               //Type: ambiguity start
               return AMBIGUOUS_ATOM;
            }
         }
		 // A plain atno 6 atom without a double bond adds two electrons as an anion, none as a
		 // cation, and is aliphatic otherwise.
		 if(bond_lig2 == 1 && atno == 6){
             if(charge == -1) return 2;
             if(charge == 1) return ATOM_ADDING_0_ELECTRONS;
             return DL_ALIPHATIC;
		 }
      }
      return electrons;
   }

	//Electrons added by a ring atom having more than one aromatic bond
		static final  int twoAromBondConnection(MolAtom a, MoleculeGraph m, boolean[] outerRingAtom) {
      int electrons = 0;
      int atno = a.getAtno();
      int charge = a.getCharge();
      // Atoms already using their electrons in bonds, cations and large atno values start at one
      // electron; the rest start with their ELECTRONS value.
      if( (atno==16 && getRealEdgeCount(a,m) > 2) || charge > 0 || ( (getRealValence(a, m)) >= 4 ) || atno  >= 138)
	          electrons =  1;
	  else	  electrons = ELECTRONS[atno];
      // atno 7 or 15 that is not an anion counts one electron unless bonds plus implicit hydrogens
      // total exactly 3.
      if((atno == 7 || atno ==15) && charge >= 0 && a.getBondCount()+a.getImplicitHcount() != 3){
		   electrons =  1;
      } else{
		    if(atno == 7 && charge == -1 && a.getBondCount()==3){
		       electrons = 2;
		    } else if(atno==6 && charge==-1) return 2;
		  	else if(atno==6 && charge==1 && a.getBondCount()==3) return ATOM_ADDING_0_ELECTRONS;
		    else{
				//the exocylcic double bond must be checked on the ring.

				int per[] = new int[3];
				// A double bond leaving the ring system still changes the count, so it is looked
				// up with no property name.
				hasDoubleBond(per, a, m, outerRingAtom, null);
				int indOfExocyclicDoubleBondedLigand = per[2];

		   	 	//It is ambiguous
		   	 	if(indOfExocyclicDoubleBondedLigand==AMBIGUOUS_BOND){
					return AMBIGUOUS_BOND;
                }

				MolAtom ligand = indOfExocyclicDoubleBondedLigand>=0 ? m.getAtom(indOfExocyclicDoubleBondedLigand):null;

		   	 	if(indOfExocyclicDoubleBondedLigand >= 0){
					int  n = exocyclicDoubleBondCheck(a, ligand, null);
					// Zero electrons from that check is reported as ATOM_ADDING_0_ELECTRONS;
					// queryNonaromaticRingAtom turns that and 2 into the aromatic-atom codes and
					// every other result, AMBIGUOUS_BOND included, into AROMATOM.
					electrons = n == 0? ATOM_ADDING_0_ELECTRONS:n;
				}
		 }
		}
		return electrons;
	}

   /**
    * Looks at the two ring bonds of atom i, wrapping around the ring ends. Returns 10 if either is
    * a NONAROMATIC query bond, 0 if both are single, 1 if one is double or aromatic and the other
    * single or aromatic, and 2 for every other mix, such as two double bonds or an any bond.
    */
   static final  int doubleBondNumberInRing(int i, int[] udt, MoleculeGraph m, int bt[][]) {
       int next, pred;
       MolBond b;
       int len = udt.length;
	   int a1 = udt[i];
	
	   pred = udt[(i + len - 1) % len];
	   next = udt[(i + 1) % len];

       b = m.getBond(bt[a1][next]);
       if(b instanceof QueryBond) {
          String str = ((QueryBond)b).getQuerystr();
          if(str != null) {
              if(str.equals("NONAROMATIC")) return 10;
          }
      }
       next = b.getType();
       b = m.getBond(bt[a1][pred]);
       if(b instanceof QueryBond) {
          String str = ((QueryBond)b).getQuerystr();
          if(str != null) {
              if(str.equals("NONAROMATIC")) return 10;
          }
      }
       pred = b.getType();
       if(pred == 1 && next == 1) return 0;
       // Example: a double bond to the next atom and a single bond to the previous one give 1; two
       // aromatic bonds also give 1.
       if((next == 2 || next == 4) && (pred == 1 || pred == 4)) return 1;
       if((pred == 2 || pred == 4) && (next == 1 || next == 4)) return 1;
       return 2;
   }

   /**
    * Fills info with the number of double bonds (or 1 when the atom has only aromatic bonds), the
    * number of those leading to atoms outside every ring, and the last such ligand index or -1.
    * With a property name, the first type 7 bond stops the scan, marks both ends and reports
    * AMBIGUOUS_BOND.
    */
   static final int hasDoubleBond(int info[], MolAtom a, MoleculeGraph m, boolean outerRingAtom[], String autoCalculable){
	   MolBond b;
	  int i2;
	  int edges = 0;
	  int ambigs = 0;
	  int ambig = -1;
	  boolean arombond = false;
	  int tmp;
	  for(int i = 0; i < a.getBondCount(); ++i) {
         b = a.getBond(i);
         // Bonds outside the graph, such as those outside a selection, are ignored.
         if(m.contains(b)){
			 i2 = b.getType();
			 if(i2 == 2){
				++edges;
				if(outerRingAtom != null) {
					tmp = m.indexOf(a.getLigand(i));
					// outerRingAtom is true for atoms in some ring, so a ligand marked false lies
					// outside the ring system.
					if(tmp >= 0 && !outerRingAtom[tmp]) {
						++ambigs;
						ambig=tmp;
					}
				}
		    } else
	        if(i2==4 || (autoCalculable == null && i2 == 7)) arombond = true;
	        else{
				//Type ambiguity
				if(autoCalculable != null && i2 == 7) {
					//Bond is ambiguous
					info[0] = 1;
					info[1] = 0;
					info[2]= AMBIGUOUS_BOND;
					if(autoCalculable!=null){
	                  a.setQProp(autoCalculable,1);
	                  a.getLigand(i).setQProp(autoCalculable,1);
	                 }
					return 1;
			    }
	 	  }
	  	 }
   	}
   	// An atom with only aromatic bonds reports one double bond, so callers treat it like an atom
   	// with one ring double bond.
   	info[0] = (edges==0 && arombond) ? 1: edges;
   	info[1] = ambigs;
   	info[2] = ambig;
   	return info[0];
}

   /**
    * Counts double and type 7 bonds of the atom within the graph, ring and non-ring alike.
    */
   static final int doubleBond(MolAtom a, MoleculeGraph m){
	   MolBond b;
	  int i2;
	  int edges = 0;
	  for(int i = a.getBondCount()-1; i >= 0; --i) {
         b = a.getBond(i);
         if(!m.contains(b)) continue;
         i2 = b.getType();
         if(i2==2 || i2 == 7) ++edges;
      }
      return edges;
   }

   /**
    * Accepts five rings whose bonds are all aromatic except exactly one single bond.
    */
   static final boolean isAzuleneRing(int udt[], MoleculeGraph m, int bt[][]){
     int k = 0; //k is the number of single bonds in the ring
     int i = 0;
     int len = udt.length;
     if( len != 5 ) return false;

     int tmp;
     for(i = 0; i < len; i++) {
          tmp = m.getBond(bt[udt[i]][udt[(i + 1) % len]]).getType();
          if( tmp == 1 ) ++k;
          else if(tmp != 4) return false;
     }
     return k == 1;
  }
   /**
    * True only when every ring bond, including the one closing the ring, is already aromatic.
    */
   static final boolean hasOnlyAromBonds(int udt[], MoleculeGraph m, int bt[][]) {
     int i = 0;
     int a2;
     int len = udt.length;
     for(i = 0; i < len; i++) {
          a2 = udt[(i+1)%len];
          if(m.getBond(bt[udt[i]][a2]).getType() != 4) return false;
     }
     return true;
  }

  /**
   * For a selection only bonds contained in it count; for any other graph all bonds of the atom
   * do.
   */
  static final int  getRealEdgeCount(MolAtom a, MoleculeGraph m){
     if(m instanceof SelectionMolecule){
        int ret = 0;
        for(int k=0; k < a.getBondCount(); k++){
           if(m.contains(a.getBond(k))) ++ret;
        }
        return ret;
     }
     return a.getBondCount();
  }

  /**
   * Within a selection each bond adds twice its order, aromatic bonds add 3 and other types
   * nothing, and the sum is halved. Example: two aromatic bonds and one single bond give 3 + 3 + 2
   * = 8, so 4; a single aromatic bond gives 3 / 2 = 1 by integer division.
   */
  static final int  getRealValence(MolAtom a, MoleculeGraph m){
  		//count only the bonds inside the selection
		if(m instanceof SelectionMolecule){
			int ret = 0;
			MolBond b;
			int bo;
			for(int k=0; k < a.getBondCount(); k++){
				b = a.getBond(k);
				if(!m.contains(b)) continue;
				bo = b.getType();
				ret += bo<3? 2*bo:(bo==4?3:0);
			}
			return ret/2;
		}
		else{
			return a.getValence();
		}
	}




  /**
   * Delocalize an aromatic ring.
   *
   */
  static final  void setAromRing(MoleculeGraph m, int r[],int bt[][]) {
          // The last atom pairs with the first, so the ring-closing bond is set too.
          int next;
          int len = r.length;
          MolBond b;
          for(int idx = 0; idx < len; ++idx) {
              next = idx == r.length -1 ? r[0] : r[idx + 1];
              b = m.getBond(bt[r[idx]][next]);
              setToAromatic(b);
          }
  }

   /**
    * Bonds already of type 4, 6 or 7 are left alone, which keeps query types set for replaced any
    * bonds; otherwise the low ten flag bits are cleared and type 4 is set.
    */
   private final static void setToAromatic(MolBond b){
		  int f = b.getFlags();
		  int type = f & 0xf;
		  if( type == 4 || type == 6 || type == 7 ) return;
		  f &= ~0x3ff;
		  b.setFlags(f | 4);
   }

  /**
   * Records bond indices in modifiedbonds when a set is requested and changes bonds and atoms only
   * when applybonds is true, so general mode can collect aromatic bonds without touching the
   * molecule.
   */
  static final  void setAromRing(MoleculeGraph m, int r[],int bt[][], boolean applybonds, boolean fbGinvGraphUsed, BitSet modifiedbonds) {
          int next;
          int len = r.length;
          MolBond b;
          for(int idx = 0; idx < len; ++idx) {
              next = idx == r.length -1 ? r[0] : r[idx + 1];
              int B = bt[r[idx]][next];
              if(fbGinvGraphUsed) modifiedbonds.set(B);
              if(applybonds) {
                  b = m.getBond(B);
                  setToAromatic(b);
                  // Atoms of applied aromatic rings lose their query aromaticity.
                  m.getAtom(r[idx]).setQueryAromaticity(0);
              }
          }
  }

  /**
   * Clears query aromaticity on every atom of the ring.
   */
  static final void setAromAtoms(MoleculeGraph m, int r[]) {
           MolAtom a;
           for(int i : r){
              a = m.getAtom(i);
              a.setQueryAromaticity(0);
           }
   }

   /**
    * Rejects link nodes and other markush-like atoms, atoms with more than three bonds and atoms
    * with any non-negative DO_NOT_AROMATIZE property, then applies per-atno bond limits; pseudo
    * atoms are rejected only when their alias starts with M or X, and all other atoms pass.
    */
   static final  boolean sp2(MolAtom a) {
    if(aromElementsMarkushExt(a)) return false;
    if(a.getBondCount() > 3) return false;
    if(a.getQPropAsInt("DO_NOT_AROMATIZE") >= 0) return false;
      int atno = a.getAtno();
	  if(atno == 15 || atno == 7) return a.getValence() < 6;
  	  if(atno==16) return (a.twicesumbonds(true, false) < 9);
      if(atno == 6) return a.getBondCount()+a.getImplicitHcount() < 4;

      if(a.isPseudo()) {
		   String aliasstr = a.getAliasstr();
		   if(aliasstr!=null) {
				if(aliasstr.startsWith("M") || aliasstr.startsWith("X")) return false;
		   }
 	   }
	   return true;
  }

   /**
    * Accepts atoms from the aromatic SMILES subset of MolAtom plus the listed special atno values.
    */
   static final boolean isDaylightAromaticAtom(int atno) {
      return MolAtom.isAromaticSMILESSubset(atno) ||  atno == 128
						   ||  atno == 129
						   || atno == 132
						   || atno == 136;
  }


   	static final  MoleculeGraph removeCoordinativeBonds(MoleculeGraph m) {
			MoleculeGraph c = (MoleculeGraph)m.clone();
		    // Removal runs from the last bond down, so indices of bonds not yet visited stay
		    // valid.
		    for( int i = c.getBondCount()-1 ; i >= 0; --i) {
				if(c.getBond(i).isCoordinate()) c.removeBond(c.getBond(i));
			}
		return c;
	}

   /**
    * Gives a verdict from the atom's bonds alone: a NONAROMATIC query bond inside the ring or any
    * triple bond makes it aliphatic, another query type inside the ring makes it unknown, and more
    * than one aromatic bond hands over to twoAromBondConnection. Returning 0 leaves the atom to
    * electron counting.
    */
   static final  int queryNonaromaticRingAtom(MolAtom a, BitSet trs2, MoleculeGraph m, boolean outerRingAtom[], String autoCalculable) {
   	    int elec = 0;
   	    int t;
    	int i2;
    	int ret = 0;
     	for(int i1 = a.getBondCount()-1; i1 >= 0; --i1) {
			MolBond b = a.getBond(i1);
			if(!m.contains(b)) continue;
			t = b.getType();
			if(b instanceof QueryBond) {
	          String str = ((QueryBond)b).getQuerystr();
	          if(str != null) {
	              if(str.equals("NONAROMATIC")) {
		               i2 = m.indexOf(b.getAtom1());
		               ret = m.indexOf(b.getAtom2());
		                 if(trs2.get(i2) && trs2.get(ret)) return DL_ALIPHATIC;
	              }
	          }
			 }
			if(t == 4) ++elec;
			else if(t == 3) return DL_ALIPHATIC;
			else if( t != 2 && t != 1){
				//QueryBonds
				i2 = m.indexOf(b.getAtom1());
				ret = m.indexOf(b.getAtom2());
		        if(trs2.get(i2) && trs2.get(ret)) {
					if(autoCalculable!=null){
						a.setQProp(autoCalculable,1);

					}
					return DL_UNKNOWN;

                }
			}
	}
	// Example: an atom with two aromatic bonds and an outside single bond gets its count from
	// twoAromBondConnection.
	if(elec > 1){
	   ret = twoAromBondConnection(a, m, outerRingAtom);
	   if(ret == ATOM_ADDING_0_ELECTRONS) return AROMATOM_ADDING_0_ELECTRONS;
	   if(ret == 2) return AROMATOM_ADDING_2_ELECTRONS;
	   return AROMATOM;
	}
    return 0;

  }


   /**
    * Aromatize a molecule without any auxilary methods.
    * @param m the molecule
    * @return a delocalized molecule
    */
   public final static MoleculeGraph toAromatic(MoleculeGraph m)
   {
      // The graph is changed in place and the same reference returned; with coordinate bonds the
      // aromatic types are copied back onto it.
      Aromata arm = new Aromata(m);
      arm.aromatize();
      return m;
   }





   /**
    * The saved array length sets how many bonds are rewritten, so it must have been taken from
    * this same graph.
    */
   final static void resetToOriginal(int originalBondType[], MoleculeGraph m) {
     int n = originalBondType.length;
     MolBond b = null;
     for(int idx = 0; idx < n; ++idx) {
           b = m.getBond(idx);
           b.setFlags(originalBondType[idx], 15);
     }
  }

  /**
   * Counts true entries among the first n elements.
   */
  final static int getOnes(boolean b[], int n) {
     int sum = 0;
     for(int i = 0; i < n; i++)if(b[i]) ++sum;
     return sum;
  }
  /**
   * Example: {true, false, true} with n = 3 gives {0, 2}.
   */
  final static int[] toInt(boolean b[], int n) {
      int l = getOnes(b, n);
     int[] ret = new int[l];
     int idx = 0;
     for(int i = 0; i < n; i++) if(b[i]) ret[idx++] = i;
     return ret;
  }

  /**
   * True as soon as a second tagged index is met.
   */
  final static boolean hasTwoCommonAtom(boolean tagged[], int indeces[]) {
     int count = 0;
     for(int i : indeces) {
       if( tagged[i] && ++count == 2) return true;
     }

     return false;
 }

 /**
  * Indices outside 0 to 63 leave the value unchanged.
  */
 final static long set(long l, int aint) {
     if(aint < 0 || aint >= 64) return l;
     return l | (1L << aint);
 }

 final static boolean get(long l, int aint) {
     return (l & (1L << aint)) != 0;
 }
 /**
  * length() is 0 exactly when no bit is set, so null and empty sets both count as empty.
  */
 final static boolean isEmpty(BitSet cols) {
    return cols == null || cols.length() == 0 ;
 }

/**
 * A ring is aromatic only when the bond between every pair of neighbouring atoms, the closing bond
 * included, is in the given set.
 */
final static void separateAromNonaromRings(int[][] r, Vector aromRing, Vector nonarom,
  BitSet daylight, int [][]fusionBondTable) {
            if(logger.isLoggable(Level.FINE) && DEBUG_RINGDET) logger.fine("separateAromNonaromRings");
            boolean aromatic;
            int udt[];
            int k,
                n = r.length,
                len;
            for (int i = 0; i < n; i++) {
                aromatic = true;
                udt = r[i];
                len = udt.length;
                for(k = 0; k < len; k++) {
                    if(daylight.get(fusionBondTable[udt[k]][udt[(k+1)%len]]) == false) {aromatic = false; break;}
                }
                if (logger.isLoggable(Level.FINER) && DEBUG_RINGDET) logger.finer("ring " + toString(udt) + " aromatic " + aromatic);
                if(aromatic) aromRing.addElement(udt);
                else nonarom.addElement(udt);
            }
}

	/**
	 * Marks aromatic every ring whose index is in the combination's index set.
	 */
	final static void setSSSRtoAromatic(BitSet bs2, boolean isAromatic[]) {
        for(int ai = isAromatic.length - 1; ai >= 0; --ai) {
            if(bs2.get(ai)) isAromatic[ai] = true;
        }

    }

    /**
     * Link nodes and atno 134 atoms are treated as undecidable list-like atoms.
     */
    static final boolean aromElementsMarkushExt(MolAtom a){
		if(a.isLinkNode() ) return true;
		if(a.getAtno() == 134) return true;
		return false;
	}

	/**
	 * The array must be as long as the atom count; atoms in no ring stay false.
	 */
	public final static  void setAllRingAtomIdxes(boolean outerRingAtoms[], int[][] r){
 		int pne;
		for(int[] one_r : r){
			pne = one_r.length;
			for(int k =0; k < pne; ++k) outerRingAtoms[one_r[k]] = true;
		}
	}


	/**
	 * Pairs bonds by position, skipping coordinate bonds of the original, so it relies on the copy
	 * keeping the remaining bonds in their original order. Only aromatic types are copied, by
	 * setting the low four flag bits to 4 and clearing bits 0x1c0.
	 */
	static final  void transferInfo(MoleculeGraph m1, MoleculeGraph m2) {
     int bond_idx1 = 0;
     int bcount2 = m2.getBondCount();
     for (int i2 = 0; i2 < bcount2; i2++)
     {
        MolBond b = m2.getBond(i2);
        if (b.isCoordinate()) continue;
        int bondtype = m1.getBond(bond_idx1).getType();
        if(bondtype == 4)  b.setFlags(
			(
				(
					(b.getFlags() & ~(0xf)) |
					(bondtype &0xf)
				)& ~(448 /*0x1c0*/)
			)
		);
        bond_idx1++;
      }

   }

	/**
	 * Applies the per-ring conversion to every ring in the vector, sharing one bond table.
	 */
	static final void setQueryAromaticBonds(MoleculeGraph mol, Vector chg, int original[]) {
		int bt[][] = mol.getBtab();
		int len = chg.size();
		for(int idx = 0; idx < len; ++idx) {
			setQueryAromaticBonds(mol, (int[])chg.elementAt(idx), original, bt);
		}
	}
	/**
	 * Acts only on rings holding a replaced any bond, that is one saved as type 0 but no longer
	 * type 0. Each bond of such a ring goes back to type 0 if it was an any bond, or gets the
	 * query type for a single or a double bond; other original types stay aromatic.
	 */
	static final void setQueryAromaticBonds(MoleculeGraph mol, int chg[], int original[], int bt[][]){
		boolean octetto = false;
		int num;
		int i = 0;
		int len = chg.length;
		int idx = 0;

		int tmp;
		for(i = 0; i < len; ++i) {
			idx = (i + 1) % len;
			num = bt[chg[i]][chg[idx]];
			if(original[num] == 0 && mol.getBond(num).getType() != 0) octetto = true;
		}
		if(octetto) {
			MolBond cb;
			boolean needValenceCheck[] = new boolean[mol.getAtomCount()];
			for(i = 0; i < len; ++i) {
				idx = (i + 1) % len;
				num = bt[chg[i]][chg[idx]];
				cb = mol.getBond(num);
				tmp = original[num];
				switch(tmp) {
					case 0:
					 //any
					 cb.setFlags(0, 15);
					 needValenceCheck[chg[i]] = true;
					 needValenceCheck[chg[idx]] = true;
					 break;
				   case 1:
					 //single
					 cb.setFlags(6, 15);
					 needValenceCheck[chg[i]] = true;
					 needValenceCheck[chg[idx]] = true;
					 break;
				   case 2:
					 //double
					 cb.setFlags(7, 15);
					 needValenceCheck[chg[i]] = true;
					 needValenceCheck[chg[idx]] = true;
					 break;
					default:
					 break;
                }
            }
            // Only atoms at the ends of changed bonds get a valence check.
            for(i =0; i < needValenceCheck.length; ++i) if(needValenceCheck[i])  mol.getAtom(i).valenceCheck();
        }
	}

	/**
	 * Uses the same trigger as setQueryAromaticBonds but only returns replaced any bonds to type
	 * 0, leaving every other bond of the ring as it is.
	 */
	final static void resetAnyBonds(MoleculeGraph mol, int chg[], int original[], int bt[][]){
		boolean octetto = false;
		int num;
		int i = 0;
		int len = chg.length;
		int idx = 0;

		int tmp;
		for(i = 0; i < len; ++i){
		 idx = (i + 1) % len;
		 num = bt[chg[i]][chg[idx]];
		 if(original[num] == 0 && mol.getBond(num).getType() != 0) octetto = true;
        }
       if(octetto){
       MolBond cb;
         for(i = 0; i < len; ++i){
             idx = (i + 1) % len;
             num = bt[chg[i]][chg[idx]];
             cb = mol.getBond(num);
             tmp = original[num];
             if(tmp ==0) { //ANY
               cb.setFlags(0, 15);
           }
       }
      }
   }

   /**
    * Atom indices separated by spaces, with a trailing space, for debug output.
    */
   static String toString(int udt[]) {
     StringBuffer sb = new StringBuffer();
     for(int i = 0; i < udt.length; i++) sb.append(udt[i] + " ");
     return sb.toString();
  }




}

/*
 * Adds per-atom graph invariants and extra ring views of one MoleculeGraph to the base class's
 * ring and component caches. Ring data comes from an "SSSR" module and invariants from a
 * "GraphInvariants" module, both loaded through MarvinModule and called by name. Results stay
 * cached until clearResults, resetGrinv or clear drops them. The ring-bond bit set is reused only
 * while the grinvCC stamped on the module equals the molecule's, so getSSSRBondSetInLong and
 * regenSSSR both stamp it.
 */
package beldetia.struc.gearch;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.List;

public class MoleculeGraphGearch extends SmoleculeGearch {

  private MoleculeGraph molecule;


  private transient MarvinModule grinvModule = null;
  /**
   * Per-atom invariants and their class count, valid for the options held in grinvOptions; null
   * and 0 mean not computed.
   */
  protected transient int[] grinv;
  protected int grinvOptions;
  protected transient int nGrinv;


public MoleculeGraphGearch(MoleculeGraph mgraph) {

super(mgraph.smol());

  molecule = mgraph;
  grinv = null;
  grinvOptions = mgraph.getGrinvOptions();
  nGrinv = 0;

}



public MoleculeGraphGearch(MoleculeGraphGearch clonek, MoleculeGraph mgraph, boolean clonelessf) {

super(clonek, mgraph.smol(), clonelessf);



  molecule = mgraph;

  // The invariant array is copied so the clone can reset it independently; the flag goes to the
  // base class, where true skips copying the ring arrays.
  if (clonek.grinv != null) {
    grinv = new int[clonek.grinv.length];
    System.arraycopy(clonek.grinv, 0, grinv, 0, clonek.grinv.length);
  } else {
    grinv = null;
  }

  grinvOptions = clonek.grinvOptions;
  nGrinv = clonek.nGrinv;

}


public final int[] getFragIds(int type) { 

  if (connComps[type] == null) {
    regenFragIds(type);
  }

  return connComps[type].getCCArray();
}




public final int [][] getSSSR() {
  if (sssr == null) {
    regenSSSR();
  }

  return sssr;
}

public final int [][] getCSSR() {
  if (cssr == null) {

    // Loads a separate module instead of sssrModule and keeps only its result.
    CallbackIface module = (CallbackIface) MarvinModule.load("SSSR", null);
    module.callback("setGraph", molecule.smol());

    cssr = (int[][]) module.callback("findCSSR", null);
  }

  return cssr;
}


public final int [][] getSSSRBonds() {

  CallbackIface module = (CallbackIface) MarvinModule.load("SSSR", null);
  module.callback("setGraph", molecule.smol());

  return (int[][]) module.callback("getSSSRBondIndexes", null);
}

/**
 * Inverts the ring list into, per atom, the indexes of the rings holding it, in two passes: the
 * first counts memberships so each row gets its exact size, the second resets the counters and
 * uses them as write positions. Example: rings {0,1,2} and {2,3,4} give atom 2 the row {0,1};
 * atoms in no ring get an empty row.
 */
public int [][] getSSSRIdxesForAtoms() {

  if (sssr2idx != null) {
    return sssr2idx;
  }

  if (sssr == null) {
    sssr = getSSSR();
  }  

  int scount = sssr.length;
  int acount = molecule.getAtomCount();

  sssr2idx = new int[acount][];

  int[] loc = new int[acount];
  for (int i = 0; i < scount ; i++) {
    int[] sssri = sssr[i];
    int s = sssri.length;
    for (int j = 0; j < s ; j++) {
      loc[sssri[j]]++;
    }
  }

  for (int i = 0; i < acount ; i++) {
    sssr2idx[i] = new int[loc[i]];
    loc[i] = 0;
  }

  for (int i = 0; i < scount ; i++) {
    int[] sssri = sssr[i];
    for (int j : sssri) {
      sssr2idx[j][loc[j]] = i;
      loc[j]++;
    }
  }

  return sssr2idx;
}



public int[] getSSSRBondSet() {

  int ligaturaSizeInBits = 0;

  if (sssrModule == null) {

    sssrModule = (CallbackIface) MarvinModule.load("SSSR", null);
    sssrModule.callback("setGraph", molecule.smol());
  }


  return (int[]) sssrModule.callback("getSSSRBondSetInt", null);
}



public long[] getSSSRBondSetInLong() {
  
  int ligaturaSizeInBits = 0;
  

  
  boolean f = false;

  // isGrinvCCValid returns true in this class, so the stamp comparison always runs here.
  if (isGrinvCCValid() && sssrModule != null) {
        
    f = (((Long) sssrModule.callback("getGrinvCC", null)).longValue() != molecule.getGrinvCC());        
       
    if (!f && sssrBondSetInLong != null) {                           
      return sssrBondSetInLong;
    }
  }
  
  if (sssrModule == null) {
             
    sssrModule = (CallbackIface) MarvinModule.load("SSSR", null);
    sssrModule.callback("setGraph", molecule.smol());
  }
  

  
  sssrBondSetInLong = (long[]) sssrModule.callback("getSSSRBondSet", null);
  // Stamps the module so a later call can tell whether grinvCC changed since this bit set was
  // computed.
  sssrModule.callback("setGrinvCC", new Long(molecule.getGrinvCC()));

  return sssrBondSetInLong;
}

/**
 * Per atom, the size of the smallest SSSR ring containing it, with 0 for atoms in no ring; an atom
 * in both a 6-ring and a 5-ring gets 5.
 */
public int[] getSmallestRingSizeForIdx() {

  if (sssrl2idx != null) {
    return sssrl2idx;
  }

  if (sssr == null) {
    sssr = getSSSR();
  }

  sssrl2idx = new int[molecule.getAtomCount()];
  int siz = sssr.length;
  for (int i = 0; i < siz ; i++) {
    int[] sssri = sssr[i];
    int ssi = sssri.length;
    for (int j = 0; j < ssi ; j++) {
      int atomi = sssri[j];
      sssrl2idx[atomi] = (sssrl2idx[atomi] == 0 || sssrl2idx[atomi] > ssi)? ssi : sssrl2idx[atomi];
    }
  }

  return sssrl2idx;
}


public boolean isRingBond(int bidx) {
    
  int ligaturaSizeInBits = 0;

  if (!isGrinvCCValid() || sssrModule == null || sssrBondSetInLong == null) {
    getSSSRBondSetInLong();
  }


  // Bits are packed most significant first: bond 70 is in word 70/64 = 1, at bit 63 - 70%64 = 57.
  return (0 != (sssrBondSetInLong[bidx / 64] & (1l << (63 - bidx % 64))));
}

protected MoleculeGraph getMoleculeGraphForGrinv() {
  return molecule;
}

public final int getGrinv(int[] grinvOut, int grinvOptions) {
    
  MoleculeGraph mgraph = getMoleculeGraphForGrinv();

  
  // The cache is reused when the options agree in the bits of 0x27, even if other bits differ;
  // with a null output array only the class count comes back.
  if (grinv != null && (this.grinvOptions & 0x27) == (grinvOptions & 0x27)) {
    if (grinvOut != null) {
      System.arraycopy(grinv, 0, grinvOut, 0, grinv.length);
    }
    return nGrinv;
  }


  if (grinvOut == null) {
    grinvOut = new int[mgraph.getAtomCount()];
  }

  MarvinModule module = getGrinvModule();
    
  int nClasses = ((Integer) module.modfunc(new Object[]{mgraph, grinvOut, new Integer(grinvOptions)})).intValue();

  // results are cached only when option bit 8 is not set
  if ((grinvOptions & 8) == 0) {

    if (grinv == null) {
      grinv = new int[mgraph.getAtomCount()];
    }

    System.arraycopy(grinvOut, 0, grinv, 0, grinv.length);

    this.grinvOptions = grinvOptions;
    nGrinv = nClasses;
  }

  return nClasses;
}

/**
 * If the stored options include the 8 bit, nothing is cached and null is returned.
 */
public final int[] getGrinv() {    
  if (grinv == null) {      
    getGrinv(null, grinvOptions);
  }
  return grinv;
}

        /**
         * The SSSR module and the ring-bond bit set survive this reset.
         */
        public void clearResults() {

    for (int i = 0; i < connComps.length; i++) {
      connComps[i] = null;
    }

    grinv = null;
    nGrinv = 0;

    sssr = null;
    cssr = null;
    sssrl2idx = null;
    sssr2idx = null;
  }

  public final Object saveCache() {

    ArrayList out = new ArrayList();
    saveCache(out);
    return out;

  }

  public final void restoreCache(Object cacheParam) {

    restoreCache((List)cacheParam);
  }


  /**
   * Order is each connComps entry, grinv, nGrinv, sssr, cssr, sssrBondSetInLong; restoreCache
   * reads in the same order.
   */
  protected void saveCache(List<Object> intList) {

    for (int i = 0; i < connComps.length; i++) {
      intList.add(connComps[i]);
    }
    intList.add(grinv);
    intList.add(new Integer(nGrinv));
    intList.add(sssr);
    intList.add(cssr);
    intList.add(sssrBondSetInLong);
  }

  /**
   * Returns the next unread index so a subclass can read entries it appended.
   */
  protected int restoreCache(List<Object> cache) {

    int ret = 0;
    for (int i = 0; i < connComps.length; i++, ret++) {
      connComps[i] = (ConnectedComponents) cache.get(i);
    }
    grinv = (int[]) cache.get(ret++);
    nGrinv = ((Integer) cache.get(ret++)).intValue();
    
    sssr = (int[][]) cache.get(ret++);
    cssr = (int[][]) cache.get(ret++);
    
    sssrBondSetInLong = (long[]) cache.get(ret++);

    return ret;
  }


  protected boolean isGrinvCCValid() {
    return true;
  }

  public void resetGrinv() {

    super.resetGrinv();

    grinv = null;
    nGrinv = 0;
  }


  /**
   * The target gets the same grinv array, not a copy.
   */
  public void clonelesscopy(MoleculeGraphGearch out) {

    out.grinv = grinv;
    out.nGrinv = nGrinv;
    out.grinvOptions = grinvOptions;
  }

  public void setGrinvOptions(int opts) {
    grinvOptions = opts;
  }

  public int getGrinvOptions() {
    return grinvOptions;
  }

  private MarvinModule getGrinvModule() {
    MarvinModule ret = grinvModule;

    if (ret == null) {        
      grinvModule = ret = (MarvinModule)MarvinModule.load("GraphInvariants", null);
    }
    
    return ret;
  }    
    
    public MoleculeGraphGearch cloneMoleculeGraphGearch(MoleculeGraph mgraph, boolean main) {
        return new MoleculeGraphGearch(this, mgraph, main);
    }
    
    /**
     * Components are always cleared; mask 0 clears everything, bit 4 the invariant cache and
     * module, bit 0x10 the SSSR module and bit set.
     */
    public void clear(int mask) {
                
        for (int i = 0; i < connComps.length; i++) {
            connComps[i] = null;
        }	
        
        if (mask == 0 || (mask & 4) != 0) {
            grinvModule = null;
            grinv = null;
            nGrinv = 0;
        }
        
        if (mask == 0 || (mask & 0x10) != 0) {
            sssrModule = null;		
            sssrBondSetInLong = null;
        }
    }
    
    @Override
    protected void regenSSSR() {        
        super.regenSSSR();
        // Relies on the base call having just loaded sssrModule.
        sssrModule.callback("setGrinvCC", new Long(molecule.getGrinvCC()));
    }
    
    /**
     * Maps both atoms to their type-1 component ids and merges those components; returns -1 when
     * they already share one.
     */
    public int mergeFrags(int i , int j) {
        
        
        int ii = connComps[1].getCC(i);
		int jj = connComps[1].getCC(j);

		if (ii != jj) {
			return connComps[1].mergeFrags(ii, jj);
		}
		
		return -1;
    }
    
    
    public void mergeFrags() {
        molecule.mergeFrags();
    }
}

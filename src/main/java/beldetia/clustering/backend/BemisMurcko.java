package beldetia.clustering.backend;

import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.BondClassifier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * BM clustering.
 * BM clustering puts all the molecules with the same Bemis Murcko Framework into the same cluster.
 */
public class BemisMurcko extends ClustorImpl {  Log log = LogFactory.getLog(BemisMurcko.class);
  /**
   * The framework reduction instance to run for each molecule.
   */
  private FrameworkReduction fw = new SimpleBMFrameworkReduction();
  HC.Decorator groupMurckoFrameworkAtCt;
  HC.Decorator groupMurckoFrameworkBdCt;

  /**
   * Return a new instance of {@link BemisMurcko} clustor using the SimpleBMFrameworkReduction class
   */
  public BemisMurcko(boolean storeLeaves, boolean storeFrameworkMolecules) {
    // boundValue = 2 - smiles and molecule - 1 - only smiles
    // XXX: or maybe boundValue = 3 - smiles, mol and original mol, because it is general 
    // and allow to make unique matching 
    super( storeLeaves , 2, null, storeFrameworkMolecules, true, false, false);
    
    if (log.isTraceEnabled())
      log.trace("construct BemisMurcko( " +storeLeaves+", "+storeFrameworkMolecules+" )");

    groupMurckoFrameworkAtCt=new HC.Decorator("gfwatomcount",PropertyTypes.INTPROP,1) {};
    getHC().addDecorator(groupMurckoFrameworkAtCt);

    groupMurckoFrameworkBdCt=new HC.Decorator("gfwbondcount",PropertyTypes.INTPROP,1) {};
    getHC().addDecorator(groupMurckoFrameworkBdCt);

    // (i) calculate framework mol (ii) try to find in hierarchy (iii) if not found allocate
    HC.Callback<Molecule> ccb = new HC.Callback<Molecule>(0) {
      @Override
      public void processNewLeaf(Entity node, Entity rawnode, Molecule rawmol) {
        super.processNewLeaf( node, rawnode, rawmol);

        if (log.isTraceEnabled())
          log.trace("processNewLeaf() node: "+node);

        Molecule bmf = fw.reduce( rawmol );
        String smi = bmf.toFormat("smiles:u");
        // A null SMILES is mapped to the empty string, so such frameworks share one group.
        if (smi==null) smi="";

        if (log.isTraceEnabled())
          log.trace("..Murcko smiles: "+smi);

        SimplePQValue gq = new SimplePQValue(getCRSmiDec().getPropertyDescriptor());
        gq.setStringValue(smi);

        EntityGroup g = hc.getGroup(1,gq);

        if (g==null) {
          if (BemisMurcko.this.log.isTraceEnabled())
            BemisMurcko.this.log.trace("..Alloc new group");
          
          g = addGroup(1,"murckogroup",bmf,smi,null,null);

          groupMurckoFrameworkAtCt.setPropertyInt(g.properties(), bmf.getAtomCount());
          groupMurckoFrameworkBdCt.setPropertyInt(g.properties(), bmf.getBondCount());
        }

        g.add(node);

        if (BemisMurcko.this.log.isTraceEnabled())
          BemisMurcko.this.log.trace("..finished.");
      }
    };
    getHC().addRMDecorator(ccb);
  }
  
  /**
   * Overidden method
   * XXX: maybe implement it at {@link beldetia.clustering.backend.ClustorImpl} class
   * This function addMolecule is not supported for {@link BemisMurcko} class
   * @param m the molecule
   */
  @Override
  public void addMolecule(Molecule m) {
    throw new UnsupportedOperationException("Not supported yet");
  }

  @Override
  public String getShortName() {
    return "BM";
  }

  @Override
  public String getLongName() {
    return "Bemis and Murcko framework based clustering";
  }

  @Override
  public String getClusteringSummary() {
    return "Single level BM clustering using "+
            "default framework reduction";
  }

  public interface FrameworkReduction {
    Molecule reduce(Molecule input);
  }

  public static class CalculatorFrameworkReduction implements FrameworkReduction {
    CalculatorPlugin calc;

    public CalculatorFrameworkReduction(CalculatorPlugin calc) {
      this.calc = calc;
    }

    @Override
    public Molecule reduce(Molecule input) {
      Molecule m = input.cloneMolecule();

      calc.standardize(m);

      try {
        calc.setMolecule(m);
        calc.run();

        return calc.getResultMolecule();
      } catch (Exception e) {
        System.err.println("Exception: " +e.getMessage());
        e.printStackTrace();

        return null;
      }
    }
  }

  public static class SimpleBMFrameworkReduction implements FrameworkReduction {
    protected Molecule bmf;
    private BondClassifier bc = new BondClassifier();

    /**
     * Makes all atoms carbon and all bonds single, without charges, flags or labels, so frameworks
     * that differ only in atom or bond types give the same SMILES.
     */
    protected void generalize() {
      bmf.hydrogenize(false);

      for (int i=0;i<bmf.getAtomCount();i++) {
        MolAtom ma = bmf.getAtom(i);

        ma.setCharge(0);
        ma.setFlags(0);
        ma.clearQProps();
        ma.clearExtraLabel();
        ma.clear();
        ma.setAtno(6);
      }

      for (int i=0;i<bmf.getBondCount();i++) {
        MolBond mb = bmf.getBond(i);

        mb.setFlags(0);
        mb.setType(MolBond.SINGLE);
      }
    }

    /**
     * Repeatedly removes an atom with a single bond, restarting the scan after each removal
     * because indexes shift, until only rings and the linkers between them are left.
     */
    private void removeSideChains() {
      bc.classify(bmf);

      boolean found = true;

      while (found) {
        found = false;

        for (int i=0; !found && i<bmf.getAtomCount();i++) {
          if (bmf.getAtom(i).getBondCount()==1) {
            bmf.removeNode(i);
            found = true;
          }
        }
      }
    }

    private void removeSmallFragments() {
      Molecule[] frags = bmf.convertToFrags();
      // Keeps the fragment with the most atoms counting implicit hydrogens; on a tie the earlier
      // fragment wins.
      bmf = frags[0]; // we take the first, and it should be the biggest one if no multipliers
      int bmfs = bmf.getAtomCount()+bmf.getImplicitHcount();

      for (int i=1;i<frags.length;i++) {
        int fs = frags[i].getAtomCount()+frags[i].getImplicitHcount(); // atom count including implicit hydrogens

        if (fs>bmfs) {
          bmf = frags[i];
          bmfs = fs;
        }
      }
    }

    @Override
    public Molecule reduce(Molecule input) {
      // Works on a copy; the state is held in a field, so one instance must not be shared across
      // threads.
      bmf = input.cloneMolecule(); // we don't want to touch the original one
      bmf.clearProperties(); 
  
      removeSmallFragments();
      generalize();
      removeSideChains();
  
      return bmf;
    }
  }
}

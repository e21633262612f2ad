/*
 * Erases whatever lies under the pointer in the molecule editor, acting as a callback target.
 * "init" must come first to store the editor; "buttonDown" takes a SelectUtil, a cancel flag and
 * modifier keys. Pointing at a bond, atom, S-group or graphic object deletes it; pointing at
 * nothing starts a rubber-band selection. Removal happens under the molecule lock with history
 * switched off, then one history entry is recorded. Any reaction component touched may then be
 * split into its disconnected parts.
 */
package beldetia.marvin.sketch.modules;

import beldetia.marvin.sketch.AtomPO;
import beldetia.marvin.sketch.BondPO;
import beldetia.marvin.sketch.MObjectPO;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.PointedObject;
import beldetia.marvin.sketch.SelectUtil;
import beldetia.marvin.sketch.SgroupPO;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

import java.util.Enumeration;
import java.util.Vector;

public class RubberUtil implements CallbackIface {
  
  private MolEditor  medit;
  private SelectUtil selectUtil;
  
  /**
   * Any method name other than the two handled here yields null.
   */
  public Object callback(String method, Object param) {
    if (method.equals("init")) {
      medit = (MolEditor)param;
    } else if (method.equals("buttonDown")) {
      Object[] varg = (Object[])param;
      selectUtil = (SelectUtil)varg[0];
      int status = buttonDown(((Boolean)varg[1]).booleanValue(), ((Integer)varg[2]).intValue());
      // The status goes back to the caller boxed: 2 if anything was removed, else 0.
      return new Integer(status);
    }
    return null;
  }
  
  public int buttonDown(boolean isCancel, int modkeys) {
    // With a persistent move mode active, the press is left alone and 0 is returned.
    if (medit.isMoveModePersistent()) return 0;

    Molecule mol = medit.getMol();
    SelectionMolecule smol = medit.getSelectionMolecule();
    int status = 0;
    boolean changed = false;
    
    medit.setMoveMode(MolEditor.MOV_NONE, false);

    // Switching history off keeps each partial removal from becoming its own undo step; the old
    // setting is restored before the single historize below.
    boolean oldHistorize = medit.setHistorizeEnabled(false);
    
    RxnMolecule rxn = RxnMolecule.getReaction(mol);
    Molecule split_rxn_comp = null;
    
    synchronized (mol.getLock()) {
      PointedObject pobj = medit.getPointedObject();
      if (pobj == null) {
        selectUtil.begRS();
      } else if (pobj instanceof BondPO) {
        
        MDocument doc = medit.getDocument();
        MolBond bond = ((BondPO)pobj).getBond();
        MolAtom a1 = bond.getAtom1();
        MolAtom a2 = bond.getAtom2();
        
        // The component holding the item is remembered so that it can be split after the deletion.
        if (rxn != null) {
          long id = -1L;
          if ((id = rxn.getComponentID(bond)) != -1L) {
            split_rxn_comp = rxn.getComponent(id);
          }
        }
        
        // The bond leaves the selection and its S-group before it is removed from the molecule.
        smol.removeBond(bond);
        medit.ungroupSgroupOf(bond);
        mol.removeBond(bond);
        
        medit.setPntbond(null);
        changed = true;
        status = 2;
        
        // Endpoints left with no bonds are deleted with their broken S-groups, so removing the
        // only bond of a two-atom fragment removes both atoms.
        if (a1.getBondCount() == 0) {
          medit.removeBrokenSgroup(a1);
          smol.removeAtom(a1);
          doc.removeAtom(a1);
        }
        if (a2.getBondCount() == 0) {
          medit.removeBrokenSgroup(a2);
          smol.removeAtom(a2);
          doc.removeAtom(a2);
        }
        
        medit.restoreNonReactionIfPossible();
        
      } else if (pobj instanceof AtomPO) {
        
        MDocument doc = medit.getDocument();
        MolAtom pntatom = ((AtomPO)pobj).getAtom();
        
        if (rxn != null) {
          long id = -1L;
          if ((id = rxn.getComponentID(pntatom)) != -1L) {
            split_rxn_comp = rxn.getComponent(id);
          }
        }
        
        // Neighbours are collected before the atom goes, because its ligands cannot be reached
        // afterwards.
        Vector nborAtomVector = new Vector();
        medit.ungroupSgroupOf(pntatom, true);
        for (int i = 0, count = pntatom.getBondCount(); i < count; ++i) {
          MolAtom nbrAtom = pntatom.getLigand(i);
          if (nbrAtom != null) nborAtomVector.addElement(nbrAtom);
        }
        smol.removeAtom(pntatom);
        medit.removeBrokenSgroup(pntatom);
        doc.removeAtom(pntatom);
        medit.setPointedObject(null);
        
        removeLonelyAtoms(nborAtomVector);
        
        changed = true;
        status = 2;
        
      } else if (pobj instanceof SgroupPO) {
        
        MDocument doc = medit.getDocument();
        Sgroup pntSgroup = ((SgroupPO)pobj).getSgroup();
        Molecule mol_p = pntSgroup.getParentMolecule();
        
        if (rxn != null) {
          long id = -1L;
          if ((id = rxn.getComponentID(mol_p)) != -1L) {
            split_rxn_comp = rxn.getComponent(id);
          }
        }
        
        Vector nborAtomVector = new Vector();
        // A pointed data S-group is only ungrouped; its atoms stay in place.
        DataSgroup datasg = medit.getPointedDataSgroup();
        if (datasg != null) {
          datasg.getParentMolecule().ungroupSgroup(datasg);
        } else {
          // Always takes atom 0, so the loop ends only if removing an atom from the document also
          // drops it from pntSgroup.
          while (pntSgroup.getAtomCount() > 0) {
            MolAtom pntatom = pntSgroup.getAtom(0);
            
            //collect nbr atoms to remove unconnected atoms later
            for (int i = 0, count = pntatom.getBondCount(); i < count; ++i) {
              MolAtom nbrAtom = pntatom.getLigand(i);
              // Neighbours shared by several group atoms are kept once, so each is checked once
              // later.
              if (nbrAtom != null && !nborAtomVector.contains(nbrAtom)) {
                nborAtomVector.addElement(nbrAtom);
              }
            }
            
            smol.removeAtom(pntatom);
            doc.removeAtom(pntatom);
          }          
        }
        medit.setPointedObject(null);
        // Clears the editor's pointed S-groups, which would otherwise still hold the deleted
        // group.
        medit.pntSgroups = new Sgroup[0];
        
        removeLonelyAtoms(nborAtomVector);
        
        changed = true;
        status = 2;
        
      } else if (pobj instanceof MObjectPO) {
        MObject mobj = ((MObjectPO)pobj).getMObject();
        // Non-molecular objects are removed through the editor's own edit command.
        medit.edit(MolEditor.REMOVEOBJECT, mobj, 0);
        changed = true;
        status = 2;
      }
    }

    if (split_rxn_comp != null) {
      // The ID is looked up again because the deletion may have changed it; -1 means the component
      // no longer exists, so nothing is split.
      long id = rxn.getComponentID(split_rxn_comp);
      if (id != -1L) {
        rxn.splitDisconnectedComponent(id);
      }
    }
    
    medit.setHistorizeEnabled(oldHistorize);
    
    if (changed) {
      // When nothing is left, the view transform returns to identity before the state is recorded.
      if (medit.isEmpty()) medit.setIdentityTransform();
      medit.historize();
    }
    
    return status;
  }
  
  // remove atoms left without bonds, reset the stereo group of atoms that are no longer chiral
  private void removeLonelyAtoms(Vector vec) {
    
    MDocument doc = medit.getDocument();
    MoleculeGraph mg = medit.getSelectionDocument().getMainMoleculeGraph();
    Molecule mol = medit.getMol();
    
    for (Enumeration en = vec.elements(); en.hasMoreElements(); ) {
      MolAtom atom = (MolAtom)en.nextElement();
      
      // delete all atoms with degree 0, except for atomic number 137
      if (atom.getBondCount() == 0 && atom.getAtno() != MolAtom.MULTICENTER) {
        mg.removeAtom(atom);
        medit.removeBrokenSgroup(atom);
        doc.removeAtom(atom);
        
      } else {
        // Survivors lost a bond, so their valence is rechecked and their stereo group is rebuilt
        // if needed.
        atom.valenceCheck();
        
        if (atom.getStereoGroupType() != 0 &&
            mol.contains(atom)) {
          int masterChirality = 0;
          try {
            // Chirality is read with GUI contraction off; finally sets contraction back to true
            // even if the lookup throws.
            mol.setGUIContracted(false);
            int idx = mol.indexOf(atom);
            masterChirality = idx >= 0 ? mol.getChirality(idx) : 0;
          } finally {
            mol.setGUIContracted(true);
          }
          // An atom that is no longer chiral is moved to stereo group type 0 with number 1.
          if (masterChirality == 0) {
            atom.setStereoGroupType(0);
            atom.setStereoGroupNumber(1);
          }
        }
      }
    }
    
    // Run after the neighbour cleanup so reaction state reflects the final set of atoms.
    medit.restoreNonReactionIfPossible();
  }
  
}

package beldetia.marvin.sketch.modules;

import beldetia.marvin.sketch.AtomPO;
import beldetia.marvin.sketch.BondPO;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.PointedObject;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.sgroup.SgroupAtom;

/**
 * Applies the properties of a template atom or bond to the pointed atom or bond in a MolEditor,
 * driven through callback keys. "init" must come first, since it stores the editor that every
 * other path uses. overwriteAtom picks one edit from the template: valence property, query
 * property, charge step, atom map, merge, R-group or element replacement. Each edit runs with
 * historization switched off. After a change, unhistorizeIfNeeded compares the pointed object,
 * main graph and its grinvCC with the state recorded after the previous change. It calls
 * unhistorize when they match or when forced, then records the new state.
 */
public class ObjectOverwriter implements CallbackIface {

    private MolEditor medit;
    private PointedObject lastPointedObject = null;
    private MoleculeGraph lastMoleculeGraph;
    private long lastGrinvCC;

    /**
     * The overwrite keys expect an Object[] of {pointed object, template} and return a Boolean;
     * every other key returns null.
     */
    public Object callback(String key, Object param) {
        if( key.equals("init") ) {
            medit = (MolEditor)param;
        } else if( key.equals("overwriteAtom") ) {
            Object[] arr = (Object[])param;
            boolean b = overwriteAtom((AtomPO)arr[0], (MolAtom)arr[1]);
            return new Boolean(b);
        } else if( key.equals("overwriteBond") ) {
            Object[] arr = (Object[])param;
            boolean b = overwriteBond((BondPO)arr[0], (MolBond)arr[1]);
            return new Boolean(b);
        }
        return null;
    }
    
    private boolean overwriteAtom( AtomPO po, MolAtom copyAtom ) {
    
        MoleculeGraph mg = medit.getDocument().getMainMoleculeGraph();
        // Taken before the edit, so isLastState compares the graph as it was before this change
        // with the state saved after the previous one.
        long grinvCC = mg.getGrinvCC();

        MolAtom atom = po.getAtom();
        int index = medit.indexOf(atom);
        // Atoms the editor cannot index are left unchanged, and false is returned.
        if( index < 0 ) {
            return false;
        }
        boolean b = false;
        MoleculeGraph mol = medit.getDocument().getMainMoleculeGraph();
        
        int oldatno = atom.getAtno();
        int newatno = copyAtom.getAtno();
        int newcharge = copyAtom.getCharge();
        
        boolean forceUnhistorize = false;
        // A valence property counts only on a template with atomic number 0.
        if( copyAtom.getValenceProp() != -1 && newatno == 0 ) {
            boolean historize = medit.setHistorizeEnabled(false);
            int iv = copyAtom.getValenceProp();
            medit.abEdit(MolEditor.ATOM_VALENCE_PROP, index, iv);
            b = true;
            medit.setHistorizeEnabled(historize);
        } else if( copyAtom.isQProp() ) {
            boolean histo = medit.setHistorizeEnabled(false);
            // query property keys and the matching editor commands
            String[] keys={"X","D","H","h","R","r","a","s","rb","u"};
            int[] cmd={MolEditor.ATOM_QPROP_X, MolEditor.ATOM_QPROP_D, MolEditor.ATOM_QPROP_H, MolEditor.ATOM_QPROP_IMP_H, MolEditor.ATOM_QPROP_RINGS, MolEditor.ATOM_QPROP_SRS, MolEditor.ATOM_QPROP_AROM, MolEditor.ATOM_MDL_SUBST, MolEditor.ATOM_MDL_RBCOUNT, MolEditor.ATOM_MDL_UNSAT};
            int ii = -1;
            // keys and cmd are parallel arrays; only the first key with a value other than -1 is
            // applied.
            for( int i=0; i<keys.length; i++ ) {
                if( (ii=copyAtom.getQPropAsInt(keys[i])) != -1 ) {
                    medit.abEdit(cmd[i], index, ii);
                    b = true;
                    break;
                }
            }
            medit.setHistorizeEnabled(histo);
        } else {
            boolean histo = medit.setHistorizeEnabled(false);
            // A charge template adds to the current charge, e.g. charge 1 with a template of -1
            // gives 0.
            if( newatno == 0 && (newcharge==-1 || newcharge==1) ) {
                int ii = atom.getCharge();
                medit.abEdit(MolEditor.ATOM_CHARGE, index, ii+newcharge);
                b = true;
            } else {
                // copy leading atom map or alternative label (pseudo atom)
                if( newatno==209 || newatno==210 ) {
                    if( oldatno != MolAtom.SGROUP ) {
                        medit.abEdit(MolEditor.ATOM_MAP, index, copyAtom.getAtomMap());
                        b = true;
                    }
                }
                // replace = if one is an r-atom
                else if( newatno==MolAtom.SGROUP || oldatno==MolAtom.SGROUP ) {
                    Object[] tmp = replaceAtom(mol, copyAtom, atom);
                    b = ((Boolean)tmp[0]).booleanValue();
                    forceUnhistorize = ((Boolean)tmp[1]).booleanValue();
                }
                // R group
                else if( newatno == MolAtom.RGROUP ) {
                    // This branch leaves b false, so no unhistorize check follows.
                    medit.abEdit(MolEditor.ATOM_RGROUP, index, copyAtom.getRgroup());
                }
                // modify atom
                else  if( newatno != 0 ) {
                    medit.abEdit(MolEditor.ATOM_CLEAR_SET_ATNO, index, copyAtom.getAtno());
                    if( copyAtom.getMassno() != 0 ) {
                        int ii = copyAtom.getMassno();
                        if( copyAtom.isSpecIsotopeSymbolPreferred() ) {
                            // ORs the 0x1000 bit into the mass number when the template prefers
                            // the specific isotope symbol.
                            ii |= 0x1000;
                        }
                        medit.abEdit(MolEditor.ATOM_MASSNO, index, ii);
                    }
                    if( newatno == MolAtom.PSEUDO ) {
                        // The alias is set directly on the atom rather than through abEdit.
                        atom.setAliasstr(copyAtom.getSymbol());
                    }
                    b = true;
                }
            }
            medit.setHistorizeEnabled(histo);
        }
            
        if( b ) {
            unhistorizeIfNeeded(mg, grinvCC, forceUnhistorize);
        }
        return b;
    }

    private boolean overwriteBond( BondPO po, MolBond copyBond ) {
    
        MoleculeGraph mg = medit.getDocument().getMainMoleculeGraph();
        long grinvCC = mg.getGrinvCC();
        
        boolean b = false;
        MolBond destBond = po.getBond();
        int newFlags =  copyBond.getFlags();
        // Bonds whose flags already match are left unchanged, and false is returned.
        if( destBond.getFlags() != newFlags ) {
            int index =  medit.indexOf(destBond);
            if( index >= 0 ) {
                boolean histo = medit.setHistorizeEnabled(false);
                medit.abEdit(MolEditor.BOND_FLAGS, index, newFlags);
                medit.setHistorizeEnabled(histo);
                b = true;
            }
        }

        if( b ) {
            unhistorizeIfNeeded(mg, grinvCC, false);
        }
        return b;
    }

    /**
     * Returns {changed, forceUnhistorize}. For an Sgroup template, the target may have at most as
     * many bonds as the Sgroup has free legal attach atoms; e.g. 2 attach atoms and 3 bonds gives
     * {false, false}. On success the template takes the target's place and becomes the pointed
     * object.
     */
    private Object[] replaceAtom( MoleculeGraph mol, MolAtom copyAtom, MolAtom atom ) {
        int maxbonds = Integer.MAX_VALUE;
        if(copyAtom instanceof SgroupAtom) {
            maxbonds = ((SgroupAtom)copyAtom).getSgroup().getFreeLegalAttachAtoms().length;
        }
        if(atom.getBondCount() <= maxbonds) {
            copyAtom.setLocation(atom.getLocation());
            mol.mergeAtoms(copyAtom, atom);
            copyAtom.valenceCheck();
            medit.setPointedObject(new AtomPO(copyAtom));
            return new Object[]{Boolean.TRUE, Boolean.TRUE}; // force unhisto
        }
        return new Object[]{Boolean.FALSE, Boolean.FALSE};
    }

    private void unhistorizeIfNeeded( MoleculeGraph mg, long grinvCC, boolean forceUnhisto ) {
        if( forceUnhisto || isLastState(mg, grinvCC) ) {
            // if last command did not modified the state (only to return
            // to the previous state) then undo its historization
            medit.unhistorize();
        }
        setLastState();
    }

    /**
     * True when the pointed object and the graph are the same objects as last time, and the
     * graph's grinvCC matches.
     */
    private boolean isLastState( MoleculeGraph mg, long g ) {
        PointedObject po = medit.getPointedObject();
        return lastPointedObject == po && lastMoleculeGraph == mg &&
               lastGrinvCC == g;
    }

    private void setLastState() {
        PointedObject po = medit.getPointedObject();
        MoleculeGraph mg = medit.getDocument().getMainMoleculeGraph();
        lastPointedObject = po;
        lastMoleculeGraph = mg;
        lastGrinvCC = mg.getGrinvCC();
    }    
}

/*
 * Toggles a stereo value on the selected atom and shows it as selected when the atom's computed
 * chirality equals that value. isEnabledFor computes the chirality, enables the action only when
 * it is not 0, and caches the result with a weak reference to the atom. isSelected reuses that
 * cached value when asked about the same atom object. getChirality turns off GUI contraction while
 * it works and always turns it back on in a finally block.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionToggleAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.marvin.uif.action.manager.ActionStub;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.lang.ref.WeakReference;

import javax.swing.Action;

public class RSAction extends AbstractSelectionToggleAction implements PopupActionProvider, ActionStub.EnumeratedAction<Integer> {

	private int value;
	/**
	 * A weak reference, so the cache does not keep a removed atom alive.
	 */
	private WeakReference ref;
	/**
	 * The chirality last computed for ref's atom; it is written together with ref under the same
	 * lock.
	 */
	private int calculatedValue;
	
	public RSAction() {
		super(true);
	}
	
	/**
	 * The value range the action manager can pick from; setValue stores the chosen one.
	 */
	public Integer[] getValues() {
		return new Integer[] {
			3, 8, 16
		};
	}

	public void setValue(Integer value) {
		this.value = value.intValue();
	}

	public RSAction(SketchPanel panel, int value) {
		super(panel,true);
		this.value = value;
		stateChanged();
	}
	
	protected void actionPerformed(Object selection) {
		MolAtom selectedAtom = (MolAtom) selection;
		getCanvas().setStereo(selectedAtom,value);
	}

	protected Object getSelection() {
		MolAtom selectedAtom = getSelectedAtom();
		return isNormalAtom(selectedAtom) ? selectedAtom : null;
	}

	@Override
	protected boolean isEnabledFor(Object selection) {
		if(selection == null) {
			return false;
		}		
		int chirality = getChirality((MolAtom) selection);
		synchronized(this) {
			ref = new WeakReference(selection);
			calculatedValue = chirality;
		}
		// An atom whose chirality computes to 0 disables the action.
		return chirality != 0;
	}
	
	private int getChirality(MolAtom selectedAtom) {
		int chirality;
		Molecule mol = getEditor().getMol();
		try {			
			mol.setGUIContracted(false);
			MoleculeGraph mg = mol.getGraphUnion();
			int newAtomIndex = mg.indexOf(selectedAtom);
			// chirality is calculated on a fused copy when the union is not a Molecule
			if(!(mg instanceof Molecule) && newAtomIndex >= 0 && mol.getSgroupCount() > 0) {
				MoleculeGraph graphClone = (MoleculeGraph) mg.clone();
				MolAtom selectedClone    = graphClone.getAtom(newAtomIndex);
				mg               = mol.newInstance();
				mg.fuse(graphClone);
				newAtomIndex     = mg.indexOf(selectedClone);
			}
			// An atom missing from the graph counts as chirality 0.
			chirality = newAtomIndex >= 0 ? mg.getChirality(newAtomIndex) : 0;
		} finally {
			mol.setGUIContracted(true);
		}
		return chirality;
		
	}

	@Override
	protected boolean isSelected(Object selection) {
		int chirality = -1;
		synchronized(this) {
			// Identity comparison: the cache is used only for the exact atom object the last
			// computation saw; otherwise the -1 marker triggers a fresh computation.
			if(selection == ref.get()) {
				chirality = calculatedValue;
			}	
		}		
		if(chirality == -1) {
			chirality = getChirality((MolAtom) selection);
		}
		return chirality == value;
	}

	public Action createLocalInstance(Context context) {		
		Action inst = createLocalInstance(lookupAtom(context));
		// Returns null instead of a disabled instance when the context atom is not a stereo
		// candidate.
		return inst.isEnabled() ? inst : null;
	}		
	
	
	
}

package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.AtomPO;
import beldetia.marvin.sketch.BondPO;
import beldetia.marvin.sketch.MObjectPO;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.SgroupPO;
import beldetia.marvin.sketch.swing.SketchCanvas;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.Context;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.SgroupAtom;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Base class for all action classes in the sketch package.
 *
 */
public abstract class AbstractSketchAction extends AbstractAction implements
        SketchPanelAware {
    
    /** The SketchPanel. */
    private SketchPanel panel;

    /**
     * Creates a <tt>AbstractSketchAction</tt> instance that manipulates the
     * objects in the given <tt>SketchPanel</tt>.
     *
     * @param panel the back-end <tt>SketchPanel</tt> instance.
     */
    public AbstractSketchAction(SketchPanel panel) {
        this.panel = panel;
        // The action is enabled exactly when a panel is present, so panel-less actions start out
        // disabled.
        update();
    }

    /**
     * Creates a generic <tt>AbstractSketchAction</tt> that is not yet associated
     * to any <tt>SketchPanel</tt>.
     */
    public AbstractSketchAction() {
    	// Delegates with a null panel, which leaves the action disabled until setSketchPanel is
    	// called.
    	this(null);
    }

    /** {@inheritDoc} */
    public void setSketchPanel(SketchPanel panel) {
        this.panel = panel;
        // Re-enables or disables the action to match whether the new panel is null.
        update();
    }

    /**
     * Returns the currently selected <tt>MolBond</tt> instance or {@code null}
     * if no object is selected or it's some other type.
     * 
     * @return the currently selected bond.
     */
    protected final MolBond getSelectedBond() {
        Object selection = getSelectedObject();
        
        if (selection instanceof BondPO) {
            return ((BondPO)selection).getBond();
        }
        
        return null;
    }

    /**
     * Returns the currently selected <tt>MolAtom</tt> instance or {@code null}
     * if no object is selected or it's some other type.
     * Multicenter atoms and Sgroup atoms are not considered as atoms.
     * 
     * @return  the currently selected atom.
     */
    protected final MolAtom getSelectedAtom() {
        return getSelectedAtom(true);
    }

    /**
     * Returns the currently selected <tt>MolAtom</tt> instance or {@code null}
     * if no object is selected or it's some other type.
     * If {@code filter} is true, multicenter atoms and Sgroup atoms are 
     * not considered as atoms.
     * 
     * @return the currently selected atom.
     * 
     * @param filter    if true, multicenter atoms and Sgroup atoms
     *                  are not considered as atoms.
     */
    protected final MolAtom getSelectedAtom(final boolean filter) {
        Object selection = getSelectedObject();
        MolAtom atom = null;
        
        if (selection instanceof AtomPO) {
            atom = ((AtomPO)selection).getAtom();
        }

        if (filter) {
            // Filtering runs even when no atom was found; filterAtom passes null through
            // unchanged.
            atom = filterAtom(atom);
        }
        
        return atom;
    }

    /**
     * Filters the atoms. If the given atom is a multicenter atom (atomic
     * number 137) or an Sgroup atom then returns <code>null</code> otherwise
     * returns the given atom.
     * @param atom  the atom to filter.
     * @return null if the specified atom is a multicenter or Sgroup atom, the
     *              specified atom otherwise.
     */
    private static MolAtom filterAtom(final MolAtom atom) {
        // A null atom is returned as null. Any other atom is kept only if its atomic number is not
        // 137 and it is not an SgroupAtom.
        return atom == null || atom.getAtno() != MolAtom.MULTICENTER && !isSGroupAtom(atom)
            ? atom : null;
    }
    
    /**
     * Returns the Sgroup selected for the menu or null if none is selected
     * or it is a multicenter or data Sgroup.
     * 
     * @return    the selected Sgroup.
     */
    protected final Sgroup getSelectedSGroup() {
        // A missing editor means there is no panel, which is reported the same way as having no
        // Sgroup.
        if (getEditor() == null) {
            return null;
        }

        final SgroupPO sgPO = getEditor().getSgroupPOForMenu();

        if (sgPO == null) {
            return null;
        }

        return filterSgroup(sgPO.getSgroup());
    }

    private static Sgroup filterSgroup(final Sgroup sgroup) {
        // Multicenter and data Sgroups are hidden from generic Sgroup actions; data Sgroups have
        // their own getter.
        return sgroup instanceof MulticenterSgroup
                || sgroup instanceof DataSgroup ? null : sgroup;
    }

    /**
     * Returns the first selected <tt>MObject</tt> or null if no object is 
     * selected.
     * 
     * @return    the first selected object.
     */
    protected final MObject getSelectedMObject() {
        Object selected = getSelectedObject();
        MObject selectedMObject = null;
        
        if (selected instanceof MObjectPO) {
            selectedMObject = ((MObjectPO)selected).getMObject();
        }

        // Objects selectable only as part of a container are replaced by that container, so
        // actions apply to the whole object.
        if (selectedMObject != null && selectedMObject.isInternalSelectable()) {
            return getEditor().getContainerMObject(selectedMObject);
        }

        return selectedMObject;
    }

    /**
     * Returns the selected DataSgroup instance.
     * 
     * @return    the selected DataSgroup.
     */
    protected final DataSgroup getSelectedDataSGroup() {
        // This has no null guard, so it requires a panel with an editor.
        return getEditor().getSelectedDataSgroup();
    }
    
    /**
     * Returns the first object selected by the user for processing by the
     * menu item.
     *
     * @return the selected <tt>Object</tt> or <tt>null</tt> if there is no
     * panel or no selection.
     */
    private Object getSelectedObject() {
        if (getPanel() == null) {
            return null;
        }

        MolEditor editor = getEditor();

        // Without a selection, the object for the menu is ignored even if the editor has one.
        if (!editor.hasSelection()) {
            return null;
        }

        return editor.getObjectForMenu();
    }

    private void update() {
        setEnabled(this.panel != null);
    }

    /**
     * @return    the SketchPanel.
     */
    protected final SketchPanel getPanel() {
        return panel;
    }

    /**
     * @return    the SketchCanvas.
     */
    protected final SketchCanvas getCanvas() {
        if (getPanel() == null) {
            return null;
        }

        return this.getPanel().getCanvas();
    }

    /**
     * @return    the MolEditor.
     */
    protected final MolEditor getEditor() {
        // Null means no panel. Callers such as getSelectionDocument do not check for it and need a
        // panel.
        return panel != null ? panel.getEditor() : null;
    }

    /**
     * @return    the selection document.
     */
    protected final MSelectionDocument getSelectionDocument() {
        return getEditor().getSelectionDocument();
    }

    /**
     * @return    the selection molecule.
     */
    protected final MoleculeGraph getSelectionMolecule() {
        return getSelectionDocument().getMainMoleculeGraph();
    }

    /**
     * @return    the MDocument.
     */
    protected final MDocument getDocument() {
        return getEditor() != null ? getEditor().getDocument() : null;
    }

    /**
     * Returns true if the given atom is an RGroup node (atomic number 134).
     * @param a the atom to check
     * @return <tt>true</tt> if the given atom is an RGroup, <tt>false</tt>
     * otherwise
     */
    public static boolean isRGroup(final MolAtom a) {
        // Atomic number 134 marks an RGroup node; a null atom is never one.
        return a != null && a.getAtno() == MolAtom.RGROUP;
    }

    /**
     * Returns <code>true</code> if the given atom is an SgroupAtom.
     * @param a the atom to check
     * @return <tt>true</tt> if the given atom is an SgroupAtom
     */
    public static boolean isSGroupAtom(final MolAtom a) {
        return a instanceof SgroupAtom;
    }

    /**
     * Returns true if the given atom is an RGroup or SgroupAtom.
     * @param a the atom to check
     * @return <tt>true</tt> if the given atom is an RGroup or SgroupAtom,
     * <tt>false</tt> otherwise
     */
    public static boolean isGroup(final MolAtom a) {
        return isRGroup(a) || isSGroupAtom(a);
    }

    /**
     * Returns <tt>true</tt> if the given atom is an LP atom (atomic number 130).
     * @param a the atom to check
     * @return <code>true</code> if the given atom is an LP atom.
     */
    public static boolean isLP(final MolAtom a) {
        return a != null && a.getAtno() == MolAtom.LP;
    }

    /**
     * Returns true if the given atom is not an RGroup, an SgroupAtom
     * nor an LP atom.
     * @param a the atom to check
     * @return <tt>true</tt> if the given atom is not an
     *                     RGroup, an SgroupAtom nor an LP atom,
     * <tt>false</tt> otherwise
     */
    public static boolean isNormalAtom(final MolAtom a) {
        // A null atom is not normal. Multicenter atoms (137) are not excluded here.
        return a != null && !isGroup(a) && !isLP(a);
    }

    /**
     * Returns <code>true</code> if the given atom is a multicenter atom
     * (atomic number 137).
     * @param a the atom to check
     * @return <code>true</code> if the given atom is a multicenter atom.
     */
    public static boolean isMulticenter(final MolAtom a) {
        return a != null && a.getAtno() == MolAtom.MULTICENTER;
    }

    /**
     * Returns the atom from the given context. If filtering is requested and
     * it is a multicenter or Sgroup atom, returns <code>null</code>.
     * 
     * @param context    the context.
     * @param filter     whether to filter multicenter and Sgroup atoms.
     * @return the atom from the given context or <code>null</code>.
     */
    protected static MolAtom lookupAtom(final Context context, final boolean filter) {
        MolAtom a = context.lookup(MolAtom.class);

        // lookupAtom(context) filters by default, so pass false to receive multicenter or Sgroup
        // atoms.
        return filter ? filterAtom(a) : a;
    }

    /**
     * Returns the atom from the given context. If it is a multicenter or
     * Sgroup atom, returns <code>null</code>.
     * 
     * @param context    the context.
     * @return the atom from the given context or <code>null</code>.
     */
    protected static MolAtom lookupAtom(final Context context) {
        return lookupAtom(context, true);
    }

    /**
     * Returns the bond from the given context.
     * 
     * @param context    the context.
     * @return the bond from the given context.
     */
    protected static MolBond lookupBond(final Context context) {
        return context.lookup(MolBond.class);
    }

    /**
     * Returns the MObject from the given context.
     * 
     * @param context    the context.
     * @return the MObject from the given context.
     */
    protected static MObject lookupMObject(final Context context) {
        return context.lookup(MObject.class);
    }

    /**
     * Returns the DataSGroup from the given context.
     * 
     * @param context    the context.
     * @return the DataSgroup from the given context.
     */
    protected static DataSgroup lookupDataSgroup(final Context context) {
        return context.lookup(DataSgroup.class);
    }

    /**
     * Returns the Sgroup from the given context. If it is a multicenter group
     * or a DataSgroup its value will be <code>null</code>.
     * 
     * @param context    the context.
     * @return the Sgroup from the given context or <code>null</code>.
     */
    protected static Sgroup lookupSGroup(final Context context) {
        return filterSgroup(context.lookup(Sgroup.class));
    }

    /**
     * Returns the selection document from the given context.
     * 
     * @param context    the context.
     * @return the selection document from the given context.
     */
    protected static MSelectionDocument lookupSelectionDocument(final Context context) {
        return context.lookup(MSelectionDocument.class);
    }

    /**
     * Returns the MoleculeGraph of the selection document from the given context.
     * 
     * @param context    the context.
     * @return the MoleculeGraph of the selection document from the given context.
     */
    protected final MoleculeGraph lookupgetSelectionMolecule(final Context context) {
        MSelectionDocument document = lookupSelectionDocument(context);
        // A context without a selection document yields null instead of failing.
        if (document == null) {
            return null;
        }

        return document.getMainMoleculeGraph();
    }

    /**
     * Returns the bonds a popup acts on: the selected ones, or with none selected the bond the
     * popup was opened on (null if there is neither a selection document nor a bond).
     * 
     * @param context    the context.
     * @return the selected molecule graph or a selection holding the pointed bond.
     */
    protected static MoleculeGraph lookupBondSelection(final Context context) {
        MSelectionDocument document = lookupSelectionDocument(context);
        MoleculeGraph g = document != null ? document.getMainMoleculeGraph() : null;
        MolBond b = lookupBond(context);
        if (b != null && (g == null || g.getBondCount() == 0)) {
            g = new beldetia.struc.SelectionMolecule();
            g.add(b.getAtom1());
            g.add(b.getAtom2());
            g.add(b);
        }
        return g;
    }

    /**
     * Returns the MObject from the given context. If the contained MObject is
     * internal selectable, then it returns its container from the editor.
     * 
     * @param context    the context.
     * @return the MObject from the given context.
     */
    protected final MObject lookupContainedMObject(final Context context) {
        MObject selectedMObject = lookupMObject(context);

        if (selectedMObject != null && selectedMObject.isInternalSelectable()) {
            // This uses the panel's editor, not the context, so it needs a panel to be attached.
            return getEditor().getContainerMObject(selectedMObject);
        }

        return selectedMObject;
    }

    /**
     * Filters the action. If its null or disabled returns null,
     * the action otherwise.
     * 
     * @param action    the action.
     * @return null if the specified action is null or disabled,
     *         the action otherwise.
     */
    protected static Action filterAction(final Action action) {
        // Disabled actions are mapped to null so callers can skip them with a single null check.
        return action == null || !action.isEnabled() ? null : action;
    }
}

/*
 * Turns a template into a Swing action that switches the sketch panel into a molecule-placing
 * mode, carrying a prepared copy of the template's molecule. The action's name and tooltip come
 * from the template's long name and left abbreviation. Its icons are drawn on request by the
 * shared icon factory, using the display options set most recently. getMol builds the prepared
 * molecule lazily and caches it, and rebuilds it when the panel's template behavior differs from
 * the behavior recorded at the last build.
 */
package beldetia.marvin.sketch.swing.templates;

import beldetia.marvin.sketch.MoleculeSM;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchModeAction;
import beldetia.marvin.sketch.templates.Template;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.DataSgroup;

import javax.swing.Action;

public class TemplateAction extends AbstractSketchModeAction {

    private SketchPanel sketchPanel;
    private Template template;
    /**
     * Cached prepared copy of the template molecule; null means the next getMol call rebuilds it
     * through initMolecule.
     */
    private Molecule mol = null;
    /**
     * Template behavior that was in effect when mol was last built; getMol compares it with the
     * panel's current value to decide whether the cache is stale.
     */
    private int behavior = 0;
    private TemplateDisplayOption displayOptions;

    public TemplateAction(Template template) {
        // With no panel, building the molecule skips prepareMol and uses behavior 0;
        // createSketchMode reads the panel, which actionPerformed supplies.
        this(null, template);
    }

    public TemplateAction(SketchPanel sketchPanel, Template template) {
        super(sketchPanel);
        this.sketchPanel = sketchPanel;
        this.template = template;
        putValue(Action.NAME, template.getLongName());
        initShortDescription(template);
    }

    public void setDisplayOptions(TemplateDisplayOption displayOptions) {
        this.displayOptions = displayOptions;
    }

    public void setName(String NAME) {
        // Renames the template itself as well as this action, then refreshes the name and tooltip
        // so both match the new name.
        this.template.setLongName(NAME);
        putValue(Action.NAME, NAME);
        initShortDescription(template);
    }

    public Object getValue(String key) {
        // Icons are not stored as action values; each request renders a fresh icon from the
        // current template and display options.
        if (Action.SMALL_ICON.equals(key)) {
            return TemplateIconFactory.getInstance().getIcon(getTemplate(), displayOptions);
        }
        if (Action.LARGE_ICON_KEY.equals(key)) {
            return TemplateIconFactory.getInstance().getIcon(getTemplate(), displayOptions);
        }
        return super.getValue(key);
    }

    public Template getTemplate() {
        return template;
    }

    public Molecule getMol() {
        // Example: the molecule was built under behavior 0 and the panel now reports 2, so the
        // cache is dropped and the molecule is rebuilt, cleaned with 3.
        if (sketchPanel != null && sketchPanel.getTemplateHandler().getTemplateBehavior() != behavior) {
            mol = null;
        }
        initMolecule();
        return mol;
    }

    private void initShortDescription(Template template) {
        String shortDesc = template.getLongName();
        // An empty long name is shown as "no name"; a non-null abbreviation is appended in
        // parentheses, as in "Name (Abbr)".
        shortDesc = "".equals(shortDesc) ? "no name" : shortDesc;
        String abbr = template.getLeftAbbreviation();
        if (abbr != null) {
            shortDesc += " (" + abbr + ")";
        }
        this.putValue(Action.SHORT_DESCRIPTION, shortDesc);
    }

    public void actionPerformed(SketchPanel sketch) {
        // Remembers the panel that triggered the action, so that createSketchMode and any rebuild
        // in getMol use it.
        this.sketchPanel = sketch;
        sketch.setSketchMode(createSketchMode(), false, false, false, false);
    }

    private void initMolecule() {
        if (mol == null) {
            Molecule orginal = template.getMolecule();

            // A molecule that belongs to a document which is not a simple molecule is cloned
            // together with that document, so the copy keeps the document's content.
            if (orginal.getDocument() != null && !orginal.getDocument().isSimpleMolecule()) {
                mol = orginal.cloneMoleculeWithDocument();
            } else {
                mol = orginal.cloneMolecule();
            }

            // fixDimension also records behavior, which getMol later compares against the panel,
            // so it must run on every rebuild.
            fixDimension();
            removeSgroupLigands(mol);


            if (sketchPanel != null) {
                sketchPanel.prepareMol(mol);
            }

            // The computed center becomes the molecule's location before the move, and the Sgroups
            // are then contracted and marked as contracted.
            DPoint3 center = new DPoint3();
            mol.calcCenter(center);
            mol.setLocation(center);
            mol.moveTo(mol.getLocation());
            mol.setProperty("sgroupState", "contract");
            mol.contractSgroups();
        }

    }

    private void fixDimension() {
        // Without a panel, behavior is 0. Behaviors 1 and 2 clean a new clone with 2 and 3
        // respectively; any other value cleans with 2 only when getDim() is 0, and otherwise keeps
        // the coordinates.
        behavior = sketchPanel == null ? 0 : sketchPanel.getTemplateHandler().getTemplateBehavior();
        switch (behavior) {
            case 1:
                mol = mol.cloneMolecule();
                mol.clean(2, null);
                break;
            case 2:
                mol = mol.cloneMolecule();
                mol.clean(3, null);
                break;
            default:
                if (mol.getDim() == 0) {
                    mol = mol.cloneMolecule();
                    mol.clean(2, null);
                }
        }
    }

    private static void removeSgroupLigands(Molecule mol) {
        MolAtom[] ligands = mol.getSgroupLigands();
        // Ligand atoms are removed only when the molecule has Sgroups and its first Sgroup is not
        // a data Sgroup.
        if (ligands != null && mol.getSgroupCount() > 0 && !(mol.getSgroup(0) instanceof DataSgroup)) {
            for (int i = 0; i < ligands.length; i++) {
                mol.removeAtom(ligands[i]);
            }
        }
    }

    @Override
    protected SketchMode createSketchMode() {
        return new MoleculeSM(sketchPanel.getEditor(), getMol());
    }
}

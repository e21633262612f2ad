/*
 * Keeps one Swing action for each display option of a MolPanel and keeps those actions in step
 * with a packed dispopts integer. The constructor builds six radio-style ToggleButtonActionGroups
 * and eleven ToggleButtonActions, passes each one to the inherited add, and records them in two
 * arrays. setDispOpts reads those arrays back in the same order. It uses parallel mask/shift and
 * bit tables to select a group index or set a flag for each action. The menu builders take a flat
 * argument and place a subset of the same action objects into JMenus, so a menu item and
 * setDispOpts act on one shared action state.
 */
package beldetia.marvin.common.swing;

import beldetia.marvin.common.swing.action.AbsLabelVisibleAction;
import beldetia.marvin.common.swing.action.AtomMappingVisibleAction;
import beldetia.marvin.common.swing.action.AtomNumbersVisibleAction;
import beldetia.marvin.common.swing.action.AtomSymbolsVisibleAction;
import beldetia.marvin.common.swing.action.BondLengthVisibleAction;
import beldetia.marvin.common.swing.action.ChiralitySupportActions;
import beldetia.marvin.common.swing.action.ColorSchemeActions;
import beldetia.marvin.common.swing.action.DispQualityActions;
import beldetia.marvin.common.swing.action.EzVisibleAction;
import beldetia.marvin.common.swing.action.GrinvVisibleAction;
import beldetia.marvin.common.swing.action.ImplicitHActions;
import beldetia.marvin.common.swing.action.LonePairsAutoCalc;
import beldetia.marvin.common.swing.action.LonePairsVisibleAction;
import beldetia.marvin.common.swing.action.NavmodeActions;
import beldetia.marvin.common.swing.action.RenderingActions;
import beldetia.marvin.common.swing.action.RgroupsVisibleAction;
import beldetia.marvin.common.swing.action.SetColoringEnabledAction;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.Collaction;
import beldetia.marvin.swing.ToggleButtonAction;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.util.text.MStringTokenizer;

import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JSeparator;

/**
 * Display options actions for molecule panels.
 */
public class DispOptsActions extends Collaction implements DispOptConsts {
    
    /**
     * Maps each color scheme id from COLOR_SCHEMES to its localized label. It is filled once by
     * the static block and shared by all instances.
     */
    private static final Hashtable COLOR_SCHEME_NAMES = new Hashtable();

    /**
     * One bundle, loaded once for this class, supplies the labels for every action, every menu and
     * the color scheme names.
     */
    private static final ResourceBundle RESOURCES = 
            BasicActions.getResourceBundle(DispOptsActions.class.getName());
    
    /**
     * The order matters: index i pairs with the i-th mask/shift pair in setDispOpts.
     */
    private ToggleButtonActionGroup[] rbPropActions;

    private ToggleButtonActionGroup implicitHActions;
    private ToggleButtonActionGroup navmodeActions;
    private ToggleButtonActionGroup colorSchemeActions;
    private ToggleButtonActionGroup renderingActions;
    private ToggleButtonActionGroup dispQualityActions;
    private ToggleButtonActionGroup chiralitySupportActions;
    
    /**
     * The order matters: index i pairs with the i-th bit in the flags table of setDispOpts.
     */
    private ToggleButtonAction[] flagPropActions;
    
    private ToggleButtonAction absLabelVisibleAction;
    private ToggleButtonAction setColoringEnabledAction;
    private ToggleButtonAction atomSymbolsVisibleAction;
    private ToggleButtonAction grinvVisibleAction;
    private ToggleButtonAction atomNumbersVisibleAction;
    private ToggleButtonAction atomMappingVisibleAction;
    private ToggleButtonAction lonePairsVisibleAction;
    private ToggleButtonAction lonePairsAutoCalcAction;
    private ToggleButtonAction bondLengthVisibleAction;
    private ToggleButtonAction rgroupsVisibleAction;
    private ToggleButtonAction ezVisibleAction;
    
    static {
        // The resource array must have at least COLOR_SCHEMES.length entries, or the loop throws
        // ArrayIndexOutOfBoundsException while the class initializes. Entries are matched to ids
        // by position.
        String[] colorSchemeNames = MStringTokenizer.getStringArrayRC(
                "colorSchemeLabels", RESOURCES);
        for (int i = 0; i < COLOR_SCHEMES.length; i++) {
            COLOR_SCHEME_NAMES.put(COLOR_SCHEMES[i], colorSchemeNames[i]);
        }
    }

    /**
     * modes and grp go only to NavmodeActions. Each of the other actions gets just the shared
     * bundle and the panel it controls.
     */
    public DispOptsActions(MolPanel molPanel, int[] modes, String grp) {
        add(navmodeActions = new NavmodeActions(RESOURCES, molPanel, grp, modes));
        add(implicitHActions = new ImplicitHActions(RESOURCES, molPanel));
        add(colorSchemeActions = new ColorSchemeActions(RESOURCES, molPanel));
        add(renderingActions = new RenderingActions(RESOURCES, molPanel));
        add(dispQualityActions = new DispQualityActions(RESOURCES, molPanel));
        add(chiralitySupportActions = new ChiralitySupportActions(
                RESOURCES, molPanel));
        // Fixed order implicit H, navigation, color scheme, rendering, quality, chirality.
        // Changing it without changing grpFlags in setDispOpts would drive the wrong group.
        rbPropActions = new ToggleButtonActionGroup[6];
        rbPropActions[0] = implicitHActions;
        rbPropActions[1] = navmodeActions;
        rbPropActions[2] = colorSchemeActions;
        rbPropActions[3] = renderingActions;
        rbPropActions[4] = dispQualityActions;
        rbPropActions[5] = chiralitySupportActions;
        add(setColoringEnabledAction = new SetColoringEnabledAction(
                RESOURCES, molPanel));
        add(atomSymbolsVisibleAction = new AtomSymbolsVisibleAction(
                RESOURCES, molPanel));
        add(grinvVisibleAction = new GrinvVisibleAction(RESOURCES, molPanel));
        add(atomNumbersVisibleAction = new AtomNumbersVisibleAction(
                RESOURCES, molPanel));
        add(atomMappingVisibleAction = new AtomMappingVisibleAction(
                RESOURCES, molPanel));
        add(lonePairsVisibleAction = new LonePairsVisibleAction(
                RESOURCES, molPanel));
        add(bondLengthVisibleAction = new BondLengthVisibleAction(RESOURCES, molPanel));
        
        add(rgroupsVisibleAction = new RgroupsVisibleAction(RESOURCES, molPanel));

        add(ezVisibleAction = new EzVisibleAction(RESOURCES, molPanel));

        add(absLabelVisibleAction = new AbsLabelVisibleAction(RESOURCES, molPanel));
        add(lonePairsAutoCalcAction = new LonePairsAutoCalc(RESOURCES, molPanel));
        // Eleven slots, matched one-to-one with the eleven bits of the flags table in setDispOpts.
        flagPropActions = new ToggleButtonAction[11];
        flagPropActions[0] = setColoringEnabledAction;
        flagPropActions[1] = atomSymbolsVisibleAction;
        flagPropActions[2] = grinvVisibleAction;
        flagPropActions[3] = atomNumbersVisibleAction;
        flagPropActions[4] = atomMappingVisibleAction;
        flagPropActions[5] = lonePairsVisibleAction;
        flagPropActions[6] = bondLengthVisibleAction;
        flagPropActions[7] = rgroupsVisibleAction;
        flagPropActions[8] = ezVisibleAction;
        flagPropActions[9] = absLabelVisibleAction;
        flagPropActions[10] = lonePairsAutoCalcAction;
    }

    /**
     * After the inherited setup, the navigation group is bound with WHEN_IN_FOCUSED_WINDOW. Its
     * keys then work whenever the window that holds comp has focus, not only when comp itself
     * does.
     */
    public void initAccelerators(JComponent comp) {
        super.initAccelerators(comp);
        navmodeActions.initInputMap(comp, JComponent.WHEN_IN_FOCUSED_WINDOW);
    }
    
    /**
     * Method for synchronizing menu elements with the flags of a dispopts integer.
     * 
     * @param dispopts An integer built upon the dispopts conventions
     */
    public void setDispOpts(int dispopts) {
        // mask and shift pairs, one pair per radio button group
        int[] grpFlags
                = {3,        0,
                   0,        3,
                   192,      6,
                   917504,   17,
                   8388608,  23,
                   49152,    14};
        // For each group, the bits are masked and shifted to get the index to select. For example,
        // dispopts = 16512 gives (16512 & 192) >> 6 = 2 for the color scheme group and (16512 &
        // 49152) >> 14 = 1 for the chirality group, while masks 3, 917504 and 8388608 give index
        // 0.
        for (int grpIdx = 0; grpIdx < rbPropActions.length; grpIdx++) {
            int mask = grpFlags[2 * grpIdx];
            int val = (dispopts & mask) >> grpFlags[2 * grpIdx + 1];
            // A zero mask, used for the navigation group, skips selection here because that group
            // is set by value just below.
            if (mask != 0) {
                rbPropActions[grpIdx].setSelectedIndex(val);
            }
        }
        // The navigation mode is looked up in MM_MODES through MM_MASK and MM_OFFSET and set by
        // value. An IllegalArgumentException from setValue is caught and dropped, so the call
        // returns normally and the current navigation selection stays as it was.
        try {
            navmodeActions.setValue(MM_MODES[
                    (dispopts & MM_MASK) >> MM_OFFSET]);
        } catch (IllegalArgumentException iaExc) {
        }
        
        // Each entry is a single bit. A nonzero AND with dispopts turns the action at the same
        // index of flagPropActions on, and a zero result turns it off.
        int[] flags = {256, 
                       1024, 
                       512, 
                       2048,
                       4096,
                       16777216,
                       8192,
                       67108864,
                       65536,
                       33554432,
                       134217728};
        // Every flag action is written, both on and off, so any earlier state is overwritten.
        for (int flidx = 0; flidx < flags.length; flidx++) {
            boolean fl = (dispopts & flags[flidx]) != 0;
            flagPropActions[flidx].setSelected(fl);
        }
    }
    
    /**
     * Returns null for an id missing from COLOR_SCHEME_NAMES. A null id makes Hashtable throw
     * NullPointerException.
     */
    public static String getColorSchemeName(String csId) {
        return (String) COLOR_SCHEME_NAMES.get(csId);
    }
    
    public ToggleButtonActionGroup getNavmodeActions() {
        return navmodeActions;
    }

    public ToggleButtonActionGroup getImplicitHActions() {
        return implicitHActions;
    }

    public ToggleButtonActionGroup getColorSchemeActions() {
        return colorSchemeActions;
    }    
    
    public ToggleButtonActionGroup getRenderingActions() {
        return renderingActions;
    }    

    public ToggleButtonActionGroup getDispQualityActions() {
        return dispQualityActions;
    }    
    
    public ToggleButtonActionGroup getChiralitySupportActions() {
        return chiralitySupportActions;
    }
    
    public ToggleButtonAction getAbsLabelVisibleAction() {
        return absLabelVisibleAction;
    }
    
    public ToggleButtonAction getSetColoringEnabledAction() {
        return setColoringEnabledAction;
    }

    public ToggleButtonAction getAtomSymbolsVisibleAction() {
        return atomSymbolsVisibleAction;
    }

    public ToggleButtonAction getGrinvVisibleAction() {
        return grinvVisibleAction;
    }

    public ToggleButtonAction getAtomNumbersVisibleAction() {
        return atomNumbersVisibleAction;
    }

    public ToggleButtonAction getAtomMappingVisibleAction() {
        return atomMappingVisibleAction;
    }

    public ToggleButtonAction getLonePairsVisibleAction() {
        return lonePairsVisibleAction;
    }

    public ToggleButtonAction getLonePairsAutoCalcAction() {
        return lonePairsAutoCalcAction;
    }
    
    public JMenu createHydrogenMenu(boolean flat) {
        // The offset is 44 for a flat menu and 0 otherwise. It is passed to addTo, and !flat goes
        // to SwingUtil.createMenu.
        int offset = flat ? 44 : 0;
        JMenu hydrogens = SwingUtil.createMenu(RESOURCES, "hydrogens", !flat);
        hydrogens.setName("hydrogens.view");
        // Adds the whole implicit H group to the menu, starting from group index 0.
        implicitHActions.addTo(hydrogens, 0, offset);
        return hydrogens;
    }
    
    public JMenu createMiscMenu(boolean flat) {
        int offset = flat ? 44 : 0;
        JMenu misc = SwingUtil.createMenu(RESOURCES, "misc", !flat);
        misc.setName("misc.view");
        // Item order in the menu follows this call order. The absolute label toggle goes after the
        // chirality submenu.
        atomNumbersVisibleAction.addTo(misc, offset);
        atomMappingVisibleAction.addTo(misc, offset);
        lonePairsVisibleAction.addTo(misc, offset);
        grinvVisibleAction.addTo(misc, offset);
        ezVisibleAction.addTo(misc, offset);
        bondLengthVisibleAction.addTo(misc, offset);
        rgroupsVisibleAction.addTo(misc, offset);
        misc.add(new JSeparator());
        // The chirality group goes into its own submenu, which follows the separator inside misc.
        JMenu chirality = SwingUtil.createMenu(RESOURCES, "chirality", !flat);
        misc.add(chirality);
        chirality.setName("chirality.misc.view");
        chiralitySupportActions.addTo(chirality, 0, offset);
        absLabelVisibleAction.addTo(misc, offset);
        return misc;
    }    
    
    /**
     * Same as createMenu(false).
     */
    public JMenu createMenu() {
        return createMenu(false);
    }

    public JMenu createMenu(boolean flat) {
        // As in the other builders, flat is negated to form the third argument of
        // SwingUtil.createMenu.
        JMenu page = SwingUtil.createMenu(RESOURCES, "pages", !flat);
        int offset = flat ? 44 : 0;
        return page;
    }
    
}

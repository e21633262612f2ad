/*
 * Creates and holds the Swing actions that work on a MolPanel. The constructor builds each action
 * from one shared resource bundle, registers it through the inherited add(), and keeps a field
 * reference so that a getter returns that same instance. Which extra groups exist depends on the
 * panel's type: addCCCPActions runs only for a CCCPListener, and a PagesActions group is created
 * only for a PagesActions.Listener. The display-options and pages groups are not registered
 * through add(), so the accelerator and cleanup overrides call them directly. The two menu
 * builders place the cleaning actions in a fixed order.
 */
package beldetia.marvin.common.swing;

import beldetia.marvin.common.swing.action.AromatizeAction;
import beldetia.marvin.common.swing.action.AromatizeMethodActions;
import beldetia.marvin.common.swing.action.BgAction;
import beldetia.marvin.common.swing.action.ChoosebgAction;
import beldetia.marvin.common.swing.action.Clean2dOptsActions;
import beldetia.marvin.common.swing.action.Clean2dWedgeBondsAction;
import beldetia.marvin.common.swing.action.Clean3dOptsActions;
import beldetia.marvin.common.swing.action.Clean3dSelConfAction;
import beldetia.marvin.common.swing.action.CleanAction;
import beldetia.marvin.common.swing.action.ContractSgroupAction;
import beldetia.marvin.common.swing.action.CopyAsAction;
import beldetia.marvin.common.swing.action.CopySMILESAction;
import beldetia.marvin.common.swing.action.ExpandSgroupAction;
import beldetia.marvin.common.swing.action.HelpAction;
import beldetia.marvin.common.swing.action.HydrogenizeAction;
import beldetia.marvin.common.swing.action.OpenMSpaceAction;
import beldetia.marvin.common.swing.action.PreferencesAction;
import beldetia.marvin.common.swing.action.RegenBondsAction;
import beldetia.marvin.common.swing.action.ResetViewAction;
import beldetia.marvin.common.swing.action.SaveImageAction;
import beldetia.marvin.common.swing.action.SourceAction;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.swing.ToggleButtonActionGroup;

import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JMenu;

public class CommonActions extends BasicActions
{
    /**
     * A single bundle, looked up once per class through getResourceBundle, is passed to every
     * action constructor below.
     */
    private static final ResourceBundle RESOURCES = getResourceBundle(CommonActions.class.getName());

    /**
     * This group is kept separate rather than registered through add(), which is why
     * initAccelerators and cleanupActionGroups call it explicitly. Every constructor builds it, so
     * it is never null after construction.
     */
    private DispOptsActions dispOptsActions;
    /**
     * Null whenever the panel is not a PagesActions.Listener; getPagesActions and initAccelerators
     * must handle that case.
     */
    private PagesActions pagesActions;

    /**
     * Each action field is also in the inherited registry through add(); the field only lets its
     * getter return that same instance.
     */
    private MAction saveImageAction;
    private MAction copyAsAction;
    private MAction copySMILESAction;
    private MAction sourceAction;
    private MAction preferencesAction;
    private MAction licensesAction;
    private MAction helpContentsAction;
    private MAction helpQuickAction;
    private MAction aboutJVMAction;
    private MAction aboutMarvinAction;
    private MAction choosebgAction;
    private MAction whitebgAction;
    private MAction blackbgAction;
    private MAction aromatizeAction;
    private MAction dearomatizeAction;
    private ToggleButtonActionGroup aromatizeMethodActions;
    private MAction regenBondsAction;
    private MAction hAtomsAddAction;
    private MAction hAtomsRemoveAction;
    private MAction contractSgroupAction;
    private MAction expandSgroupAction;
    private MAction clean2dAction;
    private MAction clean3dAction;
    private ToggleButtonActionGroup clean2dOptActions;
    private ToggleButtonActionGroup clean3dOptActions;
    private MAction clean2dWedgeBondsAction;
    private MAction clean3dSelectConformerAction;
    private MAction resetViewAction;
    private MAction openMSpaceAction;

    /**
     * options and prefix are used only by DispOptsActions; every other action receives just the
     * resource bundle and the panel.
     */
    public CommonActions(MolPanel mp, int[] options, String prefix)
    {
        // Runs before any other action is created, and only for panels that implement
        // CCCPListener, so those actions are absent for other panels.
        if (mp instanceof CCCPListener) {
            addCCCPActions((CCCPListener) mp);
        }
        dispOptsActions = new DispOptsActions(mp, options, prefix);
        pagesActions = (mp instanceof PagesActions.Listener ? new PagesActions(((PagesActions.Listener) mp)) : null);

        add(saveImageAction = new SaveImageAction(RESOURCES, mp));
        add(copyAsAction = new CopyAsAction(RESOURCES, mp));
        add(copySMILESAction = new CopySMILESAction(RESOURCES, mp));
        add(sourceAction = new SourceAction(RESOURCES, mp));
        add(preferencesAction = new PreferencesAction(RESOURCES, mp));
        // One HelpAction class serves several entries. The integer argument is the only difference
        // between these four instances, so each must keep the value passed here.
        add(helpContentsAction = new HelpAction(RESOURCES, mp, 0));
        add(helpQuickAction = new HelpAction(RESOURCES, mp, 1));
        add(licensesAction = new HelpAction(RESOURCES, mp, 2));
        add(aboutJVMAction = new HelpAction(RESOURCES, mp, 4));
        add(choosebgAction = new ChoosebgAction(RESOURCES, mp));
        // In the same way, the BgAction instances differ only by the integer. AromatizeAction and
        // HydrogenizeAction below differ only by the boolean: true for the aromatize and hAtomsAdd
        // fields, false for the dearomatize and hAtomsRemove fields.
        add(whitebgAction = new BgAction(RESOURCES, mp, 0));
        add(blackbgAction = new BgAction(RESOURCES, mp, 1));
        add(aromatizeAction = new AromatizeAction(RESOURCES, mp, true));
        add(dearomatizeAction = new AromatizeAction(RESOURCES, mp, false));
        add(aromatizeMethodActions = new AromatizeMethodActions(RESOURCES, mp));
        add(regenBondsAction = new RegenBondsAction(RESOURCES, mp));
        add(hAtomsAddAction = new HydrogenizeAction(RESOURCES, mp, true));
        add(hAtomsRemoveAction = new HydrogenizeAction(RESOURCES, mp, false));
        add(contractSgroupAction = new ContractSgroupAction(RESOURCES, mp));
        add(expandSgroupAction = new ExpandSgroupAction(RESOURCES, mp));
        // CleanAction takes the dimension number, 2 here and 3 for clean3dAction, matching the
        // field each instance is stored in.
        add(clean2dAction = new CleanAction(RESOURCES, mp, 2));
        add(clean2dWedgeBondsAction = new Clean2dWedgeBondsAction(RESOURCES, mp));
        add(clean3dAction = new CleanAction(RESOURCES, mp, 3));
        add(clean3dSelectConformerAction = new Clean3dSelConfAction(RESOURCES, mp));
        // The option groups are ToggleButtonActionGroup objects, yet they are registered through
        // the same add() as single actions.
        add(clean2dOptActions = new Clean2dOptsActions(RESOURCES, mp));
        add(clean3dOptActions = new Clean3dOptsActions(RESOURCES, mp));
        add(resetViewAction = new ResetViewAction(RESOURCES, mp));
        add(openMSpaceAction = new OpenMSpaceAction(RESOURCES, mp));
    }

    /**
     * super runs first for the registered actions, then the two separate groups. Pages
     * accelerators are installed only when that group exists.
     */
    @Override
    public void initAccelerators(JComponent comp)
    {
        super.initAccelerators(comp);
        dispOptsActions.initAccelerators(comp);
        if (pagesActions != null) {
            pagesActions.initAccelerators(comp);
        }
    }

    /**
     * Besides the inherited cleanup, only the display-options group is forwarded here.
     */
    @Override
    public void cleanupActionGroups()
    {
        super.cleanupActionGroups();
        dispOptsActions.cleanupActionGroups();
    }

    public DispOptsActions getDispOptsActions()
    {
        return dispOptsActions;
    }

    /**
     * Returns null for panels that are not PagesActions.Listener instances.
     */
    public PagesActions getPagesActions()
    {
        return pagesActions;
    }

    public MAction getSaveImageAction()
    {
        return saveImageAction;
    }

    public MAction getCopyAsAction()
    {
        return copyAsAction;
    }

    public MAction getCopySMILES()
    {
        return copySMILESAction;
    }

    public MAction getSource()
    {
        return sourceAction;
    }

    public MAction getPreferences()
    {
        return preferencesAction;
    }

    public MAction getHelpContents()
    {
        return helpContentsAction;
    }

    public MAction getQuickHelp()
    {
        return helpQuickAction;
    }

    public MAction getLicenses()
    {
        return licensesAction;
    }

    public MAction getAboutJVM()
    {
        return aboutJVMAction;
    }

    public MAction getAboutMarvin()
    {
        return aboutMarvinAction;
    }

    public MAction getChoosebg()
    {
        return choosebgAction;
    }

    public MAction getWhitebg()
    {
        return whitebgAction;
    }

    public MAction getBlackbg()
    {
        return blackbgAction;
    }

    public MAction getAromatize()
    {
        return aromatizeAction;
    }

    public MAction getDearomatize()
    {
        return dearomatizeAction;
    }

    public ToggleButtonActionGroup getAromatizeMethodActions()
    {
        return aromatizeMethodActions;
    }

    public MAction getRegenBondsAction()
    {
        return regenBondsAction;
    }

    public MAction getHydrogenizeAction()
    {
        return hAtomsAddAction;
    }

    public MAction getDehydrogenizeAction()
    {
        return hAtomsRemoveAction;
    }

    public MAction getContractSgroupAction()
    {
        return contractSgroupAction;
    }

    public MAction getExpandSgroupAction()
    {
        return expandSgroupAction;
    }

    public MAction getClean2dAction()
    {
        return clean2dAction;
    }

    public MAction getClean3dAction()
    {
        return clean3dAction;
    }

    public ToggleButtonActionGroup getClean2dOptActions()
    {
        return clean2dOptActions;
    }

    public ToggleButtonActionGroup getClean3dOptActions()
    {
        return clean3dOptActions;
    }

    public MAction getClean2dWedgeBondsAction()
    {
        return clean2dWedgeBondsAction;
    }

    public MAction getClean3dSelectConformerAction()
    {
        return clean3dSelectConformerAction;
    }

    public MAction getResetViewAction()
    {
        return resetViewAction;
    }

    public MAction getOpenMSpaceAction()
    {
        return openMSpaceAction;
    }

    /**
     * Adds the 2D cleaning entries in this order: the clean command, a separator, the option
     * toggles, a separator, then the wedge bond action. Every addTo call receives 44 as the indent
     * when indent is true, and 0 when it is false.
     */
    public void addClean2DMenuItems(JMenu menu, boolean indent)
    {
        int ind = (indent ? 44 : 0);
        clean2dAction.addTo(menu, ind);
        menu.addSeparator();
        clean2dOptActions.addTo(menu, 0, ind);
        menu.addSeparator();
        clean2dWedgeBondsAction.addTo(menu, ind);
    }

    /**
     * Uses the same layout as addClean2DMenuItems, with the 3D clean action, the 3D option group
     * and the conformer selection action.
     */
    public void addClean3DMenuItems(JMenu menu, boolean indent)
    {
        int ind = (indent ? 44 : 0);
        clean3dAction.addTo(menu, ind);
        menu.addSeparator();
        clean3dOptActions.addTo(menu, 0, ind);
        menu.addSeparator();
        clean3dSelectConformerAction.addTo(menu, ind);
    }
}

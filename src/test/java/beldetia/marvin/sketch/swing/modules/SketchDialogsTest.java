/*
 * Tests that drive the sketcher's dialogs, template tools, status bar checker and format page
 * against a SketchPanel shown in a real JFrame. Each test runs its Swing work on the event
 * dispatch thread through edt. Each test adds the windows it opens to the shared windows list, so
 * close() disposes them after the test. The helpers find, button and leafPath locate components
 * and tree paths by walking the component or model tree. Tests that write user settings point
 * user.home at a temporary directory and restore it in a finally block.
 */
package beldetia.marvin.sketch.swing.modules;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.modules.checker.CheckerStatusbarComponent;
import beldetia.marvin.sketch.swing.modules.periodic.AdvancedPanel;
import beldetia.marvin.sketch.swing.modules.periodic.PeriodicSystemPanel;
import beldetia.marvin.sketch.swing.templates.TemplateAction;
import beldetia.marvin.sketch.swing.templates.TemplateHandler;
import beldetia.marvin.sketch.swing.templates.TemplatePresentationModel;
import beldetia.marvin.sketch.templates.TemplateLibrary;
import beldetia.marvin.uif.builder.DefaultModuleConfiguration;
import beldetia.marvin.uif.module.GUIModule;
import beldetia.marvin.uif.util.swing.AbstractDialog;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Dialogs of the sketcher on a panel in a window (needs a display; CI runs it under Xvfb).
 * Dialogs are opened non-modal and disposed.
 */
class SketchDialogsTest {

    private JFrame frame;
    private SketchPanel panel;
    /**
     * Filled by each test with the dialogs it opens, so close() disposes them. JUnit makes a new
     * instance for every test method by default, so the list starts empty for each test.
     */
    private final List<java.awt.Window> windows = new ArrayList<java.awt.Window>();

    /**
     * Runs r on the event dispatch thread and blocks until it finishes. An exception or failed
     * assertion inside r reaches the caller wrapped in InvocationTargetException, so the test
     * still fails.
     */
    static void edt(Runnable r) throws Exception {
	SwingUtilities.invokeAndWait(r);
    }

    @BeforeEach
    void open() throws Exception {
	// Without a display the JFrame constructor would throw HeadlessException, so the test is
	// skipped rather than failed.
	assumeFalse(GraphicsEnvironment.isHeadless());
	edt(() -> {
	    panel = new SketchPanel(null, new UserSettings());
	    frame = new JFrame("sketch");
	    frame.getContentPane().add(panel);
	    frame.setSize(600, 500);
	    frame.setVisible(true);
	});
    }

    @AfterEach
    void close() throws Exception {
	edt(() -> {
	    for (java.awt.Window w : windows) {
		w.dispose();
	    }
	    // The guard matters when open() was skipped before the frame was created, because
	    // @AfterEach still runs in that case. The registered dialogs are disposed before the panel
	    // and its frame.
	    if (frame != null) {
		panel.exit(false);
		frame.dispose();
	    }
	});
    }

    /**
     * Walks depth first and adds each match before the matches found among its descendants.
     * Container c itself is never tested, only what lies below it. Every Swing component is a
     * Container, so the walk reaches all nested children.
     */
    static <T> List<T> find(Container c, Class<T> type) {
	List<T> found = new ArrayList<T>();
	for (Component k : c.getComponents()) {
	    if (type.isInstance(k)) {
		found.add(type.cast(k));
	    }
	    if (k instanceof Container) {
		found.addAll(find((Container) k, type));
	    }
	}
	return found;
    }

    /**
     * Returns the first button whose text or component name equals text, in the order find gives.
     * Returns null when none matches; text.equals(null) is false, so buttons without text are
     * passed over.
     */
    static AbstractButton button(Container c, String text) {
	for (AbstractButton b : find(c, AbstractButton.class)) {
	    if (text.equals(b.getText()) || text.equals(b.getName())) {
		return b;
	    }
	}
	return null;
    }

    /** The Attach Data dialog puts a data S-group with the typed field on the selected atoms. */
    @Test
    void attachDataToSelectedAtoms() throws Exception {
	edt(() -> {
	    // CCO gives three heavy atoms, and select all makes all three the target of the data
	    // group.
	    panel.setMol("CCO");
	    panel.doSelectAll();
	    panel.doAttachData(panel.getEditor().getSelectionDocument());
	    AbstractDialog d = null;
	    // The dialog is opened by the panel and not returned, so it is located among all windows.
	    // If several are visible, the last one listed wins.
	    for (java.awt.Window w : java.awt.Window.getWindows()) {
		if (w instanceof AttachDataDialogImpl && w.isVisible()) {
		    d = (AbstractDialog) w;
		}
	    }
	    windows.add(d);
	    JComboBox name = find(d.getContentPane(), JComboBox.class).get(0);
	    JTextArea value = find(d.getContentPane(), JTextArea.class).get(0);
	    // Both the combo's editor and its selection get the name, so the dialog sees "Purity"
	    // whichever one it reads.
	    name.getEditor().setItem("Purity");
	    name.setSelectedItem("Purity");
	    value.setText("99%");
	    // setText fires no key events, so a key release is sent by hand for listeners that react
	    // to typing. The OK check below runs after it.
	    value.dispatchEvent(new KeyEvent(value, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_5, '5'));
	    AbstractButton ok = button(d.getContentPane(), "OK");
	    assertTrue(ok.isEnabled());
	    ok.doClick();
	    assertFalse(d.isVisible());
	});
	Molecule[] m = new Molecule[1];
	// A one-element array carries the molecule out of the lambda, which cannot assign a local
	// variable. The assertions then run on the test thread.
	edt(() -> m[0] = panel.getEditor().getMol());
	DataSgroup data = null;
	for (int i = 0; i < m[0].getSgroupCount(); i++) {
	    Sgroup sg = m[0].getSgroup(i);
	    if (sg instanceof DataSgroup) {
		data = (DataSgroup) sg;
	    }
	}
	assertNotNull(data, "no data group attached");
	assertEquals("Purity", data.getFieldName());
	assertEquals("99%", data.getData());
	// Three atoms: the C, C and O of CCO, with the implicit hydrogens not counted as atoms.
	assertEquals(3, data.getAtomCount());
    }

    /** An element pressed in the periodic table becomes the atom the editor draws. */
    @Test
    void periodicTablePicksAnElement() throws Exception {
	edt(() -> {
	    PeriodicSystemDialogImpl dialog = new PeriodicSystemDialogImpl(frame, panel);
	    // Registered before open() so the dialog is disposed even when an assertion below fails.
	    windows.add(dialog);
	    dialog.open();
	    assertEquals("Periodic Table", dialog.getTitle());
	    PeriodicSystemPanel table = find(dialog.getContentPane(), PeriodicSystemPanel.class).get(0);
	    AdvancedPanel advanced = find(dialog.getContentPane(), AdvancedPanel.class).get(0);
	    // Selecting Q in the advanced panel first lets the test check that pressing a table
	    // element releases it.
	    button(advanced, "Q").doClick();
	    // Button 26 is iron, and the asserts read 26 back as the atomic number of the single atom
	    // the editor will draw.
	    table.getButton(26).doClick();
	    assertTrue(table.getButton(26).isSelected());
	    assertFalse(button(advanced, "Q").isSelected(), "the other tab is released");
	    Molecule drawn = panel.getEditor().getSketchMode().getMol();
	    assertEquals(1, drawn.getAtomCount());
	    assertEquals(26, drawn.getAtom(0).getAtno());

	    advanced.getTypeCombo().setSelectedItem("R-group");
	    advanced.getTextField().setText("R7");
	    // postActionEvent fires the field's action listeners as pressing Enter would, so "R7"
	    // becomes an R-group atom with number 7.
	    advanced.getTextField().postActionEvent();
	    assertFalse(table.getButton(26).isSelected());
	    MolAtom r = panel.getEditor().getSketchMode().getMol().getAtom(0);
	    assertEquals(MolAtom.RGROUP, r.getAtno());
	    assertEquals(7, r.getRgroup());

	    advanced.getTextField().setText("R99999"); // out of range: nothing changes
	    advanced.getTextField().postActionEvent();
	    // The same atom object is still in place, which shows the out-of-range entry did not
	    // replace it.
	    assertSame(r, panel.getEditor().getSketchMode().getMol().getAtom(0));
	});
	// Static layout lookups need no dialog. H (1) is row 1, He (2) is column 18, europium (63) is
	// row 8 and uranium (92) is row 9 below the seven periods, and Al (13) is column 13.
	assertEquals(1, PeriodicSystemPanel.getRow(1));
	assertEquals(18, PeriodicSystemPanel.getColumn(2));
	assertEquals(4, PeriodicSystemPanel.getColumn(72)); // Hf after the lanthanides
	assertEquals(8, PeriodicSystemPanel.getRow(63));
	assertEquals(9, PeriodicSystemPanel.getRow(92));
	assertEquals(13, PeriodicSystemPanel.getColumn(13));
    }

    /**
     * With a GUI module the panel loads the built-in template sets; the library manager
     * opens, lists the templates of a set and a picked template becomes what the editor
     * places.
     */
    @Test
    void templateLibraryManagerOpensAndPicksATemplate(@TempDir Path home) throws Exception {
	String oldHome = System.getProperty("user.home");
	// The panel writes template settings under user.home, so they go to the temporary directory;
	// the finally block restores the old value.
	System.setProperty("user.home", home.toString());
	try {
	    // The library is a shared singleton, so earlier tests' sets are cleared before the panel
	    // loads the built-in ones.
	    TemplateLibrary.getInstance().clear();
	    // A minimal module with no actions and one configuration is enough for setGUIModule to
	    // build menus and load templates.
	    String xml = "<module><actions/><configuration id='default' name='Default'/></module>";
	    GUIModule module = new GUIModule(new DefaultModuleConfiguration(
		    new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
	    edt(() -> {
		// the template model asked for before the panel has its menus is the one kept
		TemplatePresentationModel early = panel.getTemplatePresentationModel();
		panel.setGUIModule(module);
		assertSame(early, panel.getTemplatePresentationModel());
		TemplateHandler handler = panel.getTemplateHandler(); // set up and filled by the panel
		assertSame(handler.getTemplateToolBar(), panel.getToolbar("mytemplates"));
		assertEquals(12, TemplateLibrary.getInstance().getTemplateSetCount());
		assertEquals("Generic", TemplateLibrary.getInstance().getTemplateSet(0).getName());
		handler.setTemplateLibraryManagerVisible(true);
		// The manager window is registered for disposal as soon as it exists.
		windows.add(handler.getTemplateLibraryManager());
		assertTrue(handler.isTemplateLibraryManagerVisible());

		TemplatePresentationModel pm = panel.getTemplatePresentationModel();
		TreeNode root = (TreeNode) pm.getTemplateSetTreeModel().getRoot();
		// The second child of the tree root is the Rings set. Selecting it lists that set's seven
		// template actions, and index 6 is Benzene.
		DefaultMutableTreeNode rings = (DefaultMutableTreeNode) root.getChildAt(1);
		pm.getTemplateTreeSelectionModel().setSelectionPath(new TreePath(rings.getPath()));
		assertEquals(7, pm.getSelectedTemplateActions().size());
		TemplateAction benzene = pm.getSelectedTemplateActions().get(6);
		assertEquals("Benzene", benzene.getTemplate().getLongName());
		benzene.actionPerformed((java.awt.event.ActionEvent) null);
		// Running the action makes benzene's six atoms the molecule the editor places.
		assertEquals(6, panel.getEditor().getSketchMode().getMol().getAtomCount());
		handler.setTemplateLibraryManagerVisible(false);
		assertFalse(handler.isTemplateLibraryManagerVisible());
	    });
	    // the Generic set fills the template toolbar (built in the background)
	    int[] buttons = new int[1];
	    // The toolbar is filled in the background, so the count is polled on the EDT every 100 ms
	    // for at most 50 rounds (about 5 s). Polling stops as soon as eight template buttons are
	    // seen.
	    for (int i = 0; i < 50 && buttons[0] < 8; i++) {
		Thread.sleep(100);
		edt(() -> buttons[0] = (int) find(panel.getTemplateHandler().getTemplateToolBar(), AbstractButton.class)
			.stream().filter(b -> b.getAction() instanceof TemplateAction).count());
	    }
	    assertEquals(8, buttons[0]);
	    // a directory added as a set is kept in the user's template settings
	    java.nio.file.Path dir = java.nio.file.Files.createDirectory(home.resolve("mine"));
	    java.nio.file.Files.copy(getClass().getResourceAsStream("/beldetia/marvin/templates/rings.t"), dir.resolve("r.t"));
	    // Adding the directory raises the set count from 12 to 13 and writes its location to the
	    // settings file read below.
	    edt(() -> panel.getTemplateHandler().addTemplateSet("mine", "file:///" + dir));
	    assertEquals(13, TemplateLibrary.getInstance().getTemplateSetCount());
	    java.util.Properties saved = new java.util.Properties();
	    try (java.io.InputStream in = java.nio.file.Files.newInputStream(
		    home.resolve(".beldetia").resolve("marvin.templates.properties"))) {
		saved.load(in);
	    }
	    // The set is stored under the key "<name>.location", here "mine.location".
	    assertEquals("file:///" + dir, saved.getProperty("mine.location"));
	} finally {
	    System.setProperty("user.home", oldHome);
	}
    }

    /** Two changes of the toolbar templates before the toolbar is rebuilt: the newer one is shown. */
    @Test
    void templateToolBarShowsTheLatestActions() throws Exception {
	beldetia.marvin.sketch.swing.templates.TemplateToolBar bar =
		new beldetia.marvin.sketch.swing.templates.TemplateToolBar(panel);
	edt(() -> {
	    // newer holds older's single action plus one more, so a toolbar showing the latest list
	    // has two template buttons, not one.
	    ArrayList<TemplateAction> older = new ArrayList<TemplateAction>();
	    older.add(new TemplateAction(panel, beldetia.marvin.sketch.templates.Template.createTemplate(new Molecule())));
	    ArrayList<TemplateAction> newer = new ArrayList<TemplateAction>(older);
	    newer.add(new TemplateAction(panel, beldetia.marvin.sketch.templates.Template.createTemplate(new Molecule())));
	    bar.propertyChange(new java.beans.PropertyChangeEvent(this,
		    TemplatePresentationModel.TEMPLATE_TOOLBAR_ACTIONS_CHANGED, null, older));
	    bar.propertyChange(new java.beans.PropertyChangeEvent(this,
		    TemplatePresentationModel.TEMPLATE_TOOLBAR_ACTIONS_CHANGED, null, newer));
	});
	// The EDT queue is first in, first out. Any task the toolbar queued during the first block
	// therefore runs before this check.
	edt(() -> assertEquals(2, find(bar, AbstractButton.class).stream()
		.filter(b -> b.getAction() instanceof TemplateAction).count()));
    }

    /** The status bar checker finds overlapping atoms after an edit and fixes them. */
    @Test
    void statusBarCheckerFindsAndFixesAProblem() throws Exception {
	edt(() -> {
	    // Two fragments with atoms 0 to 2 (C, C, O) and 3 to 4 (C, C), placed so that no problem
	    // is reported at first.
	    panel.setMol("CCO.CC");
	    CheckerStatusbarComponent checker = CheckerStatusbarComponent.getInstance(panel);
	    // getInstance gives the same checker each time for the same panel.
	    assertSame(checker, CheckerStatusbarComponent.getInstance(panel));
	    checker.check();
	    assertTrue(checker.getResults().isEmpty(), checker.getResults().toString());

	    Molecule mol = panel.getEditor().getMol();
	    // Putting atom 3 at atom 0's position gives two atoms at one point, which the checker
	    // reports as Overlapping Atoms.
	    mol.getAtom(3).setLocation(new beldetia.struc.DPoint3(mol.getAtom(0).getLocation()));
	    checker.check();
	    List<String> names = new ArrayList<String>();
	    checker.getResults().forEach(r -> names.add(r.getName()));
	    assertTrue(names.contains("Overlapping Atoms"), names.toString());
	    checker.fixAll();
	    assertTrue(checker.getResults().isEmpty(), checker.getResults().toString());
	    // After fixAll the two atoms are more than 0.5 apart and no result remains.
	    assertTrue(mol.getAtom(3).getLocation().distance(mol.getAtom(0).getLocation()) > 0.5);
	});
    }

    /** A journal style loaded into the molecule format page colors the molecule and sets the bond width. */
    @Test
    void journalStyleFormatsTheMolecule(@TempDir Path home) throws Exception {
	String oldHome = System.getProperty("user.home");
	// user.home is redirected only while the style directory is resolved, so the installed styles,
	// including acs.properties, land in the temporary directory.
	System.setProperty("user.home", home.toString());
	try {
	    java.io.File styles = InstallStyles.getStyleDir();
	    assertTrue(new java.io.File(styles, "acs.properties").isFile());
	} finally {
	    System.setProperty("user.home", oldHome);
	}
	edt(() -> {
	    // CC(=O)O is atoms 0 to 3, and N is the separate atom 4.
	    panel.setMol("CC(=O)O.N");
	    Molecule mol = panel.getEditor().getMol();
	    FormatMoleculePanel page = new FormatMoleculePanel(panel, mol.getAtom(0), null);
	    // The asserts below show how these values arrive. "#ff0000" becomes the atom set color
	    // 0xff0000, 0.1 becomes the wire thickness, and 12.0 becomes an atom size of 12.0 / 25 =
	    // 0.48.
	    page.callback("loadAttrPanels", new Object[] {"Serif", "bold", 12.0, "#ff0000", 0.1, null});
	    page.applyChanges();
	    // The formatted atoms get a positive set number, and all four atoms of the acetic acid
	    // fragment share it.
	    int set = mol.getAtom(0).getSetSeq();
	    assertTrue(set > 0);
	    assertEquals(0xff0000, panel.getEditor().getDocument().getAtomSetRGB(set));
	    assertEquals(set, mol.getAtom(3).getSetSeq(), "the whole fragment is formatted");
	    assertEquals(0, mol.getAtom(4).getSetSeq(), "the other fragment is not");
	    assertEquals(0, mol.getBond(0).getSetSeq(), "default bond color");
	    assertEquals(0.1, panel.getUserSettings().getWireThickness(), 1e-9);
	    assertEquals(12.0 / 25, panel.getUserSettings().getAtomSize(), 1e-9);
	});
    }

    /** The abbreviated groups dialog lists the groups of the panel; picking one makes it what the editor draws. */
    @Test
    void abbreviatedGroupIsPicked() throws Exception {
	List<Molecule> groups = new ArrayList<Molecule>();
	// The second argument caps how many templates are read, so the first five amino acids become
	// the user's abbreviated groups.
	for (beldetia.marvin.sketch.templates.Template t : beldetia.marvin.sketch.templates.TemplateSetLocation
		.importTemplates("/beldetia/marvin/templates/aminoacids.t", 5)) {
	    groups.add(t.getMolecule());
	}
	edt(() -> {
	    panel.setUsrAbbrevGroups(0, groups.toArray(new Molecule[0]));
	    // Opens the abbreviated groups dialog, which is then located among the visible windows as
	    // in the attach data test.
	    panel.doGenerics();
	    AbbrevGroupsDialogImpl d = null;
	    for (java.awt.Window w : java.awt.Window.getWindows()) {
		if (w instanceof AbbrevGroupsDialogImpl && w.isVisible()) {
		    d = (AbbrevGroupsDialogImpl) w;
		}
	    }
	    windows.add(d);
	    // opening again releases the filter before binding it anew: one filter listens to the field
	    d.open();
	    javax.swing.text.AbstractDocument doc = (javax.swing.text.AbstractDocument)
		    find(d.getContentPane(), javax.swing.JTextField.class).get(0).getDocument();
	    // Exactly one FilterUtil is among the field document's listeners after the second open.
	    assertEquals(1, java.util.Arrays.stream(doc.getDocumentListeners()).filter(l -> l instanceof FilterUtil).count());
	    javax.swing.JTree tree = find(d.getContentPane(), javax.swing.JTree.class).get(0);
	    tree.setSelectionPath(leafPath(tree.getModel(), tree.getModel().getRoot(), "Ala"));
	    // Alanine has six heavy atoms (three C, one N, two O), so picking Ala makes a six-atom
	    // molecule what the editor draws.
	    assertEquals(6, panel.getEditor().getSketchMode().getMol().getAtomCount());
	    // the built-in groups are listed too: phenyl is drawn as its superatom group
	    tree.setSelectionPath(leafPath(tree.getModel(), tree.getModel().getRoot(), "Ph"));
	    Molecule ph = panel.getEditor().getSketchMode().getMol();
	    assertEquals("Ph", ph.getSgroup(0).getSubscript());
	});
    }

    /** The path from node down to the leaf, null if the leaf is not below node. */
    static TreePath leafPath(javax.swing.tree.TreeModel model, Object node, String leaf) {
	// A node matches only if it is itself a String equal to leaf, since String.equals is false for
	// any other type. Children are searched in model order and the first match wins. The returned
	// path starts at node, for example root, then a group, then "Ala".
	if (leaf.equals(node)) {
	    return new TreePath(node);
	}
	for (int i = 0; i < model.getChildCount(node); i++) {
	    TreePath p = leafPath(model, model.getChild(node, i), leaf);
	    if (p != null) {
		List<Object> path = new ArrayList<Object>();
		path.add(node);
		path.addAll(java.util.Arrays.asList(p.getPath()));
		return new TreePath(path.toArray());
	    }
	}
	return null;
    }
}

package beldetia.marvin.sketch.swing.modules.checker;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.CheckerRunner;
import beldetia.checkers.runner.CheckerRunnerImpl;
import beldetia.checkers.runner.configuration.reader.XMLBasedConfigurationReader;
import beldetia.license.LicenseException;
import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.checker.reader.CheckerConfigurationReader;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.Timer;

/**
 * The structure checker of the sketcher, shown in its status bar: after each edit the
 * molecule is checked with the checkers of the user's configuration (Preferences,
 * Checkers tab: the file {@link CheckerConfigurationReader#USER_CHECKERS_CONFIG_PATH}) or,
 * without one, the built-in default configuration. The label tells how many problems were
 * found; clicking it lists them, each with a fix (and "Fix all").
 * One instance belongs to each panel ({@link #getInstance(SketchPanel)}).
 */
public class CheckerStatusbarComponent extends JPanel {

    /**
     * The molecule is not serialized with the component: only the field names the panel, and the
     * runner is transient.
     */
    private static final long serialVersionUID = 1L;

    /** Wait after the last edit before checking, in milliseconds. */
    static final int DELAY = 400;

    /**
     * The value is a weak reference because the component holds its panel strongly. A strong value
     * would keep its own key reachable, and the entry could never be dropped.
     */
    private static final Map<SketchPanel, WeakReference<CheckerStatusbarComponent>> INSTANCES =
	new WeakHashMap<SketchPanel, WeakReference<CheckerStatusbarComponent>>();

    private final SketchPanel panel;
    private final JLabel label = new JLabel(" ");
    private final Timer timer;
    private transient CheckerRunner runner = null;
    private List<StructureCheckerResult> results = Collections.emptyList();
    private boolean checkingEnabled = true;

    /**
     * Returns the checker component of a panel, making it on the first call.
     */
    public static synchronized CheckerStatusbarComponent getInstance(SketchPanel panel) {
	WeakReference<CheckerStatusbarComponent> ref = INSTANCES.get(panel);
	// A component already collected is made again, like on the first call.
	CheckerStatusbarComponent c = ref != null ? ref.get() : null;
	if (c == null) {
	    c = new CheckerStatusbarComponent(panel);
	    INSTANCES.put(panel, new WeakReference<CheckerStatusbarComponent>(c));
	}
	return c;
    }

    private CheckerStatusbarComponent(SketchPanel panel) {
	super(new BorderLayout());
	this.panel = panel;
	setBorder(BorderFactory.createEmptyBorder(1, 4, 1, 4));
	add(label, BorderLayout.CENTER);
	timer = new Timer(DELAY, new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		check();
	    }
	});
	// Fires once per restart, so a run of edits gives a single check, DELAY ms after the last one.
	timer.setRepeats(false);
	panel.addSketchChangeListener(new SketchPanel.SketchChangeListener() {
	    public void stateChanged(SketchChangeEvent event) {
		// Only context changes start a check; while checking is off, edits are not even queued.
		if (event.getType() == SketchChangeEvent.CONTEXT_CHANGED && checkingEnabled) {
		    timer.restart();
		}
	    }
	});
	label.addMouseListener(new MouseAdapter() {
	    @Override
	    public void mouseClicked(MouseEvent e) {
		showResults();
	    }
	});
    }

    /**
     * Reads the checker configuration again (after it was saved in Preferences) and checks
     * the molecule with it.
     */
    public synchronized void forceCheckerConfigReload() {
	// With no runner, getRunner reads the configuration again on its next call.
	runner = null;
	check();
    }

    public boolean isCheckingEnabled() {
	return checkingEnabled;
    }

    /**
     * Switches the automatic checking after edits on or off.
     */
    public void setCheckingEnabled(boolean enabled) {
	checkingEnabled = enabled;
	if (enabled) {
	    check();
	} else {
	    timer.stop();
	    // The old problems are cleared so that clicking the label offers nothing to fix. A single
	    // space, as at the start, keeps the label one line high.
	    results = Collections.emptyList();
	    label.setText(" ");
	}
    }

    /**
     * The problems found by the last check.
     */
    public List<StructureCheckerResult> getResults() {
	return results;
    }

    /**
     * Checks the molecule of the panel now and shows the result.
     */
    public synchronized void check() {
	// Without an editor or a molecule nothing is checked, and the last result stays shown.
	Molecule mol = panel.getEditor() != null ? panel.getEditor().getMol() : null;
	if (mol == null || !checkingEnabled) {
	    return;
	}
	try {
	    CheckerRunner r = getRunner();
	    r.setMolecule(mol);
	    // Swing's Timer calls check on the event dispatch thread, so the sketcher waits here until
	    // the check ends.
	    List<StructureCheckerResult> list = r.checkAndWait();
	    // A copy, so the list shown and fixed does not change under the popup. A null answer
	    // counts as no problems.
	    results = list != null ? new ArrayList<StructureCheckerResult>(list)
		: Collections.<StructureCheckerResult>emptyList();
	    showSummary();
	} catch (LicenseException e) {
	    // The runner is kept. The next check tries the license again.
	    results = Collections.emptyList();
	    label.setForeground(Color.GRAY);
	    label.setText("Structure checker: no license");
	}
    }

    /**
     * Made on first use from the configuration of that moment. It is kept until
     * forceCheckerConfigReload drops it.
     */
    private CheckerRunner getRunner() {
	if (runner == null) {
	    runner = new CheckerRunnerImpl(new XMLBasedConfigurationReader(openConfiguration()));
	}
	return runner;
    }

    /**
     * The user's configuration file if there is one, else the built-in default.
     */
    static InputStream openConfiguration() {
	File user = new File(CheckerConfigurationReader.USER_CHECKERS_CONFIG_PATH);
	try {
	    if (user.isFile()) {
		return new FileInputStream(user);
	    }
	} catch (IOException e) {
	    System.err.println("Cannot read " + user + ": " + e.getMessage());
	} catch (SecurityException e) {
	    // no access to the user's files: the default is used
	}
	return CheckerStatusbarComponent.class.getResourceAsStream(
		CheckerConfigurationReader.DEFAULT_CHECKERS_CONFIG_PATH);
    }

    private void showSummary() {
	if (results.isEmpty()) {
	    label.setForeground(new Color(0, 128, 0));
	    label.setText("No structure problems");
	    label.setToolTipText(null);
	    return;
	}
	StringBuilder tip = new StringBuilder("<html>");
	for (StructureCheckerResult r : results) {
	    // A problem without a description is listed by its name, here and in the popup.
	    tip.append(r.getDescription() != null ? r.getDescription() : r.getName()).append("<br>");
	}
	label.setForeground(Color.RED);
	label.setText(results.size() == 1 ? "1 structure problem" : results.size() + " structure problems");
	label.setToolTipText(tip.append("</html>").toString());
    }

    private void showResults() {
	if (results.isEmpty()) {
	    return;
	}
	JPopupMenu menu = new JPopupMenu();
	for (final StructureCheckerResult r : results) {
	    String text = r.getDescription() != null ? r.getDescription() : r.getName();
	    JMenuItem item = new JMenuItem(new AbstractAction("Fix: " + text) {
		private static final long serialVersionUID = 1L;

		public void actionPerformed(ActionEvent e) {
		    fix(r);
		}
	    });
	    // Problems without a fixer are listed but cannot be picked. "Fix all" is always enabled.
	    item.setEnabled(!getRunner().getFixers(r).isEmpty());
	    menu.add(item);
	}
	menu.addSeparator();
	menu.add(new JMenuItem(new AbstractAction("Fix all") {
	    private static final long serialVersionUID = 1L;

	    public void actionPerformed(ActionEvent e) {
		fixAll();
	    }
	}));
	menu.show(label, 0, 0);
    }

    /**
     * Fixes one problem found by the last check; the change can be undone.
     *
     * @return whether the problem was fixed
     */
    public synchronized boolean fix(StructureCheckerResult result) {
	boolean fixed = getRunner().fix(result);
	afterFix(fixed);
	return fixed;
    }

    /**
     * Fixes every problem that has a fixer.
     *
     * @return whether all were fixed
     */
    public synchronized boolean fixAll() {
	// Set again, so "Fix all" works on the editor's current molecule rather than the one of the
	// last check.
	getRunner().setMolecule(panel.getEditor().getMol());
	boolean fixed = getRunner().fix();
	// Counted as a change even if some problems stay, since the fixes that did succeed changed the
	// molecule.
	afterFix(true);
	return fixed;
    }

    /**
     * The molecule is historized before the new check, so the fix is one undo step. The check then
     * shows what is left.
     */
    private void afterFix(boolean changed) {
	if (changed) {
	    panel.getEditor().historize();
	    panel.repaint();
	}
	check();
    }
}

/*
 * Shows a small Swing preview of one record from a molecule file, with first, previous, next and
 * last controls and a "current/total" counter. Setting a file path calls runNewThread. That hides
 * the view and starts a background thread, which opens a MolImporter and counts records with
 * getMolCount. It then hands back to the event thread, where showView seeks to molPos and passes
 * the primary molecule to the pluggable MoleculeView. Each position change fires a "molPosition"
 * property change. Holding the previous or next arrow repeats the step on a Timer whose interval
 * shortens the longer it is held.
 */
package beldetia.marvin.common.swing;

import beldetia.formats.MolImporter;
import beldetia.marvin.MolPrinter;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * propertyChange has an empty body, so the panel reacts to no events; it only fires "molPosition"
 * changes through JPanel's own property-change support.
 */
public class MoleculeViewer extends JPanel implements PropertyChangeListener {

    private JCheckBox chkPreview = null;
    private JPanel mainPanel = null;

    private MoleculeView view = null;
    private Component viewComponent = null;
    /**
     * Latest loader thread. runNewThread interrupts the previous one, and a loader only checks
     * that flag before reporting an error.
     */
    private Thread thread;
    /**
     * Shared between the loader thread, which opens it, and the event thread, where showView reads
     * from it; close() can run on either.
     */
    private MolImporter molImporter;

    private JPanel containerPanel = null;
    private JLabel statusLabel = null;
    private JPanel controlPanel = null;

    private JLabel prevLabel = null;
    private JLabel nextLabel = null;
    private JLabel firstLabel = null;
    private JLabel lastLabel = null;
    private JLabel countLabel = null;

    /**
     * Zero-based index of the shown record, and -1 until a position is set; countLabel shows
     * molPos + 1.
     */
    private int molPos = -1;
    /**
     * Record count from getMolCount; -1 when counting failed or was interrupted.
     */
    private int maxMolecules = 0;
    private String moleculeFilePath = null;
    private boolean molFileChanged = false;
    /**
     * Read by getPnlMain to decide whether the "Show preview" checkbox is added.
     */
    private boolean needChkPreview = false;

    /**
     * Direction of the repeat while an arrow label is held: zero stops it, and -1 or 1 give the
     * step sign.
     */
    private static final int AUTO_CHANGE_DISABLED = 0;
    private static final int AUTO_CHANGE_BACKWARD = -1;
    private static final int AUTO_CHANGE_FORWARD = 1;

    private int autoChangeMode;

    /**
     * Set once the timer has stepped at least once during a hold, so the mouseClicked that follows
     * the release does not step a second time.
     */
    private boolean notClick;

    /**
     * Number of timer firings in the current hold; it drives the shrinking interval and is reset
     * on release.
     */
    private int delayCount;

    private static final int MOLECULE_AUTO_CHANGE_STARTDELAY = 800;
    /**
     * Largest amount taken off the start delay, so the repeat interval never drops below 800 - 600
     * = 200 ms.
     */
    private int MOLECULE_AUTO_CHANGE_DELAY_MOD = 600;

    private static String loading = "Loading";
    private static String cantShow = "<html>No preview<br>available";

    /**
     * First fires 800 ms after a press. Each firing stops the timer, computes the next initial
     * delay, steps in autoChangeMode's direction and restarts. restart applies the new initial
     * delay.
     */
    private Timer autoChangeTimer = new Timer(MOLECULE_AUTO_CHANGE_STARTDELAY, new ActionListener() {
        public void actionPerformed(ActionEvent evt) {

            autoChangeTimer.stop();
            notClick = true;
            delayCount++;

            // Interval is 800 - 30 * delayCount, floored at 200: the first firing gives 770 ms,
            // the 20th gives 200, and the 21st (630 > 600) stays at 200.
            int m = delayCount * 30 > MOLECULE_AUTO_CHANGE_DELAY_MOD ? MOLECULE_AUTO_CHANGE_STARTDELAY - MOLECULE_AUTO_CHANGE_DELAY_MOD : MOLECULE_AUTO_CHANGE_STARTDELAY - delayCount * 30;
            autoChangeTimer.setInitialDelay(m);

            if (autoChangeMode != AUTO_CHANGE_DISABLED) {
                 if (autoChangeMode == AUTO_CHANGE_FORWARD) {
                     nextMolecule();
                 }
                 if (autoChangeMode == AUTO_CHANGE_BACKWARD) {
                     prevMolecule();
                 }
                autoChangeTimer.restart();
            } else {
                // Mode was cleared by a release, so the timer stays stopped and the speed-up
                // starts over next time.
                delayCount = 0;
            }
        }
    });

    public MoleculeViewer(String moleculeFilePath) {
        this(moleculeFilePath, 0);
    }

    /**
     * The event fires before assigning, so listeners see the old value (-1 on a new instance). The
     * position is not range-checked here; the loader rejects positions at or past the record
     * count.
     */
    public MoleculeViewer(String moleculeFilePath, int molPos) {
        this(new DefaultMoleucleView());
        this.moleculeFilePath = moleculeFilePath;

        firePropertyChange("molPosition", this.molPos, molPos);
        this.molPos = molPos;

        runNewThread();
    }

    public MoleculeViewer() {
        this(new DefaultMoleucleView());
    }

    /**
     * Every constructor ends here, so initialize has built viewComponent, statusLabel and
     * controlPanel before runNewThread touches them.
     */
    public MoleculeViewer(MoleculeView view) {
        super();
        this.view = view;
        initialize();
    }

    public void setMoleculeFilePath(String moleculeFilePath) {
        setMoleculeFilePath(moleculeFilePath, 0);
    }

    /**
     * molPos is always updated and fired, but loading only starts for a non-null path that differs
     * from the current one; the same path with a new position changes molPos without redisplaying.
     */
    public void setMoleculeFilePath(String moleculeFilePath, int molPos) {
        firePropertyChange("molPosition", this.molPos, molPos);
        this.molPos = molPos;

        if (moleculeFilePath != null && !moleculeFilePath.equals(this.moleculeFilePath)) {
            this.moleculeFilePath = moleculeFilePath;
            molFileChanged = true;
            runNewThread();
        }
    }

    /**
     * Enabling reruns initialize, whose getPnlMain call adds the checkbox to the existing
     * mainPanel. Disabling removes it and nulls the field, and code elsewhere treats a null
     * checkbox as "preview on".
     */
    public void setChkPreview(boolean needChkPreview) {
        this.needChkPreview = needChkPreview;
        if (this.needChkPreview) {
            initialize();
        } else {
            if (chkPreview != null) {
                mainPanel.remove(chkPreview);
                chkPreview = null;
            }
        }
    }

    /**
     * Touches Swing components, so callers run it on the event thread. The status reads "Loading"
     * when preview is on and is blank when the checkbox is unticked, in which case no thread
     * starts.
     */
    private void runNewThread() {
        if (thread != null) {
            thread.interrupt();
        }

        viewComponent.setVisible(false);
        view.setMolecule(null);
        statusLabel.setText((chkPreview == null || chkPreview.isSelected()) ? loading : "");

        statusLabel.setVisible(true);
        controlPanel.setVisible(false);
        if (chkPreview == null || chkPreview.isSelected()) {
            if (moleculeFilePath != null) {
                thread = new Thread(new Runnable() {
                    public void run() {
                        // Checked again inside the thread because the path or checkbox may change
                        // between start and run.
                        if (moleculeFilePath != null && (chkPreview == null || chkPreview.isSelected())) {
                            try {
                                // Closes the previous importer before the field is replaced by the
                                // new one.
                                close();
                                molImporter = new MolImporter(moleculeFilePath);
                                // Counting skips through every record; showView later seeks back
                                // to molPos.
                                maxMolecules = getMolCount();
                                // With 5 records, molPos 4 is shown and molPos 5 goes to error. A
                                // count of -1 also fails this test.
                                if (maxMolecules > 0 && maxMolecules > molPos) {
                                    SwingUtilities.invokeLater(new Runnable() {
                                        public void run() {
                                            statusLabel.setVisible(false);
                                            showView();
                                            repaint();
                                        }
                                    });
                                } else if (!Thread.currentThread().isInterrupted()) {
                                    error();
                                }
                            } catch (Exception e) {
                                if (!Thread.currentThread().isInterrupted()) {
                                    error();
                                }
                                // Marks this loader interrupted after a failure.
                                Thread.currentThread().interrupt();
                            }
                        }
                    }
                });
                // Priority 4 is one below Thread.NORM_PRIORITY, so loading yields to the UI
                // thread.
                thread.setPriority(4);
                thread.start();
            }
        }
    }

    public void propertyChange(PropertyChangeEvent event) {
    }

    private void initialize() {
        // Lays out vertically with a 5-pixel empty border; the maximum and minimum sizes are
        // smaller than the preferred 120 x 160.
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        this.setSize(new Dimension(120, 160));
        this.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        this.setMaximumSize(new Dimension(110, 130));
        this.setMinimumSize(new Dimension(110, 130));
        this.setPreferredSize(new Dimension(120, 160));
        this.add(getPnlMain(), null);
    }

    private JCheckBox getChkPreview() {
        if (chkPreview == null) {
            chkPreview = new JCheckBox();
            chkPreview.setText("Show preview");
            chkPreview.setMinimumSize(new Dimension(100, 20));
            chkPreview.setPreferredSize(new Dimension(100, 20));
            chkPreview.setSelected(true);
            chkPreview.setMaximumSize(new Dimension(120, 20));
            chkPreview.addActionListener(new java.awt.event.ActionListener() { 
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    if (!chkPreview.isSelected()) {
                        viewComponent.setVisible(false);
                        statusLabel.setVisible(false);
                        controlPanel.setVisible(false);
                    } else {
                        if (molFileChanged) {
                            runNewThread();
                        } else {
                            viewComponent.setVisible(true);
                            statusLabel.setVisible(true);
                            controlPanel.setVisible(true);
                            showView();
                            repaint();
                        }
                    }
                }
            });
        }
        return chkPreview;
    }

    /**
     * Builds mainPanel once; later calls, from setChkPreview through initialize, only add the
     * checkbox when needChkPreview is set.
     */
    private JPanel getPnlMain() {
        if (mainPanel == null) {
            mainPanel = new JPanel();
            mainPanel.setLayout(new BorderLayout());
            mainPanel.setMaximumSize(new Dimension(110, 150));
            mainPanel.setMinimumSize(new Dimension(110, 150));
            mainPanel.setPreferredSize(new Dimension(110, 150));
            if (needChkPreview) {
                mainPanel.add(getChkPreview(), BorderLayout.SOUTH);
            }
            mainPanel.setAlignmentY(Component.BOTTOM_ALIGNMENT);
            mainPanel.setAlignmentX(Component.RIGHT_ALIGNMENT);
            mainPanel.add(getPnlContainer(), BorderLayout.CENTER);
        } else {
            if (needChkPreview) {
                mainPanel.add(getChkPreview(), BorderLayout.SOUTH);
            }
        }

        return mainPanel;
    }

    /**
     * Seeks to molPos on every call, because nextDoc advances the importer. With 3 records, molPos
     * 0 disables first and previous and shows "1/3", and molPos 2 disables next and last. Any
     * exception goes to error, which also closes the importer.
     */
    private void showView() {
        try {
            viewComponent.setVisible(true);
            statusLabel.setVisible(false);
            controlPanel.setVisible(true);
            molImporter.seekRecord(molPos, null);
            view.setMolecule(molImporter.nextDoc().getPrimaryMolecule());
            prevLabel.setEnabled(molPos != 0);
            nextLabel.setEnabled(molPos != maxMolecules-1);
            firstLabel.setEnabled(prevLabel.isEnabled());
            lastLabel.setEnabled(nextLabel.isEnabled());
            countLabel.setText((molPos + 1) + "/" + maxMolecules);
            containerPanel.updateUI();
        } catch (Exception exception) {
        	error();
        }
    }

    private JPanel getPnlContainer() {
        if (containerPanel == null) {
            statusLabel = new JLabel();
            // Starts with the "No preview" text but hidden; runNewThread and error switch its text
            // and visibility.
            statusLabel.setText(cantShow);
            statusLabel.setHorizontalTextPosition(SwingConstants.CENTER);
            statusLabel.setHorizontalAlignment(SwingConstants.CENTER);
            statusLabel.setFont(new Font("SansSerif", Font.BOLD, 11));
            statusLabel.setOpaque(false);
            statusLabel.setVisible(false);
            containerPanel = new JPanel();
            containerPanel.setLayout(new BorderLayout());
            containerPanel.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(Color.gray, 1),
                    BorderFactory.createEmptyBorder(2, 2, 2, 2)));
            containerPanel.setBackground(Color.WHITE);
            containerPanel.setPreferredSize(new Dimension(106, 126));
            // The only call to getViewComponent; the returned component is reused for the panel's
            // lifetime.
            viewComponent = view.getViewComponent();
            containerPanel.add(viewComponent, BorderLayout.CENTER);
            containerPanel.add(statusLabel, BorderLayout.NORTH);
            containerPanel.add(getPnlButtons(), BorderLayout.SOUTH);
        }
        return containerPanel;
    }

    private JPanel getPnlButtons() {
        if (controlPanel == null) {
            controlPanel = new JPanel();
            controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.X_AXIS));
            controlPanel.setOpaque(false);
            // Hidden until showView succeeds; the glue on both sides centres the four arrows and
            // the counter.
            controlPanel.setVisible(false);
            controlPanel.add(Box.createHorizontalGlue());
            controlPanel.add(getFirstLabel());
            controlPanel.add(getPrevLabel());
            controlPanel.add(getCountLabel());
            controlPanel.add(getNextLabel());
            controlPanel.add(getLastLabel());
            controlPanel.add(Box.createHorizontalGlue());
        }
        return controlPanel;
    }

    private JLabel getFirstLabel() {
        if (firstLabel == null) {
            firstLabel = new JLabel();
            firstLabel.setIcon(new ImageIcon(this.getClass().getResource("first.gif")));
            firstLabel.setDisabledIcon(new ImageIcon(this.getClass().getResource("first_disabled.gif")));
            firstLabel.setOpaque(false);
            firstLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
            firstLabel.addMouseListener(new java.awt.event.MouseAdapter() { 
                public void mouseClicked(java.awt.event.MouseEvent e) {
                    // Enabled state comes from showView, so this is ignored when already on the
                    // first record.
                    if (firstLabel.isEnabled()) {
                        int oldPos = molPos;
                        molPos = 0;
                        firePropertyChange("molPosition", oldPos, molPos);
                        showView();
                    }
                }
            });
        }
        return firstLabel;
    }

    private JLabel getPrevLabel() {
        if (prevLabel == null) {
            prevLabel = new JLabel();
            prevLabel.setIcon(new ImageIcon(this.getClass().getResource("prev.gif")));
            prevLabel.setDisabledIcon(new ImageIcon(this.getClass().getResource("prev_disabled.gif")));
            prevLabel.setOpaque(false);
            prevLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
            prevLabel.addMouseListener(new java.awt.event.MouseAdapter() { 
                // A press arms the timer. A release within 800 ms means it never fired, notClick
                // stays false and the click does a single step. A longer hold has already stepped,
                // so the click is swallowed.
                public void mousePressed(java.awt.event.MouseEvent e) {
                    autoChangeMode = AUTO_CHANGE_BACKWARD;
                    autoChangeTimer.start();
                }
                public void mouseReleased(java.awt.event.MouseEvent e) {
                    autoChangeMode = AUTO_CHANGE_DISABLED;
                    autoChangeTimer.stop();
                    delayCount = 0;
                }
                public void mouseClicked(java.awt.event.MouseEvent e) {
                    if (!notClick) {
                        prevMolecule();
                    }
                    // Cleared on every click so the next quick click works.
                    notClick = false;
                }
            });
        }
        return prevLabel;
    }

    private JLabel getNextLabel() {
        if (nextLabel == null) {
            nextLabel = new JLabel();
            nextLabel.setIcon(new ImageIcon(this.getClass().getResource("next.gif")));
            nextLabel.setDisabledIcon(new ImageIcon(this.getClass().getResource("next_disabled.gif")));
            nextLabel.setOpaque(false);
            nextLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
            nextLabel.addMouseListener(new java.awt.event.MouseAdapter() { 
                // Mirrors the previous arrow with the forward direction.
                public void mousePressed(java.awt.event.MouseEvent e) {
                    autoChangeMode = AUTO_CHANGE_FORWARD;
                    autoChangeTimer.start();
                }
                public void mouseReleased(java.awt.event.MouseEvent e) {
                    autoChangeMode = AUTO_CHANGE_DISABLED;
                    autoChangeTimer.stop();
                    delayCount = 0;
                }
                public void mouseClicked(java.awt.event.MouseEvent e) {
                    if (!notClick) {
                        nextMolecule();
                    }
                    notClick = false;
                }
            });
        }
        return nextLabel;
    }

    private void nextMolecule() {
        // Guarded by the enabled state that showView refreshes, so a held arrow stops advancing at
        // the last record even though the timer keeps firing.
        if (nextLabel.isEnabled()) {
            molPos++;
            // The old value is derived from the incremented position, e.g. 3 after moving to 4.
            firePropertyChange("molPosition", molPos - 1, molPos);
            showView();
        }
    }

    private void prevMolecule() {
        if (prevLabel.isEnabled()) {
            molPos--;
            firePropertyChange("molPosition", molPos + 1, molPos);
            showView();
        }
    }

    private JLabel getLastLabel() {
        if (lastLabel == null) {
            lastLabel = new JLabel();
            lastLabel.setIcon(new ImageIcon(this.getClass().getResource("last.gif")));
            lastLabel.setDisabledIcon(new ImageIcon(this.getClass().getResource("last_disabled.gif")));
            lastLabel.setOpaque(false);
            lastLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
            lastLabel.addMouseListener(new java.awt.event.MouseAdapter() { 
                public void mouseClicked(java.awt.event.MouseEvent e) {
                    if (lastLabel.isEnabled()) {
                        int oldPos = molPos;
                        // Jumps to maxMolecules - 1, e.g. index 9 for 10 records.
                        molPos = maxMolecules-1;
                        firePropertyChange("molPosition", oldPos, molPos);
                        showView();
                    }
                }
            });
        }
        return lastLabel;
    }

    private JLabel getCountLabel() {
        if (countLabel == null) {
            // Placeholder until showView writes the real "current/total".
            countLabel = new JLabel("0/0");
            countLabel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
        }
        return countLabel;
    }

    /**
     * Queued on the event thread. It hides the view, status and controls and closes the importer,
     * but keeps the path and molPos.
     */
    public void clear() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                view.setMolecule(null);
                viewComponent.setVisible(false);
                statusLabel.setVisible(false);
                controlPanel.setVisible(false);
                close();
            }
        });
    }

    /**
     * Safe to call when no importer was ever opened; IOException goes to handleIOException.
     */
    public void close() {
        try {
            if (molImporter != null) {
                molImporter.close();
            }
        } catch (IOException ioe) {
            handleIOException(ioe);
        }
    }

    /**
     * Hook for subclasses; the default body discards the exception.
     */
    protected void handleIOException(IOException ioe) {
    }

    /**
     * Counts by skipping records until skipRecord returns false, checking the interrupt flag after
     * each one. Three records give three true skips and then false, so the result is 3. An
     * interrupt or IOException gives -1.
     */
    private int getMolCount() {
        MolImporter mi = molImporter;
        boolean interrupted = false;
        int count = 0;
        try {
            while (mi.skipRecord() && !interrupted) {
                interrupted = Thread.currentThread().isInterrupted();
                count++;
            }
        } catch (IOException ioe) {
            interrupted = true;
        }
        return interrupted ? -1 : count;
    }

    /**
     * Runs on the event thread, so the loader can call it. It shows the "No preview available"
     * text, hides the controls and closes the importer.
     */
    private void error() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                view.setMolecule(null);
                viewComponent.setVisible(false);
                statusLabel.setText(cantShow);
                statusLabel.setVisible(true);
                controlPanel.setVisible(false);
                repaint();
                close();
            }
        });
    }

    /**
     * Pluggable renderer: setMolecule receives the molecule to show or null to clear, and
     * getViewComponent supplies the component placed in the container.
     */
    public interface MoleculeView {
        void setMolecule(Molecule mol);

        Component getViewComponent();
    }

    private static class DefaultMoleucleView extends JPanel implements MoleculeView {

        private MolPrinter printer;

        public DefaultMoleucleView() {
            printer = new MolPrinter();
            // Precedence makes this ((opts | ATMAP_FLAG) & ~IMPLICITH_MASK) | IMPLICITH_HETERO: it
            // turns on atom maps and replaces the implicit-hydrogen setting with the hetero
            // choice.
            printer.setDispopts((printer.getDispopts() | DispOptConsts.ATMAP_FLAG) & ~DispOptConsts.IMPLICITH_MASK
                    | DispOptConsts.IMPLICITH_HETERO);
            setBackground(Color.WHITE);
            setOpaque(true);
        }

        public void setMolecule(Molecule mol) {
            // Molecules whose getDim() is 0 are cloned and cleaned with clean(2, null) before
            // printing, so the molecule passed in is left unchanged.
            if (mol != null && mol.getDim() == 0) {
                mol = mol.cloneMolecule();
                mol.clean(2, null);
            }
            printer.setMol(mol);
        }

        public Component getViewComponent() {
            return this;
        }

        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D g2 = (Graphics2D) g.create();
            // Rescales to the panel's current size on every paint, so the drawing fills the
            // available space.
            printer.setScale(printer.maxScale(this.getSize()));
            printer.paint(g2, this.getSize());
        }
    }
}

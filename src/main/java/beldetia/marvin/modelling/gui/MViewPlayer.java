package beldetia.marvin.modelling.gui;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.modelling.util.Canceller;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Molecule player: steps through the molecules of its sources and shows each one. The sources are
 * the files given (read by a MoleculeLoader, the first entry of the source list, which has no
 * stream) and any StructureStream added later; the settings window (MViewSettings) picks the
 * current one. With auto play the next molecule is shown every nextDelay seconds; the view is
 * redrawn fps times a second, and dummyCycles extra frames are drawn before a new molecule.
 * Settings live in the user's Marvin settings under the viewPlayer* keys.
 */
public class MViewPlayer implements ActionListener {

    /** Name of the file source in the source list. */
    public static final String FILES_SOURCE = "Files";

    UserSettings viewPlayerSettings = new UserSettings();
    /**
     * Parallel to sourceIteratorVector: entry i names source i, and the settings chooser uses one
     * index for both. Both are changed under the lock on sourceIteratorVector.
     */
    final Vector<String> sourceIteratorNames = new Vector<String>();
    /**
     * Entry 0 is null and stands for the files read by loader. The other entries are streams added
     * by addStream.
     */
    final Vector<StructureStream> sourceIteratorVector = new Vector<StructureStream>();
    StructureStream streamIterator = null;
    File workingDirectory = new File(System.getProperty("user.dir"));
    boolean autoPlay = false;
    final Vector<String> fileNames = new Vector<String>();

    private double fps = 20.0;
    private int dummyCycles = 0;
    private double nextDelay = 1.0;
    private boolean showSettings = false;
    private volatile boolean waitingForNextMolecule = false;

    private final MoleculeLoader loader;
    private Molecule current = null;
    private int shown = 0;
    private int cyclesLeft = 0;
    private long lastChange = 0;
    private Timer timer;
    private JFrame frame;
    private MoleculeView view;
    private JLabel status;
    private MViewSettings settingsWindow;

    /**
     * A player over the given files (null for none); "-" is standard input. Reads the saved
     * settings; no window is opened before show().
     */
    public MViewPlayer(String[] files) {
        // Saved values are applied only when loading succeeds; otherwise the field defaults stay.
        if (viewPlayerSettings.tryToLoad()) {
            String s = viewPlayerSettings.get("viewPlayerAutoPlay");
            if (s != null) {
                autoPlay = Boolean.valueOf(s).booleanValue();
            }
            s = viewPlayerSettings.get("viewPlayerFPS");
            if (s != null) {
                fps = parse(s, fps);
            }
            s = viewPlayerSettings.get("viewPlayerDummyCycles");
            if (s != null) {
                // The cast truncates toward zero, so a stored "2.7" gives 2.
                dummyCycles = (int) parse(s, dummyCycles);
            }
            s = viewPlayerSettings.get("viewPlayerNextDelay");
            if (s != null) {
                nextDelay = parse(s, nextDelay);
            }
            s = viewPlayerSettings.get("viewLoadWorkingDir");
            if (s != null) {
                workingDirectory = new File(s);
            }
            // A missing key gives null, which Boolean.valueOf reads as false.
            showSettings = Boolean.valueOf(viewPlayerSettings.get("viewPlayerShowSettings")).booleanValue();
        }
        loader = new MoleculeLoader(this, files);
        // Added in the constructor, so the files source sits at index 0 before any stream is
        // added.
        sourceIteratorNames.addElement(FILES_SOURCE);
        sourceIteratorVector.addElement(null);
    }

    private static double parse(String s, double dflt) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /**
     * Adds a molecule stream as a source and makes it the current one.
     */
    public void addStream(StructureStream stream, Canceller canceller) {
        synchronized (sourceIteratorVector) {
            stream.setUserSettings(viewPlayerSettings);
            if (canceller != null) {
                stream.setCanceller(canceller);
            }
            sourceIteratorNames.addElement(stream.getLabel());
            sourceIteratorVector.addElement(stream);
            streamIterator = stream;
        }
        // Called outside the lock, after the names list already holds the new label.
        if (settingsWindow != null) {
            settingsWindow.sourceSelectionChanged();
        }
    }

    public double getFps() {
        return fps;
    }

    public void setFps(double fps) {
        this.fps = fps;
        viewPlayerSettings.put("viewPlayerFPS", Double.toString(fps));
        if (timer != null) {
            // A running timer picks up the new rate. Before show(), frameDelay() is read when the
            // timer is made.
            timer.setDelay(frameDelay());
        }
    }

    public int getDummyCycles() {
        return dummyCycles;
    }

    public void setDummyCycles(int n) {
        dummyCycles = n;
        viewPlayerSettings.put("viewPlayerDummyCycles", Integer.toString(n));
    }

    /** Seconds between two molecules in auto play. */
    public double getNextDelay() {
        return nextDelay;
    }

    public void setNextDelay(double seconds) {
        nextDelay = seconds;
        viewPlayerSettings.put("viewPlayerNextDelay", Double.toString(seconds));
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public void setAutoPlay(boolean b) {
        autoPlay = b;
        viewPlayerSettings.put("viewPlayerAutoPlay", Boolean.toString(b));
    }

    /** Whether the settings window opens with the player. */
    public boolean isShowSettings() {
        return showSettings;
    }

    /** True while the player waits for the next molecule of its source. */
    public boolean isWaitingForNextMolecule() {
        return waitingForNextMolecule;
    }

    /** The molecule shown last, or null. */
    public Molecule getCurrentMolecule() {
        return current;
    }

    /** Number of molecules shown so far. */
    public int getShownCount() {
        return shown;
    }

    /**
     * Takes the next molecule from the current source (the stream, or the files when there is no
     * stream) and shows it; false when the source has no more.
     */
    public boolean next() {
        try {
            Object o = null;
            // Read once, so a source switch from the settings window cannot change the source in
            // the middle of this call.
            StructureStream s = streamIterator;
            if (s != null) {
                // only a stream is waited for; the file loader reads on while this is false
                waitingForNextMolecule = true;
                if (s.hasNext()) {
                    o = s.next();
                }
            } else if (loader.hasNext()) {
                o = loader.next();
            }
            // This also catches null, so an exhausted source leaves the current molecule and the
            // count as they were.
            if (!(o instanceof Molecule)) {
                return false;
            }
            current = (Molecule) o;
            shown++;
            // Restarts the hold of dummyCycles frames during which auto play does not advance.
            cyclesLeft = dummyCycles;
            lastChange = System.currentTimeMillis();
            if (view != null) {
                view.repaint();
            }
            if (status != null) {
                String name = current.getName();
                status.setText("#" + shown + "  " + (name != null ? name + "  " : "") + current.getFormula());
            }
            return true;
        } finally {
            // Runs on every exit path, including exceptions from the stream.
            waitingForNextMolecule = false;
        }
    }

    private int frameDelay() {
        // fps is floored at 0.01 and the delay at 1 ms. 20 fps gives 50 ms, 0.01 fps gives 100000
        // ms, and 3000 fps rounds to 0 and becomes 1 ms.
        return (int) Math.max(1, Math.round(1000.0 / Math.max(0.01, fps)));
    }

    /**
     * Opens the player window (and the settings window if so set) and starts the frame timer.
     */
    public void show() {
        frame = new JFrame("MVPlayer");
        view = new MoleculeView();
        view.setPreferredSize(new Dimension(400, 400));
        status = new JLabel(" ");
        JPanel buttons = new JPanel();
        for (String c : new String[] {"Next", "Play", "Settings"}) {
            JButton b = new JButton(c);
            b.addActionListener(this);
            buttons.add(b);
        }
        frame.getContentPane().add(view, BorderLayout.CENTER);
        JPanel south = new JPanel(new BorderLayout());
        south.add(status, BorderLayout.NORTH);
        south.add(buttons, BorderLayout.SOUTH);
        frame.getContentPane().add(south, BorderLayout.SOUTH);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                exit();
            }
        });
        frame.pack();
        frame.setVisible(true);
        settingsWindow = new MViewSettings(this);
        // The same listener handles frames and buttons, and the "frame" command tells timer ticks
        // apart.
        timer = new Timer(frameDelay(), this);
        timer.setActionCommand("frame");
        timer.start();
        // The first molecule is shown at once, without waiting for nextDelay.
        next();
    }

    /** Opens (or brings up) the settings window. */
    public MViewSettings showSettings() {
        if (settingsWindow == null) {
            settingsWindow = new MViewSettings(this);
        }
        settingsWindow.setVisible(true);
        return settingsWindow;
    }

    /**
     * Stops the timer, closes the windows and the streams, and saves the settings.
     */
    public void exit() {
        if (timer != null) {
            timer.stop();
        }
        if (settingsWindow != null) {
            // Read before settingsWindow.exit(), which hides the window and would make this always
            // record false.
            viewPlayerSettings.put("viewPlayerShowSettings", Boolean.toString(settingsWindow.isVisible()));
            settingsWindow.exit();
        }
        synchronized (sourceIteratorVector) {
            for (StructureStream s : sourceIteratorVector) {
                if (s != null) {
                    s.exit();
                }
            }
        }
        if (frame != null) {
            frame.dispose();
        }
        try {
            // Saved last so that the window bounds put by settingsWindow.exit() are included.
            viewPlayerSettings.save("Settings by MViewPlayer");
        } catch (IOException e) {
            System.err.println("Saving settings failed: " + e.getMessage());
        }
    }

    public void actionPerformed(ActionEvent e) {
        String c = e.getActionCommand();
        if ("frame".equals(c)) {
            // Auto play is held while dummy frames remain. The Next button still advances at once.
            if (cyclesLeft > 0) {
                cyclesLeft--;
            } else if (autoPlay && System.currentTimeMillis() - lastChange >= nextDelay * 1000) {
                next();
            }
            if (view != null) {
                view.repaint();
            }
        } else if ("Next".equals(c)) {
            next();
        } else if ("Play".equals(c)) {
            setAutoPlay(!autoPlay);
        } else if ("Settings".equals(c)) {
            showSettings();
        }
    }

    /** Draws the current molecule projected on the x-y plane, scaled to the panel. */
    private class MoleculeView extends JPanel {

        private static final long serialVersionUID = 1L;

        protected void paintComponent(Graphics g0) {
            super.paintComponent(g0);
            Graphics2D g = (Graphics2D) g0;
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(Color.white);
            g.fillRect(0, 0, getWidth(), getHeight());
            // Read once so the whole paint uses one molecule.
            Molecule m = current;
            if (m == null || m.getAtomCount() == 0) {
                return;
            }
            double minX = Double.MAX_VALUE;
            double minY = Double.MAX_VALUE;
            double maxX = -Double.MAX_VALUE;
            double maxY = -Double.MAX_VALUE;
            for (int i = 0; i < m.getAtomCount(); i++) {
                MolAtom a = m.getAtom(i);
                minX = Math.min(minX, a.getX());
                maxX = Math.max(maxX, a.getX());
                minY = Math.min(minY, a.getY());
                maxY = Math.max(maxY, a.getY());
            }
            // At least 1, so a single atom or atoms all at one spot do not divide by zero. For
            // example, a 400 x 400 panel and a span of 10 give 32 pixels per unit, filling 80% of
            // the panel.
            double span = Math.max(1.0, Math.max(maxX - minX, maxY - minY));
            double s = 0.8 * Math.min(getWidth(), getHeight()) / span;
            double ox = getWidth() / 2.0 - s * (minX + maxX) / 2;
            // Screen y grows downward, so y is added here and subtracted when drawing, which keeps
            // the molecule upright.
            double oy = getHeight() / 2.0 + s * (minY + maxY) / 2;
            g.setColor(Color.darkGray);
            for (int b = 0; b < m.getBondCount(); b++) {
                MolBond bond = m.getBond(b);
                g.drawLine((int) (ox + s * bond.getAtom1().getX()), (int) (oy - s * bond.getAtom1().getY()),
                        (int) (ox + s * bond.getAtom2().getX()), (int) (oy - s * bond.getAtom2().getY()));
            }
            for (int i = 0; i < m.getAtomCount(); i++) {
                MolAtom a = m.getAtom(i);
                // Carbon atoms (atomic number 6) are left as bare line ends. Other atoms get a
                // white disc with their symbol.
                if (a.getAtno() != 6) {
                    int x = (int) (ox + s * a.getX());
                    int y = (int) (oy - s * a.getY());
                    g.setColor(Color.white);
                    g.fillOval(x - 6, y - 6, 12, 12);
                    g.setColor(Color.blue.darker());
                    g.drawString(a.getSymbol(), x - 4, y + 5);
                }
            }
        }
    }

    /**
     * Plays the given molecule files.
     */
    public static void main(final String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new MViewPlayer(args).show();
            }
        });
    }
}

package beldetia.jchem.gui;

import beldetia.jchem.file.ProgressWriter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

/**
 * Swing progress dialog driven through the ProgressWriter callbacks; the bar, labels and Cancel
 * button all live in one non-modal dialog built in the constructor.
 */
public
class ProgressReporter
    extends
        ProgressWriter
{
	/// given instance parent
    protected Component parent;
    /// dialog to show
    protected JDialog dialog;
    /// option pane shown in the dialog
    protected JOptionPane pane;
    /// progress bar to show
    protected JProgressBar bar;
    /// expected time label
    protected JLabel tExpLabel = null;
    /// note label
    //example note: Molecule: 
    protected JLabel noteLabel = null;
    /// message label
    // example msg: Exporting molecules ...
    protected JLabel msgLabel = null;
    /// message
    protected String msg;
    /// last display
    protected long lastDisp;
	/// difference
    // ((max - min) / 1000L)>1L ? ((max - min) / 1000L):1L
    protected long diff;
    /// boolean to display remaining time
    protected boolean tExpNeeded;
    
    /**
     * Constructor to create the ProgressReporter.
     * @param parent The parent of the dialog. It also determine on which monitor
     * the dialog will be drawn.
     * @param msg The showed message in the dialog.
     * @param note The note label's text.
     * @param tExpNeeded {@code true} if expected time label is needed, {@code false} otherwise.
     * @param min The progress bar's minimum.
     * @param max The progress bar's maximum.
     */
    public ProgressReporter(Component parent,
        String msg, String note, boolean tExpNeeded, long min, long max) {
        super(note, min, max);
        this.parent = parent;
        this.tExpNeeded = tExpNeeded;
        // Bar updates are throttled to roughly a thousand steps over the range; for min 1 and max
        // 5001 diff is 5, while any range under 1000 gives 0 and is raised to 1.
        long diff = (max - min) / 1000L;
        if (diff < 1) {
            diff = 1;
        }
        this.diff = diff;
        this.msg = msg;
        // The dialog is built and shown before the constructor returns, so callers get a visible
        // dialog with no separate show call.
        createDialog();
    }
    
    /**
     * Option pane whose only button is "Cancel"; pressing it or closing the window sets the pane
     * value, and isCanceled reads that value.
     */
    private
    static class
        MyOptionPane
        extends JOptionPane
    {
        MyOptionPane(Object messageList) {
            super(messageList, JOptionPane.INFORMATION_MESSAGE,
            JOptionPane.YES_NO_OPTION, null, new Object[] {"Cancel"}, null);
        }

        public JDialog createDialog(Component parent, String title) {
        
            JDialog dialog;
            // A Dialog parent is used directly so the progress window stays attached to it; any
            // other component falls back to its owning Frame.
            if (parent instanceof Dialog) {
                dialog = new JDialog((Dialog)parent, title, false);
            } else {
                Frame frame = JOptionPane.getFrameForComponent(parent);
                // Non-modal, so setVisible(true) returns at once and the caller keeps running the
                // work while the dialog is shown.
                dialog = new JDialog(frame, title, false);
            }
            Container contentPane = dialog.getContentPane();
            
            contentPane.setLayout(new BorderLayout());
            contentPane.add(this, BorderLayout.CENTER);
            dialog.pack();
            dialog.setLocationRelativeTo(parent);
            
            dialog.addWindowListener(new WindowAdapter() {
                    boolean gotFocus = false;
                    public void windowClosing(WindowEvent we) {
                        // Closing the window sets the value to null, which isCanceled counts as a
                        // cancel.
                        setValue(null);
                    }
                    public void windowActivated(WindowEvent we) {
                        if (!gotFocus) {
                            selectInitialValue();
                            gotFocus = true;
                        }
                    }
                }
            );

            addPropertyChangeListener(
                new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent e) {
                        // Any value change, including the Cancel button, hides and disposes the
                        // dialog, but the pane keeps its value for later isCanceled calls.
                        if (dialog.isVisible() && e.getSource() == MyOptionPane.this &&
                            (e.getPropertyName().equals(VALUE_PROPERTY) ||
                                e.getPropertyName().equals(INPUT_VALUE_PROPERTY))
                        ) {
                            dialog.setVisible(false);
                            dialog.dispose();
                        }
                    }
                }
            );

            return dialog;
        }

        public int getMaxCharactersPerLineCount() {
            return 60;
        }
    }

	// builds the dialog and shows it
    private void createDialog() {
    	// create progress bar
        bar = new JProgressBar();
        // The bar only holds int values, so longs past the int range are cut off by the casts here
        // and in setProgress and setMaximum.
        bar.setMinimum((int) min);
        bar.setMaximum((int) max);
        bar.setValue(0);
        // msgLabel: example msg: Exporting molecules ...
        msgLabel = new JLabel(msg + " ");
        if (tExpNeeded) {
            tExpLabel = new JLabel(note);
            // Filled with a long placeholder before pack() so the dialog is sized wide enough for
            // real remaining-time strings, then blanked after packing.
            tExpLabel.setText("Remaining time: XXXXXX minute   XXXXXX seconds");
        }
        if (note != null) {
        	// note Label: Molecule: 
            noteLabel = new JLabel(note);
            // A single space keeps the label's height during layout while no note is set yet.
            noteLabel.setText(" ");
        }
        // show message, note, progress bar, expected time and cancel button
        pane = new MyOptionPane(
            new Object[] {msgLabel, noteLabel, bar, tExpLabel});
        dialog = pane.createDialog(parent, "Progress...");
        // remove expected time string
        if (tExpNeeded) {
        	tExpLabel.setText(" ");
        }
        // show the dialog
        dialog.setVisible(true);
    }

    /**
     * Returns the dialog.
     * @return The dialog created by this {@link ProgressReporter} object.
     */
    public JDialog getDialog() {
        return dialog;
    }

    /**
     * The bar moves only when the value has grown by at least diff since the last shown value, and
     * only below max; the time label is updated on every call.
     */
    @Override
    public void setProgress(long nv) {
        super.setProgress(nv);
        if (nv < max) {
            if (nv >= lastDisp + diff) {
                lastDisp = nv;
                if (bar != null) {
                    bar.setValue((int) nv);
                }
            }
        }
        // update the expected time string
        if (tExpNeeded) {
        	String time = getExpTimeString();
        	tExpLabel.setText(time);
        }
    }

    @Override
    public
    void
        close()
    {
        // Fields are nulled so that later calls skip the bar and isCanceled returns false once the
        // dialog is gone.
        if (dialog != null) {
            dialog.setVisible(false);
            dialog.dispose();
            dialog = null;
            pane = null;
            bar = null;
        }
        super.close();
    }
    
    /**
     * Check if cancel button is pressed.
     * @return {@code true} if the cancel button pressed, {@code false} otherwise.
     */
    public boolean isCanceled() {
        // After close, or before any dialog exists, this reports not canceled.
        if (pane == null) {
            return false;
        }
        Object v = pane.getValue();
        // Any value other than UNINITIALIZED_VALUE, including null from closing the window, counts
        // as canceled.
        return v == null || v != JOptionPane.UNINITIALIZED_VALUE;
    }
    
    /**
     * This method sets up the text in <code>noteLabel</code> and calls the
     * original method.
     * @param text The text which is located in the note label.
     */
    public void setNote(String text) {
        super.setNote(text);
        if (this.noteLabel != null) {
            this.noteLabel.setText(text);
        }
    }
 
    /**
     * This method sets up the text in <code>msgLabel</code> and calls the
     * original method.
     * @param text The text which is setted up instead of the current msg.
     */   
    public void setText(String text) {
        super.setText(text);
        if (this.msgLabel != null) {
            this.msgLabel.setText(text);
        } 
    }

    /**
     * This method sets up the maximum in <code>bar</code> and calls the
     * original method.
     * @param m The value
     */   
    public void setMaximum(long m) {
        super.setMaximum(m);
        if (bar != null) {
            this.bar.setMaximum((int)m);
        }
    }
    
    /**
     * Resets everything, as it the {@code reporter} was new.
     */
    public void reset() {
        super.reset();
        if (bar != null) {
            bar.setValue(0);
        }
        lastDisp = 0;
        // Recomputed with the same rule as in the constructor, since max may have changed through
        // setMaximum.
        diff = (max - min) / 1000L;
        if (diff < 1) {
            diff = 1;    
        }
    }
}

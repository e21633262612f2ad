package beldetia.marvin.swing;

import beldetia.marvin.util.MProgressMonitor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 *  <HR>
 *  A component that pops up a dialog that displays the progress of an operation on one or more levels.
 *  MDialogProgressMonitor conforms to the structure of {@link MProgressMonitor}.
 *  <p/>
 *  The levels below the root are reached through {@link #getChild()}. Use `%k' for the current
 *  progress value and `%M' for the maximum in the note passed to initProgressMonitor().
 *  setProgressValue() returns false once the operation has been canceled in the dialog.
 */

public class MDialogProgressMonitor implements MProgressMonitor {
    private Component parentComponent = null;  // parentComponent put into create dialog
    
    /**
     * Once set, this flag keeps reporting cancellation even after close has dropped the option
     * pane, until the top level is initialised again.
     */
    private boolean progressCanceled = false; // rude but safe  cancel flag
    private int numLevels = 1;
    private Child childProgressMonitor = null;
    private JDialog dialog;
    private JOptionPane optionPane;
    private boolean visible;
    private JProgressBar[] progressBars;
    private int[] progressValues;
    private JLabel[] noteLabels;
    private String[] notes;
    private Object theMessage; // message to put into the dialog
    
    private Object[] cancelOption = null;
    private long startTime; // start time of the progress initiation
    private int millisToDecideToPopup = 500;
    private int millisToPopup = 2000;
    private int[] minimumValues;
    private int[] maximumValues; // progress end value
    private int[] lastDisplayedValues;
    private int[] reportDeltas;
    
    
    
    /**
     *  Sets whether a modal dialog should be created
     */
    private boolean modal = false;
    
    
    
    
    /**
     * Create a one level progress dialog monitor.
     * @param parentComponent the parent component of the dialog
     * @param message the descriptive message.
     */
    public MDialogProgressMonitor(Component parentComponent, Object message) {
        this(parentComponent,message,1);
    }

     /**
     * Create a multiple level progress dialog monitor.
     * @param parentComponent the parent component of the dialog
     * @param message the descriptive message.
     * @param numLevels number of levels of the progress monitor
     */
    public MDialogProgressMonitor(Component parentComponent, Object message,  int numLevels) {
        this.parentComponent = parentComponent;
        this.theMessage = message;
        cancelOption = new Object[1];
        cancelOption[0] = "Cancel";
        this.numLevels = numLevels;
        // Children form a chain, one per level below the root, so numLevels of 3 gives levels 1
        // and 2.
        this.childProgressMonitor = (numLevels>1 ? new Child(1) : null);
    }
    
    
     /**
     * Sets whether this dialog modal or modeless. False is the default.
     * @param modal true if dialog should be modal
     */
    public void setModal(boolean modal) {
        this.modal = modal;
    }
    
    
    /**
     * Creates another instance of MDialogProgressMonitor with the same numLevel.
     */
    public MProgressMonitor newInstance(){
        MDialogProgressMonitor r = new MDialogProgressMonitor(parentComponent, theMessage, numLevels);
        r.setMillisToDecideToPopup(this.millisToDecideToPopup);
        r.setMillisToPopup(this.millisToPopup);
        return r;
    }

    
    public MProgressMonitor getChild(){
        return childProgressMonitor;
    }
    
    
    /**
     * Gets the core level number 
     */
    public int getLevel(){ return 0;}
    
    
    /**
     * Close the progress monitor dialog and deallocate the dialog.
     */
    public void close(){
        // The dialog is torn down on the event thread; state fields are cleared there too, so they
        // can still look visible for a short while after close returns.
        SwingUtilities.invokeLater(new Runnable(){
            public void run(){
                if (dialog!=null){
                    dialog.setVisible(false);
                    dialog.dispose();
                    dialog = null;
                    optionPane = null;
                    progressBars = null;
                    visible = false;
                }
            }
        });
    }
    
    
    /**
     * Return true if the user has chosen to cancel the operation.
     *  The progress dialog can be canceled by the Cancel button.
     */
    public boolean isCanceled(){
        if (progressCanceled) return true;
        if (optionPane==null) return false;
        Object value = optionPane.getValue();
        // Cancellation is read from the pane value, which is set both by the Cancel button and by
        // closing the window.
        return (value!=null && cancelOption.length==1 && value.equals(cancelOption[0]));
    }
    
    /**
     * Set the number of milliseconds that can elapse during progress until the decision is made 
     * to potentially show this progress monitor.
     */
    public void setMillisToDecideToPopup(int millis){
        millisToDecideToPopup = millis;
    }
    
    
     /**
     * Return the number of milliseconds that can elapse during progress until the decision is made 
     * to potentially show this progress monitor.
     */
    public int getMillisToDecideToPopup(){
        return millisToDecideToPopup;
    }
    
    /**
     * Set the number of milliseconds that an operation is estimated to take beyond which 
     * the progress must be shown.
     *
     */
    public void setMillisToPopup(int millis) {
        millisToPopup = millis;
    }

         
    /**
     * Return the number of milliseconds that can elapse until the progress must be shown.
     */
    public int getMillisToPopup() {
        return millisToPopup;
    }
    
     
    /**
     * Initialize the level with a message.
     * @param message, note of the level, `%k' is the progress value, '%M' is the maximum.
     * @param min minimum progress value
     * @param max maximum progress value
     */
    public void initProgressMonitor(String message, int min, int max){
        initProgressMonitorAt(message,min,max,0);
    }
         
         
    private void initProgressMonitorAt(String message, int min, int max, int level) {
        // The per-level arrays are created on the first initialisation of any level, so
        // setProgressValue or getMaximum before it throw.
        if (progressValues==null){
            progressValues = new int[numLevels];
            minimumValues = new int[numLevels];
            maximumValues = new int[numLevels];
            lastDisplayedValues  = new int[numLevels];
            reportDeltas = new int[numLevels];
            noteLabels = new JLabel[numLevels];
            notes = new String[numLevels];
        }
        progressValues[level]=0;
        minimumValues[level]=min;
        maximumValues[level]=max;
        // Only changes of about one percent are shown; for a range 0..50 the delta is 0 and is
        // raised to 1, so every step updates.
        reportDeltas[level] = (max-min)/100;
        if (reportDeltas[level]<1) reportDeltas[level] = 1;
        notes[level]=message;
        if (level==0) {
            // Only initialising the top level restarts the timer and clears an earlier
            // cancellation.
            startTime=System.currentTimeMillis();
            progressCanceled = false;
        }
    }
     
    
    /**
     * Set the progress value; a dialog is popped up when the the operation takes too much time.
     * @param nprogress, actual progress value: node number, operation number, etc.
     * @return true if the operation can be continued (i.e., user has not requested to terminate it)
     */
    public boolean setProgressValue(int nprogress) {
        return setProgressValueAt(nprogress,0);
    }
    
    /**
     * Set the progress value; a dialog is popped up when the the operation takes too much time.
     * @param nprogress, actual progress value: node number, operation number, etc.
     * @return true if the operation can be continued (i.e., user has not requested to terminate it)
     */
    private boolean setProgressValueAt(int nprogress, int level) {
        progressValues[level]=nprogress;
        // Reaching the top-level maximum closes the dialog; values on lower levels never close it.
        if (level==0 && nprogress >= maximumValues[0]) {// top progress value
            close();
        } else {
            // Small forward steps are skipped to limit updates, but any backward step is always
            // shown, which covers a restarted child level.
            if (nprogress >= lastDisplayedValues[level]+reportDeltas[level] 
                || nprogress < lastDisplayedValues[level]
                ) {// the progress value is only visible when change higher than the delta or downgrade
                lastDisplayedValues[level]=nprogress;
                if (visible) { // dialog is visible
                    setNote(level);
                    JProgressBar p = progressBars[level];
                    if (p!=null){
                        p.setValue(nprogress);
                    }
                } else { // check if need to pop up the dialog
                    // the delay time between start and now
                    long delay = (int) (System.currentTimeMillis() - startTime);
                    if (delay >= millisToDecideToPopup) {
                        // the delay exceeds the millisToDecideToPopup period,
                        // the operation may take a long time: needs to pop up the dialog
                        int restInterval = maximumValues[level]-minimumValues[level];
                        if (nprogress > minimumValues[level]){
                            // The total time is extrapolated linearly: 600 ms elapsed at 30 of 100
                            // gives 2000 ms, which meets the default threshold and pops up the
                            // dialog.
                            int totalEstimatedTime = (int) (delay*restInterval/(nprogress-minimumValues[level]));
                            if (totalEstimatedTime>=millisToPopup) {
                                show();
                            }
                        } else {
                            // No measurable progress after the decision delay is treated as a long
                            // operation, so the dialog appears at once.
                            show();
                        }
                    } 
                }
            }
        }
        // Cancellation is checked on every call, including calls that do not update the display.
        if (isCanceled()) {
            progressCanceled = true;
            return false;
        } 
        return true;
    } 

    
    
    
    /**
     * Gets the progress maximum estimated value
     * @return an estimated maximum value of progress: node number, operation number.
     */
    public int getMaximum(){
        return maximumValues[0];
    }
         
    
    /**
     * Set the progress maximum estimated value
     * @param n an estimated maximum value of progress: node number, operation number.
     */
    public void setMaximum(int n) {
        setMaximumValueAt(n,0);
    }
   
    
    private void setMaximumValueAt(int n, int level) {    
        if (maximumValues[level]!=n){
            maximumValues[level]=n;
            setNote(level);
            // The bar limit and close check apply only once the dialog has been built; before that
            // only the stored maximum and note change.
            if (progressBars!=null && progressBars[level]!=null) {
                progressBars[level].setMaximum(n);
                if (level==0 && progressValues[0]>=n){
                    close();
                }
            }
        }
    }
         

    /**
     * Display the progress dialog.
     */
    public void show(){
        
        // One slot for the message plus a label and a bar per level; the final slot is left null.
        Object[] args = new Object[1+2*numLevels+1];
        int i=0;
        args[i++] = theMessage;
        progressBars = new JProgressBar[numLevels];
        // Set before the dialog is built, so calls arriving meanwhile update bars that may still
        // be null, which the null check in setProgressValueAt allows.
        visible = true;
        
        SwingUtilities.invokeLater(new Runnable(){
                public void run(){
                    for (int i=0; i<numLevels; i++) {     // level
                        progressBars[i] = new JProgressBar();
                        progressBars[i].setMinimum(minimumValues[i]);
                        progressBars[i].setMaximum(maximumValues[i]);
                        progressBars[i].setValue(progressValues[i]);
                        noteLabels[i] = new JLabel();
                        setNote(i);
                        // level 0, level 1, level 2 : args : <level n-1> : <level n-2> : ... : <level 0>
                        args[1 + 2*(numLevels-1-i)] = noteLabels[i];
                        args[1 + 2*(numLevels-1-i)+1] = progressBars[i];
                    }
                    optionPane = new ProgressOptionPane(args);
                    dialog = optionPane.createDialog(parentComponent, "Progress...");
                    dialog.show();
                }
            });
    }
         

    
    private void setNote(int level) {
        if (noteLabels!=null && noteLabels[level]!=null){
            String s = notes[level]==null ? "" : notes[level];
            StringBuffer b = new StringBuffer();

            
            for (int i=0; i<s.length(); i++) {
                char c = s.charAt(i);
                // A trailing lone '%' is copied as is; an unknown pair such as "%x" is kept
                // unchanged.
                if (c == '%' && i < s.length()-1 ) {
                    char nextc = s.charAt(i+1);
                    if (nextc == 'k'){
                        b.append(progressValues[level]);
                        i++;
                    } else if (nextc == 'M') {
                        b.append(maximumValues[level]);
                        i++;
                    } else {
                        b.append('%').append(nextc);
                    }
                } else {
                    b.append(c);
                }
            }
                         

            noteLabels[level].setText(b.toString());
        }
    }
   

    /**
     * Return true if the Progress dialog is opened
     */
    public boolean isDialogVisible() {
        return dialog!=null && dialog.isVisible();
    }
         
    
    private class ProgressOptionPane extends JOptionPane {
        ProgressOptionPane(Object message){
            
            super(
                  message, 
                  JOptionPane.INFORMATION_MESSAGE, 
                  JOptionPane.DEFAULT_OPTION, 
                  null,
                  cancelOption, null
                  );
        }
        
        public int getMaxCharactersPerLineCount() {
            // Limits line width so long notes wrap in the option pane.
            return 60;
        }
        
       
        /**
         * Creates and returns a new JDialog wrapping this pane, centered on the parentComponent.
         * Closing the window selects the cancel option. The modality follows the monitor's setting.
         * 
         * @param parentComponent determines the frame in which the dialog 
         * is displayed; if null, or if the parentComponent has
         * no Frame, a default Frame is used
         * 
         * @param title the title string for the dialog
         */
        public JDialog createDialog(Component parentComponent, String title) {
            Frame frame = JOptionPane.getFrameForComponent(parentComponent);
            JDialog dialog = new JDialog(frame, title, false);
            // The modality is read when the dialog is built, so setModal must be called before
            // show to take effect.
            dialog.setModal(modal);
            Container contentPane = dialog.getContentPane();
            contentPane.setLayout(new BorderLayout());
            contentPane.add(this, BorderLayout.CENTER);
            dialog.pack();
            dialog.setLocationRelativeTo(parentComponent);
            dialog.addWindowListener(new WindowAdapter() {
                    boolean gotFocus = false;
                    public void windowClosing(WindowEvent we) {
                        // Closing the window selects Cancel, so isCanceled reports true
                        // afterwards.
                        setValue(cancelOption[0]);
                    }
                    public void windowActivated(WindowEvent we) {
                        // Once window gets focus, set initial focus
                        if( !gotFocus ) {
                            selectInitialValue();
                            gotFocus = true;
                        }
                    }
                });
            addPropertyChangeListener(new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent e) {
                        // Close the dialog when a value of this pane has been selected.
                        if (dialog.isVisible() && 
                            e.getSource() == ProgressOptionPane.this && 
                            (e.getPropertyName().equals(VALUE_PROPERTY) ||
                             e.getPropertyName().equals(INPUT_VALUE_PROPERTY)))
                            {
                                dialog.setVisible(false);
                                dialog.dispose();
                            }
                    }
                });
            return dialog;
        }
               
               
       
    }
    
    /**
     *  A child for a MDialogProgressMonitor
     *
     */
    public class Child implements MProgressMonitor {
        
        /**
         * The level of this child; level 1 is the immediate child of the root.
         */
        private int myLevel;
        private Child child;
        
        private Child(int level) {
            myLevel = level;
            // Builds the next level until the last one, numLevels minus one.
            if (numLevels-1>level) {
                child = new Child(level+1);
            }
        }
        
        public MProgressMonitor getChild() { 
            return child;
        }
        
        
        public int getLevel(){
            return myLevel;
        }
        
        
        
        public MProgressMonitor newInstance() { 
            // The new child shares this monitor's arrays and dialog, so it reports on the same
            // level rather than a separate one.
            return new Child(myLevel);
        }
        
        public void initProgressMonitor(String message, int min, int max) {
            initProgressMonitorAt(message,min,max,myLevel);
        }
        
        public boolean setProgressValue(int nprogress) {
            return setProgressValueAt(nprogress,myLevel);
        }
        
        public int getMaximum() {
            return maximumValues[myLevel];
        }
        
        public void setMaximum(int nprogress) {
            setMaximumValueAt(nprogress,myLevel);
        }
        
        public boolean isCanceled() {
            return MDialogProgressMonitor.this.isCanceled(); 
        }
        
        public boolean isDialogVisible() {
            return MDialogProgressMonitor.this.isDialogVisible(); 
        }
}


}

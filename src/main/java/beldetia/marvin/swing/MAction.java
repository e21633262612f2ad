package beldetia.marvin.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 *  <HR/>
 *  MAction is a javax.swing.Action implementation defining the most common 
 *  functionality of 
 *  an Action and an {@link MActionComponent}.
 *  <HR/>
 *  An MAction holds the Action name, the action command and optional accelerator key strokes.
 *  It can be added to a JMenu or a JPopupMenu using the {@link #addTo addTo(Container,int)} 
 *  and {@link #insertTo insertTo(Container,int,int)} methods; the mnemonic key and label
 *  of these menu items are initialized from the respective MAction attributes.
 *  Descendents can override <tt>addTo</tt> and <tt>insertTo</tt> methods
 *  to add the actions to other graphical components too. 
 *  <p/>
 *  To implement individual behavior when the action is performed, 
 *  <tt>doAction()</tt> should be overriden.
 *  <p/>
 *  The setActionState method can be used to update the Actions" visual components 
 *  when their states change. 
 */

public class MAction extends DelegatingAction  {
    
    static final private long serialVersionUID = 7192487516820206101L;

    /** Flag to register a clean-up handler for the added menu item. */
    public final static int AUTORM = 4;
    
    /** Flag to create Action menu item without mnemonic for keyboard access. */
    public final static int NO_MNEMONIC = 8;
    
    /** Flag for factory addTo methods to indicate that the action is added to a popup menu */
    public final static int IN_POPUP = 32;
    
    /** Flag for factory addTo methods to use the Do label of the action */
    public final static int USE_DO_LABEL = 16;
    
    /** Flag for factory addTo methods to use the What label of the action */
    public final static int USE_WHAT_LABEL = 64;
    
    /** Flag for factory addTo methods to indicate that the action accelerator (short cut) should be removed from the menu item but let standing the action. */
    public final static int DISABLE_ACCELERATOR = 128;
    
    
    
    /** Flag combination customized for popup-menu */
    public final static int POPUP = IN_POPUP|NO_MNEMONIC|AUTORM;

    /**
     * The user assigned command associated with this Action, in other words
     * a short String holding some terse info that can be used as the name or ID
     * of the action.
     */
    private String actionCommand;
    
    
    /**
     * The label following the "[DO:]" marker of the name, used with the
     * {@link #USE_DO_LABEL} flag.
     */
    private String labelDo = null;
    
    /**
     * The label following the "[WHAT:]" marker of the name, used with the
     * {@link #USE_WHAT_LABEL} flag.
     */
    private String labelWhat = null;

    
    /**
     * The accelerator attribute.
     */
    private KeyStroke[] accelerators;
    
    private transient Object lastTarget = null;


    /**
     * The MAction constructor creates an MAction with the specified command String and label.
     */
    public MAction(String actionCommand, String  name) {
        // The cast picks the single-keystroke constructor among the overloads.
        this(actionCommand, name, (KeyStroke) null);
    }
    
    /**
     *  The MAction constructor creates an MAction with the specified command String, 
     *  label and accelerator key stroke.
     */
    public MAction(String  actionCommand, String  name, KeyStroke accelerator) {
        setNameAndMnemonic(name);
        setActionCommand(actionCommand);
        if (accelerator!=null) {
            putValue(javax.swing.Action.ACCELERATOR_KEY, accelerator);
        }
        accelerators = null;
    }
    
    /**
     *  The MAction constructor creates an MAction with the specified command String, 
     *  label and set of accelerator key stroke.
     */
    public MAction(String actionCommand, String  name, KeyStroke[] accelerator) {
        setNameAndMnemonic(name);
        setActionCommand(actionCommand);
        if (accelerator!=null) {
            // Only the first keystroke becomes the Swing accelerator shown on menu items; the
            // whole array is kept for initAccelerators, and an empty array throws here.
            putValue(javax.swing.Action.ACCELERATOR_KEY, accelerator[0]);
        }
        this.accelerators = accelerator;
    }
    

    /**
     * Sets the ACTION_COMMAND_KEY 
     */
    public void setActionCommand(String command) {
        this.actionCommand = command;
        putValue(javax.swing.Action.ACTION_COMMAND_KEY, command);
    }
    
    /**
     * Returns the action command. 
     */
    public String getActionCommand(){ return actionCommand;}


    /**
     * Sets the name and the mnemonic of the action  the name parameters can define an alternative
     * mnemonic by prefixing it with a `'' quotation mark, a character and another closing
     * `'' quotation mark.
     * @param  name the name of the action, optionally prefixed by the mnemonic
     */
    public void setNameAndMnemonic(String name){
        // A name such as "'x'Open" sets mnemonic X and leaves "Open"; the length check requires at
        // least one character after the closing quote.
        if (name.startsWith("'") && name.length()>3 && name.charAt(2)=='\'') {
            putValue	(javax.swing.Action.MNEMONIC_KEY, new Integer(Character.toUpperCase(name.charAt(1))));
            name = name.substring(3);
        } else {
            putValue	(javax.swing.Action.MNEMONIC_KEY, null);
        }
        
        // Marker lengths are 5 for "[DO:]" and 7 for "[WHAT:]"; the text before the first marker
        // becomes the name, and each label runs to the other marker or to the end.
        int s = name.indexOf("[DO:]");
        int e = name.indexOf("[WHAT:]");
        
        if (s>=0 && e>=0) {
            putValue(NAME, name.substring(0,Math.min(s,e)));
            // Example: "Copy[DO:]Copy it[WHAT:]Copy selection" gives name "Copy", Do label "Copy
            // it" and What label "Copy selection", in either marker order.
            labelDo = name.substring(s+5, (e>s ? e : name.length()));
            labelWhat = name.substring(e+7, (s>e ? s : name.length()));
        } else if (s>=0) {
            putValue(NAME, name.substring(0,s));
            labelDo = name.substring(s+5);
            labelWhat = null;
        } else if (e>=0) {
            putValue(NAME, name.substring(0,e));
            labelDo = null;
            labelWhat = name.substring(e+7);
        } else {
            putValue(NAME, name);
            labelDo = null;
            labelWhat = null;
        }
    }
    
    
    /**
     * Sets the text of the menu item, taking an optional quoted mnemonic prefix
     * of the label into account.
     */
    private static void setMenuItem(JMenuItem mi, String whatAction){
        if (whatAction.startsWith("'") && whatAction.length()>3 && whatAction.charAt(2)=='\'') {
            mi.setMnemonic(Character.toUpperCase(whatAction.charAt(1)));
            whatAction = whatAction.substring(3);
        } 
        mi.setText(whatAction);
    }
    
    
    
    protected void setMenuItem(JMenuItem p, int flags) {

        // Clearing the mnemonic runs before the labels are applied, so a quoted mnemonic inside a
        // Do or What label still takes effect.
        if ((flags&NO_MNEMONIC)!=0) p.setMnemonic(0);
        
        
        if ((flags& USE_DO_LABEL)!=0 && labelDo!=null) {
            setMenuItem(p,labelDo);
        }
        
        // When both label flags are set, the What label is applied last and wins.
        if ((flags& USE_WHAT_LABEL)!=0 && labelWhat!=null) {
            setMenuItem(p,labelWhat);
        }
        
        
        if ((flags& DISABLE_ACCELERATOR)!=0) {
            // Removing the focused-window input map drops the menu item's own keystroke binding
            // while the accelerator value of the action stays.
            SwingUtilities.replaceUIInputMap(p, JComponent.WHEN_IN_FOCUSED_WINDOW, null);
        }
        
    }

    
    
    public int getMnemonic() {
        Integer im = (Integer) getValue(javax.swing.Action.MNEMONIC_KEY);
        return (im!=null ? im.intValue() : 0);
    }
    
    /**
     * Returns the current target of the MActionComponent that last performed this action.
     */
    public Object getCurrentTarget() { 
        return lastTarget;
    }
    
    /**
     * Performs actions to update the target components' state and to perform an Action specific 
     * operation {@link #doAction(ActionEvent) doAction(ActionEvent)}.
     * This method is called when the Action is activated by an action component.
     */
    public void actionPerformed(ActionEvent e) {

        // The state update runs before the target is recorded, so setActionState still sees the
        // previous target through getCurrentTarget.
        setActionState(e);
        
        Object src = e.getSource();
        if (src instanceof MActionComponent) {
            lastTarget = ((MActionComponent) src).getCurrentTarget();
        }
        
        // The subclass operation runs before the delegating superclass handling.
        doAction(e);
        super.actionPerformed(e);
    }
    
    protected void setActionState(ActionEvent e){
    }
    
    protected void doAction(ActionEvent e){
    }
    

    /**
     * Adds the Action as menu item to the container
     * @return the JMenuItem that is added to the container
     */ 
    final public Component addTo(Container c){ 
        return addTo(c, 0, null);
    }
    
    final public Component addTo(Container c, int flags){ 
        return addTo(c, flags, null);
    }
    
    /**
     * Adds the Action as menu item to the container 
     * @param c the container
     * @param flags combination of the menu item flags
     * @param reg object passed to the created ActionMenuItem
     * @return the JMenuItem that is added to the container
     */ 
    public Component addTo(Container c, int flags, Object reg){
        
        ActionMenuItem p = new ActionMenuItem(this, reg);
        setMenuItem(p, flags);
        
        c.add(p);
        
        // The clean-up object is created with the container and item; its effect lies in that
        // class.
        if ((flags&AUTORM)!=0) new ActionMenuItemCleanUp(c, p);
        return p;
    }
    
    
    /**
     * Inserts the Action as menu item into the container
     * @param c the container
     * @param index insert location in the Container (in {@link JMenu} or {@link JPopupMenu})
     * @param flags combination of the menu item flags
     */
    public void insertTo(Container c, int index, int flags){
        ActionMenuItem p = new ActionMenuItem(this);
        setMenuItem(p, flags);
        
        if (c instanceof JMenu) {
            ((JMenu) c).insert(p,index);
        } else if (c instanceof JPopupMenu) {
            ((JPopupMenu)c).insert(p, index);
        } else {
            // Only JMenu and JPopupMenu support insertion at an index; any other container is
            // rejected.
            throw new ClassCastException("ActionMenuItem cannot be inserted into "+c);
        }
        if ((flags&AUTORM)!=0) new ActionMenuItemCleanUp(c, p);
    }
    
    
    public void initAccelerators(JComponent comp) {
        if (accelerators!=null){
            initAccelerators(accelerators,comp);
        }
    }
    
    
    
    public String toString() {
        String t = super.toString();
        int l = t.lastIndexOf('.');
        // Strips the package prefix from the default string and appends the action command, such
        // as "MAction@1a2b[copy]".
        StringBuffer buf = new StringBuffer(l>=0 ? t.substring(l+1) : t);
        buf.append('[').append(actionCommand).append(']');
        return buf.toString();
    }
    
    /**
     * Initialize the accelerator keys provided as keyStroke
     */
    protected void initAccelerators(KeyStroke[] accelerators, JComponent comp) {
        
        // The action command serves as the shared key linking every keystroke in the input maps to
        // this action in the action map.
        Object bindingKey = getValue(javax.swing.Action.ACTION_COMMAND_KEY);

        
        // register the binding key when focus is in the component or its descendants
        for (int i=0; i< accelerators.length; i++) {
            KeyStroke keyStroke = accelerators[i];
            // Registering in both maps makes the keys work when the component itself or any
            // descendant has focus.
            comp.getInputMap(JComponent.WHEN_FOCUSED).put(keyStroke, bindingKey);
            comp.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(keyStroke, bindingKey);
        }
        
        // register the action map
        comp.getActionMap().put(bindingKey, this);
    }

}

package beldetia.marvin.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.event.EventListenerList;

/**
 * DelegatingAction supports adding and removing of ActionListeners
 * just like a button.
 */
public class DelegatingAction extends AbstractAction
{
    /** The registered action listeners. */
    protected EventListenerList listenerList = new EventListenerList();

    public DelegatingAction() {
        super();
    }

    /**
     * name must be non-null, or length() throws.
     */
    public DelegatingAction(String name) {
        setNameAndMnemonic(name);
    }

    public DelegatingAction(String command, String name) {
        this(name);
        putValue(ACTION_COMMAND_KEY, command);
    }

    private void setNameAndMnemonic(String name) {
        String value = name;
                   // Sometimes a character is associated with the action
                   // to be a mnemonic key. It is typed between two quotes.
                   // Example when D is given as mnemonic key:
                   //    'D'dToggleSpectralUnits
        if (name.length() > 3 && name.startsWith("'") && name.charAt(2) == '\'') {
            // For example, "'D'dToggleSpectralUnits" gives mnemonic 'D' and name
            // "dToggleSpectralUnits". The length must exceed 3, so a bare "'D'" is kept whole as
            // the name. The character is uppercased.
            int mnemonicKey = name.charAt(1);
            mnemonicKey = Character.toUpperCase((char)mnemonicKey);
            putValue(MNEMONIC_KEY, new Integer(mnemonicKey));
            value = name.substring(3);
        }
        putValue(NAME, value);
    }

    /**
     * Notifies all listeners that have registered interest for
     * notification on this event type.  The event instance
     * is lazily created using the parameters passed into
     * the fire method.
     */
    protected void fireActionPerformed(ActionEvent source) {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Lazily process the event so we do not create it if
        // there are no actualy listeners.
        ActionEvent e = null;
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length-2; i>=0; i-=2) {
            // Lazily create the event
            if (listeners[i] == ActionListener.class) {
                // One event is shared by all listeners. Its source is this action, its command
                // comes from ACTION_COMMAND_KEY and its modifiers from the incoming event, which
                // must therefore be non-null once a listener exists.
                if (e == null)
                    e = new ActionEvent(this,
                                        ActionEvent.ACTION_PERFORMED,
                                        (String)getValue(ACTION_COMMAND_KEY),
                                        source.getModifiers());
                ((ActionListener)listeners[i+1]).
                    actionPerformed(e);
            }
        }
    }

    /**
     * Adds an ActionListener.
     * The listener will receive an action event when this action
     * is performed.
     *
     * @param listener  the ActionListener that is to be notified
     */
    public void addActionListener(ActionListener listener) {
        // Listeners are held strongly, and the most recently added one is notified first.
        listenerList.add(ActionListener.class, listener);
    }

    /**
     * Removes an ActionListener.
     *
     * @param listener  the ActionListener to remove
     */
    public void removeActionListener(ActionListener listener) {
        listenerList.remove(ActionListener.class, listener);
    }

    /**
     * Re-fires the event to this action's own listeners, with this action as the source.
     */
    public void actionPerformed(ActionEvent e) {
        fireActionPerformed(e);
    }
}

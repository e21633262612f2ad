/*
 * Holds the appearance values of an action (accelerator, mnemonic key and index, small and large
 * icon, name, name pattern, short and long description, help ID) in plain fields, and reports each
 * change as a property change event named by the ActionProperties constants. Listeners, such as a
 * DelegatingProperties built on top of it, can follow it that way. The copy constructor reads
 * every getter of the other properties once; it registers no listener, so the copy does not follow
 * the source afterwards.
 */
package beldetia.marvin.uif.action.support;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.util.bean.Model;

import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * Plain holder of action properties; the copy constructor takes a snapshot of other
 * properties (later changes of the source are not followed).
 */
public class DefaultActionProperties extends Model implements ActionProperties {

    /**
     * Every field starts as null and the getters return null unchanged, so null stands for a value
     * not configured; there is no built-in default.
     */
    private KeyStroke accelerator;
    private Integer displayedMnemonicIndex;
    private Icon largeIcon;
    private String longDescription;
    private Integer mnemonicKey;
    private String name;
    private String namePattern;
    private String shortDescription;
    private Icon smallIcon;
    private String helpID;

    public DefaultActionProperties() {
    }

    public DefaultActionProperties(ActionProperties p) {
        // A null source leaves every field null, the same result as the no-argument constructor.
        if (p == null) {
            return;
        }
        // Each value is kept exactly as the source's getter returns it, without copying, so Icon
        // and KeyStroke objects are shared with the source.
        accelerator = p.getAccelerator();
        displayedMnemonicIndex = p.getDisplayedMnemonicIndex();
        largeIcon = p.getLargeIcon();
        longDescription = p.getLongDescription();
        mnemonicKey = p.getMnemonicKey();
        name = p.getName();
        namePattern = p.getNamePattern();
        shortDescription = p.getShortDescription();
        smallIcon = p.getSmallIcon();
        helpID = p.getHelpID();
    }

    public KeyStroke getAccelerator() { return accelerator; }
    /**
     * The old value is saved before the assignment and the event is fired after it, so a listener
     * that calls the getter while handling the event already sees the new value.
     */
    public void setAccelerator(KeyStroke k) { Object o = accelerator; accelerator = k; firePropertyChange(PROPERTY_ACCELERATOR, o, k); }
    public Integer getDisplayedMnemonicIndex() { return displayedMnemonicIndex; }
    public void setDisplayedMnemonicIndex(Integer i) { Object o = displayedMnemonicIndex; displayedMnemonicIndex = i; firePropertyChange(PROPERTY_DISPLAYED_MNEMONIC_INDEX, o, i); }
    public Icon getLargeIcon() { return largeIcon; }
    public void setLargeIcon(Icon i) { Object o = largeIcon; largeIcon = i; firePropertyChange(PROPERTY_LARGE_ICON, o, i); }
    public String getLongDescription() { return longDescription; }
    public void setLongDescription(String s) { Object o = longDescription; longDescription = s; firePropertyChange(PROPERTY_LONG_DESCRIPTION, o, s); }
    public Integer getMnemonicKey() { return mnemonicKey; }
    public void setMnemonicKey(Integer k) { Object o = mnemonicKey; mnemonicKey = k; firePropertyChange(PROPERTY_MNEMONIC_KEY, o, k); }
    public String getName() { return name; }
    public void setName(String s) { Object o = name; name = s; firePropertyChange(PROPERTY_NAME, o, s); }
    public String getNamePattern() { return namePattern; }
    public void setNamePattern(String s) { Object o = namePattern; namePattern = s; firePropertyChange(PROPERTY_NAME_PATTERN, o, s); }
    public String getShortDescription() { return shortDescription; }
    public void setShortDescription(String s) { Object o = shortDescription; shortDescription = s; firePropertyChange(PROPERTY_SHORT_DESCRIPTION, o, s); }
    public Icon getSmallIcon() { return smallIcon; }
    public void setSmallIcon(Icon i) { Object o = smallIcon; smallIcon = i; firePropertyChange(PROPERTY_SMALL_ICON, o, i); }
    public String getHelpID() { return helpID; }
    public void setHelpID(String s) { Object o = helpID; helpID = s; firePropertyChange(PROPERTY_HELP_ID, o, s); }
}

package beldetia.marvin.uif.action;

import javax.swing.Action;

/**
 * <p>Context popup menu items implementing this interface generates context
 * specific actions.</p>
 * <p>Action can implement localAction property that specifies whether the action
 * creates local action for a context or not.</p>
 * <p>Note that ActionProperty.VISIBLE is not used in popups, however you can
 * implement the setting of this property in the addPropertyChangeListener 
 * methods of the action.</p>
 * 
 */
public interface PopupActionProvider extends Action {

    /**
     * Generates context specific actions for the popup menu items.
     *
     * @param context context to apply
     * @return Action Actions applicable
     */
    public Action createLocalInstance(Context context);
}

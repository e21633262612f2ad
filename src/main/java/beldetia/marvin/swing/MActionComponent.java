package beldetia.marvin.swing;

/**
 * A component (menu item, button) made for an {@link MAction}: it tells the action the target
 * it was made for, and detaches itself from the action when it is thrown away.
 */
public interface MActionComponent {

    /** The object the component was created for (passed on by the action), or null. */
    public Object getCurrentTarget();

    /** Stops listening to the action's property changes. */
    public void removeFromAction();
}

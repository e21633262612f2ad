package beldetia.clustering.backend;

import beldetia.clustering.util.RAIterator;
import beldetia.clustering.util.RandomAccess;

/**
 * EntityGroup interface to a group for entities.
 * Contains the methods for handling the groups themselves,
 * the events, and the properties.
 *
 */
public interface EntityGroup extends Iterable<Entity>, RandomAccess<Entity> {
    /**
     * Membership and property access for a group of entities; the event handler reports changes to
     * the group.
     */
    public void add(Entity entity);

    /**
     * Adds every entity of the store; groups that do not hold entities of a store refuse it.
     */
    public default void addAll() {
        throw new UnsupportedOperationException("addAll is not supported by " + getClass().getName());
    }

    public boolean remove(Entity entity);

    public boolean contains(Entity entity);

    public Events.GroupEventHandler getEventHandler();

    /**
     * After release, isReleased reports true; properties may no longer be read.
     */
    public void releaseEntityGroup();

    public boolean isReleased();

    /**
     * The size argument sets how many values each property group holds per entity.
     */
    public IntPropertyGroup getIntPropertyGroup(int size);

    public DoublePropertyGroup getDoublePropertyGroup(int size);

    public BitSetPropertyGroup getBitSetPropertyGroup(int size);

    public ObjectPropertyGroup getObjectPropertyGroup(int size);

    public EntityProperties properties();

    public RAIterator<Entity> iterator();
}

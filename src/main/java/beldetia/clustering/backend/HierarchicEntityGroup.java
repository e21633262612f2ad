package beldetia.clustering.backend;

import beldetia.clustering.util.RAIterator;

/**
 * Defines an entity group that contains subgroups optimized for walking
 *
 */

public interface HierarchicEntityGroup extends EntityGroup {

    /**
     * Subtrees are child groups; singletons are entities held directly by this group.
     */
    RAIterator<EntityGroup> iterateSubtrees();
    
    int getSubtreeCount();

    EntityGroup getSubtree(int ct);

    RAIterator<Entity> iterateSingletons();
    
    int getSingletonCount();

    Entity getSingleton(int ct);
    
    void walk(HierarchyWalker.WalkTypes wt,HierarchyWalker walker);
}

package beldetia.clustering.backend;

/**
 * Visitor of a group hierarchy, see {@link HierarchicEntityGroup#walk}.
 */
public interface HierarchyWalker {

	/** Order of the visits. */
	public enum WalkTypes {
		/** a group before its subtrees and singletons */
		PREORDER,
		/** subtrees and singletons before their group */
		POSTORDER
	}

	/** @param depth 0 for the group the walk starts at */
	void visitGroup(EntityGroup g, int depth);

	/**
	 * Called for each singleton entity; depth counts from the starting group, as in visitGroup.
	 */
	void visitEntity(Entity e, int depth);
}

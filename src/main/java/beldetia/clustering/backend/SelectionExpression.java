package beldetia.clustering.backend;

/**
 * Makes a group of the entities of a store.
 */
public interface SelectionExpression {

	/**
	 * @param leaves the store of the entities
	 * @param properties the properties of the new group, null for an unstored group
	 */
	EntityGroup select(EntityStore leaves, EntityProperties properties);
}

package beldetia.clustering.backend;

/**
 * Property access of one entity by property descriptor.
 */
public class EntityProperties {

	private final Entity entity;

	EntityProperties(Entity entity) {
		this.entity = entity;
	}

	public EPropValue getProperty(EPropDesc d) {
		// Each call makes a new view; it reads and writes the store, so it holds no copy of the
		// value.
		return new EPropValue(entity, d);
	}

	/** @return the value of the property the query is about */
	public EPropValue getProperty(PQValue q) {
		return getProperty(q.getPropertyDescriptor());
	}

	public Entity getEntity() {
		return entity;
	}
}

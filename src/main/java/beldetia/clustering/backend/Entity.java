package beldetia.clustering.backend;

/**
 * One record of an {@link EntityStore}: its properties are held by the store.
 */
public class Entity {

	private final DefaultEntityStore store;
	private final int index;
	/**
	 * Both views are created on first use and then reused for this entity.
	 */
	private FlatProperties flat = null;
	private EntityProperties props = null;

	/**
	 * The index is fixed; the store reuses this object for the same position after clearEntities.
	 */
	Entity(DefaultEntityStore store, int index) {
		this.store = store;
		this.index = index;
	}

	public EntityStore<Entity> getStore() {
		return store;
	}

	/** @return the position in the store */
	public int getIndex() {
		return index;
	}

	/** @return access to the properties by descriptor */
	public EntityProperties properties() {
		if (props == null) {
			props = new EntityProperties(this);
		}
		return props;
	}

	/** @return access to the properties by type and per-type index */
	public FlatProperties flatProperties() {
		if (flat == null) {
			flat = new FlatProperties();
		}
		return flat;
	}

	/**
	 * Property access by type and per-type property index.
	 */
	public class FlatProperties {

		public int getIntProperty(int pi) {
			// Every accessor checks the index against the store's current size, so after
			// clearEntities it throws IndexOutOfBoundsException until the store adds an entity at
			// this position again.
			return store.getInt(index, pi);
		}

		public void setIntProperty(int pi, int v) {
			store.setInt(index, pi, v);
		}

		public String getStringProperty(int pi) {
			return store.getString(index, pi);
		}

		public void setStringProperty(int pi, String v) {
			store.setString(index, pi, v);
		}

		public Object getObjectProperty(int pi) {
			return store.getObject(index, pi);
		}

		public void setObjectProperty(int pi, Object v) {
			store.setObject(index, pi, v);
		}
	}

	@Override
	public String toString() {
		StringBuffer b = new StringBuffer("Entity #").append(index);
		for (EPropDesc d : store.properties().getProperties()) {
			b.append(' ').append(d.getName()).append('=');
			Object v = properties().getProperty(d).getValue();
			String s = String.valueOf(v);
			// Values over 60 characters are cut to 57 plus "...", 60 in all.
			b.append(s.length() > 60 ? s.substring(0, 57) + "..." : s);
		}
		return b.toString();
	}
}

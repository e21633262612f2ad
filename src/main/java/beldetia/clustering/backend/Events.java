package beldetia.clustering.backend;

import java.util.Vector;

/**
 * Change notifications of entity groups.
 */
public class Events {

	/** Receives the changes of a group. */
	public interface GroupListener {

		void entityAddedOrRemoved(EntityGroup g, Entity e, boolean added);

		void entityGroupReleased(EntityGroup g);
	}

	/** Event handler of a group: listeners register here. */
	public interface GroupEventHandler {

		EntityGroup getGroup();

		void addListener(GroupListener l);

		void removeListener(GroupListener l);
	}

	/**
	 * Handler that forwards the group's events to its listeners.
	 */
	public static class DefaultGroupEventHandler implements GroupEventHandler {

		private EntityGroup g;
		/**
		 * null marks the handler as released.
		 */
		private Vector<GroupListener> listeners = new Vector<GroupListener>();

		public DefaultGroupEventHandler(EntityGroup g) {
			this.g = g;
		}

		@Override
		public EntityGroup getGroup() {
			return g;
		}

		@Override
		public void addListener(GroupListener l) {
			// Adding after release throws, while removing after release is silently ignored.
			if (listeners == null) {
				throw new IllegalStateException("Handler released");
			}
			listeners.add(l);
		}

		@Override
		public void removeListener(GroupListener l) {
			if (listeners != null) {
				listeners.remove(l);
			}
		}

		/**
		 * The group argument is passed on as given, not the handler's own group.
		 */
		public void entityAddedOrRemoved(EntityGroup g, Entity e, boolean added) {
			if (listeners != null) {
				// A copy is iterated so a listener may add or remove listeners during the call.
				for (GroupListener l : new Vector<GroupListener>(listeners)) {
					l.entityAddedOrRemoved(g, e, added);
				}
			}
		}

		public void entityGroupReleased(EntityGroup g) {
			if (listeners != null) {
				for (GroupListener l : new Vector<GroupListener>(listeners)) {
					l.entityGroupReleased(g);
				}
			}
		}

		/** Drops the listeners and the group; no event is forwarded afterwards. */
		public void releaseHandler() {
			listeners = null;
			g = null;
		}
	}
}

/*
 * Counts entities added to it without keeping them. Each add raises the size and the change count
 * and, once getEventHandler has created a handler, notifies that handler. Lookup, removal,
 * membership tests and property groups all throw. Releasing notifies and drops the handler, after
 * which add, getEventHandler and a second release throw. The iterator can only report the size and
 * fails on any access once the group has changed after the iterator was created.
 */
package beldetia.clustering.backend;

import beldetia.clustering.util.RAIterator;

import java.util.ConcurrentModificationException;

/**
 * Phantom entity group is an entity group that is not holding any entity but can receive entities and process them.
 */
public class PhantomEntityGroup implements EntityGroup {

	/**
	 * size and cc rise together on every add; cc is what iterators compare against.
	 */
	int size = 0;
	int cc = 0;
	
	EntityProperties props = null;
	Events.DefaultGroupEventHandler geh = null;
	
	boolean released = false;
	
	public PhantomEntityGroup(EntityProperties props) {
		this.props = props;
	}
	
	
	@Override
	public void add(Entity e) {
		if(released) {
			throw new UnsupportedOperationException();
		}
		size++;
		cc++;
		if(geh != null) {
			geh.entityAddedOrRemoved(this, e, true);
		}
	}

	@Override
	public boolean remove(Entity e) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean contains(Entity e) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Events.GroupEventHandler getEventHandler() {
		if(released) {
			throw new UnsupportedOperationException();
		}
		// Created on first request, so adds made before any handler exists are not reported to
		// anyone.
		if(geh == null) {
			geh = new Events.DefaultGroupEventHandler(this);
		}
		return geh;
	}

	@Override
	public void releaseEntityGroup() {
		if(released) {
			throw new UnsupportedOperationException();
		}
		if(geh != null) {
			geh.entityGroupReleased(this);
			geh.releaseHandler();
		}
		released = true;
	}

	@Override
	public boolean isReleased() {
		return released;
	}

	@Override
	public IntPropertyGroup getIntPropertyGroup(int iPropIndex) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public DoublePropertyGroup getDoublePropertyGroup(int dPropIndex) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public BitSetPropertyGroup getBitSetPropertyGroup(int bPropIndex) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public ObjectPropertyGroup getObjectPropertyGroup(int oPropIndex) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public EntityProperties properties() {
		return props;
	}

	@Override
	public boolean isGetSupported() {
		return false;
	}

	@Override
	public RAIterator<Entity> iterator() {
		// Snapshot of the change count. An iterator made at cc 3 throws
		// ConcurrentModificationException from hasNext, size, reset or getCC once an add has
		// raised cc to 4.
		final int ccold = cc;
		return new RAIterator<Entity>() {

			void check(){
				if(cc != ccold) {
					throw new ConcurrentModificationException();
				}
			}
			
			@Override
			public void reset() {
				check();
			}

			@Override
			public boolean hasNext() {
				check();
				// Reports whether anything has been added, taking the count from this iterator's
				// size.
				return size() > 0;
			}

			@Override
			public Entity next() {
				throw new UnsupportedOperationException();
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}

			@Override
			public int size() {
				check();
				return size;
			}

			@Override
			public Entity get(int i) {
				throw new UnsupportedOperationException();
			}

			@Override
			public int indexOf(Entity e) {
				throw new UnsupportedOperationException();
			}

			@Override
			public int getCC() {
				check();
				return cc;
			}

			@Override
			public boolean isGetSupported() {
				return false;
			}
		};
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public Entity get(int i) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int indexOf(Entity e) {
		throw new UnsupportedOperationException();
	}

	/**
	 * The group's own getCC throws; iterator() reads the change count from the field.
	 */
	@Override
	public int getCC() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public String toString() {
		return "Phantom group size: "+size+" released: "+released;
	}

	
}

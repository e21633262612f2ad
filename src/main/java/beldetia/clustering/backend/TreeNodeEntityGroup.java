/*
 * Inner node of a group hierarchy holding child groups and directly held entities. size and get(i)
 * count the singletons first, then the members of each subtree in the order of addition, recursing
 * into nested nodes on each call. The node's own cc counter is shared by its iterators. walk
 * visits the whole tree in preorder or postorder with depths relative to the start. After
 * releaseEntityGroup, the mutators and getEventHandler throw.
 */
package beldetia.clustering.backend;

import beldetia.clustering.util.Comparator;
import beldetia.clustering.util.Filter;
import beldetia.clustering.util.IntStat;
import beldetia.clustering.util.IterateAccess;
import beldetia.clustering.util.RAIterator;
import beldetia.clustering.util.SimpleRAIterateAccess;
import beldetia.clustering.util.SimpleRAIterator;

import java.util.Vector;

/**
 * Inner node of a group hierarchy: holds subtrees (child groups) and singletons
 * (entities held directly). Its size is the number of entities in all subtrees plus
 * the singletons.
 */
public class TreeNodeEntityGroup implements HierarchicEntityGroup {

	private EntityStore store;
	private final EntityProperties p;
	private final Vector<EntityGroup> subtrees = new Vector<EntityGroup>();
	private final Vector<Entity> singletons = new Vector<Entity>();
	private Events.DefaultGroupEventHandler geh = null;
	private boolean released = false;
	/**
	 * Raised by AddSubtree, add and remove; changes inside a child group do not raise it.
	 */
	private int cc = 0;

	public TreeNodeEntityGroup(EntityStore store, EntityProperties p) {
		this.store = store;
		this.p = p;
	}

	private void checkReleased() {
		if (released) {
			throw new UnsupportedOperationException("Released group");
		}
	}

	/** Adds a child group. */
	public void AddSubtree(EntityGroup g) {
		checkReleased();
		// No event is fired here; listeners only hear of singleton additions and removals.
		subtrees.add(g);
		cc++;
	}

	@Override
	public int getSubtreeCount() {
		return subtrees.size();
	}

	@Override
	public EntityGroup getSubtree(int ct) {
		return subtrees.get(ct);
	}

	@Override
	public RAIterator<EntityGroup> iterateSubtrees() {
		return iterateSubtrees(null, null);
	}

	/**
	 * @param comp sort order, null for the order of addition
	 * @param filt selects the subtrees, null for all
	 */
	public RAIterator<EntityGroup> iterateSubtrees(Comparator<EntityGroup> comp, final Filter<EntityGroup> filt) {
		// fetchNext resumes at its own position, skips subtrees the filter rejects, and returns
		// null once the list is exhausted; reset rewinds it to the first subtree.
		return new SimpleRAIterateAccess<EntityGroup>(new IterateAccess<EntityGroup>() {
			int i = 0;

			@Override
			public int getCC() {
				return cc;
			}

			@Override
			public EntityGroup fetchNext() {
				while (i < subtrees.size()) {
					EntityGroup g = subtrees.get(i++);
					if (filt == null || filt.accept(g)) {
						return g;
					}
				}
				return null;
			}

			@Override
			public void reset() {
				i = 0;
			}
		}, comp);
	}

	@Override
	public RAIterator<Entity> iterateSingletons() {
		// The singleton view reports this node's cc, so its iterator tracks additions and removals
		// of singletons.
		return new SimpleRAIterator<Entity>(new beldetia.clustering.util.RandomAccess<Entity>() {
			public int size() {
				return singletons.size();
			}

			public Entity get(int i) {
				return singletons.get(i);
			}

			public int indexOf(Entity e) {
				return singletons.indexOf(e);
			}

			public int getCC() {
				return cc;
			}

			public boolean isGetSupported() {
				return true;
			}
		});
	}

	@Override
	public int getSingletonCount() {
		return singletons.size();
	}

	@Override
	public Entity getSingleton(int ct) {
		return singletons.get(ct);
	}

	/**
	 * Statistics of the subtree sizes.
	 *
	 * @param singletonsAsClusters count each singleton as a cluster of size 1
	 */
	public IntStat getSubtreeSizeStat(boolean singletonsAsClusters) {
		// Each subtree contributes its full size, nested singletons included, e.g. subtrees of 3
		// and 2 plus two singletons with the flag set give the values 3, 2, 1, 1.
		IntStat s = new IntStat();
		for (EntityGroup g : subtrees) {
			s.add(g.size());
		}
		if (singletonsAsClusters) {
			for (int i = 0; i < singletons.size(); i++) {
				s.add(1);
			}
		}
		return s;
	}

	@Override
	public void walk(HierarchyWalker.WalkTypes wt, HierarchyWalker walker) {
		walk(wt, walker, 0);
	}

	private void walk(HierarchyWalker.WalkTypes wt, HierarchyWalker walker, int depth) {
		if (wt == HierarchyWalker.WalkTypes.PREORDER) {
			walker.visitGroup(this, depth);
		}
		for (EntityGroup g : subtrees) {
			// Nested tree nodes keep counting depth, while other hierarchic groups restart at
			// depth 0 through their public walk.
			if (g instanceof TreeNodeEntityGroup) {
				((TreeNodeEntityGroup) g).walk(wt, walker, depth + 1);
			} else if (g instanceof HierarchicEntityGroup) {
				((HierarchicEntityGroup) g).walk(wt, walker);
			} else {
				// A plain group is visited at depth + 1 and its members at depth + 2; its members
				// are skipped when the group does not support get.
				if (wt == HierarchyWalker.WalkTypes.PREORDER) {
					walker.visitGroup(g, depth + 1);
				}
				if (g.isGetSupported()) {
					for (int i = 0; i < g.size(); i++) {
						walker.visitEntity(g.get(i), depth + 2);
					}
				}
				if (wt == HierarchyWalker.WalkTypes.POSTORDER) {
					walker.visitGroup(g, depth + 1);
				}
			}
		}
		// In both orders the singletons come after all subtrees, unlike get, which puts them
		// first.
		for (Entity e : singletons) {
			walker.visitEntity(e, depth + 1);
		}
		if (wt == HierarchyWalker.WalkTypes.POSTORDER) {
			walker.visitGroup(this, depth);
		}
	}

	/** Adds a singleton. */
	@Override
	public void add(Entity entity) {
		checkReleased();
		singletons.add(entity);
		cc++;
		if (geh != null) {
			geh.entityAddedOrRemoved(this, entity, true);
		}
	}

	/** Removes a singleton. */
	@Override
	public boolean remove(Entity entity) {
		checkReleased();
		// The counter rises and listeners are told of a removal even when the entity was not a
		// singleton and r is false.
		boolean r = singletons.remove(entity);
		cc++;
		if (geh != null) {
			geh.entityAddedOrRemoved(this, entity, false);
		}
		return r;
	}

	/** @return whether the entity is a singleton or in any subtree */
	@Override
	public boolean contains(Entity entity) {
		// Searches subtrees recursively, in the order of addition, after the direct singletons.
		if (singletons.contains(entity)) {
			return true;
		}
		for (EntityGroup g : subtrees) {
			if (g.contains(entity)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Events.GroupEventHandler getEventHandler() {
		checkReleased();
		if (geh == null) {
			geh = new Events.DefaultGroupEventHandler(this);
		}
		return geh;
	}

	@Override
	public void releaseEntityGroup() {
		checkReleased();
		// Listeners hear of the release before the handler drops them; a second release throws
		// through checkReleased.
		if (geh != null) {
			geh.entityGroupReleased(this);
			geh.releaseHandler();
		}
		released = true;
		store = null;
		geh = null;
	}

	@Override
	public boolean isReleased() {
		return released;
	}

	@Override
	public IntPropertyGroup getIntPropertyGroup(int size) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public DoublePropertyGroup getDoublePropertyGroup(int size) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public BitSetPropertyGroup getBitSetPropertyGroup(int size) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public ObjectPropertyGroup getObjectPropertyGroup(int size) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public EntityProperties properties() {
		return p;
	}

	/** Iterates the singletons, then the members of the subtrees. */
	@Override
	public RAIterator<Entity> iterator() {
		return new SimpleRAIterator<Entity>(this);
	}

	@Override
	public int size() {
		int n = singletons.size();
		for (EntityGroup g : subtrees) {
			n += g.size();
		}
		return n;
	}

	@Override
	public Entity get(int i) {
		// Example with 2 singletons and subtrees of sizes 3 and 4: i = 4 becomes 2 and maps to the
		// first subtree's get(2); i = 6 becomes 4, then 1, and maps to the second subtree's
		// get(1); i of 9 or more throws.
		if (i < singletons.size()) {
			return singletons.get(i);
		}
		i -= singletons.size();
		for (EntityGroup g : subtrees) {
			if (i < g.size()) {
				return g.get(i);
			}
			i -= g.size();
		}
		throw new IndexOutOfBoundsException();
	}

	@Override
	public int indexOf(Entity e) {
		return SimpleRAIterator.naiveIndexOf(this, e);
	}

	@Override
	public int getCC() {
		return cc;
	}

	@Override
	public boolean isGetSupported() {
		// Any subtree without get support makes the whole node unsupported, since get(i) may have
		// to reach into it; singletons never block it.
		for (EntityGroup g : subtrees) {
			if (!g.isGetSupported()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString() {
		return "Tree node group subtrees: " + subtrees.size() + " singletons: " + singletons.size()
			+ " size: " + size();
	}
}

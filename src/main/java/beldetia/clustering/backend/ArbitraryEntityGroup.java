/*
 * Keeps a mutable group of entities as a set of integer indices into an EntityStore, turning
 * indices into entities through the store on each get. Each add, remove and addAll bumps a change
 * counter that getCC exposes to random-access iterators. An event handler is created only on first
 * request, and later adds and removes are reported to it. releaseEntityGroup clears the store,
 * after which the guarded methods throw UnsupportedOperationException.
 */
package beldetia.clustering.backend;

import beldetia.clustering.util.IntegerSet;
import beldetia.clustering.util.RAIterator;
import beldetia.clustering.util.RandomAccess;
import beldetia.clustering.util.SimpleIntegerSet;
import beldetia.clustering.util.SimpleRAIterator;

import java.util.ConcurrentModificationException;

/**
 * This class is designated to implement small sized groups
 * and tries to be cheap in performance and memory usage.
 * Features:<br>
 * - group of integer indices<br>
 * - no statistics available on group<br>
 * - can add/remove compounds<br>
 *
 * Very good for incremental purposes.
 */
public class ArbitraryEntityGroup implements EntityGroup {
  /**
   * A null store is the released state; isReleased and every guard test this field.
   */
  private EntityStore store=null; // XXX - do we really need a copy of entity store here?
  private IntegerSet idx=null; 
  private Events.DefaultGroupEventHandler geh=null;
  /**
   * Counts modifications; remove increments it even when the index was not present.
   */
  private int cc=0;
  private EntityProperties p=null;
  
  public ArbitraryEntityGroup(EntityStore s, EntityProperties p) {
    this(s,-1,-1, p);
  }
  
  /**
   * A negative initialCapacity falls back to the default set constructor, which is what the
   * two-argument constructor uses by passing -1.
   */
  public ArbitraryEntityGroup(EntityStore s, int initialCapacity, int initialIDXRange, EntityProperties p) {
    if (initialCapacity>=0) idx=new SimpleIntegerSet(initialCapacity, initialIDXRange);
    else idx=new SimpleIntegerSet();
    store=s;
    geh=null;
    cc=0;
    this.p = p;
  }

  public ArbitraryEntityGroup(EntityStore s, IntegerSet iidx, EntityProperties p) {
    // The set is pre-sized from the source's size and largest index, then filled one element at a
    // time.
    this(s,iidx.size(),iidx.max(), p);

    for (int i=0;i<iidx.size();i++) {
      idx.add(iidx.get(i));
    }
  }
    
  @Override
  public RAIterator<Entity> iterator() {
    // This guard repeats in most methods so that any use after release fails immediately.
    if (store==null) throw new UnsupportedOperationException();

    return new SimpleRAIterator<Entity>(this);
  }


  @Override
  public int size() {
    if (store==null) throw new UnsupportedOperationException();

    return idx.size();
  }

  @Override
  public Entity get(int i) {
    if (store==null) throw new UnsupportedOperationException();

    return store.getEntity(idx.get(i));
  }
  
  @Override
  public void add(Entity e) {
    if (store==null) throw new UnsupportedOperationException();

    cc++;
    // The entity is translated to its position in the store, so it must come from the same store
    // the group was built on.
    idx.add(store.indexOf(e));

    if (geh!=null) geh.entityAddedOrRemoved(this,e,true);
  }
  
  @Override
  public void addAll() {
    if (store==null) throw new UnsupportedOperationException();

    cc++;
    // Adds every store index from 0 to size-1 in one call without per-entity events; if a handler
    // already exists, the exception is thrown after the indices were added.
    idx.addInterval(0,store.size()-1);
    if (geh!=null) throw new ConcurrentModificationException();
  }
  
  @Override
  public boolean remove(Entity e) {
    if (store==null) throw new UnsupportedOperationException();

    cc++;
    boolean ret=idx.remove(store.indexOf(e));

    if (geh!=null) geh.entityAddedOrRemoved(this,e,false);

    return ret;
  }

  @Override
  public boolean contains(Entity e) {
    if (store==null) throw new UnsupportedOperationException();

    return idx.contains(store.indexOf(e));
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
  
  /**
   * This Group should be destroyed after this call and shouldn't be used.
   */
  @Override
  public void releaseEntityGroup() {
    if (store==null) throw new UnsupportedOperationException();

    // The handler is notified and released before the fields are cleared, so listeners still see
    // an unreleased group during the callback.
    if (geh!=null) {
      geh.entityGroupReleased(this);
      geh.releaseHandler();
    }
    store=null;
    idx=null;
    geh=null;
  }
  
  @Override
  public Events.GroupEventHandler getEventHandler() {
    if (store==null) throw new UnsupportedOperationException();

    // The same handler instance is returned on later calls until the group is released.
    if (geh==null) geh=new Events.DefaultGroupEventHandler(this);
    return geh;
  }

  @Override
  public beldetia.clustering.backend.EntityProperties properties() {
      return p;
  }
  
  @Override
  public boolean isReleased() {
    return store==null;
  }

  @Override
  public String toString() {
    return toString(this);
  }

  static public String toString(EntityGroup g) {
    // Sizes the buffer at 50 characters plus 5 per item; a three-item group renders as the class
    // name, " size: 3 items:", then " 2,5,7" style indices.
    StringBuffer b=new StringBuffer(50+(5*g.size()));
    b.append(g.getClass().getName()+" size: "+g.size()+" items:");
    if (g.isGetSupported()) {
      for (int i=0;i<g.size();i++) {
        if (i==0) b.append(" ");
        else b.append(",");
        b.append(g.get(i).getIndex());
      }
    } else 
      b.append("<get not supported>");

    return b.toString();
  }

  // this pollutes the namespace...
  static public RAIterator<Entity> iterator(EntityGroup g) {
    return new SimpleRAIterator<Entity>(g);
  }

  @Override
  public int getCC() {
    if (store==null) throw new UnsupportedOperationException();

    return cc;
  }
    
  static public RAIterator<Entity> emptyRAIterator(final EntityGroup g, final boolean getSupported) {
    // The returned iterator is always empty, but its getCC forwards to g, so changes to g remain
    // visible through it.
    return new SimpleRAIterator<Entity>(new RandomAccess<Entity>() {
      @Override
      public int size() {
        return 0;
      }

      @Override
      public Entity get(int index) {
        throw new IndexOutOfBoundsException();
      }

      @Override
      public int getCC() {
        return g.getCC();
      }

      @Override
      public int indexOf(Entity e) {
        return SimpleRAIterator.naiveIndexOf(this, e);
      }

      @Override
      public boolean isGetSupported() {
        return getSupported;
      }
    });
  }

  @Override
  public int indexOf(Entity e) {
    return SimpleRAIterator.naiveIndexOf(this, e);
  }

  @Override
  public boolean isGetSupported() {
    return true;
  }
}

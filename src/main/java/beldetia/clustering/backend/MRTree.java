/*
 * Stores imported molecules as leaf entities and named groups of those leaves as node entities, in
 * two stretching stores that are created on first need. importStructures opens the input, wraps it
 * in a MolImporter and hands it to StoreIO with an adder that has this tree as its partial
 * callback at batchSize. importFinished then turns each entity StoreIO read into a new leaf: it
 * projects the entity's properties, records the leaf's index in lastImportedIdx and calls the
 * preprocessor. select builds an EntityGroup over the leaves from a SelectionExpression and can
 * record it as a node with a name, which the getGroup and getGroups lookups read back. The
 * importing flag rejects a nested import and rejects importFinished calls made outside an import.
 */
package beldetia.clustering.backend;

import beldetia.clustering.util.Comparator;
import beldetia.clustering.util.IntegerSet;
import beldetia.clustering.util.IterateAccess;
import beldetia.clustering.util.RAIterator;
import beldetia.clustering.util.SimpleIntegerSet;
import beldetia.clustering.util.SimpleRAIterateAccess;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Of the AddMoleculeNode callbacks, only importFinished does work here; addNode always throws.
 */
public class MRTree implements StoreIO.AddMoleculeNode {

	Log log = LogFactory.getLog(MRTree.class);
	
	public final static String GROUP_STORE_PROPERTY = "MRTREEGROUP";
	public final static String GROUP_NAME_PROPERTY = "MRTREEGNAME";
	
	/**
	 * Leaves are created by the first import batch, sized from the read store, or empty by
	 * ensureLeaves; nodes are created only by ensureNodes.
	 */
	private StretchingEntityStore leaves;
	private StretchingEntityStore nodes;
	
	/**
	 * npi and gnpi are the nodes store's group object property and group name string property, and
	 * stay -1 until ensureNodes runs.
	 */
	private int npi = -1;
	private int gnpi = -1;
	
	private boolean storeRawMolecule = true;
	private boolean storeRawProperties = true;
	private boolean storeLeaves = true;
	
	/**
	 * Object property index of the raw molecule in the leaves store; it is set only when a
	 * projection is built with storeRawMolecule, and getRawMolecule reads it.
	 */
	private int rmpi = -1;
	
	/**
	 * Leaf indexes added by importFinished; they accumulate over batches and over imports until
	 * clearLastImportedIndex, and the set stays null while no batch has stored leaves.
	 */
	IntegerSet lastImportedIdx = null;
	Map<String,EPropDesc> rawImportedProperties = null;
	
	public MRTree(boolean storeRawMolecule,boolean storeRawProperties,boolean storeLeaves) {
		this.storeRawMolecule = storeRawMolecule;
		this.storeRawProperties = storeRawProperties;
		this.storeLeaves = storeLeaves;
	}
	
	/**
	 * gl and ll are passed to DefaultEntityStore.toString for the nodes dump and the leaves dump
	 * respectively.
	 */
	public void toString(StringBuffer b,int gl,int ll) {
		b.append("MRTree dump\n");
		b.append("  storeRawMolecule=  "+storeRawMolecule+"\n");
		b.append("  storeRawProperties="+storeRawProperties+"\n");
		b.append("  storeLeaves=       "+storeLeaves+"\n");
		b.append("Tree nodes (groups):\n");
		if(nodes == null) {
			b.append("  NULL - not allocated.\n");
		}
		else {
			DefaultEntityStore.toString(nodes,b,"  ",gl);
		}
		b.append("Tree leaves:\n");
		if(leaves == null) {
			b.append("  NULL - not allocated.\n");
		}
		else {
			DefaultEntityStore.toString(leaves,b,"  ",ll);
		}
		
		
	}
	
	// ------------------ batch mode importer -----------------
	
	public interface SDImporter {
		
		/**
		 * Returns the remapped molecule on the defined import tasks.
		 */
		Molecule retrieveRawMolecule(Molecule m);
		
		/**
		 * Constructs the list of created properties for imported entries.
		 * 
		 * @param m the imported entry.
		 * @param props the property list that will be the property set of the imported entity.
		 */
		void createLeavesProperties(Molecule m,StoreProperties props);
	
	}
	
	public interface Preprocessor {
		
		void processNewNode(MRTree tree,Entity node,Entity raw,Molecule rm);
		
	}

	/**
	 * Same import with no preprocessor and no verbose callback.
	 */
	public int importStructures(
			String name,boolean monitorProgress) throws IOException {
		return importStructures(name, monitorProgress, null, null);
	}
	
	public static final int defaultBatchSize = 1000;
	/**
	 * Read only when an import starts, so a change during an import applies to the next one.
	 */
	private int batchSize = defaultBatchSize;
	
	public void setBatchSize(int bs) {
		batchSize = bs;
		if(log.isTraceEnabled()) {
			log.trace("Batch size set to "+bs);
		}
	}
	
	/**
	 * Unimplemented, throws UnsupportedOperationException.
	 */
	public Entity addMolecule(Molecule m,Preprocessor pp) {
		throw new UnsupportedOperationException();
	}

	
	/**
	 * Per-import state: pproj and the preprocessor persist across the batches of one import, while
	 * rmp is looked up again in every batch.
	 */
	private boolean importing = false;
	private StoreIO.PropertyProjection pproj = null;
	private EPropDesc rmp = null;
	private Preprocessor pproc = null;
	
	public int importStructures(
			String name,
			boolean monitorProgress,
			Preprocessor pproc,
			StoreIO.AddMoleculeNode verboseCallback) throws IOException {
		if(log.isDebugEnabled()) {
			log.debug("importStructures("+name+")");
		}
		// A second import started while one is running, for example from a preprocessor, is
		// rejected here.
		if(importing) throw new UnsupportedOperationException();
		InputStream is = StoreIO.getInputStream(name, monitorProgress);
		MolImporter mi = new MolImporter(is,"c");
		
		StoreIO io = new StoreIO();
		
		// Clearing the projection makes the first batch of this import build a new one against the
		// current leaves store.
		pproj = null;
		this.pproc = pproc;
		importVerboseCallback = verboseCallback;
		
		importing = true;
		StoreIO.DefaultAddMoleculeNode adder = new StoreIO.DefaultAddMoleculeNode();
		// Registers this tree as the adder's partial callback with the current batch size.
		adder.setPartialCallback(this, batchSize);
		int rdct;
		// The flag is cleared even if addMolecules throws, so later imports are accepted.
		try {
			rdct = io.addMolecules(mi, adder);
		}
		finally {
			importing = false;
		}
		if(log.isDebugEnabled()) {
			log.debug("importStructures() finished. Imported: "+rdct);
		}
		return rdct;
	}
	
	private StoreIO.AddMoleculeNode importVerboseCallback = null;
	
	/**
	 * Processes the imported batch. 
	 */
	public void importFinished(StoreIO io) {
		if(log.isDebugEnabled()) {
			log.debug("importFinished() called, process importeds");
		}
		if(!importing) {
			if(log.isErrorEnabled()) {
				log.error("importFinished() callback invoked outside the import process");
			}
			throw new UnsupportedOperationException();
		}
		EntityStore<Entity> s = io.getStore();
		if(log.isTraceEnabled()) {
			log.trace("Read store:");
			StringBuffer b = new StringBuffer();
			DefaultEntityStore.toString(s,b,"",2);
			log.trace(b.toString());
		}
		
		// Happens only on the first batch that stores leaves; later batches and imports reuse the
		// store. The last sizing argument is the read store's string property count plus one.
		if(leaves == null && storeLeaves) {
			if(log.isTraceEnabled()) {
				log.trace("Construct leaves store");
				log.trace("New estimated obj property count: "+(s.getStringPropertyCount()+1));
			}
			leaves = StretchingEntityStore.constructDefaultStretchingStore(
					0, 0,
					0,0,
					s.getStringPropertyCount() + 1
					);
		}
		
		// The raw molecule property is found by the name MOLECULE in each batch's read store.
		rmp = s.properties().getProperty("MOLECULE");
		
		if(log.isTraceEnabled()) {
			log.trace("Rawmol property: "+rmp);
		}
		
		// construct property mapping if not yet
		if(pproj == null && storeLeaves) {
			if(log.isTraceEnabled()) {
				log.trace("Construct property projection");
			}
			pproj = new StoreIO.PropertyProjection(s,leaves);
			if(storeRawMolecule) {
				// The raw molecule is copied to leaves and its index kept for getRawMolecule;
				// otherwise the projection is told to ignore it.
				rmpi = pproj.ensureCopy(rmp).getPropertyIndex();
			}
			else {
				pproj.ensureIgnore(rmp);
			}
		}
		
		// Properties unknown to the leaves store are added as copies. With storeLeaves false,
		// pproj is never built and this step is skipped.
		if(storeRawProperties && storeLeaves) { // process raw property list
			Vector<EPropDesc> unknowns = pproj.getUnknowns();
			// A null list means there is nothing new to map.
			if(unknowns != null) {
				if(log.isTraceEnabled()) {
					log.trace("Map unknown properties");
				}
				for(EPropDesc i: unknowns) {
					if(log.isTraceEnabled()) {
						log.trace("Map copy "+i);
					}
					pproj.ensureCopy(i);
				}
			}
		}
		
		if(log.isTraceEnabled()) {
			log.trace("Process imported entities");
		}
		// The set is created once, then widened every batch. The second bound is leaves.size() +
		// s.size() + 1; with 1000 leaves and a 1000-entity batch it is 2001, which is above the
		// index of any leaf this batch can add.
		if(lastImportedIdx == null && storeLeaves) {
			lastImportedIdx = new SimpleIntegerSet(s.size(),leaves.size() + s.size() + 1);
		}
		if(lastImportedIdx != null) {
			lastImportedIdx.ensureCapacity(s.size(),leaves.size() + s.size() + 1);
		}
		
		int importedCount = 0;
		
		// iterate over imported molecules
		for(Entity e: s) {
			if(log.isTraceEnabled()) {
				log.trace("Imported entity: "+e);
			}
			importedCount++;
			Entity nl = null;
			
			// With storeLeaves false, nl stays null and the preprocessor receives a null node.
			if(storeLeaves) {
				// construct new leave
				nl = leaves.add(); // add
				
				// The leaf's index within its own store is what selectLastImported later uses to
				// rebuild the group.
				lastImportedIdx.add(nl.getStore().indexOf(nl));
				
				pproj.projectProperties(e, nl);
				
				if(log.isTraceEnabled()) {
					log.trace("New leave entity: "+nl);
				}
			}
		
			// CALL PREPROC
			if(pproc != null) {
				if(log.isDebugEnabled()) {
					log.debug("Invoke preprocessor");
				}
				// The molecule comes from the read entity's MOLECULE property, so this call needs
				// that property to be present and to hold a Molecule.
				pproc.processNewNode(this, nl, e,(Molecule)e.properties().getProperty(rmp).getValue());
			}
		}
		
		// Emptying the read store means the next batch delivers only new entities.
		s.clearEntities();
		
		if(importVerboseCallback != null) {
			// The verbose callback is told that a batch finished, but it receives no store.
			importVerboseCallback.importFinished(null);
		}
	}
	
	/**
	 * Builds an ArbitraryEntityGroup over exactly the indexes in lastImportedIdx. It throws if no
	 * batch has stored leaves, and throws if select passes a store other than this tree's leaves.
	 */
	public EntityGroup selectLastImported(final boolean storeGroup,final String name) {
		return select(new SelectionExpression() {

			@Override
			public EntityGroup select(EntityStore leaves,
					EntityProperties properties) {
				if(leaves != MRTree.this.leaves)
					throw new UnsupportedOperationException("Inconsistency error.");
				if(lastImportedIdx == null)
					throw new UnsupportedOperationException("No lastImported");
				return new ArbitraryEntityGroup(leaves, lastImportedIdx, properties);
			}
		},storeGroup,name);
	}
	
	/**
	 * Needs lastImportedIdx, which exists only after a batch with storeLeaves. After this call,
	 * selectLastImported covers only leaves imported later.
	 */
	public void clearLastImportedIndex() {
		lastImportedIdx.removeAll();
	}
	
	public interface SDExporter {
		
		Molecule constructBLMolecule(Entity node,Molecule mol);
		
		Molecule constructGroupMolecule(EntityGroup g,String name);
		
	}
	
	public void exportSD(EntityGroup g,SDExporter e) {
		
	}
	
	/**
	 * Without storeGroup the expression gets a null property set and nothing is recorded. With
	 * storeGroup, a new node entity's properties are handed to the expression, the group and name
	 * are stored in that node, and the group is read back through getGroup at the node's index.
	 */
	public EntityGroup select(SelectionExpression expr,boolean storeGroup,String name) {
		// save to nodes
		if(!storeGroup) {
			return expr.select(leaves,null);
		}
		ensureNodes();
		Entity ne = nodes.add();
		
		EntityGroup g = expr.select(leaves,ne.properties());
		
		ne.flatProperties().setObjectProperty(npi, g);
		ne.flatProperties().setStringProperty(gnpi, name);
		
		return getGroup(nodes.indexOf(ne));
	}
	
	private void ensureLeaves() {
		if(leaves == null) {
			if(log.isTraceEnabled()) {
				log.trace("Construct leaves store");
			}
			leaves = StretchingEntityStore.constructDefaultStretchingStore(
					0, 0,
					0,0,
					0
					);
		}
	}
	
	private void ensureNodes() {
		if(nodes == null) {
			// TODO stretching strategy to parameter
			nodes = StretchingEntityStore.constructDefaultStretchingStore(
					0, 0,
					0,0,
					2
					);
			// Each call adds one property and returns its index, so element 0 is that property's
			// index.
			npi = nodes.addObjectProperties(new String[]{GROUP_STORE_PROPERTY})[0];
			gnpi = nodes.addStringProperties(new String[]{GROUP_NAME_PROPERTY})[0];
		}
	}
	
	public StoreProperties getGroupsProperties() {
		ensureNodes();
		return nodes.properties();
	}

	public int getGroupCount() {
		if(nodes == null) return 0;
		else return nodes.size();
	}
	
	public int getLeavesCount() {
		if(leaves == null) return 0;
		else return leaves.size();
	}
	
	public StoreProperties getLeavesProperties() {
		ensureLeaves();
		return leaves.properties();
	}
	
	public Entity getLeaf(int i) {
		return leaves.getEntity(i);
	}
	
	public String getGroupName(int i) {
		return nodes.getEntity(i).flatProperties().getStringProperty(gnpi);
	}
	
	public EntityGroup getGroup(int groupIndex) {
		Entity e = nodes.getEntity(groupIndex);
		return (EntityGroup)e.flatProperties().getObjectProperty(npi);
		
	}
		
	/**
	 * Linear scan that returns the first group with an equal name, or null when no group matches.
	 */
	public EntityGroup getGroup(String groupName) {
		ensureNodes();
		for(int i=0;i<nodes.size;i++) {
			if(getGroupName(i).equals(groupName)) {
				return getGroup(i);
			}
		}
		return null;
	}
	
	/**
	 * Returns the first group in node order whose property matches the query, or null if none
	 * does.
	 */
	public EntityGroup getGroup(PQValue q) {
		for(int i=0;i<getGroupCount();i++) {
			EntityGroup gi = getGroup(i);
			EPropValue p = gi.properties().getProperty(q);
			if(q.match(p)) {
				return gi;
			}
		}
		return null;
	}
	
	public RAIterator<EntityGroup> getGroups(String name) {
		return getGroups(name, null);
	}
	
	/**
	 * Builds a query on the group name property and returns every group with that name, ordered by
	 * comp when one is given.
	 */
	public RAIterator<EntityGroup> getGroups(String name,Comparator<EntityGroup> comp) {
		ensureNodes();
		// set up query
		EPropDesc np = nodes.properties().getProperty(PropertyTypes.STRINGPROP, gnpi);
		PQValue pq = new SimplePQValue(np);
		pq.setStringValue(name);
		return getGroups(pq,comp);
	}
	
	public RAIterator<EntityGroup> getGroups(PQValue q) {
		return getGroups(q, null);
	}
		
	/**
	 * Evaluation is lazy. fetchNext resumes scanning from i, returns the next matching group or
	 * null when the groups run out, and reset starts over. getCC exposes the nodes store's change
	 * count to SimpleRAIterateAccess.
	 */
	public RAIterator<EntityGroup> getGroups(final PQValue q,Comparator<EntityGroup> comp) {
		return new SimpleRAIterateAccess<EntityGroup>(
				new IterateAccess<EntityGroup>() {
				 int i = 0;
				 
				@Override
				public int getCC() {return nodes.getCC();}
	
				@Override
				public EntityGroup fetchNext() {
		
					while(i < getGroupCount()) {
						EntityGroup gi = getGroup(i++);
						EPropValue p = gi.properties().getProperty(q);
						
						if(q.match(p)) return gi;
					}
					return null;
				}

				@Override
				public void reset() {
					i = 0;
				}
			}
			,comp);
	}
	
	/**
	 * Reads the raw molecule slot set during import; it throws when raw molecules are not stored.
	 */
	public Molecule getRawMolecule(Entity l) {
		if(!storeRawMolecule)
			throw new UnsupportedOperationException("Raw structure not stored");
		return (Molecule)l.flatProperties().getObjectProperty(rmpi);
	}
	
	/**
	 * Adds every leaf to the new group.
	 */
	public static final SelectionExpression SELECT_ALL = new SelectionExpression() {
		
		@Override
		public EntityGroup select(EntityStore leaves, EntityProperties properties) {
			ArbitraryEntityGroup g = new ArbitraryEntityGroup(leaves,properties);
			g.addAll();
			return g;
		}
	};
	
	public static final SelectionExpression SELECT_NONE = new SelectionExpression() {
		
		@Override
		public EntityGroup select(EntityStore leaves, EntityProperties properties) {
			return new ArbitraryEntityGroup(leaves,properties);
		}
	};
	/**
	 * These selections ignore any leaf content; the phantom group keeps only the property set and
	 * no leaf store.
	 */
	public static final SelectionExpression SELECT_EMPTY_TREENODE = new SelectionExpression() {
		
		@Override
		public EntityGroup select(EntityStore leaves, EntityProperties properties) {
			return new TreeNodeEntityGroup(leaves,properties);
		}
	};
	public static final SelectionExpression SELECT_EMPTY_PHANTOM = new SelectionExpression() {
		
		@Override
		public EntityGroup select(EntityStore leaves, EntityProperties properties) {
			return new PhantomEntityGroup(properties);
		}
	};
	public static final SelectionExpression SELECT_EMPTY_ARBITRARY = new SelectionExpression() {
		
		@Override
		public EntityGroup select(EntityStore leaves, EntityProperties properties) {
			return new ArbitraryEntityGroup(leaves,properties);
		}
	};
	
	/**
	 * Molecules are processed only through importFinished batches, never one at a time.
	 */
	@Override
	public void addNode(Molecule m, StoreIO io) {
		throw new UnsupportedOperationException("Invalid operation");
	}

}

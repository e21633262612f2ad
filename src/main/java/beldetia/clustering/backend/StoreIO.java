package beldetia.clustering.backend;

import beldetia.clustering.scaffolding.logging.LogTrace;
import beldetia.clustering.scaffolding.logging.NoLevelLog;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MonitorableInputStream;
import beldetia.marvin.util.Environment;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.FindCodeBase;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import javax.swing.ProgressMonitorInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Cap class to hide Molecule/MolImporter -> Entity(Store) differneces.
 * This class represents a snapshot of the {@link beldetia.formats.MolImporter}
 * stream. It is generally used to import/create and hold molecular information
 * for clustering. It gives access to its content via the general {@link
 * beldetia.clustering.backend.Entity} and {@link
 * beldetia.clustering.backend.EntityStore} classes. These classes are
 * functionally independent of
 * molecular
 * nature of the objects, and can be considered as the "backend" for a
 * clustering system.
 * <p>
 * Generally two construction modes are possible: imports/imports all records
 * from the molecular data (either at once, or callback {@link #addMolecules}
 * or creates just a placeholder string entity store
 */

public class StoreIO {

	/**
	 * Created lazily by getStore; any code that uses s directly must call getStore first.
	 */
	private StretchingEntityStore s = null;
	private Log log = LogFactory.getLog(StoreIO.class);
	private NoLevelLog logt = new LogTrace(log);

	public static final String MOLPROP = "MOLECULE";
	public static final String MOLNAME = "MOLNAME";
	public static final String RAWPROPPREFIX = "RAWPROP.";

	/**
	 * Creates an empty store with no imported structures ... to be filled in by
	 * later
	 * if needed
	 */
	public StoreIO() {
	}

	/**
	 * Creates store with imported structures
	 *
	 * @param strc structure data that will be imported
	 *
	 * @throws java.io.IOException
	 */
	public StoreIO(String strc) throws IOException {
		this(strc, new DefaultAddMoleculeNode());
	}

	/**
	 * Creates store with imported structures
	 *
	 * @param strc structure data that will be imported
	 * @param adder callback class for handling molecule creation
	 *
	 * @throws java.io.IOException
	 */
	public StoreIO(String strc, AddMoleculeNode adder) throws IOException {
		this(new MolImporter(new ByteArrayInputStream(strc.getBytes())), adder);
	}

	/**
	 * Creates store objects from an input stream
	 */
	public StoreIO(InputStream mi) throws IOException {
		this(mi, new DefaultAddMoleculeNode());
	}

	/**
	 * Creates store objects from an input stream
	 */
	public StoreIO(InputStream mi, AddMoleculeNode adder) throws IOException {
		this(new MolImporter(mi), adder);
	}

	private Molecule lastReadMol = null;
	private Entity lastAddedEntity = null;
	/**
	 * A value of -1 means the property has not been registered in the store yet; it is created on
	 * first request.
	 */
	private int mNamePropSPIndex = -1;
	private int mRawmolPropOPIndex = -1;

	/**
	 * Adds an empty entity
	 */
	public Entity addEntity() {
		// Makes sure the backing store exists, so an instance built with the no-argument
		// constructor can add entities.
		if (s == null) {
			getStore();
		}
		lastAddedEntity = s.add();
		return lastAddedEntity;
	}

	/**
	 * @return Property index for Name as String properties
	 */
	public int getNPSI() {
		if (mNamePropSPIndex < 0) {
			getStore();
			mNamePropSPIndex = s.addStringProperties(new String[]{MOLNAME})[0];
		}
		return mNamePropSPIndex;
	}

	/**
	 * Returns raw molecule property index
	 * @return Property index for Molecule as object property
	 */
	public int getRMPOI() {
		if (mRawmolPropOPIndex < 0) {
			getStore();
			mRawmolPropOPIndex = s.addObjectProperties(
					new String[]{MOLPROP})[0];
		}
		return mRawmolPropOPIndex;
	}

	private PropertyMapper pm = null;

	/**
	 * Sets non-imported properties of an entity
	 * @param m Molecule
	 * @param e Entity
	 * @param careMolName Should keep molecule name (in separate String
	 * property)
	 * @param careRawMol Should keep raw molecule
	 */
	public void setRawProperties(Molecule m, Entity e, boolean careMolName,
			boolean careRawMol) {
		if (careMolName) {
			// Empty and null names are skipped, so such entities have no name property value.
			if (m.getName() != null && m.getName().length() > 0) {
				if (log.isTraceEnabled()) {
					log.trace("..Name: " + m.getName());
				}
				e.flatProperties().setStringProperty(getNPSI(), m.getName());
			} else {
				if (log.isTraceEnabled()) {
					log.trace("..No name specified");
				}
			}
		}
		// Each molecule property is stored as a string property called RAWPROPPREFIX plus its key,
		// for example "RAWPROP.ID"; the mapper is created on first use.
		for (int i = 0; i < m.getPropertyCount(); i++) {
			String pk = m.getPropertyKey(i);
			String pv = m.getProperty(pk);
			if (pm == null) {
				pm = new PropertyMapper(s, RAWPROPPREFIX);
			}
			pm.set(e, pk, pv);
		}
		// Properties are cleared only after they have been copied above, so the stored molecule
		// does not hold the same values a second time.
		if (careRawMol) {
			// This clears the properties of the caller's molecule itself, not a copy.
			m.properties().clear();
			e.flatProperties().setObjectProperty(getRMPOI(), m);
		}
	}

	/**
	 * Creates a node importer with default properties (ie. no forwarding)
	 */
	public StoreIO(MolImporter mi) throws IOException {
		this(mi, new DefaultAddMoleculeNode());
	}

	/**
	 * Creates a node importer with callback
	 * @param mi MolImporter to read from
	 * @param adder Adder callback class
	 * @throws java.io.IOException
	 */
	public StoreIO(MolImporter mi, AddMoleculeNode adder) throws IOException {
		addMolecules(mi, adder);
	}

	/**
	 * Adds molecules to the Node list associated with this class
	 * @param mi MolImporter to read from
	 * @param adder Adder callback class
	 * @return Added molecule count
	 */
	public int addMolecules(MolImporter mi, AddMoleculeNode adder)
			throws IOException {
		if (log.isTraceEnabled()) {
			log.trace("Add molecules");
		}
		// Creates the store up front so that importFinished sees a store even when nothing was
		// read.
		EntityStore bs = getStore();
		int rdct = 0;
		Molecule m = null;
		// A fresh Molecule is made for each record, so the molecule passed to the adder is never
		// overwritten by a later read.
		while (mi.read(m = new Molecule())) {
			for (int i = 0; i < m.getAtomCount(); i++) {
				MolAtom a = m.getAtom(i);
				// Query properties are removed from every atom before the adder sees the molecule.
				a.clearQProps();
			}
			rdct++;
			if (log.isTraceEnabled()) {
				log.trace("New structure read. SMILES: " + m.toFormat("smiles"));
			}
			// These are reset for each record so the adder sees the current molecule and no entity
			// left over from the previous record.
			lastAddedEntity = null;
			lastReadMol = m;
			adder.addNode(m, this);
		}
		// Called once after the last record, and also when the input has no records.
		adder.importFinished(this);
		if (log.isTraceEnabled()) {
			log.trace("All done. Read count: " + rdct + " size: " + bs.size());
		}
		return rdct;
	}

	/** Checks if string is URL */
	public static boolean isURL(String path) {
		// A prefix check only; "file:/x" counts as a URL, while a bare "x.sdf" does not.
		return path.startsWith("http:/") || path.startsWith("https:/") ||
				path.startsWith("ftp:/") || path.startsWith("file:/");
	}

	/**
	 * Gets input stream either from file, from URL or from resource
	 *
	 * @param s file/url/resource
	 * @param monitorProgress whether reading is shown in a progress monitor
	 */
	public static InputStream getInputStream(String s, boolean monitorProgress)
			throws IOException {
		InputStream is;
		// The string "-" means standard input.
		if (s.equals("-")) {
			is = System.in;
		} else if (isURL(s)) {
			URLConnection conn = new URL(s).openConnection();
			is = conn.getInputStream();
			is = new MonitorableInputStream(is, conn.getContentLength());
		} else {
			File f = new File(s);
			if (f.exists()) {
				is = new FileInputStream(f);
			} else {
				// A relative path that is not found directly is looked up in the code base
				// directory, then as a classpath resource.
				File f2 = new File(FindCodeBase.getCodeBaseDir() +
						File.separator + s);
				if (f2.exists()) {
					is = new FileInputStream(f2);
				} else {
					is = Environment.getResourceAsStream(StoreIO.class, "/" + s);
					if (is == null) {
						// not a file, URL or resource: use the string itself as content
						is = new ByteArrayInputStream(s.getBytes());
					}
				}
			}
		}
		is = new BufferedInputStream(monitorProgress ?
				new ProgressMonitorInputStream(null, "Reading " + s, is) : is);
		// Decompression is chosen by the name suffix only, and wraps the buffered stream. The ZIP
		// stream is returned without moving to the first entry, so the caller has to do that.
		if (s.endsWith(".gz")) {
			return new GZIPInputStream(is);
		} else if (s.endsWith(".zip")) {
			System.out.println("zipped");
			return new ZipInputStream(is);
		} else {
			return is;
		}
	}

	/**
	 * Gets string store associated with this node factory.
	 * It creates a default one with none sort of properties if necessary.
	 */
	public EntityStore getStore() {
		if (s == null) {
			// A default store with no properties; properties are added lazily later.
			s = StretchingEntityStore.constructDefaultStretchingStore(0, 0, 0, 0,
					2);
		}
		return s;
	}

	/**
	 * Callback interface for handling molecule import.
	 */
	public static interface AddMoleculeNode {

		/**
		 * Adds node when reading molecule-by-molecule
		 */
		public void addNode(Molecule m, StoreIO io);

		/**
		 * Called after all molecules are added
		 */
		public void importFinished(StoreIO io);
	}

	/**
	 * The default implementation, copies properties and name from molecule
	 */
	public static class DefaultAddMoleculeNode implements AddMoleculeNode {

		Log log = LogFactory.getLog(DefaultAddMoleculeNode.class);

		int rdct = 0;

		/**
		 * Copies properties from the molecule
		 */
		public void addNode(Molecule m, StoreIO io) {
			if (log.isTraceEnabled()) {
				log.trace("Node added");
			}
			Entity e = io.addEntity();
			// Keeps the name and raw molecule; note that this clears the molecule's own
			// properties.
			io.setRawProperties(m, e, true, true); // cares about everything
			rdct++;
			// Every partialCallbackCount nodes the callback fires and the counter resets. For
			// example, with a count of 100 and 250 molecules it fires at 100 and 200, and
			// importFinished fires it for the last 50.
			if (partialCallback != null && partialCallbackCount > 0 &&
					rdct >= partialCallbackCount) {
				rdct = 0;
				partialCallback.importFinished(io);
			}
		}

		/**
		 * Closes up the import, callbacks if needed
		 */
		public void importFinished(StoreIO io) {
			if (log.isTraceEnabled()) {
				log.trace("importFinished() called");
			}
			// Fires only for a leftover partial batch. It does not check partialCallbackCount, so
			// a count of 0 or less still gets a single final call when a callback is set.
			if (partialCallback != null && rdct > 0) {
				rdct = 0;
				partialCallback.importFinished(io);
			}
		}

		/**
		 * Sets a callback to periodically execute imports at the underlying
		 * {@link
		 * StoreIO}
		 * @param callback importFinished is called on provided source every count number
		 * of molecules
		 * @param count 0 or negative means no callback
		 */
		public void setPartialCallback(AddMoleculeNode callback, int count) {
			if (log.isTraceEnabled()) {
				log.trace("setPartialCallback(); count=" + count);
			}
			partialCallback = callback;
			partialCallbackCount = count;
		}
		AddMoleculeNode partialCallback = null;
		int partialCallbackCount = 0;
	}

	/**
	 * Represents projection from unmodifiable source to target store.
	 *
	 * This class has two action modes for each property of the source: ignore
	 * and copy. getUnknowns lists the source properties that have no action
	 * yet; these can then be handled via ensureCopy or ensureIgnore.
	 *
	 * Copy is special in a sense that it lazily creates source store properties
	 * in the target store, with matching names of course. It creates the property
	 * (with same name and type as the source) if it does not exist.
	 */
	public static class PropertyProjection {

		/**
		 * Action associated with copying each property
		 */
		public static enum MapAction {

			ignore, copyValue
		}
		Log log = LogFactory.getLog(PropertyProjection.class);
		private Map<EPropDesc, MapAction> paction = null;
		private Map<EPropDesc, EPropDesc> pmap = null;
		EntityStore<?> from = null;
		EntityStore<?> to = null;

		/**
		 * Constructs a new projection from store to store
		 *
		 * @param from source store
		 * @param to target store, to which all changes will be made
		 */
		public PropertyProjection(EntityStore<?> from, EntityStore<?> to) {
			if (log.isTraceEnabled()) {
				log.trace("Property projection constructed");
			}
			this.from = from;
			this.to = to;
			paction = new HashMap<EPropDesc, MapAction>();
			pmap = new HashMap<EPropDesc, EPropDesc>();
		}

		/**
		 * Returns unprocessed property (no action associated at all)
		 *
		 * @return null if every source property has an action
		 */
		public Vector<EPropDesc> getUnknowns() {
			if (log.isTraceEnabled()) {
				log.trace("getUnknowns()");
			}
			// Returns null rather than an empty vector when nothing is unknown, so callers must
			// check for null.
			Vector<EPropDesc> ret = null;
			Vector<EPropDesc> fp = from.properties().getProperties();
			for (EPropDesc d : fp) {
				if (!paction.containsKey(d)) {
					if (ret == null) {
						ret = new Vector<EPropDesc>();
					}
					if (log.isTraceEnabled()) {
						log.trace("Unknown: " + d);
					}
					ret.add(d);
				}
			}
			return ret;
		}

		/**
		 * Makes sure the property will not be copied to target
		 *
		 * @param prop property in the source store
		 */
		public void ensureIgnore(EPropDesc prop) {
			if (log.isTraceEnabled()) {
				log.trace("ensureIgnore(): " + prop);
			}
			ensureAction(prop, MapAction.ignore, null);
		}

		/**
		 * Ensures the properties will be copied to target with the same value
		 *
		 * @param prop property in the source store
		 *
		 * @return corresponding property in the target store
		 */
		public EPropDesc ensureCopy(EPropDesc prop) {
			if (log.isTraceEnabled()) {
				log.trace("ensureCopy(): " + prop);
			}
			if (paction.get(prop) != MapAction.copyValue) {
				paction.put(prop, MapAction.copyValue);
			}
			EPropDesc tp = pmap.get(prop);
			// Reuses the cached target property only while its name and type still match the
			// source; otherwise it gets or adds one in the target store.
			if (tp == null || !tp.getName().equals(prop.getName()) ||
					tp.getType() != prop.getType()) {
				tp = to.properties().getOrAddProperty(prop.getType(),
						prop.getName(), prop.getBitSetBitCount());
				pmap.put(prop, tp);
			}
			return tp;
		}

		/**
		 * Sets a map action for the given property and its associated store property
		 *
		 * @param prop property in the source store
		 * @param action action associated with the property
		 * @param targetprop associated property for the target store. Can be
		 * null for non-copy actions
		 */
		public void ensureAction(EPropDesc prop, MapAction action,
				EPropDesc targetprop) {
			if (paction.get(prop) != action) {
				paction.put(prop, action);
			}
			// Ignoring a property drops any target mapping, so a later ensureCopy finds or creates
			// the target property again.
			if (action == MapAction.ignore) {
				if (pmap.containsKey(prop)) {
					pmap.remove(prop);
				}
			} else if (!Objects.equals(pmap.get(prop), targetprop)) {
				pmap.put(prop, targetprop);
			}
		}

		/**
		 * Projects the properties according to the rules
		 *
		 * @param src source entity in the source store
		 * @param trg target entity in the target store
		 */
		public void projectProperties(Entity src, Entity trg) {
			if (log.isTraceEnabled()) {
				log.trace("projectProperties() src: " + src);
			}
			// Both entities must belong to the stores given at construction; anything else is
			// rejected.
			if (src.getStore() != from) {
				throw new UnsupportedOperationException();
			}
			if (trg.getStore() != to) {
				throw new UnsupportedOperationException();
			}
			EntityProperties sp = src.properties();
			EntityProperties tp = trg.properties();
			// Only properties marked copyValue are written; ignored and unknown properties leave
			// the target unchanged.
			for (EPropDesc i : paction.keySet()) {
				MapAction ma = paction.get(i);
				if (ma == MapAction.copyValue) {
					EPropDesc tpd = pmap.get(i);
					// A copy action set through ensureAction with a null target property has no
					// mapping here.
					tp.getProperty(tpd).setValue(sp.getProperty(i).getValue());
				}
			}
			if (log.isTraceEnabled()) {
				log.trace(".. trg after: " + trg);
			}
		}
	}

	/**
	 * Helper class to store non-imported raw properties in the store
	 */
	public static class PropertyMapper {

		Log log = LogFactory.getLog(PropertyMapper.class);
		private EntityStore<?> base = null;
		private String prefix = null;

		/**
		 * Constructor for properties to be placed under specified root
		 * @param s Store
		 * @param p Prefix for properties
		 */
		public PropertyMapper(EntityStore<?> s, String p) {

			base = s;
			prefix = p;
		}

		/**
		 * Sets a string property of an entity
		 * @param e Entity
		 * @param name Property name
		 * @param value Property value
		 */
		public void set(Entity e, String name, String value) {
			String spk = prefix + name;
			// A negative index means the prefixed property does not exist yet, so it is added as a
			// string property on first use.
			int spi = base.getPropertyIndex(spk);
			if (log.isTraceEnabled()) {
				log.trace(
						"..Set name=" + name + " value=" + value + " spk=" + spk +
								" spi=" + spi);
			}
			if (spi < 0) {
				spi = base.addStringProperties(new String[]{spk})[0];
				if (log.isTraceEnabled()) {
					log.trace("....Property added. spi=" + spi);
				}
			}
			e.flatProperties().setStringProperty(spi, value);
		}
	}
}

package beldetia.struc;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.prop.MMoleculeProp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A document: the main molecule graph and further graphical objects
 * (arrows, text boxes, brackets, other structures) in drawing order, later
 * objects drawn over earlier ones. Molecule graphs are held by
 * {@link MChemicalStruct} objects; the one built at creation holds the
 * <em>main molecule graph</em>.
 * <p>
 * Besides its own objects, a document shows the brackets of the S-groups of
 * its molecules: these are its <em>extra objects</em>. The <em>connected
 * objects</em> are the own objects followed by the extra objects; an index
 * given by {@link #indexOf(MObject)} is valid for both
 * {@link #getObject(int)} (own objects) and {@link #getConnectedObject(int)}.
 * <p>
 * The document also keeps editing state (focus, dragged and highlighted
 * objects, the object holding a text selection), the colors of atom, bond
 * and extra label sets, document properties and page settings.
 */
public class MDocument implements Serializable, Cloneable {

	/**
	 * Changing this value makes previously serialized documents unreadable.
	 */
	private static final long serialVersionUID = -1546309315937451264L;

	/** Own objects in drawing order. */
	private ArrayList<MObject> objects = new ArrayList<MObject>();

	/** Holder of the main molecule graph, one of the own objects. */
	private MChemicalStruct mainStruct;

	private transient MObject focus;
	private transient MObject draggedObject;
	private transient MObject objectContainingSelection;
	/**
	 * Editing state is transient, so it is null after deserialization; readObject recreates this
	 * list and leaves the other fields null.
	 */
	private transient ArrayList<MObject> highlighted = new ArrayList<MObject>();

	/** Colors of the atom, bond and extra label sets; -1 = not set. */
	private int[] atomSetRGBs = new int[0];
	private int[] bondSetRGBs = new int[0];
	private int[] extraLabelSetRGBs = new int[0];

	private MPropertyContainer properties = new MPropertyContainer();
	/**
	 * May be null, and copyAttributes keeps it null.
	 */
	private MPropertyContainer guiProperties;
	private PageSettings pageSettings = new PageSettings();

	/**
	 * Creates a document whose main molecule graph is {@code mol}; the graph
	 * belongs to this document from now on.
	 */
	public MDocument(MoleculeGraph mol) {
		mainStruct = new MChemicalStruct(mol);
		objects.add(mainStruct);
		// The structure is in the object list before the molecule is pointed at this document.
		attach(mol, this);
	}

	/**
	 * Creates a copy of a document that shares its molecule graphs and holds
	 * clones of its other objects, with the same set colors, properties and
	 * page settings. The shared graphs stay in their own document.
	 */
	public MDocument(MDocument doc) {
		// Structures are rewrapped around the same graphs, and attach is not called, so the graphs
		// keep reporting the source document as theirs.
		for (MObject o : doc.objects) {
			if (o instanceof MChemicalStruct) {
				MChemicalStruct cs = new MChemicalStruct(((MChemicalStruct) o).getMoleculeGraph());
				objects.add(cs);
				// The main structure is matched by identity, so the copy's main graph sits at the
				// same drawing position.
				if (o == doc.mainStruct) {
					mainStruct = cs;
				}
			} else {
				MObject c = (MObject) o.clone();
				objects.add(c);
			}
		}
		// finishCloning runs only after the list is complete. The list keeps the source order, so
		// an object has the same index in both documents.
		for (MObject o : objects) {
			if (!(o instanceof MChemicalStruct)) {
				o.finishCloning(doc, this);
			}
		}
		copyAttributes(doc, this);
	}

	private static void copyAttributes(MDocument from, MDocument to) {
		to.cloneSets(from);
		// Properties and page settings are cloned so that later edits to one document do not show
		// up in the other.
		to.properties = (MPropertyContainer) from.properties.clone();
		to.guiProperties = (from.guiProperties != null)
			? (MPropertyContainer) from.guiProperties.clone() : null;
		to.pageSettings = (PageSettings) from.pageSettings.clone();
	}

	// ------------ molecules ------------

	/**
	 * Returns the main molecule graph.
	 */
	public MoleculeGraph getMainMoleculeGraph() {
		return mainStruct.getMoleculeGraph();
	}

	/**
	 * Replaces the main molecule graph (at the same drawing position); the
	 * new graph belongs to this document.
	 */
	public void setMainMoleculeGraph(MoleculeGraph mol) {
		MChemicalStruct cs = new MChemicalStruct(mol);
		// mainStruct is always in the list, because setObject, removeObject and clear all skip it,
		// so the index is never -1.
		int i = indexOfOwn(mainStruct);
		objects.set(i, cs);
		mainStruct = cs;
		attach(mol, this);
	}

	/**
	 * Moves the main molecule graph to the end of the drawing order (on top).
	 */
	public void moveMainMoleculeGraphToFront() {
		// moveObject clamps the index and does nothing if mainStruct is not found.
		moveObject(mainStruct, objects.size() - 1);
	}

	/**
	 * Returns the main molecule graph if it is a molecule, otherwise {@code null}.
	 */
	public Molecule getPrimaryMolecule() {
		MoleculeGraph g = getMainMoleculeGraph();
		return (g instanceof Molecule) ? (Molecule) g : null;
	}

	/**
	 * Returns the molecules of all chemical structure objects in drawing order.
	 */
	public Molecule[] getPrimaryMolecules() {
		ArrayList<Molecule> l = new ArrayList<Molecule>();
		for (MObject o : objects) {
			if (o instanceof MChemicalStruct) {
				MoleculeGraph g = ((MChemicalStruct) o).getMoleculeGraph();
				if (g instanceof Molecule) {
					l.add((Molecule) g);
				}
			}
		}
		return l.toArray(new Molecule[l.size()]);
	}

	/**
	 * Tells whether the document is just a molecule: it has no object besides
	 * the main molecule graph.
	 */
	public boolean isSimpleMolecule() {
		// The single own object can only be mainStruct, since it is never removed. S-group
		// brackets also make a document non-simple.
		return objects.size() == 1 && getExtraObjects().isEmpty();
	}

	/**
	 * Returns a clone of the main molecule, which belongs to a clone of this
	 * document; {@code null} if the main graph is not a molecule.
	 */
	public Molecule cloneMainMolecule() {
		// The whole document is cloned, so the returned molecule has a document holding copies of
		// all the other objects.
		return cloneDocument().getPrimaryMolecule();
	}

	/**
	 * Returns a clone of the main molecule graph, which belongs to a clone of
	 * this document.
	 */
	public MoleculeGraph cloneMainMoleculeGraph() {
		return cloneDocument().getMainMoleculeGraph();
	}

	/**
	 * Removes an atom from the (first) molecule graph of the document that
	 * contains it.
	 */
	public void removeAtom(MolAtom atom) {
		for (MObject o : objects) {
			if (o instanceof MChemicalStruct) {
				MoleculeGraph g = ((MChemicalStruct) o).getMoleculeGraph();
				// Atoms are found by index lookup in each graph in turn; a second graph holding
				// the same atom is left untouched.
				if (g.indexOf(atom) >= 0) {
					g.removeAtom(atom);
					return;
				}
			}
		}
	}

	// ------------ objects ------------

	/**
	 * Returns the number of own objects (chemical structures included).
	 */
	public int getObjectCount() {
		return objects.size();
	}

	/**
	 * Returns the i-th own object, {@code null} for an index out of range.
	 */
	public MObject getObject(int i) {
		return (i >= 0 && i < objects.size()) ? objects.get(i) : null;
	}

	/**
	 * Appends an object at the end of the drawing order.
	 */
	public void addObject(MObject o) {
		objects.add(o);
		o.addNotify();
	}

	/**
	 * Replaces the i-th own object.
	 */
	public void setObject(MObject o, int i) {
		// Unlike getObject, an index out of range throws here.
		MObject old = objects.get(i);
		// The main structure's slot is silently kept, and o is not inserted.
		if (old == mainStruct) {
			return;
		}
		objects.set(i, o);
		// The old object is dropped from the editing state and notified before the new one is
		// notified.
		forget(old);
		old.removeNotify();
		o.addNotify();
	}

	/**
	 * Removes an object. An S-group bracket is removed from its S-group.
	 * The holder of the main molecule graph cannot be removed.
	 */
	public void removeObject(MObject o) {
		if (o == null || o == mainStruct) {
			return;
		}
		int i = indexOfOwn(o);
		if (i >= 0) {
			objects.remove(i);
			o.removeNotify();
		} else if (o instanceof MBracket) {
			Molecule[] mols = getPrimaryMolecules();
			for (int m = 0; m < mols.length; ++m) {
				for (int s = 0; s < mols[m].getSgroupCount(); ++s) {
					Sgroup sg = mols[m].getSgroup(s);
					if (sg.getBrackets().contains(o)) {
						sg.removeObject((MBracket) o);
					}
				}
			}
		}
		// Runs even when the object was neither own nor a bracket, so stale focus or highlight
		// references are still cleared.
		forget(o);
	}

	/**
	 * Removes the i-th own object (not the main molecule graph's holder).
	 */
	public void removeObject(int i) {
		// Throws for an index out of range. The main structure's index returns without change.
		removeObject(objects.get(i));
	}

	/**
	 * Moves an own object to the given index of the drawing order (0 = at
	 * the back, {@code getObjectCount()-1} = in front).
	 */
	public void moveObject(MObject o, int index) {
		int i = indexOfOwn(o);
		if (i < 0) {
			return;
		}
		// For example, with 3 objects, index 7 becomes 2 and -1 becomes 0. The index is the
		// position in the list after removal, so moving the first object to 2 puts it on top.
		index = Math.max(0, Math.min(index, objects.size() - 1));
		objects.remove(i);
		objects.add(index, o);
	}

	/**
	 * Returns the S-group brackets of the molecules (objects shown by the
	 * document that are not its own).
	 */
	private List<MObject> getExtraObjects() {
		ArrayList<MObject> extra = new ArrayList<MObject>();
		Molecule[] mols = getPrimaryMolecules();
		for (int m = 0; m < mols.length; ++m) {
			for (int s = 0; s < mols[m].getSgroupCount(); ++s) {
				List b = mols[m].getSgroup(s).getBrackets();
				for (int k = 0; k < b.size(); ++k) {
					MObject o = (MObject) b.get(k);
					// Brackets that are also own objects, and brackets shared by several S-groups,
					// are listed once only. The list is rebuilt on every call.
					if (indexOfOwn(o) < 0 && !extra.contains(o)) {
						extra.add(o);
					}
				}
			}
		}
		return extra;
	}

	/**
	 * Returns the connected objects: own objects then extra objects.
	 */
	public List getAllObjects() {
		// Own objects come first, so an own object's connected index equals its index for
		// getObject.
		ArrayList<MObject> all = new ArrayList<MObject>(objects);
		all.addAll(getExtraObjects());
		return all;
	}

	/**
	 * Returns the number of connected objects.
	 */
	public int getConnectedObjectCount() {
		return objects.size() + getExtraObjects().size();
	}

	/**
	 * Returns the i-th connected object, {@code null} for an index out of range.
	 */
	public MObject getConnectedObject(int i) {
		List all = getAllObjects();
		return (i >= 0 && i < all.size()) ? (MObject) all.get(i) : null;
	}

	/**
	 * Returns the index of an object among the connected objects, -1 if the
	 * document does not show it.
	 */
	public int indexOf(MObject o) {
		List all = getAllObjects();
		for (int i = 0; i < all.size(); ++i) {
			// Matching is by identity, not equals. MPoint, for example, equals any point at the
			// same location, and two such points must still get their own indexes.
			if (all.get(i) == o) {
				return i;
			}
		}
		return -1;
	}

	private int indexOfOwn(MObject o) {
		for (int i = 0; i < objects.size(); ++i) {
			if (objects.get(i) == o) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Tells whether the object is an extra object (an S-group bracket shown
	 * by the document) rather than an own one.
	 */
	public boolean isExtraObject(MObject o) {
		// The own check comes first, so an own bracket is never reported as extra.
		return indexOfOwn(o) < 0 && getExtraObjects().contains(o);
	}

	/**
	 * Tells whether the document is empty: its molecule graphs have no atoms
	 * and it has no other own object.
	 */
	public boolean isEmpty() {
		for (MObject o : objects) {
			if (!(o instanceof MChemicalStruct)) {
				return false;
			} else if (!((MChemicalStruct) o).getMoleculeGraph().isEmpty()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Removes every object except the main molecule graph, which is emptied,
	 * and clears the editing state.
	 */
	public void clear() {
		// Iterates over a copy, because removing from the list being iterated would throw
		// ConcurrentModificationException.
		for (MObject o : new ArrayList<MObject>(objects)) {
			if (o != mainStruct) {
				objects.remove(o);
				o.removeNotify();
			}
		}
		// The main graph object is kept and only emptied. Set colors, properties and page settings
		// are not reset.
		getMainMoleculeGraph().removeAll();
		focus = null;
		draggedObject = null;
		objectContainingSelection = null;
		highlighted.clear();
	}

	/**
	 * Selects or unselects every connected object.
	 */
	public void selectAllObjects(boolean s) {
		List all = getAllObjects();
		for (int i = 0; i < all.size(); ++i) {
			((MObject) all.get(i)).setSelected(s);
		}
	}

	/** Drops the editing state that refers to a removed object. */
	private void forget(MObject o) {
		if (focus == o) {
			focus = null;
		}
		if (draggedObject == o) {
			draggedObject = null;
		}
		if (objectContainingSelection == o) {
			objectContainingSelection = null;
		}
		highlighted.remove(o);
	}

	// ------------ editing state ------------

	/** Returns the object having the keyboard focus, {@code null} if none. */
	public MObject getFocus() {
		return focus;
	}

	public void setFocus(MObject o) {
		focus = o;
	}

	/** Returns the object being dragged, {@code null} if none. */
	public MObject getDraggedObject() {
		return draggedObject;
	}

	public void setDraggedObject(MObject o) {
		draggedObject = o;
	}

	/** Returns the object holding the current (text) selection, {@code null} if none. */
	public MObject getObjectContainingSelection() {
		return objectContainingSelection;
	}

	public void setObjectContainingSelection(MObject o) {
		objectContainingSelection = o;
	}

	/** Marks an object highlighted. */
	public void highlight(MObject o) {
		// Null is ignored, and an object is never listed twice.
		if (o != null && !highlighted.contains(o)) {
			highlighted.add(o);
		}
	}

	/** Tells whether an object is highlighted. */
	public boolean isHighlighted(MObject o) {
		return highlighted.contains(o);
	}

	/** Removes every highlight. */
	public void unhighlightAll() {
		highlighted.clear();
	}

	// ------------ geometry ------------

	/**
	 * Transforms every own object (molecule graphs included).
	 */
	public void transform(CTransform3D t) {
		transform(t, 0, null);
	}

	/**
	 * Transforms every own object with {@link MObject#transform(CTransform3D, int, CTransform3D)}.
	 */
	public void transform(CTransform3D t, int flags, CTransform3D aux) {
		for (MObject o : objects) {
			o.transform(t, flags, aux);
		}
	}

	/**
	 * Returns the center of the bounding box of the atoms and object points.
	 */
	public DPoint3 calcCenter() {
		return calcCenter(null);
	}

	/**
	 * Returns the center of the bounding box of the atoms and object points,
	 * transformed by {@code t} if it is not {@code null}; the origin for an
	 * empty document.
	 */
	public DPoint3 calcCenter(CTransform3D t) {
		// The box starts inverted (min at MAX_VALUE, max at -MAX_VALUE), so the first point sets
		// both bounds.
		double[] box = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE,
			-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
		List all = getAllObjects();
		for (int i = 0; i < all.size(); ++i) {
			MObject o = (MObject) all.get(i);
			if (o instanceof MChemicalStruct) {
				MoleculeGraph g = ((MChemicalStruct) o).getMoleculeGraph();
				for (int a = 0; a < g.getAtomCount(); ++a) {
					MolAtom atom = g.getAtom(a);
					// A fresh point is needed because addToBox transforms it in place and must not
					// move the atom.
					addToBox(box, new DPoint3(atom.getX(), atom.getY(), atom.getZ()), t);
				}
			} else {
				for (int k = 0; k < o.getPointCount(); ++k) {
					addToBox(box, o.getPoint(k).getLocation(), t);
				}
			}
		}
		// No point was added: the bounds are still inverted.
		if (box[0] > box[3]) {
			return new DPoint3(0, 0, 0);
		}
		// For example, atoms at x = 0 and x = 4 give center x = 2.
		return new DPoint3((box[0] + box[3]) / 2, (box[1] + box[4]) / 2, (box[2] + box[5]) / 2);
	}

	private static void addToBox(double[] box, DPoint3 p, CTransform3D t) {
		if (t != null) {
			// Overwrites p, so callers pass a throwaway point.
			t.transform(p);
		}
		box[0] = Math.min(box[0], p.x);
		box[1] = Math.min(box[1], p.y);
		box[2] = Math.min(box[2], p.z);
		box[3] = Math.max(box[3], p.x);
		box[4] = Math.max(box[4], p.y);
		box[5] = Math.max(box[5], p.z);
	}

	// ------------ set colors ------------

	private static int[] setRGB(int[] a, int i, int rgb) {
		if (i >= a.length) {
			int n = a.length;
			// Grows to exactly i + 1 slots, and the new slots are filled with -1 (unset). For
			// example, length 2 and i = 5 gives length 6, with slots 2 to 4 set to -1. A negative
			// i throws at the write below.
			a = Arrays.copyOf(a, i + 1);
			Arrays.fill(a, n, i + 1, -1);
		}
		// The array may be a new one, so callers must store the returned array.
		a[i] = rgb;
		return a;
	}

	private static int getRGB(int[] a, int i) {
		// Negative or too large indexes read as unset, without growing the array.
		return (i >= 0 && i < a.length) ? a[i] : -1;
	}

	/** Returns the number of atom set color slots. */
	public int getAtomSetSize() {
		return atomSetRGBs.length;
	}

	/** Returns the color of an atom set as RGB, -1 if not set. */
	public int getAtomSetRGB(int i) {
		return getRGB(atomSetRGBs, i);
	}

	/** Sets the color of an atom set (RGB; -1 unsets it). */
	public void setAtomSetRGB(int i, int rgb) {
		atomSetRGBs = setRGB(atomSetRGBs, i, rgb);
	}

	/** Returns the number of bond set color slots. */
	public int getBondSetSize() {
		return bondSetRGBs.length;
	}

	/** Returns the color of a bond set as RGB, -1 if not set. */
	public int getBondSetRGB(int i) {
		return getRGB(bondSetRGBs, i);
	}

	/** Sets the color of a bond set (RGB; -1 unsets it). */
	public void setBondSetRGB(int i, int rgb) {
		bondSetRGBs = setRGB(bondSetRGBs, i, rgb);
	}

	/** Returns the number of extra label set color slots. */
	public int getExtraLabelSetSize() {
		return extraLabelSetRGBs.length;
	}

	/** Returns the color of an extra label set as RGB, -1 if not set. */
	public int getExtraLabelSetRGBs(int i) {
		return getRGB(extraLabelSetRGBs, i);
	}

	/** Sets the color of an extra label set (RGB; -1 unsets it). */
	public void setExtraLabelSetRGBs(int i, int rgb) {
		extraLabelSetRGBs = setRGB(extraLabelSetRGBs, i, rgb);
	}

	/**
	 * Copies the atom, bond and extra label set colors of another document.
	 */
	public void cloneSets(MDocument doc) {
		// The arrays are cloned because setRGB writes in place when the index fits; shared arrays
		// would leak edits between documents.
		atomSetRGBs = doc.atomSetRGBs.clone();
		bondSetRGBs = doc.bondSetRGBs.clone();
		extraLabelSetRGBs = doc.extraLabelSetRGBs.clone();
	}

	/**
	 * Writes the document in a text format ("format:options"). The main
	 * molecule is given to the exporter, which reaches this document through
	 * it (document formats such as MRV write all of its objects).
	 *
	 * @throws MolExportException if the main graph is not a molecule or the
	 * format cannot be written
	 */
	public String exportToFormat(String fmtOpts) throws MolExportException {
		Molecule m = getPrimaryMolecule();
		if (m == null) {
			// A document whose main graph is not a Molecule cannot be exported, even if other
			// structures are molecules.
			throw new MolExportException("The document has no molecule to export");
		}
		return MolExporter.exportToFormat(m, fmtOpts);
	}

	/**
	 * Reads a document from MRV text (through the MRV import module).
	 *
	 * @param s the MRV document
	 * @return the document
	 * @throws MolFormatException if the text cannot be read as MRV
	 */
	public static MDocument parseMRV(String s) throws MolFormatException {
		// The importer is loaded by class name at run time. A null result means it is not
		// available.
		MolImportModule mrv = (MolImportModule) MarvinModule.load(
			"beldetia.marvin.io.formats.cml.MrvImport", null);
		if (mrv == null) {
			throw new MolFormatException("MRV import is not available");
		}
		try {
			MolInputStream mis = new MolInputStream(
				new ByteArrayInputStream(s.getBytes("UTF-8")), "mrv");
			mrv.initMolImport(mis);
			// The importer fills a fresh document whose main graph is an empty molecule. Its
			// return value is used, and null counts as a format error.
			MDocument doc = mrv.readDocument(new MDocument(new Molecule()));
			if (doc == null) {
				throw new MolFormatException("No document in MRV text");
			}
			return doc;
		} catch (MolFormatException ex) {
			// Rethrown as is, so only other IOExceptions get wrapped.
			throw ex;
		} catch (IOException ex) {
			throw new MolFormatException(ex);
		}
	}

	/**
	 * Returns the document as a property value: a molecule property holding
	 * the main molecule, which keeps this document.
	 */
	public MProp getMProp() {
		// The value wraps a null molecule when the main graph is not a Molecule.
		return new MMoleculeProp(getPrimaryMolecule());
	}

	// ------------ properties ------------

	/** Returns the document properties. */
	public MPropertyContainer properties() {
		return properties;
	}

	/** Returns the GUI settings stored with the document, {@code null} if none. */
	public MPropertyContainer getGUIPropertyContainer() {
		return guiProperties;
	}

	public void setGUIPropertyContainer(MPropertyContainer c) {
		guiProperties = c;
	}

	/** Returns the page settings. */
	public PageSettings getPageSettings() {
		return pageSettings;
	}

	// ------------ cloning ------------

	/**
	 * Returns a deep copy: the molecule graphs and the other objects are
	 * cloned, the cloned graphs belong to the new document.
	 */
	public MDocument cloneDocument() {
		// newDocument can be overridden so that subclasses clone into their own type. It already
		// puts the cloned main graph at index 0, so the list is cleared and rebuilt in source
		// order.
		MDocument d = newDocument(cloneGraph(getMainMoleculeGraph()));
		d.objects.clear();
		for (MObject o : objects) {
			if (o == mainStruct) {
				d.objects.add(d.mainStruct);
			} else if (o instanceof MChemicalStruct) {
				MoleculeGraph g = cloneGraph(((MChemicalStruct) o).getMoleculeGraph());
				d.objects.add(new MChemicalStruct(g));
				// Additional structures get cloned graphs attached to the new document, unlike the
				// copy constructor, which shares them.
				attach(g, d);
			} else {
				d.objects.add((MObject) o.clone());
			}
		}
		for (MObject o : d.objects) {
			if (!(o instanceof MChemicalStruct)) {
				// The source and the new document are both passed, and every clone is already in
				// place by this point.
				o.finishCloning(this, d);
			}
		}
		copyAttributes(this, d);
		return d;
	}

	/**
	 * Creates an empty document of the same kind around a graph.
	 */
	protected MDocument newDocument(MoleculeGraph g) {
		return new MDocument(g);
	}

	private static MoleculeGraph cloneGraph(MoleculeGraph g) {
		// Molecules go through cloneMolecule; any other graph uses its plain clone.
		return (g instanceof Molecule) ? ((Molecule) g).cloneMolecule() : (MoleculeGraph) g.clone();
	}

	/**
	 * Makes a molecule belong to a document; other graphs (selections) find
	 * their document through their parent graph.
	 */
	private static void attach(MoleculeGraph g, MDocument d) {
		// Only a Molecule records its document.
		if (g instanceof Molecule) {
			((Molecule) g).setDocument(d);
		}
	}

	// the editing state is not serialized; the main molecule is attached again
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
		highlighted = new ArrayList<MObject>();
		// The document link of the main molecule is restored after the fields are read.
		attach(getMainMoleculeGraph(), this);
	}

	/**
	 * Same as {@link #cloneDocument()}.
	 */
	public Object clone() {
		return cloneDocument();
	}
}

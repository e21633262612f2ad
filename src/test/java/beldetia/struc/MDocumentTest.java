/*
 * Tests MDocument, which holds a molecule's main graph as an MChemicalStruct object alongside
 * drawing objects such as points and S-group brackets. Building MDocument(m) links m back to the
 * document. The tests cover object order, focus and highlight state, per-index atom and bond
 * colours, the centre, deep cloning, serialization and format errors. MSelectionDocument is
 * checked as a document built over a SelectionMolecule.
 */
package beldetia.struc;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MChemicalStruct;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

class MDocumentTest {

	/**
	 * The two carbons lie 1.54 apart on the x axis, so their midpoint is at x = 0.77, which the
	 * centre test depends on.
	 */
	private static Molecule ethane() {
		Molecule m = new Molecule();
		MolAtom a = new MolAtom(6, 0, 0, 0);
		MolAtom b = new MolAtom(6, 1.54, 0, 0);
		m.add(a);
		m.add(b);
		m.add(new MolBond(a, b));
		return m;
	}

	@Test
	void documentHoldsMoleculeAndObjectsInDrawingOrder() {
		Molecule m = new Molecule();
		MDocument doc = new MDocument(m);
		assertSame(doc, m.getDocument());
		assertSame(m, doc.getPrimaryMolecule());
		assertTrue(doc.isEmpty());
		assertTrue(doc.isSimpleMolecule());
		// A new document already has one object, the structure at index 0. It still counts as
		// empty while its molecule has no atoms and nothing else has been added.
		MObject main = doc.getObject(0);
		assertTrue(main instanceof MChemicalStruct);

		MPoint p = new MPoint(4, 2);
		MPoint q = new MPoint(-2, 0);
		doc.addObject(p);
		doc.addObject(q);
		assertFalse(doc.isEmpty());
		// The order is structure 0, p 1, q 2.
		assertEquals(2, doc.indexOf(q));
		// moved to the back, then the structure to the front
		doc.moveObject(q, 0);
		doc.moveMainMoleculeGraphToFront();
		assertSame(q, doc.getObject(0));
		assertSame(main, doc.getObject(2));
		assertNull(doc.getObject(3));

		// the structure holding the main graph stays; removing clears the state of the object
		doc.setFocus(p);
		doc.highlight(p);
		doc.removeObject(main);
		doc.removeObject(p);
		// Three objects less p leaves two, because removing the structure had no effect.
		assertEquals(2, doc.getObjectCount());
		assertNull(doc.getFocus());
		assertFalse(doc.isHighlighted(p));
	}

	@Test
	void sgroupBracketsAreExtraObjects() {
		Molecule m = ethane();
		MDocument doc = new MDocument(m);
		MPoint p = new MPoint(0, 1);
		doc.addObject(p);
		// The bracket belongs to the S-group rather than the object list. getObjectCount stays at
		// 2 (structure and p), while the connected count rises to 3, and indexOf returns an index
		// into that larger connected range.
		Sgroup sg = new Sgroup(m, 0);
		MBracket br = new MBracket(new MPoint(0, 0), new MPoint(0, 1));
		sg.addBracket(br);
		assertEquals(2, doc.getObjectCount());
		assertEquals(3, doc.getConnectedObjectCount());
		assertSame(br, doc.getConnectedObject(doc.indexOf(br)));
		assertTrue(doc.isExtraObject(br));
		assertFalse(doc.isExtraObject(p));
		assertFalse(doc.isSimpleMolecule());
		// Removing the bracket through the document also takes it out of its S-group.
		doc.removeObject(br);
		assertEquals(0, sg.getBracketCount());
		assertEquals(2, doc.getConnectedObjectCount());
	}

	@Test
	void setColorsAndCenter() {
		MDocument doc = new MDocument(ethane());
		// Setting colour index 2 grows the atom set to size 3. Indices never set read -1, and so
		// does bond index 5, which lies past the stored range.
		doc.setAtomSetRGB(2, 0xff0000);
		assertEquals(3, doc.getAtomSetSize());
		assertEquals(-1, doc.getAtomSetRGB(0));
		assertEquals(0xff0000, doc.getAtomSetRGB(2));
		assertEquals(-1, doc.getBondSetRGB(5));
		MDocument other = new MDocument(new Molecule());
		other.cloneSets(doc);
		assertEquals(0xff0000, other.getAtomSetRGB(2));

		doc.addObject(new MPoint(0, 4));
		// The result is the midpoint of the bounding box. x spans 0 to 1.54, giving 0.77, and y
		// spans 0 to 4, giving 2. The mean of the three points would instead give y ≈ 1.33.
		DPoint3 c = doc.calcCenter();
		assertEquals(0.77, c.x, 1e-9);
		assertEquals(2, c.y, 1e-9);
	}

	@Test
	void cloneDocumentIsDeep() {
		Molecule m = ethane();
		MDocument doc = new MDocument(m);
		MPoint p = new MPoint(1, 1);
		doc.addObject(p);
		doc.properties().setString("title", "x");
		// The clone gets its own molecule, objects and properties. The clone's molecule points
		// back to the clone, while the original keeps its own link.
		MDocument c = doc.cloneDocument();
		Molecule cm = c.getPrimaryMolecule();
		assertNotSame(m, cm);
		assertEquals(2, cm.getAtomCount());
		assertSame(c, cm.getDocument());
		assertSame(doc, m.getDocument());
		assertNotSame(p, c.getObject(1));
		assertEquals("x", c.properties().getString("title"));
		// cloneMainMolecule gives a new molecule that is already attached to a document.
		Molecule mm = doc.cloneMainMolecule();
		assertNotSame(m, mm);
		assertNotNull(mm.getDocument());
	}

	@Test
	void selectionDocumentClearKeepsItsGraph() {
		Molecule m = ethane();
		SelectionMolecule sel = new SelectionMolecule();
		sel.add(m.getAtom(0));
		MSelectionDocument sdoc = new MSelectionDocument(sel);
		MPoint p = new MPoint(0, 0);
		sdoc.addObject(p);
		sdoc.selectAllObjects(true);
		assertTrue(p.isSelected());
		// The atom leaves only the selection; the molecule that owns it keeps both atoms.
		sdoc.removeAtomFromGraphs(m.getAtom(0));
		assertEquals(0, sel.getAtomCount());
		assertEquals(2, m.getAtomCount());
		// Clearing keeps the same selection graph and its structure object, which alone counts as
		// empty.
		sdoc.clear();
		assertSame(sel, sdoc.getMainMoleculeGraph());
		assertEquals(1, sdoc.getObjectCount());
		assertTrue(sdoc.isEmpty());
	}

	@Test
	void serializedDocumentComesBackWithoutEditingState() throws Exception {
		MDocument doc = new MDocument(ethane());
		MPoint p = new MPoint(1, 2);
		doc.addObject(p);
		doc.setAtomSetRGB(1, 0x00ff00);
		doc.highlight(p);
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bo);
		out.writeObject(doc);
		out.close();
		MDocument d = (MDocument) new ObjectInputStream(
			new ByteArrayInputStream(bo.toByteArray())).readObject();
		assertEquals(2, d.getObjectCount());
		assertEquals(2, d.getMainMoleculeGraph().getAtomCount());
		assertSame(d, d.getPrimaryMolecule().getDocument());
		assertEquals(0x00ff00, d.getAtomSetRGB(1));
		assertFalse(d.isHighlighted(d.getObject(1)));
		d.highlight(d.getObject(1));
		assertTrue(d.isHighlighted(d.getObject(1)));
	}

	@Test
	void formatErrorsAreReported() {
		// Text that is not MRV makes parseMRV throw, and exporting an empty selection document to
		// MRV throws an export exception.
		assertThrows(beldetia.formats.MolFormatException.class,
			() -> MDocument.parseMRV("not an MRV document"));
		MDocument sdoc = new MSelectionDocument(new SelectionMolecule());
		assertThrows(beldetia.marvin.io.MolExportException.class, () -> sdoc.exportToFormat("mrv"));
	}
}

/*
 * Provides a sketch mode that draws with a template molecule read from a classpath resource.
 * Molecules are loaded through a static cache keyed by resource path, so each resource is parsed
 * once and every later action naming it gets the same Molecule instance. After parsing, configure
 * normalizes the molecule: two-atom templates whose atoms are both atomic number 0 or both 6 lose
 * their implicit hydrogens, each atom gets setFlags(0, 65536), and the structure is shifted so its
 * center is at the origin.
 */
package beldetia.marvin.sketch.swing.actions.template;

import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchModeAction;
import beldetia.marvin.util.MolLoader;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class TemplateAction extends AbstractSketchModeAction {

	
	/**
	 * Shared by all instances and used only inside the synchronized load(String), so the check and
	 * the put happen together.
	 */
	private static Map moleculeCache = new HashMap();
	
	private String resource;
	private boolean templateLoaded;
	
	public TemplateAction(String resource) {
		super();
		this.resource = resource;
		this.templateLoaded = false;
	}
	
	public TemplateAction(SketchPanel panel, String resource) {
		super(panel);
		this.resource = resource;
	}

	
	
	private static synchronized Molecule load(String resource) throws IOException, MRecordParseException {
		if (moleculeCache.containsKey(resource)) {
			return (Molecule) moleculeCache.get(resource);
		}
		Molecule mol = load(TemplateAction.class.getResourceAsStream(resource));
		moleculeCache.put(resource, mol);
		return mol;
	}
	
	private static Molecule load(InputStream in) throws IOException, MRecordParseException {
		MolInputStream msin = new MolInputStream(new BufferedInputStream(in));
		MRecordImporter importer = MolLoader.createImporter(msin, null, 0);

		MDocument doc = importer.readDoc();
		
		Molecule mol = doc != null ? (Molecule) doc.getMainMoleculeGraph() : null;
		importer.close();
		msin.close();

		configure(mol);
		
		return mol;
	}
	
	/**
	 * False until createSketchMode has set templateLoaded, whatever the base class reports.
	 */
	protected boolean isModeSelected() {
		return templateLoaded && super.isModeSelected();
	}
	
	private static void configure(Molecule mol) {
		if (mol.getAtomCount() == 2) {
			MolAtom atom0 = mol.getAtom(0);
			MolAtom atom1 = mol.getAtom(1);
			
			int atno0 = atom0.getAtno();
			// Both atoms must have the same atomic number, and it must be 0 or 6; any other pair
			// keeps its hydrogen counts.
			if (atno0 == atom1.getAtno() && (atno0 == 0 || atno0 == 6)) {
				atom0.setImplicitHcount(0);
				atom1.setImplicitHcount(0);
			}
		}
		
		MoleculeGraph graph = mol.getGraphUnion();
		for (int i = 0; i < graph.getAtomCount(); i++) {
			graph.getAtom(i).setFlags(0, 65536);
		}
		// move the template's center to the origin
		DPoint3 center = mol.calcCenter();
		CTransform3D transform = new CTransform3D();
		// Translating by the negated center moves the center to the origin: with center (2, 1, 0),
		// an atom at (3, 1, 0) ends up at (1, 0, 0).
		transform.setTranslation(-center.x, -center.y, -center.z);
		mol.transform(transform);
		mol.setLocation(new DPoint3(0.0D, 0.0D, 0.0D));
	}
	
	
	
	protected SketchMode createSketchMode() {
		try {
			templateLoaded = true;
			return getEditor().createSM(load(resource), false, getPanel());
		} catch (IOException e) {
			e.printStackTrace();
		} catch (MRecordParseException e) {
			e.printStackTrace();
		}
		return null;
	}

}

/*
 * Tests of the TemplateLibrary singleton and TemplateSetLocation: loading the built-in sets,
 * saving and reading back editable template files, directories as nested sets, and the My
 * Templates set. The library is shared, so each test that uses it clears it first. Sets are added
 * with a name, a location (a classpath resource or a file URL) and a stored index.
 * sortTemplateSets orders them by that index.
 */
package beldetia.marvin.sketch.templates;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TemplateLibraryTest {

    /**
     * Pairs of set name and resource file in the order the library must list them. builtInSetsLoad
     * gives entry i the index i + 1.
     */
    static final String[][] BUILT_IN = {
	{"Generic", "generic.csmol"}, {"Rings", "rings.t"}, {"Amino Acids", "aminoacids.t"},
	{"Aromatics", "aromatics.t"}, {"Bicyclics", "bicycles.t"},
	{"Bridged Polycyclics", "bridged_polycycles.t"}, {"Crown Ethers", "crown_ethers.t"},
	{"Cycloalkanes", "cycloalkanes.t"}, {"Heterocycles", "heterocycles.t"},
	{"Polycyclics", "polycyclics.t"}, {"Homology Groups", "homologyGroups.mrv"}};

    /**
     * Returns the first template in the set whose long name equals name, or null.
     */
    static Template find(TemplateSet set, String name) {
	for (Template t : set.getTemplates()) {
	    if (name.equals(t.getLongName())) {
		return t;
	    }
	}
	return null;
    }

    /** The library loads every built-in set in index order and the molecules are right. */
    @Test
    void builtInSetsLoad() throws Exception {
	TemplateLibrary lib = TemplateLibrary.getInstance();
	lib.clear();
	// The sets are added in reverse, so the final order must come from sortTemplateSets and not
	// from the order of insertion.
	for (int i = BUILT_IN.length - 1; i >= 0; i--) {
	    lib.addCustomTemplateSet(BUILT_IN[i][0], "/beldetia/marvin/templates/" + BUILT_IN[i][1], i + 1);
	}
	lib.sortTemplateSets();
	assertEquals(11, lib.getTemplateSetCount());
	for (int i = 0; i < BUILT_IN.length; i++) {
	    TemplateSet set = lib.getTemplateSet(i);
	    assertEquals(BUILT_IN[i][0], set.getName());
	    assertFalse(set.getTemplates().isEmpty(), set.getName());
	    // Looking up the location by position and by set gives the same object.
	    assertSame(lib.getTemplateSetLocation(i), lib.getTemplateSetLocation(set));
	}
	Molecule benzene = find(lib.getTemplateSet(1), "Benzene").getMolecule();
	assertEquals(6, benzene.getAtomCount());
	assertEquals(6, benzene.getBondCount());
	int doubles = 0;
	for (int i = 0; i < 6; i++) {
	    // Bond type 2 is a double bond, and benzene's Kekulé form has three of its six bonds
	    // double.
	    doubles += benzene.getBond(i).getType() == 2 ? 1 : 0;
	}
	assertEquals(3, doubles);
	assertEquals(2, benzene.getDim());
	Template ala = find(lib.getTemplateSet(2), "Alanine");
	assertEquals("Ala", ala.getLeftAbbreviation());
	assertEquals("C[C@H](N)C(O)=O", ala.getMolecule().exportToFormat("smiles"));
	// Index 10 is Homology Groups, the last built-in set, whose Alkyl template starts with a
	// pseudo atom.
	Template alkyl = find(lib.getTemplateSet(10), "Alkyl");
	assertEquals(MolAtom.PSEUDO, alkyl.getMolecule().getAtom(0).getAtno());
	assertEquals("CHK", alkyl.getLeftAbbreviation());
	// The second argument caps the number of templates read, so three come back from a larger
	// file.
	assertEquals(3, TemplateSetLocation.importTemplates("/beldetia/marvin/templates/aminoacids.t", 3).size());
    }

    /** My Templates are saved to their file and read back with their attributes. */
    @Test
    void savedTemplatesReadBack(@TempDir Path dir) throws Exception {
	// The file does not exist yet, so the set is not valid and has no templates until save()
	// writes it.
	String loc = "file:///" + dir.resolve("mine.mrv");
	TemplateSetLocation mine = new TemplateSetLocation("My Templates", loc);
	mine.setEditable(true);
	assertFalse(mine.isValidTemplateSet());
	assertTrue(mine.getTemplateSet().getTemplates().isEmpty());
	Template t = Template.createTemplate(beldetia.formats.MolImporter.importMol("CC(=O)O"));
	t.setLongName("Acetic acid");
	t.setLeftAbbreviation("AcOH");
	t.setRightAbbreviation("HOAc");
	// The rotation unit is set as the string "60" and read back as the number 60.
	t.setRotationUnit("60");
	ArrayList<Template> list = new ArrayList<Template>();
	list.add(t);
	mine.setTemplates(list);
	mine.save();
	assertTrue(mine.isValidTemplateSet());

	ArrayList<Template> back = TemplateSetLocation.importTemplates(loc, Integer.MAX_VALUE);
	assertEquals(1, back.size());
	Template r = back.get(0);
	assertEquals("Acetic acid", r.getLongName());
	assertEquals("AcOH", r.getLeftAbbreviation());
	assertEquals("HOAc", r.getRightAbbreviation());
	assertEquals(60, r.getRotationUnit());
	// Acetic acid has four heavy atoms: C, C, O, O.
	assertEquals(4, r.getMolecule().getAtomCount());
	// A set backed by a classpath resource cannot be written, so save() throws IOException.
	assertThrows(java.io.IOException.class,
		() -> new TemplateSetLocation("Rings", "/beldetia/marvin/templates/rings.t").save());
    }

    /** A directory is a group set with a nested set per file and subdirectory. */
    @Test
    void directoryGivesNestedSets(@TempDir Path dir) throws Exception {
	Files.copy(getClass().getResourceAsStream("/beldetia/marvin/templates/rings.t"), dir.resolve("rings.t"));
	Files.createDirectory(dir.resolve("more"));
	Files.copy(getClass().getResourceAsStream("/beldetia/marvin/templates/aromatics.t"),
		dir.resolve("more").resolve("arom.t"));
	// A file that is not a template gives no set, which is why the directory yields only two
	// nested sets.
	Files.writeString(dir.resolve("readme.txt"), "not a template");
	TemplateLibrary lib = TemplateLibrary.getInstance();
	lib.clear();
	// Once sorted, index -1 ends up after Rings with index 2, so Custom is at position 1.
	lib.addCustomTemplateSet("Custom", "file:///" + dir, -1);
	lib.addCustomTemplateSet("Rings", "/beldetia/marvin/templates/rings.t", 2);
	lib.sortTemplateSets();
	assertEquals("Rings", lib.getTemplateSet(0).getName());
	TemplateSet custom = lib.getTemplateSet(1);
	assertTrue(custom.getTemplates().isEmpty());
	assertEquals(2, custom.getTemplateSets().size());
	// The subdirectory "more" comes before the file rings.t among the nested sets.
	TemplateSet group = custom.getTemplateSets().get(0);
	assertEquals("more", group.getName());
	TemplateSet arom = group.getTemplateSets().get(0);
	assertEquals(6, arom.getTemplates().size());
	// A nested set can be looked up from the top-level set by its location. It maps back to the
	// top-level location named Custom.
	assertSame(arom, custom.getTemplateSet(arom.getLocation()));
	assertSame(lib.getTemplateSetLocation("Custom"), lib.getTemplateSetLocation(arom));
	String valid = TemplateSetLocation.getValidPath("file:///" + dir);
	// getValidPath turns a directory URL into a "file:/" form ending with a slash.
	assertTrue(valid.startsWith("file:/") && valid.endsWith("/"), valid);
	assertEquals(new File(dir.toFile(), "rings.t").toURI().toString(),
		custom.getTemplateSets().get(1).getLocation());
    }

    /** Without a My Templates set, the My Templates parameter adds one at the end and fills and saves it. */
    @Test
    void myTemplatesPropertyWithoutASet(@TempDir Path home) throws Exception {
	String oldHome = System.getProperty("user.home");
	// Filling My Templates saves it under user.home, so the test uses a temporary home and
	// restores the old one.
	System.setProperty("user.home", home.toString());
	try {
	    TemplateLibrary lib = TemplateLibrary.getInstance();
	    lib.clear();
	    lib.addCustomTemplateSet("Rings", "/beldetia/marvin/templates/rings.t", 2);
	    // With only Rings present, the property adds My Templates at position 1, filled with every
	    // template of the given resource.
	    lib.setMyTemplatesProperty("/beldetia/marvin/templates/aminoacids.t");
	    int n = TemplateSetLocation.importTemplates("/beldetia/marvin/templates/aminoacids.t", Integer.MAX_VALUE).size();
	    assertEquals(2, lib.getTemplateSetCount());
	    assertEquals(1, lib.getMyTemplatesIdentifier());
	    assertEquals("My Templates", lib.getTemplateSet(1).getName());
	    assertTrue(lib.getMyTemplates().isEditable());
	    assertEquals(n, lib.getMyTemplates().getTemplates().size());
	    // Reading the "marvin.mytemplates" location back gives the same count, which shows the
	    // templates were saved.
	    assertEquals(n, TemplateSetLocation.importTemplates("marvin.mytemplates", Integer.MAX_VALUE).size());
	} finally {
	    System.setProperty("user.home", oldHome);
	}
    }

    /** A reloaded set keeps its stored index, and My Templates stays editable. */
    @Test
    void reloadedSetKeepsIndexAndEditable(@TempDir Path dir) throws Exception {
	TemplateLibrary lib = TemplateLibrary.getInstance();
	lib.clear();
	lib.addCustomTemplateSet("Rings", "/beldetia/marvin/templates/rings.t", 2);
	lib.addCustomTemplateSet("My Templates", "file:///" + dir.resolve("mine.mrv"), 12);
	lib.refreshTemplates(lib.getTemplateSet(0), 10);
	lib.refreshTemplates(lib.getMyTemplates(), 10);
	// After refreshTemplates the sets still carry their stored indices, 2 and 12.
	assertEquals(2, lib.getTemplateSetLocation(0).getIndex());
	assertEquals(12, lib.getMyTemplatesSet().getIndex());
	assertTrue(lib.getMyTemplates().isEditable());
    }

    /** Removing a set by index before My Templates keeps My Templates pointing at itself. */
    @Test
    void removingASetByIndexKeepsMyTemplates(@TempDir Path dir) throws Exception {
	TemplateLibrary lib = TemplateLibrary.getInstance();
	lib.clear();
	lib.addCustomTemplateSet("Rings", "/beldetia/marvin/templates/rings.t", 2);
	lib.addCustomTemplateSet("My Templates", "file:///" + dir.resolve("mine.mrv"), 12);
	lib.addCustomTemplateSet("Aromatics", "/beldetia/marvin/templates/aromatics.t", 13);
	// Removing Rings at position 0 moves My Templates from position 1 to 0, and its identifier
	// follows.
	lib.removeTemplateSet(0);
	assertEquals(0, lib.getMyTemplatesIdentifier());
	assertEquals("My Templates", lib.getMyTemplates().getName());
    }
}

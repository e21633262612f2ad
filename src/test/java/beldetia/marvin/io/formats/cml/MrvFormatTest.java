/*
 * Round-trips molecules through mrv with the exporter and importer and checks what survives. The
 * cases are isotope, charge and wedge, aromatic NH, query and pseudo atoms, typed properties,
 * reactions, R-groups, S-groups, document graphics and GUI properties. It also reads plain CML in
 * array form, runs molconvert on files, and expects a bond to an unknown atom to fail. ethanolIon
 * builds the shared 2D input.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.formats.MolExporter;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.MPoint;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.prop.MIntegerArrayProp;
import beldetia.struc.prop.MMoleculeProp;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolConverter;
import beldetia.struc.MPropertyContainer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import java.io.ByteArrayInputStream;

import static org.junit.jupiter.api.Assertions.*;

class MrvFormatTest {

    /**
     * Builds a C-C-O chain in 2D with 13C on atom 0, charge -1 on the oxygen and an up wedge on
     * bond 0, so that each exported feature has a value to check.
     */
    private static Molecule ethanolIon() {
        Molecule m = new Molecule();
        MolAtom c1 = new MolAtom(6, 0, 0, 0);
        MolAtom c2 = new MolAtom(6, 1.54, 0, 0);
        MolAtom o = new MolAtom(8, 2.3, 1.2, 0);
        c1.setMassno(13);
        o.setCharge(-1);
        m.add(c1);
        m.add(c2);
        m.add(o);
        // The UP stereo flag is OR-ed into the bond type.
        m.add(new MolBond(c1, c2, MolBond.SINGLE | MolBond.UP));
        m.add(new MolBond(c2, o, MolBond.SINGLE));
        m.setDim(2);
        m.setName("ethoxide");
        return m;
    }

    @Test
    void moleculeRoundTripThroughRegistry() throws Exception {
        String mrv = MolExporter.exportToFormat(ethanolIon(), "mrv");
        assertTrue(mrv.contains("<MDocument>"), mrv);
        Molecule m = MolImporter.importMol(mrv);
        // No format name is passed here, so mrv is recognised from the content.
        assertEquals("mrv", new MolInputStream(new ByteArrayInputStream(mrv.getBytes())).getFormat());
        assertEquals(3, m.getAtomCount());
        assertEquals(2, m.getBondCount());
        assertEquals("ethoxide", m.getName());
        assertEquals(13, m.getAtom(0).getMassno());
        assertEquals(-1, m.getAtom(2).getCharge());
        // STEREO1_MASK isolates the wedge flag from the bond type.
        assertEquals(MolBond.UP, m.getBond(0).getFlags() & MolBond.STEREO1_MASK);
        assertEquals(2.3, m.getAtom(2).getX(), 1e-4);
        assertEquals(2, m.getDim());
    }

    @Test
    void hydrogensOfAromaticAtomsSurvive() throws Exception {
        // Pyrrole is C4H5N, so after the round trip the formula must still count the [nH]
        // hydrogen.
        Molecule m = MolImporter.importMol("c1cc[nH]c1");
        Molecule r = MolImporter.importMol(MolExporter.exportToFormat(m, "mrv"));
        assertEquals("C4H5N", r.getFormula());
    }

    @Test
    void queryAtomsSurvive() throws Exception {
        Molecule m = ethanolIon();
        // A not-list atom over N and O with query property H = 1, and a pseudo atom aliased Pol,
        // appended as atoms 3 and 4.
        MolAtom list = new MolAtom(MolAtom.NOTLIST);
        list.setList(new int[] {7, 8});
        list.setQProp("H", 1);
        MolAtom pseudo = new MolAtom(MolAtom.PSEUDO);
        pseudo.setAliasstr("Pol");
        m.add(list);
        m.add(pseudo);
        Molecule r = MolImporter.importMol(MolExporter.exportToFormat(m, "mrv"));
        assertEquals(MolAtom.NOTLIST, r.getAtom(3).getAtno());
        assertArrayEquals(new int[] {7, 8}, r.getAtom(3).getList());
        assertEquals(1, r.getAtom(3).getQPropAsInt("H"));
        assertTrue(r.getAtom(4).isPseudo());
        assertEquals("Pol", r.getAtom(4).getAliasstr());
    }

    @Test
    void propertiesOfEachKindSurvive() throws Exception {
        Molecule m = ethanolIon();
        // The value contains <, & and the CDATA end marker ]]>, and all of them must come back
        // unchanged.
        m.setProperty("note", "a <b> & ]]> c");
        // Four property kinds: a string, an int array, an Integer object and a nested molecule.
        // Each must come back with its own type.
        m.properties().set("ints", new MIntegerArrayProp(new int[] {3, 1, 4}));
        m.setPropertyObject("count", Integer.valueOf(7));
        m.properties().set("mol", new MMoleculeProp(ethanolIon()));
        Molecule r = MolImporter.importMol(MolExporter.exportToFormat(m, "mrv"));
        assertEquals("a <b> & ]]> c", r.getProperty("note"));
        assertArrayEquals(new int[] {3, 1, 4}, (int[]) r.getPropertyObject("ints"));
        assertEquals(7, ((Integer) r.getPropertyObject("count")).intValue());
        assertEquals(3, ((Molecule) r.getPropertyObject("mol")).getAtomCount());
    }

    @Test
    void reactionRoundTrip() throws Exception {
        RxnMolecule rxn = new RxnMolecule();
        rxn.addComponent(ethanolIon(), RxnMolecule.REACTANTS);
        Molecule p = new Molecule();
        p.add(new MolAtom(8, 5, 0, 0));
        p.setDim(2);
        rxn.addComponent(p, RxnMolecule.PRODUCTS);
        String mrv = MolExporter.exportToFormat(rxn, "mrv");
        assertTrue(mrv.contains("<reactantList>"));
        // getSimplifiedMolecule is cast to RxnMolecule to reach the reactant and product counts.
        RxnMolecule r = (RxnMolecule) MolImporter.importMol(mrv).getSimplifiedMolecule();
        assertEquals(1, r.getReactantCount());
        assertEquals(1, r.getProductCount());
        assertEquals(3, r.getReactant(0).getAtomCount());
    }

    @Test
    void rgroupMoleculeRoundTrip() throws Exception {
        RgMolecule rg = new RgMolecule();
        Molecule root = ethanolIon();
        // R1 atom at x = -1, bonded to root atom 0, so it becomes atom 3 of the root.
        MolAtom r1 = new MolAtom(MolAtom.RGROUP, -1, 0, 0);
        r1.setRgroup(1);
        root.add(r1);
        root.add(new MolBond(root.getAtom(0), r1, MolBond.SINGLE));
        rg.setRoot(root);
        Molecule member = new Molecule();
        member.add(new MolAtom(17));
        // Group 1 has one member, a single chlorine atom.
        rg.addRgroup(1, member);
        String mrv = MolExporter.exportToFormat(rg, "mrv");
        RgMolecule r = (RgMolecule) MolImporter.importMol(mrv);
        assertEquals(1, r.getRgroupCount());
        assertEquals(1, r.getRgroupId(0));
        assertEquals(17, r.getRgroupMember(0, 0).getAtom(0).getAtno());
        assertEquals(1, r.getRoot().getAtom(3).getRgroup());
    }

    @Test
    void sgroupRoundTrip() throws Exception {
        Molecule m = ethanolIon();
        // An SRU bracket over atoms 0 and 1, with head-to-head connectivity "hh" and subscript n.
        Sgroup sg = new RepeatingUnitSgroup(m, "hh", Sgroup.ST_SRU);
        sg.add(m.getAtom(0));
        sg.add(m.getAtom(1));
        sg.setSubscript("n");
        Molecule r = MolImporter.importMol(MolExporter.exportToFormat(m, "mrv"));
        assertEquals(1, r.getSgroupCount());
        Sgroup s = r.getSgroup(0);
        assertEquals(Sgroup.ST_SRU, s.getType());
        assertEquals(2, s.getAtomCount());
        // The imported S-group holds the molecule's own atom objects.
        assertSame(r.getAtom(1), s.getAtom(1));
        assertEquals(Sgroup.SCN_HEAD_TO_HEAD, s.getConnectivity());
    }

    @Test
    void parseMrvGivesDocumentAndCmlArrayFormIsRead() throws Exception {
        // parseMRV returns the whole document rather than just a molecule.
        MDocument d = MDocument.parseMRV(MolExporter.exportToFormat(ethanolIon(), "mrv"));
        assertEquals(3, d.getPrimaryMolecule().getAtomCount());
        // Plain CML in array form: atom ids, elements and coordinates are space-separated lists in
        // one atomArray element. This is water, and atom 2 is a hydrogen.
        String cml = "<?xml version=\"1.0\"?>\n<cml><molecule title=\"w\"><atomArray atomID=\"a1 a2 a3\""
                + " elementType=\"O H H\" x2=\"0 1 -1\" y2=\"0 0.5 0.5\"/><bondArray>"
                + "<bond atomRefs2=\"a1 a2\" order=\"1\"/><bond atomRefs2=\"a1 a3\" order=\"1\"/>"
                + "</bondArray></molecule></cml>\n";
        Molecule w = MolImporter.importMol(cml);
        assertEquals(3, w.getAtomCount());
        assertEquals(1, w.getAtom(2).getAtno());
        assertEquals("cml", w.getInputFormat());
    }

    @Test
    void documentGraphicsSurviveParseMrv() throws Exception {
        Molecule m = ethanolIon();
        // Only m is exported below, so the text box and rectangle must reach the output through
        // the document that m belongs to.
        MDocument doc = new MDocument(m);
        MTextBox tb = new MTextBox();
        // The text box is given two points.
        tb.setPoints(new MPoint[] {new MPoint(0, 0), new MPoint(4, -2)});
        tb.setText("note");
        doc.addObject(tb);
        doc.addObject(new MRectangle(new MPoint(1, 1), new MPoint(3, 2)));
        MDocument d = MDocument.parseMRV(MolExporter.exportToFormat(m, "mrv"));
        MTextBox t = null;
        MRectangle r = null;
        for (int i = 0; i < d.getObjectCount(); i++) {
            if (d.getObject(i) instanceof MTextBox) {
                t = (MTextBox) d.getObject(i);
            } else if (d.getObject(i) instanceof MRectangle) {
                r = (MRectangle) d.getObject(i);
            }
        }
        assertEquals("note", t.getText());
        // No GUI properties were set, so the document has no GUI container.
        assertNull(d.getGUIPropertyContainer());
        // The rectangle runs from (1,1) to (3,2), and its point at index 2 has x = 3.
        assertEquals(3, r.getPoint(2).getLocation().x, 1e-6);
        assertEquals(3, d.getPrimaryMolecule().getAtomCount());
    }

    @Test
    void guiPropertiesGoToTheHeaderAndBackToTheDocument() throws Exception {
        // Using the export module directly allows GUI properties to be set before exporting. The
        // open, convert and close outputs are joined into one document.
        MrvExport exp = (MrvExport) MFileFormatUtil.createExportModule("mrv");
        MPropertyContainer gui = new MPropertyContainer();
        gui.setString("backgroundRGB", "#ffffff");
        exp.setGlobalGUIProperties(gui);
        String mrv = exp.open("mrv") + (String) exp.convert(ethanolIon()) + exp.close();
        MDocument d = MDocument.parseMRV(mrv);
        // backgroundRGB comes back on the document's GUI container.
        assertEquals("#ffffff", d.getGUIPropertyContainer().getString("backgroundRGB"));
        assertEquals(3, d.getPrimaryMolecule().getAtomCount());
    }

    /** Runs molconvert; returns its exit code. */
    private static int molconvert(String... args) {
        // mainWithoutExit ends by throwing a RuntimeException whose message is "molconvert exit:"
        // followed by the code. For example, "molconvert exit:0" gives 0.
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> MolConverter.mainWithoutExit(args));
        return Integer.parseInt(e.getMessage().substring("molconvert exit:".length()));
    }

    @Test
    void molconvertWritesAndReadsMultiRecordMrv(@TempDir Path dir) throws Exception {
        Path smi = dir.resolve("in.smi");
        // Two SMILES records, each followed by its name.
        Files.write(smi, "CC(=O)[O-] acetate\n[13CH4] methane\n".getBytes(StandardCharsets.UTF_8));
        String mrv = dir.resolve("out.mrv").toString();
        String back = dir.resolve("back.smi").toString();
        assertEquals(0, molconvert("mrv", smi.toString(), "-o", mrv));
        String text = new String(Files.readAllBytes(Paths.get(mrv)), StandardCharsets.UTF_8);
        // Splitting on <MDocument> yields one more piece than there are occurrences, so 2 means
        // two records.
        assertEquals(2, text.split("<MDocument>").length - 1, text);
        assertEquals(0, molconvert("smiles", mrv, "-o", back));
        String[] lines = new String(Files.readAllBytes(Paths.get(back)),
                StandardCharsets.UTF_8).trim().split("\n");
        assertEquals(2, lines.length);
        // The second line is methane's SMILES alone; the name was not written.
        assertEquals("[13CH4]", lines[1].trim());
        // Acetate, CC(=O)[O-], has 4 heavy atoms.
        assertEquals(4, MolImporter.importMol(lines[0]).getAtomCount());
    }

    @Test
    void badReferenceIsAnError() {
        // The bond refers to a9, which matches no atom.
        String bad = "<cml><MDocument><MChemicalStruct><molecule><atomArray><atom id=\"a1\""
                + " elementType=\"C\"/></atomArray><bondArray><bond atomRefs2=\"a1 a9\" order=\"1\"/>"
                + "</bondArray></molecule></MChemicalStruct></MDocument></cml>\n";
        assertThrows(MolFormatException.class, () -> MolImporter.importMol(bad));
    }
}

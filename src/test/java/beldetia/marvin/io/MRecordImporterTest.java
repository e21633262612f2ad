/*
 * Tests the record importer on many text formats, read from strings or from a temporary file. The
 * SDfile test reads records one by one from a seekable stream, then seeks back and skips a record.
 * Other tests cover concatenated molfiles, Rxnfiles, RDfiles, reaction and plain SMILES lines,
 * V3000, XYZ bond options, SMARTS query atoms and parse errors. Each readMol call returns the next
 * record, and null at the end of input.
 */
package beldetia.marvin.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolInputStream;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MRecordImporterTest {

    @TempDir
    Path dir;

    /** A two-atom molfile C-X with the given name. */
    static String mol(String name, String x) {
        // The counts line declares 2 atoms and 1 bond. The second atom's x of 0.8250 is read back
        // as 1.54, that is, scaled by 1.54 / 0.825, about 1.87.
        return name + "\n  test\n\n  2  1  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    0.8250    0.0000    0.0000 " + x + "   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "  1  2  1  0  0  0  0\nM  END\n";
    }

    /**
     * Three records: m1 with ID 1; m2 with an ">  <ID>" header, which has two spaces, and a
     * two-line NOTE; and m3 with no data fields.
     */
    static final String SDF = mol("m1", "O") + "> <ID>\n1\n\n$$$$\n"
        + mol("m2", "N") + ">  <ID>\n2\n\n> <NOTE>\nline a\nline b\n\n$$$$\n"
        + mol("m3", "S") + "$$$$\n";

    /**
     * Wraps UTF-8 text in a stream without naming a format, and passes no importer options.
     */
    private static MRecordImporter importer(String text) throws Exception {
        return new MRecordImporter(new MolInputStream(
            new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))), null);
    }

    /** An SDfile file: records with their data fields, then seek back and skip. */
    @Test
    void sdfRecordsSeekAndSkip() throws Exception {
        File f = dir.resolve("in.sdf").toFile();
        Files.write(f.toPath(), SDF.getBytes(StandardCharsets.UTF_8));
        // With no format given, the stream reports sdf, and the file-backed stream lets the
        // importer seek.
        MolInputStream mis = new MolInputStream(new SeekableInputStream(f), null, null, f.getPath());
        assertEquals("sdf", mis.getFormat());
        MRecordImporter ri = new MRecordImporter(mis, null);
        assertTrue(ri.isSeekable());
        // Position of the first record, used later to seek back.
        long start = ri.getFilePointer();

        // The C-O molfile gives CH4O because implicit hydrogens are counted.
        Molecule m = ri.readMol(null).getSimplifiedMolecule();
        assertEquals("m1", m.getName());
        assertEquals("CH4O", m.getFormula());
        assertEquals(1.54, m.getAtom(1).getX(), 1e-9); // MDL bond length 0.825 scaled
        Molecule m2 = ri.readMol(null);
        assertEquals("2", m2.getProperty("ID"));
        // A multi-line value keeps its line break, and the blank line ends the field.
        assertEquals("line a\nline b", m2.getProperty("NOTE"));
        // m3 has no fields, and the fourth read finds the end of input.
        assertNull(ri.readMol(null).getProperty("ID"));
        assertNull(ri.readMol(null));

        // Returns to the saved start of the first record.
        ri.seek(start, 0, 0);
        assertNotNull(ri.skipRecord());
        assertEquals("m2", ri.readMol(null).getSimplifiedMolecule().getName());

        // molfiles one after the other, the second with an empty name line
        MRecordImporter cat = importer(mol("a", "O") + mol("", "N"));
        assertEquals("CH4O", cat.readMol(null).getSimplifiedMolecule().getFormula());
        assertEquals("CH5N", cat.readMol(null).getSimplifiedMolecule().getFormula());
        // The two molfiles have no $$$$ between them and are still read as two records, then null.
        assertNull(cat.readMol(null));
    }

    /**
     * A Rxnfile becomes a reaction, a V3000 molfile is read; SMILES lines give a name and
     * CXSMILES coordinates.
     */
    @Test
    void reactionV3000AndSmilesLines() throws Exception {
        // The counts line announces 1 reactant and 1 product, each given as a molfile after $MOL.
        String rxn = "$RXN\n\n  x\n\n  1  1\n$MOL\n" + mol("r", "O") + "$MOL\n" + mol("p", "N");
        Molecule r = importer(rxn).readMol(null).getSimplifiedMolecule();
        assertTrue(r instanceof RxnMolecule);
        assertEquals(1, ((RxnMolecule) r).getReactantCount());
        assertEquals(1, ((RxnMolecule) r).getProductCount());
        // An RDfile with a molecule record carrying data field ID = 5 from $DTYPE/$DATUM, followed
        // by a reaction record.
        MRecordImporter rdf = importer("$RDFILE 1\n$DATM    01/01/26 10:00\n$MFMT\n"
            + mol("m", "N") + "$DTYPE ID\n$DATUM 5\n$RFMT\n" + rxn);
        assertEquals("5", rdf.readMol(null).getProperty("ID"));
        assertTrue(rdf.readMol(null).getSimplifiedMolecule() instanceof RxnMolecule);
        // In reaction SMILES, CC.O before >> is two reactant components.
        Molecule rs = importer("CC.O>>CO\n").readMol(null).getSimplifiedMolecule();
        assertEquals(2, ((RxnMolecule) rs).getReactantCount());

        // A V3000 molfile whose atom 2 has x 0.825 and CHG=-1. It gets the same 0.825 to 1.54
        // scaling as V2000.
        String v3 = "v3\n  test\n\n  0  0  0     0  0            999 V3000\n"
            + "M  V30 BEGIN CTAB\nM  V30 COUNTS 2 1 0 0 0\nM  V30 BEGIN ATOM\n"
            + "M  V30 1 C 0 0 0 0\nM  V30 2 O 0.825 0.5 0 0 CHG=-1\nM  V30 END ATOM\n"
            + "M  V30 BEGIN BOND\nM  V30 1 1 1 2\nM  V30 END BOND\nM  V30 END CTAB\nM  END\n";
        Molecule v = importer(v3).readMol(null).getSimplifiedMolecule();
        assertEquals("v3", v.getName());
        assertEquals(-1, v.getAtom(1).getCharge());
        assertEquals(1.54, v.getAtom(1).getX(), 1e-9);

        // The # line is skipped and the text after each SMILES becomes the name. The |(...)| block
        // gives x,y,z for each atom with z left empty.
        MRecordImporter si = importer("# comment\nCCO ethanol\nC1CC1 |(0,0,;1,0,;0,1,)| cyclopropane\n");
        Molecule a = si.readMol(null);
        assertEquals("ethanol", a.getName());
        // A line without coordinates gives dimension 0.
        assertEquals(0, a.getDim());
        Molecule b = si.readMol(null);
        assertEquals("cyclopropane", b.getName());
        assertEquals(2, b.getDim());
        assertEquals(1.0, b.getAtom(1).getX(), 1e-9);
        assertNull(si.readMol(null));

        // The bracket atom carries isotope 13 and map number 2, and [NH3+] keeps charge +1 with
        // three hydrogens.
        Molecule ch = importer("[13CH3:2][NH3+]\n").readMol(null);
        assertEquals(13, ch.getAtom(0).getMassno());
        assertEquals(2, ch.getAtom(0).getAtomMap());
        assertEquals(1, ch.getAtom(1).getCharge());
        assertEquals(3, ch.getAtom(1).getImplicitHcount());
    }

    /** XYZ: bonds from the distances, the bond cut-off and the element bond limit options. */
    @Test
    void xyzBondsFromDistances() throws Exception {
        // An XYZ file: the atom count, a title line, then one atom per line, where the lower-case
        // h is read as hydrogen. Both H atoms are 0.96 from O, while H-H is about 1.52, so exactly
        // the two O-H bonds form.
        String xyz = "3\nwater\nO 0.0 0.0 0.0\nH 0.96 0.0 0.0\nh -0.24 0.93 0.0\n";
        Molecule m = importer(xyz).readMol(null);
        assertEquals("xyz", m.getInputFormat());
        assertEquals("water", m.getName());
        assertEquals(3, m.getDim());
        assertEquals(2, m.getBondCount());
        // With the O1 option, oxygen keeps only 1 of its 2 candidate bonds.
        MRecordImporter limited = new MRecordImporter(new MolInputStream(new ByteArrayInputStream(
            xyz.getBytes(StandardCharsets.UTF_8)), "xyz"), "O1");
        assertEquals(1, limited.readMol(null).getBondCount());
        // With the cut-off option f0.5, no O-H pair at 0.96 bonds.
        MRecordImporter tight = new MRecordImporter(new MolInputStream(new ByteArrayInputStream(
            xyz.getBytes(StandardCharsets.UTF_8)), "xyz"), "f0.5");
        assertEquals(0, tight.readMol(null).getBondCount());
    }

    /** SMARTS: bracket expressions become query atoms, element lists list atoms. */
    @Test
    void smartsQueryAtoms() throws Exception {
        // The format is named as smarts. Atom 0 keeps element 6 and its bracket text as the query
        // string, while [C,N] becomes a list atom of two elements.
        Molecule m = new MRecordImporter(new MolInputStream(new ByteArrayInputStream(
            "[#6;R]C~[C,N]\n".getBytes(StandardCharsets.UTF_8)), "smarts"), null).readMol(null)
            .getSimplifiedMolecule();
        assertEquals("smarts", m.getInputFormat());
        assertEquals(6, m.getAtom(0).getAtno());
        assertEquals("#6;R", m.getAtom(0).getQuerystr());
        assertEquals(MolAtom.LIST, m.getAtom(2).getAtno());
        assertEquals(2, m.getAtom(2).getList().length);
    }

    /** A bad record gives an error with its line number; bad SMILES is reported too. */
    @Test
    void badInput() throws Exception {
        MRecordParseException e = assertThrows(MRecordParseException.class,
            () -> importer(mol("bad", "O").replace("  1  2  1", "  1  2 11")).readMol(null));
        assertEquals("Line 7 (record 1): invalid bond type 11", e.getMessage());
        // The unclosed ring and branch in C1CC( are reported as invalid SMILES.
        e = assertThrows(MRecordParseException.class, () -> importer("C1CC(\n").readMol(null));
        assertTrue(e.getMessage().contains("Invalid SMILES"), e.getMessage());
    }
}

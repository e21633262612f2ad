/*
 * Checks MolExporter directly: single molecules turned into molfile and SD text, molecules written
 * to a stream or to numbered files, and molfiles and S-groups read back. molecule() builds a small
 * charged C-C-O with an ID property. The exported text is checked line by line and then imported
 * again to compare atoms, charges, coordinates and group data. Coordinates are scaled on export
 * and scaled back on import, so checks on exported text use molfile units while checks on imported
 * molecules use the values the molecule was built with.
 */
package beldetia.formats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.marvin.io.MolExportException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MolExporterTest {

    @TempDir
    Path dir;

    /** Ethanol-like C-C-O with 2D coordinates, a charge and a property. */
    private static Molecule molecule(String name) {
        // Atoms are at x 0, 1.54 and 2.31, the oxygen at y 1.33, so the C-C bond is 1.54 long.
        Molecule m = new Molecule();
        MolAtom c1 = new MolAtom(6, 0, 0, 0);
        MolAtom c2 = new MolAtom(6, 1.54, 0, 0);
        MolAtom o = new MolAtom(8, 2.31, 1.33, 0);
        o.setCharge(-1);
        m.add(c1);
        m.add(c2);
        m.add(o);
        m.add(new MolBond(c1, c2));
        m.add(new MolBond(c2, o));
        m.setDim(2);
        m.setName(name);
        m.setProperty("ID", "7");
        return m;
    }

    /** exportToFormat: a molfile (MDL bond length, charge block) and an SDfile record. */
    @Test
    void exportToFormat() throws Exception {
        String mol = MolExporter.exportToFormat(molecule("ethoxide"), "mol");
        String[] l = mol.split("\n");
        assertEquals("ethoxide", l[0]);
        assertTrue(l[3].startsWith("  3  2  0  0  0  0"), l[3]);
        assertTrue(l[5].startsWith("    0.8250    0.0000    0.0000 C "), l[5]);
        assertTrue(mol.contains("M  CHG  1   3  -1\nM  END\n"), mol);
        // The molfile has no data block, while the SD record below carries the ID property as a
        // field.
        assertFalse(mol.contains("<ID>"));

        String sdf = MolExporter.exportToFormat(molecule("x"), "sdf");
        assertTrue(sdf.endsWith("M  END\n>  <ID>\n7\n\n$$$$\n"), sdf);

        MolExportException e = assertThrows(MolExportException.class,
            () -> MolExporter.exportToFormat(molecule("x"), "nosuchformat"));
        assertEquals("Unknown output format: nosuchformat", e.getMessage());
    }

    /** Streams: molecules one after the other, and numbered files with F_MULTIPLE_FILES. */
    @Test
    void streamAndNumberedFiles() throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        MolExporter ex = new MolExporter(bos, "sdf");
        assertEquals("sdf", ex.getFormat());
        ex.write(molecule("a"));
        ex.write(molecule("b"));
        ex.close();
        String out = bos.toString(StandardCharsets.UTF_8.name());
        // Splitting with limit -1 keeps the trailing empty piece, so pieces minus one counts the
        // record separators: two.
        assertEquals(2, out.split("\\$\\$\\$\\$\n", -1).length - 1);
        assertTrue(out.startsWith("a\n") && out.contains("$$$$\nb\n"));

        File base = dir.resolve("out.mol").toFile();
        // With F_MULTIPLE_FILES each write goes to a numbered file built from the base name, here
        // out1.mol and out2.mol, and the base file itself is never created.
        MolExporter mx = new MolExporter(base.getPath(), "mol", MolExporter.F_MULTIPLE_FILES,
            null, null);
        mx.write(molecule("first"));
        mx.write(molecule("second"));
        mx.close();
        assertTrue(Files.readString(dir.resolve("out1.mol")).startsWith("first\n"));
        assertTrue(Files.readString(dir.resolve("out2.mol")).startsWith("second\n"));
        assertFalse(base.exists());
    }

    /** V2000 and V3000 molfiles read back keep the atoms, the charge and the 2D coordinates. */
    @Test
    void molfileRoundTrip() throws Exception {
        for (String fmt : new String[] {"mol:-H", "mol:V3"}) {
            String mol = MolExporter.exportToFormat(molecule("rt"), fmt);
            // Only the V3000 text may hold this atom line, which shows the scaled oxygen position
            // and its charge.
            assertEquals(fmt.endsWith("V3"), mol.contains("M  V30 3 O 1.2375 0.7125 0.0000 0 CHG=-1"));
            Molecule back = new beldetia.marvin.io.MRecordImporter(new MolInputStream(
                new java.io.ByteArrayInputStream(mol.getBytes(StandardCharsets.UTF_8))), null)
                .readMol(null).getSimplifiedMolecule();
            assertEquals("rt", back.getName());
            assertEquals(3, back.getAtomCount());
            assertEquals(-1, back.getAtom(2).getCharge());
            // The reader scales coordinates back, so the oxygen's x returns to 2.31.
            assertEquals(2.31, back.getAtom(2).getX(), 1e-3);
            assertEquals(2, back.getDim());
        }
    }

    /**
     * S-groups in molfiles and SDfiles: a contracted superatom comes back contracted with its
     * atoms and label, a data group with its field, units, lines and (scaled) place, a repeating
     * unit with its connectivity; an expanded superatom comes back expanded. V3000 has no data
     * field type.
     */
    @Test
    void sgroupsRoundTrip() throws Exception {
        for (String fmt : new String[] {"mol", "sdf", "mol:V3"}) {
            Molecule m = new Molecule();
            MolAtom[] a = new MolAtom[5];
            // Three carbons and two oxygens along x in steps of 1.54; the last oxygen is raised to
            // y 1.33.
            int[] z = {6, 6, 6, 8, 8};
            for (int i = 0; i < a.length; i++) {
                m.add(a[i] = new MolAtom(z[i], 1.54 * i, i > 3 ? 1.33 : 0, 0));
            }
            m.add(new MolBond(a[0], a[1]));
            m.add(new MolBond(a[1], a[2]));
            // Atom 2 gets a double bond to atom 3 and a single bond to atom 4, the carboxyl group
            // the superatom covers.
            m.add(new MolBond(a[2], a[3], 2));
            m.add(new MolBond(a[2], a[4]));
            m.setDim(2);
            SuperatomSgroup sup = new SuperatomSgroup(m);
            for (int i = 2; i < 5; i++) {
                m.setSgroupParent(a[i], sup, true);
            }
            sup.setSubscript("COOH");
            // Atom 2 is the attachment point of the superatom. After contracting, only atoms 0 and
            // 1 and the superatom stay in view.
            a[2].setAttach(1);
            sup.contract(0);
            DataSgroup d = new DataSgroup(m);
            // The data group sits on atom 0, with a numeric field, units and data spread over two
            // lines.
            m.setSgroupParent(a[0], d, true);
            d.setFieldName("pKa");
            d.setFieldType(DataSgroup.DT_NUMERIC);
            d.setUnits("log");
            d.setData("4.8\nin water");
            d.setX(3.08);
            // The repeating unit holds only atom 1 and is made head-to-head.
            RepeatingUnitSgroup sru = new RepeatingUnitSgroup(m, "hh", Sgroup.ST_SRU);
            m.setSgroupParent(a[1], sru, true);

            String out = MolExporter.exportToFormat(m, fmt);
            // V3000 writes the repeating unit on one line with its atoms, crossing bonds and HH
            // connectivity. V2000 lists the three group types and then the connectivity.
            assertTrue(out.contains(fmt.endsWith("V3")
                ? "M  V30 3 SRU 0 ATOMS=(1 2) XBONDS=(2 1 2) CONNECT=HH LABEL=n\n"
                : "M  STY  3   1 SUP   2 DAT   3 SRU\nM  SCN  1   3 HH \n"), out);
            // The first three letters of the format name the importer: mol for both molfile
            // versions and sdf for the SD file.
            String imp = fmt.substring(0, 3);
            Molecule back = MolImporter.importMol(out, imp);
            // Three atoms come back because the superatom stays contracted.
            assertEquals(3, back.getAtomCount());
            assertEquals(3, back.getSgroupCount());
            SuperatomSgroup s = (SuperatomSgroup) back.getSgroup(0);
            assertTrue(s.isContracted());
            assertEquals("COOH", s.getSubscript());
            assertEquals(3, s.getAtomCount());
            assertEquals(1, s.getAttachAtoms()[0].getAttach());
            assertTrue(s.getSuperAtom().isBoundTo(back.getAtom(1)));
            DataSgroup db = (DataSgroup) back.getSgroup(1);
            assertEquals("pKa", db.getFieldName());
            // V3000 output has no field type, so it comes back as unspecified.
            assertEquals(fmt.endsWith("V3") ? DataSgroup.DT_UNSPEC : DataSgroup.DT_NUMERIC,
                db.getFieldType());
            assertEquals("log", db.getUnits());
            assertEquals("4.8\nin water", db.getData());
            assertEquals(3.08, db.getX(), 1e-3);
            assertTrue(db.hasAtom(back.getAtom(0)));
            Sgroup rb = back.getSgroup(2);
            assertTrue(rb instanceof RepeatingUnitSgroup && rb.hasAtom(back.getAtom(1)));
            assertEquals(Sgroup.SCN_HEAD_TO_HEAD, rb.getConnectivity());
            // After expanding, a new export and import must show all five atoms and a superatom
            // that is not contracted.
            s.expand(0);
            Molecule x = MolImporter.importMol(MolExporter.exportToFormat(back, fmt), imp);
            assertEquals(5, x.getAtomCount());
            assertFalse(((SuperatomSgroup) x.getSgroup(0)).isContracted());
        }
    }

    /** A pseudo atom keeps its alias label in V2000 and V3000 molfiles. */
    @Test
    void pseudoAtomAliasInMolfiles() throws Exception {
        for (String fmt : new String[] {"mol", "mol:V3"}) {
            Molecule m = molecule("ps");
            // The pseudo atom loses its charge and gets the alias "Ph", which must come back from
            // both molfile versions.
            m.getAtom(2).setAtno(MolAtom.PSEUDO);
            m.getAtom(2).setCharge(0);
            m.getAtom(2).setAliasstr("Ph");
            Molecule back = MolImporter.importMol(MolExporter.exportToFormat(m, fmt));
            assertEquals("Ph", back.getAtom(2).getAliasstr(), fmt);
        }
    }
}

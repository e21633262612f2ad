package beldetia.marvin.io.formats.vmn;

import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class VMNImportTest {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private void i16(int... v) {
        for (int x : v) {
            out.write(x & 0xff);
            out.write(x >> 8 & 0xff);
        }
    }

    private void str(String s, int len) {
        byte[] b = Arrays.copyOf(s.getBytes(), len);
        Arrays.fill(b, s.length(), len, (byte) ' ');
        out.write(b, 0, len);
    }

    /** The record fields before the group count, the same in every record here. */
    private void header() {
        i16(2);
        str("user", 8);
        str("M1", 12);
        str("", 64);
        str("seg", 32);
        i16(1);
        str("N", 1);
    }

    /** One group: a carbon bonded to an alanine residue (code ALA), a methyl abbreviation and an alias. */
    private byte[] record() {
        header();
        i16(1, 0, 0, 4);                 // groups; group ID, undocumented, atoms
        str("C", 4);
        i16(0, 0, 100, 70, 3);           // charge, H, X, Y, bonds
        i16(2, 1, 0, 3, 1, 0, 4, 1, 0);  // ligand (1-based), type, stereo
        for (String code : new String[] {"ALA", "Me", "Qz"}) {
            str(code, 4);
            i16(0, 0, 120, 70, 0);
        }
        i16(0, 0, 0, 0);                 // connections, position variations, moieties, attributes
        return out.toByteArray();
    }

    @Test
    void codesBecomeResiduesAbbreviationsAndAliases() throws Exception {
        MolImporter mi = new MolImporter(new ByteArrayInputStream(record()), "vmn");
        Molecule m = mi.read();
        mi.close();
        Molecule root = m.getSimplifiedMolecule();
        String[] symbols = new String[root.getAtomCount()];
        for (int i = 0; i < symbols.length; i++) {
            MolAtom a = root.getAtom(i);
            symbols[i] = a.getAliasstr() != null ? "alias:" + a.getAliasstr() : a.getSymbol();
        }
        Arrays.sort(symbols);
        // the residue and the methyl group come as superatom S-groups (here expanded)
        assertArrayEquals(new String[] {"C", "C", "C", "C", "C", "N", "O", "alias:Qz"}, symbols);
        String[] groups = new String[root.getSgroupCount()];
        for (int i = 0; i < groups.length; i++) {
            groups[i] = root.getSgroup(i).getSubscript();
        }
        Arrays.sort(groups);
        assertArrayEquals(new String[] {"Ala", "Me"}, groups);
        assertEquals(7, root.getBondCount());
    }

    /** Stereo codes 16 and 32 on a bond from the first atom give an up and a down wedge from it. */
    @Test
    void wedgeCodesKeepTheirDirection() throws Exception {
        header();
        i16(1, 0, 0, 3);                 // groups; group ID, undocumented, atoms
        str("C", 4);
        i16(0, 0, 100, 70, 2);
        i16(2, 1, 16, 3, 1, 32);         // ligand (1-based), type, stereo
        for (String symbol : new String[] {"O", "N"}) {
            str(symbol, 4);
            i16(0, 0, 120, 70, 1, 1, 1, 0);
        }
        i16(0, 0, 0, 0);
        MolImporter mi = new MolImporter(new ByteArrayInputStream(out.toByteArray()), "vmn");
        Molecule m = mi.read();
        mi.close();
        assertEquals(MolBond.UP, m.getBond(0).getStereo1(m.getAtom(0)));
        assertEquals(MolBond.DOWN, m.getBond(1).getStereo1(m.getAtom(0)));
    }
}

/*
 * Checks PDBReader on PDB text read from an in-memory ASCII stream; the read helper sets the input
 * and the fix-bond-types flag before reading one molecule. The tests cover CONECT bonds with and
 * without order fixing, distance bonding when CONECT records are absent, and rejection of
 * coordinates that are not numbers.
 */
package beldetia.marvin.io.formats.pdb;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.struc.Molecule;

/** PDBReader reads atoms, CONECT bonds (with orders) and falls back to distance bonding. */
class PDBReaderTest {

	/**
	 * C1 and C2 are 1.33 apart, while O1 is 2.17 from C2; without CONECT only the C-C pair is
	 * close enough to bond. Each CONECT line names its partner twice, which with fixing on reads
	 * as a double bond.
	 */
	private static final String ETHENE =
		"COMPND    ETHENE\n"
		+ "HETATM    1  C1  ETH A   1       0.000   0.000   0.000  1.00  0.00           C\n"
		+ "HETATM    2  C2  ETH A   1       1.330   0.000   0.000  1.00  0.00           C\n"
		+ "HETATM    3  O1  ETH A   1       3.500   0.000   0.000  1.00  0.00           O\n"
		+ "CONECT    1    2    2\n"
		+ "CONECT    2    1    1\n"
		+ "END\n";

	private static Molecule read(String pdb, boolean fix) throws Exception {
		PDBReader r = new PDBReader();
		r.setInput(new MolInputStream(new ByteArrayInputStream(pdb.getBytes("US-ASCII")), "pdb"));
		r.setFixBondTypes(fix);
		return r.read();
	}

	@Test
	void conectRecordsGiveBondsAndOrders() throws Exception {
		Molecule m = read(ETHENE, true);
		assertEquals(3, m.getAtomCount());
		assertEquals(8, m.getAtom(2).getAtno());
		assertEquals(1, m.getBondCount());
		assertEquals(2, m.getBond(0).getType());
		assertEquals(1, read(ETHENE, false).getBond(0).getType());
	}

	@Test
	void withoutConectCloseAtomsAreBonded() throws Exception {
		Molecule m = read(ETHENE.replaceAll("CONECT.*\n", ""), false);
		assertEquals(1, m.getBondCount());
	}

	@Test
	void badCoordinatesAreRejected() {
		assertThrows(MolFormatException.class, () -> read(
			"ATOM      1  C   ALA A   1       x.000   0.000   0.000  1.00  0.00           C\n", false));
	}
}

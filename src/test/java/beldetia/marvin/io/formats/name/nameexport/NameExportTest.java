package beldetia.marvin.io.formats.name.nameexport;

import beldetia.formats.MolExporter;
import beldetia.license.LicenseException;
import beldetia.marvin.io.formats.name.NameExport;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Structure to name: the namer behind the licence check is driven directly; the licensed entry
 * points refuse without a licence.
 */
class NameExportTest {

    /** Builds a molecule: atoms as space separated symbols, bonds as "i-j", "i=j" or "i#j". */
    private static Molecule mol(String atoms, String bonds) {
        // Atom indices in bonds are 0-based in the order the symbols are listed; "5#6" joins atoms
        // 5 and 6 with bond type 3.
        Molecule m = new Molecule();
        for (String s : atoms.split(" ")) {
            m.add(new MolAtom(MolAtom.numOf(s)));
        }
        for (String b : bonds.split(" ")) {
            // The operator is found by trying '-', then '=', then '#'.
            int k = b.indexOf('-') > 0 ? b.indexOf('-') : b.indexOf('=') > 0 ? b.indexOf('=') : b.indexOf('#');
            int type = b.charAt(k) == '-' ? 1 : b.charAt(k) == '=' ? 2 : 3;
            m.add(new MolBond(m.getAtom(Integer.parseInt(b.substring(0, k))),
                    m.getAtom(Integer.parseInt(b.substring(k + 1))), type));
        }
        return m;
    }

    private static String name(Molecule m) {
        // SubstitutiveNamer is called directly, which avoids the licence check of the public entry
        // points.
        return new SubstitutiveNamer(m).getName();
    }

    @Test
    void chainsAndSuffixes() {
        assertEquals("ethanol", name(mol("C C O", "0-1 1-2")));
        assertEquals("2-methylpropan-1-ol", name(mol("C C C C O", "0-1 1-2 1-3 0-4")));
        assertEquals("buta-1,3-diene", name(mol("C C C C", "0=1 1-2 2=3")));
        assertEquals("acetic acid", name(mol("C C O O", "0-1 1=2 1-3")));
        assertEquals("hexanenitrile", name(mol("C C C C C C N", "0-1 1-2 2-3 3-4 4-5 5#6")));
    }

    @Test
    void oneCarbonParentAndAcidInASubstituentChain() {
        // every position of methane is the same: no locants
        assertEquals("dichloromethane", name(mol("Cl C Cl", "0-1 1-2")));
        // an acid carbon in a substituent chain is cited as oxo and hydroxy
        assertEquals("4-(2-hydroxy-2-oxoethyl)benzoic acid",
                name(mol("C C C C C C C O O C C O O", "0=1 1-2 2=3 3-4 4=5 5-0 0-6 6=7 6-8 3-9 9-10 10=11 10-12")));
    }

    @Test
    void ringsAndSubstitutedRings() {
        assertEquals("cyclohexanone", name(mol("C C C C C C O", "0-1 1-2 2-3 3-4 4-5 5-0 0=6")));
        assertEquals("benzoic acid", name(mol("C C C C C C C O O", "0=1 1-2 2=3 3-4 4=5 5-0 0-6 6=7 6-8")));
        assertEquals("pyridin-3-ol", name(mol("N C C C C C O", "0=1 1-2 2=3 3-4 4=5 5-0 2-6")));
        assertEquals("1,2-dichlorobenzene", name(mol("C C C C C C Cl Cl", "0=1 1-2 2=3 3-4 4=5 5-0 0-6 1-7")));
        // lowest locants for the suffix first, then for the prefix
        assertEquals("3-chlorophenol", name(mol("C C C C C C O Cl", "0=1 1-2 2=3 3-4 4=5 5-0 0-6 4-7")));
        // Nitro in charge-separated form: N+ double-bonded to one O and single-bonded to an O-.
        Molecule nitro = mol("C C C C C C C C C C N O O", "0=1 1-2 2=3 3-4 4=5 5-0 0-6 6-7 7-8 7-9 3-10 10=11 10-12");
        nitro.getAtom(10).setCharge(1);
        nitro.getAtom(12).setCharge(-1);
        // The 2-methylpropyl group is on atom 0 and the nitro on atom 3, para, giving locants 1
        // and 4.
        assertEquals("1-(2-methylpropyl)-4-nitrobenzene", name(nitro));
    }

    @Test
    void unsupportedStructureIsAnError() {
        // pyrimidine: heterocycles other than pyridine, furan and thiophene are beyond the namer
        assertThrows(IUPACNamer.UnsupportedError.class, () -> name(mol("N C N C C C", "0=1 1-2 2=3 3-4 4=5 5-0")));
    }

    @Test
    void licensedEntryPointsRefuseWithoutLicence() {
        assertThrows(LicenseException.class,
                () -> IUPACNamer.generateName(mol("C C O", "0-1 1-2"), 0, true, null));
        // No licence is present here, so the licensed export refuses.
        assertFalse(new NameExport().isLicensed());
        assertThrows(LicenseException.class, () -> MolExporter.exportToFormat(mol("C C O", "0-1 1-2"), "name"));
    }
}

package beldetia.marvin.io.formats.name.nameimport;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.marvin.io.formats.name.nameimport.lex.NameLexer;
import beldetia.marvin.io.formats.name.nameimport.parse.IUPACParserCore;
import beldetia.naming.NameFormatException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Name to structure: the lexer, the parser core and the dictionaries (the licensed entry points
 * refuse without a licence, so the core is driven directly).
 */
class NameImportTest {

    /** Lexes and parses a systematic name and builds its molecule. */
    private static Molecule parse(String name) throws NameFormatException {
        // Drives the core parser directly, because the licensed reader throws LicenseException
        // without a licence (see the last test).
        return IUPACParserCore.parseTokens(NameLexer.parse(Standardize.get(name), false)).getMolecule();
    }

    /**
     * Builds a molecule: atoms as space separated symbols, bonds as "i-j", "i=j" or "i#j".
     */
    private static Molecule mol(String atoms, String bonds) {
        Molecule m = new Molecule();
        // Atom i of the string becomes atom i of the molecule, so bond indices are 0-based
        // positions in this list.
        for (String s : atoms.split(" ")) {
            m.add(new MolAtom(MolAtom.numOf(s)));
        }
        // The bonds string must hold at least one bond: an empty string splits to one empty token,
        // which has no bond sign and fails.
        for (String b : bonds.split(" ")) {
            // Requiring an index above 0 finds the sign after the first atom number. For "10=11":
            // no '-', '=' at 2, so atoms 10 and 11. With no sign at all, k is -1 and charAt
            // throws.
            int k = b.indexOf('-') > 0 ? b.indexOf('-') : b.indexOf('=') > 0 ? b.indexOf('=') : b.indexOf('#');
            // Bond types 1, 2 and 3 stand for single, double and triple, matching the three signs.
            int type = b.charAt(k) == '-' ? 1 : b.charAt(k) == '=' ? 2 : 3;
            m.add(new MolBond(m.getAtom(Integer.parseInt(b.substring(0, k))),
                    m.getAtom(Integer.parseInt(b.substring(k + 1))), type));
        }
        return m;
    }

    /**
     * The atoms with their hydrogens, charges and neighbours (bond, element, hydrogens), sorted:
     * equal for the same constitution written in any atom order or Kekulé form.
     */
    private static String signature(Molecule m) {
        // Aromatizes a clone, so the molecule under test is left as it is and any Kekulé form of a
        // ring gives the same bonds.
        Molecule c = m.cloneMolecule();
        c.aromatize();
        List<String> atoms = new ArrayList<String>();
        for (int i = 0; i < c.getAtomCount(); ++i) {
            MolAtom a = c.getAtom(i);
            List<String> nb = new ArrayList<String>();
            for (int j = 0; j < a.getBondCount(); ++j) {
                MolAtom o = a.getLigand(j);
                nb.add(a.getBond(j).getType() + o.getSymbol() + o.getImplicitHcount());
            }
            Collections.sort(nb);
            // For the oxygen of ethanol this is "O1/0[1C2]": one H, charge 0, a single bond to a
            // carbon with two H.
            atoms.add(a.getSymbol() + a.getImplicitHcount() + "/" + a.getCharge() + nb);
        }
        // Sorting the atom strings makes the result independent of atom numbering.
        Collections.sort(atoms);
        return atoms.toString();
    }

    /**
     * Not JUnit's reference check: this compares constitution through signature().
     */
    private static void assertSame(Molecule expected, Molecule actual) {
        assertEquals(signature(expected), signature(actual));
    }

    @Test
    void chainsWithSuffixesAndSubstituents() throws Exception {
        assertSame(mol("C C O", "0-1 1-2"), parse("ethanol"));
        assertSame(mol("C C C C O", "0-1 1-2 1-3 0-4"), parse("2-methylpropan-1-ol"));
        assertSame(mol("C C C C", "0-1 1=2 2-3"), parse("but-2-ene"));
        assertSame(mol("C C C C C C", "0=1 1-2 2=3 3-4 4-5"), parse("hexa-1,3-diene"));
        assertSame(mol("C C C O O", "0-1 1-2 2=3 2-4"), parse("propanoic acid"));
        assertSame(mol("C C C C Cl", "0-1 1-2 2-3 1-4"), parse("2-chlorobutane"));
    }

    @Test
    void ringsAndAromatics() throws Exception {
        assertSame(mol("C C C C C C O", "0-1 1-2 2-3 3-4 4-5 5-0 0=6"), parse("cyclohexanone"));
        // The ring is written in one Kekulé form; signature() aromatizes both sides, so the other
        // form would match too.
        assertSame(mol("C C C C C C C O O", "0=1 1-2 2=3 3-4 4=5 5-0 0-6 6=7 6-8"), parse("benzoic acid"));
        assertSame(mol("C C C C C C Cl Cl", "0=1 1-2 2=3 3-4 4=5 5-0 0-6 1-7"), parse("1,2-dichlorobenzene"));
        // Atom 6 is the ring-bound carbon of propan-2-yl, and atoms 7 and 8 are its methyls.
        assertSame(mol("C C C C C C C C C", "0=1 1-2 2=3 3-4 4=5 5-0 0-6 6-7 6-8"), parse("propan-2-ylbenzene"));
        assertSame(mol("C C C C C C C C Cl", "0=1 1-2 2=3 3-4 4=5 5-0 0-6 6-7 7-8"), parse("(2-chloroethyl)benzene"));
    }

    @Test
    void traditionalNameComesFromTheDictionary() throws Exception {
        // Traditional names come from the dictionary lookup, not from the systematic parser.
        Molecule m = Dictionary.getTraditionalDict().convert("toluene");
        assertNotNull(m);
        assertSame(mol("C C C C C C C", "0=1 1-2 2=3 3-4 4=5 5-0 0-6"), m);
    }

    /** Unique SMILES of a molecule. */
    private static String unique(Molecule m) {
        // Unique SMILES give the same string for the same molecule in any atom order; trim drops
        // the line end.
        return m.toFormat("smiles:u").trim();
    }

    @Test
    void systematicConverterKeepsChargesAndStereoThroughItsCxsmilesRoundTrip() throws Exception {
        SystematicNameConverter c = new SystematicNameConverter();
        // The nitro group is compared in its charge-separated form, so the charges must survive
        // the conversion.
        assertEquals(unique(MolImporter.importMol("C[N+]([O-])=O", "smiles")), unique(c.convert("nitromethane")));
        // The stereo must come through too: a name with the opposite descriptor would give a
        // different unique SMILES.
        assertEquals(unique(MolImporter.importMol("C[C@@H](O)CC", "smiles")), unique(c.convert("(2R)-butan-2-ol")));
        assertEquals(unique(MolImporter.importMol("C/C=C/C", "smiles")), unique(c.convert("(2E)-but-2-ene")));
    }

    @Test
    void malformedNamesAreRejected() {
        SystematicNameConverter c = new SystematicNameConverter();
        // an unknown word part
        assertThrows(NameFormatException.class, () -> c.convert("ethanolxyz"));
        // three locants for two chloro groups
        assertThrows(NameFormatException.class, () -> c.convert("1,2,3-dichlorobenzene"));
        // three double bonds and two places for them
        assertThrows(NameFormatException.class, () -> c.convert("butatriene"));
    }

    @Test
    void licensedEntryPointRefusesWithoutLicence() {
        // The licence is checked before parsing, so even a valid name is refused.
        assertThrows(LicenseException.class, () -> IUPACNameReader.importName("ethanol"));
        // the "name" format of the registry goes through the same check
        assertThrows(LicenseException.class, () -> MolImporter.importMol("ethanol", "name"));
    }
}

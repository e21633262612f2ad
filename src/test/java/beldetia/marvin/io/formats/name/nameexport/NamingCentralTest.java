package beldetia.marvin.io.formats.name.nameexport;

import beldetia.formats.MolImporter;
import beldetia.marvin.io.formats.name.nameimport.SystematicNameConverter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The part-based naming engine behind the licence check (NameExportTest covers the check):
 * NamingCentral.getName and getNumbering on structures read from SMILES.
 */
class NamingCentralTest {

    private static Molecule smiles(String s) throws Exception {
        // The format is named, so the input is never taken for another format.
        return MolImporter.importMol(s, "smiles");
    }

    private static String name(String s) throws Exception {
        return new NamingCentral().getName(smiles(s));
    }

    @Test
    void namesChainsRingsSubstitutedRingsAndGroups() throws Exception {
        assertEquals("ethanol", name("CCO"));
        assertEquals("2-methylpropan-1-ol", name("CC(C)CO"));
        assertEquals("cyclohexanone", name("O=C1CCCCC1"));
        assertEquals("1,2-dichlorobenzene", name("Clc1ccccc1Cl"));
        assertEquals("benzoic acid", name("OC(=O)c1ccccc1"));
        assertEquals("4-oxobutanoic acid", name("O=CCCC(=O)O"));
        assertEquals("buta-1,3-diene", name("C=CC=C"));
        // methanal: the aldehyde carbon has two hydrogens
        assertEquals("formaldehyde", name("C=O"));
    }

    @Test
    void lowestLocantsPrefixOrderAndRetainedRings() throws Exception {
        // suffix before prefixes, then the prefixes, cited alphabetically
        assertEquals("2-methylcyclohexan-1-ol", name("CC1CCCCC1O"));
        assertEquals("4-(2-methylpropan-2-yl)phenol", name("CC(C)(C)c1ccc(O)cc1"));
        assertEquals("2-(pentyloxy)ethan-1-ol", name("CCCCCOCCO"));
        assertEquals("2-[4-(2-methylpropyl)phenyl]propanoic acid", name("CC(C)Cc1ccc(cc1)C(C)C(=O)O"));
        assertEquals("methoxybenzene", name("COc1ccccc1"));
        assertEquals("3-methyl-1H-indole", name("Cc1c[nH]c2ccccc12"));
        assertEquals("naphthalene-1-carboxylic acid", name("OC(=O)c1cccc2ccccc12"));
        assertEquals("tetracene", name("c1ccc2cc3cc4ccccc4cc3cc2c1"));
        // the symmetric numberings of a retained ring, Hantzsch-Widman rings, N-locants
        assertEquals("furan-2-carbaldehyde", name("O=Cc1ccco1"));
        assertEquals("oxan-4-ol", name("OC1CCOCC1"));
        assertEquals("4-methyl-1,3-thiazole", name("Cc1cscn1"));
        assertEquals("N-ethyl-N-methylaniline", name("CCN(C)c1ccccc1"));
        assertEquals("4-nitrophenol", name("O=[N+]([O-])c1ccc(O)cc1"));
        assertEquals("cycloocta-1,3,5,7-tetraene", name("C1=CC=CC=CC=C1"));
        // one "en" before "yne" takes no linking "a"; a saturated six-membered ring with N ends in "inane"
        assertEquals("pent-1-en-4-yne", name("C=CCC#C"));
        assertEquals("1,4-oxazinane", name("C1COCCN1"));
    }

    @Test
    void saltsAndEstersCiteCationOrAlkylThenAnion() throws Exception {
        assertEquals("sodium chloride", name("[Na+].[Cl-]"));
        assertEquals("sodium acetate", name("[Na+].CC([O-])=O"));
        assertEquals("calcium dichloride", name("[Ca+2].[Cl-].[Cl-]"));
        assertEquals("lithium hydride", name("[Li+].[H-]"));
        assertEquals("ethanaminium chloride", name("CC[NH3+].[Cl-]"));
        assertEquals("ethyl acetate", name("CCOC(C)=O"));
        assertEquals("dimethyl butanedioate", name("COC(=O)CCC(=O)OC"));
        assertEquals("sodium phenolate", name("[O-]c1ccccc1.[Na+]"));
        assertEquals("2-hydroxy-N,N,N-trimethylethan-1-aminium chloride", name("OCC[N+](C)(C)C.[Cl-]"));
        // the salt names the name import's dictionary holds lead back to the salts
        for (String salt : new String[] {"[Na+].[Cl-]", "[K+].[Cl-]", "CCOC(C)=O"}) {
            Molecule m = smiles(salt);
            String n = new NamingCentral().getName(m);
            // The name must convert back to a structure equal to the input.
            assertTrue(Util.equal(m, beldetia.marvin.io.formats.name.nameimport.Dictionary.getTraditionalDict().convert(n)), n);
        }
    }

    @Test
    void stereoDescriptor() throws Exception {
        assertEquals("(2S)-butan-2-ol", name("C[C@H](O)CC"));
        // CIP E/Z of double bonds, cited with R/S in locant order; none where the bond has no stereo
        assertEquals("(2Z)-but-2-ene", name("C/C=C\\C"));
        assertEquals("(2E)-but-2-enoic acid", name("C/C=C/C(=O)O"));
        assertEquals("(1Z)-1,2-dichloroethene", name("Cl/C=C\\Cl"));
        assertEquals("(2S,3E)-pent-3-en-2-ol", name("C[C@H](O)/C=C/C"));
        assertEquals("cyclohexene", name("C1CCC=CC1"));
        assertEquals("but-2-ene", name("CC=CC"));
        // the name import reads the descriptor back
        for (String s : new String[] {"C/C=C/C", "CC/C=C/C", "C/C=C\\C"}) {
            String n = name(s);
            // Unique SMILES ("smiles:u") gives equal strings for equal structures, including the
            // double-bond stereo.
            assertEquals(smiles(s).toFormat("smiles:u").trim(),
                    new SystematicNameConverter().convert(n).toFormat("smiles:u").trim(), n);
        }
    }

    @Test
    void traditionalNamesFromTheDictionaryWhenAsked() throws Exception {
        try {
            // Options is shared state; it is reset in finally so the other tests still get
            // systematic names.
            Options.traditional();
            assertEquals("acetone", name("CC(C)=O"));
            assertEquals("ethylene glycol", name("OCCO"));
        } finally {
            Options.resetToDefault();
        }
        // After the reset the systematic name is back.
        assertEquals("propan-2-one", name("CC(C)=O"));
    }

    @Test
    void numberingOfParentAndSubstituents() throws Exception {
        // 3-methylbutanoic acid: the chain is numbered from the acid carbon, the methyl on its own
        Molecule m = smiles("CC(C)CC(=O)O");
        // SMILES order C0 C1 C2 C3 C4(=O5) O6: the acid carbon C4 is 1, C3 is 2, C1 is 3, C0 is 4,
        // the methyl C2 is 1 on its own, and the oxygens are 0.
        assertArrayEquals(new int[] {4, 3, 1, 2, 1, 0, 0}, NamingCentral.getNumbering(m));
        Molecule n = smiles("Oc1cccc2ccccc12");
        // Locants are written into the atoms' alias strings; atom 10 is the fusion carbon next to
        // atom 1.
        assertTrue(NamingCentral.numberMolecule(n, true));
        assertEquals("8a", n.getAtom(10).getAliasstr());
        assertEquals("1", n.getAtom(1).getAliasstr());
    }

    @Test
    void unsupportedStructuresFail() throws Exception {
        // an N-substituted amide, and two radical centres
        IUPACNamer.Error e = assertThrows(IUPACNamer.Error.class, () -> name("CC(=O)NC"));
        // getName reports an unsupported structure as an Error whose cause is UnsupportedError.
        assertTrue(e.getCause() instanceof IUPACNamer.UnsupportedError);
        Molecule m = smiles("CCC");
        m.getAtom(0).setRadical(MolAtom.RAD1);
        m.getAtom(2).setRadical(MolAtom.RAD1);
        assertThrows(IUPACNamer.Error.class, () -> new NamingCentral().getName(m));
        // the namer entry tries the substitutive namer where the engine refuses, else fails
        assertEquals("4-methoxy-4-oxobutanoic acid", IUPACNamer.name(smiles("COC(=O)CCC(=O)O")));
        assertThrows(IUPACNamer.Error.class, () -> IUPACNamer.name(smiles("C1CCC2(CC1)CCCC2")));
        // one radical centre is named by its free valence
        m.getAtom(2).setRadical(MolAtom.RAD_OFF);
        m.getAtom(2).setImplicitHcount(-1);
        assertEquals("propyl", new NamingCentral().getName(m));
    }
}

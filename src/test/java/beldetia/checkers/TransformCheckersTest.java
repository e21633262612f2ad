package beldetia.checkers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.result.TransformCheckerResult;
import beldetia.fixers.AromaticNOxideFixer;
import beldetia.fixers.DiazoniumFixer;
import beldetia.fixers.NitroFixer;
import beldetia.fixers.NitroneFixer;
import beldetia.fixers.TertiaryNOxideFixer;
import beldetia.fixers.TransformFixer;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

/**
 * The SMARTS checkers find the drawing of a group they look for and pass the other drawing; the
 * reaction fixers turn the first drawing into one the checker passes.
 */
class TransformCheckersTest {

    /**
     * The cast throws unless the checker reports a TransformCheckerResult. The count is the number
     * of matches, not of atoms. The right drawing must give no result at all.
     */
    static void assertFinds(TransformChecker checker, StructureCheckerErrorType type, int count,
            String wrong, String right) throws Exception {
        StructureCheckerResult r = checker.check1(MolImporter.importMol(wrong));
        assertEquals(type, r.getErrorType(), wrong);
        assertEquals(count, ((TransformCheckerResult) r).getSearchResults().size(), wrong);
        assertNull(checker.check1(MolImporter.importMol(right)), right);
    }

    /** The fixer turns the wrong drawing into the right one, which the checker passes. */
    static void assertFixes(TransformChecker checker, TransformFixer fixer, String wrong, String right) throws Exception {
        Molecule m = MolImporter.importMol(wrong);
        // The fixer gets the result of checking m itself, so it edits m in place. The check and
        // the comparison below see that edited molecule.
        assertTrue(fixer.fix(checker.check1(m)), wrong);
        assertNull(checker.check1(m), wrong);
        // Both sides go through the same "smiles:u" export, so the comparison does not depend on
        // how the two strings order their atoms.
        assertEquals(MolImporter.importMol(right).toFormat("smiles:u"), m.toFormat("smiles:u"), wrong);
    }

    @Test
    void transformCheckers() throws Exception {
        // One match per nitro group: the para drawing has two.
        assertFinds(new NitroChecker(), StructureCheckerErrorType.NITRO, 2,
                "[O-][N+](=O)c1ccc(cc1)[N+]([O-])=O", "O=N(=O)c1ccccc1");
        // The charge-free drawing with a triple bond is the one reported.
        assertFinds(new AzideChecker(), StructureCheckerErrorType.AZIDE, 1, "CN=N#N", "CN=[N+]=[N-]");
        assertFinds(new SulfoxideChecker(), StructureCheckerErrorType.SULFOXIDE, 1, "C[S+](C)([O-])=O", "CS(C)(=O)=O");
        assertFinds(new AromaticNOxideChecker(), StructureCheckerErrorType.AROMATIC_NOXIDE, 1,
                "O=n1ccccc1", "[O-][n+]1ccccc1");
        // [#7;X4]: the nitroso N has two connections; one match per [#6] neighbour
        assertFinds(new TertiaryNOxideChecker(), StructureCheckerErrorType.TERTIARY_NOXIDE, 3, "CCN(C)(C)=O", "CN=O");
    }

    @Test
    void transformFixer() throws Exception {
        assertFixes(new NitroChecker(), new NitroFixer(), "[O-][N+](=O)c1ccccc1", "O=N(=O)c1ccccc1");
    }

    /** Reactions with unmapped atoms on both sides and [#n] atoms keep the rest of the molecule. */
    @Test
    void chargeSeparatingFixers() throws Exception {
        assertFixes(new NitroneChecker(), new NitroneFixer(), "CN(=C)=O", "C[N+]([O-])=C");
        assertFixes(new DiazoniumChecker(), new DiazoniumFixer(), "C1=CC=CC=C1N=[N+]", "N#[N+]c1ccccc1");
        assertFixes(new TertiaryNOxideChecker(), new TertiaryNOxideFixer(), "CCN(C)(C)=O", "CC[N+](C)(C)[O-]");
        assertFixes(new AromaticNOxideChecker(), new AromaticNOxideFixer(), "Cc1cccc[n]1=O", "Cc1cccc[n+]1[O-]");
    }
}

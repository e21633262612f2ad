package beldetia.checkers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.result.TransformCheckerResult;
import beldetia.fixers.NitroFixer;
import beldetia.fixers.TransformFixer;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

/**
 * The SMARTS checkers find the drawing of a group they look for and pass the other drawing; the
 * reaction fixers turn the first drawing into one the checker passes.
 */
class TransformCheckersTest {

    static void assertFinds(TransformChecker checker, StructureCheckerErrorType type, int count,
            String wrong, String right) throws Exception {
        StructureCheckerResult r = checker.check1(MolImporter.importMol(wrong));
        assertEquals(type, r.getErrorType(), wrong);
        assertEquals(count, ((TransformCheckerResult) r).getSearchResults().size(), wrong);
        assertNull(checker.check1(MolImporter.importMol(right)), right);
    }

    static void assertFixes(TransformChecker checker, TransformFixer fixer, String wrong, int charge) throws Exception {
        Molecule m = MolImporter.importMol(wrong);
        int atoms = m.getAtomCount();
        assertTrue(fixer.fix(checker.check1(m)), wrong);
        assertNull(checker.check1(m), wrong);
        assertEquals(atoms, m.getAtomCount(), wrong);
        int sum = 0;
        for (int i = 0; i < m.getAtomCount(); i++) {
            sum += Math.abs(m.getAtom(i).getCharge());
        }
        assertEquals(charge, sum, wrong);
    }

    @Test
    void transformCheckers() throws Exception {
        assertFinds(new NitroChecker(), StructureCheckerErrorType.NITRO, 2,
                "[O-][N+](=O)c1ccc(cc1)[N+]([O-])=O", "O=N(=O)c1ccccc1");
        assertFinds(new AzideChecker(), StructureCheckerErrorType.AZIDE, 1, "CN=N#N", "CN=[N+]=[N-]");
        assertFinds(new SulfoxideChecker(), StructureCheckerErrorType.SULFOXIDE, 1, "C[S+](C)([O-])=O", "CS(C)(=O)=O");
        assertFinds(new AromaticNOxideChecker(), StructureCheckerErrorType.AROMATIC_NOXIDE, 1,
                "O=n1ccccc1", "[O-][n+]1ccccc1");
    }

    @Test
    void transformFixer() throws Exception {
        assertFixes(new NitroChecker(), new NitroFixer(), "[O-][N+](=O)c1ccccc1", 0);
    }
}

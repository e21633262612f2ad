/*
 * Tests CheckerRunnerImpl together with its configuration readers. The XML and action-string
 * readers turn configurations into named checker lists, dropping entries they cannot build. A
 * runner with a checker refuses to check or fix without a license, while a runner with an empty
 * configuration succeeds, in both the blocking and the background form of checking. Fixers are
 * looked up from a registry by the error type of a result, and fix(result) applies them to the
 * result's molecule.
 */
package beldetia.checkers.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.DefaultExternalStructureCheckerResult;
import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.configuration.reader.ActionStringBasedConfigurationReader;
import beldetia.checkers.runner.configuration.reader.XMLBasedConfigurationReader;
import beldetia.fixers.ContractGroupFixer;
import beldetia.fixers.ExpandGroupFixer;
import beldetia.fixers.RemoveAtomFixer;
import beldetia.fixers.StructureFixer;
import beldetia.fixers.UngroupFixer;
import beldetia.license.LicenseException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class CheckerRunnerImplTest {

    /**
     * Builds a two-atom C-O molecule with heavy atoms only, placed 1.5 apart. Each test builds a
     * fresh one because the fixers change the molecule in place.
     */
    static Molecule methanol() {
        Molecule m = new Molecule();
        m.add(new MolAtom(6, 0, 0, 0));
        m.add(new MolAtom(8, 1.5, 0, 0));
        m.add(new MolBond(m.getAtom(0), m.getAtom(1)));
        return m;
    }

    static List<String> names(List<StructureChecker> checkers) {
        List<String> names = new ArrayList<String>();
        for (StructureChecker c : checkers) {
            names.add(c.getName());
        }
        return names;
    }

    @Test
    void configurationsGiveNamedCheckers() {
        // The unknown NoSuchChecker element is dropped, so only two names come back; the lonley
        // attribute is used exactly as spelled.
        String xml = "<checkers><IsotopeChecker/><ExplicitHydrogenChecker lonley=\"true\"/><NoSuchChecker/></checkers>";
        assertEquals(Arrays.asList("Isotope", "Explicit Hydrogen"),
                names(new XMLBasedConfigurationReader(new ByteArrayInputStream(xml.getBytes())).getCheckerList()));
        // unknown ids (formerly mapped to classes that do not exist) are skipped
        assertEquals(Arrays.asList("Bond Length", "Molecule Charge"),
                names(new ActionStringBasedConfigurationReader("bondLength..valence..moleculeCharge->x").getCheckerList()));
        // parameters for a checker without a Map constructor: skipped, no null in the list
        assertEquals(Arrays.asList("Explicit Hydrogen"),
                names(new ActionStringBasedConfigurationReader("isotope:a=b..explicitH:lonley=true").getCheckerList()));
    }

    @Test
    void checkingRefusesWithoutLicense() throws InterruptedException {
        // The configured isotope checker needs a license, so both checkAndWait and fix throw
        // LicenseException.
        CheckerRunner runner = new CheckerRunnerImpl(new ActionStringBasedConfigurationReader("isotope"));
        runner.setMolecule(methanol());
        assertThrows(LicenseException.class, runner::checkAndWait);
        assertThrows(LicenseException.class, runner::fix);
        // An empty action string gives no checkers, so nothing needs a license: the result list is
        // empty and fix() reports true.
        CheckerRunner empty = new CheckerRunnerImpl(new ActionStringBasedConfigurationReader(""));
        empty.setMolecule(methanol());
        assertTrue(empty.checkAndWait().isEmpty());
        assertTrue(empty.fix());
        // check() runs in a background thread and reports its end as the "checking" property
        CountDownLatch done = new CountDownLatch(1);
        // The latch is released by the first change of the "checking" property. The await caps the
        // wait at 10 seconds before the result list is read.
        empty.addPropertyChangeListener("checking", e -> done.countDown());
        empty.check();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertTrue(empty.getResultList().isEmpty());
    }

    @Test
    void fixersFromTheRegistry() {
        CheckerRunner runner = new CheckerRunnerImpl(new ActionStringBasedConfigurationReader(""));
        Molecule m = methanol();
        MolAtom o = m.getAtom(1);
        // A hand-made ATTACHED_DATA result that flags the oxygen atom; the registry picks fixers
        // by this error type.
        StructureCheckerResult data = new DefaultStructureCheckerResult(new ArrayList<MolAtom>(Arrays.asList(o)),
                new ArrayList<MolBond>(), StructureCheckerErrorType.ATTACHED_DATA, m, "", "n", "n", "", null);
        List<StructureFixer> fixers = runner.getFixers(data);
        assertEquals(1, fixers.size());
        assertSame(RemoveAtomFixer.class, fixers.get(0).getClass());
        assertEquals("Remove atoms", fixers.get(0).getName());
        // RemoveAtomFixer deletes the flagged oxygen, so the molecule drops from 2 atoms to 1.
        assertTrue(runner.fix(data));
        assertEquals(1, m.getAtomCount());

        StructureCheckerResult group = new DefaultStructureCheckerResult(new ArrayList<MolAtom>(), new ArrayList<MolBond>(),
                StructureCheckerErrorType.ABBREVIATED_GROUP, m, "", "n", "n", "", null);
        // Fixer classes are gathered into a set, so the order in which the registry returns the
        // three group fixers does not matter.
        HashSet<Class<?>> classes = new HashSet<Class<?>>();
        for (StructureFixer f : runner.getFixers(group)) {
            classes.add(f.getClass());
        }
        assertEquals(new HashSet<Class<?>>(Arrays.asList(UngroupFixer.class, ExpandGroupFixer.class, ContractGroupFixer.class)), classes);
        // no fixer: nothing to do
        StructureCheckerResult isotope = new DefaultStructureCheckerResult(new ArrayList<MolAtom>(), new ArrayList<MolBond>(),
                StructureCheckerErrorType.ISOTOPE, m, "", "n", "n", "", null);
        // ISOTOPE has no fixer in the registry, so fix returns false instead of throwing.
        assertEquals(false, runner.fix(isotope));
        // An external result carrying its own code, MY_CODE, matches no registry entry and gets an
        // empty fixer list.
        StructureCheckerResult external = new DefaultExternalStructureCheckerResult(new ArrayList<MolAtom>(), new ArrayList<MolBond>(),
                m, "", "n", "n", "", "MY_CODE", null);
        assertTrue(runner.getFixers(external).isEmpty());
    }
}

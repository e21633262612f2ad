/*
 * Runs HitFinderController over a list of SMILES targets. A producer gives each target its list
 * index as id, and the factory gives each worker a substructure finder. Matching ids are read in
 * chunks through getAvailableNewHits until an empty chunk. start begins the run and stop ends it,
 * and stop also reports a finder's failure.
 */
package beldetia.util.hitfinder;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.jchem.db.DatabaseSearchException;
import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.MolSearchOptions;
import beldetia.struc.Molecule;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import org.junit.jupiter.api.Test;

class HitFinderControllerTest {
    private static final String ENV = "StructureSearchForInternalMolSearchLicenseEnvironment";

    private static Molecule smiles(String s) throws Exception {
        Molecule m = new Molecule();
        new SmilesImport().readMol(s, m);
        return m;
    }

    /** Inputs are the SMILES of the list, their ids the list indexes. */
    private static HitFinderInputProducer<String> producer(List<String> targets) {
        Iterator<String> it = targets.iterator();
        int[] next = {0};
        // null marks the end of the list. The one-element array lets the lambda raise the id
        // counter, so the ids are 0, 1, 2 in list order.
        return () -> it.hasNext() ? new HitFinderInput<String>(next[0]++, it.next()) : null;
    }

    /** A substructure search of the query in each target, one MolSearch per worker. */
    private static HitFinderFactory<String> substructure(String query) {
        // The factory is called for each worker. Each call makes its own MolSearch with the query
        // set once, and the returned finder reuses it for every target that worker gets.
        return () -> {
            MolSearch s = new MolSearch();
            s.setLicenseEnvironment(ENV);
            s.setSearchOptions(new MolSearchOptions(2));
            s.setQuery(smiles(query));
            return target -> {
                s.setTarget(smiles(target));
                return s.isMatching();
            };
        };
    }

    @Test
    void controllerFindsSubstructureHitsInChunks() throws Exception {
        List<String> targets = Arrays.asList("CCO", "CCC", "OCCO", "CN", "CCCO", "c1ccccc1", "CO");
        HitFinderController<String> c = new HitFinderController<String>(3, producer(targets), substructure("CO"));
        c.start();
        TreeSet<Integer> hits = new TreeSet<Integer>();
        int[] chunk;
        // An empty chunk ends the loop. Each chunk may hold at most 2 ids, and TreeSet.add
        // returning false would show a repeated id.
        while ((chunk = c.getAvailableNewHits(2)).length > 0) {
            assertTrue(chunk.length <= 2);
            for (int id : chunk) {
                assertTrue(hits.add(id));
            }
        }
        c.stop();
        // A carbon-oxygen bond occurs in CCO, OCCO, CCCO and CO, which are indexes 0, 2, 4 and 6;
        // CCC, CN and benzene have none.
        assertEquals(new TreeSet<Integer>(Arrays.asList(0, 2, 4, 6)), hits);
    }

    @Test
    void hitFinderErrorReachesTheReaderAndStop() throws Exception {
        HitFinderFactory<String> failing = () -> target -> {
            throw new IllegalStateException("bad " + target);
        };
        HitFinderController<String> c = new HitFinderController<String>(2, producer(Arrays.asList("C", "N")), failing);
        c.start();
        // The controller cancels the run before it records the error, so a reader woken by the
        // cancel may see the end of the hits instead of the error; stop() always reports it.
        try {
            // Either result is accepted: an empty chunk when the reader is woken by the cancel, or
            // the error itself.
            assertEquals(0, c.getAvailableNewHits(10).length);
        } catch (DatabaseSearchException e) {
            // The finder's exception is wrapped twice in what the reader receives.
            assertTrue(e.getCause().getCause() instanceof IllegalStateException);
        }
        ExecutionException e = assertThrows(ExecutionException.class, c::stop);
        // stop's cause may be the finder's exception itself or a wrapper around it.
        assertTrue(e.getCause() instanceof IllegalStateException || e.getCause().getCause() instanceof IllegalStateException);
    }
}

package beldetia.checkers;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.result.TransformCheckerResult;
import beldetia.formats.MolImporter;
import beldetia.marvin.modules.SubstructureSearch;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Chemical group (its structure) check.
 */
public abstract class TransformChecker extends AbstractStructureChecker {

    /**
     * Part of the chemical group to check.
     */
    private Molecule query;

    /**
     * Creates a Transform Checker.
     * @param errorType Type of error if the checker finds error.
     */
    public TransformChecker(StructureCheckerErrorType errorType) {
        super(errorType);
        // getQuerySmarts is called from the constructor, before subclass fields are set, so
        // implementations must return a constant.
        final ByteArrayInputStream bais =
                new ByteArrayInputStream(getQuerySmarts().getBytes());
        try {
            final MolImporter importer = new MolImporter(bais);
            importer.setQueryMode(true);
            this.query = importer.read();
        } catch (IOException ex) {
            // A query that cannot be read leaves query null, and check1 then reports no error for
            // every molecule.
            this.query = null;
        }
    }

    /**
     * Returns the query smarts.
     */
    protected abstract String getQuerySmarts();

    /**
     * It counts all errors and store them in the {@code resultAtoms} of
     * {@link StructureCheckerResult} in a list.
     *
     * @param molecule molecule to test. In case of reaction it is the reactant
     * part of the reaction.
     * @return the processed result with the found errors. if there is no error
     * then it returns {@code null}.
     */
    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        if (query != null) {
            try {
                SubstructureSearch stss = new SubstructureSearch();
                // Aromatization runs on a clone so the caller's molecule keeps its bond types;
                // match indices still refer to the same atom order, so they are mapped back to the
                // original atoms.
                Molecule mh = molecule.cloneMolecule();
                stss.setQuery(query);
                mh.aromatize();
                stss.setTarget(mh);
                boolean found = stss.findFirst();
                List<MolAtom> resultAtoms = new ArrayList<MolAtom>();
                List<MolBond> resultBonds = new ArrayList<MolBond>();

                List<int[]> matchMaps = new ArrayList<int[]>();
                while (found) {
                    int[] match = stss.getResult();
                    matchMaps.add(match);
                    // All matched atoms are added, so an atom shared by two matches appears twice
                    // in resultAtoms.
                    for (int i = 0; i < match.length; i++) {
                        resultAtoms.add(molecule.getAtom(match[i]));
                    }

                    found = stss.findNext();
                }
                if (resultAtoms.size() > 0) {
                    // The error count is the number of matches, not atoms; two sulfine matches
                    // give count 2 and four atoms.
                    return new TransformCheckerResult(resultAtoms, resultBonds,
                            errorType, molecule, getErrorDescription(matchMaps.size()), getName(), getLocalMenuName(),
                            getHelpText(), matchMaps, getIcon());

                }
            } catch (SubstructureSearch.SearchException ex) {
            }
        }

        return null;
    }
}

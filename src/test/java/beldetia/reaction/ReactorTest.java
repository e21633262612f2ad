/*
 * Builds an amidation reaction from three SMILES parts and checks how Reactor, Reaction and
 * ReactionSearcher accept or reject reactions and find reactant hits. smiles parses into a fresh
 * Molecule, and amidation places the acid and amine as reactants and the amide as product. The
 * searcher tests use ReactorOptions with the same constructor arguments, once with caching
 * switched on.
 */
package beldetia.reaction;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.license.LicenseException;
import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import org.junit.jupiter.api.Test;

/**
 * The "Reactor" licence is granted to no caller in this build: the reactor refuses, while its
 * reactant search (run under the structure search grant it uses internally) finds the hits.
 */
class ReactorTest {

    private static Molecule smiles(String s) throws Exception {
        Molecule m = new Molecule();
        new SmilesImport().readMol(s, m);
        return m;
    }

    /** [C:1](=O)O + [N:2] >> [C:1](=O)[N:2] */
    private static RxnMolecule amidation() throws Exception {
        // The second argument of addComponent sets the role, 0 for a reactant and 1 for a product,
        // giving two reactants and one product.
        RxnMolecule rxn = new RxnMolecule();
        rxn.addComponent(smiles("[C:1](=O)O"), 0);
        rxn.addComponent(smiles("[N:2]"), 0);
        rxn.addComponent(smiles("[C:1](=O)[N:2]"), 1);
        return rxn;
    }

    @Test
    void reactorRefusesWithoutLicenceAndItsSearcherFindsTheHits() throws Exception {
        Reactor r = new Reactor();
        r.setReaction(amidation());
        assertEquals(2, r.getReactantCount());
        assertFalse(r.isLicensed());
        Molecule[] reactants = {smiles("CC(=O)O"), smiles("CN")};
        // Setting the reaction passes without the licence, but supplying reactants throws
        // LicenseException; an empty reaction, or a string with no reaction arrow, throws
        // ReactionException instead.
        assertThrows(LicenseException.class, () -> r.setReactants(reactants));
        assertThrows(ReactionException.class, () -> r.setReaction(new RxnMolecule()));
        r.setReactionString("[C:1](=O)O.[N:2]>>[C:1](=O)[N:2]", "amide");
        assertEquals(2, r.getReactantCount());
        assertEquals(1, r.getProductCount());
        assertThrows(ReactionException.class, () -> r.setReactionString("CCO"));

        Reaction reaction = new Reaction(amidation(), "amide");
        ReactionSearcher s = new ReactionSearcher(reaction,
            new ReactorOptions(0, 0, 0, null, false, false, false, null, null, null));
        s.setTargets(reactants);
        assertTrue(s.find());
        HitData[] hd = s.getHitData();
        // Map 1 of the acid query matches atom index 1 of CC(=O)O, its carbonyl carbon, and map 2
        // matches atom 1 of CN, its nitrogen; a second find returns false since this pair gives
        // only one hit.
        assertEquals(1, hd[0].getTargetAtom(1));
        assertEquals(1, hd[1].getTargetAtom(2));
        assertFalse(s.find());
    }

    @Test
    void cachedHitsOfAReusedReactantAreNotFoundTwice() throws Exception {
        ReactorOptions o = new ReactorOptions(0, 0, 0, null, false, false, false, null, null, null);
        o.setCached(true);
        ReactionSearcher s = new ReactionSearcher(new Reaction(amidation(), "amide"), o);
        Molecule diacid = smiles("OC(=O)CC(=O)O");
        s.setTargets(new Molecule[] {diacid, smiles("CN")});
        assertTrue(s.find());   // only the first acid group is searched and cached
        s.setTargets(new Molecule[] {diacid, smiles("CCN")});
        int n = 0;
        while (s.find()) {
            n++;
        }
        assertEquals(2, n);     // one hit for each acid group
    }

    @Test
    void fusedReactionHasOneReactantQueryAndIsSetOnTheReactor() throws Exception {
        Reaction fused = new Reaction("amide");
        // Passing true fuses the two reactant queries into one: the acid's three atoms and the
        // amine's one make four.
        fused.setReaction(amidation(), true);
        assertEquals(1, fused.getReactantCount());
        assertEquals(4, fused.getReactants()[0].getAtomCount());
        assertEquals(1, fused.getProductCount());
        Reactor r = new Reactor();
        r.setReaction(fused);
        assertEquals(1, r.getReactantCount());
        // An empty reaction is rejected when set on a Reaction, and an empty Reaction is rejected
        // when set on the reactor.
        assertThrows(ReactionException.class, () -> new Reaction().setReaction(new RxnMolecule(), false));
        assertThrows(ReactionException.class, () -> r.setReaction(new Reaction()));
    }
}

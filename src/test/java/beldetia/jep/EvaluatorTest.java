/*
 * Compiles expression strings with one shared Evaluator against a context class and evaluates them
 * on molecule, atom and reaction contexts. The tests cover built-in functions, the rewritten
 * dotted and keyword syntax, parse error messages, and an Evaluator built from an XML
 * configuration file. Most tests build acetate through one helper so that atom indexes and
 * expected values stay fixed.
 */
package beldetia.jep;

import beldetia.jep.context.AtomContext;
import beldetia.jep.context.MolContext;
import beldetia.jep.context.ReactionContext;
import beldetia.nfunk.jep.ParseException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class EvaluatorTest {

    /**
     * Built once for the whole class; compiled expressions do not keep it bound to a single
     * context.
     */
    private static Evaluator ev;

    @BeforeAll
    static void init() throws ParseException {
        ev = new Evaluator();
    }

    /** Acetate: CC(=O)[O-]. */
    private static Molecule acetate() {
        Molecule m = new Molecule();
        MolAtom c1 = new MolAtom(6), c2 = new MolAtom(6), o1 = new MolAtom(8), o2 = new MolAtom(8);
        m.add(c1);
        m.add(c2);
        m.add(o1);
        m.add(o2);
        m.add(new MolBond(c1, c2));
        MolBond d = new MolBond(c2, o1);
        d.setType(2);
        m.add(d);
        m.add(new MolBond(c2, o2));
        o2.setCharge(-1);
        m.valenceCheck();
        return m;
    }

    private static Object eval(String expr, ChemContext ctx) throws ParseException {
        // Compiles against the context's runtime class, which sets the symbols the expression may
        // use. Each call compiles again.
        return ev.compile(expr, ctx.getClass()).evaluate(ctx);
    }

    @Test
    void moleculeFunctionsGiveCountsChargeAndElementalAnalysis() throws ParseException {
        MolContext ctx = new MolContext(acetate());
        assertEquals(59.044, ((Number) eval("mass()", ctx)).doubleValue(), 0.01);
        assertEquals(59.013, ((Number) eval("exactMass()", ctx)).doubleValue(), 0.001);
        assertEquals("C2H3O2-", eval("formula()", ctx));
        assertEquals(-1, ((Number) eval("formalCharge()", ctx)).intValue());
        assertEquals(4, ((Number) eval("atomCount()", ctx)).intValue());
        assertEquals(5.0, eval("max(1, 5, 3)", ctx));
        // The inner eval gives one charge per atom, and min of those is the -1 of atom 3.
        assertEquals(-1.0, eval("min(eval('charge()'))", ctx));
        assertFalse(ev.compile("hasValenceError()", MolContext.class).evaluate_boolean(ctx));

        // Five carbon neighbours go past carbon's valence. No valenceCheck is called here, yet
        // has_valence_error still reports the error.
        Molecule bad = new Molecule(); // a carbon with five carbons
        MolAtom c = new MolAtom(6);
        bad.add(c);
        for (int i = 0; i < 5; i++) {
            MolAtom n = new MolAtom(6);
            bad.add(n);
            bad.add(new MolBond(c, n));
        }
        assertTrue(ev.compile("has_valence_error(mol)", MolContext.class).evaluate_boolean(new MolContext(bad)));
        // The formula is given as an argument, so the result does not depend on the context's
        // acetate.
        assertEquals("C 52.14%, H 13.13%, O 34.73%", eval("elementalAnalysis('C2H6O', 'composition')", ctx));
        // A context made by the factory starts empty and gets its molecule afterwards.
        MolContext fc = CTFactory.createMolContext();
        fc.setMolecule(acetate());
        // The function name alone, without parentheses, is enough as an expression.
        assertEquals(-1.0, CTFactory.createChemJEP(CTFactory.createEvaluator(), "formalCharge", MolContext.class)
                .evaluate_double(fc));
    }

    @Test
    void documentedSyntaxIsRewritten() throws ParseException {
        MolContext ctx = new MolContext(acetate());
        // The dotted mol.name form is rewritten into a function call on the context molecule.
        assertEquals(false, eval("mol.has_valence_error", ctx));
        assertEquals("C2H3O2", eval("mol.formula('neutral')", ctx));
        // Parsed as (not false and -1 == -1) or 0, which is true.
        assertTrue(ev.compile("not hasValenceError() and formalCharge() == -1 or 0", MolContext.class)
                .evaluate_boolean(ctx));
        // The selection returns an int[] of atom indexes, and only atom 3 is negative.
        assertArrayEquals(new int[] {3}, (int[]) eval("select([?] : charge([?]) < 0)", ctx));
        // Atoms 2 and 3 are the oxygens, so the count is 2.
        assertEquals(2, ((Number) eval("count(select([?] : atno([?]) == 8))", ctx)).intValue());
    }

    @Test
    void atomContextFunctions() throws ParseException {
        AtomContext ctx = new AtomContext();
        ctx.setMolecule(acetate());
        // Atom 3, the charged oxygen, becomes the current atom that charge() reads.
        ctx.setAtom(3);
        assertEquals(-1.0, ev.compile("charge()", AtomContext.class).evaluate_double(ctx));
        // in() tests whether the current atom 3 is among the selected oxygens {2, 3}.
        assertTrue(ev.compile("in(select([?] : atno() == 8))", AtomContext.class).evaluate_boolean(ctx));
        assertEquals("3-1", eval("atoms(0, 2)", ctx));
        // Atoms 2 and 3 tie on atomic number 8, and the lower index is returned.
        assertEquals(2, ((Number) eval("maxAtom('atno()')", ctx)).intValue()); // the first oxygen
        assertArrayEquals(new int[] {0, 1}, (int[]) eval("select(mol, [?] : atno([?]) == 6)", ctx));
    }

    @Test
    void atomIndexBeforeATrailingMoleculeIsEvaluated() throws ParseException {
        MolContext ctx = new MolContext(acetate());
        // With an atom index and a molecule, eval gives a one-element double array holding atom
        // 3's charge.
        assertArrayEquals(new double[] {-1.0}, (double[]) eval("eval('charge()', 3, mol)", ctx));
    }

    @Test
    void reactionContext() throws ParseException {
        Molecule acid = acetate();
        // Clearing the charge and checking valence again gives the oxygen a hydrogen, which turns
        // acetate into acetic acid.
        acid.getAtom(3).setCharge(0);
        acid.valenceCheck();
        ReactionContext ctx = new ReactionContext();
        ctx.setReactants(new Molecule[] {acetate()});
        ctx.setProducts(new Molecule[] {acid});
        // The product differs from the reactant only by that hydrogen, so the mass difference is
        // about 1.008.
        assertEquals(1.008, ev.compile("mass(product(0)) - mass(reactant(0))", ReactionContext.class)
                .evaluate_double(ctx), 0.001);
        assertEquals(0, ((Number) eval("product(0).formalCharge", ctx)).intValue());
        assertEquals("C2H3O2-", eval("reactant(0).formula", ctx));
    }

    @Test
    void errorsGiveParseExceptionsWithMessages() {
        // A syntax error keeps the parser's message, which names the unexpected token.
        ParseException syntax = assertThrows(ParseException.class,
                () -> ev.compile("mass() +* 2", MolContext.class));
        assertTrue(syntax.getMessage().contains("Encountered \"*\""), syntax.getMessage());
        assertEquals("Undefined function: foo",
                assertThrows(ParseException.class, () -> ev.compile("foo(1)", MolContext.class)).getMessage());
        assertTrue(assertThrows(ParseException.class, () -> ev.compile("'abc", MolContext.class))
                .getMessage().startsWith("Unterminated string"));
        // A context with no molecule set fails with a ParseException naming the missing symbol;
        // the atom context below does the same for atom.
        assertEquals("Undefined symbol: mol",
                assertThrows(ParseException.class, () -> eval("mol()", new MolContext())).getMessage());
        assertEquals("Undefined symbol: atom",
                assertThrows(ParseException.class, () -> eval("charge(atom())", new AtomContext())).getMessage());
    }

    @Test
    void configurationFileGivesConstantsMacrosAndLeavesOutMissingClasses(@TempDir Path dir) throws Exception {
        File cfg = dir.resolve("ct.xml").toFile();
        // The configuration has a constant, a function mapped to a class, a function whose class
        // cannot be loaded, and a one-parameter macro.
        Files.writeString(cfg.toPath(), "<Evaluator>"
                + "<Constant ID='limit' Value='2.5'/>"
                + "<Function ID='formalCharge' Class='beldetia.jep.function.FormalCharge'/>"
                + "<Function ID='gone' Class='beldetia.jep.function.NoSuchFunction'/>"
                + "<Macro ID='twice' Params='x' Expression='2 * x'><Description>doubles</Description></Macro>"
                + "</Evaluator>");
        Evaluator e = new Evaluator(cfg);
        // The constant is stored as the string "2.5" and not as a number.
        assertEquals("2.5", e.getSymbolTable().get("limit"));
        // The function with the class that cannot be loaded is dropped, and loading goes on
        // without it.
        assertFalse(e.getFunctionData().containsKey("gone"));
        assertEquals(CTFunctionData.MACRO, e.getFunctionData().get("twice").getFunctionType());
        // Acetate's formal charge is -1, so twice gives -2, and adding the 2.5 limit gives 0.5.
        assertEquals(0.5, e.compile("twice(formalCharge) + limit", MolContext.class)
                .evaluate_double(new MolContext(acetate())));
        // mass is not listed in this file, so an Evaluator built from it does not know it.
        assertThrows(ParseException.class, () -> e.compile("mass()", MolContext.class));
    }
}

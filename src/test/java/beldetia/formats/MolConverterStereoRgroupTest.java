/*
 * Runs the converter's command line on stereo input in V3000 molfiles and CXSMILES, on 0D stereo
 * through MRV and CML, on R-group definitions and on explicit hydrogens, checking the SMILES each
 * gives. write() saves input into the temporary folder and returns its path. convert() runs one
 * conversion, requires exit code 0 and returns the output text. Expected strings show the writer's
 * normal form, such as C(O)=O for a carboxyl group.
 */
package beldetia.formats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** molconvert on stereo read through CDK, 0D stereo in MRV/CML and R-group definitions. */
class MolConverterStereoRgroupTest {

    @TempDir
    Path dir;

    /**
     * mainWithoutExit reports its exit code by throwing a RuntimeException whose message starts
     * with "molconvert exit:"; the number after the prefix is returned.
     */
    private static int molconvert(String... args) {
        RuntimeException e = assertThrows(RuntimeException.class,
            () -> MolConverter.mainWithoutExit(args));
        assertTrue(e.getMessage().startsWith("molconvert exit:"), e.getMessage());
        return Integer.parseInt(e.getMessage().substring("molconvert exit:".length()));
    }

    private String write(String name, String text) throws Exception {
        Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8));
        return dir.resolve(name).toString();
    }

    private String convert(String fmt, String in) throws Exception {
        // The output file is named after the format with ':' replaced by '_', so format options
        // still give a valid file name. A repeated format overwrites the earlier file.
        String out = dir.resolve("out." + fmt.replace(':', '_')).toString();
        assertEquals(0, molconvert(fmt, in, "-o", out));
        return new String(Files.readAllBytes(Path.of(out)), StandardCharsets.UTF_8);
    }

    /** V3000 wedges (CFG=1 up, CFG=3 down) and CXSMILES with coordinates keep the centre. */
    @Test
    void v3000AndCxsmilesKeepStereo() throws Exception {
        // Six atoms with the wedge on bond 2, from atom 2 to the nitrogen. Atom 6 carries a -1
        // charge.
        String v3 = "\n  handmade\n\n  0  0  0     0  0            999 V3000\n"
            + "M  V30 BEGIN CTAB\nM  V30 COUNTS 6 5 0 0 0\nM  V30 BEGIN ATOM\n"
            + "M  V30 1 C 3.6276 1.2375 0.0000 0\nM  V30 2 C 2.9131 1.6500 0.0000 0\n"
            + "M  V30 3 N 2.9131 2.4750 0.0000 0\nM  V30 4 C 2.1987 1.2375 0.0000 0\n"
            + "M  V30 5 O 2.1987 0.4125 0.0000 0\nM  V30 6 O 1.4842 1.6500 0.0000 0 CHG=-1\n"
            + "M  V30 END ATOM\nM  V30 BEGIN BOND\nM  V30 1 1 2 1\nM  V30 2 1 2 3 CFG=1\n"
            + "M  V30 3 1 2 4\nM  V30 4 2 4 5\nM  V30 5 1 4 6\nM  V30 END BOND\n"
            + "M  V30 END CTAB\nM  END\n";
        // Two records in one SD file, the second with CFG=3 in place of CFG=1, must give opposite
        // configurations at the centre.
        assertEquals("C[C@H](N)C([O-])=O\nC[C@@H](N)C([O-])=O\n", convert("smiles",
            write("a.sdf", v3 + "$$$$\n" + v3.replace("CFG=1", "CFG=3") + "$$$$\n")));
        // The coordinate block gives one x,y pair per atom. With the parity already in the SMILES,
        // the same centre must come back.
        assertEquals("C[C@H](N)C([O-])=O\n", convert("smiles", write("a.cxsmi",
            "C[C@H](N)C([O-])=O |(6.77,2.31,;5.44,3.08,;5.44,4.62,;4.1,2.31,;4.1,0.77,;2.77,3.08,)|\n")));
    }

    /** SMILES to MRV and CML without cleaning (0D) and back keeps the parity and E/Z. */
    @Test
    void zeroDStereoThroughMrvAndCml() throws Exception {
        // One input has a stereocentre and one has a trans double bond next to an isotope-labelled
        // carbon.
        String in = write("in.smi", "C[C@H](N)C(=O)O\nF/C=C/[13CH2]Cl\n");
        for (String f : new String[] {"mrv", "cml"}) {
            String out = dir.resolve("o." + f).toString();
            assertEquals(0, molconvert(f, in, "-o", out));
            // F\C=C\ is the same trans arrangement as the input's F/C=C/, written in the other
            // direction.
            assertEquals("C[C@H](N)C(O)=O\nF\\C=C\\[13CH2]Cl\n", convert("smiles", out), f);
        }
    }

    /** An R atom with definitions is written as its members, each as itself, in SMARTS. */
    @Test
    void rgroupDefinitionsToSmarts() throws Exception {
        // The R atom points to R-group 1, whose two members are a single fluorine and a single
        // chlorine.
        String mrv = write("rg.mrv", "<cml><MDocument><MChemicalStruct><molecule molID=\"m1\">"
            + "<atomArray><atom id=\"a1\" elementType=\"C\"/><atom id=\"a2\" elementType=\"C\"/>"
            + "<atom id=\"a3\" elementType=\"R\" rgroupRef=\"1\"/></atomArray><bondArray>"
            + "<bond atomRefs2=\"a1 a2\" order=\"1\"/><bond atomRefs2=\"a2 a3\" order=\"1\"/>"
            + "</bondArray></molecule><Rgroup rgroupID=\"1\">"
            + "<molecule molID=\"m2\"><atomArray><atom id=\"a1\" elementType=\"F\"/></atomArray>"
            + "</molecule><molecule molID=\"m3\"><atomArray><atom id=\"a1\" elementType=\"Cl\"/>"
            + "</atomArray></molecule></Rgroup></MChemicalStruct></MDocument></cml>\n");
        for (String f : new String[] {"smarts", "smiles"}) {
            String out = convert(f, mrv);
            // Both SMARTS and SMILES output must end with the R atom written as a list of
            // recursive SMARTS, one per member.
            assertTrue(out.endsWith("C[$(F),$(Cl)]\n"), out);
        }
    }

    /** An explicit H written first or between the ligands keeps the configuration of the centre. */
    @Test
    void explicitHydrogenKeepsConfiguration() throws Exception {
        // Two orders of the same neighbours must give the same output line twice.
        assertEquals("[H][C@](C)(N)C(O)=O\n[H][C@](C)(N)C(O)=O\n", convert("smiles",
            write("h.smi", "[H][C@](C)(N)C(O)=O\nC[C@](N)([H])C(O)=O\n")));
    }
}

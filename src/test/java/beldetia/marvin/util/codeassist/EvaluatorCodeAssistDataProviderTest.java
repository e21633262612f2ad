/*
 * Checks what the expression code-assist offers. The provider for the molecule context must list
 * registered functions with their descriptions, examples and signatures, constants, and the
 * keywords in a fixed order. The macro helper must read user macros from a tab-separated file.
 */
package beldetia.marvin.util.codeassist;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class EvaluatorCodeAssistDataProviderTest {

    @Test
    void listsRegisteredFunctionsConstantsAndKeywords() throws Exception {
        EvaluatorCodeAssistDataProvider p = new EvaluatorCodeAssistDataProvider(CodeAssistDataProvider.Context.MOLECULE);
        Map<String, Completable> items = new HashMap<String, Completable>();
        // Items are collected by name, so a later item with the same name replaces an earlier one
        // in the map.
        for (Iterator<Completable> it = p.getItemIterator(); it.hasNext();) {
            Completable c = it.next();
            items.put(c.getName(), c);
        }
        Completable mass = items.get("mass");
        assertEquals(Completable.CompletableType.FUNCTION, mass.getType());
        assertEquals("The molecular weight.", mass.getDescription());
        assertTrue(mass.getExample().contains("mass() > 200"), mass.getExample());
        // toString gives the signature, with the optional argument in square brackets.
        assertEquals("mass([Molecule molecule])", mass.toString());
        assertTrue(items.containsKey("hasValenceError"));
        assertTrue(items.containsKey("filter"));
        assertEquals(Completable.CompletableType.CONSTANT, items.get("pi").getType());
        List<String> keywords = new ArrayList<String>();
        p.getKeywordIterator().forEachRemaining(keywords::add);
        // Exactly these three keywords, in this order.
        assertEquals(List.of("and", "or", "not"), keywords);
    }

    @Test
    void macrosAreReadFromTheMacroFile(@TempDir Path dir) throws Exception {
        File f = dir.resolve("m.txt").toFile();
        // The first line holds name, expression and description separated by tabs, and its
        // expression contains a literal backslash-n ("\\n" in Java source). The second line has no
        // tabs and is not a macro.
        Files.writeString(f.toPath(), "heavy\tcount(select([?] : atno([?]) > 1))\\nand more\theavy atoms\nnot a macro\n");
        CodeAssistMacrosHelper h = new CodeAssistMacrosHelper(f);
        h.readMacros();
        assertEquals(1, h.getMacros().size());
        UserDefinedCompletable m = (UserDefinedCompletable) h.getMacros().get(0);
        assertEquals("heavy", m.getName());
        // The literal backslash-n from the file comes back as a real line break in the expression.
        assertEquals("count(select([?] : atno([?]) > 1))\nand more", m.getExpression());
        assertEquals("heavy atoms", m.getDescription());
        assertEquals(Completable.CompletableType.USER_DEFINED, m.getType());
    }
}

/*
 * Writes five carboxylic acids with ID1 and pKa1 properties to an SD file, plus a one-line model
 * file, in a temporary folder, then runs pKaTeaching.calculatepKaIncrements on them. It checks the
 * output under pKaReg: an increments file for the O_H1 group and the removal of its helper data
 * file. It also expects one prediction line and one cross-validation line per acid.
 */
package beldetia.calculations;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.struc.Molecule;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class pKaTeachingTest {

    @TempDir
    Path dir;

    @Test
    void learnsIncrementsAndWritesPredictionsAndCrossValidation() throws Exception {
        // Each row gives the SMILES, the ID1 property and the pKa1 property, in that order.
        String[][] acids = {{"CC(=O)O", "4", "4.76"}, {"CCC(=O)O", "5", "4.87"},
            {"ClCC(=O)O", "5", "2.86"}, {"OC(=O)c1ccccc1", "1", "4.20"}, {"FC(F)(F)C(=O)O", "7", "0.23"}};
        StringBuilder sdf = new StringBuilder();
        for (String[] a : acids) {
            Molecule m = new Molecule();
            new SmilesImport().readMol(a[0], m);
            m.setProperty("ID1", a[1]);
            m.setProperty("pKa1", a[2]);
            sdf.append(MolExporter.exportToFormat(m, "sdf"));
        }
        File in = dir.resolve("acids.sdf").toFile();
        Files.writeString(in.toPath(), sdf.toString());
        File model = dir.resolve("model.txt").toFile();
        Files.writeString(model.toPath(), "O_H1 base 4.8\n");

        pKaTeaching.calculatepKaIncrements(new MolImporter(in, "sdf"), dir.toString(), model.toString());

        Path reg = dir.resolve("pKaReg");
        assertTrue(Files.exists(reg.resolve("O_H1/increments0.txt")));
        assertFalse(Files.exists(reg.resolve("O_H1/O_H1.d")), "helper data removed");
        List<String> pred = Files.readAllLines(reg.resolve("predictions1.txt"));
        assertEquals(5, pred.size());
        for (String line : pred) {
            String[] f = line.split("\t");
            // The third and fourth tab-separated fields of each prediction line must agree within
            // 0.3.
            assertEquals(Double.parseDouble(f[2]), Double.parseDouble(f[3]), 0.3, line);
        }
        // One leave-one-out line per acid, five in all.
        assertEquals(5, Files.readAllLines(reg.resolve("LOOCV.txt")).size());
    }
}

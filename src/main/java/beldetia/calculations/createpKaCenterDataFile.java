package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.ShortestPath;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * pKa increment model of ionizable centers, learnt from measured pKa values. A center is typed by
 * its element, aromaticity, hydrogen count and charge; the pKa of a center is the base value of
 * its type plus one increment for each heavy atom one to three bonds away (keyed by that distance,
 * element and aromaticity). Each center type has a folder under the work folder holding its data
 * file <code>&lt;type&gt;.d</code> (one line per measured center: molecule index, atom index,
 * pKa, features) and, after {@link #setUnknownpKaParameters()}, <code>increments0.txt</code> with
 * the fitted values. Values given by the pKa model file (lines <code>type feature value</code>,
 * feature "base" for the base value) are kept; the others are fitted by least squares (with a
 * small ridge term, so few data still give values). Predictions are written to
 * <code>predictions1.txt</code>, leave-one-out predictions to <code>LOOCV.txt</code> (lines:
 * molecule index, atom index, measured pKa, predicted pKa).
 */
public class createpKaCenterDataFile {
    private static final String BASE = "base";
    /**
     * Added to the diagonal of the normal matrix, this makes it positive definite. A feature that
     * always occurs together with another one, or a type with fewer rows than unknowns, still gets
     * values, slightly shrunk towards zero.
     */
    private static final double RIDGE = 1e-3;

    private String workDir = "pKaReg";
    private String modelFile = null;
    private double[][] couples = null;
    private int actMolIndex = 0;
    private boolean loocv = false;
    /** Model values: type -> feature -> value. */
    private final Map<String, Map<String, Double>> known = new TreeMap<String, Map<String, Double>>();
    /** Fitted values in use. */
    private final Map<String, Map<String, Double>> params = new TreeMap<String, Map<String, Double>>();
    /** Data rows per type. */
    private final Map<String, List<Row>> data = new TreeMap<String, List<Row>>();

    private static class Row {
        int mol;
        int atom;
        double pKa;
        Map<String, Integer> features;
    }

    public void setWorkdirectoryPath(String path) {
        workDir = path;
    }

    /** Sets the pKa model file (null: every value is fitted) and reads it. */
    public void setpKaModelFileName(String name) throws IOException {
        modelFile = name;
        known.clear();
        // With no file, known stays empty and every value is fitted.
        if (name == null || name.length() == 0) {
            return;
        }
        BufferedReader r = new BufferedReader(new FileReader(name));
        try {
            String line;
            while ((line = r.readLine()) != null) {
                String[] f = line.trim().split("\\s+");
                // Only lines with exactly three fields are read, and '#' lines are skipped. A
                // third field that is not a number throws NumberFormatException.
                if (f.length == 3 && !f[0].startsWith("#")) {
                    put(known, f[0], f[1], Double.parseDouble(f[2]));
                }
            }
        } finally {
            r.close();
        }
    }

    /** Creates the work folder. */
    public void initCenterDirectories() throws IOException {
        File d = new File(workDir);
        if (!d.isDirectory() && !d.mkdirs()) {
            throw new IOException("Cannot create " + workDir);
        }
    }

    /** Sets the measured values of the next molecule: row 0 pKa values, row 1 atom indexes. */
    public void setpKaExpAtomIdCouples(double[][] c) {
        couples = c;
    }

    public void setActMolIndex(int i) {
        actMolIndex = i;
    }

    public void setLOOCVFlag(boolean b) {
        loocv = b;
    }

    /** Adds the measured centers of mol to the data files of their types. */
    public void createpKaCenterDataFile(Molecule mol) throws IOException {
        ShortestPath sp = new ShortestPath();
        sp.calculate(mol);
        // Both rows must have the same length. A NaN in either row skips that center.
        for (int k = 0; k < couples[0].length; k++) {
            if (Double.isNaN(couples[0][k]) || Double.isNaN(couples[1][k])) {
                continue;
            }
            Row row = new Row();
            row.mol = actMolIndex;
            // The atom index is stored as a double and truncated here.
            row.atom = (int) couples[1][k];
            row.pKa = couples[0][k];
            row.features = features(mol, row.atom, sp);
            String type = centerType(mol.getAtom(row.atom));
            List<Row> rows = data.get(type);
            if (rows == null) {
                data.put(type, rows = new ArrayList<Row>());
            }
            rows.add(row);
            File dir = new File(workDir, type);
            dir.mkdirs();
            // The .d file is opened for appending and grows across runs. Fitting uses only the
            // rows held in memory.
            PrintWriter w = new PrintWriter(new FileWriter(new File(dir, type + ".d"), true));
            try {
                // Features print as the map's text, e.g. {d1_C=2, d2_Oar=1}.
                w.println(row.mol + "\t" + row.atom + "\t" + fmt(row.pKa) + "\t" + row.features);
            } finally {
                w.close();
            }
        }
    }

    /** Fits the values the model does not give on all data and writes them. */
    public void setUnknownpKaParameters() throws IOException {
        // -1 leaves no rows out, as long as no molecule index is -1.
        fit(-1);
        for (Map.Entry<String, Map<String, Double>> e : params.entrySet()) {
            File dir = new File(workDir, e.getKey());
            dir.mkdirs();
            // Overwritten on each call. It holds the model values as well as the fitted ones.
            PrintWriter w = new PrintWriter(new FileWriter(new File(dir, "increments0.txt")));
            try {
                for (Map.Entry<String, Double> p : e.getValue().entrySet()) {
                    w.println(p.getKey() + "\t" + fmt(p.getValue()));
                }
            } finally {
                w.close();
            }
        }
    }

    /** Fits the values again without the data of molecule leftOut (leave-one-out). */
    public void setReducedUnknownpKaParameters(int leftOut) {
        // This replaces the values in use without writing files. Later predictions use the reduced
        // fit until setUnknownpKaParameters runs again.
        fit(leftOut);
    }

    /**
     * Predicts the measured centers of mol with the values in use and writes measured and
     * predicted values; append false starts the file anew.
     */
    public void calcPredictedpKa(Molecule mol, int molIndex, boolean append) throws IOException {
        ShortestPath sp = new ShortestPath();
        sp.calculate(mol);
        File f = new File(workDir, loocv ? "LOOCV.txt" : "predictions1.txt");
        PrintWriter w = new PrintWriter(new FileWriter(f, append));
        try {
            for (int k = 0; k < couples[0].length; k++) {
                if (Double.isNaN(couples[0][k]) || Double.isNaN(couples[1][k])) {
                    continue;
                }
                int atom = (int) couples[1][k];
                // couples must be the values set for this molecule. A NaN prediction is written as
                // "NaN".
                double pred = predict(centerType(mol.getAtom(atom)), features(mol, atom, sp));
                w.println(molIndex + "\t" + atom + "\t" + fmt(couples[0][k]) + "\t" + fmt(pred));
            }
        } finally {
            w.close();
        }
    }

    /** Predicted pKa of a center (NaN for a type without values). */
    double predict(String type, Map<String, Integer> features) {
        Map<String, Double> p = params.get(type);
        // A type without a base value gives NaN. This happens when every row of the type belongs
        // to the left-out molecule and the model gives no base.
        if (p == null || !p.containsKey(BASE)) {
            return Double.NaN;
        }
        double v = p.get(BASE);
        for (Map.Entry<String, Integer> e : features.entrySet()) {
            Double inc = p.get(e.getKey());
            // A feature seen only in the left-out molecule has no value and adds nothing.
            if (inc != null) {
                v += inc * e.getValue();
            }
        }
        return v;
    }

    /** Least squares (ridge) fit of the unknown values of every type, without molecule leftOut. */
    private void fit(int leftOut) {
        params.clear();
        for (Map.Entry<String, List<Row>> e : data.entrySet()) {
            String type = e.getKey();
            Map<String, Double> fixed = known.containsKey(type) ? known.get(type) : new TreeMap<String, Double>();
            List<String> unknown = new ArrayList<String>();
            if (!fixed.containsKey(BASE)) {
                unknown.add(BASE);
            }
            List<Row> rows = new ArrayList<Row>();
            for (Row r : e.getValue()) {
                if (r.mol == leftOut) {
                    continue;
                }
                rows.add(r);
                // Unknowns are collected only from the kept rows.
                for (String f : r.features.keySet()) {
                    if (!fixed.containsKey(f) && !unknown.contains(f)) {
                        unknown.add(f);
                    }
                }
            }
            Map<String, Double> p = new TreeMap<String, Double>(fixed);
            int n = unknown.size();
            if (n > 0 && !rows.isEmpty()) {
                // Normal equations: n unknowns, with column n holding the right-hand side sums
                // x*y.
                double[][] a = new double[n][n + 1];
                for (Row r : rows) {
                    double[] x = new double[n];
                    double y = r.pKa;
                    for (int i = 0; i < n; i++) {
                        String f = unknown.get(i);
                        // The base value's column is the constant 1.
                        x[i] = BASE.equals(f) ? 1 : count(r, f);
                    }
                    for (Map.Entry<String, Double> fx : fixed.entrySet()) {
                        // Model values are subtracted from the measured pKa. E.g. base 4.0, d1_C
                        // 0.5 with count 2, and pKa 6.0 give y = 1.0.
                        y -= fx.getValue() * (BASE.equals(fx.getKey()) ? 1 : count(r, fx.getKey()));
                    }
                    for (int i = 0; i < n; i++) {
                        for (int j = 0; j < n; j++) {
                            a[i][j] += x[i] * x[j];
                        }
                        a[i][n] += x[i] * y;
                    }
                }
                for (int i = 0; i < n; i++) {
                    a[i][i] += RIDGE;
                }
                double[] sol = solve(a);
                for (int i = 0; i < n; i++) {
                    p.put(unknown.get(i), sol[i]);
                }
            }
            params.put(type, p);
        }
    }

    private static int count(Row r, String f) {
        Integer c = r.features.get(f);
        return c == null ? 0 : c;
    }

    /** Gaussian elimination with partial pivoting on the augmented matrix a. */
    private static double[] solve(double[][] a) {
        int n = a.length;
        for (int c = 0; c < n; c++) {
            // Partial pivoting takes the row with the largest absolute value in column c. The
            // matrix is nonsingular after the ridge term, so a nonzero pivot exists.
            int piv = c;
            for (int r = c + 1; r < n; r++) {
                if (Math.abs(a[r][c]) > Math.abs(a[piv][c])) {
                    piv = r;
                }
            }
            double[] t = a[c];
            a[c] = a[piv];
            a[piv] = t;
            for (int r = c + 1; r < n; r++) {
                double f = a[r][c] / a[c][c];
                // Columns left of c are already zero. k runs through n to update the right-hand
                // side too.
                for (int k = c; k <= n; k++) {
                    a[r][k] -= f * a[c][k];
                }
            }
        }
        double[] x = new double[n];
        // Back substitution on the upper triangular matrix.
        for (int r = n - 1; r >= 0; r--) {
            double s = a[r][n];
            for (int k = r + 1; k < n; k++) {
                s -= a[r][k] * x[k];
            }
            x[r] = s / a[r][r];
        }
        return x;
    }

    /** Type of a center: element, "ar" if aromatic, hydrogen count, charge if any. */
    static String centerType(MolAtom a) {
        StringBuilder sb = new StringBuilder(a.getSymbol());
        if (aromatic(a)) {
            sb.append("ar");
        }
        // Implicit and explicit hydrogens are summed, e.g. "O_H1" or "Nar_H0_c1".
        sb.append("_H").append(a.getImplicitHcount() + a.getExplicitHcount());
        if (a.getCharge() != 0) {
            sb.append("_c").append(a.getCharge());
        }
        return sb.toString();
    }

    /** Heavy atoms one to three bonds from the center, counted by distance, element, aromaticity. */
    static Map<String, Integer> features(Molecule mol, int center, ShortestPath sp) {
        Map<String, Integer> f = new TreeMap<String, Integer>();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            int d = sp.minDist(center, i);
            // The center, hydrogens and atoms whose minDist value is outside 1..3 are skipped.
            if (i == center || a.getAtno() == 1 || d < 1 || d > 3) {
                continue;
            }
            // E.g. an aromatic oxygen two bonds away gives key "d2_Oar".
            String key = "d" + d + "_" + a.getSymbol() + (aromatic(a) ? "ar" : "");
            Integer c = f.get(key);
            f.put(key, c == null ? 1 : c + 1);
        }
        return f;
    }

    private static boolean aromatic(MolAtom a) {
        for (int i = 0; i < a.getBondCount(); i++) {
            if (a.getBond(i).getType() == MolBond.AROMATIC) {
                return true;
            }
        }
        return false;
    }

    private static void put(Map<String, Map<String, Double>> m, String type, String feature, double v) {
        Map<String, Double> t = m.get(type);
        if (t == null) {
            m.put(type, t = new TreeMap<String, Double>());
        }
        t.put(feature, v);
    }

    private static String fmt(double v) {
        // Locale.ROOT always writes '.' as the decimal point, whatever the default locale.
        return String.format(Locale.ROOT, "%.4f", v);
    }
}

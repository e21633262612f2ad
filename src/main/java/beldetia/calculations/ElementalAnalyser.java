package beldetia.calculations;

import beldetia.struc.PeriodicSystem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Elemental analysis of a molecular formula such as <code>C2H6O</code>,
 * <code>[13C]H4</code> or <code>C2H6O.H2O</code> (fragments separated by
 * dots). Each public method without parameters gives one result; Chemical
 * Terms calls them by name.
 */
public class ElementalAnalyser {

    /** Atom counts by element and mass number (0: natural). */
    private final List<int[]> atoms = new ArrayList<int[]>();
    private String input = null;

    public ElementalAnalyser() {
    }

    /**
     * Sets the formula to analyse.
     * @param formula the formula
     * @throws IllegalArgumentException if the formula has an unknown element
     * symbol or cannot be read
     */
    public void setMolecule(String formula) {
        atoms.clear();
        input = formula;
        int i = 0;
        int n = formula.length();
        while (i < n) {
            char c = formula.charAt(i);
            if (c == '.') {
                i++;
                continue;
            }
            int massno = 0;
            String symbol;
            if (c == '[') {
                int close = formula.indexOf(']', i);
                if (close < 0) {
                    throw new IllegalArgumentException("Missing ']' in formula: " + formula);
                }
                String iso = formula.substring(i + 1, close);
                int k = 0;
                while (k < iso.length() && Character.isDigit(iso.charAt(k))) {
                    k++;
                }
                massno = k > 0 ? Integer.parseInt(iso.substring(0, k)) : 0;
                symbol = iso.substring(k);
                i = close + 1;
            } else if (Character.isUpperCase(c)) {
                int j = i + 1;
                if (j < n && Character.isLowerCase(formula.charAt(j))) {
                    j++;
                }
                symbol = formula.substring(i, j);
                i = j;
            } else {
                throw new IllegalArgumentException("Invalid formula: " + formula);
            }
            int atno = PeriodicSystem.getAtomicNumber(symbol);
            if (atno <= 0) {
                throw new IllegalArgumentException("Unknown element '" + symbol + "' in formula: " + formula);
            }
            int j = i;
            while (j < n && Character.isDigit(formula.charAt(j))) {
                j++;
            }
            int count = j > i ? Integer.parseInt(formula.substring(i, j)) : 1;
            i = j;
            atoms.add(new int[] {atno, massno, count});
        }
    }

    /**
     * @return the molecular weight (standard atomic weights; isotopes with
     * their exact masses)
     */
    public double mass() {
        double m = 0;
        for (int[] a : atoms) {
            m += a[2] * PeriodicSystem.getMass(a[0], a[1]);
        }
        return m;
    }

    /**
     * @return the monoisotopic mass (the most frequent isotope of each element
     * unless an isotope is given)
     */
    public double exactMass() {
        double m = 0;
        for (int[] a : atoms) {
            m += a[2] * (a[1] == 0 ? PeriodicSystem.getMonoisotopicMass(a[0])
                    : PeriodicSystem.getMass(a[0], a[1]));
        }
        return m;
    }

    /**
     * @return the number of atoms
     */
    public int atomCount() {
        int c = 0;
        for (int[] a : atoms) {
            c += a[2];
        }
        return c;
    }

    /**
     * @return the formula in Hill order (C, H, then alphabetical; without
     * carbon all alphabetical), fragments summed; isotopes written as
     * <code>[13C]</code> after their element
     */
    public String formula() {
        Map<String, Integer> counts = new TreeMap<String, Integer>();
        for (int[] a : atoms) {
            String sym = PeriodicSystem.getSymbol(a[0]);
            String key = a[1] == 0 ? sym : sym + "\u0000" + a[1];
            counts.merge(key, a[2], Integer::sum);
        }
        StringBuilder sb = new StringBuilder();
        boolean hill = hasElement(counts, "C");
        if (hill) {
            appendAll(sb, counts, "C");
            appendAll(sb, counts, "H");
        }
        while (!counts.isEmpty()) {
            String first = counts.keySet().iterator().next();
            int nul = first.indexOf('\u0000');
            appendAll(sb, counts, nul < 0 ? first : first.substring(0, nul));
        }
        return sb.toString();
    }

    /**
     * @return the mass percentages of the elements, e.g.
     * <code>C 52.14%, H 13.13%, O 34.73%</code>, in the order of
     * {@link #formula()}
     */
    public String composition() {
        double total = mass();
        Map<Integer, Double> byElement = new LinkedHashMap<Integer, Double>();
        ElementalAnalyser sorted = new ElementalAnalyser();
        sorted.setMolecule(formula());
        for (int[] a : sorted.atoms) {
            byElement.merge(a[0], a[2] * PeriodicSystem.getMass(a[0], a[1]), Double::sum);
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Integer, Double> e : byElement.entrySet()) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            double pct = total > 0 ? 100 * e.getValue() / total : 0;
            sb.append(PeriodicSystem.getSymbol(e.getKey())).append(' ')
                    .append(String.format(java.util.Locale.ROOT, "%.2f", pct)).append('%');
        }
        return sb.toString();
    }

    private static boolean hasElement(Map<String, Integer> counts, String sym) {
        for (String k : counts.keySet()) {
            if (k.equals(sym) || k.startsWith(sym + "\u0000")) {
                return true;
            }
        }
        return false;
    }

    /** Appends and removes the element and its isotopes. */
    private static void appendAll(StringBuilder sb, Map<String, Integer> counts, String sym) {
        Integer n = counts.remove(sym);
        if (n != null) {
            sb.append(sym);
            if (n > 1) {
                sb.append(n);
            }
        }
        List<String> isotopes = new ArrayList<String>();
        for (String k : counts.keySet()) {
            if (k.startsWith(sym + "\u0000")) {
                isotopes.add(k);
            }
        }
        for (String k : isotopes) {
            int c = counts.remove(k);
            sb.append('[').append(k.substring(sym.length() + 1)).append(sym).append(']');
            if (c > 1) {
                sb.append(c);
            }
        }
    }

    public String toString() {
        return input;
    }
}

package beldetia.marvin.io.formats.name.nameexport;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * The name of a whole compound from the names of its fragments: one fragment gives its own
 * name; ionic compounds and other multi-fragment ones cite the cations, then the anions, then
 * the neutral components, each alphabetically, identical ones with a multiplier
 * (sodium chloride, calcium dichloride, sodium acetate).
 */
class Compound {
    private final Part[] parts;

    Compound(Part[] parts) {
        this.parts = parts;
    }

    String getName() {
        // A single part is named directly, without being sorted by charge.
        if (parts.length == 1) {
            return parts[0].getName();
        }
        // A TreeMap keeps each class in String.compareTo order, which is case-sensitive with
        // digits before letters.
        TreeMap<String, int[]> cations = new TreeMap<String, int[]>();
        TreeMap<String, int[]> anions = new TreeMap<String, int[]>();
        TreeMap<String, int[]> neutral = new TreeMap<String, int[]>();
        for (int i = 0; i < parts.length; i++) {
            int q = TopologyAnalyser.fragmentCharge(parts[i]);
            // Fragments are sorted by the sign of their net charge; the size of the charge does
            // not matter.
            TreeMap<String, int[]> m = q > 0 ? cations : q < 0 ? anions : neutral;
            String name = parts[i].getName();
            // The one-element array is a mutable counter, so no new map entry is needed.
            int[] c = m.get(name);
            if (c == null) {
                m.put(name, new int[] {1});
            } else {
                c[0]++;
            }
        }
        List<String> words = new ArrayList<String>();
        add(cations, words);
        add(anions, words);
        add(neutral, words);
        StringBuilder sb = new StringBuilder();
        for (String w : words) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(w);
        }
        return sb.toString();
    }

    private static void add(TreeMap<String, int[]> names, List<String> words) {
        for (java.util.Map.Entry<String, int[]> e : names.entrySet()) {
            int n = e.getValue()[0];
            String name = e.getKey();
            if (n == 1) {
                words.add(name);
            } else if (name.indexOf(' ') >= 0 || name.indexOf('-') >= 0 || Character.isDigit(name.charAt(0))) {
                words.add((n == 2 ? "bis" : n == 3 ? "tris" : Chem.greek(n) + "kis") + "(" + name + ")");
            } else {
                // Simple names take a plain multiplier: two chlorides give "dichloride".
                words.add(Chem.multiplier(n) + name);
            }
        }
    }
}

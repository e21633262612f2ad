package beldetia.marvin.util.text;

import java.util.Arrays;

/**
 * A read-only tree of strings for browsing a long sorted list: the leaves
 * are the strings, every inner node has at most a given number of children
 * and is labelled with the first and last string below it ("Ac - Bz").
 */
public class StringTree {

    private final Object[] children;
    private final String label;

    /**
     * Builds the tree of strings, sorted case-insensitively.
     *
     * @param names       the strings
     * @param maxChildren the maximum number of children of a node, at least 2
     */
    public StringTree(String[] names, int maxChildren) {
	// The names are sorted in a copy, so the caller's array keeps its order. maxChildren is raised
	// to at least 2, because with 1 the subtree size below would never grow.
	this(sorted(names), 0, names.length, Math.max(2, maxChildren));
    }

    private StringTree(String[] names, int from, int to, int max) {
	int n = to - from;
	// An empty list gives a node with no children and the label "".
	label = n == 0 ? "" : (n == 1 ? names[from]
			       : names[from] + " - " + names[to - 1]);
	if (n <= max) {
	    children = Arrays.copyOfRange(names, from, to, Object[].class);
	    return;
	}
	// the smallest leaf count per child that needs at most max children
	int per = 1;
	// per grows in powers of max, so every child but the last covers a full subtree. For n = 10
	// and max = 3, per goes 1, 3, 9, giving children of 9 and 1 names.
	while ((n + per - 1) / per > max) {
	    per *= max;
	}
	int count = (n + per - 1) / per;
	children = new Object[count];
	for (int i = 0; i < count; i++) {
	    int a = from + i * per;
	    int b = Math.min(to, a + per);
	    // A single name is stored as a String leaf, not as a one-leaf tree.
	    children[i] = (b - a == 1) ? names[a] : new StringTree(names, a, b, max);
	}
    }

    private static String[] sorted(String[] names) {
	String[] s = names.clone();
	Arrays.sort(s, String.CASE_INSENSITIVE_ORDER);
	return s;
    }

    /**
     * Returns a child: a String (leaf) or a StringTree (inner node).
     *
     * @param i the child index
     * @return the child
     */
    public Object get(int i) {
	return children[i];
    }

    /**
     * @return the number of children
     */
    public int length() {
	return children.length;
    }

    /**
     * @return "first - last" of the strings below this node
     */
    public String getLabel() {
	return label;
    }

    @Override
    public String toString() {
	return label;
    }
}

package beldetia.util;

import beldetia.struc.MoleculeGraph;

import java.util.Arrays;

/**
 * Shortest paths between all pairs of nodes of an unweighted graph (atoms of
 * a molecule), found by a breadth-first search from every node. Neighbours
 * are visited in increasing index order, so the path given for a pair is
 * always the same.
 */
public class ShortestPath {

    /** The distance given for two nodes that are not connected. */
    public static final int UNREACHABLE = Integer.MAX_VALUE;

    /**
     * -1 means all rows. It applies only to calculate(int[][]), not to calculate(MoleculeGraph).
     */
    private int nNodes = -1;
    /** dist[s][t]: number of edges on a shortest path from s to t. */
    private int[][] dist;
    /** pred[s][t]: the node before t on the shortest path from s to t, -1 at s. */
    private int[][] pred;

    /**
     * Creates an object without paths; call a calculate method first.
     */
    public ShortestPath() {
    }

    /**
     * Sets the number of nodes used from the next bond table; nodes 0 to
     * n-1 are used. By default (or if n is not positive) all rows of the
     * table are used.
     *
     * @param n the number of nodes
     */
    public void setNNodes(int n) {
	nNodes = n;
    }

    /**
     * Calculates the paths of a molecule graph; its atoms are the nodes and
     * its bonds the edges.
     *
     * @param mol the graph
     */
    public void calculate(MoleculeGraph mol) {
	// Each row of this table is used as the list of neighbour indices of that atom, and all rows
	// are nodes.
	int[][] ctab = mol.getCtab();
	calculateFromNeighbours(ctab, ctab.length);
    }

    /**
     * Calculates the paths from a bond table: nodes i and j are connected if
     * <code>btab[i][j] != -1</code> (a bond index).
     *
     * @param btab the square bond table
     */
    public void calculate(int[][] btab) {
	// A value above the table size is ignored and all rows are used.
	int n = (nNodes > 0 && nNodes <= btab.length) ? nNodes : btab.length;
	int[][] nb = new int[n][];
	int[] tmp = new int[n];
	for (int i = 0; i < n; i++) {
	    int k = 0;
	    // A short row gives no edges past its end. j != i drops self-bonds.
	    int len = Math.min(n, btab[i].length);
	    for (int j = 0; j < len; j++) {
		if (j != i && btab[i][j] != -1) {
		    tmp[k++] = j;
		}
	    }
	    // tmp is reused for every row and trimmed to the k neighbours found.
	    nb[i] = Arrays.copyOf(tmp, k);
	}
	calculateFromNeighbours(nb, n);
    }

    private void calculateFromNeighbours(int[][] nb, int n) {
	// Two n by n tables are kept, so memory grows with the square of the node count.
	dist = new int[n][n];
	pred = new int[n][n];
	// Each node is enqueued at most once per source, so n slots are enough.
	int[] queue = new int[n];
	for (int s = 0; s < n; s++) {
	    int[] d = dist[s];
	    int[] p = pred[s];
	    Arrays.fill(d, UNREACHABLE);
	    Arrays.fill(p, -1);
	    d[s] = 0;
	    int head = 0, tail = 0;
	    queue[tail++] = s;
	    while (head < tail) {
		int u = queue[head++];
		// The copy is sorted, so the caller's arrays keep their order and ties resolve to the
		// lowest index.
		int[] nu = nb[u].clone();
		Arrays.sort(nu);
		for (int v : nu) {
		    // Neighbour indices at or above n are ignored.
		    if (v < n && d[v] == UNREACHABLE) {
			d[v] = d[u] + 1;
			p[v] = u;
			queue[tail++] = v;
		    }
		}
	    }
	}
    }

    /**
     * Returns the graph distance of two nodes.
     *
     * @param i a node
     * @param j another node
     * @return the number of edges on a shortest path, 0 for i == j,
     *         {@link #UNREACHABLE} if they are not connected
     */
    public int minDist(int i, int j) {
	return dist[i][j];
    }

    /**
     * Gives a shortest path: <code>path[0] = from</code>, ...,
     * <code>path[k-1] = to</code>.
     *
     * @param from the first node
     * @param to   the last node
     * @param path the array to fill, at least <code>minDist(from, to) + 1</code> long
     * @return the number of nodes on the path (k = <code>minDist + 1</code>),
     *         0 if the nodes are not connected
     */
    public int getPath(int from, int to, int[] path) {
	int d = dist[from][to];
	if (d == UNREACHABLE) {
	    return 0;
	}
	int[] p = pred[from];
	int v = to;
	// Walks pred back from to. For the path 2-5-7, d = 2: path[2]=7, path[1]=5, path[0]=2.
	for (int i = d; i >= 0; i--) {
	    path[i] = v;
	    v = p[v];
	}
	return d + 1;
    }
}

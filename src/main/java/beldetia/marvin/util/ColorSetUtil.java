package beldetia.marvin.util;

import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

/**
 * Keeps the atom and bond set colors of documents consistent when
 * structures move between documents (copy, paste). An atom or bond belongs
 * to the set given by its set sequence number; set 0 is the default set; a
 * document holds the color of every set (-1 if none).
 */
public final class ColorSetUtil {

    private ColorSetUtil() {
    }

    /**
     * Copies all set colors of a document into another one.
     *
     * @param dst the document that gets the colors
     * @param src the document the colors come from
     */
    public static void copySets(MDocument dst, MDocument src) {
	dst.cloneSets(src);
    }

    /**
     * Gives the document of a structure the default (set 0) atom and bond
     * colors of another document.
     *
     * @param doc   the document with the default colors
     * @param piece the structure; nothing happens if it has no document
     */
    public static void copyDefaultSetColor(MDocument doc, MoleculeGraph piece) {
	MDocument pdoc = piece.getDocument();
	// Nothing is done when the piece already uses that document.
	if (pdoc == null || pdoc == doc) {
	    return;
	}
	pdoc.setAtomSetRGB(0, doc.getAtomSetRGB(0));
	pdoc.setBondSetRGB(0, doc.getBondSetRGB(0));
    }

    /**
     * Prepares the structure of a piece document to be put into a main
     * document: every non-default set of the piece gets a set of the main
     * document with the same color (the same set number if that is free or
     * has that color, else an existing set of that color, else a new set),
     * and the atoms and bonds of the piece's main structure are moved to those
     * set numbers. Extra label set colors free in the main document are taken
     * over.
     *
     * @param piece the document of the piece
     * @param main  the document the piece goes into
     */
    public static void mergeSets(MDocument piece, MDocument main) {
	MoleculeGraph mol = piece.getMainMoleculeGraph();
	int na = piece.getAtomSetSize();
	int[] amap = new int[na];
	for (int i = 0; i < na; i++) {
	    // Set 0 and uncolored sets (-1) keep their number.
	    amap[i] = i;
	    int c = piece.getAtomSetRGB(i);
	    if (i == 0 || c == -1) {
		continue;
	    }
	    // j may equal the main document's set count, a number past its last set, which means a new
	    // set.
	    int j = findSet(main, c, i, true);
	    // Storing the color lets later piece sets of the same color find this set.
	    main.setAtomSetRGB(j, c);
	    amap[i] = j;
	}
	int nb = piece.getBondSetSize();
	int[] bmap = new int[nb];
	for (int i = 0; i < nb; i++) {
	    bmap[i] = i;
	    int c = piece.getBondSetRGB(i);
	    if (i == 0 || c == -1) {
		continue;
	    }
	    int j = findSet(main, c, i, false);
	    main.setBondSetRGB(j, c);
	    bmap[i] = j;
	}
	// Extra label sets are matched by index and never renumbered; a color already in the main
	// document wins.
	for (int i = 0; i < piece.getExtraLabelSetSize(); i++) {
	    int c = piece.getExtraLabelSetRGBs(i);
	    if (c != -1 && main.getExtraLabelSetRGBs(i) == -1) {
		main.setExtraLabelSetRGBs(i, c);
	    }
	}
	// The colors above are merged even when the piece has no main structure.
	if (mol == null) {
	    return;
	}
	for (int i = 0; i < mol.getAtomCount(); i++) {
	    MolAtom a = mol.getAtom(i);
	    int s = a.getSetSeq();
	    // Numbers at or past the piece's set count have no mapping and are left as they are.
	    if (s > 0 && s < na && amap[s] != s) {
		a.setSetSeq(amap[s]);
	    }
	}
	for (int i = 0; i < mol.getBondCount(); i++) {
	    MolBond b = mol.getBond(i);
	    int s = b.getSetSeq();
	    if (s > 0 && s < nb && bmap[s] != s) {
		b.setSetSeq(bmap[s]);
	    }
	}
    }

    /**
     * Finds the set number of the main document for a piece set of the given
     * color.
     */
    private static int findSet(MDocument main, int rgb, int i, boolean atom) {
	int n = atom ? main.getAtomSetSize() : main.getBondSetSize();
	int c = atom ? main.getAtomSetRGB(i) : main.getBondSetRGB(i);
	// The same number wins if it is unused (-1) or already has this color.
	if (c == -1 || c == rgb) {
	    return i;
	}
	int free = -1;
	// Set 0 is skipped, so it stays the default set and is never taken for a piece set.
	for (int j = 1; j < n; j++) {
	    int cj = atom ? main.getAtomSetRGB(j) : main.getBondSetRGB(j);
	    if (cj == rgb) {
		return j;
	    }
	    if (cj == -1 && free < 0) {
		free = j;
	    }
	}
	// Example: main sets [0, red, none] and a blue piece set 1. Set 1 is red and no set is blue,
	// so set 2 is used. With no free set the answer is the set count, at least 1, so never set 0.
	return free >= 0 ? free : Math.max(n, 1);
    }
}

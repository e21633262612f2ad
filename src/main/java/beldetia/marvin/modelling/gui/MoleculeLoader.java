/*
 * Reads molecules one at a time from a list of files held in the player's fileNames, which both
 * constructors and add append to. hasNext opens files lazily through MolImporter, with "-" meaning
 * standard input, and reads one molecule ahead into currentMolecule. next hands that molecule out
 * and clears it, so the following hasNext reads again. Files that fail to open are dropped from
 * the shared list, and cyclic mode wraps back to the first file after the last. loadMolecules
 * reads whole files eagerly instead, and sameMolecules compares two molecules by their getGrinv
 * arrays.
 */
package beldetia.marvin.modelling.gui;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

class MoleculeLoader implements Iterator {
	private final MViewPlayer	viewPlayer;
	Molecule									currentMolecule	= null;
	/**
	 * Index into fileNames of the open file; -1 means none has been opened yet, so the first
	 * hasNext opens index 0.
	 */
	int												currentFileIndex	= -1;
	MolImporter								mi								= null;
	private boolean						standardize				= false;
	private boolean						cyclicMode				= false;
	/**
	 * True once hasNext has read ahead a molecule that next has not yet returned.
	 */
	private boolean						giveNext					= false;

	/**
	 * Scratch arrays for sameMolecules, shared by all calls and all instances.
	 */
	private static int[]			grInv							= null;
	private static int[]			tmpGrInv					= null;

	public MoleculeLoader(MViewPlayer viewPlayer, String filename) {
		this.viewPlayer = viewPlayer;
		if (filename != null)
			this.viewPlayer.fileNames.addElement(filename);
	}

	public MoleculeLoader(MViewPlayer viewPlayer, String[] filenames) {
		this.viewPlayer = viewPlayer;
		if (filenames != null) {
			for (int i = 0; i < filenames.length; i++)
				this.viewPlayer.fileNames.addElement(filenames[i]);
		}
	}

	public boolean hasNext() {
		boolean success = false;

		if (viewPlayer.fileNames.size() == 0) {
			return false;
		}

		if (giveNext)
			return true;

		if ((viewPlayer.isWaitingForNextMolecule() && viewPlayer.streamIterator == null)
				|| getCurrentMolecule() == null) {
			// if we waited for the next molecule from the stream iterator and it is
			// null then we go to the next file

			if (currentFileIndex >= viewPlayer.fileNames.size() - 1 && !isCyclicMode()) {
				return false;
			}

			// With files [a, b], index -1 becomes 0 and opens a; once a yields null, index 1 opens
			// b; after b, 1 >= 1 stops unless cyclic mode is on, where 2 % 2 wraps back to a.
			currentFileIndex++;
			currentFileIndex %= viewPlayer.fileNames.size();
			do {
				try {
					if (mi != null)
						mi.close();

					if (viewPlayer.fileNames.elementAt(currentFileIndex).equals("-"))
						mi = new MolImporter(System.in);
					else
						mi = new MolImporter(viewPlayer.fileNames.elementAt(currentFileIndex));

					success = true;
				} catch (IOException ioex) {
					System.err.println("MolImporter: " + ioex.getMessage());
					// After the failed file is removed, the same index holds the next file and the
					// loop retries. The index is clamped when the removed file was the last one,
					// and an empty list leaves -1, which ends the loop.
					viewPlayer.fileNames.removeElementAt(currentFileIndex);
					success = false;
					currentFileIndex = Math.min(viewPlayer.fileNames.size() - 1,
							currentFileIndex);
				}
			} while (!success && currentFileIndex > -1);
			giveNext = getCurrentMolecule() != null;
			return getCurrentMolecule() != null;
		}
		return true;
	}

	public void add(String fileName) {
		viewPlayer.fileNames.addElement(fileName);
	}

	public Object next() {
		if (!giveNext && !hasNext())
			return null;

		Molecule currentMolecule = this.currentMolecule;
		this.currentMolecule = null;
		giveNext = false;
		return currentMolecule;
	}

	public void remove() {
		// do nothing
	}

	public Molecule[] loadMolecules(String[] filenames) {
		return loadMolecules(filenames, false);
	}

	public Molecule[] loadMolecules(String[] filenames, boolean standardize) {
		if (filenames == null)
			return null;

		Vector< Molecule> molVector = new Vector< Molecule>();
		MolImporter mi = null;

		// Reads each file until read returns null; an IOException skips all remaining files but
		// keeps the molecules read so far.
		try {
			for (int count = 0; count < filenames.length; ++count) {
				mi = new MolImporter(filenames[count]);
				Molecule mol = null;
				do {
					mol = mi.read();
					if (mol != null)
						molVector.addElement(mol);
				} while (mol != null);
			}
		} catch (IOException ioe) {
			System.err.println(ioe.getMessage());
		}

		// No molecules at all gives null rather than an empty array.
		if (molVector.size() == 0)
			return null;

		Molecule[] molecules = new Molecule[molVector.size()];
		molVector.toArray(molecules);

		return molecules;
	}

	private Molecule getCurrentMolecule() {
		if (currentMolecule != null)
			return currentMolecule;

		if (mi == null)
			return null;

		try {
			currentMolecule = mi.read();
			if (currentMolecule != null && standardize) {
				// TODO standardize here
			}
			return currentMolecule;
		} catch (IOException ioex) {
			System.err.println("MolImporter read: " + ioex.getMessage());
			return null;
		}
	}

	// -------------------------------------------------------------------------------------------

	public boolean isStandardize() {
		return standardize;
	}

	public void setStandardize(boolean standardize) {
		this.standardize = standardize;
	}

	public boolean isCyclicMode() {
		return cyclicMode;
	}

	public void setCyclicMode(boolean cyclicMode) {
		this.cyclicMode = cyclicMode;
	}

	public static boolean sameMolecules(Molecule mol1, Molecule mol2) {
		if (mol1 == mol2)
			return true;

		if (mol1 == null || mol2 == null)
			return false;

		// Different atom counts are a quick mismatch; otherwise both getGrinv arrays must match
		// element by element.
		if (mol1.getAtomCount() != mol2.getAtomCount())
			return false;

		if (grInv == null || grInv.length != mol1.getAtomCount())
			grInv = new int[mol1.getAtomCount()];

		mol1.getGrinv(grInv);

		if (tmpGrInv == null || tmpGrInv.length != grInv.length)
			tmpGrInv = new int[grInv.length];

		mol2.getGrinv(tmpGrInv);

		for (int i = 0; i < tmpGrInv.length; ++i)
			if (grInv[i] != tmpGrInv[i])
				return false;

		return true;
	}
}

package beldetia.marvin.util;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.util.IntRange;
import beldetia.util.MolFilter;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Class for loading and arranging molecules (fragments) from an importer.
 *
 * <p>
 * The molecules are loaded continueously and some iterator filters can also
 * be set. For more control the important parameters (dimension of
 * the loaded molecules) should be set before calling 
 * {@link #loadFrags(MoleculeGraph, int, boolean) loadFrags}().
 * 
 * <p>When it works on a molecule, it keeps the original type (molecule or query)
 * of the molecule.
 * 
 * <p>The class also supports special loading for attachment descriptors.
 * 
 * @see  beldetia.formats.MolImporter
 */
public class MolFragLoader {

	/**
	 * With no importer set, loading throws NullPointerException on the first read.
	 */
	private MolImporter importer = null;
	private IntRange range = null;
	private MolFilter filter = null;

	/**
	 * The importer can be set at construction time.
	 */ 
	public MolFragLoader(MolImporter r) {
		importer = r;
	}

	/**
	 * The importer can also be set later.
	 */
	public void setImporter(MolImporter r) {
		importer = r;
	}

	/**
	 * Sets the loading iteration range.
	 * Only the molecules of the given intervals are used.
	 * By default there is no loading range set.
	 */
	public void setRange(IntRange r) {
		range = r;
	}
	
	/**
	 * Sets the loading iteration filter.
	 * Only the molecules that pass the filter are loaded. 
	 * By default there is no filter set.
	 */
	public void setFilter(MolFilter f) {
		filter = f;
	}

	/**
	 * Load and arrange molecules from the importer.
	 * @see #loadFrags(MoleculeGraph, boolean)
	 */
	public Molecule loadFrags() {
		return loadFrags(true);
	}

	/**
	 * Load molecules from the importer.
	 *
	 * @param arrange arrange the fragments into an energetically minimal layout.
	 * The arrangement is only carried out at same molecule dimension.
	 * @return the loaded and possibly arranged molecule.
	 */
	public Molecule loadFrags(boolean arrange) {
		RgMolecule rg = new RgMolecule();
		loadFrags(rg,-1,arrange);
		// The R-group wrapper is returned only when R-groups were read; otherwise only its root
		// molecule is.
		if (rg.getRgroupCount()>0) return rg;
		return rg.getRoot();
	}
	
	/**
	 * Load molecules from the importer (at the dimension of m).
	 * @see #loadFrags(MoleculeGraph, int, boolean)
	 */
	public void loadFrags(MoleculeGraph m, boolean arrange) {
		// The dimension is read from m here, so later loaded molecules are brought to it.
		loadFrags(m, m.getDim(), arrange);
	}

	/**
	 * Load molecules from the importer.
	 *
	 * <p>This method leaves the original type (molecule or query) of the molecules.
	 * So, if you wnat to merge queries and molecules, you should set the 
	 * type of molecules before the first load and keep it fixed.
	 * 
	 * @param m destination molecule for loading.
	 * @param dim dimension of loaded molecules. All loaded molecules will have
	 * this dimension. If the molecules read are of a higher dimension than this
	 * parameter, they are kept flat.
	 * @param arrange arrange the fragments into an energetically resonable layout.
	 */
	public void loadFrags(MoleculeGraph m, int dim, boolean arrange) {

		MolIterator iter = new MolIterator();
		Molecule mi = null;
		if (arrange) {
			ArrayList frags = new ArrayList();
			// m goes first in the list so it keeps its place in the arrangement; it is not fused
			// into itself.
			if (!m.isEmpty()) frags.add(m);

			while ((mi = iter.next()) != null) {
				// With dim -1 the first molecule read decides the dimension for all later ones,
				// and m is cleaned to it afterwards.
				if (dim == -1) dim = mi.getDim();
				cleanIfNeeded(mi,dim);
				frags.add(mi);
			}
			cleanIfNeeded(m,dim);

			MoleculeGraph[] mols = new MoleculeGraph[frags.size()];
			frags.toArray(mols);
			// Zero-dimensional molecules have no coordinates, so they are not arranged.
			if (dim != 0) { 
				CleanUtil.arrangeMolecules(mols, 2, -1);
			}

			// Index 0 is m itself when it was non-empty, so fusing starts at 1.
			int i = m.isEmpty() ? 0 : 1;
			for (; i < mols.length; i++) 
				m.fuse(mols[i]);

		} else {
			// Without arranging, m is cleaned early when dim is known, or when the first molecule
			// fixes dim.
			if (dim != -1) cleanIfNeeded(m, dim);
			while ((mi = iter.next()) != null) {
				if (dim == -1) {
					dim = mi.getDim();
					cleanIfNeeded(m,dim);
				}
				cleanIfNeeded(mi,dim);
				m.fuse(mi);
			}
		}
	}

	/**
	 * Load rgroup members from the importer.
	 */
	public void loadRgroupMembers(RgMolecule m, int rgno) {

		MolIterator iter = new MolIterator();
		Molecule mi = null;

		int dim = m.getDim();
		while ((mi=iter.next())!=null) {
			cleanIfNeeded(mi,dim);
			m.addRgroup(rgno, mi);
		}
	}

	/**
	 * Arrange the loaded fragments to an energetically reasonable layout.
	 * The arrangement is carried out at every rgroup independently.
	 */
	public void arrangeRgroupMembers(RgMolecule m) {
		CleanUtil.arrangeComponents(m);
	}

	/**
	 * Brings the molecule to the given dimension: cleans it for a nonzero
	 * dimension, otherwise only sets its dimension to 0.
	 */
	private static void cleanIfNeeded(MoleculeGraph m, int dim) {
		// Already matching molecules are left untouched; dimension 0 only relabels and keeps
		// coordinates.
		if (dim != m.getDim()) {
			if (dim != 0) {
				m.clean(dim, null);
			} else {
				m.setDim(0);
			}
		}
	}

	//--------------------------------------------------
	

	/**
	 * Iterator for molecules returned by the MolFragLoader.
	 */
	class MolIterator {
		
		private int molIndex = 0; 
		
		/**
		 * Gets the next molecule. 
		 * 
		 * @return the next molecule or <code>null</code> if there is no
		 * more.
		 */
		Molecule next() {

			Molecule mi = null;
			int skip = 1;
			
			do {
				// Walk through the range
				if (range != null) {
					if (!range.hasNext()) return null;

					int idx = range.next(); 
					// The range gives absolute indices, so skip is the number of reads to reach
					// the next index; e.g. index 5 after molIndex 2 gives 3 reads, keeping only
					// the last.
					skip = idx-molIndex;
					molIndex = idx;
				}
				
				// A read error is passed on to the caller; an end-of-input null stops reading.
				for (int ii = 0; ii < skip; ii++) {
					try {
						mi = importer.read();
						if (mi==null) return null;
					} catch (IOException ioe) { 
						throw new RuntimeException(ioe);
					}
				}
				// When no read was done for this index, the next index is tried recursively.
				if (null==mi) return next();

			} while (filter != null && !filter.accept(mi));

			return mi;
		}
    }

	//--------------------------------------------------
   	
   	/**
   	 * <p>The constant <code>FILTER_ONE_ATTACHMENT</code> (allows one
	 * (and only one) attachment atom).</p>
	 *
	 * Usage can be like this:<br><pre>
	 * MolFragLoader mfl = new MolFragLoader(m);
	 * mfl.setFilter(mfl.FILTER_ONE_ATTACHMENT);
	 * </pre>
   	 * A molecule is accepted if:
   	 * <ul>
   	 * <li> it contains one attachment point evaluating to 1
   	 * <li> it contains no attachment points evaluating to 2 or 3
   	 * </ul>
   	 */

	public static MolFilter FILTER_ONE_ATTACHMENT = new FilterOneAttachment();

    static class FilterOneAttachment implements MolFilter {
		
		public boolean accept(Molecule mol) {

			boolean attc = false;
			for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
				// Values outside 1 to 3, such as 0, mean no attachment point and are ignored.
				switch (mol.getAtom(i).getAttach()) {

				case 1:
					if (attc) return false;
					attc = true;
					break;

				case 2:
				case 3:
					return false;
				}
			}
			
			// A molecule with no attachment point is rejected.
			return attc;
		}
	}

    /**
   	 * <p>The constant <code>FILTER_TWO_ATTACHMENTS</code> (allows two
	 * (and only two) attachment points).</p>
	 *
   	 * A molecule is accepted if it contains either:
   	 * <ul>
   	 * <li> one atom with attach=1 and one atom with attach=2
   	 * <li> a single atom with attach=3 and no other attachment atom
   	 * </ul>
   	 **/
	public static MolFilter FILTER_TWO_ATTACHMENTS = new FilterTwoAttachments();

    static class FilterTwoAttachments implements MolFilter {

		public boolean accept(Molecule mol) {

			boolean dir = false, attc = false;
			for (int i = mol.getAtomCount() - 1; i >= 0; i--) {

				switch (mol.getAtom(i).getAttach()) {
					
				// Attach 3 counts as both points at once, so it may not appear with any other
				// attachment.
				case 3:
					if (dir || attc) return false;
					attc = dir = true;
					break;
					
				case 1:
					if (attc) return false;
					attc = true;
					break;

				case 2:
					if (dir) return false;
					dir = true;
					break;
				}
			}
			
			// Both points must be found; e.g. 1 and 2 pass, 1 alone fails, 1 and 1 fail.
			return attc && dir;
		}
	}
}

package beldetia.clustering;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Reads a {@link ChemicalSpace}.
 */
public interface SpaceLoader {

	/**
	 * @param fpSize fingerprint size in bits (a multiple of 32)
	 * @param dims number of float descriptors
	 * @param weights descriptor weights
	 * @param readIds read the compound ids from the input; otherwise the ids are the
	 * 1-based positions
	 */
	ChemicalSpace loadSpace(int fpSize, int dims, float[] weights, boolean readIds)
		throws IOException, SQLException, ClusteringException;
}

package beldetia.clustering;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads a chemical space from text: one compound per line, values separated by white
 * space: the id (when ids are read), fpSize/32 fingerprint words as decimal integers
 * (signed or unsigned 32 bit), then the float descriptors. Empty lines and lines
 * starting with '#' are skipped.
 */
public class SpaceInputStream implements SpaceLoader {

	private final InputStream in;

	public SpaceInputStream(InputStream in) {
		this.in = in;
	}

	@Override
	public ChemicalSpace loadSpace(int fpSize, int dims, float[] weights, boolean readIds)
			throws IOException, ClusteringException {
		int words = fpSize / 32;
		// Values per line, e.g. ids read, fpSize 64 and dims 3 give 1 + 2 + 3 = 6.
		int count = (readIds ? 1 : 0) + words + dims;
		ChemicalSpace space = new ChemicalSpace(fpSize, dims, weights);
		BufferedReader r = new BufferedReader(new InputStreamReader(in));
		String line;
		// ln also counts skipped lines, so messages give line numbers in the file.
		int ln = 0;
		while ((line = r.readLine()) != null) {
			ln++;
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#")) {
				continue;
			}
			String[] w = line.split("\\s+");
			if (w.length != count) {
				throw new ClusteringException("Line " + ln + ": " + count + " values expected, "
					+ w.length + " found");
			}
			try {
				int k = 0;
				// Without ids, the id is one more than space.size() before this add.
				int id = readIds ? Integer.parseInt(w[k++]) : space.size() + 1;
				int[] fp = new int[words];
				for (int i = 0; i < words; i++) {
					// The cast keeps the low 32 bits, so 4294967295 and -1 give the same word.
					fp[i] = (int) Long.parseLong(w[k++]);
				}
				float[] d = new float[dims];
				for (int i = 0; i < dims; i++) {
					d[i] = Float.parseFloat(w[k++]);
				}
				space.add(id, fp, d);
			} catch (NumberFormatException e) {
				throw new ClusteringException("Line " + ln + ": invalid number " + e.getMessage());
			}
		}
		return space;
	}
}

package beldetia.marvin.modules.mprop;

import beldetia.formats.MolFormatException;
import beldetia.struc.MProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Values of a scalar field sampled on a regular 3D grid (a molecular
 * property such as a potential or a density), stored as a custom property
 * kind: {@code MPropFactory} creates it by the type name
 * {@code "VolumetricData"}.
 * <p>
 * The grid point (i, j, k) lies at
 * {@code origin + i*lattice[0] + j*lattice[1] + k*lattice[2]}; the values
 * are indexed {@code data[k][j][i]} (z, y, x).
 * <p>
 * String form (white space separated): the point counts nx ny nz, the
 * origin (3 numbers), the spacing (3), the three lattice vectors (9), then
 * the nx*ny*nz values with x running fastest.
 */
public class VolumetricData extends MProp {

	/**
	 * All fields are transient, so the stream holds only what writeObject writes. readObject must
	 * read the same four objects in the same order.
	 */
	private static final long serialVersionUID = -2453170867373719839L;

	private transient float[][] lattice;
	private transient float[] spacing;
	private transient float[] origin;
	private transient float[][][] data;

	/**
	 * Creates the property.
	 *
	 * @param lattice the three lattice (step) vectors
	 * @param spacing the grid spacing along the three axes
	 * @param origin the position of the first grid point
	 * @param data the values indexed [z][y][x]
	 */
	public VolumetricData(float[][] lattice, float[] spacing, float[] origin, float[][][] data) {
		this.lattice = lattice;
		this.spacing = spacing;
		this.origin = origin;
		this.data = data;
	}

	/**
	 * Parses the string form (see the class description).
	 * @throws MolFormatException if the string is not in that form
	 */
	public VolumetricData(String s) throws MolFormatException {
		StringTokenizer st = new StringTokenizer(s);
		try {
			int nx = Integer.parseInt(st.nextToken());
			int ny = Integer.parseInt(st.nextToken());
			int nz = Integer.parseInt(st.nextToken());
			// Zero counts are allowed and give an empty grid.
			if (nx < 0 || ny < 0 || nz < 0) {
				throw new MolFormatException("Negative grid size in volumetric data");
			}
			origin = readFloats(st, 3);
			spacing = readFloats(st, 3);
			lattice = new float[][] {readFloats(st, 3), readFloats(st, 3), readFloats(st, 3)};
			// Allocating [nz][ny][nx] and filling with i innermost makes x run fastest, which
			// matches the token order of convertToString.
			data = new float[nz][ny][nx];
			for (int k = 0; k < nz; ++k) {
				for (int j = 0; j < ny; ++j) {
					for (int i = 0; i < nx; ++i) {
						data[k][j][i] = Float.parseFloat(st.nextToken());
					}
				}
			}
		} catch (NumberFormatException ex) {
			// A token that is not a number, in the counts or anywhere later, becomes a
			// MolFormatException.
			throw new MolFormatException(ex);
		} catch (NoSuchElementException ex) {
			// Running out of tokens before the last value ends here. Tokens after the last value
			// are not read.
			throw new MolFormatException("Incomplete volumetric data");
		}
	}

	private static float[] readFloats(StringTokenizer st, int n) {
		float[] f = new float[n];
		for (int i = 0; i < n; ++i) {
			f[i] = Float.parseFloat(st.nextToken());
		}
		return f;
	}

	/** Returns the number of grid points along x. */
	public int getXSize() {
		// Sizes come from the array shape, so one zero count hides the others. Parsing "4 3 0 ..."
		// reports 0, 0 and 0, and convertToString then writes "0 0 0".
		return (data.length > 0 && data[0].length > 0) ? data[0][0].length : 0;
	}

	/** Returns the number of grid points along y. */
	public int getYSize() {
		return (data.length > 0) ? data[0].length : 0;
	}

	/** Returns the number of grid points along z. */
	public int getZSize() {
		return data.length;
	}

	/** Returns the value at grid point (i, j, k). */
	public float getValue(int i, int j, int k) {
		return data[k][j][i];
	}

	/** Returns the position of grid point (i, j, k). */
	public float[] getPosition(int i, int j, int k) {
		float[] p = new float[3];
		for (int c = 0; c < 3; ++c) {
			// Spacing takes no part here. Example: origin (1, 0, 0) and lattice[0] = (0.5, 0, 0)
			// put point (2, 0, 0) at (2, 0, 0).
			p[c] = origin[c] + i * lattice[0][c] + j * lattice[1][c] + k * lattice[2][c];
		}
		return p;
	}

	/** Returns the grid spacing along the three axes. */
	public float[] getSpacing() {
		// The array itself is returned, so writing to it changes this property. The same holds for
		// getPropValue.
		return spacing;
	}

	public String convertToString(String fmt, int flags) {
		StringBuffer sb = new StringBuffer();
		// fmt and flags are not used. The output is the form the String constructor parses, and
		// Float.toString values read back as the same floats.
		sb.append(getXSize()).append(' ').append(getYSize()).append(' ').append(getZSize());
		append(sb, origin);
		append(sb, spacing);
		for (int i = 0; i < 3; ++i) {
			append(sb, lattice[i]);
		}
		for (int k = 0; k < data.length; ++k) {
			for (int j = 0; j < data[k].length; ++j) {
				append(sb, data[k][j]);
			}
		}
		return sb.toString();
	}

	private static void append(StringBuffer sb, float[] f) {
		for (int i = 0; i < f.length; ++i) {
			sb.append(' ').append(f[i]);
		}
	}

	/** Returns the values indexed [z][y][x]. */
	public Object getPropValue() {
		return data;
	}

	/**
	 * Returns {@code "VolumetricData"}, the type name the factory finds the
	 * class by.
	 */
	public String getPropType() {
		return "VolumetricData";
	}

	/** Returns {@code "ENTITY"}: the value has no schema type. */
	public String getPropXSDType() {
		return "ENTITY";
	}

	public MProp cloneProp() {
		// Every row is copied, so the clone shares no array with this property.
		float[][][] d = new float[data.length][][];
		for (int k = 0; k < data.length; ++k) {
			d[k] = new float[data[k].length][];
			for (int j = 0; j < data[k].length; ++j) {
				d[k][j] = data[k][j].clone();
			}
		}
		float[][] l = {lattice[0].clone(), lattice[1].clone(), lattice[2].clone()};
		return new VolumetricData(l, spacing.clone(), origin.clone(), d);
	}

	public int getPropArraySize() {
		// Example: a grid of 10 by 20 by 5 points has 1000 values.
		return getXSize() * getYSize() * getZSize();
	}

	// custom Java serializers
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		lattice = (float[][]) stream.readObject();
		spacing = (float[]) stream.readObject();
		origin = (float[]) stream.readObject();
		data = (float[][][]) stream.readObject();
	}

	private void writeObject(ObjectOutputStream stream) throws IOException {
		stream.writeObject(lattice);
		stream.writeObject(spacing);
		stream.writeObject(origin);
		stream.writeObject(data);
	}
}

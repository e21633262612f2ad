package beldetia.clustering;

import beldetia.jchem.db.SettingsHandler;
import beldetia.util.CLQ;
import beldetia.util.ConnectionHandler;
import beldetia.util.DotfileUtil;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Common part of the chemical space tools: input (stream or database), output table,
 * space dimensions, descriptor weights and run time.
 */
public abstract class Common {

	/**
	 * Ends every TableOutput row, so output follows the platform's line convention.
	 */
	public static final String lineSep = System.getProperty("line.separator");

	/** the settings file of the tools (see {@link SettingsHandler}) */
	public static final String configFile =
		DotfileUtil.getDotFile(SettingsHandler.SETTINGS_FILE_NAME).getPath();

	protected InputStream input = null;
	protected SpaceDBLoader db_input = null;
	protected TableOutput output = null;

	protected long startTime = 0;
	protected long startMemory = 0;

	protected int fpSize = 0;
	protected int dimensions = 0;
	protected float[] weights = null;
	protected boolean generateID = false;
	/** whether distance statistics are collected (all pairs are measured then) */
	protected boolean statsNeeded = false;

	/**
	 * Checks the weights against the number of descriptors; missing weights are 1.
	 *
	 * @throws ClusteringException if the weight count differs from the dimensions
	 */
	protected void checkWeights() throws ClusteringException {
		if (weights == null) {
			// With 0 dimensions this is an empty array; otherwise every descriptor weighs 1.
			weights = new float[dimensions];
			java.util.Arrays.fill(weights, 1f);
		} else if (weights.length != dimensions) {
			throw new ClusteringException(weights.length + " weights given for " + dimensions
				+ " dimensions");
		}
	}

	/**
	 * Opens a database connection with the options -d/--driver, -u/--dburl, -l/--login and
	 * -p/--password, defaulting to the saved settings.
	 */
	public static ConnectionHandler openConn(CLQ clq) throws SQLException, ClassNotFoundException {
		Properties p = new Properties();
		String[][] opts = {
			{"-d", "--driver", ConnectionHandler.KEY_DRIVER},
			{"-u", "--dburl", ConnectionHandler.KEY_URL},
			{"-l", "--login", ConnectionHandler.KEY_LOGIN},
			{"-p", "--password", ConnectionHandler.KEY_PASSWORD}};
		for (String[] o : opts) {
			// Options whose lookup gives null are left out of p.
			CLQ.Parameter par = clq.lookup(o[0], o[1], o[2], 2, true, true);
			if (par != null) {
				p.setProperty(o[2], par.getString());
			}
		}
		ConnectionHandler ch = new ConnectionHandler();
		ch.loadValuesFromProperties(p);
		// The handler is returned already connected; closing it is left to the caller.
		ch.connect();
		return ch;
	}

	public void setOutput(PrintStream ps) {
		output = new TableOutput(ps);
	}

	public void setOutput(String fileName) throws FileNotFoundException {
		// FileOutputStream truncates an existing file of that name.
		output = new TableOutput(new PrintStream(new FileOutputStream(fileName)));
	}

	public void setDimensions(int dimensions) {
		this.dimensions = dimensions;
	}

	public void setFpSize(int fpSize) {
		this.fpSize = fpSize;
	}

	public void setWeights(float[] weights) {
		this.weights = weights;
	}

	public void setIdGeneration(boolean generateID) {
		this.generateID = generateID;
	}

	/** @return milliseconds since the start of the run */
	public long getElapsedTime() {
		// Before run() sets startTime, this gives milliseconds since the epoch.
		return System.currentTimeMillis() - startTime;
	}

	/**
	 * Output table: values of a row separated by spaces, a row per line.
	 */
	public static class TableOutput {

		private final PrintStream ps;
		private final StringBuffer row = new StringBuffer();

		public TableOutput(PrintStream ps) {
			this.ps = ps;
		}

		public void setInt(int v) {
			// The space goes only between values, so a row has no leading or trailing separator;
			// setInt(7) then setInt(2) gives "7 2".
			if (row.length() > 0) {
				row.append(' ');
			}
			row.append(v);
		}

		public void setFloat(float v) {
			if (row.length() > 0) {
				row.append(' ');
			}
			row.append(v);
		}

		/** Writes the row and starts a new one. */
		public void writeln() {
			ps.print(row);
			ps.print(lineSep);
			// Flushed per row, so finished lines are written even if the run stops later.
			ps.flush();
			row.setLength(0);
		}
	}
}

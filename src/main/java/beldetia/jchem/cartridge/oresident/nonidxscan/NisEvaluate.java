package beldetia.jchem.cartridge.oresident.nonidxscan;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.rmi.Evaluator;
import beldetia.jchem.cartridge.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.structs.JChemProperties;
import beldetia.jchem.cartridge.util.JCartLogger;

import java.sql.SQLException;

/**
 * Non-index scan implementation of the evaluate operator.
 *
 */
public class NisEvaluate extends NisOperationBase {

	private static final JCartLogger logger = JCartLogger.getLogger(NisEvaluate.class);

	/** Constant to use if numeric result value is requested. */
	public static final int RESULT_TYPE_NUMERIC = 0;
	/** Constant to use if String result value is requested. */
	public static final int RESULT_TYPE_STRING = 1;
	/** Constant to use if array of numeric values is requested. */
	public static final int RESULT_TYPE_ARRAY = 2;

	/** Type of the returned values. */
	private int resultType = RESULT_TYPE_NUMERIC;

	/**
	 * The chemTerms passed plainly to the operator; if not set,
	 * the chemTerms are taken from the CxOptions.
	 */
	private String plainChemTerms;

	/**
	 * Numeric mode sends only the chemTerms; string and array modes send the full option string.
	 */
	private Object execute(final byte[] mol, final String chemTerms,
			final String standardizerConfig) throws Exception {

		if (logger.isDebugEnabled()) {
			logger.debug("execute(non-idx-based): chemTerms="
					+ chemTerms + ", standardizerConfig="
					+ standardizerConfig + ", resultType=" + resultType);
		}
		final Evaluator evaluator =
				(Evaluator)RmiDirectory.instance().getServer(
					"EvaluatorServer");
		switch (resultType) {
			case RESULT_TYPE_NUMERIC:
				return evaluator.evaluateToNumeric(mol, standardizerConfig, chemTerms);
			case RESULT_TYPE_STRING:
				// Passes the whole options string, not chemTerms.
				return evaluator.evaluate(mol, standardizerConfig, cxOptions.toString());
			case RESULT_TYPE_ARRAY:
				return evaluator.evaluateToArray(mol, standardizerConfig, cxOptions.toString());
		}
		throw new IllegalArgumentException("Unexpected result type: " + resultType);
	}

	/**
	 * Terms set directly take precedence over the "chemTerms" option.
	 */
	private String getChemTerms() {
		String chemTerms;
		if (plainChemTerms == null) {
			chemTerms = cxOptions.getStringValue("chemTerms");
		} else {
			chemTerms = plainChemTerms;
		}
		return chemTerms;
	}

	/**
	 * Executes Evaluate operations on a directly given structure.
	 */
	public Object execute(final JChemProperties jcp, final byte[] mol, final byte[] query)
				throws NonIdxScanException, SQLException {
		Object result;

		try {
			final String chemTerms = getChemTerms();
			final String standardizerConfig = jcp.getStandardizerConfig();

			result = execute(mol, chemTerms, standardizerConfig);
		} catch (final Exception e) {
			logger.error(e);
			throw new NonIdxScanException(e);
		}

		return result;
	}

	/**
	 * Provides Evaluate functionality for Chemblend table types.
	 */
	public Object execute(final IdxBasedTarget target, final byte[] query)
				throws NonIdxScanException, SQLException {
		Object result;

		try {
			final String chemTerms = getChemTerms();
			final String ctColName =
					target.getJccIdxDesc().getChemTermColumn(chemTerms);
			// No stored column for these terms, so they are calculated from the structure.
			if (ctColName == null) {
				// Structure based (= auto-calculated) chemTerm:
				result = execute(target.getTarget(), chemTerms,
						target.getJccIdxDesc().getStandardizerConfig());
			} else {
				String value;
				switch (resultType) {
					case RESULT_TYPE_NUMERIC:
						// Numeric mode still returns the stored column value as a String.
						value = target.getChemTermValue(ctColName);
						result = value;
						break;
					case RESULT_TYPE_STRING:
						value = target.getChemTermValue(ctColName);
						final String outFormat = cxOptions.getStringValue("outFormat");
						if (outFormat == null) {
							result = value;
						} else {
							// Converts a stored structure value to outFormat; the value is treated
							// as US-ASCII.
							result = new String(JFunctions.molconvertToBytes(
								value.getBytes("US-ASCII"), null, outFormat), "US-ASCII");
						}
						break;
					case RESULT_TYPE_ARRAY:
						// Stored chemTerm columns cannot give array results.
						throw new IllegalArgumentException(
								"Auto calculated fields cannot currently be used with table functions");
					default:
						throw new IllegalArgumentException("Unexpected result type: " + resultType);
				}
			}
		} catch (final Exception e) {
			logger.error(e);
			throw new NonIdxScanException(e);
		}

		return result;
	}

	/** Sets initial values for restartable operation. */
	@Override
	public void reset() {
		// Back to numeric results and option-supplied chemTerms for reuse.
		resultType = RESULT_TYPE_NUMERIC;
		plainChemTerms = null;
	}

	/**
	 * Sets the type of the result.
	 * @param resultType type of the returned values
	 */
	public void setResultType(final int resultType) {
		this.resultType = resultType;
	}

	/**
	 * Sets the name of the chemTerm to evaluate.
	 * @param chemTerm the name of the chemTerm to evaluate
	 */
	public void setChemTerm(final String chemTerm) {
		plainChemTerms = chemTerm;
	}
}

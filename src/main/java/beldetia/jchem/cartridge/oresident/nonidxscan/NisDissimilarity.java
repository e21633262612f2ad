package beldetia.jchem.cartridge.oresident.nonidxscan;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.rmi.Miscellanious;
import beldetia.jchem.cartridge.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.rmi.impl.MiscellaniousImpl;
import beldetia.jchem.cartridge.structs.JChemProperties;
import beldetia.jchem.cartridge.util.JCartLogger;
import beldetia.jchem.interop.core.InteropUtil;

import java.text.NumberFormat;

public class NisDissimilarity extends NisOperationBase {

	private static final JCartLogger logger = JCartLogger.getLogger(NisDissimilarity.class);

	/**
	 * -1 means no threshold is set; the result is then the metric value instead of a 1/0 flag.
	 */
	protected double dissimThreshold = -1;
	/** metric or metric's complement */
	private boolean diss;

	/**
	 * Threshold mode returns "1" when the dissimilarity is at most the threshold, or the
	 * similarity at least the threshold, e.g. similarity 0.5 with threshold 0.4 gives "1";
	 * otherwise "0".
	 */
	protected String getReturnValue(final double dissim) throws Exception {
		final NumberFormat nf = RmiDirectory.instance().getNumberFormat();
		String retval;
		if (dissimThreshold == -1) {
			// Without diss the complement is returned, e.g. dissimilarity 0.25 gives 0.75.
			retval = nf.format(diss ? dissim : (1 - dissim));
		} else {
			retval = nf.format((diss ? dissim <= dissimThreshold : (1 - dissim) >= dissimThreshold) ? 1 : 0);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("getReturnValue: diss=" + diss +
					", dissimThreshold=" + dissimThreshold + ", dissim=" + dissim + ", retval=" + retval);
		}
		return retval;
	}

	public Object execute(JChemProperties jcp, byte[] target, byte[] query) throws Exception {
		int structureType = -1;
		int[] fpProps = null;
		int[] targetFp = null;
		String standardizerConfig = jcp.getStandardizerConfig();
		int idxSubType = InteropUtil.getIdxSubType(cxOptions);
		// Subtype 1 is passed STRUCTURE_TYPE_ORIGINAL and no fingerprint properties; other subtypes
		// are passed their table settings.
		if (idxSubType == 1) {
			structureType = MiscellaniousImpl.STRUCTURE_TYPE_ORIGINAL;
		} else {
			// Chemblend table.
			structureType = InteropUtil.getStructureType(cxOptions, false);
			fpProps = jcp.getFingerPrintProps();
			if (fpProps == null) {
				// Missing fingerprint properties are sent as three -1 values instead of null.
				fpProps = new int[] { -1, -1, -1 };
			}
		}
		Miscellanious m = (Miscellanious)RmiDirectory.instance().
			getServer("MiscellaniousServer");
		// targetFp stays null here, so the distance is computed from the target structure bytes.
		double dissim = m.getChemFpDissimilarity(structureType, targetFp, target, true, query, fpProps,
				standardizerConfig, cxOptions.getStringValue("dissimilarityMetric"));
		final Object obj = getReturnValue(dissim);

		if (logger.isDebugEnabled()) {
			logger.debug("getSimilarityValue returning " + obj);
		}
		return obj;
	}

	public Object execute(IdxBasedTarget target, byte[] query) throws Exception {
		int structureType = -1;
		byte[] origTarget = null;
		int[] fpProps = null;
		int[] targetFp = null;
		String standardizerConfig = null; // TODO: query? NULL?
		final int idxSubType = target.getJccIdxDesc().getIdxSubType();
		// Subtype 1 compares the original structure; other subtypes compare fingerprints read from
		// the index table.
		if (idxSubType == 1) {
			structureType = MiscellaniousImpl.STRUCTURE_TYPE_ORIGINAL;
			origTarget = target.getOriginalTarget();
			if (origTarget == null) {
				// the index is out of sync.
				// the original query let the row should not be in result:
				return null;
			}
		} else {
			// Chemblend table.
			structureType = target.getJccIdxDesc().getTableType();
			fpProps = target.getJccIdxDesc().getFingerPrintProps();
			targetFp = target.getFingerprintsFromTable();
			standardizerConfig = target.getJccIdxDesc().getStandardizerConfig();
		}
		Miscellanious m = (Miscellanious)RmiDirectory.instance().
			getServer("MiscellaniousServer");
		if (logger.isDebugEnabled()) {
			logger.debug("m=" + m + ", query=" + JFunctions.decodeDbString(query) +
					", target=" + JFunctions.decodeDbString(origTarget) + ", cxOptions=" + cxOptions);
		}
		double dissim = m.getChemFpDissimilarity(structureType, targetFp, origTarget, false,
				query, fpProps, standardizerConfig, cxOptions.getStringValue("dissimilarityMetric"));
		final Object obj = getReturnValue(dissim);
		if (logger.isDebugEnabled()) {
			logger.debug("getSimilarityValue returning " + obj);
		}
		return obj;
	}

	public double getDissimThreshold() {
		return dissimThreshold;
	}

	public void setDissimThreshold(double dissimThreshold) {
		this.dissimThreshold = dissimThreshold;
	}

	@Override
	public void reset() {
		// Clears state so a reused instance starts over in metric mode.
		dissimThreshold = -1;
		diss = false;
	}

	/**
	 * "dissim" parameter:
	 * true: return the metric, false: return the metric's complement:
	 * - dissimilarity returns metric
	 * - similarity returns metric's complement
	 */
	public void setDiss(boolean diss) {
		this.diss = diss;
	}

}

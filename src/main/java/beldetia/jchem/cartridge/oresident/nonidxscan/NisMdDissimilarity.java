/*
 * Computes a molecular-descriptor dissimilarity between a target structure and a query structure
 * for a non-indexed scan. The calculation is delegated to the remote "MiscellaniousServer" object,
 * found through RmiDirectory. Both public execute overloads read the "descriptorName" and
 * "screenConfig" options from the inherited cxOptions. They then load the index's MdMetaData, map
 * the descriptor name to a settings name, optionally resolve a screen configuration, and hand
 * everything to the private execute. The overloads differ only in where the index descriptor and
 * standardizer configuration come from. Failures are logged and rethrown wrapped in
 * NonIdxScanException.
 */
package beldetia.jchem.cartridge.oresident.nonidxscan;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.rmi.Miscellanious;
import beldetia.jchem.cartridge.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.structs.JChemProperties;
import beldetia.jchem.cartridge.structs.MdMetaDataSupport;
import beldetia.jchem.cartridge.tunnel.MdMetaData;
import beldetia.jchem.cartridge.util.JCartLogger;

import java.sql.SQLException;

/**
 * Represents a non indexed scan operation.
 */
public class NisMdDissimilarity extends NisDissimilarity {

  private final static JCartLogger
          logger = JCartLogger.getLogger(NisMdDissimilarity.class);

  /**
   * Both callers pass null for targetFp, so the remote side gets only the target structure bytes.
   * Every call is a remote round trip.
   */
  private Object execute(byte[] target, byte[] targetFp,
      byte[] queryMol, String stdrConfig, String mdSettings,
      String mdScreenConfig) throws Exception {
    // The server object is looked up by name on every call rather than kept in a field.
    Miscellanious misc =
        (Miscellanious) RmiDirectory.instance().getServer("MiscellaniousServer");
    double dissim = misc.getMdDissimilarity(target, targetFp, queryMol,
        stdrConfig, mdSettings, mdScreenConfig);
    // getReturnValue, inherited from NisDissimilarity, turns the raw double into the object the
    // scan operation returns.
    return getReturnValue(dissim);
  }

  @Override
  public Object execute(JChemProperties jcp, byte[] target,
      byte[] queryMol) throws NonIdxScanException, SQLException {
    try {
      String molDescName =
          cxOptions.getStringValue("descriptorName");
      String screenConfigName =
          cxOptions.getStringValue("screenConfig");
      // The index is found by the "idxName" option within the current stored-procedure session.
      // Its connection is reused below when the screen configuration is given as a query.
      JCartIndexDescriptor idxDesc =
          JCartIndexDescriptor.get(JavaStoredProcSession.instance(),
              cxOptions.getStringValue("idxName"));
      MdMetaData[] mdMetaData = idxDesc.getMdMetaData();
      String mdSettings = MdMetaDataSupport.
          getMdSettingsNameByMdName(mdMetaData, molDescName);
      // Stays null when the "screenConfig" option is absent, and the remote call then receives no
      // screen configuration.
      String mdScreenConfig = null;
      if (screenConfigName != null) {
        // The prefix test is case-insensitive and needs a trailing space. For example, "SELECT cfg
        // FROM t" runs as SQL and its single string result becomes the screen configuration.
        // "mycfg" is instead looked up by name in the descriptor's metadata.
        if (screenConfigName.toLowerCase().startsWith("select ")) {
          mdScreenConfig = JFunctions.
              getStringResult(idxDesc.getDbSession().getConnection(),
                  screenConfigName);
        } else {
          mdScreenConfig = MdMetaDataSupport.
              getScreenConfig(mdMetaData, molDescName, screenConfigName);
        }
      }
      return execute(target, null,
          queryMol, jcp.getStandardizerConfig(), mdSettings, mdScreenConfig);
    } catch (Throwable t) {
      logger.error(t);
      throw new NonIdxScanException(t);
    }
  }

  @Override
  public Object execute(IdxBasedTarget target,
      byte[] queryMol) throws NonIdxScanException, SQLException {
    try {
      // The standardizer configuration comes from the target's own index descriptor, not from
      // JChemProperties.
      String standardizerConfig = target.getJccIdxDesc().getStandardizerConfig();
      String molDescName =
          cxOptions.getStringValue("descriptorName");
      String screenConfigName =
          cxOptions.getStringValue("screenConfig");
      MdMetaData[] mdMetaData = target.getJccIdxDesc().getMdMetaData();
      String mdSettings = MdMetaDataSupport.
          getMdSettingsNameByMdName(mdMetaData, molDescName);
      String mdScreenConfig = null;
      if (screenConfigName != null) {
        if (screenConfigName.toLowerCase().startsWith("select ")) {
          mdScreenConfig = JFunctions.getStringResult(target.
              getJccIdxDesc().getDbSession().getConnection(),
              screenConfigName);
        } else {
          mdScreenConfig = MdMetaDataSupport.
              getScreenConfig(mdMetaData, molDescName, screenConfigName);
        }
      }
      // The original target bytes are sent, rather than the IdxBasedTarget wrapper.
      return execute(target.getOriginalTarget(), null,
              queryMol, standardizerConfig, mdSettings, mdScreenConfig);
    } catch (Exception e) {
      logger.error(e);
      throw new NonIdxScanException(e);
    }
  }
}

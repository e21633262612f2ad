package beldetia.jchem.cartridge.install;

import java.sql.SQLException;

/**
 * An upgrade step this database version cannot take automatically; the statement must be
 * run by hand.
 */
public class ManualUpgradeNeededException extends SQLException {
    private static final long serialVersionUID = 1L;

    /**
     * Kept apart from the message so callers can show the statement alone.
     */
    private final String statement;

    public ManualUpgradeNeededException(int dbMajorVersion, int dbMinorVersion, String statement) {
        super("Oracle " + dbMajorVersion + "." + dbMinorVersion
            + " cannot be upgraded automatically. Please, run the following statement manually"
            + " and restart the upgrade: " + statement);
        this.statement = statement;
    }

    public String getStatement() {
        return statement;
    }
}

package beldetia.jchem.cartridge;

import beldetia.jchem.cartridge.rmi.DuplicateStructureException;

/**
 * Errors of the cartridge's DML on indexed tables.
 */
public final class JCartDml {

    private JCartDml() {
    }

    /**
     * The error for a structure refused by duplicate filtering.
     * @param rowid the row of the indexed table that holds the same structure
     */
    public static Exception createDupStructExceptionRowid(String rowid) {
        // The message holds the rowid of the existing row. The exception is returned, not thrown,
        // so the caller throws it.
        return new DuplicateStructureException("Duplicate structure: the same structure is in the row "
            + rowid);
    }
}

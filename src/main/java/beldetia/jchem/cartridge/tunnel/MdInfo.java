package beldetia.jchem.cartridge.tunnel;

import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;

/**
 * A change of the molecular descriptors of an index: the operation and its data, which is a
 * descriptor name ({@link #DEL_MD_DESC}), nothing ({@link #DEL_ALL_MD_DESC}),
 * {@code mdName:definitions} with the definitions as for {@link CreateMolDescInfo}
 * ({@link #ADD_MD_CONF}) or {@code mdName:configName} ({@link #DEL_MD_CONF}).
 */
public class MdInfo extends TableOpInfo {
    private static final long serialVersionUID = 1L;

    public static final int DEL_MD_DESC = 1;
    public static final int DEL_ALL_MD_DESC = 2;
    public static final int ADD_MD_CONF = 3;
    public static final int DEL_MD_CONF = 4;

    private final int operation;
    private final String data;

    public MdInfo(JCartIndexDescriptor idesc, UserInfo userInfo, int operation, String data) {
        super(idesc, userInfo, 1);
        // The codes are consecutive from 1 to 4, so one range check covers them; a new code must
        // fall inside this range, or the constructor rejects it.
        if (operation < DEL_MD_DESC || operation > DEL_MD_CONF) {
            throw new IllegalArgumentException("Unknown molecular descriptor operation: " + operation);
        }
        this.operation = operation;
        // data is not checked against the operation; it may be null for DEL_ALL_MD_DESC.
        this.data = data;
    }

    public int getOperation() {
        return operation;
    }

    public String getData() {
        return data;
    }
}

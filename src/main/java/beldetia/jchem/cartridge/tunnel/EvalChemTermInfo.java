package beldetia.jchem.cartridge.tunnel;

import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;

/**
 * A Chemical Terms predicate evaluated over the structures of an index.
 * The predicate info holds the expression.
 */
public class EvalChemTermInfo extends TableScanInfo {
    private static final long serialVersionUID = 1L;

    public EvalChemTermInfo(JCartIndexDescriptor idesc, UserInfo userInfo, int threadCount,
            String expression, String options) {
        // The expression is passed to TableScanInfo in the predicate info place, as SearchInfo
        // does with its predicate; options go through unchanged.
        super(idesc, userInfo, threadCount, expression, options);
    }
}

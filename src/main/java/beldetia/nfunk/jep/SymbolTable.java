package beldetia.nfunk.jep;

import org.nfunk.jep.VariableFactory;

/**
 * The parser's variable table. Thin layer over {@link org.nfunk.jep.SymbolTable}.
 */
public class SymbolTable extends org.nfunk.jep.SymbolTable {

    private static final long serialVersionUID = 1L;

    /**
     * The variable factory creates the variables added to this table.
     */
    public SymbolTable(VariableFactory varFac) {
        super(varFac);
    }
}

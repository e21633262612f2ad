/*
 * Pops exactly one parameter and pushes its element count as an Integer, for double, int or long
 * arrays and for any Collection.
 */
package beldetia.jep.function;

import beldetia.nfunk.jep.ParseException;
import beldetia.nfunk.jep.function.PostfixMathCommand;

import java.util.Collection;
import java.util.Stack;

/**
 * Returns the number of elements in the given array or collection.
 * 
 */
public class Count extends PostfixMathCommand {
    
    public Count() {
        numberOfParameters = 1;
        curNumberOfParameters = 1;
    }

    public void run(Stack inStack) throws ParseException {
        Object param = inStack.pop();
        int len = 0;

        if (param instanceof double[]) {
            len = ((double[])param).length;
        } else if (param instanceof int[]) {
            len = ((int[])param).length;
        } else if (param instanceof long[]) {
            len = ((long[])param).length;
        } else if (param instanceof Collection) {
            len = ((Collection)param).size();
        } else {
            // Other types, including arrays of other element types, are rejected; for example,
            // int[]{3, 7} gives 2, while a String throws here.
            throw new ParseException("Array length query is not implemented "
                    + "for class: " + param.getClass().getName());
        }
        inStack.push(new Integer(len));
    }
}

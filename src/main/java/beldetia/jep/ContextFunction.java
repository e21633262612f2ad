/*
 * Passes each call's arguments, with the function's own name, to the ChemJEP callback and pushes
 * the reply as the call's result.
 */
package beldetia.jep;

import beldetia.nfunk.jep.ParseException;
import beldetia.nfunk.jep.function.PostfixMathCommand;

import java.util.Stack;

/**
 * Function that passes its name and arguments to the context callback of the <code>ChemJEP</code>.
 */
public class ContextFunction extends PostfixMathCommand{

    private String name = null;
    private ChemJEP jep = null;

    public ContextFunction(String name, ChemJEP jep){
        // Minus one accepts any number of arguments; the actual count for a call arrives in
        // curNumberOfParameters.
        numberOfParameters = -1;
        curNumberOfParameters = -1;
        this.name = name;
        this.jep = jep;
    }

    /** Override run(). */
    public void run(Stack inStack) throws ParseException{
        Object paramVal = null;
        switch (curNumberOfParameters){
        case 0:
            break;
        case 1:
            paramVal = inStack.pop();
            break;
        default:
            Object[] paramVals = new Object[curNumberOfParameters];
            // Two or more arguments become an array, popped last to first since the stack top is
            // the last argument, so f(a, b, c) yields {a, b, c}.
            for (int i = curNumberOfParameters - 1; i >= 0; i--){
                paramVals[i] = inStack.pop();
            }
            paramVal = paramVals;
            break;
        }
        inStack.push(jep.callback(name, paramVal));
    }
}

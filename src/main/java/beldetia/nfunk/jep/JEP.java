package beldetia.nfunk.jep;

import org.nfunk.jep.ASTFunNode;
import org.nfunk.jep.EvaluatorVisitor;
import org.nfunk.jep.Node;
import org.nfunk.jep.type.Complex;

/**
 * The expression parser. Thin layer over {@link org.nfunk.jep.JEP} that adds
 * what the code calls and the library lacks:
 * <ul>
 * <li>{@link #getFunction(String)};</li>
 * <li>evaluation errors are thrown as {@link ParseException} instead of being
 *     stored in the error list (the callers, such as
 *     <code>ChemJEP.evaluate</code>, declare them);</li>
 * <li>a {@link ParseException} object pushed as a function result (the
 *     contexts return one for an undefined symbol) is thrown;</li>
 * <li>{@link #getValue()} reads <code>Boolean</code> results as 1 and 0.</li>
 * </ul>
 */
public class JEP extends org.nfunk.jep.JEP {

    public JEP() {
        super();
        // The evaluator is replaced so that a ParseException pushed as a function result is thrown
        // instead of being used as a value.
        ev = new Visitor();
    }

    /**
     * Returns the function registered under the given name, or null.
     * @param name the function name
     * @return the function or null
     */
    public org.nfunk.jep.function.PostfixMathCommandI getFunction(String name) {
        return funTab.get(name);
    }

    /**
     * Evaluates the parsed expression.
     * @return the result, or null if no expression was parsed successfully
     * @throws ParseException (not declared by the library's signature) if the
     * evaluation fails
     */
    public Object getValueAsObject() {
        Node top = getTopNode();
        if (top == null) {
            return null;
        }
        // Errors of an earlier evaluation are cleared, so afterwards the list holds only this
        // run's failure.
        errorList.removeAllElements();
        try {
            return ev.getValue(top, symTab);
        } catch (ParseException e) {
            errorList.addElement(e.getMessage());
            // The checked exception leaves unchanged, although the inherited signature declares
            // none.
            throw JEP.<RuntimeException>sneaky(e);
        } catch (org.nfunk.jep.ParseException e) {
            errorList.addElement(e.getMessage());
            // Library exceptions are rewrapped as this package's ParseException, so callers catch
            // one type.
            throw JEP.<RuntimeException>sneaky(new ParseException(e.getMessage(), e));
        } catch (RuntimeException e) {
            errorList.addElement(e.toString());
            // Runtime failures are wrapped too; the message becomes the cause's toString().
            throw JEP.<RuntimeException>sneaky(new ParseException(e));
        }
    }

    /**
     * Evaluates the parsed expression as a number: booleans give 1 or 0, other
     * non-numeric results NaN.
     * @return the value
     * @throws ParseException (not declared by the library's signature) if the
     * evaluation fails
     */
    public double getValue() {
        Object o = getValueAsObject();
        if (o instanceof Boolean) {
            return ((Boolean) o).booleanValue() ? 1 : 0;
        }
        if (o instanceof Complex) {
            Complex c = (Complex) o;
            // A complex result counts only when its imaginary part is exactly zero: 3+0i gives 3,
            // and 3+1i gives NaN.
            return c.im() == 0 ? c.re() : Double.NaN;
        }
        return o instanceof Number ? ((Number) o).doubleValue() : Double.NaN;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneaky(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Throws a ParseException that a function left on the stack as its result.
     */
    private static class Visitor extends EvaluatorVisitor {
        public Object visit(ASTFunNode node, Object data) throws org.nfunk.jep.ParseException {
            Object res = super.visit(node, data);
            // The function's result sits on top of the stack.
            if (!stack.isEmpty() && stack.peek() instanceof org.nfunk.jep.ParseException) {
                throw (org.nfunk.jep.ParseException) stack.pop();
            }
            return res;
        }
    }
}

package beldetia.nfunk.jep.function;

/**
 * Base class of the parser's functions. Thin layer over
 * {@link org.nfunk.jep.function.PostfixMathCommand}.
 */
public class PostfixMathCommand extends org.nfunk.jep.function.PostfixMathCommand
        implements PostfixMathCommandI {
}

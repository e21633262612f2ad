package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares the error types a {@link StructureFixer} class fixes. The
 * {@link beldetia.checkers.registry.CheckerFixerRegistry} reads it to pair fixers with the
 * results of the checkers.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Fixes {

    /**
     * @return the error types the fixer handles
     */
    StructureCheckerErrorType[] value();

    /**
     * Error codes of external checker results ({@link StructureCheckerErrorType#EXTERNAL}) the
     * fixer handles.
     * @return the external error codes, none by default
     */
    String[] errorCodes() default {};
}

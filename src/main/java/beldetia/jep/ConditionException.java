package beldetia.jep;

/**
 * This class can be used to indicate a condition exception in
 * function evaluation.
 */
public class ConditionException extends Exception{
    /**
     * Signals a condition failure in function evaluation.
     */
    public ConditionException(){
    }

	public ConditionException(String message){
		super(message);
	}

	public ConditionException(Throwable cause){
		super(cause);
	}

	public ConditionException(String message, Throwable cause){
		super(message, cause);
	}
}

/*
 * Proxy function that, on its first run, reflectively creates an instance of the class named
 * className, copies its JEP, argument count and descriptors into it, and forwards every run to
 * that instance. The delegate field is transient, so after deserialization it is null and gets
 * rebuilt.
 */
package beldetia.jep;

import beldetia.nfunk.jep.ParseException;

import java.util.Stack;

public class DissimilarityFunction extends ChemFunction{

    private String className;
    protected String[] descriptors;
    private transient DissimilarityFunction df;

    protected DissimilarityFunction(String className, String[] descriptors){
        super(-1);
        this.className = className;
        this.descriptors = descriptors;
    }

    protected void setDescriptors(String[] descriptors){
        this.descriptors = descriptors;
    }

    private DissimilarityFunction newSubClassInstance(String className) throws InstantiationException, IllegalAccessException, ClassNotFoundException{
        // The named class needs an accessible no-argument constructor and must be a
        // DissimilarityFunction; failures surface in run as a ParseException.
        DissimilarityFunction df = (DissimilarityFunction)Class.forName(className).newInstance();
        df.setJEP(getJEP());
        df.setCurNumberOfParameters(curNumberOfParameters);
        df.setDescriptors(descriptors);
        return df;
    }

    public void run(Stack inStack) throws ParseException{
        try{
            if (df == null){
                df = newSubClassInstance(className);
            }
            // Recopied on every call because the count can change while the delegate is built only
            // once.
            df.setCurNumberOfParameters(curNumberOfParameters);
            df.run(inStack);
        }catch (ClassNotFoundException e){
            throw new ParseException("Class not found: " + className, e);
        }catch (ClassCastException e){
            throw new ParseException(e);
        }catch (IllegalAccessException e){
            throw new ParseException(e);
        }catch (InstantiationException e){
            throw new ParseException(e);
        }
    }
}

package beldetia.marvin.modelling.forcefield;

import java.util.Vector;

/**
 * Holds several providers when more than one parameter set matches the same internal coordinate.
 */
public abstract class MultipleFFComponentProvider implements FFComponentProvider{

    private boolean multiple = false;
    private Vector components = new Vector();


    /**
     * Returns true if more components were found for the same internal coordinate.
     * @return true if more components are stored
     */
    public boolean isMultipleFFComponentProvider() {
        return this.multiple;
    }


    /**
     * Adds a FFComponentProvider to the vector. If more than one component was found for an internal coordinate the first component to be stored 
     * in the vector is the parent object where this method is called. The parent object also has to be an FFComponentProvider.
     * @param ffp FFComponentProvider
     */
    public void addFFComponentProvider(FFComponentProvider ffp){
        // On the first addition this object is stored at index 0, so index 0 is always the parent
        // once multiple is true. Size then counts the parent plus every added provider.
        if (!this.multiple){
            this.components.add(this);
            this.multiple = true;
        }

        this.components.add(ffp);
    }


    /**
     * Gets the i-th component.
     * @param i the index of the interested component
     * @return FFComponentProvider
     */
    public FFComponentProvider getFFComponentProvider(int i){
        return (FFComponentProvider)this.components.get(i);
    }


    /**
     * Returns the number of the components.
     * @return number
     */
    public int size(){
        return this.components.size();
    }

}

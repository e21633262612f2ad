package beldetia.marvin.util.codeassist.toolbar;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;

/**
 * A list model that shows only the elements its filter accepts. Subclasses
 * decide by {@link #filter(Object)}; {@link #filter()} applies it again after
 * the filter's input has changed.
 */
public abstract class AbstractFilterListModel extends AbstractListModel
{
    private static final long serialVersionUID = 1L;

    /**
     * Holds every added element in order. shown is always the subsequence of all that the filter
     * accepted at its last check.
     */
    private final List<Object> all= new ArrayList<Object>();
    private final List<Object> shown= new ArrayList<Object>();

    /**
     * @param value an element
     * @return {@code true} if the element is to be shown
     */
    protected abstract boolean filter( Object value );

    /**
     * Adds an element at the end; it is shown if the filter accepts it.
     */
    public void addElement( Object value )
    {
        all.add( value );
        if( filter( value ) )
        {
            shown.add( value );
            // all and shown both grow at the end, so the new element takes the last index of
            // shown.
            fireIntervalAdded( this, shown.size() - 1, shown.size() - 1 );
        }
    }

    /**
     * Applies the filter again to all elements.
     */
    public void filter()
    {
        int old= shown.size();
        // The removal is reported before refilling, so listeners see the model empty between the
        // two events. The guards avoid events with index -1.
        shown.clear();
        if( old > 0 )
            fireIntervalRemoved( this, 0, old - 1 );
        for( Object o : all )
            if( filter( o ) )
                shown.add( o );
        if( !shown.isEmpty() )
            fireIntervalAdded( this, 0, shown.size() - 1 );
    }

    public int getSize()
    {
        return shown.size();
    }

    public Object getElementAt( int index )
    {
        return shown.get( index );
    }
}

/*
 * Collects what code assist can offer for evaluator expressions: keywords, evaluator functions and
 * plug-ins, symbol table constants and stored macros. The constructor fills the instance lists
 * once. The iterators expose those lists read-only, while addItem, addKeyword and the remove
 * methods change them afterwards. Categories and the macro helper are static, so every instance
 * shares them, and the categories from each construction accumulate in one set.
 */
package beldetia.marvin.util.codeassist;

import beldetia.jep.CTFunctionData;
import beldetia.jep.Evaluator;
import beldetia.jep.UserParam;
import beldetia.nfunk.jep.ParseException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class EvaluatorCodeAssistDataProvider implements CodeAssistDataProvider
{
    private final List<Completable>                  itemList;
    private final List<String>                       keywordList= new ArrayList<String>();
    /**
     * The set is static and only ever added to, so the category iterator reflects the functions of
     * all providers built so far.
     */
    private static final Set<String>                 categorySet= new HashSet<String>();
    private static final CodeAssistMacrosHelper      macrosHelper= new CodeAssistMacrosHelper();
    
    /**
     * {@inheritDoc}
     */
    public Iterator<Completable> getItemIterator()
    {
        // This wrapper stops callers from removing items through the iterator. Changing the list
        // with addItem or removeItem during iteration makes the LinkedList iterator throw
        // ConcurrentModificationException.
        final Iterator<Completable> itemIt= itemList.iterator();
        return new Iterator<Completable>()
        {
            public boolean hasNext()
            {
                return itemIt.hasNext();
            }

            public Completable next()
            {
                return itemIt.next();
            }

            public void remove()
            {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * {@inheritDoc}
     */
    public Iterator<String> getKeywordIterator()
    {
        // Same read-only wrapper as the item iterator, over the keyword list.
        final Iterator<String> keywordIt= keywordList.iterator();
        
        return new Iterator<String>()
        {
            public boolean hasNext()
            {
                return keywordIt.hasNext();
            }

            public String next()
            {
                return keywordIt.next();
            }

            public void remove()
            {
                throw new UnsupportedOperationException();
            }
        };
    }
    
    public EvaluatorCodeAssistDataProvider( final CodeAssistDataProvider.Context context ) throws ParseException
    {
        // The logical operator words always come first in the keyword list, before any added with
        // addKeyword.
        keywordList.add( "and" );
        keywordList.add( "or" );
        keywordList.add( "not" );
        itemList= new LinkedList<Completable>();
        
        // function list
        Evaluator eval= new Evaluator();
        
        Hashtable<String, CTFunctionData> functionData= eval.getFunctionData();
        for( String functName : functionData.keySet() )
        {
            CTFunctionData functData= functionData.get( functName );
            StringBuffer functionDesc= new StringBuffer();
            String generalExample= functData.getGeneralExample();
            // The context picks the context-specific example: molecule examples for MOLECULE,
            // reaction examples for every other context.
            String moleculeExample= context == CodeAssistDataProvider.Context.MOLECULE ? functData.getMoleculeContextExample() : functData.getReactionContextExample();
            
            // A line break is added only before the context example, so with no general example
            // the text begins with "<br>".
            if( generalExample != null && generalExample.trim().length() > 0 )
                functionDesc.append( generalExample );
            
            if( moleculeExample != null && moleculeExample.trim().length() > 0 )
                functionDesc.append( "<br>" + moleculeExample );
            
            UserParam[] parameters= functData.getUserParams();
            String[] categories= functData.getCategories();
            
            // Null and empty category names are kept out of the shared category set but are still
            // passed to the completable below.
            for( int i= 0; i < categories.length; i++ )
            {
                if( categories[i] != null && categories[i].length() > 0 )
                    categorySet.add( categories[i] );
            }
            
            // Plug-in functions from the evaluator become PLUG_IN items and all others FUNCTION
            // items, which selects their icon in the cell renderer.
            DefaultCompletable functionItem= new DefaultCompletable( functName, 
                    functData.getFunctionType() == CTFunctionData.PLUGIN_FUNCTION ? Completable.CompletableType.PLUG_IN : Completable.CompletableType.FUNCTION, 
                    parameters, functData.getReturnType(), functData.getDescription(), functionDesc.toString(), functData.getCategories() );
            
            // getFullDescription shows this free-text parameter description when no argument list
            // is exported.
            functionItem.setParameterDescription(functData.getParameters());
            itemList.add( functionItem );
        }
        
        // Symbol Table
        for( String symbolKey : (Set<String>) (Set) eval.getSymbolTable().keySet() )
        {
            // Each symbol becomes a CONSTANT item whose description is its symbol table value.
            itemList.add( new DefaultCompletable( symbolKey, Completable.CompletableType.CONSTANT, eval.getSymbolTable().get( symbolKey ) ) );
        }
        
        // Macros
        macrosHelper.readMacros();
        // Macros are re-read on each construction and appended after functions and constants; the
        // raw cast lets them join the typed list.
        for(Iterator i = macrosHelper.getMacros().iterator(); i.hasNext(); ) {
            ((List)itemList).add(i.next());
        }
    }

    /**
     * {@inheritDoc}
     */
    public Iterator<String> getCategoryIterator()
    {
        // Returns the shared static set directly, so it includes categories from every provider
        // created so far.
        return categorySet.iterator();
    }

    /**
     * {@inheritDoc}
     */
    public void addItem( Completable citem )
    {
        itemList.add( citem );
    }

    /**
     * {@inheritDoc}
     */
    public void addKeyword( String keyword )
    {
        keywordList.add( keyword );
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean removeItem( Completable citem )
    {
        // Removal uses equals, which for DefaultCompletable compares toString output ignoring
        // case.
        return itemList.remove( citem );
    }

    /**
     * {@inheritDoc}
     */
    public boolean removeKeyword( String keyword )
    {
        return keywordList.remove( keyword );
    }
}

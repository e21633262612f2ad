package beldetia.marvin.util.codeassist;

import java.util.Iterator;

/**
 * What code assist offers in an editor: items, keywords and item categories.
 */
public interface CodeAssistDataProvider
{
    /** The kind of expression being edited; it selects the examples shown. */
    enum Context
    {
        /**
         * Only two contexts exist. An expression is edited either as a molecule or as a reaction,
         * and each context selects its own examples.
         */
        MOLECULE, REACTION
    }

    /**
     * @return the items.
     */
    Iterator<Completable> getItemIterator();

    /**
     * @return the keywords of the language.
     */
    Iterator<String> getKeywordIterator();

    /**
     * @return the categories of the items.
     */
    Iterator<String> getCategoryIterator();

    void addItem( Completable citem );

    void addKeyword( String keyword );

    /**
     * @return {@code true} if the item was there.
     */
    boolean removeItem( Completable citem );

    /**
     * @return {@code true} if the keyword was there.
     */
    boolean removeKeyword( String keyword );
}

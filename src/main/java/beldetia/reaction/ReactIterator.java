/*
 * Serializable contract: set reactants and options, then call react repeatedly. ReactFusedIterator
 * stops at null.
 */
package beldetia.reaction;

import beldetia.struc.Molecule;

import java.io.Serializable;

interface ReactIterator extends Serializable {
    public void setReactants(Molecule[] reactants) throws ReactionException;
    public void setOptions(ReactorOptions options);
    public Molecule[] react() throws ReactionException;
}

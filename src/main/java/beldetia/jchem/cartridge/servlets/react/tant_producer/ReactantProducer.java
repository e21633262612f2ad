package beldetia.jchem.cartridge.servlets.react.tant_producer;

import beldetia.jchem.interop.core.reactor.Reactant;

/**
 * Source of reactants read one at a time; ReactantSetProducer restarts a producer to iterate it
 * again, so restart() must rewind to the first reactant.
 */
public interface ReactantProducer {

	/**
	 * Gives the next reactant, null if there is no more available.
	 * 
	 * @return the next reactant handler, null if there is no more available.
	 */
	public Reactant nextReactant() throws Exception;

	/**
	 * Restarts the reading process, the next call of nextReactant() reads the
	 * first reactants.
	 */
	public void restart() throws Exception;

	/**
	 * Does cleanup, frees resources, etc. (closes connections, etc.) 
	 */
	public void cleanup();
}

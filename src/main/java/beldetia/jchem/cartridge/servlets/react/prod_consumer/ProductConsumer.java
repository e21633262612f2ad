package beldetia.jchem.cartridge.servlets.react.prod_consumer;

import beldetia.struc.Molecule;

/**
 * Receives the product sets of a reaction run (to stream them to a client or store them).
 */
public interface ProductConsumer {

    /**
     * Takes one product set.
     */
    void consume(Molecule[] products) throws Exception;

    /**
     * Releases what the consumer holds; called once when the run ends.
     */
    void cleanup() throws Exception;
}

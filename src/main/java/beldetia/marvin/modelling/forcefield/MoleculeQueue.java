package beldetia.marvin.modelling.forcefield;

import beldetia.struc.Molecule;

import java.util.LinkedList;

/**
 * Class for storing the molecule objects
 */
public class MoleculeQueue {

    /**
     * Molecules are handed out first in, first out.
     */
    LinkedList<Molecule> queue = new LinkedList<Molecule>();

    /**
     * Adds a molecule to the queue. To the end of the queue.
     * @param mol Molecule
     */
    public synchronized void addMolecule(Molecule mol) {
        this.queue.addLast(mol);
        // A single waiting consumer is woken per added molecule.
        this.notify();
    }

    /**
     * Gets a molecule from the queue. It takes the first molecule
     * from the queue.
     * @return Molecule
     * @throws InterruptedException
     */
    public synchronized Molecule getMolecule() throws InterruptedException {
        // The loop re-checks after every wake-up, so a spurious or early wake-up never removes
        // from an empty list.
        while (queue.isEmpty()) {
            this.wait();
        }
        return queue.removeFirst();
    }


}

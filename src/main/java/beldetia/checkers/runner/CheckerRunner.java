package beldetia.checkers.runner;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.fixers.StructureFixer;
import beldetia.struc.Molecule;

import java.beans.PropertyChangeListener;
import java.util.List;

/**
 * This is specilaized class to check the structure. This class run all the <code>StructureChecker</code> that were registered
 * for the instance of this class at creation. This class perform checks by its <code>check()</code> method which run in a background
 * thread.
 *
 */
public interface CheckerRunner {

    /**
     * Starts checking of the structure.
     */
    void check();

    /**
     * Start structure checking on the current thread and return after
     * it's finished.
     *
     * @return the result of the checking.
     */
    List<StructureCheckerResult> checkAndWait();


    /**
     * Cancels structure checking.
     */
    public void cancel();

    /**
     * Returns <code>true</code> if the checking is running.
     * @return <code>true</code> if the checking is running.
     */
    public boolean isChecking();

    /**
     * Return with the index of the current, active checker
     * @return the index of the current checker
     */
    public int getCurrent();

    /**
     * Return with the checker name of the current checker.
     */
    public String getCurrentCheckerName();

    /**
     * Returns the number of checkers to run.
     */
    public int getProgessLength();

    /**
     * Gets list of the previous check's result.
     * @return list of the previous check's result.
     */
    public List<StructureCheckerResult> getResultList();

    /**
     * Returns with a list of fixers which is mowe abale to fix the problem.
     *
     * @return list of fixers which is capable to fix the source problem.
     */
    public List<StructureFixer> getFixers(StructureCheckerResult result);

    /**
     * Fixes the molecule which has been given as argument to <code>CheckerFixerRunner</code>.
     * Returns true if fixing was successfull. Returns false if a fix failed.
     *
     * @return true if fixing has been done and no fixer break it. Returns
     *       false otherwise.
     */
    public boolean fix();

    /**
     * Fixes the problem described by the given result.
     *
     * @return true if the fix was successful.
     */
    public boolean fix(StructureCheckerResult result);

    /**
     * Sets the molecule to check and fix.
     */
    public void setMolecule(Molecule molecule);

    /**
     * Adds property change lsitener for this object.
     *
     * @param listener listener to add to the list of the property change event listeners.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener);

    /**
     * Adds property change lsitener for this object.
     *
     * @param propertyName propery name which listeners list has to modify. This optional parameter can be <code>null</code>.
     * @param listener listener to add to the list of the property change event listeners.
     */
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);
}

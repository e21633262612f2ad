/*
 * Runs a configured list of structure checkers over the molecule given to setMolecule, and picks a
 * fixer for each problem they report. check walks the checkers in order on a background thread,
 * and checkAndWait does the same on the calling thread. Each walk collects every non-null result
 * into a fresh list and then fires a checking property change. getCurrent, isChecking and
 * getResultList read the shared index, canceled flag and result list while a walk is running.
 */
package beldetia.checkers.runner;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.registry.CheckerFixerRegistry;
import beldetia.checkers.registry.configuration.reader.DefaultConfigurationReader;
import beldetia.checkers.result.ExternalStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.configuration.reader.ConfigurationReader;
import beldetia.fixers.StructureFixer;
import beldetia.license.LicenseThread;
import beldetia.struc.Molecule;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This is specilaized class to check the structure. This class run all the <code>StructureChecker</code> that were registered
 * for the instance of this class at creation. This class perform checks by its <code>check()</code> method which run in a background
 * thread.
 *
 */
public class CheckerRunnerImpl implements CheckerRunner {

    private Molecule molecule;
    private List<StructureCheckerResult> resultList;

    private final List<StructureChecker> checkerList;
    /**
     * Supplies fixers by error type or by external error code when the configuration gives no
     * default fixer for a type.
     */
    private CheckerFixerRegistry registry = new CheckerFixerRegistry(new DefaultConfigurationReader());
    /**
     * Starts as true so that isChecking reports false before any run has begun.
     */
    private boolean canceled = true;
    private int index = 0;

    private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    private Thread backgroundThread = null;
    private final Map<StructureCheckerErrorType, StructureFixer> errorTypeDefaultFixerMap;


    /**
     * Creates an implementation of the runner. It uses the <code>StructureChecker</code> list and the default
     * <code>StructureFixer</code> map of the given configuration.
     *
     * @param reader the configuration reader supplying the checkers and default fixers.
     */
    public CheckerRunnerImpl(ConfigurationReader reader) {
        this.checkerList = reader.getCheckerList();
        this.errorTypeDefaultFixerMap = reader.getErrorTypeDefaultFixerMap();
    }

    @Override
    public boolean fix() {
        for (StructureChecker checker: checkerList) {
            // Each checker sees the molecule as left by earlier fixes; a checker that finds
            // nothing has nothing to fix.
            StructureCheckerResult result = checker.check(molecule);
            // Stops at the first result that has no fixer or whose fixer reports failure, and the
            // later checkers are not run.
            if (result != null && !fix(result)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean fix(StructureCheckerResult result) {
        // A default fixer from the configuration wins. Otherwise the first fixer the registry
        // lists is used, and a result with no fixer at all counts as a failed fix.
        if (errorTypeDefaultFixerMap.containsKey(result.getErrorType())) {
            return errorTypeDefaultFixerMap.get(result.getErrorType()).fix(result);
        } else if (getFixers(result).size() > 0) {
            return getFixers(result).get(0).fix(result);
        } else {
            return false;
        }
    }

    @Override
    public List<StructureFixer> getFixers(StructureCheckerResult result) {
        // External results are matched by their own error code, since the EXTERNAL type alone does
        // not say which fixer applies. The instanceof test keeps a result that merely reports
        // EXTERNAL from failing the cast.
        if (result.getErrorType() == StructureCheckerErrorType.EXTERNAL && result instanceof ExternalStructureCheckerResult) {
            return registry.getExtarnalFixer(((ExternalStructureCheckerResult) result).getErrorCode());
        } else {
            return registry.getFixer(result.getErrorType());
        }
    }

    @Override
    public void setMolecule(Molecule molecule) {
        this.molecule = molecule;
    }

    private Runnable checkStrategy = new Runnable() {

        @Override
        public void run() {
            // Resetting here lets the same runner run again. cancel only sets canceled, which is
            // tested between checkers, so the current checker finishes its check.
            canceled = false;
            index = 0;
            resultList = new ArrayList<StructureCheckerResult>();

            while (isChecking()) {
                StructureChecker checker = checkerList.get(index);
                StructureCheckerResult result = checker.check(molecule);

                if (result != null) {
                    resultList.add(result);
                }

                index++;
            }

            //finished
            changeSupport.firePropertyChange("checking", true, false);
        }


    };

    @Override
    public void check() {
        // Waits for a run started earlier by check to end, so the new thread does not reset index
        // and resultList under it.
        if (backgroundThread != null) {
            try {
                backgroundThread.join();
            } catch (InterruptedException e) {
                // ignored, the new check is started anyway
            }
        }

        backgroundThread = new LicenseThread(checkStrategy);
        backgroundThread.start();
    }

    @Override
    public void cancel() {
        canceled = true;
    }

    @Override
    public int getCurrent() {
        return index;
    }

    @Override
    public String getCurrentCheckerName() {
        return checkerList.get(index).getName();
    }

    @Override
    public int getProgessLength() {
        return checkerList.size();
    }

    @Override
    public List<StructureCheckerResult> getResultList() {
        return resultList;
    }

    @Override
    public boolean isChecking() {
        return !canceled && index < checkerList.size();
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    @Override
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(propertyName, listener);
    }

    @Override
    public List<StructureCheckerResult> checkAndWait() {
        // Runs the same loop on the caller's thread, so the checking property change fires on this
        // thread before the list is returned.
        checkStrategy.run();
        return resultList;
    }

}

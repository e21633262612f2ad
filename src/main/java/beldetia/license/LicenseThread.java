package beldetia.license;

import java.util.Collections;
import java.util.Set;

/**
 * A thread that runs with the license grants of the code that created it: the classes on the
 * creator's stack (and, if the creator is a LicenseThread itself, those it inherited) count as
 * callers for {@link LicenseHandler} checks made in this thread. Used to move licensed work off
 * the event thread.
 */
public class LicenseThread extends Thread {

    private final Set<String> creatorClasses;

    public LicenseThread() {
        super();
        // The caller classes are captured in the constructor, so they belong to the creating
        // thread, not to the thread that later runs this one. The set is wrapped read-only.
        creatorClasses = Collections.unmodifiableSet(LicenseHandler.callerClasses());
    }

    public LicenseThread(Runnable target) {
        super(target);
        creatorClasses = Collections.unmodifiableSet(LicenseHandler.callerClasses());
    }

    Set<String> getCreatorClasses() {
        return creatorClasses;
    }
}

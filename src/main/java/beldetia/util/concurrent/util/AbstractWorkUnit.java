package beldetia.util.concurrent.util;

import beldetia.util.concurrent.WorkUnit;

/**
 * Base class of work units: subclasses implement {@link #process(Object)}.
 */
public abstract class AbstractWorkUnit implements WorkUnit {

    @Override
    public abstract Object process(Object input) throws Exception;

    @Override
    public String toString() {
        return getClass().getName();
    }
}

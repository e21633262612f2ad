package beldetia.util.concurrent.workunitmgmt;

import java.util.concurrent.ExecutorService;

/**
 * This class represents the types of the possible work units in
 * a work unit executor.
 *
 */
class WorkUnitType {
    /**
     * The name is mutable through setName, so changing it changes equality for an instance already
     * stored in a collection.
     */
    private String name;
    private int concurrencyDegree;
    private ExecutorService executorService;

    /**
     * Sets the type name.
     * @param name The new the type name.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Sets the concurrency of the type.
     * @param concurrencyDegree The concurrency of the type.
     */
    public void setConcurrencyDegree(int concurrencyDegree) {
        this.concurrencyDegree = concurrencyDegree;
    }

    /**
     * Sets the executor service of the type.
     * @param executorService The executor service of the type.
     */
    public void setExecutorService(ExecutorService executorService) {
        this.executorService = executorService;
    }

    /**
     * Creates an empty work unit type instance.
     */
    public WorkUnitType() {
    }
    
    /**
     * Creates a new work unit type instance.
     * @param name The name of the work unit type.
     * @param concurrencyDegree The concurrency of the type.
     * @param executorService The executor service of the type.
     */
    public WorkUnitType(String name, int concurrencyDegree, ExecutorService executorService) {
        this.name = name;
        this.concurrencyDegree = concurrencyDegree;
        this.executorService = executorService;
    }
    
    /**
     * Gets the name of the work unit type.
     * @return the name of the work unit type.
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the concurrency of the type.
     * @return The concurrency of the type.
     */
    public int getConcurrencyDegree() {
        return concurrencyDegree;
    }

    /**
     * Gets the executor service of the type.
     * @return The executor service of the type.
     */
    public ExecutorService getExecutorService() {
        return executorService;
    }
    

    /**
     * The names of the work unit types are used to distinguish different instances.
     * Two work unit types are equal if the names of the work unit types are equal.
     */
    @Override
    public boolean equals(Object obj) {
        // Equality depends only on the name: two types with different concurrency degrees or
        // executor services still compare equal. The argument's name is dereferenced, so comparing
        // with an instance whose name was never set throws a NullPointerException.
        if (obj instanceof WorkUnitType) {
            // hashCode is not overridden, so equal instances can land in different hash buckets;
            // hash-based sets or map keys of this type will not treat same-named types as
            // duplicates.
            return ((WorkUnitType)obj).getName().equals(name);
        } else {
            return false;
        }
    }

}

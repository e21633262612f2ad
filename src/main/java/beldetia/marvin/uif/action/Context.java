package beldetia.marvin.uif.action;

import beldetia.marvin.uif.util.PublicCloneable;

/**
 * Context represents creation and lookup context of actions. It is possible
 * to use the methods of the context to locate relevant objects needed to
 * do operations. In case of other ways to store properties a typed map
 * context can be also used.
 * 
 **/
public interface Context extends PublicCloneable {

    /**
     * Returns the instance of the context identified by the class.
     * If more than one object is applicable an arbitrary will be
     * returned
     * 
     * @param <T> Class of the instance requested
     * @param classname Class of the instance requested
     * @return an instance of the class if exists or null
     */
    public <T> T lookup(Class<T> classname);

    /**
     * Returns applicable objects extending this context.
     * In case of no applicable object an empty array is
     * returned
     * 
     * @param <T> Class of the instance requested
     * @param classname Class of the instances requested
     * @return applicable instances
     */
    public <T> T[] lookupAll(Class<T> classname);

}

/*
 * Routes tasks to one executor service per named work unit type, chosen by the exact runtime class
 * of each submitted task. A single instance is built in the static initializer, which creates a
 * type named default sized to the processor count and backed by a cached daemon thread pool,
 * overlays pools from WorkUnitConfig when a config file is set, and then binds configured classes
 * to their pools. Classes without a binding fall back to the default type. Reinitializing through
 * initDefault or initExecutors first shuts down every registered pool.
 */
package beldetia.util.concurrent.workunitmgmt;

import beldetia.util.concurrent.worker.Worker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkUnitManager
        implements ExecutorService {

    private static final Logger logger = Logger.getLogger(WorkUnitManager.class.getName());
    private static final WorkUnitManager instance;

    static {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Starting static initialization block...");
        }
        //initialization
        try {
            // instance is assigned before initDefault runs because initDefault and everything it
            // calls work through the static instance; any failure, including a bad config file,
            // becomes ExceptionInInitializerError and leaves the class unusable.
            instance = new WorkUnitManager();
            initDefault();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }
    
    /**
     * Pools by type name; each name maps to one type because addWorkUnitType keeps the first type
     * registered under it.
     */
    private ConcurrentMap<String, WorkUnitType> workUnitTypes = new ConcurrentHashMap<String, WorkUnitType>();
    private WorkUnitType defaultWorkUnitType;
    /**
     * Bindings are keyed by exact Class, so a subclass of a bound class is not covered and goes to
     * the default type.
     */
    private ConcurrentMap<Class<?>, WorkUnitType> workUnitTypeAssignments = new ConcurrentHashMap<Class<?>, WorkUnitType>();
    private boolean shutdown;

    private WorkUnitManager() {
    }

    private void addWorkUnitType(WorkUnitType type) {
        workUnitTypes.putIfAbsent(type.getName(), type);
    }

    public void declareAsWorkUnitType(Class<?> clazz, String workUnitClassName) {
        WorkUnitType type = workUnitTypes.get(workUnitClassName);
        if (type == null) {
            throw new IllegalArgumentException("Unknown work unit class: " + workUnitClassName);
        }
        // A later declaration for the same class replaces the earlier binding.
        workUnitTypeAssignments.put(clazz, type);
    }

    public void removeWorkUnitTypeDeclaration(Class<Callable<Object>> clazz) {
        workUnitTypeAssignments.remove(clazz);
    }

     private ExecutorService getService(Class<?> clazz) {
        WorkUnitType type = workUnitTypeAssignments.get(clazz);
        if (type == null) {
            // Relies on a default type having been registered; initExecutors sets it only when its
            // list holds a type named default.
            return defaultWorkUnitType.getExecutorService();
        }

        return type.getExecutorService();
    }

    public int getConcurrencyDegree(Callable<Object> workUnit) {
        int result = getWorkUnitType(workUnit).getConcurrencyDegree();
        // A degree of -1 is replaced by the processor count, for example 8 on an eight-core
        // machine.
        if (result == -1) {
            result = Runtime.getRuntime().availableProcessors();
        }
        return result;
    }

    protected WorkUnitType getWorkUnitType(Callable<Object> workUnit) {
        WorkUnitType ret = workUnitTypeAssignments.get(workUnit.getClass());
        if (ret == null) {
            ret = defaultWorkUnitType;
        } 
        return ret;
    }
    
    public void shutdown() {
        // Orderly shutdown of every registered pool: per ExecutorService.shutdown, queued tasks
        // still run and no new ones are accepted.
        for (WorkUnitType t : workUnitTypes.values()) {
            t.getExecutorService().shutdown();
        }
    }
    
    public List shutdownNow() {
        for (WorkUnitType t : workUnitTypes.values()) {
            t.getExecutorService().shutdownNow();
        }
        return null;
    }
    
    private void reset() {
        // Old pools are stopped before the maps are cleared, otherwise running executors would be
        // dropped from the registry while still holding threads.
        shutdownNow();
        defaultWorkUnitType = null;
        workUnitTypes.clear();
        workUnitTypeAssignments.clear();
    }

    public static WorkUnitManager getInstance() {
        return instance;
    }

    public <R> Future<R> submit(final Callable<R> callable) {        
        // Routing uses the callable's concrete class, so a Worker subclass bound by
        // declareAsWorkUnitType goes to its own pool.
        return instance.getService(callable.getClass()).submit(callable);
    }

    public static int getConcurrDegree(Callable<Object> callable) {
        return instance.getConcurrencyDegree(callable);
    }

    public static int getConcurrDegree(Worker<?> worker) {
        return instance.defaultWorkUnitType.getConcurrencyDegree();        
    }
    
    /**
     * 
     * @param workUnitTypes list of work unit types containing a work unit type with name "default"
     */
    
    public static void initExecutors(List<WorkUnitType> workUnitTypes) {
        // Reset happens before the null check, so even a null list first shuts down and clears the
        // current pools.
        instance.reset();
        if (workUnitTypes == null) {
            throw new NullPointerException();
        }
                
        for (WorkUnitType t : workUnitTypes) {
            // Matching ignores case and each match overwrites the previous one, so the last entry
            // named default in the list becomes the fallback.
            if (t.getName().equalsIgnoreCase("default")) {
                instance.defaultWorkUnitType = t;
            }
            instance.addWorkUnitType(t);
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("initExecutors: instance.defaultWorkUnitType=" + instance.defaultWorkUnitType);
        }
    }
    
    // TODO: rename
    public static void initDefault() throws Exception {
        instance.reset();        
        List<WorkUnitType> workUnitTypes = createDefaultWorkUnitTypeList();
        
        // Null when no config file is set or it cannot be read; the built-in default list is then
        // used unchanged.
        ConcurrentHashMap<String, WorkUnitConfig> configs = WorkUnitConfig.getWorkUnitConfigs();
        if (configs != null) {
            List<WorkUnitConfig> configured = createConfiguredWorkUnitTypeList(configs);
            overrideDefaultWuTypeList(workUnitTypes, configured);
        }
        
        initExecutors(workUnitTypes);
        if (configs != null) {
            // Bindings are declared only after initExecutors has registered the types, because
            // declareAsWorkUnitType looks names up in the registered map.
            declareConfiguredWorkUnitTypes(workUnitTypes, configs);
        }
    }

    private static void overrideDefaultWuTypeList(List<WorkUnitType> deflist, List<WorkUnitConfig> configured) {
        for (WorkUnitConfig wuc : configured) {
            // Walks backwards so removals do not shift the indexes still to be visited.
            for (int i = deflist.size() - 1; i >= 0; i--) {
                if (deflist.get(i).getName().equals(wuc.getName())) {
                    deflist.remove(i);
                }
            }
            // configured holds one entry per assignment, so a pool bound to two classes is visited
            // twice: the second pass removes the first pass's entry and appends a fresh one,
            // leaving a single type with that name. A configured pool named default replaces the
            // built-in default.
            deflist.add(new WorkUnitType(wuc.getName(), wuc.getThreadCount(), createDefaultExecutorService()));
        }
        
    }

    private static List<WorkUnitType> createDefaultWorkUnitTypeList() {
        List<WorkUnitType> result = new ArrayList<WorkUnitType>();
        WorkUnitType defaultWorkUnit = new WorkUnitType("default",
                Runtime.getRuntime().availableProcessors(), createDefaultExecutorService());
        result.add(defaultWorkUnit);
        return result;        
    }
    
    private static ExecutorService createDefaultExecutorService() {
        final ThreadFactory defaultThreadFactory = Executors.defaultThreadFactory();

        // Threads are created on demand and reused; the FINE level is tested each time a new
        // thread is made, not once per pool.
        ExecutorService execuService = Executors.newCachedThreadPool(new ThreadFactory() {

            @Override
            public Thread newThread(Runnable r) {
                Thread th = null;
                if (logger.isLoggable(Level.FINE)) {
                    // At FINE, threads are plain Thread subclasses that log a stack trace of the
                    // interrupting caller whenever they are interrupted.
                    th = new Thread(r) {

                        @Override
                        public void interrupt() {
                            logger.log(Level.FINE, "Thread interrupted", new Exception());
                            super.interrupt();
                        }
                    };
                } else {
                    th = defaultThreadFactory.newThread(r);
                }
                // Daemon threads keep these pools from holding the JVM open when shutdown is never
                // called.
                th.setDaemon(true);
                return th;
            }
        });

        return (ThreadPoolExecutor)execuService;
    }
    
    private static List<WorkUnitConfig> createConfiguredWorkUnitTypeList(ConcurrentHashMap<String, WorkUnitConfig> configs) {
        List<WorkUnitConfig> result = new ArrayList<WorkUnitConfig>();
        for (WorkUnitConfig config : configs.values()) {
            result.add(config);
        }
        return result;        
    }
    
    private static void declareConfiguredWorkUnitTypes(List<WorkUnitType> workUnitTypes, ConcurrentHashMap<String, WorkUnitConfig> configs) throws ClassNotFoundException {
        for (String className : configs.keySet()) {
            String workUnitTypeName = null;
            Object config = configs.get(className);
            if (config instanceof WorkUnitConfig) {
                workUnitTypeName = ((WorkUnitConfig) config).getName();
            } else {
                workUnitTypeName = (String) config;
            }
            Class<?> clazz = null;
            try {
                // A class missing from the class path is logged and skipped, leaving it on the
                // default type.
                clazz = Class.forName(className);
                instance.declareAsWorkUnitType(clazz, workUnitTypeName);
            } catch (ClassNotFoundException e) {
                if (logger.isLoggable(Level.WARNING)) {
                    logger.log(Level.WARNING, "Problem loading class " + className, e);
                }
            }
        }        
    }   

    //ExecutorService implementation:
    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit)
            throws InterruptedException {
        throw new UnsupportedOperationException();
    }

    @Override
    public List invokeAll(Collection tasks) throws InterruptedException {
        throw new UnsupportedOperationException();
    }

    @Override
    public List invokeAll(Collection tasks, long timeout, TimeUnit unit)
            throws InterruptedException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object invokeAny(Collection tasks) throws InterruptedException,
            ExecutionException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object invokeAny(Collection tasks, long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException,
            TimeoutException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isShutdown() {
        return shutdown;
    }

    @Override
    public boolean isTerminated() {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public Future<?> submit(Runnable task) {
        return instance.getService(task.getClass()).submit(task);
    }

    @Override
    public <T> Future<T> submit(Runnable task, T result) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void execute(Runnable command) {
        instance.getService(command.getClass()).execute(command);
    }
}

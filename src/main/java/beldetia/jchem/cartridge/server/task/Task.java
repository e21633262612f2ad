package beldetia.jchem.cartridge.server.task;

import beldetia.jchem.cartridge.tunnel.TaskInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A resource held by the server for a client. Each task gets a unique id on creation and is
 * kept in a server-wide table until it is disposed, so that clients can refer to it by id and
 * administrators can list it.
 */
public abstract class Task implements Resource {

    /**
     * Creation order is kept, so listings show the oldest tasks first. The map and nextId are
     * guarded by synchronizing on the map.
     */
    private static final Map<Long, Task> tasks = new LinkedHashMap<Long, Task>();
    private static long nextId = 1;

    private final long id;
    private final String userName;
    private final String description;
    private final Date startTime = new Date();

    protected Task(String userName, String description) {
        this.userName = userName;
        this.description = description;
        synchronized (tasks) {
            // The id is taken and the task registered under one lock, so ids are unique and
            // increasing across threads.
            id = nextId++;
            tasks.put(id, this);
        }
    }

    /**
     * @return the live task with the given id, or null if there is none
     */
    public static Task get(Long id) {
        if (id == null) {
            return null;
        }
        synchronized (tasks) {
            return tasks.get(id);
        }
    }

    public static Task get(long id) {
        return get(Long.valueOf(id));
    }

    /**
     * The infos of the live tasks of a user, or of all users if userName is null.
     */
    public static TaskInfo[] getTaskInfos(String userName) {
        ArrayList<Task> list = new ArrayList<Task>();
        synchronized (tasks) {
            for (Task t : tasks.values()) {
                if (userName == null || userName.equalsIgnoreCase(t.userName)) {
                    list.add(t);
                }
            }
        }
        // The infos are built outside the lock because getMemoryUsage runs subclass code.
        TaskInfo[] infos = new TaskInfo[list.size()];
        for (int i = 0; i < infos.length; i++) {
            infos[i] = list.get(i).getTaskInfo();
        }
        return infos;
    }

    /**
     * Disposes every live task (on server shutdown). Errors are ignored.
     */
    public static void disposeAll() {
        Task[] all;
        synchronized (tasks) {
            // The tasks are copied under the lock because dispose removes entries from the table.
            // Iterating the live map would then fail.
            all = tasks.values().toArray(new Task[0]);
        }
        for (Task t : all) {
            try {
                t.dispose();
            } catch (Exception e) {
                // shutting down
            }
        }
    }

    public long getId() {
        return id;
    }

    public String getUserName() {
        return userName;
    }

    public String getDescription() {
        return description;
    }

    public TaskInfo getTaskInfo() {
        TaskInfo ti = new TaskInfo();
        ti.id = id;
        ti.userName = userName;
        ti.description = description;
        ti.startTime = startTime;
        try {
            // A failing estimate is reported as unknown, so one task cannot break the whole
            // listing.
            ti.memoryUsed = getMemoryUsage();
        } catch (Exception e) {
            ti.memoryUsed = null;
        }
        return ti;
    }

    /**
     * Removes the task from the table. Subclasses release their own data and call this.
     */
    public void dispose() throws Exception {
        dispose0();
    }

    /**
     * Removes the task from the task table.
     */
    protected final void dispose0() {
        synchronized (tasks) {
            tasks.remove(id);
        }
    }
}

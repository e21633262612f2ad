/*
 * Describes one asynchronous task through public, directly assigned fields with no validation;
 * memoryUsed and timeout are boxed so they can be null, and toString lists every field under the
 * runtime class name.
 */
package beldetia.jchem.cartridge.tunnel;

import java.io.Serializable;
import java.util.Date;

/**
 * Contains basic info about an asynch task.
 *
 */
public class TaskInfo implements Serializable {
    public long id;
    public String userName;
    public String description;
    public Date startTime;
    public Long memoryUsed;
    public Integer timeout;
    public Date lastRescheduled;

    @Override
    public String toString() {
        return getClass().getName()
            + "[id=" + id
            + ", userName=" + userName
            + ", description=" + description
            + ", startTime=" + startTime
            + ", memoryUsed=" + memoryUsed
            + ", timeout=" + timeout
            + ", lastRescheduled=" + lastRescheduled;
    }
}

/*
 * Checks ProgressWriter's remaining-time estimate, its message delivery to loggers, and that
 * cancel survives reset. The estimate comes from the elapsed time since startTime and the progress
 * made so far. Each test works on its own writer.
 */
package beldetia.jchem.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ProgressWriterTest {

    @Test
    void estimatesRemainingTimeFromTheSpeedSoFar() {
        ProgressWriter pw = new ProgressWriter("Molecule count: ", 0, 300);
        // Before any progress the estimate is the empty string.
        assertEquals("", pw.getExpTimeString());
        // Moving startTime back 20 s gives 100 steps in 20 s, which is 5 steps per second.
        pw.startTime = System.currentTimeMillis() - 20000;
        pw.setProgress(100);
        // 20 s for a third: about 40 s left
        assertTrue(pw.getExpTimeString().startsWith("Remaining time: 0 minute 4"), pw.getExpTimeString());
        // At 5 steps per second the 900 steps left take 180 s, so the estimate turns into 3
        // minutes.
        pw.setMaximum(1000);
        assertTrue(pw.getExpTimeString().startsWith("Remaining time: 3 minute "), pw.getExpTimeString());
    }

    @Test
    void messagesReachTheLoggersAndCancelSurvivesReset() {
        ProgressWriter pw = new ProgressWriter("", 0, 10);
        final List<String> got = new ArrayList<String>();
        pw.addLogger((severity, message, t) -> got.add(severity + ":" + message));
        pw.log(ProgressWriter.ERROR, "Error at molecule with cd_id: 7", new RuntimeException());
        // The lambda writes the ERROR severity as the number 0 and leaves out the throwable.
        assertEquals(List.of("0:Error at molecule with cd_id: 7"), got);
        pw.cancel();
        // Reset sets progress back to 0 but keeps the canceled flag.
        pw.reset();
        assertTrue(pw.isCanceled());
        assertEquals(0, pw.getProgress());
    }
}

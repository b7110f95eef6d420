/*
 * Checks WebWorker's queued commands by asking the host's exist function which variables they
 * made. Commands run on the host later, so each check follows idle.
 */
package com.mathworks.datatools.variableeditor.web;

import com.mathworks.jmi.Matlab;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;

import static com.mathworks.datatools.variableeditor.web.HostSide.idle;
import static com.mathworks.datatools.variableeditor.web.HostSide.standardOutputOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class WebWorkerTest {

    private static boolean exists(String aName) throws Exception {
        // exist with 'var' gives 1 for a workspace variable; its one result comes back as a
        // one-element double array.
        return ((double[]) Matlab.mtFeval("exist", new Object[] {aName, "var"}, 1))[0] == 1;
    }

    @Test
    public void runsACommandAndOnFailureItsFallback() throws Exception {
        WebWorker.executeCommand("a = 1");
        // undefinedCommand fails, so the fallback b = 2 runs instead.
        WebWorker.executeCommand("undefinedCommand", "b = 2");
        idle();
        assertTrue(exists("a"));
        assertTrue(exists("b"));
    }

    @Test
    public void runsNothingWhileTestingEvenWhenQueuedBefore() throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        // Keeps the host busy, so the next command is only queued, not run, when testing is turned
        // on.
        Matlab.whenMatlabIdle(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        WebWorker.executeCommand("queuedBefore = 1");
        // Testing mode drops commands queued before it too: neither variable exists once the host
        // drains. It is reset in finally so later tests run commands.
        WebWorker.setTesting(true);
        try {
            WebWorker.executeCommand("queuedWhileTesting = 1");
            release.countDown();
            idle();
        } finally {
            WebWorker.setTesting(false);
        }
        assertFalse(exists("queuedBefore"));
        assertFalse(exists("queuedWhileTesting"));
    }

    @Test
    public void escapesTheErrorMessageForAQuotedHostString() throws Exception {
        String printed = standardOutputOf(() -> {
            // The message holds a doubled quote and a line break; the expected print has one
            // apostrophe and a space where the break was.
            WebWorker.executeCommandAndFormatError("error('can''t\nstop')", "disp('Error: %s')");
            idle();
            return null;
        });
        assertEquals("Error: can't stop" + System.lineSeparator(), printed);
    }
}

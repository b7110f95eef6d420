/*
 * Checks that quitting the host ends the grid's fetch and a pending workspace notification. The
 * grid is opened, a recorder observes without an immediate notification, and q changes just before
 * the quit.
 */
package com.mathworks.datatools.variableeditor.web;

import com.mathworks.datatools.variableeditor.web.HostSide.Recorder;
import com.mathworks.datatools.variableeditor.web.workspace.MatlabWSEventListener;
import com.mathworks.jmi.Matlab;

import org.junit.Test;

import static com.mathworks.datatools.variableeditor.web.HostSide.dataModel;
import static com.mathworks.datatools.variableeditor.web.HostSide.eval;
import static com.mathworks.datatools.variableeditor.web.HostSide.idle;
import static com.mathworks.datatools.variableeditor.web.HostSide.openGrid;
import static com.mathworks.datatools.variableeditor.web.HostSide.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The host quits once for good, so this runs in a JVM of its own, as each test class does. */
public class HostQuitTest {

    @Test
    public void quittingStopsPendingRequestsAndNotifications() throws Exception {
        eval("q = [1 2]");
        ArrayEditorHandler grid = openGrid("q", null);
        Recorder recorder = new Recorder();
        MatlabWSEventListener.addWorkspaceChangeObserverNoUpdate(recorder);
        // Changed right before the quit, so its notification is still pending; the recorder must
        // still count none after settling.
        eval("q = [3 4]");

        Matlab.quit();
        // Right after the quit no workspace timer runs, and the client reads the cell only as a
        // temporary value, with no block cached later.
        assertTrue(MatlabWSEventListener.testForInactiveTimers());
        assertTrue(String.valueOf(dataModel(grid).getValueAt(0, 0)).contains("\"isTemporaryValue\":true"));
        settle();
        assertNull(grid.getArrayHandler().getCurrentArrayBlock());
        assertEquals(0, recorder.count());
        MatlabWSEventListener.removeWorkspaceChangeObserver(recorder);
    }
}

/*
 * Drives workspace notifications into a Recorder: each test registers it, changes the workspace
 * with eval or host events, and waits with awaitCount or settle for what it hears. Delivery runs
 * on a timer, so changes made close together can arrive as one, and settle waits until no timer
 * runs. The @After step removes the observer, undoes suspension and simulation, and settles, so no
 * pending notification reaches the next test.
 */
package com.mathworks.datatools.variableeditor.web.workspace;

import com.mathworks.datatools.variableeditor.web.HostSide.Recorder;
import com.mathworks.jmi.Matlab;
import com.mathworks.mvm.context.MvmContext;
import com.mathworks.mvm.eventmgr.MvmDynamicEvent;

import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import static com.mathworks.datatools.variableeditor.web.HostSide.await;
import static com.mathworks.datatools.variableeditor.web.HostSide.eval;
import static com.mathworks.datatools.variableeditor.web.HostSide.settle;
import static com.mathworks.datatools.variableeditor.web.HostSide.standardOutputOf;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class MatlabWSEventListenerTest {

    private final Recorder fRecorder = new Recorder();

    @After
    public void removeObserver() {
        MatlabWSEventListener.removeWorkspaceChangeObserver(fRecorder);
        MatlabWSEventListener.swl(false);
        MatlabWSEventListener.setSimulationRunning(false);
        settle();
    }

    private void awaitCount(int aCount) {
        // Waits for an exact count, so a count that jumps past it times out.
        await(aCount + " notifications", () -> fRecorder.count() == aCount);
    }

    @Test
    public void tellsObserversAtOnceThenOfChangedAndDeletedNames() throws Exception {
        // The plain add notifies at once with the array-all change and no names; the NoUpdate form
        // does not, so those tests start at zero.
        MatlabWSEventListener.addWorkspaceChangeObserver(fRecorder);
        assertSame(WorkspaceChange.getArrayAllInstance(), fRecorder.lastChange());
        assertEquals(0, fRecorder.lastNames().length);

        eval("x = 1");
        // The second notification is the add, naming x alone.
        awaitCount(2);
        assertTrue(fRecorder.lastChange().isAddEvent());
        assertArrayEquals(new String[] {"x"}, fRecorder.lastNames());

        eval("y = 2");
        awaitCount(3);
        // Clearing both gives a single fourth notification, a delete naming x and y.
        eval("clear x y");
        awaitCount(4);
        assertTrue(fRecorder.lastChange().isDeleteEvent());
        assertArrayEquals(new String[] {"x", "y"}, fRecorder.lastNames());
    }

    @Test
    public void mergesQuickChangesAndIgnoresNamesWhileAClearIsPending() throws Exception {
        MatlabWSEventListener.addWorkspaceChangeObserverNoUpdate(fRecorder);
        // Both statements run in one host work item, so one change arrives that is both clear and
        // add, with null names as a clear is pending.
        Matlab.whenMatlabIdle(() -> {
            try {
                eval("clear");
                eval("z = 1");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        awaitCount(1);
        settle();
        assertEquals(1, fRecorder.count());
        assertTrue(fRecorder.lastChange().isClearEvent() && fRecorder.lastChange().isAddEvent());
        assertNull(fRecorder.lastNames());
    }

    @Test
    public void deletedNamesTakePriorityOverChangedNames() throws Exception {
        MatlabWSEventListener.addWorkspaceChangeObserverNoUpdate(fRecorder);
        Matlab.whenMatlabIdle(() -> {
            try {
                eval("clear gone");
                Map<String, Object> names = Collections.<String, Object>singletonMap("item", "kept");
                // A clear of gone, then a changed-variables event naming kept; the one
                // notification names only gone.
                MvmContext.get().getEventMgr().fireEvent("::MathWorks::ExecutionEvents::VariablesChangedEvent",
                        new MvmDynamicEvent(Collections.<String, Object>singletonMap("varnames", names)));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        awaitCount(1);
        assertArrayEquals(new String[] {"gone"}, fRecorder.lastNames());
    }

    @Test
    public void removingTheLastObserverStopsListening() throws Exception {
        MatlabWSEventListener.addWorkspaceChangeObserverNoUpdate(fRecorder);
        eval("heard = 1");
        // While observed, the change starts a timer; once the last observer is gone the next
        // change starts none.
        assertFalse(MatlabWSEventListener.testForInactiveTimers());
        settle();
        MatlabWSEventListener.removeWorkspaceChangeObserver(fRecorder);
        eval("unheard = 1");
        assertTrue(MatlabWSEventListener.testForInactiveTimers());
    }

    @Test
    public void dropsEventsWhileSuspendedAndReportsOnResume() throws Exception {
        MatlabWSEventListener.addWorkspaceChangeObserverNoUpdate(fRecorder);
        // swl(true) returns false here; while it holds, neither the change nor a forced report
        // reaches the observer.
        assertFalse(MatlabWSEventListener.swl(true));
        eval("dropped = 1");
        MatlabWSEventListener.reportWSChange();
        settle();
        assertEquals(0, fRecorder.count());

        // swl(false) returns true and reports once: an array change with no names that is not an
        // undo trigger.
        assertTrue(MatlabWSEventListener.swl(false));
        awaitCount(1);
        assertTrue(fRecorder.lastChange().isArrayChangeEvent());
        assertFalse(fRecorder.lastChange().isUndoTrigger());
        assertNull(fRecorder.lastNames());
    }

    @Test
    public void aForcedReportLeavesLaterArrayChangesUndoTriggers() throws Exception {
        eval("u = 1");
        MatlabWSEventListener.addWorkspaceChangeObserverNoUpdate(fRecorder);
        // The forced report is not an undo trigger, but the ordinary change of u after it is.
        MatlabWSEventListener.reportWSChange();
        awaitCount(1);
        assertFalse(fRecorder.lastChange().isUndoTrigger());

        eval("u = 2");
        awaitCount(2);
        assertTrue(fRecorder.lastChange().isArrayChangeEvent());
        assertTrue(fRecorder.lastChange().isUndoTrigger());
    }

    @Test
    public void slowsNotificationsWhileASimulationRuns() throws Exception {
        MatlabWSEventListener.addWorkspaceChangeObserverNoUpdate(fRecorder);
        // With a simulation running, one change takes at least 950 ms from the eval to reach the
        // observer.
        MatlabWSEventListener.setSimulationRunning(true);
        long start = System.currentTimeMillis();
        eval("simulated = 1");
        awaitCount(1);
        assertTrue(System.currentTimeMillis() - start >= 950);
    }

    @Test
    public void logsWorkspaceActivityOnlyWhileLoggingIsOn() throws Exception {
        MatlabWSEventListener.addWorkspaceChangeObserverNoUpdate(fRecorder);
        String quiet = standardOutputOf(() -> {
            eval("logged = 1");
            settle();
            return null;
        });
        // Reset in finally so later tests print nothing; the quiet run above shows no output while
        // logging is off.
        WorkspaceLog.setEnabled(true);
        String logged;
        try {
            assertTrue(WorkspaceLog.isEnabled());
            logged = standardOutputOf(() -> {
                eval("logged = 2");
                settle();
                return null;
            });
        } finally {
            WorkspaceLog.setEnabled(false);
        }
        assertEquals("", quiet);
        assertTrue(logged, logged.contains("MatlabWorkspaceListener: receiving: WS_ARRAY_CHANGE"));
        assertTrue(logged, logged.contains("MatlabWorkspaceListener: notifying any listeners"));
    }
}

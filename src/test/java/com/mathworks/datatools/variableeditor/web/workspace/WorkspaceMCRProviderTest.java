/*
 * Exercises the static switches of WorkspaceMCRProvider through the MCRs it hands out, each
 * evaluating an empty statement on the shared interpreter thread. One test expects the user-action
 * MCR to refuse while user actions are off and to work once they are back on. The other checks
 * which refresh MCR each breakpoint setting yields.
 */
package com.mathworks.datatools.variableeditor.web.workspace;

import com.mathworks.jmi.MatlabMCR;
import com.mathworks.jmi.MatlabMCRNoBreakpoints;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;

import static com.mathworks.datatools.variableeditor.web.HostSide.await;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class WorkspaceMCRProviderTest {

    /**
     * Queues a statement that only completes, then waits through HostSide.await until its observer
     * has counted the latch down.
     */
    private static void evalAndWait(MatlabMCR aMCR) {
        final CountDownLatch done = new CountDownLatch(1);
        aMCR.eval(";", (aID, aReturns) -> done.countDown());
        await("the evaluation", () -> done.getCount() == 0);
    }

    @Test
    public void theUserActionMCRRefusesWhileUserActionsAreNotLegal() {
        MatlabMCR userActions = WorkspaceMCRProvider.getMCRForUserActions();
        WorkspaceMCRProvider.setUserActionsLegal(false);
        try {
            assertFalse(WorkspaceMCRProvider.areUserActionsLegal());
            // The refusal must come as an IllegalStateException thrown by eval itself, so the
            // observer is left empty.
            userActions.eval(";", (aID, aReturns) -> { });
            fail("the user-action MCR evaluated while user actions were not legal");
        } catch (IllegalStateException expected) {
            // refused
        } finally {
            // In finally because the flag is static and other tests expect it on.
            WorkspaceMCRProvider.setUserActionsLegal(true);
        }
        // This MCR was fetched while actions were legal, so refusal depends on the flag at eval
        // time, not when the MCR was obtained.
        evalAndWait(userActions);
    }

    @Test
    public void theRefreshMCRIgnoresOrHonoursBreakpoints() {
        assertTrue(WorkspaceMCRProvider.isIgnoreBreakpointsForWorkspaceRefresh());
        MatlabMCR ignoring = WorkspaceMCRProvider.getMCRForWorkspaceRefresh();
        assertTrue(ignoring instanceof MatlabMCRNoBreakpoints);

        WorkspaceMCRProvider.setIgnoreBreakpointsForWorkspaceRefresh(false);
        assertFalse(WorkspaceMCRProvider.isIgnoreBreakpointsForWorkspaceRefresh());
        MatlabMCR honouring = WorkspaceMCRProvider.getMCRForWorkspaceRefresh();
        assertFalse(honouring instanceof MatlabMCRNoBreakpoints);
        // The refresh MCR is not a user-action one, so it works while user actions are not legal.
        WorkspaceMCRProvider.setUserActionsLegal(false);
        try {
            evalAndWait(honouring);
        } finally {
            WorkspaceMCRProvider.setUserActionsLegal(true);
        }

        WorkspaceMCRProvider.setIgnoreBreakpointsForWorkspaceRefresh(true);
        assertTrue(WorkspaceMCRProvider.isIgnoreBreakpointsForWorkspaceRefresh());
        // Switching back must yield another object, not the first ignoring MCR.
        assertNotSame(ignoring, WorkspaceMCRProvider.getMCRForWorkspaceRefresh());
    }
}

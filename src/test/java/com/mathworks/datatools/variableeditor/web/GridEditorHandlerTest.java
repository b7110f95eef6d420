/*
 * Drives an array grid from both sides: each test makes a variable with eval, opens it with
 * openGrid, acts as the client through the data model or peer events, and checks the grid node,
 * the cached block and the host. Loading and edits run on the host later, so each step that queues
 * host work is followed by idle, settle or await before asserting. Tests that need workspace
 * notifications add a WebWorkspaceListener and remove it at their end.
 */
package com.mathworks.datatools.variableeditor.web;

import com.mathworks.datatools.variableeditor.web.GridEditorHandler.ArrayBlock;
import com.mathworks.datatools.variableeditor.web.workspace.WebWorkspaceListener;
import com.mathworks.jmi.bean.UDDObject;
import com.mathworks.util.FactoryUtils;
import com.mathworks.util.event.GlobalEventManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static com.mathworks.datatools.variableeditor.web.HostSide.await;
import static com.mathworks.datatools.variableeditor.web.HostSide.cell;
import static com.mathworks.datatools.variableeditor.web.HostSide.dataModel;
import static com.mathworks.datatools.variableeditor.web.HostSide.eval;
import static com.mathworks.datatools.variableeditor.web.HostSide.eventsToClient;
import static com.mathworks.datatools.variableeditor.web.HostSide.idle;
import static com.mathworks.datatools.variableeditor.web.HostSide.openGrid;
import static com.mathworks.datatools.variableeditor.web.HostSide.settle;
import static com.mathworks.datatools.variableeditor.web.HostSide.size;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class GridEditorHandlerTest {

    /**
     * The block the array handler cached last, or null while no page has been fetched; the refetch
     * and shutdown tests rely on that null.
     */
    private static ArrayBlock block(GridEditorHandler aGrid) {
        return aGrid.getArrayHandler().getCurrentArrayBlock();
    }

    @Test
    public void loadsAVariableAsynchronouslyWithItsTableProperties() throws Exception {
        eval("a = [1 2 3; 4 5 6]");
        // No rendered data is passed, so every cell comes from the host: the 2 by 3 variable gives
        // rowCount 2, columnCount 3 and 6 at (1, 2).
        ArrayEditorHandler grid = openGrid("a", null);
        assertEquals(2, grid.getGridNode().getProperty("rowCount"));
        assertEquals(3, grid.getGridNode().getProperty("columnCount"));
        assertEquals("2", cell(grid, 0, 1));
        assertEquals("4", cell(grid, 1, 0));
        assertEquals("6", cell(grid, 1, 2));
    }

    @Test
    public void fastLoadServesTheGivenBlockThenFetchesAMissingPageClamped() throws Exception {
        eval("b = [1 2; 3 4; 5 6]");
        // One rendered row of two cells is given up front, so row 0 is served from it and (0, 1)
        // reads two, not the host's 2.
        ArrayEditorHandler grid = openGrid("b", new String[][] {{"{\"value\":\"one\"}", "{\"value\":\"two\"}"}});
        assertEquals(3, dataModel(grid).getRowCount());
        assertEquals(3, grid.getGridNode().getProperty("rowCount"));
        assertEquals("two", cell(grid, 0, 1));

        // Asks for a page past the given row; the block fetched starts at row 1 and holds 2 rows
        // of 2 columns, only the rows the 3-row variable has from row 1 on.
        dataModel(grid).setCurrentPage(1, 50, 0, 50);
        assertEquals("5", cell(grid, 2, 0));
        assertEquals(1, block(grid).iStartRow);
        assertEquals(2, block(grid).iArray.length);
        assertEquals(2, block(grid).iArray[0].length);
    }

    @Test
    public void followsAFullRefreshWithNewTableProperties() throws Exception {
        eval("c = [1 2; 3 4]");
        ArrayEditorHandler grid = openGrid("c", null);
        WebWorkspaceListener listener = new WebWorkspaceListener(new UDDObject());
        listener.addWorkspaceListener();
        assertEquals("4", cell(grid, 1, 1));

        eval("c = [1 2 3; 4 5 6; 7 8 9]");
        // The refresh comes with a later notification, so the test polls for rowCount 3 before
        // reading the new values.
        await("the new row count", () -> Integer.valueOf(3).equals(grid.getGridNode().getProperty("rowCount")));
        assertEquals(3, grid.getGridNode().getProperty("columnCount"));
        assertEquals("8", cell(grid, 2, 1));
        listener.removeWorkspaceListener();
    }

    @Test
    public void refetchesAtOnceOnlyOnceTheClientHasTheDataModel() throws Exception {
        eval("d = [1 2]");
        ArrayEditorHandler grid = openGrid("d", null);
        WebWorkspaceListener listener = new WebWorkspaceListener(new UDDObject());
        listener.addWorkspaceListener();
        eval("d = [1 2 3]");
        // Until the client has reported the data model, a change leaves no cached block: nothing
        // is fetched.
        settle();
        assertNull(block(grid));

        // The client's partialUpdate of the dataModel key; after it the next change fetches at
        // once, and the block holds the 4 columns of the new d.
        Map<String, Object> update = new HashMap<String, Object>();
        update.put("key", "dataModel");
        grid.getGridNode().receivePeerEvent("partialUpdate", update);
        eval("d = [4 5 6 7]");
        settle();
        assertNotNull(block(grid));
        assertEquals(4, block(grid).iArray[0].length);
        listener.removeWorkspaceListener();
    }

    @Test
    public void sendsAnEditToTheHostAndTakesBackItsCell() throws Exception {
        eval("e = [1 2; 3 4]");
        ArrayEditorHandler grid = openGrid("e", null);
        // Reading a cell caches a block, so the edit lands inside it; the update count is taken
        // before the edit to show it grew.
        cell(grid, 0, 0);
        int updates = dataModel(grid).getUpdateCount();
        dataModel(grid).setValueAt("9", 0, 1);
        idle();
        // The cached cell now holds the host's formatted result for 9, not the raw text typed.
        assertEquals("{\"class\":\"double\",\"value\":\"9\",\"editValue\":\"9\"}", block(grid).valueAt(0, 1));
        assertTrue(dataModel(grid).getUpdateCount() > updates);
    }

    @Test
    public void sendsAnEditOutsideTheCachedBlockToTheHost() throws Exception {
        eval("f = [1 2; 3 4]");
        ArrayEditorHandler grid = openGrid("f", null);
        // No cell has been read, so the edit has no cached block; it still reaches the host, and
        // the invalid text comes back as an error status.
        dataModel(grid).setValueAt("oops", 0, 0);
        idle();
        assertEquals("error", eventsToClient(grid, "dataChangeStatus").get(0).get("status"));

        cell(grid, 0, 0);
        // Row 2 lies past the 2 by 2 variable and its block; the host grows f, so getSize returns
        // 3 by 2.
        dataModel(grid).setValueAt("7", 2, 0);
        idle();
        assertArrayEquals(new double[] {3, 2}, size(grid.getViewModelMCOS()), 0);
    }

    @Test
    public void rollsBackAndTellsTheClientWhenTheHostRefusesAnEdit() throws Exception {
        eval("g = [1 2]");
        ArrayEditorHandler grid = openGrid("g", null);
        cell(grid, 0, 0);
        String before = block(grid).valueAt(0, 1);
        dataModel(grid).setValueAt("oops", 0, 1);
        idle();
        assertEquals(before, block(grid).valueAt(0, 1));
        // The status carries the host's error text and the refused cell as zero-based Integer row
        // and column.
        Map<String, Object> status = eventsToClient(grid, "dataChangeStatus").get(0);
        assertEquals("error", status.get("status"));
        assertEquals("Undefined function or variable 'oops'.", status.get("message"));
        assertEquals(0, status.get("row"));
        assertEquals(1, status.get("column"));
    }

    @Test
    public void keepsTheSelectionInStepBothWays() throws Exception {
        eval("h = [1 2]");
        ArrayEditorHandler grid = openGrid("h", null);
        // assertSame checks that the very array set on one node appears on the other, in each
        // direction, once the host has run.
        Object fromClient = new int[] {0, 1};
        grid.getGridNode().setProperty("Selection", fromClient);
        idle();
        assertSame(fromClient, grid.getViewModelPeerNode().getProperty("Selection"));

        Object fromHost = new int[] {0, 0};
        grid.getViewModelPeerNode().setProperty("Selection", fromHost);
        idle();
        assertSame(fromHost, grid.getGridNode().getProperty("Selection"));
    }

    @Test
    public void reportsErrorsAndRestoresACellTheClientCouldNotChange() throws Exception {
        eval("k = [1 2]");
        ArrayEditorHandler grid = openGrid("k", null);
        grid.sendExceptionToClient(new Exception("boom"));
        assertTrue(((String) eventsToClient(grid, "errormsg").get(0).get("message")).startsWith("boom\n"));

        // A failure status as the client sends it, with row and column as doubles.
        Map<String, Object> failed = new HashMap<String, Object>();
        failed.put("status", "error");
        failed.put("row", 0.0);
        failed.put("column", 0.0);
        grid.getGridNode().receivePeerEvent("dataChangeStatus", failed);
        // With no edit pending, this status leaves (0, 0) at the host's 1; after the edit of 5 the
        // same status restores the value cached before it.
        assertEquals("1", cell(grid, 0, 0));
        String before = block(grid).valueAt(0, 0);
        dataModel(grid).setValueAt("5", 0, 0);
        idle();
        grid.getGridNode().receivePeerEvent("dataChangeStatus", failed);
        assertEquals(before, block(grid).valueAt(0, 0));
    }

    @Test
    public void callsTheHostSynchronouslyWithATimeOut() throws Exception {
        eval("m = 1");
        ArrayEditorHandler grid = openGrid("m", null);
        // isMatlabThread returns TRUE, so the work ran on the host's thread and its result came
        // back.
        assertEquals(Boolean.TRUE, grid.getArrayHandler().synchronouslyCallMATLAB(FactoryUtils::isMatlabThread));

        // With a 50 ms time-out, work held on the latch for up to 10 s makes the call return null
        // and send a TimeoutException message; the latch is then released to free the host.
        grid.setMatlabTimeout(50);
        final CountDownLatch release = new CountDownLatch(1);
        assertNull(grid.getArrayHandler().synchronouslyCallMATLAB(() -> release.await(10, TimeUnit.SECONDS)));
        release.countDown();
        assertTrue(((String) eventsToClient(grid, "errormsg").get(0).get("message")).contains("TimeoutException"));

        // Once the view model is deleted the same call returns FALSE: the work then runs on a
        // thread other than the host's.
        grid.getViewModelMCOS().delete();
        assertEquals(Boolean.FALSE, grid.getArrayHandler().synchronouslyCallMATLAB(FactoryUtils::isMatlabThread));
    }

    @Test
    public void stopsPendingRequestsOnShutdown() throws Exception {
        eval("n = [1 2]");
        ArrayEditorHandler grid = openGrid("n", null);
        // After the shutdown event the first cell reads only as a temporary value, and even once
        // the host drains its queue no block is cached.
        GlobalEventManager.fireEvent("shutdown");
        assertTrue(String.valueOf(dataModel(grid).getValueAt(0, 0)).contains("\"isTemporaryValue\":true"));
        idle();
        assertNull(block(grid));
    }
}

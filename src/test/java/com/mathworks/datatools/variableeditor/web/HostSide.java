/*
 * Helpers that let tests act as host and client: they evaluate statements, open a variable in an
 * ArrayEditorHandler, read cells and sent events as the client would, and wait for the host's
 * asynchronous work. Waiting is by polling: await fails the test after 20 seconds, and idle and
 * settle build on it. Recorder collects workspace notifications, which arrive on other threads,
 * behind its own lock.
 */
package com.mathworks.datatools.variableeditor.web;

import com.mathworks.datatools.variableeditor.web.workspace.MatlabWSEventListener;
import com.mathworks.datatools.variableeditor.web.workspace.WorkspaceChange;
import com.mathworks.datatools.variableeditor.web.workspace.WorkspaceObserver;
import com.mathworks.jmi.Matlab;
import com.mathworks.jmi.bean.UDDObject;
import com.mathworks.peermodel.PeerNode;
import com.mathworks.peermodel.events.Event;
import com.mathworks.peermodel.pageddata.ClientPagedData;

import java.awt.EventQueue;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.fail;

/** The host's and the client's side in tests, as the example drives them. */
public class HostSide {

    /**
     * Unlike the example's pattern this one takes no escaped quotes: the captured value ends at
     * the first quote.
     */
    private static final Pattern CELL_VALUE = Pattern.compile("\"value\":\"([^\"]*)\"");

    /**
     * Polls every 10 ms; fail throws an AssertionError, which ends the loop once 20 s have passed.
     * An interrupt is rethrown unchecked, so await declares no checked exception.
     */
    public static void await(String aWhat, BooleanSupplier aCondition) {
        long end = System.currentTimeMillis() + 20000;
        while (!aCondition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + aWhat);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits until the host has run the work queued so far. */
    public static void idle() {
        final CountDownLatch latch = new CountDownLatch(1);
        // The latch is counted down on the host after the work queued before it; polling through
        // await makes a host that never gets idle fail the test rather than hang it.
        Matlab.whenMatlabIdle(latch::countDown);
        await("the host to be idle", () -> latch.getCount() == 0);
    }

    /** Waits until no workspace notification is pending: twice no timer, AWT and host drained. */
    public static void settle() {
        // Both passes run in one call of the condition, back to back; && skips the second after a
        // noisy first, and await then tries a fresh pair.
        await("the workspace notifications to settle", () -> quietPass() && quietPass());
    }

    private static boolean quietPass() {
        // Checked before and after draining AWT and the host, so a timer started by work in either
        // makes the pass not quiet.
        boolean quiet = MatlabWSEventListener.testForInactiveTimers();
        try {
            EventQueue.invokeAndWait(() -> { });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        idle();
        return quiet && MatlabWSEventListener.testForInactiveTimers();
    }

    public static void eval(String aStatement) throws Exception {
        Matlab.mtEval(aStatement);
    }

    public static double[] size(UDDObject aViewModel) throws Exception {
        return (double[]) Matlab.mtFeval("getSize", new Object[] {aViewModel}, 1);
    }

    /** Opens a variable in the grid as the host does, and waits for its load. */
    public static ArrayEditorHandler openGrid(String aVarName, String[][] aRenderedData) {
        PeerNode viewModelNode = new PeerNode(new HashMap<String, Object>());
        ArrayEditorHandler handler = new ArrayEditorHandler();
        // Null rendered data makes every cell come from the host; given strings are served first
        // instead.
        handler.init(aVarName, viewModelNode, Matlab.createViewModel(aVarName, viewModelNode), aRenderedData);
        idle();
        return handler;
    }

    public static ClientPagedData dataModel(GridEditorHandler aHandler) {
        return (ClientPagedData) aHandler.getGridNode().getProperty("dataModel");
    }

    /** The client reads a cell through the data model; the value shown, or its whole text. */
    public static String cell(GridEditorHandler aHandler, int aRow, int aColumn) {
        // A null cell value becomes the text null rather than an exception; text without a value
        // field is returned whole.
        String text = String.valueOf(dataModel(aHandler).getValueAt(aRow, aColumn));
        Matcher value = CELL_VALUE.matcher(text);
        return value.find() ? value.group(1) : text;
    }

    /** The data of the events of a type that the grid sent to the client. */
    public static List<Map<String, Object>> eventsToClient(GridEditorHandler aHandler, String aType) {
        List<Map<String, Object>> events = new ArrayList<Map<String, Object>>();
        // Keeps the matching events in the order the node lists them, so tests read the first at
        // index 0.
        for (Event event : aHandler.getGridNode().getEventsToClient()) {
            if (aType.equals(event.getData().get("type"))) {
                events.add(event.getData());
            }
        }
        return events;
    }

    public static String standardOutputOf(Callable<?> aAction) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush makes printed output reach the buffer at once; finally restores the real
        // stream even when the action throws.
        System.setOut(new PrintStream(captured, true));
        try {
            aAction.call();
        } finally {
            System.setOut(out);
        }
        return captured.toString();
    }

    /** A workspace observer that keeps what it is told. */
    public static class Recorder implements WorkspaceObserver {
        /**
         * Changes and names are added in pairs, so one index in both lists is one notification; a
         * names entry may be null.
         */
        public final List<WorkspaceChange> changes = new ArrayList<WorkspaceChange>();
        public final List<String[]> names = new ArrayList<String[]>();

        @Override
        public synchronized void workspaceUpdate(WorkspaceChange aChange, String[] aNames) {
            changes.add(aChange);
            names.add(aNames);
        }

        public synchronized int count() {
            return changes.size();
        }

        public synchronized WorkspaceChange lastChange() {
            // Throws when nothing has been recorded, so tests first wait for a count.
            return changes.get(changes.size() - 1);
        }

        public synchronized String[] lastNames() {
            return names.get(names.size() - 1);
        }
    }
}

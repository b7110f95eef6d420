/*
 * Turns MATLAB workspace events into debounced, batched notifications for registered workspace
 * observers. Four registered interests and two MVM listeners feed recordReceiptOfType, which sets
 * per-kind flags and restarts a one-shot Swing timer. When the timer fires, the flags become one
 * WorkspaceChange, which is merged with any pending change and followed by a queued empty MATLAB
 * statement. When that statement completes, a second short timer starts a MatlabWorker, which
 * checks the reserved names and then notifies observers with the changed or deleted variable
 * names. All state is static: listening starts with the first observer and stops when the list
 * empties, and suspension drops incoming events until resume replays a pending report.
 */
package com.mathworks.datatools.variableeditor.web.workspace;

import com.mathworks.jmi.CompletionObserver;
import com.mathworks.jmi.Matlab;
import com.mathworks.jmi.MatlabMCR;
import com.mathworks.jmi.MatlabWorker;
import com.mathworks.mvm.context.MvmContext;
import com.mathworks.mvm.eventmgr.MvmDynamicEvent;
import com.mathworks.mvm.eventmgr.MvmEvent;
import com.mathworks.mvm.eventmgr.MvmListener;
import com.mathworks.util.Log;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.Timer;

public class MatlabWSEventListener {
    /**
     * Command channel used only to register and unregister the four workspace interests;
     * notification work runs on the refresh MCR instead.
     */
    private static final MatlabMCR MATLAB;
    private static Object sInterestCookieScope;
    private static Object sInterestCookieAdd;
    private static Object sInterestCookieClear;
    private static Object sInterestCookieArrayChange;
    private static boolean sReceivedScope;
    private static boolean sReceivedAdd;
    private static boolean sReceivedClear;
    private static boolean sReceivedDelete;
    private static boolean sReceivedArrayAll;
    private static boolean sReceivedArrayChange;
    private static boolean sReceivedFake;
    private static boolean sReceivedVarChange;
    /**
     * Set by any recorded event and cleared when the timer consumes the flags, so a timer tick
     * with nothing recorded does no work.
     */
    private static boolean sReceivedANYTHING;
    private static final int SIMULINK_RUNNING_DELAY = 1000;
    private static final int LONG_DELAY = 160;
    private static final int SHORT_DELAY = 80;
    private static final int INTERPRETER_DELAY = 40;
    private static boolean sRegistered;
    private static final Timer WORKSPACE_CHANGE_TIMER;
    private static final Timer INTERPRETER_FREE_TIMER;
    /**
     * Observer published by the latest completed interpreter probe; the interpreter-free timer
     * takes it and clears it, so only the most recent probe in a burst gets evaluated.
     */
    private static volatile WhosObserver sLatestWhosObserver;
    /**
     * Running union of changes that have not yet reached observers; it is cleared when the
     * interpreter-free timer fires.
     */
    private static WorkspaceChange sPreviousWorkspaceChange;
    /**
     * The three private codes differ from the four registered codes, so recordReceiptOfType can
     * tell the synthetic and MVM-sourced events apart in its switch.
     */
    private static final int FAKE_WS_ARRAY_CHANGE = 134217729;
    private static final int WS_VARIABLE_CHANGE = 134217730;
    private static final int WS_VARIABLE_DELETE = 134217731;
    private static volatile boolean sIsMATLABShuttingDown;
    private static long sTimeOfLastUpdate;
    private static int sNumSkippedUpdates;
    /**
     * Weak references only: an observer that nothing else holds strongly is pruned during the next
     * notification.
     */
    private static final List<WeakReference<WorkspaceObserver>> sWorkspaceObservers;
    private static boolean sSuspended;
    private static boolean sSimulationRunning;
    /**
     * Names from the last VariablesChangedEvent, guarded by sVarNamesLock; any event of another
     * kind, except a delete, resets it to null.
     */
    private static String[] sVarNames;
    private static final Object sVarNamesLock;
    /**
     * Names from the last VariablesDeletedEvent; notifyListeners consumes them once, ahead of
     * sVarNames.
     */
    private static String[] sDeletedVarNames;
    private static MatlabWSEventListener.VariablesDeletedListener sVariablesDeletedListener;
    private static MatlabWSEventListener.VariablesChangedListener sVariablesChangedListener;

    protected MatlabWSEventListener() {
    }

    public static boolean testForInactiveTimers() {
        // True only when neither one-shot timer is scheduled, that is, when no debounced query or
        // evaluation is pending.
        return !WORKSPACE_CHANGE_TIMER.isRunning() && !INTERPRETER_FREE_TIMER.isRunning();
    }

    public static List<String> getReservedWords() {
        // A new list is built on each call; evaluateWorkspace checks whether a variable with each
        // of these names exists.
        List<String> reservedWords = new ArrayList<String>();
        reservedWords.add("builtin");
        reservedWords.add("workspacefunc");
        return reservedWords;
    }

    public static void addWorkspaceChangeObserver(WorkspaceObserver aCO) {
        addWorkspaceChangeObserverNoUpdate(aCO);
        // The new observer gets an immediate full update with an empty, non-null name array, so it
        // can populate itself without waiting for an event.
        aCO.workspaceUpdate(WorkspaceChange.getArrayAllInstance(), new String[0]);
    }

    /**
     * Adding the same observer twice creates two entries, and removal deletes only the first
     * match.
     */
    public static void addWorkspaceChangeObserverNoUpdate(WorkspaceObserver aCO) {
        synchronized(sWorkspaceObservers) {
            boolean firstObserver = sWorkspaceObservers.isEmpty();
            sWorkspaceObservers.add(new WeakReference<WorkspaceObserver>(aCO));
            // Only the transition from empty to one observer starts listening, so interests are
            // registered once per listening cycle.
            if (firstObserver) {
                startListeningForWorkspaceEvents();
            }

        }
    }

    public static void removeWorkspaceChangeObserver(WorkspaceObserver aCO) {
        synchronized(sWorkspaceObservers) {
            if (aCO != null) {
                Iterator<WeakReference<WorkspaceObserver>> iterator = sWorkspaceObservers.iterator();

                while(iterator.hasNext()) {
                    WeakReference<WorkspaceObserver> reference = iterator.next();
                    if (aCO.equals(reference.get())) {
                        sWorkspaceObservers.remove(reference);
                        break;
                    }
                }
            }

            // This check runs even when aCO is null or was not found, so a call on an empty list
            // still tears the listeners down.
            if (sWorkspaceObservers.isEmpty()) {
                stopListeningForWorkspaceEvents();
            }

        }
    }

    private static void resumeWorkspaceInterests() {
        if (sSuspended) {
            // The recheck of sSuspended means that when two resumes are queued, only the first
            // clears the flag and replays the pending report.
            final Runnable doneRunnable = new Runnable() {
                public void run() {
                    if (MatlabWSEventListener.sSuspended) {
                        MatlabWSEventListener.sSuspended = false;
                        MatlabWSEventListener.doWSChangeReport();
                    }

                }
            };
            if (Matlab.isMatlabAvailable() && !sIsMATLABShuttingDown) {
                // Evaluating an empty statement defers the resume until the interpreter is free.
                MatlabMCR refresher = WorkspaceMCRProvider.getMCRForWorkspaceRefresh();
                refresher.eval(";", new CompletionObserver() {
                    public void completed(int id, Object returns) {
                        doneRunnable.run();
                    }
                });
            } else {
                // Without a usable MATLAB there is nothing to wait for, so the resume happens at
                // once.
                doneRunnable.run();
            }

        }
    }

    private static void suspendWorkspaceInterests() {
        // Suspension only makes recordReceiptOfType drop events; the timers and registrations stay
        // as they are.
        sSuspended = true;
    }

    public static boolean isSuspended() {
        return sSuspended;
    }

    public static void setSimulationRunning(boolean aSimulationRunning) {
        sSimulationRunning = aSimulationRunning;
    }

    // Suspends or resumes workspace notifications and returns the previous suspended state.
    public static boolean swl(boolean aSuspend) {
        boolean oldValue = sSuspended;
        if (aSuspend) {
            suspendWorkspaceInterests();
        } else {
            resumeWorkspaceInterests();
        }

        // When MATLAB is available the resume is deferred, so isSuspended can still return true
        // right after swl(false) returns.
        return oldValue;
    }

    private static void startListeningForWorkspaceEvents() {
        // When MATLAB is unavailable, nothing is registered and the observer list simply grows
        // with no events feeding it.
        if (Matlab.isMatlabAvailable()) {
            // sRegistered keeps each timer at one callback; stopListeningForWorkspaceEvents clears
            // it after removing those callbacks, so the next start adds them again.
            if (!sRegistered) {
                sRegistered = true;
                WORKSPACE_CHANGE_TIMER.setRepeats(false);
                WORKSPACE_CHANGE_TIMER.addActionListener(new MatlabWSEventListener.WorkspaceChangeTimerCallback());
                INTERPRETER_FREE_TIMER.setRepeats(false);
                INTERPRETER_FREE_TIMER.addActionListener(new MatlabWSEventListener.InterpreterFreeTimerCallback());
                // On quit the shutdown flag makes pending timer callbacks, evaluations and resumes
                // skip MATLAB calls, and both timers are stopped.
                Matlab.registerQuitListener(new Runnable() {
                    public void run() {
                        MatlabWSEventListener.sIsMATLABShuttingDown = true;
                        MatlabWSEventListener.WORKSPACE_CHANGE_TIMER.stop();
                        MatlabWSEventListener.INTERPRETER_FREE_TIMER.stop();
                    }
                });
            }

            // Each interest's observer carries the same code it is registered with, so
            // recordReceiptOfType knows which kind of event fired.
            sInterestCookieScope = MATLAB.registerInterest(3, Integer.MIN_VALUE, new MatlabWSEventListener.LocalWorkspaceEventObserver(Integer.MIN_VALUE));
            sInterestCookieAdd = MATLAB.registerInterest(3, 1073741824, new MatlabWSEventListener.LocalWorkspaceEventObserver(1073741824));
            sInterestCookieClear = MATLAB.registerInterest(3, 536870912, new MatlabWSEventListener.LocalWorkspaceEventObserver(536870912));
            sInterestCookieArrayChange = MATLAB.registerInterest(3, 134217728, new MatlabWSEventListener.LocalWorkspaceEventObserver(134217728));
            sVariablesChangedListener = new MatlabWSEventListener.VariablesChangedListener();
            // The MVM listeners supply the names of changed or deleted variables, which the
            // registered interests do not provide.
            MvmContext.get().getEventMgr().addMvmListener(sVariablesChangedListener, "::MathWorks::ExecutionEvents::VariablesChangedEvent");
            sVariablesDeletedListener = new MatlabWSEventListener.VariablesDeletedListener();
            MvmContext.get().getEventMgr().addMvmListener(sVariablesDeletedListener, "::MathWorks::ExecutionEvents::VariablesDeletedEvent");
        }

    }

    static {
        MATLAB = new MatlabMCR("MatlabWorkspaceListener");
        sInterestCookieScope = null;
        sInterestCookieAdd = null;
        sInterestCookieClear = null;
        sInterestCookieArrayChange = null;
        sReceivedScope = false;
        sReceivedAdd = false;
        sReceivedClear = false;
        sReceivedDelete = false;
        sReceivedArrayAll = false;
        sReceivedArrayChange = false;
        sReceivedFake = false;
        sReceivedVarChange = false;
        sReceivedANYTHING = false;
        sRegistered = false;
        // The timers are created without listeners.
        WORKSPACE_CHANGE_TIMER = new Timer(SHORT_DELAY, null);
        INTERPRETER_FREE_TIMER = new Timer(INTERPRETER_DELAY, null);
        sLatestWhosObserver = null;
        sPreviousWorkspaceChange = null;
        sIsMATLABShuttingDown = false;
        sTimeOfLastUpdate = 0L;
        sNumSkippedUpdates = 0;
        // The list is a Vector, so single calls are synchronized, and the code also locks the list
        // around iteration.
        sWorkspaceObservers = new Vector<WeakReference<WorkspaceObserver>>(1);
        sSuspended = false;
        sSimulationRunning = false;
        sVarNames = null;
        sVarNamesLock = new Object();
        sDeletedVarNames = null;
        sVariablesDeletedListener = null;
        sVariablesChangedListener = null;
    }

    private static class WhosObserver implements CompletionObserver {
        private WorkspaceObserver fCO;
        private WorkspaceChange fWC;

        WhosObserver(WorkspaceObserver aCO, WorkspaceChange aWC) {
            this.fCO = aCO;
            this.fWC = aWC;
        }

        /**
         * The flag is cleared before notifying, so VariablesChangedListener accepts named changes
         * again once this round has been delivered.
         */
        public void completed(int aID, Object aReturns) {
            MatlabWSEventListener.sReceivedClear = false;
            MatlabWSEventListener.notifyListeners(this.fCO, this.fWC);
        }
    }

    private static class InterpreterFreeTimerCallback implements ActionListener {
        /**
         * The worker is started only while this flag is false; the constructor sets it to false.
         */
        private volatile boolean iShadowedErrorDialogOpen;

        private InterpreterFreeTimerCallback() {
            this.iShadowedErrorDialogOpen = false;
        }

        public void actionPerformed(ActionEvent aActionEvent) {
            assert Matlab.isMatlabAvailable() : "Timer should not be running in unit tests - refactor if desired.";

            if (!MatlabWSEventListener.sIsMATLABShuttingDown) {
                WorkspaceLog.println("MatlabWorkspaceListener: requesting WHOS information from MATLAB");
                // The observer is taken and the shared field cleared in one step, so a probe that
                // completes later publishes a fresh observer for the next tick.
                final MatlabWSEventListener.WhosObserver localWhosObserver = MatlabWSEventListener.sLatestWhosObserver;
                MatlabWSEventListener.sLatestWhosObserver = null;
                // Clearing the merged change starts a new batch; changes recorded from now on are
                // not folded into this evaluation.
                MatlabWSEventListener.sPreviousWorkspaceChange = null;
                // The evaluation runs on the MATLAB thread; the AWT half is empty, so the
                // reserved-word result is not used here.
                MatlabWorker<Boolean> worker = new MatlabWorker<Boolean>(WorkspaceMCRProvider.getMCRForWorkspaceRefresh()) {
                    public Boolean runOnMatlabThread() {
                        return MatlabWSEventListener.evaluateWorkspace(localWhosObserver);
                    }

                    public void runOnAWTEventDispatchThread(Boolean aError) {
                    }
                };
                if (!this.iShadowedErrorDialogOpen) {
                    worker.start();
                }
            }

        }
    }

    private static class WorkspaceChangeTimerCallback implements ActionListener {
        private WorkspaceChangeTimerCallback() {
        }

        public void actionPerformed(ActionEvent aActionEvent) {
            // Delegates to the public method, which resets the delay and starts the query.
            MatlabWSEventListener.workspaceChangeTimerCallback();
        }
    }

    private static class LocalWorkspaceEventObserver implements CompletionObserver {
        private int fType;

        LocalWorkspaceEventObserver(int aType) {
            this.fType = aType;
        }

        /**
         * Runs on each notification of a registered interest, with the code fixed when the
         * interest was registered.
         */
        public void completed(int aID, Object aReturns) {
            MatlabWSEventListener.recordReceiptOfType(this.fType);
        }
    }

    private static void stopListeningForWorkspaceEvents() {
        if (MATLAB != null) {
            MATLAB.unregisterInterest(sInterestCookieScope);
            MATLAB.unregisterInterest(sInterestCookieAdd);
            MATLAB.unregisterInterest(sInterestCookieClear);
            MATLAB.unregisterInterest(sInterestCookieArrayChange);
            MvmContext.get().getEventMgr().removeMvmListener(sVariablesChangedListener, "::MathWorks::ExecutionEvents::VariablesChangedEvent");
            MvmContext.get().getEventMgr().removeMvmListener(sVariablesDeletedListener, "::MathWorks::ExecutionEvents::VariablesDeletedEvent");
            // All action listeners are removed so that the next start, with sRegistered false,
            // adds exactly one callback per timer.
            for(ActionListener listener : WORKSPACE_CHANGE_TIMER.getActionListeners()) {
                WORKSPACE_CHANGE_TIMER.removeActionListener(listener);
            }

            WORKSPACE_CHANGE_TIMER.stop();
            for(ActionListener listener : INTERPRETER_FREE_TIMER.getActionListeners()) {
                INTERPRETER_FREE_TIMER.removeActionListener(listener);
            }

            INTERPRETER_FREE_TIMER.stop();
            sRegistered = false;
        }

    }

    private static void startWhosQueryForTimer() {
        // Resetting the skip counter and the timestamp starts a new throttling window for the
        // forced query in recordReceiptOfType.
        sNumSkippedUpdates = 0;
        sTimeOfLastUpdate = System.currentTimeMillis();
        if (hasRecordedReceipts()) {
            WorkspaceLog.println("MatlabWorkspaceListener: starting WHOS request timer");
            // Each flag is copied and cleared, so events arriving after this point count toward
            // the next batch rather than this one.
            boolean doAdd = sReceivedAdd;
            sReceivedAdd = false;
            boolean doArrayAll = sReceivedArrayAll;
            sReceivedArrayAll = false;
            boolean doArrayChange = sReceivedArrayChange;
            sReceivedArrayChange = false;
            boolean doClear = sReceivedClear;
            sReceivedClear = false;
            boolean doDelete = sReceivedDelete;
            sReceivedDelete = false;
            boolean doScope = sReceivedScope;
            sReceivedScope = false;
            boolean doFake = sReceivedFake;
            sReceivedFake = false;
            boolean doVarChange = sReceivedVarChange;
            sReceivedVarChange = false;
            // Both synthetic reports and named variable changes are delivered to observers as
            // array changes.
            if (doFake || doVarChange) {
                doArrayChange = true;
            }

            sReceivedANYTHING = false;
            WorkspaceChange wc = WorkspaceChange.getInstance(doAdd, doArrayAll, doArrayChange, doClear, doDelete, doScope);
            // Changes reported through reportWSChange are marked as not undo triggers.
            // A merge builds an instance of its own, so the shared singleton keeps its flag.
            if (doFake) {
                wc = wc.merge(WorkspaceChange.getInstance(false, false, false, false, false, false));
                wc.setUndoTrigger(false);
            }

            // Here a Swing-timer tick is handed off to the interpreter wait.
            waitForInterpreterForWhos(wc);
        }

    }

    private static void recordReceiptOfType(int aType) {
        // While suspended the event is only logged and lost; just a pending reportWSChange is
        // replayed on resume.
        if (sSuspended) {
            WorkspaceLog.println("MatlabWorkspaceListener: ignoring: " + WorkspaceChange.getEventNameFromCode(aType));
        } else {
            String eventName = WorkspaceChange.getEventNameFromCode(aType);
            // A synthetic report means a full refresh, so both name lists are cleared; a named
            // change keeps the sVarNames its listener just stored, and a delete clears only the
            // changed names.
            if (aType == FAKE_WS_ARRAY_CHANGE) {
                eventName = "FAKE_WS_ARRAY_CHANGE";
                synchronized(sVarNamesLock) {
                    sVarNames = null;
                }

                sDeletedVarNames = null;
            } else if (aType == WS_VARIABLE_CHANGE) {
                eventName = "WS_VARIABLE_CHANGE";
            } else if (aType == WS_VARIABLE_DELETE) {
                eventName = "WS_VARIABLE_DELETE";
                synchronized(sVarNamesLock) {
                    sVarNames = null;
                }
            } else {
                synchronized(sVarNamesLock) {
                    sVarNames = null;
                }

                sDeletedVarNames = null;
            }

            WorkspaceLog.println("MatlabWorkspaceListener: receiving: " + eventName);
            // Debounce delays: 80 ms when the timer is idle, 160 ms when an event arrives while it
            // is still counting, and 1000 ms during a simulation.
            if (sSimulationRunning) {
                WORKSPACE_CHANGE_TIMER.setDelay(SIMULINK_RUNNING_DELAY);
                WORKSPACE_CHANGE_TIMER.setInitialDelay(SIMULINK_RUNNING_DELAY);
            } else if (WORKSPACE_CHANGE_TIMER.isRunning()) {
                WorkspaceLog.println("MatlabWorkspaceListener: WORKSPACE_CHANGE_TIMER running, setting LONG_DELAY");
                WORKSPACE_CHANGE_TIMER.setDelay(LONG_DELAY);
                WORKSPACE_CHANGE_TIMER.setInitialDelay(LONG_DELAY);
                ++sNumSkippedUpdates;
                long timeDiff = System.currentTimeMillis() - sTimeOfLastUpdate;
                // This keeps a steady stream from deferring the query forever: with events every
                // 50 ms the 160 ms timer never fires, so on the 31st restart, once more than 1000
                // ms have passed since the last query, a query is forced.
                if (timeDiff > 1000L && sNumSkippedUpdates > 30) {
                    WorkspaceLog.println("MatlabWorkspaceListener: timeDiff (" + eventName + ") = " + timeDiff + ", sNumSkippedUpdates = " + sNumSkippedUpdates);
                    // The forced query consumes the flags before this event's flag is set below,
                    // so this event is reported by the next timer tick.
                    startWhosQueryForTimer();
                }
            } else {
                WorkspaceLog.println("MatlabWorkspaceListener: WORKSPACE_CHANGE_TIMER not running, setting SHORT_DELAY");
                WORKSPACE_CHANGE_TIMER.setDelay(SHORT_DELAY);
                WORKSPACE_CHANGE_TIMER.setInitialDelay(SHORT_DELAY);
            }

            // Every event pushes the deadline out again, so a burst of events leads to one query
            // after it ends.
            WORKSPACE_CHANGE_TIMER.restart();
            switch(aType) {
                // Codes 1 and 268435456 are never registered here, but the switch
                // still maps them.
                case Integer.MIN_VALUE:
                    sReceivedScope = true;
                    break;
                case 1:
                    sReceivedArrayAll = true;
                    break;
                case 134217728:
                    sReceivedArrayChange = true;
                    break;
                case FAKE_WS_ARRAY_CHANGE:
                    sReceivedFake = true;
                    break;
                case WS_VARIABLE_CHANGE:
                    sReceivedVarChange = true;
                    break;
                case WS_VARIABLE_DELETE:
                    sReceivedDelete = true;
                    break;
                // Codes 1 and 268435456 map to array-all and delete respectively.
                case 268435456:
                    sReceivedDelete = true;
                    break;
                case 536870912:
                    sReceivedClear = true;
                    break;
                case 1073741824:
                    sReceivedAdd = true;
                    break;
                default:
                    System.err.println("MatlabWorkspaceListener: Unknown switch case.");
            }

            sReceivedANYTHING = true;
        }
    }

    public static void workspaceChangeTimerCallback() {
        // This tick resets the delay to the idle value, so a 160 ms delay raised during a burst
        // does not carry over to the next event.
        if (sSimulationRunning) {
            WORKSPACE_CHANGE_TIMER.setDelay(SIMULINK_RUNNING_DELAY);
            WORKSPACE_CHANGE_TIMER.setInitialDelay(SIMULINK_RUNNING_DELAY);
        } else {
            WORKSPACE_CHANGE_TIMER.setDelay(SHORT_DELAY);
            WORKSPACE_CHANGE_TIMER.setInitialDelay(SHORT_DELAY);
        }

        startWhosQueryForTimer();
    }

    private static boolean hasRecordedReceipts() {
        return sReceivedANYTHING;
    }

    private static final Object WHOS_COUNT_LOCK = new Object();
    private static int sWaitingForWhosCount = 0;
    /**
     * At most this many empty evaluations are queued while waiting for the interpreter to become
     * free.
     */
    protected static final int MAX_WHOS_COUNT = 10;

    protected static int getWaitingForWhosCount() {
        synchronized(WHOS_COUNT_LOCK) {
            return sWaitingForWhosCount;
        }
    }

    private static boolean incrementAndCheckWaitingForWhosCount() {
        synchronized(WHOS_COUNT_LOCK) {
            ++sWaitingForWhosCount;
            // With 12 requests before the interpreter frees up, counts 1 to 10 return true and 11
            // and 12 return false; InterpreterObserver resets the count to zero.
            return sWaitingForWhosCount <= MAX_WHOS_COUNT;
        }
    }

    private static void waitForInterpreterForWhos(WorkspaceChange aWC) {
        // Merging first means requests over the limit still add their change to the batch that the
        // next completed probe reports.
        sPreviousWorkspaceChange = aWC.merge(sPreviousWorkspaceChange);
        if (incrementAndCheckWaitingForWhosCount()) {
            // Counts each request that passes the limit, even when MATLAB is unavailable; tests
            // read it through getPostWhosRequestCount.
            ++sPostWhosRequestCount;
            if (Matlab.isMatlabAvailable() && !sIsMATLABShuttingDown) {
                MatlabMCR refresher = WorkspaceMCRProvider.getMCRForWorkspaceRefresh();
                // The empty statement completes only when the interpreter reaches it, so the
                // observer fires after the queued work that caused the change.
                refresher.eval(";", new MatlabWSEventListener.InterpreterObserver(new MatlabWSEventListener.WhosObserver(null, sPreviousWorkspaceChange)));
            }
        }

    }

    private static int sPostWhosRequestCount = 0;

    protected static void resetPostWhosRequestCount() {
        sPostWhosRequestCount = 0;
    }

    protected static int getPostWhosRequestCount() {
        return sPostWhosRequestCount;
    }

    protected static void resetWaitingForWhosCount() {
        synchronized(WHOS_COUNT_LOCK) {
            sWaitingForWhosCount = 0;
        }
    }

    private static class InterpreterObserver implements CompletionObserver {
        private MatlabWSEventListener.WhosObserver iWO;

        InterpreterObserver(MatlabWSEventListener.WhosObserver aWO) {
            this.iWO = aWO;
        }

        /**
         * Each completed probe resets the limit and restarts the 40 ms timer, so a run of
         * completions produces one evaluation, for the last observer published.
         */
        public void completed(int aID, Object aReturns) {
            MatlabWSEventListener.resetWaitingForWhosCount();
            MatlabWSEventListener.sLatestWhosObserver = this.iWO;
            MatlabWSEventListener.INTERPRETER_FREE_TIMER.restart();
        }
    }

    private static Boolean evaluateWorkspace(CompletionObserver aWhosObserver) {
        boolean reservedWordFound = false;

        try {
            // The loop stops at the first name that is a variable in the current workspace, or as
            // soon as shutdown begins.
            Iterator<String> iterator = getReservedWords().iterator();

            while(iterator.hasNext()) {
                String word = iterator.next();
                if (sIsMATLABShuttingDown) {
                    break;
                }

                // exist called with 'var' returns 1 when a variable of that name exists; the
                // result comes back as a double array whose first element is read.
                boolean exists = (int)((double[])Matlab.mtFeval("feval", new Object[]{"exist", word, "var"}, 1))[0] == 1;
                if (exists) {
                    reservedWordFound = true;
                    break;
                }
            }

            // Observers are notified whether or not a reserved name was found; an exception before
            // this point is only logged, so no notification is sent for that round.
            aWhosObserver.completed(0, null);
        } catch (Exception e) {
            Log.log(e.toString());
        }

        return reservedWordFound;
    }

    protected static void startWhosQuery() {
        WorkspaceLog.println("MatlabWorkspaceListener: receiving: startWhosQuery request");
        reportWSChange();
    }

    private static boolean sChangeReportPending = false;

    private static void doWSChangeReport() {
        // When suspended the report stays pending and resumeWorkspaceInterests replays it;
        // otherwise it is recorded as a synthetic array change at once.
        if (!sSuspended && sChangeReportPending) {
            sChangeReportPending = false;
            recordReceiptOfType(FAKE_WS_ARRAY_CHANGE);
        }
    }

    public static void reportWSChange() {
        // A report is pending here only during suspension, so repeated reports while suspended
        // collapse into one.
        if (!sChangeReportPending) {
            sChangeReportPending = true;
            doWSChangeReport();
        }
    }

    public static void notifyListenersForTesting() {
        // Sends a full update with whatever names are currently stored to all observers.
        notifyListeners(null, WorkspaceChange.getArrayAllInstance());
    }

    private static void notifyListeners(WorkspaceObserver aCO, WorkspaceChange aWC) {
        String[] varNames = null;
        // Deleted names take precedence and are consumed; changed names are copied but kept until
        // a later event clears them, and null means no specific names.
        if (sDeletedVarNames != null) {
            varNames = sDeletedVarNames.clone();
            sDeletedVarNames = null;
        } else {
            synchronized(sVarNamesLock) {
                if (sVarNames != null) {
                    varNames = sVarNames.clone();
                }
            }
        }

        WorkspaceLog.println("MatlabWorkspaceListener: notifying any listeners: " + aWC.toString());
        // A non-null target receives the update alone; with null, as in every WhosObserver built
        // here, all live observers are notified.
        if (aCO != null) {
            aCO.workspaceUpdate(aWC, varNames);
        } else {
            synchronized(sWorkspaceObservers) {
                Iterator<WeakReference<WorkspaceObserver>> iterator = sWorkspaceObservers.iterator();

                while(iterator.hasNext()) {
                    WeakReference<WorkspaceObserver> reference = iterator.next();
                    if (reference.get() != null) {
                        reference.get().workspaceUpdate(aWC, varNames);
                    } else {
                        // Observers already garbage-collected are pruned during this pass, under
                        // the same lock used for adding and removing.
                        iterator.remove();
                    }
                }

            }
        }

    }

    private static class VariablesDeletedListener extends MatlabWSEventListener.WorkspaceChangedListener {
        VariablesDeletedListener() {
            super(WS_VARIABLE_DELETE, "VariablesDeletedEvent");
        }

        public void mvmChanged(MvmEvent aEvent) {
            String[] varNames = this.getVarNamesFromEvent(aEvent);
            // Events whose name list is missing or empty are ignored, so no delete is recorded for
            // them.
            if (varNames != null) {
                MatlabWSEventListener.sDeletedVarNames = varNames;
                MatlabWSEventListener.recordReceiptOfType(this.fEventType);
            }

        }
    }

    private static class VariablesChangedListener extends MatlabWSEventListener.WorkspaceChangedListener {
        VariablesChangedListener() {
            super(WS_VARIABLE_CHANGE, "VariablesChangedEvent");
        }

        public void mvmChanged(MvmEvent aEvent) {
            String[] varNames = this.getVarNamesFromEvent(aEvent);
            // Named changes are ignored while a clear is pending, so a clear followed by a change
            // is not reduced to a change of those names only.
            if (!MatlabWSEventListener.sReceivedClear && varNames != null) {
                synchronized(MatlabWSEventListener.sVarNamesLock) {
                    MatlabWSEventListener.sVarNames = varNames;
                }

                MatlabWSEventListener.recordReceiptOfType(this.fEventType);
            }

        }
    }

    private abstract static class WorkspaceChangedListener implements MvmListener {
        protected int fEventType;
        protected String fLogPrefix;

        WorkspaceChangedListener(int aEventType, String aLogPrefix) {
            this.fEventType = aEventType;
            this.fLogPrefix = aLogPrefix;
        }

        protected String[] getVarNamesFromEvent(MvmEvent aEvent) {
            String[] varNames = null;
            // The names come from the map's "item" entry, read from the event's "varnames" value;
            // a missing or empty map yields null.
            Object varNamesObj = ((MvmDynamicEvent)aEvent).getValue("varnames");
            if (varNamesObj != null) {
                Map<?, ?> varNamesMap = (Map<?, ?>)varNamesObj;
                if (!varNamesMap.isEmpty()) {
                    // A single variable name arrives as a String, several as a String array.
                    Object variableNamesObj = varNamesMap.get("item");
                    if (variableNamesObj instanceof String) {
                        String variableName = (String)variableNamesObj;
                        WorkspaceLog.println("VARNAME (" + this.fLogPrefix + "): " + variableName);
                        return new String[]{variableName};
                    }

                    varNames = (String[])variableNamesObj;
                    if (varNames.length > 0) {
                        WorkspaceLog.println("VARNAME (" + this.fLogPrefix + "): " + varNames[0]);
                    }
                }
            }

            return varNames;
        }
    }
}

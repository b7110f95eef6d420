/*
 * Describes one workspace change as six flags: add, array-all, array-change, clear, delete and
 * scope. getInstance returns one shared object per flag when exactly one flag is set, and
 * otherwise builds a WorkspaceChangeMulti that holds all six. merge ORs two changes together into
 * a new multi-state object. Each change also reduces to an integer code through summarizeAsInt,
 * and getEventNameFromCode turns that code back into the name used by toString. Each object
 * carries an undo-trigger flag that starts on but only counts for array-all or array-change
 * events.
 */
package com.mathworks.datatools.variableeditor.web.workspace;

public abstract class WorkspaceChange {
    /**
     * Exactly one true argument selects the matching shared object; for example (false, true,
     * false, false, false, false) returns ARRAY_ALL. Any other mix, including all false, builds a
     * new WorkspaceChangeMulti on each call, so multi-state results can't be compared by identity.
     */
    static WorkspaceChange getInstance(boolean aAdd, boolean aArrayAll, boolean aArrayChange,
                                         boolean aClear, boolean aDelete, boolean aScope) {
        // Return singleton instance of single-state objects.
        if (aAdd && !aArrayAll && !aArrayChange && !aClear && !aDelete && !aScope) {
            return ADD;
        }
        else if (!aAdd && aArrayAll && !aArrayChange && !aClear && !aDelete && !aScope) {
            return ARRAY_ALL;
        }
        else if (!aAdd && !aArrayAll && aArrayChange && !aClear && !aDelete && !aScope) {
            return ARRAY_CHANGE;
        }
        else if (!aAdd && !aArrayAll && !aArrayChange && aClear && !aDelete && !aScope) {
            return CLEAR;
        }
        else if (!aAdd && !aArrayAll && !aArrayChange && !aClear && aDelete && !aScope) {
            return DELETE;
        }
        else if (!aAdd && !aArrayAll && !aArrayChange && !aClear && !aDelete && aScope) {
            return SCOPE;
        }
        // Multi-state object
        else {
            // With every argument false this still returns a multi object whose queries all answer
            // false and whose name is empty.
            return new WorkspaceChangeMulti(aAdd, aArrayAll, aArrayChange, aClear, aDelete, aScope);
        }
    }
    
    /**
     * Returns the same shared object that getInstance gives when only aArrayAll is true.
     */
    static WorkspaceChange getArrayAllInstance(){
        return ARRAY_ALL;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Encapsulated state data
    ////////////////////////////////////////////////////////////////////////////

    // Singletons
    private static final WorkspaceChange ADD = new WorkspaceChangeAdd();
    /**
     * These objects are shared by every caller, so state set on one of them, such as the
     * undo-trigger flag, is seen by every holder of that object.
     */
    private static final WorkspaceChange ARRAY_ALL = new WorkspaceChangeArrayAll();
    private static final WorkspaceChange ARRAY_CHANGE = new WorkspaceChangeArrayChange();
    private static final WorkspaceChange CLEAR = new WorkspaceChangeClear();
    private static final WorkspaceChange DELETE = new WorkspaceChangeDelete();
    private static final WorkspaceChange SCOPE = new WorkspaceChangeScope();

    // Whether this change may act as an undo trigger
    private boolean fIsTrigger = true;
    
    /**
     * Changes only this object. On a shared object from getInstance it changes the result for
     * every later user of that object. merge does not copy this flag, so a merged change starts
     * with it on.
     */
    public void setUndoTrigger(boolean isTrigger) {
       fIsTrigger = isTrigger;
    }
    
    /**
     * Both conditions must hold. DELETE with the flag on still returns false, because it is
     * neither an array-all nor an array-change event. A multi change with array-change set returns
     * true until setUndoTrigger(false) is called on it.
     */
    public boolean isUndoTrigger() {
            return fIsTrigger && (isArrayAllEvent() || isArrayChangeEvent());
       }

    ////////////////////////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////////////////////////

    private WorkspaceChange() {
    }

    ////////////////////////////////////////////////////////////////////////////
    // Public methods
    ////////////////////////////////////////////////////////////////////////////

    public abstract boolean isAddEvent();
    public abstract boolean isClearEvent();
    public abstract boolean isDeleteEvent();
    public abstract boolean isArrayAllEvent();
    public abstract boolean isArrayChangeEvent();
    public abstract boolean isScopeEvent();

    // Collapse this WorkspaceChange to an integer event code (e.g. add, arrayAll, etc.)
    public abstract int summarizeAsInt();

    /**
     * Supplies the text that toString puts after its fixed prefix. Single-state classes derive it
     * from their code, while the multi class builds it from its flags.
     */
    protected abstract String getEventName();

    @Override
    public String toString() {
        return "WorkspaceChange: " + getEventName();
    }

    /**
     * Maps the code of each single-state class back to its name. Any other int gives UNKNOWN.
     */
    public static String getEventNameFromCode(int summarizeAsInt) {
        switch (summarizeAsInt) {
            case 1073741824:
                return("WS_ADD");
            case 1:
                return("WS_ARRAY_ALL");
            case 134217728:
                return("WS_ARRAY_CHANGE");
            case 536870912:
                return("WS_CLEAR");
            case 268435456:
                return("WS_DELETE");
            // The scope code, matching the value that WorkspaceChangeScope.summarizeAsInt returns.
            case Integer.MIN_VALUE:
                return("WS_SCOPE");
            default:
                return("UNKNOWN");
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Private classes
    ////////////////////////////////////////////////////////////////////////////

    private static class WorkspaceChangeMulti extends WorkspaceChange {
        /**
         * These six flags are set once in the constructor and have no setters, so a multi change
         * keeps the same flags for its whole life.
         */
        private boolean fScope;
        private boolean fAdd;
        private boolean fClear;
        private boolean fDelete;
        private boolean fArrayChange;
        private boolean fArrayAll;

        private WorkspaceChangeMulti(boolean aAdd, boolean aArrayAll, boolean aArrayChange,
                                 boolean aClear, boolean aDelete, boolean aScope) {
           fScope = aScope;
           fAdd = aAdd;
           fClear = aClear;
           fDelete = aDelete;
           fArrayChange = aArrayChange;
           fArrayAll = aArrayAll;
        }

        @Override
        public boolean isAddEvent() {
            return fAdd;
        }

        @Override
        public boolean isClearEvent() {
            return fClear;
        }

        @Override
        public boolean isDeleteEvent() {
            return fDelete;
        }

        @Override
        public boolean isArrayAllEvent() {
            return fArrayAll;
        }

        @Override
        public boolean isArrayChangeEvent() {
            return fArrayChange;
        }

        @Override
        public boolean isScopeEvent() {
            return fScope;
        }

        @Override
        public int summarizeAsInt() {
            // Every multi change reports the same code as ARRAY_ALL, whatever its flags.
            // getEventNameFromCode on this summary therefore gives WS_ARRAY_ALL, while
            // getEventName below lists the flags that are actually set.
            return 1;
        }

        @Override
        protected String getEventName() {
            // Each set flag adds its name and a space, in the fixed order add, array-all,
            // array-change, clear, delete, scope. For example, add plus scope gives "WS_ADD
            // WS_SCOPE " with a trailing space, and no flags give an empty string.
            StringBuilder name = new StringBuilder("");
            if (fAdd) {
                name.append(WorkspaceChange.getEventNameFromCode(1073741824)).append(' ');
            }
            if (fArrayAll) {
                name.append(WorkspaceChange.getEventNameFromCode(1)).append(' ');
            }
            if (fArrayChange) {
                name.append(WorkspaceChange.getEventNameFromCode(134217728)).append(' ');
            }
            if (fClear) {
                name.append(WorkspaceChange.getEventNameFromCode(536870912)).append(' ');
            }
            if (fDelete) {
                name.append(WorkspaceChange.getEventNameFromCode(268435456)).append(' ');
            }
            if (fScope) {
                name.append(WorkspaceChange.getEventNameFromCode(Integer.MIN_VALUE)).append(' ');
            }
            return(name.toString());
        }
    }

    /**
     * Base for the six one-flag classes. Each subclass answers true to exactly one query and has a
     * fixed code, and its name comes from that code.
     */
    private static abstract class WorkspaceChangeSingle extends WorkspaceChange {

        private WorkspaceChangeSingle() {
        }

        @Override
        protected String getEventName() {
            return(WorkspaceChange.getEventNameFromCode(summarizeAsInt()));
        }
    }

    /**
     * Only the ADD field creates an instance of this class, so every add-only change is that one
     * shared object.
     */
    private static class WorkspaceChangeAdd extends WorkspaceChangeSingle {
        @Override
        public boolean isAddEvent() {
            return true;
        }
        @Override
        public boolean isArrayAllEvent() {
            return false;
        }
        @Override
        public boolean isArrayChangeEvent() {
            return false;
        }
        @Override
        public boolean isClearEvent() {
            return false;
        }
        @Override
        public boolean isDeleteEvent() {
            return false;
        }
        @Override
        public boolean isScopeEvent() {
            return false;
        }
        @Override
        public int summarizeAsInt() {
            return 1073741824;
        }
    }

    private static class WorkspaceChangeArrayAll extends WorkspaceChangeSingle {
        @Override
        public boolean isAddEvent() {
            return false;
        }
        @Override
        public boolean isArrayAllEvent() {
            return true;
        }
        @Override
        public boolean isArrayChangeEvent() {
            return false;
        }
        @Override
        public boolean isClearEvent() {
            return false;
        }
        @Override
        public boolean isDeleteEvent() {
            return false;
        }
        @Override
        public boolean isScopeEvent() {
            return false;
        }
        @Override
        public int summarizeAsInt() {
            return 1;
        }
    }

    /**
     * Together with array-all, this is the only single-state kind for which isUndoTrigger can
     * return true.
     */
    private static class WorkspaceChangeArrayChange extends WorkspaceChangeSingle {
        @Override
        public boolean isAddEvent() {
            return false;
        }
        @Override
        public boolean isArrayAllEvent() {
            return false;
        }
        @Override
        public boolean isArrayChangeEvent() {
            return true;
        }
        @Override
        public boolean isClearEvent() {
            return false;
        }
        @Override
        public boolean isDeleteEvent() {
            return false;
        }
        @Override
        public boolean isScopeEvent() {
            return false;
        }
        @Override
        public int summarizeAsInt() {
            return 134217728;
        }
    }

    private static class WorkspaceChangeClear extends WorkspaceChangeSingle {
        @Override
        public boolean isAddEvent() {
            return false;
        }
        @Override
        public boolean isArrayAllEvent() {
            return false;
        }
        @Override
        public boolean isArrayChangeEvent() {
            return false;
        }
        @Override
        public boolean isClearEvent() {
            return true;
        }
        @Override
        public boolean isDeleteEvent() {
            return false;
        }
        @Override
        public boolean isScopeEvent() {
            return false;
        }
        @Override
        public int summarizeAsInt() {
            return 536870912;
        }
    }

    private static class WorkspaceChangeDelete extends WorkspaceChangeSingle {
        @Override
        public boolean isAddEvent() {
            return false;
        }
        @Override
        public boolean isArrayAllEvent() {
            return false;
        }
        @Override
        public boolean isArrayChangeEvent() {
            return false;
        }
        @Override
        public boolean isClearEvent() {
            return false;
        }
        @Override
        public boolean isDeleteEvent() {
            return true;
        }
        @Override
        public boolean isScopeEvent() {
            return false;
        }
        @Override
        public int summarizeAsInt() {
            return 268435456;
        }
    }

    /**
     * Its code, Integer.MIN_VALUE, is the only negative code among the single-state classes.
     */
    private static class WorkspaceChangeScope extends WorkspaceChangeSingle {
        @Override
        public boolean isAddEvent() {
            return false;
        }
        @Override
        public boolean isArrayAllEvent() {
            return false;
        }
        @Override
        public boolean isArrayChangeEvent() {
            return false;
        }
        @Override
        public boolean isClearEvent() {
            return false;
        }
        @Override
        public boolean isDeleteEvent() {
            return false;
        }
        @Override
        public boolean isScopeEvent() {
            return true;
        }
        @Override
        public int summarizeAsInt() {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * A null argument, or this object itself, returns this unchanged, so ADD.merge(ADD) is still
     * the shared ADD object. Any other argument builds a new WorkspaceChangeMulti, even when both
     * inputs have the same flags.
     */
    public WorkspaceChange merge(WorkspaceChange toMerge) {
        if (toMerge == null || toMerge == this){
        	return this;
        }
        // Each flag is the OR of the two inputs. For example, ADD.merge(SCOPE) has add and scope
        // set, summarizes as 1 and is named "WS_ADD WS_SCOPE ". Its undo-trigger flag starts on,
        // whatever either input had.
        return new WorkspaceChangeMulti(toMerge.isAddEvent() || this.isAddEvent(),
                                        toMerge.isArrayAllEvent() || this.isArrayAllEvent(),
                                        toMerge.isArrayChangeEvent() || this.isArrayChangeEvent(),
                                        toMerge.isClearEvent() || this.isClearEvent(),
                                        toMerge.isDeleteEvent() || this.isDeleteEvent(),
                                        toMerge.isScopeEvent() || this.isScopeEvent());
    }

}

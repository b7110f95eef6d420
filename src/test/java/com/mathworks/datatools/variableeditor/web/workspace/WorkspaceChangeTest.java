/*
 * Checks WorkspaceChange through its factory, whose six flags are add, array-all, array-change,
 * clear, delete and scope in that order, as the names test lays out. Lone add and lone array-all
 * are shared instances; the tests cover merging, the summary code and its names, and which kinds
 * are undo triggers.
 */
package com.mathworks.datatools.variableeditor.web.workspace;

import org.junit.Test;

import static com.mathworks.datatools.variableeditor.web.workspace.WorkspaceChange.getEventNameFromCode;
import static com.mathworks.datatools.variableeditor.web.workspace.WorkspaceChange.getInstance;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class WorkspaceChangeTest {

    private static final WorkspaceChange ADD = getInstance(true, false, false, false, false, false);
    private static final WorkspaceChange CLEAR = getInstance(false, false, false, true, false, false);

    @Test
    public void oneKindIsASingletonAndOtherCombinationsAreNew() {
        assertSame(ADD, getInstance(true, false, false, false, false, false));
        assertSame(WorkspaceChange.getArrayAllInstance(), getInstance(false, true, false, false, false, false));

        WorkspaceChange none = getInstance(false, false, false, false, false, false);
        // With no flag set, each call makes a new object with every kind false.
        assertNotSame(none, getInstance(false, false, false, false, false, false));
        assertFalse(none.isAddEvent() || none.isArrayAllEvent() || none.isArrayChangeEvent()
                || none.isClearEvent() || none.isDeleteEvent() || none.isScopeEvent());

        WorkspaceChange addAndDelete = getInstance(true, false, false, false, true, false);
        assertTrue(addAndDelete.isAddEvent() && addAndDelete.isDeleteEvent() && !addAndDelete.isClearEvent());
        // Add with delete summarizes as 1; toString puts a space after each kind name, while a
        // single kind has none.
        assertEquals(1, addAndDelete.summarizeAsInt());
        assertEquals("WorkspaceChange: WS_ADD WS_DELETE ", addAndDelete.toString());
    }

    @Test
    public void mergeOrsTheKindsIntoANewChange() {
        // Merging with null or with itself returns the same object; a merge that adds a kind
        // returns a new one.
        assertSame(ADD, ADD.merge(null));
        assertSame(ADD, ADD.merge(ADD));

        WorkspaceChange merged = ADD.merge(CLEAR);
        assertNotSame(ADD, merged);
        assertTrue(merged.isAddEvent() && merged.isClearEvent() && !merged.isDeleteEvent());

        WorkspaceChange notTrigger = getInstance(false, true, true, false, false, false);
        // The flag is cleared, yet the merge with a clear is a trigger again: it still holds array
        // changes, and merge does not keep the cleared flag.
        notTrigger.setUndoTrigger(false);
        assertTrue(notTrigger.merge(CLEAR).isUndoTrigger());
    }

    @Test
    public void eachSingleKindHasItsEventName() {
        String[] names = {"WS_ADD", "WS_ARRAY_ALL", "WS_ARRAY_CHANGE", "WS_CLEAR", "WS_DELETE", "WS_SCOPE"};
        for (int kind = 0; kind < names.length; kind++) {
            boolean[] flags = new boolean[6];
            flags[kind] = true;
            WorkspaceChange change = getInstance(flags[0], flags[1], flags[2], flags[3], flags[4], flags[5]);
            assertEquals(names[kind], getEventNameFromCode(change.summarizeAsInt()));
            assertEquals("WorkspaceChange: " + names[kind], change.toString());
        }
        // Code 0 matches no kind and names UNKNOWN.
        assertEquals("UNKNOWN", getEventNameFromCode(0));
    }

    @Test
    public void onlyArrayChangesAreUndoTriggers() {
        assertTrue(WorkspaceChange.getArrayAllInstance().isUndoTrigger());
        assertTrue(getInstance(false, false, true, false, false, false).isUndoTrigger());
        assertFalse(ADD.isUndoTrigger());
        // Add, clear and delete are no triggers, alone or merged; a change with array kinds can
        // still have its flag turned off.
        assertFalse(CLEAR.merge(getInstance(false, false, false, false, true, false)).isUndoTrigger());

        WorkspaceChange arrayChanges = getInstance(false, true, true, false, false, false);
        assertTrue(arrayChanges.isUndoTrigger());
        arrayChanges.setUndoTrigger(false);
        assertFalse(arrayChanges.isUndoTrigger());
    }
}

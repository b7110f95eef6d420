package com.mathworks.datatools.variableeditor.web.workspace;

/**
 * WebWorkspaceListener implements this and accepts a null or empty ID array.
 */
public interface WorkspaceObserver {

    /**
     * Called when the workspace changes.
     * @param change the kind of workspace change
     * @param changedID identifiers associated with the change
     */
    void workspaceUpdate(WorkspaceChange change, String[] changedID);

}

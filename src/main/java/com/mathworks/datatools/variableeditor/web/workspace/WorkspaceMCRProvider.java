package com.mathworks.datatools.variableeditor.web.workspace;

import com.mathworks.jmi.MatlabMCR;
import com.mathworks.jmi.MatlabMCRNoBreakpoints;
import com.mathworks.services.message.MWMessage;

/**
 * Workspace-specific MCR provider class
 *
 * <p> This is a convenience class that manages the workspace-related MCRs:</p>
 * <ol>
 *     <li> The {@link MatlabMCR} for user-initiated actions. </li>
 *     <li> The {@link MatlabMCR} for workspace refresh actions. </li>
 * </ol>
 */
public final class WorkspaceMCRProvider {

    /* ***********************************************************************
     *                  P R I V A T E   F I E L D S
     * *********************************************************************** */

    /**
     * Workspace-related MCR for user-initiated actions
     *
     * <p> User-initiated actions are not always allowed; the MCR refuses to create
     * messages while they are not legal. </p>
     */
    private static final MatlabMCR sUserActionsMCR;

    /**
     * Workspace-related MCR for workspace refresh actions
     */
    private static MatlabMCR sWorkspaceRefreshMCR;

    /**
     * Indicator of legality (allowance) of user-initiated actions
     */
    private static boolean sManualActionsLegal;

    /**
     * Monitor used to protect updates of the legality flag
     */
    private static final Object sLegalityLock = new Object();

    /**
     * Monitor used to protect changes in how breakpoints are honored
     * by the workspace-refresh MCR
     */
    private static final Object sHonorLock = new Object();

    static {
        // A manual MCR, so it throws on each new message while user actions are illegal. Its full
        // name is "WorkspaceMCR:UserActions:UserActions".
        sUserActionsMCR = new WorkspaceMCR("UserActions", true); // breakpoints
        // Starts as the no-breakpoint variant, so isIgnoreBreakpointsForWorkspaceRefresh returns
        // true until it is changed.
        sWorkspaceRefreshMCR = new WorkspaceMCRNoBreakpoints("WorkspaceRefresh"); // no breakpoints
        sManualActionsLegal = true;
    }


    /* ***********************************************************************
     *                   C O N S T R U C T O R S
     * *********************************************************************** */

    /**
     * This is a convenience class holding static methods only
     */
    private WorkspaceMCRProvider() {
    }

    /* ***********************************************************************
     *                  M C R   P R O V I S I O N I N G
     * *********************************************************************** */

    /**
     * Returns the MCR for the user to perform actions
     *
     * <p> The MCR may only be used while user actions are legal. </p>
     *
     * @see #areUserActionsLegal()
     * @return MatlabMCR
     */
    public static MatlabMCR getMCRForUserActions() {
        // No lock needed: the field is final and set once in the static initializer.
        return sUserActionsMCR;
    }

    /**
     * Returns a MatlabMCR for the workspace refresh events
     *
     * @return {@link MatlabMCR}
     */
    public static MatlabMCR getMCRForWorkspaceRefresh() {
        // The refresh MCR can be replaced, so it is read under sHonorLock. A caller holding a
        // returned reference keeps the old instance after a switch.
        synchronized (sHonorLock) {
            return sWorkspaceRefreshMCR;
        }
    }

    /* ***********************************************************************
     *                            L E G A L I T Y                            *
     * *********************************************************************** */

    /**
     * Indicates whether user-initiated actions are legal (allowed)
     *
     * @return {@literal true} if user actions are currently allowed
     */
    public static boolean areUserActionsLegal() {
        synchronized(sLegalityLock) {
            return sManualActionsLegal;
        }
    }

    /**
     * Sets the legality of user-initiated actions.
     *
     * @param aFlag {@code true} allows user actions
     */
    public static synchronized void setUserActionsLegal(boolean aFlag) {
        synchronized(sLegalityLock) {
            sManualActionsLegal = aFlag;
        }
    }

    /* ***********************************************************************
     *                      B R E A K P O I N T S
     * *********************************************************************** */

    /**
     * Indicates whether breakpoints are ignored in MCR used for workspace refresh
     *
     * <p> Breakpoints are ignored by default. </p>
     *
     * @return {@literal true} if breakpoints are ignored
     */
    public static boolean isIgnoreBreakpointsForWorkspaceRefresh() {
        synchronized (sHonorLock) {
            // The answer comes from the concrete type of the current MCR; there is no separate
            // flag.
            return( sWorkspaceRefreshMCR instanceof WorkspaceMCRNoBreakpoints );
        }
    }

    /**
     * Manually sets the way breakpoints are ignored in the MCR during workspace refresh
     *
     * <p> The MCR is either a {@link WorkspaceMCRNoBreakpoints}, which ignores any breakpoints,
     * or a {@link WorkspaceMCR}, which honors breakpoints. </p>
     *
     * @param aIgnore is {@literal true} if breakpoints are ignored in workspace refresh
     */
    public static void setIgnoreBreakpointsForWorkspaceRefresh(boolean aIgnore) {
        synchronized (sHonorLock) {
            if(aIgnore) {
                // Each call builds a new MCR, even when the setting is unchanged.
                sWorkspaceRefreshMCR = new WorkspaceMCRNoBreakpoints("WorkspaceRefresh");
            } else {
                // Passing false makes it non-manual, so legality is not checked for refresh. Its
                // name becomes "WorkspaceMCR:WorkspaceRefresh:WorkspaceRefresh".
                sWorkspaceRefreshMCR = new WorkspaceMCR("WorkspaceRefresh", false);
            }
        }
    }

    /* ***********************************************************************
     *                  P R I V A T E   N E S T E D   C L A S S E S
     * *********************************************************************** */

    /**
     * The class for a {@link MatlabMCR} for the workspace management
     */
    private static class WorkspaceMCR extends MatlabMCR {

        private final boolean iIsManualMCR;
        /**
         * Constructs a {@link MatlabMCR} for a particular usage
         *
         * <p> A manual MCR refuses to create messages while user actions are not legal. </p>
         */
        WorkspaceMCR(String aName, boolean aIsManualMCR) {
            super("WorkspaceMCR:" + aName + ":" + (aIsManualMCR ? "UserActions" : "WorkspaceRefresh"));
            iIsManualMCR = aIsManualMCR;
        }

        @Override
        protected MWMessage makeNewMessage(int flags) {
            // Checked on every new message, so a change in legality takes effect from the next
            // message; messages already made are not rechecked.
            if (iIsManualMCR && !areUserActionsLegal()) {
                throw new IllegalStateException("An MCR dedicated to user-initiated workspace actions has been used when user iteraction is not expected.  This will likely lead to infinite loops and bus errors.");
            }
            return super.makeNewMessage(flags);
        }
   }

    /**
     * The class for a {@link MatlabMCRNoBreakpoints} for the workspace refresh
     */
    private static class WorkspaceMCRNoBreakpoints extends MatlabMCRNoBreakpoints {
        /**
         * Constructs a {@link MatlabMCRNoBreakpoints} of a particular name
         */
        WorkspaceMCRNoBreakpoints(String aName) {
            // For example, "WorkspaceRefresh" gives
            // "WorkspaceMCRNoBreakpoints:WorkspaceRefresh:Auto".
            super("WorkspaceMCRNoBreakpoints:" + aName + ":Auto");
        }
   }
}

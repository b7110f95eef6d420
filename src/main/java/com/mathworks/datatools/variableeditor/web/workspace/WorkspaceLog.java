package com.mathworks.datatools.variableeditor.web.workspace;

import com.mathworks.util.Log;

/**
 * WorkspaceLog prints logs of Variable Editor workspace activities
 * while logging is enabled.
 */
public class WorkspaceLog {

    // Don't construct a static-only class
    private WorkspaceLog() {}

    /**
     * Off by default; println writes nothing until setEnabled(true).
     */
    private static boolean sEventLogging = false;

    public static void setEnabled(boolean aEnable) {
        sEventLogging = aEnable;
    }

    public static boolean isEnabled() {
        return(sEventLogging);
    }

    static void println(String aMessage) {
        if (sEventLogging) {
            Log.printLn(aMessage);
        }
    }

}

/* Stand-in for the host program, which is not part of this project; see README.md. */
package com.mathworks.mvm.context;

import com.mathworks.mvm.eventmgr.EventMgr;

public class MvmContext {

    private static final MvmContext sContext = new MvmContext();

    private final EventMgr fEventMgr = new EventMgr();

    public static MvmContext get() {
        return sContext;
    }

    public EventMgr getEventMgr() {
        return fEventMgr;
    }
}

/* Stand-in for the host program, which is not part of this project; see README.md. */
package com.mathworks.mvm.eventmgr;

import java.util.Map;

/** An event whose values are looked up by name. */
public class MvmDynamicEvent extends MvmEvent {

    private final Map<String, Object> fValues;

    public MvmDynamicEvent(Map<String, Object> aValues) {
        fValues = aValues;
    }

    public Object getValue(String aName) {
        return fValues.get(aName);
    }
}

/* Stand-in for the host program, which is not part of this project; see README.md. */
package com.mathworks.peermodel.events;

import java.util.Map;

public class Event {

    private final Map<String, Object> fData;

    public Event(Map<String, Object> aData) {
        fData = aData;
    }

    public Map<String, Object> getData() {
        return fData;
    }
}

/* Stand-in for the host program, which is not part of this project; see README.md. */
package com.mathworks.peermodel.events;

public interface Observer {

    void handle(Event aEvent);
}

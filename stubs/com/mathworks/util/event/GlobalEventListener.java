/* Stand-in for the host program, which is not part of this project; see README.md. */
package com.mathworks.util.event;

public interface GlobalEventListener {

    void actionPerformed(String aEventName);
}

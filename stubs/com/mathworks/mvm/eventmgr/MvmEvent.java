/* Stand-in for the host program, which is not part of this project; see README.md. */
package com.mathworks.mvm.eventmgr;

public class MvmEvent {
}

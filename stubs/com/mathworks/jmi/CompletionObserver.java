/* Stand-in for the host program, which is not part of this project; see README.md. */
package com.mathworks.jmi;

public interface CompletionObserver {

    void completed(int aID, Object aReturns);
}

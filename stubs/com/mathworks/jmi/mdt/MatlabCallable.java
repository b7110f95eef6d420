/* Stand-in for the host program, which is not part of this project; see README.md. */
package com.mathworks.jmi.mdt;

public interface MatlabCallable<T> {

    T call() throws Exception;

    void callOnEdt(T aResult, boolean aSucceeded);
}

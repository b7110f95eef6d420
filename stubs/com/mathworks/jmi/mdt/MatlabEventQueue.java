/* Stand-in for the host program, which is not part of this project; see README.md. */
package com.mathworks.jmi.mdt;

import com.mathworks.jmi.Matlab;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class MatlabEventQueue {

    /** Queues the call on the interpreter thread. */
    public static <T> Future<T> invoke(final MatlabCallable<T> aCallable) {
        FutureTask<T> task = new FutureTask<T>(new Callable<T>() {
            public T call() throws Exception {
                return aCallable.call();
            }
        });
        Matlab.whenMatlabIdle(task);
        return task;
    }
}

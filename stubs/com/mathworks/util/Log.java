/* Stand-in for the host program, which is not part of this project; see README.md. */
package com.mathworks.util;

public class Log {

    public static void logException(Throwable aThrowable) {
        aThrowable.printStackTrace();
    }

    public static void log(String aMessage) {
        System.err.println(aMessage);
    }

    public static void printLn(String aMessage) {
        System.out.println(aMessage);
    }
}

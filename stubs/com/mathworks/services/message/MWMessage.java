/* Stand-in for the host program, which is not part of this project; see README.md. */
package com.mathworks.services.message;

/** A message to the interpreter. */
public class MWMessage {
}

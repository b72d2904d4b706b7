// Stand-in for Cosmic's kd.bos.algox.RunningTimeoutException (unchecked; the in-memory session never throws it).
package kd.bos.algox;

public class RunningTimeoutException extends RuntimeException {
    private static final long serialVersionUID = 1L;
}

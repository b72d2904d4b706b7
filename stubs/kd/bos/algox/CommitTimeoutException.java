// Stand-in for Cosmic's kd.bos.algox.CommitTimeoutException (unchecked; the in-memory session never throws it).
package kd.bos.algox;

public class CommitTimeoutException extends RuntimeException {
    private static final long serialVersionUID = 1L;
}

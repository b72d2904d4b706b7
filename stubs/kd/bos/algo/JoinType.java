// Stand-in for Cosmic's kd.bos.algo.JoinType.
package kd.bos.algo;

public enum JoinType {
    LEFT, INNER
}

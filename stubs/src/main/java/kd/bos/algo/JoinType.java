// Stand-in for the host platform: join kinds of the data set algebra.
package kd.bos.algo;

public enum JoinType {
	INNER, LEFT, RIGHT, FULL
}

// Stand-in for Cosmic's join builder of kd.bos.algo.DataSet.join/leftJoin: on(..) pairs, select, finish().
package kd.bos.algo;

public interface JoinDataSet {

    JoinDataSet on(String leftField, String rightField);

    /** One list over both sides: each name is looked up on the left first, then on the right. */
    JoinDataSet select(String[] fields);

    JoinDataSet select(String[] leftFields, String[] rightFields);

    DataSet finish();
}

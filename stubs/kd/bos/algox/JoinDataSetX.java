// Stand-in for Cosmic's join builder of kd.bos.algox.DataSetX.join/leftJoin: on(..) pairs, then select.
package kd.bos.algox;

public interface JoinDataSetX {

    JoinDataSetX on(String leftField, String rightField);

    DataSetX select(String[] leftFields, String[] rightFields);
}

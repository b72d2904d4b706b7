// Stand-in for Cosmic's grouping builder of kd.bos.algo.DataSet.groupBy: sums, then finish(); no sum = distinct keys.
package kd.bos.algo;

public interface GroupbyDataSet {

    GroupbyDataSet sum(String field);

    DataSet finish();
}

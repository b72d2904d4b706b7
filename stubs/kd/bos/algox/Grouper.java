// Stand-in for Cosmic's kd.bos.algox.Grouper: the result of DataSetX.groupBy; aggregations or a group reduce function.
package kd.bos.algox;

public interface Grouper {

    /** Key columns plus the sum of the field; the result accepts further sum/max on the same grouping. */
    DataSetX sum(String field);

    DataSetX sum(String field, String alias);

    DataSetX max(String field);

    /** Calls the function once per group with that group's rows; the result has the function's result RowMeta. */
    DataSetX reduceGroup(GroupReduceFunction function);
}

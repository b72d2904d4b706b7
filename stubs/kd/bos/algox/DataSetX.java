// Stand-in for Cosmic's kd.bos.algox.DataSetX: a data set of a job session; immutable, each operation gives a new one.
package kd.bos.algox;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetOutput;

public interface DataSetX {

    RowMeta getRowMeta();

    /** Copies each row into a RowX, calls the function (sourceRowMeta set first); result layout getResultRowMeta(). */
    DataSetX map(MapFunction function);

    DataSetX filter(String condition);

    Grouper groupBy(String[] fields);

    /** Another sum on the grouping this data set came from (only after groupBy(..).sum/max). */
    DataSetX sum(String field);

    DataSetX sum(String field, String alias);

    /** Another max on the grouping this data set came from (only after groupBy(..).sum/max). */
    DataSetX max(String field);

    /** Appends constant columns. */
    DataSetX addFields(Field[] fields, Object[] values);

    DataSetX removeFields(String... fields);

    DataSetX select(String[] items);

    JoinDataSetX join(DataSetX right);

    JoinDataSetX leftJoin(DataSetX right);

    /** Rows of both; the other's columns are matched by name to this one's. */
    DataSetX union(DataSetX other);

    DataSetX orderBy(String[] items);

    /** Rows distinct on those fields, keeping all columns of the first occurrence. */
    DataSetX distinct(String[] fields);

    /** Records this data set in its session under the output's id, to read back after commit. */
    void output(DataSetOutput output);
}

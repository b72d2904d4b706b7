// Stand-in for Cosmic's kd.bos.algo.DataSet: in-memory rows with a RowMeta; iterating consumes it, copy() gives an independent cursor.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row> {

    RowMeta getRowMeta();

    /** An independent cursor over the rows not yet read; reading it leaves this data set untouched. */
    DataSet copy();

    /** Comma list of expressions, each with an optional alias ({@code x as y} or {@code x y}). */
    DataSet select(String items);

    DataSet select(String[] items);

    DataSet filter(String condition);

    DataSet addField(String expression, String alias);

    DataSet removeFields(String... fields);

    /** Rows of both; the other's columns are matched by name to this one's. */
    DataSet union(DataSet other);

    /** Items {@code field [asc|desc]}; nulls come first in ascending order. */
    DataSet orderBy(String[] items);

    DataSet distinct();

    GroupbyDataSet groupBy(String[] fields);

    JoinDataSet join(DataSet right, JoinType type);

    JoinDataSet leftJoin(DataSet right);

    @Override
    Iterator<Row> iterator();

    /** Releases the rows not yet read: reading it afterwards gives none. */
    void close();
}

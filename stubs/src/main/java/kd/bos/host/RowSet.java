/* Stand-in of the platform's data set over rows already read. */
package kd.bos.host;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

/**
 * Rereads its list on each iteration and close frees nothing, unlike the platform's DataSet.
 */
public class RowSet implements DataSet {
    private final List<Map<String, Object>> rows;

    public RowSet(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        Iterator<Map<String, Object>> it = rows.iterator();
        return new Iterator<Row>() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public Row next() {
                Map<String, Object> row = it.next();
                return row::get;
            }
        };
    }

    @Override
    public void close() {
    }
}

/* Stand-in of the platform's query result set: rows read once, closed after use. */
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {
    @Override
    void close();
}

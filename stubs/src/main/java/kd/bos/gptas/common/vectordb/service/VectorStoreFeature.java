/* Stand-in of the platform's capabilities of a vector store; a store declares what it supports. */
package kd.bos.gptas.common.vectordb.service;

public interface VectorStoreFeature {
    default boolean supportVector() {
        return false;
    }

    default boolean supportFullText() {
        return false;
    }
}

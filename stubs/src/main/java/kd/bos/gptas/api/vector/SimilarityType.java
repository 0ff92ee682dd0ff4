/* Stand-in of the platform's similarity measures: the local vector store ranks by cosine only. */
package kd.bos.gptas.api.vector;

public enum SimilarityType {
    COSINE
}

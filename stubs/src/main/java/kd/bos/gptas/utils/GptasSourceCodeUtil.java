/* Stand-in of the platform's AI source-column record: which knowledge id (with its business number, if given) a call came from. */
package kd.bos.gptas.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GptasSourceCodeUtil {
    private static final Map<Long, String> SOURCES = new ConcurrentHashMap<>();

    public static void addGptasSourceColumn(long knowledgeId, String bizNumber) {
        String number = bizNumber == null ? "" : bizNumber;
        SOURCES.merge(knowledgeId, number, (old, now) -> now.isEmpty() ? old : now);
    }

    public static Map<Long, String> getSourceColumns() {
        return SOURCES;
    }
}

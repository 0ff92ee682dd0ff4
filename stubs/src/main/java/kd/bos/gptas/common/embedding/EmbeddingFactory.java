/* Stand-in of the platform's embedding factory: every model gets the same local deterministic
 * embedding. The lower-cased text is cut into runs of letters and digits; each distinct character
 * 1- to 3-gram inside a run is hashed into 1024 dimensions with weight 1 + ln(count), and the vector
 * is L2-normalised. Punctuation, spacing and repeated words thus weigh little against shared terms.
 */
package kd.bos.gptas.common.embedding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.gptas.api.vector.DynamicEmbeddingModel;
import kd.bos.gptas.common.embedding.model.EmbeddingVector;
import kd.bos.gptas.common.embedding.service.EmbeddingService;

public class EmbeddingFactory {
    private static final int DIM = 1024;

    public static EmbeddingService create(DynamicEmbeddingModel model) {
        return text -> new EmbeddingVector(embed(text));
    }

    public static List<Float> embed(String text) {
        Map<String, Integer> counts = new HashMap<>();
        for (String run : (text == null ? "" : text.toLowerCase()).split("[^\\p{L}\\p{N}]+")) {
            for (int n = 1; n <= 3; n++) {
                for (int i = 0; i + n <= run.length(); i++) {
                    counts.merge(run.substring(i, i + n), 1, Integer::sum);
                }
            }
        }
        float[] v = new float[DIM];
        counts.forEach((gram, count) -> {
            int h = gram.hashCode() * 0x9E3779B1;
            v[Math.floorMod(h ^ (h >>> 15), DIM)] += (float) (1 + Math.log(count));
        });
        double norm = 0;
        for (float x : v) {
            norm += x * x;
        }
        List<Float> out = new ArrayList<>(DIM);
        for (float x : v) {
            out.add(norm == 0 ? 0f : (float) (x / Math.sqrt(norm)));
        }
        return out;
    }
}

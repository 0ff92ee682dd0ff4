/* Stand-in of the platform's document parser: parse returns the text, getChunks the pieces split by the split type. */
package kd.bos.gptas.api.km;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface DocParser {
    void setSplitType(String splitType);

    default void setEnableOCR(boolean enableOCR) {
    }

    String parse(InputStream in, String url, ParseListener listener) throws IOException;

    List<String> getChunks();

    String getWarnMsg();
}

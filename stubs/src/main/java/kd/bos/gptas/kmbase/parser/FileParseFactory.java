/* Stand-in of the platform's parser factory: txt/md are read as UTF-8 text and split into chunks,
 * xls/xlsx (first sheet, Apache POI) into the JSON rows [{"A1":..,"B1":..},{"A2":..}], one object per
 * row with its non-empty cells. The chunk size is the entity's split config chunksize (default 500).
 */
package kd.bos.gptas.kmbase.parser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.gptas.api.KMConfigService;
import kd.bos.gptas.api.km.DocParser;
import kd.bos.gptas.api.km.ParseListener;
import kd.bos.gptas.api.km.split.SplitConfig;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class FileParseFactory {
    public static DocParser getParser(String fileType, String entityNumber) {
        String type = fileType == null ? "" : fileType.toLowerCase();
        if (!List.of("txt", "md", "markdown", "xls", "xlsx").contains(type)) {
            throw new KDBizException("Unsupported file type: " + fileType);
        }
        SplitConfig config = entityNumber == null || entityNumber.isEmpty() ? null : KMConfigService.create().getSplitConfig(entityNumber);
        return new Parser(type.startsWith("xls"), chunkSize(config));
    }

    /** The split config's chunk size, 500 without one. */
    public static int chunkSize(SplitConfig config) {
        return config != null && config.getChunkSize() > 0 ? config.getChunkSize() : 500;
    }

    /** Splits text into paragraphs (blank lines; for "markdown" also before headings), each cut to at most size characters. */
    public static List<String> split(String text, String splitType, int size) {
        List<String> chunks = new ArrayList<>();
        String pattern = "markdown".equals(splitType) ? "\\n\\s*\\n|\\n(?=#{1,6}\\s)" : "\\n\\s*\\n";
        for (String part : text.replace("\r\n", "\n").split(pattern)) {
            String p = part.trim();
            for (int i = 0; i < p.length(); i += size) {
                chunks.add(p.substring(i, Math.min(p.length(), i + size)));
            }
        }
        return chunks;
    }

    private static class Parser implements DocParser {
        private final boolean excel;
        private final int size;
        private String splitType;
        private List<String> chunks;

        Parser(boolean excel, int size) {
            this.excel = excel;
            this.size = size;
        }

        public void setSplitType(String splitType) {
            this.splitType = splitType;
        }

        public String parse(InputStream in, String url, ParseListener listener) throws IOException {
            if (listener.getStop()) {
                return "";
            }
            listener.updateProgress("0");
            String text;
            if (excel) {
                text = rows(in);
            } else {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("\uFEFF", "");
                chunks = split(text, splitType, size);
            }
            listener.updateProgress("100");
            return text;
        }

        private static String rows(InputStream in) throws IOException {
            try (Workbook wb = WorkbookFactory.create(in)) {
                Sheet sheet = wb.getSheetAt(0);
                DataFormatter formatter = new DataFormatter();
                FormulaEvaluator evaluator = wb.getCreationHelper().createFormulaEvaluator();
                JSONArray rows = new JSONArray();
                for (int r = 0; r <= sheet.getLastRowNum(); r++) {
                    JSONObject cells = new JSONObject(true);
                    Row row = sheet.getRow(r);
                    if (row != null) {
                        for (Cell cell : row) {
                            String value = formatter.formatCellValue(cell, evaluator);
                            if (!value.isEmpty()) {
                                cells.put(cell.getAddress().formatAsString(), value);
                            }
                        }
                    }
                    rows.add(cells);
                }
                return rows.toJSONString();
            }
        }

        public List<String> getChunks() {
            return chunks;
        }

        public String getWarnMsg() {
            return null;
        }
    }
}

/*
 * Tests the list, bill and import of the noun library aikm_huagongci, which library() creates once
 * through the aikm_nounknl_manager dialog from scheme 7330. It then adds groups a, a.b (child of
 * a) and c, plus one noun in c. The tests share these rows: the group test deletes a and a.b, the
 * bill test adds 乙烯 to c, and the import adds nouns to c. Each check on c therefore looks only for
 * the names its own test added.
 */
package kd.ai.nm.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.host.Script;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The noun list, bill and import of a library created through its dialog (aikm_huagongci). */
class NMBaseListPluginTest {
    /**
     * Runs once for the class, before any test.
     */
    @BeforeAll
    static void library() {
        // rowclick picks scheme row 0 and btnok creates the library; the group and noun rows
        // written after it go into that library's forms.
        Script.run("user 1 admin", "data aikm_repo_scheme {\"id\":7330,\"name\":\"方案\",\"q\":\"1\",\"qa\":\"0\",\"chunksize\":100}",
                "open aikm_nounknl_manager", "item tblnewnm", "rowclick programme_entryentity 0", "set knowledge_name 化工词", "click btnok", "close",
                "data aikm_huagongci_group {\"id\":7501,\"number\":\"a\",\"name\":\"甲\",\"longnumber\":\"a\",\"visiblerange\":\"public\"}",
                "data aikm_huagongci_group {\"id\":7502,\"number\":\"b\",\"name\":\"乙\",\"longnumber\":\"a.b\",\"parent_id\":7501}",
                "data aikm_huagongci_group {\"id\":7503,\"number\":\"c\",\"name\":\"丙\",\"longnumber\":\"c\"}",
                "data aikm_huagongci {\"id\":7601,\"noun\":\"旧词\",\"group_id\":7503}");
    }

    @Test
    void groupTreeIsLabelledEditedAndDeletedWithItsChildren() {
        List<String> out = Script.run("open aikm_huagongci", "dump", "click btngroupnew", "set number d", "set name 丁", "click btnok");
        // 7501 is public and reads [公开]; 7502 and 7503 have no visiblerange and read [指定]. The
        // new-group dialog gets useOrg, the group entity and status new, and returns "dook".
        assertEquals(List.of("dump: node 7501 0 甲 [公开]", "dump: node 7502 7501 乙 [指定]", "dump: node 7503 0 丙 [指定]",
                "show: aikm_noun_menutree_edit {\"useOrg\":\"100000\",\"groupEntity\":\"aikm_huagongci_group\",\"status\":\"new\"}",
                "return: \"dook\""), out.subList(3, 8));
        // d has no parent, so its longnumber is just its number; createorg is org 100000.
        assertTrue(Script.last("query aikm_huagongci_group longnumber,createorg_id {\"name\":\"丁\"}").contains("{\"longnumber\":\"d\",\"createorg_id\":100000}"));
        // Root 0 cannot be deleted, and 7503 holds noun 7601, so both deletes are refused. Editing
        // 7503 opens the dialog with currentGroupId 7503.
        assertEquals(List.of("tip: 根节点不允许删除。", "tip: 分组下存在知识，不允许删除。",
                        "show: aikm_noun_menutree_edit {\"useOrg\":\"100000\",\"groupEntity\":\"aikm_huagongci_group\",\"currentGroupId\":\"7503\",\"status\":\"edit\"}"),
                Script.run("node 0", "click btngroupdel", "node 7503", "click btngroupdel", "click btngroupedit", "close"));
        // Deleting 7501 asks once, then also removes its child a.b.
        assertEquals(List.of("confirm: 删除当前选择分组将同步删除所有下级分组，是否确认删除？", "success: 删除成功。", "result: []"),
                Script.run("node 7501", "click btngroupdel", "confirm yes", "query aikm_huagongci_group id {\"longnumber\":\"a.b\"}"));
    }

    @Test
    void withoutItsManagerRowAGroupIsDeletedAndImportRefusedToAUserWithoutTheRight() {
        // aikm_n7700 gets a config row but no manager row. Deleting its group still asks for
        // confirmation, and user 78's import click shows nothing.
        List<String> out = Script.run("design aikm_n7700 KMModel N 532EO1EQD9I9", "design aikm_n7700_group BaseFormModel G",
                "data bos_knl_kmconfig {\"id\":7701,\"number\":\"aikm_n7700\",\"kmformid\":\"aikm_n7700\"}",
                "data aikm_n7700_group {\"id\":7702,\"number\":\"a\",\"name\":\"甲\",\"longnumber\":\"a\"}",
                "open aikm_n7700", "node 7702", "click btngroupdel", "user 78", "item importnoun", "user 1 admin");
        assertEquals(List.of("show: aikm_n7700 list {}", "confirm: 删除当前选择分组将同步删除所有下级分组，是否确认删除？"),
                out.stream().filter(l -> !l.startsWith("result:")).toList());
    }

    @Test
    void nounSavedFromTheBillGetsItsSystemFields() {
        // Selecting node 7503 passes groupId 7503 to the new bill; the synonym row 乙稀 is saved
        // next to the noun.
        List<String> out = Script.run("open aikm_huagongci", "node 7503", "item tblnew", "set noun 乙烯", "entry synonymentity add 0",
                "set synonym 乙稀 0", "op save", "close", "close", "query aikm_huagongci number,name,org_id,group_id,inputcontent_tag {\"noun\":\"乙烯\"}");
        assertEquals("show: aikm_huagongci {\"groupId\":\"7503\"}", out.get(1));
        // The number is "NOUN-" plus digits, and the synonym is kept in inputcontent_tag as
        // {"sub":[],"syn":[{"s","n"}]}.
        assertTrue(out.get(3).matches("result: \\[\\{\"number\":\"NOUN-\\d+\",\"name\":\"乙烯\",\"org_id\":100000,\"group_id\":\"7503\","
                + "\"inputcontent_tag\":\"\\{\\\\\"sub\\\\\":\\[],\\\\\"syn\\\\\":\\[\\{\\\\\"s\\\\\":\\\\\"乙稀\\\\\",\\\\\"n\\\\\":\\\\\"乙烯\\\\\"}]}\"}]"), out.get(3));
    }

    @Test
    void importedSpreadsheetsBecomeNounsAndADuplicateIsRefused() throws Exception {
        Path dir = Files.createTempDirectory("nouns");
        Path xlsx = dir.resolve("nouns.xlsx");
        Path zip = dir.resolve("pack.zip");
        try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(xlsx)) {
            Sheet sheet = wb.createSheet();
            // A header row, one noun with two synonyms split on "/" and one subset, and a
            // 250-character noun.
            String[][] rows = {{"名词", "同义词", "子集"}, {"苯", "C6H6/安息油", "甲苯"}, {"长".repeat(250)}};
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            wb.write(out);
        }
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            // The same workbook inside a zip, under a folder path, counts as a second import file.
            out.putNextEntry(new ZipEntry("in/packed.xlsx"));
            Files.copy(xlsx, out);
        }
        // The first upload sends the xlsx and the zip. The second repeats the xlsx and is refused
        // as a duplicate, so the task still sees two files.
        List<String> out = Script.run("open aikm_huagongci", "node 7503", "item importnoun", "upload btn_upload " + xlsx + " " + zip,
                "upload btn_upload " + xlsx, "click btnok");
        assertEquals("tip: 存在上传失败的知识。 [nouns.xlsx]与内容已存在，请勿重复上传。", out.get(2));
        assertEquals("task: data {\"importFileCount\":2,\"errorInfos\":[],\"successCount\":2,\"warnInfos\":[],\"success\":\"true\"}", out.get(out.size() - 1));
        String nouns = Script.last("query aikm_huagongci name,inputcontent_tag {\"group_id\":7503}");
        // Splitting on the name gives 3 parts, so 苯 is stored twice: once from the xlsx and once
        // from the zipped copy.
        assertEquals(3, nouns.split("\"name\":\"苯\"").length, nouns);
        assertTrue(nouns.contains("{\\\"s\\\":\\\"安息油\\\",\\\"n\\\":\\\"苯\\\"}"), nouns);
        // The 250-character noun is saved with its name cut to 200 characters.
        assertTrue(nouns.contains("\"name\":\"" + "长".repeat(200) + "\""), "a long noun keeps 200 characters as its name");
    }
}

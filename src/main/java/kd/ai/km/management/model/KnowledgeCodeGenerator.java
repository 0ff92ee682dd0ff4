/*
 * Makes a knowledge base code from its name: Chinese characters become their pinyin, other letters
 * and digits are kept in lower case, everything else is dropped, and the code is cut to 12
 * characters. A name with nothing left gives "kb" and a number taken from the name.
 */
package kd.ai.km.management.model;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class KnowledgeCodeGenerator {
    private static final int MAX_LENGTH = 12;

    public static String generateKnowledgeCode(String name) {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        StringBuilder code = new StringBuilder();
        for (char c : name.toCharArray()) {
            try {
                String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
                if (pinyin != null && pinyin.length > 0) {
                    code.append(pinyin[0]);
                } else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                    code.append(Character.toLowerCase(c));
                }
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                throw new IllegalStateException(e);
            }
        }
        String result = code.toString().replaceAll("[^a-z0-9]", "");
        if (result.isEmpty()) {
            result = "kb" + Math.abs(name.hashCode() % 1000000000L);
        }
        return result.length() > MAX_LENGTH ? result.substring(0, MAX_LENGTH) : result;
    }
}

/*
 * Defines the six label value kinds and, for each, how a raw string is checked, turned into a
 * stored value, turned back into display text and turned into a form field with a default. Callers
 * look a constant up with valueOf on a label's type string. They use isValid and convert on input,
 * format on loaded values, and getLabelValueFormId to pick the editor form. createField builds a
 * new metadata field with its default, and setDefValue later changes that default on a field of
 * the same kind, so both calls must come from the same constant. Methods a constant does not
 * override fall back to the base versions at the bottom: accept anything, default to an empty
 * string, and pass strings through unchanged.
 */
package kd.ai.km.label;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.entity.fielddefvalue.DefValueDesign;
import kd.bos.util.StringUtils;

/** 标签类型 */
public enum LabelTypeEnum {

    /** 文本 */
    text() {

        // Overrides the name-based form id that the base method would build from the constant
        // name.
        @Override
        public String getLabelValueFormId() {
            return "aikm_labelvalue_textn";
        }

        @Override
        public Field<?> createField(String defValue) {
            // The default is stored exactly as given; text needs no check because it keeps the
            // base isValid, which accepts anything.
            TextField field = new TextField();
            field.setDefValue(defValue);
            return field;
        }

        @Override
        public void setDefValue(Field<?> field, String defValue) {
            // The cast throws ClassCastException unless the field was built by this constant's
            // createField.
            TextField textField = (TextField) field;
            textField.setDefValue(defValue);
        }
    },

    /** 数字 */
    number() {

        @Override
        public boolean isValid(String value) {
            if (StringUtils.isBlank(value)) {
                return false;
            }
            // Accepts an optional leading minus, digits and an optional fraction with at least one
            // digit: -3.25 and 42 pass, while 3., .5 and +1 fail.
            Pattern pattern = Pattern.compile("^-?\\d+(\\.\\d+)?$");
            Matcher matcher = pattern.matcher(value);
            return matcher.matches();
        }

        @Override
        public Object defaultValue() {
            // Zero as a string, keeping the same type as the base empty-string default.
            return "0";
        }

        @Override
        public Field<?> createField(String defValue) {
            DecimalField decimalField = new DecimalField();
            // The scale is set to 4 whether or not a default follows.
            decimalField.setScale(4);
            if (StringUtils.isNotEmpty(defValue)) {
                // new BigDecimal throws NumberFormatException on text such as abc, so the default
                // should already have passed isValid; an empty or null default leaves the field
                // without one.
                decimalField.setDefValue(new BigDecimal(defValue));
            }
            return decimalField;
        }

        @Override
        public void setDefValue(Field<?> field, String defValue) {
            DecimalField decimalField = (DecimalField) field;
            if (StringUtils.isNotEmpty(defValue)) {
                decimalField.setDefValue(new BigDecimal(defValue));
            } else {
                // An empty default clears the stored one, whereas createField simply skips setting
                // it.
                decimalField.setDefValue(null);
            }
        }
    },

    /** 日期 */
    date() {

        @Override
        public boolean isValid(String value) {
            if (StringUtils.isBlank(value)) {
                return false;
            }
            // Only 10-character dates or 19-character date-times get past this check.
            if (value.length() != 10 && value.length() != 19) {
                return false;
            }
            String format = "yyyy-MM-dd";
            DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern(format);
            try {
                // Only the first ten characters are parsed, so the time part of a 19-character
                // value is not checked here.
                LocalDate.parse(value.substring(0, 10), dateFormatter);
            } catch (DateTimeParseException e) {
                return false;
            }
            return true;
        }

        @Override
        public Object convert(String value) {
            // The pattern covers only the date, and DateFormat.parse reads from the start and
            // ignores trailing text, so a 19-character value yields that date at midnight in the
            // default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                return sdf.parse(value);
            } catch (ParseException ignored) {
                // Unparseable text gives null, which the batch editor skips when writing to
                // several records.
                return null;
            }
        }

        @Override
        public String format(Object value) {
            // Returns an empty string rather than the base null; an object the formatter cannot
            // handle throws and also ends as an empty string.
            if (value == null) {
                return "";
            }
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                return sdf.format(value);
            } catch (Exception ignored) {
                return "";
            }
        }

        @Override
        public Field<?> createField(String defValue) {
            DateField dateField = new DateField();
            // Defaults that are empty or of any other length leave the field without a default
            // design.
            if (StringUtils.isNotEmpty(defValue) && (defValue.length() == 10 || defValue.length() == 19)) {
                DefValueDesign df = new DefValueDesign();
                // The default is a toDate function call rather than a fixed value; its JSON
                // parameter carries the time zone, the date string and the pattern used to read
                // it.
                String funcParameter = "{\"timeZone\":\"Asia/Shanghai\",\"dateString\":\"%s\",\"formartString\":\"yyyy-MM-dd HH:mm:ss\"}";
                if (defValue.length() == 10) {
                    // Padding a 10-character date with midnight makes every dateString match the
                    // 19-character pattern in the parameter.
                    defValue += " 00:00:00";
                }
                df.setFuncParameter(String.format(funcParameter, defValue));
                df.setFuncType("toDate");
                dateField.setDefValueDesign(df);
            }
            return dateField;
        }

        @Override
        public void setDefValue(Field<?> field, String defValue) {
            DateField dateField = (DateField) field;
            if (StringUtils.isNotEmpty(defValue) && (defValue.length() == 10 || defValue.length() == 19)) {
                DefValueDesign df = new DefValueDesign();
                String funcParameter = "{\"timeZone\":\"Asia/Shanghai\",\"dateString\":\"%s\",\"formartString\":\"yyyy-MM-dd HH:mm:ss\"}";
                if (defValue.length() == 10) {
                    defValue += " 00:00:00";
                }
                df.setFuncParameter(String.format(funcParameter, defValue));
                df.setFuncType("toDate");
                dateField.setDefValueDesign(df);
            } else {
                // Clearing the design removes any earlier default, whereas createField just leaves
                // it unset.
                dateField.setDefValueDesign(null);
            }
        }
    },

    /** 日期时间 */
    datetime() {

        @Override
        public Object convert(String value) {
            // Needs both date and time, so a 10-character date fails with ParseException and
            // yields null.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                return sdf.parse(value);
            } catch (ParseException ignored) {
                return null;
            }
        }

        @Override
        public String format(Object value) {
            if (value == null) {
                return "";
            }
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                return sdf.format(value);
            } catch (Exception ignored) {
                return "";
            }
        }

        @Override
        public boolean isValid(String value) {
            if (StringUtils.isBlank(value)) {
                return false;
            }
            // Unlike date, a 10-character value is rejected here.
            if (value.length() != 19) {
                return false;
            }
            String format = "yyyy-MM-dd HH:mm:ss";
            DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern(format);
            try {
                // The whole 19-character text must match the date-time pattern, so the time fields
                // have to parse as well, although only the date is kept.
                LocalDate.parse(value, dateFormatter);
            } catch (DateTimeParseException e) {
                return false;
            }
            return true;
        }

        @Override
        public Field<?> createField(String defValue) {
            DateTimeField dateTimeField = new DateTimeField();
            // Like date, a 10-character default is padded to midnight, so a date-only default
            // becomes the start of that day.
            if (StringUtils.isNotEmpty(defValue) && (defValue.length() == 10 || defValue.length() == 19)) {
                DefValueDesign df = new DefValueDesign();
                String funcParameter = "{\"timeZone\":\"Asia/Shanghai\",\"dateString\":\"%s\",\"formartString\":\"yyyy-MM-dd HH:mm:ss\"}";
                if (defValue.length() == 10) {
                    defValue += " 00:00:00";
                }
                df.setFuncParameter(String.format(funcParameter, defValue));
                df.setFuncType("toDate");
                dateTimeField.setDefValueDesign(df);
            }
            return dateTimeField;
        }

        @Override
        public String getLabelValueFormId() {
            return "aikm_labelvalue_datetimen";
        }

        @Override
        public void setDefValue(Field<?> field, String defValue) {
            DateTimeField dateTimeField = (DateTimeField) field;
            if (StringUtils.isNotEmpty(defValue) && (defValue.length() == 10 || defValue.length() == 19)) {
                DefValueDesign df = new DefValueDesign();
                String funcParameter = "{\"timeZone\":\"Asia/Shanghai\",\"dateString\":\"%s\",\"formartString\":\"yyyy-MM-dd HH:mm:ss\"}";
                if (defValue.length() == 10) {
                    defValue += " 00:00:00";
                }
                df.setFuncParameter(String.format(funcParameter, defValue));
                df.setFuncType("toDate");
                dateTimeField.setDefValueDesign(df);
            } else {
                dateTimeField.setDefValueDesign(null);
            }
        }
    },

    /** 整数 */
    integer() {
        @Override
        public boolean isValid(String value) {
            // parseInt limits values to the int range, so 2147483648 and 1.5 are invalid, while a
            // leading plus sign is accepted.
            if (StringUtils.isBlank(value)) {
                return false;
            }
            try {
                Integer.parseInt(value);
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        @Override
        public Object defaultValue() {
            return "0";
        }

        @Override
        public Field<?> createField(String defValue) {
            IntegerField field = new IntegerField();
            if (StringUtils.isNotEmpty(defValue)) {
                // BigDecimal also accepts fractions such as 1.5, so the default should pass
                // isValid before it reaches this integer field.
                field.setDefValue(new BigDecimal(defValue));
            }
            return field;
        }

        @Override
        public void setDefValue(Field<?> field, String defValue) {
            IntegerField intField = (IntegerField) field;
            if (StringUtils.isNotEmpty(defValue)) {
                intField.setDefValue(new BigDecimal(defValue));
            } else {
                intField.setDefValue(null);

            }
        }
    },

    /** 布尔 */
    bool() {
        @Override
        public Field<?> createField(String defValue) {
            CheckBoxField field = new CheckBoxField();
            if (StringUtils.isNotEmpty(defValue)) {
                // Only 1 and true in any letter case mean true; any other non-empty text, such as
                // yes, sets false.
                field.setDefValue(defValue.equals("1") || defValue.equalsIgnoreCase("true"));
            }
            return field;
        }

        @Override
        public void setDefValue(Field<?> field, String defValue) {
            // An empty default resets the box to false instead of keeping the previous default.
            if (StringUtils.isNotEmpty(defValue)) {
                ((CheckBoxField) field).setDefValue(defValue.equals("1") || defValue.equalsIgnoreCase("true"));
            } else {
                ((CheckBoxField) field).setDefValue(false);
            }
        }
    };

    /**
     * Returns null for a constant that does not override it.
     */
    public Field<?> createField(String defValue) {
        return null;
    }

    /**
     * Abstract, so every constant must say how a default string is written into its own field
     * type.
     */
    public abstract void setDefValue(Field<?> field, String defValue);

    /**
     * Accepts anything, blank text included, for text and bool, which have no rule of their own.
     */
    public boolean isValid(String value) {
        return true;
    }

    /**
     * Empty string; number and integer override it with zero.
     */
    public Object defaultValue() {
        return "";
    }

    /**
     * Passes the string through, so text, bool, number and integer values are all stored as the
     * raw string.
     */
    public Object convert(String value) {
        return value;
    }

    /**
     * Null stays null here, whereas date and datetime return an empty string.
     */
    public String format(Object value) {
        if (value == null) {
            return null;
        }
        return value.toString();
    }

    /** 打开 数据值页面 */
    public String getLabelValueFormId() {
        // Built from the constant name, so number gives aikm_labelvalue_number; text and datetime
        // override this.
        return "aikm_labelvalue_" + this.name();
    }
}

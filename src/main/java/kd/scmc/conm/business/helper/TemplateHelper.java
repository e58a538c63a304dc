/*
 * Supplies the suffix of contract text files by putting a dot before the doc type, which gives
 * ".doc".
 */
package kd.scmc.conm.business.helper;

/**
 * 合同模板
 */
public class TemplateHelper {

    /** 合同文本的文件类型（WebOffice Word 文档） */
    private static final String DOC_FILE_TYPE = "doc";

    /**
     * 合同文本文件的后缀（含点）。
     */
    public static String getDocFileSuffix() {
        return "." + DOC_FILE_TYPE;
    }
}

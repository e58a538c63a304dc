/*
 * Handles contract attachment files: listing a bill panel's attachments, turning a Word document
 * into a simple text-only PDF, and binding a stored file to a bill's attachment panel. wordToPdf
 * reads the whole file, and docLines extracts its text lines. toPdf lays them out by wrapping at
 * 40 characters and paging at 50 lines, and writes the PDF objects and cross-reference table by
 * hand. bindFile either updates the attachment row with the same uid or uploads a new one.
 */
package kd.scmc.conm.business.helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.impl.AttachmentFileService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.attachment.FilePathService;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 合同附件文件
 */
public class FileHelper {

    private static final Log log = LogFactory.getLog(FileHelper.class);
    /**
     * Captures the text inside each w:t run element, with or without attributes; runs that contain
     * nested markup are not matched.
     */
    private static final Pattern WORD_TEXT = Pattern.compile("<w:t(?:\\s[^>]*)?>([^<]*)</w:t>");
    /**
     * These are the fixed wrap width in characters and the lines per page; 50 lines at 15-point
     * leading fill the page from y 800 down to about y 50.
     */
    private static final int LINE_CHARS = 40;
    private static final int PAGE_LINES = 50;

    /**
     * 单据某附件面板的附件（bos_attachment），新上传的在前。
     */
    public static DynamicObjectCollection getAttachmentFile(DynamicObject bill, String panelKey) {
        // finterid is compared as text, so the bill's primary key is converted with
        // String.valueOf.
        QFilter filter = new QFilter("finterid", "=", String.valueOf(bill.getPkValue()))
                .and(new QFilter("fattachmentpanel", "=", panelKey))
                .and(new QFilter("fbilltype", "=", bill.getDataEntityType().getName()));
        return QueryServiceHelper.query("bos_attachment",
                "id,fattachmentname,fattachmentsize,ffileid,fnumber,fattachmentpanel,fextname,fcreatetime",
                filter.toArray(), "fcreatetime desc");
    }

    /**
     * 把文件服务上的 Word 文档（docx 取正文段落，其他按文本读取）转成 PDF；失败时返回 null。
     */
    public static InputStream wordToPdf(String fileUrl, String fileName) {
        String path = new FilePathService().getRealPath(fileUrl);
        try (InputStream in = new AttachmentFileService().getInputStream(path)) {
            return new ByteArrayInputStream(toPdf(docLines(readAll(in)), fileName));
        } catch (IOException | RuntimeException e) {
            log.warn("Word 文档转 PDF 失败：" + fileUrl, e);
            return null;
        }
    }

    /**
     * 把已存入文件服务的文件绑定到单据的附件面板：uid 已有附件时替换其文件，否则新增附件。
     * 大小取文件服务上该文件的大小（转成 PDF 时与调用方读到的原文档大小不同），读不到时取 size。
     */
    public static void bindFile(String uid, String fileName, int size, String url, String formId, Object billId, String panelKey) {
        int fileSize = storedSize(url, size);
        // The uid is stored in fnumber; together with the form id and bill id, it identifies the
        // existing attachment to replace.
        DynamicObject attachment = BusinessDataServiceHelper.loadSingle("bos_attachment", "id", new QFilter[] {
            new QFilter("fnumber", "=", uid), new QFilter("fbilltype", "=", formId),
            new QFilter("finterid", "=", String.valueOf(billId))});
        if (attachment == null) {
            Map<String, Object> file = new HashMap<>(8);
            file.put("uid", uid);
            file.put("name", fileName);
            file.put("size", fileSize);
            file.put("url", url);
            AttachmentServiceHelper.upload(formId, billId, panelKey, Collections.singletonList(file));
            return;
        }
        attachment.set("fattachmentpanel", panelKey);
        attachment.set("fattachmentname", fileName);
        attachment.set("fattachmentsize", fileSize);
        attachment.set("ffileid", url);
        // The extension is the text after the last dot; a name without a dot yields the whole
        // name, since lastIndexOf returns -1.
        attachment.set("fextname", fileName.substring(fileName.lastIndexOf('.') + 1));
        SaveServiceHelper.save(new DynamicObject[] {attachment});
    }

    private static int storedSize(String url, int size) {
        try {
            return (int) AttachmentServiceHelper.getFileSizeByPath(new FilePathService().getRealPath(url));
        } catch (RuntimeException e) {
            log.warn("读不到已存文件的大小：" + url, e);
            return size;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        // The loop reads until read returns -1; a zero-length read does not end it.
        while ((len = in.read(buffer)) > -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }

    /** 文档的文本行：docx 取 word/document.xml 中各段落文字，其他文件按 UTF-8 文本 */
    private static List<String> docLines(byte[] doc) throws IOException {
        List<String> lines = new ArrayList<>();
        // Docx files are zip archives, which begin with the bytes "PK"; anything else is read as
        // text.
        if (doc.length > 1 && doc[0] == 'P' && doc[1] == 'K') {
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(doc))) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                    if ("word/document.xml".equals(entry.getName())) {
                        // Each w:p end tag closes a paragraph, so each paragraph becomes one line,
                        // and the text after the last paragraph yields one more line, usually
                        // empty.
                        for (String para : new String(readAll(zip), StandardCharsets.UTF_8).split("</w:p>")) {
                            StringBuilder text = new StringBuilder();
                            for (Matcher m = WORD_TEXT.matcher(para); m.find();) {
                                // &amp; is replaced last so that an escaped entity such as
                                // &amp;lt; becomes the literal text &lt; rather than <.
                                text.append(m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                                        .replace("&apos;", "'").replace("&amp;", "&"));
                            }
                            lines.add(text.toString());
                        }
                    }
                }
            }
        } else {
            for (String line : new String(doc, StandardCharsets.UTF_8).split("\r?\n")) {
                // Control characters other than tab are removed; a trailing \r has already been
                // dropped by the split.
                lines.add(line.replaceAll("[\\p{Cntrl}&&[^\t]]", ""));
            }
        }
        return lines;
    }

    /** A4 页面的 PDF，宋体（STSong-Light，UCS-2 编码）逐行输出文字 */
    private static byte[] toPdf(List<String> text, String title) {
        List<String> lines = new ArrayList<>();
        for (String line : text) {
            // The i == 0 test gives an empty paragraph one empty line. Example: a 95-character
            // line becomes pieces of 40, 40 and 15 characters.
            for (int i = 0; i == 0 || i < line.length(); i += LINE_CHARS) {
                lines.add(line.substring(i, Math.min(line.length(), i + LINE_CHARS)));
            }
        }
        // Ceiling division with at least one page: 120 lines give 3 pages, and 0 lines give 1
        // empty page.
        int pages = Math.max(1, (lines.size() + PAGE_LINES - 1) / PAGE_LINES);
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int p = 0; p < pages; p++) {
            // Objects are numbered by position: 1 is the catalog, 2 the page tree, 3 to 5 the
            // font, 6 the info, and each page p sits at 7 + 2p with its content stream at 8 + 2p.
            // Adding objects before the page loop would break these references.
            kids.append(7 + 2 * p).append(" 0 R ");
        }
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
        objects.add("<< /Type /Font /Subtype /Type0 /BaseFont /STSong-Light /Encoding /UniGB-UCS2-H /DescendantFonts [4 0 R] >>");
        objects.add("<< /Type /Font /Subtype /CIDFontType0 /BaseFont /STSong-Light"
                + " /CIDSystemInfo << /Registry (Adobe) /Ordering (GB1) /Supplement 2 >> /FontDescriptor 5 0 R >>");
        objects.add("<< /Type /FontDescriptor /FontName /STSong-Light /Flags 6 /FontBBox [-25 -254 1000 880]"
                + " /ItalicAngle 0 /Ascent 880 /Descent -120 /CapHeight 880 /StemV 93 >>");
        // The title is written as UTF-16BE hex with the FEFF byte-order mark.
        objects.add("<< /Title <FEFF" + hex(title == null ? "" : title) + "> >>");
        for (int p = 0; p < pages; p++) {
            // Font F1 is set at 12 points with 15-point leading, starting at x 50, y 800; each T*
            // moves to the next line.
            StringBuilder content = new StringBuilder("BT /F1 12 Tf 15 TL 50 800 Td\n");
            for (String line : lines.subList(p * PAGE_LINES, Math.min(lines.size(), (p + 1) * PAGE_LINES))) {
                content.append('<').append(hex(line)).append("> Tj T*\n");
            }
            content.append("ET");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (8 + 2 * p) + " 0 R >>");
            // The length uses the character count, which equals the byte count because the content
            // is ASCII.
            objects.add("<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream");
        }
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            // Offsets are character positions, valid as byte offsets because the whole PDF is
            // ASCII and encoded as US-ASCII.
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            // Each cross-reference entry is exactly 20 bytes, as the PDF format requires; entry 0
            // above is the free-list head, so Size is objects + 1.
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R /Info 6 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** UCS-2 大端十六进制，补充平面字符记为“?” */
    private static String hex(String text) {
        StringBuilder hex = new StringBuilder();
        for (char c : text.toCharArray()) {
            // Each UTF-16 char becomes four hex digits; a supplementary character is a surrogate
            // pair, so it comes out as two question marks.
            hex.append(String.format("%04X", Character.isSurrogate(c) ? (int) '?' : (int) c));
        }
        return hex.toString();
    }
}

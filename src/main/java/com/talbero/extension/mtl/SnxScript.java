/*
 * Packs script files into two XML documents. Each entry listed in the GroovyPlugins and
 * CodeExtensions folders under a given root becomes one element. getText reads a file's whole
 * contents, which are then XML-escaped and placed in an attribute of that element. The elements
 * are wrapped between HEADER and FOOTER and written to groovyPlugIns.snx and codeExtensions.snx in
 * the current working directory. The two generators run one after the other and share nothing but
 * those constants and getText.
 */
package com.talbero.extension.mtl;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.lang.StringEscapeUtils;

public class SnxScript {
    public static void main(String[] args) {
        // args[0] is the root that both folders hang off; the output files do not go under it.
        String rootPath = args[0];
        genGroovyPlugInsSnx(rootPath + "/GroovyPlugins");
        genCodeExtSnx(rootPath + "/CodeExtensions");
    }

    static void genGroovyPlugInsSnx(String codePath){
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(HEADER);
            File dir = new File(codePath);
            File[] files = dir.listFiles();
            for(File file:files){
                String groovyPluginTpl = "<digital-asset id=\"CLASS_NAME\" short-description=\"CLASS_NAME\" format=\"GROOVY\" groovy-code=";
                // For example, "Foo.groovy" becomes "Foo"; replace removes every ".groovy" in the
                // name, not only a trailing one.
                String className = file.getName().replace(".groovy","");

                String groovyCode = getText(file,"utf-8");
                // Line breaks become character references because XML attribute normalization
                // would turn literal ones into spaces. So "a<b\r\n" ends as "a&lt;b&#xD;&#xA;".
                groovyCode = StringEscapeUtils.escapeXml(groovyCode).replaceAll("\r", "&#xD;")
                        .replaceAll("\n", "&#xA;");
                String line = groovyPluginTpl.replace("CLASS_NAME",StringEscapeUtils.escapeXml(className));
                sb.append(line).append("\" " + groovyCode + "\" />\n");
            }
            sb.append(FOOTER);

            File  destFile = new File("./groovyPlugIns.snx");

            FileWriter fw = new FileWriter(destFile);
            BufferedWriter bw = new BufferedWriter(fw);

            bw.write(sb.toString());
            bw.close();
            fw.close();
        } catch (Exception e)
        {
            // Any exception, including the one raised when listFiles returns null for a missing
            // folder, ends this generator with only its message printed. The other generator still
            // runs.
            System.out.println(e.getMessage());
        }
    }
    static void genCodeExtSnx(String codePath){
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(HEADER);
            File dir = new File(codePath);
            File[] files = dir.listFiles();
            for(File file:files){
                // Same steps as genGroovyPlugInsSnx; only the element template and the output file
                // differ.
                String groovyPluginTpl = "<extension name=\"CLASS_NAME\"  language=\"GROOVY\" contents=";
                String className = file.getName().replace(".groovy","");

                String groovyCode = getText(file,"utf-8");
                groovyCode = StringEscapeUtils.escapeXml(groovyCode).replaceAll("\r", "&#xD;")
                        .replaceAll("\n", "&#xA;");
                String line = groovyPluginTpl.replace("CLASS_NAME",StringEscapeUtils.escapeXml(className));
                sb.append(line).append("\" " + groovyCode + "\" />\n");
            }
            sb.append(FOOTER);

            File  destFile = new File("./codeExtensions.snx");

            FileWriter fw = new FileWriter(destFile);
            BufferedWriter bw = new BufferedWriter(fw);

            bw.write(sb.toString());
            bw.close();
            fw.close();
        } catch (Exception e)
        {
            System.out.println(e.getMessage());
        }
    }
    /**
     * HEADER opens the root element that FOOTER closes, and each generator appends its entries
     * between them.
     */
    private static String HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
            "<argo:snx xmlns:argo=\"http://www.talbero.com/argo\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.talbero.com/argo snx.xsd\">\n";
    private static String FOOTER = "</argo:snx>";
    public static String getText(File file, String charset) throws IOException {
        BufferedReader reader =
                new BufferedReader(new InputStreamReader(new FileInputStream(file), charset));
        StringBuilder answer = new StringBuilder();

        char[] charBuffer = new char[8192];
        for (; ; ) {
            // read returns -1 only at end of stream; a smaller count is a partial fill, so only
            // that many chars are appended.
            int nbCharRead = reader.read(charBuffer);
            if (nbCharRead == -1) {
                break;
            }
            answer.append(charBuffer, 0, nbCharRead);
        }
        reader.close();
        return answer.toString();
    }
}

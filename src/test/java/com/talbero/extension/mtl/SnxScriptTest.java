/*
 * Tests SnxScript from end to end. Each test writes .groovy files under a temporary root, runs
 * main on that root, then parses the .snx files in the working directory and compares their
 * name-to-code maps with the inputs. The output files sit at fixed relative paths, so the @After
 * hook deletes them after each test.
 */
package com.talbero.extension.mtl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SnxScriptTest {
    /**
     * Relative to the working directory, not the temporary root, so these files outlive the
     * TemporaryFolder cleanup.
     */
    private static final File GROOVY_SNX = new File("groovyPlugIns.snx");
    private static final File CODE_SNX = new File("codeExtensions.snx");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void removeSnxFiles() {
        // The boolean result is ignored, so cleanup also passes when a test produced only one of
        // the files.
        GROOVY_SNX.delete();
        CODE_SNX.delete();
    }

    @Test
    public void writesOneEntryPerGroovyFile() throws Exception {
        Map<String, String> plugIns = new HashMap<String, String>();
        // The inputs mix <, &, quotes, CRLF line ends and non-ASCII letters, so each value must
        // survive XML escaping and character encoding unchanged.
        plugIns.put("FirstPlugIn", "if (a < b && c) {\r\n    println \"Grüße\"\r\n}");
        plugIns.put("SecondPlugIn", "def x = 'é' && \"<tag>\"\r\n");
        Map<String, String> extensions = new HashMap<String, String>();
        extensions.put("FirstExt", "class Ext { String s = \"<&>\" }\r\nñ");
        extensions.put("SecondExt", "return a < b & \"ü\"\r\n");
        writeGroovyFiles("GroovyPlugins", plugIns);
        writeGroovyFiles("CodeExtensions", extensions);

        SnxScript.main(new String[]{tmp.getRoot().getPath()});

        // The same map is expected under both the id and short-description attributes, so each
        // entry carries the file name twice.
        assertEquals(withLeadingSpace(plugIns), codeByName(GROOVY_SNX, "digital-asset", "id", "format", "groovy-code"));
        assertEquals(withLeadingSpace(plugIns),
                codeByName(GROOVY_SNX, "digital-asset", "short-description", "format", "groovy-code"));
        assertEquals(withLeadingSpace(extensions), codeByName(CODE_SNX, "extension", "name", "language", "contents"));
    }

    @Test
    public void missingFolderStillWritesTheOtherFile() throws Exception {
        Map<String, String> plugIns = new HashMap<String, String>();
        plugIns.put("OnlyPlugIn", "println 1");
        writeGroovyFiles("GroovyPlugins", plugIns);

        SnxScript.main(new String[]{tmp.getRoot().getPath()});

        assertTrue(GROOVY_SNX.isFile());
        // Without a CodeExtensions folder, codeExtensions.snx must not be created, yet the plug-in
        // file still is.
        assertFalse(CODE_SNX.exists());
    }

    @Test
    public void getTextReadsTheWholeFileInTheCharset() throws Exception {
        StringBuilder text = new StringBuilder();
        // The loop stops only once the length passes 8192, so the text always spans more than one
        // 8192-character block.
        while (text.length() <= 8192) {
            text.append("line ").append(text.length()).append(" é\n");
        }
        File file = tmp.newFile("long.groovy");
        Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));

        assertEquals(text.toString(), SnxScript.getText(file, "utf-8"));
    }

    private void writeGroovyFiles(String folder, Map<String, String> texts) throws IOException {
        File dir = tmp.newFolder(folder);
        for (Map.Entry<String, String> entry : texts.entrySet()) {
            Files.write(new File(dir, entry.getKey() + ".groovy").toPath(),
                    entry.getValue().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Maps the name attribute to the code attribute for every element with the given tag,
     * asserting along the way that each one's type attribute is GROOVY.
     */
    private static Map<String, String> codeByName(File snx, String tag, String nameAttr, String typeAttr,
            String codeAttr) throws Exception {
        NodeList entries = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(snx)
                .getElementsByTagName(tag);
        Map<String, String> code = new HashMap<String, String>();
        for (int i = 0; i < entries.getLength(); i++) {
            Element entry = (Element) entries.item(i);
            assertEquals("GROOVY", entry.getAttribute(typeAttr));
            code.put(entry.getAttribute(nameAttr), entry.getAttribute(codeAttr));
        }
        // Fails if two entries share a name, since the map would have collapsed them.
        assertEquals(entries.getLength(), code.size());
        return code;
    }

    /**
     * Every expected code value gets one leading space added to it.
     */
    private static Map<String, String> withLeadingSpace(Map<String, String> texts) {
        Map<String, String> expected = new HashMap<String, String>();
        for (Map.Entry<String, String> entry : texts.entrySet()) {
            expected.put(entry.getKey(), " " + entry.getValue());
        }
        return expected;
    }
}

/*
 * Runs small scripts through Euphorix.output and compares their whole standard output with the
 * expected text. The scripts call machine_func with request numbers 210-247 and 340-347, which
 * reach the DataEngines handlers. Lines printed with print() go through Euphorix.codes, while text
 * from puts and printf is compared as written. The Excel and PDF tests write into the temporary
 * folder, and the PDF test reads the file back with PDFBox.
 */
package eu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 18, 19, 21, 26 and 27: requests 210-247 and 340-347 from a script. */
class DataEnginesTest {
    @TempDir Path dir;

    @Test
    void jsonRoundTripSchemaAndPath() throws Exception {
        // The first line shows true read back as 1. Indent 0 gives compact text, while indent 2
        // breaks lines and writes " : ". Validation gives 1 for j and 0 for {"b":1}, which lacks
        // the required "a". "$.a[1]" finds {2.5}, a missing path gives {}, and bad text gives a
        // head of 0 with a non-empty message.
        assertEquals(Euphorix.codes("{-9001,{{\"a\",{-9002,{1,2.5,{-9000,0},\"x\"}}},{\"b\",{-9001,{{\"c\",1}}}}}}\n") + """
                {"a":[1,2.5,null,"x"],"b":{"c":1}}
                {
                  "b" : 1
                }
                1 0 {2.5} {}
                0 1
                """, Euphorix.output(dir, """
                object j = machine_func(210, "{\\"a\\":[1,2.5,null,\\"x\\"],\\"b\\":{\\"c\\":true}}")
                print(1, j) puts(1, "\\n")
                puts(1, machine_func(211, {j, 0}) & "\\n")
                puts(1, machine_func(211, {{-9001, {{"b", 1}}}, 2}) & "\\n")
                sequence schema = "{\\"type\\":\\"object\\",\\"required\\":[\\"a\\"]}"
                printf(1, "%d %d ", {machine_func(212, {j, schema}), machine_func(212, {"{\\"b\\":1}", schema})})
                print(1, machine_func(213, {j, "$.a[1]"})) puts(1, " ")
                print(1, machine_func(213, {"[1]", "$.zz"})) puts(1, "\\n")
                object bad = machine_func(210, "{bad")
                printf(1, "%d %d\\n", {bad[1], length(bad[2]) > 0})
                """));
    }

    @Test
    void xmlRoundTripXpathAndSchemas() throws Exception {
        // The "\n " between the two i elements is dropped on parse, so compact output has no
        // whitespace. The XSD rejects id="z" as not an int, RELAX NG rejects "<r/>" for lacking id
        // and i, and an unclosed tag parses to a result whose first item is 0.
        assertEquals(Euphorix.codes("{\"r\",{{\"id\",\"1\"}},{{\"i\",{},{\"one\"}},{\"i\",{},{\"two\"}}}}\n") + """
                <r id="1"><i>one</i><i>two</i></r>
                <r id="1">
                  <i>one</i>
                  <i>two</i>
                </r>
                """ + Euphorix.codes("{\"one\",\"two\"}\n") + "1 0 1 0 0\n", Euphorix.output(dir, """
                object x = machine_func(220, "<r id=\\"1\\"><i>one</i>\\n <i>two</i></r>")
                print(1, x) puts(1, "\\n")
                puts(1, machine_func(221, {x, 0}) & "\\n")
                puts(1, machine_func(221, {x, 2}) & "\\n")
                print(1, machine_func(222, {x, "//i"})) puts(1, "\\n")
                sequence xsd = "<xs:schema xmlns:xs=\\"http://www.w3.org/2001/XMLSchema\\"><xs:element name=\\"r\\"><xs:complexType><xs:sequence><xs:element name=\\"i\\" maxOccurs=\\"9\\"/></xs:sequence><xs:attribute name=\\"id\\" type=\\"xs:int\\"/></xs:complexType></xs:element></xs:schema>"
                sequence rng = "<element name=\\"r\\" xmlns=\\"http://relaxng.org/ns/structure/1.0\\"><attribute name=\\"id\\"/><oneOrMore><element name=\\"i\\"><text/></element></oneOrMore></element>"
                printf(1, "%d %d %d %d %d\\n", {machine_func(223, {x, xsd}), machine_func(223, {"<r id=\\"z\\"><i/></r>", xsd}),
                    machine_func(224, {x, rng}), machine_func(224, {"<r/>", rng}), machine_func(220, "<r><i></r>")[1]})
                """));
    }

    @Test
    void utf8Text() throws Exception {
        // "héllo wörld" holds 11 code points, {255, 1} is invalid, and the lone lead byte {195}
        // gives -1. Slicing 2 to 5 gives "éllo". From position 3, "ö" is found at 8, while "é" at
        // 2 is behind the start and gives 0.
        assertEquals("1 0 11 -1\néllo\n{97,233,8364}\né€ HÉLLO WÖRLD héllo wörld\n8 0\n", Euphorix.output(dir, """
                sequence t = "héllo wörld", up = machine_func(245, t)
                printf(1, "%d %d %d %d\\n", {machine_func(240, t), machine_func(240, {255, 1}),
                    machine_func(241, t), machine_func(241, {195})})
                puts(1, machine_func(242, {t, 2, 5}) & "\\n")
                print(1, machine_func(243, "aé€")) puts(1, "\\n")
                puts(1, machine_func(244, {233, 8364}) & " " & up & " " & machine_func(246, up) & "\\n")
                printf(1, "%d %d\\n", {machine_func(247, {t, "ö", 3}), machine_func(247, {t, "é", 3})})
                """));
    }

    @Test
    void excelWriteAndReadBack() throws Exception {
        // The null-tag cell is left blank, so it reads back as {-9000, 0}. The sheet named "Data"
        // is sheet 1, and a missing file reads as -1.
        assertEquals(Euphorix.codes("1\n{{1,2.5,\"abc\"},{{-9000,0},\"x\",7}}\n-1\n"), Euphorix.output(dir, """
                ? machine_func(340, {"t.xlsx", {{1, 2.5, "abc"}, {{-9000, 0}, "x", 7}}, "Data"})
                print(1, machine_func(341, {"t.xlsx", 1})) puts(1, "\\n")
                ? machine_func(341, "missing.xlsx")
                """));
    }

    @Test
    void pdfReportShowsTitleAndRows() throws Exception {
        // After 342 writes r.pdf, PDFBox extracts its text to check the title, a plain text row
        // and a cell row joined with " | ".
        assertEquals("1\n", Euphorix.output(dir, "? machine_func(342, {\"r.pdf\", \"My Report\", {\"first line\", {\"a\", 1, 2.5}}})\n"));
        try (PDDocument doc = Loader.loadPDF(dir.resolve("r.pdf").toFile())) {
            String text = new PDFTextStripper().getText(doc);
            assertTrue(text.contains("My Report") && text.contains("first line") && text.contains("a | 1 | 2.5"), text);
        }
    }

    @Test
    void passwordHashJwtAndRandomBytes() throws Exception {
        // The hash uses cost 4 to keep the test fast. The fourth check passes a $2b$ hash, which
        // verifies once its prefix is rewritten. The decoded claims keep their order, a wrong key
        // gives 0, and a token that expired 10 seconds ago gives 0. Five random bytes come back,
        // each between 0 and 255.
        assertEquals(Euphorix.codes("1 0 0 1\n{-9001,{{\"sub\",\"bob\"},{\"n\",3}}} 0 0\n5 1\n"), Euphorix.output(dir, """
                sequence h = machine_func(343, {"secret", 4})
                printf(1, "%d %d %d %d\\n", {machine_func(344, {"secret", h}), machine_func(344, {"wrong", h}),
                    machine_func(344, {"secret", "not a hash"}),
                    machine_func(344, {"correct horse", "$2b$05$abcdefghijklmnopqrstuuHNbAKRhpaujgo33bRWs.NLUTJO3lOy2"})})
                sequence tok = machine_func(345, {"{\\"sub\\":\\"bob\\",\\"n\\":3}", "k3y"})
                print(1, machine_func(346, {tok, "k3y"}))
                printf(1, " %d %d\\n", {machine_func(346, {tok, "bad"}),
                    machine_func(346, {machine_func(345, {{-9001, {{"sub", "bob"}}}, "k3y", -10}), "k3y"})})
                sequence r = machine_func(347, 5)
                printf(1, "%d %d\\n", {length(r), r[1] >= 0 and r[1] <= 255})
                """));
    }
}

/*
 * The data engines behind execMachine's JSON (210-213), XML (220-224), UTF-8 (240-247), Excel,
 * PDF, password, JWT and random-byte requests (340-347). Each method takes the request's argument
 * and answers one Value; failures come back as 0, -1 or {0, error text}, never as exceptions.
 * JSON values use tagged pairs: {-9000, 0} is null, {-9002, {elements}} an array and
 * {-9001, {{key, value}, ...}} an object. An XML element is {name, {{attribute, value}, ...},
 * {children}}, where a child is an element or a text string.
 */
package eu;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.algorithms.Algorithm;
import com.fasterxml.jackson.core.util.DefaultIndenter;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;
import com.jayway.jsonpath.spi.json.JacksonJsonNodeJsonProvider;
import com.jayway.jsonpath.spi.mapper.JacksonMappingProvider;
import com.networknt.schema.JsonSchemaFactory;
import com.networknt.schema.SpecVersion;
import com.thaiopensource.relaxng.jaxp.XMLSyntaxSchemaFactory;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.mindrot.jbcrypt.BCrypt;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Every member is static: handlers share the one MAPPER, SCHEMAS and JSONPATH built at class load,
 * and reuse the private helpers below to move between tagged Values and Jackson or DOM trees.
 */
public final class DataEngines {

    /**
     * isTagged compares these through asDouble with ==, so a tag only matches when the first item
     * is an atom holding exactly this number.
     */
    static final long TAG_NULL = -9000, TAG_OBJECT = -9001, TAG_ARRAY = -9002;
    /**
     * With FAIL_ON_TRAILING_TOKENS, readTree throws on content after the first value, so text like
     * "{} x" becomes a parse error instead of being read as {}.
     */
    private static final ObjectMapper MAPPER =
            new ObjectMapper().enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);
    /**
     * execJsonSchemaValidate compiles every schema through this one factory, set for JSON Schema
     * draft 2020-12.
     */
    private static final JsonSchemaFactory SCHEMAS = JsonSchemaFactory.getInstance(SpecVersion.VersionFlag.V202012);
    /**
     * The Jackson providers make JsonPath reads return JsonNode trees that toValue can convert;
     * ALWAYS_RETURN_LIST wraps even a single match in an array, and SUPPRESS_EXCEPTIONS turns a
     * path that matches nothing into an empty or null result instead of an exception.
     */
    private static final Configuration JSONPATH = Configuration.builder()
            .jsonProvider(new JacksonJsonNodeJsonProvider(MAPPER))
            .mappingProvider(new JacksonMappingProvider(MAPPER))
            .options(Option.ALWAYS_RETURN_LIST, Option.SUPPRESS_EXCEPTIONS).build();

    private DataEngines() { }

    /**
     * Builds a Sequence sized to the arguments; used for tag pairs, {key, value} pairs, XML
     * elements and the {0, message} error results.
     */
    private static Value seq(Value... items) {
        Sequence s = new Sequence(items.length);
        for (Value v : items) s.add(v);
        return Value.fromSeq(s);
    }

    /**
     * {-9000, 0} stands for JSON null, and execExcelRead also uses it for blank cells.
     */
    private static Value nullTag() {
        return seq(Value.fromInt(TAG_NULL), Value.fromInt(0));
    }

    /**
     * Needs exactly two items with an atom first; the second item is not checked here, so callers
     * that read it as a sequence test that themselves.
     */
    private static boolean isTagged(Value v, long tag) {
        return v.isSeq() && v.asSeq().size() == 2 && v.asSeq().get(0).isAtom() && v.asSeq().get(0).asDouble() == tag;
    }

    // ── JSON ────────────────────────────────────────────────────────────────────

    private static Value toValue(JsonNode n) {
        // The integral test comes first so whole JSON numbers stay integers; an integer too large
        // for a long fails canConvertToLong and falls through to a double on the next line.
        if (n.isIntegralNumber() && n.canConvertToLong()) return Value.fromInt(n.asLong());
        if (n.isNumber()) return Value.fromF64(n.asDouble());
        // Booleans become 1 or 0, so true does not survive a round trip: it is written back as the
        // number 1.
        if (n.isBoolean()) return Value.fromInt(n.asBoolean() ? 1 : 0);
        if (n.isTextual()) return Value.fromString(n.asText());
        if (n.isArray()) {
            Sequence items = new Sequence(n.size());
            for (JsonNode e : n) items.add(toValue(e));
            return seq(Value.fromInt(TAG_ARRAY), Value.fromSeq(items));
        }
        if (n.isObject()) {
            Sequence pairs = new Sequence(n.size());
            // Fields are read in document order, and each becomes a {key, value} pair whose value
            // is converted recursively.
            for (Iterator<Map.Entry<String, JsonNode>> it = n.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> e = it.next();
                pairs.add(seq(Value.fromString(e.getKey()), toValue(e.getValue())));
            }
            return seq(Value.fromInt(TAG_OBJECT), Value.fromSeq(pairs));
        }
        // JSON null, and any node kind not matched above, becomes {-9000, 0}.
        return nullTag();
    }

    /** Whole numbers, written and read back as integers. */
    private static boolean isWhole(double d) {
        // rint equals d only when d has no fractional part, and the 9e15 bound stays below 2^53,
        // so the long cast is exact: 3.0 passes, 2.5 fails, 1e16 fails. NaN never equals itself
        // and infinity fails the bound, so both stay doubles.
        return d == Math.rint(d) && Math.abs(d) < 9.0e15;
    }

    /**
     * The checks run in a fixed order: atoms, then the three tags, then everything else as text. A
     * sequence that carries no tag, or whose tag has a non-sequence second item such as {-9002,
     * 5}, is written as a string through toUtf8String.
     */
    private static JsonNode toNode(Value v) {
        JsonNodeFactory f = JsonNodeFactory.instance;
        if (v.isAtom()) {
            double d = v.asDouble();
            // 2.0 is written as 2 and 2.5 stays 2.5.
            return isWhole(d) ? f.numberNode((long) d) : f.numberNode(d);
        }
        if (isTagged(v, TAG_NULL)) return f.nullNode();
        if (isTagged(v, TAG_ARRAY) && v.asSeq().get(1).isSeq()) {
            ArrayNode a = f.arrayNode();
            Sequence items = v.asSeq().get(1).asSeq();
            for (int i = 0; i < items.size(); i++) a.add(toNode(items.get(i)));
            return a;
        }
        if (isTagged(v, TAG_OBJECT) && v.asSeq().get(1).isSeq()) {
            ObjectNode o = f.objectNode();
            Sequence pairs = v.asSeq().get(1).asSeq();
            for (int i = 0; i < pairs.size(); i++) {
                // Each pair must be a two-item sequence; the key goes through toUtf8String, and
                // ObjectNode.set keeps only the last value of a repeated key.
                Sequence p = pairs.get(i).asSeq();
                o.set(p.get(0).toUtf8String(), toNode(p.get(1)));
            }
            return o;
        }
        return f.textNode(v.toUtf8String());
    }

    /** A document given as JSON text, or as a value shaped as execJsonParse answers. */
    private static JsonNode docNode(Value v) throws Exception {
        // Tagged values and atoms are converted directly, and any other value is parsed as JSON
        // text. So the atom 5 becomes the number 5, while the string "{\"b\":1}" is parsed into an
        // object.
        if (isTagged(v, TAG_ARRAY) || isTagged(v, TAG_OBJECT) || isTagged(v, TAG_NULL) || v.isAtom()) {
            return toNode(v);
        }
        return MAPPER.readTree(v.toUtf8String());
    }

    /**
     * Parse failures come back as {0, message}. A head of 0 cannot be mistaken for a tag, because
     * every tag is negative.
     */
    public static Value execJsonParse(String text) {
        try {
            JsonNode n = MAPPER.readTree(text);
            // Empty or blank input reads as no value rather than throwing, and gets its own
            // message.
            if (n == null || n.isMissingNode()) return seq(Value.ZERO, Value.fromString("no JSON value"));
            return toValue(n);
        } catch (Exception e) {
            return seq(Value.ZERO, Value.fromString(e.getMessage()));
        }
    }

    public static Value execJsonStringify(Value v, int indent) {
        try {
            JsonNode n = toNode(v);
            // An indent of zero or less gives compact output with no spaces or newlines.
            if (indent <= 0) return Value.fromString(MAPPER.writeValueAsString(n));
            // The same indenter goes to both objects and arrays, so nested arrays also break
            // across lines. Indent 2 turns {"b":1} into three lines, with Jackson's " : " between
            // key and value.
            DefaultIndenter in = new DefaultIndenter(" ".repeat(indent), "\n");
            DefaultPrettyPrinter pp = new DefaultPrettyPrinter().withObjectIndenter(in);
            pp.indentArraysWith(in);
            return Value.fromString(MAPPER.writer(pp).writeValueAsString(n));
        } catch (Exception e) {
            return Value.emptySeq();
        }
    }

    /**
     * Either argument may be JSON text or a tagged value. The result is 1 only when validation
     * reports no messages; a schema that will not load or a document that will not parse also
     * gives 0.
     */
    public static Value execJsonSchemaValidate(Value doc, Value schema) {
        try {
            var s = SCHEMAS.getSchema(docNode(schema));
            return Value.fromInt(s.validate(docNode(doc)).isEmpty() ? 1 : 0);
        } catch (Exception e) {
            return Value.fromInt(0);
        }
    }

    public static Value execJsonJsonpath(Value doc, String path) {
        try {
            // read cannot return a JsonNode array unless the path matched something; with the test
            // document, "$.a[1]" gives {2.5}.
            JsonNode found = JsonPath.using(JSONPATH).parse(docNode(doc)).read(path);
            // A missing path yields null or a non-array under SUPPRESS_EXCEPTIONS, and both map to
            // an empty sequence.
            if (found == null || !found.isArray()) return Value.emptySeq();
            Sequence out = new Sequence(found.size());
            for (JsonNode e : found) out.add(toValue(e));
            return Value.fromSeq(out);
        } catch (Exception e) {
            return Value.emptySeq();
        }
    }

    // ── XML ─────────────────────────────────────────────────────────────────────

    private static DocumentBuilder builder() throws Exception {
        // The factory keeps its defaults, so it is not namespace-aware and names keep any prefix
        // as written. DefaultHandler ignores warnings and recoverable errors but throws on fatal
        // ones, so malformed text still fails the parse.
        DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        db.setErrorHandler(new DefaultHandler());
        return db;
    }

    /**
     * Builds {name, attributes, children} recursively. Only elements, text and CDATA are kept, so
     * comments and processing instructions vanish.
     */
    private static Value elementValue(Element el) {
        Sequence attrs = new Sequence();
        NamedNodeMap map = el.getAttributes();
        for (int i = 0; i < map.getLength(); i++) {
            attrs.add(seq(Value.fromString(map.item(i).getNodeName()), Value.fromString(map.item(i).getNodeValue())));
        }
        Sequence children = new Sequence();
        NodeList nodes = el.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node c = nodes.item(i);
            if (c instanceof Element ce) {
                children.add(elementValue(ce));
            } else if (c.getNodeType() == Node.TEXT_NODE || c.getNodeType() == Node.CDATA_SECTION_NODE) {
                // Whitespace-only text between elements is dropped, which lets "<i>one</i>\n
                // <i>two</i>" read back as two element children. Text that is not blank keeps its
                // surrounding spaces.
                if (!c.getNodeValue().isBlank()) children.add(Value.fromString(c.getNodeValue()));
            }
        }
        return seq(Value.fromString(el.getTagName()), Value.fromSeq(attrs), Value.fromSeq(children));
    }

    /**
     * A shape test only: three items, each a sequence. buildElement and xmlText use it to tell an
     * element value from text.
     */
    private static boolean isElement(Value v) {
        return v.isSeq() && v.asSeq().size() == 3 && v.asSeq().get(0).isSeq()
                && v.asSeq().get(1).isSeq() && v.asSeq().get(2).isSeq();
    }

    /**
     * The inverse of elementValue. A name that is not a legal XML name makes createElement throw,
     * and the callers catch that.
     */
    private static Element buildElement(Document doc, Value v) {
        Sequence s = v.asSeq();
        Element el = doc.createElement(s.get(0).toUtf8String());
        Sequence attrs = s.get(1).asSeq();
        for (int i = 0; i < attrs.size(); i++) {
            Sequence a = attrs.get(i).asSeq();
            el.setAttribute(a.get(0).toUtf8String(), a.get(1).toUtf8String());
        }
        Sequence children = s.get(2).asSeq();
        for (int i = 0; i < children.size(); i++) {
            Value c = children.get(i);
            // A child that is not element-shaped is written as a text node, so markup characters
            // in it are escaped rather than parsed.
            el.appendChild(isElement(c) ? buildElement(doc, c) : doc.createTextNode(c.toUtf8String()));
        }
        return el;
    }

    /** A document given as XML text, or as an element shaped as execXmlParse answers. */
    private static String xmlText(Value v) {
        // An element value is first serialised compactly, so XPath and both validators always work
        // on text that is re-parsed with the same builder.
        return isElement(v) ? execXmlStringify(v, 0).toUtf8String() : v.toUtf8String();
    }

    public static Value execXmlParse(String text) {
        try {
            // Only the root element is returned, so anything outside it is lost. Errors come back
            // as {0, message}, as in execJsonParse.
            Document doc = builder().parse(new InputSource(new StringReader(text)));
            return elementValue(doc.getDocumentElement());
        } catch (Exception e) {
            return seq(Value.ZERO, Value.fromString(e.getMessage()));
        }
    }

    public static Value execXmlStringify(Value v, int indent) {
        try {
            Document doc = builder().newDocument();
            doc.appendChild(buildElement(doc, v));
            Transformer t = TransformerFactory.newInstance().newTransformer();
            // The declaration is omitted, so the output starts at the root tag.
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            if (indent > 0) {
                t.setOutputProperty(OutputKeys.INDENT, "yes");
                // The JDK's built-in transformer reads the indent width from this property;
                // without it, INDENT alone would not set the number of spaces.
                t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", String.valueOf(indent));
            }
            StringWriter w = new StringWriter();
            t.transform(new DOMSource(doc), new StreamResult(w));
            // strip drops the trailing newline the transformer adds when indenting.
            return Value.fromString(w.toString().strip());
        } catch (Exception e) {
            return Value.emptySeq();
        }
    }

    public static Value execXmlXpath(Value doc, String expr) {
        try {
            Document d = builder().parse(new InputSource(new StringReader(xmlText(doc))));
            // The expression is evaluated as a node set, so an expression yielding a number or
            // string throws and the method answers an empty sequence.
            NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(expr, d, XPathConstants.NODESET);
            Sequence out = new Sequence(nodes.getLength());
            // getTextContent concatenates all descendant text of an element and gives the value of
            // an attribute; "//i" on the test document gives {"one","two"}.
            for (int i = 0; i < nodes.getLength(); i++) out.add(Value.fromString(nodes.item(i).getTextContent()));
            return Value.fromSeq(out);
        } catch (Exception e) {
            return Value.emptySeq();
        }
    }

    /**
     * The validator throws on the first problem, so 1 means no error was reported. An unreadable
     * schema or document also gives 0.
     */
    private static Value validate(SchemaFactory f, Value doc, String schema) {
        try {
            f.newSchema(new StreamSource(new StringReader(schema))).newValidator()
                    .validate(new StreamSource(new StringReader(xmlText(doc))));
            return Value.fromInt(1);
        } catch (Exception e) {
            return Value.fromInt(0);
        }
    }

    public static Value execXmlValidateXsd(Value doc, String xsd) {
        return validate(SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI), doc, xsd);
    }

    public static Value execXmlValidateRelaxng(Value doc, String rng) {
        return validate(new XMLSyntaxSchemaFactory(), doc, rng);
    }

    // ── UTF-8 ───────────────────────────────────────────────────────────────────

    /** The decoded text, or null when the bytes are not valid UTF-8. */
    private static String decodeStrict(byte[] b) {
        // A fresh CharsetDecoder reports malformed input by default, so bad bytes such as {255, 1}
        // throw here. new String(b, UTF_8) elsewhere silently replaces them with U+FFFD instead.
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b)).toString();
        } catch (CharacterCodingException e) {
            return null;
        }
    }

    public static Value execUtf8Valid(byte[] b) {
        return Value.fromInt(decodeStrict(b) != null ? 1 : 0);
    }

    public static Value execUtf8Len(byte[] b) {
        String s = decodeStrict(b);
        // Counts code points, not UTF-16 chars: "héllo wörld" gives 11, a character outside the
        // BMP counts once, and a truncated sequence such as {195} gives -1.
        return Value.fromInt(s == null ? -1 : s.codePointCount(0, s.length()));
    }

    /**
     * Positions are 1-based and inclusive, and they are clamped to the text. For "héllo wörld"
     * with 2 and 5: from=2, to=5, start=1, end=5, giving "éllo". When first is past the end or
     * greater than last, the result is empty.
     */
    public static Value execUtf8Slice(byte[] b, long first, long last) {
        // Decoding is lenient here, so invalid bytes count as one U+FFFD each instead of failing.
        String s = new String(b, StandardCharsets.UTF_8);
        int n = s.codePointCount(0, s.length());
        int from = (int) Math.max(1, first), to = (int) Math.min(n, last);
        if (from > to) return Value.emptySeq();
        int start = s.offsetByCodePoints(0, from - 1), end = s.offsetByCodePoints(start, to - from + 1);
        return Value.fromRawBytes(s.substring(start, end).getBytes(StandardCharsets.UTF_8));
    }

    public static Value execUtf8ToCodepoints(byte[] b) {
        // "aé€" gives {97, 233, 8364}; invalid bytes show up as 65533.
        int[] cps = new String(b, StandardCharsets.UTF_8).codePoints().toArray();
        Sequence out = new Sequence(cps.length);
        for (int cp : cps) out.add(Value.fromInt(cp));
        return Value.fromSeq(out);
    }

    public static Value execUtf8FromCodepoints(Value cps) {
        StringBuilder sb = new StringBuilder();
        // A single atom is accepted as if it were a one-item list.
        Sequence s = cps.isSeq() ? cps.asSeq() : new Sequence(1, cps);
        for (int i = 0; i < s.size(); i++) {
            long cp = s.get(i).toIntCoerce();
            // Values that are negative or above 0x10FFFF are skipped without error rather than
            // stopping the conversion.
            if (cp >= 0 && Character.isValidCodePoint((int) cp)) sb.appendCodePoint((int) cp);
        }
        return Value.fromRawBytes(sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static Value execUtf8Case(byte[] b, boolean upper) {
        String s = new String(b, StandardCharsets.UTF_8);
        // Locale.ROOT keeps the mapping independent of the machine's default locale. Byte and code
        // point lengths can change, for example ß upper-cases to SS.
        s = upper ? s.toUpperCase(Locale.ROOT) : s.toLowerCase(Locale.ROOT);
        return Value.fromRawBytes(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns the 1-based code point position of the first match at or after start, or 0. For
     * "héllo wörld", "ö" from 3 is found at char 7, giving 8; "é" sits at position 2, before the
     * start, so the answer is 0.
     */
    public static Value execUtf8Find(byte[] text, byte[] needle, long start) {
        String s = new String(text, StandardCharsets.UTF_8), n = new String(needle, StandardCharsets.UTF_8);
        long from = Math.max(1, start);
        // A start one past the end is still allowed, so an empty needle can be found at the end of
        // the text.
        if (from > s.codePointCount(0, s.length()) + 1) return Value.fromInt(0);
        int idx = s.indexOf(n, s.offsetByCodePoints(0, (int) from - 1));
        return Value.fromInt(idx < 0 ? 0 : s.codePointCount(0, idx) + 1);
    }

    // ── Excel, PDF, passwords, JWT, random bytes ────────────────────────────────

    private static boolean isText(Value v) {
        if (!v.isSeq()) return false;
        for (int i = 0; i < v.asSeq().size(); i++) if (!v.asSeq().get(i).isAtom()) return false;
        return true;
    }

    private static String cellText(Value v) {
        // Numbers go through toNode so whole values print without ".0": 1 gives "1" and 2.5 gives
        // "2.5".
        return v.isAtom() ? toNode(v).asText() : v.toUtf8String();
    }

    /**
     * The argument is {path, rows, optional sheet name}, and each row is a sequence of cells. The
     * output file is opened before any cells are built, so a failure later still leaves that file
     * created or truncated.
     */
    public static Value execExcelWrite(Value arg) {
        Sequence a = arg.asSeq();
        try (Workbook wb = new XSSFWorkbook();
             FileOutputStream out = new FileOutputStream(a.get(0).toUtf8String())) {
            Sheet sheet = wb.createSheet(a.size() > 2 ? a.get(2).toUtf8String() : "Sheet1");
            Sequence rows = a.get(1).asSeq();
            for (int r = 0; r < rows.size(); r++) {
                Row row = sheet.createRow(r);
                Sequence cells = rows.get(r).asSeq();
                for (int c = 0; c < cells.size(); c++) {
                    Value v = cells.get(c);
                    Cell cell = row.createCell(c);
                    // Atoms become numeric cells, the null tag leaves the created cell blank, and
                    // any other value is stored as a string.
                    if (v.isAtom()) cell.setCellValue(v.asDouble());
                    else if (!isTagged(v, TAG_NULL)) cell.setCellValue(v.toUtf8String());
                }
            }
            wb.write(out);
            return Value.fromInt(1);
        } catch (Exception e) {
            return Value.fromInt(0);
        }
    }

    /**
     * The argument is either a bare path or {path, sheet number}, where the sheet number is
     * 1-based and defaults to 1. A missing file or an out-of-range sheet ends in the catch and
     * gives -1.
     */
    public static Value execExcelRead(Value arg) {
        boolean withSheet = arg.isSeq() && !isText(arg);
        String path = (withSheet ? arg.asSeq().get(0) : arg).toUtf8String();
        int sheetNo = withSheet && arg.asSeq().size() > 1 ? (int) arg.asSeq().get(1).toIntCoerce() : 1;
        try (Workbook wb = new XSSFWorkbook(new FileInputStream(path))) {
            Sheet sheet = wb.getSheetAt(sheetNo - 1);
            Sequence rows = new Sequence();
            // getLastRowNum is an inclusive 0-based index. Rows that were never created come back
            // as empty sequences, which keeps the row positions.
            for (int r = 0; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                Sequence cells = new Sequence();
                // getLastCellNum is one past the last cell index, and it is -1 for an empty row.
                // Gaps inside a row become the null tag.
                for (int c = 0; row != null && c < row.getLastCellNum(); c++) {
                    Cell cell = row.getCell(c);
                    CellType t = cell == null ? CellType.BLANK : cell.getCellType();
                    // A formula cell is read through its cached result, so the workbook is never
                    // recalculated here.
                    if (t == CellType.FORMULA) t = cell.getCachedFormulaResultType();
                    // The numeric value is read only for NUMERIC cells, because POI throws when it
                    // is asked for a number from another cell type.
                    double d = t == CellType.NUMERIC ? cell.getNumericCellValue() : 0;
                    cells.add(switch (t) {
                        // Whole numbers come back as integers, so a written 1 reads back as 1
                        // while 2.5 stays a double. Blank, error and other cells give the null
                        // tag.
                        case NUMERIC -> isWhole(d) ? Value.fromInt((long) d) : Value.fromF64(d);
                        case STRING -> Value.fromString(cell.getStringCellValue());
                        case BOOLEAN -> Value.fromInt(cell.getBooleanCellValue() ? 1 : 0);
                        default -> nullTag();
                    });
                }
                rows.add(Value.fromSeq(cells));
            }
            return Value.fromSeq(rows);
        } catch (Exception e) {
            return Value.fromInt(-1);
        }
    }

    /**
     * The argument is {path, title, rows}. Index -1 stands for the title line, in 16 point; the
     * rows follow in 11 point. Each line moves down 16 points, and a new page starts once y drops
     * below the margin.
     */
    public static Value execPdfReport(Value arg) {
        Sequence a = arg.asSeq();
        float margin = 50, leading = 16;
        try (PDDocument doc = new PDDocument()) {
            PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            Sequence rows = a.get(2).asSeq();
            PDPageContentStream cs = null;
            float y = 0;
            for (int i = -1; i < rows.size(); i++) {
                // On the default 792-point page, y starts at 742 and the 44th line is drawn at 54.
                // The next check sees 38, below the margin, so each page holds 44 lines.
                if (cs == null || y < margin) {
                    // A text block must be ended and its stream closed before the next page gets
                    // its own stream.
                    if (cs != null) { cs.endText(); cs.close(); }
                    PDPage page = new PDPage();
                    doc.addPage(page);
                    cs = new PDPageContentStream(doc, page);
                    y = page.getMediaBox().getHeight() - margin;
                    cs.beginText();
                    cs.newLineAtOffset(margin, y);
                }
                String line;
                if (i < 0) {
                    line = a.get(1).toUtf8String();
                } else if (isText(rows.get(i))) {
                    line = rows.get(i).toUtf8String();
                } else {
                    Sequence cells = rows.get(i).asSeq();
                    StringBuilder sb = new StringBuilder();
                    // Cells are joined with " | ", so {"a", 1, 2.5} prints as "a | 1 | 2.5".
                    for (int c = 0; c < cells.size(); c++) sb.append(c > 0 ? " | " : "").append(cellText(cells.get(c)));
                    line = sb.toString();
                }
                cs.setFont(font, i < 0 ? 16 : 11);
                // Text is not wrapped. Helvetica here is a standard Type 1 font, and showText
                // throws on characters its encoding lacks, which makes the whole request answer 0.
                cs.showText(line);
                cs.newLineAtOffset(0, -leading);
                y -= leading;
            }
            // cs is never null here, because the title pass always opens the first page.
            cs.endText();
            cs.close();
            doc.save(a.get(0).toUtf8String());
            return Value.fromInt(1);
        } catch (Exception e) {
            return Value.fromInt(0);
        }
    }

    /**
     * The argument is a bare password or {password, cost}, where cost is the bcrypt log2 round
     * count. Without a cost, jBCrypt's gensalt() default of 10 is used.
     */
    public static Value execCryptoHash(Value arg) {
        boolean withCost = arg.isSeq() && !isText(arg);
        String pw = (withCost ? arg.asSeq().get(0) : arg).toUtf8String();
        String salt = withCost && arg.asSeq().size() > 1
                ? BCrypt.gensalt((int) arg.asSeq().get(1).toIntCoerce()) : BCrypt.gensalt();
        return Value.fromString(BCrypt.hashpw(pw, salt));
    }

    /**
     * The argument is {password, hash}. A hash that jBCrypt cannot read, such as "not a hash",
     * throws, and that answers 0 just like a wrong password.
     */
    public static Value execCryptoVerify(Value arg) {
        try {
            // $2b$ and $2y$ name the same algorithm as $2a$, the only revision jbcrypt reads
            String hash = arg.asSeq().get(1).toUtf8String().replaceFirst("^\\$2[by]\\$", "\\$2a\\$");
            return Value.fromInt(BCrypt.checkpw(arg.asSeq().get(0).toUtf8String(), hash) ? 1 : 0);
        } catch (Exception e) {
            return Value.fromInt(0);
        }
    }

    @SuppressWarnings("unchecked")
    public static Value execJwtCreate(Value arg) {
        try {
            Sequence a = arg.asSeq();
            Map<String, Object> claims = MAPPER.convertValue(docNode(a.get(0)), Map.class);
            JWTCreator.Builder b = JWT.create().withPayload(claims);
            // The expiry is counted from now, so a negative count such as -10 yields a token that
            // is already expired when it is verified.
            if (a.size() > 2) b.withExpiresAt(Instant.now().plusSeconds(a.get(2).toIntCoerce()));
            return Value.fromString(b.sign(Algorithm.HMAC256(a.get(1).toUtf8String())));
        } catch (Exception e) {
            return Value.fromInt(0);
        }
    }

    public static Value execJwtVerify(Value arg) {
        try {
            Sequence a = arg.asSeq();
            // verify checks the signature and the registered time claims, such as exp, and throws
            // on any mismatch, so a wrong key or an expired token answers 0.
            String payload = JWT.require(Algorithm.HMAC256(a.get(1).toUtf8String())).build()
                    .verify(a.get(0).toUtf8String()).getPayload();
            // getPayload returns the base64url-encoded JSON, so it is decoded and converted into
            // the tagged form that execJsonParse uses. Any exp claim appears in the result.
            return toValue(MAPPER.readTree(Base64.getUrlDecoder().decode(payload)));
        } catch (Exception e) {
            return Value.fromInt(0);
        }
    }

    public static Value execCryptoRandom(Value arg) {
        // Negative counts are clamped to 0, which gives an empty result.
        byte[] b = new byte[(int) Math.max(0, arg.toIntCoerce())];
        new SecureRandom().nextBytes(b);
        return Value.fromRawBytes(b);
    }
}

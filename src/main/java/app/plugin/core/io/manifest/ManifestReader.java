/*
 * Pull parser for a compiled binary XML document such as an apk's AndroidManifest.xml. setInput
 * wraps the stream in a BinaryReader; the first next() reads the file header and the string pool,
 * and every later call walks chunks until one yields START_TAG, END_TAG, TEXT or END_DOCUMENT.
 * Namespace and resource-id chunks produce no event: namespace chunks update the namespaces stack
 * and resource-id chunks are skipped. The getters only read the fields that the last next() set,
 * so they describe the current event. Attributes are kept as five ints each and are turned into
 * strings only when read.
 */
package app.plugin.core.io.manifest;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.io.stream.BinaryReader;
import app.plugin.util2.CommonUtils;

/**
 * A pull parser over a compiled (binary) AndroidManifest.xml read through {@link #reader}: the
 * string pool, then start/end tags with their attributes, namespaces and text. Typed attribute
 * values read back as text (booleans "true"/"false", numbers in decimal, references "@0x...").
 */
public class ManifestReader implements XmlPullParser {
    /**
     * Chunk type words, compared with the first int of each chunk.
     */
    private static final int CHUNK_XML = 0x00080003;
    private static final int CHUNK_STRINGS = 0x001C0001;
    private static final int CHUNK_RESOURCE_IDS = 0x00080180;
    private static final int CHUNK_START_NAMESPACE = 0x00100100;
    private static final int CHUNK_END_NAMESPACE = 0x00100101;
    private static final int CHUNK_START_TAG = 0x00100102;
    private static final int CHUNK_END_TAG = 0x00100103;
    private static final int CHUNK_TEXT = 0x00100104;
    /**
     * Value types, compared after next() has cut each attribute's type word down to its top byte.
     */
    private static final int TYPE_REFERENCE = 0x01, TYPE_STRING = 0x03, TYPE_INT_HEX = 0x11, TYPE_BOOLEAN = 0x12;

    /**
     * Must be set through setInput before next(); close() closes its input.
     */
    public BinaryReader reader;

    private String[] strings;
    private int event = START_DOCUMENT;
    /**
     * False until the first next() has parsed the string pool.
     */
    private boolean started;
    private int depth;
    /**
     * -1 until the first node chunk is read.
     */
    private int lineNumber = -1;
    private String name;
    private String namespace;
    private String text;
    /** Per attribute: namespace, name, raw value, type, data (string-pool indexes or values). */
    private int[] attributes = new int[0];
    /**
     * Stack of {prefix, uri} pairs: start-namespace chunks push and end-namespace chunks pop.
     */
    private final List<String[]> namespaces = new ArrayList<>();
    /**
     * One entry per open tag: the size of namespaces when that tag started, read back by
     * getNamespaceCount.
     */
    private final List<Integer> namespaceCounts = new ArrayList<>();

    public ManifestReader() {
    }

    public void close() {
        if (reader != null) {
            CommonUtils.closeQuietly(reader.input);
        }
    }

    private void open() throws IOException {
        // The file header: its type is checked and its size is skipped.
        reader.expectInt(CHUNK_XML, -1);
        reader.skipInt();
        reader.expectInt(CHUNK_STRINGS, -1);
        // String pool header fields, read in their stored order; stringsStart and stylesStart
        // count from the start of the chunk.
        int chunkSize = reader.readInt();
        int count = reader.readInt();
        int styleCount = reader.readInt();
        int flags = reader.readInt();
        int stringsStart = reader.readInt();
        int stylesStart = reader.readInt();
        int[] offsets = reader.readIntArray(count);
        // Style offsets are read and discarded.
        reader.readIntArray(styleCount);
        // Byte length of the string data. Example: chunkSize 1000, stringsStart 200 and no styles
        // gives 800 bytes.
        int dataEnd = (stylesStart == 0 ? chunkSize : stylesStart) - stringsStart;
        byte[] data = new byte[dataEnd];
        int[] words = reader.readIntArray(dataEnd / 4);
        for (int i = 0; i < words.length; i++) {
            for (int b = 0; b < 4; b++) {
                // Unpacks each int low byte first: word 0x00410003 becomes bytes 03 00 41 00.
                data[i * 4 + b] = (byte) (words[i] >>> (8 * b));
            }
        }
        // Seven header ints plus both offset tables plus the string words; whatever remains (style
        // data) is skipped one word at a time.
        int rest = chunkSize - (7 * 4 + count * 4 + styleCount * 4 + words.length * 4);
        for (; rest >= 4; rest -= 4) {
            reader.skipInt();
        }
        boolean utf8 = (flags & 0x100) != 0;
        strings = new String[count];
        for (int i = 0; i < count; i++) {
            strings[i] = decode(data, offsets[i], utf8);
        }
    }

    /**
     * Reads one length-prefixed string at offset in the pool data; the prefix sizes differ between
     * the UTF-8 and UTF-16 encodings.
     */
    private static String decode(byte[] data, int offset, boolean utf8) {
        if (utf8) {
            // Skips the UTF-8 character count, which takes 1 byte or 2 bytes when its high bit is
            // set; the byte length follows.
            offset += (data[offset] & 0x80) != 0 ? 2 : 1;
            int length = data[offset] & 0xff;
            if ((length & 0x80) != 0) {
                // Two-byte length: bytes 0x81 0x05 give (0x01 << 8) | 0x05 = 261 bytes.
                length = ((length & 0x7f) << 8) | (data[offset + 1] & 0xff);
                offset++;
            }
            return new String(data, offset + 1, length, StandardCharsets.UTF_8);
        }
        // UTF-16 length in 16-bit units, little-endian; the string then takes length * 2 bytes.
        int length = (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
        if ((length & 0x8000) != 0) {
            // High bit set means a 32-bit length, whose upper half comes from the first two bytes.
            length = ((length & 0x7fff) << 16) | (data[offset + 2] & 0xff) | ((data[offset + 3] & 0xff) << 8);
            offset += 2;
        }
        return new String(data, offset + 2, length * 2, StandardCharsets.UTF_16LE);
    }

    private String string(int index) {
        // A negative or out-of-range index, such as -1, reads as null.
        return index >= 0 && strings != null && index < strings.length ? strings[index] : null;
    }

    @Override
    public int next() throws XmlPullParserException, IOException {
        if (reader == null) {
            throw new XmlPullParserException("no input");
        }
        // The string pool is parsed on the first call rather than in setInput.
        if (!started) {
            started = true;
            open();
        }
        // Depth and namespace count drop on the call after END_TAG, so getDepth still reports the
        // closed tag's depth while on END_TAG.
        if (event == END_TAG) {
            depth--;
            namespaceCounts.remove(namespaceCounts.size() - 1);
        }
        while (true) {
            int type;
            try {
                type = reader.readInt();
            } catch (java.io.EOFException e) {
                // End of input at a chunk boundary ends the document.
                return event = END_DOCUMENT;
            }
            if (type == CHUNK_RESOURCE_IDS) {
                int size = reader.readInt();
                // The size includes the two-int header: size 24 leaves 4 ids, all discarded.
                reader.readIntArray(size / 4 - 2);
                continue;
            }
            // Skips the chunk size, keeps the line number and skips one more word.
            reader.skipInt();
            lineNumber = reader.readInt();
            reader.skipInt();
            switch (type) {
                case CHUNK_START_NAMESPACE: {
                    String prefix = string(reader.readInt());
                    String uri = string(reader.readInt());
                    namespaces.add(new String[]{prefix, uri});
                    // No event is returned; the loop reads the next chunk.
                    continue;
                }
                case CHUNK_END_NAMESPACE:
                    // The prefix and uri words are read and ignored; the newest pushed pair is
                    // popped.
                    reader.readIntArray(2);
                    if (!namespaces.isEmpty()) {
                        namespaces.remove(namespaces.size() - 1);
                    }
                    continue;
                case CHUNK_START_TAG: {
                    namespace = string(reader.readInt());
                    name = string(reader.readInt());
                    reader.skipInt();
                    // Attribute count is the low 16 bits of this word.
                    int count = reader.readInt() & 0xffff;
                    reader.skipInt();
                    // Five ints per attribute, in the order described on attributes.
                    attributes = reader.readIntArray(count * 5);
                    for (int i = 3; i < attributes.length; i += 5) {
                        // Keeps only the top byte of the type word, so 0x12000008 becomes 0x12,
                        // TYPE_BOOLEAN.
                        attributes[i] = attributes[i] >>> 24;
                    }
                    depth++;
                    // Records how many namespaces are in scope at the new depth.
                    namespaceCounts.add(namespaces.size());
                    text = null;
                    return event = START_TAG;
                }
                case CHUNK_END_TAG:
                    namespace = string(reader.readInt());
                    name = string(reader.readInt());
                    // Cleared so attribute data of the closed tag is no longer held.
                    attributes = new int[0];
                    return event = END_TAG;
                case CHUNK_TEXT:
                    text = string(reader.readInt());
                    // Two trailing words are ignored.
                    reader.readIntArray(2);
                    name = null;
                    return event = TEXT;
                default:
                    // An unexpected chunk ends parsing with an exception rather than being
                    // skipped.
                    throw new XmlPullParserException("unknown chunk 0x" + Integer.toHexString(type));
            }
        }
    }

    @Override
    public int nextToken() throws XmlPullParserException, IOException {
        // Comments and processing instructions are never reported, so this is the same as next().
        return next();
    }

    @Override
    public int getEventType() {
        return event;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getNamespace() {
        return namespace;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public int getDepth() {
        return depth;
    }

    @Override
    public int getLineNumber() {
        return lineNumber;
    }

    @Override
    public int getColumnNumber() {
        return -1;
    }

    @Override
    public String getPositionDescription() {
        return "binary manifest line " + lineNumber;
    }

    @Override
    public int getAttributeCount() {
        // -1 outside START_TAG, as XmlPullParser requires.
        return event == START_TAG ? attributes.length / 5 : -1;
    }

    @Override
    public String getAttributeNamespace(int index) {
        return string(attributes[index * 5]);
    }

    @Override
    public String getAttributeName(int index) {
        return string(attributes[index * 5 + 1]);
    }

    @Override
    public String getAttributeValue(int index) {
        int raw = attributes[index * 5 + 2];
        int type = attributes[index * 5 + 3];
        int data = attributes[index * 5 + 4];
        // A raw string index wins for any type; string-typed values use data. Otherwise: boolean
        // with data -1 gives "true", TYPE_INT_HEX 255 gives "0xff", a reference gives "@0x" and
        // hex, and any other type gives decimal.
        if (type == TYPE_STRING || raw >= 0) {
            return string(type == TYPE_STRING ? data : raw);
        }
        switch (type) {
            case TYPE_BOOLEAN:
                return data != 0 ? "true" : "false";
            case TYPE_REFERENCE:
                return "@0x" + Integer.toHexString(data);
            case TYPE_INT_HEX:
                return "0x" + Integer.toHexString(data);
            default:
                return String.valueOf(data);
        }
    }

    @Override
    public String getAttributeValue(String ns, String attributeName) {
        // A null ns matches any namespace and the first match wins; outside START_TAG the count is
        // -1, so this returns null.
        for (int i = 0; i < getAttributeCount(); i++) {
            if (attributeName.equals(getAttributeName(i)) && (ns == null || ns.equals(getAttributeNamespace(i)))) {
                return getAttributeValue(i);
            }
        }
        return null;
    }

    @Override
    public String getAttributePrefix(int index) {
        String uri = getAttributeNamespace(index);
        // Searches the whole namespace stack, oldest first.
        for (String[] ns : namespaces) {
            if (ns[1] != null && ns[1].equals(uri)) {
                return ns[0];
            }
        }
        return null;
    }

    @Override
    public String getAttributeType(int index) {
        return "CDATA";
    }

    @Override
    public boolean isAttributeDefault(int index) {
        return false;
    }

    @Override
    public int getNamespaceCount(int atDepth) {
        // Depth beyond the open tags is clamped. Example: counts [1, 1] give getNamespaceCount(2)
        // = 1, and depth 0 gives 0.
        return atDepth <= 0 || namespaceCounts.isEmpty() ? 0 : namespaceCounts.get(Math.min(atDepth, namespaceCounts.size()) - 1);
    }

    @Override
    public String getNamespacePrefix(int pos) {
        // pos indexes the namespaces stack directly; out of range throws.
        return namespaces.get(pos)[0];
    }

    @Override
    public String getNamespaceUri(int pos) {
        return namespaces.get(pos)[1];
    }

    @Override
    public String getNamespace(String prefix) {
        for (String[] ns : namespaces) {
            if (ns[0] != null && ns[0].equals(prefix)) {
                return ns[1];
            }
        }
        return null;
    }

    @Override
    public String getPrefix() {
        for (String[] ns : namespaces) {
            if (ns[1] != null && ns[1].equals(namespace)) {
                return ns[0];
            }
        }
        return null;
    }

    @Override
    public boolean isEmptyElementTag() {
        // Never true: an empty tag is reported as START_TAG followed by END_TAG.
        return false;
    }

    @Override
    public boolean isWhitespace() {
        // False whenever no text is current.
        return text != null && text.trim().isEmpty();
    }

    @Override
    public char[] getTextCharacters(int[] holderForStartAndLength) {
        if (text == null) {
            return null;
        }
        holderForStartAndLength[0] = 0;
        holderForStartAndLength[1] = text.length();
        return text.toCharArray();
    }

    @Override
    public void require(int type, String ns, String requiredName) throws XmlPullParserException {
        if (type != event || (ns != null && !ns.equals(namespace)) || (requiredName != null && !requiredName.equals(name))) {
            // TYPES is the event-name table from XmlPullParser.
            throw new XmlPullParserException("expected " + TYPES[type] + " " + requiredName + " at " + getPositionDescription());
        }
    }

    @Override
    public String nextText() throws XmlPullParserException, IOException {
        // When the next event is not TEXT, "" is returned and the parser stays on that event: for
        // an element with no text it rests on its END_TAG.
        int type = next();
        if (type == TEXT) {
            String result = text;
            next();
            return result;
        }
        return "";
    }

    @Override
    public int nextTag() throws XmlPullParserException, IOException {
        int type = next();
        // Whitespace-only text is skipped; any other text throws below.
        while (type == TEXT && isWhitespace()) {
            type = next();
        }
        if (type != START_TAG && type != END_TAG) {
            throw new XmlPullParserException("expected a tag at " + getPositionDescription());
        }
        return type;
    }

    @Override
    public void setFeature(String featureName, boolean state) throws XmlPullParserException {
        throw new XmlPullParserException("no features");
    }

    @Override
    public boolean getFeature(String featureName) {
        return false;
    }

    @Override
    public void setProperty(String propertyName, Object value) throws XmlPullParserException {
        throw new XmlPullParserException("no properties");
    }

    @Override
    public Object getProperty(String propertyName) {
        return null;
    }

    @Override
    public void setInput(Reader in) throws XmlPullParserException {
        throw new XmlPullParserException("binary input only");
    }

    @Override
    public void setInput(InputStream inputStream, String inputEncoding) {
        // The encoding is ignored; the first next() reads the header and string pool from this
        // stream.
        reader = new BinaryReader(inputStream, false);
        started = false;
        event = START_DOCUMENT;
    }

    @Override
    public String getInputEncoding() {
        return null;
    }

    @Override
    public void defineEntityReplacementText(String entityName, String replacementText) throws XmlPullParserException {
        throw new XmlPullParserException("no entities");
    }
}

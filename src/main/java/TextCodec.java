import java.io.UnsupportedEncodingException;

/**
 * Windows-1251 text codec: one byte per character for the records and the bitmap font, and URL
 * encoding for the server's query.
 */
public class TextCodec {
    // Characters of the codes 0x80 to 0xBF; 0x00-0x7F are ASCII and 0xC0-0xFF are U+0410-U+044F.
    private static final String UPPER_HALF = "\u0402\u0403\u201A\u0453\u201E\u2026\u2020\u2021"
            + "\u20AC\u2030\u0409\u2039\u040A\u040C\u040B\u040F"
            + "\u0452\u2018\u2019\u201C\u201D\u2022\u2013\u2014"
            + "\u0098\u2122\u0459\u203A\u045A\u045C\u045B\u045F"
            + "\u00A0\u040E\u045E\u0408\u00A4\u0490\u00A6\u00A7"
            + "\u0401\u00A9\u0404\u00AB\u00AC\u00AD\u00AE\u0407"
            + "\u00B0\u00B1\u0406\u0456\u0491\u00B5\u00B6\u00B7"
            + "\u0451\u2116\u0454\u00BB\u0458\u0405\u0455\u0457";
    private static final String HEX = "0123456789ABCDEF";

    // Characters with no Windows-1251 code become '?'
    static byte[] encode(String text) {
        // Every UTF-16 char becomes exactly one byte, so the output length always equals
        // text.length(); a surrogate pair becomes two '?'.
        byte[] bytes = new byte[text.length()];
        for (int i = 0; i < bytes.length; i++) {
            char c = text.charAt(i);
            int code;
            if (c < 0x80)
                code = c;
            else if (c >= 0x0410 && c <= 0x044F)
                code = c - 0x0410 + 0xC0;
            else {
                // A char's position in UPPER_HALF is its code minus 0x80: U+2116 at index 0x39
                // becomes 0xB9.
                code = UPPER_HALF.indexOf(c);
                code = code < 0 ? '?' : code + 0x80;
            }
            // Codes 0x80 to 0xFF wrap to negative bytes here; decode masks them back with 0xFF.
            bytes[i] = (byte) code;
        }
        return bytes;
    }

    static String decode(byte[] data) {
        StringBuffer text = new StringBuffer(data.length);
        for (int i = 0; i < data.length; i++) {
            // The mask undoes sign extension, so byte -1 reads as 0xFF and decodes to U+044F.
            int code = data[i] & 0xFF;
            if (code < 0x80)
                text.append((char) code);
            else if (code >= 0xC0)
                text.append((char) (code - 0xC0 + 0x0410));
            else
                text.append(UPPER_HALF.charAt(code - 0x80));
        }
        return text.toString();
    }

    // URL-encodes the text's bytes in the named charset; letters, digits and "-_.*" stay as they are
    public String encode(String text, String charset) {
        byte[] bytes;
        try {
            // Windows-1251 always uses the table above instead of the platform charset; an unknown
            // charset name also falls back to it.
            bytes = charset.equalsIgnoreCase("Windows-1251") ? encode(text) : text.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            bytes = encode(text);
        }
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9'
                    || "-_.*".indexOf(b) >= 0)
                out.append((char) b);
            else
                out.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 0x0F));
        }
        return out.toString();
    }
}

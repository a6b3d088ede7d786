/*
 * Compares TextCodec's static Windows-1251 conversion with the JDK charset, first on mixed text
 * and then on every byte value. It also checks the instance method that percent-encodes a string's
 * bytes in a named charset.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.net.URLEncoder;

import org.junit.Test;

public class TextCodecTest {
    @Test
    public void windows1251RoundTripsCyrillicAsciiAndDegrees() throws Exception {
        // Ё and ё sit outside the contiguous А–я block of the code page, so they are tested
        // alongside ASCII, the degree sign and a pipe.
        String text = "Ёлки ёж АЯ ая -5°C Moscow|27612";
        byte[] bytes = TextCodec.encode(text);
        assertArrayEquals(text.getBytes("windows-1251"), bytes);
        assertEquals(text, TextCodec.decode(bytes));
        // A character with no Windows-1251 byte comes back as "?".
        assertEquals("?", TextCodec.decode(TextCodec.encode("\u4e2d")));
    }

    @Test
    public void decodeMatchesTheCodePageForEveryDefinedByte() throws Exception {
        byte[] all = new byte[256];
        for (int i = 0; i < all.length; i++)
            all[i] = (byte) i;
        String expected = new String(all, "windows-1251");
        String decoded = TextCodec.decode(all);
        for (int i = 0; i < all.length; i++)
            if (i != 0x98) // not defined in Windows-1251
                assertEquals("byte " + i, expected.charAt(i), decoded.charAt(i));
        // Re-encoding must restore all 256 bytes, including 0x98, so encode has to invert whatever
        // decode produces for that byte.
        assertArrayEquals(all, TextCodec.encode(decoded));
    }

    @Test
    public void urlEncodesTheBytesOfTheNamedCharset() throws Exception {
        String name = "Санкт-Петербург";
        // The charset name is given in a different case from the JDK name, so the lookup must
        // ignore case.
        assertEquals(URLEncoder.encode(name, "windows-1251"), new TextCodec().encode(name, "Windows-1251"));
        // Unlike URLEncoder, a space becomes %20 and "+" becomes %2B; "Мир" is the six UTF-8 bytes
        // D0 9C D0 B8 D1 80.
        assertEquals("%D0%9C%D0%B8%D1%80%20a%2Bb", new TextCodec().encode("Мир a+b", "UTF-8"));
    }
}

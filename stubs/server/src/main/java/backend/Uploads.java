// Stand-in for Cubora's web API: reading uploads (multipart/form-data parts, JPEG sizes from the SOF marker).
package backend;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

final class Uploads {
    private static final Pattern BOUNDARY = Pattern.compile("boundary=(?:\"([^\"]+)\"|([^;\\s]+))");
    private static final Pattern NAME = Pattern.compile("(?i)content-disposition:[^\\r\\n]*?\\bname=\"([^\"]*)\"");

    private Uploads() {}

    /** Parts of a multipart/form-data body by field name. */
    static Map<String, byte[]> parts(String contentType, byte[] body) {
        var m = BOUNDARY.matcher(contentType == null ? "" : contentType);
        if (contentType == null || !contentType.toLowerCase().startsWith("multipart/form-data") || !m.find()) {
            throw Store.fail(400, "multipart/form-data expected");
        }
        var boundary = m.group(1) != null ? m.group(1) : m.group(2);
        var delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        var parts = new HashMap<String, byte[]>();
        // The first delimiter has no CRLF before it; pretend it does.
        var data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int pos = indexOf(data, delimiter, 0);
        while (pos >= 0) {
            pos += delimiter.length;
            if (pos + 1 < data.length && data[pos] == '-' && data[pos + 1] == '-') return parts;
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            int next = headersEnd < 0 ? -1 : indexOf(data, delimiter, headersEnd + 4);
            if (next < 0) break;
            var name = NAME.matcher(new String(data, pos, headersEnd - pos, StandardCharsets.UTF_8));
            if (name.find()) parts.put(name.group(1), Arrays.copyOfRange(data, headersEnd + 4, next));
            pos = next;
        }
        throw Store.fail(400, "malformed multipart body");
    }

    /** {width, height} from a baseline or progressive JPEG's frame header, or null when it is no JPEG. */
    static int[] jpegSize(byte[] b) {
        if (b.length < 4 || (b[0] & 0xFF) != 0xFF || (b[1] & 0xFF) != 0xD8) return null;
        int i = 2;
        while (i + 3 < b.length) {
            if ((b[i] & 0xFF) != 0xFF) return null;
            int marker = b[i + 1] & 0xFF;
            if (marker == 0xFF) {
                i++;
            } else if (marker == 0x01 || (marker >= 0xD0 && marker <= 0xD8)) {
                i += 2;
            } else if (marker == 0xD9 || marker == 0xDA) {
                return null;
            } else if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                if (i + 8 >= b.length) return null;
                int height = u16(b, i + 5), width = u16(b, i + 7);
                return width > 0 && height > 0 ? new int[] {width, height} : null;
            } else {
                i += 2 + u16(b, i + 2);
            }
        }
        return null;
    }

    private static int u16(byte[] b, int i) {
        return (b[i] & 0xFF) << 8 | (b[i + 1] & 0xFF);
    }

    private static int indexOf(byte[] data, byte[] needle, int from) {
        outer:
        for (int i = from; i <= data.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (data[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}

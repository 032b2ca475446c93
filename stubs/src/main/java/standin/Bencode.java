// Stand-in for the host's torrent codec: bencoding for the stand-in host and the stand-in site.
// Strings decode to byte[], integers to Long, lists to List, dictionaries to a sorted Map.
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Bencode {

    private final byte[] data;
    private int pos;

    private Bencode(byte[] data) {
        this.data = data;
    }

    public static Object decode(byte[] data) {
        return new Bencode(data).next();
    }

    private Object next() {
        byte c = data[pos];
        if (c == 'i') {
            int end = indexOf('e');
            long value = Long.parseLong(text(pos + 1, end));
            pos = end + 1;
            return value;
        }
        if (c == 'l' || c == 'd') {
            pos++;
            List<Object> list = new ArrayList<Object>();
            Map<String, Object> dict = new TreeMap<String, Object>();
            while (data[pos] != 'e') {
                if (c == 'l') {
                    list.add(next());
                } else {
                    dict.put(new String((byte[]) next(), StandardCharsets.UTF_8), next());
                }
            }
            pos++;
            return c == 'l' ? list : dict;
        }
        int colon = indexOf(':');
        int length = Integer.parseInt(text(pos, colon));
        byte[] value = new byte[length];
        System.arraycopy(data, colon + 1, value, 0, length);
        pos = colon + 1 + length;
        return value;
    }

    /**
     * There is no bounds check: if the searched byte is absent, the scan runs off the array and
     * throws ArrayIndexOutOfBoundsException, whereas the host's decoder reports malformed data
     * with an IOException.
     */
    private int indexOf(char c) {
        int i = pos;
        while (data[i] != c) {
            i++;
        }
        return i;
    }

    private String text(int from, int to) {
        return new String(data, from, to - from, StandardCharsets.US_ASCII);
    }

    // a torrent's info hash: the SHA-1 of its bencoded info dictionary
    public static byte[] infoHash(Map<String, Object> info) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-1").digest(encode(info));
    }

    public static byte[] encode(Object value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        encode(value, out);
        return out.toByteArray();
    }

    private static void encode(Object value, ByteArrayOutputStream out) {
        if (value instanceof Number) {
            out.writeBytes(("i" + value + "e").getBytes(StandardCharsets.US_ASCII));
        } else if (value instanceof List) {
            out.write('l');
            for (Object item : (List<?>) value) {
                encode(item, out);
            }
            out.write('e');
        } else if (value instanceof Map) {
            out.write('d');
            for (Map.Entry<?, ?> entry : new TreeMap<Object, Object>((Map<?, ?>) value).entrySet()) {
                encode(entry.getKey(), out);
                encode(entry.getValue(), out);
            }
            out.write('e');
        } else {
            byte[] bytes = value instanceof byte[] ? (byte[]) value : value.toString().getBytes(StandardCharsets.UTF_8);
            out.writeBytes((bytes.length + ":").getBytes(StandardCharsets.US_ASCII));
            out.writeBytes(bytes);
        }
    }
}

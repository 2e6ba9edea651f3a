/*
 * Build step, run by pom.xml as `java tools/FixTypeIds.java <aapt apk> <out apk>`.
 *
 * aapt v1 always emits the attr type as type 0x01, but the committed R.java has color there and no
 * attr at all. res/values/public.xml therefore gives aapt R.java's ids with every type one higher;
 * this step drops the empty attr type and moves every type, and every reference to this package's
 * resources, one type down again: in resources.arsc and in each compiled XML file.
 */
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class FixTypeIds {

    public static void main(String[] args) throws Exception {
        try (ZipFile in = new ZipFile(args[0]);
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
            for (Enumeration<? extends ZipEntry> e = in.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                byte[] data = in.getInputStream(entry).readAllBytes();
                if (entry.getName().equals("resources.arsc")) data = fixTable(data);
                else if (entry.getName().endsWith(".xml") && u16(buf(data), 0) == 0x0003) fixXml(buf(data));
                ZipEntry copy = new ZipEntry(entry.getName());
                copy.setMethod(entry.getMethod());
                // ZipOutputStream needs the size, compressed size and CRC of a STORED entry before
                // putNextEntry, so they are computed from the possibly rewritten bytes.
                if (entry.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    copy.setSize(data.length);
                    copy.setCompressedSize(data.length);
                    copy.setCrc(crc.getValue());
                }
                out.putNextEntry(copy);
                out.write(data);
                out.closeEntry();
            }
        }
    }

    /**
     * Resource chunks are little-endian, so every read and write goes through this order.
     */
    static ByteBuffer buf(byte[] b) { return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN); }
    static int u16(ByteBuffer b, int at) { return b.getShort(at) & 0xffff; }

    /** A reference into this package (0x7fTTEEEE) one type lower. */
    static int lower(int ref) {
        // Only package 0x7f ids shift; framework ids such as 0x01010000 pass through. Example:
        // 0x7f030005 becomes 0x7f020005.
        if ((ref >>> 24) != 0x7f) return ref;
        // Type 0 or 1 would land on 0 or below, so an attr reference here stops the build.
        if (((ref >> 16) & 0xff) < 2) throw new IllegalStateException("unexpected attr reference " + Integer.toHexString(ref));
        return ref - 0x10000;
    }

    /** Res_value at `at`: size(2) res0(1) dataType(1) data(4); references and attribute references. */
    static void fixValue(ByteBuffer b, int at) {
        int type = b.get(at + 3) & 0xff;
        // Data types 0x01, 0x02, 0x07 and 0x08 are reference, attribute, dynamic reference and
        // dynamic attribute; every other value is left alone.
        if (type == 0x01 || type == 0x02 || type == 0x07 || type == 0x08) b.putInt(at + 4, lower(b.getInt(at + 4)));
    }

    static void fixXml(ByteBuffer b) {
        // Each chunk has its type at +0, header size at +2 and total size at +4; the first chunk
        // follows the file header.
        int pos = u16(b, 2);
        while (pos < b.limit()) {
            int type = u16(b, pos), size = b.getInt(pos + 4);
            if (type == 0x0180) {                       // resource map
                // The resource map is a run of 32-bit ids after its 8-byte header, one per
                // attribute-name string.
                for (int i = pos + 8; i < pos + size; i += 4) b.putInt(i, lower(b.getInt(i)));
            } else if (type == 0x0102) {                // start element
                int ext = pos + u16(b, pos + 2);
                // Relative to the attribute extension, attributeStart is at +8, attributeSize at
                // +10 and attributeCount at +12. Each attribute's typed value sits 12 bytes in,
                // after its namespace, name and raw value.
                int start = ext + u16(b, ext + 8), step = u16(b, ext + 10), count = u16(b, ext + 12);
                for (int i = 0; i < count; i++) fixValue(b, start + i * step + 12);
            } else if (type == 0x0104) {                // CDATA
                // A CDATA node has a 16-byte header and a 4-byte string ref, so its typed value
                // begins at +20.
                fixValue(b, pos + 20);
            }
            pos += size;
        }
    }

    static byte[] fixTable(byte[] data) throws Exception {
        ByteBuffer b = buf(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int headerSize = u16(b, 2);
        out.write(data, 0, headerSize);
        for (int pos = headerSize; pos < data.length; ) {
            int size = b.getInt(pos + 4);
            byte[] chunk = Arrays.copyOfRange(data, pos, pos + size);
            // Only package chunks (0x0200) change; other chunks, such as the global string pool,
            // are copied as they are.
            out.write(u16(b, pos) == 0x0200 ? fixPackage(chunk) : chunk);
            pos += size;
        }
        byte[] result = out.toByteArray();
        // Package chunks shrink, so the table size at offset 4 is written again.
        buf(result).putInt(4, result.length);
        return result;
    }

    static byte[] fixPackage(byte[] p) throws Exception {
        ByteBuffer b = buf(p);
        int headerSize = u16(b, 2);
        // In the package header, the 8-byte chunk header, the 4-byte id and the 256-char name end
        // at 268. That is where the typeStrings, lastPublicType and keyStrings offsets lie.
        int typeStrings = b.getInt(268), keyStrings = b.getInt(276);
        byte[] types = dropFirstString(Arrays.copyOfRange(p, typeStrings, typeStrings + b.getInt(typeStrings + 4)));
        int keySize = b.getInt(keyStrings + 4);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The package is rebuilt as header, shortened type pool, key pool and then the type
        // chunks. Offsets 124 to 126 match this layout.
        out.write(p, 0, headerSize);
        out.write(types);
        out.write(p, keyStrings, keySize);
        for (int pos = keyStrings + keySize; pos < p.length; ) {
            int type = u16(b, pos), size = b.getInt(pos + 4);
            byte[] chunk = Arrays.copyOfRange(p, pos, pos + size);
            pos += size;
            // 0x0201 is a type chunk and 0x0202 a typeSpec; both keep the type id at byte 8. Type
            // 1 is dropped and, for example, id 3 becomes 2.
            if (type == 0x0201 || type == 0x0202) {
                ByteBuffer c = buf(chunk);
                int id = c.get(8) & 0xff;
                if (id == 1) continue;                  // the empty attr type
                c.put(8, (byte) (id - 1));
                if (type == 0x0201) fixEntries(c);
            }
            out.write(chunk);
        }
        byte[] result = out.toByteArray();
        ByteBuffer r = buf(result);
        r.putInt(4, result.length);
        r.putInt(268, headerSize);                      // typeStrings
        r.putInt(272, r.getInt(272) - 1);               // lastPublicType
        r.putInt(276, headerSize + types.length);       // keyStrings
        return result;
    }

    /** ResTable_type: offsets after the header, entries from entriesStart. */
    static void fixEntries(ByteBuffer c) {
        // entryCount is at 12 and entriesStart at 16. The offset array follows the header, and -1
        // marks an absent entry.
        int headerSize = u16(c, 2), count = c.getInt(12), entriesStart = c.getInt(16);
        for (int i = 0; i < count; i++) {
            int off = c.getInt(headerSize + i * 4);
            if (off == -1) continue;
            int e = entriesStart + off, size = u16(c, e), flags = u16(c, e + 2);
            // Without flag 0x0001 the entry is simple, and its single Res_value follows the entry
            // header of size bytes.
            if ((flags & 0x0001) == 0) { fixValue(c, e + size); continue; }
            // A complex entry holds the parent reference at +8 and the map count at +12. Each
            // 12-byte map is a name reference followed by a Res_value.
            c.putInt(e + 8, lower(c.getInt(e + 8)));    // parent
            int maps = c.getInt(e + 12);
            for (int m = 0; m < maps; m++) {
                int at = e + size + m * 12;
                c.putInt(at, lower(c.getInt(at)));      // attribute name
                fixValue(c, at + 4);
            }
        }
    }

    /** The type string pool without its first string, which must be "attr". */
    static byte[] dropFirstString(byte[] pool) throws Exception {
        ByteBuffer b = buf(pool);
        // Pool header fields: stringCount at 8, styleCount at 12, flags at 16 and stringsStart at
        // 20.
        int headerSize = u16(b, 2), count = b.getInt(8), flags = b.getInt(16), stringsStart = b.getInt(20);
        if (b.getInt(12) != 0) throw new IllegalStateException("styled type strings");
        boolean utf8 = (flags & 0x100) != 0;
        int first = b.getInt(headerSize), second = b.getInt(headerSize + 4);
        int s = stringsStart + first;
        // A UTF-8 string begins with its char length and then its byte length, read here as one
        // byte. A UTF-16 string begins with a 16-bit char count.
        String name = utf8 ? new String(pool, s + 2, pool[s + 1], StandardCharsets.UTF_8)
                           : new String(pool, s + 2, u16(b, s) * 2, StandardCharsets.UTF_16LE);
        if (!name.equals("attr")) throw new IllegalStateException("first type is " + name);

        int newStart = headerSize + (count - 1) * 4;
        // Everything after the first string is kept, so each remaining offset falls by second.
        byte[] strings = Arrays.copyOfRange(pool, stringsStart + second, pool.length);
        // The pool is padded to a multiple of 4. Example: newStart 44 plus 37 bytes gives 81,
        // rounded to 84.
        int total = (newStart + strings.length + 3) & ~3;
        ByteBuffer r = buf(new byte[total]);
        r.put(0, pool, 0, headerSize);
        r.putInt(4, total);
        r.putInt(8, count - 1);
        r.putInt(20, newStart);
        // Example: with second 10, a string at offset 24 moves to 14.
        for (int i = 1; i < count; i++) r.putInt(headerSize + (i - 1) * 4, b.getInt(headerSize + i * 4) - second);
        r.put(newStart, strings);
        return r.array();
    }
}

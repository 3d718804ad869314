package tlv;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Reads TLV8, joining consecutive items of one type into one value. */
public class TlvParser {

    /** Null for null or truncated input. */
    public List<TlvItem> parse(byte[] data) {
        if (data == null) {
            return null;
        }
        List<TlvItem> items = new ArrayList<>();
        int i = 0;
        while (i < data.length) {
            if (i + 2 > data.length || i + 2 + (data[i + 1] & 0xFF) > data.length) {
                return null;
            }
            TlvType type = new TlvType(data[i]);
            ByteArrayOutputStream value = new ByteArrayOutputStream();
            // A fragment of exactly 255 bytes continues in the next item of the same type.
            int length;
            do {
                length = data[i + 1] & 0xFF;
                value.write(data, i + 2, length);
                i += 2 + length;
            } while (length == 255 && i + 2 <= data.length && (data[i] & 0xFF) == type.getTag()
                    && i + 2 + (data[i + 1] & 0xFF) <= data.length);
            items.add(new TlvItem(type, value.toByteArray()));
        }
        return items;
    }

    public TlvItem find(List<TlvItem> items, TlvType type) {
        if (items != null) {
            for (TlvItem item : items) {
                if (item.getType().equals(type)) {
                    return item;
                }
            }
        }
        return null;
    }
}

import javax.microedition.lcdui.Image;

/**
 * One of the six resource packs, the jar resource "/pack" + id. Layout: the entry count as a
 * little-endian short, then a 4-byte record per entry (offset and length into the data, both
 * little-endian shorts), then the data.
 */
public class ResourcePack {
    /** The pack's data; entry 0 starts at 0. */
    public byte[] data;
    /** The records of entries 0 and 1. */
    public byte[] firstEntry = new byte[4];
    public byte[] secondEntry = new byte[4];
    private int id;
    private byte[] records;

    public ResourcePack(int id) {
        this.id = id;
    }

    public void open() {
        byte[] pack = BJGame.canvas.loadResource("/pack" + this.id);
        int count = BJGame.toShort(pack[0], pack[1]);
        this.records = new byte[count * 4];
        System.arraycopy(pack, 2, this.records, 0, this.records.length);
        int dataStart = 2 + this.records.length;
        this.data = new byte[pack.length - dataStart];
        System.arraycopy(pack, dataStart, this.data, 0, this.data.length);
        System.arraycopy(this.records, 0, this.firstEntry, 0, 4);
        if (count > 1) {
            System.arraycopy(this.records, 4, this.secondEntry, 0, 4);
        }
    }

    /** A decrypted copy of the entry, or null for an entry the pack does not have. */
    public byte[] loadData(int index, int prefix) {
        return loadData(index, 1, prefix);
    }

    /** Entries index to index + count − 1 joined into one decrypted copy. */
    public byte[] loadData(int index, int count, int prefix) {
        if (index < 0 || index + count > this.records.length / 4) {
            return null;
        }
        int length = 0;
        for (int i = index; i < index + count; i++) {
            length += BJGame.toShort(this.records[i * 4 + 2], this.records[i * 4 + 3]);
        }
        byte[] copy = new byte[length];
        int pos = 0;
        for (int i = index; i < index + count; i++) {
            int offset = BJGame.toShort(this.records[i * 4], this.records[i * 4 + 1]);
            int entryLength = BJGame.toShort(this.records[i * 4 + 2], this.records[i * 4 + 3]);
            System.arraycopy(this.data, offset, copy, pos, entryLength);
            pos += entryLength;
        }
        BJGame.canvas.decrypt(copy, prefix);
        return copy;
    }

    /** The entry as an image; its first 19 bytes are restored from the key bytes. */
    public Image loadImage(int index) {
        byte[] entry = loadData(index, 19);
        return Image.createImage(entry, 0, entry.length);
    }
}

/*
 * Checks the pack reader against the pack files themselves. raw reads a whole pack from the
 * classpath, and each test compares what the game's loaders return with bytes taken straight from
 * it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The packs as the build wrote them, read through the running game. */
public class ResourcePackTest extends GameTest {

    static byte[] raw(int pack) throws Exception {
        try (InputStream in = GameTest.class.getResourceAsStream("/pack" + pack)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void entriesAreReadAtTheirOffsetsAndJoined() throws Exception {
        // A pack starts with a two-byte entry count. Then come four bytes per entry: a two-byte
        // offset and a two-byte length. Offsets count from the end of that table, at 2 + count ×
        // 4.
        byte[] file = raw(4);
        int count = BJGame.toShort(file[0], file[1]);
        // loadData(0, 3, 0) must equal entries 0, 1 and 2 laid end to end, and pos tracks where
        // each one should sit.
        byte[] joined = GameCanvas.resources[4].loadData(0, 3, 0);
        int pos = 0;
        for (int i = 0; i < count; i++) {
            int offset = 2 + count * 4 + BJGame.toShort(file[2 + i * 4], file[3 + i * 4]);
            int length = BJGame.toShort(file[4 + i * 4], file[5 + i * 4]);
            byte[] entry = GameCanvas.resources[4].loadData(i, 0);
            assertArrayEquals(Arrays.copyOfRange(file, offset, offset + length), entry);
            if (i < 3) {
                assertArrayEquals(entry, Arrays.copyOfRange(joined, pos, pos + length));
                pos += length;
            }
        }
        assertEquals(pos, joined.length);
        assertEquals(19, BJGame.toShort(GameCanvas.resources[0].firstEntry[2], GameCanvas.resources[0].firstEntry[3]));
        assertEquals(19, BJGame.toShort(GameCanvas.resources[0].secondEntry[0], GameCanvas.resources[0].secondEntry[1]));
    }

    @Test
    public void aMissingEntryIsNull() {
        // Entries a pack lacks give null, both for a single entry and for a run of three.
        assertNull(GameCanvas.resources[5].loadData(4, 0));
        assertNull(GameCanvas.resources[4].loadData(5, 3, 0));
    }

    @Test
    public void imagesKeepTheKeyPrefixAndTheRestIsDecrypted() throws Exception {
        Image title = GameCanvas.resources[3].loadImage(4);
        assertEquals(176, title.getWidth());
        assertEquals(208, title.getHeight());
        byte[] plain = GameCanvas.resources[3].loadData(4, 0);
        // xorKey is 0x5a only for the keyed load and is reset to 0 before any assertion, so a
        // failure cannot leave later reads keyed. With prefix 19, the first 19 bytes are the start
        // of pack 0's data, and the rest are the plain bytes XORed with 0x5a.
        Field xorKey = GameCanvas.class.getDeclaredField("xorKey");
        xorKey.setAccessible(true);
        xorKey.set(null, (byte) 0x5a);
        byte[] keyed = GameCanvas.resources[3].loadData(4, 19);
        xorKey.set(null, (byte) 0);
        assertArrayEquals(Arrays.copyOf(GameCanvas.resources[0].data, 19), Arrays.copyOf(keyed, 19));
        for (int i = 19; i < plain.length; i++) {
            assertEquals((byte) (plain[i] ^ 0x5a), keyed[i]);
        }
    }
}

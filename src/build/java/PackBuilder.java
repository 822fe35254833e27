/*
 * Builds each pack by gathering the numbered files of its folder into a sorted map and converting
 * each through read, which hands scripts to assemble (and assemble splits lines with tokens). It
 * then writes a header of little-endian shorts followed by the joined entry data. assemble makes
 * two passes over a script. The first finds the highest @ entry to size the offset table. The
 * second writes opcodes and arguments, noting label positions and placeholder offsets that are
 * patched once every label is known. Script offsets count from the script's first byte, table
 * included.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes the six resource packs "pack0" to "pack5" from the sources under a data folder, one
 * folder a pack and one file an entry, named by its index: .png is copied, .txt is a script
 * assembled with ScriptEngine's instruction table, .map is numbers (the first two written as
 * little-endian shorts, the rest as bytes) and .bytes is numbers written as bytes.
 * Usage: PackBuilder dataDir outputDir
 */
public class PackBuilder {

    /**
     * args[0] is the data folder and args[1] the output folder. Each pass builds one pack wholly
     * in memory and only then writes it, so an entry that throws leaves that pack's file
     * unwritten.
     */
    public static void main(String[] args) throws IOException {
        for (int pack = 0; pack < 6; pack++) {
            TreeMap<Integer, byte[]> entries = new TreeMap<>();
            // A pack whose folder is missing gets null from listFiles and is written with zero
            // entries.
            File[] files = new File(args[0], Integer.toString(pack)).listFiles();
            for (File file : files == null ? new File[0] : files) {
                String name = file.getName();
                int dot = name.indexOf('.');
                // The text before the first dot is the index, so 12.png is entry 12. Two files
                // sharing an index keep only whichever is listed later.
                entries.put(Integer.valueOf(name.substring(0, dot)), read(file, name.substring(dot + 1)));
            }
            // Gaps become empty entries: files 0 and 3 give a count of 4, with entries 1 and 2
            // zero bytes long.
            int count = entries.isEmpty() ? 0 : entries.lastKey() + 1;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            writeShort(out, count);
            for (int i = 0; i < count; i++) {
                byte[] entry = entries.getOrDefault(i, new byte[0]);
                // Offsets count from the start of the data, not of the file, which is how
                // ResourcePack reads them. Entries of 10 and 5 bytes get records (0, 10) and (10,
                // 5).
                writeShort(out, data.size());
                writeShort(out, entry.length);
                data.write(entry);
            }
            if (data.size() > 0xffff) {
                throw new IOException("pack " + pack + " is over 64 KB");
            }
            data.writeTo(out);
            try (FileOutputStream file = new FileOutputStream(new File(args[1], "pack" + pack))) {
                out.writeTo(file);
            }
        }
    }

    static byte[] read(File file, String kind) throws IOException {
        switch (kind) {
            case "png":
                return Files.readAllBytes(file.toPath());
            case "txt":
                return assemble(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8), file.getName());
            case "map":
            case "bytes":
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Numbers are split at any white space and read by Integer.decode, so 0x10 and #10
                // give 16 and 010 gives 8. An empty file leaves one empty token, which decode
                // rejects.
                String[] numbers = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim().split("\\s+");
                for (int i = 0; i < numbers.length; i++) {
                    int value = Integer.decode(numbers[i]);
                    if (kind.equals("map") && i < 2) {
                        writeShort(out, value);
                    } else {
                        // Only the low eight bits are kept, so 300 gives 44 and -1 gives 255.
                        out.write(value);
                    }
                }
                return out.toByteArray();
            default:
                throw new IOException("unknown kind of entry: " + file);
        }
    }

    /**
     * One instruction a line, "@n" opens entry n, "name:" is a label, "..." a string and # starts
     * a comment. A script with entries opens with their table; entries it leaves out end at once.
     */
    static byte[] assemble(List<String> lines, String source) throws IOException {
        // An opcode is the index of its OPS line, keyed by the name before the first space.
        Map<String, Integer> opcodes = new HashMap<>();
        for (int i = 0; i < ScriptEngine.OPS.length; i++) {
            opcodes.put(ScriptEngine.OPS[i].split(" ")[0], i);
        }
        int entryCount = 0;
        // This first pass finds the highest entry number, so the table's size, and with it every
        // code offset, is known before any code is written. @0 and @2 give three entries.
        for (String line : lines) {
            if (line.trim().startsWith("@")) {
                entryCount = Math.max(entryCount, Integer.parseInt(line.trim().substring(1)) + 1);
            }
        }
        int base = entryCount * 2;
        ByteArrayOutputStream code = new ByteArrayOutputStream();
        Map<Integer, Integer> entries = new HashMap<>();
        Map<String, Integer> labels = new HashMap<>();
        Map<Integer, String[]> fixups = new HashMap<>();
        for (int number = 1; number <= lines.size(); number++) {
            List<String> tokens = tokens(lines.get(number - 1));
            String where = source + ":" + number;
            if (tokens.isEmpty()) {
                continue;
            }
            String first = tokens.get(0);
            if (first.startsWith("@")) {
                entries.put(Integer.parseInt(first.substring(1)), base + code.size());
                continue;
            }
            // A label must stand alone on its line; loop: end 0 is read as the unknown instruction
            // loop:.
            if (first.endsWith(":") && tokens.size() == 1) {
                labels.put(first.substring(0, first.length() - 1), base + code.size());
                continue;
            }
            Integer op = opcodes.get(first);
            if (op == null) {
                throw new IOException(where + ": unknown instruction " + first);
            }
            String[] signature = ScriptEngine.OPS[op].split(" ");
            String kinds = signature.length > 1 ? signature[1] : "";
            // The letters after the name give the argument count, so if bchL needs exactly four.
            if (tokens.size() - 1 != kinds.length()) {
                throw new IOException(where + ": " + first + " takes " + kinds.length() + " arguments");
            }
            code.write(op);
            for (int i = 0; i < kinds.length(); i++) {
                String token = tokens.get(i + 1);
                char kind = kinds.charAt(i);
                if (kind == 's') {
                    if (!token.startsWith("\"")) {
                        throw new IOException(where + ": a string must be quoted: " + token);
                    }
                    // The quotes are dropped, and the length is in UTF-8 bytes, not characters:
                    // three Chinese characters give a length of 9.
                    byte[] text = token.substring(1, token.length() - 1).getBytes(StandardCharsets.UTF_8);
                    writeShort(code, text.length);
                    code.write(text);
                } else if (kind == 'c') {
                    if (token.length() != 1 || "<>=!".indexOf(token.charAt(0)) < 0) {
                        throw new IOException(where + ": not one of > < = !: " + token);
                    }
                    code.write(token.charAt(0));
                } else if (kind == 'L') {
                    // A label may come later in the script, so a zero is written now and its
                    // position remembered for patching once all labels are known.
                    fixups.put(base + code.size(), new String[] {token, where});
                    writeShort(code, 0);
                } else if (kind == 'b') {
                    code.write(Integer.decode(token));
                } else {
                    // h, and any letter not handled above, becomes a short; -1 is written FF FF.
                    writeShort(code, Integer.decode(token));
                }
            }
        }
        // Entries with no @ line point here, at an end 0 added after the code, so running them
        // returns 0 at once.
        int missingEntry = base + code.size();
        if (entries.size() < entryCount) {
            code.write(opcodes.get("end"));
            code.write(0);
        }
        byte[] bytes = new byte[base + code.size()];
        System.arraycopy(code.toByteArray(), 0, bytes, base, code.size());
        for (int n = 0; n < entryCount; n++) {
            int offset = entries.getOrDefault(n, missingEntry);
            bytes[n * 2] = (byte) offset;
            bytes[n * 2 + 1] = (byte) (offset >> 8);
        }
        // A label defined twice resolves to its later definition. Each placeholder gets the
        // label's offset, low byte first.
        for (Map.Entry<Integer, String[]> fixup : fixups.entrySet()) {
            String[] label = fixup.getValue();
            Integer target = labels.get(label[0]);
            if (target == null) {
                throw new IOException(label[1] + ": no label " + label[0]);
            }
            bytes[fixup.getKey()] = (byte) (int) target;
            bytes[fixup.getKey() + 1] = (byte) (target >> 8);
        }
        return bytes;
    }

    /** Splits a line at white space, keeping "..." whole and dropping a # comment. */
    static List<String> tokens(String line) {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '#') {
                break;
            } else if (c == '"') {
                int end = line.indexOf('"', i + 1);
                // Quoted tokens keep their quotes and inner spaces: showDialog 0 "a b" # x gives
                // showDialog, 0 and "a b".
                tokens.add(line.substring(i, end + 1));
                i = end + 1;
            } else {
                int end = i;
                while (end < line.length() && !Character.isWhitespace(line.charAt(end))) {
                    end++;
                }
                tokens.add(line.substring(i, end));
                i = end;
            }
        }
        return tokens;
    }

    /**
     * Low byte first. ByteArrayOutputStream keeps the low eight bits of each write, so only the
     * low 16 bits of value survive.
     */
    static void writeShort(ByteArrayOutputStream out, int value) {
        out.write(value);
        out.write(value >> 8);
    }
}

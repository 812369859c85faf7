/*
 * Converts binary record files between their DataInputStream layout and a comma-separated text
 * form, in both directions. The layout is chosen by the lowercased prefix of the file's base name,
 * and readRecords and writeRecord must keep the same field order for each prefix so a file
 * survives the round trip. Binary to text goes through readRecords into an array of lines, then
 * writeTextLine for each; text to binary splits the file into lines and calls writeRecord once per
 * line. Output goes to dstDir under the source base name with .txt or .bin, replacing any existing
 * file.
 */
package app.files;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class DataFileConverter {

    /**
     * Reads the binary records of the given file type as comma-separated text
     * lines. Returns null for an unknown file type.
     */
    private static String[] readRecords(DataInputStream in, String type) throws IOException {
        // Matching uses only the start of the lowercased name, so the .txt the caller appends does
        // not change which layout is read.
        String lower = type.toLowerCase();

        // Up to 200 records of a string, ten ints and one byte; an early end of file stops reading
        // and leaves the remaining slots null, which marks where the text output stops.
        if (lower.startsWith("đại lý")) {
            String[] result = new String[200];
            int i = 0;
            try {
                for (int j = 0; j < 200; j++) {
                    String line = "";
                    line = line + in.readUTF() + ",";
                    line = line + in.readInt() + ",";
                    line = line + in.readInt() + ",";
                    line = line + in.readInt() + ",";
                    line = line + in.readInt() + ",";
                    line = line + in.readInt() + ",";
                    line = line + in.readInt() + ",";
                    line = line + in.readInt() + ",";
                    line = line + in.readInt() + ",";
                    line = line + in.readInt() + ",";
                    line = line + in.readInt() + ",";
                    line = line + in.readByte();
                    // Each line ends in a comma and '\n', so the byte field is also followed by a
                    // comma.
                    line = line + ",\n";
                    result[i++] = line;
                }
            } catch (EOFException ignored) {
            }
            return result;
        } else if (lower.startsWith("trạm")) {
            String[] result = new String[100];
            int i = 0;
            for (int j = 0; j < 100; j++) {
                String line = "";
                line = line + in.readUTF() + ",";
                line = line + in.readInt() + ",";
                line = line + in.readInt() + ",";
                line = line + in.readInt() + ",";
                line = line + in.readInt() + ",";
                line = line + "\n";
                result[i++] = line;
            }
            return result;
        } else if (lower.startsWith("tàu") || lower.startsWith("_ships")) {
            String[] result = new String[100];
            int i = 0;
            try {
                for (int j = 0; j < 50; j++) {
                    String line = "";
                    line = line + in.readInt() + ",";
                    line = line + in.readInt() + ",";
                    line = line + in.readInt() + ",";
                    line = line + in.readInt() + ",";
                    line = line + in.readInt() + ",";
                    line = line + in.readInt() + ",";
                    line = line + in.readInt() + ",";
                    line = line + in.readInt() + ",";
                    line = line + in.readInt() + ",";
                    line = line + "\n";
                    result[i++] = line;
                }
            } catch (EOFException ignored) {
            }
            return result;
        } else if (lower.startsWith("tên")) {
            String[] result = new String[100];
            int total = in.readInt();
            result[0] = total + ",";
            int idx = 1;
            for (int i = 0; i < total; i++) {
                result[idx++] = in.readUTF() + ",";
            }
            return result;
        } else if (lower.startsWith("hệ thống")) {
            String[] result = new String[100];
            int i = 0;
            for (int j = 0; j < 22; j++) {
                String line = "";
                line = line + in.readUTF() + ",";
                line = line + in.readInt() + ",";
                line = line + in.readInt() + ",";
                line = line + in.readInt() + ",";
                line = line + in.readInt() + ",";
                line = line + in.readInt() + ",";
                line = line + in.readInt() + ",";
                line = line + in.readInt() + ",";
                line = line + in.readInt() + ",";

                int tmpCount = in.readInt();
                int[] tmp = new int[tmpCount];
                String tmpStr = tmp.length + ",";
                for (int t = 0; t < tmp.length; t++) {
                    tmp[t] = in.readInt();
                    tmpStr = tmpStr + tmp[t] + ",";
                }
                int[] orb = new int[in.readInt()];
                String orbStr = orb.length + ",";
                for (int t = 0; t < orb.length; t++) {
                    orb[t] = in.readInt();
                    orbStr = orbStr + orb[t] + ",";
                }

                tmpCount = in.readInt();
                String probeStr = "0,";
                // A count of zero or below writes "0," without reading any values.
                if (tmpCount > 0) {
                    int[] probe = new int[tmpCount];
                    probeStr = probe.length + ",";
                    for (int t = 0; t < probe.length; t++) {
                        probe[t] = in.readInt();
                        probeStr = probeStr + probe[t] + ",";
                    }
                }
                tmpCount = in.readInt();
                String astro = "0,";
                if (tmpCount > 0) {
                    int[] as = new int[tmpCount];
                    astro = as.length + ",";
                    for (int t = 0; t < as.length; t++) {
                        as[t] = in.readInt();
                        astro = astro + as[t] + ",";
                    }
                }

                line = line + tmpStr + orbStr + probeStr + astro + "\n";
                result[i++] = line;
            }
            return result;
        } else if (lower.startsWith("mục")) {
            String[] result = new String[176];
            int i = 0;
            for (int j = 0; j < 176; j++) {
                String line = "";
                int tmpCount = in.readInt();
                String tmpStr = "0,";
                if (tmpCount > 0) {
                    int[] tmp = new int[tmpCount];
                    tmpStr = tmp.length + ",";
                    for (int t = 0; t < tmpCount; t++) {
                        tmp[t] = in.readInt();
                        tmpStr = tmpStr + tmp[t] + ",";
                    }
                }

                tmpCount = in.readInt();
                String normal = "0,";
                if (tmpCount > 0) {
                    int[] ngay = new int[tmpCount];
                    normal = ngay.length + ",";
                    for (int t = 0; t < tmpCount; t++) {
                        ngay[t] = in.readInt();
                        normal = normal + ngay[t] + ",";
                    }
                }

                tmpCount = in.readInt();
                String festival = "0,";
                if (tmpCount > 0) {
                    int[] le = new int[tmpCount];
                    festival = le.length + ",";
                    for (int t = 0; t < tmpCount; t++) {
                        le[t] = in.readInt();
                        festival = festival + le[t] + ",";
                    }
                }

                line = line + tmpStr + normal + festival + "\n";
                result[i++] = line;
            }
            return result;
        }
        // An unknown prefix yields null, which the caller reports as an error.
        return null;
    }

    /**
     * Converts a binary data file into a comma-separated text file of the
     * same name in dstDir.
     */
    public static void convertBinaryToText(String src, String dstDir) {
        String name = src;
        int idx = src.lastIndexOf('/');
        if (idx >= 0) {
            name = name.substring(idx + 1);
        }
        idx = name.lastIndexOf('.');
        if (idx >= 0) {
            name = name.substring(0, idx);
        }
        name = name + ".txt";

        try {
            FileConnection srcFile = (FileConnection) Connector.open(src, Connector.READ);
            DataInputStream is = srcFile.openDataInputStream();
            String[] data = null;
            try {
                // An EOFException thrown while reading leaves data null, taking the same error
                // path as an unknown type.
                data = readRecords(is, name);
            } catch (EOFException ignored) {
            }
            if (data == null) {
                Main.Error("Không thể mở tập tin");
                is.close();
                srcFile.close();
                return;
            }

            // dstDir is joined directly to the name, so it must be a full file URL ending in '/'.
            FileConnection out = (FileConnection) Connector.open(dstDir + name);
            if (out.exists()) {
                out.delete();
            }
            out.create();

            DataOutputStream os = out.openDataOutputStream();
            try {
                // The loop ends at the first null slot: writeTextLine throws on it and the catch
                // swallows that exception. All lines before that slot are written.
                for (int i = 0; i < data.length; i++) {
                    writeTextLine(data[i], os);
                }
            } catch (NullPointerException ignored) {
            }
            os.close();
            out.close();
            is.close();
            srcFile.close();

            Main.Complite();
        } catch (Exception e) {
            Main.Error(e.toString());
        }
    }

    /**
     * Converts a comma-separated text file back into a binary data file of
     * the same name in dstDir, one record per line.
     */
    public static void convertTextToBinary(String src, String dstDir) {
        String name = src;
        int idx = src.lastIndexOf('/');
        if (idx >= 0) {
            name = name.substring(idx + 1);
        }
        idx = name.lastIndexOf('.');
        if (idx >= 0) {
            name = name.substring(0, idx);
        }
        name = name + ".bin";

        try {
            FileConnection srcFile = (FileConnection) Connector.open(src, Connector.READ);
            FileConnection out = (FileConnection) Connector.open(dstDir + name);
            if (out.exists()) {
                out.delete();
            }
            out.create();

            // The outer loop runs until i, the count of bytes consumed, reaches the file size;
            // each pass reads one line up to, but not including, '\n'.
            int length = (int) srcFile.fileSize();
            DataInputStream is = srcFile.openDataInputStream();
            DataOutputStream os = out.openDataOutputStream();
            char ch;
            int read;
            int i = 0;
            while (i < length) {
                ByteArrayOutputStream line = new ByteArrayOutputStream();
                // At end of stream read returns -1 and the pass ends with the bytes collected so
                // far, so a last line without '\n' is still converted.
                while ((read = is.read()) != -1) {
                    // The line's bytes are decoded as UTF-8, mirroring writeTextLine.
                    ch = (char) read;
                    i++;
                    if (ch != '\n') {
                        line.write(read);
                    } else {
                        break;
                    }
                }
                // A file ending in '\n' produces no empty trailing record, because i already
                // equals the size after that byte.
                writeRecord(os, new String(line.toByteArray(), "UTF-8"), name);
            }
            os.close();
            out.close();
            is.close();
            srcFile.close();

            Main.Complite();
        } catch (Exception e) {
            Main.Error(e.toString());
        }
    }

    /**
     * Writes the line as UTF-8, turns every '\n' into '\r', and appends '\n'. For example,
     * "a,1,\n" is written as the bytes of "a,1,\r\n".
     */
    private static void writeTextLine(String line, DataOutputStream os) throws IOException {
        byte[] text = line.getBytes("UTF-8");
        byte[] lin = new byte[text.length + 1];
        for (int i = 0; i < lin.length - 1; i++) {
            byte t = text[i];
            lin[i] = t;
            if (t == '\n') {
                lin[i] = '\r';
            }
        }
        lin[text.length] = '\n';
        os.write(lin, 0, lin.length);
    }

    /**
     * Splits one text line at its commas and writes the fields in the binary
     * layout of the given file type.
     */
    private static void writeRecord(DataOutputStream out, String record, String name) throws IOException {
        // Room for 200 fields; the field count i left after splitting is reused below as a running
        // index.
        String[] data = new String[200];
        int length = record.length();
        char b;
        String line = "";
        int i = 0;
        // A field is stored only when a comma ends it: empty fields between adjacent commas are
        // skipped and text after the last comma is dropped. So "a,1,,2,\r" splits into a, 1 and 2,
        // discarding the '\r' that writeTextLine put before '\n'.
        for (int j = 0; j < length; j++) {
            b = record.charAt(j);
            if (b != ',') {
                line = line + b;
            } else {
                if (line.length() > 0) {
                    data[i] = line;
                    i++;
                    line = "";
                }
            }
        }
        // Field positions mirror the read order of readRecords for the same prefix; a missing or
        // non-numeric field raises an exception that convertTextToBinary reports.
        if (name.toLowerCase().startsWith("đại lý")) {
            out.writeUTF(data[0]);
            out.writeInt(Integer.parseInt(data[1]));
            out.writeInt(Integer.parseInt(data[2]));
            out.writeInt(Integer.parseInt(data[3]));
            out.writeInt(Integer.parseInt(data[4]));
            out.writeInt(Integer.parseInt(data[5]));
            out.writeInt(Integer.parseInt(data[6]));
            out.writeInt(Integer.parseInt(data[7]));
            out.writeInt(Integer.parseInt(data[8]));
            out.writeInt(Integer.parseInt(data[9]));
            out.writeInt(Integer.parseInt(data[10]));
            // writeByte keeps only the low 8 bits of the parsed value.
            out.writeByte(Integer.parseInt(data[11]));
        }
        if (name.toLowerCase().startsWith("trạm")) {
            out.writeUTF(data[0]);
            out.writeInt(Integer.parseInt(data[1]));
            out.writeInt(Integer.parseInt(data[2]));
            out.writeInt(Integer.parseInt(data[3]));
            out.writeInt(Integer.parseInt(data[4]));
        }
        // The first line holds the count and parses as an int; later lines hold one name each and
        // fall back to writeUTF.
        if (name.toLowerCase().startsWith("tên")) {
            try {
                out.writeInt(Integer.parseInt(data[0]));
            } catch (NumberFormatException e) {
                out.writeUTF(data[0]);
            }
        }
        if (name.toLowerCase().startsWith("tàu") || name.toLowerCase().startsWith("_ships")) {
            out.writeInt(Integer.parseInt(data[0]));
            out.writeInt(Integer.parseInt(data[1]));
            out.writeInt(Integer.parseInt(data[2]));
            out.writeInt(Integer.parseInt(data[3]));
            out.writeInt(Integer.parseInt(data[4]));
            out.writeInt(Integer.parseInt(data[5]));
            out.writeInt(Integer.parseInt(data[6]));
            out.writeInt(Integer.parseInt(data[7]));
            out.writeInt(Integer.parseInt(data[8]));
        }
        if (name.toLowerCase().startsWith("hệ thống")) {
            out.writeUTF(data[0]);
            out.writeInt(Integer.parseInt(data[1]));
            out.writeInt(Integer.parseInt(data[2]));
            out.writeInt(Integer.parseInt(data[3]));
            out.writeInt(Integer.parseInt(data[4]));
            out.writeInt(Integer.parseInt(data[5]));
            out.writeInt(Integer.parseInt(data[6]));
            out.writeInt(Integer.parseInt(data[7]));
            out.writeInt(Integer.parseInt(data[8]));
            // The first list's length is field 9 and its values start at 10. With list lengths 2,
            // 0, 1 and 0, the lengths sit at fields 9, 12, 13 and 15 and the values at 10-11 and
            // 14.
            i = 10;

            int total = Integer.parseInt(data[9]);
            out.writeInt(total);
            for (int j = 0; j < total; j++) {
                out.writeInt(Integer.parseInt(data[j + i]));
            }
            i = i + total;

            total = Integer.parseInt(data[i]);
            out.writeInt(total);
            for (int j = 0; j < total; j++) {
                out.writeInt(Integer.parseInt(data[i + 1 + j]));
            }
            // i now indexes the last value of the second list, or its length when the list is
            // empty, so the ++i below lands on the next length.
            i = i + total;

            total = Integer.parseInt(data[++i]);
            out.writeInt(total);
            if (total > 0) {
                for (int j = 0; j < total; j++) {
                    out.writeInt(Integer.parseInt(data[i + 1 + j]));
                }
            }
            i = i + total;

            total = Integer.parseInt(data[++i]);
            out.writeInt(total);
            if (total > 0) {
                for (int j = 0; j < total; j++) {
                    out.writeInt(Integer.parseInt(data[i + 1 + j]));
                }
            }
        }
        if (name.toLowerCase().startsWith("mục")) {
            // Same scheme starting at field 0: list lengths 1, 2 and 0 sit at fields 0, 2 and 5,
            // with the values at 1 and 3-4.
            int total = Integer.parseInt(data[0]);
            out.writeInt(total);
            i = 1;
            if (total > 0) {
                for (int j = 0; j < total; j++) {
                    out.writeInt(Integer.parseInt(data[j + i]));
                }
            }
            i = i + total;
            total = Integer.parseInt(data[i]);
            out.writeInt(total);
            if (total > 0) {
                for (int j = 0; j < total; j++) {
                    out.writeInt(Integer.parseInt(data[i + 1 + j]));
                }
            }
            i = i + total;
            total = Integer.parseInt(data[++i]);
            out.writeInt(total);
            if (total > 0) {
                for (int j = 0; j < total; j++) {
                    out.writeInt(Integer.parseInt(data[i + 1 + j]));
                }
            }
        }
    }
}

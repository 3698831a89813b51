/*
 * Turns JSON byte payloads holding "vid" and "ip" keys into tuples, packs and unpacks an 8-byte
 * column of two ints, and converts dotted IPv4 strings to and from a packed int. The parsing
 * methods log any exception and return null instead of throwing.
 */
package ai.hybrid.places.models;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.hadoop.hbase.util.Bytes;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

import scala.Tuple2;

public class ProviderDataUtil {
    private final static Logger LOG = LogManager.getLogger(ProviderDataUtil.class);
    private final static JsonParser PARSER = new JsonParser();

    private final static String VID = "vid";
    private final static String IP = "ip";

    /**
     * Parse cut-string (only ip and vid)
     */
    public static Tuple2<String, Integer> parseJsonIpAsInt(byte[] bytes) {
        try {
            JsonObject json = PARSER.parse(Bytes.toString(bytes)).getAsJsonObject();
            // A payload missing either key yields null without logging.
            if (!json.has(VID) || !json.has(IP)) {
                return null;
            }
            // An ip with the wrong octet count or an out-of-range octet stores -1 in the tuple,
            // while a non-numeric octet throws and the method returns null.
            return new Tuple2<>(json.getAsJsonPrimitive(VID).getAsString(), convertIp(json.getAsJsonPrimitive(IP).getAsString()));
        } catch (Exception e) {
            LOG.error(e);
            return null;
        }
    }

    public static Tuple2<String, String> parseJson(byte[] bytes) {
        try {
            JsonObject json = PARSER.parse(Bytes.toString(bytes)).getAsJsonObject();
            if (!json.has(VID) || !json.has(IP)) {
                return null;
            }
            return new Tuple2<>(json.getAsJsonPrimitive(VID).getAsString(), json.getAsJsonPrimitive(IP).getAsString());
        } catch (Exception e) {
            LOG.error(e);
            return null;
        }
    }

    /**
     * Compose into single array with (4+4) bytes length;
     */
    public static byte[] getColumn(int ip, int daysNum) {
        // Bytes 0-3 hold ip and bytes 4-7 hold daysNum, each big-endian, so getColumn(byte[])
        // reads them back at the same offsets.
        byte[] column = new byte[8];
        System.arraycopy(Bytes.toBytes(ip), 0, column, 0, 4);
        System.arraycopy(Bytes.toBytes(daysNum), 0, column, 4, 4);
        return column;
    }

    public static Tuple2<Integer, Integer> getColumn(byte[] column) {
        return new Tuple2<>(Bytes.toInt(column, 0, 4), Bytes.toInt(column, 4, 4));
    }

    /**
     * Packs a dotted IPv4 address into an int, -1 if malformed.
     */
    public static int convertIp(String ip) {
        String[] octets = ip.split("\\.");
        if (octets.length != 4) {
            return -1;
        }
        int addr = 0;
        for (int i = 0; i < 4; i++) {
            int n = Integer.parseInt(octets[i]);
            // A non-numeric octet throws NumberFormatException to the caller instead of returning
            // -1.
            if (n <= -1 || n > 255) {
                return -1;
            }
            addr = addr | ((n & 0xFF) << 8 * (3 - i));
        }
        return addr;
    }
    public static String convertIp(int ip) {
        if (ip == -1) {
            return null;
        }
        StringBuilder str = new StringBuilder();
        for (int j = 0; j < 4; j++) {
            // The unsigned shift and mask take each byte as 0..255 from high to low, e.g.
            // 0x0A000001 builds "10.0.0.1." and the trailing dot is then cut.
            str.append(ip >>> 8 * (3 - j) & 255).append(".");
        }
        return str.substring(0, str.length() - 1);
    }
}

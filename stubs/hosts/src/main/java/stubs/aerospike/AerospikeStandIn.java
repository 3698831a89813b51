// Stand-in for the Aerospike server, used only by this project's local runs: answers the
// aerospike-client 4.4.20 on 127.0.0.1 (info requests, single-record reads/writes/operate with
// list append, scans) and keeps records in memory. Own code, written from what the client sends.
package stubs.aerospike;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AerospikeStandIn {

    private static final long EPOCH = 1262304000L; // 2010-01-01, the base of record void times
    private static final int OK = 0, NOT_FOUND = 2, GEN_ERROR = 3, PARAM_ERROR = 4, EXISTS = 5, BIN_TYPE = 12;
    private static final int LIST = 20, INTEGER = 1;

    private static final Map<String, Rec> RECORDS = new LinkedHashMap<>();
    private static final Set<String> NAMESPACES = new LinkedHashSet<>(Arrays.asList("visitorAudience", "test"));
    private static int port = 3000;

    static class Rec {
        String ns;
        String set;
        byte[] digest;
        byte[] key;
        int gen;
        int voidTime;
        Map<String, byte[]> bins = new LinkedHashMap<>(); // particle type byte followed by the value
    }

    public static void main(String[] args) throws IOException {
        if (args.length > 0) {
            port = Integer.parseInt(args[0]);
        }
        NAMESPACES.addAll(Arrays.asList(args).subList(Math.min(1, args.length), args.length));
        ServerSocket server = new ServerSocket(port, 100, InetAddress.getByName("127.0.0.1"));
        System.out.println("Aerospike stand-in listening on 127.0.0.1:" + port + " namespaces " + NAMESPACES);
        while (true) {
            Socket socket = server.accept();
            Thread thread = new Thread(() -> serve(socket));
            thread.setDaemon(true);
            thread.start();
        }
    }

    private static void serve(Socket socket) {
        try (Socket s = socket) {
            s.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                long header = in.readLong();
                int type = (int) (header >>> 48) & 0xff;
                byte[] body = new byte[(int) (header & 0xffffffffffffL)];
                in.readFully(body);
                if (type == 1) {
                    out.write(proto(1, info(new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8)));
                } else if (type == 3) {
                    synchronized (RECORDS) {
                        out.write(message(ByteBuffer.wrap(body)));
                    }
                } else {
                    return;
                }
                out.flush();
            }
        } catch (IOException e) {
            // client went away
        }
    }

    private static byte[] proto(int type, byte[] body) {
        ByteBuffer b = ByteBuffer.allocate(8 + body.length);
        b.putLong((2L << 56) | ((long) type << 48) | body.length).put(body);
        return b.array();
    }

    private static String info(String request) {
        StringBuilder sb = new StringBuilder();
        for (String name : request.split("\n")) {
            if (!name.isEmpty()) {
                sb.append(name).append('\t').append(infoValue(name)).append('\n');
            }
        }
        return sb.toString();
    }

    private static String infoValue(String name) {
        byte[] all = new byte[4096 / 8];
        Arrays.fill(all, (byte) 0xff);
        String bitmap = Base64.getEncoder().encodeToString(all);
        StringBuilder sb = new StringBuilder();
        switch (name) {
            case "node":
                return "BB9000000000001";
            case "features":
                return "peers;float;cdt-list;cdt-map;batch-index;pipelining;geo";
            case "partition-generation":
            case "peers-generation":
            case "rebalance-generation":
                return "1";
            case "cluster-name":
                return "stand-in";
            case "service-clear-std":
                return "127.0.0.1:" + port;
            case "peers-clear-std":
                return "1," + port + ",[]";
            case "replicas":
            case "replicas-all":
            case "replicas-master":
                for (String ns : NAMESPACES) {
                    String prefix = name.equals("replicas") ? "0,1," : name.equals("replicas-all") ? "1," : "";
                    sb.append(sb.length() > 0 ? ";" : "").append(ns).append(':').append(prefix).append(bitmap);
                }
                return sb.toString();
            default:
                return "";
        }
    }

    // One AS_MSG request: header, fields (namespace, set, key, digest), operations.
    private static byte[] message(ByteBuffer b) throws IOException {
        int info1 = b.get(1) & 0xff, info2 = b.get(2) & 0xff, info3 = b.get(3) & 0xff;
        int gen = b.getInt(6), ttl = b.getInt(10), nFields = b.getShort(18) & 0xffff, nOps = b.getShort(20) & 0xffff;
        b.position(22);
        byte[][] fields = new byte[64][];
        for (int i = 0; i < nFields; i++) {
            byte[] f = new byte[b.getInt() - 1];
            int type = b.get() & 0xff;
            b.get(f);
            if (type < fields.length) {
                fields[type] = f;
            }
        }
        List<Object[]> ops = new ArrayList<>(); // {op, name, particle type + value}
        for (int i = 0; i < nOps; i++) {
            int size = b.getInt();
            int op = b.get() & 0xff, type = b.get() & 0xff;
            b.get();
            byte[] name = new byte[b.get() & 0xff];
            b.get(name);
            byte[] value = new byte[size - 4 - name.length + 1];
            value[0] = (byte) type;
            b.get(value, 1, value.length - 1);
            ops.add(new Object[] {op, new String(name, StandardCharsets.UTF_8), value});
        }
        String ns = new String(fields[0], StandardCharsets.UTF_8);
        String set = fields[1] == null || fields[1].length == 0 ? null : new String(fields[1], StandardCharsets.UTF_8);
        if (fields[4] == null) {
            return scan(ns, set, info1, ops);
        }
        String id = ns + ":" + Base64.getEncoder().encodeToString(fields[4]);
        Rec rec = RECORDS.get(id);
        int now = (int) (System.currentTimeMillis() / 1000 - EPOCH);
        if (rec != null && rec.voidTime != 0 && rec.voidTime <= now) {
            RECORDS.remove(id);
            rec = null;
        }
        if ((info2 & 1) == 0) {
            if (rec == null) {
                return reply(NOT_FOUND, 0, 0, 0, null, null);
            }
            return reply(OK, rec.gen, rec.voidTime, 0, null, (info1 & 32) != 0 ? null : read(rec, info1, ops));
        }
        if (rec != null && ((info2 & 32) != 0)) {
            return reply(EXISTS, rec.gen, rec.voidTime, 0, null, null);
        }
        if (rec != null && (((info2 & 4) != 0 && gen != rec.gen) || ((info2 & 8) != 0 && gen <= rec.gen))) {
            return reply(GEN_ERROR, rec.gen, rec.voidTime, 0, null, null);
        }
        if (rec == null && ((info3 & (8 | 32)) != 0 || (info2 & 2) != 0)) {
            return reply(NOT_FOUND, 0, 0, 0, null, null);
        }
        if ((info2 & 2) != 0) {
            RECORDS.remove(id);
            return reply(OK, 0, 0, 0, null, null);
        }
        Rec next = new Rec();
        next.ns = ns;
        next.set = set != null ? set : rec != null ? rec.set : null;
        next.digest = fields[4];
        next.key = fields[2] != null ? fields[2] : rec != null ? rec.key : null;
        next.gen = rec == null ? 1 : rec.gen + 1;
        next.voidTime = ttl > 0 ? now + ttl : ttl == -2 && rec != null ? rec.voidTime : 0;
        if (rec != null && (info3 & (16 | 32)) == 0) {
            next.bins.putAll(rec.bins);
        }
        List<byte[]> out = new ArrayList<>();
        for (Object[] op : ops) {
            String name = (String) op[1];
            byte[] value = (byte[]) op[2];
            byte[] old = next.bins.get(name);
            byte[] result = null;
            switch ((Integer) op[0]) {
                case 1: // read
                    out.addAll(read(next, name.isEmpty() ? 2 : 1, name.isEmpty() ? new ArrayList<>() : Collections.singletonList(op)));
                    continue;
                case 2: // write, a null value removes the bin
                    if (value[0] == 0) {
                        next.bins.remove(name);
                    } else {
                        next.bins.put(name, value);
                    }
                    break;
                case 4: // CDT list modify
                    if (old != null && old[0] != LIST) {
                        return reply(BIN_TYPE, 0, 0, 0, null, null);
                    }
                    List<byte[]> list = old == null ? new ArrayList<>() : items(ByteBuffer.wrap(old, 1, old.length - 1));
                    ByteBuffer cdt = ByteBuffer.wrap(value, 1, value.length - 1);
                    int command = cdt.getShort();
                    List<byte[]> args = items(cdt);
                    if (command == 1) {
                        list.add(args.get(0));
                    } else if (command == 2) {
                        list.addAll(items(ByteBuffer.wrap(args.get(0))));
                    } else {
                        return reply(PARAM_ERROR, 0, 0, 0, null, null);
                    }
                    next.bins.put(name, packList(list));
                    result = ByteBuffer.allocate(9).put((byte) INTEGER).putLong(list.size()).array();
                    break;
                case 5: // increment
                    long sum = ByteBuffer.wrap(value, 1, 8).getLong() + (old == null ? 0 : ByteBuffer.wrap(old, 1, 8).getLong());
                    next.bins.put(name, ByteBuffer.allocate(9).put((byte) INTEGER).putLong(sum).array());
                    break;
                case 9: // string append
                case 10: // string prepend
                    byte[] first = (Integer) op[0] == 9 && old != null ? old : value;
                    byte[] second = first == value ? old : value;
                    ByteArrayOutputStream joined = new ByteArrayOutputStream();
                    joined.write(first);
                    if (second != null) {
                        joined.write(second, 1, second.length - 1);
                    }
                    next.bins.put(name, joined.toByteArray());
                    break;
                case 11: // touch
                    break;
                case 14: // delete record
                    next.bins.clear();
                    break;
                default:
                    return reply(PARAM_ERROR, 0, 0, 0, null, null);
            }
            if (result != null || (info2 & 128) != 0) {
                out.add(op(name, result == null ? new byte[] {0} : result));
            }
        }
        if (next.bins.isEmpty()) {
            RECORDS.remove(id);
        } else {
            RECORDS.put(id, next);
        }
        return reply(OK, next.gen, next.voidTime, 0, null, out);
    }

    private static List<byte[]> read(Rec rec, int info1, List<Object[]> ops) {
        List<byte[]> out = new ArrayList<>();
        if ((info1 & 2) != 0 || ops.isEmpty()) {
            rec.bins.forEach((name, value) -> out.add(op(name, value)));
        } else {
            for (Object[] op : ops) {
                byte[] value = rec.bins.get((String) op[1]);
                if (value != null) {
                    out.add(op((String) op[1], value));
                }
            }
        }
        return out;
    }

    private static byte[] scan(String ns, String set, int info1, List<Object[]> ops) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Rec rec : RECORDS.values()) {
            if (rec.ns.equals(ns) && (set == null || set.equals(rec.set))) {
                List<byte[]> fields = new ArrayList<>();
                fields.add(field(0, ns.getBytes(StandardCharsets.UTF_8)));
                if (rec.set != null) {
                    fields.add(field(1, rec.set.getBytes(StandardCharsets.UTF_8)));
                }
                if (rec.key != null) {
                    fields.add(field(2, rec.key));
                }
                fields.add(field(4, rec.digest));
                out.write(reply(OK, rec.gen, rec.voidTime, 0, fields, (info1 & 32) != 0 ? null : read(rec, info1, ops)));
            }
        }
        out.write(reply(OK, 0, 0, 1, null, null));
        return out.toByteArray();
    }

    private static byte[] field(int type, byte[] data) {
        return ByteBuffer.allocate(5 + data.length).putInt(data.length + 1).put((byte) type).put(data).array();
    }

    private static byte[] op(String name, byte[] value) {
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(8 + n.length + value.length - 1).putInt(4 + n.length + value.length - 1)
                .put((byte) 1).put(value[0]).put((byte) 0).put((byte) n.length).put(n).put(value, 1, value.length - 1).array();
    }

    private static byte[] reply(int code, int gen, int voidTime, int info3, List<byte[]> fields, List<byte[]> ops) throws IOException {
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        for (byte[] part : fields == null ? new ArrayList<byte[]>() : fields) {
            rest.write(part);
        }
        for (byte[] part : ops == null ? new ArrayList<byte[]>() : ops) {
            rest.write(part);
        }
        ByteBuffer b = ByteBuffer.allocate(22 + rest.size());
        b.put((byte) 22).put((byte) 0).put((byte) 0).put((byte) info3).put((byte) 0).put((byte) code)
                .putInt(gen).putInt(voidTime).putInt(0)
                .putShort((short) (fields == null ? 0 : fields.size())).putShort((short) (ops == null ? 0 : ops.size()))
                .put(rest.toByteArray());
        return proto(3, b.array());
    }

    // msgpack: the raw elements of the array at the buffer's position
    private static List<byte[]> items(ByteBuffer b) {
        int h = b.get() & 0xff;
        int count = h >= 0x90 && h <= 0x9f ? h & 0x0f : h == 0xdc ? b.getShort() & 0xffff : b.getInt();
        List<byte[]> items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int start = b.position();
            skip(b);
            items.add(Arrays.copyOfRange(b.array(), start, b.position()));
        }
        return items;
    }

    private static void skip(ByteBuffer b) {
        int h = b.get() & 0xff;
        int n = 0, len = 0;
        if (h <= 0x7f || h >= 0xe0 || h == 0xc0 || h == 0xc2 || h == 0xc3) {
            return;
        } else if (h >= 0x80 && h <= 0x8f) {
            n = (h & 0x0f) * 2;
        } else if (h >= 0x90 && h <= 0x9f) {
            n = h & 0x0f;
        } else if (h >= 0xa0 && h <= 0xbf) {
            len = h & 0x1f;
        } else if (h == 0xc4 || h == 0xd9) {
            len = b.get() & 0xff;
        } else if (h == 0xc5 || h == 0xda) {
            len = b.getShort() & 0xffff;
        } else if (h == 0xc6 || h == 0xdb) {
            len = b.getInt();
        } else if (h == 0xc7 || h == 0xc8 || h == 0xc9) {
            len = (h == 0xc7 ? b.get() & 0xff : h == 0xc8 ? b.getShort() & 0xffff : b.getInt()) + 1;
        } else if (h == 0xdc || h == 0xdd) {
            n = h == 0xdc ? b.getShort() & 0xffff : b.getInt();
        } else if (h == 0xde || h == 0xdf) {
            n = (h == 0xde ? b.getShort() & 0xffff : b.getInt()) * 2;
        } else if (h >= 0xd4 && h <= 0xd8) {
            len = (1 << (h - 0xd4)) + 1;
        } else {
            len = new int[] {4, 8, 1, 2, 4, 8, 1, 2, 4, 8}[h - 0xca]; // float, double, uint8..64, int8..64
        }
        b.position(b.position() + len);
        for (int i = 0; i < n; i++) {
            skip(b);
        }
    }

    private static byte[] packList(List<byte[]> list) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(LIST);
        if (list.size() < 16) {
            out.write(0x90 | list.size());
        } else {
            out.write(0xdd);
            out.write(ByteBuffer.allocate(4).putInt(list.size()).array());
        }
        for (byte[] item : list) {
            out.write(item);
        }
        return out.toByteArray();
    }
}

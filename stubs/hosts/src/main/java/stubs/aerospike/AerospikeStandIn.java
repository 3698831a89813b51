// Stand-in for the Aerospike server, used only by this project's local runs: answers the
// aerospike-client 4.4.20 on 127.0.0.1 (info requests, single-record reads and operate with
// list append and put) and keeps records in memory. Own code, written from what the client sends.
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
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AerospikeStandIn {

    private static final int OK = 0, NOT_FOUND = 2;
    private static final int LIST = 20, INTEGER = 1;

    // record id (namespace and digest) -> bins (particle type byte followed by the value)
    private static final Map<String, Map<String, byte[]>> RECORDS = new LinkedHashMap<>();
    private static final Set<String> NAMESPACES = new LinkedHashSet<>(Arrays.asList("visitorAudience", "test"));
    private static int port = 3000;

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
        switch (name) {
            case "node":
                return "BB9000000000001";
            case "features":
                return "peers";
            case "partition-generation":
            case "peers-generation":
                return "1";
            case "peers-clear-std":
                return "1," + port + ",[]";
            case "replicas-all":
                byte[] all = new byte[4096 / 8];
                Arrays.fill(all, (byte) 0xff);
                String bitmap = Base64.getEncoder().encodeToString(all);
                StringBuilder sb = new StringBuilder();
                for (String ns : NAMESPACES) {
                    sb.append(sb.length() > 0 ? ";" : "").append(ns).append(":1,").append(bitmap);
                }
                return sb.toString();
            default:
                return "";
        }
    }

    // One AS_MSG request: header, fields (namespace, digest), operations (list append items, put).
    private static byte[] message(ByteBuffer b) throws IOException {
        int info2 = b.get(2) & 0xff, nFields = b.getShort(18) & 0xffff, nOps = b.getShort(20) & 0xffff;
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
        String id = new String(fields[0], StandardCharsets.UTF_8) + ":" + Base64.getEncoder().encodeToString(fields[4]);
        List<byte[]> out = new ArrayList<>();
        // Any request without this flag gets every bin of the record, whatever bins it names. An
        // Aerospike server returns only the named bins when a request lists some.
        if ((info2 & 1) == 0) { // read of all bins
            Map<String, byte[]> bins = RECORDS.get(id);
            if (bins == null) {
                return reply(NOT_FOUND, out);
            }
            bins.forEach((name, value) -> out.add(op(name, value)));
            return reply(OK, out);
        }
        Map<String, byte[]> bins = RECORDS.computeIfAbsent(id, k -> new LinkedHashMap<>());
        for (int i = 0; i < nOps; i++) {
            int size = b.getInt();
            int op = b.get() & 0xff, type = b.get() & 0xff;
            b.get();
            byte[] n = new byte[b.get() & 0xff];
            b.get(n);
            String name = new String(n, StandardCharsets.UTF_8);
            byte[] value = new byte[size - 4 - n.length + 1];
            value[0] = (byte) type;
            b.get(value, 1, value.length - 1);
            if (op == 4) { // CDT list modify: append items
                byte[] old = bins.get(name);
                List<byte[]> list = old == null ? new ArrayList<>() : items(ByteBuffer.wrap(old, 1, old.length - 1));
                list.addAll(items(ByteBuffer.wrap(value, 4, value.length - 4))); // after the command and the one-argument array header
                bins.put(name, packList(list));
                out.add(op(name, ByteBuffer.allocate(9).put((byte) INTEGER).putLong(list.size()).array()));
            } else { // write
                // Every operation other than the list one is stored as a bin write, whereas an
                // Aerospike server carries out the operation it names, such as a read.
                bins.put(name, value);
            }
        }
        return reply(OK, out);
    }

    private static byte[] op(String name, byte[] value) {
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(8 + n.length + value.length - 1).putInt(4 + n.length + value.length - 1)
                .put((byte) 1).put(value[0]).put((byte) 0).put((byte) n.length).put(n).put(value, 1, value.length - 1).array();
    }

    private static byte[] reply(int code, List<byte[]> ops) throws IOException {
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        for (byte[] part : ops) {
            rest.write(part);
        }
        ByteBuffer b = ByteBuffer.allocate(22 + rest.size());
        b.put((byte) 22).put((byte) 0).put((byte) 0).put((byte) 0).put((byte) 0).put((byte) code)
                .putInt(0).putInt(0).putInt(0).putShort((short) 0).putShort((short) ops.size())
                .put(rest.toByteArray());
        return proto(3, b.array());
    }

    // msgpack: the raw elements (integers) of the array at the buffer's position
    private static List<byte[]> items(ByteBuffer b) {
        int h = b.get() & 0xff;
        int count = h >= 0x90 && h <= 0x9f ? h & 0x0f : h == 0xdc ? b.getShort() & 0xffff : b.getInt();
        List<byte[]> items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int start = b.position();
            int t = b.get() & 0xff;
            if (t >= 0xcc && t <= 0xd3) { // uint8..64, int8..64; others are fixints
                b.position(b.position() + new int[] {1, 2, 4, 8, 1, 2, 4, 8}[t - 0xcc]);
            }
            items.add(Arrays.copyOfRange(b.array(), start, b.position()));
        }
        return items;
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

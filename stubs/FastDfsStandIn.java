/*
 * Stand-in for a FastDFS tracker and storage server, for running and testing the library on one
 * machine. It is not FastDFS: one process answers the tracker and storage commands that the
 * client library sends (active test, quit, query store, query fetch, query update, upload appender
 * file, download, delete, append, modify) and keeps the files on disk under DIR/<group>/.
 *
 * Run: java stubs/FastDfsStandIn.java PORT DIR
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class FastDfsStandIn {
    static final byte RESP = 100, QUIT = 82, ACTIVE_TEST = 111;
    static final byte QUERY_STORE = 101, QUERY_FETCH = 102, QUERY_UPDATE = 103, QUERY_STORE_GROUP = 104;
    static final byte UPLOAD_APPENDER = 23, DOWNLOAD = 14, DELETE = 12, APPEND = 24, MODIFY = 34;
    static final byte ENOENT = 2, EINVAL = 22;
    static final int GROUP_LEN = 16, IP_LEN = 15;
    static final String DEFAULT_GROUP = "group1";

    static int port;
    static File dataDir;
    /** The store path index handed out by a store query names the group the upload goes to. */
    static final CopyOnWriteArrayList<String> groups = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        port = Integer.parseInt(args[0]);
        dataDir = new File(args[1]);
        dataDir.mkdirs();
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("FastDFS stand-in listening on 127.0.0.1:" + port + ", data in " + dataDir);
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            }
        }
    }

    static void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                long bodyLength;
                try {
                    bodyLength = in.readLong();
                } catch (EOFException e) {
                    return;
                }
                byte cmd = in.readByte();
                in.readByte();
                if (cmd == QUIT) {
                    return;
                }
                handle(cmd, bodyLength, in, out);
                out.flush();
            }
        } catch (IOException e) {
            System.err.println("connection ended: " + e);
        }
    }

    static void handle(byte cmd, long bodyLength, DataInputStream in, OutputStream out) throws IOException {
        switch (cmd) {
            case ACTIVE_TEST:
                reply(out, 0, new byte[0]);
                return;
            case QUERY_STORE:
            case QUERY_STORE_GROUP: {
                String group = cmd == QUERY_STORE ? DEFAULT_GROUP : field(readBytes(in, GROUP_LEN));
                groups.addIfAbsent(group);
                ByteBuffer body = storageAddress(group, 40);
                body.put((byte) groups.indexOf(group));
                reply(out, 0, body.array());
                return;
            }
            case QUERY_FETCH:
            case QUERY_UPDATE: {
                String group = field(readBytes(in, GROUP_LEN));
                readBytes(in, bodyLength - GROUP_LEN);
                reply(out, 0, storageAddress(group, 39).array());
                return;
            }
            case UPLOAD_APPENDER: {
                int pathIndex = in.readUnsignedByte();
                long size = in.readLong();
                String ext = field(readBytes(in, 6));
                String group = pathIndex < groups.size() ? groups.get(pathIndex) : DEFAULT_GROUP;
                // The random name always sits directly under M00/00/00. A FastDFS storage spreads
                // files over two levels of subdirectories and builds the name itself.
                String name = "M00/00/00/" + UUID.randomUUID().toString().replace("-", "")
                        + (ext.isEmpty() ? "" : "." + ext);
                File file = file(group, name);
                file.getParentFile().mkdirs();
                try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
                    copy(in, f, size);
                }
                byte[] body = new byte[GROUP_LEN + name.length()];
                put(body, 0, group);
                put(body, GROUP_LEN, name);
                reply(out, 0, body);
                return;
            }
            case DOWNLOAD: {
                long offset = in.readLong();
                long count = in.readLong();
                String group = field(readBytes(in, GROUP_LEN));
                File file = file(group, text(readBytes(in, bodyLength - 16 - GROUP_LEN)));
                if (!file.isFile()) {
                    reply(out, ENOENT, new byte[0]);
                    return;
                }
                byte[] data;
                synchronized (FastDfsStandIn.class) {
                    try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
                        long length = count == 0 ? f.length() - offset : count;
                        if (offset > f.length() || length < 0 || offset + length > f.length()) {
                            reply(out, EINVAL, new byte[0]);
                            return;
                        }
                        data = new byte[(int) length];
                        f.seek(offset);
                        f.readFully(data);
                    }
                }
                reply(out, 0, data);
                return;
            }
            case DELETE: {
                String group = field(readBytes(in, GROUP_LEN));
                File file = file(group, text(readBytes(in, bodyLength - GROUP_LEN)));
                reply(out, file.isFile() && file.delete() ? 0 : ENOENT, new byte[0]);
                return;
            }
            case APPEND:
            case MODIFY: {
                int nameLength = (int) in.readLong();
                long offset = cmd == MODIFY ? in.readLong() : -1;
                long size = in.readLong();
                // A name found in any group's folder is used. A FastDFS storage looks only in its
                // own group.
                File file = find(text(readBytes(in, nameLength)));
                byte status;
                synchronized (FastDfsStandIn.class) {
                    status = file == null ? ENOENT : offset > file.length() ? EINVAL : 0;
                    if (status == 0) {
                        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
                            f.seek(offset < 0 ? f.length() : offset);
                            copy(in, f, size);
                        }
                    } else {
                        readBytes(in, size);
                    }
                }
                reply(out, status, new byte[0]);
                return;
            }
            default:
                // Any other command gets EINVAL here, including a plain non-appender upload, which
                // a FastDFS storage accepts.
                readBytes(in, bodyLength);
                reply(out, EINVAL, new byte[0]);
        }
    }

    static File file(String group, String name) {
        return new File(new File(dataDir, group), name);
    }

    /** Append and modify name no group: the file is looked for in every group's folder. */
    static File find(String name) {
        File[] groupDirs = dataDir.listFiles(File::isDirectory);
        for (File groupDir : groupDirs == null ? new File[0] : groupDirs) {
            File file = new File(groupDir, name);
            if (file.isFile()) {
                return file;
            }
        }
        return null;
    }

    /** group(16) + ip(15) + port(8), in a buffer of the given length. */
    static ByteBuffer storageAddress(String group, int length) {
        byte[] body = new byte[length];
        put(body, 0, group);
        // The storage address is always the loopback address and this same port. A FastDFS tracker
        // returns the address each storage registered with.
        put(body, GROUP_LEN, "127.0.0.1");
        ByteBuffer buffer = ByteBuffer.wrap(body);
        buffer.position(GROUP_LEN + IP_LEN);
        buffer.putLong(port);
        return buffer;
    }

    static void reply(OutputStream out, int status, byte[] body) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(10);
        header.putLong(status == 0 ? body.length : 0).put(RESP).put((byte) status);
        out.write(header.array());
        if (status == 0) {
            out.write(body);
        }
    }

    static void copy(InputStream in, RandomAccessFile f, long size) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        while (size > 0) {
            int n = in.read(buffer, 0, (int) Math.min(buffer.length, size));
            if (n < 0) {
                throw new EOFException();
            }
            f.write(buffer, 0, n);
            size -= n;
        }
    }

    static byte[] readBytes(DataInputStream in, long length) throws IOException {
        byte[] bytes = new byte[(int) length];
        in.readFully(bytes);
        return bytes;
    }

    static void put(byte[] target, int offset, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(bytes, 0, target, offset, bytes.length);
    }

    /** A fixed-length field, zero padded. */
    static String field(byte[] bytes) {
        int end = 0;
        while (end < bytes.length && bytes[end] != 0) {
            end++;
        }
        return text(Arrays.copyOf(bytes, end));
    }

    static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }
}

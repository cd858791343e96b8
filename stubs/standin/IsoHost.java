package standin;

import fenvevel.jpos.iso.ISOException;
import fenvevel.jpos.iso.ISOMsg;
import fenvevel.jpos.iso.ISOUtil;
import fenvevel.jpos.iso.packager.GenericPackager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;

/**
 * STAND-IN for the acquirer's ISO 8583 host, which can't be had here. A TCP server on 127.0.0.1
 * that reads the frames MsChannel writes (2-byte big-endian length, 5-byte TPDU, the message
 * packed with the project's packager file) and the ciphered frames LibOps.formatCryptoMsg builds
 * (TPDU 7000030000, kin, offset, msg_l, chk, then the message under 3DES CBC with the key and IV
 * given for that kin). Each request gets a plain reply computed from it: MTI + 10, the request's
 * fields echoed, time and date from the clock, an RRN and an approval code of its own, and a
 * response code: "87" when chk does not match, "13" for a zero amount, "00" otherwise. It stays
 * silent for the MTIs it is told to.
 */
public class IsoHost implements AutoCloseable {

    private static final byte[] CRYPTO_TPDU = ISOUtil.hex2byte("7000030000");
    private static final int[] ECHOED = {3, 4, 11, 24, 41, 42, 56, 62};

    private final ServerSocket server;
    private final GenericPackager packager;
    private final Map<Integer, String[]> keys;
    private final Set<String> silentMtis;
    private final List<ISOMsg> received = new CopyOnWriteArrayList<>();
    private final AtomicInteger sequence = new AtomicInteger();

    /**
     * keys: kin -> {3DES key hex, IV hex}; silentMtis: request MTIs left unanswered. Port 0 takes
     * a free port.
     */
    public IsoHost(int port, String packagerPath, Map<Integer, String[]> keys, Set<String> silentMtis)
            throws IOException, ISOException {
        try (FileInputStream in = new FileInputStream(packagerPath)) {
            this.packager = new GenericPackager(in);
        }
        this.keys = keys;
        this.silentMtis = silentMtis;
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "iso-host");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The requests read so far, in order. */
    public List<ISOMsg> received() {
        return received;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "iso-host-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                byte[] frame = new byte[in.readUnsignedShort()];
                in.readFully(frame);
                byte[] tpdu = Arrays.copyOf(frame, 5);
                byte[] body = Arrays.copyOfRange(frame, 5, frame.length);
                boolean chkOk = true;
                if (Arrays.equals(tpdu, CRYPTO_TPDU)) {
                    int kin = ((body[0] & 0xFF) << 8) | (body[1] & 0xFF);
                    int msgLength = ((body[4] & 0xFF) << 8) | (body[5] & 0xFF);
                    body = Arrays.copyOf(decipher(kin, Arrays.copyOfRange(body, 7, body.length)), msgLength);
                    int sum = 0;
                    for (byte b : body) {
                        sum += b & 0xFF;
                    }
                    chkOk = (sum % 256) == (frame[11] & 0xFF);
                }
                ISOMsg request = new ISOMsg();
                request.setPackager(packager);
                request.unpack(body);
                received.add(request);
                if (silentMtis.contains(request.getMTI())) {
                    continue;
                }
                byte[] reply = answer(request, chkOk).pack();
                out.writeShort(reply.length + 5);
                out.write(new byte[]{tpdu[0], tpdu[3], tpdu[4], tpdu[1], tpdu[2]});
                out.write(reply);
                out.flush();
            }
        } catch (Exception e) {
            // the terminal closed the connection, or sent what can't be read: drop it
        }
    }

    private byte[] decipher(int kin, byte[] data) throws Exception {
        String[] key = keys.get(kin);
        if (key == null) {
            throw new IOException("no key for kin " + kin);
        }
        return Des3.crypt(Cipher.DECRYPT_MODE, ISOUtil.hex2byte(key[0]), data, ISOUtil.hex2byte(key[1]));
    }

    private ISOMsg answer(ISOMsg request, boolean chkOk) throws ISOException {
        ISOMsg reply = new ISOMsg();
        reply.setPackager(packager);
        String mti = request.getMTI();
        reply.setMTI(mti.substring(0, 2) + (char) (mti.charAt(2) + 1) + mti.charAt(3));
        for (int f : ECHOED) {
            Object value = request.getValue(f);
            if (value instanceof String) {
                reply.set(f, (String) value);
            }
        }
        Date now = new Date();
        reply.set(12, new SimpleDateFormat("HHmmss").format(now));
        reply.set(13, new SimpleDateFormat("MMdd").format(now));
        int n = sequence.incrementAndGet();
        reply.set(37, new SimpleDateFormat("yyDDD").format(now) + String.format("%07d", n));
        String code = !chkOk ? "87" : "000000000000".equals(request.getValue(4)) ? "13" : "00";
        if ("00".equals(code) && mti.equals("0200")) {
            reply.set(38, String.format("%06d", (n * 7919) % 1000000));
        }
        reply.set(39, code);
        return reply;
    }

    /**
     * java standin.IsoHost port packagerFile [kin:keyHex:ivHex ...] [silent=0200,0400]
     */
    public static void main(String[] args) throws Exception {
        Map<Integer, String[]> keys = new HashMap<>();
        Set<String> silent = new HashSet<>();
        for (int i = 2; i < args.length; i++) {
            if (args[i].startsWith("silent=")) {
                silent.addAll(Arrays.asList(args[i].substring(7).split(",")));
            } else {
                String[] k = args[i].split(":");
                keys.put(Integer.parseInt(k[0]), new String[]{k[1], k[2]});
            }
        }
        IsoHost host = new IsoHost(Integer.parseInt(args[0]), args[1], keys, silent);
        System.out.println("ISO host stand-in on 127.0.0.1:" + host.getPort());
        Thread.currentThread().join();
    }
}

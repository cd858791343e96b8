/*
 * Sends ISO messages over one TCP socket and reads replies from it. send writes a frame as a
 * two-byte big-endian length, then a header, then the packed message, and receive reads the same
 * layout back. The socket, its two streams and the connected flag are static, so every MsChannel
 * shares one connection and the static disconnect closes it for all of them. send and get_hex pack
 * with the PackagerAdm packager, while receive unpacks with the constructor's packager. The send
 * methods connect on demand, and Configurator flags decide whether bytes are really written and
 * whether hex dumps are printed.
 */
package fenvevel.api;

import fenvevel.api.def.Configurator;
import fenvevel.api.util.PackagerAdm;
import fenvevel.api.util.ccrUtilFormat;
import fenvevel.jpos.iso.ISOException;
import fenvevel.jpos.iso.ISOHeader;
import fenvevel.jpos.iso.ISOMsg;
import fenvevel.jpos.iso.ISOPackager;
import fenvevel.jpos.iso.ISOUtil;
import fenvevel.jpos.iso.header.BaseHeader;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Clase Encargada de hacer el envio y recepcion por SOCKET.
 *
 */
public class MsChannel {
    /**
     * Upper bound on the length that receive accepts. getMessageLength as written cannot go above
     * 65535, so only an overriding subclass can reach this limit.
     */
    private static final int MAX_PACKAGE_LENGTH = 100000;
    /**
     * Public and static. connect replaces these streams, and every instance shares them.
     */
    public static DataInputStream serverIn;
    public static DataOutputStream serverOut;
    private static java.net.Socket sock = null;
    private static boolean isConnected = false;
    public ISOMsg ISORequest;
    private ccrUtilFormat util;
    private String serverIPname = Configurator.SERVER_NAME;
    private int serverPort = Configurator.SERVER_PORT;
    /**
     * Header written when a message has none. receive also uses its length as the number of header
     * bytes to read.
     */
    private byte[] header = null;
    /**
     * Milliseconds used as both the connect timeout and the read timeout. The default of -1 sets
     * neither.
     */
    private int timeout = -1;
    private ISOPackager packager;

    /**
     * Does not connect. The first send, send_crypto or send_trama call connects, using the
     * Configurator server name and port.
     */
    public MsChannel(ISOPackager pack, byte header[]) {
        this.packager = pack;
        this.header = header;
    }

    /**
     * Connects at once. A failed connect is only logged, so check isConnected before relying on
     * the link.
     */
    public MsChannel(String serverIP, int port, ISOPackager pack, byte header[], int timeout) {
        this.serverIPname = serverIP;
        this.serverPort = port;
        this.packager = pack;
        this.header = header;
        this.timeout = timeout;
        connect();
    }

    /**
     * Sends the ISORequest field, which must be set first. Failures are logged and not rethrown,
     * so the caller cannot tell whether the send worked.
     */
    public void run() {
        try {
            send(this.ISORequest);
        } catch (IOException ex) {
            Logger.getLogger(MsChannel.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ISOException ex) {
            Logger.getLogger(MsChannel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    protected Socket newSocket(String host, int port) throws IOException {
        Socket s = new Socket();

        // A positive timeout limits both the connect and every later blocking read, and a read
        // past the limit throws SocketTimeoutException. Otherwise both can block without limit.
        if(timeout > 0) {
            ccrUtilFormat.toLog("Channel newSocket timeout: "+timeout);
            s.connect(new InetSocketAddress(host, port), timeout);
            s.setSoTimeout(timeout);

        } else {
            ccrUtilFormat.toLog("Channel newSocket NO TIMEOUT");
            s.connect(new InetSocketAddress(host, port));
        }

        return s;
    }

    /**
     * Replaces the shared socket and streams. On any Throwable the error is only logged and
     * isConnected is left as it was, which is why callers check it again afterwards.
     */
    public void connect() {
        try {

            sock = newSocket(serverIPname, serverPort);
            serverIn = new DataInputStream(sock.getInputStream());
            serverOut = new DataOutputStream(sock.getOutputStream());
            isConnected = true;

             ccrUtilFormat.toLog("Channel Connected to Server " + this.serverIPname + ":" + this.serverPort);

        } catch (Throwable e) {
            ccrUtilFormat.toLog("Exception [connect]: " + this.serverIPname + ":" + this.serverPort + " Error: " + e.getMessage());

        }
    }


    /**
     * Closes whichever shared streams and socket are not null, then returns false. The references
     * stay in place, but the cleared flag makes the next send reconnect.
     */
    public static boolean disconnect(){
        try{
            if(serverIn != null ) {
                serverIn.close();
            }
            if(serverOut != null) {
                serverOut.close();
            }
            if(sock != null) {
                sock.close();
            }

        }catch(IOException e){
              e.printStackTrace();
        }
        isConnected = false;
        return isConnected;
    }

    /**
     * Connects if needed, then writes the length, header and body under one lock on serverOut, so
     * frames from different threads do not interleave. The length counts header plus body: a
     * 2-byte header and a 50-byte body send 52. When SEND_FUNCTION is false, the message is still
     * packed and timed but nothing is written.
     */
    public void send(ISOMsg m) throws IOException, ISOException {
            long startTime = System.currentTimeMillis();
            if (!isConnected()) {
                connect();
                if (!isConnected()) {
                    throw new IOException("unconnected ISOChannel");
                }
            }
            PackagerAdm padm = new PackagerAdm();
            // Direction and packager are set on the caller's own message, so m keeps the
            // PackagerAdm packager after the call.
            m.setDirection(ISOMsg.OUTGOING);
            m.setPackager(padm.getCCRPackager());
            byte[] b = m.pack();

        if (Configurator.SEND_FUNCTION) {
                synchronized (serverOut) {
                    sendMessageLength(b.length + getHeaderLength(m));
                    sendMessageHeader(m, b.length);
                    sendMessage(b, 0, b.length);
                }
        } else System.out.println("NO ENVIAR - SEND_FUNCTION: false " + Configurator.SEND_FUNCTION);
        if (Configurator.HEX_OUTGOING) {
            System.out.println("TRAMA_OUT: " + ISOUtil.byte2hex(b));
            System.out.println("HEX_OUTGOING: ");
            System.out.println(ISOUtil.hexdump(b));
        }
        long endTime = System.currentTimeMillis();
        ccrUtilFormat.toDebug("TIEMPO SEND----> " + (endTime - startTime));
    }

    /**
     * receives an ISOMessage
     *
     * @return a new ISOMsg
     * @exception IOException
     */
    public ISOMsg receive() throws IOException, ISOException {
        byte[] b;
        byte[] header = null;
        ISOMsg m = createMsg();

        // A read timeout is logged and rethrown as a new SocketTimeoutException without the
        // original message. Every other failure is wrapped in an ISOException, including the
        // unconnected IOException thrown below and the length check.
        try {
            if (isConnected()) {
                int len;
                // Holding the serverIn lock keeps the length, header and body of one frame
                // together when several threads read.
                synchronized (serverIn) {
                    len = getMessageLength();
                    int hLen = getHeaderLength();
                    // getMessageLength as written returns 0 to 65535, so this branch runs only
                    // when a subclass returns -1.
                    if (len == -1) {
                        if (hLen > 0) {
                            header = readHeader(hLen);
                        }
                        b = streamReceive();
                    } else {
                        // Zero is rejected too, so a frame whose length field is 0 fails here.
                        if ((len <= 0) || (len > MAX_PACKAGE_LENGTH)) {
                            throw new ISOException("receive length " + len + " seems strange - maxPacketLength = " + MAX_PACKAGE_LENGTH);
                        }
                        // The header length is the channel's configured one, not read from the
                        // wire, and the received length includes it. For example, length 52 with a
                        // 2-byte header leaves 50 body bytes.
                        if (hLen > 0) {
                            header = readHeader(hLen);
                            len -= header.length;
                        }
                        b = new byte[len];
                        getMessage(b, 0, len);
                    }
                }
                m.setPackager(this.packager);
                m.setHeader(getDynamicHeader(header));
                // An empty body, such as the one streamReceive returns, is not unpacked, so only
                // the header is set.
                if (b.length > 0) {
                    unpack(m, b);
                }
                m.setDirection(ISOMsg.INCOMING);
                if (Configurator.HEX_INCOMING) {
                    System.out.println("TRAMA_INCOMING: " + ISOUtil.byte2hex(b));
                    System.out.println("HEX_INCOMING: ");
                    System.out.println(ISOUtil.hexdump(b));
                }

            } else {
                throw new IOException("RECEIVE IOEXCEPTION: unconnected ISOChannel");
            }
        } catch (SocketTimeoutException et) {
            ccrUtilFormat.toLogger(MsChannel.class.getName(), Level.SEVERE, et);
            throw new SocketTimeoutException();
        } catch (Exception e) {
            throw new ISOException("unexpected exception", e);
        }
        return m;
    }

    /**
     * Hook for subclasses. By default it asks the constructor's packager for a fresh message.
     */
    protected ISOMsg createMsg() {
        return createISOMsg();
    }

    protected ISOMsg createISOMsg() {
        return packager.createISOMsg();
    }

    public boolean isConnected() {
            return isConnected;
    }

    /**
     * For a 5-byte message header, bytes 1–2 are swapped in place with bytes 3–4 of the array that
     * getHeader returned before it is written: [h,a,b,c,d] becomes [h,c,d,a,b]. The channel's own
     * header is written unswapped, and with no header at all nothing is written.
     */
    protected void sendMessageHeader(ISOMsg m, int len) throws IOException {
        byte[] h = m.getHeader();
        byte[] tmp = null;
        if (h != null) {
            if (h.length == 5) {
                tmp = new byte[2];
                System.arraycopy(h, 1, tmp, 0, 2);
                System.arraycopy(h, 3, h, 1, 2);
                System.arraycopy(tmp, 0, h, 3, 2);
            }
        } else {
                h = this.header;
        }

        if (h != null) {
            serverOut.write(h);
        }
    }

    /**
     * Same swap as the ISOMsg overload, done on the caller's array, which is changed. A null array
     * falls back to the channel header, written unswapped.
     */
    protected void sendMessageHeader(byte[] b, int len) throws IOException {
        byte[] h = b;
        byte[] tmp = null;
        if (h != null) {
            if (h.length == 5) {
                tmp = new byte[2];
                System.arraycopy(h, 1, tmp, 0, 2);
                System.arraycopy(h, 3, h, 1, 2);
                System.arraycopy(tmp, 0, h, 3, 2);
            }
        } else {
                h = this.header;
        }
        if (h != null) {
            serverOut.write(h);
        }
    }

    protected void sendMessageLength(int len) throws IOException {
        // write(int) keeps only the low eight bits, so 300 (0x012C) goes out as 0x01 0x2C. A value
        // above 65535 loses its high bits.
        serverOut.write(len >> 8);
        serverOut.write(len);
    }

    /**
     * Reads exactly two bytes and rebuilds the big-endian length. Masking with 0xFF keeps bytes
     * above 0x7F positive, so 0x01 0x2C gives 300. If the stream ends before two bytes arrive,
     * readFully throws EOFException.
     */
    protected int getMessageLength() throws SocketTimeoutException, IOException {
        byte[] b = new byte[2];
            try {
                serverIn.readFully(b, 0, 2);
            } catch (SocketTimeoutException e) {
                System.out.println("SocketTimeoutException... " + "Formateador abajo... ");
                throw new SocketTimeoutException();
            }
        return ((b[0] & 0xFF) << 8) | (b[1] & 0xFF);
    }

    public void setHeader(String header) {
        // Packs the digits as BCD, two per byte, without left padding, so "6000" becomes two
        // bytes.
        this.header = ISOUtil.str2bcd(header, false);
    }

    protected int getHeaderLength() {
        return (this.header != null) ? this.header.length : 0;
    }

    protected int getHeaderLength(ISOMsg m) {
        // Prefers the message's own header, so the length that send writes matches the header
        // actually sent.
        return (m.getHeader() != null) ? m.getHeader().length : getHeaderLength();
    }

    protected void sendMessage(byte[] b, int offset, int len) throws IOException {
            // Flushes after every body write, which ends a frame sent by send.
            serverOut.write(b, offset, len);
        serverOut.flush();
    }

    protected byte[] readHeader(int hLen) throws IOException {
        byte[] header = new byte[hLen];
            serverIn.readFully(header, 0, hLen);
        return header;
    }

    protected byte[] streamReceive() throws IOException {
        // Returns no bytes, so the -1 branch of receive yields a message with nothing unpacked.
        return new byte[0];
    }

    protected void getMessage(byte[] b, int offset, int len) throws IOException, ISOException {
            serverIn.readFully(b, offset, len);
    }

    protected ISOHeader getDynamicHeader(byte[] image) {
        // A null image, meaning no header was read, gives a null header.
        return (image != null) ? new BaseHeader(image) : null;
    }

    protected void unpack(ISOMsg m, byte[] b) throws ISOException {
        if (Configurator.HEX_INCOMING) System.out.println(ISOUtil.hexdump(b));
        m.unpack(b);
    }


    /**
     * Packs m with the PackagerAdm packager and returns the bytes without sending them. The
     * packager stays set on m.
     */
    public byte[] get_hex(ISOMsg m) throws ISOException {
        byte[] b;
        ccrUtilFormat.toLog("MsChannel.get_hex...");
        try {
            PackagerAdm padm = new PackagerAdm();
            m.setPackager(padm.getCCRPackager());
            b = m.pack();
        } catch (ISOException e) {
            throw e;
        }
        return b;
    }


    /**
     * Envía una trama ya armada al socket, sin longitud ni cabecera.
     *
     * @param crmsg la trama a enviar
     * @param header no se usa
     * @exception IOException
     */
    public void send_crypto(byte[] crmsg, byte[] header) throws IOException, ISOException {
        // Unlike send, this reports an unconnected channel as an ISOException. No length prefix is
        // added, so crmsg must already be the whole frame. The printed LENGTH is the hex string's
        // length halved, which is the byte count.
        try {
            if (!isConnected()) {
                connect();
                if (!isConnected()) {
                    throw new ISOException("unconnected ISOChannel");
                }
            }
            if (Configurator.HEX_OUTGOING) {
                System.out.println("LENGTH : " + ISOUtil.byte2hex(crmsg).length() / 2);
                System.out.println("TRAMA_OUT: " + ISOUtil.dumpString(crmsg));
                System.out.println("HEX_OUTGOING: ");
                System.out.println(ISOUtil.hexdump(crmsg));
            }

            if (Configurator.SEND_FUNCTION) {

                    synchronized (serverOut) {
                        sendMessage(crmsg);
                        serverOut.flush();
                    }
            } else {
                System.out.println("NO ENVIAR - SEND_FUNCTION: false " + Configurator.SEND_FUNCTION);
            }

        } catch (ISOException e) {
            // Each failure is logged with a short tag and rethrown unchanged.
            ccrUtilFormat.toLog("NC");
            throw e;
        } catch (IOException e) {
            ccrUtilFormat.toLog("TO " + Configurator.SEND_FUNCTION);
            throw e;
        }
    }

    /**
     * Writes raw bytes like send_crypto, but logs failures through java.util.logging before
     * rethrowing them.
     */
    public void send_trama(byte[] crmsg) throws IOException, ISOException {
        System.out.println("MsChannel.send_trama...");
        try {
            if (!isConnected()) {
                connect();
                if (!isConnected()) {
                    throw new ISOException("unconnected ISOChannel");
                }
            }
                    if (Configurator.HEX_OUTGOING) {
                        System.out.println("TRAMA_OUT: " + ISOUtil.byte2hex(crmsg));
                        System.out.println("HEX_OUTGOING: ");
                        System.out.println(ISOUtil.hexdump(crmsg));
                    }
                    if (Configurator.SEND_FUNCTION) {

                        synchronized (serverOut) {
                            sendMessage(crmsg);
                            serverOut.flush();
                        }
                    } else {
                        System.out.println("NO ENVIAR - SEND_FUNCTION: false " + Configurator.SEND_FUNCTION);
                    }
        } catch (ISOException e) {
            Logger.getLogger(MsChannel.class.getName()).log(Level.SEVERE, null, e);
            throw e;
        } catch (IOException e) {
            Logger.getLogger(MsChannel.class.getName()).log(Level.SEVERE, null, e);
            throw e;
        }
    }


    /**
     * Escribe los bytes en el socket y registra la longitud escrita.
     *
     * @param b the Bytes to send
     * @exception IOException
     */
    protected void sendMessage(byte[] b) throws IOException {
            // Does not flush. send_crypto and send_trama flush after calling it.
            serverOut.write(b);
            ccrUtilFormat.toLog("Luego del write: " + b.length + " bytes");
    }


}

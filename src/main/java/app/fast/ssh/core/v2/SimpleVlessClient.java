/*
 * Relays each SOCKS connection to a remote server through a VLESS stream carried in WebSocket
 * frames over TLS. handleEndPoint runs on its own thread. It opens the TLS WebSocket with wsOpen,
 * retrying on failure, builds a VLESS request header from the SOCKS endpoint and sends it as one
 * masked binary frame through wsSend. It then starts a second thread that frames the client's
 * bytes outward. Inbound frames are unwrapped by wsRecv: the first payload goes through an
 * anonymous ByteArrayOutputStream that drops two leading bytes, then hands the rest of the stream
 * to a nested wsRecv that writes straight to the client.
 */
package app.fast.ssh.core.v2;

import android.os.Build;
import android.util.Base64;

import app.fast.ssh.core.VpnStatus;
import app.fast.ssh.core.connection.SocketProtector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Random;
import java.util.UUID;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SimpleVlessClient implements SocksServer.EndPointHandler {
    private static final String VLESS_UUID = "";
    private static final String TAG = "SimpleVlessClient";
    /**
     * FIN is the final-fragment bit of the first header byte; the OP_ constants are the low-nibble
     * opcodes, and MASK is the masked-payload bit of the second header byte.
     */
    private static final int FIN = 0x80;
    private static final int OP_BIN = 0x2;
    private static final int OP_PING = 0x9;
    private static final int OP_PONG = 0xA;
    private static final int MASK = 0x80;
    private final String serverHost;
    private final int serverPort;
    private final String path;
    private final String hostHeader;
    private final String sni;
    /**
     * Each tunnel socket is handed to the protector before it connects.
     */
    private SocketProtector protector;
    private SSLSocketFactory factory;
    public SimpleVlessClient(String serverHost, int serverPort, String path, String hostHeader, String sni, SocketProtector protector) {
        this.serverHost = serverHost;
        this.serverPort = serverPort;
        this.path = path;
        this.hostHeader = hostHeader;
        this.sni = sni;
        this.protector = protector;
        // If context setup throws, factory stays null and every wsOpen call fails at createSocket,
        // which the retry loop in handleEndPoint counts as a failed attempt.
        try {

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, new SecureRandom());
            factory = sslContext.getSocketFactory();
        }catch (Exception c){}
    }

    // Membuka koneksi WebSocket melalui TLS ke server
    private Socket wsOpen() throws Exception {
        SSLSocket socket = (SSLSocket) factory.createSocket();
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                socket.setEnabledProtocols(new String[]{"", "", "", "", ""});
            } else {
                socket.setEnabledProtocols(new String[]{"", "", "", ""});
            }
            // The socket is bound to an ephemeral local port and protected before connect, so the
            // connection is made on an already protected socket.
            socket.bind(new InetSocketAddress(0));
            protector.protect(socket);
            socket.connect(new InetSocketAddress(serverHost, serverPort), 30000);
            // SNI is set by reflection because setHostname is not part of the public SSLSocket
            // API; if the platform socket lacks it, NoSuchMethodException aborts this open like
            // any other failure.
            socket.getClass().getMethod("setHostname", String.class).invoke(socket, sni);
            // the certificate must name the SNI host
            SSLParameters parameters = socket.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            socket.setSSLParameters(parameters);
            // The handshake runs explicitly here so TLS and hostname-check failures are raised
            // inside this try and close the socket.
            socket.startHandshake();
            // Sixteen random bytes Base64-encode to the 24-character key form a WebSocket
            // handshake uses.
            byte[] keyBytes = new byte[16];
            new Random().nextBytes(keyBytes);
            String key = Base64.encodeToString(keyBytes, 0, 16, Base64.NO_WRAP);

            // path and hostHeader are inserted verbatim into the request line and Host header.
            String handshakeRequest = "GET " + path + " HTTP/1.1\r\n" +
                    "Host: " + hostHeader + "\r\n" +
                    "Upgrade: websocket\r\n" +
                    "Sec-WebSocket-Key: " + key.trim() + "\r\n" +
                    "Sec-WebSocket-Version: 13\r\n\r\n";

            // Mengirim permintaan handshake ke server
            socket.getOutputStream().write(handshakeRequest.getBytes(StandardCharsets.UTF_8));

            byte[] buffer = new byte[8192];
            StringBuilder handshakeResponse = new StringBuilder();
            // Reads until the header terminator appears or the stream ends; in either case the
            // status check below decides success.
            do {
                int n = socket.getInputStream().read(buffer);
                if (n == -1) break;
                handshakeResponse.append(new String(buffer, 0, n));
            } while (!handshakeResponse.toString().contains("\r\n\r\n"));

            // Memeriksa apakah handshake berhasil
            if (!handshakeResponse.toString().split("\r\n")[0].startsWith("HTTP/1.1 101")) {
                throw new IOException("Invalid HTTP Response");
            }
        } catch (Exception e) {
            // Any failure closes the half-open socket and rethrows so the caller's retry loop sees
            // it.
            socket.close();
            throw e;
        }

        return socket;
    }

    // Menerima frame WebSocket dan menulis payload ke output stream
    private Runnable wsRecv(InputStream inSrc, OutputStream outputStream) {
        return () -> {
            try {
                // Wraps inSrc so end of stream becomes an IOException and multi-byte reads keep
                // reading until the requested count is filled.
                InputStream inputStream = new InputStream() {

                    @Override
                    public int read() throws IOException {
                        int result = inSrc.read();
                        if (result == -1) {
                            throw new IOException("EOF");
                        }
                        return result;
                    }

                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        int result = 0;
                        int left = len;
                        while (result < len) {
                            int c = inSrc.read(b, result, left);
                            if (c == -1) {

                                throw new IOException("EOF");
                            }
                            result += c;
                            left -= c;
                        }
                        return result;
                    }
                };
                while (true) {
                    // The two fixed header bytes are read from the raw stream; the extended length
                    // and payload go through the wrapper.
                    int b1 = inSrc.read();
                    int b2 = inSrc.read();

                    // Ping and pong payloads are still read off the stream to stay aligned on
                    // frame boundaries, but they are not forwarded.
                    boolean isControlFrame = (b1 & 0x0F) == OP_PING || (b1 & 0x0F) == OP_PONG;
                    int payloadLength = (b2 & 0x7F);

                    // A 7-bit length of 126 means a 16-bit big-endian length follows, e.g. bytes
                    // 0x01 0x00 give 256; 127 means a 64-bit length, narrowed to int here.
                    if (payloadLength == 126) {
                        payloadLength = ((inputStream.read() & 0xFF) << 8) | ((inputStream.read() & 0xFF));
                    } else if (payloadLength == 127) {
                        byte[] extended = new byte[8];
                        inputStream.read(extended, 0, 8);
                        payloadLength = (int) ByteBuffer.wrap(extended).getLong();
                    }

                    byte[] payload = new byte[payloadLength];
                    inputStream.read(payload, 0, payloadLength);

                    if (!isControlFrame) {
                        outputStream.write(payload, 0, payload.length);
                    }
                    // The flush runs for every frame, control frames included.
                    outputStream.flush();
                    // Counts payload bytes only, including those of discarded control frames.
                    VpnStatus.updateByteRx(payloadLength);
                }
            } catch (Exception ex) {
            }
        };
    }

    // Mengirim data dari input stream sebagai frame WebSocket
    private Runnable wsSend(InputStream input, OutputStream output) {
        return () -> {
            try {
                byte[] buffer = new byte[1024];
                // Fourteen bytes fit the largest header: two fixed bytes, eight length bytes and a
                // four-byte mask.
                byte[] frame = new byte[14];
                int bytesRead;

                // Membaca data dari input stream
                while ((bytesRead = input.read(buffer, 0, buffer.length)) != -1) {
                    frame[0] = (byte) (FIN | OP_BIN); // Menandakan frame terakhir dan tipe binary

                    int hdrPos = 0;

                    // Mengatur panjang frame berdasarkan payload yang dikirim
                    if (bytesRead <= 125) {
                        frame[1] = (byte) bytesRead; // Payload langsung pendek
                        hdrPos = 2;
                    } else if (bytesRead <= 65535) {
                        frame[1] = (byte) 126; // Payload panjang (2 byte)
                        frame[2] = (byte) ((bytesRead >> 8) & 0xFF);
                        frame[3] = (byte) (bytesRead & 0xFF);
                        hdrPos = 4;
                    } else {
                        frame[1] = (byte) 127; // Payload berukuran sangat besar (8 byte)
                        for (int i = 0; i < 8; i++) {
                            frame[i + 2] = (byte) ((bytesRead >> (56 - i * 8)) & 0xFF);
                        }
                        hdrPos = 10;
                    }

                    // Mengatur flag masking
                    frame[1] |= MASK;

                    // Membuat topeng masking dengan nilai acak
                    byte[] mask = new byte[4];
                    // A fresh four-byte mask is drawn for every frame.
                    Random rand = new Random();
                    rand.nextBytes(mask);
                    System.arraycopy(mask, 0, frame, hdrPos, mask.length);
                    hdrPos += mask.length;

                    // Menerapkan topeng masking pada payload
                    for (int i = 0; i < bytesRead; i++) {
                        // The payload is masked in place; byte i uses mask[i % 4], so byte 5 uses
                        // mask[1].
                        buffer[i] ^= mask[i % 4];
                    }

                    // Mengirim frame dan payload
                    output.write(frame, 0, hdrPos);
                    output.write(buffer, 0, bytesRead);
                    output.flush();
                    // Counts payload bytes only, not header bytes.
                    VpnStatus.updateByteTx(bytesRead);
                }
            } catch (Exception ex) {
            }
        };
    }


    @Override
    public void handleEndPoint(SocksServer.EndPoint endPoint, Socket socket) {
        // Each endpoint gets its own thread, so the SOCKS accept thread returns immediately.
        new Thread(() -> {
            Socket outSocket = null;
            try {
                // Up to five attempts, with a 5-second sleep after every failure, including the
                // last.
                int maxRetries = 5;

                // Mencoba membuat koneksi WebSocket ke server
                while (maxRetries > 0) {
                    try {
                        if (outSocket == null) {
                            outSocket = wsOpen();
                        }
                        break; // Koneksi berhasil
                    } catch (Exception ex) {
                        maxRetries -= 1;
                        Thread.sleep(5000); // Menunggu sebelum mencoba lagi
                    }
                }

                if (outSocket == null) {
                    throw new IOException("failed to open websocket");
                }

                // Membuat buffer untuk mengirim alamat tujuan
                ByteBuffer destinationBuf = null;
                byte[] addressBytes = null;

                switch (endPoint.addressType) {
                    case 1: // IPv4
                        // Header layout: version 1, user id 16, addon length 1, command 1, port 2,
                        // address type 1, then the address. An IPv4 target totals 26 bytes; a
                        // domain adds one length byte plus its length.
                        destinationBuf = ByteBuffer.allocate(1 + 16 + 1 + 1 + 2 + 1 + 4);
                        addressBytes = InetAddress.getByName(endPoint.address).getAddress();
                        break;
                    case 3: // Domain name
                        destinationBuf = ByteBuffer.allocate(1 + 16 + 1 + 1 + 2 + 1 + 1 + endPoint.address.length());
                        addressBytes = endPoint.address.getBytes();
                        break;
                    case 4: // IPv6
                        destinationBuf = ByteBuffer.allocate(1 + 16 + 1 + 1 + 2 + 1 + 16);
                        addressBytes = InetAddress.getByName(endPoint.address).getAddress();
                        break;
                    default: // Tipe alamat lain
                        // Unknown SOCKS types get IPv4-sized room.
                        destinationBuf = ByteBuffer.allocate(1 + 16 + 1 + 1 + 2 + 1 + 4);
                        addressBytes = InetAddress.getByName(endPoint.address).getAddress();
                        break;
                }

                // Menyusun header VLESS
                destinationBuf.order(ByteOrder.BIG_ENDIAN);
                destinationBuf.put((byte) 1); // VLess Version
                // The user id is written as two big-endian longs, high half first.
                UUID vlessUUID = UUID.fromString(VLESS_UUID);
                destinationBuf.putLong(vlessUUID.getMostSignificantBits()); // UUID part1
                destinationBuf.putLong(vlessUUID.getLeastSignificantBits()); // UUID part2
                destinationBuf.put((byte) 0); // Addon length
                destinationBuf.put((byte) 1); // Command: STREAM
                destinationBuf.putShort((short) endPoint.port); // Port

                // Menentukan tipe alamat
                byte addrType;
                // SOCKS address types 1, 3 and 4 map to VLESS types 1, 2 and 3.
                switch (endPoint.addressType) {
                    case 1:
                        addrType = 1;
                        break; // IPv4
                    case 3:
                        addrType = 2;
                        break; // Domain
                    case 4:
                        addrType = 3;
                        break; // IPv6
                    default:
                        addrType = (byte) endPoint.addressType;
                        break;
                }
                destinationBuf.put(addrType);

                // Menambahkan panjang alamat jika tipe domain
                if (endPoint.addressType == 3) {
                    destinationBuf.put((byte) endPoint.address.length());
                }

                // Mengisi alamat tujuan
                destinationBuf.put(addressBytes);

                // Membuat input stream untuk mengirim data
                ByteArrayInputStream access_headers = new ByteArrayInputStream(destinationBuf.array());
                access_headers.reset();

                // Mengirim header VLESS
                wsSend(access_headers, outSocket.getOutputStream()).run();

                // Mengirim data socket ke WebSocket
                Thread wsThread = new Thread(wsSend(socket.getInputStream(), outSocket.getOutputStream()));
                wsThread.start();

                // A one-element array lets the anonymous stream reach the socket, because
                // outSocket is reassigned and so cannot be captured directly.
                Socket[] finalOutSocket = new Socket[]{outSocket};
                ByteArrayOutputStream baos = new ByteArrayOutputStream() {
                    @Override
                    public void write(byte[] b, int off, int len) {
                        try {
                            // Melewati 2 byte header respons VLESS
                            if (len > 2) {
                                socket.getOutputStream().write(b, 2, len - 2);
                            }
                            wsRecv(finalOutSocket[0].getInputStream(), socket.getOutputStream()).run();
                            this.close();
                        } catch (Exception ex) {
                            try {
                                socket.close();
                            } catch (Exception ex2) {
                            }
                            try {
                                finalOutSocket[0].close();
                            } catch (Exception ex2) {
                            }
                        }
                    }
                };

                // Returns once the nested receive loop has ended.
                wsRecv(outSocket.getInputStream(), baos).run();
                outSocket.close();
            } catch (Exception e) {
            } finally {
                // Closing both sockets also makes the sending thread's blocked read fail, so that
                // thread exits too.
                try {
                    socket.close();
                } catch (Exception e) {

                }
                try {
                    if (outSocket != null) outSocket.close();
                } catch (Exception e) {
                }
            }
        }).start();
    }
}

// Stand-in for a RADIUS client library: sends one Access-Request over UDP (RFC 2865) with PAP,
// CHAP, MS-CHAP (RFC 2433) or MS-CHAPv2 (RFC 2759) credentials, signs it with a
// Message-Authenticator (RFC 2869) when one is asked for, and checks the answer's authenticator.
// authenticate returns the answer's code: 2 Access-Accept, 3 Access-Reject, 11 Access-Challenge.
package com.theorem.radius3;

import com.theorem.radius3.dictionary.DefaultDictionary;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class RADIUSClient {

    private static final Logger LOGGER = Logger.getLogger(RADIUSClient.class.getName());
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int ACCESS_REQUEST = 1;
    private static final int VENDOR_MICROSOFT = 311;

    private final InetAddress server;
    private final int port;
    private final byte[] secret;
    private final int timeout;
    private final byte[] requestAuthenticator = new byte[16];
    private final int identifier;
    private DatagramSocket socket;
    private DefaultDictionary dictionary = new DefaultDictionary();
    private boolean debug;
    private AttributeList responseAttributes = new AttributeList();

    public RADIUSClient(String host, int port, String secret) throws UnknownHostException, SocketException {
        this(host, port, secret, 5000);
    }

    public RADIUSClient(String host, int port, String secret, int timeoutMillis) throws UnknownHostException, SocketException {
        this.server = InetAddress.getByName(host);
        this.port = port;
        this.secret = secret.getBytes(StandardCharsets.UTF_8);
        this.timeout = timeoutMillis;
        RANDOM.nextBytes(requestAuthenticator);
        this.identifier = RANDOM.nextInt(256);
        this.socket = new DatagramSocket();
        this.socket.setSoTimeout(timeoutMillis);
    }

    public void addDictionary(DefaultDictionary dictionary) {
        this.dictionary = dictionary;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public byte[] getSecret() {
        return secret.clone();
    }

    public byte[] getRequestAuthenticator() {
        return requestAuthenticator.clone();
    }

    public static byte[] getBytes(String text) {
        return text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
    }

    /** Attributes of the last answer. */
    public AttributeList getAttributes() {
        return responseAttributes;
    }

    /** Sends the request as it is (PAP, or credentials already added). */
    public int authenticate(AttributeList attributes) throws ClientSendException, ClientReceiveException {
        return send(attributes);
    }

    /** CHAP: adds CHAP-Challenge (the request authenticator) and CHAP-Password for the password. */
    public int authenticate(byte[] password, AttributeList attributes) throws ClientSendException, ClientReceiveException {
        byte chapId = (byte) RANDOM.nextInt(256);
        MessageDigest md5 = digest("MD5");
        md5.update(chapId);
        md5.update(password);
        md5.update(requestAuthenticator);
        byte[] value = new byte[17];
        value[0] = chapId;
        System.arraycopy(md5.digest(), 0, value, 1, 16);
        attributes.addAttribute(3, value);
        attributes.addAttribute(60, requestAuthenticator.clone());
        return send(attributes);
    }

    /** MS-CHAP v1: adds MS-CHAP-Challenge and MS-CHAP-Response for the password. */
    public void createMSCHAP(byte[] password, AttributeList attributes) throws RADIUSException {
        byte[] challenge = new byte[8];
        RANDOM.nextBytes(challenge);
        byte[] ntResponse = challengeResponse(challenge, ntPasswordHash(password));
        byte[] response = new byte[50];
        response[0] = (byte) identifier;
        response[1] = 1; // use the NT response
        System.arraycopy(ntResponse, 0, response, 26, 24);
        attributes.addAttribute(vendorAttribute(11, challenge));
        attributes.addAttribute(vendorAttribute(1, response));
    }

    /** MS-CHAP v2: adds MS-CHAP-Challenge and MS-CHAP2-Response for the user and password. */
    public void createMSCHAP2(byte[] userName, byte[] password, AttributeList attributes) throws RADIUSException {
        byte[] authChallenge = new byte[16];
        byte[] peerChallenge = new byte[16];
        RANDOM.nextBytes(authChallenge);
        RANDOM.nextBytes(peerChallenge);
        MessageDigest sha1 = digest("SHA-1");
        sha1.update(peerChallenge);
        sha1.update(authChallenge);
        sha1.update(userName);
        byte[] challenge = Arrays.copyOf(sha1.digest(), 8);
        byte[] ntResponse = challengeResponse(challenge, ntPasswordHash(password));
        byte[] response = new byte[50];
        response[0] = (byte) identifier;
        System.arraycopy(peerChallenge, 0, response, 2, 16);
        System.arraycopy(ntResponse, 0, response, 26, 24);
        attributes.addAttribute(vendorAttribute(11, authChallenge));
        attributes.addAttribute(vendorAttribute(25, response));
    }

    public void close() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    private int send(AttributeList attributes) throws ClientSendException, ClientReceiveException {
        byte[] packet = encode(attributes);
        if (debug) {
            LOGGER.log(Level.INFO, "RADIUS request to {0}:{1} {2}", new Object[] {server, port, attributes});
        }
        try {
            socket.send(new DatagramPacket(packet, packet.length, server, port));
        } catch (IOException e) {
            throw new ClientSendException("Cannot send to " + server + ":" + port, e);
        }
        byte[] buffer = new byte[4096];
        DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
        try {
            while (true) {
                socket.receive(answer);
                if (answer.getLength() >= 20 && (buffer[1] & 0xff) == identifier) {
                    break;
                }
            }
        } catch (SocketTimeoutException e) {
            throw new ClientReceiveException("No answer from " + server + ":" + port + " within " + timeout + " ms", e);
        } catch (IOException e) {
            throw new ClientReceiveException("Cannot receive from " + server + ":" + port, e);
        }
        return decode(Arrays.copyOf(buffer, answer.getLength()));
    }

    private byte[] encode(AttributeList attributes) throws ClientSendException {
        ByteArrayOutputStream attrs = new ByteArrayOutputStream();
        int maOffset = -1;
        for (Attribute a : attributes.getAttributes()) {
            byte[] value = a.getType() == 80 ? new byte[16] : a.getValue();
            if (a.getType() == 80) {
                maOffset = 20 + attrs.size() + 2;
            }
            attrs.write(a.getType());
            attrs.write(value.length + 2);
            attrs.write(value, 0, value.length);
        }
        int length = 20 + attrs.size();
        if (length > 4096) {
            throw new ClientSendException("Request longer than 4096 bytes", null);
        }
        byte[] packet = new byte[length];
        packet[0] = ACCESS_REQUEST;
        packet[1] = (byte) identifier;
        packet[2] = (byte) (length >> 8);
        packet[3] = (byte) length;
        System.arraycopy(requestAuthenticator, 0, packet, 4, 16);
        System.arraycopy(attrs.toByteArray(), 0, packet, 20, attrs.size());
        if (maOffset > 0) {
            try {
                Mac mac = Mac.getInstance("HmacMD5");
                mac.init(new SecretKeySpec(secret, "HmacMD5"));
                System.arraycopy(mac.doFinal(packet), 0, packet, maOffset, 16);
            } catch (GeneralSecurityException e) {
                throw new ClientSendException("Cannot sign the request", e);
            }
        }
        return packet;
    }

    private int decode(byte[] answer) throws ClientReceiveException {
        int length = ((answer[2] & 0xff) << 8) | (answer[3] & 0xff);
        if (length < 20 || length > answer.length) {
            throw new ClientReceiveException("Malformed answer");
        }
        MessageDigest md5 = digest("MD5");
        md5.update(answer, 0, 4);
        md5.update(requestAuthenticator);
        md5.update(answer, 20, length - 20);
        md5.update(secret);
        if (!MessageDigest.isEqual(md5.digest(), Arrays.copyOfRange(answer, 4, 20))) {
            throw new ClientReceiveException("Answer authenticator does not match: wrong shared secret?");
        }
        AttributeList list = new AttributeList();
        int pos = 20;
        while (pos + 2 <= length) {
            int type = answer[pos] & 0xff;
            int len = answer[pos + 1] & 0xff;
            if (len < 2 || pos + len > length) {
                throw new ClientReceiveException("Malformed attribute in answer");
            }
            list.addAttribute(type, Arrays.copyOfRange(answer, pos + 2, pos + len));
            pos += len;
        }
        responseAttributes = list;
        if (debug) {
            LOGGER.log(Level.INFO, "RADIUS answer {0} {1}", new Object[] {answer[0] & 0xff, list});
        }
        return answer[0] & 0xff;
    }

    private static Attribute vendorAttribute(int vendorType, byte[] data) {
        byte[] value = new byte[6 + data.length];
        value[0] = (byte) (VENDOR_MICROSOFT >>> 24);
        value[1] = (byte) (VENDOR_MICROSOFT >>> 16);
        value[2] = (byte) (VENDOR_MICROSOFT >>> 8);
        value[3] = (byte) VENDOR_MICROSOFT;
        value[4] = (byte) vendorType;
        value[5] = (byte) (data.length + 2);
        System.arraycopy(data, 0, value, 6, data.length);
        return new Attribute(26, value);
    }

    /** MD4 of the password in UTF-16LE (the password bytes are read as UTF-8 text). */
    private static byte[] ntPasswordHash(byte[] password) {
        return Md4.digest(new String(password, StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_16LE));
    }

    /** The 24-byte DES response of RFC 2433: the hash, padded to 21 bytes, as three DES keys. */
    private static byte[] challengeResponse(byte[] challenge, byte[] passwordHash) throws RADIUSException {
        byte[] key21 = Arrays.copyOf(passwordHash, 21);
        byte[] out = new byte[24];
        try {
            for (int i = 0; i < 3; i++) {
                Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
                des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(desKey(key21, i * 7), "DES"));
                System.arraycopy(des.doFinal(challenge), 0, out, i * 8, 8);
            }
        } catch (GeneralSecurityException e) {
            throw new RADIUSException("DES is not available", e);
        }
        return out;
    }

    private static byte[] desKey(byte[] k, int off) {
        byte[] key = new byte[8];
        key[0] = (byte) (k[off] & 0xfe);
        key[1] = (byte) (((k[off] << 7) | ((k[off + 1] & 0xff) >>> 1)) & 0xfe);
        key[2] = (byte) (((k[off + 1] << 6) | ((k[off + 2] & 0xff) >>> 2)) & 0xfe);
        key[3] = (byte) (((k[off + 2] << 5) | ((k[off + 3] & 0xff) >>> 3)) & 0xfe);
        key[4] = (byte) (((k[off + 3] << 4) | ((k[off + 4] & 0xff) >>> 4)) & 0xfe);
        key[5] = (byte) (((k[off + 4] << 3) | ((k[off + 5] & 0xff) >>> 5)) & 0xfe);
        key[6] = (byte) (((k[off + 5] << 2) | ((k[off + 6] & 0xff) >>> 6)) & 0xfe);
        key[7] = (byte) ((k[off + 6] << 1) & 0xfe);
        return key;
    }

    private static MessageDigest digest(String name) {
        try {
            return MessageDigest.getInstance(name);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** MD4 (RFC 1320), which the JDK does not offer as a public digest. */
    static final class Md4 {

        private Md4() {
        }

        static byte[] digest(byte[] msg) {
            int[] h = {0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476};
            long bitLen = (long) msg.length * 8;
            int padded = ((msg.length + 8) / 64 + 1) * 64;
            byte[] data = Arrays.copyOf(msg, padded);
            data[msg.length] = (byte) 0x80;
            for (int i = 0; i < 8; i++) {
                data[padded - 8 + i] = (byte) (bitLen >>> (8 * i));
            }
            int[] x = new int[16];
            for (int block = 0; block < padded; block += 64) {
                for (int i = 0; i < 16; i++) {
                    int p = block + i * 4;
                    x[i] = (data[p] & 0xff) | (data[p + 1] & 0xff) << 8 | (data[p + 2] & 0xff) << 16 | (data[p + 3] & 0xff) << 24;
                }
                int a = h[0], b = h[1], c = h[2], d = h[3];
                int[] s1 = {3, 7, 11, 19};
                for (int i = 0; i < 16; i++) {
                    int t = a + ((b & c) | (~b & d)) + x[i];
                    a = d; d = c; c = b; b = Integer.rotateLeft(t, s1[i % 4]);
                }
                int[] s2 = {3, 5, 9, 13};
                int[] o2 = {0, 4, 8, 12, 1, 5, 9, 13, 2, 6, 10, 14, 3, 7, 11, 15};
                for (int i = 0; i < 16; i++) {
                    int t = a + ((b & c) | (b & d) | (c & d)) + x[o2[i]] + 0x5a827999;
                    a = d; d = c; c = b; b = Integer.rotateLeft(t, s2[i % 4]);
                }
                int[] s3 = {3, 9, 11, 15};
                int[] o3 = {0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11, 7, 15};
                for (int i = 0; i < 16; i++) {
                    int t = a + (b ^ c ^ d) + x[o3[i]] + 0x6ed9eba1;
                    a = d; d = c; c = b; b = Integer.rotateLeft(t, s3[i % 4]);
                }
                h[0] += a; h[1] += b; h[2] += c; h[3] += d;
            }
            byte[] out = new byte[16];
            for (int i = 0; i < 16; i++) {
                out[i] = (byte) (h[i / 4] >>> (8 * (i % 4)));
            }
            return out;
        }
    }
}

/*
 * Stand-in support shared by the card-reader SDK stand-ins (Newland ME3x in com.newland.*, itron in
 * com.itron.* and device.itron.BLEF2FCmdTest). It is not vendor code: it is the simulated card and
 * reader that system properties describe, plus the reader-side work (PIN block, key check value).
 *
 * Settings (read again at every card read):
 *   standin.card.pan      card number                      default 6222020200112233446
 *   standin.card.expiry   YYMM                             default 3012
 *   standin.card.track2   track 2 text ("=" separator)     default pan=expiry + service code + zeros
 *   standin.card.track3   track 3 text                     default none
 *   standin.card.ic       true = chip card inserted        default false (magnetic swipe)
 *   standin.card.field55  hex TLV of the chip's data       default built per read (see field55)
 *   standin.card.seq      PAN sequence number (digits)     default 1
 *   standin.card.pin      PIN typed on a reader keypad     default 123456 ("" = cancel on keypad)
 *   standin.reader.sn     reader serial number             default SN00000001
 *   standin.reader.mac    itron reader Bluetooth address   default 00:11:22:33:44:55
 *   standin.reader.name   itron reader Bluetooth name      default AC-STANDIN
 *   standin.reader.delay  ms the holder takes per step     default 300
 * An empty standin.card.pan means no card is presented.
 */
package standin;

import com.newland.mtype.tlv.TLVPackage;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds a simulated card from system properties each time present() is called, so a changed
 * setting takes effect on the next read, while an existing instance keeps the values it was built
 * with. field55 either unpacks the configured hex or appends the unpredictable number, counter,
 * date, type and amount tags. It then hashes the PAN with the tags packed so far to form the 9F26
 * value. The counter is one static value shared by every card and thread. The static helpers need
 * no card: panBlock feeds pinBlock, and both pinBlock and kcvMatches encrypt through tdes, which
 * widens an 8- or 16-byte key to 24 bytes by repeating its leading part; hex and bin convert
 * between bytes and uppercase hex text.
 */
public final class StandinCard {

    public final String pan;
    public final String expiry;
    public final String track2;
    public final String track3;
    public final boolean ic;
    public final String seq;
    public final String pin;
    private final String field55Hex;

    private static int atc = 0;

    private StandinCard(String pan) {
        this.pan = pan;
        this.expiry = prop("standin.card.expiry", "3012");
        this.ic = Boolean.parseBoolean(prop("standin.card.ic", "false"));
        this.track2 = prop("standin.card.track2", pan + "=" + expiry + (ic ? "201" : "101") + "0000000000");
        this.track3 = prop("standin.card.track3", "");
        this.seq = prop("standin.card.seq", "1");
        this.pin = prop("standin.card.pin", "123456");
        this.field55Hex = prop("standin.card.field55", "");
    }

    /** The card now at the reader, or null when the settings present none. */
    public static StandinCard present() {
        String pan = prop("standin.card.pan", "6222020200112233446");
        return pan.length() == 0 ? null : new StandinCard(pan);
    }

    public static String readerSn() {
        return prop("standin.reader.sn", "SN00000001");
    }

    public static String readerMac() {
        return prop("standin.reader.mac", "00:11:22:33:44:55");
    }

    public static String readerName() {
        return prop("standin.reader.name", "AC-STANDIN");
    }

    public static long delay() {
        return Long.parseLong(prop("standin.reader.delay", "300"));
    }

    private static String prop(String name, String def) {
        return System.getProperty(name, def).trim();
    }

    public byte[] track2Bytes() {
        return track2.length() == 0 ? null : track2.getBytes();
    }

    public byte[] track3Bytes() {
        return track3.length() == 0 ? null : track3.getBytes();
    }

    /** A chip card's service code starts with 2 or 6, so a swipe of it must fall back to the chip. */
    public boolean chipServiceCode() {
        int sep = track2.indexOf('=');
        return sep >= 0 && track2.length() > sep + 5
                && (track2.charAt(sep + 5) == '2' || track2.charAt(sep + 5) == '6');
    }

    /** Account id the reader hands out in place of the number: 8 bytes of SHA-256 over the PAN. */
    public String accountHash() {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(pan.getBytes());
            return hex(d).substring(0, 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The chip's field-55 data: the setting if given, else what the chip and reader produce for
     * this read (new unpredictable number, counter, date and cryptogram each time).
     */
    public TLVPackage field55(String tranType, String amountFen) {
        TLVPackage p = new TLVPackage();
        if (field55Hex.length() > 0) {
            p.unpack(bin(field55Hex));
            return p;
        }
        synchronized (StandinCard.class) {
            atc++;
        }
        byte[] un = new byte[4];
        new SecureRandom().nextBytes(un);
        p.append(0x9F37, un);
        p.append(0x9F36, bin(String.format("%04X", atc & 0xFFFF)));
        p.append(0x9A, bin(new SimpleDateFormat("yyMMdd").format(new Date())));
        p.append(0x9C, bin(tranType == null || tranType.length() != 2 ? "00" : tranType));
        if (amountFen != null) {
            p.append(0x9F02, bin(String.format("%012d", Long.parseLong(amountFen))));
        }
        try {
            // Stand-in cryptogram: 8 bytes of SHA-256 over the card and the data above.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(pan.getBytes());
            md.update(p.pack());
            p.append(0x9F26, Arrays.copyOf(md.digest(), 8));
            return p;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The sequence number as BCD, the way itron readers report CardSerial. */
    public byte[] seqBcd() {
        return bin(seq.length() % 2 == 0 ? seq : "0" + seq);
    }

    /** ISO 9564 format 0 PAN field: 0000 and the 12 rightmost digits before the check digit. */
    public static byte[] panBlock(String pan) {
        String body = pan.substring(0, Math.max(pan.length() - 1, 0));
        String digits = ("000000000000" + body).substring(body.length());
        return bin("0000" + digits);
    }

    /** ISO 9564 format 0 PIN block under the PIN key (triple DES). */
    public static byte[] pinBlock(String pin, byte[] panBlock, byte[] pinKey) {
        if (pin == null || !pin.matches("\\d{4,12}")) {
            throw new IllegalArgumentException("PIN must be 4 to 12 digits");
        }
        if (pinKey == null) {
            throw new IllegalStateException("no PIN key loaded");
        }
        byte[] block = bin(("0" + Integer.toHexString(pin.length()) + pin + "FFFFFFFFFFFFFF").substring(0, 16));
        for (int i = 0; i < 8; i++) {
            block[i] ^= panBlock[i];
        }
        return tdes(pinKey, block);
    }

    /** True when kcv is the leading part of the key's check value (the key over 8 zero bytes). */
    public static boolean kcvMatches(byte[] key, byte[] kcv) {
        if (key == null || kcv == null || kcv.length == 0
                || (key.length != 8 && key.length != 16 && key.length != 24)) {
            return false;
        }
        byte[] check = tdes(key, new byte[8]);
        for (int i = 0; i < kcv.length && i < 8; i++) {
            if (check[i] != kcv[i]) {
                return false;
            }
        }
        return true;
    }

    public static byte[] tdes(byte[] key, byte[] data) {
        byte[] k = new byte[24];
        System.arraycopy(key, 0, k, 0, key.length);
        if (key.length == 8) {
            System.arraycopy(key, 0, k, 8, 8);
        }
        if (key.length <= 16) {
            System.arraycopy(key, 0, k, 16, 8);
        }
        try {
            Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"));
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String hex(byte[] b) {
        return hex(b, "");
    }

    /** Hex pairs with sep between them, e.g. "0A 1B" for " ". */
    public static String hex(byte[] b, String sep) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            sb.append(i > 0 ? sep : "").append(String.format("%02X", b[i] & 0xFF));
        }
        return sb.toString();
    }

    public static byte[] bin(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length: " + hex);
        }
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /** Waits ms, checking stop every 20 ms; false if stopped. */
    public static boolean await(long ms, Stop stop) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (stop.stopped()) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return !stop.stopped();
    }

    public interface Stop {
        boolean stopped();
    }
}

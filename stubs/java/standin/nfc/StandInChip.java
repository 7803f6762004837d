/*
 * Stand-in for the contactless chip of an ICAO passport or ID card (an NFC device that can't be
 * had on the host). It is a scuba CardService, so it plugs in below jmrtd's PassportService
 * where a real read has the IsoDep connection of the tag, and it answers the APDUs of the
 * capture's chip read as ICAO Doc 9303 part 10/11 describe them:
 * - SELECT of the eMRTD application (AID A0 00 00 02 47 10 01);
 * - Basic Access Control: GET CHALLENGE, EXTERNAL AUTHENTICATE with 3DES and the retail MAC,
 *   the keys derived from the document number, date of birth and date of expiry of the
 *   document's MRZ; a cryptogram made with other keys is refused with 6300;
 * - after BAC only, secure messaging (DO87 / DO97 / DO99 / DO8E, send sequence counter) around
 *   SELECT FILE by file id and READ BINARY of EF.DG1, EF.DG2 and EF.SOD; any file access without
 *   it is refused with 6982, a command with a wrong MAC with 6988, an unknown file with 6A82.
 * The files are built with jmrtd's own classes from the document the run gives it: DG1 from its
 * MRZ, DG2 from its JPEG face image, and the SOD with the SHA-256 hashes of DG1 and DG2, signed
 * with an RSA key and a self-signed document signer certificate made with the chip. Nothing is
 * canned: every answer is computed from the document and the commands.
 */
package standin.nfc;

import net.sf.scuba.data.Gender;
import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.CommandAPDU;
import net.sf.scuba.smartcards.ResponseAPDU;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.jmrtd.BACKey;
import org.jmrtd.PassportService;
import org.jmrtd.Util;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;
import org.jmrtd.protocol.BACProtocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class StandInChip extends CardService {

    private static final byte[] AID = {(byte) 0xA0, 0x00, 0x00, 0x02, 0x47, 0x10, 0x01};

    private final SecureRandom random = new SecureRandom();
    private final byte[] keySeed;
    private final Map<Short, byte[]> files = new HashMap<>();

    private boolean open = false;
    private boolean appletSelected = false;
    private byte[] rndICC = null;
    private SecretKey ksEnc = null;
    private SecretKey ksMac = null;
    private long ssc = 0;
    private byte[] selected = null;

    /**
     * @param mrz the MRZ lines of the document (two of 44 characters for a passport, three of 30
     *            for an ID card), as MRZInfo reads them
     * @param faceJpeg the holder's face as a JPEG file
     */
    public StandInChip(String mrz, byte[] faceJpeg, int faceWidth, int faceHeight) throws Exception {
        MRZInfo mrzInfo = new MRZInfo(mrz);
        keySeed = new BACKey(mrzInfo.getDocumentNumber(), mrzInfo.getDateOfBirth(), mrzInfo.getDateOfExpiry()).getKey();

        byte[] dg1 = new DG1File(mrzInfo).getEncoded();
        FaceImageInfo image = new FaceImageInfo(Gender.UNSPECIFIED, FaceImageInfo.EyeColor.UNSPECIFIED, 0,
                FaceImageInfo.HAIR_COLOR_UNSPECIFIED, FaceImageInfo.EXPRESSION_NEUTRAL, new int[3], new int[3],
                FaceImageInfo.FACE_IMAGE_TYPE_FULL_FRONTAL, FaceImageInfo.IMAGE_COLOR_SPACE_RGB24,
                FaceImageInfo.SOURCE_TYPE_STATIC_PHOTO_DIGITAL_CAM, 0, 0, new FaceImageInfo.FeaturePoint[0],
                faceWidth, faceHeight, new ByteArrayInputStream(faceJpeg), faceJpeg.length,
                FaceImageInfo.IMAGE_DATA_TYPE_JPEG);
        byte[] dg2 = new DG2File(Collections.singletonList(new FaceInfo(Collections.singletonList(image)))).getEncoded();

        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        Map<Integer, byte[]> hashes = new HashMap<>();
        hashes.put(1, sha256.digest(dg1));
        hashes.put(2, sha256.digest(dg2));

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=Stand-in document signer, C=" + mrzInfo.getIssuingState().substring(0, 2));
        Date now = new Date();
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                new JcaX509v3CertificateBuilder(name, BigInteger.ONE, now, new Date(now.getTime() + 86400000L),
                        name, keyPair.getPublic())
                        .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
        byte[] sod = new SODFile("SHA-256", "SHA256withRSA", hashes, keyPair.getPrivate(), certificate).getEncoded();

        files.put(PassportService.EF_DG1, dg1);
        files.put(PassportService.EF_DG2, dg2);
        files.put(PassportService.EF_SOD, sod);
    }

    @Override
    public void open() {
        open = true;
        state = SESSION_STARTED_STATE;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public byte[] getATR() {
        return new byte[0];
    }

    @Override
    public void close() {
        open = false;
        appletSelected = false;
        rndICC = null;
        ksEnc = null;
        ksMac = null;
        selected = null;
        state = SESSION_STOPPED_STATE;
    }

    @Override
    public boolean isConnectionLost(Exception e) {
        return !open;
    }

    @Override
    public ResponseAPDU transmit(CommandAPDU command) {
        try {
            if((command.getCLA() & 0x0C) == 0x0C) {
                return secureMessaging(command);
            }
            int ins = command.getINS();
            if(ins == 0xA4 && command.getP1() == 0x04) {
                return selectApplet(command.getData());
            } else if(ins == 0x84 && appletSelected) {
                rndICC = new byte[8];
                random.nextBytes(rndICC);
                return response(rndICC, 0x9000);
            } else if(ins == 0x82 && appletSelected) {
                return externalAuthenticate(command.getData());
            } else if(ins == 0xA4 || ins == 0xB0 || ins == 0xB1) {
                return response(null, 0x6982);
            }
            return response(null, 0x6D00);
        } catch (Exception e) {
            e.printStackTrace();
            return response(null, 0x6F00);
        }
    }

    /**
     * Selecting the application ends any secure messaging session.
     */
    private ResponseAPDU selectApplet(byte[] aid) {
        ksEnc = null;
        ksMac = null;
        selected = null;
        appletSelected = Arrays.equals(aid, AID);
        return response(null, appletSelected ? 0x9000 : 0x6A82);
    }

    /**
     * The terminal sends E.IFD (RND.IFD || RND.ICC || K.IFD encrypted with K.enc) and its MAC
     * with K.mac; the chip answers E.ICC (RND.ICC || RND.IFD || K.ICC) and its MAC, and both
     * derive the session keys from K.IFD xor K.ICC.
     */
    private ResponseAPDU externalAuthenticate(byte[] data) throws GeneralSecurityException {
        byte[] challenge = rndICC;
        rndICC = null;
        if(challenge == null || data.length != 40) {
            return response(null, 0x6985);
        }
        SecretKey kEnc = Util.deriveKey(keySeed, Util.ENC_MODE);
        SecretKey kMac = Util.deriveKey(keySeed, Util.MAC_MODE);
        byte[] eIFD = Arrays.copyOfRange(data, 0, 32);
        if(!MessageDigest.isEqual(mac(kMac, eIFD), Arrays.copyOfRange(data, 32, 40))) {
            return response(null, 0x6300);
        }
        byte[] s = crypt(Cipher.DECRYPT_MODE, kEnc, eIFD);
        byte[] rndIFD = Arrays.copyOfRange(s, 0, 8);
        if(!Arrays.equals(Arrays.copyOfRange(s, 8, 16), challenge)) {
            return response(null, 0x6300);
        }
        byte[] kICC = new byte[16];
        random.nextBytes(kICC);
        byte[] eICC = crypt(Cipher.ENCRYPT_MODE, kEnc, concat(challenge, rndIFD, kICC));

        byte[] seed = new byte[16];
        for(int i = 0; i < 16; i++) {
            seed[i] = (byte) (s[16 + i] ^ kICC[i]);
        }
        ksEnc = Util.deriveKey(seed, Util.ENC_MODE);
        ksMac = Util.deriveKey(seed, Util.MAC_MODE);
        ssc = BACProtocol.computeSendSequenceCounter(challenge, rndIFD);
        return response(concat(eICC, mac(kMac, eICC)), 0x9000);
    }

    /**
     * Checks and opens a protected command, runs it and protects the answer.
     */
    private ResponseAPDU secureMessaging(CommandAPDU command) throws Exception {
        if(ksEnc == null) {
            return response(null, 0x6982);
        }
        byte[] data = command.getData();
        byte[] do87 = new byte[0];
        byte[] do97 = new byte[0];
        byte[] do8E = null;
        byte[] cryptogram = null;
        int pos = 0;
        while(pos < data.length) {
            int start = pos;
            int tag = data[pos++] & 0xFF;
            int length = data[pos++] & 0xFF;
            if(length == 0x81) {
                length = data[pos++] & 0xFF;
            } else if(length == 0x82) {
                length = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
                pos += 2;
            }
            pos += length;
            byte[] object = Arrays.copyOfRange(data, start, pos);
            if(tag == 0x87) {
                do87 = object;
                cryptogram = Arrays.copyOfRange(data, pos - length + 1, pos);
            } else if(tag == 0x97) {
                do97 = object;
            } else if(tag == 0x8E) {
                do8E = Arrays.copyOfRange(data, pos - length, pos);
            }
        }

        ssc++;
        byte[] header = {(byte) command.getCLA(), (byte) command.getINS(), (byte) command.getP1(), (byte) command.getP2()};
        byte[] n = concat(sendSequenceCounter(), Util.pad(header, 8), do87, do97);
        if(do8E == null || !MessageDigest.isEqual(mac(ksMac, n), do8E)) {
            ksEnc = null;
            ksMac = null;
            return response(null, 0x6988);
        }

        byte[] plain = new byte[0];
        if(cryptogram != null) {
            plain = Util.unpad(crypt(Cipher.DECRYPT_MODE, ksEnc, cryptogram));
        }
        int le = 0;
        if(do97.length > 2) {
            for(int i = 2; i < do97.length; i++) {
                le = (le << 8) | (do97[i] & 0xFF);
            }
            if(le == 0) {
                le = do97.length == 3 ? 256 : 65536;
            }
        }

        byte[] answer = new byte[0];
        int sw;
        if(command.getINS() == 0xA4 && command.getP1() == 0x02) {
            selected = files.get((short) (((plain[0] & 0xFF) << 8) | (plain[1] & 0xFF)));
            sw = selected != null ? 0x9000 : 0x6A82;
        } else if(command.getINS() == 0xB0 && (command.getP1() & 0x80) == 0) {
            int offset = (command.getP1() << 8) | command.getP2();
            if(selected == null) {
                sw = 0x6986;
            } else if(offset > selected.length) {
                sw = 0x6B00;
            } else {
                answer = Arrays.copyOfRange(selected, offset, Math.min(selected.length, offset + le));
                sw = 0x9000;
            }
        } else {
            sw = 0x6D00;
        }

        ssc++;
        byte[] do87Answer = new byte[0];
        if(answer.length > 0) {
            do87Answer = tlv(0x87, concat(new byte[]{0x01}, crypt(Cipher.ENCRYPT_MODE, ksEnc, Util.pad(answer, 8))));
        }
        byte[] do99 = tlv(0x99, new byte[]{(byte) (sw >> 8), (byte) sw});
        byte[] do8EAnswer = tlv(0x8E, mac(ksMac, concat(sendSequenceCounter(), do87Answer, do99)));
        return response(concat(do87Answer, do99, do8EAnswer), 0x9000);
    }

    private byte[] sendSequenceCounter() {
        byte[] bytes = new byte[8];
        for(int i = 0; i < 8; i++) {
            bytes[i] = (byte) (ssc >> (56 - 8 * i));
        }
        return bytes;
    }

    private static byte[] mac(SecretKey key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("ISO9797Alg3Mac", Util.getBouncyCastleProvider());
        mac.init(key);
        return mac.doFinal(Util.pad(data, 8));
    }

    private static byte[] crypt(int mode, SecretKey key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        cipher.init(mode, key, new IvParameterSpec(new byte[8]));
        return cipher.doFinal(data);
    }

    private static byte[] tlv(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if(value.length > 0xFF) {
            out.write(0x82);
            out.write(value.length >> 8);
        } else if(value.length > 0x7F) {
            out.write(0x81);
        }
        out.write(value.length);
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for(byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static ResponseAPDU response(byte[] data, int sw) {
        byte[] bytes = concat(data == null ? new byte[0] : data, new byte[]{(byte) (sw >> 8), (byte) sw});
        return new ResponseAPDU(bytes);
    }
}

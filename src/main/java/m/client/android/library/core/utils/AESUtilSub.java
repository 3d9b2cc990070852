/*
 * Provides the same key derivation, hex helpers and MCrypt calls as AESUtil, plus byte-array and
 * whole-file encryption. keyValue and the MCrypt instance are static. Every constructor call
 * rebuilds the one shared key from CommonLibHandler, and setKey on any instance changes the key
 * used by all of them. The Context constructor first loads the character string from the first
 * license asset found when that string is empty.
 */
package m.client.android.library.core.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Key;

import javax.crypto.spec.SecretKeySpec;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.LibDefinitions;

public class AESUtilSub {

    private static final String algorithm = "AES";
    static private final String transformationECB = "AES/ECB/PKCS5Padding";
    /**
     * One MCrypt instance is created with the class and used by every AESUtilSub.
     */
    private static MCrypt mCrypt = new MCrypt();

    // 기본 암호화 방식은 ECB 모드 사용
    private String currentTransfomation = transformationECB;

    private static final String aes256Prefix = "AES256PD";
    private static final String aes128Type = "AES-128";
    private static final String aes256Type = "AES-256";
    private static final String autoType = "AUTO";

    private CommonLibHandler commHandle = CommonLibHandler.getInstance();
    /**
     * Static, so the most recent constructor or setKey call decides the key for all instances.
     */
    private static String keyValue = null;

    /**
     * 바이트 배열을 16진수 포맷의 문자열로 변환한다.
     */
    public static String byteArrayToHex(byte[] ba) {
        // Null or empty input returns null. Each byte becomes two lowercase hex digits, for
        // example 0x05 gives "05".
        if (ba == null || ba.length == 0) {
            return null;
        }

        StringBuffer sb = new StringBuffer(ba.length * 2);
        String hexNumber;
        for (int x = 0; x < ba.length; x++) {
            hexNumber = "0" + Integer.toHexString(0xff & ba[x]);

            sb.append(hexNumber.substring(hexNumber.length() - 2));
        }
        return sb.toString();
    }

    private Key generateKey() throws UnsupportedEncodingException {
        Key key = new SecretKeySpec(keyValue.getBytes("utf-8"), algorithm);
        return key;
    }

    private byte[] getKey() {
        return keyValue.getBytes();
    }

    public static byte[] hexToByteArray(String s) {
        if (s == null || s.length() == 0) {
            return null;
        }
        // An odd final digit is dropped: "0a1" gives one byte 0x0a.
        byte[] ba = new byte[s.length() / 2];
        for (int i = 0; i < ba.length; i++) {
            ba[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return ba;
    }

    private void initKey() {

        // 라이선스 SN 문자열을 한 글자씩 분리
        String[] dumarr = commHandle.g_strDummyN.split("");

        // Brackets are stripped and the list is split on commas. Each trimmed entry is an index
        // into the characters of g_strDummyN.
        String[] dumarr2 = commHandle.g_arrDummy.replace("[", "").replace("]", "").split(",");

        StringBuffer sb = new StringBuffer();

        // 인덱스 목록에 따라 SN의 글자를 골라 키를 만든다
        for (int i = 0; i < dumarr2.length; i++) {
            // When split("") yields a leading empty element, the index is shifted by one so index
            // 0 still selects the first character. For "wxyz" and indexes 2, 1 the key is "yx".
            if (dumarr[0].equals("")) {
                sb.append(dumarr[Integer.parseInt(dumarr2[i].trim()) + 1]);
            } else {
                sb.append(dumarr[Integer.parseInt(dumarr2[i].trim())]);
            }
        }

        keyValue = sb.toString();

        if (!TextUtils.isEmpty(keyValue)) {
            if (keyValue.length() == 32) {
                currentTransfomation = transformationECB;
            }
        }
    }

    // 16진수 문자열을 바이트 배열로 변환
    public static byte[] toBytes(String s) {
        // Parses two hex digits per byte with no null check; an empty string gives an empty array.
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = Integer.valueOf(s.substring(2 * i, 2 * i + 2), 16)
                    .byteValue();
        }

        return bytes;
    }

    public void setKey(String keyValue) {
        // Assigns the static field, so the new key applies to every instance until a constructor
        // rebuilds it.
        AESUtilSub.keyValue = keyValue;
    }

    /**
     * 암호화 파일 복호화
     */
    public void decrypt(File target, File output) {
        // MCrypt decrypts the target file with the shared key bytes, and the plain bytes are
        // written to output.
        byte[] decrypted = mCrypt.decryptFromFile(target.getAbsolutePath(),
                getKey());
        FileIoUtil.writeFile(output.getAbsolutePath(), decrypted);
    }


    public byte[] decryptBytes(File target) {
        // Same as decrypt(File, File) but returns the decrypted bytes instead of writing them.
        byte[] decrypted = mCrypt.decryptFromFile(target.getAbsolutePath(),
                getKey());
        return decrypted;
    }

    public byte[] encrypt(byte[] data) {
        byte[] encrypted = mCrypt.encrypt(data, getKey());
        return encrypted;
    }

    public void encryptFile(String target, String output) throws IOException {
        // Reads the whole target file into memory, encrypts it with the shared key and writes the
        // result to output.
        FileIoUtil.writeFile(output, encrypt(FileIoUtil.readFile(target)));
    }

    /**
     * 문자열 암호화
     */

    public String encrypt(String code) {
        // Text bytes use the platform default charset, and the result is lowercase hex.
        byte[] encrypted = mCrypt.encrypt(code.getBytes(), getKey());
        return byteArrayToHex(encrypted);
    }

    /**
     * 문자열 복호화
     */
    public String decrypt(String code) {
        // Expects hex as produced by encrypt(String) and decodes the result with the platform
        // default charset.
        byte[] decrypted = mCrypt.decrypt(hexToByteArray(code), getKey());
        return new String(decrypted);
    }

    public AESUtilSub() {
        initKey();
    }

    public AESUtilSub(Context context) {
        // Loads the license character string only while it is empty. Failures are logged, and
        // initKey still runs with the current value.
        if (TextUtils.isEmpty(commHandle.g_strDummyN)) {
            String strLicenseFilePath = null;
            try {
                for (int i = 0; i < LibDefinitions.strings.APP_LICENSE_PATH.length; i++) {
                    if (IOUtils.getBytesFromAsset(context, LibDefinitions.strings.APP_LICENSE_PATH[i]) != null) {
                        strLicenseFilePath = LibDefinitions.strings.APP_LICENSE_PATH[i];
                        break;
                    }
                }

                commHandle.g_strDummyN = (String) FileUtil.readFileByLineFromAsset(context,
                        strLicenseFilePath).getParam("sn");
            } catch (Exception e) {
                PLog.d("AESUtil", "strLicenseFilePath error.");
            }

        }

        initKey();
    }

    public String encrypt(String input, String key, String cipherType) {

        // 보안 키 길이 확인
        if ((cipherType.equals(aes128Type) && key.length() < 16)
                || (cipherType.equals(aes256Type) && key.length() < 32)
                ) {
            PLog.d("AESUtil", "Encrypt key mismatch.");
            return null;
        }

        // AES-128 needs at least 16 key characters and AES-256 at least 32, or null is returned.
        // Other types skip the check.
        byte[] encrypted = mCrypt.encrypt(input.getBytes(), key.getBytes());
        return byteArrayToHex(encrypted);
    }

    public String decrypt(String code, String key, String cipherType) {
        // cipherType is ignored: the hex input is decoded and decrypted with the given key's bytes
        // into a default-charset String.
        byte[] decrypted = mCrypt.decrypt(hexToByteArray(code), key.getBytes());
        return new String(decrypted);
    }
}

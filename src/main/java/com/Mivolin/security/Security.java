/*
 * Manages the device's RSA and AES work: its X.509 certificates and private keys, the CA public
 * key, the CRL and the session keys used to encrypt traffic. The constructor loads the CA key, the
 * CRL and the root and, optionally, the working certificate/key pairs through KeyStorageManager
 * and CrlManager, checking each pair with an RSA round trip and a CA check. Peer certificates go
 * through the two verify methods, which check a message signature, the CA signature and
 * revocation. Short data is RSA-encrypted in fixed blocks, bulk data uses AES keys held per
 * gate/server or per session id. Certificate fields are static, so every instance shares them.
 */
package com.Mivolin.security;

import android.content.Context;
import android.support.annotation.Nullable;

import com.Mivolin.App;
import com.Mivolin.authorization.AuthorizationManager;
import com.Mivolin.model.authorization.User;
import com.Mivolin.network.Converter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;

/**
 * Class for work with security
 */

public class Security {

    private static final String TAG_LOG = "Security ";
    private static final String TAG = "1m_Security";

    /**
     * Static, so all instances and the static key generator draw from one generator; it also seeds
     * signing in getSignatureBytes.
     */
    public static SecureRandom rand = new SecureRandom();
    /**
     * Static and written by the constructor, setCertificate and activate of any instance; the
     * static getters below read whichever value was written last.
     */
    private static X509Certificate mobile_root_certificate = null;
    private static X509Certificate mobile_work_certificate = null;

    /**
     * RSA modulus size in bits that the block splitting in asynch_encrypt and asynch_decrypt
     * assumes: at 512, each ciphertext block is 64 bytes and each plaintext chunk is at most 53
     * bytes (64 minus 11 bytes of PKCS#1 v1.5 padding). It must match the keys actually used, and
     * being public and non-final it affects every instance.
     */
    public static int asynch_key_size = 512;
    // mobile certificate UID extension
    public static final String UID_OID = "1.7.0.2";

    /**
     * Set in the constructor; if an earlier step there throws, this and the fields after it keep
     * their null defaults.
     */
    private CertificateFactory certificateFactory = null;
    // one Cipher each for the gate, server and disconnect threads: the methods that use them are synchronized
    private Cipher asynch_cipher = null;
    private Cipher synch_cipher = null;
    private KeyFactory keyFactory = null;
    public SecretKey gate_session_key = null, server_session_key = null;
    /**
     * Arrays use identity hashCode/equals, so get or remove with a fresh array holding the same
     * session id never matches; the methods below scan with Arrays.equals instead, and they also
     * lock on this map.
     */
    public HashMap<byte[], SecretKey> localSessionKeys = new HashMap<>();
    private PublicKey ca_publicKey = null;
    private PrivateKey mobile_root_privateKey = null;
    private PrivateKey mobile_work_privateKey = null;

    private String loginHash = null;
    private String passwordHash = null;
    /**
     * Null when no CRL could be loaded; the verify methods then skip the revocation check.
     */
    private X509CRL crl = null;

    private Context ctx;

    /**
     * Order matters: the factories and ciphers must exist before certificates are parsed, and
     * ca_publicKey must be set before checkMobileKeysAndCertificate, because that check verifies
     * the device certificate against it. Any exception stops the remaining steps and is only
     * printed.
     */
    public Security(Context c, boolean withWorkingCertificate) {
        super();
        rand.nextInt();
        ctx = c;
        loginHash = "";
        passwordHash = "";
        InputStream in = null;
        try {
            certificateFactory = CertificateFactory.getInstance("X.509");
            keyFactory = KeyFactory.getInstance("RSA");
            asynch_cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            //в случае когда шифруется большое кол-во данных сначала генерируется ключ сессии для алгоритма AES,
            // и с помощью данного алгоритма она шифруется в режиме ECB c помощью PKCS#5, все данные по дальше шифруются с помощью данного ключа сессии AES
            synch_cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            //берем ключи, сертификаты и crl для базовой авторизации
            KeyStorageManager mgr = new KeyStorageManager();
            // The stored bytes are decoded as an X.509 SubjectPublicKeyInfo for an RSA key.
            ca_publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(mgr.getPublicKeyCertificate(ctx)));
            CrlManager crlm = new CrlManager(ctx);
            // A CRL that cannot be loaded is tolerated: crl stays null and revocation is not
            // checked.
            try { crl = crlm.getCrl(); } catch (Exception e) { crl = null; }

            byte[] cert = mgr.getRootCertificate(ctx);
            // The root pair is optional; when no root certificate is stored, the static field
            // keeps whatever an earlier instance set.
            if (cert != null) {
                in = new ByteArrayInputStream(cert);
                mobile_root_certificate = (X509Certificate) certificateFactory.generateCertificate(in);
                byte[] rootPrivateKey = mgr.getRootPrivateKey(ctx);
                if (rootPrivateKey != null) {
                    PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(rootPrivateKey);
                    mobile_root_privateKey = keyFactory.generatePrivate(spec);
                    // The certificate and key are assigned before this check, so if it throws they
                    // stay set while the rest of the constructor is skipped.
                    checkMobileKeysAndCertificate(mobile_root_certificate, mobile_root_privateKey);
                }
            }
            // The working pair is required when the flag is set: a missing certificate or key
            // makes the stream or key spec throw, which is caught below.
            if (withWorkingCertificate) {
                in = new ByteArrayInputStream(mgr.getWorkingCertificate(ctx));
                mobile_work_certificate = (X509Certificate) certificateFactory.generateCertificate(in);
                in.close();
                //создаём ключ мобильного устройства на основании его личного ключа, для дальнейшего использования в процедуре генерации сверного слепка, шифровка и расшифровка данных
                mobile_work_privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(mgr.getWorkingPrivateKey(ctx)));
                checkMobileKeysAndCertificate(mobile_work_certificate, mobile_work_privateKey);
            }
        } catch(Exception e) {
            // Failures are printed only; the object is still returned with whatever fields were
            // set before the failing step.
            System.out.println("Security error: " + e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {

                }
            }
        }
    }

    //проверка корректности ключей и сертификата мобила
    private void checkMobileKeysAndCertificate(X509Certificate _cert, PrivateKey _pKey) throws Exception{
        // The string "test" is encrypted with the certificate's public key and decrypted with the
        // given private key; a key from another pair either fails to decrypt or yields different
        // text. Every failure, including the CA check below, is rethrown as a plain Exception
        // whose message carries the cause.
        try {
            //проверка линка закрытого и открытого ключей мобильного устройства
            String test = "test";

            byte[] byte_e = asynch_encrypt(test.getBytes("UTF-8"), _cert.getPublicKey());
            byte[] byte_t = asynch_decrypt(byte_e, _pKey);

            if (!new String(byte_t, "UTF-8").equals(test)) {
                throw new Exception("MOBILE public and private keys are not linked!");
            }
            // A null signature makes the verifier skip the message-signature step, so only the CA
            // signature and revocation are checked and the two update arguments are not read.
            verifyCertificateAndSignature(_cert.getEncoded(), null, (byte)0, null);
        } catch (Exception e) {
            throw new Exception("Check keys and certificate error: " + e);
        }
    }

    /**
     * Absent certificates give different results: the root case returns an empty array and the
     * working case returns null, so callers must test for both.
     */
    public static byte[] getMobileCertificateBytes(boolean isRoot) throws CertificateEncodingException {
        if (isRoot) {
            if (mobile_root_certificate == null) {
                return new byte[0];
            } else
                return mobile_root_certificate.getEncoded();
        } else if (mobile_work_certificate != null) {
            return mobile_work_certificate.getEncoded();
        }
        return null;
    }

    /**
     * The working key is returned only when the working certificate is set, so a key without a
     * certificate reads as null.
     */
    public PrivateKey getMobilePrivateKey(boolean isRoot) throws CertificateEncodingException {
        if (isRoot) {
            if (mobile_root_privateKey == null) {
                return null;
            }
            else
                return mobile_root_privateKey;
        } else if (mobile_work_certificate != null) {
            return mobile_work_privateKey;
        }
        return null;
    }

    /**
     * Returns an empty array, not null, when the chosen key is missing. Otherwise it signs data
     * with SHA256withRSA; the signature length equals the modulus size, 64 bytes for a 512-bit
     * key. The catch rethrows unchanged.
     */
    public byte[] getSignatureBytes(boolean isRoot, byte[] data) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        if ((isRoot ? mobile_root_privateKey : mobile_work_privateKey) == null) return new byte[0];
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            if (isRoot) {
                signature.initSign(mobile_root_privateKey, Security.rand);
            }
            else {
                signature.initSign(mobile_work_privateKey, Security.rand);
            }
            signature.update(data);
            return signature.sign();
        } catch (Throwable t) {
            throw t;
        }
    }

    /**
     * Returns res with res[0] = Boolean true, res[1] = the certificate's PublicKey, res[2] = the
     * subject DN string and res[3] = a 20-byte UID or null. Every failed check throws instead of
     * returning, so a returned array always has res[0] true.
     */
    public Object[] verifyCertificateAndSignature(byte[] data, byte[] signature, byte byteToUpdate, byte[] bytesToUpdate) throws CertificateException, SignatureException, IOException {
        InputStream in = null;
        try {
            Object[] res= new Object[4];
            res[0] = false;
            boolean checked = true;

            in = new ByteArrayInputStream(data);
            X509Certificate cert = (X509Certificate) certificateFactory.generateCertificate(in);
            in.close();
            // получаем расширение
            byte[] extensionValue = cert.getExtensionValue(UID_OID);
            // getExtensionValue returns the DER OCTET STRING wrapping the extension;
            // parseExtensionValue unwraps it, and the copy skips the inner value's 2-byte tag and
            // short-form length to take the next 20 bytes. An encoding shorter than 22 bytes makes
            // the copy throw.
            if (extensionValue != null) {
                res[3] = new byte[20];
                ASN1Primitive uid = JcaX509ExtensionUtils.parseExtensionValue(extensionValue);
                System.arraycopy(uid.getEncoded(), 2, (byte[]) (byte[])res[3], 0, 20);
            }else {
                res[3] = null;
            }
            // проверяем подписаный хеш соединения и сертификата гейта/сервера, подписан ключем гейта/сервера
            Signature s = Signature.getInstance(cert.getSigAlgName());
            if (signature != null) {
                byte[] cert_bytes = cert.getEncoded();
                // Signed message layout: the type byte, then bytesToUpdate, then the DER
                // certificate. For 32 update bytes and a 500-byte certificate the buffer is 533
                // bytes: index 0, indices 1 to 32, then 33 to 532. bytesToUpdate must be non-null
                // whenever signature is.
                byte[] bytes = new byte[cert_bytes.length + bytesToUpdate.length + 1];
                //прибавляем нулевой байт для других сообщений (0 - контрольное сообщение (хеш + байты сертификата гейта/сервера) с подписью.)
                bytes[0] = byteToUpdate;
                System.arraycopy(bytesToUpdate, 0, bytes, 1, bytesToUpdate.length);
                System.arraycopy(cert_bytes, 0, bytes, bytesToUpdate.length + 1, cert_bytes.length);
                // Verifying with the certificate's own key shows the sender holds its private key;
                // the CA check below then ties that key to the CA.
                s.initVerify(cert.getPublicKey());
                s.update(bytes);
                if (!s.verify(signature)) throw new SignatureException("Wrong signature");
            }
            // проверяем сертификат гейта/сервера на подлинность ключем WorkingCA
            s.initVerify(ca_publicKey);
            // The CA signature is checked over the TBS part directly with ca_publicKey, the key
            // loaded in the constructor.
            s.update(cert.getTBSCertificate());
            if (!s.verify(cert.getSignature())) throw new CertificateException("Wrong certificate");
            // проверка не отозван ли сертификат сервера или гейта
            if ((crl != null) && crl.isRevoked(cert)) {
                throw new CertificateException("Certificate revoked");
            }
            res[2] = cert.getSubjectDN().getName();
            res[1] = cert.getPublicKey();
            res[0]=checked;
            return res;
        } catch (InvalidKeyException|NoSuchAlgorithmException e) {
            // Key and algorithm failures are wrapped so callers handle only the three declared
            // exception types.
            throw new IOException(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {}
            }
        }
    }


    /**
     * Parses only: no CA, signature or CRL check is made on this certificate.
     */
    public PublicKey getPublicKeyFromCertificate(byte[] data) throws CertificateException, IOException {
        InputStream in = null;
        in = new ByteArrayInputStream(data);
        X509Certificate cert = (X509Certificate) certificateFactory.generateCertificate(in);
        in.close();
        PublicKey publicKey = cert.getPublicKey();
         if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {}
            }
        return publicKey;
    }

    /**
     * Same checks and result layout as verifyCertificateAndSignature, but the signed message has
     * no leading type byte: bytesToUpdate followed directly by the DER certificate. It also prints
     * the UID in hex to the debug console.
     */
    public Object[] verifySlaveCertificateAndSignature(byte[] data, byte[] signature, byte[] bytesToUpdate) throws CertificateException, SignatureException, IOException {
        InputStream in = null;
        try {
            Object[] res= new Object[4];
            res[0]=false;
            in = new ByteArrayInputStream(data);
            X509Certificate cert = (X509Certificate) certificateFactory.generateCertificate(in);
            in.close();
            // получаем расширение
            byte[] extensionValue = cert.getExtensionValue(UID_OID);
            if (extensionValue != null) {
                res[3] = new byte[20];
                ASN1Primitive uid = JcaX509ExtensionUtils.parseExtensionValue(extensionValue);
                System.arraycopy(uid.getEncoded(), 2, (byte[]) (byte[])res[3], 0, 20);
                App.printDebugLogToConsole(TAG,"verifySlaveCertificateAndSignature() uid = " + Converter.bytesToHex((byte[]) (byte[])res[3]));
            } else {
                res[3] = null;
            }
            // проверяем подписаный хеш слепка ведомого контролера, подписан ключем работантого сертификата контроллера
            Signature s = Signature.getInstance(cert.getSigAlgName());
            if (signature != null) {
                byte[] cert_bytes = cert.getEncoded();
                // Example: 20 update bytes and a 500-byte certificate give a 520-byte buffer,
                // update bytes at 0 to 19 and the certificate from 20.
                byte[] bytes = new byte[cert_bytes.length + bytesToUpdate.length];
                System.arraycopy(bytesToUpdate, 0, bytes, 0, bytesToUpdate.length);
                System.arraycopy(cert_bytes, 0, bytes, bytesToUpdate.length, cert_bytes.length);
                s.initVerify(cert.getPublicKey());
                s.update(bytes);
                if (!s.verify(signature)) throw new SignatureException("Wrong signature");
            }
            // проверяем сертификат гейта/сервера на подлинность ключем WorkingCA
            s.initVerify(ca_publicKey);
            s.update(cert.getTBSCertificate());
            if (!s.verify(cert.getSignature())) throw new CertificateException("Wrong certificate");
            // проверка не отозван ли сертификат сервера или гейта
            if ((crl != null) && crl.isRevoked(cert)) {
                throw new CertificateException("Certificate revoked");
            }
            res[2] = cert.getSubjectDN().getName();
            res[1] = cert.getPublicKey();
            res[0]=true;

            return res;

        } catch (InvalidKeyException|NoSuchAlgorithmException e) {
            throw new IOException(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {}
            }
        }
    }

    // todo: проверить мб не нужно
    public void setSessionKey(boolean isServerKey, SecretKey key) {
        // true selects the server key and false the gate key; the previous key is replaced, and
        // passing null clears it.
        if (isServerKey) server_session_key = key;
        else gate_session_key = key;
    }
    // Sets local session key by session id
    public void setLocalSessionKeys(byte[] bytes, SecretKey key) {
        // Removing first keeps one entry per session id, since a new array with the same contents
        // would otherwise add a second entry. The nested lock in removeLocalSessionKey is the same
        // monitor, which Java allows to be re-entered. The caller's array itself becomes the
        // stored key.
        synchronized (localSessionKeys) {
            removeLocalSessionKey(bytes);
            localSessionKeys.put(bytes, key);
        }
    }

    // Removes local session key by session id
    public void removeLocalSessionKey(byte[] bytes) {
        // Returns at once when the map field is null.
        if (localSessionKeys == null) return;
        synchronized (localSessionKeys) {
            byte[] key = null;
            // Linear scan by contents; the matching stored array is removed only after the loop,
            // since removing inside the for-each would throw ConcurrentModificationException.
            for(byte[] b: localSessionKeys.keySet()) {
                if(Arrays.equals(b, bytes)) {
                    key = b;
                    break;
                }
            }
            if(key != null) localSessionKeys.remove(key);
        }
    }

    // Returns local session key by session id
    public SecretKey getLocalSessionKey(byte[] bytes) {
        // Linear scan by contents under the map's lock; null when no stored id matches.
        synchronized (localSessionKeys) {
            for(byte[] b: localSessionKeys.keySet()) {
                if(Arrays.equals(b, bytes)) {
                    return localSessionKeys.get(b);
                }
            }
        }
        return null;
    }
    /**
     * Асинхронная расшифровка
     * для коротких сообщений
     */
    public final synchronized byte[] asynch_decrypt(byte[] data, PrivateKey key) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException {

        // data.length must be an exact multiple of the block size (64 bytes at 512 bits);
        // otherwise a copy or array index runs past the end and throws. Empty input returns an
        // empty array.
        byte[][] input = new byte[data.length/(asynch_key_size/8)][];
        int offset = 0, i = 0, length = 0;

        while (offset < data.length) {
            input[i] = new byte[asynch_key_size/8];
            System.arraycopy(data, offset, input[i], 0, input[i].length);
            offset += input[i].length;
            // Each block is decrypted with its own doFinal; the method is synchronized so no other
            // thread re-initialises the shared cipher between init and doFinal.
            asynch_cipher.init(Cipher.DECRYPT_MODE, key);
            input[i] = asynch_cipher.doFinal(input[i]);
            length += input[i].length;
            i++;
        }

        // Decrypted chunks vary in length, so their total is summed in the loop above before they
        // are joined in order.
        byte[] result = new byte[length];
        offset = 0;

        for (i = 0; i < input.length; i++) {
            System.arraycopy(input[i], 0, result, offset, input[i].length);
            offset += input[i].length;
        }

        return result;
    }

    /**
     * Асинхронное шифрование
     * для коротких сообщений
     */
    public final synchronized byte[] asynch_encrypt(byte[] data, PublicKey key) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException {

        // Chunk count is the ceiling of data.length / 53 at 512 bits. Example: 120 bytes gives 2
        // full chunks plus a remainder of 14, so 3 chunks (53, 53, 14) and 3 × 64 = 192 output
        // bytes.
        byte[][] input = new byte[data.length/(asynch_key_size/8 - 11) + (data.length%(asynch_key_size/8 - 11) > 0 ? 1 : 0)][];
        int leftLength = data.length, i = 0, length = 0;

        while (leftLength > 0) {
            // A full 53-byte chunk is taken while more than 53 bytes remain, otherwise all that is
            // left; with exactly 53 left the ratio is 1, not above 1, and the remainder branch
            // takes the same 53.
            input[i] = new byte[leftLength/(double)(asynch_key_size/8 - 11) > 1 ? asynch_key_size/8 - 11 : leftLength];
            // data.length - leftLength is the offset of the first byte not yet encrypted.
            System.arraycopy(data, data.length - leftLength, input[i], 0, input[i].length);
            leftLength -= input[i].length;
            asynch_cipher.init(Cipher.ENCRYPT_MODE, key);
            input[i] = asynch_cipher.doFinal(input[i]);
            length += input[i].length;
            i++;
        }

        byte[] result = new byte[length];
        int offset = 0;

        for (i = 0; i < input.length; i++) {
            System.arraycopy(input[i], 0, result, offset, input[i].length);
            offset += input[i].length;
        }

        return result;
    }

    /**
     * Синхронная расшифровка
     * для длинных сообщений
     * @param data зашифрованный массив байт
     * @param key ключ шифрования
     * @return расшифрованный массив байт
     * @throws InvalidKeyException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     */
    public synchronized byte[] synch_decrypt(byte[] data, SecretKey key) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        // The whole message goes through one doFinal; data must be a multiple of 16 bytes with
        // valid PKCS#5 padding, or IllegalBlockSizeException or BadPaddingException is thrown.
        synch_cipher.init(Cipher.DECRYPT_MODE, key);
        return synch_cipher.doFinal(data);
    }

    public synchronized byte[] synch_encrypt(byte[] data, SecretKey key) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        
        // Recreates the cipher when the constructor failed before creating it; errors here are
        // only printed.
        if (synch_cipher == null) {
            try {
                synch_cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            } catch (NoSuchAlgorithmException exception) {
                exception.printStackTrace();
            } catch (NoSuchPaddingException exception) {
                exception.printStackTrace();
            }
        }
        synch_cipher.init(Cipher.ENCRYPT_MODE, key);
        // Output is padded up to the next multiple of 16 strictly above the input: 30 bytes give
        // 32 and 32 bytes give 48.
        return synch_cipher.doFinal(data);
    }

    /**
     * The new CRL replaces the current one only after its signature verifies against the CA key; a
     * bad signature throws and keeps the old CRL. Memory is updated before the bytes are saved, so
     * a failing save still leaves the new CRL in use.
     */
    public void setCRL(byte[] bytes) throws CRLException, CertificateException, NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        InputStream in = null;
        try {
            in = new ByteArrayInputStream(bytes);
            X509CRL newcrl = (X509CRL) certificateFactory.generateCRL(in);
            // проверяем не подмена ли
            Signature s = Signature.getInstance(newcrl.getSigAlgName());
            s.initVerify(ca_publicKey);
            s.update(newcrl.getTBSCertList());
            if (!s.verify(newcrl.getSignature())) throw new CertificateException("Wrong CRL");
            this.crl = newcrl;
            CrlManager crlm = new CrlManager(ctx);
            crlm.saveCrl(bytes);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {

                }
            }
        }
    }

    // проверка что сертификат Withdrawn, с CRL
    private boolean verify(Certificate cert) throws CertificateException {
        // Requires crl to be non-null; true when the certificate is on the current CRL.
        return crl.isRevoked(cert);
    }

    /**
     * Обновление сертыфиката мобильного устройства
     * @param rootOrWorkCa - true обновляем сертификат и ключ партнерского CA
     *                     -false обновляем рабочий сертификат и ключ мобильного устройства
     * @param bytesCertificate - байты нового сертифката
     * @param bytesPrivateKey - байты нового ключа
     */
    public void setCertificate(boolean rootOrWorkCa, byte[] bytesCertificate, byte[] bytesPrivateKey) throws Exception {
        // Parses the new certificate and key and checks them as a pair and against the CA and CRL
        // before anything is replaced. A failure parsing the UID extension is printed and does not
        // stop the update.
        InputStream in = null;
        try {
            in = new ByteArrayInputStream(bytesCertificate);
            X509Certificate cert = (X509Certificate) certificateFactory.generateCertificate(in);

            try {
                byte[] extensionValue = cert.getExtensionValue(UID_OID);
                if (extensionValue != null) {
                    byte[] uid = new byte[20];
                    ASN1Primitive uidstr = JcaX509ExtensionUtils.parseExtensionValue(extensionValue);
                    System.arraycopy(uidstr.getEncoded(), 2, uid, 0, uid.length);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            in.close();

            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(bytesPrivateKey);
            PrivateKey privateKey = keyFactory.generatePrivate(spec);
            // If this throws, the current certificates, keys and stored bytes are left unchanged.
            checkMobileKeysAndCertificate(cert, privateKey);

            KeyStorageManager mgr = new KeyStorageManager();
            // The static fields are set before storage, so the static getters see the new pair at
            // once; storage keeps the exact input bytes.
            if (rootOrWorkCa) {
                mobile_root_certificate = cert;
                mobile_root_privateKey = privateKey;
                mgr.setRootCertificate(ctx, bytesCertificate);
                mgr.setRootPrivateKey(ctx, bytesPrivateKey);
            } else {
                mobile_work_certificate = cert;
                mobile_work_privateKey = privateKey;
                mgr.setWorkingCertificate(ctx, bytesCertificate);
                mgr.setWorkingPrivateKey(ctx, bytesPrivateKey);
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {

                }
            }
        }
    }

    /**
     * Passwords shorter than 8 characters are rejected before any lookup; a null password throws.
     * Otherwise the result is AuthorizationManager.verifyUser for a User built from the given
     * values.
     */
    public boolean checkLogin(String login, String password) {
        // go to local DB
        AuthorizationManager authorizationManager = new AuthorizationManager(ctx);
        // for simplicity use simple text in lok/pas

        if (password.length() < 8) return false;
        return authorizationManager.verifyUser(new User(login, password, true));
    }

    /**
     * Генерация симметричного сессионного ключа
     * @return Secret key
     */
    public static SecretKey generateSecretKey() throws IOException {

        // Only the first 16 bytes of the generated key are kept, giving an AES-128 key whatever
        // the provider's default size; any failure is rethrown as IOException.
        SecretKey sk_aes = null;
        try {
            KeyGenerator aes_kg = KeyGenerator.getInstance("AES");
            aes_kg.init(rand);
            SecretKey key = aes_kg.generateKey();
            sk_aes = new SecretKeySpec(key.getEncoded(), 0, 16, "AES");
        } catch (Exception e) {
            throw new IOException(e);
        }
        return sk_aes;
    }

    /**
     Активация сертификата и ключа мобильного устройства
     */
    public void activate() {
        // Reloads the working pair from storage, as the constructor does when asked for it. Errors
        // are only printed, and since the certificate is assigned first, a failing key parse
        // leaves the new certificate beside the old key.
        KeyStorageManager mgr = new KeyStorageManager();
        ByteArrayInputStream in = new ByteArrayInputStream(mgr.getWorkingCertificate(ctx));
        try {
            mobile_work_certificate = (X509Certificate) certificateFactory.generateCertificate(in);
            in.close();
            //create working key
            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(mgr.getWorkingPrivateKey(ctx));
            mobile_work_privateKey = keyFactory.generatePrivate(spec);
            checkMobileKeysAndCertificate(mobile_work_certificate, mobile_work_privateKey);
        } catch ( CertificateException e) {
            e.printStackTrace();
        } catch ( InvalidKeySpecException e) {
            e.printStackTrace();
        } catch ( IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Nullable
    public static byte[] getUID() {
        // Reads the shared working certificate; when it is null the resulting exception is logged
        // and null is returned. Null is also returned when the extension is absent; otherwise 20
        // bytes after the 2-byte tag and length, as in the verify methods.
        try {
            // получаем расширение
            byte[] extensionValue = mobile_work_certificate.getExtensionValue(UID_OID);
            byte[] uid = null;
            if (extensionValue != null) {
                uid = new byte[20];
                ASN1Primitive uidstr = JcaX509ExtensionUtils.parseExtensionValue(extensionValue);
                System.arraycopy(uidstr.getEncoded(), 2, uid, 0, uid.length);
            }
            return uid;
        } catch (Exception e) {
            App.addLog(TAG_LOG + "getUID() Exception = " + e);
            return null;
        }
    }
    /**
     * Метод создания SecretKey из байтов
     * @param sessionKize байты сессионого ключа
     * @return своддобный ключ
     */
    public static SecretKeySpec createSessionKeyFromBytes(byte[] sessionKize) {

        // The bytes pass through Converter.reverseByteArray, then sessionKize.length bytes of the
        // result from offset 0 form the key; AES later accepts only 16, 24 or 32 bytes.
        byte[] keyBytes = Converter.reverseByteArray(sessionKize);
        SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, 0, sessionKize.length, "AES");
        return skeySpec;
    }

    /**
     * Throws to the caller when no working certificate is set, since this line is outside the try.
     */
    public static byte[] getExtensionBytesFromWorkCertificate(String oid){
        byte[] extensionValue = mobile_work_certificate.getExtensionValue(oid);
        byte[] extensionBytes = null;
        if (extensionValue != null && extensionValue.length > 2) {
            try {
                // extensionValue[1] is the outer short-form length; minus the inner tag and length
                // bytes it is the payload size. Example: 04 0A 04 08 plus 8 bytes gives an 8-byte
                // array filled from index 2 of the octets. A long-form length byte is negative
                // here, so the exception is logged and null returned.
                byte[] bytes = new byte[extensionValue[1]-2];
                ASN1OctetString str = ASN1OctetString.getInstance(extensionValue);
                System.arraycopy(str.getOctets(), 2, bytes, 0, bytes.length);
                extensionBytes = bytes;
            } catch (Exception e) {
                App.addLog("Security getExtensionBytesFromWorkCertificate() ");
                e.printStackTrace();
            }
        }
        return extensionBytes;
    }

    /**
     * Метод для получения пароли, и генерации секретного ключа
     * @throws IOException
     */

    public static SecretKey generateSecretKeyForDirectControl(String password) throws IOException {
        // The key is derived only from the password: its SHA-1 hex string goes through
        // Converter.getByteArrayFromString and the first 16 bytes become the AES key, so the same
        // password gives the same key each time. Fewer than 16 bytes makes SecretKeySpec throw,
        // rethrown as IOException.
        SecretKey sk_aes = null;
        try {
            byte[] passwordHash = Converter.getByteArrayFromString(makeSHA1Hash(password));
            App.printDebugLogToConsole(TAG, "generateSecretKeyForDirectControl()");
            sk_aes = new SecretKeySpec(passwordHash, 0, 16, "AES");
        } catch (Exception e) {
            throw new IOException(e);
        }
        return sk_aes;
    }


    /**
     * Returns 40 lowercase hex characters, but on either failure returns the input unchanged, so a
     * caller cannot tell a hash from the fallback.
     */
    public static String makeSHA1Hash(String input)
    {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA1");
        } catch(NoSuchAlgorithmException ex) {
            ex.printStackTrace();
            return input;
        }
        md.reset();
        byte[] buffer;
        try {
            buffer = input.getBytes("UTF-8");
        }catch (UnsupportedEncodingException ex){
            ex.printStackTrace();
            return input;
        }
        md.update(buffer);
        byte[] digest = md.digest();

        String hexStr = "";
        for (int i = 0; i < digest.length; i++) {
            // Adding 0x100 makes each value 256 to 511, always three hex digits; substring(1)
            // drops the leading 1 so every byte gives exactly two digits. Example: 0x0a gives 266,
            // "10a", then "0a".
            hexStr +=  Integer.toString( ( digest[i] & 0xff ) + 0x100, 16).substring( 1 );
        }
        return hexStr;
    }
}

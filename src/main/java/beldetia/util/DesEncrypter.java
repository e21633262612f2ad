package beldetia.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * A simple Data Encryption Standard (DES) helper that takes a passphrase
 * to create a DES key.<br>
 * <br>
 * Example:<br>
 * <pre>
 * InputStream is = DesEncrypter.decrypt(new FileInputStream("spring.sun.enc"), "spring sun");
 * OutputStream os = DesEncrypter.encrypt(new FileOutputStream("spring.sun.enc"), "spring sun");
 * DesEncrypter.encrypt(is, os, "whatever");
 * </pre>
 */
public class DesEncrypter {

    private Cipher ecipher;
    private Cipher dcipher;
    // 8-byte Salt
    private byte[] salt = {
        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00
    };
    // Iteration count
    private int iterationCount = 19;

    /**
     * The key is derived from the passphrase via PBE with MD5 and DES. salt and iterationCount
     * must be the same for both directions, so changing either leaves earlier encrypted data
     * undecryptable.
     */
    private DesEncrypter(String passPhrase) {
        try {
            // Create the key
            PBEKeySpec keySpec = new PBEKeySpec(passPhrase.toCharArray(), salt, iterationCount);
            SecretKey key = SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(keySpec);

            // Separate cipher objects keep encryption and decryption state apart, since each
            // stream advances its own cipher.
            ecipher = Cipher.getInstance(key.getAlgorithm());
            dcipher = Cipher.getInstance(key.getAlgorithm());

            // Prepare the parameters
            PBEParameterSpec paramSpec = new PBEParameterSpec(salt, iterationCount);
            ecipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
            dcipher.init(Cipher.DECRYPT_MODE, key, paramSpec);

        } catch (InvalidAlgorithmParameterException e) {
        } catch (InvalidKeySpecException e) {
        } catch (NoSuchPaddingException e) {
        } catch (NoSuchAlgorithmException e) {
        } catch (InvalidKeyException e) {
        }
    }

    private Cipher getEncrypter() {
        return ecipher;
    }

    private Cipher getDecrypter() {
        return dcipher;
    }

    /**
     * Encrypts the output stream using the DES algorithm.
     */
    public static OutputStream encrypt(OutputStream os, String passPhrase) {
        DesEncrypter encrypter = new DesEncrypter(passPhrase);
        // The caller must close the returned stream, because CipherOutputStream writes the final
        // padded block only on close. Each call builds fresh ciphers, so streams never share
        // state.
        return new CipherOutputStream(os, encrypter.getEncrypter());
    }

    /**
     * Decrypts the input stream using the DES algorithm.
     */
    public static InputStream decrypt(InputStream is, String passPhrase) {
        DesEncrypter encrypter = new DesEncrypter(passPhrase);
        return new CipherInputStream(is, encrypter.getDecrypter());
    }

    /**
     * Encrypts the input stream into the output stream using the DES algorithm.
     * @param in
     * @param out
     * @param passPhrase
     */
    public static void encrypt(InputStream in, OutputStream out, String passPhrase) {
        byte[] buf = new byte[1024];
        DesEncrypter encrypter = new DesEncrypter(passPhrase);
        try {
            // Closing the cipher stream flushes the last block and also closes out.
            OutputStream str = new CipherOutputStream(out, encrypter.getEncrypter());
            int numRead = 0;
            while ((numRead = in.read(buf)) >= 0) {
                str.write(buf, 0, numRead);
            }
            str.close();
        } catch (IOException io) {
        }
    }

    /**
     * Decrypts the input stream into the output stream using the DES algorithm.
     * @param in
     * @param out
     * @param passPhrase
     */
    public static void decrypt(InputStream in, OutputStream out, String passPhrase) {
        byte[] buf = new byte[1024];
        DesEncrypter encrypter = new DesEncrypter(passPhrase);
        try {
            // Only out is closed here. in stays open for the caller.
            InputStream str = new CipherInputStream(in, encrypter.getDecrypter());
            int numRead = 0;
            while ((numRead = str.read(buf)) >= 0) {
                out.write(buf, 0, numRead);
            }
            out.close();
        } catch (IOException io) {
        }
    }
    
    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.out.println("Usage: java DesEncrypter <e|d> <passphrase> <inputfile> <outputfile>");
            return;
        }
        // Both files are closed below. fs may already have been closed by encrypt or decrypt, and
        // closing it again has no effect.
        FileInputStream is = new FileInputStream(args[2]);
        FileOutputStream fs = new FileOutputStream(args[3]);
        
        if (args[0].equals("e")) {
            DesEncrypter.encrypt(is, fs, args[1]);
        } else if (args[0].equals("d")) {
            DesEncrypter.decrypt(is, fs, args[1]);
        } else {
            System.out.println("Unknown option: " + args[0]);
        }
        is.close();
        fs.close();
        
    }
}

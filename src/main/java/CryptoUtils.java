/*
 * Encrypts or decrypts a whole file with AES under a key given as text. The encrypt and decrypt
 * methods differ only in the cipher mode they pass to doCrypto. doCrypto reads the entire input
 * into memory, transforms it in one doFinal call and writes the result to the output file. Any
 * failure reaches callers as a CryptoException.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Utility class that encrypts or decrypts a file.
 */
public class CryptoUtils {
	
	private static final String ALGORITHM = "AES";
	private static final String TRANSFORMATION = "AES";

	/**
	 * Encrypts the given file.
	 * 
	 * @param key
	 * @param inputFile
	 * @param outputFile
	 * @throws CryptoException
	 */
	public static void encrypt(String key, File inputFile, File outputFile)
			throws CryptoException {
		doCrypto(Cipher.ENCRYPT_MODE, key, inputFile, outputFile);
	}

	/**
	 * Decrypts the given file.
	 * 
	 * @param key
	 * @param inputFile
	 * @param outputFile
	 * @throws CryptoException
	 */
	public static void decrypt(String key, File inputFile, File outputFile)
			throws CryptoException {
		doCrypto(Cipher.DECRYPT_MODE, key, inputFile, outputFile);
	}

	private static void doCrypto(int cipherMode, String key, File inputFile,
			File outputFile) throws CryptoException {
		try {
			// The key string's UTF-8 bytes are used directly as the AES key, so they must come to
			// 16, 24 or 32 bytes, or init throws.
			Key secretKey = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), ALGORITHM);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(cipherMode, secretKey);
			
			FileInputStream inputStream = new FileInputStream(inputFile);
			// The buffer is sized from the file length, so the whole file is held in memory at
			// once.
			byte[] inputBytes = new byte[(int) inputFile.length()];
			inputStream.read(inputBytes);
			
			byte[] outputBytes = cipher.doFinal(inputBytes);
			
			FileOutputStream outputStream = new FileOutputStream(outputFile);
			outputStream.write(outputBytes);
			
			inputStream.close();
			outputStream.close();

		} catch (Exception ex) {
			// Any exception, from key setup to writing, is rethrown here with the original kept as
			// the cause.
			throw new CryptoException("Error encrypting/decrypting file", ex);
		}
	}
	
	public static void main(String args[]) {
		String key = "PLACEHOLDER_KEY!";
		File inputFile = new File("index-new");
		File encryptedFile = new File("document.encrypted");
		File decryptedFile = new File("document.decrypted");
		
		try {
			// Decrypting with the same key that encrypted gives back the input's bytes in the
			// decrypted file.
			CryptoUtils.encrypt(key, inputFile, encryptedFile);
			CryptoUtils.decrypt(key, encryptedFile, decryptedFile);
		} catch (CryptoException ex) {
			System.out.println(ex.getMessage());
			ex.printStackTrace();
		}
	}
}

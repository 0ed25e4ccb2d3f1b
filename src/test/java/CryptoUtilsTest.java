/*
 * Checks that CryptoUtils turns a file into different bytes and gets the same bytes back when
 * decrypting with the same key, and that a missing input file is reported as a CryptoException.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CryptoUtilsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void encryptThenDecryptGivesTheSameBytes() throws Exception {
		File input = folder.newFile("index-new");
		byte[] original = "vector v: 0:*:*:O 1.5\nvector v: 3:asma:B-Grp_Enfermedad 2.0\n".getBytes("UTF-8");
		Files.write(input.toPath(), original);
		File encrypted = new File(folder.getRoot(), "document.encrypted");
		File decrypted = new File(folder.getRoot(), "document.decrypted");

		CryptoUtils.encrypt("0123456789abcdef", input, encrypted);
		CryptoUtils.decrypt("0123456789abcdef", encrypted, decrypted);

		// This only checks that the encrypted file differs from the input; the next assertion
		// checks that the round trip is exact.
		assertFalse(Arrays.equals(original, Files.readAllBytes(encrypted.toPath())));
		assertArrayEquals(original, Files.readAllBytes(decrypted.toPath()));
	}

	@Test
	public void encryptingAMissingFileThrows() {
		try {
			CryptoUtils.encrypt("0123456789abcdef", new File(folder.getRoot(), "missing"), new File(folder.getRoot(), "out"));
			fail("no CryptoException");
		} catch (CryptoException e) {
			// Encrypting and decrypting share this message, so it does not tell which of the two
			// failed.
			assertEquals("Error encrypting/decrypting file", e.getMessage());
		}
	}
}

/*
 * Runs the tagger end to end inside a temporary folder, using copies of the bundled corpus, model
 * and spec. Most tests take the first sentences of the corpus, strip their tags to make the input,
 * and expect the "-tagged" output to equal the tagged sentences plus a final newline. One test
 * tags a gold file and checks the per-tag scores in its "-tagged.eval" report.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TaggingTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// the first two sentences of the corpus the bundled model was trained on, "token TAG" lines
	private String twoSentences() throws Exception {
		String corpus = read(resource("corpus-2018").getAbsolutePath());
		// For example, with "a A\n\nb B\n\nc C" the first blank line starts at 3 and the search
		// resumes at 5, finding the second at 8. So end is 10, and the cut keeps both sentences
		// with their blank separators.
		int end = corpus.indexOf("\n\n", corpus.indexOf("\n\n") + 2) + 2;
		return corpus.substring(0, end);
	}

	// a file to tag: the tokens of the given sentences, one a line
	private String tokens(String sentences, String name) throws Exception {
		File f = new File(folder.getRoot(), name);
		// Drops the last space-separated field of each line, so "Refiere O\n" becomes "Refiere\n".
		// A line with no space, or with only spaces, has no match and stays as it is.
		Files.write(f.toPath(), sentences.replaceAll(" \\S+\n", "\n").getBytes(StandardCharsets.UTF_8));
		return f.getAbsolutePath();
	}

	private File resource(String name) throws Exception {
		File f = new File(folder.getRoot(), name);
		InputStream in = getClass().getClassLoader().getResourceAsStream(name);
		Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return f;
	}

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void tagJarTagsWithTheBundledModel() throws Exception {
		String expected = twoSentences();
		// the separator line holds only spaces
		String file = tokens(expected.replaceFirst("\n\n", "\n   \n"), "a.txt");

		new TestGLM().tagJar(new String[] {new File(folder.getRoot(), "missing").getPath(), file});

		assertEquals(expected + "\n", read(file + "-tagged"));
		assertFalse(new File(file + "-tagged.glm").exists());
	}

	@Test
	public void tagWithGoldTagsScoresEachTag() throws Exception {
		// every sentence the model was trained on ends with O: cut after "ibuprofeno", it tags that word O
		File gold = new File(folder.getRoot(), "gold");
		Files.write(gold.toPath(), "Refiere O\nalergia B-Alergia\nal I-Alergia\nibuprofeno I-Alergia\n\n".getBytes(StandardCharsets.UTF_8));

		new TestGLM().tag(gold.getPath(), 2, resource("new.Tag.Model-15iters-true").getPath(), resource("model-specification-2018").getPath(), true);

		String eval = read(gold.getPath() + "-tagged.eval");
		// Three of the four tokens match, which gives 75.00. Each tag line reads as gold count,
		// predicted count, correct, precision, recall and F. For example, O is gold once and
		// predicted twice with one hit, giving 50 100 66.67.
		assertTrue(eval, eval.startsWith("Number of tokens: 4 correct: 3 Accuracy 75.00\n"));
		assertTrue(eval, eval.contains("\nB-Alergia 1 1 1 100 100 100.00\n"));
		assertTrue(eval, eval.contains("\nI-Alergia 2 1 1 100 50 66.67\n"));
		assertTrue(eval, eval.contains("\nO 1 2 1 50 100 66.67\n"));
	}

	@Test
	public void tagJarDecryptsTheModel() throws Exception {
		String expected = twoSentences();
		String file = tokens(expected, "a.txt");
		String other = tokens(expected, "b.txt");
		File encrypted = new File(folder.getRoot(), "model.encrypted");
		CryptoUtils.encrypt("PLACEHOLDER_KEY!", resource("new.Tag.Model-15iters-true"), encrypted);
		String spec = resource("model-specification-2018").getPath();

		new TestGLM().tagJar(file, encrypted.getPath(), spec);
		new TestGLM().tagJarInputArgs(new String[] {spec, encrypted.getPath(), other});

		assertEquals(expected + "\n", read(file + "-tagged"));
		assertEquals(expected + "\n", read(other + "-tagged"));
		// No decrypted copy of the model may be left in the working directory.
		assertFalse(new File("document.decrypted").exists());
	}

	@Test
	public void tagJar2ReadsModelAndSpecAsClassResources() throws Exception {
		String expected = twoSentences();
		String file = tokens(expected, "a.txt");

		new TestGLM().tagJar2(file, "new.Tag.Model-15iters-true", "model-specification-2018");

		assertEquals(expected + "\n", read(file + "-tagged"));
	}
}

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

public class TrainingTest {

	// runs in Surefire's working directory: the trainer writes and moves its files there
	@Test
	public void trainMovesModelsAndEvaluationsIntoTheSpecDirectory() throws Exception {
		File dir = new File("model-wf-lemma-cluster0-dir");
		if (dir.exists()) {
			for (File f : dir.listFiles())
				f.delete();
			dir.delete();
		}
		new File("command").delete();
		Files.copy(new File("../../model-wf-lemma-cluster0").toPath(), new File("model-wf-lemma-cluster0").toPath(), StandardCopyOption.REPLACE_EXISTING);
		Files.copy(getClass().getClassLoader().getResourceAsStream("train-6-columns"), new File("train").toPath(), StandardCopyOption.REPLACE_EXISTING);

		new TestGLM().train("train", "train", 2, 6, "model-wf-lemma-cluster0");

		// the files are moved by a process of their own; the spec is copied last
		File spec = new File(dir, "model-wf-lemma-cluster0");
		for (int i = 0; i < 100 && !spec.exists(); i++)
			Thread.sleep(100);
		assertTrue(spec.exists());
		assertTrue(new File(dir, "new.Tag.Model-1iters-true").exists());
		assertTrue(new File(dir, "new.Tag.Model-2iters-true").exists());
		assertTrue(new File(dir, "train-avg-2iters.tagged").exists());
		assertTrue(new File(dir, "train-avg-1iters.tagged.glm").exists());
		String eval = new String(Files.readAllBytes(new File(dir, "train-avg-2iters.tagged.eval").toPath()), StandardCharsets.UTF_8);
		assertTrue(eval, eval.startsWith("Number of tokens: 29 correct: "));
		assertTrue(eval, eval.contains(" Accuracy "));
	}
}

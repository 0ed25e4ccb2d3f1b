import static org.junit.Assert.assertFalse;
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
		// Output from an earlier run is removed, so the exists checks below cannot pass on stale
		// files.
		File dir = new File("model-wf-lemma-cluster0-dir");
		if (dir.exists()) {
			for (File f : dir.listFiles())
				f.delete();
			dir.delete();
		}
		new File("command").delete();
		// This path is resolved from the working directory, so it depends on where the module
		// sits.
		Files.copy(new File("../../model-wf-lemma-cluster0").toPath(), new File("model-wf-lemma-cluster0").toPath(), StandardCopyOption.REPLACE_EXISTING);
		// its first separator line holds only spaces
		Files.copy(getClass().getClassLoader().getResourceAsStream("train-6-columns"), new File("train").toPath(), StandardCopyOption.REPLACE_EXISTING);

		// The same file is used for training and for evaluation. With 2 iterations there are
		// models for 1 and 2 iterations.
		new TestGLM().train("train", "train", 2, 6, "model-wf-lemma-cluster0");

		// the files are moved by a process of their own; the spec is copied last
		File spec = new File(dir, "model-wf-lemma-cluster0");
		// The wait is at most 100 polls of 100 ms, about 10 seconds.
		for (int i = 0; i < 100 && !spec.exists(); i++)
			Thread.sleep(100);
		assertTrue(spec.exists());
		assertTrue(new File(dir, "new.Tag.Model-1iters-true").exists());
		assertTrue(new File(dir, "new.Tag.Model-2iters-true").exists());
		assertTrue(new File(dir, "train-avg-2iters.tagged").exists());
		assertTrue(new File(dir, "train-avg-1iters.tagged.glm").exists());
		String eval = new String(Files.readAllBytes(new File(dir, "train-avg-2iters.tagged.eval").toPath()), StandardCharsets.UTF_8);
		// Only the token count of the training file is pinned, because the number correct depends
		// on training.
		assertTrue(eval, eval.startsWith("Number of tokens: 29 correct: "));
		assertTrue(eval, eval.contains(" Accuracy "));
	}

	// "marzo" alone is a date, "marzo marzo" is not: only the end of the sentence tells them apart
	@Test
	public void trainingLearnsTheEndOfTheSentence() throws Exception {
		File train = new File("end-train");
		File toTag = new File("end-tag");
		Files.write(train.toPath(), "marzo B-Fecha\n\nmarzo O\nmarzo O\n\n".getBytes(StandardCharsets.UTF_8));
		Files.write(toTag.toPath(), "marzo\n\nmarzo\nmarzo\n\nabril\nabril\n\n".getBytes(StandardCharsets.UTF_8));

		// 5 and true make up the model name "new.Tag.Model-5iters-true" that readv loads.
		GLM glm = new GLM(5, true, 2, getClass().getClassLoader().getResourceAsStream("model-specification-2018"));
		glm.trainGLM(train.getPath());
		glm.readv("new.Tag.Model-5iters-true");
		glm.tagGLM(toTag.getPath(), "end-tagged");

		String tagged = new String(Files.readAllBytes(new File("end-tagged").toPath()), StandardCharsets.UTF_8);
		// Only the two trained sentences are pinned. The "abril" sentence is checked only by the
		// STOP assertion below.
		assertTrue(tagged, tagged.startsWith("marzo B-Fecha\n\nmarzo O\nmarzo O\n\n"));
		// STOP closes a sentence and is no tag, not even for a word the model never saw
		assertFalse(tagged, tagged.contains(" STOP\n"));
	}
}

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;

public class TestGLM {

	/**
	 * Trains for iters passes, then tags and scores devFile with each per-iteration model and
	 * reports the best.
	 */
	public void train(String trainFile, String devFile, int iters, boolean average, int occ, String spec) {
		
		String postFix;
		if (average)
			postFix = "avg";
		else
			postFix = "noavg";
		
		GLM glm = new GLM(iters, average, occ, spec);
		
		// Train the Tagger
		glm.trainGLM(trainFile);
	
		double maxAcc = -1;
		double bestiter = 0;
		for (int i = 1; i <= iters; i++)
		{
			// The model name embeds i and the boolean, e.g. new.Tag.Model-3iters-true.
			glm.readv("new.Tag.Model-" + i + "iters-" + average);
		
			// Tag unknown text
			glm.tagGLM(devFile, devFile + "-" + postFix + "-" + i + "iters.tagged");
		
			//Evaluate the Results
			double Acc = glm.eval(devFile, devFile + "-" + postFix + "-" + i + "iters.tagged");
		
			// The strict comparison keeps the earliest iteration on ties.
			if (Acc > maxAcc) {
				maxAcc = Acc;
				bestiter = i;
			}
		}	
		System.out.println("Max. Accuracy: " + maxAcc + "\t" +  bestiter + " iters\t" + postFix);
		
		// Move the created files to a new directory
		try {
			this.moveFilesToASubdirectory(spec);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Defaults to averaging.
	 */
	public void train(String trainFile, String devFile, int iters, int occ, String spec) {
		this.train(trainFile, devFile, iters, true, occ, spec);
	}
	
	/**
	 * Moves the generated files into spec-dir by writing a shell script and running it.
	 */
	private void moveFilesToASubdirectory(String spec) throws IOException {
		String dir = spec+"-dir";
		File directory = new File(dir);
		
		// create a directory made up of the specification used for training
		// all the files generated for this specification will be saved here
		if (directory.mkdir()) {
			System.out.println("The " + dir +  " directory was created successfully");
		} else {
			// mkdir also returns false when the directory already exists; the moves still go
			// ahead.
			System.out.println("failed trying to create the directory " + dir);
		}
		
		// create a file with the commands to move the files
	    try{
		    File file = new File("command");
		 
			Writer escriptor = new BufferedWriter(new FileWriter(file));
			
			// The globs need a shell to expand them, which is why the moves go through a script
			// file.
			String command = "mv *glm " + dir;
			escriptor.write(command + "\n");
			
			command = "mv *eval " + dir;
			escriptor.write(command + "\n");
			
			command = "mv *tagged " + dir;
			escriptor.write(command + "\n");
			
			command = "mv new.Tag.Model-* " + dir;
			escriptor.write(command + "\n");
			
			// saving also the specification used for training the model
			command = "cp " + spec + " " + dir;
			escriptor.write(command + "\n");
			escriptor.close();
			// The file must be executable before exec runs it as ./command from the working
			// directory.
			file.setExecutable(true);
	    }
		catch (IOException e) {
			e.printStackTrace();
		}
	    
	    // run the command file to move the files
	    Runtime.getRuntime().exec("./command");
	}

	public void tag(String fileToTag, int occ, String modelFile, String spec, boolean hasGoldTags) {
	
		// Zero iterations are passed because this GLM only tags with a stored model.
		GLM glm = new GLM(0, true, occ, spec);
		
		glm.readv(modelFile);
		
		// Tag unknown text
		glm.tagGLM(fileToTag, fileToTag + "-tagged");
		
		// If we know the gold tags of the tagged file, we can evaluate the result
		if (hasGoldTags) {
			double Acc = glm.eval(fileToTag, fileToTag + "-tagged");
		    System.out.println("Accuracy: " + Acc);
		}
	}
	
	/**
	 * The model is stored encrypted; it is decrypted to a plain file, loaded, then deleted.
	 */
	private void readModel(GLM glm, String fileToKnowModel) {
		File encryptedFile = new File(fileToKnowModel);
		// This fixed name in the working directory is overwritten on every call, then removed.
		File decryptedFile = new File("document.decrypted");
		
		// to know the model, the file containing the model is encrypted
		String key = "PLACEHOLDER_KEY!";
		
		// The key must match the one used to encrypt the model file.
		try {
			// decrypt the file before use it to know the model
			CryptoUtils.decrypt(key, encryptedFile, decryptedFile);
			glm.readv(decryptedFile.toString());
			
			// delete the file once is already used
			Path path = FileSystems.getDefault().getPath(decryptedFile.toString());
		    try {
				Files.deleteIfExists(path);
			} catch (IOException e) {
			
				e.printStackTrace();
			}
				
		} catch (CryptoException ex) {
			// On failure the message is only printed, readv is skipped and glm has no model
			// loaded.
			System.out.println(ex.getMessage());
			ex.printStackTrace();
		}
	}
	
	public void tagJar(String fileToTag, String model, String spec) {
		
		// occ is fixed at 2 here, whatever value the model was trained with.
		int occ = 2;
		
		GLM glm = new GLM(0, true, occ, spec);
		this.readModel(glm, model);
		
		// Tag unknown text
		glm.tagGLM(fileToTag, fileToTag + "-tagged");
		
		// Remove the file to avoid problems with further executions
		Path path = FileSystems.getDefault().getPath(fileToTag + "-tagged.glm");
	    try {
			Files.deleteIfExists(path);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * files[0] is the specification, files[1] the encrypted model, and every later entry a file to
	 * tag.
	 */
	public void tagJarInputArgs(String [] files) {
		
		int occ = 2;
		String modelFile = files[1];
		String specificationFile = files[0];
		
		GLM glm = new GLM(0, true, occ, specificationFile);
		this.readModel(glm, modelFile);
		
		for (int i = 2; i < files.length; i++) {
			System.out.println("Processing fileX: " + files[i]);
			// Tag unknown text
			glm.tagGLM(files[i], files[i] + "-tagged");
			
			// Remove the file to avoid problems with further executions
			Path path = FileSystems.getDefault().getPath(files[i] + "-tagged.glm");
		    try {
				Files.deleteIfExists(path);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void tagJar(String [] files) {	
		int occ = 2;
		String modelFile = "new.Tag.Model-15iters-true";
		String specificationFile = "model-specification-2018";
		// Both resources are read from the classpath; a missing one yields a null stream.
		InputStream fileSpec = getClass().getClassLoader().getResourceAsStream(specificationFile);
		GLM glm = new GLM(0, true, occ, fileSpec);
		InputStream fileModel = getClass().getClassLoader().getResourceAsStream(modelFile);
		glm.readv(fileModel);

		for (int i = 0; i < files.length; i++) {
			System.out.println("Processing file: " + files[i]);
			// Tag unknown text
			glm.tagGLM(files[i], files[i] + "-tagged");
			
			// Remove the file to avoid problems with further executions
			Path path = FileSystems.getDefault().getPath(files[i] + "-tagged.glm");
		    try {
				Files.deleteIfExists(path);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void tagJar2(String fileToTag, String model, String spec) {
		
		int occ = 2;
		
		// Class.getResourceAsStream resolves names relative to this class's package unless they
		// start with a slash.
		GLM glm = new GLM(0, true, occ, getClass().getResourceAsStream(spec));
		
		glm.readv(getClass().getResourceAsStream(model));
		
		// Tag unknown text
		glm.tagGLM(fileToTag, fileToTag + "-tagged");
		
		// Remove the file to avoid problems with further executions
		Path path = FileSystems.getDefault().getPath(fileToTag + "-tagged.glm");
	    try {
			Files.deleteIfExists(path);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void main(String args[]) {
		
		// Fixed training run: 2 iterations, averaging on, occ 6.
		new TestGLM().train("train.conll.data.clusterBrownPreprocesado", "dev.conll.data.clusterBrownPreprocesado",2, true, 6, "model-wf-lemma-cluster0");
		System.exit(0);
	
	}	
}

/**
 * Entry point that tags each file named in the arguments, then exits the JVM.
 */
public class MainProgram {

	public static void main( String[] args ) {
		new TestGLM().tagJar(args);
		System.exit(0);
	}
}

/*
 * Holds nCols string lists indexed by column, each starting empty; setColumn replaces a list
 * outright.
 */
import java.util.ArrayList;

public class SentenceWithoutTags {

	ArrayList<String> [] sent;
	
	public SentenceWithoutTags(int nCols) {
		sent = new ArrayList[nCols];
		for (int i = 0; i < nCols; i++)
			sent[i] = new ArrayList<String>();
	}
	
	public ArrayList<String> getColumn(int i) {
		return sent[i];
	}
	
	public void setColumn(int i, ArrayList<String> column) {
		sent[i] = column;
	}
}

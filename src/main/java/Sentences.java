/*
 * Holds nCols columns, each a list of string lists, all starting empty; setColumn replaces a whole
 * column.
 */
import java.util.ArrayList;

public class Sentences {

	ArrayList<ArrayList<String>> [] columns;
	
	public Sentences(int nCols) {
		columns = new ArrayList[nCols];
		for (int i = 0; i < columns.length; i++)
			columns[i] = new ArrayList<ArrayList<String>>();
	}
	
	public ArrayList<ArrayList<String>> getColumn(int i) {
		return columns[i];
	}
	
	public void setColumn(int i, ArrayList<ArrayList<String>> sentences) {
		columns[i] = sentences;
	}
}

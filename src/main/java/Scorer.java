/*
 * Tallies counts per tag from pairs of gold and system tags, and writes a table of precision,
 * recall and F-score. Each add call updates GoldSystemCorrect entries in a map keyed by tag,
 * creating an entry the first time a tag is seen. print then derives the percentages from those
 * counts.
 */
import java.io.IOException;
import java.io.Writer;
import java.text.DecimalFormat;
import java.util.HashMap;

public class Scorer {

	HashMap<String, GoldSystemCorrect> taula;
	
	public Scorer() {
		taula = new HashMap<>();	
	}
	
	public void add(String goldTag, String systemTag) {
		if (goldTag.equals(systemTag))
		{
			if (taula.containsKey(goldTag) == false){
				GoldSystemCorrect meta = new GoldSystemCorrect();
				taula.put(systemTag, meta);
			}
			taula.get(systemTag).gold++;
			taula.get(systemTag).system++;
			taula.get(systemTag).correct++;			
		}
		else {
			if (taula.containsKey(systemTag) == false){
				GoldSystemCorrect meta = new GoldSystemCorrect();
				taula.put(systemTag, meta);
			}
			taula.get(systemTag).gold++;
			if (taula.containsKey(goldTag) == false){
				GoldSystemCorrect meta = new GoldSystemCorrect();
				taula.put(goldTag, meta);
			}
			taula.get(goldTag).system++;			
		}
	}
	
	public void print(Writer escriptor) {
		
		DecimalFormat df2 = new DecimalFormat("#.00");
		try {
			escriptor.write("Tag        Gold    System    Correct    Prec   Rec    F-score\n");
			// HashMap iteration order is unspecified, so the rows come out in no fixed order.
			for (String tag : taula.keySet()){
				escriptor.write(tag + " " + taula.get(tag).gold + " " + taula.get(tag).system + " " + taula.get(tag).correct);
				// For example, correct 3, system 4 and gold 6 give prec 75.0, rec 50.0 and an
				// F-score of 2*75*50/125 = 60.00. Prec and rec are printed truncated to whole
				// numbers.
				double prec = taula.get(tag).correct/(double)taula.get(tag).system*100;
				escriptor.write(" " + (int) prec + "");
				double rec = taula.get(tag).correct/(double)taula.get(tag).gold*100;
				escriptor.write(" " + (int) rec + "");
				escriptor.write(" " + df2.format(2.0*prec*rec/(prec+rec)) + "");
				escriptor.write("\n");
			}			
		}
		catch (IOException e) {
			e.printStackTrace();
		} 		
	}
}

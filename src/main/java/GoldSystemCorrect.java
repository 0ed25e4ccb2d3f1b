/**
 * Mutable per-tag counters that Scorer increments and reads to compute precision and recall.
 */
public class GoldSystemCorrect {

	public int gold;
	public int system;
	public int correct;
	
	public GoldSystemCorrect() {
		gold = 0;
		system = 0;
		correct = 0;
	}
}

/*
 * Trains and applies a second-order sequence tagger. A weight map scores string features built
 * from templates, a trigram Viterbi search picks the best tag sequence, and a perceptron update
 * moves the weights toward the gold tags. Input files hold one token per line in
 * whitespace-separated columns, the last column being the tag in training and gold data, with
 * blank lines between sentences. Every sentence is stored with a leading "*" so real tokens start
 * at index 1. trainGLM writes weight files that readv loads back for tagGLM and eval, and the
 * column count, tag list and last-tag index are static, so all instances share whatever the latest
 * constructor or model file set.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

public class GLM {

    /**
     * Number of passes trainGLM makes over the training data.
     */
    int iterations = 7;
    /**
     * Maps each feature string from calculateFeatures to its weight; a feature missing from the
     * map adds nothing to a score.
     */
    private HashMap<String, Double> weights;
    /**
     * When true, trainGLM writes the running average of the weights, summed after every sentence,
     * instead of the latest weights.
     */
    Boolean averaged;
    /**
     * Index 0 must be "*" and the last index "STOP"; the entries between are the labels Viterbi
     * may assign, and the array index is what pi, bps and tagSeq store.
     */
    static String tags[] = {"*", "B-Alergia", "B-Fecha", "B-Grp_Enfermedad", "B-Grp_Medicamento", "B-Procedimiento", "I-Alergia", "I-Fecha", "I-Grp_Enfermedad", "I-Grp_Medicamento", "I-Procedimiento", "O", "STOP"};
    static Integer ASTTAG = 0;
    static Integer FIRSTTAG = 1;
    /**
     * With the default list this is 12; getModel updates it when a model file supplies its own
     * tags.
     */
    static Integer LASTTAG = tags.length-1;
    /**
     * Total columns per input line, the tag column included; every constructor overwrites it, so
     * it holds for all instances.
     */
    static Integer NCOLUMNS = 0;
    /**
     * Column holding the word form; its length decides sentence length and the end of input.
     */
    static Integer WFCOLUMN = 0;
    static Integer LCOLUMN = 1;
    static Integer POSCOLUMN = 2;
    static Integer COLUMN3 = 3;
    Patterns patterns;

    // Default feature templates
    String model[] = {"F1#-2:X:t#-1:X:t#0::t",
		      "F2#-1:X:t#0:X:t",
		      "F3#0:-1:X#0:X:t",
		      "F4#0:0:X#0:X:t",
		      "F5#0:1:X#0:X:t",
		      "F6#1:-2:X#0:X:t",
		      "F7#1:-1:X#0:X:t",
		      "F8#1:0:X#0:X:t",
		      "F9#1:1:X#0:X:t",
		      "F10#1:2:X#0:X:t",
		      "F11#1:-2:X#1:-1:X#0:X:t",
		      "F12#1:-1:X#1:0:X#0:X:t",
		      "F13#1:0:X#1:1:X#0:X:t",
		      "F14#1:1:X#1:2:X#0:X:t",
		      "F15#1:-2:X#1:-1:X#1:0:X#0:X:t",
		      "F16#1:-1:X#1:0:X#1:1:X#0:X:t",
		      "F17#1:0:X#1:1:X#1:2:X#0:X:t",
		      "FCluster#4:0:X#0:X:t"
    };

    /**
     * One entry per template: each constituent is {column or relative tag position, token offset,
     * kind code}, as built by getModel(String[]).
     */
    int[][][] modelProcessed;

    /**
     * Uses the built-in templates and tag list; cols counts every input column, the tag column
     * included.
     */
    public GLM(int i, boolean avg, int cols) {
        iterations = i;
        weights = new HashMap<String, Double>();
        averaged = avg;
        patterns = new Patterns();
	NCOLUMNS = cols;
        modelProcessed = getModel(model);
    }
	
    /**
     * Reads templates, and optionally a TAGS line, from a file; LASTTAG is recomputed afterwards
     * so it matches whatever tags array is now in place.
     */
    public GLM(int i, boolean avg, int cols, String filename) {
        iterations = i;
        weights = new HashMap<String, Double>();
        averaged = avg;
        patterns = new Patterns();
	NCOLUMNS = cols;
        modelProcessed = getModel(filename);
	LASTTAG = tags.length - 1;
    }

    /**
     * Same as the file constructor but reads from a stream, which getModel closes.
     */
    public GLM(int i, boolean avg, int cols, InputStream filename) {
        iterations = i;
        weights = new HashMap<String, Double>();
        averaged = avg;
        patterns = new Patterns();
	NCOLUMNS = cols;
        modelProcessed = getModel(filename);
	LASTTAG = tags.length - 1;
    }

    //Patterns to identify orthographic characteristics
    private Patterns getPatterns() {
        return patterns;
    }

    /**
     * Loads weights in the layout trainGLM writes, "vector v: feature value", so the third
     * whitespace field is the key and the fourth the weight. The map is replaced only after the
     * file opens, so a missing file keeps the old weights; a line with fewer than four fields
     * throws.
     */
    public void readv(String path) {
	String s;
	try {
	    Scanner sc = new Scanner(new FileReader(path));
	    weights = new HashMap<String, Double>();
	    while (sc.hasNext()) {
		s = sc.nextLine();
		String[] pieces = s.split("\\s+");
		Double val = Double.parseDouble(pieces[3]);
		weights.put(pieces[2], val);
	    }
	    sc.close();
	} catch (IOException e) {
	    e.printStackTrace();
	}
    }

    
     /**
      * Stream form of readv; the stream is closed only when reading ends without an IOException.
      */
     public void readv(InputStream input) {
          BufferedReader bufr = null;
          try {
              String line;
              bufr = new BufferedReader(new InputStreamReader(input));
              weights = new HashMap<String, Double>();

              while ((line = bufr.readLine()) != null) {

                  String[] pieces = line.split("\\s+");
                  Double val = Double.parseDouble(pieces[3]);
                  weights.put(pieces[2], val);
              }
              input.close();
          } catch (IOException e) {
              e.printStackTrace();
          }
      }
     
    /**
     * Reads one sentence into per-column lists that each start with "*", and appends them to
     * sentences only if at least one token was read. Returns the size of the word column, so 1
     * means nothing was read: end of input, or a blank line met before any token. A line may have
     * at most NCOLUMNS fields; one with fewer leaves later columns shorter.
     */
    private static int readSentenceTraining(Scanner sc, Sentences sentences) {
        ArrayList<String>[] buff = new ArrayList[NCOLUMNS];
        for (int i = 0; i < NCOLUMNS; i++) {
            buff[i] = new ArrayList<String>();
            buff[i].add("*");
        }
        Integer senLength = 0;
        String s;
        String[] pieces;
        Boolean done = false;

        if (sc.hasNext()) {
            while (sc.hasNext() && !done) {
                s = sc.nextLine();
                s = s.trim();
                if (s.isEmpty()) {
                    done = true;
                } else {
                    senLength++;
                    pieces = s.split("\\s+");
                    for (int i = 0; i < pieces.length; i++) {
                        buff[i].add(pieces[i]);
                    }
                }
            }
        }
        if (buff[WFCOLUMN].size() > 1) {
            for (int i = 0; i < buff.length; i++) {
                sentences.getColumn(i).add(buff[i]);
            }
        }
        return buff[WFCOLUMN].size();
    }

    /**
     * Reads until readSentenceTraining returns 1; a missing file is reported and yields an empty
     * Sentences.
     */
    private Sentences readTrainingSentences(String path) {
        Scanner sc;
        Sentences sentences = new Sentences(NCOLUMNS);

        try {
            sc = new Scanner(new FileReader(path));
            Boolean end = false;

            while (end == false) {
                if (readSentenceTraining(sc, sentences) == 1) {
                    end = true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();

        }
        return sentences;
    }

    /**
     * Positions -1 and 0 lie before the sentence and give the start symbol, so the first token's
     * window is (*, *, tag).
     */
    private String calculateTag(ArrayList<String> buff, int i) {
	if (i == -1) {
	    return "*";
	} else if (i == 0) {
	    return "*";
	} else {
	    return buff.get(i);
	}
    }

    /**
     * Counts feature occurrences, e.g. adding ["a","b","a"] to an empty map gives a=2, b=1.
     */
    private void add(HashMap<String, Integer> current, ArrayList<String> trigrams) {
	for (String t : trigrams) {
	    if (current.containsKey(t)) {
		current.put(t, current.get(t) + 1);
	    } else {
		current.put(t, 1);
	    }
	}
    }

    /**
     * Builds the feature counts of a whole tag sequence: one trigram window per token, then a
     * closing window whose current tag is STOP at position last+1. For a two-token sentence the
     * windows are (*,*,t1), (*,t1,t2) and (t1,t2,STOP).
     */
    private HashMap<String, Integer> calculatef(SentenceWithoutTags wordsCap, ArrayList<String> expectedTagSequence) {
        HashMap<String, Integer> fv = new HashMap<String, Integer>();
	//We do not calculate the features and scores for the symbol *
	int firstIndex = 1; 
	int lastIndex = wordsCap.getColumn(WFCOLUMN).size()-1;
	ArrayList<String> trigrams;

	for (int i = firstIndex; i <= lastIndex; i++) {
	    trigrams = calculateFeatures(calculateTag(expectedTagSequence, i-2), calculateTag(expectedTagSequence, i-1), calculateTag(expectedTagSequence, i), wordsCap, i);
	    add(fv, trigrams);
	}

	// The word column has no STOP entry here, so word lookups at last+1 come back empty from geti.
	trigrams = calculateFeatures(calculateTag(expectedTagSequence, lastIndex-1), calculateTag(expectedTagSequence, lastIndex), "STOP", wordsCap, lastIndex+1);
	add(fv, trigrams);

	return(fv);
    }
    
    /**
     * Perceptron step: subtracts the predicted sequence's feature counts and adds the gold ones,
     * so features with equal counts in both cancel. A feature counted twice in the prediction and
     * once in gold ends one lower.
     */
    private void updatev(HashMap<String, Double> v, HashMap<String, Integer> bestFv, HashMap<String, Integer> goldFv) {
        for (String s : bestFv.keySet()) {
            if (v.containsKey(s)) {
		v.put(s, v.get(s) - bestFv.get(s));
	    } else {
                v.put(s, -bestFv.get(s) * 1.0);
            }
        }

        for (String s : goldFv.keySet()) {
	    if (v.containsKey(s)) {
		v.put(s, v.get(s) + goldFv.get(s));
	    } else {
		v.put(s, goldFv.get(s) * 1.0);
	    }
        }
    }

    /**
     * Adds every current weight into the running sum; called once per sentence when averaging.
     */
    private void updateAvg(HashMap<String, Double> v, HashMap<String, Double> avg) {
        for (String s : v.keySet()) {
            if (avg.containsKey(s)) {
                avg.put(s, avg.get(s) + v.get(s));
            } else {
                avg.put(s, v.get(s));
            }
        }
    }

    /**
     * Division is in floating point because the sums are Double; a count of zero gives infinities
     * or NaN.
     */
    private void average(HashMap<String, Double> sum, Integer totalNumberOfTraining, HashMap<String, Double> avg) {
        for (String s : sum.keySet()) {
            avg.put(s, sum.get(s) / totalNumberOfTraining);
        }
    }

    /**
     * All sentences are read once and weights start empty. Each pass tags every sentence with the
     * current weights and updates them straight away, so later sentences see earlier updates. The
     * averaging sum is never reset, so it spans all passes so far, and after each pass the model
     * is written to "new.Tag.Model-<pass>iters-<averaged>" in the working directory.
     */
    public void trainGLM(String filetoTrain) {
        Sentences sentencesToTrain;

        // The training sentences of this iterations
        sentencesToTrain = readTrainingSentences(filetoTrain);
        //Weight vector
        weights = new HashMap<String, Double>();
        //Avg
        HashMap<String, Double> sum = new HashMap<String, Double>();
        int x = 0;
        
	SentenceWithoutTags wf;
	// One holder reused for every sentence; its columns are the stored lists themselves, so
	// runViterbiGLM's temporary STOP append touches the training data and must be undone there.
	wf = new SentenceWithoutTags(NCOLUMNS-1);
	
        for (int k = 1; k <= iterations; k++) {
	    System.out.println("Iteration: " +k);
            int j = 1;

	    // initialize the iterators
	    // there are NCOLUMNS-1 + 1 (the +1 is for the tags that are not included in the buffer but stored for later comparison)
            Iterator wordfeatiters[] = new Iterator[NCOLUMNS-1];
	    // we need a separate iterator for the tags 
	    Iterator tagiter;
	    // One iterator per feature column; all advance in step, one sentence at a time.
	    for (int i = 0; i < wordfeatiters.length; i++) {
		wordfeatiters[i] = sentencesToTrain.getColumn(i).iterator();
	    }
	    // The last column holds gold tags and is kept out of wf so no feature can read it.
	    tagiter = sentencesToTrain.getColumn(NCOLUMNS-1).iterator();

            // Every column holds the same number of sentences, so the word column's iterator
            // decides when a pass ends.
            while (wordfeatiters[WFCOLUMN].hasNext()) {
		if (j % 1000 == 0) System.out.println(" "+j);
		j++;

		for (int i = 0; i < wordfeatiters.length; i++) {
		    wf.setColumn(i, (ArrayList<String>)wordfeatiters[i].next());
		}

		ArrayList<String> goldTagSequence = (ArrayList<String>)tagiter.next();
		
		ArrayList<String> expectedTagSequence = runViterbiGLM(wf);

		HashMap<String, Integer> bestFv = calculatef(wf, expectedTagSequence);
                HashMap<String, Integer> goldFv = calculatef(wf, goldTagSequence);
		updatev(weights, bestFv, goldFv);

                if (averaged == true) {
                    updateAvg(weights, sum);
		}
            }
            try {
                File f = new File("new.Tag.Model-" + k + "iters-" + averaged);
                Writer output = new BufferedWriter(new FileWriter(f));
                HashMap<String, Double> temp;
                if (averaged == true) {
                    temp = new HashMap<String, Double>();
                    // Divides the all-pass sum by j * k, where j has been advanced once per
                    // sentence of this pass.
                    average(sum, j * k, temp);
                } else {
                    temp = weights;
                }
                // Lines follow the "vector v: feature value" layout readv expects.
                for (String i : temp.keySet()) {
                    output.write("vector v: " + i + " " + temp.get(i) + "\n");
                }
                output.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            System.out.println("v size: " + weights.size());
        }

    }

    /**
     * Reads one untagged sentence: the first NCOLUMNS-1 fields of each line go into columns that
     * start with "*", and extra fields such as a tag are ignored. Stops at a blank line or end of
     * input; a word column of size 1 means nothing was read. Each line needs at least NCOLUMNS-1
     * fields.
     */
    private static SentenceWithoutTags readSentence(Scanner sc) {
	SentenceWithoutTags ret = new SentenceWithoutTags(NCOLUMNS-1);
        String s;
        String[] pieces;
        Integer senLength = 0;
        Boolean done = false;
	for (int i = 0; i < NCOLUMNS-1; i++) {
	    ret.getColumn(i).add("*");
	}
      
        if (sc.hasNext()) {
            while (done == false) {
		if (sc.hasNext()) {
		    s = sc.nextLine();
		    s = s.trim();
		    if (s.isEmpty()) {
			done = true;
		    } else {
			senLength++;
			pieces = s.split("\\s+");
			for (int i = 0; i < NCOLUMNS-1; i++) {
			    ret.getColumn(i).add(pieces[i]);
			}
		    }
		} else {
		    done = true;
		}
	    }
	}
        return (ret);
    }
    
    
    /**
     * Reads one sentence as whole lines, each kept as "word tag" text after a leading "*"; size 1
     * means nothing was read.
     */
    private static ArrayList<String> readSentenceTagged(Scanner sc) {
        ArrayList<String> ret = new ArrayList<String>();

        String s;
        Integer senLength = 0;
        Boolean done = false;

        ret.add("*");
        if (sc.hasNext()) {
            while (done == false) {
                s = sc.nextLine();
                s.trim();
                if (s.isEmpty()) {
                    done = true;
                } else {
                    senLength++;
                    ret.add(s);
                }
            }
        }
        return (ret);
    }

    /**
     * Positions 0 and -1 may only hold "*" (index 0); real positions start at the first label.
     */
    private static int indexStart(int i) {
        if (i == 0 || i == -1) {
            return (ASTTAG);
        } else {
            return (FIRSTTAG);
        }
    }

    /**
     * Ends at LASTTAG-1 so STOP is never placed inside a sentence; with the default list real
     * positions use indices 1 to 11.
     */
    private static int indexEnd(int i) {
        if (i == 0 || i == -1) {
            return (ASTTAG);
        } else {
            return (LASTTAG - 1);
        }
    }
    
    /**
     * Builds strings of the form "T:tm2:t:value".
     */
    private void addTrigramFeature(ArrayList<String> features, String tm2, String t, String value) {
	features.add("T:"+tm2+":"+t+":"+value);
    }
  
    /**
     * Builds strings of the form "function:current:t:value".
     */
    private void addFeature(ArrayList<String> features, String function, String current, String t, String value) {
	features.add(function+":"+current+":"+t+":"+value);
    }
    
    
    // Coarse orthographic shape of the word
    private String shape(String current) {
        // Checks run in order, so "ABC" is allCaps rather than startCap, and "12-3" fails number
        // and reaches number2.
        if (getPatterns().allCaps.matcher(current).matches()) {
            return "allCaps";
        }
        if (getPatterns().startCap.matcher(current).matches()) {
            return "startCap";
        }
        if (getPatterns().number.matcher(current).matches()) {
            return "hasNumber";
        }
        if (getPatterns().number2.matcher(current).matches()) {
            return "hasNumber2";
        }
        return "normal";
    }
    
    private String hasLettersAndNumbersFeature(String current) {
        // LN when the token has only ASCII letters and digits with at least one of each, in either
        // order, e.g. "B12" or "12B".
        if (getPatterns().hasLettersAndNumbers.matcher(current).matches() || getPatterns().hasNumbersAndLetters.matcher(current).matches()) {
            return "LN";
        } else {
            return "NotLN";
        }
    }
    
    private String hasAllCaps(String current) {
        if (getPatterns().allCaps.matcher(current).matches()) {
            return "ALLCAPS";
        } else {
            return "NotALLCAPS";
        }
    }
    
    private String numberType(String current) {
	// First match wins: "2.5" gives NUM, "1/2" gives SLASH, "5_mg" gives MEAS.
	if (getPatterns().numberWithDot.matcher(current).matches()) {
	    return "NUM";
	} else if (getPatterns().numberWithSlash.matcher(current).matches()) {
	    return "SLASH";
	} else if (getPatterns().measureMG.matcher(current).matches()) {
	    return "MEAS";
	} else {
	    return "NONUM";
	}
    }
  
    private void addHasLettersAndNumbersFeature(ArrayList<String> features, String s, String current) {
	// Adds the feature only for tokens that mix letters and digits, tagged with the given label s.
	if (getPatterns().hasLettersAndNumbers.matcher(current).matches() || getPatterns().hasNumbersAndLetters.matcher(current).matches()) {
	    features.add("LETTERSANDNUMBERS"+":"+s);
	}
    }
    
    private void addStartsWithUppercaseFeature(ArrayList<String> features, String s, String current) {
	// Needs an uppercase letter followed by at least one more letter or digit.
	if (getPatterns().startsWithUppercase.matcher(current).matches()) {
	    features.add("STARTSUPPERCASE"+":"+s);
	}
    }

    private String startCap(String current) {
        // SUC for any token starting with an uppercase ASCII letter.
        if (getPatterns().startCap.matcher(current).matches()) {
            return "SUC";
        }
        return "NotSUC";
    }

    // Returns the word prefix if it is at least length characters long and the whole word if not
    public String getPrefix(String input, int length) {
        // e.g. getPrefix("abc", 2) gives "ab" and getPrefix("a", 2) gives "a".
        if (input.length() >= length) {
            return input.substring(0, length);
        }
        return input;
    }

    // Returns the word suffix if it is at least length characters long and the whole word if not
    public String getSuffix(String input, int length) {
        if (input.length() >= length) {
            // e.g. getSuffix("tablet", 3) gives "let".
            return input.substring(input.length() - length, input.length());
        }
        return input;

    }

    private String geti(ArrayList<String> item, int index) {
        // Offsets before the "*" entry or past the end give "", so windows near sentence edges
        // still make a feature, with an empty value.
        if (index >= item.size() || index < 0) {
            return "";
        }
        return (item.get(index));
    }

    /**
     * Lines starting with F are templates; a line starting with TAGS replaces the static tag list,
     * wrapped between "*" and "STOP". For "TAGS A B C" the list becomes [*, A, B, C, STOP] and
     * LASTTAG 4. Other lines are ignored, and a missing file leaves no templates.
     */
    private int[][][] getModel(String filename) {
        Scanner sc;
        String inLine;
	ArrayList<String> Lmodel = new ArrayList<String>();
        try {
            sc = new Scanner(new FileReader(filename));
            while (sc.hasNext()) {
		inLine = sc.nextLine();
		if (inLine.matches("^F.*")) {
		    Lmodel.add(inLine);
		} else if (inLine.matches("^TAGS.*")) {
		    String[] pieces = inLine.split(" +");
		    //The first element of this vector must be *
		    String[] t = new String[pieces.length+1];
		    // pieces[0] is the word TAGS, so its slot takes "*" and the labels keep their
		    // positions.
		    t[0] = "*";
		    for (int i = 1; i < pieces.length; i++) {
			t[i] = pieces[i];
		    }
		    t[pieces.length] = "STOP";
		    tags = t;
		    LASTTAG = tags.length - 1;
		}
            }       
            sc.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
	String tmodel[] = new String[Lmodel.size()];
	int j = 0;
	for (String s : Lmodel) {
	    tmodel[j++] = s;
	}
	return getModel(tmodel);
    }

    /**
     * Stream form of the file reader above; the stream is closed after reading.
     */
    private int[][][] getModel(InputStream input) {
	ArrayList<String> Lmodel = new ArrayList<String>();
	try {
	    BufferedReader bufr = new BufferedReader(new InputStreamReader(input));
	    String inLine;
	    
	    while ((inLine = bufr.readLine()) != null) {
		if (inLine.matches("^F.*")) {
		    Lmodel.add(inLine);
		} else if (inLine.matches("^TAGS.*")) {
		    String[] pieces = inLine.split(" +");
		    //The first element of this vector must be *
		    String[] t = new String[pieces.length+1];
		    t[0] = "*";
		    for (int i = 1; i < pieces.length; i++) {
			t[i] = pieces[i];
		    }
		    t[pieces.length] = "STOP";
		    tags = t;
		    LASTTAG = tags.length - 1;
		}
            }       
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
	String tmodel[] = new String[Lmodel.size()];
	int j = 0;
	for (String s : Lmodel) {
	    tmodel[j++] = s;
	}
	return getModel(tmodel);
    }

    /**
     * Compiles templates into integer triples so calculateFeatures need not reparse them per call.
     * A template splits on "#" into a name, which is dropped, and constituents "a:b:kind". For
     * kind t, a is the tag position 0, -1 or -2; otherwise a is the column and b the token offset.
     * Kind codes: 0 tag, 1 plain, 2 to 6 word shapes, and 10, 20, 30 or 40 plus n for suffix,
     * prefix, lowercase prefix or lowercase suffix of length n.
     */
    private int[][][] getModel(String modelVector[]) {
	int tag = 0;
	int plain = 1;
	int startcap = 2;
	int lettersAndNumbers = 3;
	int allCaps = 4;
	int lowerCase = 5;
	int hasNumbers = 6;
	int prefix = 20;
	int suffix = 10;
	int lcPrefix = 30;
	int lcSuffix = 40;
	
	// Each row is replaced below by an array sized to its own template.
	int[][][] processedModel = new int[modelVector.length][4][3];
	int k = 0;
	for (String s : modelVector) {
	    String[] functionConstituents = s.split("#");
	    int[][] f = new int[functionConstituents.length-1][3];
	    for (int i = 1; i < functionConstituents.length; i++) {
		String[] args = functionConstituents[i].split(":");
		// "0::t" splits into "0", "" and "t", so the kind is always the third field.
		if (args[2].equals("t")) {
		    int constituent = Integer.parseInt(args[0]);
		    f[i-1][2] = tag;
		    f[i-1][0] = constituent;
		} else if (args[2].equals("X")) {
		    int constituent = Integer.parseInt(args[0]);
		    int idx = Integer.parseInt(args[1]);
		    f[i-1][0] = constituent;
		    f[i-1][1] = idx;
		    f[i-1][2] = plain;
		} else if (args[2].equals("XLC")) {
		    int constituent = Integer.parseInt(args[0]);
		    int idx = Integer.parseInt(args[1]);
		    f[i-1][0] = constituent;
		    f[i-1][1] = idx;
		    f[i-1][2] = lowerCase;
		} else if (args[2].equals("STARTCAP")) {
		    int constituent = Integer.parseInt(args[0]);
		    int idx = Integer.parseInt(args[1]);
		    f[i-1][0] = constituent;
		    f[i-1][1] = idx;
		    f[i-1][2] = startcap;
		} else if (args[2].equals("LETTERSANDNUMBERS")) {
		    int constituent = Integer.parseInt(args[0]);
		    int idx = Integer.parseInt(args[1]);
		    f[i-1][0] = constituent;
		    f[i-1][1] = idx;
		    f[i-1][2] = lettersAndNumbers;
		} else if (args[2].equals("ALLCAPS")) {
		    int constituent = Integer.parseInt(args[0]);
		    int idx = Integer.parseInt(args[1]);
		    f[i-1][0] = constituent;
		    f[i-1][1] = idx;
		    f[i-1][2] = allCaps;
		} else if (args[2].equals("NUMBER")) {
		    int constituent = Integer.parseInt(args[0]);
		    int idx = Integer.parseInt(args[1]);
		    f[i-1][0] = constituent;
		    f[i-1][1] = idx;
		    f[i-1][2] = hasNumbers;
		} else if (args[2].matches("^Prefix[0-9]")) {
		    int constituent = Integer.parseInt(args[0]);
		    int idx = Integer.parseInt(args[1]);
		    // The last character is the length, e.g. "Suffix3" gives 13 and "LCPrefix2" gives 32;
		    // matches() allows exactly one digit.
		    int size = Integer.parseInt(Character.toString(args[2].charAt(args[2].length()-1)));
		    f[i-1][0] = constituent;
		    f[i-1][1] = idx;
		    f[i-1][2] = prefix+size;
		} else if (args[2].matches("^LCPrefix[0-9]")) {
		    int constituent = Integer.parseInt(args[0]);
		    int idx = Integer.parseInt(args[1]);
		    int size = Integer.parseInt(Character.toString(args[2].charAt(args[2].length()-1)));
		    f[i-1][0] = constituent;
		    f[i-1][1] = idx;
		    f[i-1][2] = lcPrefix+size;
		} else if (args[2].matches("^Suffix[0-9]")) {
		    int constituent = Integer.parseInt(args[0]);
		    int idx = Integer.parseInt(args[1]);
		    int size = Integer.parseInt(Character.toString(args[2].charAt(args[2].length()-1)));
		    f[i-1][0] = constituent;
		    f[i-1][1] = idx;
		    f[i-1][2] = suffix+size;
		} else if (args[2].matches("^LCSuffix[0-9]")) {
		    int constituent = Integer.parseInt(args[0]);
		    int idx = Integer.parseInt(args[1]);
		    int size = Integer.parseInt(Character.toString(args[2].charAt(args[2].length()-1)));
		    f[i-1][0] = constituent;
		    f[i-1][1] = idx;
		    f[i-1][2] = lcSuffix+size;
		}
	    }
	    // A kind not listed above leaves the triple all zero, which calculateFeatures reads as the
	    // current tag.
	    processedModel[k++] = f;
	}
	return(processedModel);
    }

    /**
     * Turns each compiled template into one feature string for the window (ttm2, ttm1, tCurrent)
     * at token cIndex. The string starts with the template's index, not its name, then ":value"
     * per constituent, so F1 for a first token tagged O becomes "0:*:*:O". Saved weights therefore
     * match only when the same templates load in the same order.
     */
    private ArrayList<String> calculateFeatures(String ttm2, String ttm1, String tCurrent, SentenceWithoutTags wf, int cIndex) {
	int plain = 1;
	int startcap = 2;
	int lettersAndNumbers = 3;
	int allCaps = 4;
	int lowerCase = 5;
	int hasNumbers = 6;
	int prefix = 20;
	int suffix = 10;
	int lcPrefix = 30;
	int lcSuffix = 40;
	
	ArrayList<String> features = new ArrayList<String>();
	String value = "";
	for (int i = 0; i < modelProcessed.length; i++) {
	    String f = Integer.toString(i);
	    for (int j = 0; j < modelProcessed[i].length; j++) {
		if (modelProcessed[i][j][2] == 0) {
		    int constituent = modelProcessed[i][j][0];
		    if (constituent == 0){
			value = tCurrent;
		    } else if (constituent == -1) {
			value = ttm1;
		    } else if (constituent == -2) {
			value = ttm2;
		    }
		} else {
		    int constituent = modelProcessed[i][j][0];
		    int idx = modelProcessed[i][j][1];
		    // Reads the raw column value at the offset, then reshapes it according to the kind
		    // code.
		    value = geti(wf.getColumn(constituent), cIndex+idx);
		    if (modelProcessed[i][j][2] != plain) {
			if (modelProcessed[i][j][2] == startcap) {
			    value = startCap(value);
			} else if (modelProcessed[i][j][2] == lettersAndNumbers) {
			    value = hasLettersAndNumbersFeature(value);
			} else if (modelProcessed[i][j][2] == allCaps) {
			    value = hasAllCaps(value);
			} else if (modelProcessed[i][j][2] == hasNumbers) {
			    value = numberType(value);
			} else if (modelProcessed[i][j][2] == lowerCase) {
			    value = value.toLowerCase();
			} else if (modelProcessed[i][j][2] > lcSuffix) {
			    value = getSuffix(value, modelProcessed[i][j][2]-lcSuffix).toLowerCase();
			} else if (modelProcessed[i][j][2] > lcPrefix) {
			    value = getPrefix(value, modelProcessed[i][j][2]-lcPrefix).toLowerCase();

			} else if (modelProcessed[i][j][2] > prefix) {
			    value = getPrefix(value, modelProcessed[i][j][2]-prefix);
			} else if (modelProcessed[i][j][2] > suffix) {
			    value = getSuffix(value, modelProcessed[i][j][2]-suffix);
			}
		    }
		}
		f += ":"+value;
	    }
	    features.add(f);
	}
	return(features);
    }

    /**
     * Builds features from the built-in templates by reparsing them each call, naming each by its
     * template name such as "F1"; only tag values and plain column values are produced, whatever
     * the kind field says.
     */
    private ArrayList<String> calculateFeaturesFromDefaultTemplates(String ttm2, String ttm1, String tCurrent, SentenceWithoutTags wf, int cIndex) {
	ArrayList<String> features = new ArrayList<String>();
	String value = "";
	for (String s : model) {
	    String[] functionConstituents = s.split("#");
	    String f = functionConstituents[0];
	    for (int i = 1; i < functionConstituents.length; i++) {
		String[] args = functionConstituents[i].split(":");
		if (args[2].equals("t")) {
		    int constituent = Integer.parseInt(args[0]);
		    if (constituent == 0){
			value = tCurrent;
		    } else if (constituent == -1) {
			value = ttm1;
		    } else if (constituent == -2) {
			value = ttm2;
		    }
		} else {
		    int constituent = Integer.parseInt(args[0]);
		    int idx = Integer.parseInt(args[1]);
		    value = geti(wf.getColumn(constituent), cIndex+idx);
		}
		f += ":"+value;
	    }
	    features.add(f);
	}
	return(features);
    }
    
    /**
     * Score of tag t at position i after ttm2 and ttm1: the sum of the weights of its features,
     * with unknown features adding 0.
     */
    private double calculateVTimesG(String ttm2, String ttm1, SentenceWithoutTags wf, int i, String t) {
        double score = 0.0;
        ArrayList<String> fvs = calculateFeatures(ttm2, ttm1, t, wf, i);

        for (String fv : fvs) {
            if (weights.containsKey(fv)) {
                score += weights.get(fv);
            }
        }
	
        return (score);
    }
    
    /**
     * Pool for Viterbi's per-tag tasks; threads are created as needed and reused.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * pi[k][u][s] is the best score of a prefix with tag u at k-1 and s at k, and bps[k][u][s] the
     * tag at k-2 that reached it. Positions before the sentence allow only "*", so k=1 has a
     * single (t, u) pair. The word column needs at least one token after "*", and it is briefly
     * extended with STOP, so no other thread may use it meanwhile.
     */
    private ArrayList<String> runViterbiGLM(SentenceWithoutTags wf) {
	ArrayList<String> wordfeatures = wf.getColumn(WFCOLUMN);
	Integer tagSeq[];
	tagSeq = new Integer[wordfeatures.size()];
	int senSize = wordfeatures.size()-1;
	double[][][] pi = new double[senSize+1][LASTTAG+1][LASTTAG+1];
	int bps[][][] = new int[senSize+1][LASTTAG+1][LASTTAG+1];
	double max;
	double v;

	for (int k = 0; k <= senSize; k++) {
	   for (int y = 0; y <= LASTTAG; y++) {
	       for (int s = 0; s <= LASTTAG; s++) {
		   pi[k][y][s] = 0.0;
		   bps[k][y][s] = 0;
	       }
	   }
	}
	// Initialization (for y = -1 and s = 0)
	pi[0][ASTTAG][ASTTAG] = 0.0;
	
	// Start the recursion
	for (int k = 1; k <= senSize; k++) {
	    int uStart = indexStart(k-1);
	    int uEnd = indexEnd(k-1);
	    int tStart = indexStart(k-2);
	    int tEnd = indexEnd(k-2);
	    int sStart = indexStart(k);
	    int sEnd = indexEnd(k);
            try {
		// Loop values are copied to final locals so the anonymous tasks can capture them.
		final int kLoc = k;
		// One task per tag u computes the scores of all (s, t) pairs
		List<Callable<double[]>> tasks = new ArrayList<Callable<double[]>>();
		for (int u = uStart; u <= uEnd; u++) {
		    final int uLoc = u;
		    tasks.add(
			      new Callable<double[]>() {
				  public double[] call() {
				      int s;
				      // Scores are laid out s-major, t-minor; the reading loop below walks them in
				      // the same order.
				      double[] vs = new double[((sEnd-sStart)+1)*((tEnd-tStart)+1)];
				      int counter = 0;
				      for (s = sStart; s <= sEnd; s++) {
					  for (int t = tStart; t <= tEnd; t++) {
					      vs[counter++] = calculateVTimesG(tags[t], tags[uLoc], wf, kLoc, tags[s]);
					  }
				      }
				      return vs;
				  }
			      }
		    );
		}
		// Run the tasks
		List<Future<double[]>> vs = executor.invokeAll(tasks);
		int loopCounter = 0;
		for (int u = uStart; u <= uEnd; u++) {
		    int s;
		    double vsValues[]= vs.get(loopCounter++).get();
		    int counter = 0;

		    for (s = sStart; s <= sEnd; s++) {
			// Starting maximum; a candidate must exceed it to set a backpointer.
			max = -10000000.0;
			for (int t = tStart; t <= tEnd; t++) {
			    v = vsValues[counter++];
			    if (pi[k - 1][t][u] + v > max) {
				max = pi[k - 1][t][u] + v;
				bps[k][u][s] = t;
			    }
			}
			pi[k][u][s] = max;
		    }
		}
	    } catch (Exception e) {
		// Interruption or a failed task is rethrown unchecked.
		throw new RuntimeException(e);
	    }
	}
	
	int tT;
	int tL=0;
        max = -10000000.0;
	Integer iterT = indexStart(senSize - 1);
	Integer jterT = indexEnd(senSize - 1);
	Integer iterL = indexStart(senSize);
	Integer jterL = indexEnd(senSize);
	double latestV;

	//We add the feature STOP
	wf.getColumn(WFCOLUMN).add("STOP");
	for (int t = iterT; t <= jterT; t++) {
	    for (int l = iterL; l <= jterL; l++) {
		latestV = calculateVTimesG(tags[t], tags[l], wf, senSize + 1, "STOP");
		if (pi[senSize][t][l]+latestV > max) {
		    max = pi[senSize][t][l] + latestV;
		    tT = t;
		    tL = l;
		    tagSeq[senSize] = tL;
		    tagSeq[senSize-1] = tT;
		}
	    }
	}
	//In this case we need to delete the STOP feature that was temporarily added
	wf.getColumn(WFCOLUMN).remove(senSize+1);

	for (int k = senSize-2; k >= FIRSTTAG; k--) {
	    // Walks back: the tag at k is the backpointer stored at k+2 for the tags already chosen at
	    // k+1 and k+2; for one- or two-token sentences the loop does not run.
	    tagSeq[k] = bps[k + 2][tagSeq[k + 1]][tagSeq[k + 2]];
	}
	ArrayList<String> sentencelabels = new ArrayList<String>();
	// The leading "*" keeps labels aligned with the input columns, as calculatef expects.
	sentencelabels.add("*");

	for (int j = 1; j <= senSize; j++) {
	    sentencelabels.add(tags[tagSeq[j]]);
	}
	return sentencelabels;
    }

    /**
     * For each token writes "word tag" to outputFile, and every feature column plus the tag to
     * outputFile.glm, with a blank line after each sentence and one more at the end. Reading stops
     * at the first sentence without tokens, so two blank lines in a row end the run.
     */
    public void tagGLM(String inputFile, String outputFile) {
	Scanner sc = null;
        Boolean print = false; // if true print each sentence to STDout
	ArrayList<String> expectedTags;
	SentenceWithoutTags wordfeatures;

	try {

	    sc = new Scanner(new FileReader(inputFile));
	    File f = new File(outputFile);
	    Writer output = new BufferedWriter(new FileWriter(f));

	    // Extended version with word features
	    File f2 = new File(outputFile+".glm");
	    Writer cols = new BufferedWriter(new FileWriter(f2));

	    String current = null;
	    Boolean done = false;
	    int tk = 0;
	    while (done != true) {
		wordfeatures = readSentence(sc);
		ArrayList<String> wordfeatures_lc = wordfeatures.getColumn(WFCOLUMN);
		// Size 1 means only the "*" entry, i.e. no more input.
		if (wordfeatures_lc.size() == 1) {
		    done = true;
		    continue;
		} else {
		    if (print == true) {
			System.out.print("Sentence (" + wordfeatures_lc.size() + "): ");
			for (String i : wordfeatures_lc) {
			    System.out.print(i + " ");
			}
			// The count includes each sentence's "*" entry.
			tk += wordfeatures_lc.size();
			System.out.println("Tokens: " + tk);
		    }
		} 

		expectedTags = runViterbiGLM(wordfeatures);
		
		// print further information about the pairs in the sentence
		for (int k = 1; k <= wordfeatures_lc.size() - 1; k++) {
		    output.write(wordfeatures_lc.get(k) + " " + expectedTags.get(k) + "\n");

		    // print all the fields in the input file
		    cols.write(wordfeatures_lc.get(k));
		    // Column 0 is already written, so this covers the remaining feature columns.
		    for (int i = 1; i < NCOLUMNS - 1; i++) {
			cols.write(" " + wordfeatures.getColumn(i).get(k));
		    }
		    cols.write(" " + expectedTags.get(k) + "\n");

		}
		output.write("\n");
		cols.write("\n");
	    }
	    sc.close();
	    output.write("\n");
	    cols.write("\n");
	    output.close();
	    cols.close();
	} 
	catch (IOException e) {
	    e.printStackTrace();
	}
    }

    // Run evaluation
    public double eval(String goldFile, String inputFile) {
	// Reads prediction sentences ("word tag" lines) and gold sentences in step, so both files must
	// hold the same sentences in the same order and lengths. Tokens whose gold tag is the text
	// "null" are skipped. Returns accuracy as a percentage and writes it with the scorer's report
	// to inputFile+".eval"; with no counted tokens the result is NaN.
	Scorer scorer = new Scorer();
	double accuracy = 0.0;
	Sentences teFile;

	Scanner gold_sc;
	Scanner input_sc;
	try {
	    int totalTags = 0;
	    int correct = 0;	    
	    gold_sc = new Scanner(new FileReader(goldFile));
	    input_sc = new Scanner(new FileReader(inputFile));

	    File f = new File(inputFile+".eval");
	    Writer output = new BufferedWriter(new FileWriter(f));

	    ArrayList<String> current = null;
	    ArrayList<String> temp = null;

	    Boolean done = false;
	    ArrayList<String> words;
	    ArrayList<String> predictions;
	     
	    while (done != true) {

		predictions = readSentenceTagged(input_sc);
		if (predictions.size() == 1) { done = true;}
		else {

		    // Read the gold sentence and compare it with the predictions
			teFile = new Sentences(NCOLUMNS);
			String[] s;

		    readSentenceTraining(gold_sc, teFile);
		    words = teFile.getColumn(WFCOLUMN).get(0);
		    // This local hides the static tags array; it holds the gold labels from the last
		    // column.
		    ArrayList<String> tags = teFile.getColumn(NCOLUMNS-1).get(0); 

		    for (int j = 1; j <= predictions.size() - 1; j++) {
			if (!tags.get(j).equals("null")) {
			    totalTags++;
			    // The second space-separated field of a prediction line is the predicted tag.
			    s = (predictions.get(j).split(" "));
			    scorer.add(s[1],tags.get(j));
			    if (s[1].equals(tags.get(j))) {correct++;}
			}
		    }
		}
	    }

	    // "#.00" always prints two decimals, e.g. 87.5 becomes "87.50".
	    DecimalFormat df = new DecimalFormat("#.00");
	    // Multiplying by 1.0 forces floating division: 45 correct of 50 gives 90.0.
	    accuracy = correct / (totalTags * 1.0) * 100;
	    System.out.println("Number of tokens: " + totalTags + " correct: " + correct + " Accuracy " + df.format(accuracy));
	    output.write("Number of tokens: " + totalTags + " correct: " + correct + " Accuracy " + df.format(accuracy) + "\n");
	    scorer.print(output);

	    gold_sc.close();
	    input_sc.close();

	    output.write("\n");
	    output.close();
	    
	} catch (IOException e) {
	    e.printStackTrace();
	} 
	return(accuracy);
    }
    
    /**
     * Used with matches(), which already requires the whole token to match; letter classes are
     * ASCII only, so accented letters never count as capitals.
     */
    private class Patterns {
	    Pattern allCaps = Pattern.compile("^[A-Z]+$");
	    Pattern startCap = Pattern.compile("^[A-Z]+.*");
	    Pattern aCap = Pattern.compile("[A-Za-z]*[A-Z][A-Za-z]*");
	    Pattern aNonCap = Pattern.compile("[A-Za-z]*[a-z][A-Za-z]*");
	    Pattern number = Pattern.compile("^[0-9]+$");
	    Pattern number2 = Pattern.compile("^[0-9\\-]+$");
	    Pattern numberWithDot = Pattern.compile("^[0-9]+(\\.[0-9]+)?$");
	    Pattern numberWithSlash = Pattern.compile("^[0-9]+\\/[0-9]+$");
	    /**
	     * Number with optional decimals, an underscore, then anything ending in "g", e.g.
	     * "2.5_mg".
	     */
	    Pattern measureMG = Pattern.compile("^[0-9]+(\\.[0-9]+)?[\\_].*g$");
	    /**
	     * A digit somewhere before a letter; the next pattern covers a letter before a digit.
	     */
	    Pattern hasLettersAndNumbers = Pattern.compile("^[A-Za-z0-9]*[0-9][A-Za-z0-9]*[A-Za-z][A-Za-z0-9]*$");
	    Pattern hasNumbersAndLetters = Pattern.compile("^[A-Za-z0-9]*[A-Za-z][A-Za-z0-9]*[0-9][A-Za-z0-9]*$");
	    Pattern startsWithUppercase = Pattern.compile("^[A-Z][A-Za-z0-9].*");
	   
	}
}

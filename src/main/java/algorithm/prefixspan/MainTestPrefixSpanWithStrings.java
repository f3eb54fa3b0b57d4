/*
 * Runs a demo that loads a sequence database from contextPrefixSpan.txt, sets the shared maximum
 * gap to 1, runs AlgoPrefixSpanStrings built with 1.0 and prints its statistics.
 */
package algorithm.prefixspan;

import java.io.IOException;

public class MainTestPrefixSpanWithStrings {

    public static void main(String [] arg) throws IOException{

        // LOAD THE DATABASE
        SequenceDatabase sequenceDatabase = new SequenceDatabase();
        sequenceDatabase .loadFile( "contextPrefixSpan.txt");

        Parameters.maxGap = 1;

        AlgoPrefixSpanStrings algo = new AlgoPrefixSpanStrings(1.0);
        algo.runAlgorithm(sequenceDatabase);
        algo.printStatistics(sequenceDatabase.size());

    }
}

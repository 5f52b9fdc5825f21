package submission;

import org.apache.commons.math3.ml.clustering.Clusterable;

/**
 * An intensity profile across a building edge, ordered by its score, lowest first.
 */
public class Template implements Clusterable, Comparable<Template> {
	public double [] ys;
	public double score;

	public Template (int n) {
		ys = new double [n];
	}

	@Override
	public double [] getPoint() {
		return ys;
	}

	@Override
	public int compareTo (Template o) {
		return Double.compare(score, o.score);
	}
}

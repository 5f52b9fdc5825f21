package common;

import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.util.List;
import java.util.Vector;

/**
 * A building footprint read from the WKT text of a polygon, in pixel coordinates:
 * the first ring is the outline, the others are holes.
 */
public class Polygon {
	public List<double[][]> rings = new Vector<>(); // each ring: points as {x, y}
	public double area;
	public double minx = Double.MAX_VALUE, maxx = -Double.MAX_VALUE;
	public double miny = Double.MAX_VALUE, maxy = -Double.MAX_VALUE;

	/*
	 * s: the rings in WKT form, "((x y z, x y z, ...), (...))"; the z values are ignored.
	 * Extra brackets around them, as in the first polygon of a multipolygon, are dropped.
	 */
	public Polygon (String s) {
		s = s.replaceAll("^[\\s(]+|[\\s)]+$", "");
		for (String ringS : s.split("\\)\\s*,\\s*\\(")) {
			String [] pointsS = ringS.split(",");
			double [][] ring = new double [pointsS.length][];
			double sum = 0;
			for (int i = 0; i < ring.length; i++) {
				String [] parts = pointsS[i].trim().split("\\s+");
				double x = Double.parseDouble(parts[0]);
				double y = Double.parseDouble(parts[1]);
				ring[i] = new double[] {x, y};
				minx = Math.min(minx, x);
				maxx = Math.max(maxx, x);
				miny = Math.min(miny, y);
				maxy = Math.max(maxy, y);
				if (i > 0)
					sum += ring[i-1][0] * y - x * ring[i-1][1];
			}
			// shoelace formula; holes are taken out of the outline
			double ringArea = Math.abs(sum) / 2;
			area += rings.isEmpty() ? ringArea : -ringArea;
			rings.add (ring);
		}
	}

	/*
	 * A new Area at each call, so that a caller may transform it in place.
	 */
	public Area getShape() {
		Area shape = null;
		for (double [][] ring : rings) {
			Path2D.Double path = new Path2D.Double();
			path.moveTo(ring[0][0], ring[0][1]);
			for (int i = 1; i < ring.length; i++)
				path.lineTo(ring[i][0], ring[i][1]);
			path.closePath();
			if (shape == null)
				shape = new Area(path);
			else
				shape.subtract(new Area(path));
		}
		return shape;
	}
}

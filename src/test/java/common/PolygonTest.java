/*
 * Checks that Polygon takes holes out of area and shape, keeps bounds, and reads only the first
 * polygon cut from a multipolygon line.
 */
package common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.geom.AffineTransform;

import org.junit.Test;

public class PolygonTest {
	@Test
	public void holeIsTakenOut() {
		Polygon p = new Polygon ("((0 0 0.0, 20 0 0.0, 20 10 0.0, 0 10 0.0, 0 0 0.0), (5 2 0.0, 9 2 0.0, 9 6 0.0, 5 6 0.0, 5 2 0.0))");
		assertEquals(2, p.rings.size());
		// Outline 20 x 10 = 200 minus the 4 x 4 hole.
		assertEquals(200 - 16, p.area, 1e-9);
		assertEquals(0, p.minx, 0);
		assertEquals(20, p.maxx, 0);
		assertEquals(0, p.miny, 0);
		assertEquals(10, p.maxy, 0);
		// Transforming this copy must leave later shapes unmoved, so (2, 3) stays inside and (7,
		// 4) falls in the hole.
		p.getShape().transform(AffineTransform.getTranslateInstance(100, 100));
		assertTrue(p.getShape().contains(2, 3));
		assertFalse(p.getShape().contains(7, 4));
	}

	@Test
	public void multipolygonGivesItsFirstPolygon() {
		String line = "MULTIPOLYGON (((0.5 0.5, 10.5 0.5, 10.5 8.5, 0.5 8.5, 0.5 0.5)), ((30 30, 40 30, 40 40, 30 30)))";
		int pos1 = line.indexOf("((");
		Polygon p = new Polygon (line.substring(pos1, line.indexOf("))", pos1) + 2));
		assertEquals(1, p.rings.size());
		assertEquals(80, p.area, 1e-9);
		assertEquals(10.5, p.maxx, 0);
	}
}

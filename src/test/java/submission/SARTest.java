/*
 * Writes a four-band tile and checks the band mean, its scaling by the largest mean, and -1 for
 * all-zero pixels.
 */
package submission;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SARTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void meanOfBandsScaledWithNoDataAsMinusOne() throws Exception {
		float [][][] px = new float [Trainer.W][Trainer.W][];
		for (int x = 0; x < Trainer.W; x++)
			for (int y = 0; y < Trainer.W; y++)
				px[x][y] = x < 10 && y < 10 ? new float [4] : new float [] {1, 1, 1, 1};
		// Mean 5 is the tile maximum: plain pixels scale to 1/5 = 0.2, and the next pixel, mean
		// 2.5 from one nonzero band, to 0.5.
		px[5][700] = new float [] {2, 4, 6, 8};
		px[20][30] = new float [] {0, 0, 0, 10};
		File f = tmp.newFile("tile.tif");
		TrainerTest.writeTile(f, px);

		double [][] image = new SAR (f.getPath()).getPreProcessed();
		assertEquals(-1, image[3][4], 0);
		assertEquals(1, image[5][700], 1e-9);
		assertEquals(0.2, image[700][5], 1e-9);
		assertEquals(0.5, image[20][30], 1e-9);
	}
}

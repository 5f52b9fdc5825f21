/*
 * Builds a small training set on disk, float TIFF tiles under SAR-Intensity and a buildings CSV
 * under SummaryData, runs Trainer.main on it and checks the templates file and two pictures it
 * leaves in the working directory. Both tests share this setup, differing only in strip name and
 * lowest building row.
 */
package submission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TrainerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/*
	 * Writes a tile as a float TIFF of 4 bands, px[x][y] the bands of pixel (x, y).
	 */
	static void writeTile (File f, float [][][] px) throws Exception {
		// sRGB with alpha gives four float components, so each px[x][y] must hold four values.
		ColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), true, false,
				Transparency.TRANSLUCENT, DataBuffer.TYPE_FLOAT);
		WritableRaster r = cm.createCompatibleWritableRaster(px.length, px[0].length);
		for (int x = 0; x < px.length; x++)
			for (int y = 0; y < px[0].length; y++)
				r.setPixel(x, y, px[x][y]);
		ImageIO.write(new BufferedImage(cm, r, false, null), "tiff", f);
	}

	/*
	 * Trains on two tiles of the strip, each with 20 bright buildings on a noisy dark ground,
	 * all above row maxY, and checks the 5 "in" and 5 "out" templates and the pictures.
	 */
	private void assertTrains (String strip, int maxY) throws Exception {
		File dir = tmp.newFolder();
		File sarDir = new File (dir, "SAR-Intensity");
		new File (dir, "SummaryData").mkdirs();
		sarDir.mkdirs();
		// Besides generated buildings, the CSV lists a triangle for tile 11, which gets no image,
		// an empty polygon and a small square in tile 10.
		String csv = "ImageId,TileBuildingId,PolygonWKT_Pix,Mean_Building_Height\n"
				+ strip + "_tile_11,0,\"POLYGON ((100.5 100.5 0.0, 140.5 100.5 0.0, 140.5 140.5 0.0, 100.5 100.5 0.0))\",0\n"
				+ strip + "_tile_10,-1,POLYGON EMPTY,0\n"
				+ strip + "_tile_10,0,\"POLYGON ((3.5 3.5 0.0, 9.5 3.5 0.0, 9.5 9.5 0.0, 3.5 9.5 0.0, 3.5 3.5 0.0))\",0\n";
		Random rnd = new Random (1);
		// Four building rows share the height above maxY; nextInt(cell - 50) needs cell above 50.
		int cell = (maxY - 30) / 4;
		for (int tile = 10; tile <= 20; tile += 10) {
			float [][][] px = new float [Trainer.W][Trainer.W][4];
			for (int x = 0; x < Trainer.W; x++)
				for (int y = 0; y < Trainer.W; y++)
					for (int b = 0; b < 4; b++)
						px[x][y][b] = 0.1f + 0.1f * rnd.nextFloat();
			for (int i = 0; i < 5; i++) {
				for (int j = 0; j < 4; j++) {
					double x0 = 30 + 170 * i + rnd.nextInt (100) + 0.37, x1 = x0 + 15 + rnd.nextInt (31);
					// For j = 3, y1 is at most 15 + 3·cell + (cell − 51) + 0.62 + 45 = 4·cell +
					// 9.62, below maxY since 4·cell ≤ maxY − 30.
					double y0 = 15 + cell * j + rnd.nextInt (cell - 50) + 0.62, y1 = y0 + 15 + rnd.nextInt (31);
					// The .37 and .62 offsets keep edges off whole pixels, so exactly the pixels
					// with integer coordinates strictly inside the polygon are brightened to
					// 0.6..0.9, against a 0.1..0.2 ground.
					for (int x = (int) x0 + 1; x < x1; x++)
						for (int y = (int) y0 + 1; y < y1; y++)
							for (int b = 0; b < 4; b++)
								px[x][y][b] = 0.6f + 0.3f * rnd.nextFloat();
					csv += strip + "_tile_" + tile + "," + (i * 4 + j) + ",\"POLYGON ((" + x0 + " " + y0 + " 0.0, "
							+ x1 + " " + y0 + " 0.0, " + x1 + " " + y1 + " 0.0, " + x0 + " " + y1 + " 0.0, "
							+ x0 + " " + y0 + " 0.0))\",0\n";
				}
			}
			writeTile(new File (sarDir, "SN6_Train_AOI_11_Rotterdam_SAR-Intensity_" + strip + "_tile_" + tile + ".tif"), px);
		}
		Files.writeString(new File (dir, "SummaryData/SN6_Train_AOI_11_Rotterdam_Buildings.csv").toPath(), csv);
		// Deleted first so the final checks prove this run wrote them.
		new File ("in.png").delete();
		new File ("out.png").delete();

		Trainer.main(new String [] {dir.getPath()});

		List<String> lines = Files.readAllLines(new File ("model/templates.txt").toPath());
		// Five "in" lines then five "out" lines, each a label and 2·M values.
		assertEquals(10, lines.size());
		for (int i = 0; i < 10; i++) {
			String [] parts = lines.get(i).split(" ");
			assertEquals(i < 5 ? "in" : "out", parts[0]);
			assertEquals(2 * Trainer.M + 1, parts.length);
		}
		assertTrue(new File ("in.png").exists());
		assertTrue(new File ("out.png").exists());
	}

	@Test
	public void trainsOnAStrip() throws Exception {
		assertTrains("20190101000000_20190101000100", Trainer.W);
	}

	@Test
	public void trainsOnAMirroredStrip() throws Exception {
		assertTrains("20190101000200_20190101000300", Trainer.W / 2);
	}
}

package submission;

import java.awt.image.Raster;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * One SAR tile: a W x W GeoTIFF of float intensity bands, 0 in every band where there is no data.
 */
public class SAR {
	private Raster raster;

	public SAR (String path) throws Exception {
		raster = ImageIO.read(new File (path)).getRaster();
	}

	/*
	 * The mean of the bands, indexed [x][y], scaled to 0..1 by the tile's largest mean;
	 * -1 where there is no data.
	 */
	public double [][] getPreProcessed() {
		int w = Trainer.W;
		int bands = raster.getNumBands();
		double [][] ret = new double [w][w];
		double max = 0;
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < w; y++) {
				double sum = 0;
				boolean noData = true;
				for (int b = 0; b < bands; b++) {
					double v = raster.getSampleDouble(x, y, b);
					sum += v;
					if (v != 0)
						noData = false;
				}
				ret[x][y] = noData ? -1 : sum / bands;
				max = Math.max(max, ret[x][y]);
			}
		}
		for (int x = 0; x < w; x++)
			for (int y = 0; y < w; y++)
				if (ret[x][y] != -1)
					ret[x][y] /= max;
		return ret;
	}
}

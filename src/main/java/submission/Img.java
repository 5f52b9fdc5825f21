package submission;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class Img {
	/*
	 * Writes img as a grey PNG, img[x][y] at pixel (x, y), 0..1 drawn as black..white.
	 */
	public static void save01 (double [][] img, String fileName) {
		BufferedImage bi = new BufferedImage(img.length, img[0].length, BufferedImage.TYPE_BYTE_GRAY);
		for (int x = 0; x < img.length; x++)
			for (int y = 0; y < img[0].length; y++) {
				double v = Math.max(0, Math.min(1, img[x][y]));
				bi.getRaster().setSample(x, y, 0, (int) Math.round(v * 255));
			}
		try {
			ImageIO.write(bi, "png", new File (fileName));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

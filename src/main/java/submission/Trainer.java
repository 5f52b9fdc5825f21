/*
 * Builds edge templates for building detection from SAR training tiles. It loads ground-truth
 * building polygons for one tile in ten, plus a per-strip orientation flag, then reads each tile's
 * preprocessed image, flipping the image and polygon outlines in y when the flag is 1. Image
 * columns that cross a single solid band of a one-ring polygon yield two 2*M-pixel profiles, one
 * across the band's upper edge and one across its lower edge. getBest scores and clusters each
 * profile set, and five centers per set go to ./model/templates.txt.
 */
package submission;

import common.Polygon;

import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.math3.ml.clustering.CentroidCluster;
import org.apache.commons.math3.ml.clustering.KMeansPlusPlusClusterer;
import org.apache.commons.math3.ml.clustering.MultiKMeansPlusPlusClusterer;

/**
 * Trainer = read the training data and create the edge templates
 */
public class Trainer {
	private Map<String, Polygon[]> idToTruthPolygons;
	private Map<String, Integer> stripToOrientation;
	private Set<Template> templatesIn, templatesOut;

	private static final int subsampleFactor = 10; // process only tiles whose number is a multiple of subsampleFactor
	public static final int S = 10;
	/**
	 * Margin in pixels: profiles are 2*M long, and a column needs M outside pixels on each side of
	 * the band.
	 */
	public static final int M = 10;
	/**
	 * Polygons with smaller area are dropped while loading.
	 */
	public static final double MIN_AREA = 80;
	/**
	 * Tile width and height in pixels; images are indexed [x][y].
	 */
	public static final int W = 900;

	private void train(String dir) throws Exception {
		log ("Train dir: " + dir);
		idToTruthPolygons = loadGT (dir);
		loadOrientations();
		templatesIn = new HashSet<>();
		templatesOut = new HashSet<>();

		for(String id : idToTruthPolygons.keySet()) { // IDs in the GT
			log(id);

			// Strip key is the id text before "_tile", used to look up orientation.
			String strip = id.substring (0, id.indexOf("_tile"));
			boolean mirror = stripToOrientation.get(strip) == 1;
			
			File sarDir = new File (dir, "SAR-Intensity");
			File f = new File (sarDir, "SN6_Train_AOI_11_Rotterdam_SAR-Intensity_" + 
						id + ".tif");
			if (!f.exists()) {
				log ("Image file not found at " + f.getAbsolutePath());
				System.exit(1);
			}
			SAR sar = new SAR (f.getAbsolutePath());
			double [][] image = sar.getPreProcessed();
			
			// Flips the second index (y -> W-1-y) so mirrored strips share one orientation.
			if (mirror) {
				double [][] imageM = new double [W][W];
				for (int i = 0; i < W; i++)
					for (int j = 0; j < W; j++)
						imageM [i][j] = image[i][W-1-j];
				image = imageM;
				
				double [][] maskM = new double [W][W];
				for (Polygon p : idToTruthPolygons.get(id)) {
					Area shape = p.getShape();
					// Scale then the prior translate maps y to W - y, matching the image flip.
					AffineTransform tr = AffineTransform.getScaleInstance(1,  -1);
					tr.translate(0.0,  -W);
					shape.transform(tr);
					// The y bounds are swapped into the flipped frame so the column scan below
					// uses them.
					double max = p.maxy;
					p.maxy = W - p.miny;
					p.miny = W - max;
					for (int x = (int)p.minx; x < (int) p.maxx; x++)
						for (int y = (int) p.miny; y < (int) p.maxy; y++)
							if (shape.contains(x, y))
								maskM [x][y] = 1;
				}
			}
			
			for (Polygon p: idToTruthPolygons.get(id)) {
				// ignore multipolygons
				if (p.rings.size() > 1)
					continue;
				
				Area shape = p.getShape();
				// Each getShape call is flipped again here so the scan tests points in the
				// mirrored frame.
				if (mirror) {
					AffineTransform tr = AffineTransform.getScaleInstance (1,  -1);
					tr.translate(0.0,  -W);
					shape.transform(tr);
				}

				for (int x = (int) p.minx; x < (int) p.maxx; x++) {
					// search image columns
					int y1 = (int) (p.maxy + M);
					int y2 = (int) (p.miny - M);
					int state = 0; // 0: startingIn, 1: In, 2:Out, 3.done
					int yL = -1;
					int yH = -1;
					// Scan each column upward in y index from M past maxy down to M before miny.
					// Keep it only if it crosses one solid band of the shape with at least M
					// outside pixels on both sides. A -1 pixel or the image border ends the
					// column.
					for (int y = y1; y >= y2; y--) {
						if (y >= W || y < 0 || image[x][y] == -1)
							break;

						boolean in = shape.contains(x, y);
						if (in) {
							if (state == 0) {
								// Rejects the column when the first inside pixel is fewer than M
								// below the start, e.g. y1=110, inside at y=101: 110 < 111,
								// dropped.
								if (y1 < y + M) {
									break;
								}
								// yH is the highest y inside the band.
								yH = y;
								state = 1;
							} else if (state == 1)
								state = 1; // no change
							else if (state == 2) {
								break;
							}
						} else {
							if (state == 0) {
								// nothing
							} else if (state == 1) {
								// yL is the first outside pixel below the band.
								yL = y;
								// Band height yH - yL must be between M-2 and 100; e.g. yH=50,
								// yL=45 gives 50 < 53, rejected.
								if (yH < yL + M - 2 || yH > yL + 100) {
									break; // not valid polygon
								} else
									state = 2;
							} else if (state == 2) {
								// Reaching yL - M means M outside pixels below the band were seen,
								// so the column is accepted.
								if (y == yL - M) {
									state = 3;
									break;
								} else
									;
							}
						}
					}
					if (state == 3) {
						Template t1 = new Template (2 * M);
						for (int i = 0; i < 2 * M; i++)
							t1.ys [i] = image[x][yH + M - i];
						templatesIn.add(t1);

						Template t2 = new Template(2 * M);
						for (int i = 0; i < 2 * M; i++)
							t2.ys[i] = image[x] [yL - M + i];
						templatesOut.add(t2);
					}
				}
			}
			
		}

		List <Template> tList1 = getBest (templatesIn);
		List <Template> tList2 = getBest(templatesOut);
		
		// save templates
		FileOutputStream out = new FileOutputStream("./model/templates.txt");
		for (Template t : tList1) {
			String line = "in ";
			for (double v : t.ys) 
				line += v + " ";
			line = line.trim() + "\n";
			out.write(line.getBytes());
		}
		for (Template t : tList2) {
			String line = "out ";
			for (double v : t.ys) 
				line += v + " ";
			line = line.trim() + "\n";
			out.write(line.getBytes());
		}
		out.close();
		

	}
	
	private List <Template> getBest (Set <Template> ts) {
		int n = ts.size();
		// EXTRACT BEST TEMPLATES
		int clusterCnt = 10;
		List <Template> tList = new ArrayList<>(ts);
		for (Template t : tList) {
			double sum = 0;
			// Score is total variation: the sum of absolute differences between neighbouring
			// values.
			for (int i = 1; i < t.ys.length; i++) {
				sum += Math.abs(t.ys[i] - t.ys[i-1]);
			}
			t.score = sum;
		}
		Collections.sort (tList);
		List <Template> tList2 = new ArrayList<>();
		// Keeps the last n2 entries of the sorted list; e.g. 900 profiles give 300, and the count
		// is capped at 10000.
		int n2 = Math.min (n/3, 10000);
		for (int i = 0; i < n2; i++) {
			tList2.add (tList.get(n - 1 - i));
		}
		// Ten clusters, up to 1000 iterations per run.
		KMeansPlusPlusClusterer<Template> clusterer = new KMeansPlusPlusClusterer<>(clusterCnt, 1000);
		// Runs k-means++ 20 times and keeps the best-evaluated clustering.
		MultiKMeansPlusPlusClusterer<Template> mClusterer = new MultiKMeansPlusPlusClusterer<>(clusterer, 20);
		List<CentroidCluster<Template>> centers = mClusterer.cluster(tList2);
		List <Template> tCenters = new Vector<>();
		for (CentroidCluster <Template> c : centers) {
			// Drops small clusters: with 300 profiles, clusters under 15 points are skipped.
			if (c.getPoints().size() < tList2.size() / (clusterCnt * 2))
				continue;
			Template t = new Template (2 * M);
			t.ys = c.getCenter().getPoint();
			double sum = 0;
			for (int i = 1; i < t.ys.length; i++) {
				sum += Math.abs(t.ys[i] - t.ys[i-1]);
			}
			t.score = sum;
			tCenters.add (t);
		}
		Collections.sort(tCenters);
		
		int cnt = tCenters.size();
		// Preview image: center n fills rows 60n to 60n+49, with its values along columns.
		double [][] img = new double [W][W];
		for (n = 0; n < cnt; n++) {
			for (int i = 0; i < 50; i++) { 
				int h = tCenters.get(0).ys.length;
				for (int j = 0; j < h; j++) 
					img [i + 6 * 10 * n][j] = tCenters.get(n).ys[j]; 
			}
		}
		// Reference comparison picks the preview file name.
		if (ts == templatesIn)
			Img.save01(img, "in.png");
		else
			Img.save01(img, "out.png");
		
		// keep the highest scoring cluster centers
		List <Template> ret = new Vector<>();
		// Reads five centers from the end, so at least five must survive the size filter.
		for (int i = 0; i < 5; i++) // top 5
			ret.add (tCenters.get(cnt - 1 - i));
		return ret;
	}

	private void loadOrientations() {
		stripToOrientation = new HashMap<>();
		try {
			LineNumberReader lnr = new LineNumberReader (new FileReader ("./static-data/SAR_orientations.txt"));
			for (;;) {
				String line = lnr.readLine();
				if (line == null)
					break;
				// Each line is "<strip> <integer>", split on one space.
				String [] parts = line.split(" ");
				int d = Integer.parseInt(parts[1]);
				stripToOrientation.put (parts[0], d);
			}
			lnr.close();
		} catch (Exception e) {
			e.printStackTrace();
			// Any read or parse error ends the run with exit code 2.
			System.exit(2);
		}
	}
	private Map<String, Polygon[]> loadGT (String dir) {
		// read in the ground-true polygon info
		File dirSumm = new File (dir, "SummaryData");
		if (!dirSumm.exists()) {
			log ("SummaryData dir not found in " + dir);
			System.exit(3);
		}
		
		File f = new File (dirSumm, "SN6_Train_AOI_11_Rotterdam_Buildings.csv");
		if (!f.exists()) {
			log ("GT file not found at: ");
			log (f.getAbsolutePath());
			System.exit(3);
		}
		Map <String, List<Polygon>> idToList = new HashMap<>();
		String line = null;
		int lineNo = 0;
		try {
			LineNumberReader lnr = new LineNumberReader (new FileReader (f));
			for(;;) {
				line = lnr.readLine();
				lineNo++;
				if (line == null)
					break;
				line = line.trim();
				// Skips blank lines, # comments, the header row and rows containing "empty".
				if (!line.isEmpty() 
						&& !line.startsWith("#") 
						&& !line.toLowerCase().startsWith("imageid")
						&& !line.toLowerCase().contains("empty")) {
					int pos1 = line.indexOf(",");
					
					// sample a subset of the training samples
					String imageId = line.substring(0, pos1);
					// Tile number is the text after the last underscore of the image id.
					String tileNoS = imageId.substring(imageId.lastIndexOf("_") + 1);
					int tileNo = Integer.parseInt(tileNoS);
					if (subsampleFactor > 1 && tileNo % subsampleFactor != 0)
						continue;
					// end SAMPLING
					
					int pos2 = line.indexOf(",", pos1+1);
					// The list is created before area filtering, so a tile whose polygons are all
					// small still maps to an empty array.
					List <Polygon> pList = idToList.get(imageId);
					if (pList == null) {
						pList = new Vector<Polygon>();
						idToList.put (imageId, pList);
					}
					
					// Polygon text runs from the first "((" through the next "))".
					pos1 = line.indexOf("((");
					if (pos1 != -1) {
						pos2 = line.indexOf("))", pos1);
						String pString = line.substring(pos1, pos2 + 2);
						Polygon p = new Polygon (pString);
						if (p.area < MIN_AREA)
							continue;
						pList.add (p);
					}
				}					
			}
			lnr.close();
		}
		catch (Exception e) {
			log ("Error reading building polygons");
			log ("Line #" + lineNo + ": " + line);
			e.printStackTrace();
			// Any parse error reports the line number and exits with code 4.
			System.exit(4);
		}
		Map <String, Polygon[]> ret = new HashMap<>();
		for (String id: idToList.keySet()) {
			List <Polygon> pList = idToList.get(id);
			Polygon [] pArr = pList.toArray(new Polygon[0]);
			ret.put (id, pArr);
		}
		return ret;
	}
	
	private void log (String s) {
		System.out.println (s);
	}
	
	/*
	 *  Command line parm: training data dir, default ../data/train
	 */
	public static void main (String [] args) throws Exception {
		if (args.length == 0)
			args = new String [] {"../data/train"};
		new Trainer().train(args[0]);
	}
}

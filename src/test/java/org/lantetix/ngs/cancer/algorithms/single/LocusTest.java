package org.lantetix.ngs.cancer.algorithms.single;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Intersecting two BED files keeps every overlap, also when B goes on to the next chromosome. */
public class LocusTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes the text to a fresh temporary file and returns that file so its path can be handed to
	 * the parser.
	 */
	File bed(String text) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), text.getBytes());
		return f;
	}

	@Test
	public void intersectionKeepsEveryOverlap() throws Exception {
		String a = bed("chr1\t100\t200\nchr1\t150\t300\n").getPath();
		String b = bed("chr1\t180\t250\nchr2\t10\t20\n").getPath();
		// Both A intervals overlap B's 180-250: 100-200 gives 180-200 and 150-300 gives 180-250.
		// B's chr2 line comes after those overlaps and must not drop them.
		List<Locus[]> loci = Locus.getFilteredCoords(a, b, 0);
		// the last entry is the closing interval getIntersecting appends
		assertEquals("[chr1:180-200, chr1:180-250, chr1:250-251]", Arrays.toString(loci.get(0)));
	}

	@Test
	public void intersectionKeepsOverlapsWithALongRegionAfterANestedOne() throws Exception {
		String a = bed("chr1\t250\t260\nchr1\t500\t600\n").getPath();
		String b = bed("chr1\t100\t1000\nchr1\t200\t300\n").getPath();
		// 250-260 lies inside both B intervals, so it is kept twice. 500-600 lies only inside the
		// long 100-1000 that came before the nested 200-300.
		List<Locus[]> loci = Locus.getFilteredCoords(a, b, 0);
		// 600-601 is fileA's closing interval, 601-602 the one getIntersecting appends
		assertEquals("[chr1:250-260, chr1:250-260, chr1:500-600, chr1:600-601, chr1:601-602]", Arrays.toString(loci.get(0)));
	}
}

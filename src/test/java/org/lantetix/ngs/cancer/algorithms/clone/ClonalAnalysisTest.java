package org.lantetix.ngs.cancer.algorithms.clone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lantetix.ngs.cancer.algorithms.SyntheticCase;

public class ClonalAnalysisTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// Also guards: chr22 is segmented.
	@Test
	public void mainWritesALogRatioLinePerIntervalAndSegmentsAtThePlantedEvents() throws Exception {
		SyntheticCase data = new SyntheticCase(tmp.newFolder());
		File baf = new File(tmp.getRoot(), "baf.txt"), logRatios = new File(tmp.getRoot(), "logRatio.txt");
		String out = SyntheticCase.stdout(() -> ClonalStreamer.main(new String[] { data.design.getPath(), data.cytoband.getPath(),
				data.reference.getPath(), data.tumor.getPath(), data.normal.getPath(), baf.getPath(), logRatios.getPath() }));
		List<String> lines = Files.readAllLines(logRatios.toPath());
		assertEquals(3 * SyntheticCase.TARGETS, lines.size());
		for (String contig : SyntheticCase.CONTIGS)
			for (int k = 0; k < SyntheticCase.TARGETS; k++) {
				String prefix = contig + "\t" + SyntheticCase.targetStart(k) + "\t";
				double logRatio = Double.parseDouble(lines.stream().filter(l -> l.startsWith(prefix)).findFirst().get().split("\t")[3]);
				if (k >= SyntheticCase.FIRST_EVENT && k <= SyntheticCase.LAST_EVENT && !contig.equals("chr1"))
					assertTrue(prefix + logRatio, contig.equals("chr2") ? logRatio < -0.5 : logRatio > 0.5);
			}
		for (String contig : new String[] { "chr2", "chr22" }) {
			assertTrue(out, out.contains("segment from " + contig + ":61000-"));
			assertTrue(out, out.contains("segment from " + contig + ":81000-"));
		}
		assertTrue(Files.readAllLines(baf.toPath()).size() > 3 * SyntheticCase.TARGETS);
	}
}

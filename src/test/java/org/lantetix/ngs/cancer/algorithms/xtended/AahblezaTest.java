package org.lantetix.ngs.cancer.algorithms.xtended;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lantetix.ngs.cancer.algorithms.models.GraphicalModel;
import org.lantetix.ngs.cancer.algorithms.models.ModelFactory;
import org.lantetix.ngs.cancer.algorithms.paired.Param;
import org.lantetix.ngs.cancer.algorithms.paired.TumorNormalData;

public class AahblezaTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static TumorNormalData data;
	private static File work;

	@BeforeClass
	public static void runPipeline() throws Exception {
		data = new TumorNormalData(tmp.newFolder("in"));
		work = tmp.newFolder("work");
		Aahbleza.main(data.args(work));
	}

	@Test
	public void mainWritesThePlantedSomaticCalls() throws Exception {
		Set<String> somatic = Files.lines(new File(work, "tumor.bam..somatic").toPath()).map(l -> l.split("\t"))
				.map(f -> f[0] + "\t" + f[1]).collect(Collectors.toSet());
		assertTrue(somatic.containsAll(data.somatic));
		assertTrue(Collections.disjoint(somatic, data.germline));
	}

	@Test
	public void pgModelReloadsTheSavedModel() throws Exception {
		File gm = new File(work, "tumor.bam..gm");
		double[] saved = Files.lines(gm.toPath()).mapToDouble(Double::parseDouble).toArray();
		// a saved alpha the data would not give: only a reload returns it
		saved[12] = 0.25;
		Files.write(gm.toPath(), Arrays.stream(saved).mapToObj(Double::toString).collect(Collectors.toList()));
		Param.recalculate = false;
		GraphicalModel model = (GraphicalModel) ModelFactory.getModel("PG");
		assertArrayEquals(saved, model.getEstimationResults(), 1e-9);
	}
}

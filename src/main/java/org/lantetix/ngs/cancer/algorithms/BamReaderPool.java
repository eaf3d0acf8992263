/*
 * Keeps fixed-size blocking queues of open BAM readers, one for the sample file and one per
 * reference path, so threads borrow a reader with getReader and must give it back with closeReader
 * using the same flag and path. The constructor fills every queue up front through intQueue, so
 * the cost of opening files is paid once. Borrowing blocks while a queue is empty, which caps the
 * readers in use per file at the pool size. close shuts only the readers that sit in the queues at
 * that moment.
 */
package org.lantetix.ngs.cancer.algorithms;

import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

import java.io.File;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Pool to control number of bam readers <inputSample,referenceSample>
 * 
 */
public class BamReaderPool {

	/**
	 * The constructor replaces this initial value with its poolSize argument before any queue is
	 * built.
	 */
	private int POOL_SIZE = 100;
	private ArrayBlockingQueue<SamReader> sampleQueue;
	/**
	 * Keyed by the exact path string passed to the constructor, so lookups must use the same
	 * string.
	 */
	private ConcurrentHashMap<String, ArrayBlockingQueue<SamReader>> referenceQueue;
	private int numRef = 1;

	public BamReaderPool(int poolSize, String samplePath,
			List<String> refPathList) {
		this.POOL_SIZE = poolSize;
		referenceQueue = new ConcurrentHashMap<String, ArrayBlockingQueue<SamReader>>();
		intQueue(samplePath, refPathList);
	}

	public SamReader getReader(boolean isSampleReader, String refPath) {
		if (isSampleReader)
			return getSampleReader();
		else if (refPath != null && !refPath.isEmpty())
			return getReferenceReader(refPath);
		else
			throw new RuntimeException("invalid refrence name for reader");
	}

	/**
	 * A reader handed back under a different flag or path goes into another file's queue.
	 */
	public void closeReader(SamReader bamReader, boolean isSampleReader,
			String refPath) {
		if (isSampleReader)
			closeSampleReader(bamReader);
		else if (refPath != null && !refPath.isEmpty())
			closeReferenceReader(bamReader, refPath);
		else
			throw new RuntimeException("invalid refrence name for reader");
	}

	private SamReader getSampleReader() {
		try {
			// This blocks until a reader is returned, so callers must hand each reader back
			// through closeReader or the pool runs dry. On interrupt it keeps the thread's
			// interrupt flag and throws instead of handing out no reader.
			return sampleQueue.take();
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
			throw new RuntimeException("interrupted while waiting for a sample reader", e);
		}
	}

	private void closeSampleReader(SamReader reader) {
		try {
			sampleQueue.put(reader);
		} catch (InterruptedException e) {
			e.printStackTrace();
			// the queue has room for every reader taken from it, so offer does not fail
			sampleQueue.offer(reader);
			Thread.currentThread().interrupt();
		}
	}

	private SamReader getReferenceReader(String refPath) {
		try {
			// A path that was not given at construction has no queue, so get returns null and this
			// throws NullPointerException instead of blocking.
			return referenceQueue.get(refPath).take();
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
			throw new RuntimeException("interrupted while waiting for a reference reader", e);
		}
	}

	private void closeReferenceReader(SamReader reader, String refPath) {

		try {
			referenceQueue.get(refPath).put(reader);
		} catch (InterruptedException e) {
			e.printStackTrace();
			referenceQueue.get(refPath).offer(reader);
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Each queue is created with capacity POOL_SIZE and filled with POOL_SIZE readers, so put does
	 * not wait here. A null samplePath leaves the sample queue empty, and any later sample request
	 * then blocks forever.
	 */
	private void intQueue(String samplePath, List<String> refPathList) {
		SamReaderFactory samFactory = SamReaderFactory
				.makeDefault()
				.enable(SamReaderFactory.Option.VALIDATE_CRC_CHECKSUMS)
				.validationStringency(ValidationStringency.SILENT);

		// open sample file
		sampleQueue = new ArrayBlockingQueue<SamReader>(POOL_SIZE);
		if (samplePath != null) {
			for (int b = 0; b < POOL_SIZE; b++) {

				try {
					sampleQueue.put(samFactory.open(new File(samplePath)));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
		}
		// open references files
		if (refPathList == null || refPathList.isEmpty()) {
			numRef = 0;
		} else {
			// Counts list entries including nulls: a list of three paths with one null gives 3
			// here but builds only two queues.
			numRef = refPathList.size();
			for (String refPath : refPathList) {
				if (refPath != null) {
					ArrayBlockingQueue<SamReader> refQueue = new ArrayBlockingQueue<>(
							POOL_SIZE);
					for (int b = 0; b < POOL_SIZE; b++) {
						try {
							refQueue.put(samFactory.open(new File(refPath)));
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					referenceQueue.put(refPath, refQueue);
				}
			}
		}
	}

	/**
	 * Readers that are still borrowed are not in the queues, so they are not closed here.
	 */
	public void close() {
		sampleQueue.forEach(reader -> {
			try {
				reader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});

		try {
			referenceQueue.keySet().stream()
					.forEach(key -> closeQ(referenceQueue.get(key)));

		} catch (Exception e) {
			// failures while closing reference readers are ignored
		}

	}

	public void closeQ(final ArrayBlockingQueue<SamReader> refQ) {
		refQ.forEach(reader -> {
			try {
				reader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}

	public int getNumReferences() {
		return numRef;
	}
}

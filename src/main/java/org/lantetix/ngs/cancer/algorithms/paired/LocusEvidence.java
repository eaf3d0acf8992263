/*
 * Extends a PairedRecord with the tumor and normal reads grouped by the base each read shows at
 * this locus, plus per-locus scores and calls. The constructors that take read lists bucket the
 * tumor reads at once. The normal buckets are built from the inherited normal read list only when
 * getNormalAllelicEvidence finds its map empty. The reference-count methods read the bucket of the
 * reference base, and getNonRefEvidence keeps the other buckets. Scores, filter result and calls
 * are only stored here and set from outside.
 */
package org.lantetix.ngs.cancer.algorithms.paired;

import htsjdk.samtools.util.SamLocusIterator.RecordAndOffset;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.lantetix.ngs.cancer.algorithms.paired.Filter.FilterResult;
import org.lantetix.ngs.cancer.algorithms.paired.model.Call;

public class LocusEvidence extends PairedRecord implements Serializable {
	private static final long serialVersionUID = -1889696356936049430L;
	/**
	 * Placeholder until setSomaticCall runs; this default is not put into calls.
	 */
	private SomaticCall somaticCall = new SomaticCall("", "NOContig");
	private List<Call> calls = new ArrayList<>();
	/**
	 * Keyed by read-base byte: tumor bases A, A, C give {A: [r1, r2], C: [r3]}.
	 */
	private ConcurrentHashMap<Byte,List<RecordAndOffset>> allelicEvidence = new ConcurrentHashMap<>();
	private ConcurrentHashMap<Byte,List<RecordAndOffset>> normalAllelicEvidence = new ConcurrentHashMap<>();
	private Optional<List<RecordAndOffset>> tumorRNA = Optional.empty();
	private Optional<List<RecordAndOffset>> normalRNA = Optional.empty();
	private FilterResult filterResult;
	private float[][] pg =null;
	private double somatic;
	private double germline;
	private int phredGerm;//phredscaled-quality score for the genotype that is exactly as the called genotype
	private int phredSom;//phredscaled-quality score for the Somatic that is exactly as the called genotype

	public ConcurrentHashMap<Byte, List<RecordAndOffset>> getNormalAllelicEvidence() {
		// Any empty map is filled from the normal reads here, including an empty one passed to the
		// setter. With no normal reads the map stays empty, so the scan repeats on each call.
		if(normalAllelicEvidence.isEmpty())
			this.updateWithNormal();
		return normalAllelicEvidence;
	}


	public void setNormalAllelicEvidence(ConcurrentHashMap<Byte, List<RecordAndOffset>> normalAllelicEvidence) {
		this.normalAllelicEvidence = normalAllelicEvidence;
	}


	public ConcurrentHashMap<Byte, List<RecordAndOffset>> getAllelicEvidence() {
		return allelicEvidence;
	}


	public void setAllelicEvidence(ConcurrentHashMap<Byte, List<RecordAndOffset>> allelicEvidence) {
		this.allelicEvidence = allelicEvidence;
	}


	public Optional<List<RecordAndOffset>> getTumorRNA() {
		return tumorRNA;
	}


	/**
	 * Optional.of throws NullPointerException on null, so pass a list, even an empty one; the RNA
	 * constructor calls both setters.
	 */
	public void setTumorRNA(List<RecordAndOffset> tRNA) {
		this.tumorRNA = Optional.of(tRNA);
	}


	public Optional<List<RecordAndOffset>> getNormalRNA() {
		return normalRNA;
	}


	public void setNormalRNA(List<RecordAndOffset> normalRNA) {
		this.normalRNA = Optional.of(normalRNA);
	}


	public float[][] getPG() {
		return pg;
	}
	public FilterResult getFilterResult() {
		return filterResult;
	}


	public void setFilterResult(FilterResult filterResult) {
		this.filterResult = filterResult;
	}


	public LocusEvidence(List<RecordAndOffset> tRecord, List<RecordAndOffset> nRecord, String tSeq, String nSeq,
			String tQual, String nQual, char refChar) {
		super(tRecord, nRecord, tSeq, nSeq, tQual, nQual, refChar);
		// allelic evidence in the tumor
		this.calls = new ArrayList<>();
		this.updateWithTumor(tRecord);
	}
	/**
	 * Reuses an existing bucket, so a second pass over the same reads would append duplicates.
	 */
	private void updateWithTumor(List<RecordAndOffset> tRecord) {
		for(RecordAndOffset rec:tRecord){
			Byte b = rec.getReadBase();
			List<RecordAndOffset> bucket = new ArrayList<>();
			if(allelicEvidence.containsKey(b))
				bucket= allelicEvidence.get(b);
			bucket.add(rec);
			allelicEvidence.put(b, bucket);
		}
	}
	private void updateWithNormal() {
		for(RecordAndOffset rec: this.getnRecord()){
			Byte b = rec.getReadBase();
			List<RecordAndOffset> bucket = new ArrayList<>();
			if(normalAllelicEvidence.containsKey(b))
				bucket= normalAllelicEvidence.get(b);
			bucket.add(rec);
			normalAllelicEvidence.put(b, bucket);
		}
	}
	public LocusEvidence(List<RecordAndOffset> tRecord, List<RecordAndOffset> nRecord, List<RecordAndOffset> tRNA, List<RecordAndOffset> nRNA, String tSeq, String nSeq, String tQual,String nQual, char refChar) {
		super(tRecord, nRecord, tSeq, nSeq, tQual,nQual, refChar);
		this.setTumorRNA(tRNA);
		this.setNormalRNA(nRNA);
		// allelic evidence in the tumor
		this.updateWithTumor(tRecord);
		this.calls = new ArrayList<>();
	}
	private LocusEvidence(String tSeq, String nSeq, String tQual,String nQual, char refChar){
		super(tSeq, nSeq,tQual, nQual, refChar);
		this.calls = new ArrayList<>();
	}
	/**
	 * Only reads, strings and reference base pass through the first constructor, which does not
	 * set contig or position, hence the two setters. tumorBAF, normalBAF and the other
	 * PairedRecord values stay at their defaults.
	 */
	public LocusEvidence(final PairedRecord record){
		this(record.gettRecord(),record.getnRecord(), record.gettSeq(), record.getnSeq(), record.gettQual(), record.getnQual(), record.getRefChar());
		this.setContig(record.getContig());
		this.setPos(record.getPos());
	}
	@SuppressWarnings("unused")
	private LocusEvidence(){
		this.calls = new ArrayList<>();

	}
	public void setPG(float[][] pg) {
		this.pg  = pg;
		
	}
	public void setSomatic(double somatic) {
		this.somatic = somatic;
		
	}
	public double getSomatic() {
		return this.somatic;
	}
	public void setGermline(double germline) {
		this.germline = germline;
		
	}
	public double getGermline() {
		return this.germline;
	}

	public void setPhredGerm(int phredGerm) {
		this.phredGerm = phredGerm;

	}

	public int getPhredGerm() {
		return this.phredGerm;
	}

	public void setPhredSom(int phredSom) {
		this.phredSom = phredSom;
	}

	public int getPhredSom() {
		return this.phredSom;
	}

	public SomaticCall getSomaticCall() {
		return somaticCall;
	}

	public void setSomaticCall(SomaticCall somaticCall) {
		this.somaticCall = somaticCall;
		// Appends, so two somatic calls both stay in calls while somaticCall keeps only the
		// latest; after setCalls the append goes to the new list.
		this.calls.add(somaticCall);
	}

	public List<Call> getCalls() {
		return calls;
	}
	public void setCalls(List<Call> calls) {
		this.calls = calls;
	}
	/**
	 * Builds a new map that shares the input's lists for every key other than the reference base;
	 * with reference 'A' and keys A, T, G only T and G remain. Keys compare exactly, so a
	 * lowercase base counts as non-reference.
	 */
	public ConcurrentHashMap<Byte,List<RecordAndOffset>> getNonRefEvidence(ConcurrentHashMap<Byte,List<RecordAndOffset>> map){
		ConcurrentHashMap<Byte,List<RecordAndOffset>> evidence = new ConcurrentHashMap<>();
		//consumer that keeps the evidence of every non-reference allele.
		Consumer<Byte> consumer = idx ->{
			char locAllele = (char) idx.byteValue();
			if(locAllele!=(char) (byte) this.getRefChar()){
				evidence.put(idx, map.get(idx));
			}
		};
		map.keySet().forEach(consumer);
		return evidence;
	}
	public int GetRefCount(){
		// A reference base with no supporting tumor reads gives 0.
		Byte b = new Byte((byte) this.getRefChar());
		if(this.allelicEvidence.containsKey(b)){
			return this.allelicEvidence.get(b).size();
		}else{
			return 0;
		}
	};
	/**
	 * Goes through getNormalAllelicEvidence, so the normal buckets are filled on first use.
	 */
	public int GetNormalRefCount(){
		// containsKey goes through the getter so the buckets exist before the field is read
		// directly below.
		Byte b = new Byte((byte) this.getRefChar());
		if(this.getNormalAllelicEvidence().containsKey(b)){
			return this.normalAllelicEvidence.get(b).size();
		}else{
			return 0;
		}
	}
}

/*
 * Holds tumor and normal evidence at one reference position, namely read lists, pileup base and
 * quality strings and the reference base, and derives per-entry vectors from them. Each vector
 * getter computes once, keeps at most Param.maximalCoverageForCalling entries and caches the
 * array. Setter changes to the source data therefore do not reach a vector already built. Allele
 * counts and the most frequent base are cached from whichever sequence is passed first, and
 * records sort by tumorBAF.
 */
package org.lantetix.ngs.cancer.algorithms.paired;

import htsjdk.samtools.util.SamLocusIterator.RecordAndOffset;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PairedRecord implements Comparable<PairedRecord>, Serializable {
	private static final long serialVersionUID = -2601046569853868114L;
	private List<RecordAndOffset> tRecord;
	private List<RecordAndOffset> nRecord;
	private String tSeq;
	private String nSeq;
	private String tQual;
	private String nQual;
	private char refChar;
	private char altChar;
    private double tumorBAF;
    private double normalBAF;
    private float meanMapQ;
    private float meanBaseQ;
    private boolean[] tBooleanVector=null;
    private boolean[] nBooleanVector=null;
    private float[] tErrorVector=null;
    private float[] nErrorVector=null;
    private float[] tMappingErrorVector=null;
    private float[] nMappingErrorVector=null;
    /**
     * Caches for the allele counts and the most frequent base; ' ' and -1 mean not yet computed.
     */
    private int[] alleleCount=null;
    private char majorAltAllele=' ';
    private int majorAltCount=-1;
    private String contig;
    private int pos;
 
	
	public PairedRecord(List<RecordAndOffset> tRecord,
			List<RecordAndOffset> nRecord, String tSeq, String nSeq,
			String tQual, String nQual,char refChar) {
		super();
		this.tRecord = tRecord;
		this.nRecord = nRecord;
		this.tSeq = tSeq;
		this.nSeq = nSeq;
		this.tQual = tQual;
		this.nQual = nQual;
		this.refChar=refChar;
	}

	
	/**
	 * Leaves both read lists null, so the mapping-error vector getters work only after settRecord
	 * and setnRecord, or after those vectors are set directly.
	 */
	public PairedRecord(String tSeq, String nSeq,String tQual, String nQual,	char refChar) {
		super();
		this.tSeq = tSeq;
		this.nSeq = nSeq;
		this.tQual = tQual;
		this.nQual = nQual;
		this.refChar=refChar;
	}


	public List<RecordAndOffset> gettRecord() {
		return tRecord;
	}
	public void settRecord(List<RecordAndOffset> tRecord) {
		this.tRecord = tRecord;
	}
	public List<RecordAndOffset> getnRecord() {
		return nRecord;
	}
	public void setnRecord(List<RecordAndOffset> nRecord) {
		this.nRecord = nRecord;
	}
	public char getRefChar() {
		return refChar;
	}
	public void setRefChar(char refChar) {
		this.refChar = refChar;
	}
	public float getMeanMapQ() {
		return meanMapQ;
	}
	public void setMeanMapQ(float meanMapQ) {
		this.meanMapQ = meanMapQ;
	}


	/**
	 * Ascending by tumorBAF; ties and NaN values compare as 0.
	 */
	@Override
	public int compareTo(PairedRecord toCompare) {
		if(this.getTumorBAF()>toCompare.getTumorBAF()){
			return 1;
		}
		else if(this.getTumorBAF()<toCompare.getTumorBAF()){
			return -1;
		}
		else{
			return 0;
		}
	}


	public double getTumorBAF() {
		return tumorBAF;
	}


	public void setTumorBAF(double bratio) {
		this.tumorBAF = bratio;
	}


	public double getNormalBAF() {
		return normalBAF;
	}

	public void setNormalBAF(double normalBAF) {
		this.normalBAF = normalBAF;
	}
	
	/**
	 * Marks each pileup base whose upper-case form equals refChar, so refChar must be upper case
	 * for any match; e.g. tSeq "AaCt" with refChar 'A' gives [true, true, false, false]. Only the
	 * first Param.maximalCoverageForCalling entries are kept, and the result, even an empty array,
	 * is cached.
	 */
	public boolean[] getTBooleanVector(){
		
		if(tBooleanVector!=null){
			return tBooleanVector;
		}
		
		List<Boolean> flagList=new ArrayList<Boolean>();
		for(int i=0;i<tSeq.length();i++){
			char base=tSeq.charAt(i);
			if((Character.toUpperCase(base)==refChar)){
				flagList.add(true);
			}
			else{
				flagList.add(false);
			}
				
		}
		int len=Math.min(flagList.size(),Param.maximalCoverageForCalling);
		boolean[] qFlag=new boolean[len];
		int index=0;
		for(boolean f:flagList){
			if(index>=len){
				break;
			}
			qFlag[index]=f;
			index++;
		}
		tBooleanVector=qFlag;
		return qFlag;
	}
	
	/**
	 * Same rule and cap as getTBooleanVector, applied to nSeq.
	 */
	public boolean[] getNBooleanVector(){
		
		if(nBooleanVector!=null){
			return nBooleanVector;
		}
		
		List<Boolean> flagList=new ArrayList<Boolean>();
		for(int i=0;i<nSeq.length();i++){
			char base=nSeq.charAt(i);
			if((Character.toUpperCase(base)==refChar)){
				flagList.add(true);
			}
			else{
				flagList.add(false);
			}
				
		}
		int len=Math.min(flagList.size(),Param.maximalCoverageForCalling);
		boolean[] qFlag=new boolean[len];
		int index=0;
		for(boolean f:flagList){
			if(index>=len){
				break;
			}
			qFlag[index]=f;
			index++;
		}
		nBooleanVector=qFlag;
		return qFlag;
	}
	
	/**
	 * Decodes each quality character as Phred+33 and turns it into the error probability
	 * 10^(-Q/10); e.g. 'I' (code 73) gives Q 40 and 0.0001, and '5' gives Q 20 and 0.01. The
	 * result is truncated to the coverage cap and cached like the boolean vectors.
	 */
	public float[] getTErrorVector(){
		
		if(tErrorVector!=null){
			return tErrorVector;
		}
		
		List<Float> valList=new ArrayList<Float>();
		for(int i=0;i<tQual.length();i++){
			char c=tQual.charAt(i);
			int b=Character.toUpperCase(c)-33;
			float val=(float)Math.pow(10, (-1)*(float)b/(float)10.0);
			valList.add(val);
		}
		int len=Math.min(valList.size(),Param.maximalCoverageForCalling);
		float[] qValues=new float[len];
		int index=0;
		for(float f:valList){
			if(index>=len){
				break;
			}
			qValues[index]=f;
			index++;
		}
		
		tErrorVector=qValues;
		return qValues;
	}
	
	/**
	 * Same decoding and cap as getTErrorVector, applied to nQual.
	 */
	public float[] getNErrorVector(){
		
		if(nErrorVector!=null){
			return nErrorVector;
		}
		
		List<Float> valList=new ArrayList<Float>();
		for(int i=0;i<nQual.length();i++){
			char c=nQual.charAt(i);
			int b=Character.toUpperCase(c)-33;
			float val=(float)Math.pow(10, (-1)*(float)b/(float)10.0);
			valList.add(val);
		}
		int len=Math.min(valList.size(),Param.maximalCoverageForCalling);
		float[] qValues=new float[len];
		int index=0;
		for(float f:valList){
			if(index>=len){
				break;
			}
			qValues[index]=f;
			index++;
		}
		
		nErrorVector=qValues;
		return qValues;
	}
	
	/**
	 * Converts each tumor read's mapping quality to 10^(-MAPQ/10), e.g. 60 becomes 0.000001, in
	 * read-list order and capped like the other vectors. The cache lives in tMappingErrorVector,
	 * so an array given to settMappingErrorVector is returned as-is.
	 */
	public float[] getTMappingErrorVector(){
		
		if(gettMappingErrorVector()!=null){
			return gettMappingErrorVector();
		}
		
		List<Float> valList=new ArrayList<Float>();
		for(RecordAndOffset rec:tRecord){
			int mapPhred=rec.getRecord().getMappingQuality();
			float val=(float)Math.pow(10, ((-1)*(float)mapPhred/(float)10.0));
			valList.add(val);
		}
		int len=Math.min(valList.size(),Param.maximalCoverageForCalling);
		float[] qValues=new float[len];
		int index=0;
		for(float f:valList){
			if(index>=len){
				break;
			}
			qValues[index]=f;
			index++;
		}
		
		settMappingErrorVector(qValues);
		return qValues;
	}
	
	/**
	 * Normal-read counterpart of getTMappingErrorVector, cached through setnMappingErrorVector.
	 */
	public float[] getNMappingErrorVector(){
		
		if(getnMappingErrorVector()!=null){
			return getnMappingErrorVector();
		}
		
		List<Float> valList=new ArrayList<Float>();
		for(RecordAndOffset rec:nRecord){
			int mapPhred=rec.getRecord().getMappingQuality();
			float val=(float)Math.pow(10, ((-1)*(float)mapPhred/(float)10.0));
			valList.add(val);
		}
		int len=Math.min(valList.size(),Param.maximalCoverageForCalling);
		float[] qValues=new float[len];
		int index=0;
		for(float f:valList){
			if(index>=len){
				break;
			}
			qValues[index]=f;
			index++;
		}
		
		setnMappingErrorVector(qValues);
		return qValues;
	}
	
	public char getAltChar() {
		return altChar;
	}


	public void setAltChar(char altChar) {
		this.altChar = altChar;
	}


	/**
	 * Counts A, T, G and C case-insensitively into slots 0 to 3 and ignores any other character;
	 * e.g. "AacG." gives [2, 0, 1, 1]. The first result is cached, so a later call with a
	 * different sequence still returns the first counts.
	 */
	public int[] getAlleleCount(String seq){
		if(alleleCount!=null){
			return alleleCount;
		}
		
		int count[]=new int[4];
		for(int i=0;i<seq.length();i++){
			char base=seq.charAt(i);
			switch (base) {  
            case 'a':  
            case 'A':            	
                    count[0]++;  
                    break;  
            case 't':  
            case 'T': 
                    count[1]++; 
                    break; 
            case 'g':  
            case 'G':  
                    count[2]++; 
                    break; 
            case 'c': 
            case 'C': 
                    count[3]++;  
            }  
		}
		alleleCount=count;
		return count;
	}
	
	/**
	 * Reads the nBooleanVector field, not its getter, so getNBooleanVector must have run first;
	 * before that the field is null and the loop throws NullPointerException.
	 */
	public int getNormalAltCount(){
		//counts the normal bases that differ from the reference.
		int count=0;
		for(boolean b:nBooleanVector){
			if(!b){
				count++;
			}
		}
		return count;
	}
	
	/**
	 * Picks the base with the highest count in A, T, G, C order, reference base included. The
	 * strict comparison gives ties to the earlier base, so [2, 0, 2, 1] yields 'A', and all zeros
	 * also yield 'A' with count 0. Caches both the base and its count.
	 */
	public char getMajorAltChar(String seq){
		if(majorAltAllele!=' '){
			return majorAltAllele;
		}
		alleleCount=this.getAlleleCount(seq);
		int count=-1;
		int index=0;
		for(int i=0;i<4;i++){
			if(alleleCount[i]>count){
				count=alleleCount[i];
				index=i;
			}
		}
		char altChar="ATGC".charAt(index);
		majorAltAllele=altChar;
		majorAltCount=count;
		return altChar;
	}
	
	/**
	 * Returns the cached base, or ' ' when no overload taking a sequence has run yet.
	 */
	public char getMajorAltChar(){
		if(majorAltAllele!=' '){
			return majorAltAllele;
		}
		return ' ';
	}
	
	/**
	 * Shares the cache with getMajorAltChar(String): whichever runs first fixes both the base and
	 * the count the other returns.
	 */
	public int getMajorAltCount(String seq){//also called the allele depth
		if(majorAltCount>=0){
			return majorAltCount;
		}
		alleleCount=this.getAlleleCount(seq);
		int count=-1;
		int index=0;
		for(int i=0;i<4;i++){
			if(alleleCount[i]>count){
				count=alleleCount[i];
				index=i;
			}
		}
		char altChar="ATGC".charAt(index);
		majorAltAllele=altChar;
		majorAltCount=count;
		return count;
	}
	
	/**
	 * Returns 0 instead of the -1 sentinel when nothing has been computed.
	 */
	public int getMajorAltCount(){//allele depth
		if(majorAltCount>=0){
			return majorAltCount;
		}
		return 0;
	}


	public String gettSeq() {
		return tSeq;
	}


	public void settSeq(String tSeq) {
		this.tSeq = tSeq;
	}


	public String getnSeq() {
		return nSeq;
	}


	public void setnSeq(String nSeq) {
		this.nSeq = nSeq;
	}


	public String gettQual() {
		return tQual;
	}


	public void settQual(String tQual) {
		this.tQual = tQual;
	}


	public String getnQual() {
		return nQual;
	}


	public void setnQual(String nQual) {
		this.nQual = nQual;
	}


	public float getMeanBaseQ() {
		return meanBaseQ;
	}


	public void setMeanBaseQ(float meanBaseQ) {
		this.meanBaseQ = meanBaseQ;
	}


	public float[] gettMappingErrorVector() {
		return tMappingErrorVector;
	}


	public void settMappingErrorVector(float[] mappingErrorVector) {
		this.tMappingErrorVector = mappingErrorVector;
	}


	public float[] getnMappingErrorVector() {
		return nMappingErrorVector;
	}


	public void setnMappingErrorVector(float[] nMappingErrorVector) {
		this.nMappingErrorVector = nMappingErrorVector;
	}


	public String getContig() {
		return contig;
	}


	public void setContig(String contig) {
		this.contig = contig;
	}


	public int getPos() {
		return pos;
	}


	public void setPos(int pos) {
		this.pos = pos;
	}


	/**
	 * Leaves every field at its default, apart from the ' ' and -1 cache sentinels set by the
	 * field initializers.
	 */
	public PairedRecord(){}
	
}

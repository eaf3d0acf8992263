/*
 * Pairs two Pileup objects at one chromosome position with a handful of locus values, and orders
 * loci by bratio. The two-string constructor parses both lines but takes chromosome, position and
 * mean mapping quality from the first line only. bratio and meanQerror stay 0 until their setters
 * run. print writes one tab-separated row to standard output.
 */
package org.lantetix.ngs.cancer.algorithms.paired;

public class PairedLocus implements Comparable<PairedLocus>
{
	private String chr;
	private int pos;
	private Pileup tp;
	private Pileup np;
	private int gms;
	private double bratio;
	private int meanMapQ;
	private int meanQerror;
	
	public PairedLocus(String c,int p,Pileup t,Pileup n,int g,int m){
		this.chr=c;
		this.pos=p;
		this.tp=t;
		this.np=n;
		this.gms=g;
		this.meanMapQ=m;
	}
	
	/**
	 * gms is fixed at -1 here, while the other constructor takes it as an argument.
	 */
	public PairedLocus(String tLine,String nLine){
		Pileup tPileup=new Pileup(tLine),nPileup=new Pileup(nLine);
		this.chr=tPileup.getChrom();
		this.pos=tPileup.getPos();
		this.tp=tPileup;
		this.np=nPileup;
		this.gms=-1;
		this.meanMapQ=tPileup.getRegionMeanMappingPhred();
	}
	
	/**
	 * Ascending by bratio; equal values give 0, and so does any comparison involving NaN, since
	 * both tests are then false.
	 */
	@Override
	public int compareTo(PairedLocus toCompare)
	{
		if(this.getBratio()>toCompare.getBratio()){
			return 1;
		}
		else if(this.getBratio()<toCompare.getBratio()){
			return -1;
		}
		else{
			return 0;
		}
	}
	public String getChr() {
		return chr;
	}

	public void setChr(String chr) {
		this.chr = chr;
	}

	public int getPos() {
		return pos;
	}

	public void setPos(int pos) {
		this.pos = pos;
	}

	public Pileup getTp() {
		return tp;
	}

	public void setTp(Pileup tp) {
		this.tp = tp;
	}

	public Pileup getNp() {
		return np;
	}

	public void setNp(Pileup np) {
		this.np = np;
	}

	public int getGms() {
		return gms;
	}

	public void setGms(int gms) {
		this.gms = gms;
	}

	public int getMeanMapQ() {
		return meanMapQ;
	}

	public void setMeanMapQ(int meanMapQ) {
		this.meanMapQ = meanMapQ;
	}
	/**
	 * Columns are chr, pos, gms, meanMapQ and meanQerror, then filtered depth and mismatch count
	 * for tp, then the same two for np, and finally bratio. Both length arguments passed to the
	 * pileups are always 0.
	 */
	public void print(){
		int tReadLen=0,nReadLen=0;
		StringBuffer sb=new StringBuffer();
		sb.append(this.chr);
		sb.append("\t");
		sb.append(String.valueOf(this.pos));
		sb.append("\t");
		sb.append(String.valueOf(this.gms));
		sb.append("\t");
		sb.append(String.valueOf(this.meanMapQ));
		sb.append("\t");
		sb.append(String.valueOf(this.meanQerror));
		sb.append("\t");
		
		sb.append(String.valueOf(this.tp.getFilteredDepth(tReadLen,nReadLen)));
		sb.append("\t");
		sb.append(String.valueOf(this.tp.getFilteredMisMatchNumber(tReadLen,nReadLen)));
		sb.append("\t");
		sb.append(String.valueOf(this.np.getFilteredDepth(tReadLen,nReadLen)));
		sb.append("\t");
		sb.append(String.valueOf(this.np.getFilteredMisMatchNumber(tReadLen,nReadLen)));
		sb.append("\t");
		sb.append(String.valueOf(this.bratio));
		System.out.println(sb.toString());
	}

	public int getMeanQerror() {
		return meanQerror;
	}

	public void setMeanQerror(int meanQerror) {
		this.meanQerror = meanQerror;
	}

	public double getBratio() {
		return bratio;
	}

	public void setBratio(double bratio) {
		this.bratio = bratio;
	}
}

/*
 * Enum of copy-number states, each holding an integer code (-1, 0, 1) that isDel and isAmp test;
 * setDel rewrites the code on the shared constant itself.
 */
package org.lantetix.ngs.cancer.algorithms;

public enum AberrationType {
	DELETION(-1), 
	COPY_NEUTRAL(
			0), 
	AMPLIFICATION(1);
	
	int val;
	
	AberrationType(int val){
		this.val = val;
	}
	
	public boolean isDel(){
		return this.val == -1;
	}
	
	public boolean isAmp(){
		return this.val == 1;
	}
	
	public int getAberration(){
		return val;
	}
	
	public void setDel(){
		this.val = -1;
	}
	
	public static void main(String[] args){
		System.out.println("Amp "+ AberrationType.AMPLIFICATION.val);
		System.out.append("Del "+ AberrationType.DELETION.val);
	}
}

/*
 * Represents a genomic interval on an indexed chromosome, with inclusive start and stop, and
 * carries the candidate SNP and indel lists and the tumour, normal and family variant maps
 * attached to it; each setter also raises a matching has-flag. Loci order by chromosome index,
 * then start, then stop, with the UNMAPPED sentinel after every mapped locus. The static readers
 * turn BED lines into loci: getCoordsUnsorted keeps file order, while getCoords appends a one-base
 * closing interval and sorts. getFilteredCoords picks or combines files by mode, and
 * getIntersecting walks two sorted arrays to emit their overlapping pieces.
 */
package org.lantetix.ngs.cancer.algorithms.single;

import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.lantetix.ngs.cancer.algorithms.utils.Utils;
import org.lantetix.ngs.cancer.tempsurecall.CandidateIndel;
import org.lantetix.ngs.cancer.tempsurecall.CandidateSNP;
import org.lantetix.ngs.cancer.tempsurecall.SamBamUtil;

public class Locus implements Serializable, Comparable<Locus> {
	
	private static final long serialVersionUID = -5483203142977441324L;
	/**
	 * The sentinel has a null name, chromosome index -1, start and stop 0 and length 0. isUnmapped
	 * tests identity, so only this instance counts as unmapped.
	 */
	public static final Locus UNMAPPED = new Locus(null);
	public static final Locus WHOLE_GENOME = new Locus("all");
	
	/** chromosome index */
	protected final int chrIndex;
	/** inclusive */
	protected final int start;
	/** inclusive */
	protected final int stop;
	
	protected final String chrName;
	
	/**
	 * The public constructors set this to stop - start + 1, so 100..150 gives 51. The sentinel
	 * constructor leaves it at 0.
	 */
	protected int length = 0;
	private  List<CandidateSNP> candidateSNPS=null;
	public boolean hasSNP = false;
	public boolean hasIns = false;
	private  List<CandidateIndel> candidateIns=null;
	private  List<CandidateIndel> candidateDels = null;
	public boolean hasDels;
	private boolean hasVars = false;
	private TIntObjectHashMap<List> tumorVariants;
	private TIntObjectHashMap<List> normalVariants;
	public boolean hasTumorVariants = false;
	public boolean haNormalVariants = false;
	public boolean hascommonVariants = false;
	private TIntObjectHashMap<List> childVar = null;
	public boolean haschildVariants = false;
	public boolean hasMotherVariants =false;
	public boolean hasFatherVariants =false;
	private TIntObjectHashMap<List> fatherVars;
	private TIntObjectHashMap<List> motherVars;
	public TIntIntHashMap knownStatesSNP = new TIntIntHashMap();
	public TIntIntHashMap knownStatesINS = new TIntIntHashMap();
	public TIntIntHashMap knownStatesDEL = new TIntIntHashMap();
	private final String NOT_FOUND = "The variant was not found in current data with anaysis method";

	public int getChrIndex() { return chrIndex; }

	public int getStart() {
		return this.start;
	}
	
	public int getStop() {
		return this.stop;
	}

	public String getChr() {
		return this.chrName;
	}
	
	public static final boolean isUnmapped(Locus loc) {
		return loc == UNMAPPED;
	}
	
	/**
	 * @return the length
	 */
	public int getLength() {
		return length;
	}

	/**
	 * @param length the length to set
	 */
	public void setLength(int length) {
		this.length = length;
	}




	public  boolean hasIndels(){
		return this.hasDels || this.hasIns; 
		
	}

	public Locus(String chrName, int chrIndex, final int start, final int stop) {
		this.chrName = chrName;
		this.chrIndex = chrIndex;
		this.start = start;
		this.stop = stop;
		this.length = stop -start + 1;
	}
	
	/**
	 * The chromosome index is derived from the name by Utils.ChrAsInt rather than passed in, so
	 * two loci with names that map to the same index compare as the same chromosome.
	 */
	public Locus(String chrName, final int start, final int end) {
		this.chrName = chrName;
		this.chrIndex = Utils.ChrAsInt(chrName);
		this.start = start;
		this.stop = end;
		this.length = end -start + 1;
	}
	
	private Locus(String type) {
		this.chrName = type;
		this.chrIndex = -1;
		this.start = 0;
		this.stop = 0;
	}


	
	
	
	public static void main(String[] args) {

		
	}


	/**
	 * We perform a lexicographic comparison of loci first 
	 * by chromosome, then by start and finally by stop coordinate.
	 * Mapped loci always precede unmapped loci in the traversal ordering.
	 * 
	 */
	@Override
	public int compareTo(final Locus loc) {
		int ret = 0;
		
		// The identity test comes first so that UNMAPPED compared with itself yields 0 and not 1.
		if(this == loc) {
			ret = 0;
		}
		else if(isUnmapped(this)) {
			ret = 1;
		}
		else if(isUnmapped(loc)) {
			ret = -1;
		}
		else {
			// Chromosomes compare by numeric index, not by name. For two loci on the same
			// chromosome, 100-200 against 100-150 has equal starts, and then stop 200 > 150 gives
			// 1.
			final int chrComp = compareChrs(loc);
			if(chrComp != 0) { 
				ret = chrComp;
			}
			else if(this.getStart() < loc.getStart()) {
				ret = -1;
			}
			else if(this.getStart() > loc.getStart()) {
				ret = 1;
			}
			else if(this.getStop() < loc.getStop()) {
				ret = -1;
			}
			else if(this.getStop() > loc.getStop()) {
				ret = 1;
			}
		}

		return ret;
	}


	
	
	/**
	 * Only -1, 0 or 1 is returned, and because the indices are compared directly rather than
	 * subtracted, extreme index values cannot overflow.
	 */
	public final int compareChrs(final Locus locus) {
		return (this.chrIndex == locus.chrIndex) ? 0 : 
			((this.chrIndex > locus.chrIndex) ? 1 : -1);
	}


	/**
	 * hasSNP becomes true even when the list is null or empty. The same holds for SetIns and
	 * setDels with their flags.
	 */
	public void setSNPS( List<CandidateSNP> snps) {
		candidateSNPS = snps;
		hasSNP=true;
	}
	
	public  List<CandidateSNP> getCandidateSNPS() { return candidateSNPS; }

	public void SetIns( List<CandidateIndel> candidateIns2) {
	  this.candidateIns=candidateIns2;
	  hasIns= true;
		
	}

	/**
	 * @return the ins
	 */
	public  List<CandidateIndel> getCandidateIns() { return candidateIns; }

	/**
	 * @param dels the dels to set
	 */
	public void setDels( List<CandidateIndel> dels) {
		this.candidateDels = dels;
		hasDels=true;
	}

	public  List<CandidateIndel> getCandidateDels() { return candidateDels; }

	/**
	 * True if the explicit flag set by setHasVariants or any list flag is up. Only the SNP list
	 * has its own flag, so family-variant setters count here through hasSNP.
	 */
	public boolean HasVariants(){
		return this.hasVars || this.hasIns || this.hasDels || this.hasSNP;
		
	}
	private  List<String> getKnownInfo(CandidateSNP candidateVariant){
		 List<String> result = new  ArrayList<String>();
		
		if(candidateVariant.knownState == -1 || candidateVariant.knownIndex == -1) {
			return result;
		} else {
			result.add("" + (char)candidateVariant.getAltAllele());
		}
		if(result.isEmpty()) System.out.println();
				
		// The switch maps the known state to a label followed by "T" or "F". For a non-indel in
		// state 1 the list is rebuilt, so the alt allele added above is dropped and only "KNOWN
		// VARIANT", "T" remain.
		switch (candidateVariant.knownState) {
			case (0):
				result.add("NO DATA");
				result.add("F");
				break;
			case (1):
				result  =  new ArrayList<String>();

				if(candidateVariant instanceof CandidateIndel) {
					final CandidateIndel discoveredIndel = (CandidateIndel) candidateVariant;

					discoveredIndel.getAlt();
					final int knownIndex = candidateVariant.knownIndex;
				}
				else {
					result.add("KNOWN VARIANT");
					result.add("T");
				}
				break;
			case (2):result.add("FILTERED: ReadDepth");result.add("F");break;
			case (3):result.add("FILTERED: three prime");result.add("F");break;
			case (4):result.add("FILTERED: Allele Frequency");result.add("F");break;
			case (5):result.add("FILTERED: Five Prime");result.add("F");break;
			default:
				result.add("Unknown");
				result.add("F");
				break;
		}
		if(result.isEmpty()) System.out.println();
		
		return result;
		
	}
	


	/** Frees the associated variant lists to save memory on large site lists. **/
	public void free(){
		this.candidateDels= null;
		this.candidateIns = null;
		this.candidateSNPS= null;
		this.tumorVariants = null;
		this.normalVariants = null;
		
	}
	
	
	public String toString(){
		return this.getChr()+":"+ this.getStart() +"-" + this.getStop() ;
		
		
	}

	public void setHasVariants(boolean b) {
        this.hasVars  = b;
		
	}

	public void setTumorVars(TIntObjectHashMap<List> variants) {
		this.tumorVariants = variants;
		
	}
	
	/**
	 * A map is created lazily so callers always receive a non-null map, even right after free or
	 * setTumorVars(null). getNormalVariants does the same.
	 */
	public TIntObjectHashMap<List> getTumorVariants(){
		if(this.tumorVariants == null){
					this.tumorVariants = new TIntObjectHashMap<List>();
		}
		return this.tumorVariants;
	}

	public TIntObjectHashMap<List> getNormalVariants() {
		if(this.normalVariants == null){
			this.normalVariants= new TIntObjectHashMap<List>();
		}
		return this.normalVariants;
	}


	public void setNormalVars(TIntObjectHashMap<List> variants) {
		this.normalVariants = variants;
		
	}

	/**
	 * Reads the intervals of a bed file in file order.
	 */
	public static Locus[] getCoordsUnsorted(String bed_file) throws IOException {
		 List<Locus> result = new ArrayList<Locus>();
		try (BufferedReader reader  = new  BufferedReader(new FileReader(bed_file))) {
			 String line = reader  .readLine();
			 String[] tokens;
			 // Skips leading blank lines, lines starting with "#", and any line that contains
			 // "browser" or "track" anywhere. The loop stops at the first data line.
			 while(line.isEmpty() || line.startsWith("#") || line.trim().isEmpty() || line.contains("browser") || line.contains("track")){
				 line = reader  .readLine();
			 }
			 Locus last = null;
			 int firstIndex = 0;
			 int lastIndex = 1;
			 int lastChr = Utils.ChrAsInt(line.split("\t")[0]);
			 while(line != null){
				 tokens = line.split("\t");
				 lastChr = Utils.ChrAsInt(tokens[0]);

				 // The column count picks the layout. Three columns reuse the parsed chromosome
				 // index, and four use the constructor that derives it from the name. Six or more
				 // columns take start and stop from columns 1 and 2: firstIndex and lastIndex
				 // start at 0 and 1, and the strand test only sets them to those same values.
				 // Lines with 1, 2 or 5 columns throw "invalid bed file".
				 switch(tokens.length){
				 case(3): result.add(new Locus(tokens[0], lastChr, Integer.parseInt(tokens[1]), Integer.parseInt(tokens[2])) ); line = reader  .readLine(); break;
				 case(4): result.add(new Locus(tokens[0], Integer.parseInt(tokens[1]), Integer.parseInt(tokens[2])) ); line = reader  .readLine(); while( tokens.length < 3 && line != null){tokens = line.split("\t"); line = reader  .readLine(); } break;
				 case(6): if(tokens[5].trim().equalsIgnoreCase("+")){firstIndex = 0;lastIndex=1 ;}
				          result.add(new Locus(tokens[0], lastChr  , Integer.parseInt(tokens[firstIndex+1]), Integer.parseInt(tokens[lastIndex+1])) ); 
				          line = reader  .readLine(); 
				          break;
					default :  if(tokens.length > 6){
												      if(tokens[5].trim().equalsIgnoreCase("+")){firstIndex = 0;lastIndex=1 ;}
													  result.add(new Locus(tokens[0], lastChr  , Integer.parseInt(tokens[firstIndex+1]), Integer.parseInt(tokens[lastIndex+1])) ); 
											          line = reader  .readLine(); 
											          break;
					         } else{
					        	throw new IOException("invalid bed file");
					          }
				 }
				 
			 }
		    }
		    catch (FileNotFoundException e) {
				e.printStackTrace();
				throw e;
			}
		    catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
			catch (Exception e){
				e.printStackTrace();
				throw e;
				
			}
		return result.toArray(new Locus[0]);
		
	}
	/**
	 * Reads the intervals of a bed file, appends a closing interval and sorts them.
	 */
	public static Locus[] getCoords(String bed_file) throws IOException {
		 List<Locus> result = new ArrayList<Locus>();
		// Input comes through SamBamUtil.getStreamReader rather than a plain FileReader. Unlike
		// getCoordsUnsorted, five-column lines are accepted here and parsed like four-column ones.
		try (BufferedReader reader  = new  BufferedReader(new InputStreamReader(SamBamUtil.getStreamReader(bed_file)))) {
			 String line = reader  .readLine();
			 String[] tokens;
			 while(line.isEmpty() || line.startsWith("#") || line.trim().isEmpty() || line.contains("browser") || line.contains("track")){
				 line = reader  .readLine();
			 }
			 Locus last = null;
			 int firstIndex = 0;
			 int lastIndex = 1;
			 int lastChr = Utils.ChrAsInt(line.split("\t")[0]);
			 int chr = -1;
			 while(line != null){
				 tokens = line.split("\t");
				 chr = Utils.ChrAsInt(tokens[0]);
				 switch(tokens.length){
				 case(3): result.add(new Locus(tokens[0], chr, Integer.parseInt(tokens[1]), Integer.parseInt(tokens[2])) ); line = reader  .readLine(); break;
				 case(4): result.add(new Locus(tokens[0], Integer.parseInt(tokens[1]), Integer.parseInt(tokens[2])) ); line = reader  .readLine(); while( tokens.length < 3 && line != null){tokens = line.split("\t"); line = reader  .readLine(); } break;
				 case(5): result.add(new Locus(tokens[0], Integer.parseInt(tokens[1]), Integer.parseInt(tokens[2])) ); line = reader  .readLine(); while( tokens.length < 3 && line != null){tokens = line.split("\t"); line = reader  .readLine(); } break;
				 case(6): if(tokens[5].trim().equalsIgnoreCase("+")){firstIndex = 0;lastIndex=1 ;}
				          result.add(new Locus(tokens[0], chr  , Integer.parseInt(tokens[firstIndex+1]), Integer.parseInt(tokens[lastIndex+1])) ); 
				          line = reader  .readLine(); 
				          break;
				 default :  if(tokens.length > 6){
					 					      if(tokens[5].trim().equalsIgnoreCase("+")){firstIndex = 0;lastIndex=1 ;}
										      result.add(new Locus(tokens[0], chr  , Integer.parseInt(tokens[firstIndex+1]), Integer.parseInt(tokens[lastIndex+1])) ); 
										      line = reader  .readLine(); 
										       break;
				                     } else{
									        throw new IOException("invalid bed file");
				                           }
				 }
				 
			 }
		    }
		    catch (FileNotFoundException e) {
				e.printStackTrace();
				throw e;
			}
		    catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
			catch (Exception e){
				e.printStackTrace();
				throw e;
				
			}
		  // The closing interval is built from the last line read, before sorting, so it follows
		  // the file's last interval and not the sorted maximum. For a last line chr2 500-900 it
		  // adds chr2 900-901.
		  Locus last = result.get(result.size() - 1); // add a closing interval right after the last one
		  result.add(new Locus(last.getChr(), last.getChrIndex(), last.getStop(), last.getStop() + 1));
		  Collections.sort(result);
		  return result.toArray(new Locus[0]);
		
	}
	
	/**
	 * @param fileA The filename for the first input coordinate file.
	 * @param fileB The filename for the second input coordinate file.
	 * @param mode the operation mode to use, used only when fileB is given:
	 * <ul>
	 * <li>-1 : include all coordinates in fileA</li>
	 * <li>0 : include what is in fileA AND fileB</li>
	 * <li>1 : include what is in fileB</li>
	 * <li>2 : include the coordinates of fileA and of fileB as two separate arrays</li>
	 * </ul>
	 * @throws IOException 
	 */
	public static  List<Locus[]> getFilteredCoords(final String fileA, final String fileB, final int mode) throws IOException {
		 List<Locus[]> lociLists = new ArrayList<Locus[]>();
		// With no second file, fileA is read and the mode is ignored. A mode outside -1..2 returns
		// an empty list.
		if(fileB == null || fileB.isEmpty()) {
			lociLists.add(getCoords(fileA));
			return lociLists;
		}
		
		switch(mode) {
		
		case(-1):
			lociLists.add(Locus.getCoords(fileA));break;
		case(0):
			lociLists.add(getIntersecting(getCoords(fileA), getCoords(fileB)));break;
				
		case(1):
			lociLists.add(Locus.getCoords(fileB));break;
		case(2):
			lociLists.add(Locus.getCoords(fileA));
			lociLists.add(Locus.getCoords(fileB));
			break;
		}
		
		return lociLists;
		
	}


	/**
	 * Both arrays are expected to be sorted by chromosome index and position, as getCoords returns
	 * them. For example, A = chr1 100-200 and B = chr1 50-120, 150-300 give 100-120 and 150-200,
	 * plus a closing 200-201.
	 */
	public static Locus[] getIntersecting(final Locus[] lociA, final Locus lociB[]){
    	int index = 0;
    	 Set<Locus> tmp  = new LinkedHashSet<Locus>();
    	for(int i = 0; i < lociA.length; i++) {
    		final  Locus qLoc = lociA[i];
    		int first = -1;
    		for(int k = index; k < lociB.length; k++) {
    			final Locus tLoc = lociB[k];
    			// Targets on earlier chromosomes are skipped, and a target on a later chromosome
    			// ends the scan for this query.
    			if(tLoc.chrIndex < qLoc.chrIndex) {
    				continue;
    			}
    			if(tLoc.chrIndex > qLoc.chrIndex) {
    				// we have exhausted the current Locus; we move to the next query
    				break;
    			}
    			// With inclusive coordinates, a target ending exactly at the query start still
    			// overlaps; only a stop before the start is skipped.
    			if(tLoc.getStop() < qLoc.getStart()) {
    				continue;
    			}
    			if(tLoc.getStart() > qLoc.getStop()) {
    				// we have exhausted the current Locus; we move to the next query
    				break;
    			}
    			
    			// if we are here, then we have an overlap
    			final int start = Math.max(qLoc.start, tLoc.start);
    			final int end = Math.min(qLoc.stop, tLoc.stop);
    			
    			
                
                // Each piece keeps the query's chromosome name and index.
                tmp.add( new Locus(qLoc.chrName, qLoc.chrIndex, start,  end) );
                // Keeps the first overlapping target so a following query, which may also overlap
                // it, starts from it; targets before it end before this query starts, so before any
                // later one on this chromosome.
                if(first < 0) index = first = k;
                
    		}
        }
    	int TmpSize = tmp.size();
    	 List<Locus> result =  new  ArrayList<Locus>(tmp);
    	// The closing interval is added only when some overlap was found, so inputs with no
    	// overlap yield an empty array.
    	if(TmpSize > 0) {
          Locus last = result.get(TmpSize - 1); // add a closing interval right after the last one
          result.add(new Locus(last.getChr(), last.getChrIndex(), last.getStop(), last.getStop() + 1));
    	}
    	return result.toArray(new Locus[0]);
		
	}

	/**
	 * The instance is not used; only a and b decide the result. Coordinates are inclusive, so
	 * 10-20 and 20-30 share base 20 and are not disjoint.
	 */
	public final  boolean disjointP(final Locus a, final Locus b) {
		return (a.chrIndex != b.chrIndex ||
				a.start > b.stop ||
				b.start > a.stop);
	}


	
	/**
	 * Setting child, mother or father variants also sets hasSNP, so HasVariants reports true
	 * afterwards.
	 */
	public void setChildVars(TIntObjectHashMap<List> childVar) {
		this.haschildVariants = true;
		this.hasSNP = true;
		this.childVar = childVar;
	}

	public void setMotherVars(TIntObjectHashMap<List> motherVars) {
		this.hasMotherVariants = true;
		this.hasSNP = true;
		this.motherVars = motherVars;
	}

	public void setFatherVars(TIntObjectHashMap<List> fatherVars) {
		this.hasFatherVariants = true;
		this.hasSNP = true;
		this.fatherVars = fatherVars;
	}
	
	public TIntObjectHashMap<List> getChildVar() {
		return childVar;
	}
	
	public TIntObjectHashMap<List> getFatherVars() {
		return fatherVars;
	}

	public TIntObjectHashMap<List> getMotherVars() {
		return motherVars;
	}
}

package org.lantetix.ngs.cancer.tempsurecall;

public class CandidateIndel extends CandidateSNP implements Comparable<CandidateIndel>
	{
		private int start;
		private int end;
		/**
		 * -1 means no index on the locus has been assigned.
		 */
		private int indexOnLocus = -1;
		private boolean isFilteredIndel = false;
		private boolean isDel = false;
		private String ref = "";
		private String alt = "";
		private boolean overlapsKnown = false;

		/**
		 * @return the isFilteredIndel
		 */
		public boolean isFilteredIndel()
		{
			return isFilteredIndel;
		}

		/**
		 * @param isFilteredIndel the isFilteredIndel to set
		 */
		public void setFilteredIndel(boolean isFilteredIndel)
		{
			this.isFilteredIndel = isFilteredIndel;
		}

		/**
		 * @return the indexOnLocus
		 */
		public int getIndexOnLocus()
		{
			return indexOnLocus;
		}

		/**
		 * @param indexOnLocus the indexOnLocus to set
		 */
		public void setIndexOnLocus(int indexOnLocus)
		{
			this.indexOnLocus = indexOnLocus;
		}

		/**
		 * @return the start
		 */
		public int getStart()
		{
			return start;
		}

		/**
		 * @param start the start to set
		 */
		public void setStart(int start)
		{
			this.start = start;
		}

		/**
		 * @return the end
		 */
		public int getEnd()
		{
			return end;
		}

		/**
		 * @param end the end to set
		 */
		public void setEnd(int end)
		{
			this.end = end;
		}

		/**
		 * @return the isDel
		 */
		public boolean isDel()
		{
			return isDel;
		}

		/**
		 * @param isDel the isDel to set
		 */
		public void setDel(boolean isDel)
		{
			this.isDel = isDel;
		}

		/**
		 * @return the ref
		 */
		public String getRef()
		{
			return ref;
		}

		/**
		 * @param ref the ref to set
		 */
		public void setRef(String ref)
		{
			this.ref = ref;
		}

		/**
		 * @return the alt
		 */
		public String getAlt()
		{
			return alt;
		}
		
		/**
		 * @param alt the alt to set
		 */
		public void setAlt(String alt)
		{
			this.alt = alt;
		}

		public boolean isOverlapsKnown() 
		{
			return overlapsKnown;
		}

		/**
		 * Large five- and three-prime values replace the zero defaults that the SNP constructor
		 * leaves unset.
		 */
		public CandidateIndel(int altCount) {
			super(altCount);
			this.knownState=1;
			this.setFiveprime(10000f);
			this.setThreeprime(10000f);
		}
		
		public static void main(String []args)
		{
		}

		/**
		 * Orders by start, then end; two distinct indels with equal start and end compare as 0, so
		 * sorted sets keep only one of them.
		 */
		@Override
		public int compareTo(CandidateIndel candidateIndel) 
		{
			int result = 0;
			if (this == candidateIndel)
			{
				result = 0;
			}
			else if (this.getStart() < candidateIndel.getStart())
			{
				result = -1;
			}
			else if (this.getStart() > candidateIndel.getStart())
			{
				result = 1;
			}
			else if (this.getEnd() < candidateIndel.getEnd())
			{
				result = -1;
			}
			else if (this.getEnd() > candidateIndel.getEnd())
			{
				result = 1;
			}
			return result;
		}

		public void setOverlapsKnown(boolean overlapsKnown) 
		{
			this.overlapsKnown = overlapsKnown;
		}
	}

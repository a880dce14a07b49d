package com.calvodex.adap.dataengine.controller.datarepository;

/**
 * Time range, document count and state of one named block; seqNo is fixed when the block is
 * created.
 */
class ElasticBlock {
	
	private String blockName;
	private Long startTime;
	private Long endTime;
	private Long docCount;
	private String state;
	private int seqNo;
	
	/**
	 * Key names for storing a block's fields; BLOCK_COUNT is the key for how many blocks there
	 * are.
	 */
	public static final String BLOCK_PREFIX = "BLOCK";
	
	/**
	 * Field key names; each block's stored fields presumably combine these with BLOCK_PREFIX,
	 * though this class never combines them itself.
	 */
	public static final String BLOCK_NAME = "NAME";
	public static final String BLOCK_STATE = "STATE";
	public static final String BLOCK_START_TIME = "START_TIME";
	public static final String BLOCK_END_TIME = "END_TIME";
	public static final String BLOCK_DOC_COUNT = "DOC_COUNT";
	
	public static final String BLOCK_COUNT = "BLOCK_COUNT";
	
	/**
	 * A new block starts with zero start time, end time and document count.
	 */
	public ElasticBlock (String blockName,String state,int seqNo) {
		this.blockName = blockName;
		this.state = state;
		this.startTime = 0L;
		this.endTime = 0L;
		this.docCount = 0L;
		this.seqNo = seqNo;
	}
	
	/**
	 * Nothing is checked here, so null times or a null count are kept as given.
	 */
	public ElasticBlock (String blockName, Long startTime,Long endTime,Long docCount,String state,int seqNo) {
		this.blockName = blockName;
		this.state = state;
		this.startTime = startTime;
		this.endTime = endTime;
		this.docCount = docCount;
		this.seqNo = seqNo;
	}

	public String getBlockName() {
		return blockName;
	}

	public void setBlockName(String blockName) {
		this.blockName = blockName;
	}

	public Long getStartTime() {
		return startTime;
	}

	public void setStartTime(Long startTime) {
		this.startTime = startTime;
	}

	public Long getEndTime() {
		return endTime;
	}

	public void setEndTime(Long endTime) {
		this.endTime = endTime;
	}

	public Long getDocCount() {
		return docCount;
	}

	public void setDocCount(Long docCount) {
		this.docCount = docCount;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}
	
	/**
	 * seqNo has no setter, so it keeps the value passed to the constructor.
	 */
	public int getseqNo() {
		return seqNo;
	}
	
}

package com.calvodex.wsmfw.ids.policy.evaluation.algorithm;

/**
 * Enum defining the available policy evaluation algorithm types.
 * Provides a type-safe way to specify algorithms.
 */
public enum EvaluationAlgorithmType {
	
	/** Evaluates policies in order and returns the first matching result after execution */
	FIRST_MATCH_WITH_EXECUTION {
		// Each constant returns a new instance per call; the boolean passed is matchOnly, so false
		// means the handler is executed.
		@Override
		public EvaluationAlgorithm createAlgorithm() {
			return new FirstMatch(false);
		}
	},
	
	/** Evaluates policies in order and returns the first matching result without execution */
	FIRST_MATCH_WITHOUT_EXECUTION {
		@Override
		public EvaluationAlgorithm createAlgorithm() {
			return new FirstMatch(true);
		}
	},
	
	/** Evaluates all policies and returns all matching results after execution */
	ALL_MATCH_WITH_EXECUTION {
		@Override
		public EvaluationAlgorithm createAlgorithm() {
			return new AllMatch(false);
		}
	},
	
	/** Evaluates all policies and returns all matching results without execution */
	ALL_MATCH_WITHOUT_EXECUTION {
		@Override
		public EvaluationAlgorithm createAlgorithm() {
			return new AllMatch(true);
		}
	};
	
	/**
	 * Creates an instance of the algorithm associated with this type.
	 * 
	 * @return a new instance of the corresponding evaluation algorithm
	 */
	public abstract EvaluationAlgorithm createAlgorithm();
}

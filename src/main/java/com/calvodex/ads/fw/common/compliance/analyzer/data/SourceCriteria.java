/*
 * Holds one named compliance criterion for a product, with its selected sources as JSON and the
 * rule analyzer that evaluates it. The constructor loads the analyzer class by name through a
 * whitelisted reflection handler, passing the abstract analyzer and interface names. If any step
 * throws, it falls back to a basic GPO-based analyzer.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.data;

import com.calvodex.ads.fw.common.compliance.analyzer.ruleAnalyzer.AbstractComplianceRuleAnalyzer;
import com.calvodex.ads.fw.common.compliance.analyzer.ruleAnalyzer.ComplianceRuleAnalyzerInterface;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;

import java.util.logging.Logger;

import org.json.JSONArray;

public class SourceCriteria{
	String criteriaName;
	/**
	 * Stays null until setSelectedSource is called; the constructor never sets it.
	 */
	JSONArray selectedSource;
	ComplianceRuleAnalyzerInterface criteriaRuleAnalyzer;
	Long productId;
	public String getCriteriaName() {
		return criteriaName;
	}

	public Long getProductId() {
		return productId;
	}

	public void setSelectedSource(JSONArray selectedSource) {
		this.selectedSource = selectedSource;
	}

	public SourceCriteria( String criteriaName,String analyzerClass, Long productId) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		this.criteriaName = criteriaName;
		this.productId = productId;		
		try {
			WhitelistedReflectionHandler ruleAnalyzerClassHandler = new WhitelistedReflectionHandler();
			ruleAnalyzerClassHandler.forName(analyzerClass, AbstractComplianceRuleAnalyzer.class.getName(),
					ComplianceRuleAnalyzerInterface.class.getName());
			// A ClassCastException here is caught as well, so a class that only implements the
			// interface also ends with the fallback analyzer.
			criteriaRuleAnalyzer = ((AbstractComplianceRuleAnalyzer) ruleAnalyzerClassHandler.newInstance());
		} catch (Exception e) {
			// Exceptions from this fallback are not caught and propagate as the constructor's
			// declared checked exceptions.
			criteriaRuleAnalyzer = (ComplianceRuleAnalyzerInterface) Class
					.forName("com.calvodex.ads.fw.common.compliance.analyzer.ruleAnalyzer.BasicGPOBasedRuleAnalyzer")
					.newInstance();
		}		
	}

	private static final Logger LOGGER = Logger.getLogger(SourceCriteria.class.getName());
	
	public ComplianceRuleAnalyzerInterface getCriteriaRuleAnalyzer() {
		return criteriaRuleAnalyzer;
	}
	 
	public JSONArray getSelectedSource() {
		return selectedSource;
	}

}

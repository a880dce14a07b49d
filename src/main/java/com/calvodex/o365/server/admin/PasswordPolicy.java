/*
 * Holds a password policy as a JSON object, either loaded from the first ADSTemplatePasswordPolicy
 * row or handed in by the caller, and reads it through typed getters. validatePolicy checks the
 * rules for consistency before savePolicyDetails writes them back to that row or generatePassword
 * passes them to PasswordGenerator. The case option is stored as code 1 for lower, 2 for upper and
 * anything else for mixed. getCaseOption and savePolicyDetails convert between those codes and
 * strings. Failures surface as Exceptions whose message is a resource key.
 */
package com.calvodex.o365.server.admin;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.common.PasswordGenerator;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PasswordPolicy 
{
	public static final int MIN_LENGTH = 8;
	public static final int MAX_LENGTH = 250;
	JSONObject policy = null;
	private static Logger logger = CommonConstants.logger;
	
	public PasswordPolicy()
	{
		// The field initializer has already set policy to null at this point, so this constructor
		// always loads from the table.
		if(policy == null)
		{
			setPolicyDetails();
		}
	}
	
	public PasswordPolicy(JSONObject obj)
	{
		policy = obj;
	}
	
	public void setPolicyDetails()
	{
		try
		{
			// The policy is reset to empty before the read. If the table is empty or the read
			// fails, it stays empty, so the getters yield 0, "" and false, and validatePolicy
			// rejects it because a minimum of 0 is below 8.
			policy=new JSONObject();
			DataObject dataObj = CommonUtil.getPersistenceLite().get("ADSTemplatePasswordPolicy", (Criteria)null);
			if(!dataObj.isEmpty())
			{
				Row row= dataObj.getFirstRow("ADSTemplatePasswordPolicy");					
				// putOpt skips null values, so a null column leaves its key absent and the getter
				// falls back to its default.
				policy.putOpt("MINIMUM_PASSWORD_LENGTH",row.get("MINIMUM_PASSWORD_LENGTH"));
				policy.putOpt("MAXIMUM_PASSWORD_LENGTH",row.get("MAXIMUM_PASSWORD_LENGTH"));
				policy.putOpt("NO_OF_SPECIAL_CHARACTERS",row.get("NO_OF_SPECIAL_CHARACTERS"));
				policy.putOpt("NO_OF_NUMERALS",row.get("NO_OF_NUMERALS"));
				policy.putOpt("CASE_SENSITIVE_OPTION",row.get("CASE_SENSITIVE_OPTION"));				
				policy.putOpt("EXCLUDE_TEXT",row.get("EXCLUDE_TEXT"));				
				policy.putOpt("START_WITH_ALPHABET",row.get("START_WITH_ALPHABET"));
				policy.putOpt("USE_DICTIONARY_WORDS",row.get("USE_DICTIONARY_WORDS"));
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,e.getMessage(),e);
		} 
	}
	
	public void savePolicyDetails(ADSResourceBundle rb) throws Exception
	{
		// Validation runs before any persistence access, so an invalid policy throws without
		// touching the row.
		validatePolicy(this);
		
		try
		{		
			Row row=null;
			Criteria criteria=null;		
			DataObject dataObj = CommonUtil.getPersistenceLite().get("ADSTemplatePasswordPolicy",criteria);
			if(dataObj.isEmpty())
			  row = new Row("ADSTemplatePasswordPolicy");
			else
			  row = dataObj.getFirstRow("ADSTemplatePasswordPolicy");
			
			int minLength=getMinLength();			
			int maxLength=getMaxLength();	
			int splLength=getNoOfSplChars();		
			int numeralsLength=getNoOfNumerals();
						
			row.set("MINIMUM_PASSWORD_LENGTH",minLength);
			row.set("MAXIMUM_PASSWORD_LENGTH",maxLength);
			row.set("NO_OF_SPECIAL_CHARACTERS",splLength);
			row.set("NO_OF_NUMERALS",numeralsLength);
			String caseOption = getCaseOption();
			// Any string other than lower or upper is stored as 0, which getCaseOption reads back
			// as mixed.
			if(caseOption.equals("lower"))
				row.set("CASE_SENSITIVE_OPTION",1);
			else if(caseOption.equals("upper"))
				row.set("CASE_SENSITIVE_OPTION",2);
			else
				row.set("CASE_SENSITIVE_OPTION",0);				
						
			Boolean isStartWithAlphabet = isStartWithLetter();
			row.set("EXCLUDE_TEXT",getExcludeText());
			row.set("START_WITH_ALPHABET",isStartWithAlphabet);
			row.set("USE_DICTIONARY_WORDS",isDictWords());			
			
			// The row is not yet added at this point, so isEmpty gives the same answer as at the
			// earlier check and picks insert versus update.
			if(dataObj.isEmpty())
				dataObj.addRow(row);
			else
				dataObj.updateRow(row);
			
			CommonUtil.getPersistenceLite().update(dataObj);		
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,e.getMessage(),e);
			// The cause is only logged, and the caller receives just the resource key.
			throw new Exception("o365.password_policy.status_msg.update_failed");
		}
	}
	
	public Integer getMinLength()
	{
		// optInt returns 0 when the key is absent or not numeric.
		return policy.optInt("MINIMUM_PASSWORD_LENGTH");
	}
	
	public Integer getMaxLength()
	{
		return policy.optInt("MAXIMUM_PASSWORD_LENGTH");
	}
	
	public Integer getNoOfSplChars()
	{
		return policy.optInt("NO_OF_SPECIAL_CHARACTERS");
	}
	
	public Integer getNoOfNumerals()
	{
		return policy.optInt("NO_OF_NUMERALS");
	}
	
	public String getCaseOption()
	{
		// For example, 1 gives lower, 2 gives upper, and 0 or a missing key gives mixed.
		switch (policy.optInt("CASE_SENSITIVE_OPTION")) {
			case 1:
				return "lower";
				
			case 2:
				return "upper";
		
			default:
				return "mixed";
		}
	}
	
	public String getExcludeText()
	{
		return policy.optString("EXCLUDE_TEXT");
	}
	
	public boolean isStartWithLetter()
	{
		return policy.optBoolean("START_WITH_ALPHABET");
	}
	
	public boolean isDictWords()
	{
		return policy.optBoolean("USE_DICTIONARY_WORDS");
	}
	
	public static String generatePassword(PasswordPolicy pwdPolicy, ADSResourceBundle rb) throws Exception
	{
		validatePolicy(pwdPolicy);
		
		return PasswordGenerator.getInstance().generatePassword(pwdPolicy.getMinLength(), pwdPolicy.getMaxLength(), pwdPolicy.getNoOfSplChars(), pwdPolicy.getNoOfNumerals(), pwdPolicy.isStartWithLetter(), pwdPolicy.isDictWords(), pwdPolicy.getCaseOption(), pwdPolicy.getExcludeText());
	}
	
	public static void validatePolicy(PasswordPolicy policy) throws Exception
	{
		 int numeralsLength=policy.getNoOfNumerals();					
		 String excludeText = policy.getExcludeText();
		 String caseOption = policy.getCaseOption();
		 int minLength = policy.getMinLength();
		 int maxLength = policy.getMaxLength();
		 int splLength = policy.getNoOfSplChars();
		 Boolean isStartWithAlphabet = policy.isStartWithLetter();
		
		// Bounds check. For example, min 8 and max 6 fails on maxLength<minLength, and min 7 fails
		// on the floor of 8.
		if(minLength<PasswordPolicy.MIN_LENGTH || maxLength>PasswordPolicy.MAX_LENGTH || maxLength<minLength || splLength<0 || numeralsLength<0)		
		{
			throw new Exception("o365.password_policy.status_msg.update_failed");
		}
		
		else if((!caseOption.equals("mixed") && (splLength==0 || numeralsLength==0)) || (caseOption.equals("mixed") && splLength==0 && numeralsLength==0))
		{
			// Reached when a single-case policy lacks either specials or numerals, or a mixed
			// policy has neither. For example, lower with 1 special and 0 numerals fails.
			throw new Exception("o365.password_policy.status_msg.update_failed");
		}
		else if((isStartWithAlphabet && (numeralsLength==minLength-1 || splLength==minLength-1)) || (numeralsLength+splLength>=minLength))
		{
			// At least one letter position must remain. With min 8, 4 numerals plus 4 specials
			// sums to 8 and fails. With start-with-letter set, 7 numerals and 0 specials also
			// fails, since 7 equals min-1.
			throw new Exception("o365.password_policy.status_msg.update_failed");
		}
		else
		{
			if(numeralsLength>0)
			{
				int allowedNumeralsCount=0;
				// Counts the digits not listed in excludeText. If numerals are required but every
				// digit is excluded, no password could satisfy the policy.
				for (char numeral : PasswordGenerator.numeric)
				{					
					if(excludeText.indexOf(numeral)==-1)
					{
						allowedNumeralsCount++;
					}					
				}
				
				if(allowedNumeralsCount==0)
				{
					throw new Exception("o365.password_policy.status_msg.update_failed_numerals_not_allowed");
				}										
			}	
			// Only the alphabets the case option permits are counted, so mixed sums both the lower
			// and upper sets.
			int allowedAlphabetsCount = 0;
			if(caseOption.equals("lower") || caseOption.equals("mixed"))
			{
				for (char lowerAlphabet : PasswordGenerator.alpha_lower)
				{
					if(excludeText.indexOf(lowerAlphabet)==-1)
					{
						allowedAlphabetsCount++;						
					}
				}
				
			}
			if(caseOption.equals("upper") || caseOption.equals("mixed"))
			{
				for (char upperAlphabet : PasswordGenerator.alpha_upper) 
				{
					if(excludeText.indexOf(upperAlphabet)==-1)
					{
						allowedAlphabetsCount++;						
					}
				}
			}
			// The error key names the alphabet that was fully excluded, chosen by the case option.
			if(allowedAlphabetsCount==0)
			{
				if(caseOption.equals("lower"))
					throw new Exception("o365.password_policy.status_msg.update_failed_lower_alphabets_not_allowed");
				else if(caseOption.equals("upper"))
					throw new Exception("o365.password_policy.status_msg.update_failed_upper_alphabets_not_allowed");
				else
					throw new Exception("o365.password_policy.status_msg.update_failed_alphabets_not_allowed");
			}
			
		}					
	}
	
	@Override
	public String toString()
    {
        // Returns the JSON text of the current policy values.
        return this.policy.toString();
    }
}

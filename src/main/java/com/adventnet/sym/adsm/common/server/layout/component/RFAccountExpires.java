/*
 * Holds a date value and a list of selectable options, and turns them into either a database
 * Criteria or an LDAP filter string, with extra handling for the accountExpires attribute. init
 * loads both from JSON, serializeToJSONObject writes the same top-level keys back, and
 * fillMgmtRuleValue overwrites dateValue with the first submitted value and marks the option whose
 * value matches it. getCriteria and getLdapQuery follow the same pattern. They start from the
 * current time with milliseconds cleared, derive a start and end bound from matchCriteriaId, pass
 * each bound through DateTimeUtil, and then pick the comparison by the same id. Depending on the
 * id, dateValue is read as a day count, an option value or a date string, so the stored value must
 * suit the id passed later.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.reports.filter.ColumnFilterHandler;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RFAccountExpires extends Component {
	
	/**
	 * Holds a day count, an option value such as "0" or "-1", or a date string. Which one depends
	 * on the matchCriteriaId that getCriteria or getLdapQuery later receives.
	 */
	public String dateValue ="";
	/**
	 * Options loaded by init; at most the last selected one decides the Criteria built for ids 1
	 * and 3.
	 */
	ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();
	public String getDateValue() {
		return dateValue;
	}
	public void setDateValue(String dateValue) {
		this.dateValue = dateValue;
	}
	public ArrayList<FcOption> getFcOptionList() {
		return fcOptionList;
	}
	public void setFcOptionList(ArrayList<FcOption> fcOptionList) {
		this.fcOptionList = fcOptionList;
	}
	
	
	@Override
	public void init(JSONObject fcComponentJsonObject) {
		try {
			// Uses get(...).toString() rather than getString, so a numeric JSON value is also
			// accepted as text. A missing key throws and is caught below, which leaves the options
			// unloaded.
			dateValue = fcComponentJsonObject.get("dateValue").toString();
			JSONArray fcOptionsJsonArr = fcComponentJsonObject.getJSONArray("FcOption");
			// Appends to the existing list without clearing it, so a second init call keeps the
			// earlier options as well.
			for(int i=0; i< fcOptionsJsonArr.length();i++){
				JSONObject fcOptionJsonObj = fcOptionsJsonArr.getJSONObject(i);
				FcOption fcOption = new FcOption(fcOptionJsonObj.getString("value"),fcOptionJsonObj.getString("label"),fcOptionJsonObj.getBoolean("isSelected"));
				fcOptionList.add(fcOption);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public JSONObject serializeToJSONObject() {
		JSONObject fcComponentJsonObject = new JSONObject();
		try {
			// Writes the same top-level keys that init reads, so the output can be passed back to
			// init.
			fcComponentJsonObject.put("dateValue", dateValue);
			JSONArray fcOptionArray = new JSONArray();
			for(int i=0;i< fcOptionList.size();i++){
				FcOption fcOption = fcOptionList.get(i);
				JSONObject fcOptionJsonObject = fcOption.serializeToJSONObject();
				fcOptionArray.put(fcOptionJsonObject);
			}
			fcComponentJsonObject.put("FcOption", fcOptionArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return fcComponentJsonObject;
	}

	@Override
	public void fillMgmtRuleValue(JSONObject valueObj) {
		try
		{
			// Without "fieldValues" nothing changes. An empty array makes getJSONObject(0) throw,
			// which is caught, so both dateValue and the selections keep their old values.
			if(valueObj.has("fieldValues")) {
					JSONArray valueArray = valueObj.getJSONArray("fieldValues");	
					// Only the first submitted value is used; any further entries are ignored.
					JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
					AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
					String selectedValue = admpInput.getValue();
					if(fcOptionList.size()>0) {
						for(FcOption fcOption:fcOptionList) {
							String fcOptionValue = fcOption.getValue();
							// Selection is exclusive: each option is set true or false, so at most
							// the options equal to selectedValue stay selected.
							if(fcOptionValue.equals(selectedValue)) {
								fcOption.setIsSelected(true);
							}else {
								fcOption.setIsSelected(false);
							}
						}
					}
					// The selected value also becomes dateValue, which is why getLdapQuery can
					// test dateValue for "0" or "-1" directly.
					this.dateValue = selectedValue;
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	
	@Override
	public Criteria getCriteria( Column column, int matchCriteriaId, AdventNetResourceBundle rb ){
    	Criteria criteria = null;
    	// A bound that no branch below assigns keeps 0. For example, ids 1 and 3 never set
    	// timeValue1.
    	Long timeValue1 = 0l;
    	Long timeValue2 = 0l;

    	Calendar calendar = Calendar.getInstance();
		calendar.setTime( new Date( System.currentTimeMillis() ) );
		// Clearing milliseconds makes every bound derived from this calendar, and from its clones,
		// land on a whole second.
		calendar.set( Calendar.MILLISECOND, 0 );
    	// The default end bound is "now"; branches that only set a start bound, such as the
    	// N-days-back group, compare against this value.
    	timeValue2 = DateTimeUtil.getFileTime( calendar.getTimeInMillis());
		
		SimpleDateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
		
		if ( matchCriteriaId == 16 ) {

			Calendar firstDateTempCal = (Calendar)calendar.clone();

			// Steps back to the first day of the current week in the calendar's locale. With
			// Sunday (1) first and today Wednesday (4), (1-4-7)%7 is -3, so it moves three days
			// back. On Sunday it gives -7%7 = 0, and with Monday (2) first and today Sunday (1),
			// it gives -6.
			firstDateTempCal.add( Calendar.DAY_OF_WEEK, ( firstDateTempCal.getFirstDayOfWeek() - firstDateTempCal.get( Calendar.DAY_OF_WEEK ) - 7 ) % 7 );
			firstDateTempCal.set( Calendar.MILLISECOND, 0 );
			firstDateTempCal.set( Calendar.HOUR_OF_DAY, 0 );
			firstDateTempCal.set( Calendar.MINUTE, 0 );
			// The start is 00:00:01 while the end below is 00:00:00, so the interval begins one
			// second after midnight.
			firstDateTempCal.set( Calendar.SECOND, 1 );
			timeValue1 = DateTimeUtil.getFileTime( firstDateTempCal.getTimeInMillis() );

			Calendar lastDateTempCal = (Calendar)firstDateTempCal.clone();
			// The end is midnight seven days after the week's start, that is, the start of the
			// next week.
			lastDateTempCal.add( Calendar.DAY_OF_YEAR, 7 );
			lastDateTempCal.set( Calendar.MILLISECOND, 0 );
			lastDateTempCal.set( Calendar.HOUR_OF_DAY, 0 );
			lastDateTempCal.set( Calendar.MINUTE, 0 );
			lastDateTempCal.set( Calendar.SECOND, 0 );
			timeValue2 = DateTimeUtil.getFileTime( lastDateTempCal.getTimeInMillis() );
		}
		else if ( matchCriteriaId == 15 ) {

			Calendar firstDateTempCal = (Calendar)calendar.clone();

			// Subtracts (day of month - 1) days. On the 17th it adds -16, which lands on the 1st
			// of the current month.
			firstDateTempCal.add( Calendar.DATE, -( firstDateTempCal.get(Calendar.DATE) - 1 ) );
			firstDateTempCal.set( Calendar.MILLISECOND, 0 );
			firstDateTempCal.set( Calendar.HOUR_OF_DAY, 0 );
			firstDateTempCal.set( Calendar.MINUTE, 0 );
			firstDateTempCal.set( Calendar.SECOND, 1 );
			timeValue1 = DateTimeUtil.getFileTime( firstDateTempCal.getTimeInMillis() );

			Calendar lastDateTempCal = (Calendar)firstDateTempCal.clone();
			lastDateTempCal.set( Calendar.MILLISECOND, 0 );
			lastDateTempCal.add( Calendar.MONTH, 1 );
			// After adding one month and forcing day 1, the end is midnight on the first of the
			// following month. The zero-day add on the next line leaves the date unchanged.
			lastDateTempCal.set( Calendar.DATE, 1 );
			lastDateTempCal.add( Calendar.DAY_OF_MONTH, 0 );
			lastDateTempCal.set( Calendar.HOUR_OF_DAY, 0 );
			lastDateTempCal.set( Calendar.MINUTE, 0 );
			lastDateTempCal.set( Calendar.SECOND, 0 );
			timeValue2 = DateTimeUtil.getFileTime( lastDateTempCal.getTimeInMillis() );
		}
		else if ( matchCriteriaId == 34 ) {

			Calendar firstDateTempCal = (Calendar)calendar.clone();

			firstDateTempCal.add( Calendar.MONTH, 1 );
			// Adding a month first and then setting the day to the minimum (day 1) avoids
			// month-end clamping. For example, Jan 31 plus one month becomes Feb 28 or 29, and
			// then Feb 1. Milliseconds are already 0 from the cloned calendar.
			firstDateTempCal.set( Calendar.DAY_OF_MONTH, calendar.getActualMinimum( Calendar.DAY_OF_MONTH ) );
			firstDateTempCal.set( Calendar.HOUR_OF_DAY, 0 );
			firstDateTempCal.set( Calendar.MINUTE, 0 );
			firstDateTempCal.set( Calendar.SECOND, 1 );
			timeValue1 = DateTimeUtil.getFileTime( firstDateTempCal.getTimeInMillis() );

			// Adds a month to the first of next month and keeps day 1, so the end falls on the
			// first of the month after next. Starting from
			// March: April 1 becomes May 1.
			firstDateTempCal.add( Calendar.MONTH, 1 );
			firstDateTempCal.set( Calendar.DAY_OF_MONTH, 1 );
			firstDateTempCal.set( Calendar.HOUR_OF_DAY, 0 );
			firstDateTempCal.set( Calendar.MINUTE, 0 );
			firstDateTempCal.set( Calendar.SECOND, 0 );
			timeValue2 = DateTimeUtil.getFileTime( firstDateTempCal.getTimeInMillis() );
		}
		else if ( matchCriteriaId == 35 ){

			// The range runs from now to N days ahead. A non-numeric dateValue makes
			// Integer.valueOf throw NumberFormatException, which this method does not catch.
			int N_Days = Integer.valueOf( dateValue );

			timeValue1 = DateTimeUtil.getFileTime( calendar.getTimeInMillis() );

			Calendar tempCalendar = (Calendar)calendar.clone();
			tempCalendar.add( Calendar.DATE, N_Days );
			timeValue2 = DateTimeUtil.getFileTime( tempCalendar.getTimeInMillis() );
		}
		else if ( matchCriteriaId == 53 ) {

			// Same bounds as the branch above. Only the comparison chosen later differs, because
			// id 53 compares against timeValue2 alone.
			int N_Days = Integer.valueOf( dateValue );

			timeValue1 = DateTimeUtil.getFileTime( calendar.getTimeInMillis() );

			Calendar tempCalendar = (Calendar)calendar.clone();
			tempCalendar.add( Calendar.DATE, N_Days );
			timeValue2 = DateTimeUtil.getFileTime( tempCalendar.getTimeInMillis() );
		}
		else if(  matchCriteriaId == 18 || 
				matchCriteriaId == 17 || 
				matchCriteriaId == 19 || 
				matchCriteriaId == 27 ){
			
			// Only timeValue1 is set, to now minus N days; timeValue2 stays "now". Ids 18 and 17
			// use fixed counts of 30 and 7, while 19 and 27 read the count from dateValue.
			int N_Days = 7;

			if ( matchCriteriaId == 18 ) {
				N_Days = 30;
			}
			else if( matchCriteriaId == 17 ){
				N_Days = 7;
			}
			else if( matchCriteriaId == 19 || 
					matchCriteriaId == 27 ){

				N_Days = Integer.valueOf( dateValue );
			}

			Calendar tempCalendar = (Calendar)calendar.clone();
			tempCalendar.add( Calendar.DATE, -N_Days );

			timeValue1 = DateTimeUtil.getFileTime( tempCalendar.getTimeInMillis() );
		}
		else if ( matchCriteriaId == 20 ) {

			Calendar tempCalendar = (Calendar)calendar.clone();
			// Today at 00:00:00 is the start, and the next block's midnight tomorrow is the end.
			tempCalendar.set( calendar.get( Calendar.YEAR ), calendar.get( Calendar.MONTH ), calendar.get( Calendar.DATE ), 0, 0, 0 );
			tempCalendar.set( Calendar.MILLISECOND, 0 );
			timeValue1 = DateTimeUtil.getFileTime( tempCalendar.getTimeInMillis() );

			tempCalendar = (Calendar)calendar.clone();
			// Setting DATE to one past today relies on Calendar's lenient rollover. On the 31st,
			// day 32 becomes the 1st of the next month.
			tempCalendar.set( calendar.get( Calendar.YEAR ), calendar.get( Calendar.MONTH ), ( calendar.get( Calendar.DATE ) + 1 ), 0, 0, 0 );
			tempCalendar.set( Calendar.MILLISECOND, 0 );
			timeValue2 = DateTimeUtil.getFileTime( tempCalendar.getTimeInMillis() );
		}
		else if ( matchCriteriaId == 21 ) {


			Calendar tempCalendar = (Calendar)calendar.clone();
			// Yesterday at midnight is the start and today at midnight is the end. On the 1st, day
			// 0 rolls back to the last day of the previous month.
			tempCalendar.set( calendar.get( Calendar.YEAR ), calendar.get( Calendar.MONTH ), ( calendar.get( Calendar.DATE ) - 1 ), 0, 0, 0 );
			tempCalendar.set( Calendar.MILLISECOND, 0 );
			timeValue1 = DateTimeUtil.getFileTime( tempCalendar.getTimeInMillis() );

			tempCalendar = (Calendar)calendar.clone();
			tempCalendar.set( calendar.get( Calendar.YEAR ), calendar.get( Calendar.MONTH ), ( calendar.get( Calendar.DATE ) ), 0, 0, 0 );
			tempCalendar.set( Calendar.MILLISECOND, 0 );
			timeValue2 = DateTimeUtil.getFileTime( tempCalendar.getTimeInMillis() );
		}
		else if( matchCriteriaId == 1 || matchCriteriaId == 3 ) {
			
			// end of the current day
			Calendar tempCalendar = (Calendar)calendar.clone();
			tempCalendar.set( calendar.get( Calendar.YEAR ), calendar.get( Calendar.MONTH ), calendar.get( Calendar.DATE ), 23, 59, 59 );
			tempCalendar.set( Calendar.MILLISECOND, 0 );
			// Only the end bound is set, to 23:59:59 today; timeValue1 remains 0 for these ids.
			timeValue2 = DateTimeUtil.getFileTime( tempCalendar.getTimeInMillis() );
		}
		else {
			
			// Any other id treats dateValue as a date string. DateTimeUtil derives both bounds
			// from it, using 0 and 24 as its second argument.
			timeValue1 = DateTimeUtil.getFileTimeFromDate( dateValue, 0 );
			timeValue2 = DateTimeUtil.getFileTimeFromDate( dateValue, 24 );
		}
		
		
		// For ids 1 and 3, the selected option chooses the Criteria rather than the computed
		// range.
		if (matchCriteriaId == 1 || matchCriteriaId == 3) {
			
			String value = "";
			if(fcOptionList.size() > 0) {
				for(FcOption fcOption:fcOptionList) {
					// The loop does not stop at the first match, so if several options are
					// selected, the last one wins.
					if(fcOption.getIsSelected()) {
						value = fcOption.getValue();
					}
				}
			}
			// When no option is selected, value stays "" and neither branch runs, so criteria is
			// returned as null.
			if(value.equals("0") ) {
				criteria = new Criteria( column, dateValue, ColumnFilterHandler.getComparator( matchCriteriaId ) );
			}else if(value.equals("-1")) {
				if(matchCriteriaId == 1) {
					criteria = new Criteria( column, timeValue2, 7 );
					criteria = criteria.and( new Criteria( column, 0, 1 ) );
				}else if(matchCriteriaId == 3){
					criteria = new Criteria( column, timeValue2, 4 );
					criteria = criteria.or( new Criteria( column,0, 0 ) );
				}
			}
		}
		else if (matchCriteriaId == 10 || 
				matchCriteriaId == 13 ||
				matchCriteriaId == 27 ) {

			// The start bound is compared using the comparator for the id, plus the same extra
			// comparison against 0.
			criteria = new Criteria( column, timeValue1, ColumnFilterHandler.getComparator( matchCriteriaId ) );
			criteria = criteria.and( new Criteria( column, 0, 1 ) );
		}
		else if ( matchCriteriaId == 12 ||
				matchCriteriaId == 11 ||
				matchCriteriaId == 53 ) {

			// Uses the end bound. For id 53 that is now plus N days.
			criteria = new Criteria( column, timeValue2, ColumnFilterHandler.getComparator( matchCriteriaId ) );
			criteria = criteria.and( new Criteria( column, 0, 1 ) );
		}
		else {

			// Every remaining id, including the week, month, today and yesterday ids, becomes a
			// range check on the pair [timeValue1, timeValue2].
			criteria = new Criteria( column, new Long[]{ timeValue1, timeValue2 }, 14 );
		}
    	
    	return criteria;
    }
	
	@Override
	public ArrayList<AdmpInput> getAdmpInputList() {
		// Wraps dateValue in a single AdmpInput, so the list always has exactly one element.
		ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
		try {
			AdmpInput admpInput = new AdmpInput();	
			admpInput.setValue(dateValue);
			admpInputList.add(admpInput);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return admpInputList;
		
	}
	
	@Override
	public String getLdapQuery(Row attribRow,int matchCriteriaId,ArrayList domainList, AdventNetResourceBundle rb)
	{
		String columnName = (String )attribRow.get("ATTRIB_COLUMN_NAME");
		// Only the LDAP name is used to build filters; it is compared case-insensitively against
		// accountExpires and pwdLastSet.
		String ldapName = (String )attribRow.get("ATTRIB_LDAP_NAME");
		// Returned unchanged when no branch matches or when an exception is caught below.
		String ldapQuery = "";
		String timeValue= "";
		try
		{
			// Used only by the fallback branch, which parses dateValue as yyyy/MM/dd with US
			// locale rules.
			SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime( new Date( System.currentTimeMillis() ) );
			calendar.set( Calendar.MILLISECOND, 0 );
			long timeValue1 = 0L;
			long timeValue2 = DateTimeUtil.getFileTime( calendar.getTimeInMillis());
			
			 // The date branches mirror getCriteria, except that id 53 has no branch here and
			 // falls into the date-parsing fallback.
			 if ( matchCriteriaId == 16 ) {

					Calendar firstDateTempCal = (Calendar)calendar.clone();

					firstDateTempCal.add( Calendar.DAY_OF_WEEK, ( firstDateTempCal.getFirstDayOfWeek() - firstDateTempCal.get( Calendar.DAY_OF_WEEK ) - 7 ) % 7 );
					firstDateTempCal.set( Calendar.MILLISECOND, 0 );
					firstDateTempCal.set( Calendar.HOUR_OF_DAY, 0 );
					firstDateTempCal.set( Calendar.MINUTE, 0 );
					firstDateTempCal.set( Calendar.SECOND, 1 );
					timeValue1 = DateTimeUtil.getFileTime( firstDateTempCal.getTimeInMillis() );

					Calendar lastDateTempCal = (Calendar)firstDateTempCal.clone();
					lastDateTempCal.add( Calendar.DAY_OF_YEAR, 7 );
					lastDateTempCal.set( Calendar.MILLISECOND, 0 );
					lastDateTempCal.set( Calendar.HOUR_OF_DAY, 0 );
					lastDateTempCal.set( Calendar.MINUTE, 0 );
					lastDateTempCal.set( Calendar.SECOND, 0 );
					timeValue2 = DateTimeUtil.getFileTime( lastDateTempCal.getTimeInMillis() );
				}
				else if ( matchCriteriaId == 15 ) {

					Calendar firstDateTempCal = (Calendar)calendar.clone();

					firstDateTempCal.add( Calendar.DATE, -( firstDateTempCal.get(Calendar.DATE) - 1 ) );
					firstDateTempCal.set( Calendar.MILLISECOND, 0 );
					firstDateTempCal.set( Calendar.HOUR_OF_DAY, 0 );
					firstDateTempCal.set( Calendar.MINUTE, 0 );
					firstDateTempCal.set( Calendar.SECOND, 1 );
					timeValue1 = DateTimeUtil.getFileTime( firstDateTempCal.getTimeInMillis() );

					Calendar lastDateTempCal = (Calendar)firstDateTempCal.clone();
					lastDateTempCal.set( Calendar.MILLISECOND, 0 );
					lastDateTempCal.add( Calendar.MONTH, 1 );
					lastDateTempCal.set( Calendar.DATE, 1 );
					lastDateTempCal.add( Calendar.DAY_OF_MONTH, 0 );
					lastDateTempCal.set( Calendar.HOUR_OF_DAY, 0 );
					lastDateTempCal.set( Calendar.MINUTE, 0 );
					lastDateTempCal.set( Calendar.SECOND, 0 );
					timeValue2 = DateTimeUtil.getFileTime( lastDateTempCal.getTimeInMillis() );
				}
				else if ( matchCriteriaId == 34 ) {

					Calendar firstDateTempCal = (Calendar)calendar.clone();

					firstDateTempCal.add( Calendar.MONTH, 1 );
					firstDateTempCal.set( Calendar.DAY_OF_MONTH, calendar.getActualMinimum( Calendar.DAY_OF_MONTH ) );
					firstDateTempCal.set( Calendar.HOUR_OF_DAY, 0 );
					firstDateTempCal.set( Calendar.MINUTE, 0 );
					firstDateTempCal.set( Calendar.SECOND, 1 );
					timeValue1 = DateTimeUtil.getFileTime( firstDateTempCal.getTimeInMillis() );

					firstDateTempCal.add( Calendar.MONTH, 1 );
					firstDateTempCal.set( Calendar.DAY_OF_MONTH, 1 );
					firstDateTempCal.set( Calendar.HOUR_OF_DAY, 0 );
					firstDateTempCal.set( Calendar.MINUTE, 0 );
					firstDateTempCal.set( Calendar.SECOND, 0 );
					timeValue2 = DateTimeUtil.getFileTime( firstDateTempCal.getTimeInMillis() );
				}else if ( matchCriteriaId == 35 ){

					int N_Days = Integer.valueOf( dateValue );

					timeValue1 = DateTimeUtil.getFileTime( calendar.getTimeInMillis() );

					Calendar tempCalendar = (Calendar)calendar.clone();
					tempCalendar.add( Calendar.DATE, N_Days );
					timeValue2 = DateTimeUtil.getFileTime( tempCalendar.getTimeInMillis() );
				}
				else if(  matchCriteriaId == 18 || 
						matchCriteriaId == 17 || 
						matchCriteriaId == 19 || 
						matchCriteriaId == 27 ){
					
					int N_Days = 7;

					if ( matchCriteriaId == 18 ) {
						N_Days = 30;
					}
					else if( matchCriteriaId == 17 ){
						N_Days = 7;
					}
					else if( matchCriteriaId == 19 || 
							matchCriteriaId == 27 ){

						N_Days = Integer.valueOf( dateValue );
					}

					Calendar tempCalendar = (Calendar)calendar.clone();
					tempCalendar.add( Calendar.DATE, -N_Days );

					timeValue1 = DateTimeUtil.getFileTime( tempCalendar.getTimeInMillis() );
				}
				else if ( matchCriteriaId == 20 ) {

					Calendar tempCalendar = (Calendar)calendar.clone();
					tempCalendar.set( calendar.get( Calendar.YEAR ), calendar.get( Calendar.MONTH ), calendar.get( Calendar.DATE ), 0, 0, 0 );
					tempCalendar.set( Calendar.MILLISECOND, 0 );
					timeValue1 = DateTimeUtil.getFileTime( tempCalendar.getTimeInMillis() );

					tempCalendar = (Calendar)calendar.clone();
					tempCalendar.set( calendar.get( Calendar.YEAR ), calendar.get( Calendar.MONTH ), ( calendar.get( Calendar.DATE ) + 1 ), 0, 0, 0 );
					tempCalendar.set( Calendar.MILLISECOND, 0 );
					timeValue2 = DateTimeUtil.getFileTime( tempCalendar.getTimeInMillis() );
				}
				else if ( matchCriteriaId == 21 ) {

					Calendar tempCalendar = (Calendar)calendar.clone();
					tempCalendar.set( calendar.get( Calendar.YEAR ), calendar.get( Calendar.MONTH ), ( calendar.get( Calendar.DATE ) - 1 ), 0, 0, 0 );
					tempCalendar.set( Calendar.MILLISECOND, 0 );
					timeValue1 = DateTimeUtil.getFileTime( tempCalendar.getTimeInMillis() );

					tempCalendar = (Calendar)calendar.clone();
					tempCalendar.set( calendar.get( Calendar.YEAR ), calendar.get( Calendar.MONTH ), ( calendar.get( Calendar.DATE ) ), 0, 0, 0 );
					tempCalendar.set( Calendar.MILLISECOND, 0 );
					timeValue2 = DateTimeUtil.getFileTime( tempCalendar.getTimeInMillis() );
				}
				else if( matchCriteriaId == 1 || matchCriteriaId == 3 ) {
					
				}
				else {
					// A dateValue not in yyyy/MM/dd form makes parse throw ParseException, which
					// the outer catch turns into an empty result.
					Date days = formatter1.parse( dateValue );
					timeValue1 = DateTimeUtil.getFileTimeFromSystemTime( days.getTime() );
					// Both bounds come from the same parsed instant, midnight of that date, so the
					// range covers a single point in time.
					timeValue2 = DateTimeUtil.getFileTimeFromSystemTime( days.getTime() );
				}
			
			if(matchCriteriaId == 1 ){
				// These tests read dateValue, which fillMgmtRuleValue set to the chosen option
				// value. For any LDAP name other than these two, id 1 and id 3 leave the query
				// empty.
				if(ldapName.equalsIgnoreCase("accountExpires") && dateValue.equals("-1")) {
					Calendar tempCalendar = (Calendar)calendar.clone();
					tempCalendar.set( calendar.get( Calendar.YEAR ), calendar.get( Calendar.MONTH ), calendar.get( Calendar.DATE ), 0, 0, 0 );
					tempCalendar.set( Calendar.MILLISECOND, 0 );
					long time = DateTimeUtil.getFileTime( tempCalendar.getTimeInMillis() );
					// Excludes the accountExpires values 0 and Long.MAX_VALUE, then keeps values
					// at or before today's midnight.
					ldapQuery = "(&(!(accountExpires=0))(!(accountExpires=9223372036854775807))("+ldapName+"<="+time+"))";
				}else if(ldapName.equalsIgnoreCase("accountExpires") && (dateValue.equals("0") || dateValue.equals(""))) {
					// An empty dateValue is treated like "0" for id 1, but not for id 3 below.
					ldapQuery = "(|(accountExpires=0)(accountExpires=9223372036854775807))";
				}
				else if(ldapName.equalsIgnoreCase("pwdLastSet")) {
					ldapQuery = "(pwdLastSet=0)";
				}	
			}else if(matchCriteriaId == 3 ) {
				if(ldapName.equalsIgnoreCase("accountExpires") && dateValue.equals("0")) {
					// The negation of the id 1 "0" filter: it matches entries whose accountExpires
					// is neither 0 nor Long.MAX_VALUE.
					ldapQuery = "(!(|(accountExpires=0)(accountExpires=9223372036854775807)))";	
				} 
				else if(ldapName.equalsIgnoreCase("accountExpires") && dateValue.equals("-1")) {
					Calendar tempCalendar = (Calendar)calendar.clone();
					tempCalendar.set( calendar.get( Calendar.YEAR ), calendar.get( Calendar.MONTH ), calendar.get( Calendar.DATE ), 0, 0, 0 );
					tempCalendar.set( Calendar.MILLISECOND, 0 );
					long time = DateTimeUtil.getFileTime( tempCalendar.getTimeInMillis() );
					// The complement of the id 1 "-1" filter: it matches 0 or Long.MAX_VALUE, or
					// any value later than today's midnight.
					ldapQuery = "(|(accountExpires=0)(accountExpires=9223372036854775807)(!("+ldapName+"<="+time+")))" ;
				}else if(ldapName.equalsIgnoreCase("pwdLastSet")) {
					ldapQuery = "(!(pwdLastSet=0))";
				}	
			}else if( matchCriteriaId == 10 ||  matchCriteriaId == 27  ) {
				// Each accountExpires comparison below is wrapped with the same exclusion of 0 and
				// Long.MAX_VALUE; other attributes get the bare comparison.
				if (ldapName.equalsIgnoreCase("accountExpires")) {
					// Ids 10 and 27 both test at-or-before the start bound. For id 10, which has
					// no date branch, that bound is midnight of the parsed date.
					ldapQuery = "(&(!(accountExpires=0))(!(accountExpires=9223372036854775807))("+ldapName+"<="+timeValue1+"))";
				} else {
					ldapQuery = "("+ldapName+"<="+timeValue1+")";
				}
			}else if(matchCriteriaId == 13) {
				if (ldapName.equalsIgnoreCase("accountExpires")) {
					ldapQuery = "(&(!(accountExpires=0))(!(accountExpires=9223372036854775807))("+ldapName+">="+timeValue1+"))";
				} else {
					ldapQuery = "("+ldapName+">="+timeValue1+")";
				}
			}else if(matchCriteriaId == 12 ) {
				// Ids 12 and 11 use the end bound with >= and <= respectively.
				if (ldapName.equalsIgnoreCase("accountExpires")) {
					ldapQuery = "(&(!(accountExpires=0))(!(accountExpires=9223372036854775807))("+ldapName+">="+timeValue2+"))";
				} else {
					ldapQuery = "("+ldapName+">="+timeValue2+")";
				}
			}else if(matchCriteriaId == 11) {
				if (ldapName.equalsIgnoreCase("accountExpires")) {
					ldapQuery = "(&(!(accountExpires=0))(!(accountExpires=9223372036854775807))("+ldapName+"<="+timeValue2+"))";
				} else {
					ldapQuery = "("+ldapName+"<="+timeValue2+")";
				}
			}else {
				if (ldapName.equalsIgnoreCase("accountExpires")) {
					// All remaining ids become an inclusive range between the two bounds.
					ldapQuery = "(&(!(accountExpires=0))(!(accountExpires=9223372036854775807))("+ldapName+">="+timeValue1+")("+ldapName+"<="+timeValue2+"))";
				} else {
					ldapQuery = "(&("+ldapName+">="+timeValue1+")("+ldapName+"<="+timeValue2+"))";	
				}	
			}
		 }catch(Exception ex){
			 // Any exception, including a null LDAP name or bad dateValue, is printed here, and
			 // the method returns whatever ldapQuery held when it was thrown.
			 ex.printStackTrace();
		 }
		 return ldapQuery;
		}
}

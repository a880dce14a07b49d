/*
 * Builds a report of computers whose last logon falls in a chosen date window, querying each
 * domain controller of each selected domain. Three entry points resolve a start date, end date and
 * date label, then build an LDAP filter with getFilterString and a localized description with
 * getDescription: start for web requests, generateReportForAPI for API calls, and executeTask for
 * scheduled runs. Each entry point hands the domains, attributes and filter to an Action thread.
 * That thread walks every container, tries domain controllers in order, calls doAction and records
 * errors, all through fields inherited from the parent listener. For stored results,
 * getMultiDCReportFilterCriteria and getScheduledReportFilterCriteria turn the same date inputs
 * into database Criteria on the last-logon columns.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.reports.DateRangePickerHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataHandler;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class ActiveComputersListener extends MultiDCListener {

  /**
   * The constructor sets multiDC to true, so Action.run does not force updateResult to true for
   * each container.
   */
  public ActiveComputersListener()
  {
    multiDC = true;
  }

  /**
   * Action.run calls this once per container DN with the DC it picked. The fetched computers are
   * delivered to the listener it is given, which is this report on every path shown.
   */
  public void doAction(Properties domainDetails, String distinguishedName, String dcName,
                         ArrayList attributeList, NativeListener listener,String filterString) throws Exception
  {
    ADHandler.getAllComputers(domainDetails, distinguishedName, dcName, attributeList,listener);
  }

  /**
   * args must hold the start value, end value, localized label and domain text, in that order. The
   * computed interval string is appended as a fifth element, so the message can use it as {4}. For
   * hour labels, start and end are epoch-millisecond strings. Other labels expect dd-MMM-yyyy and
   * are rewritten as MM/dd/yyyy. A label that is neither last_N_days nor contains "hour" still
   * gets an empty interval appended. Any parse failure is printed and skips setDescription, so
   * desc keeps whatever value it had before.
   */
  public void getDescription(Object[] args , String dataLableText)
  {
    ArrayList<Object> objectList = new ArrayList<>(Arrays.asList(args));
    String startVal = (String)objectList.get(0); 
    String endVal = (String)objectList.get(1);
    SimpleDateFormat formatter1 = new SimpleDateFormat("dd-MMM-yyyy", Locale.US); 
    SimpleDateFormat formatter2 = new SimpleDateFormat("MM/dd/yyyy", Locale.US); 
    String daysHoursInterval = "";
    try
    {
      if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.last_N_days"))
      {
        daysHoursInterval = Integer.toString(DateTimeUtil.daysBetween(formatter1.parse(startVal), formatter1.parse(endVal)).intValue());
      }
      else if(dataLableText.contains("hour"))
      {
        daysHoursInterval = Integer.toString(DateTimeUtil.hoursBetween(new Date(Long.parseLong(startVal)), new Date(Long.parseLong(endVal))).intValue());
      }
      objectList.add(daysHoursInterval);

      if(!dataLableText.contains("hour"))
      {
        Date date = formatter1.parse(startVal);
        Date date1 = formatter1.parse(endVal);
        objectList.set(0, formatter2.format(date));
        objectList.set(1, formatter2.format(date1));
      }
      args = objectList.toArray();
      setDescription(args , dataLableText);
    }
    catch( Exception e )
    {
      e.printStackTrace();
    }

  }

  /**
   * Any label other than the three checked falls back to the between-dates message. MessageFormat
   * fills the {n} placeholders from args in order.
   */
  public void setDescription(Object[] args , String dataLableText)
  {
    if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.last_N_hours"))
    {
      desc = MessageFormat.format( rb.getString( "admp.reports.computer_reports.active_computers.reportdesc_last_N_hours" ), args );
    }
    else if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.last_N_days"))
    {
      desc = MessageFormat.format( rb.getString( "admp.reports.computer_reports.active_computers.reportdesc_last_N_days" ), args );
    }
    else if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.after_a_date"))
    {
      desc = MessageFormat.format( rb.getString( "admp.reports.computer_reports.active_computers.reportdesc_after_date" ), args );
    }
    else
    {
      desc = MessageFormat.format( rb.getString( "admp.reports.computer_reports.active_computers.reportdesc_between_dates" ), args );
    }
  }

  /**
   * Loads the default resource bundle only when rb is still null, so a locale-specific bundle
   * already set by the request-based init is kept.
   */
  public void init(Row r)
  {
    baseTableName = (String) r.get( "BASE_TABLE_NAME" );
    resultTableName = (String) r.get( "RESULT_TABLE_NAME" );
    reportId = (Integer) r.get( "REPORT_ID" );
    onClickText = (String) r.get( "ONCLICK_TEXT" );
    if( rb == null )
    {
      rb = ResourceBundleMgr.getInstance().getBundle();
    }
    title = (String) r.get( "REPORT_NAME" );
  }

  public Long getCategoryId() {
    Long categoryId = new Long(1040L);
    return categoryId;
  }

  /**
   * getSession() creates a session if none exists yet. Unlike the Row-only init, this one always
   * replaces rb with the bundle for the request's locale.
   */
  public void init( HttpServletRequest request, Row r )
  {
    request.getSession();
    Locale locale = request.getLocale();
    rb = ResourceBundleMgr.getInstance().getBundle( locale );
    baseTableName = (String) r.get( "BASE_TABLE_NAME" );
    resultTableName = (String) r.get( "RESULT_TABLE_NAME" );
    reportId = (Integer) r.get( "REPORT_ID" );
    onClickText = (String) r.get( "ONCLICK_TEXT" );
    title = (String) r.get( "REPORT_NAME" );
    setGenerationId(request);
  }

  /**
   * Collects the table names and the current generationId for queue handling. generationId must
   * already be set when this is called.
   */
  public Hashtable getQueueProps() {
    Hashtable tableProps = new Hashtable();
    tableProps.put("baseTableName", baseTableName);
    tableProps.put("resultTableName", resultTableName);
    tableProps.put("generationId", generationId);
    tableProps.put("resultHandling", "addOrUpdate");
    return tableProps;
  }

  /**
   * Empty here. Every entry point calls it on the attribute list before the Action thread starts.
   */
  protected void checkAttributeList(ArrayList attributeList){
  }

  public void doAction(String domainName,Long loginId,String distinguishedName, ArrayList attributeList,
                       NativeListener listener) throws Exception
  {
  }

  /**
   * Returns generationId right after the Action thread starts, so the report is usually still
   * running when the caller gets the ID. If anything throws first, the exception is printed and
   * the current generationId is still returned.
   */
  public Long generateReportForAPI(Long loginId, ADMPAuthObject authObject,Integer reportId ,String domain, Hashtable<String, String> requestParams)
  {
    try
    {
      String domainName = DomainUtil.getDomainName(domain);
      Hashtable domains = authObject.getDomainAndOUs(); // get authorized domains and OU's of the logged in Console user.
      Hashtable dnDomainNameMap = (Hashtable) domains.get("dnDomainNameMap");
      ArrayList attributeList = getAttributeList(); // get report attributes list.
      ArrayList containerList = new ArrayList();
      ArrayList ous = ClientAuthorizationUtil.getAuthorizedOUList(authObject,domainName);
      // A login with authorized OUs in this domain is limited to those OUs. Otherwise the whole
      // domain value passed in becomes the only container.
      if( ous != null && ous.size() > 0 )
      {
        containerList.addAll(ous);
      }
      else
      {
        containerList.add(domain);
      }
      Hashtable reportDomains = getReportDomains(loginId, containerList, dnDomainNameMap);
      String startDateVal = requestParams.get("START_DATE");
      String endDateVal = requestParams.get("END_DATE");
      String dataLableText = requestParams.get("DATA_LABEL_TEXT");
      // A missing DATA_LABEL_TEXT parameter makes getFilterString throw. The catch below then
      // prints it, and no thread is started.
      String filterString = getFilterString(startDateVal,endDateVal,dataLableText); 
      statusController.init(reportDomains);
      statusController.setProgressTask(StatusUpdater.TASKCODE.FETCHING_DETAILS_FROM_DCS.getValue());
      // The temp-table flag is decided before syncing and starting the thread. Action.run computes
      // it again from the same resultTableName.
      useTempTable = ReportHandler.useTableName(resultTableName);
      ArrayList domainList = new ArrayList( reportDomains.keySet() );
      // initiateSync's returned list replaces the report's attribute list, and that returned list
      // is what the thread queries.
      attributeList = initiateSync(domainList,attributeList,false);
      checkAttributeList(attributeList);
      Action action = new Action(loginId , reportDomains , attributeList , filterString, this , dnDomainNameMap , null , null);
      action.start();
    }
    catch( Exception e )
    {
      e.printStackTrace();
    }
    return generationId;
  }
  
  /**
   * Chooses one of three LDAP filter shapes by label, each limited to computer objects.
   * after_a_date uses a single lower bound, last N days and last N hours use a single lower bound,
   * and every other label uses a closed range. For example, last_N_hours with the parameter off
   * and a startDate of S gives (&(objectCategory=computer)(objectClass=computer)(lastLogon>=S)).
   */
  public String getFilterString(String startDateVal,String endDateVal,String dataLableText)
  {
    String filterString = "";
    Map datesValueMap = getDateInterval(startDateVal,endDateVal,dataLableText);
    // Read from the persisted parameters on every call. The equalsIgnoreCase checks below need it
    // to be non-null.
    String isLLTSBasedReports = ADSMPersUtil.getSyMParameter("LLTS_BASED_MULTIDC_REPORTS");
    long startDate = ((Long)datesValueMap.get("startDate")).longValue();
    long endDate = ((Long)datesValueMap.get("endDate")).longValue();
    // For this label the lower bound comes from the interval map's endDate, while the N-days and
    // N-hours labels use its startDate.
    if( dataLableText.equalsIgnoreCase("admp.common.matching_criteria.after_a_date") )
    {
      // When the parameter is "true", an entry also matches through lastlogontimestamp. The
      // (lastlogontimestamp=*) presence test limits that branch to entries that have the
      // attribute.
      if( isLLTSBasedReports.equalsIgnoreCase("true") )
      {
      filterString  = "(&(objectCategory=computer)(objectClass=computer)(|(lastLogon>=" + endDate + ")" +
                      "(&(lastlogontimestamp=*)(lastlogontimestamp>=" + endDate + "))))";
      }
      else
      {
      filterString = "(&(objectCategory=computer)(objectClass=computer)(lastLogon>=" + endDate + "))";
      }
    }
    else if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.last_N_days") ||
            dataLableText.equalsIgnoreCase("admp.common.matching_criteria.last_N_hours") )
    {
      if( isLLTSBasedReports.equalsIgnoreCase("true") )
      {
      filterString =  "(&(objectCategory=computer)(objectClass=computer)(|(lastLogon>=" + startDate + ")" +
                      "(&(lastlogontimestamp=*)(lastlogontimestamp>=" + startDate + "))))";
      }
      else
      {
        filterString = "(&(objectCategory=computer)(objectClass=computer)(lastLogon>=" + startDate + "))";
      }
    }
    else
    {
      // Between-dates case: each attribute must fall within startDate and endDate inclusive. With
      // the parameter on, either attribute satisfying its own range is enough.
      if( isLLTSBasedReports.equalsIgnoreCase("true") )
      {
      filterString =  "(&(objectCategory=computer)(objectClass=computer)(|(&(lastLogon>=" + startDate + ")" +
                      "(lastLogon<=" + endDate + "))" +
                      "(&(lastlogontimestamp=*)(&(lastlogontimestamp>=" + startDate + ")(lastlogontimestamp<=" + endDate + ")))))";
      }
      else
      {
       filterString = "(&(objectCategory=computer)(objectClass=computer)(&(lastLogon>=" + startDate + ")(lastLogon<=" + endDate + ")))";
      }
    }
    return filterString;
  }

  /**
   * Worker thread for one report run. It holds the run's inputs and writes shared listener fields
   * such as domainName, dcName, dcIndex, errorMessage and updateResult as it goes.
   */
  protected class Action
    extends Thread
    {
    private Hashtable reportDomains = null;
    private ArrayList attributeList = null;
    private String filterString = "";
    private NativeListener listener = null;
    private Hashtable dnDomainNameMap = null;
    private Long loginId = null;
    private Hashtable domainVsExcludeChildOU = null;
    private Hashtable excludedOUList = null;

    

    /**
     * excludedOUList and domainVsExcludeChildOU may be null, as on the API path. They are only
     * passed on to constructExcludeContainerHash.
     */
    public Action(Long loginId, Hashtable hash , ArrayList attributeList , String filterString , NativeListener li , Hashtable map,  Hashtable excludedOUList, Hashtable domainVsExcludeChildOU )
    {
      this.loginId = loginId;
      reportDomains = hash;
      this.attributeList = attributeList;
      this.filterString = filterString;
      listener = li;
      dnDomainNameMap = map;
      this.excludedOUList = excludedOUList;
      this.domainVsExcludeChildOU = domainVsExcludeChildOU;
      super.setName( "ActiveComputerActionThread" );
    }

    /**
     * Works in two passes over reportDomains. The first gathers containers for the multi-DC sync.
     * The second queries each container through domain controllers. Then it waits for the sync and
     * finishes the run.
     */
    public void run()
    {
      // Clears outcome fields so values from an earlier run on this listener do not carry over.
      errorMessage = null;
      updateResult = false;
      guidList = new ArrayList();
      getQueueProps();
      ArrayList multiDCAttributes = getMultiDCAttributes();
      ArrayList objectIds = getObjIdList();
      // The queue and result registration IDs are stored in listener fields before any domain
      // controller is queried.
      queueRegID = QueueHandler.getInstance().registerForUpdate( objectIds, getTableColumns() );
      resultRegID = ResultDataHandler.getInstance().getProcessor().registerForUpdate( resultTableName );
      ArrayList list = new ArrayList();
      Hashtable domainprops = new Hashtable();

      // With no domains, both loops below do nothing and the run goes straight to waiting and
      // completion with domainName null.
      if(reportDomains.isEmpty())
      {
        domainName = null;
      }

      // First pass: gathers every container from every domain into one list for runMultiDCSync and
      // the exclude lookup.
      Enumeration e = reportDomains.keys();
      while( e.hasMoreElements(  ))
      {
        domainName = (String) e.nextElement();
        ReportDomain reportDomain = (ReportDomain) reportDomains.get( domainName );
        ArrayList containerList = reportDomain.getContainerList();
        list.addAll(containerList);
        ArrayList dclist = reportDomain.getDCList();     
        domainprops.put(domainName,dclist);
     }

      useTempTable = ReportHandler.useTableName(resultTableName);
      runMultiDCSync( multiDCAttributes, list , dnDomainNameMap , objectIds, reportDomains );
      // Maps a container DN to a Boolean that says whether its child OUs are excluded. DNs not in
      // the map default to FALSE below.
      Hashtable excludeContainerHash = constructExcludeContainerHash(list,domainVsExcludeChildOU,excludedOUList,null);

      // Second pass: one domain at a time. An exception anywhere in a domain's processing is
      // caught per domain, so the remaining domains still run.
      Enumeration e1 = reportDomains.keys();
      while( e1.hasMoreElements() )
      {
        try
        {
       domainName = (String) e1.nextElement();
       Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName, loginId);
       ReportDomain reportDomain = (ReportDomain) reportDomains.get( domainName );
       ArrayList containerList = reportDomain.getContainerList();
        getDomainContainers(containerList,dnDomainNameMap);
        for( int i=0 ; i<containerList.size() ; i++)
        {
          String dn = (String) containerList.get(i);
          ArrayList dcList = reportDomain.getDCList();
          Hashtable domainProps = new Hashtable();
          domainProps.put(domainName,dcList);
          // error stays true unless doAction returns normally for some domain controller.
          boolean error = true;
          // This default message stays as errStr whenever no domain controller is tried, for
          // example when every controller's status is non-zero.
          String errStr = MessageFormat.format(rb.getString("admp.reports.comp_reports.inactive_computers.errstr"), domainName);

        if( !multiDC )
        {
          updateResult = true;
        }
        // Controllers are tried in list order. Only status 0 leads to an attempt.
        for( int j=0; j<dcList.size(); j++ )
        {
          Hashtable hash = (Hashtable) dcList.get(j);
          Integer status = (Integer) hash.get("status");
          dcName = (String) hash.get("dcName");
          // dcIndex and dcName are shared fields, so they always describe the controller currently
          // being tried.
          dcIndex = j ;
          if( status.intValue() == 0 )
          {
            try
            {
              updateStatus( dcName );
              Boolean isExcludeChildOU = Boolean.FALSE;
              if( (excludeContainerHash != null) && excludeContainerHash.containsKey(dn))
              {
              isExcludeChildOU = (Boolean) excludeContainerHash.get(dn);
              }
              // The child-OU flag and domain name are set on the listener for each container and
              // controller attempt, before doAction runs.
              listener.setIsExcludeChildOU(isExcludeChildOU);
              listener.setDomainName( domainName );
              toBeExecutedAttributeList = attributeList;
              doAction(domainDetails , dn , dcName , toBeExecutedAttributeList , listener , filterString );
              error = false;
            }
            catch( LocalizedException exc )
            {
              exc.printStackTrace();
              errStr = rb.getString("client.reports.InactiveComputersListener.error_while_getting_the_reports_from_the_domain") + " " + domainName + ". " + exc.getMessage( rb );
              Hashtable errors = new Hashtable();
              errors.put( "INPUT_NAME", dcName );
              errors.put( "ERROR_MESSAGE", errStr );
              errorList.put( dcName, errors );
              updateMultiDCStatus(domainName,dcName,"icn-dc-error",null);
            }
            catch(Exception ex )
            {
              ex.printStackTrace();
              errStr = rb.getString("client.reports.InactiveComputersListener.error_while_getting_the_reports_from_the_domain") + " " + domainName + ". " + ex.getMessage();
              Hashtable errors = new Hashtable();
              errors.put( "INPUT_NAME", dcName );
              errors.put( "ERROR_MESSAGE", errStr );
              errorList.put( dcName, errors );
              updateErrorStatus( errors );
              updateMultiDCStatus(domainName,dcName,"icn-dc-error",null);
            }
            status = Integer.getInteger("1");
            // Reset after every attempted controller, whether it succeeded or failed.
            updatedCount = 0;
          }
          else
          {
            // A skipped controller leaves errStr at the default message. Unless that message
            // contains 8007203a, the check below then ends the controller loop for this container.
            reportLogger.log(Level.INFO,"DC  "+dcName+" is not reachable ");
          }
          // Only move on to the next DC when the error contains code 8007203a
          if( !error || ( error && !errStr.contains( "8007203a" ) ) )
          {
            // Example: with three controllers where the first fails with 8007203a and the second
            // succeeds, the third is never tried.
            break;
          }
        }
        // A container that ended in error sets errorMessage and stops this domain's remaining
        // containers. The outer loop still moves on to the next domain.
        if( error )
        {
          errorMessage = errStr;
          break;
        }
        else
        {
          // Called once for each container that succeeded.
          updateQueue();
        }
    }
    }
        catch ( Exception exp) {
          exp.printStackTrace();
        }
      }

      // The wait must finish before completedAction runs. executeTask polls isCompleted until it
      // becomes true.
      waitForCompletionAndProcessMultiDCSync();
      completedAction();
 
    }
  }  

/**
 * Scheduled run without OU exclusions. Both exclusion tables are passed as null.
 */
public void executeTask(ArrayList containerList,Hashtable dnDomainNameMap,ReportFilterConfig reportFilterConfig)
  {
    executeTask(containerList,dnDomainNameMap,null,null ,reportFilterConfig);
  } 

/**
 * Scheduled entry point. It blocks the calling thread, polling every 200 ms until isCompleted is
 * true, and only then updates the generation details with status 1. Any exception before the
 * thread starts is printed and ends the task without that update.
 */
public void executeTask(ArrayList containerList,Hashtable dnDomainNameMap,Hashtable excludedOUList,Hashtable domainVsExcludeChildOU, ReportFilterConfig reportFilterConfig)
  {
    try
    {
      System.out.println("Execute Task Started ");
      loginId = reportFilterConfig.getLoginId();
      isCompleted = false;
      multiDC = true;
      // 7*24*60*60 is computed as the int 604800 and then multiplied by 1000L into a long, giving
      // 604800000 ms, which is seven days.
      long defaultValue = 7*24*60*60*1000L;
      String startDateVal = null;
      String endDateVal = null;
      String dateLableText = null;
      Integer nDaysVal = 0;
      Integer dateCriteriaId = 0;

      // Each multi-valued input is a pair of options. INPUT_PROPERTIES names the field and
      // INPUT_VALUE holds its value. An input without INPUT_PROPERTIES leaves label null and
      // throws at the first check, which ends the task through the outer catch.
      for(AdmpInput admpInput : reportFilterConfig.getInputList())
      {
        if( admpInput.getIsMultiple() )
        {
          String label = null;
          String value = null;
          for(FcOption fcOption : admpInput.getMultipleInput())
          {
            if( fcOption.getLabel().equalsIgnoreCase("INPUT_PROPERTIES") )
            {
              label = fcOption.getValue();
            }
            else if( fcOption.getLabel().equalsIgnoreCase("INPUT_VALUE") )
            {
              value = fcOption.getValue();
            }
          }
          if( label.equalsIgnoreCase("startDate") )
          {
            startDateVal = value;
          }
          if( label.equalsIgnoreCase("endDate") )
          {
            endDateVal = value;
          }
          if( label.equalsIgnoreCase("dateLable") )
          {
            dateLableText = value;
          }
          // An empty ndaysval keeps the default of 0. A non-numeric dateCriteriaId throws
          // NumberFormatException.
          if( label.equalsIgnoreCase("ndaysval") && value != null  && !value.isEmpty() )
          {
            nDaysVal = Integer.valueOf(value);
          }
          if (label.equalsIgnoreCase("dateCriteriaId"))
          {
            dateCriteriaId = Integer.valueOf(value);
          }
        }
      }
      // With no inputs at all, the report covers the last seven days under the last_N_days label.
      // Otherwise DateRangePickerHandler resolves the final start and end values from the label,
      // criteria ID and day count.
      if( reportFilterConfig.getInputList().isEmpty() )
      {
        HashMap dateValues = getScheduleDates(defaultValue);
        startDateVal = (String)dateValues.get("startDate");
        endDateVal = (String)dateValues.get("endDate");
        dateLableText = "admp.common.matching_criteria.last_N_days";
      }
      else
      {
        String[] dates = DateRangePickerHandler.getInstance().getStartEndDate(startDateVal, endDateVal, dateLableText, dateCriteriaId, nDaysVal);
        startDateVal = dates[0];
        endDateVal = dates[1];
      }

      String filterString = getFilterString(startDateVal,endDateVal,dateLableText); 
      String schedulerDomains = getSchedulerDomains(containerList,dnDomainNameMap);
      // The localized label becomes {2} and the scheduler domain text becomes {3} in the
      // description.
      getDescription(new Object[]{ startDateVal , endDateVal , rb.getString(dateLableText) ,  schedulerDomains} , dateLableText);
      // generationId must be assigned before the Action thread starts, because run calls
      // getQueueProps, which reads it.
      generationId = ReportHandler.addReportGenerationDetails(reportId, desc, loginId,reportFilterConfig.getGenerationType());  
      ArrayList attrList = runSchedulerSync(reportFilterConfig,dnDomainNameMap,containerList);
      Hashtable reportDomains = getReportDomains(loginId, containerList, dnDomainNameMap);
      Action action = new Action(loginId , reportDomains , attrList, filterString , this , dnDomainNameMap , excludedOUList , domainVsExcludeChildOU);
      action.start(); 
      // An interrupted sleep is printed and polling continues, so the wait only ends through
      // isCompleted.
      while(!isCompleted)
      {
        try{
          Thread.sleep(200);
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
      }
     

      // Completed the generationId
      ReportHandler.updateReportGenerationDetails(generationId, 1, desc, loginId);
      System.out.println("Execute Task Completed");
    }
    catch( Exception e )
    {
      e.printStackTrace();
    }
  } 

  /**
   * Returns the window from now minus time to now, both formatted as dd-MMM-yyyy in the US locale,
   * so the time of day is dropped. With 604800000 ms the start is the calendar day seven days
   * before today.
   */
  public HashMap getScheduleDates(long time)
  {
    HashMap datesMap = new HashMap();
    SimpleDateFormat formatter1 = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
    Date days = new Date(System.currentTimeMillis()-time);
    String startDateVal = formatter1.format(days);
    days = new Date(System.currentTimeMillis());
    String endDateVal = formatter1.format(days);
    datesMap.put("startDate",startDateVal);
    datesMap.put("endDate",endDateVal);
    return datesMap;
  }

  @Override
  public void setDashboardInputParams(Long dashboardReportMapping, HttpServletRequest request, ReportBean bean){
    ListenerUtil.setDashboardInputParams(dashboardReportMapping, request, bean,1);
  }

  /**
   * Interactive entry point. It returns as soon as the thread starts. Container scope comes from
   * the containerDetails request attribute, and the dates come from the JSON in the params
   * parameter. If either is missing, or startDate, endDate or dateLable is absent, the exception
   * is printed and no thread starts.
   */
  @Override
  public void start(ArrayList attributeList , HttpServletRequest request, HttpServletResponse response){
    try {
      HttpSession session = request.getSession();
      Long loginId = ((Long) session.getAttribute("ADMP_SESSION_LOGIN_ID"));
      checkAttributeList(attributeList);
      request.setAttribute("multiDC" , true);

      HashMap containerDetails = (HashMap)request.getAttribute("containerDetails");
      Hashtable domainVsExcludeChildOU = (Hashtable) containerDetails.get("domainVsExcludeChildOU");
      Hashtable excludeContainerHash = (Hashtable) containerDetails.get("excludeContainerHash");
      Hashtable dnDomainNameMap = (Hashtable) containerDetails.get("dnDomainNameMap");
      Hashtable excludedOUList = (Hashtable) containerDetails.get("excludedOUList");
      ArrayList containerList = (ArrayList) containerDetails.get("containerList");
      ArrayList domains = (ArrayList) containerDetails.get("domains");

      Hashtable reportDomains = getReportDomains(loginId, containerList, dnDomainNameMap);
      // This overload produces the domain text used as {3} in the description.
      String reportDomain = getReportDomains(domains);

      JSONObject params = new JSONObject(request.getParameter("params"));

      String startDateVal = params.get("startDate").toString();
      String endDateVal = params.get("endDate").toString();
      String dataLableText = params.get("dateLable").toString();
      String filterString = getFilterString(startDateVal, endDateVal, dataLableText);
      getDescription(new Object[] { startDateVal, endDateVal, rb.getString(dataLableText), reportDomain },
              dataLableText);
      // The status controller gets the domains before the thread starts, so progress reporting
      // covers them from the first controller.
      statusController.init(reportDomains);
      statusController.setProgressTask(StatusUpdater.TASKCODE.FETCHING_DETAILS_FROM_DCS.getValue());
      Action action = new Action(loginId , reportDomains , attributeList , filterString , this , dnDomainNameMap, excludedOUList, domainVsExcludeChildOU);
      action.start();
    } catch (Exception e){
      e.printStackTrace();
    }
  }

  /**
   * Each entry in inputVals' VALUE list carries a field name in serverValue and its value in
   * clientValue. A missing key fails on toString. The resolved dates and the other inputs are
   * written back under the same four keys, each wrapped as a list.
   */
  @Override
  public void fillSelectedInputsForDashboard(HashMap selectedInputs, HashMap inputVals) {
    String startDateVal = null;
    String endDateVal = null;
    String dateLableText = null;
    Integer nDaysVal = 0;
    Integer dateCriteriaId = 0;

    ArrayList valueList = (ArrayList) inputVals.get("VALUE");
    for(int i=0;i<valueList.size();i++)
    {
      HashMap curr = (HashMap)valueList.get(i);
      String label = curr.get("serverValue").toString();
      String value = curr.get("clientValue").toString();

      if( label.equalsIgnoreCase("startDate") )
      {
        startDateVal = value;
      }
      if( label.equalsIgnoreCase("endDate") )
      {
        endDateVal = value;
      }
      if( label.equalsIgnoreCase("dateLable") )
      {
        dateLableText = value;
      }
      if( label.equalsIgnoreCase("ndaysval") && value != null && !value.isEmpty() )
      {
        nDaysVal = Integer.valueOf(value);
      }
      if (label.equalsIgnoreCase("dateCriteriaId"))
      {
        dateCriteriaId = Integer.valueOf(value);
      }
    }

    String[] dates = DateRangePickerHandler.getInstance().getStartEndDate(startDateVal, endDateVal, dateLableText, dateCriteriaId, nDaysVal);
    startDateVal = dates[0];
    endDateVal = dates[1];

    selectedInputs.put("dateCriteriaId", ListenerUtil.getInputValueAsList(dateCriteriaId));
    selectedInputs.put("dateLable", ListenerUtil.getInputValueAsList(dateLableText));
    selectedInputs.put("startDate", ListenerUtil.getInputValueAsList(startDateVal));
    selectedInputs.put("endDate", ListenerUtil.getInputValueAsList(endDateVal));
  }

  /**
   * Dates come from the first source that applies: inputs stored for generationId, then
   * reportFilterConfig inputs, then the last 30 days from today. Only the resolved start bound
   * enters the criteria. Any exception is printed and the criteria built so far are returned.
   */
  @Override
  public Criteria getMultiDCReportFilterCriteria(Criteria crit,Long generationId, ReportFilterConfig reportFilterConfig)
  {
    try
    {
      String startDateVal = "";
      String endDateVal = "";
      String dateLableText = "admp.common.matching_criteria.last_N_days";
      String ldapcriteria = "lastlogontime";
      Hashtable hash = ListenerUtil.getOtherInputDetails(generationId);
      // 1*30*24*60*60 is the int 2592000, then times 1000L gives 2592000000 ms (30 days). The int
      // part fits well within range before the long multiply.
      long defaultValue = 1*30*24*60*60*1000L;
      Integer nDaysVal = 0;
      Integer dateCriteriaId = 0;

      if( !hash.isEmpty() )
      {
        // Stored inputs are used as they are, without passing through DateRangePickerHandler.
        startDateVal = (String) hash.get("startDate");
        endDateVal = (String) hash.get("endDate");
        dateLableText = (String) hash.get("dateLable");
        ldapcriteria = (String) hash.get("ldapcriteria");

      }
      else if( reportFilterConfig != null )
      {
        for(AdmpInput admpInput : reportFilterConfig.getInputList())
        {
          if( admpInput.getIsMultiple() )
          {
            String label = null;
            String value = null;
            for(FcOption fcOption : admpInput.getMultipleInput())
            {
              if( fcOption.getLabel().equalsIgnoreCase("INPUT_PROPERTIES") )
              {
                label = fcOption.getValue();
              }
              else if( fcOption.getLabel().equalsIgnoreCase("INPUT_VALUE") )
              {
                value = fcOption.getValue();
              }
            }
            if( label.equalsIgnoreCase("startDate") )
            {
              startDateVal = value;
            }
            if( label.equalsIgnoreCase("endDate") )
            {
              endDateVal = value;
            }
            if( label.equalsIgnoreCase("dateLable") )
            {
              dateLableText = value;
            }
            if( label.equalsIgnoreCase("ndaysval") && value != null  && !value.isEmpty() )
            {
              nDaysVal = Integer.valueOf(value);
            }
            if (label.equalsIgnoreCase("dateCriteriaId"))
            {
              dateCriteriaId = Integer.valueOf(value);
            }
          }
        }
        // An empty input list keeps the last_N_days label set above and uses a 30-day window.
        if( reportFilterConfig.getInputList().isEmpty() )
        { 
        HashMap dateValues = getScheduleDates(defaultValue);
        startDateVal = (String)dateValues.get("startDate");
        endDateVal = (String)dateValues.get("endDate");
        }
        else
        {
          String[] dates = DateRangePickerHandler.getInstance().getStartEndDate(startDateVal, endDateVal, dateLableText, dateCriteriaId, nDaysVal);
          startDateVal = dates[0];
          endDateVal = dates[1];
        }
      }
      else
      {
        // With neither stored inputs nor a config, the window is today back 30 calendar days,
        // formatted like the other date strings.
        LocalDate myDateObj = LocalDate.now();
        DateTimeFormatter myFormatObj = DateTimeFormatter.ofPattern("dd-MMM-yyyy", Locale.US);
        endDateVal = myDateObj.format(myFormatObj);
        LocalDate date2 = myDateObj.minusDays(30);
        startDateVal = date2.format(myFormatObj);
      }

      // The caller's original criteria are kept so the LLTS branch can rebuild from them instead
      // of from the AND already applied below.
      Criteria callerCrit = crit;
      Map datesValueMap = getDateInterval(startDateVal,endDateVal,dateLableText);
      long startDate = ((Long)datesValueMap.get("startDate")).longValue();
      String tableName = "ADSMComputerGeneralDetails";
      String columnName = "LAST_LOGON_TIME";

      // With no caller criteria, the logon-time condition becomes the whole criteria.
      if( crit == null )
      {
        crit = new Criteria(Column.getColumn(tableName, columnName), Long.valueOf(startDate), 4);
      }
      else
      {
        crit = crit.and(new Criteria(Column.getColumn(tableName, columnName), Long.valueOf(startDate), 4));
      }

      String isLLTSBasedReports = ADSMPersUtil.getSyMParameter("LLTS_BASED_MULTIDC_REPORTS");
      if( isLLTSBasedReports.equalsIgnoreCase("true") )
      {
        // The timestamp condition is ORed with the logon-time condition only, and that pair is
        // ANDed with any criteria passed in by the caller.
        crit = getLogonCriteria(callerCrit, tableName, columnName, startDate);
      }
    }
    catch( Exception e )
    {
      e.printStackTrace();
    }
    return crit;
  }

  // The logon-time condition ORed with the timestamp condition, ANDed with the caller's criteria.
  private static Criteria getLogonCriteria(Criteria callerCrit, String tableName, String columnName, long startDate)
  {
    // Both conditions compare against the same startDate with the same comparator, one on
    // LAST_LOGON_TIME and one on LAST_LOGON_TIMESTAMP.
    Criteria dateCrit = new Criteria(Column.getColumn(tableName, columnName), Long.valueOf(startDate), 4).or(new Criteria(Column.getColumn(tableName, "LAST_LOGON_TIMESTAMP"), Long.valueOf(startDate), 4));
    return (callerCrit == null) ? dateCrit : callerCrit.and(dateCrit);
  }

  /**
   * Scheduled-report counterpart of the multi-DC criteria. It parses the config inputs the same
   * way as executeTask, but its default window is 30 days. It also makes sure the details table is
   * listed in tableNames.
   */
  @Override
  public Criteria getScheduledReportFilterCriteria(Criteria crit,ReportFilterConfig reportFilterConfig, ArrayList tableNames)
  {
    try
    {
      long defaultValue = 1*30*24*60*60*1000L;
      String startDateVal = null;
      String endDateVal = null;
      String dateLableText = null;
      Integer nDaysVal = 0;
      Integer dateCriteriaId = 0;

      // An input whose options lack INPUT_PROPERTIES leaves label null. The check below then
      // throws, and the catch returns crit as it stood.
      for(AdmpInput admpInput : reportFilterConfig.getInputList())
      {
        if( admpInput.getIsMultiple() )
        {
          String label = null;
          String value = null;
          for(FcOption fcOption : admpInput.getMultipleInput())
          {
            if( fcOption.getLabel().equalsIgnoreCase("INPUT_PROPERTIES") )
            {
              label = fcOption.getValue();
            }
            else if( fcOption.getLabel().equalsIgnoreCase("INPUT_VALUE") )
            {
              value = fcOption.getValue();
            }
          }
          if( label.equalsIgnoreCase("startDate") )
          {
            startDateVal = value;
          }
          if( label.equalsIgnoreCase("endDate") )
          {
            endDateVal = value;
          }
          if( label.equalsIgnoreCase("dateLable") )
          {
            dateLableText = value;
          }
          if( label.equalsIgnoreCase("ndaysval") && value != null  && !value.isEmpty() )
          {
            nDaysVal = Integer.valueOf(value);
          }
          if (label.equalsIgnoreCase("dateCriteriaId"))
          {
            dateCriteriaId = Integer.valueOf(value);
          }
        }
      }
      // With no inputs, the window is the last 30 days under the last_N_days label.
      if( reportFilterConfig.getInputList().isEmpty() )
      {
        HashMap dateValues = getScheduleDates(defaultValue);
        startDateVal = (String)dateValues.get("startDate");
        endDateVal = (String)dateValues.get("endDate");
        dateLableText = "admp.common.matching_criteria.last_N_days";
      }
      else
      {
        String[] dates = DateRangePickerHandler.getInstance().getStartEndDate(startDateVal, endDateVal, dateLableText, dateCriteriaId, nDaysVal);
        startDateVal = dates[0];
        endDateVal = dates[1];
      }

      // As in the multi-DC version, only the start bound from getDateInterval is used in the
      // criteria.
      Map datesValueMap = getDateInterval(startDateVal,endDateVal,dateLableText);
      long startDate = ((Long)datesValueMap.get("startDate")).longValue();
      getFilterString(startDateVal,endDateVal,dateLableText);
      Criteria callerCrit = crit;
     
      String tableName = "ADSMComputerGeneralDetails";
      String columnName = "LAST_LOGON_TIME";
      if( crit == null )
      {
        crit = new Criteria(Column.getColumn(tableName, columnName), Long.valueOf(startDate), 4);
      }
      else
      {
        crit = crit.and(new Criteria(Column.getColumn(tableName, columnName), Long.valueOf(startDate), 4));
      }
      String isLLTSBasedReports = ADSMPersUtil.getSyMParameter("LLTS_BASED_MULTIDC_REPORTS");
      if( isLLTSBasedReports.equalsIgnoreCase("true") )
      {
        // Here the timestamp condition is ORed with the logon-time condition, so a row matches
        // if either is satisfied, together with any criteria passed in by the caller.
        crit = getLogonCriteria(callerCrit, tableName, columnName, startDate);
      }
      // Adds the table only when absent, so repeated calls with the same list do not duplicate it.
      if(!tableNames.contains(tableName) ){
        tableNames.add(tableName);
      }
    } catch( Exception e )
    {
      e.printStackTrace();
    }
    return crit;
  }

}

package com.calvodex.rmp.metracker;

import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.rmp.util.LdapUtil;
import com.me.tools.zcutil.ZCUtil;

import java.util.Properties;

/**
 * <code>InfoTracker</code> implements <code>Runnable</code> which can be used as a separate thread which
 * can be run parallel to avoid lengthy processes.
 */
public class InfoTracker implements Runnable
{
    /**
     * Domain whose environment details are collected.
     */
    String domainName;

    public enum RecordType
    {
        ADObjectInfo,
        ExchangeInfo
    }

    /**
     * @param domainName : <code>String</code> denotes the name of the AD whose object is tracked.
     *                   <p>
     *                   Constructor for <code>InfoTracker</code> with the domain name parameter.
     */
    public InfoTracker(String domainName)
    {
        this.domainName = domainName;
    }

    /**
     * Collects the environment details of the domain and adds them as a record.
     */
    @Override
    public void run()
    {
        try
        {
            Properties recordProp = new Properties();
            Properties domainProp = ADSDomainHandler.getDomainCredentialValues(domainName);
            // The record type says ExchangeInfo while DomainName is sent empty; both values go out
            // as written.
            recordProp.put("RecordType", Integer.toString(RecordType.ExchangeInfo.ordinal()));
            recordProp.put("DomainName", "");
            recordProp.put("IsRecycleBinEnabled", LdapUtil.isRecycleBinEnabled(domainName) ? "true" : "false");
            recordProp.put("DCCount", String.valueOf(ADSDomainHandler.getDCList(domainName).size()));
            recordProp.put("DomainFunctionalLevel", domainProp.get("DOMAIN_FUNCTIONAL_LEVEL"));
            String exchangeServerVersions = LdapUtil.GetExchangeServerVersions(domainName);
            // A null version string is sent as noExchange so the record always carries the field.
            recordProp.put("ExchangeServerVersions", exchangeServerVersions == null ? "noExchange" : exchangeServerVersions);
            recordProp.put("MailBoxCount", String.valueOf(LdapUtil.GetMailboxCount(domainName)));
            recordProp.put("ArchivedMailboxCount", String.valueOf(LdapUtil.GetArchivedMailboxCount(domainName)));
            recordProp.put("ExchangeDatabaseCount", String.valueOf(LdapUtil.GetExchangeDBCount(domainName)));

            ZCUtil zcRecord = new ZCUtil();
            zcRecord.addRecord(MeTrackFormName.environmentInfo, recordProp, null);
            // Any failure while collecting or sending is only printed; no record is sent and the
            // caller is not told.
            return;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return;
        }
    }
}

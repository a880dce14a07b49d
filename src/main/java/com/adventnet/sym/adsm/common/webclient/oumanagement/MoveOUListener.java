/*
 * Moves a selected Active Directory OU under a target container as a bulk-management action, and
 * audits every attempt that passes the permission check. The constructor fixes the report id,
 * result table and bulk-layout flag inherited from ModifyOUListener. modifyUser handles one
 * selected row: it reads the OU's DN and GUID from result columns 8003 and 8007 and the target
 * from the layout properties, calls ADHandlerForMgmt.moveObject, then passes the outcome text to
 * TechAuditAPI. getSIDProps tells the caller that rows are keyed by attribute 8007, stored in the
 * OBJECT_GUID column.
 */
package com.adventnet.sym.adsm.common.webclient.oumanagement;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.usermanagement.ModifyUserListener;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

public class MoveOUListener extends ModifyOUListener
{
                        
    public MoveOUListener()
    {
        this.reportId     =   new Integer(9007);
        this.tableName    =   new String("ADSMModifyOUResult");
        this.isLayoutBulkMgmt =true;

    }
    
     /** modifyUser method , moves the selected OU to the target OU in active directory
     * @param result A hashtabel with the table colIndex as key and result indexes as values
     * @param attributeList A ArrayList with the selected attributes its values
     * @param bean ReportBean instance
     * @param layoutProps layout properties
     * @param domainName domain name of the object
     * @param loginId Login Id of the adminuser
     */
    @Override
    public String modifyUser(Hashtable result, ArrayList attributeList, ReportBean bean, Properties layoutProps, String domainName, Long loginId, Hashtable audit_info, DataObject auditDataObj)
    {
        StringBuffer message = new StringBuffer();
		// Permission 51028 is checked for this domain before anything else, so a denied row
		// returns at once with no move attempt and no audit entry.
		if(!ClientUtil.checkAuthorization(domainVsIds, domainName, new long[]{51028L}))
		{
			return  rb.getString("admp.mgmt.contact_mgmt.delete_contacts.access_denied");
		}
        try
        { 
            String dn = getValue(result,8003); 
            String guid = getValue(result,8007);
            
            logger.log(Level.INFO,"Calling Modify User in the MoveOUListener");
            
            // Stays empty when the layout has no OUName, so no move happens and the audit records
            // an empty target and an empty message.
            String moveOU = "";
          
           try
            {            
                
                if(layoutProps.get("OUName") != null)
                {
                   moveOU  = (String)layoutProps.get("OUName");
                // Remove brace Start
                guid  =  guid.substring(guid.indexOf("{")  + 1,guid.indexOf("}"));
                ModifyUserListener listener =  (ModifyUserListener)bean.getListener(); 
                logger.log(Level.INFO,"Starts deleting the OU,guid: "+guid+"dn: "+dn);
                ADHandlerForMgmt.moveObject(domainName, loginId,dn,moveOU);
                
                message.append(rb.getString("ous.message.successfully_moved_ou")); 
                }
            }
            catch(LocalizedException le)
            {
                le.printStackTrace();
                // Failures replace any partial text with the localized failure prefix plus the
                // exception's own message.
                message = new StringBuffer(rb.getString("ous.message.unable_moved_ou")+". "+le.getMessage(rb));
            }
            catch(Exception e)
            {
                message = new StringBuffer (rb.getString("ous.message.unable_moved_ou")+". "+e.getMessage());
               
            }
            // Runs whether or not the move succeeded, so failed attempts are audited too; the
            // source container is taken from the OU's DN, and the DNs are de-escaped before
            // auditing.
            String sourceDN  = StrUtil.getContainerDNFromDN(dn);
            
            TechAuditAPI.getInstance().auditMoveOU( loginId, rb.getString("jsp.UserManagement.UserAdmin.move_ou"), CommonUtil.deEscapeCharsInString(getValue(result,8003),  UserMgmtUtil.USERNAME_ESCAPE_CHARECTERS), domainName,CommonUtil.deEscapeCharsInString(sourceDN,  UserMgmtUtil.USERNAME_ESCAPE_CHARECTERS) ,  CommonUtil.deEscapeCharsInString(moveOU,  UserMgmtUtil.USERNAME_ESCAPE_CHARECTERS), message.toString() ,  (Long)audit_info.get("object_id"), auditDataObj, rb);
            
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        logger.log(Level.INFO,"Returned Message is "+message.toString());
        return message.toString();
    }
    
  @Override
  public Properties getSIDProps()

    {

        // Keys each row by the OU's GUID in the base table rather than by its DN.
        Properties sidProps= new Properties();
        sidProps.put("ATTRIB_ID", new Integer(8007));
        sidProps.put("ATTRIB_COLUMN_NAME", "OBJECT_GUID");
        sidProps.put("TABLE_NAME", baseTableName);
        sidProps.put("RELATIONAL_TYPE", new Integer(0));

        return sidProps;

    }
    
}

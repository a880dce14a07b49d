/*
 * Loads one object class's definition from persistence tables and holds it for read access. The
 * constructor reads the ADMPObjects row whose OBJECT_CLASS column is compared with the given name
 * and takes its OBJECT_ID. It then uses that id to collect table names from ADMPObjectTables,
 * ADMPObjectMultiValueTables and ADMPObjectSyncTables, and native mandatory attribute ids from
 * ADMPObjectDefaultMandAttrib. Every value is fixed once construction ends except the management
 * category id, which has a setter.
 */
package com.adventnet.sym.adsm.common.server.model;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;

public class ObjectClass {
	
		
		private String objectClass= null;
		
		private String objectDispName=null;
		
		private Integer objectId=null;

		private Integer startRange=null;
		
		private Integer endRange=null;

		private Integer customAttribStartRange=null;
		
		private String baseTable=null;
		
		private ArrayList childTables=null;
		
		private ArrayList multiValueTables= null;
		
		private ArrayList syncTables = null;
		
		private String ldapCriteria = null;
		
		private ArrayList nativeMandatoryAttributes= null;
		
		private Long mgmtCategoryId = null;
		
		
		/**
		 * The ADMPObjects row is taken from the passed DataObject, so that object must already
		 * hold the row; the four later lookups instead query persistence afresh through
		 * CommonUtil. Any exception is only printed, so the caller still gets an object whose
		 * fields not yet reached stay null; for example, if the first row lookup fails, every list
		 * except multiValueTables is null.
		 */
		public ObjectClass(String objClass,DataObject obj){
		   try{
			objectClass=objClass;
			multiValueTables= new ArrayList();
			Row r= obj.getRow("ADMPObjects",new Criteria(Column.getColumn("ADMPObjects", "OBJECT_CLASS"),objClass,0));
			objectId=(Integer)r.get("OBJECT_ID");
			objectDispName=(String)r.get("OBJECT_DISP_NAME");
			baseTable=(String)r.get("BASE_TABLE_NAME");
			startRange=(Integer)r.get("START_ATTRIB_ID");
			endRange=(Integer)r.get("END_ATTRIB_ID");
			customAttribStartRange=(Integer)r.get("CUSTOM_ATTRIB_START_ID");
			ldapCriteria=(String)r.get("LDAP_CRITERIA");
			mgmtCategoryId=(Long)r.get("MGMT_CATEGORY_ID");
			
			childTables= new ArrayList();
			// objectId must already be set above, since each of the following queries filters on
			// it.
			Criteria c = new Criteria(Column.getColumn("ADMPObjectTables", "OBJECT_ID"),objectId,0);
			DataObject objTables = CommonUtil.getPersistence().get("ADMPObjectTables",c);
			Iterator it= objTables.getRows("ADMPObjectTables",c);
			while(it.hasNext()){
				Row r1=(Row)it.next();
				// Each entry is the raw TABLE_NAME value in an untyped list that keeps duplicates
				// and the order the rows come back in.
				childTables.add(r1.get("TABLE_NAME"));
			}		

			multiValueTables= new ArrayList();
			Criteria multiValueCriteria = new Criteria(Column.getColumn("ADMPObjectMultiValueTables", "OBJECT_ID"),objectId,0);
			DataObject multiDO = CommonUtil.getPersistence().get("ADMPObjectMultiValueTables",multiValueCriteria);
			Iterator it1= multiDO.getRows("ADMPObjectMultiValueTables",multiValueCriteria);
			while(it1.hasNext()){
				Row r1=(Row)it1.next();
				multiValueTables.add(r1.get("TABLE_NAME"));
			}		
			syncTables = new ArrayList();
			Criteria syncCriteria= new Criteria(Column.getColumn("ADMPObjectSyncTables","OBJECT_ID"),objectId,0);
			DataObject syncDO = CommonUtil.getPersistence().get("ADMPObjectSyncTables",syncCriteria);
			Iterator it2 = syncDO.getRows("ADMPObjectSyncTables",syncCriteria);
			while(it2.hasNext()){
				Row r1 = (Row)it2.next();
				syncTables.add(r1.get("TABLE_NAME"));
			}
			
			this.nativeMandatoryAttributes=new ArrayList();
			Criteria mandatoryCrit = new Criteria(Column.getColumn("ADMPObjectDefaultMandAttrib","OBJECT_ID"),objectId,0);
			// An AND narrows the OBJECT_ID criteria so that only rows whose TYPE is NATIVE are
			// kept.
			mandatoryCrit=mandatoryCrit.and(new Criteria(Column.getColumn("ADMPObjectDefaultMandAttrib","TYPE"),"NATIVE",0));
			DataObject mandDO = CommonUtil.getPersistence().get("ADMPObjectDefaultMandAttrib",mandatoryCrit);
			Iterator it3= mandDO.getRows("ADMPObjectDefaultMandAttrib",mandatoryCrit);
			while(it3.hasNext()){
				Row r1=(Row)it3.next();
				nativeMandatoryAttributes.add(r1.get("ATTRIB_ID"));
			}			
		   }catch(Exception e){
			   e.printStackTrace();
		   }
			
		}
		
		
		/**
		 * Returns the field itself rather than a copy, so a change one caller makes to the list is
		 * seen by every later caller; the other list getters behave the same way.
		 */
		public ArrayList getChildTables(){
			return this.childTables;
		}
		
		public ArrayList getMultiValueTables(){
			return this.multiValueTables;
		}
		
		public ArrayList getSyncTables(){
			return this.syncTables;
		}
		
		public Integer getStartRange(){
			return this.startRange;
		}
		
		public Integer getEndRange(){
			return this.endRange;
		}
		public String getBaseTable(){
			return this.baseTable;
		}
		
		public ArrayList getNativeMandatoryAttributes(){
			return this.nativeMandatoryAttributes;
		}
		
		/**
		 * Always prints the stack trace of a locally thrown exception and returns null; no table
		 * is ever looked up.
		 */
		public String getResultTable(){
			try {
				throw new Exception("Not Supported");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		public String getLdapCriteia(){
			return this.ldapCriteria;
		}
		public Integer getId(){
			return this.objectId;
		}
	
		public String getObjectClass(){
			return this.objectClass;
		}
		public String getObjectDispName(){
			return  this.objectDispName;
		}

		public Long getMgmtCategoryId(){
			return mgmtCategoryId;
		}
		public void setMgmtCategoryId(Long mgmtCategoryId){
			this.mgmtCategoryId=mgmtCategoryId;
		}
		
		public Integer getCustomAttribStartRange() {
			return customAttribStartRange;
		}

}

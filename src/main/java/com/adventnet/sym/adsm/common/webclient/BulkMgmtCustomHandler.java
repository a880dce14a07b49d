/*
 * Runs a console tool that creates, delegates, lists and deletes customized bulk-management
 * templates (layouts) held in the persistence tables and hands them to technicians or technician
 * groups. main starts logging and the database, then reads one menu choice per run. Choice 1
 * copies a category's default layout into a new custom layout and asks how to customize its
 * fields. The flow then goes on to delegation. Choice 2 maps an existing custom template, choices
 * 3 and 4 remove mappings or templates, and every method writes through
 * CommonUtil.getPersistence().
 */
package com.adventnet.sym.adsm.common.webclient;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.logging.LoggerUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcDefaultLayoutHandler;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutFieldGroup;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutSubTab;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutSubTabGroup;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutTab;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.util.BatFilesHandlerUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements the layout constant interfaces only to use their constants, such as
 * ACTIVE_DIRECTORY_APPID, unqualified. All members are static, so the class is used only through
 * main and its static helpers.
 */
public class BulkMgmtCustomHandler implements FcLayoutConstants, FcLayoutRhsConstants {
	
	/**
	 * Logger under the same name that main passes to LoggerUtil.initLog before any database work.
	 */
	private static Logger logger = Logger.getLogger("BulkMgmtTemplateLog");
	/**
	 * Text handed to BatFilesHandlerUtil.validateTechnicianInput each time a technician or group
	 * has to be chosen.
	 */
	public static String title = "the template";
	
	public static void main(String[] args) throws Exception {
		Properties props = new Properties();
		try {
			// Logging and the database must be up before any menu action, because every branch
			// below reads or writes persistence tables; confFileDir assumes the server.home system
			// property is set.
			LoggerUtil.initLog("BulkMgmtTemplateLog");
			String confFileDir = System.getProperty("server.home")+"/conf/";
			PersistenceInitializer.initializeDB(confFileDir);//Initializing DB
			PersistenceInitializer.initializeMickey(false);//Initializing mickey
			
			// Loops only on an unknown menu choice. Every valid branch ends in break or
			// System.exit, so each run performs exactly one action and then stops the database.
			while(true){
				ConsoleOut.println("Enter the number associated with action to be performed..Ctrl C to exit");
				ConsoleOut.println("1. Create and Delegate Template");
				ConsoleOut.println("2. Delegate Template");
				ConsoleOut.println("3. View/Delete bulk mgmt template configurations for technicians");
				ConsoleOut.println("4. Delete all bulk mgmt template configurations");
				
				// System.console() is used for all input, so the tool must run from an interactive
				// terminal.
				String actionName = System.console().readLine();
			
				if(actionName.equals("1")){
					Long templateCategoryId = null;
					String templateName = "BUMCustomTemplate";
					String domainName = "";
					// Outer loop re-asks for the domain until it validates; answering NA (any
					// case) leaves domainName null, which later means the template applies to all
					// configured domains.
					while(true){
						ConsoleOut.println("Enter the domain name(as mentioned in Domain Settings of AdManager Plus). If the template has to be mapped with all the domains configured in Domain Settings, please type NA");
						domainName = System.console().readLine();
						if(domainName.equalsIgnoreCase("na")){
							domainName = null;
						}else{
							Properties domainProps = BatFilesHandlerUtil.validateDomainName(domainName);
							if(domainProps == null){
								ConsoleOut.println("Domain name given is incorrect..Please try again");
								continue;
							}
							// The validated properties supply the stored spelling of the domain
							// name, which replaces what the user typed.
							domainName = (String) domainProps.get("DOMAIN_NAME");
						}
						while(true){
							ConsoleOut.println("Please enter the number associated with the Management Actions listed below for which template has to be created");
							ConsoleOut.println("1. Reset Password");
							ConsoleOut.println("2. Enable/Disable User");
							String bulkMgmtActionName = System.console().readLine();
							
							// The current time, formatted for the admin login, is appended to the
							// template name so each run produces a time-stamped name.
							Long currentTime = new Date().getTime();
							String formattedTime = DateTimeUtil.formatDate(currentTime,DelegationUtil.ADMIN_LOGIN_ID);
							if(bulkMgmtActionName.equalsIgnoreCase("1")){
								templateName = "ResetPasswordTemplate_"+formattedTime;
								// Category 101 is the value createAndDelegateTemplate later checks
								// to run the password and password-option customization; 109
								// selects the enable/disable and account-expiry customization.
								templateCategoryId = new Long(101);
							}else if(bulkMgmtActionName.equalsIgnoreCase("2")){
								templateName = "EnableDisableUsersTemplate_"+formattedTime;
								templateCategoryId = new Long(109);
							}else{
								ConsoleOut.println("Invalid action name..Please try again");
								continue;
							}
							// Creation, customization and optional delegation all happen inside
							// this call; an exception there propagates to the outer catch, which
							// exits with status 1.
							createAndDelegateTemplate(templateCategoryId,templateName,domainName);
							break;
						}
						break;
					}
					break;
				}
				if(actionName.equals("2")){
					ConsoleOut.println("Enter template id to be mapped from the list of templates below");
					// listBulkMgmtTemplates prints every custom template and returns their ids,
					// which are the only ids accepted below.
					ArrayList<Long> templateIdsList = listBulkMgmtTemplates();
					if(templateIdsList.isEmpty()){
						ConsoleOut.println("Templates not created yet");
						System.exit(0);
					}
					Long layoutId = 0L;
					while(true){
						String input = System.console().readLine();
						try{
							// A non-numeric entry throws and is re-asked, and a number that is not
							// in the printed list is re-asked too.
							layoutId = new Long(input);
							if(!templateIdsList.contains(layoutId)){
								ConsoleOut.println("Invalid Input..Please Enter again");
								continue;
							}
						}catch(Exception e){
							ConsoleOut.println("Invalid Input..Please Enter again");
							continue;
						}
						
						String domainName = null;
						Long templateCategoryId = null;
						// The layout's own domain and category are reused, so a delegation always
						// matches the template's scope. If getLayoutProps failed,
						// TEMPLATE_CATEGORY_ID is absent and the cast yields null.
						Properties layoutProps = getLayoutProps(layoutId);
						if(layoutProps.get("DOMAIN_NAME") != null){
							domainName = (String) layoutProps.get("DOMAIN_NAME");
						}
						templateCategoryId =  (Long) layoutProps.get("TEMPLATE_CATEGORY_ID");
						
						String continueLoop = "y";
						// Any answer other than y or Y to the follow-up question ends the
						// delegation loop.
						while(continueLoop.equalsIgnoreCase("y")){
							Properties techProps = BatFilesHandlerUtil.validateTechnicianInput(title);
							if(techProps == null){
								ConsoleOut.println("Invalid Technician input..Please try again");
								continue;
							}
							Long loginId = (Long ) techProps.get("LOGIN_ID");
							boolean isGroup = (Boolean)techProps.get("IS_GROUP");
							delegateTemplate(templateCategoryId,layoutId,loginId,domainName,isGroup);
							ConsoleOut.println("Do you want to map the same template to another technician or group? y or n");
							continueLoop = System.console().readLine();
						}
						break;
					}
					break;
				}if(actionName.equals("3")){
					// Both lists print their entries as a side effect; the returned ids are what
					// the technician or group id entered below is checked against.
					ArrayList<Long> userTechIds = listUserTechs();
					ArrayList<Long> groupTechIds = listGroupTechs();
					if(userTechIds.isEmpty() && groupTechIds.isEmpty()){
						ConsoleOut.println("No Templates are mapped to Technicians yet");
						System.exit(0);
					}
					Long techId = 0L;
					ConsoleOut.println("Do you want to delete the template configuration associated with a technician? y or n");
					String input = "";
					while(true){
						input = System.console().readLine();
						if(input.equalsIgnoreCase("y") || input.equalsIgnoreCase("n")){
							// Answering n ends the program at once; only y continues to the
							// deletion loop.
							if(input.equalsIgnoreCase("n")){
								System.exit(0);
							}
							break;
						}else{
							ConsoleOut.println("Invalid input..Please try again");
						}
					}
					String continueLoop = "y";
					String techInput = "";
					while(continueLoop.equalsIgnoreCase("y")){
							boolean isGroup = false;
							ConsoleOut.println("Please enter the number associated with the technician type for which the template configuration has to be deleted:");
							ConsoleOut.println("1. Technician");
							ConsoleOut.println("2. Group");
							while(true){
								techInput = System.console().readLine();
								// Choice 2 switches the later id check and the deletion to the
								// group mapping table.
								if(techInput.equals("1") || techInput.equals("2")){
									if(techInput.equals("2")){
										isGroup = true;
									}
									break;
								}else{
									ConsoleOut.println("Invalid input..Try again");
								}
							}
							
							if(!isGroup){
								ConsoleOut.println("Enter TechincianId from the above Technicians list");
							}else{
								ConsoleOut.println("Enter GroupId from the above Groups list");
							}
							
							// The entered id must appear in the list for the chosen type. For
							// example, a group id entered after choosing Technician is rejected
							// unless the same number is also a technician id.
							while(true){
								input = System.console().readLine();
								try{
									techId = new Long(input);
									if(isGroup){
										if(groupTechIds.contains(techId)){
											break;
										}
									}else{
										if(userTechIds.contains(techId)){
											break;
										}
									}
									ConsoleOut.println("Invalid Input..Please Enter again");
								}catch(Exception e){
									ConsoleOut.println("Invalid Input..Please Enter again");
									continue;
								}
							}
							
							// Removes that technician's or group's mappings for every
							// bulk-management category, not only one template.
							deleteTechConfigurations(techId,isGroup);
							ConsoleOut.println("Do you want to delete the configuration for another Technician? y or n");
							continueLoop = System.console().readLine();
					}
					break;
				}else if(actionName.equals("4")){
					ConsoleOut.println("Are you sure want to delete Bulk Mgmt Template Configurations? Press y to continue");
					String input = System.console().readLine();
					// Only y or Y confirms; any other answer leaves the data untouched and the
					// program ends.
					if(input.equalsIgnoreCase("y")){
						deleteAllConfigurations();
					}
					break;
				}else{
					ConsoleOut.println("Invalid operation.Please try again");
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			ConsoleOut.println("Exception occured..Please check the logs");
			System.exit(1);
		}finally {
			try{
				PersistenceInitializer.stopDB();//Stopping the DB
			}catch(Exception ex){
				ex.printStackTrace();
            }
		}
		// Reached after a normal break out of the menu loop, once the finally block has stopped
		// the database.
		System.exit(0);
	}
	
	
	/**
	 * Create a custom layout and delegate to a technician
	 * 
	 * @param templateCategoryId The template category id
	 * @param templateName      The template name to be configure
	 * @param domainName        The domain name for which the template has to be configured
	 * @throws Exception        Any Exception occurred 
	 */
	public static void createAndDelegateTemplate(Long templateCategoryId,String templateName,String domainName) throws Exception{
		// Copies the default layout of the given category into a new custom layout named
		// templateName, restricted to domainName when it is not null. It then asks the user how to
		// preset the category's fields and optionally delegates the template. All failures are
		// printed and rethrown as a generic Exception.
		try {			
			ConsoleOut.println("Creating template with templateCategoryId "+templateCategoryId);
			
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			// The default layout for the category is the source of every tab, group and field
			// copied below.
			Long defaultLayoutId = FcDefaultLayoutHandler.getDefaultLayoutId(templateCategoryId,true);
			
			FcLayout fcRhsLayout = new FcLayout(defaultLayoutId, rb);
			fcRhsLayout.setLayoutName(templateName);
			String layoutDomainName =  fcRhsLayout.getDomainName();
			// A null domainName keeps whatever domain the default layout carries.
			if(domainName != null){
				fcRhsLayout.setDomainName(domainName);
			}
			
			DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
			// The layout row is flagged IS_CUSTOM_LAYOUT, the marker that listBulkMgmtTemplates
			// and deleteAllConfigurations use to find templates made by this tool.
			Row fcLayoutRow = fcRhsLayout.addRow(new Row("FcLayout"));
			fcLayoutRow.set("IS_CUSTOM_LAYOUT", Boolean.valueOf(true));
			dataObj.addRow(fcLayoutRow);
			
			// Generated key values are filled in before saving so LAYOUT_ID is known now. The IAM
			// app row and the later reload of the layout need it.
			DataAccess.fillGeneratedValues(dataObj);
			Long layoutId = (Long) fcLayoutRow.get("LAYOUT_ID");
			
			ArrayList<FcLayoutTab> fcTabList = fcRhsLayout.getFcLayoutTabList();
			// Walks the copied layout tree top-down: tab, sub-tab group, sub-tab, field group,
			// field. Each child row is built from its parent's new row, so this order must hold
			// for the foreign keys to line up.
			for(FcLayoutTab fcTab : fcTabList){
				Row fcTabRow = fcTab.addRow(fcLayoutRow);
				dataObj.addRow(fcTabRow);
				ArrayList<FcLayoutSubTabGroup> fcSubTabGroupList = fcTab.getFcLayoutSubTabGroupList();
				for(FcLayoutSubTabGroup fcSubTabGroup : fcSubTabGroupList){
					Row fcSubTabGroupRow = fcSubTabGroup.addRow(fcTabRow);
					dataObj.addRow(fcSubTabGroupRow);
					ArrayList<FcLayoutSubTab> fcSubTabList = fcSubTabGroup.getFcLayoutSubTabList();
					for(FcLayoutSubTab fcSubTab : fcSubTabList){
						Row fcSubTabRow = fcSubTab.addRow(fcSubTabGroupRow);
						dataObj.addRow(fcSubTabRow);
						ArrayList<FcLayoutFieldGroup> fcFieldGroupsList = fcSubTab.getFcLayoutFieldGroupsList();
						for(FcLayoutFieldGroup fcFieldGroup : fcFieldGroupsList){
							Row fcFieldGroupRow = fcFieldGroup.addRow(fcSubTabRow);
							dataObj.addRow(fcFieldGroupRow);
							ArrayList<FcLayoutField> fcFieldsList = fcFieldGroup.getFcLayoutFieldsList();
							for(FcLayoutField fcField : fcFieldsList){
								IComponent iComponent = fcField.getIComponent();
								// The field row is added first, and any component-specific rows
								// are then attached to it, only when the field has a component and
								// a valid component id.
								Row fcFieldRow = fcField.addRow(fcFieldGroupRow,dataObj);
								if( iComponent != null && FcLayoutUtil.isValidComponentId(fcField.getComponentId()) ){
									// component 24 also needs the layout's domain
									if(fcField.getComponentId().intValue() == 24){
										iComponent.addRow(fcFieldRow,dataObj,fcRhsLayout.getDomainName());
									}else{
										iComponent.addRow(fcFieldRow,dataObj);
									}
								}
							}
						}
					}
				}
			}
			// Ties the new layout to ACTIVE_DIRECTORY_APPID.
			Row selectedIamAppsRow = new Row("FcLayoutToIAMAppId");
			selectedIamAppsRow.set("LAYOUT_ID", layoutId);
			selectedIamAppsRow.set("IAMAPP_ID", ACTIVE_DIRECTORY_APPID);
			dataObj.addRow(selectedIamAppsRow);
				
			// A single update saves the layout row, every copied child row and the IAM app row
			// together. The customization below queries FcLayoutFields by id, so it can only run
			// after this.
			CommonUtil.getPersistence().update(dataObj);
			
			FcFormDataContainer fcFormDataContainer = new FcFormDataContainer();
			FcLayout execLayout = null;
			// Reloads the saved layout through FcLayout so the form container resolves the copied
			// fields and their new layout field ids.
			if(domainName != null){
				execLayout = new FcLayout(layoutId, rb, domainName);
			}else{
				execLayout = new FcLayout(layoutId, rb);
			}
			fcFormDataContainer.init(execLayout);
			String readOnly = "n";
			
			// compareTo is used because the ids are boxed Long objects, where == would compare
			// references.
			if( templateCategoryId.compareTo(Long.valueOf(101L))==0){
				Long passwordFieldId = null;
				Long uacFieldId = null;
				
				// Ids 40001 and 40002 are the container keys from which the code takes the layout
				// field ids it stores as passwordFieldId and uacFieldId. A key that is missing
				// leaves its id null.
				if(fcFormDataContainer.get(40001L)!=null){
					FcLayoutField passwordField = fcFormDataContainer.get(40001L);
					passwordFieldId = passwordField.getLayoutFieldId();
				}
				
				if(fcFormDataContainer.get(40002L)!=null){
					FcLayoutField passwordOptionsField = fcFormDataContainer.get(40002L);
					uacFieldId = passwordOptionsField.getLayoutFieldId();
				}
				
				ConsoleOut.println("Customization for password field");
				
				Integer IS_ENABLED_FOR_BULK_MODIFICATION = 1; //N/A
				boolean IS_READONLY = false; //No
				
				Integer GENERATE_PASSWORD = 1; //No
                Integer OWN_PASSWORD = 1; //No
                Integer SAME_USERNAME =  1; //No
                Integer BLANK_PASSWORD =  1;//No
                String PASSWORD = "";
				
				String enableField = "";
				while(true){
					ConsoleOut.println("Enable password field for modification - y or n");
					enableField = System.console().readLine();
					if(enableField.equalsIgnoreCase("y") || enableField.equalsIgnoreCase("n")){
						break;
					}else{
						ConsoleOut.println("Invalid input..Please try again");
					}
				}
				// The value 2 marks a field as enabled for bulk modification;
				// getTemplateConfigurationAsString lists only fields holding 2.
				IS_ENABLED_FOR_BULK_MODIFICATION = enableField.equalsIgnoreCase("y") ? 2 : 1 ;
				
				if(enableField.equalsIgnoreCase("y")){
				
					while(true){
						ConsoleOut.println("Make the field readonly - y or n");
						readOnly = System.console().readLine();
						if(readOnly.equalsIgnoreCase("y") || readOnly.equalsIgnoreCase("n")){
							break;
						}else{
							ConsoleOut.println("Invalid input..Please try again");
						}
					}
					IS_READONLY = readOnly.equalsIgnoreCase("y") ? true : false;
					
					// Each accepted option sets exactly one of the four flags to 2 and the rest to
					// 1. For example, option 3 gives GENERATE_PASSWORD 1, OWN_PASSWORD 1,
					// SAME_USERNAME 2 and BLANK_PASSWORD 1.
					while(true){
						ConsoleOut.println("select the option 1,random password 2,type password 3,same as logonname 4,Blank password");
						String passwordFieldOption = System.console().readLine();
						if(passwordFieldOption.equalsIgnoreCase("2")){
				 			while(true){
				 				ConsoleOut.println("type the password");
								// readPassword reads without echoing; the value is trimmed, must
								// not be empty and must equal a trimmed second entry before it is
								// kept.
								char[] PASSWORD_STRING = System.console().readPassword();
								PASSWORD = String.valueOf(PASSWORD_STRING);
								PASSWORD = PASSWORD.trim();
								if(PASSWORD.equals("")){
									ConsoleOut.println("Password cannot be empty..Please enter again");
									continue;
								}else{
									ConsoleOut.println("Confirm password");
									char[] PASSWORD_STRING1 = System.console().readPassword();
									String CONFIRM_PASSWORD = String.valueOf(PASSWORD_STRING1);
									CONFIRM_PASSWORD = CONFIRM_PASSWORD.trim();
									if(PASSWORD.equals(CONFIRM_PASSWORD)){
										break;
									}else{
										ConsoleOut.println("Passwords does not match..Please enter again");
										continue;
									}
								}
							}
				 			GENERATE_PASSWORD = 1;
		 					OWN_PASSWORD =2;
		 					SAME_USERNAME =1;
	                        BLANK_PASSWORD =1;
	                        break;
				 		}else if(passwordFieldOption.equalsIgnoreCase("1")){
	                        GENERATE_PASSWORD = 2;
	                        OWN_PASSWORD =1;
	                        SAME_USERNAME =1;
	                        BLANK_PASSWORD =1;
	                        break;
	                    }else if(passwordFieldOption.equalsIgnoreCase("3")){
	                        GENERATE_PASSWORD = 1;
	                        OWN_PASSWORD =1;
	                        SAME_USERNAME =2;
	                        BLANK_PASSWORD =1;
	                        break;
	                    }else if(passwordFieldOption.equalsIgnoreCase("4")){
	                        GENERATE_PASSWORD = 1;
	                        OWN_PASSWORD =1;
	                        SAME_USERNAME =1;
	                        BLANK_PASSWORD =2;
	                        break;
	                    }else{
	                    	ConsoleOut.println("Invalid input..Please Try again");
				        }
					}
				}
				
		        // Saves the enabled and read-only choices on the copied password field. When the
		        // field was left disabled, the defaults are written: enabled 1 and read-only
		        // false.
		        Criteria crit = new Criteria(Column.getColumn("FcLayoutFields", "LAYOUT_FIELD_ID"),passwordFieldId,0);
				DataObject updateDO = CommonUtil.getPersistence().get("FcLayoutFields", crit);
				
				if(!updateDO.isEmpty()){
					Row row = updateDO.getFirstRow("FcLayoutFields");
					row.set("IS_ENABLED_FOR_BULK_MODIFICATION",IS_ENABLED_FOR_BULK_MODIFICATION);
					row.set("IS_READONLY",Boolean.valueOf(IS_READONLY));
					updateDO.updateRow(row);
					CommonUtil.getPersistence().update(updateDO);
				}
		        
		        // The password option row is written even for a disabled field, in which case all
		        // four flags are 1 and PASSWORD is the empty string.
		        crit = new Criteria(Column.getColumn("FcPasswordVals", "LAYOUT_FIELD_ID"),passwordFieldId,0);
		        updateDO = CommonUtil.getPersistence().get("FcPasswordVals", crit);
		        
		        if(!updateDO.isEmpty()){
		        	Row row = updateDO.getFirstRow("FcPasswordVals");
		            row.set("GENERATE_PASSWORD",GENERATE_PASSWORD);
		            row.set("OWN_PASSWORD",OWN_PASSWORD);
		            row.set("SAME_USERNAME", SAME_USERNAME);
		            row.set("BLANK_PASSWORD", BLANK_PASSWORD);
		            row.set("PASSWORD", PASSWORD);
		            updateDO.updateRow(row);
		            CommonUtil.getPersistence().update(updateDO);
		        }
		        
				ConsoleOut.println("Customization for UAC options field");
				
				// Resets the shared settings because the password-option field is customized
				// independently of the password field.
				IS_READONLY = false;
				IS_ENABLED_FOR_BULK_MODIFICATION = 1;
				Integer MUST_CHANGE_PWD = 1;
				Integer CANT_CHANGE_PWD = 1;
				Integer PWD_NEVER_EXPIRES = 1;

				// The read-only question is asked once, before the option loop. A rejected option
				// combination therefore re-asks only the three options.
				while(true){
					ConsoleOut.println("Make the field readonly - y or n");
					readOnly = System.console().readLine();
					if(readOnly.equalsIgnoreCase("y") || readOnly.equalsIgnoreCase("n")){
						break;
					}else{
						ConsoleOut.println("Invalid input..Please try again");
					}
				}
				IS_READONLY = readOnly.equalsIgnoreCase("y") ? true : false;
				
				String uacOption1 = "";
				String uacOption2 = "";
				String uacOption3 = "";
				// Each of the three answers is stored as given (1, 2 or 3). The combinations are
				// checked only after all three have been read.
				while(true){
					ConsoleOut.println("User must change password - 1-NA 2-Yes,3-No (Enter the number associated with the option)");
					uacOption1 = System.console().readLine();
					if(uacOption1.equalsIgnoreCase("1") ||  uacOption1.equalsIgnoreCase("2") || uacOption1.equalsIgnoreCase("3")){
						MUST_CHANGE_PWD = new Integer(uacOption1);
					}else{
						ConsoleOut.println("Invalid input..Please try again");
						continue;
					}
					
					while(true){
						ConsoleOut.println("User cannot change password - 1-NA 2-Yes,3-No (Enter the number associated with the option)");
						uacOption2 = System.console().readLine();
						if(uacOption2.equalsIgnoreCase("1") ||  uacOption2.equalsIgnoreCase("2") || uacOption2.equalsIgnoreCase("3")){					
							break;
						}else{
							ConsoleOut.println("Invalid input..Please try again");
						}
					}
					CANT_CHANGE_PWD = new Integer(uacOption2);
					
					while(true){
						ConsoleOut.println("password never expires - 1-NA 2-Yes,3-No (Enter the number associated with the option)");
						uacOption3 = System.console().readLine();
						if(uacOption3.equalsIgnoreCase("1") ||  uacOption3.equalsIgnoreCase("2") || uacOption3.equalsIgnoreCase("3")){					
							break;
						}else{
							ConsoleOut.println("Invalid input..Please try again");
						}
					}
					PWD_NEVER_EXPIRES = new Integer(uacOption3);
				
					// Rejects must-change set to 2 together with cannot-change set to 2, whatever
					// the third answer, and must-change 2 with never-expires 2. For example, 2,3,2
					// is re-asked, while 2,3,3 and 3,2,2 are accepted.
					if(uacOption1.equals("2") && uacOption2.equals("2") && uacOption3.equals("2")){
						ConsoleOut.println("you cannot select \"user must change pwd\" and \"user cannot change pwd\" for same user..Please give the input again");
						continue;
					}else if(uacOption1.equals("2") && uacOption2.equals("2")){
						ConsoleOut.println("you cannot select \"user must change pwd\" and \"user cannot change pwd\" for same user..Please give the input again");
						continue;
					}else if(uacOption1.equals("2") && uacOption3.equals("2")){
						ConsoleOut.println("you have selected for \"pwd never expires\".The user will not be required to change password at next logon..Please give the input again");
						continue;
					}else{
						break;
					}
				}
				
				crit = new Criteria(Column.getColumn("FcLayoutFields", "LAYOUT_FIELD_ID"),uacFieldId,0);
				updateDO = CommonUtil.getPersistence().get("FcLayoutFields", crit);
				
				// The field counts as enabled unless every option was left at 1. For example,
				// 1,1,1 gives 1, and 1,3,1 gives 2.
				if(uacOption1.equalsIgnoreCase("1") && uacOption2.equalsIgnoreCase("1") && uacOption3.equalsIgnoreCase("1")){
					IS_ENABLED_FOR_BULK_MODIFICATION = 1;
				}else{
					IS_ENABLED_FOR_BULK_MODIFICATION = 2;
				}
				
				if(!updateDO.isEmpty()){
					Row row = updateDO.getFirstRow("FcLayoutFields");
					row.set("IS_READONLY",Boolean.valueOf(IS_READONLY));
					row.set("IS_ENABLED_FOR_BULK_MODIFICATION",IS_ENABLED_FOR_BULK_MODIFICATION);
					updateDO.updateRow(row);
					CommonUtil.getPersistence().update(updateDO);
				}
				
				// Stores the three validated option values on the copied password-option row for
				// this field, if such a row exists.
				crit = new Criteria(Column.getColumn("FcBulkPasswordOptionVals", "LAYOUT_FIELD_ID"),uacFieldId,0);
		        updateDO = CommonUtil.getPersistence().get("FcBulkPasswordOptionVals", crit);
		        
		        if(!updateDO.isEmpty()){
		        	Row row = updateDO.getFirstRow("FcBulkPasswordOptionVals");
		            row.set("MUST_CHANGE_PWD",MUST_CHANGE_PWD);
		            row.set("CANT_CHANGE_PWD",CANT_CHANGE_PWD);
		            row.set("PWD_NEVER_EXPIRES",PWD_NEVER_EXPIRES);
		            updateDO.updateRow(row);
		            CommonUtil.getPersistence().update(updateDO);
		        }
			}
			
			if( templateCategoryId.compareTo(Long.valueOf(109L))==0){
				
				Long enableAccountFieldId = null;
				Long accountExpiresFieldId = null;
				
				// Keys 40023 and 40024 give the field ids stored as enableAccountFieldId and
				// accountExpiresFieldId; a missing key leaves its id null.
				if(fcFormDataContainer.get(40023L)!=null){
					FcLayoutField enableAccountField = fcFormDataContainer.get(40023L);
					enableAccountFieldId = enableAccountField.getLayoutFieldId();
				}
				
				if(fcFormDataContainer.get(40024L)!=null){
					FcLayoutField accountExpiresField = fcFormDataContainer.get(40024L);
					accountExpiresFieldId = accountExpiresField.getLayoutFieldId();
				}
				
				ConsoleOut.println("Customization for Enable/Disable Account field");
				
				boolean IS_READONLY = false;
				Integer IS_ENABLED_FOR_BULK_MODIFICATION = 1;
				readOnly = "n";
				// Set only when a dropdown value ends up preselected; it controls the extra
				// confirmation before the field is made read-only.
				boolean anyOptionSelected = false;
				String optionSelected = "";
				
				while(true){
					ConsoleOut.println("Please enter the number associated with any one of the options below");
					ConsoleOut.println("1. with Enable Option only");
					ConsoleOut.println("2. with Disable Option only");
					ConsoleOut.println("3. with both options(default)");
					optionSelected = System.console().readLine();
					if(optionSelected.equalsIgnoreCase("1") || optionSelected.equalsIgnoreCase("2") || optionSelected.equalsIgnoreCase("3")){
						break;
					}else{
						ConsoleOut.println("Invalid input..Please try again");
					}
				}
				
				// Reached when the first answer was 3 (both options). optionSelected is then
				// overwritten by the default-option answer, and the branches below read that
				// second answer.
				if(!optionSelected.equalsIgnoreCase("1") && !optionSelected.equalsIgnoreCase("2")){
					
					while(true){
						ConsoleOut.println("Please enter the number associated to select the default option");
						ConsoleOut.println("1. Enable");
						ConsoleOut.println("2. Disable");
						ConsoleOut.println("3. N/A(default)");
						optionSelected = System.console().readLine();
						if(optionSelected.equalsIgnoreCase("1") || optionSelected.equalsIgnoreCase("2") || optionSelected.equalsIgnoreCase("3")){
							break;
						}else{
							ConsoleOut.println("Invalid input..Please try again");
						}
					}
					
					// An answer of 3 (N/A) writes no dropdown rows and leaves the field disabled
					// with enabled 1. Answers 1 or 2 add three value rows for the field.
					if(optionSelected.equalsIgnoreCase("1") || optionSelected.equalsIgnoreCase("2")){
						DataObject dataObj1 = CommonUtil.getPersistence().constructDataObject();
						
						// The three rows use the values 0, 1 and 2 for the N/A, enable and disable
						// labels from the resource bundle. Only the row matching the chosen
						// default gets IS_SELECTED true, and choosing it sets enabled to 2.
						Row row1 = new Row("FcDropDownVals");
						row1.set("LAYOUT_FIELD_ID", enableAccountFieldId);
						row1.set("VALUE", "0");
						row1.set("LABEL", rb.getString("admp.mgmt.user_mgmt.ts_env.input.na"));
						row1.set("IS_SELECTED",Boolean.valueOf(false));
		    			dataObj1.addRow(row1);
		    			
		    			Row row2 = new Row("FcDropDownVals");
		    			row2.set("LAYOUT_FIELD_ID", enableAccountFieldId);
		    			row2.set("VALUE", "1");
		    			row2.set("LABEL", rb.getString("admp.mgmt.user_mgmt.ts_env.input.enable"));
		    			if(optionSelected.equalsIgnoreCase("1")){
		    				IS_ENABLED_FOR_BULK_MODIFICATION = 2;
		    				row2.set("IS_SELECTED",Boolean.valueOf(true));
		    				anyOptionSelected = true;
		    			}else{
		    				row2.set("IS_SELECTED",Boolean.valueOf(false));
		    			}
		    			dataObj1.addRow(row2);
		    			
		    			Row row3 = new Row("FcDropDownVals");
		    			row3.set("LAYOUT_FIELD_ID", enableAccountFieldId);
		    			row3.set("VALUE", "2");
		    			row3.set("LABEL", rb.getString("admp.mgmt.user_mgmt.ts_env.input.disable"));
		    			if(optionSelected.equalsIgnoreCase("2")){
		    				IS_ENABLED_FOR_BULK_MODIFICATION = 2;
		    				row3.set("IS_SELECTED",Boolean.valueOf(true));
		    				anyOptionSelected = true;
		    			}else{
		    				row3.set("IS_SELECTED",Boolean.valueOf(false));
		    			}
		    			dataObj1.addRow(row3);
		    			
		    			CommonUtil.getPersistence().update(dataObj1);
					}
				}else{
						// For a single-option template (first answer 1 or 2), only two rows are
						// added: N/A and the one allowed value. Answering y preselects that value
						// and enables the field; answering n preselects N/A.
						DataObject dataObj1 = CommonUtil.getPersistence().constructDataObject();
						
						if(optionSelected.equalsIgnoreCase("1")){
							
							String enableSelected = "";
							while(true){
								ConsoleOut.println("Do you want to select Enable as the Default Selected Option - y or n");
								enableSelected = System.console().readLine();
								if(enableSelected.equalsIgnoreCase("y") || enableSelected.equalsIgnoreCase("n")){
									break;
								}else{
									ConsoleOut.println("Invalid input..Please try again");
								}
							}
							
							Row row1 = new Row("FcDropDownVals");
							row1.set("LAYOUT_FIELD_ID", enableAccountFieldId);
							row1.set("VALUE", "0");
							row1.set("LABEL", rb.getString("admp.mgmt.user_mgmt.ts_env.input.na"));
							if(enableSelected.equalsIgnoreCase("y")){
								row1.set("IS_SELECTED",Boolean.valueOf(false));
							}else{
								row1.set("IS_SELECTED",Boolean.valueOf(true));
							}
							dataObj1.addRow(row1);
							
							Row row2 = new Row("FcDropDownVals");
			    			row2.set("LAYOUT_FIELD_ID", enableAccountFieldId);
			    			row2.set("VALUE", "1");
			    			row2.set("LABEL", rb.getString("admp.mgmt.user_mgmt.ts_env.input.enable"));
			    			if(enableSelected.equalsIgnoreCase("y")){
			    				IS_ENABLED_FOR_BULK_MODIFICATION = 2;
			    				row2.set("IS_SELECTED",Boolean.valueOf(true));
			    				anyOptionSelected = true;
			    			}else{
			    				row2.set("IS_SELECTED",Boolean.valueOf(false));
			    			}
			    			dataObj1.addRow(row2);
							
						}else{
							String disableSelected = "";
							while(true){
								ConsoleOut.println("Do you want to select Disable as the Default Selected Option - y or n");
								disableSelected = System.console().readLine();
								if(disableSelected.equalsIgnoreCase("y") || disableSelected.equalsIgnoreCase("n")){
									break;
								}else{
									ConsoleOut.println("Invalid input..Please try again");
								}
							}
							
							Row row1 = new Row("FcDropDownVals");
							row1.set("LAYOUT_FIELD_ID", enableAccountFieldId);
							row1.set("VALUE", "0");
							row1.set("LABEL", rb.getString("admp.mgmt.user_mgmt.ts_env.input.na"));
							if(disableSelected.equalsIgnoreCase("y")){
								row1.set("IS_SELECTED",Boolean.valueOf(false));
							}else{
								row1.set("IS_SELECTED",Boolean.valueOf(true));
							}
							dataObj1.addRow(row1);
							
							Row row2 = new Row("FcDropDownVals");
			    			row2.set("LAYOUT_FIELD_ID", enableAccountFieldId);
			    			row2.set("VALUE", "2");
			    			row2.set("LABEL", rb.getString("admp.mgmt.user_mgmt.ts_env.input.disable"));
			    			if(disableSelected.equalsIgnoreCase("y")){
			    				IS_ENABLED_FOR_BULK_MODIFICATION = 2;
			    				row2.set("IS_SELECTED",Boolean.valueOf(true));
			    				anyOptionSelected = true;
			    			}else{
			    				row2.set("IS_SELECTED",Boolean.valueOf(false));
			    			}
			    			dataObj1.addRow(row2);
						}
					// One update saves the two rows built in whichever single-option branch ran.
					CommonUtil.getPersistence().update(dataObj1);
				}
					
				while(true){
					ConsoleOut.println("Do you want to make it as readonly field - y or n");
					readOnly = System.console().readLine();
					if(readOnly.equalsIgnoreCase("y") || readOnly.equalsIgnoreCase("n")){
						break;
					}else{
						ConsoleOut.println("Invalid input..Please Try again");
					}
				}
					
				// A read-only field with nothing preselected needs a second y; answering n there
				// leaves IS_READONLY false.
				if(readOnly.equalsIgnoreCase("y")){	
					if(!anyOptionSelected){
						ConsoleOut.println("Making this field read-only with no option selected will make the technician unable to modify this field using this template.Confirm to make this field read-only - y or n");
						while(true){
							readOnly = System.console().readLine();
						if(readOnly.equalsIgnoreCase("y") || readOnly.equalsIgnoreCase("n")){
							break;
						}else{
							ConsoleOut.println("Invalid input..Please Try again");
						}
						}	
					}
					if(readOnly.equalsIgnoreCase("y")){
						IS_READONLY = true;
					}
				}
							
				// The enable/disable field row always gets the final read-only and enabled values,
				// including the defaults when nothing was chosen.
				DataObject updateDO = CommonUtil.getPersistence().get("FcLayoutFields", new Criteria(Column.getColumn("FcLayoutFields", "LAYOUT_FIELD_ID"),enableAccountFieldId,0));
				if(!updateDO.isEmpty()){
					Row row = updateDO.getFirstRow("FcLayoutFields");
					row.set("IS_READONLY",Boolean.valueOf(IS_READONLY));
					row.set("IS_ENABLED_FOR_BULK_MODIFICATION",IS_ENABLED_FOR_BULK_MODIFICATION);
					updateDO.updateRow(row);
					CommonUtil.getPersistence().update(updateDO);
				}
					
				ConsoleOut.println("Customization for Account Expires field");
				IS_READONLY = false;
				IS_ENABLED_FOR_BULK_MODIFICATION = 1;
				readOnly="n";
				String enableField = "";
				while(true){
					ConsoleOut.println("Enable Account Expires field for modification - y or n");
					enableField = System.console().readLine();
					if(enableField.equalsIgnoreCase("y") || enableField.equalsIgnoreCase("n")){
						break;
					}else{
						ConsoleOut.println("Invalid input..Please Try again");
					}
				}
				// Answering n leaves the account-expiry field as copied, because its
				// FcLayoutFields update below happens only in the enabled branch.
				IS_ENABLED_FOR_BULK_MODIFICATION = enableField.equalsIgnoreCase("y") ? 2 : 1 ;
					
				if(enableField.equalsIgnoreCase("y")){
					
					ConsoleOut.println("Enable Account Expires field for modification - y or n");
						
					ConsoleOut.println("Please enter the number associated with option");
					String EXPIRY_TYPE = "-1";
					Long EXPIRY_VALUE = 0L;
					String accountExpiresOption = "";		
					while(true){
						ConsoleOut.println("1 Account Expires - Never");
						ConsoleOut.println("2 Account Expires - On a specific Date");
						accountExpiresOption = System.console().readLine();
						if(accountExpiresOption.equalsIgnoreCase("1") || accountExpiresOption.equalsIgnoreCase("2")){
							break;
						}else{
							ConsoleOut.println("Invalid input..Please Try again");
						}
					}
					
					// Option 1 (Never) writes no expiry row and keeps whatever expiry row the
					// field was copied with; only option 2 replaces it.
					if(accountExpiresOption.equalsIgnoreCase("2")){
						ConsoleOut.println("Enter the date in YYYY/MM/DD format");
						while(true){
							String dateInput = System.console().readLine();
							try{
								// The date is first checked for the YYYY/MM/DD shape by
								// validateDate and then converted by FcLayoutUtil. A failure in
								// either step re-asks for the date.
								boolean isValidDate = validateDate(dateInput);
								if(!isValidDate){
									ConsoleOut.println("Invalid input..Please Try again");
									continue;
								}
								EXPIRY_VALUE = FcLayoutUtil.getLongValueFromDate(dateInput);
							}catch(Exception ee){
								ee.printStackTrace();
								ConsoleOut.println("Invalid input..Please Try again");
								continue;
							}
							EXPIRY_TYPE = "endof";
							// Any existing expiry row for this field is deleted before the new one
							// is inserted with type endof and the converted date, so the field
							// keeps one row.
							Criteria deleteCriteria = new Criteria(Column.getColumn("FcAccountExpiresVals", "LAYOUT_FIELD_ID"), (Object)accountExpiresFieldId, 0);
							CommonUtil.getPersistence().delete(deleteCriteria);    	
							DataObject dataObj1 = CommonUtil.getPersistence().constructDataObject();
							Row row1 = new Row("FcAccountExpiresVals");
							row1.set("LAYOUT_FIELD_ID", accountExpiresFieldId);
							row1.set("EXPIRY_TYPE", EXPIRY_TYPE);
							row1.set("EXPIRY_VALUE", EXPIRY_VALUE);
							dataObj1.addRow(row1);
							CommonUtil.getPersistence().update(dataObj1);
							break;
						}
					}
						
					while(true){
						ConsoleOut.println("Do you want to make it as readonly field - y or n");
						readOnly = System.console().readLine();
						if(readOnly.equalsIgnoreCase("y") || readOnly.equalsIgnoreCase("n")){
							break;
						}else{
							ConsoleOut.println("Invalid input..Try again");
						}
					}
					if(readOnly.equalsIgnoreCase("y")){
						IS_READONLY = true;
					}
					
					// Saves the read-only choice and enabled value 2 on the account-expiry field
					// row.
					updateDO = CommonUtil.getPersistence().get("FcLayoutFields", new Criteria(Column.getColumn("FcLayoutFields", "LAYOUT_FIELD_ID"),accountExpiresFieldId,0));
					if(!updateDO.isEmpty()){
						Row row = updateDO.getFirstRow("FcLayoutFields");
						row.set("IS_READONLY",Boolean.valueOf(IS_READONLY));
						row.set("IS_ENABLED_FOR_BULK_MODIFICATION",IS_ENABLED_FOR_BULK_MODIFICATION);
						updateDO.updateRow(row);
						CommonUtil.getPersistence().update(updateDO);
					}
				}
			}			
			
			ConsoleOut.println("template created successfully with configuration");
			ConsoleOut.println("Created template id--"+layoutId);
			System.out.println("template created successfully with id--"+layoutId+" for domain--"+domainName+" for templateCategoryId--"+templateCategoryId);
			
			// Any answer other than y or Y skips delegation; the template stays saved and can be
			// mapped later through menu choice 2.
			ConsoleOut.println("Do you want to delegate this template to a technician y or n");
			String continueLoop = System.console().readLine();
			// The same delegation loop as menu choice 2, using the new layout id and the domain
			// the template was created with.
			while(continueLoop.equalsIgnoreCase("y")){
				Properties techProps = BatFilesHandlerUtil.validateTechnicianInput(title);
				if(techProps == null){
					ConsoleOut.println("Invalid Technician input..Please try again");
					continue;
				}
				Long loginId = (Long ) techProps.get("LOGIN_ID");
				boolean isGroup = (Boolean)techProps.get("IS_GROUP");
				delegateTemplate(templateCategoryId,layoutId,loginId,domainName,isGroup);
				ConsoleOut.println("Do you want to map the same template to another technician or group? y or n");
				continueLoop = System.console().readLine();
			}
		} catch (Exception e) {
			ConsoleOut.println("problem while creating template..please check the logs");
			e.printStackTrace();
			// The cause has already been printed, and the rethrown Exception carries only a
			// generic message for main's catch.
			throw new Exception("exception while creating template");
		}
	}
	
	/**
	 * Makes layoutId the default template of the given category for one technician or one group.
	 * Any earlier mapping for that pair is dropped in the same update. The loginId argument holds
	 * the group id when isGroup is true.
	 */
	private static void delegateTemplate(Long templateCategoryId, Long layoutId, Long loginId,String domainName,boolean isGroup) throws Exception {
		try {
			
			ConsoleOut.println("Delegating template "+layoutId+" for Technician "+loginId+" for templateCategoryId "+templateCategoryId);
			
			
			DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
			
			if(!isGroup){
				// Existing mapping rows for this technician and category are loaded into dataObj
				// and then all marked deleted. Only the loaded rows are in dataObj, so deleteRows
				// with a null criteria removes no other technician's rows.
				Criteria deleteCriteria1 = new Criteria(Column.getColumn("FcHDTtoLayoutMapping", "LOGIN_ID"), (Object)loginId, 0);
				deleteCriteria1 = deleteCriteria1.and(new Criteria(Column.getColumn("FcHDTtoLayoutMapping", "TEMPLATE_CATEGORY_ID"), (Object)templateCategoryId, 0));
				dataObj.merge(CommonUtil.getPersistence().get("FcHDTtoLayoutMapping", deleteCriteria1));		        
				dataObj.deleteRows("FcHDTtoLayoutMapping", (Criteria)null);   
				
				// A technician gets two rows that differ only in TYPE_OF_DATA, one USER_DATA and
				// one RESULT_DATA; listUserTechs reads only the RESULT_DATA row.
				Row row = new Row("FcHDTtoLayoutMapping");
				row.set("LOGIN_ID",loginId);
				row.set("TEMPLATE_CATEGORY_ID",templateCategoryId);
				row.set("LAYOUT_ID",layoutId);
				row.set("IS_DEFAULT_LAYOUT",Boolean.valueOf(true));
				row.set("TYPE_OF_DATA",DelegationUtil.USER_DATA);
				// DOMAIN_NAME is left unset for a template that covers all domains.
				if(domainName != null){
					row.set("DOMAIN_NAME",domainName);
			    }
				dataObj.addRow(row);
				
				row = new Row("FcHDTtoLayoutMapping");
				row.set("LOGIN_ID",loginId);
				row.set("TEMPLATE_CATEGORY_ID",templateCategoryId);
				row.set("LAYOUT_ID",layoutId);
				row.set("IS_DEFAULT_LAYOUT",Boolean.valueOf(true));
				row.set("TYPE_OF_DATA",DelegationUtil.RESULT_DATA);
				if(domainName != null){
					row.set("DOMAIN_NAME",domainName);
			    }
				dataObj.addRow(row);
			}else{
				// Group mappings use a separate table keyed by GROUP_ID and hold a single row with
				// no TYPE_OF_DATA.
				Criteria deleteCriteria1 = new Criteria(Column.getColumn("FcHDTGroupToLayoutMapping", "GROUP_ID"), (Object)loginId, 0);
				deleteCriteria1 = deleteCriteria1.and(new Criteria(Column.getColumn("FcHDTGroupToLayoutMapping", "TEMPLATE_CATEGORY_ID"), (Object)templateCategoryId, 0));
				dataObj.merge(CommonUtil.getPersistence().get("FcHDTGroupToLayoutMapping", deleteCriteria1));		        
				dataObj.deleteRows("FcHDTGroupToLayoutMapping", (Criteria)null);   
				
				Row row = new Row("FcHDTGroupToLayoutMapping");
				row.set("GROUP_ID",loginId);
				row.set("TEMPLATE_CATEGORY_ID",templateCategoryId);
				row.set("LAYOUT_ID",layoutId);
				row.set("IS_DEFAULT_LAYOUT",Boolean.valueOf(true));
				if(domainName != null){
					row.set("DOMAIN_NAME",domainName);
			    }
				dataObj.addRow(row);
			}
			
			// The marked deletions and the new rows are applied in one update, replacing the
			// pair's previous mapping for this category.
			CommonUtil.getPersistence().update(dataObj);
			// Sets the BULK_MGMT_FIELD_CUSTOMIZATION parameter to TRUE after every delegation;
			// deleteAllConfigurations sets it back to FALSE.
			ADSMPersUtil.updateSyMParameter("BULK_MGMT_FIELD_CUSTOMIZATION", "TRUE");
			ConsoleOut.println("template delegated");
			System.out.println("template delegated successfully with id--"+layoutId+" for tech--"+loginId+" for domain "+domainName+" for templateCategoryId--"+templateCategoryId);
		} catch (Exception e) {
			ConsoleOut.println("exception while delegating template..please check the logs");
			e.printStackTrace();
			throw new Exception("exception while delegating template");
		}
		
	}
	
	/**
	 * Deletes every FcLayout row that is flagged IS_CUSTOM_LAYOUT and whose TEMPLATE_CATEGORY_ID
	 * is among bumTemplateCategoryIds, then sets BULK_MGMT_FIELD_CUSTOMIZATION to FALSE. Default
	 * layouts are left alone because they lack the custom flag.
	 */
	public static void deleteAllConfigurations() throws Exception{
		try {
			Criteria deleteCriteria1 = new Criteria(Column.getColumn("FcLayout", "TEMPLATE_CATEGORY_ID"), (Object)FcExecuteActionConstants.bumTemplateCategoryIds, 8);
			deleteCriteria1 = deleteCriteria1.and(new Criteria(Column.getColumn("FcLayout", "IS_CUSTOM_LAYOUT"), (Object)true, 0));
			CommonUtil.getPersistence().delete(deleteCriteria1);
			ADSMPersUtil.updateSyMParameter("BULK_MGMT_FIELD_CUSTOMIZATION", "FALSE");
			
			ConsoleOut.println("All Bulk Mgmt Template Confiurations deleted");
			System.out.println("All Bulk Mgmt Template Confiurations deleted");
			
		} catch (Exception e) {
			ConsoleOut.println("exception while deleting configurations..please check the logs");
			e.printStackTrace();
			throw new Exception("exception while delegating template");
		}
		
	}
	
	/**
	 * Deletes one technician's or one group's mapping rows for all bulk-management categories. The
	 * table and key column switch on isGroup. The customization parameter is not changed here.
	 */
	public static void deleteTechConfigurations(Long techId, boolean isGroup) throws Exception{
		try {
			String tableName = "FcHDTtoLayoutMapping";
			String columnName = "LOGIN_ID";
			String technicianText = "Technician";
			if(isGroup){
				tableName = "FcHDTGroupToLayoutMapping";
				columnName = "GROUP_ID";
				technicianText = "group";
			}
			Criteria deleteCriteria1 = new Criteria(Column.getColumn(tableName, "TEMPLATE_CATEGORY_ID"), (Object)FcExecuteActionConstants.bumTemplateCategoryIds, 8);
			deleteCriteria1 = deleteCriteria1.and(new Criteria(Column.getColumn(tableName, columnName), (Object)techId, 0));
			CommonUtil.getPersistence().delete(deleteCriteria1);
			
			ConsoleOut.println("Template configurations deleted for "+technicianText+" - "+techId);
			System.out.println("Template configurations deleted for "+technicianText+" - "+techId);
			
		} catch (Exception e) {
			ConsoleOut.println("exception while deleting configurations..please check the logs");
			e.printStackTrace();
			throw new Exception("exception while delegating template");
		}
		
	}
	
	/**
	 * Reads the layout's DOMAIN_NAME and TEMPLATE_CATEGORY_ID into a Properties object. A null or
	 * empty domain is left out, which callers read as all domains. Errors are printed, and
	 * whatever was collected so far is returned, possibly an empty object.
	 */
	public static Properties getLayoutProps(Long layoutId) {
		Properties props = new Properties();
		
		try {
			Criteria criteria = new Criteria(Column.getColumn("FcLayout", "LAYOUT_ID"), (Object)layoutId, 0);
	        DataObject dataObj = CommonUtil.getPersistence().get("FcLayout", criteria);
	        // getFirstRow picks the single row matching the layout id; for an unknown id the
	        // resulting exception is caught below.
	        Row row = dataObj.getFirstRow("FcLayout");
	        String domainName = (String)row.get("DOMAIN_NAME");
	        if(domainName != null && !"".equalsIgnoreCase(domainName)){
	        	props.put("DOMAIN_NAME", domainName);
	        }
			props.put("TEMPLATE_CATEGORY_ID", (Long)row.get("TEMPLATE_CATEGORY_ID"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return props;
	}
	
	/**
	 * Checks only the YYYY/MM/DD shape: four digits, a two-digit month from 01 to 12 and a
	 * two-digit day from 01 to 31. For example, 2024/07/15 passes, 2024/7/15 fails, and 2023/02/31
	 * also passes because month lengths are not checked.
	 */
	public static boolean validateDate(String value) {
		try {
			String regex = "^[0-9]{4}/(1[0-2]|0[1-9])/(3[01]|[12][0-9]|0[1-9])$";
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(value);
			if(matcher.matches()){
				return true;
			}else{
				return false;
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Prints one line per custom bulk-management template, in the form TemplateId(id) followed by
	 * its configuration text, and returns the ids in the same order. A query error is printed and
	 * yields the ids gathered so far.
	 */
	public static ArrayList<Long> listBulkMgmtTemplates(){
		ArrayList<Long> templatesList = new ArrayList<Long> ();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		try {
			Criteria criteria = new Criteria(Column.getColumn("FcLayout", "TEMPLATE_CATEGORY_ID"), (Object)FcExecuteActionConstants.bumTemplateCategoryIds, 8);
			criteria = criteria.and(new Criteria(Column.getColumn("FcLayout", "IS_CUSTOM_LAYOUT"), (Object)true, 0));
	        DataObject dataObj = CommonUtil.getPersistence().get("FcLayout", criteria);
	        Iterator it = dataObj.getRows("FcLayout");
	        while(it.hasNext()){
	        	Row r = (Row)it.next();
	        	Long layoutId = (Long)r.get("LAYOUT_ID");
	        	templatesList.add(layoutId);
	        	String layoutName = (String)r.get("LAYOUT_NAME");
	        	Long templateCategoryId = (Long)r.get("TEMPLATE_CATEGORY_ID");
	        	String domainName = (String)r.get("DOMAIN_NAME");
	        	String configString = getTemplateConfigurationAsString(layoutId,domainName,rb);
	        	ConsoleOut.println("TemplateId("+layoutId+") - "+configString);
	        }
	    } catch (Exception e) {
			e.printStackTrace();
	    }
		return templatesList;
	}
	
	/**
	 * Prints every technician with a bulk-management mapping and returns their login ids. The join
	 * with AaaLogin supplies the name and domain. The RESULT_DATA filter keeps one of the two rows
	 * that delegateTemplate writes per technician and category, so each template prints once.
	 */
	public static ArrayList<Long> listUserTechs(){
		ConsoleOut.println("List of user Technicians with Bulk Mgmt Template configurations");
		ArrayList<Long> techIdList = new ArrayList<Long> ();
		try {
			 AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			 SelectQuery query = new SelectQueryImpl(Table.getTable("FcHDTtoLayoutMapping"));
		        query.addJoin(new Join(Table.getTable("FcHDTtoLayoutMapping"), Table.getTable("AaaLogin"), new String[] { "LOGIN_ID" }, new String[] {"LOGIN_ID" }, 2));
		        query.addSelectColumn(Column.getColumn((String)null, "*"));
		        Criteria criteria = new Criteria(Column.getColumn("FcHDTtoLayoutMapping", "TEMPLATE_CATEGORY_ID"), (Object)FcExecuteActionConstants.bumTemplateCategoryIds, 8);
		        criteria = criteria.and(new Criteria(Column.getColumn("FcHDTtoLayoutMapping", "TYPE_OF_DATA"), (Object)DelegationUtil.RESULT_DATA, 0));
		        query.setCriteria(criteria); 
			    DataObject dataObject = CommonUtil.getPersistence().get(query);
				// Iterates the joined AaaLogin rows, then picks that technician's mapping rows out
				// of the same result; a technician mapped to several categories prints one line
				// per mapping.
				Iterator it = dataObject.getRows("AaaLogin");
				while(it.hasNext()){
					Row r = (Row)it.next();
					Long loginId = (Long)r.get("LOGIN_ID");
					techIdList.add(loginId);
					Iterator it1 = dataObject.getRows("FcHDTtoLayoutMapping",new Criteria(Column.getColumn("FcHDTtoLayoutMapping","LOGIN_ID"), loginId, 0));
					while(it1.hasNext()){
						Row r1 = (Row)it1.next();
						Long layoutId = (Long)r1.get("LAYOUT_ID");
						String techName = (String)r.get("NAME");
						String techDomainName = (String)r.get("DOMAINNAME");
						String domainName = (String)r1.get("DOMAIN_NAME");
						String configString = getTemplateConfigurationAsString(layoutId,domainName,rb);
				    	// Output example: TechnicianId(5) - DOMAIN\name - followed by the template
				    	// text from getTemplateConfigurationAsString.
				    	ConsoleOut.println("TechnicianId("+loginId+") - "+techDomainName+"\\"+techName+" - "+configString);
					}
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return techIdList;
	}
	
	/**
	 * Prints every group with a bulk-management mapping and returns their group ids. The group
	 * table gives the group's domain, and the OBJECT_GUID join reaches ADSMGroupGeneralDetails for
	 * its SAM_ACCOUNT_NAME. No TYPE_OF_DATA filter is used, since group mappings have one row
	 * each.
	 */
	public static ArrayList<Long> listGroupTechs(){
		ConsoleOut.println("List of Groups(Technicians) with Bulk Mgmt Template configurations");
		ArrayList<Long> techIdList = new ArrayList<Long> ();
		try {
			 AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			 SelectQuery query = new SelectQueryImpl(Table.getTable("FcHDTGroupToLayoutMapping"));
		        query.addJoin(new Join(Table.getTable("FcHDTGroupToLayoutMapping"), Table.getTable("ADMPGroupBasedHDT"), new String[] { "GROUP_ID" }, new String[] {"GROUP_ID" }, 2));
		        query.addJoin(new Join(Table.getTable("ADMPGroupBasedHDT"), Table.getTable("ADSMGroupGeneralDetails"), new String[] { "OBJECT_GUID" }, new String[] {"OBJECT_GUID" }, 2));
		        query.addSelectColumn(Column.getColumn((String)null, "*"));
		        Criteria criteria = new Criteria(Column.getColumn("FcHDTGroupToLayoutMapping", "TEMPLATE_CATEGORY_ID"), (Object)FcExecuteActionConstants.bumTemplateCategoryIds, 8);
		        query.setCriteria(criteria); 
			    DataObject dataObject = CommonUtil.getPersistence().get(query);
				Iterator it = dataObject.getRows("ADMPGroupBasedHDT");
				while(it.hasNext()){
					Row r = (Row)it.next();
					Long loginId = (Long)r.get("GROUP_ID");
					String objectGuid = (String)r.get("OBJECT_GUID");
					techIdList.add(loginId);
					Iterator it1 = dataObject.getRows("FcHDTGroupToLayoutMapping",new Criteria(Column.getColumn("FcHDTGroupToLayoutMapping","GROUP_ID"), loginId, 0));
					while(it1.hasNext()){
						Row r1 = (Row)it1.next();
						Long layoutId = (Long)r1.get("LAYOUT_ID");
						// The group's details row is found in the fetched result by the
						// OBJECT_GUID taken from the group row.
						Row r2 = dataObject.getRow("ADSMGroupGeneralDetails",new Criteria(Column.getColumn("ADSMGroupGeneralDetails","OBJECT_GUID"), objectGuid, 0));
						String techName = (String)r2.get("SAM_ACCOUNT_NAME");
						String techDomainName = (String)r.get("DOMAIN_NAME");
						String domainName = (String)r1.get("DOMAIN_NAME");
						String configString = getTemplateConfigurationAsString(layoutId,domainName,rb);
				    	ConsoleOut.println("GroupId("+loginId+") - "+techDomainName+"\\"+techName+" - "+configString);
					}
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return techIdList;
	}
	
	/**
	 * Renders a template as its layout name, its domain in parentheses and a list of the fields
	 * enabled for bulk modification. Each field is shown with its read-only mark and display
	 * value, and each entry ends with a semicolon. On any error it returns the empty string.
	 */
	public static String getTemplateConfigurationAsString(Long layoutId,String domainName,AdventNetResourceBundle rb) {
		String retString = "";
		try {
			FcFormDataContainer fcFormDataContainer = new FcFormDataContainer();
			FcLayout execLayout = null;
			if(domainName != null){
				execLayout = new FcLayout(layoutId, rb, domainName);
			}else{
				execLayout = new FcLayout(layoutId, rb);
			}
			fcFormDataContainer.init(execLayout);
			StringBuilder configString = new StringBuilder();
			Enumeration<FcLayoutField> e = fcFormDataContainer.elements();
			while(e.hasMoreElements()){
				FcLayoutField fcLayoutField = e.nextElement();
				// Only fields whose bulk-modification value is 2 appear, which matches the value
				// the customization steps write for enabled fields.
				if(fcLayoutField.getIsEnabledForBulkModification() == 2){
					configString.append(fcLayoutField.getAttribDisplayText()+"(");
					if(fcLayoutField.getIsReadOnly()){
						configString.append("Read-Only field with -");
					}
					String fieldValueString = fcLayoutField.getIComponent().getRuleFieldListDisplayValue(fcLayoutField, rb,false);
					// Strips the strong tags and turns line breaks into commas. For example,
					// <strong>Yes</strong><br>No becomes Yes,No.
					configString.append(fieldValueString.replaceAll("<strong>", "").replaceAll("</strong>", "").replaceAll("<br>", ","));
					configString.append(");");
				}
			}
			// A null or empty domain is shown with the localized all-domains text.
			if(domainName == null || domainName.equals("")){
				domainName = rb.getString("admp.mgmt.fc_layout_common.all_domains");
			}
			retString = execLayout.getLayoutName()+"("+domainName+") - "+configString;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retString;
	}
}

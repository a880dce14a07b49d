/*
 * Keeps a fixed set of editable JSON settings files, each tied to a numeric id, a directory, file
 * names and a JSON schema, and serves them to an admin editor. A save runs in this order: comment
 * lines and line breaks are stripped, the text is checked against the file's schema, the file is
 * created if absent, the parsed form is written, and the in-memory state that depends on that file
 * is reloaded. Reads return the raw file text with an empty flag or a size warning instead. Which
 * files a caller may see depends on the current user's credential. A separate method builds a text
 * report of running queues, tasks, archive flags and Elasticsearch index health, writes it to the
 * log and returns it.
 */
package com.calvodex.o365.server.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.o365.server.alert.AlertListener;
import com.calvodex.o365.server.archive.ArchiveUtil;
import com.calvodex.o365.server.audit.AuditHandler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.JSONUtil;
import com.calvodex.o365.server.configuration.AzureADTenantConfiguration;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.delegation.HDTRoleHandler;
import com.calvodex.o365.server.management.ManagementThreadPool;
import com.calvodex.o365.server.msrestapi.Environment;
import com.calvodex.o365.server.powershell.NativeExecutionQueue;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.calvodex.o365.server.profiles.ProfileJob;
import com.calvodex.o365.server.reports.ReportsThreadPool;
import com.calvodex.o365.server.reports.listener.AbstractListener;
import com.calvodex.o365.server.util.FeatureUtil;
import com.calvodex.o365.server.util.FileUtil;
import com.calvodex.o365.server.util.UserAgentUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.cluster.health.ClusterHealthStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomOptionsHandler {
	
	/**
	 * Shared by the read, write and report paths; only failures and the finished report are logged
	 * through it.
	 */
	private static Logger logger = Logger.getLogger("O365Logger");
	
	/**
	 * Each constant binds an id from 1 to 8 to a customizable file name, an optional synced file
	 * name, an optional default file name, a directory and the schema that validateJSON checks
	 * saves against. The directory is built from the server.home system property when the enum
	 * initializes. If that property is unset then, string concatenation puts the text null at the
	 * start of every path. The schema's top-level "type" must be "object" or "array", because
	 * validateJSON picks its parse path from it.
	 */
	public enum CustomOptionFiles {
		
		/**
		 * An object schema whose nested objects are checked through their own "properties". Saving
		 * this file triggers the longest chain of reloads in resetStaticContent. Its default file
		 * has a different name from the customizable one.
		 */
		EXECUTION_POLICY(1, "ExecutionPolicy.json", null, "DefaultExecutionPolicy.json",
						System.getProperty("server.home") + File.separator + "conf" + File.separator + "o365",
						new JSONObject("""
										{
										    "type": "object",
										    "properties": {
										        "GLOBAL_DATA": {
										            "type": "object",
										            "properties": {
										                "CONTENT_SEARCH_MAX_LIMIT": {
										                    "type": "number"
										                }
										            }
										        },
										        "EXO_MAX_SESSIONS": {
										            "type": "object",
										            "properties": {
										                "regex[A-Za-z0-9]+([.A-Za-z]*)$": {
										                    "type": "number"
										                }
										            }
										        },
										        "SHOW_PROFILE_JOB": {
										            "type": "boolean"
										        },
										        "EXO_MODULE": {
										            "type": "boolean"
										        },
										        "EXO_VERSION": {
										            "type": "string"
										        },
										        "CUSTOM_PROFILE_GENERATION_ENABLED": {
										            "type": "boolean"
										        },
										        "DEBUG_MODE": {
										            "type": "boolean"
										        },
										        "AUDIT_FRAGMENT_HOURS": {
										            "type": "number"
										        },
										        "REST_API_CONNECTION_TIMEOUT": {
										            "type": "number"
										        },
										        "DISABLE_OAUTH_LOGIN": {
										            "type": "boolean"
										        },
										        "FORCE_EXO_MODULE": {
										            "type": "boolean"
										        },
										        "MANDATE_EXO_MODULE": {
										            "type": "boolean"
										        },
										        "INITIATE_FULL_SYNC": {
										            "type": "boolean"
										        },
										        "HDT_CREATION_MODE": {
										            "type": "number"
										        },
										        "REST_API_READ_TIMEOUT": {
										            "type": "number"
										        },
										        "REST_API_WRITE_TIMEOUT": {
										            "type": "number"
										        },
										        "CLEAN_REPORT_GENERATION_DATA": {
										            "type": "boolean"
										        },
										        "SUPPORT_CERT_AUTH_FOR_EXO": {
										            "type": "boolean"
										        },
										        "XLS_ENABLED": {
										            "type": "boolean"
										        },
										        "ON_DEMAND_AUTOMATION_EXECUTION": {
										            "type": "boolean"
										        }
										    }
										}
							            """)),
		/**
		 * Has neither a synced nor a default file name, so getDefaultFilePath falls back to the
		 * customizable name in the same directory. On save, the parsed text is handed straight to
		 * Environment.loadEnvironment rather than being re-read from disk.
		 */
		AZURE_ENVIRONMENTS(2, "AzureEnvironmentsCustom.json", null, null, 
					   System.getProperty("server.home") + File.separator + "conf",
					   new JSONObject("""
										{
										  "type": "object",
										  "properties": {
										    "AzureGermanyCloud": {
										      "type": "object",
										      "properties": {
										        "TOKEN_PROVIDER": {
										          "type": "string"
										        },
										        "EXO_RPS_CONNECTION_URI": {
										          "type": "string"
										        },
										        "LOGIN": {
										          "type": "string"
										        },
										        "MANAGEMENT_ENDPOINT": {
										          "type": "string"
										        },
										        "EXO_RPS_ENDPOINT": {
										          "type": "string"
										        },
										        "PORTAL_ENDPOINT": {
										          "type": "string"
										        },
										        "AZURE_AD": {
										          "type": "string"
										        },
										        "MS_GRAPH": {
										          "type": "string"
										        }
										      }
										    },
										    "AzureUSGovernment": {
										      "type": "object",
										      "properties": {
										        "TOKEN_PROVIDER": {
										          "type": "string"
										        },
										        "EXO_RPS_CONNECTION_URI": {
										          "type": "string"
										        },
										        "LOGIN": {
										          "type": "string"
										        },
										        "MANAGEMENT_ENDPOINT": {
										          "type": "string"
										        },
										        "EXO_RPS_ENDPOINT": {
										          "type": "string"
										        },
										        "PORTAL_ENDPOINT": {
										          "type": "string"
										        },
										        "AZURE_AD": {
										          "type": "string"
										        },
										        "MS_GRAPH": {
										          "type": "string"
										        }
										      }
										    },
										    "AzureCloud": {
										      "type": "object",
										      "properties": {
										        "TOKEN_PROVIDER": {
										          "type": "string"
										        },
										        "EXO_RPS_CONNECTION_URI": {
										          "type": "string"
										        },
										        "LOGIN": {
										          "type": "string"
										        },
										        "MANAGEMENT_ENDPOINT": {
										          "type": "string"
										        },
										        "EXO_RPS_ENDPOINT": {
										          "type": "string"
										        },
										        "PORTAL_ENDPOINT": {
										          "type": "string"
										        },
										        "AZURE_AD": {
										          "type": "string"
										        },
										        "MS_GRAPH": {
										          "type": "string"
										        }
										      }
										    },
										    "AzureChinaCloud": {
										      "type": "object",
										      "properties": {
										        "TOKEN_PROVIDER": {
										          "type": "string"
										        },
										        "EXO_RPS_CONNECTION_URI": {
										          "type": "string"
										        },
										        "LOGIN": {
										          "type": "string"
										        },
										        "MANAGEMENT_ENDPOINT": {
										          "type": "string"
										        },
										        "EXO_RPS_ENDPOINT": {
										          "type": "string"
										        },
										        "PORTAL_ENDPOINT": {
										          "type": "string"
										        },
										        "AZURE_AD": {
										          "type": "string"
										        },
										        "MS_GRAPH": {
										          "type": "string"
										        }
										      }
										    }
										  }
										}
							            """)),
		/**
		 * Nests arrays of objects two levels deep under app_scope_and_roles. The object and array
		 * checks in JSONUtil are applied to each level through "items" and "properties".
		 */
		AAD_CONFIGURATION(3, "AADConfigurationCustom.json", null, "AADConfiguration.json", 
					  System.getProperty("server.home") + File.separator + "conf",
					  new JSONObject("""
										{
										  "type": "object",
										  "properties": {
										    "usgov_dod_client_id": {
										      "type": "string"
										    },
										    "after_config_redirect_to": {
										      "type": "string"
										    },
										    "version": {
										      "type": "number"
										    },
										    "client_id": {
										      "type": "string"
										    },
										    "app_scope_and_roles": {
										      "type": "object",
										      "properties": {
										        "default": {
										          "type": "array",
										          "items": {
										            "type": "object",
										            "properties": {
										              "resourceAppId": {
										                "type": "string"
										              },
										              "resourceAccess": {
										                "type": "array",
										                "items": {
										                  "type": "object",
										                  "properties": {
										                    "id": {
										                      "type": "string"
										                    },
										                    "type": {
										                      "type": "string"
										                    }
										                  }
										                }
										              }
										            }
										          }
										        },
										        "AzureGermanyCloud": {
										          "type": "array",
										          "items": {
										            "type": "object",
										            "properties": {
										              "resourceAppId": {
										                "type": "string"
										              },
										              "resourceAccess": {
										                "type": "array",
										                "items": {
										                  "type": "object",
										                  "properties": {
										                    "id": {
										                      "type": "string"
										                    },
										                    "type": {
										                      "type": "string"
										                    }
										                  }
										                }
										              }
										            }
										          }
										        },
										        "AzureChinaCloud": {
										          "type": "array",
										          "items": {
										            "type": "object",
										            "properties": {
										              "resourceAppId": {
										                "type": "string"
										              },
										              "resourceAccess": {
										                "type": "array",
										                "items": {
										                  "type": "object",
										                  "properties": {
										                    "id": {
										                      "type": "string"
										                    },
										                    "type": {
										                      "type": "string"
										                    }
										                  }
										                }
										              }
										            }
										          }
										        }
										      }
										    },
										    "usgov_client_id": {
										      "type": "string"
										    },
										    "grant_type": {
										      "type": "string"
										    },
										    "account_role_templates": {
										      "type": "array",
										      "items": {
										        "type": "string"
										      }
										    },
										    "china_client_id": {
										      "type": "string"
										    },
										    "scope": {
										      "type": "string"
										    },
										    "stages": {
										      "type": "array",
										      "items": {
										        "type": "object",
										        "properties": {
										          "STAGE": {
										            "type": "string"
										          },
										          "DISPLAY_KEY": {
										            "type": "string"
										          },
										          "IGNORE_ERROR": {
										            "type": "boolean"
										          },
										          "BREAK_ON_FAILURE": {
										            "type": "boolean"
										          },
										          "VISIBLE": {
										            "type": "boolean"
										          }
										        }
										      }
										    },
										    "app_role_templates": {
										      "type": "array",
										      "items": {
										        "type": "string"
										      }
										    },
										    "redirect_uri": {
										      "type": "array",
										      "items": {
										        "type": "string"
										      }
										    },
										    "germany_client_id": {
										      "type": "string"
										    }
										  }
										}
							            """)),
		/**
		 * The only schema whose top-level type is "array". For this file, validateJSON passes the
		 * "items" object and the "uniqueKeys" list, here MODULE, to the array check. On save, only
		 * the session configuration is reset.
		 */
		SESSION_CONFIGURATION(4, "SessionConfiguration.json", null, null, 
					  System.getProperty("server.home") + File.separator + "conf",
					  new JSONObject("""
										{
										    "type": "array",
										    "items": {
										        "type": "object",
										        "properties": {
										            "MODULE": {
										                "type": "string",
										                "enum": [
										                    "AUDIT",
										                    "REPORT",
										                    "MANAGEMENT",
										                    "OBJECT_REPORT",
										                    "AUDIT_REPORT",
										                    "AUDIT2"
										                ]
										            },
										            "MAX_LIMIT": {
										                "type": "number"
										            },
										            "MIN_LIMIT": {
										                "type": "number"
										            },
										            "regexMAX_LIMIT_([1]?[0-9]|20)?$": {
										                "type": "number"
										            }
										        },
										        "required": [
										            "MODULE"
										        ]
										    },
										    "uniqueKeys": [
										        "MODULE"
										    ]
										}
							            """)),
		/**
		 * No case in resetStaticContent handles this file, so a save writes it and reloads
		 * nothing; any reader picks the change up only by reading the file again.
		 */
		PROFILE_GENERATION(5, "ProfileGeneration.json", null, null, 
					  System.getProperty("server.home") + File.separator + "conf",
					  new JSONObject("""
										{
										    "type": "object",
										    "properties": {
										        "GENERATE_PROFILES": {
										            "uniqueKeys": [
										                "PROFILE_NAME",
										                "TENANT_NAME"
										            ],
										            "type": "array",
										            "items": {
										                "type": "object",
										                "properties": {
										                    "START_TIME": {
										                        "format": "date",
										                        "pattern": "yyyy-MM-dd HH:mm:ss",
										                        "type": "string"
										                    },
										                    "END_TIME": {
										                        "format": "date",
										                        "pattern": "yyyy-MM-dd HH:mm:ss",
										                        "type": "string"
										                    },
										                    "PROFILE_NAME": {
										                        "type": "string",
										                        "enum": [
										                            "AZURE_AD_USER",
										                            "AZURE_AD_PASSWORD",
										                            "AZURE_AD_LICENSE",
										                            "AZURE_ACCOUNT_LOGON",
										                            "AZURE_STS_LOGON",
										                            "AZURE_AD_GROUP",
										                            "AZURE_AD_ROLE_ADMINISTRATION",
										                            "AZURE_AD_APP_ADMINISTRATION",
										                            "EXCHANGE_ACTIVITY",
										                            "CONNECTOR",
										                            "MAILFLOW",
										                            "ACCEPTED_DOMAINS",
										                            "REMOTE_DOMAINS",
										                            "MANAGEMENT_ROLES",
										                            "ROLE_ASSIGNMENT_POLICY",
										                            "ROLE_ENTRY",
										                            "ROLE_GROUP",
										                            "ROLE_SCOPE",
										                            "PARTNER_APP",
										                            "ROLE_ASSIGNMENT",
										                            "SHARING",
										                            "PUBLIC_FOLDER",
										                            "SITE_MAILBOX",
										                            "FEDERATION",
										                            "HYBRID",
										                            "MAILBOX",
										                            "MAILBOX_CONFIG",
										                            "MAILBOX_PERMISSION",
										                            "OUTLOOK_APPS",
										                            "CALENDAR",
										                            "CLUTTER",
										                            "FOCUSSED_INBOX",
										                            "INBOX_RULE",
										                            "USER_PHOTO",
										                            "MISCELLANEOUS_MBX",
										                            "EX_USER",
										                            "MAIL_CONTACT",
										                            "GROUP",
										                            "CAS_MAILBOX_SETTINGS",
										                            "MOBILE_DEVICE",
										                            "OWA",
										                            "TEXT_MSGING",
										                            "PUBLIC_FOLDER_MIGRATION",
										                            "MAILBOX_MOVE",
										                            "ADVANCED_THREAT_PROTECTION",
										                            "ANTI_MALWARE",
										                            "ANTI_SPAM",
										                            "DK_IDENTIFIED_MAILS",
										                            "MBX_JUNK_CONFIG",
										                            "UM_AUTO_ATTENDANT",
										                            "UM_CALL_ANSWERING_RULE",
										                            "UM_DIAL_PLAN",
										                            "UM_HUNT_GROUP",
										                            "UM_IP_GATEWAY",
										                            "UM_MAILBOX",
										                            "UM_MAILBOX_PIN",
										                            "UM_MAILBOX_POLICY",
										                            "UM_PROMPT_MANAGEMENT",
										                            "CONNECTED_ACCOUNTS",
										                            "ORGANIZATION",
										                            "PUBLIC_FOLDER_SYNC",
										                            "MAIL_TRACE",
										                            "DETAILED_MALWARE_MATCHES",
										                            "DETAILED_SPAM_MATCHES",
										                            "DETAILED_DLP_POLICY_MATCHES",
										                            "DETAILED_TRANSPORT_RULE_MATCHES",
										                            "EOP_AUDITING",
										                            "EOP_CONTENT",
										                            "EOP_DLP",
										                            "EOP_EDISCOVERY",
										                            "EOP_PRESERVATION_POLICY",
										                            "EOP_SECURITY",
										                            "EOP_USER_AND_GROUP",
										                            "ComplianceDLPExchange",
										                            "ComplianceDLPSharePoint",
										                            "DataCenterSecurityCmdlet",
										                            "EDISCOVERY_ACTIVITY",
										                            "ADVANCED_EDISCOVERY_ACTIVITIES",
										                            "OD_FILE_FOLDER_ACTIVITIES",
										                            "OD_SHARING_ACTIVITIES",
										                            "OD_SYNC_ACTIVITIES",
										                            "SH_FILE_FOLDER_ACTIVITIES",
										                            "SH_SHARING_ACTIVITIES",
										                            "SH_SYNC_ACTIVITIES",
										                            "SH_SITE_ADMINISTRATION",
										                            "SH_LIST_ACTIVITIES",
										                            "SH_LABELING_ACTIVITIES",
										                            "SWAY",
										                            "MICROSOFT_TEAMS",
										                            "MICROSOFT_TEAMS_SETTINGS_OPERATION",
										                            "POWER_BI",
										                            "YAMMER_USER_ACTIVITIES",
										                            "YAMMER_CONFIGURATION_ACTIVITIES",
										                            "STREAMS_GENERAL",
										                            "STREAM_VIDEO_ACTIVITIES",
										                            "STREAM_GROUP_CHANNEL_ACTIVITIES",
										                            "FORMS_ACTIVITIES",
										                            "POWER_APPS_ACTIVITIES",
										                            "POWER_AUTOMATE_ACTIVITIES",
										                            "AZURE_AD_POLICY",
										                            "AZURE_AD_DEVICE",
										                            "AZURE_AD_DIRECTORY_MANAGEMENT",
										                            "OD_SITE_ADMINISTRATION",
										                            "OD_LIST_ACTIVITIES"
										                        ]
										                    },
										                    "TENANT_NAME": {
										                        "type": "string"
										                    },
										                    "ENABLED": {
										                        "type": "boolean"
										                    }
										                }
										            }
										        },
										        "GENERATION_ENABLED": {
										            "type": "boolean"
										        }
										    }
										}
							            """
					  )),
		/**
		 * The only constant with a synced file name. getFile(String) can therefore find it under
		 * either LicenseSKUDetails.json or SyncedSKUDetails.json, and getSyncedFilePath gives a
		 * real name only for it.
		 */
		LICENSE_SKU_DISPLAY_VALUES(6, "LicenseSKUDetails.json", "SyncedSKUDetails.json", "DefaultLicenseSKUDetails.json", 
					   System.getProperty("server.home") + File.separator + "conf" + File.separator + "o365",
					   new JSONObject("""
										{
										    "type": "object",
										    "properties": {
										        "regex[A-Za-z0-9_-]+": {
										            "type": "string"
										        }
										    }
										}
							            """)),
		/**
		 * Saving rebuilds the user agent parser object through UserAgentUtil. Each parser list
		 * declares "matcher" as its unique key.
		 */
		USER_PARSER_CONFIGURATION(7, "UserUAPatterns.json", null, "DefaultUAPatterns.json",
				System.getProperty("server.home") + File.separator + "conf" + File.separator + "o365",
				new JSONObject("""
									{
									    "type": "object",
									    "properties": {
									        "ua_search-mapping": {
									            "type": "object",
									            "properties": {
									                "regex[(\\\\s)A-Za-z0-9_-]+": {
									                    "type": "string"
									                }
									            }
									        },
									        "user_agent_parsers": {
									            "uniqueKeys": [
									                "matcher"
									            ],
									            "type": "array",
									            "items": {
									                "type": "object",
									                "properties": {
									                    "matcher": {
									                        "type": "string"
									                    },
									                    "family_replacement": {
									                        "type": "string"
									                    },
									                    "v1_replacement": {
									                        "type": "string"
									                    },
									                    "v2_replacement": {
									                        "type": "string"
									                    }
									                }
									            }
									        },
									        "os_parsers": {
									            "uniqueKeys": [
									                "matcher"
									            ],
									            "type": "array",
									            "items": {
									                "type": "object",
									                "properties": {
									                    "matcher": {
									                        "type": "string"
									                    },
									                    "os_replacement": {
									                        "type": "string"
									                    },
									                    "os_v1_replacement": {
									                        "type": "string"
									                    },
									                    "os_v2_replacement": {
									                        "type": "string"
									                    }
									                }
									            }
									        },
									        "device_parsers": {
									            "uniqueKeys": [
									                "matcher"
									            ],
									            "type": "array",
									            "items": {
									                "type": "object",
									                "properties": {
									                    "matcher": {
									                        "type": "string"
									                    },
									                    "matcher_flag": {
									                        "type": "string"
									                    },
									                    "device_replacement": {
									                        "type": "string"
									                    }
									                }
									            }
									        }
									    }
									}
						            """)),
		/**
		 * Id 8 is the one file whose listing depends on FeatureUtil.isAppIntegrationEnable(). It
		 * is also the only file getFiles offers to a user who has the TP_INTEGRATION delegation
		 * but is not the default admin.
		 */
		APP_INTEGRATION(8, "AppIntegrationConfig.json", null, null, 
				System.getProperty("server.home") + File.separator + "conf",
				new JSONObject("""
									{
									  "type": "object",
									  "properties": {
									    "regex[A-Za-z0-9_-]+": {
									      "type": "object",
									      "properties": {
									        "regex[A-Za-z0-9_-]+": {
									          "type": "object",
									          "properties": {
									            "FILTER_FIELD": {
									              "type": "string"
									            },
									            "FILTER_VALUE": {
									              "type": "string"
									            },
									            "ATTRIBUTES": {
									              "type": "object",
									              "properties": {
									                "regex[A-Za-z0-9_-]+": {
									                  "type": "string"
									                }
									              }
									            }
									          }
									        }
									      }
									    }
									  }
									}
						            """));

		/**
		 * Filled once in the static block below. Ids outside 1 to 8 are absent, so getFile(int)
		 * returns null for them. getCustomizableFilePath(int) then fails with a
		 * NullPointerException instead of returning a path.
		 */
		private static final Map<Integer, CustomOptionFiles> LOOKUP = new HashMap<>();
		/**
		 * Holds one {FILE_ID, FILE_NAME} object per visible file, in declaration order. It is
		 * built once when the enum initializes, so the app integration feature flag is read a
		 * single time. A later change to the flag does not add or remove id 8 here. getFiles
		 * returns this same array instance to every default admin.
		 */
		private static JSONArray files = new JSONArray();
		
		/**
		 * The six fields below are set only by the constructor and never reassigned.
		 * syncedFileName and defaultFileName stay null for constants that pass null.
		 */
		private int fileId;
		private String customizableFileName;
		private String syncedFileName;
		private String defaultFileName;
		private String filePath;
		private JSONObject fileSchema;
		
		static {
			// An enum's static block runs after every constant has been constructed, so values()
			// already holds all eight entries here.
			for (CustomOptionFiles c : CustomOptionFiles.values()) {
				LOOKUP.put(c.getFileId(), c);
				// Every id except 8 is listed unconditionally. Id 8 is listed only if the feature
				// check passes at this moment. For example, with the feature off, files holds
				// seven entries with ids 1 to 7.
				if (c.getFileId() != 8) {
					files.put(new JSONObject().put("FILE_ID", c.getFileId()).put("FILE_NAME", c.getCustomizableFileName()));
				} else if (FeatureUtil.isAppIntegrationEnable()) {
					files.put(new JSONObject().put("FILE_ID", c.getFileId()).put("FILE_NAME", c.getCustomizableFileName()));
				}
			}
		}
		
		/**
		 * Stores the arguments unchanged. The schema is expected to already be a parsed
		 * JSONObject; a malformed schema literal would already have failed when the constant was
		 * created.
		 */
		private CustomOptionFiles(int id, String customizableFile, String syncedFile, String defaultFile, String path, JSONObject schema) {
			fileId = id;
			customizableFileName = customizableFile;
			syncedFileName = syncedFile;
			defaultFileName = defaultFile;
			filePath = path;
			fileSchema = schema;
		}
		
		/**
		 * Reads the current user's id from AuthUtil up to three times and picks one of three
		 * results. A user with the TP_INTEGRATION delegation who is not the default admin gets a
		 * new one-element array holding only id 8, if app integration is enabled. The default
		 * admin gets the shared files array, even if also delegated, because the first test
		 * excludes default admins. Everyone else gets null, so callers must handle a null result.
		 */
		public static JSONArray getFiles () {
			if(HDTRoleHandler.isActionDelegatedForUser(AuthUtil.getUserCredential().getUserId(),"TP_INTEGRATION") && FeatureUtil.isAppIntegrationEnable() && !RoleHandler.isDefaultAdmin(AuthUtil.getUserCredential().getUserId())) {
				return new JSONArray().put(new JSONObject().put("FILE_ID", APP_INTEGRATION.getFileId())
						.put("FILE_NAME", APP_INTEGRATION.getCustomizableFileName()));
			}else if(RoleHandler.isDefaultAdmin(AuthUtil.getUserCredential().getUserId())) {
				return files;
			}else {
				return null;
			}
		}
		
		/**
		 * Plain map lookup; null for any id not declared above.
		 */
		public static CustomOptionFiles getFile(int id) {
			return LOOKUP.get(id);
		}
		
		/** The file whose customizable (user edited) or synced file has this name; null when none has. */
		public static CustomOptionFiles getFile(String fileName) {
			for (CustomOptionFiles file : values()) {
				// The comparison ignores case. Constants are tried in declaration order and the
				// first match wins. A null synced name never matches, because
				// equalsIgnoreCase(null) is false. A null fileName skips every constant and ends
				// at the final return null.
				if (fileName != null && (fileName.equalsIgnoreCase(file.getCustomizableFileName()) || fileName.equalsIgnoreCase(file.getSyncedFileName()))) {
					return file;
				}
			}
			return null;
		}
		
		public int getFileId() {
			return fileId;
		}
		
		public String getCustomizableFileName() {
			return customizableFileName;
		}
		
		public String getSyncedFileName() {
			return syncedFileName;
		}
		
		public String getDefaultFileName() {
			return defaultFileName;
		}
		
		public String getFilePath() {
			return filePath;
		}
		
		/**
		 * Joins the directory, the platform separator and the customizable name. For example, id 4
		 * gives <server.home>/conf/SessionConfiguration.json on a system whose separator is a
		 * slash.
		 */
		public static String getCustomizableFilePath(int id) {
			CustomOptionFiles file = LOOKUP.get(id);
			return file.getFilePath() + File.separator + file.getCustomizableFileName();
		}
		
		public String getCustomizableFilePath() {
			return getFilePath() + File.separator + getCustomizableFileName();
		}
		
		public String getSyncedFilePath() {
			return getFilePath() + File.separator + getSyncedFileName();
		}
		
		/**
		 * Uses the default file name when one is set, otherwise the customizable one. For example,
		 * EXECUTION_POLICY resolves to conf/o365/DefaultExecutionPolicy.json, while
		 * SESSION_CONFIGURATION resolves to conf/SessionConfiguration.json, the same path as its
		 * customizable file.
		 */
		public String getDefaultFilePath() {
			return getFilePath() + File.separator + ((getDefaultFileName() != null) ? getDefaultFileName() : getCustomizableFileName());
		}
		
		/**
		 * Returns the constant's own schema object, the one validateJSON reads its "type",
		 * "properties", "items", "required" and "uniqueKeys" from.
		 */
		public JSONObject getSchema() {
			return fileSchema;
		}
	}
	
	/**
	 * Passes the result through unchanged, including null for users allowed no files.
	 */
	public static JSONArray getFiles() {
		return CustomOptionFiles.getFiles();
	}
	
	@SuppressWarnings("unlikely-arg-type")
	public static JSONObject getFileContent(int file_id) {
		JSONObject fileContent = new JSONObject();
		String filePath = CustomOptionFiles.getCustomizableFilePath(file_id);
		JSONObject content = new JSONObject();
		String error = null;
		try {
			File file = new File(filePath);
			// A missing file is reported through eSTATUS rather than as empty content.
			// saveFileContent creates the file on the first save.
			if(file.exists()) {
				String data = FileUtil.fileToString(filePath, true, true);
				// Converts bytes to megabytes as a float and warns only above 2. For example,
				// 3,145,728 bytes is 3.0, so MESSAGE becomes "Unusual File size: 3.0MB (appx)".
				// Exactly 2,097,152 bytes gives 2.0, which is not greater than 2, so there is no
				// message. The warning is added next to DATA; the content is still returned.
				if((file.length() / (1024 * 1024.0f)) > 2) {
					content.put("MESSAGE", "Unusual File size: "+String.format("%.1f", file.length() / (1024 * 1024.0f))+"MB (appx)");
				}
				// An empty file yields IS_EMPTY true and no DATA key, so the caller must check
				// IS_EMPTY before reading DATA.
				if(data.isEmpty()) {
					content.put("IS_EMPTY", true);
				} else {
					content.put("DATA", data);
				}
			} else {
				error = "File does not exist. It will be created on saving the content";
			}
			
		} catch (Exception e) {
			// Any exception from reading or measuring the file ends here. The caller sees a fixed
			// error text; the cause is only in the log.
			logger.log(Level.SEVERE, "CustomOptionsHandler -> Exception in getting file content: ",e);
			error = "Error getting file content";
		}
		if(error != null) {
			fileContent.put("eSTATUS", error);
		} else {
			fileContent.put("CONTENT", content);
		}
		return fileContent;
	}
	
	public static String removeCommentLines(String content) {
		// Removes lines starting with the comment operator, then all line breaks and tabs
		return content.replaceAll("(?m)^\\s*//.*", "").replaceAll("[\n\r\t]", "");
	}
	
	public static JSONObject validateJSON(int file_id, String data) {
		JSONObject result = new JSONObject();
		try {
			// Empty text counts as valid and yields an empty parsedData. saveFileContent then
			// writes an empty file and reloads with an empty string. A null data throws a
			// NullPointerException here, which the generic catch below turns into an error entry.
			if(!data.isEmpty()) {
				CustomOptionFiles file = CustomOptionFiles.getFile(file_id);
				JSONObject fileSchema = file.getSchema();
				String fileType = fileSchema.getString("type");
				// An object schema passes its "properties" and its optional top-level "required"
				// list to the object check. An array schema passes its "items", an empty string
				// and its optional "uniqueKeys" to the array check. Every schema declared above is
				// one of these two types.
				if(fileType.equalsIgnoreCase("object")) {
					JSONObject object = new JSONObject(data);
					JSONUtil.objectSchemaValidation(fileSchema.getJSONObject("properties"), object, fileSchema.optJSONArray("required"));
					// parsedData is the JSONObject re-serialized by org.json, not the submitted
					// text. What gets saved is therefore compact, with no original spacing.
					result.put("parsedData", object.toString());
				} else if(fileType.equalsIgnoreCase("array")) {
					JSONArray array = new JSONArray(data);
					JSONUtil.arraySchemaValidation(fileSchema.getJSONObject("items"), array, "", fileSchema.optJSONArray("uniqueKeys"));
					result.put("parsedData", array.toString());
				}
			} else {
				result.put("parsedData","");
			}
		} catch (JSONException je) {
			result.put("error", "Invalid JSON Format: "+je.getMessage().split(" at")[0]);
		} catch (Exception e) {
			// Any other exception, such as one thrown by the schema checks in JSONUtil, is
			// reported with its message as is.
			result.put("error", e.getMessage());
		}
		// isValid is always present and is true exactly when no error key was added.
		// saveFileContent relies on it to choose between writing and reporting.
		result.put("isValid", !(result.has("error")));
		return result;
	}
	
	public static JSONObject saveFileContent(int file_id, String content) {
		JSONObject status = new JSONObject();
		// The path lookup and comment stripping run outside the try block. An unknown id or a null
		// content string therefore throws to the caller instead of returning eSTATUS.
		String filePath = CustomOptionFiles.getCustomizableFilePath(file_id);
		// Stripping runs before validation, so lines whose first non-blank characters are // are
		// allowed in the editor but never reach the parser. For example, "{\n  // note\n  \"A\":
		// true\n}" becomes "{  \"A\": true}".
		String data =  CustomOptionsHandler.removeCommentLines(content);
		try {
			JSONObject validationResult = validateJSON(file_id, data);
			if(validationResult.getBoolean("isValid")) {
				// Only a missing file is created, through FileUtil with the constant's directory
				// and customizable name, before the write.
				if(!(new File(filePath).exists())) {
					CustomOptionFiles file = CustomOptionFiles.getFile(file_id);
					FileUtil.createFile(file.getFilePath(), file.getCustomizableFileName());
				}
				// Writes the re-serialized parsedData, so comments, line breaks and formatting
				// typed in the editor are not kept on disk.
				FileUtil.writeToFile(filePath, validationResult.getString("parsedData"));
				// The reload runs only after the write returned. If the write throws, nothing is
				// reloaded. If the reload throws, the new file is already on disk, yet the caller
				// gets the write error text in eSTATUS.
				CustomOptionsHandler.resetStaticContent(file_id, validationResult.getString("parsedData"));
				status.put("sSTATUS", "File saved successfully!");
			} else {
				status.put("eSTATUS", validationResult.getString("error"));
			}
		} catch (Exception e) {
			// Failures from validation, file creation, writing or reloading all land here with one
			// fixed message.
			logger.log(Level.SEVERE, "CustomOptionsHandler -> Exception in writing content to file: ",e);
			status.put("eSTATUS", "Error in writing content to file");
		}
		return status;
	}
	
	/**
	 * Maps the saved file to the reload that depends on it. Switching on a null constant, as
	 * getFile returns for an unknown id, throws a NullPointerException. PROFILE_GENERATION and
	 * APP_INTEGRATION reach the default branch and reload nothing.
	 */
	public static void resetStaticContent(int file_id, String content) {
		CustomOptionFiles file = CustomOptionFiles.getFile(file_id);
		switch (file) {
			case AZURE_ENVIRONMENTS:
				// new JSONObject("") would throw, so empty content is turned into an empty object
				// before loading. content is the already validated parsedData from
				// saveFileContent.
				JSONObject environment = content.isEmpty() ? new JSONObject() : new JSONObject(content);
				Environment.loadEnvironment(environment);
				break;
			case EXECUTION_POLICY:
				// One save of this file resets six separate holders in this order. A new setting
				// read from this file and held in memory elsewhere needs its own reset call added
				// to this list to take effect without a restart.
				ProductHandler.resetExecutionPolicy();
				O365CredentialProvider.resetCredentials();
				PSNativeHandler.resetCanUseEXOModuleStatus();
				Office365Handler.resetRestApiEnabledStatus();
				AuditHandler.resetIsProfileCustomizationEnabled();
				ProfileJob.resetShowJob();
				break;
			case AAD_CONFIGURATION:
				AzureADTenantConfiguration.resetConfigProps();
				break;
			case SESSION_CONFIGURATION:
				PSNativeHandler.resetSessionConfig();
				break;
			case LICENSE_SKU_DISPLAY_VALUES:
				DataHandler.loadLicenseSKUsToDisplayValues();
				break;
			case USER_PARSER_CONFIGURATION:
				UserAgentUtil.createUserAgentParserObject();
			default:
				break;
		}
	}
	
	/**
	 * Unboxes logQueueInfo, so passing null throws a NullPointerException at the first test. The
	 * same flag controls both the queue line and the per-index table. Only the Elasticsearch part
	 * is inside a try block; an exception from any earlier status call reaches the caller, and no
	 * report is logged.
	 */
	public static String getSessionStats(Boolean logQueueInfo) {
		// Several parts of the report are written twice: once from the list of indices to the log
		// with "&nbsp;" turned into spaces, and once returned with the entities left in.
		// Information about the PowerShell sessions goes only to the log, through logSessionInfo,
		// and is not part of the returned string.
		StringBuilder stringBuilder = new StringBuilder();
		O365CredentialProvider.logSessionInfo(true);
	    if(logQueueInfo) {
	    	stringBuilder.append("\nQueue Info ::"+NativeExecutionQueue.getQueueInfo());
	    }
	    // The following lines each call a different status source once and append one labelled
	    // line. For example, a report with logQueueInfo false starts with "\nReports collecting
	    // data ::".
	    stringBuilder.append("\nReports collecting data ::"+ReportsThreadPool.getRunningReports());
	    stringBuilder.append("\nReports in queue ::"+AbstractListener.getRunningReportString());
	    stringBuilder.append("\nTasks executing ::"+ManagementThreadPool.getRunningTasks(true));
	    stringBuilder.append("\nTasks in queue ::"+ManagementThreadPool.getRunningTasks(false));
	    stringBuilder.append("\nProfiles collecting data ::"+com.calvodex.o365.server.profiles.listener.AbstractListener.getProfilesCollectingData());
	    stringBuilder.append("\nProfiles in queue ::"+com.calvodex.o365.server.profiles.listener.AbstractListener.getProfilesInQueue());
	    stringBuilder.append("\nReport Status :: isArchiveSupportedReportsRunning - "+ReportsThreadPool.isArchiveSupportedReportsRunning());
	    stringBuilder.append("\nProfile Status :: isAuditCollectingData - "+ com.calvodex.o365.server.profiles.listener.AbstractListener.isAuditCollectingData());
	    stringBuilder.append("\nAlert Status :: isAlertRunning - "+AlertListener.isAlertRunning);
	    stringBuilder.append("\nArchiving Status :: isArchiveWaitingForNativeQueue - "+ArchiveUtil.isArchiveWaitingForNativeQueue+" ; isMigratingData - "+ArchiveUtil.isMigratingData
	    		+" ; isDataArchiveInProgress - "+ArchiveUtil.isDataArchiveInProgress()+" ; isArchiveToFileInProgress - "+ArchiveUtil.isArchiveToFileInProgress());
	    
	    try {
        	// The index section runs only after ProductHandler.isESInitCompleted is set. Before
        	// that, a single "Elasticsearch not started" line replaces it.
        	if(ProductHandler.isESInitCompleted) {
        		List<String> redIndices = new ArrayList<>();
                List<String> yellowIndices = new ArrayList<>();
                List<String> greenIndices = new ArrayList<>();
                // Lists every index matching o365* and asks for the health of each separately,
                // passing its lower-cased name. An index whose status is none of RED, YELLOW or
                // GREEN is counted in the total but goes into none of the three lists.
                List<String> indices = ESHandler.getIndices("o365*");
                for (String index : indices) {
                	ClusterHealthStatus status = ESHandler.getIndicesHealth(new String[]{index.toLowerCase()});
                	if(status == ClusterHealthStatus.RED) {
                		redIndices.add(index);
                	} else if(status == ClusterHealthStatus.YELLOW) {
                		yellowIndices.add(index);
                	} else if(status == ClusterHealthStatus.GREEN) {
                		greenIndices.add(index);
                	}
                }
                // Counts are printed in the order red, green, yellow. Only the red and yellow
                // names are listed; green names appear only in the per-index table. For example, 5
                // indices with 1 red, 1 yellow and 3 green print "Total Indices :: 5" and then
                // counts 1, 3 and 1.
                stringBuilder.append("\nTotal Indices :: "+ indices.size() + "  \nRed Indices :: "+redIndices.size()
                						+" \nGreen Indices :: "+greenIndices.size()+" \nYellow Indices :: "+yellowIndices.size());
                stringBuilder.append("\nRed Indices :: "+redIndices);
                stringBuilder.append("\nYellow Indices :: "+yellowIndices);
                // The per-index table is built only when logQueueInfo is true. It costs one more
                // stats request per index on top of the health requests above.
                if(logQueueInfo) {
                	// Columns are separated with non-breaking space entities, while the header
                	// uses plain spaces. In the log both read the same, for example "o365_x
                	// -------  GREEN  -------  120  -------  <size>".
                	String delimiter = "&nbsp;&nbsp;-------&nbsp;&nbsp;";
                	stringBuilder.append("\n");
                	stringBuilder.append("\n");
                	stringBuilder.append("Index ------- Status ------- Docs Count ------- Customized Size");
                	for(String index : indices) {
                		// The status is taken from the lists built above rather than asked for
                		// again. Any index in neither the green nor the red list is shown as
                		// YELLOW, including one whose status fit none of the three.
                		ClusterHealthStatus s = greenIndices.contains(index) ? ClusterHealthStatus.GREEN : redIndices.contains(index) ? ClusterHealthStatus.RED : ClusterHealthStatus.YELLOW;
                		// Each row needs DOCS_COUNT and SIZE_IN_BYTES as long values from the
                		// stats object. If either is missing, a JSONException ends the table at
                		// that row, and the outer catch logs it while keeping the rows already
                		// added.
                		JSONObject obj = ESHandler.getIndicesStats(index);
                		stringBuilder.append("\n");
                		stringBuilder.append(index+delimiter+s.name()+delimiter+obj.getLong("DOCS_COUNT")
                						   +delimiter+DataHandler.getUICustomizedSize(obj.getLong("SIZE_IN_BYTES")));
                	}
                }
        	} else {
        		stringBuilder.append("\nElasticsearch not started");
        	}
        } catch (Exception e) {
            // Failures in the index section are only logged. The report still goes out with every
            // line appended before the failure; a failure during the health loop means no index
            // counts at all.
            logger.log(Level.SEVERE, "Unexpected error occurred while checking index status", e);
        }
        // Logs the whole report once with the entities replaced by spaces, then returns the
        // unreplaced text, so the caller and the log see the same lines with different spacing
        // marks.
        logger.info(stringBuilder.toString().replace("&nbsp;", " "));
		return stringBuilder.toString();
	}
	
}

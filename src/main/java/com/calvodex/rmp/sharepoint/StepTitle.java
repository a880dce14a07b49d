/*
 * Lists the steps shown for SharePoint backup and restore jobs, each carrying three i18n keys for
 * its running, success and failed text. Constants built with a single key reuse it for all three
 * states, so their text does not change with the outcome.
 */
package com.calvodex.rmp.sharepoint;

public enum StepTitle
	{
		BACKUP_JOB_STARTED("rmp.sharepoint.step.backup_job_started"),
		LICENSE_VERIFICATION("rmp.sharepoint.step.license_verification"),
		CONNECTING_REPOSITORY("rmp.sharepoint.step.connectiing_repository_running", "rmp.sharepoint.step.connectiing_repository_success", "rmp.sharepoint.step.connectiing_repository_failed"),
		CONNECTING_REPOSITORY_QUEUED("rmp.sharepoint.step.connectiing_repository_queued_running", "rmp.sharepoint.step.connectiing_repository_queued_success", "rmp.sharepoint.step.connectiing_repository_queued_failed"),
		INSUFFICIENT_STORAGE_SPACE("rmp.sharepoint.step.insufficeint_storage_space"),
		CONNECTING_ORGANIZATION("rmp.sharepoint.step.connecting_organization_running", "rmp.sharepoint.step.connecting_organization_success", "rmp.sharepoint.step.connecting_organization_failed"),
		ENUMERATING_SITES("rmp.sharepoint.step.enumerating_sites_running", "rmp.sharepoint.step.enumerating_sites_success", "rmp.sharepoint.step.enumerating_sites_failed"),
		BACKUP_SITE_COLLECTION_QUEUED("rmp.sharepoint.step.backup_site_collection_queued_running", "rmp.sharepoint.step.backup_site_collection_queued_success", "rmp.sharepoint.step.backup_site_collection_queued_failed"),
		BACKING_UP_SITE_COLLECTION("rmp.sharepoint.step.backing_up_site_collection_running", "rmp.sharepoint.step.backing_up_site_collection_success", "rmp.sharepoint.step.backing_up_site_collection_failed"),
		/**
		 * The failed key is empty here and in the other queued steps written this way, so
		 * failedTitle holds an empty string rather than a message key.
		 */
		BACKUP_SITE_QUEUED("rmp.sharepoint.step.backup_site_queued_running", "rmp.sharepoint.step.backup_site_queued_success", ""),
		BACKING_UP_SITE("rmp.sharepoint.step.backing_up_site_running", "rmp.sharepoint.step.backing_up_site_success", "rmp.sharepoint.step.backing_up_site_failed"),
		BACKING_UP_TEAMS("rmp.sharepoint.step.backing_up_teams_running", "rmp.sharepoint.step.backing_up_teams_success", "rmp.sharepoint.step.backing_up_teams_failed"),
		BACKUP_TEAMS_QUEUED("rmp.sharepoint.step.backup_teams_queued_running", "rmp.sharepoint.step.backup_teams_queued_success", ""),
		RESTORE_JOB_STARTED("rmp.sharepoint.step.restore_job_started"),
		RESTORING_SITE_COLLECTION_DATA_QUEUED("rmp.sharepoint.step.restoring_site_collection_data_queued_running", "rmp.sharepoint.step.restoring_site_collection_data_queued_success", ""),
		RESTORING_SITE_COLLECTION_DATA("rmp.sharepoint.step.restoring_site_collection_data_running", "rmp.sharepoint.step.restoring_site_collection_data_success", "rmp.sharepoint.step.restoring_site_collection_data_failed"),
		CREATING_SUBSITES("rmp.sharepoint.step.creating_subsites_running", "rmp.sharepoint.step.creating_subsites_success", "rmp.sharepoint.step.creating_subsites_failed"),
		/**
		 * The failed key repeats the running key, so a failed queued restore shows the same text
		 * as the running state.
		 */
		RESTORING_SITE_QUEUED("rmp.sharepoint.step.restoring_site_queued_running", "rmp.sharepoint.step.restoring_site_queued_success", "rmp.sharepoint.step.restoring_site_queued_running"),
		RESTORING_SITE_TO_LIST_QUEUED("rmp.sharepoint.step.restoring_site_to_list_queued_running", "rmp.sharepoint.step.restoring_site_to_list_queued_success", ""),
		RESTORING_SITE("rmp.sharepoint.step.restoring_site_running", "rmp.sharepoint.step.restoring_site_success", "rmp.sharepoint.step.restoring_site_failed"),
		RESTORING_SITE_TO_LIST("rmp.sharepoint.step.restoring_site_to_list_running", "rmp.sharepoint.step.restoring_site_to_list_success", "rmp.sharepoint.step.restoring_site_to_list_failed");

		/**
		 * Public and non-final, so any code can reassign a title. Each enum constant exists once,
		 * so such a change affects every later use of that step.
		 */
		public String runningTitle, successTitle, failedTitle;

		/**
		 * Used when a step's text differs by outcome; arguments come in running, success, failed
		 * order.
		 */
		private StepTitle(String runningTitle, String successTitle, String failedTitle)
			{
				this.runningTitle = runningTitle;
				this.successTitle = successTitle;
				this.failedTitle = failedTitle;
			}

		/**
		 * Used for single-message steps such as BACKUP_JOB_STARTED; all three fields receive the
		 * same key.
		 */
		private StepTitle(String runningTitle)
			{
				this.runningTitle = runningTitle;
				this.successTitle = runningTitle;
				this.failedTitle = runningTitle;
			}
	}

package com.calvodex.rmp.sharepoint;

import org.json.JSONArray;

/**
 * Messages shown under a backup or restore step. A message is stored as a JSON array whose first
 * element is the i18n key and whose other elements are the MessageFormat arguments
 * ({0}, {1}, ...), which SPRestoreUtil.parseJSONToString turns back into text.
 *
 * The two repository keys are the ones used elsewhere in the product for the same failures. The
 * other keys follow the rmp.sharepoint.step naming of StepTitle; the resource bundles are not
 * in the repository, so they cannot be checked here.
 */
public enum StepMessage
	{
		CONNECTING_REPOSITORY_FAILED("rmp.sharepoint.backup.repository_connection_failed"),
		CONNECTING_METAREPOSITORY_FAILED("rmp.admin.dm.meta_repository_connection_failed"),
		SITE_COLLECTION_NOT_PRESENT("rmp.sharepoint.step.message.site_collection_not_present"),
		NO_CHANGES_FOUND("rmp.sharepoint.step.message.no_changes_found"),
		/** {0} transferred items count, {1} transferred size. */
		TRANSFERRED_ITEMS_SIZE_WITH_COUNT("rmp.sharepoint.step.message.transferred_items_size_with_count"),
		RESTORE_WAS_INTERRUPTED("rmp.sharepoint.step.message.restore_was_interrupted"),
		/** {0} repository name. */
		REPOSITORY_IN_USE("rmp.sharepoint.step.message.repository_in_use"),
		/** {0} the low disk watermark, {1} repository name. */
		DISK_FREE_SPACE("rmp.sharepoint.step.message.disk_free_space"),
		/** {0} the low disk watermark, {1} repository name. */
		REPO_DISK_FREE_SPACE("rmp.sharepoint.step.message.repo_disk_free_space");

		/** The i18n key of the message. */
		public final String message;

		private StepMessage(String message)
			{
				this.message = message;
			}

		/**
		 * A new array holding the key followed by the arguments; callers may append more
		 * arguments to it.
		 */
		public JSONArray getJSONArray(Object... args)
			{
				// The key is always element 0, so the arguments start at index 1 and fill {0}, {1}
				// and so on.
				JSONArray array = new JSONArray().put(message);
				// A null varargs array, from a single null passed as Object[], yields the key
				// alone.
				if (args != null)
					{
						for (Object arg : args)
							{
								// A null argument is stored as empty text, so the arguments after
								// it keep their {n} positions.
								array.put(arg == null ? "" : arg);
							}
					}
				return array;
			}
	}

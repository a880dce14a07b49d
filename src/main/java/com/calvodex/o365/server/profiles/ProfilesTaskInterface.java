package com.calvodex.o365.server.profiles;

import org.json.JSONObject;

/**
 * A profile's data collection task, started by the profiles task pool: it is given the profile's
 * properties to run with and the job that shows its progress.
 */
public interface ProfilesTaskInterface {

	/** Starts collecting with the profile's properties. */
	void executeTask(JSONObject profileProps);

	/** The job that shows the collection's progress. */
	void setProfileJob(ProfileJob profileJob);
}

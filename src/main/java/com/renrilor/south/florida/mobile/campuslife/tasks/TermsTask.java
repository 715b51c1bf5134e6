/*
 * Two background tasks fetch data from a course service: TermsTask loads the list of terms and
 * sorts it with ScoreComparator, and InstitutionTask loads institution details and remembers the
 * institution name. Both send the shared AuthCredentials instance with the request, wait up to
 * three times AppConfig.requestTimeout, and on a 401 reply log the user out through
 * CommonUtil.logoutIfAuthenticated, using the context given to the constructor.
 */
package com.renrilor.south.florida.mobile.campuslife.tasks;

import android.content.Context;

import com.campus.app.core.DateParser;
import com.campus.app.core.storage.PropertyStore;
import com.campus.app.AppConfig;
import com.c.a.courses.Institution;
import com.c.a.courses.Request;
import com.c.a.courses.Response;
import com.c.a.courses.Terms;
import com.c.a.courses.AuthCredentials;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.ResponseStatus;
import com.renrilor.south.florida.mobile.campuslife.SortUtils.ScoreComparator;

import java.util.Arrays;
import java.util.Hashtable;

public class TermsTask extends ProgressTask
{

	private String baseUrl;
	protected Context context;
	private boolean activeOnly = false;
	
	public TermsTask(Context context, String baseUrl, boolean activeOnly)
	{
		this.context = context;
		// loadTerms appends "Y" or "N" to this prefix, so a base of "x" becomes "x/terms/Y" when
		// only active terms are wanted.
		this.baseUrl = baseUrl + "/terms/";
		this.activeOnly = activeOnly;
	}

	/**
	 * Returns the sorted terms, an empty array when the reply holds none, or null on any failure,
	 * 401 included.
	 */
	protected Terms.Term[] loadTerms(Object... params)
	{
		if (!CommonUtils.isBlank(baseUrl))
		{
			String activev = "N";
			if (activeOnly) activev = "Y";
			String actualURL = baseUrl.trim() + activev;
			Request request = new Request(actualURL, AuthCredentials.getInstance());
			long timeout = AppConfig.requestTimeout * 3L;

			Response response = ResponseStatus.fetchResponse(request, timeout);
			if (response != null)
			{
				if (!response.isError())
				{

					Terms terms = Terms.wrap(response.getModel());
					Terms.Term[] results;
					if (terms != null && terms.getTerms().length > 0)
					{
						results = terms.getTerms();
						Arrays.sort(results, new ScoreComparator());
					}
					else
					{
						results = new Terms.Term[0];
					}

					return results;
				}
				else
				{
					// Clears the password both in the persisted store and in memory, flags a first
					// launch when an update is available, and logs out without reporting an error.
					if (response.getStatusCode() == 401)
					{
						// credentials were rejected: forget the stored password and log out
						PropertyStore.getInstance().setProperty("com.dub.app.auth_password", null);
						AuthCredentials.getInstance().setPassword(null);

						if (PushNotificationStateStore.isUpdateAvailable) PushNotificationStateStore.isFirstLaunch = true;
						CommonUtil.logoutIfAuthenticated(context);
						return null;
					}
					else reportProgress("error");	
				}
			}
			else 
			{
				// A null response is reported the same way as an error status.
				reportProgress("error");
			}
		}
		return null;
	}

	@Override
	protected Terms.Term[] doInBackground(Object[] params)
	{
		return loadTerms(params);
	}

	public static class InstitutionTask extends ProgressTask
	{

		private String baseUrl;
		private Context context;

		public InstitutionTask(Context context, String baseUrl)
		{
			this.context = context;
			this.baseUrl = baseUrl;
		}

		/**
		 * Returns the wrapped institution even when no name is found; returns null when the
		 * request fails or wrap yields nothing.
		 */
		protected Institution loadInstitution(Object... params)
		{
			String actualURL = baseUrl + "/institutionDetails";
			Request request = new Request(actualURL, AuthCredentials.getInstance());
			long timeout = AppConfig.requestTimeout * 3L;

			Response response = ResponseStatus.fetchResponse(request, timeout);
			if (response != null)
			{
				if (!response.isError())
				{
					Institution institution = Institution.wrap(response.getModel());

					if (institution != null)
					{
						// The name is nested: parseData("institution") gives a table whose own
						// "institution" key holds the string.
						Hashtable institutionName = (Hashtable) institution.parseData("institution");
						if (institutionName != null)
						{
							String value = (String) institutionName.get("institution");
							if (!CommonUtils.isBlank(value))
							{
								// Only a non-blank name overwrites the in-memory selection and the
								// stored property, so a blank value keeps the previous one.
								PushNotificationStateStore.selectedCourseId = value;
								PropertyStore.getInstance().setProperty("com.dub.app.vanilla.enrollment_institution", value);
							}
						}
					}
					else
					{
						// Logs the raw body with the URL; the null institution is still returned.
						DateParser.logError("Error: " + response.getRawBody() + "\nFrom: " + actualURL);
					}

					return institution;
				}
				else
				{
					if (response.getStatusCode() == 401)
					{
						CommonUtil.logoutIfAuthenticated(context);
					}
					else
					{
						// Every non-401 error status is logged with this message and the URL,
						// while a null response falls through to return null without logging.
						String logMessage = "Timed out waiting for a response from the network.";
						logMessage += "\nFrom: " + actualURL;
						DateParser.logError(logMessage);
					}
				}
			}
			return null;
		}

		@Override
		protected Institution doInBackground(Object[] params)
		{
			return loadInstitution(params);
		}
	}
}

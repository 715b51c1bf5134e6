/*
 * Fetches grades for every cached course section across all terms, one concurrent request per
 * section on a TaskExecutor. The results are collected in submission order into
 * PushNotificationStateStore.itemCache, keyed by section id. Redirect following depends on whether
 * itemCache held results from an earlier run, so the cache is cleared only after all requests are
 * submitted. A 401 logs the user out and stops collection. One grades count update event is posted
 * if any non-empty grade list was stored.
 */
package com.renrilor.south.florida.mobile.campuslife.tasks;

import android.content.Context;

import com.campus.app.AppConfig;
import com.c.a.courses.AuthCredentials;
import com.c.a.courses.Courses;
import com.c.a.courses.Courses.CourseEntry;
import com.c.a.courses.GradeList;
import com.c.a.courses.Request;
import com.c.a.courses.Response;
import com.campus.app.analytics.Analytics;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.ResponseStatus;
import com.renrilor.south.florida.mobile.campuslife.TaskExecutor;
import com.renrilor.south.florida.mobile.campuslife.common.NotificationCounter.CountUpdateEvent;
import com.renrilor.south.florida.mobile.campuslife.common.model.MenuCache;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.CoursesScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.contracts.Dismissible;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Load grades from server in background and store in cache
 */
public class GradesTask extends ProgressTask<Object, Object, Object> {

	protected String baseUrl;
	protected boolean refresh;
	private Context context;
	protected String sortOrder;
	/**
	 * Optional; null with the five-argument constructor, and dismissed in onPostExecute.
	 */
	private Dismissible callback;

	public GradesTask(Context context, String baseUrl, boolean cached, boolean refresh, String sortOrder) {
		super();

		this.context = context;
		this.baseUrl = baseUrl;
		this.refresh = refresh;
	    this.sortOrder = sortOrder;
	}
	public GradesTask(Context context, String baseUrl, boolean cached, boolean refresh, String sortOrder, Dismissible callback) {
		super();

		this.context = context;
		this.baseUrl = baseUrl;
		this.refresh = refresh;
	    this.sortOrder = sortOrder;
	    this.callback = callback;
	}


	@Override
	@SuppressWarnings("unchecked")
	protected Object doInBackground(Object... params) {

	    // When logged out, nothing is fetched and itemCache keeps its old contents.
	    if (! CommonUtil.isLoggedIn()) return null;

		boolean fetchedNewData = false;

		TaskExecutor executor = new TaskExecutor();

		List<Future> futures = new ArrayList<Future>();
		
		Iterable<String> termindexes = CoursesScreen.getUnsortedTermKeys();
		
		for (final String termindex : termindexes){
			List<Courses.CourseEntry> cachedCourseEntries = (List<Courses.CourseEntry>) MenuCache.getEntries(termindex); 

			if (cachedCourseEntries == null ) continue;

			if (CommonUtils.isBlank(this.baseUrl)) continue;

            // Check if we need to follow redirects
            boolean doFollowRedirects = !PushNotificationStateStore.itemCache.isEmpty();
			
	        for (final CourseEntry entry :  cachedCourseEntries){
	        	if (entry == null) continue;
				final String secId = entry.getSectionId();
				
				if (CommonUtils.isBlank(secId)) continue;
				final String termCode = entry.getSectionTerm();
				
	        	Callable<Response> callableTask = new Callable<Response>(){
	            	public Response fetch() {
	        			// For example, baseUrl "base" gives base/<section>/grades?termcode=<term>,
	        			// with both ids percent-encoded.
	        			String url = baseUrl.trim() + "/" + CommonUtils.percentEncode(secId) + "/grades?termcode=" + CommonUtils.percentEncode(termCode);

	    	            Request request = new Request(url.trim());
	    	            AuthCredentials crd = AuthCredentials.getInstance();
	    	            request.setCallback(crd);
                        request.setFollowRedirects(doFollowRedirects); 

	    	            Response response = ResponseStatus.fetchResponse(request, AppConfig.timeout * 3L); // longer timeout
	    	            
                        if (response != null){
                            // The section id rides in the error-message field, which the
                            // collecting loop uses as the cache key.
                            response.setErrorMessage(secId);
                        }
	    	            return response;
	            	}
	            	@Override
	            	public Response call(){
	            		return fetch();
	            	}
	        	};
	        	futures.add(executor.submit(callableTask));
			}   
		}
		
		// After this clear, only sections with non-empty grades in this run have entries.
		PushNotificationStateStore.itemCache.clear();
		
        for (Future f : futures){
        	Response resp;
			try {
				// An exception from any future ends collection, so later sections are never
				// stored.
				resp = (Response) f.get();
			} catch (Exception e) {
				com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
				break;
			}
           
			if (resp == null){
    			continue;
    		}
        	
        	// A 401 logs out and stops the loop. Sections already stored stay cached.
        	if (resp.getStatusCode() == 401){
				// Not authorized to view this content
				CommonUtil.logoutIfAuthenticated(context);
        		break;
        	}
        	        	
        	if (resp.isError()){
        		continue;
        	}
        	
        	String key = resp.getErrorMessage();
        	if (key == null) continue;
        	
			GradeList list = GradeList.wrap(resp.getModel());
			// A null or empty grade list is neither stored nor counted as new data.
			if (list == null || list.getGrades().length == 0) continue;
			
        	fetchedNewData = true;

			PushNotificationStateStore.itemCache.put(key, list);
        }
        
        if (fetchedNewData){
        	// At most one event is posted per run.
        	EventBus.getDefault().post(new CountUpdateEvent(Analytics.gradesModule));
        }
		
		return null;
	}
	@Override
	protected void onPostExecute(Object result) {
		// This runs after doInBackground whatever its result, including when the user was logged
		// out.
		if(this.callback != null){
			this.callback.dismiss();
		}
	}
}

/*
 * Fetches the discussions of every cached course section across all terms for a logged-in user,
 * running one request per section on a TaskExecutor. It then waits on the results in submission
 * order. Each usable result is put into PushNotificationStateStore.loadResultsByKey under its
 * section id, and a string of discussion ids is saved per section in PropertyStore. Whether
 * requests follow redirects depends on whether that map still held results from an earlier run, so
 * the map is cleared only after every request has been submitted. A 401 logs the user out and ends
 * collection. One count update event is posted if any section was stored.
 */
package com.renrilor.south.florida.mobile.campuslife.tasks;

import android.content.Context;

import com.campus.app.AppConfig;
import com.campus.app.core.storage.PropertyStore;
import com.c.a.courses.AuthCredentials;
import com.c.a.courses.Courses;
import com.c.a.courses.Courses.CourseEntry;
import com.c.a.courses.Discussions;
import com.c.a.courses.Discussions.Discussion;
import com.c.a.courses.Request;
import com.c.a.courses.Response;
import com.campus.app.analytics.Analytics;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.NotificationCounter;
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

public class DiscussionKeysTask extends ProgressTask<Object, Object, Object>{

	private Context context;
	protected String baseUrl;
	protected boolean refresh;
	protected String sortOrder;
	/**
	 * Optional; null when the five-argument constructor is used. It is dismissed in onPostExecute
	 * once the background work ends.
	 */
	private Dismissible callback;
	

	public DiscussionKeysTask(Context context, String baseUrl, boolean cached, boolean refresh, String sortOrder) {
		super();
		this.context = context;
	    this.baseUrl = baseUrl;	    
	    this.refresh = refresh;	    
	    this.sortOrder = sortOrder;
	}
	public DiscussionKeysTask(Context context, String baseUrl, boolean cached, boolean refresh, String sortOrder, Dismissible callback) {
		super();
		this.context = context;
	    this.baseUrl = baseUrl;	    
	    this.refresh = refresh;	    
	    this.sortOrder = sortOrder;
	    this.callback = callback;
	}

	    @SuppressWarnings("unchecked")
	protected Discussions loadDiscussions(Object... params) {
			
	    	// When logged out, nothing is fetched and no event is posted, but onPostExecute still
	    	// runs and dismisses the callback.
	    	if ( ! CommonUtil.isLoggedIn() ) return null;
	    	
			boolean fetchedNewData = false;

			
			TaskExecutor executor = new TaskExecutor();
			
			List<Future> futures = new ArrayList<Future>();
			Iterable<String> termindexes = CoursesScreen.getUnsortedTermKeys();
			
			for (final String termindex : termindexes){
				List<Courses.CourseEntry> cachedCourseEntries = (List<Courses.CourseEntry>) MenuCache.getEntries(termindex); 

				if (cachedCourseEntries == null ) continue;

				// A blank baseUrl skips every term, so no requests are made and no event is
				// posted.
				if (CommonUtils.isBlank(this.baseUrl)) continue;


                // Check if we need to follow redirects
                boolean doFollowRedirects = !PushNotificationStateStore.loadResultsByKey.isEmpty();

				
				// doFollowRedirects is read while the map still holds the previous run's results,
				// so every term gets the same value: true only if an earlier run stored something.
				for (final CourseEntry entry :  cachedCourseEntries){										
					if (entry == null) continue;
					final String secId = entry.getSectionId();

					if (CommonUtils.isBlank(secId)) continue;
					final String termCode = entry.getSectionTerm();
					
					Callable<Response> callableTask = new Callable<Response>(){
		            	public Response fetch() {
		        			
		    	            // Both the section id and the term code are percent-encoded before
		    	            // joining. For example, baseUrl "base" gives
		    	            // base/<section>/discussions2?termcode=<term>.
		    	            String url = baseUrl.trim() + "/" + CommonUtils.percentEncode(secId) + "/discussions2?termcode=" +
		    	            		CommonUtils.percentEncode(termCode);
		    	            
		    	            Request request = new Request(url.trim());
		    	            AuthCredentials crd = AuthCredentials.getInstance();
		    	            request.setCallback(crd);
                            request.setFollowRedirects(doFollowRedirects); 

                            // The wait for a response is three times AppConfig.timeout.
                            Response response = ResponseStatus.fetchResponse(request, AppConfig.timeout * 3L); // longer timeout

                            
                            if (response != null){
                                // The section id is carried in the response's error-message field
                                // because the collecting loop only sees futures and reads its map
                                // key back from there.
                                response.setErrorMessage(secId);
                            }

		    	            return response;
		            	}
		            	@Override
		            	public Response call(){
		            		return fetch();
		            	}
		        	};
		        	
		        	// Futures are kept in submission order, and the loop below waits on them in
		        	// that same order.
		        	futures.add(executor.submit(callableTask));
				}   
			}
			
	        // Old results are dropped only after all submissions. A section that fails in this run
	        // is therefore left with no entry rather than its previous one.
	        PushNotificationStateStore.loadResultsByKey.clear();
	        
	        for (Future f : futures){
	        	Response resp;
				try {
					// get blocks until that section's request finishes. An exception ends
					// collection, so results of later futures are never read or stored.
					resp = (Response) f.get();
				} catch (Exception e) {
					com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
					break;
				}
	           
				if (resp == null){
	    			continue;
	    		}
	        	
	        	// A 401 logs out and stops the loop. Sections stored before it stay in the map,
	        	// and fetchedNewData still triggers the event.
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
	        	
	    		Discussions discussions = Discussions.wrap(resp.getModel());

	    		// The section is stored before its array is checked, so a section with zero
	    		// discussions still gets a map entry.
	    		PushNotificationStateStore.loadResultsByKey.put(key, discussions);
	    		
	            //Compute and save keys
	    		Discussion[] discussionArray = discussions.getDiscussions();
	    		
	            if (discussionArray != null && discussionArray.length > 0 ){

	            	String discussionIds = "";
 		            for ( Discussion discussion : discussionArray ) {
 		            	// The id string starts empty and is rebuilt by appendUniqueIds for each
 		            	// discussion in array order.
 		            	discussionIds = NotificationCounter.appendUniqueIds( discussion, discussionIds) ;
	            	}
			
 		            // Save key locally
					if (!CommonUtils.isBlank(discussionIds)){
						PropertyStore ps = PropertyStore.getInstance();
						// For section "S1" the property key is "discussionKeys_S1". A blank id
						// string writes nothing, so any earlier saved value for that section
						// stays.
						String prefKey = "discussionKeys_" + key;
	            		ps.setProperty(prefKey, discussionIds);
					}
	            }
		        
	            // This is set for every non-error response with a key, even one with no
	            // discussions.
	            fetchedNewData = true;		        	
	        }
	        
	        if (fetchedNewData){
	        	EventBus.getDefault().post(new CountUpdateEvent(Analytics.discussionsModule));
	        }	
			
			return null;
	        
	}
	    
    /**
     * Fetch discussions and save their keys
     */
	@Override
	protected Object doInBackground(Object[] params) {
		// The result is always null; the work lives in the shared map and the saved properties.
		return loadDiscussions(params);
	}

	
	@Override
	protected void onPostExecute(Object result) {
		if(this.callback != null){
			this.callback.dismiss();
		}
	}

}

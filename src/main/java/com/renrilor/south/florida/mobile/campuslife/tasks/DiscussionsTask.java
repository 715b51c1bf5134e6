/*
 * Fetches the discussion feed of each cached course section one request at a time. It sorts each
 * feed by the configured order and stores it in PushNotificationStateStore.announcementArraysByKey
 * under the section id. Before the first term that has cached courses, it decides whether to
 * follow redirects from whether that map is non-empty, then clears it. Every section gets an empty
 * placeholder before its request, so a failed or empty fetch leaves an empty array. Count update
 * events are posted per stored section and per term, and onPostExecute dismisses the optional
 * callback.
 */
package com.renrilor.south.florida.mobile.campuslife.tasks;

import android.content.Context;

import com.campus.app.AppConfig;
import com.c.a.courses.AuthCredentials;
import com.c.a.courses.Courses;
import com.c.a.courses.Courses.CourseEntry;
import com.c.a.courses.Feed;
import com.c.a.courses.Feed.FeedEntry;
import com.c.a.courses.Request;
import com.c.a.courses.Response;
import com.campus.app.analytics.Analytics;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.ResponseStatus;
import com.renrilor.south.florida.mobile.campuslife.common.NotificationCounter.CountUpdateEvent;
import com.renrilor.south.florida.mobile.campuslife.common.model.MenuCache;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.CoursesScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.contracts.Dismissible;
import com.renrilor.south.florida.mobile.campuslife.SortUtils.AscendingDateComparator;
import com.renrilor.south.florida.mobile.campuslife.SortUtils.DescendingDateComparator;

import org.greenrobot.eventbus.EventBus;

import java.util.Arrays;
import java.util.List;

public class DiscussionsTask extends ProgressTask<Object, Object, Object>{

	private Context context;
	protected String baseUrl;
	protected boolean refresh;
	protected String sortOrder;
	private Dismissible callback;

	public DiscussionsTask(Context context, String baseUrl, boolean cached, boolean refresh, String sortOrder) {
		super();
		this.context = context;
	    this.baseUrl = baseUrl;	    
	    this.refresh = refresh;	    
	    this.sortOrder = sortOrder;
	}	
	public DiscussionsTask(Context context, String baseUrl, boolean cached, boolean refresh, String sortOrder, Dismissible callback) {
		super();
		this.context = context;
	    this.baseUrl = baseUrl;	    
	    this.refresh = refresh;	    
	    this.sortOrder = sortOrder;
	    this.callback = callback;
	}


	
    /**
     * Spaces are removed and the text lowercased before matching. For example, "Newest to Oldest"
     * becomes "newesttooldest" and sorts descending. Descending is tested first because
     * "descending" also contains "ascending". A blank or unmatched order leaves the array in
     * server order. The array is sorted in place.
     */
    protected void sortEntries(FeedEntry[] entries){
        // Check the sort order
        if ( (! CommonUtils.isBlank(sortOrder))){
            String sortby = sortOrder.replace(" ", "");
            if (sortby.toLowerCase().contains("descending") || sortby.toLowerCase().contains("newesttooldest")) {
                DescendingDateComparator comp = new DescendingDateComparator();
                Arrays.sort(entries, comp );
            } else if (sortby.toLowerCase().contains("ascending") || sortby.toLowerCase().contains("oldesttonewest")){
                AscendingDateComparator comp = new AscendingDateComparator();
                Arrays.sort(entries, comp  );
            }
        }
    }


    /**
     * Fetch discussions for the cached courses of every term
     */
	@SuppressWarnings("unchecked")
	@Override
	protected Object doInBackground(Object... params) {
		
		// When logged out, no request is made and the map is not cleared.
		if ( ! CommonUtil.isLoggedIn() ) return null;
		
		Iterable<String> termindexes = CoursesScreen.getUnsortedTermKeys();
		boolean doFollowRedirects = false;
		boolean cleared = false;
		
		for (String termindex : termindexes){
			List<CourseEntry> cachedCourseEntries = (List<Courses.CourseEntry>) MenuCache.getEntries(termindex); 
			
			
			if (cachedCourseEntries == null ) continue;
			// A blank baseUrl skips every term, so the map is left as it was.
			if (CommonUtils.isBlank(baseUrl)) continue;


            // Check if we need to follow redirects
            // The map is cleared once, for the first term that has cached courses, so sections
            // of every term keep their results.
            if (!cleared) {
                // If every term lacks cached entries, this block never runs and the old results
                // remain.
                doFollowRedirects = !PushNotificationStateStore.announcementArraysByKey.isEmpty();
                PushNotificationStateStore.announcementArraysByKey.clear();
                cleared = true;
            }

            for (CourseEntry entry :  cachedCourseEntries){

				String secId = entry.getSectionId();
				
				if (CommonUtils.isBlank(secId)) continue;
				
				// This uses the "/discussions" endpoint, with the section id and term code
				// percent-encoded.
				String url = baseUrl.trim() + "/" + CommonUtils.percentEncode(secId) + "/discussions?termcode=" +
						CommonUtils.percentEncode(entry.getSectionTerm());

                // The empty placeholder means the section has an entry even if its request fails,
                // returns an error or has no entries.
                PushNotificationStateStore.announcementArraysByKey.put(secId, new Feed.FeedEntry[0]);

                
	            Request request = new Request(url.trim());
	            AuthCredentials crd = AuthCredentials.getInstance();
	            request.setCallback(crd);
                request.setFollowRedirects(doFollowRedirects); 

	            // The wait for a response is three times AppConfig.timeout.
	            Response response = ResponseStatus.fetchResponse(request, AppConfig.timeout * 3L); // longer timeout
	            
	            if (response == null) continue;		
	            if (response.isError()) {
	                // A 401 logs out but does not stop the loop, so the remaining sections are
	                // still requested.
	                if (response.isError() && response.getStatusCode() == 401) {
	                    CommonUtil.logoutIfAuthenticated(context);
	                }
	                continue;
	            }

                Feed feed = Feed.wrap(response.getModel());
                // A null feed or one with no entries keeps the empty placeholder.
                if ( ( feed == null) || feed.getEntries().length <= 0)
                    continue;

                FeedEntry[] feedEntries =  feed.getEntries();

                // sort entries here..
                sortEntries(feedEntries);

                // This replaces the placeholder with the same array that sortEntries reordered.
                PushNotificationStateStore.announcementArraysByKey.put(secId, feedEntries);
                
                // One event is posted for each section stored here, on top of the per-term event
                // below.
                EventBus.getDefault().post(new CountUpdateEvent(Analytics.discussionsModule));
			}   
			
			if (cachedCourseEntries.size() > 0){
				// This is posted for each term with a non-empty cached list, whether or not any of
				// its sections returned data.
				EventBus.getDefault().post(new CountUpdateEvent(Analytics.discussionsModule));
			}
		}
		
		return null;
	}
	@Override
	protected void onPostExecute(Object result) {
		if(callback != null){
			callback.dismiss();
		}
	}
}

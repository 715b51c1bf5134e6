/*
 * Runs a tablet enrollment activity whose mode field selects one of four views: "E" for the
 * enrolled classes of a term, "P" for planner courses with their class offerings, "SC" for the
 * shopping cart and "S" for class search results. Buttons, list rows and popup items all reach
 * onClick, which switches mode, steps through the term keys of
 * PushNotificationStateStore.termsByNumber, or starts add, drop, cart and swap actions. Loading
 * runs as a chain of background tasks: terms, then enrolled classes, then details of the first
 * class, then planner, cart and campus list. The screen and its tasks share state through static
 * fields of PushNotificationStateStore and of this class, notably selectedTerm, downloadList,
 * cartClasses and selectedClasses.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v7.widget.GridLayout;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.c.a.courses.AcademicCareerList;
import com.c.a.courses.CampusList;
import com.c.a.courses.Classes;
import com.c.a.courses.Classes.ClassEntry;
import com.c.a.courses.EnrollmentList;
import com.c.a.courses.Institution;
import com.c.a.courses.EnrollmentList.Enrollment;
import com.c.a.courses.JsonRecord;
import com.c.a.courses.Planner;
import com.c.a.courses.Planner.PlannerItem;
import com.c.a.courses.PlistDict;
import com.c.a.courses.Status;
import com.c.a.courses.Terms;
import com.c.a.util.CommonUtils;
import com.c.a.util.ObjectList;
import com.campus.app.analytics.Analytics;
import com.campus.app.core.storage.PropertyStore;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.SortUtils;
import com.renrilor.south.florida.mobile.campuslife.SortUtils.TermComparator;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.common.CourseFormatter;
import com.renrilor.south.florida.mobile.campuslife.common.CourseFormatter.ListField;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.AbstractScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.ClassesScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.EnrollmentScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.EnrollmentSearchScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.SettingsScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.SwapScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.WebScreen;
import com.renrilor.south.florida.mobile.campuslife.tasks.EnrollmentsTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.EnrollmentsTask.ClassDetailsTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.ProgressTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.TermsTask;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;
import com.renrilor.south.florida.mobile.campuslife.widgets.PopupMenu;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

import static com.c.a.util.CommonUtils.isBlank;

/**
 * The activity is its own click, long-click, list-item and dialog-dismiss listener. Rows, buttons,
 * checkboxes and the detail WebView are wired to this instance, onClick tells them apart by view
 * id, and the failure dialogs of the load tasks call finish through onDismiss.
 */
public class TabletEnrollmentScreen extends AbstractScreen implements DialogInterface.OnDismissListener, View.OnClickListener, View.OnLongClickListener, AdapterView.OnItemClickListener
{
    /**
     * Enrolled-classes list, bound to enrollmentAdapter in onCreate. It is visible only in mode
     * "E"; showPlanner, showShoppingCart and showSearchResults hide it.
     */
    private ListView coursesList;

    /**
     * Term arrows. Each term move sets their enabled state from the new index in the sorted term
     * keys, and updateArrowColors then tints them to match. Both start disabled in onCreate.
     */
    private ImageView prevButton;
	private ImageView nextButton;
	
	private TextView statusText;
	/**
	 * Empty-courses text. onCreate and TermLoadTask.onPreExecute hide it, and a load that finds no
	 * terms blanks its text.
	 */
	private TextView emptyCoursesText;   
	        
	/**
	 * Adapter of the search results list classList in mode "S". It is a SearchClassListAdapter
	 * whose notifyDataSetChanged copies the enrollments list, so PagedSearchTask only edits
	 * enrollments and then calls it.
	 */
	private BaseAdapter adapter;
	/**
	 * Class that the overflow actions act on. Row taps set it in modes "P", "S" and "SC"; in mode
	 * "E" a row tap clears it, and drop or swap rebuilds it from
	 * PushNotificationStateStore.selectedEnrollmentEntry. The adapters compare its class number to
	 * highlight or check rows.
	 */
	private Classes.ClassEntry selectedClass;
	/**
	 * Class whose full details loaded last. ClassDetailsLoadTask.handleResult stores it, and the
	 * enroll and swap steps read it. Switching to planner, cart or search sets it back to null.
	 */
	private Classes.ClassEntry enrollClass;
	
	/**
	 * Static wait-list flag for the pending add. The enroll and swap checks set it from
	 * EnrollmentsTask.isWaitListOpen; enrollCoReq passes it to AddTask as the waitList argument,
	 * and AddTask.onPreExecute reads it to choose the wait-list progress text.
	 */
	private static boolean autoEnrollDone;
	/**
	 * Static. Once true, later term and enrollment loads show the small header spinner through
	 * adjustProgress instead of the full loadingDialog. EnrollmentLoadTask sets it after its first
	 * result, onCreate sets it when the enrollment cache already holds data, and an empty load
	 * resets it.
	 */
	private static boolean detailsLoaded;
	
	/**
	 * Refresh flag from the "com.dub.app.refresh" intent extra. It is the last argument of
	 * TermLoadTask, EnrollmentRefreshTask and the EnrollmentLoadTask started by
	 * loadEnrollmentData. The classes tab button sets it to true only while its selectTerm call
	 * runs.
	 */
	private boolean coReqFlagA;
	
	/**
	 * True when the "enablePlanner" setting is "true". It sizes the planner pane in
	 * applyPaneLayoutWeights and decides whether refreshPlanner and EnrollmentFetchTask start a
	 * PlannerLoadTask.
	 */
	private boolean coReqFlagB;
	
	
	/**
	 * True while mode "S" shows results handed back by the search screen. It makes
	 * SearchClassListAdapter show checkboxes, sends onCheckboxClicked to its detail-loading branch
	 * and blocks the refresh button. Tab buttons and several returns clear it.
	 */
	private boolean mReturnFromSearch;
	
    /**
     * Static holder of the latest confirmation or message dialog. finish and onBackPressed close
     * it when it is showing. Its current value is handed to the action tasks as their dialog
     * argument, and most of those tasks create their own progress dialog in onPreExecute.
     */
    private static Dialog dialog;
    
    /**
     * True when the "enableCollegeScheduler" setting is "true". It sizes the scheduler pane and
     * enables the scheduler button case in onClick.
     */
    private boolean collegeSchedulerEnabled;
    
    /**
     * Columns of Courses displayed per Page
     */
    private int columnCount;
    
	private static long startTime = CommonUtils.utcMidnightMillis();

	/**
	 * Term number the screen loads and passes to its tasks. onCreate, onStart and onResume take it
	 * from selectedTerm or currentTerm, each with its own order of priority, and every term move
	 * rewrites it from the newly selected term.
	 */
	private String termNo;
	/**
	 * Base URL read from the course settings key "url". Every background task receives it, and
	 * onCreate and loadPlannerSearch read it again before searching.
	 */
	private String mEnrollmentKey;
	
	/**
	 * Confirmation listeners built by initDialogListeners. The two wait-list ones go on with a
	 * swap or an enroll; the two drop ones send a single drop, or a drop together with the related
	 * class.
	 */
	private DialogInterface.OnClickListener swapWaitlistListener;
	private DialogInterface.OnClickListener coReqWaitlistListener;
	private DialogInterface.OnClickListener coReqDropListener;
	private DialogInterface.OnClickListener dropListener;
	
	/**
	 * Tints the arrow icons to match their enabled state. An enabled arrow gets the action bar
	 * overflow colour. A disabled one gets the third disabled gradient colour, or the disabled
	 * text-button colour when fewer than three gradient colours exist. A LightingColorFilter with
	 * add 0 multiplies each channel by the colour, so callers set the enabled state before calling
	 * this.
	 */
	private void updateArrowColors()
    {
    	LightingColorFilter filter = new LightingColorFilter(Style.getActionbarOverflowColor(TabletEnrollmentScreen.this), 0 ); 
    	
    	LightingColorFilter filterReg = null;
    	int[] colors = Style.getButtonDisabledGradientColors( this ); 
    	if ( colors != null && colors.length > 2 )
    		filterReg = new LightingColorFilter(colors[2], 0 );
    	else
    		filterReg = new LightingColorFilter(Style.getTextButtonDisabledColor( this ), 0 ); 
    	
		// Both drawables are fetched on every call and get their filter before they are assigned
		// to the buttons.
		Drawable prev = getResources().getDrawable( R.drawable.icon_action_prev );
		Drawable next = getResources().getDrawable( R.drawable.icon_action_next );
		
		if( prevButton.isEnabled() ){
			prev.setColorFilter( filter );
		}else if( filterReg != null )
			prev.setColorFilter( filterReg );
		if( nextButton.isEnabled() ){
			next.setColorFilter( filter );
		}else if( filterReg != null )
			next.setColorFilter( filterReg );
		
		
		prevButton.setImageDrawable( prev );
		nextButton.setImageDrawable( next );
    }
	
	/**
	 * AddTask calls this after a successful add. When the cart is on, the class just enrolled is
	 * removed from the cart, using its own academic career or, when that is blank, the selected
	 * term's. A successful CartDropTask then reloads the cart through submitSingle.
	 */
	private void submitEnrollment()
	{
		if ( selectedClass != null && shoppingCartEnabled ) {
			
            // This replaces the class held in the store, so the add message that AddTask shows
            // next names selectedClass.
            PushNotificationStateStore.selectedClass = selectedClass;
            
            String careerKey = (String)selectedClass.parseData( "acadCareer" );
            if ( CommonUtils.isBlank( careerKey ) )
            	careerKey = PushNotificationStateStore.selectedTerm.getAcadCareer(); 

            new CartDropTask( TabletEnrollmentScreen.this, dialog, mEnrollmentKey, selectedClass, careerKey )
                .executeOnExecutor( ProgressTask.THREAD_POOL_EXECUTOR, (Void)null );
                
		}
	}
	
	/**
	 * Reloads the shopping cart of the selected term with a forced refresh when the cart is
	 * enabled. EnrolledLoadTask copies the mode when it is built. In "SC" it goes on to reload the
	 * enrolled classes and redraw the cart; in "E" it ends with loadAuthenticated.
	 */
	private void submitSingle()
	{		
        if( shoppingCartEnabled )
        {
            new EnrolledLoadTask( TabletEnrollmentScreen.this, mEnrollmentKey, PushNotificationStateStore.selectedTerm.getTermNo(), true )
                .executeOnExecutor( ProgressTask.THREAD_POOL_EXECUTOR, (Void)null );
        }
	}
	
    /**
     * Asks before dropping selectedClass. A class without a relatedClassNo gets a plain yes/no
     * question bound to dropListener. A class with one gets a question naming both classes, bound
     * to coReqDropListener, so both are dropped together. Any exception, such as a null
     * selectedClass, is printed and no dialog appears.
     */
    private void confirmDrop()
    {
        try
        {
            if( CommonUtils.isBlank( selectedClass.getString( "relatedClassNo" ) ) )
            {
                String message = getString( R.string.drop_warning_msg ) + " " + selectedClass.getClassTitle();
                
                dialog = DialogFactory.createTwoButtonDialog( TabletEnrollmentScreen.this, message + "?",
                		getString(R.string.yes),
						getString(R.string.no),
						dropListener);                    
                                
				dialog.show();
            }
            else
            {
                // The related class is looked up in downloadList. When it is not loaded, the
                // method returns without a dialog and nothing is dropped.
                Classes.ClassEntry related = findRelatedClass( selectedClass );
				if ( related == null )
					return ;
				
		        // A short title keeps the first three words of the title plus the section number,
		        // or the fourth word when no section is known. Example: the title "MAT 2233 LEC 01
		        // Calculus I" with section "002" gives "MAT 2233 LEC 002". A title of three words
		        // or fewer is used whole.
		        String[] myClassTitleArray = selectedClass.getClassTitle().split( " " );
		        String mySectionNo = selectedClass.getClassSection();
		        String classTitle_n = null;
		        if ( myClassTitleArray.length > 3 )
		        	classTitle_n = myClassTitleArray[0] + " " + myClassTitleArray[1] + " " + myClassTitleArray[2] + " " + ( mySectionNo == null ? myClassTitleArray[3] : mySectionNo );
		        else
		        	classTitle_n = selectedClass.getClassTitle();
		        
		        String[] relatedClassTitleArray = related.getClassTitle().split( " " );
		        String relatedSectionNo = related.getClassSection();
		        String relatedTitle_n = null;
		        if ( relatedClassTitleArray.length > 3 )
		        	relatedTitle_n = relatedClassTitleArray[0] + " " + relatedClassTitleArray[1] + " " + relatedClassTitleArray[2] + " " + ( relatedSectionNo == null ? relatedClassTitleArray[3] : relatedSectionNo );
		        else
		        	relatedTitle_n = related.getClassTitle();
		        // The two short titles are indented under the warning text, one per line.
		        String message = getString( R.string.coreq_drop_warning_msg ) + "    " + classTitle_n + 
		        					"\n" +
		        				 "    " + relatedTitle_n ;
                
                dialog = DialogFactory.createTwoButtonDialog( TabletEnrollmentScreen.this, message,
                        getString(R.string.yes),
                        getString(R.string.no),
                        coReqDropListener );
                                
                dialog.show();
            }
        }
        catch( Exception x )
        {
            ThrowableExtension.printStackTrace( x );
        }
    }

    /**
     * First step of enrolling enrollClass. A relatedCount above one stops with the
     * two-co-requisite message: "2" stops, while "1" or an unparsable value goes on. When the wait
     * list is open and EnrollmentsTask.hasOpenSeats is true, a yes/no dialog asks first and
     * coReqWaitlistListener calls enrollCoReq on yes. Otherwise the wait-list flag is cleared and
     * enrollCoReq runs at once.
     */
    private void enrollWithWaitlistCheck()
    {	
    	
    	autoEnrollDone = EnrollmentsTask.isWaitListOpen( enrollClass );
    	
    	boolean hasTwoRelatedClassesInList = false;
        String numberOfReqclasses = enrollClass.getString( "relatedCount" );
        if( !CommonUtils.isBlank( numberOfReqclasses ) )
        {
            try
            {
                int count = Integer.parseInt( numberOfReqclasses );
                hasTwoRelatedClassesInList = (count > 1);
            }
            catch( NumberFormatException nx )
            {
            }
        }   	
        
        if (hasTwoRelatedClassesInList) {
        	
        	showMessageDialog( getString(R.string.two_coreq_restriction_msg) );
        	
        } else {        
            if( autoEnrollDone && EnrollmentsTask.hasOpenSeats( enrollClass ) ) {        
	            dialog = DialogFactory.createTwoButtonDialog( TabletEnrollmentScreen.this, 
			        			enrollClass.getClassTitle() + " " + getString( R.string.waiting_confirmation_msg ) + "?",
	            				getString(R.string.yes),
	            				getString(R.string.no),
	            				coReqWaitlistListener );
	                            		
				dialog.show();
            } else {
            	autoEnrollDone = false;
            	
            	enrollCoReq();
            }	        
        }
    }

    /**
     * Sends the add directly or opens the co-requisite screen, depending on four flags read from
     * enrollClass. With no flag set, AddTask enrolls the class at once and passes the wait-list
     * flag. With any flag set, TabletCoReqClassesScreen opens with enroll type "A" under request
     * code 2013, whose result onActivityResult handles. An auto-enroll or related flag picks the
     * multiple-components banner texts; a course or class flag picks the all-co-requisites texts.
     */
    private void enrollCoReq()
    {
    	
    	try {
	        if ( enrollClass != null ) {

		    	
	        	boolean isAutoEnroll = false, isClass = false, 
        				isCourse = false, isRelated = false;
	        	
	            String classAutoEnrollEligible = enrollClass.getString("hasRelatedEnrollClasses");
	            String classAutoEnrollEnabled = enrollClass.getString("autoEnrollEnabled");
	            
	            // Only when a related class number is present and the auto-enroll flag is set are
	            // the flags read directly. Otherwise the per-record list decides.
	            if ( !CommonUtils.isBlank( enrollClass.getString("relatedClassNo") ) 
	            		&& !CommonUtils.isBlank( classAutoEnrollEnabled ) ) {
	            	
	            	// contains matches any value holding a capital Y, such as "Y" or "YES". The
	            	// auto-enroll flag takes priority over the related flag.
	            	if (classAutoEnrollEnabled.contains("Y")) {
	            		isAutoEnroll = true;
	            	} else if (!CommonUtils.isBlank(classAutoEnrollEligible) && classAutoEnrollEligible.contains("Y")) {
	            		isRelated = true;
	            	}
	            	
	            } else {
	            	
	            	// Each record is a Hashtable. Null records and blank recordType values are
	            	// skipped, and matching ignores case. Example: records "AUTO" and "class" set
	            	// isAutoEnroll and isClass, and the banner texts then follow isAutoEnroll.
	            	Object[] autoEnrollList = enrollClass.getArray("classAutoEnrollList");
	            	
	            	if ( autoEnrollList != null ) {
	            	
		            	for ( int i = 0; i < autoEnrollList.length; i++ ) {
		            		Hashtable ht = (Hashtable)autoEnrollList[i];
		            		
		            		if ( ht == null )
		            			continue;
		            		
		            		String value = (String)ht.get( "recordType" );
		            		
		            		if ( CommonUtils.isBlank( value ) )
		            			continue;
		            		
		            		if( value.equalsIgnoreCase( "AUTO" ) )
		            			isAutoEnroll = true;
		            		else if( value.equalsIgnoreCase( "COURSE" ) )
		                        isCourse = true;
		            		else if( value.equalsIgnoreCase( "CLASS" ) )
		            			isClass = true;
		            		else if( value.equalsIgnoreCase( "RELATED" ) )
		            			isRelated = true;		            			
		            	}
		            	
	            	}
	            }
	            
				if ( !(isCourse || isClass || isRelated || isAutoEnroll ) ) {
					
	                // The store gets a new ClassEntry built on enrollClass's data;
	                // showResultMessage later reads it for the success text.
	                PushNotificationStateStore.selectedClass = new Classes.ClassEntry( enrollClass.getData() );
	                
	                new AddTask( TabletEnrollmentScreen.this, dialog, mEnrollmentKey,  enrollClass, autoEnrollDone )
	    	        	.executeOnExecutor( ProgressTask.THREAD_POOL_EXECUTOR, ( Void )null );
					
				} else {
					
	                PushNotificationStateStore.selectedClass = new Classes.ClassEntry( enrollClass.getData() );
	                
	                TabletCoReqClassesScreen.reset();
	                
	                Intent intent = new Intent( TabletEnrollmentScreen.this, TabletCoReqClassesScreen.class );
	                
	                intent.putExtra( "com.dub.app.class.enroll", "A" );
	                
	                String topMessage = "";
	                String middleMessage = "";
	                String bottomMessage = "";
	                
	                if ( isRelated || isAutoEnroll ) {
                    	topMessage = getString( R.string.enrollment_add_course );
                        middleMessage = getString( R.string.enroll_top_msg_course_mcomponents );
                        
                        bottomMessage = getString( R.string.enroll_low_msg_course_mcomponents );
                        
                        intent.putExtra( "com.dub.app.banner_title", topMessage );
                        intent.putExtra( "com.dub.app.banner_secondtitle", middleMessage );
                        intent.putExtra( "com.dub.app.banner_thirdtitle", bottomMessage );
                		
	                } else {
        				topMessage = getString( R.string.enrollment_add_course );
                        middleMessage = getString( R.string.enroll_top_msg_all_corequisites );	
                        bottomMessage = getString( R.string.coreq_search_result_statement );
                        
                        intent.putExtra( "com.dub.app.banner_title", topMessage );
                        intent.putExtra( "com.dub.app.banner_secondtitle", middleMessage );
                        intent.putExtra( "com.dub.app.banner_thirdtitle", bottomMessage );
	                	
	                }

	                // The term number is sent only when it is known. The screen is started for a
	                // result so that onActivityResult case 2013 can reload or go on to swapping.
	                if ( !CommonUtils.isBlank(termNo) )
	                	intent.putExtra( "com.dub.app.class.termNo", termNo );
	                
	                intent.putExtra( "track", "CoRequisite" );
	                
	                startActivityForResult( intent, 2013 );
	                
	              	Analytics.getInstance().trackEvent("CoRequisite");
					
				}
				
	        }
        
    } catch( Exception x ) {
        ThrowableExtension.printStackTrace( x );
    }
    
    }
    
    /**
     * Swap counterpart of enrollWithWaitlistCheck, with the same relatedCount and wait-list
     * checks. Yes in the dialog, or no dialog at all, leads to startSwap. Unlike the enroll path,
     * autoEnrollDone keeps the value computed here when no dialog is shown.
     */
    private void swapWithWaitlistCheck()
    {
    	autoEnrollDone = EnrollmentsTask.isWaitListOpen( enrollClass );
    	
    	boolean hasTwoRelatedClassesInList = false;
        String numberOfReqclasses = enrollClass.getString( "relatedCount" );
        if( !CommonUtils.isBlank( numberOfReqclasses ) )
        {
            try
            {
                int count = Integer.parseInt( numberOfReqclasses );
                hasTwoRelatedClassesInList = (count > 1);
            }
            catch( NumberFormatException nx )
            {
            }
        }   	
    	        
    	if (hasTwoRelatedClassesInList) {
        	showMessageDialog( getString(R.string.two_coreq_restriction_msg) );
    	} else {
	        if( autoEnrollDone && EnrollmentsTask.hasOpenSeats( enrollClass ) )
	        {
	        	
	            dialog = DialogFactory.createTwoButtonDialog( TabletEnrollmentScreen.this, 
	                    enrollClass.getClassTitle() + " " + getString( R.string.waiting_confirmation_msg ) + "?",
	                    getString(R.string.yes),
						getString(R.string.no),
	                    swapWaitlistListener );
	                            		
				dialog.show();
	        }
	        else
	        {
	            startSwap();
	        }	    				
    		    		
    	}
    	
    }
    
    /**
     * Stores enrollClass as PushNotificationStateStore.classToSwapIn, then derives the same four
     * flags as enrollCoReq from that stored copy. With no flag, SwapScreen opens under request
     * 2113. With any flag, the co-requisite screen opens with enroll type "SW" under request 2013,
     * and its result code 1100 later leads on to SwapScreen.
     */
    private void startSwap()
    {
    try {	    
    	if ( enrollClass != null ) {
			PushNotificationStateStore.classToSwapIn = new Classes.ClassEntry( enrollClass.getData() );
			
	    	boolean isAutoEnroll = false, isClass = false, 
					isCourse = false, isRelated = false;
			
            String classAutoEnrollEligible = PushNotificationStateStore.classToSwapIn.getString("hasRelatedEnrollClasses");
            String classAutoEnrollEnabled = PushNotificationStateStore.classToSwapIn.getString("autoEnrollEnabled");
            
            if ( !CommonUtils.isBlank( PushNotificationStateStore.classToSwapIn.getString("relatedClassNo") ) 
            		&& !CommonUtils.isBlank( classAutoEnrollEnabled ) ) {
            	
            	if (classAutoEnrollEnabled.contains("Y")) {
            		isAutoEnroll = true;
            	} else if ( !CommonUtils.isBlank(classAutoEnrollEligible) && classAutoEnrollEligible.contains("Y")) {
            		isRelated = true;
            	}
            	
            } else {
            	
            	Object[] autoEnrollList = PushNotificationStateStore.classToSwapIn.getArray("classAutoEnrollList");
            	
            	if ( autoEnrollList != null ) {
	            	for ( int i = 0; i < autoEnrollList.length; i++ ) {
	            		Hashtable ht = (Hashtable)autoEnrollList[i];
	            		
	            		if ( ht == null )
	            			continue;
	            		
	            		String value = (String)ht.get( "recordType" );
	            		
	            		if ( CommonUtils.isBlank( value ) )
	            			continue;
	            		
	            		if( value.equalsIgnoreCase( "AUTO" ) )
	            			isAutoEnroll = true;
	            		else if( value.equalsIgnoreCase( "COURSE" ) )
	                        isCourse = true;
	            		else if( value.equalsIgnoreCase( "CLASS" ) )
	            			isClass = true;
	            		else if( value.equalsIgnoreCase( "RELATED" ) )
	            			isRelated = true;
	            	}
	            
            	}
            }
            
			if ( !(isCourse || isClass || isRelated || isAutoEnroll ) ) {
				
				Intent intent = new Intent( TabletEnrollmentScreen.this, SwapScreen.class );
				
                intent.putExtra( "track", "Swap Summary" );
                
                startActivityForResult( intent, 2113 );

			} else {
			
				TabletCoReqClassesScreen.reset();
				
                Intent intent = new Intent( TabletEnrollmentScreen.this, TabletCoReqClassesScreen.class );
                
                intent.putExtra( "com.dub.app.class.enroll", "SW" );

                String topMessage = "";
                String middleMessage = "";
                String bottomMessage = "";

                if ( isRelated || isAutoEnroll ) {
                	topMessage = getString( R.string.enrollment_add_course );
                    middleMessage = getString( R.string.enroll_top_msg_course_mcomponents );
                    
                    bottomMessage = getString( R.string.enroll_low_msg_course_mcomponents );
                    
                    intent.putExtra( "com.dub.app.banner_title", topMessage );
                    intent.putExtra( "com.dub.app.banner_secondtitle", middleMessage );
                    intent.putExtra( "com.dub.app.banner_thirdtitle", bottomMessage );
            		
                } else {
    				topMessage = getString( R.string.enrollment_add_course );
                    middleMessage = getString( R.string.enroll_top_msg_all_corequisites );	
                    bottomMessage = getString( R.string.coreq_search_result_statement );
                    
                    intent.putExtra( "com.dub.app.banner_title", topMessage );
                    intent.putExtra( "com.dub.app.banner_secondtitle", middleMessage );
                    intent.putExtra( "com.dub.app.banner_thirdtitle", bottomMessage );
                	
                }
                
                if ( !CommonUtils.isBlank(termNo) )
                	intent.putExtra( "com.dub.app.class.termNo", termNo );
                
                intent.putExtra( "track", "CoRequisite" );
                
                startActivityForResult( intent, 2013 );
                
              	Analytics.getInstance().trackEvent("CoRequisite");
				
			}
    	}
    } catch( Exception x ) {
    	ThrowableExtension.printStackTrace( x );    	
    }
    }
											
	/**
	 * Campus list task used as the last load step. Only the stored password of a private module is
	 * checked here, and authentication starts again when that password is blank.
	 */
	public class PasswordCheckTask extends EnrollmentsTask.CampusListTask
	{
		public PasswordCheckTask( Context context, String url, String baseUri )
		{
			super( context, url, baseUri );
		}
		
		protected void indexByCampusCode( CampusList.Campus[] result )
		{
			if ( modulePrivate ) {
				
				String newPassword = PropertyStore.getInstance().getProperty( "com.dub.app.auth_password" );
				
				if ( CommonUtils.isBlank( newPassword ) ) {
					
					startAuthentication();
					
				}

			}
		
		}
	
		/**
		 * The background result is cast to a campus array and passed on; the cast also accepts
		 * null.
		 */
		@Override
		protected void onPostExecute(Object param)
		{
	        indexByCampusCode( (CampusList.Campus[])param );
		}
	}
							
	
	/**
	 * Enrolls every checked class with one MultiAddTask. The class numbers are the map keys joined
	 * by commas in the map's iteration order, for example "1001,1002". The last class visited
	 * supplies institution and term, and the wait-list flag is true if any checked class has an
	 * open wait list. With nothing checked the string stays null, the endsWith call throws, and
	 * the catch only prints the exception.
	 */
	private void submitEnrollAll()
    {
    	
        try
        {
        	String allClassNumber = null;
        	
        	// A local flag, separate from the static autoEnrollDone, collects the wait-list state
        	// of all checked classes with a bitwise OR.
        	boolean autoEnrollDone = false;
        	
        	Classes.ClassEntry classEntry = null;
        	
        	Iterator iter = selectedClasses.entrySet().iterator();
        	
        	while( iter.hasNext() ) {
				Map.Entry entry = (Map.Entry)iter.next();
				
				if ( allClassNumber == null )
					allClassNumber = (String)entry.getKey(); 
				else	
					allClassNumber = allClassNumber + "," + (String)entry.getKey();
				
				classEntry = (Classes.ClassEntry)entry.getValue();
        		
				autoEnrollDone = autoEnrollDone | EnrollmentsTask.isWaitListOpen( classEntry );
				
        	}
        	
        	if ( allClassNumber.endsWith(",") ) {
        		allClassNumber = allClassNumber.substring(0, allClassNumber.length()-1);
        	}
			
            new MultiAddTask( TabletEnrollmentScreen.this, dialog, 
            		mEnrollmentKey, classEntry, allClassNumber, autoEnrollDone ).execute();           
        }
        catch( Exception x )
        {
            ThrowableExtension.printStackTrace( x );           
        }
    }
    
    /**
     * Drops every checked enrolled class with one MultiDropTask. The classes are joined as in
     * submitEnrollAll, and an Enrollment built on the last class's data supplies institution and
     * term. mUnlinkListener runs it after the multi-drop confirmation.
     */
    private void submitDropAll()
    {
    	
        try
        {
        	String allClassNumber = null;
        	
        	Classes.ClassEntry classEntry = null;
        	
        	Iterator iter = selectedClasses.entrySet().iterator();
        	
        	while( iter.hasNext() ) {
				Map.Entry entry = (Map.Entry)iter.next();
				
				if ( allClassNumber == null )
					allClassNumber = (String)entry.getKey(); 
				else	
					allClassNumber = allClassNumber + "," + (String)entry.getKey();
				
				classEntry = (Classes.ClassEntry)entry.getValue();
        		
        	}
        	
        	if ( allClassNumber.endsWith(",") ) {
        		allClassNumber = allClassNumber.substring(0, allClassNumber.length()-1);
        	}
			
    		EnrollmentList.Enrollment enrollment = new EnrollmentList.Enrollment( classEntry.getData() );
            
            new MultiDropTask( TabletEnrollmentScreen.this, dialog, mEnrollmentKey, enrollment, allClassNumber, null ).execute();           
        }
        catch( Exception x )
        {
            ThrowableExtension.printStackTrace( x );           
        }
    
    }

    /**
     * Removes every checked class from the cart with one MultiRemoveCartTask, joined as in
     * submitEnrollAll. The career comes from the last class visited, or from the selected term
     * when that class has none.
     */
    private void removeAllFromCart()
    {
    	
        try
        {
        	String allClassNumber = null;
        	
        	Classes.ClassEntry classEntry = null;
        	
        	Iterator iter = selectedClasses.entrySet().iterator();
        	
        	while( iter.hasNext() ) {
				Map.Entry entry = (Map.Entry)iter.next();
				
				if ( allClassNumber == null )
					allClassNumber = (String)entry.getKey(); 
				else	
					allClassNumber = allClassNumber + "," + (String)entry.getKey();
				
				classEntry = (Classes.ClassEntry)entry.getValue();
        		
        	}
        	
        	if ( allClassNumber.endsWith(",") ) {
        		allClassNumber = allClassNumber.substring(0, allClassNumber.length()-1);
        	}

    	    String careerKey = (String)classEntry.parseData( "acadCareer" );
    	    if ( CommonUtils.isBlank( careerKey ) )
    	    	careerKey = PushNotificationStateStore.selectedTerm.getAcadCareer();
			
            new MultiRemoveCartTask( TabletEnrollmentScreen.this, dialog, mEnrollmentKey, classEntry, allClassNumber, careerKey ).execute();           
        }
        catch( Exception x )
        {
            ThrowableExtension.printStackTrace( x );           
        }
    
    }

   /**
    *  Gives the offset of the page that holds the given position;
    *  -1 for position 0
    */
    private int pageOffset( int selected )
    {
    	// PagedSearchTask uses this to scroll after a page is appended. Example with columnCount
    	// 10: 25 gives page 2 and remainder 5, so 20. 30 gives page 3 and remainder 0, so page 2
    	// and 20. 10 is not above columnCount and gives 0, and 0 gives -1.
    	if ( selected > columnCount )
	    {
	    	int page = selected / columnCount;
	    	int modulus = selected % columnCount;
	    	if ( page == 0 )
	    		return columnCount;
	    	if ( modulus == 0 )
	    		page--;
	    	
	    	return columnCount * page; 
	    }
	    else
	    {
	    	return selected == 0 ? -1 : 0;
	    }
    }
    
    /**
     * Builds a result message. The first line is successText, followed by each non-blank entry of
     * the "responseMessage" ObjectList on its own line. Example: "Some classes failed" with
     * entries "Closed", "" and "Full" gives "Some classes failed\nClosed\nFull\n". Any exception
     * while reading, such as a value of another type, replaces the whole text with errorText.
     */
    private String buildMessage(Hashtable results, String successText, String errorText) {
    	
    	// The += changes only the parameter's local copy; the caller's string stays as it was.
    	String message = successText += "\n";
		
		try
		{
			ObjectList messages = ( ObjectList )results.get( "responseMessage" );

			if ( messages != null ) {
				for ( int ind = 0; ind < messages.size(); ind++ ) {
        			
					String msg = (String)messages.get(ind);
					
					if ( !CommonUtils.isBlank(msg) )
						message += msg + "\n";
					
        		}
				
			}

		}
		catch (Exception e)
		{
			ThrowableExtension.printStackTrace( e );

			message = errorText;
		}
		return message;
		
    }
    
    

	/**
	 * Current view: "E" enrolled classes, "P" planner, "SC" shopping cart, "S" search results.
	 * Adapters, tasks and onClick compare it without case, and the planner and cart load tasks
	 * copy it when they are built.
	 */
	private String mode;
	/**
	 * Adapter of coursesList: an EnrollAdapter that copies downloadList each time
	 * notifyDataSetChanged runs.
	 */
	private BaseAdapter enrollmentAdapter;
	/**
	 * Paging bound for search results. PagedSearchTask stores the result total here on page 1, and
	 * loadNextPage starts another page only while the count passed in is below it. Switching views
	 * resets it.
	 */
	private int currentPage;
	/**
	 * Search result classes. PagedSearchTask replaces the list on page 1 and appends to it on
	 * later pages, and SearchClassListAdapter copies it into its array.
	 */
	private List<ClassEntry> enrollments;

	/**
	 * True if the shopping cart is enabled.
	 */
	private static boolean shoppingCartEnabled;
	/**
	 * Listener of the success dialogs from showResultMessage. In mode "E", pressing the button
	 * reloads the term's enrolled classes.
	 */
	private DialogInterface.OnClickListener mModeChangeListener;
	/**
	 * True if we are loading classes.
	 */
	private boolean busy;


	private static boolean inProgress;


	/**
	 * Term title in the header. Its text is the term description, or the key when there is no
	 * description. Its tag holds the term key, which the arrow cases of onClick pass back into the
	 * term moves.
	 */
	private TextView termLabel;




	/**
	 * Builds the overflow popup for the current mode. In "E" with swapping on, nothing checked or
	 * one class checked offers drop and swap, and two or more offer drop only; without swapping,
	 * drop follows the isParent rule. "P" and "S" offer enroll, plus add-to-cart when the cart is
	 * on, and "SC" offers enroll and remove. An empty option list shows no popup. The chosen text
	 * comes back as the view tag in onClick's popup case.
	 */
	private void showActionMenu(View v) {
		popupMenu = PopupMenu.create(this);
		List<String> optionsArray = new ArrayList<String>();
		if (mode.equalsIgnoreCase("E")) {
			if (swapClassEnabled) {
				if (!selectedClasses.isEmpty()) {
					optionsArray.add(getString(R.string.drop_class_enrollment));
					if (selectedClasses.size() == 1)
						optionsArray.add(getString(R.string.swap_class_enrollment));
				} else {
					optionsArray.add(getString(R.string.drop_class_enrollment));
					optionsArray.add(getString(R.string.swap_class_enrollment));
				}
			} else {
				// Dropping is offered when there is no selected enrollment, or its isParent flag is blank or Y
				String isParent;
				// The assignment inside the condition means isParent is read only when
				// selectedEnrollmentEntry is non-null; the later not-blank check is always true once the
				// blank case has failed, so this reduces to "blank or Y".
				if (PushNotificationStateStore.selectedEnrollmentEntry == null
						|| CommonUtils.isBlank(isParent = PushNotificationStateStore.selectedEnrollmentEntry
								.getString("isParent"))
						|| (!CommonUtils.isBlank(isParent) && isParent.equals("Y"))) {
					optionsArray.add(getString(R.string.drop_class_enrollment));
				}
			}
		} else if (mode.equalsIgnoreCase("P")) {
			optionsArray.add(getString(R.string.enroll));
			if (shoppingCartEnabled) {
				optionsArray.add("Add To Shopping Cart");
			}
			popupMenu.setWidth(310);
		} else if (mode.equalsIgnoreCase("SC")) {
			optionsArray.add(getString(R.string.enroll));
			optionsArray.add("Remove From Shopping Cart");
			popupMenu.setWidth(330);
		} else if (mode.equalsIgnoreCase("S")) {
			optionsArray.add(getString(R.string.enroll));
			if (shoppingCartEnabled) {
				optionsArray.add("Add To Shopping Cart");
			}
			popupMenu.setWidth(310);
		}

		if (optionsArray.size() > 0) {
			String[] options = optionsArray.toArray(new String[0]);
			popupMenu.setItems(options);
			popupMenu.showWithOffset(v);
		}
	}

	/**
	 * Searches the classes offered for a planner course. Institution, the term's career, the
	 * item's term number (or this screen's), course id, catalog number and subject go into a
	 * "searchparameters" table on a new PushNotificationStateStore.classSearchRequest, together
	 * with classType "Y". FirstPageSearchTask is then started; it clears the planner grid and
	 * appends what it returns.
	 */
	private void loadPlannerSearch(PlannerItem item) {
		Hashtable<String, Object> reqTable = new Hashtable<String, Object>();
		reqTable.put("institution", EnrollmentScreen.getInstitutionId());
		if ((PushNotificationStateStore.selectedTerm != null)
				&& (PushNotificationStateStore.selectedTerm.getAcadCareer() != null))
			reqTable.put("acadCareer",
					PushNotificationStateStore.selectedTerm.getAcadCareer());
		String termNo = item.getString("termNo");
		if (!CommonUtils.isBlank(termNo)) {
			reqTable.put("termNo", termNo);
		} else if (!CommonUtils.isBlank(this.termNo)) {
			reqTable.put("termNo", this.termNo);
		}
		String providerCourseId = item.getCourseId();
		if (!CommonUtils.isBlank(providerCourseId)) {
			reqTable.put("courseId", providerCourseId);
		}
		String catNo = item.getCatalogNo();
		if (!CommonUtils.isBlank(catNo)) {
			reqTable.put("catalogNo", catNo);
		}
		String subj = item.getSubject();
		if (!CommonUtils.isBlank(subj)) {
			reqTable.put("subject", subj);
		}
		reqTable.put("classType", "Y");
		PushNotificationStateStore.classSearchRequest = new JsonRecord(new Hashtable<String, Object>());
		try {
			PushNotificationStateStore.classSearchRequest.setTable("searchparameters",
					reqTable);
		} catch (Throwable x) {
			ThrowableExtension.printStackTrace(x);
		}
		// Every planner search writes its criteria to the error log under the tag AppDebug.
		Log.e("AppDebug",
				" Planner Search Criteria == " + PushNotificationStateStore.classSearchRequest.toString());
		PlistDict config = ModuleConfig.getCourseSettings();
		// This dereferences selectedTerm without a null check, so it expects a term to have
		// been selected when this.termNo is blank.
		if (CommonUtils.isBlank(this.termNo))
            this.termNo = PushNotificationStateStore.selectedTerm.getTermNo();
        mEnrollmentKey = config.getString("url");
		new FirstPageSearchTask(this, mEnrollmentKey, this.termNo, true).executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
	}

	/**
	 * Steps through terms in enrolled-classes mode and loads the new term. The keys of
	 * termsByNumber are sorted by TermComparator; a blank term means the first key and an unknown
	 * term means index 0. Example with keys A, B, C: from C with +1 the index would be 3, so
	 * amount becomes 0 and C reloads with next disabled. From A with -1 the index is -1, and only
	 * the arrow tint is refreshed.
	 */
	private void moveToTerm(String term, int amount) {
		final Set<String> keys = PushNotificationStateStore.termsByNumber.keySet();
		String[] mSortedKeys = keys.toArray(new String[0]);
		Arrays.sort(mSortedKeys, new TermComparator());

		if (mSortedKeys != null && mSortedKeys.length > 0) {
			if (CommonUtils.isBlank(term)) {
				term = mSortedKeys[0];
			}
			int termPos = 0;
			for (int i = 0; i < mSortedKeys.length; i++) {
				if (term.equals(mSortedKeys[i])) {
					termPos = i;
				}
			}
			if ( mSortedKeys.length <= termPos+amount) {
				amount = 0;
			}
			if (termPos + amount > -1) {
				final String key = mSortedKeys[termPos + amount];
				prevButton.setEnabled((termPos + amount) > 0);
				nextButton.setEnabled((termPos + amount) < mSortedKeys.length - 1);
				PushNotificationStateStore.selectedTerm =PushNotificationStateStore.termsByNumber
						.get(key);
				if ((PushNotificationStateStore.selectedTerm != null)
						&& (!CommonUtils
								.isBlank(PushNotificationStateStore.selectedTerm.getTermNo())))
					this.termNo = PushNotificationStateStore.selectedTerm.getTermNo();
				if (PushNotificationStateStore.selectedTerm != null) {
					String displayName = PushNotificationStateStore.selectedTerm.getTermDescr();
					termLabel.setText(displayName == null ? key : displayName);
					termLabel.setTag(key);
					// Loading happens only when termsByNumber holds the key; otherwise the label
					// and arrows still reflect the new position.
					loadEnrollmentData();
				}
			}
		} else {
			prevButton.setEnabled(false);
			nextButton.setEnabled(false);
		}
		updateArrowColors();
	}

	/**
	 * Starts the next search page when more results exist; true means a PagedSearchTask for page
	 * start was launched. Example with currentPage 120: a count of 100 loads another page, a count
	 * of 120 does not. An exception while creating the task clears busy and returns false.
	 */
	private boolean loadNextPage(int start, int count) {
		try {
			if (count < this.currentPage) {
				new PagedSearchTask(this, mEnrollmentKey, termNo, true, start).execute();
				return true;
			}
		} catch (Exception x) {
			ThrowableExtension.printStackTrace(x);
			busy = false;
		}

		return false;
	}

	/**
	 * Fills the class detail pane for ce. The wait-list markers show in mode "E" when the selected
	 * enrollment's enrollmentStatus is "W", and in other modes when a class is selected and ce's
	 * wait list is open. The body is HTML built from the enrollment_details field layout and
	 * loaded into the WebView with JavaScript off. A field at position 1 becomes the underlined
	 * title instead of part of the body.
	 */
	private void showDetails(ClassEntry ce) {
		try {
			//if the class is on the waitlist or not
			boolean onWaitlist = false;
			if (mode.equalsIgnoreCase("E")) {
                if ((PushNotificationStateStore.selectedEnrollmentEntry != null)) {
                    String enrollmentStatus = PushNotificationStateStore.selectedEnrollmentEntry
                            .getString("enrollmentStatus");
                    if (!CommonUtils.isBlank(enrollmentStatus)) {
                        if (enrollmentStatus.equalsIgnoreCase("W")) {
                            onWaitlist = true;
                        }
                    }
				}
			}else{
                if (selectedClass != null) {
                    onWaitlist = EnrollmentsTask.isWaitListOpen(ce);
                }
            }
			// All three markers are hidden first so that a marker from the previously shown class
			// does not stay visible.
			findViewById(R.id.waitlist_indicator_container_id).setVisibility(View.GONE);
			findViewById(R.id.waitlist_separator_id).setVisibility(View.GONE);
			findViewById(R.id.waitlist_class_indicator_id).setVisibility(View.GONE);

			if (onWaitlist) {
				findViewById(R.id.waitlist_indicator_container_id).setVisibility(View.VISIBLE);
				findViewById(R.id.waitlist_separator_id).setVisibility(View.VISIBLE);
				findViewById(R.id.waitlist_class_indicator_id).setVisibility(View.VISIBLE);
			}
			StringBuilder descBuilder = new StringBuilder(
					"<html><head></head><body><font color=\"#616161\"><br/>");
			Map<Integer, ArrayList<ListField>> lookup = CourseFormatter.findListFields(this,
					R.raw.enrollment_details);
			Iterator<Entry<Integer, ArrayList<ListField>>> values = lookup.entrySet().iterator();
			while (values.hasNext()) {
				Entry<Integer, ArrayList<ListField>> entry = values.next();
				ArrayList<ListField> la = entry.getValue();
				if (la != null) {
					for (ListField lf : la) {
						String value = CourseFormatter.formatCourseAttribute(this,
								new Enrollment(ce.getData()), lf, false);
						if (!CommonUtils.isBlank(value)) {
							// Notes keep their line breaks as HTML <br> tags.
							if (lf.fieldName.equalsIgnoreCase("note")) {
								value = value.replace("\n", "<br>");
							}
							if (lf.position == 1) {
								TextView tv = (TextView) findViewById(R.id.news_detail_title_id);
								tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
								tv.setTextSize(16);
								tv.setText(Html.fromHtml(value));
							} else {
								// A value holding "||" is split into paragraphs under one bold
								// heading. Example: title "Notes" and value "Bring ID||Lab fee"
								// give the heading "Notes:" followed by "Bring ID" and "Lab fee"
								// on separate lines.
								if (value.contains("||")) {
									String[] comments = value.split("\\|\\|");
									String descr = null;
									for (int i = 0; i < comments.length; i++) {
										String s = comments[i];
										if (s != null) {
											if (CommonUtils.isBlank(descr)) {
												descr = "<font color=\"#000000\"><u><b>"
														+ (CommonUtils.isBlank(lf.title) ? " " : lf.title + ":")
														+ "</b></u></font><br/>" + s + "<br/>";
											} else {
												descr += "<br/>" + s + "<br/>";
											}
										}
									}
									if (!CommonUtils.isBlank(descr))
										descBuilder.append(descr + "<br/>");
								} else {
									// Any other field is one line: bold underlined title, then the
									// value, then a blank line. A blank title leaves a single
									// space.
									descBuilder.append("<font color=\"#000000\"><u><b>"
											+ (CommonUtils.isBlank(lf.title) ? " " : lf.title + ":")
											+ "</b></u></font> " + value + "<br/><br/>");
								}
							}
						}
					}
				}
			}
			descBuilder.append("</font></body></html>");
			WebView tv = (WebView) findViewById(R.id.news_detail_description_id);
			tv.getSettings().setDefaultFontSize(14);
			tv.getSettings().setJavaScriptEnabled(false);
			tv.setFocusableInTouchMode(false);
			// Long clicks on the WebView reach onLongClick, which consumes them.
			tv.setOnLongClickListener(this);
			String text = descBuilder.toString();
			tv.loadDataWithBaseURL(null, text, "text/html", "UTF-8", null);

		} catch (Exception x) {
			ThrowableExtension.printStackTrace(x);
		}
	}

	/**
	 * Shopping cart counterpart of moveToTerm, with the same index rules. Instead of loading
	 * enrolled classes it starts EnrolledLoadTask, which in mode "SC" reloads the cart, then the
	 * enrolled classes, and then redraws the cart tab.
	 */
	private void moveToTermAndLoad(String term, int amount) {
		Set<String> keys = PushNotificationStateStore.termsByNumber.keySet();
		String[] mSortedKeys = keys.toArray(new String[0]);
		Arrays.sort(mSortedKeys, new TermComparator());

		if (mSortedKeys != null && mSortedKeys.length > 0) {
			if (CommonUtils.isBlank(term)) {
				term = mSortedKeys[0];
			}
			int termPos = 0;
			for (int i = 0; i < mSortedKeys.length; i++) {
				if (term.equals(mSortedKeys[i])) {
					termPos = i;
				}
			}
			if (mSortedKeys.length <= termPos+amount) {
				amount = 0;
			}
			if (termPos + amount > -1) {
				String key = mSortedKeys[termPos + amount];
				prevButton.setEnabled((termPos + amount) > 0);
				nextButton.setEnabled((termPos + amount) < mSortedKeys.length - 1);
				inProgress = true;
				PushNotificationStateStore.selectedTerm = PushNotificationStateStore.termsByNumber
						.get(key);
				if ((PushNotificationStateStore.selectedTerm != null)
						&& (!CommonUtils
								.isBlank(PushNotificationStateStore.selectedTerm.getTermNo())))
					this.termNo = PushNotificationStateStore.selectedTerm.getTermNo();
				if (PushNotificationStateStore.selectedTerm != null) {
					String displayName = PushNotificationStateStore.selectedTerm.getTermDescr();
					termLabel.setText(displayName == null ? key : displayName);
					termLabel.setTag(key);
					new EnrolledLoadTask(this, mEnrollmentKey, this.termNo, true).executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
				}
			}
		} else {
			prevButton.setEnabled(false);
			nextButton.setEnabled(false);
		}
		updateArrowColors();
	}

	/**
	 * Opens the class named by a push. The first loaded enrollment whose course id equals
	 * searchCourseId, or whose uniqueId equals searchUniqueId, ignoring case, is taken; blank
	 * search values never match.
	 */
	private void findAndSelect(String searchCourseId, String searchUniqueId) {
		Enrollment[] loadedClasses = PushNotificationStateStore.downloadList.toArray(new Enrollment[0]);
		Enrollment item = null;
		for (Enrollment e : loadedClasses) {
			String classCourseId = e.getCourseId();
			String classUniqueId = e.getString("uniqueId");
			if ((!CommonUtils.isBlank(searchCourseId) && searchCourseId
					.equalsIgnoreCase(classCourseId))
					|| (!CommonUtils.isBlank(searchUniqueId) && searchUniqueId
							.equalsIgnoreCase(classUniqueId))) {
				item = e;
				break;
			}
		}

		// Selection and detail loading apply only in enrollment mode, and they need a selected term
		// to be present.
		if ((item != null) && mode.equalsIgnoreCase("E")) {
            PushNotificationStateStore.selectedEnrollmentEntry = item;
			if (enrollmentAdapter != null) {
				enrollmentAdapter.notifyDataSetChanged();
			}
			if (PushNotificationStateStore.selectedEnrollmentEntry != null && PushNotificationStateStore.selectedTerm != null) {
				new ClassDetailsLoadTask(this, false).execute();
			}
		}

	}

	/**
	 * Shows the result of the last action from the shared selectedClass, then clears it so the same
	 * message is not shown twice. Unknown actions show nothing but still clear it.
	 */
	private void showResultMessage(String action, boolean warning) {
		// Example for "add": a class whose wait list is open gets the wait-list success text, then
		// a new line and its title, and with warning set ". " and the warning text are appended.
		// The OK button of each dialog goes to mModeChangeListener, which reloads the enrolled
		// classes in mode "E".
		if (PushNotificationStateStore.selectedClass != null) {
			String msg;
			if (action.equalsIgnoreCase("drop")) {
				// record the drop as an analytics event
				Analytics.getInstance().trackEvent("Dropped Course");
				msg = getString(R.string.drop_success_msg) + "\n"
						+ PushNotificationStateStore.selectedClass.getClassTitle();
				dialog = DialogFactory.createTwoButtonDialog(this, msg, getString(R.string.ok),
						null, mModeChangeListener);
				dialog.show();
			} else if (action.equalsIgnoreCase("addsc")) {
				msg = getString(R.string.add_shoppingcart_success_msg) + "\n"
						+ PushNotificationStateStore.selectedClass.getClassTitle();
				dialog = DialogFactory.createTwoButtonDialog(this, msg, getString(R.string.ok),
						null, mModeChangeListener);
				dialog.show();
			} else if (action.equalsIgnoreCase("dropsc")) {
				msg = getString(R.string.drop_shoppingcart_success_msg)
						+ "\n"
						+ PushNotificationStateStore.selectedClass.getClassTitle();
				dialog = DialogFactory.createTwoButtonDialog(this, msg, getString(R.string.ok),
						null, mModeChangeListener);
				dialog.show();
			} else if (action.equalsIgnoreCase("add")) {
				// record the add as an analytics event
				Analytics.getInstance().trackEvent("Added Course");
				msg = getString(R.string.add_success_msg);
				boolean onwaitlist = EnrollmentsTask.isWaitListOpen(PushNotificationStateStore.selectedClass);
				if (onwaitlist) {
					msg = getString(R.string.add_success_wailist_msg);
				}
				msg = msg + "\n"
						+ PushNotificationStateStore.selectedClass.getClassTitle();
				if (warning) {
					msg = msg
							+ ". "
							+ getString(R.string.added_with_warning_msg);
				}
				dialog = DialogFactory.createTwoButtonDialog(this, msg, getString(R.string.ok),
						null, mModeChangeListener);
				dialog.show();
			}
			PushNotificationStateStore.selectedClass = null;
		}
	}

	/**
	 * Loads details of a search result with both flags false, so no default key is used and no
	 * swap follows.
	 */
	private void loadEnrollmentDetail(ClassEntry ce) {
		Enrollment item = new Enrollment(ce.getData());
		new ClassDetailsLoadTask(this, item, false, false)
				.execute();
	}

	/**
	 * Reloads the term found at its own position, or the first term when the number is not a key.
	 */
	private void selectTerm(String term) {
		moveToTerm(term, 0);
	}

	/**
	 * Static. selectTermAtOffset sets it when a planner term is chosen, and onStart clears it.
	 */
	private static boolean reloading;
	/**
	 * Public static. While it is false, applyPaneLayoutWeights collapses the panes and hides the
	 * planner and cart buttons. loadEnrollmentData and reloadEnrollment set it to true before
	 * loading.
	 */
	public static boolean needsReload = true;
	/**
	 * Plain message dialogs use this listener; pressing the button only closes the dialog.
	 */
	private DialogInterface.OnClickListener dialogClickListener;
	/**
	 * Text inside emptyContainer. Each empty state writes its own message here before showing the
	 * container.
	 */
	private TextView emptyMessageView;


	/**
	 * Planner counterpart of the term moves. Pending cart classes are dropped, the same sorted-key
	 * lookup runs, and a move past the last key stays in place. For an existing term,
	 * PlannerLoadTask loads the planner of the new term; in mode "P" it then loads the enrolled
	 * classes and the cart and redraws the planner.
	 */
	private void selectTermAtOffset(String selectedTermNo, int offset) {
		Set<String> keySet = PushNotificationStateStore.termsByNumber.keySet();
		String[] terms = keySet.toArray(new String[] {});
		Arrays.sort(terms, new SortUtils.TermComparator());
		// Pending cartClasses are dropped whenever the term changes.
		PushNotificationStateStore.cartClasses.clear();
		if (terms != null && terms.length > 0) {
			if (CommonUtils.isBlank(selectedTermNo)) {
				selectedTermNo = terms[0]; // select default term
			}
			int selectedIdx = 0;
			for (int idx = 0; idx < terms.length; idx++) {
				if (selectedTermNo.equals(terms[idx])) {
					selectedIdx = idx;
				}
			}
			// Example with 4 terms: index 3 plus 1 is 4, which is not below 4, so the index stays
			// 3. Index 0 minus 1 is -1, so no term is selected.
			int newIdx = selectedIdx + offset;
			if (terms.length <= newIdx) {
				newIdx = selectedIdx;
			}

			if (newIdx > -1) {
				selectedTermNo = terms[newIdx];

				prevButton.setEnabled(newIdx > 0);
				nextButton.setEnabled(newIdx < terms.length - 1);

				reloading = true;
				PushNotificationStateStore.selectedTerm = PushNotificationStateStore.termsByNumber
						.get(selectedTermNo);
				if (PushNotificationStateStore.selectedTerm != null
						&& !CommonUtils
								.isBlank(PushNotificationStateStore.selectedTerm.getTermNo())) {
					termNo = PushNotificationStateStore.selectedTerm.getTermNo();
				}
				if (PushNotificationStateStore.selectedTerm != null) {
					String txt = PushNotificationStateStore.selectedTerm
							.getTermDescr();
					termLabel.setText(txt == null ? selectedTermNo : txt);
					termLabel.setTag(selectedTermNo);
					new PlannerLoadTask(this, mEnrollmentKey,
							getInstitution(),
							PushNotificationStateStore.selectedTerm
									.getAcadCareer(), termNo,
							true).executeOnExecutor(
							ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
				}
			}
		} else {
			prevButton.setEnabled(false);
			nextButton.setEnabled(false);
		}
		updateArrowColors();
	}

	/**
	 * Returns the loaded enrollment whose class number equals entry's relatedClassNo, ignoring
	 * case, as a new ClassEntry on its data. A blank relatedClassNo, no match, or an exception
	 * while reading gives null.
	 */
	private ClassEntry findRelatedClass(ClassEntry entry) {
		ClassEntry linkedClass = null;
		try {
			String linksWith = (String) entry.parseData("relatedClassNo");
			if (!CommonUtils.isBlank(linksWith)) {
				for (Enrollment classData : PushNotificationStateStore.downloadList) {
					String clsNbr = classData.getClassNo();
					if (!CommonUtils.isBlank(clsNbr)
							&& clsNbr.equalsIgnoreCase(linksWith)) {
						linkedClass = new ClassEntry(classData.getData());
						break;
					}
				}
			}
		} catch (Exception any) {
			ThrowableExtension.printStackTrace(any);
		}
		return linkedClass;
	}

	/**
	 * Same lookup as selectTermAtOffset with no offset, but it only updates the arrows, the label
	 * and the shared term; it starts no load and keeps pending cart classes.
	 */
	private void showTerm(String selectedTermNo) {
		// Example: with keys A, B, C, term "B" enables both arrows. A term that is not among the
		// keys falls back to index 0, the first key.
		Set<String> keySet = PushNotificationStateStore.termsByNumber.keySet();
		String[] terms = keySet.toArray(new String[] {});
		Arrays.sort(terms, new SortUtils.TermComparator());
		if (terms != null && terms.length > 0) {
			if (CommonUtils.isBlank(selectedTermNo)) {
				selectedTermNo = terms[0]; // select default term
			}
			int selectedIdx = 0;
			for (int idx = 0; idx < terms.length; idx++) {
				if (selectedTermNo.equals(terms[idx])) {
					selectedIdx = idx;
				}
			}
			int newIdx = selectedIdx;

			if (newIdx > -1) {
				selectedTermNo = terms[newIdx];
				prevButton.setEnabled(selectedIdx > 0);
				nextButton.setEnabled(selectedIdx < terms.length - 1);
				PushNotificationStateStore.selectedTerm = PushNotificationStateStore.termsByNumber
						.get(selectedTermNo);
				if (PushNotificationStateStore.selectedTerm != null
						&& !CommonUtils
								.isBlank(PushNotificationStateStore.selectedTerm.getTermNo())) {
					termNo = PushNotificationStateStore.selectedTerm.getTermNo();
				}
				if (PushNotificationStateStore.selectedTerm != null) {
					String txt = PushNotificationStateStore.selectedTerm
							.getTermDescr();
					termLabel.setText(txt == null ? selectedTermNo : txt);
					termLabel.setTag(selectedTermNo);
				}
			}
		} else {
			prevButton.setEnabled(false);
			nextButton.setEnabled(false);
		}
		updateArrowColors();
	}

	/**
	 * Shows msg with a single OK button bound to dialogClickListener. The dialog is kept in the
	 * shared field, so back press and finish close it first.
	 */
	private void showMessageDialog(String msg) {
		dialog = DialogFactory
				.createTwoButtonDialog(this, msg, this.getString(R.string.ok), null,
						dialogClickListener);
		dialog.show();
	}

	private int mPage;
	/**
	 * Search results list. onCreate binds a SearchClassListAdapter to it, and
	 * setPlannerFooterVisible adds or removes the loading footer while later pages load.
	 */
	private ListView classList;

	/**
	 * Switches to enrolled classes, mode "E". It resets paging, hides the planner, cart and search
	 * lists, clears the selected enrollment and class, and redraws the list. With reloadClasses
	 * true it selects the first enrollment and loads its details, or shows the empty message for
	 * the term.
	 */
	private void showClassesTab(boolean reloadClasses) {
		currentPage = 1;
		mPage = 0;
		busy = false;
		coursesList.setVisibility(View.VISIBLE);
		setHeaderButtonsVisible(true, true, true);
		classesContainer.setVisibility(View.GONE);
		plannerContainer.setVisibility(View.GONE);
		prevButton.setVisibility(View.VISIBLE);
		nextButton.setVisibility(View.VISIBLE);
		emptyContainer.setVisibility(View.GONE);
		((ListView) findViewById(R.id.enrollment_planner_classes_list_id))
				.setVisibility(View.GONE);
		((ListView) findViewById(R.id.enrollment_search_classes_list_id))
				.setVisibility(View.GONE);
		((ListView) findViewById(R.id.enrollment_shoppingcart_classes_list_id))
				.setVisibility(View.GONE);
		// Coming from search or planner mode, the shared term is reset to currentTerm before
		// mode changes to "E"; this test must run before that assignment.
		if ((mode.equalsIgnoreCase("S") || mode.equalsIgnoreCase("P"))
				&& PushNotificationStateStore.currentTerm != null) {
			PushNotificationStateStore.selectedTerm = PushNotificationStateStore.currentTerm;
			termNo = PushNotificationStateStore.selectedTerm.getTermNo();
			String txt = PushNotificationStateStore.selectedTerm.getTermDescr();
			termLabel.setText(txt == null ? "" : txt);
			termLabel.setTag(termNo);
		}
		findViewById(R.id.enrollment_classes_buttom_id).setSelected(true);
		findViewById(R.id.enrollment_planner_buttom_id).setSelected(false);
		findViewById(R.id.enrollment_shoppingcart_buttom_id)
				.setSelected(false);
		mode = "E";
		PushNotificationStateStore.selectedEnrollmentEntry = null;
		selectedClass = null;
		enrollmentAdapter.notifyDataSetChanged();
		if (reloadClasses) {
			if (enrollmentAdapter.getCount() > 0) {
				PushNotificationStateStore.selectedEnrollmentEntry = (Enrollment) enrollmentAdapter
						.getItem(0);
				if (PushNotificationStateStore.selectedEnrollmentEntry != null
						&& PushNotificationStateStore.selectedTerm != null) {
					new ClassDetailsLoadTask(this, false).execute();
				}
			} else {
				// With no enrollments the message reads "<no-classes text> <term description>".
				// Without a selected term, the no-term text takes the place of the description.
				enrollmentAdapter.notifyDataSetChanged();
				if (emptyMessageView != null) {
					String emptyMsg1, term;
					emptyMsg1 = getString(R.string.msg_no_enrollment_term);
					term = emptyMsg1;
					if (PushNotificationStateStore.selectedTerm != null) {
						term = PushNotificationStateStore.selectedTerm
								.getTermDescr();
					}
					emptyMsg1 = getString(R.string.msg_no_enrollment_classes)
							+ " " + term;
					emptyMessageView.setText(emptyMsg1);
				}
				emptyContainer.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * onCheckboxClicked uses this to explain why a checkbox was not taken. The message stays in
	 * the shared dialog field while it is shown.
	 */
	private void showTimedMessage(String message) {
		dialog = DialogFactory.createImageMessageDialog(this, message,
				R.drawable.action_information);
		dialog.show();
		// The timer thread dismisses this message after 4.5 seconds, not whichever dialog the
		// field holds by then, and is then cancelled, so no timer thread is left running.
		final Dialog shown = dialog;
		final Timer time = new Timer();
		time.schedule(new TimerTask() {

			@Override
			public void run() {
				shown.dismiss();
				time.cancel();
			}
		}, (long) 4500);
	}

	/**
	 * Switches the detail pane between loading and loaded. true hides the details and shows the
	 * spinner, the loading text and the empty container. false reverses all four and leaves the
	 * no-courses text set but hidden. Nothing happens once the activity is finishing.
	 */
	private void showDetailLoading(boolean show) {
		if (!isFinishing()) {
			try {
				findViewById(R.id.class_detail_container_id).setVisibility(
						show ? View.GONE : View.VISIBLE);
				findViewById(R.id.detailsProgress).setVisibility(
						show ? View.VISIBLE : View.GONE);
				TextView message = ((TextView) findViewById(R.id.infoMsg));
				message.setVisibility(show ? View.VISIBLE : View.GONE);
				message.setText(getString(show ? R.string.courses_loading_msg
						: R.string.msg_no_courses));
				findViewById(R.id.empty_container).setVisibility(
						!show ? View.GONE : View.VISIBLE);
			} catch (Exception ex) {
				ThrowableExtension.printStackTrace(ex);
			}
		}
	}

	/**
	 * Institution used by loads and searches: the stored selectedCourseId, filled from the
	 * "com.dub.app.vanilla.enrollment_institution" property while it is blank. A blank result
	 * makes onCreate load the institution first.
	 */
	public static String getInstitution() {
		if (CommonUtils.isBlank(PushNotificationStateStore.selectedCourseId)) {
			PushNotificationStateStore.selectedCourseId = PropertyStore
					.getInstance().getProperty(
							"com.dub.app.vanilla.enrollment_institution");
		}
		return PushNotificationStateStore.selectedCourseId;
	}


	/**
	 * Loading footer with a visible progress bar. It is attached to classList while a later search
	 * page loads.
	 */
	private LinearLayout footerView;

	private void setPlannerFooterVisible(boolean visible) {
		if (classList != null) {
			if (visible) {
				classList.addFooterView(footerView);
			} else {
				classList.removeFooterView(footerView);
			}
		}
	}

	/**
	 * Joins the titles of the checked classes with ",\n" in map iteration order, for example "ENG
	 * 101,\nMAT 202"; the multi-class messages show the result. With nothing checked msg stays
	 * null, the endsWith call throws, and the catch returns null.
	 */
	private static String buildSelectedClassesText() {
		String msg = null;
		try {
			Set<Map.Entry<String, ClassEntry>> selEntries = selectedClasses
					.entrySet();
			for (Map.Entry<String, ClassEntry> selClass : selEntries) {
				msg = msg == null ? selClass.getValue().getClassTitle()
						: msg + ",\n"
								+ selClass.getValue().getClassTitle();
			}
			if (msg.endsWith(",\n")) {
				msg = msg.substring(0, msg.length() - 3);
			}
		} catch (Exception all) {
			ThrowableExtension.printStackTrace(all);
		}
		return msg;
	}

	/**
	 * Sizes the tab panes. The count starts at 4 with the cart or 3 without, minus one when the
	 * planner is off and one when the scheduler is off. 2, 3 and 4 panes get weights 0.50, 0.33
	 * and 0.25; any other count gets weight 1. Example: cart on, planner off, scheduler on gives 3
	 * panes at 0.33 and the planner pane at 0. While needsReload is false, alp has weight 0, so
	 * every pane gets 0.
	 */
	private void applyPaneLayoutWeights() {
		int panelCount;
		LinearLayout.LayoutParams lp = null, alp;
		float split = (float) 1;
		lp = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.FILL_PARENT, (float) 0);
		if (shoppingCartEnabled)
			panelCount = 4;
		else
			panelCount = 3;
		if (!coReqFlagB)
			panelCount--;
		if (!collegeSchedulerEnabled)
			panelCount--;
		if (panelCount == 2) {
			split = 0.50f;
		}
		if (panelCount == 3) {
			split = 0.33f;
		}
		if (panelCount == 4) {
			split = 0.25f;
		}
		alp = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.FILL_PARENT, split);
		if (!needsReload) {
			alp = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.FILL_PARENT, 0);
		}
		findViewById(R.id.enrollment_search_container_id)
				.setLayoutParams(alp);

		if (!shoppingCartEnabled) {
			findViewById(R.id.enrollment_shoppingcart_container_id)
					.setLayoutParams(lp);
		} else {
			findViewById(R.id.enrollment_shoppingcart_container_id)
					.setLayoutParams(alp);
		}
		if (!coReqFlagB) {
			findViewById(R.id.enrollment_planner_container_id)
					.setLayoutParams(lp);
		} else {
			findViewById(R.id.enrollment_planner_container_id)
					.setLayoutParams(alp);
		}
		if (!collegeSchedulerEnabled) {
			findViewById(R.id.enrollment_cscheduler_container_id)
					.setLayoutParams(lp);
		} else {
			findViewById(R.id.enrollment_cscheduler_container_id)
					.setLayoutParams(alp);
		}
		if (!needsReload) {
			setHeaderButtonsVisible(false, true, false);
			findViewById(R.id.enrollment_planner_buttom_id).setVisibility(
					View.GONE);
			findViewById(R.id.enrollment_shoppingcart_buttom_id)
					.setVisibility(View.GONE);
		} else {
			if (PushNotificationStateStore.downloadList.size() > 0)
				setHeaderButtonsVisible(true, true, true);
			else
				setHeaderButtonsVisible(false, true, true);
		}
	}

	/**
	 * Loads the enrolled classes for the screen's term, or for currentTerm when none is set.
	 * With neither term available, it shows the empty message and closes the loading dialog.
	 */
	private void loadEnrollmentData() {
		// needsReload and the two buttons are restored first, since an earlier collapsed state may
		// have hidden them.
		needsReload = true;
		findViewById(R.id.enrollment_planner_buttom_id).setVisibility(
				View.VISIBLE);
		findViewById(R.id.enrollment_shoppingcart_buttom_id).setVisibility(
				View.VISIBLE);
		// Loading goes ahead when termNo is set or currentTerm has a term number.
		if (!(CommonUtils.isBlank(termNo) && (PushNotificationStateStore.currentTerm == null || CommonUtils
				.isBlank(PushNotificationStateStore.currentTerm.getTermNo())))) {

			// A non-null termNo wins even when it is blank; otherwise currentTerm's number is
			// used.
			String planner = termNo != null ? termNo : PushNotificationStateStore.currentTerm
					.getTermNo();
			if (CommonUtils.isBlank(termNo)) {
				termNo = planner;
			}

			if (PushNotificationStateStore.selectedTerm == null) {
				PushNotificationStateStore.selectedTerm = PushNotificationStateStore.currentTerm;
			}
			// Career descriptions are loaded only while classCache is still empty.
			if (classCache.isEmpty())
				new ClassOptionsTask(this, mEnrollmentKey, getInstitution(),
						termNo, false).executeOnExecutor(
						ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);

			// The selected term's "Appointment" table holds startEnable and end, which are
			// compared with System.currentTimeMillis and so are epoch milliseconds. Before the
			// start, the message shows the start date (MM/dd/yyyy) and time, and the method
			// returns without loading. After the end it still loads, because only the before-start
			// case returns.
			Hashtable<String, String> APT = (Hashtable<String, String>) PushNotificationStateStore.selectedTerm
					.get("Appointment");
			if (APT != null) {
				long startsAt = CommonUtil.parseLongOrZero(APT
						.get("startEnable"));
				long endsAt = CommonUtil.parseLongOrZero(APT.get("end"));
				// no end given: keep the appointment open for a fixed span after its start
				if (endsAt == 0L)
					endsAt = startsAt + 1778065408L;
				if (System.currentTimeMillis() <= startsAt
						|| System.currentTimeMillis() > endsAt) {
					if (System.currentTimeMillis() <= startsAt) {
						SimpleDateFormat sdf = new SimpleDateFormat();
						sdf.applyPattern("MM/dd/yyyy");
						sdf.format(new Date(startsAt));
						String formattedAR = sdf.format(new Date(startsAt));
						String aptTime = "";
						new DateFormat();
						boolean is24HourFormat = DateFormat
								.is24HourFormat(this);
						// The twelve-hour pattern is the default. With the device set to 24-hour
						// time, the hours switch to HH while the am/pm marker stays.
						sdf.applyPattern("hh:mm a");
						if (is24HourFormat) {
							sdf.applyPattern("HH:mm a");
						}
						aptTime = sdf.format(new Date(startsAt));
						if (emptyMessageView != null) {
							emptyMessageView.setText(getString(
									R.string.msg_enrollment_date).replace(
									"{0}", formattedAR).replace("{1}", aptTime));
						}
						coursesList.setVisibility(View.GONE);
						emptyContainer.setVisibility(View.VISIBLE);
						needsReload = true;
						applyPaneLayoutWeights();
						if (loadingDialog != null && loadingDialog.isShowing()) {
							loadingDialog.dismiss();
						}
						loadingDialog = null;
						return;
					}
				}
				new EnrollmentLoadTask(this, mEnrollmentKey, planner,
						coReqFlagA).executeOnExecutor(
						ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
			} else {
				new EnrollmentLoadTask(this, mEnrollmentKey, planner,
						coReqFlagA).executeOnExecutor(
						ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
			}

		} else {
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			loadingDialog = null;
			detailsLoaded = false;
			if (emptyMessageView != null) {
				String emptyMsg1, term;
				emptyMsg1 = getString(R.string.msg_no_enrollment_term);
				term = emptyMsg1;
				if (PushNotificationStateStore.selectedTerm != null) {
					term = PushNotificationStateStore.selectedTerm.getTermDescr();
				}
				emptyMsg1 = getString(R.string.msg_no_enrollment_classes)
						+ " " + term;

				emptyMessageView.setText(emptyMsg1);
			}
			emptyContainer.setVisibility(View.VISIBLE);
		}
	}

    /**
     * True when ConnectivityManager reports an active network.
     */
    public boolean isNetworkAvailable() {
        return ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo() != null;
    }


    /**
     * Adapter of plannerGrid, holding the classes found for the current planner course.
     */
    private ClassListAdapter plannerAdapter;
    /**
     * Number of running loads that asked for the header spinner; it is changed only under lock.
     */
    private int mItemCount;
    private View mHeaderView;

    /**
     * Adapter of the cart list, a CheckableCourseAdapter.
     */
    private BaseAdapter cartAdapter;
    /**
     * Adapter of the planner course list, a CourseListAdapter over plannerItems.
     */
    private BaseAdapter mClassesAdapter;
    /**
     * Position tapped in plannerGrid; view switches reset it to -1.
     */
    private int selectedPosition;
    /**
     * Planner course whose classes are shown. CourseListAdapter highlights the row that holds this
     * same object.
     */
    private PlannerItem currentPlannerItem;
    /**
     * Course id from a push extra. EnrollmentLoadTask opens the matching class once and then
     * clears it.
     */
    private String courseId;


    /**
     * Static lock shared by all screen instances; resetProgress and adjustProgress update
     * mItemCount under it.
     */
    protected static Object lock = new Object();

    /**
     * Switches to the planner, mode "P". Paging and every selection are cleared, and the search
     * and cart lists are hidden. When planner courses are loaded, the first one is selected and
     * its classes are searched. Otherwise the planner pane is hidden and the no-planner message
     * shows.
     */
    private void showPlanner() {
        mPage = 1;
        currentPage = 0;
        busy = false;
        coursesList.setVisibility(View.GONE);
        setHeaderButtonsVisible(false, false, true);
        classesContainer.setVisibility(View.GONE);
        plannerContainer.setVisibility(View.VISIBLE);
        prevButton.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.VISIBLE);
        emptyContainer.setVisibility(View.GONE);
        selectedPosition = -1;
        selectedClass = null;
        enrollClass = null;
        currentPlannerItem = null;
        // Coming from search results, the header reads "<planner title> : <term description>". The
        // mode test runs before mode changes to "P".
        if (mode.equalsIgnoreCase("S") == true && PushNotificationStateStore.currentTerm != null) {
            termNo = PushNotificationStateStore.selectedTerm.getTermNo();
            String title = PushNotificationStateStore.selectedTerm.getTermDescr();
            if (title != null) {
                termLabel.setText(getString(R.string.enrollment_planner_title) + " : " + title);
            } else {
                termLabel.setText(getString(R.string.enrollment_planner_title));
            }
            termLabel.setTag(termNo);
        }
        findViewById(R.id.enrollment_classes_buttom_id).setSelected(false);
        findViewById(R.id.enrollment_planner_buttom_id).setSelected(true);
        findViewById(R.id.enrollment_shoppingcart_buttom_id).setSelected(false);

        ListView classesList = (ListView) findViewById(R.id.enrollment_search_classes_list_id);
        classesList.setVisibility(View.GONE);

        classesList = (ListView) findViewById(R.id.enrollment_shoppingcart_classes_list_id);
        classesList.setVisibility(View.GONE);

        plannerAdapter.notifyDataSetChanged();

        mode = "P";
        classesList = (ListView) findViewById(R.id.enrollment_planner_classes_list_id);
        if (mClassesAdapter.getCount() > 0) {
            classesList.setVisibility(View.VISIBLE);
            currentPlannerItem = (PlannerItem) mClassesAdapter.getItem(0);
            loadPlannerSearch(currentPlannerItem);
        } else {

            classesList.setVisibility(View.GONE);
            mClassesAdapter.notifyDataSetChanged();
            plannerContainer.setVisibility(View.GONE);
            if (null != emptyMessageView) {
                emptyMessageView.setText("             " +
                        getString(R.string.enrollment_no_planner_msg));
            }
            emptyContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True when a class has co-requisites: a classAutoEnrollList is present, even an empty one, or
     * hasAutoEnroll or hasRelatedEnrollClasses contains "Y". onCheckboxClicked uses it to keep
     * such a class out of a multi-selection.
     */
    protected boolean hasCoRequisites(ClassEntry classEntry) {
        Object[] array = classEntry.getArray("classAutoEnrollList");
        String hasAutoEnrolled = classEntry.getString("hasAutoEnroll");
        String hasRelatedClass = classEntry.getString("hasRelatedEnrollClasses");
        return (array != null)
                || (CommonUtils.isBlank(hasAutoEnrolled) == false && hasAutoEnrolled.contains("Y"))
                || (CommonUtils.isBlank(hasRelatedClass) == false && hasRelatedClass.contains("Y"));
    }

    protected void resetProgress() {
        synchronized (lock) {
            mItemCount = 0;
        }
    }

    /**
     * Counts running loads up or down and drives the header spinner. The spinner shows when the
     * count becomes 1 and hides at 0; other counts leave it as it is. Example: two loads start (1
     * shows it, 2 keeps it), one ends (1, shown), the other ends (0, hidden). The count stays
     * balanced only when each load calls this once with true and once with false.
     */
    public void adjustProgress(boolean isSetProgress) {
        synchronized (lock) {
            mItemCount += (isSetProgress ? 1 : -1);
        }
        if (mHeaderView == null)
            mHeaderView = findViewById(R.id.header_progress_id);
        if (mItemCount == 1) {
            mHeaderView.setVisibility(View.VISIBLE);
        } else if (mItemCount == 0) {
            mHeaderView.setVisibility(View.GONE);
        }
    }

    /**
     * Runs whenever a private module finds no stored password. When the side bar activity exists,
     * its activity group is reset with this screen's "track" extra. Exceptions are only printed.
     */
    public void startAuthentication() {
        try {
            //delete any pre-stored credentials
            PushNotificationStateStore.savePushPreference(TabletEnrollmentScreen.this, "com.dub.app.auth_password", null);
            if (PushNotificationStateStore.sideBarActivity != null) {
                PushNotificationStateStore.sideBarActivity.resetActivityGroup(getIntent().getStringExtra("track"));
            }
        } catch (Exception e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * A finish request while the shared dialog is showing only closes that dialog. The activity
     * finishes on a request when no dialog is showing.
     */
    @Override
    public void finish() {

        if (!dismissDialogIfShowing()) {

            super.finish();
        }
    }

    /**
     * True while any header-spinner load is still counted; the refresh and popup actions are
     * ignored while busy.
     */
    public boolean isBusy() {
        return mItemCount != 0;
    }

    /**
     * Resets paging and pending cart classes before the next load, so that load starts from page
     * one.
     */
    public void reloadEnrollment() {

        // Paging goes back to page 1 and the cart classes are emptied; only a later cart load
        // fills them again.
        needsReload = true;
        mPage = 1;
        currentPage = 0;
        busy = false;

        PushNotificationStateStore.cartClasses.clear();
        if (enrollmentAdapter != null) {

            enrollmentAdapter.notifyDataSetChanged();
        }

        classesContainer.setVisibility(View.GONE);
        emptyContainer.setVisibility(View.GONE);

        // A known termNo is looked up in terms by case-insensitive match; if none
        // matches, selectedTerm stays null and the appointment lookup below is skipped.
        if (CommonUtils.isBlank(termNo) == false) {
            PushNotificationStateStore.selectedTerm = null;
            for (int i = 0; i < PushNotificationStateStore.terms.size(); i++) {

                Terms.Term term = PushNotificationStateStore.terms.get(i);

                if (term.getTermNo().equalsIgnoreCase(termNo)) {
                    PushNotificationStateStore.selectedTerm = term;
                    break;
                }
            }
        } else {
            // With no termNo, currentTerm becomes the selected one, and termNo is taken from
            // it so later tasks have a term to load.
            if (PushNotificationStateStore.selectedTerm == null) {
                PushNotificationStateStore.selectedTerm = PushNotificationStateStore.currentTerm;
            }
            termNo = PushNotificationStateStore.selectedTerm.getTermNo();
        }

        // set the overflow view
        findViewById(R.id.header_overflow_view_id).setVisibility(View.VISIBLE);

        // Without a selected term or its appointment, enrollment loads at once.
        Hashtable appt = PushNotificationStateStore.selectedTerm == null ? null
                : (Hashtable) PushNotificationStateStore.selectedTerm.get("Appointment");
        // Inside the appointment window, after it ends, or with no appointment, EnrollmentLoadTask
        // runs with forceRefresh true. Only before the start does the date message take the place
        // of the load.
        if (appt != null) {

            long startTime = CommonUtil.parseLongOrZero(((String) appt.get("startEnable")));

            long endTime = CommonUtil.parseLongOrZero(((String) appt.get("end")));

            if (endTime == 0) {
                endTime = startTime + 1778065408L;
            }
            if (System.currentTimeMillis() > startTime && System.currentTimeMillis() <= endTime) {
                new EnrollmentLoadTask(this, mEnrollmentKey, termNo, true).executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
            } else if (System.currentTimeMillis() <= startTime) {
                // the enrollment appointment has not started yet

                SimpleDateFormat dateFormat = new SimpleDateFormat();
                dateFormat.applyPattern("MM/dd/yyyy");
                String date = dateFormat.format(new Date(startTime));

                dateFormat.format(new Date(startTime));
                new DateFormat();
                boolean is24Hour = DateFormat.is24HourFormat(this);

                dateFormat.applyPattern("hh:mm a");
                if (is24Hour == true) {
                    dateFormat.applyPattern("HH:mm a");
                }
                String time = dateFormat.format(new Date(startTime));

                if (null != emptyMessageView) {
                    emptyMessageView.setText(
                            getString(R.string.msg_enrollment_date)
                                    .replace("{0}", date)
                                    .replace("{1}", time));
                }

                emptyContainer.setVisibility(View.VISIBLE);
                needsReload = true;

                applyPaneLayoutWeights();

                if (loadingDialog != null) {
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }

                }
                loadingDialog = null;
            } else {
                new EnrollmentLoadTask(this, mEnrollmentKey, termNo, true).executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
            }
        } else {
            new EnrollmentLoadTask(this, mEnrollmentKey, termNo, true).executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
        }
    }

    /**
     * Updates the cart badge, or reloads the cart instead. isVibrateEnabled is set when the
     * College Scheduler opens, so the first call afterwards clears the flag and, with the cart on,
     * reloads the cart. Otherwise the badge shows the number of cartItems, for example 3, and
     * hides at 0.
     */
    void refreshCartCount() {
        if (PushNotificationStateStore.isVibrateEnabled) {

            PushNotificationStateStore.isVibrateEnabled = false;
            if (shoppingCartEnabled) {
                new EnrolledLoadTask(this, mEnrollmentKey, termNo, true).executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
            }
        } else {
            int max = PushNotificationStateStore.cartItems.size();
            if (max == 0) {
                findViewById(R.id.shoppingcartCount).setVisibility(View.GONE);
            } else {
                findViewById(R.id.shoppingcartCount).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.shoppingcartCount)).setText("" + max);
            }
        }
    }

    /**
     * Resumes the flow when a started screen returns. Request 4647 comes from the College
     * Scheduler, 2003 from class search, 2013 from the co-requisite screen, and 2113 from the swap
     * and swap-choice screens. Result code 1000 continues each flow, and 1100 from the
     * co-requisite step goes on to SwapScreen. Handled returns set refreshSuppressed so that
     * onResume, which runs next, does not reload again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // There is no break here. After clearing cookies and updating the cart, the scheduler
            // return runs the search case below, which returns at once unless the result code is
            // 1000.
            case 4647:
                SettingsScreen.clearCookies();
                PushNotificationStateStore.isDebugLogging = true;
                refreshCartCount();
                // continues with the class details handling
            case 2003:
                // Any other result leaves search mode without loading anything.
                if (resultCode != 1000) {
                    mReturnFromSearch = false;
                    return;
                }

                TabletCoReqClassesScreen.reset();
                termNo = data.getStringExtra("com.dub.app.class.termNo");
                if (CommonUtils.isBlank(termNo) == true) {

                    termNo = PushNotificationStateStore.selectedTerm.getTermNo();
                }

                // The search results view opens in mode "S", and page 1 of the search is requested
                // again.
                showSearchResults();
                // The selected term becomes currentTerm before showTerm runs, so both point
                // at the same term afterwards.
                PushNotificationStateStore.currentTerm = PushNotificationStateStore.selectedTerm;
                showTerm(termNo);
                new PagedSearchTask(this, mEnrollmentKey, termNo, true, 1).execute();
                refreshSuppressed = true;
                break;
            case 2013: {
                // On success the selections and the spinner count are reset, the selected term
                // becomes the current one, and the enrolled classes reload.
                if (resultCode == 1000) {
                    resetProgress();
                    selectedClasses.clear();

                    Terms.Term selectedTerm = PushNotificationStateStore.selectedTerm;
                    termNo = selectedTerm.getTermNo();

                    PushNotificationStateStore.currentTerm = PushNotificationStateStore.selectedTerm;

                    showTerm(termNo);
                    showClassesTab(false);
                    reloadEnrollment();
                    refreshSuppressed = true;
                } else if (resultCode == 1100) {
                    //go to swap screen
                    Intent swapIntent = new Intent(this, SwapScreen.class);
                    swapIntent.putExtra("track", "Swap Summary");
                    startActivityForResult(swapIntent, 2113);
                }
                break;
            }
            case 2113:
                // the swap's cart list hands on the co-requisite step's answer: go to swap screen
                if (resultCode == 1100) {
                    onActivityResult(2013, resultCode, data);
                    return;
                }
                // return from SWAP screen
                mReturnFromSearch = false;

                resetProgress();
                selectedClasses.clear();

                showClassesTab(false);
                // cancel without any  change
                if (resultCode != 1000) {
                    refreshSuppressed = true;
                    return;
                }

                reloadEnrollment();
                refreshSuppressed = true;
                break;
            default:
                break;

        }
    }

    /**
     * A showing dialog is closed and the classes tab returns with the selected term reloaded. With
     * no dialog showing, the activity finishes through the parent class's finish, which skips this
     * class's finish override. The field is cleared in either case.
     */
    @Override
    public void onBackPressed() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
                showClassesTab(false);

                selectTerm(PushNotificationStateStore.selectedTerm.getTermNo());
            } else
                super.finish();
        } else
            super.finish();
        dialog = null;
    }

    /**
     * Handles a row checkbox. Outside search results it edits selectedClasses: unchecking removes
     * the class, and checking adds it unless the co-requisite rules refuse. A class with
     * co-requisites joins only an empty selection, and a single checked class with co-requisites
     * takes no partner; each refusal shows a timed warning, worded for dropping in "E". In search
     * results, checking a class in "S" or "SC" loads its details and then starts a swap.
     */
    public void onCheckboxClicked(View view) {
        // Is the view now checked?
        boolean isChecked = ((CheckBox) view).isChecked();
        Object anytagObj = view.getTag();
        if (isChecked && anytagObj != null) {
            String warningMsg = getString(R.string.multi_enroll_warning_statement);
            if (mode.equalsIgnoreCase("E") == true) {
                warningMsg = getString(R.string.multi_drop_warning_statement);
            }

            // on click on enrollemnt classes list
            if (mReturnFromSearch == false) {
                ClassEntry anotherClassTag = null;
                // Rows of the enrolled list carry Enrollment tags and the other lists carry
                // ClassEntry tags; both become a ClassEntry for the checks.
                if (anytagObj instanceof Enrollment)
                    anotherClassTag = new ClassEntry(((Enrollment) anytagObj).getData());
                else
                    anotherClassTag = (ClassEntry) anytagObj;
                if (anotherClassTag.getClassNo() != null) {
                    if (selectedClasses.containsKey(anotherClassTag.getClassNo())) {
                        selectedClasses.remove(anotherClassTag.getClassNo());

                        // When the last check is removed, the selected enrollment falls back to
                        // the class whose details are shown.
                        if (selectedClasses.isEmpty())
                            PushNotificationStateStore.selectedEnrollmentEntry = new Enrollment(enrollClass.getData());

                    } else {
                        if (hasCoRequisites(anotherClassTag)) {
                            if (selectedClasses.isEmpty() == false)
                                showTimedMessage(warningMsg);
                            else {//allow co-requsite classes
                                selectedClasses.put(anotherClassTag.getClassNo(), anotherClassTag);
                            }
                        } else {
                            // Example: with "ENG 101" checked and no co-requisites, "MAT 202" is
                            // added. If "ENG 101" had co-requisites, the co-requisite warning
                            // shows and nothing is added.
                            if (selectedClasses.size() == 1) {
                                ClassEntry existedClass = selectedClasses.entrySet().iterator().next().getValue();
                                if (hasCoRequisites(existedClass)) {
                                    warningMsg = getString(R.string.multi_coreq_enroll_warning_statement);
                                    if (mode.equalsIgnoreCase("E") == true) {
                                        warningMsg = getString(R.string.multi_coreq_drop_warning_statement);
                                    }
                                    showTimedMessage(warningMsg);
                                } else {
                                    selectedClasses.put(anotherClassTag.getClassNo(), anotherClassTag);
                                }
                            } else {
                                selectedClasses.put(anotherClassTag.getClassNo(), anotherClassTag);
                            }
                        }
                    }
                }
                // The adapter of the current list redraws the checkbox states from
                // selectedClasses.
                BaseAdapter adapter = null;
                if (mode.equalsIgnoreCase("E") == true) {
                    if (enrollmentAdapter == null) {
                        return;
                    }
                    adapter = enrollmentAdapter;
                } else {
                    if (cartAdapter == null) {
                        return;
                    }
                    adapter = cartAdapter;
                }
                adapter.notifyDataSetChanged();
                return;
            } else // on click shopping cart and planner item list
            {
                if (mode.equalsIgnoreCase("SC") || mode.equalsIgnoreCase("S") == true) {
                    // request data to populate course info at top screen
                    selectedClass = (ClassEntry) anytagObj;
                    Enrollment enrollment = new Enrollment(selectedClass.getData());
                    // With swapOnLoad true, ClassDetailsLoadTask calls swapWithWaitlistCheck once
                    // the details have loaded.
                    new ClassDetailsLoadTask(this, enrollment, false, true).execute();
                }
            }
        } else if (anytagObj != null) {
            ClassEntry entryFmAuto = null;
            if (anytagObj instanceof Enrollment)
                entryFmAuto = new ClassEntry(((Enrollment) anytagObj).getData());
            else
                entryFmAuto = (ClassEntry) anytagObj;
            if (entryFmAuto.getClassNo() != null) {
                if (selectedClasses.containsKey(entryFmAuto.getClassNo())) {
                    selectedClasses.remove(entryFmAuto.getClassNo());
                }

                // When the selection becomes empty, selectedEnrollmentEntry is reset from the class
                // being enrolled; with none loaded yet it is left as it is.
                if (selectedClasses.isEmpty() && enrollClass != null)
                    PushNotificationStateStore.selectedEnrollmentEntry = new Enrollment(enrollClass.getData());
                return;
            }
        }
    }

  /**
   * Static, set from the "com.dub.app.vanilla.module_private" intent extra. While it is true, task
   * results first check the "com.dub.app.auth_password" property and call startAuthentication when
   * it is blank.
   */
  private static boolean modulePrivate;





  private static boolean refreshPending;



  private long mBuildId;















  /**
   * Listener of the swap question asked by the overflow swap action.
   */
  private DialogInterface.OnClickListener mSearchChoiceListener;

  /**
   * Listener of the multi-drop confirmation; yes runs submitDropAll.
   */
  private DialogInterface.OnClickListener mUnlinkListener;


  /**
   * Handles every click wired to this activity, dispatching on view id. Tabs switch mode, arrows
   * move between terms, rows select classes, and popup items start actions. The popup case builds
   * a confirmation dialog only for multi-drop and swap.
   */
  @Override
  public void onClick(final View view) {
    // Copies currentTerm into selectedTerm only when selectedTerm is still unset
    // and currentTerm has a non-empty value, so a term already chosen is never overwritten; most
    // branches below do nothing while selectedTerm is null.
    if (PushNotificationStateStore.selectedTerm == null && PushNotificationStateStore.currentTerm != null && !CommonUtils.isEmpty(PushNotificationStateStore.currentTerm.getTermNo())) {
      PushNotificationStateStore.selectedTerm = PushNotificationStateStore.currentTerm;
    }
    switch (view.getId()) {
      // Radio button of a planner grid row. The row's class becomes selectedClass, and the grid
      // redraws so that only its radio is checked.
      case R.id.radio_selected_id:
        setHeaderButtonsVisible(true,false,true);
        this.selectedClass = (Classes.ClassEntry) view.getTag();
        plannerAdapter.notifyDataSetChanged();
        break;
      case R.id.selected_checkbox_id:
        onCheckboxClicked(view);
        break;
			// Tapping a planner grid row also opens the class page. The parent's startActivity is
			// called directly, skipping this class's startActivity override.
			case R.id.classes_list_item_id:
				setHeaderButtonsVisible(true,false,true);
				this.selectedClass = (Classes.ClassEntry) view.getTag();
				// The tapped class is stored as webViewEnrollment before its page opens.
				PushNotificationStateStore.webViewEnrollment = new EnrollmentList.Enrollment(this.selectedClass.getData());
				plannerAdapter.notifyDataSetChanged();
				Intent intent = new Intent(this, TabletClassesWebViewScreen.class);
				intent.putExtra("com.dub.app.web_url", mEnrollmentKey);
				intent.putExtra("com.dub.app.banner_title", this.selectedClass.getClassTitle());
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				super.startActivity(intent);
				break;
      // Row tap, by mode. "E" selects the enrollment and loads its details. "SC" and "S" select
      // the class and load its details. "P" selects the planner course and searches its classes.
      case R.id.courses_list_item_id:
        ClassDetailsLoadTask classDetailsLoadTask;
        if (this.mode.equalsIgnoreCase("E")) {
          PushNotificationStateStore.selectedEnrollmentEntry = (EnrollmentList.Enrollment) view.getTag();
          // drop and swap act on the tapped class, rebuilt from selectedEnrollmentEntry
          this.selectedClass = null;
          if (this.enrollmentAdapter != null)
            this.enrollmentAdapter.notifyDataSetChanged();

          if (PushNotificationStateStore.selectedEnrollmentEntry != null && PushNotificationStateStore.selectedTerm != null){
            classDetailsLoadTask = new ClassDetailsLoadTask(this, false);
            classDetailsLoadTask.execute();
          }
        } else if (this.mode.equalsIgnoreCase("SC")) {
          this.selectedClass = (Classes.ClassEntry) view.getTag();
           if (this.cartAdapter != null)
             this.cartAdapter.notifyDataSetChanged();

           EnrollmentList.Enrollment enrollment = new EnrollmentList.Enrollment(this.selectedClass.getData());
					classDetailsLoadTask = new ClassDetailsLoadTask(this, enrollment, false, false);
					classDetailsLoadTask.execute();
        } else if (this.mode.equalsIgnoreCase("P")) {
          this.selectedPosition = -1;
          this.currentPlannerItem = (Planner.PlannerItem) view.getTag();
          if (this.mClassesAdapter != null)
            this.mClassesAdapter.notifyDataSetChanged();

          loadPlannerSearch(currentPlannerItem);
        } else if (this.mode.equalsIgnoreCase("S")) {
          this.selectedClass = (Classes.ClassEntry)view.getTag();
          EnrollmentList.Enrollment enrollment = new EnrollmentList.Enrollment(this.selectedClass.getData());
          if (this.adapter != null)
            this.adapter.notifyDataSetChanged();

					classDetailsLoadTask = new ClassDetailsLoadTask(this, enrollment, false, false);
					classDetailsLoadTask.execute();
        }
        break;
      case R.id.header_button_left_id:
        super.finish();
        break;
      case R.id.enrollment_classes_buttom_id:
        // Does nothing until the shared terms list holds entries; the classes tab is only shown
        // once there is data to show.
        if (!PushNotificationStateStore.terms.isEmpty()) {
          mReturnFromSearch = false;
          selectedClasses.clear();
          // Leaving the cart or planner empties downloadList and forces a refresh: coReqFlagA is
          // true during selectTerm, so the reload passes true to EnrollmentLoadTask, and
          // detailsLoaded makes that load use the header spinner.
          if (this.mode.equalsIgnoreCase("SC") || this.mode.equalsIgnoreCase("P")) {
            PushNotificationStateStore.downloadList.clear();
            if (this.enrollmentAdapter != null)
              this.enrollmentAdapter.notifyDataSetChanged();

            coReqFlagA = true;
            detailsLoaded = true;
          }
          showClassesTab(false);
          if (PushNotificationStateStore.selectedTerm != null) {
            selectTerm(PushNotificationStateStore.selectedTerm.getTermNo());
          }
          coReqFlagA = false;
        }
        break;
      // The College Scheduler opens under request 4647. isVibrateEnabled then makes the
      // refreshCartCount call that onActivityResult runs on return reload the cart.
      case R.id.enrollment_cscheduler_button_id:
        if (PushNotificationStateStore.selectedTerm != null && this.collegeSchedulerEnabled) {
          Intent intent_cscheduler = new Intent(this, WebScreen.class);
          intent_cscheduler.putExtra("com.dub.app.banner_title", getString(R.string.enrollment_college_scheduler));
          intent_cscheduler.putExtra("com.dub.app.web_url", this.mEnrollmentKey);
          intent_cscheduler.putExtra("com.dub.app.web_load_custom_url", true);
          intent_cscheduler.putExtra("track", "College Scheduler");
          intent_cscheduler.putExtra("com.dub.app.mobile_ready", true);
          startActivityForResult(intent_cscheduler, 4647);
          Analytics.getInstance().trackEvent("CollegeScheduler");
          PushNotificationStateStore.isVibrateEnabled = true;
        }
        break;

      // The planner opens from the planner courses already loaded; showPlanner starts no planner
      // load of its own.
      case R.id.enrollment_planner_buttom_id:
        this.selectedClasses.clear();
        if (this.mClassesAdapter != null)
          this.mClassesAdapter.notifyDataSetChanged();

        if (PushNotificationStateStore.selectedTerm != null) {
          mReturnFromSearch = false;
          showPlanner();
        }
        break;
      // The search pane and the header search open the search screen under request 2003; both need
      // a selected term.
      case R.id.enrollment_search_container_id:
      case R.id.header_search_view_id:
        if (PushNotificationStateStore.selectedTerm != null) {
          Intent intent_search = new Intent(this, EnrollmentSearchScreen.class);
          intent_search.putExtra("com.dub.app.banner_title", getString(R.string.enrollment_search_title));
          intent_search.putExtra("track", "Enrollment Search");
          intent_search.putExtra("cleartop", false);
          startActivityForResult(intent_search, 2003);
        }
        break;
      // The cart tab shows cartClasses as loaded so far; showShoppingCart starts no cart load.
      case R.id.enrollment_shoppingcart_buttom_id:
        this.selectedClasses.clear();
        if (this.cartAdapter != null)
          this.cartAdapter.notifyDataSetChanged();

        if (PushNotificationStateStore.selectedTerm != null) {
          mReturnFromSearch = false;
          showShoppingCart();
        }
        break;
      // Refresh reloads the enrolled classes of the selected term, except while search results are
      // shown or a load is counted.
      case R.id.header_refresh_view_id:
        if (!mReturnFromSearch && !isBusy()) {
          if (PushNotificationStateStore.selectedTerm != null) {
            this.selectedClasses.clear();
            showClassesTab(false);
            reloadEnrollment();
          }
        }
        break;
      // In "E", a selected enrollment whose isParent is set to anything other than "Y" opens no
      // menu.
      case R.id.header_overflow_view_id:
        if (this.mode.equalsIgnoreCase("E") && !checkParentFlag())
          break;

        showActionMenu(view);
        break;
      case R.id.header_title_next_button_id:
      case R.id.sidebar_header_next_view_id:
        // Moving to another term first clears the shared download list, cart classes,
        // planner items and planner checks, so no selection from the old term carries over.
        PushNotificationStateStore.downloadList.clear();
        PushNotificationStateStore.cartClasses.clear();
        PushNotificationStateStore.plannerItems.clear();
        if(plannerAdapter != null) {
          plannerAdapter.clear();
        }

        // In cart mode the cart of the new term reloads, in planner mode its planner, and every
        // other mode returns to the enrolled classes.
        if (this.mode.equalsIgnoreCase("SC")) {
          if (this.cartAdapter != null)
            this.cartAdapter.notifyDataSetChanged();

          moveToTermAndLoad((String) this.termLabel.getTag(), 1);
        } else if (this.mode.equalsIgnoreCase("P")) {
          if (this.mClassesAdapter != null)
            this.mClassesAdapter.notifyDataSetChanged();

          selectTermAtOffset((String) this.termLabel.getTag(), 1);
        } else {
          if (this.enrollmentAdapter != null)
            this.enrollmentAdapter.notifyDataSetChanged();

          showClassesTab(false);
          moveToTerm((String) this.termLabel.getTag(), 1);
        }
        break;
      case R.id.sidebar_header_prev_view_id:
      case R.id.header_title_prev_button_id:
        PushNotificationStateStore.downloadList.clear();
        PushNotificationStateStore.cartClasses.clear();
        PushNotificationStateStore.plannerItems.clear();
        if(plannerAdapter != null) {
          plannerAdapter.clear();
        }

        if (this.mode.equalsIgnoreCase("SC")) {
          if (this.cartAdapter != null)
            this.cartAdapter.notifyDataSetChanged();

          moveToTermAndLoad((String) this.termLabel.getTag(), -1);
        } else if (this.mode.equalsIgnoreCase("P")) {
          if (this.mClassesAdapter != null)
            this.mClassesAdapter.notifyDataSetChanged();

          selectTermAtOffset((String) this.termLabel.getTag(), -1);
        } else {
          if (this.enrollmentAdapter != null)
            this.enrollmentAdapter.notifyDataSetChanged();

          showClassesTab(false);
          moveToTerm((String) this.termLabel.getTag(), -1);
        }
        break;
      // Popup item; its tag holds the chosen option text. Nothing happens while a load is counted.
      case R.id.popup_list_item_id:
          if (!isBusy()) {
              if (popupMenu.isShowing()) {
                  popupMenu.dismiss();
              }

            String moreActionTag = (String) view.getTag();
            String dialogMessage = null;
            String positiveButtonText = null;
            String negativeButtonText = null;
            final DialogInterface.OnClickListener onClickListener;
            // Drop, only in "E". With nothing checked the single selected class is used, and with
            // one checked class that class is used. Two or more checked classes get one question
            // listing their titles, and mUnlinkListener drops them together.
            if ((getString(R.string.drop_class_enrollment)).equals(moreActionTag)) {
              if (!mode.equalsIgnoreCase("E")) {
                break;
              }
              // With nothing checked in the list, the drop acts on the single selected class, or
              // failing that on a class rebuilt from selectedEnrollmentEntry's data; with
              // nothing to drop it quietly does nothing.
              if (selectedClasses.isEmpty()) {
                if (selectedClass == null && PushNotificationStateStore.selectedEnrollmentEntry != null) {
                  this.selectedClass = new Classes.ClassEntry(PushNotificationStateStore.selectedEnrollmentEntry.getData());
                }
                if (this.selectedClass == null) {
                  break;
                }

                PushNotificationStateStore.selectedClass = selectedClass;
                confirmDrop();
                break;
              } else {
                if (selectedClasses.size() == 1) {
                  Iterator<Map.Entry<String, Classes.ClassEntry>> iterator = selectedClasses.entrySet().iterator();
                  selectedClass = iterator.next().getValue();

                  if (this.selectedClass == null) {
                    break;
                  }
                  PushNotificationStateStore.selectedClass = selectedClass;
                  confirmDrop();
                  break;
                } else {
				  StringBuilder dialogMessageBuilder = new StringBuilder();
                  dialogMessageBuilder.append(getString(R.string.multi_drop_warning_msg));
                  dialogMessageBuilder.append("\n ").append(buildSelectedClassesText());
                  dialogMessage = dialogMessageBuilder.toString();
                  positiveButtonText = getString(R.string.yes);
                  negativeButtonText = getString(R.string.no);
                  onClickListener = mUnlinkListener;
                }
              }
            } else if ("Enroll".equals(moreActionTag)) {
              // Enroll. One checked class becomes both selectedClass and enrollClass, and more
              // than one go to submitEnrollAll. With nothing checked, enrollClass is used; in "P"
              // a missing enrollClass falls back to the radio-selected class, and the other modes
              // stop.
              if (!selectedClasses.isEmpty()) {
                if (selectedClasses.size() == 1) {
                  Iterator<Map.Entry<String, Classes.ClassEntry>> iterator = selectedClasses.entrySet().iterator();
                  selectedClass = iterator.next().getValue();
                  enrollClass = selectedClass;
                } else {
                  submitEnrollAll();
                  break;
                }
                enrollWithWaitlistCheck();
                break;
              } else {
                if (enrollClass == null) {
                  if (selectedClass == null) {
                    break;
                  }
                  if (mode.equalsIgnoreCase("P")) {
                    enrollClass = selectedClass;
                  } else {
                    break;
                  }
                }
                enrollWithWaitlistCheck();
                break;
              }
            } else if ("Add To Shopping Cart".equals(moreActionTag)) {
              // Add to cart needs a selected class. The class is stored for the success message,
              // and a class with more than one related class stops with the restriction message.
              if (selectedClass == null) {
                break;
              }
              PushNotificationStateStore.selectedClass = selectedClass;
              String career = (String) selectedClass.parseData("acadCareer");
              // A class with no academic career of its own falls back to the term's default
              // career; this line assumes a selected term is set.
              career = CommonUtils.isEmpty(career) ? PushNotificationStateStore.selectedTerm.getAcadCareer() : career;
              String relatedCount = PushNotificationStateStore.selectedClass.getString("relatedCount");
              boolean twoCoreqRestriction = false;
              if (!CommonUtils.isEmpty(relatedCount)) {
                try {
                  // a class with more than one related class is not added to the cart
                  twoCoreqRestriction = Integer.parseInt(relatedCount) > 1;
                } catch (NumberFormatException e) {
                }
              }
              if (twoCoreqRestriction) {
                showMessageDialog(getString(R.string.two_coreq_restriction_msg));
                return;
              }
              new AddCartTask(TabletEnrollmentScreen.this, dialog, mEnrollmentKey, selectedClass, career)
                      .executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
              break;
            } else if ("Remove From Shopping Cart".equals(moreActionTag)) {
              // Remove from cart. One checked class, or selectedClass when nothing is checked,
              // goes to RemoveCartTask; two or more go to removeAllFromCart. The career falls back
              // to the selected term's.
              if (!selectedClasses.isEmpty()) {
                if (selectedClasses.size() == 1) {
                  Iterator<Map.Entry<String, Classes.ClassEntry>> iterator = selectedClasses.entrySet().iterator();
                  selectedClass = iterator.next().getValue();

                  if (this.selectedClass == null)
                    break;

                  PushNotificationStateStore.selectedClass = selectedClass;
                  String career = (String) selectedClass.parseData("acadCareer");
                  career = CommonUtils.isEmpty(career) ? PushNotificationStateStore.selectedTerm
                          .getAcadCareer() : career;
                  new RemoveCartTask(TabletEnrollmentScreen.this, dialog, mEnrollmentKey, selectedClass,
                          career).executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
                } else {
                  removeAllFromCart();
                }
              } else {
                if (selectedClass == null) {
                  break;
                }
                PushNotificationStateStore.selectedClass = selectedClass;
                String career = (String) selectedClass.parseData("acadCareer");
                career = CommonUtils.isEmpty(career) ? PushNotificationStateStore.selectedTerm
                        .getAcadCareer() : career;
                new RemoveCartTask(TabletEnrollmentScreen.this, dialog, mEnrollmentKey, selectedClass,
                        career).executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
                break;
              }
              break;
            } else if ((getString(R.string.swap_class_enrollment)).equals(moreActionTag)) {
              // Swap falls back to selectedEnrollmentEntry in the same way as drop, then asks
              // whether the replacement comes from the cart or from class search.
              if (selectedClass == null && PushNotificationStateStore.selectedEnrollmentEntry != null) {
                this.selectedClass = new Classes.ClassEntry(PushNotificationStateStore.selectedEnrollmentEntry.getData());
              }
              if (selectedClass == null) {
                break;
              }
              dialogMessage = getString(R.string.replace_swapping_msg);
              positiveButtonText = getString(R.string.swap_replace_shoppingcart_title);
              negativeButtonText = getString(R.string.swap_replace_classsearch_title);
              onClickListener = mSearchChoiceListener;
            } else {
              break;
            }
            // Only the multi-drop and swap branches reach this point; every other branch leaves
            // the switch with break or return.
            dialog = DialogFactory.createTwoButtonDialog(this, dialogMessage, positiveButtonText, negativeButtonText, onClickListener);
            dialog.show();
          }
        break;
    }
  }

    /**
     * Public static map of checked classes, keyed by class number. onCreate creates it once and
     * clears it, the adapters draw checkbox states from it, and the tasks clear it after their
     * results.
     */
    public static Map<String, ClassEntry> selectedClasses;

    /**
     * Static cache of academic career code to description. TermLoadTask fills code-to-code entries
     * when it is empty, and ClassOptionsTask overwrites them with descriptions of the term's
     * careers.
     */
    private static Map<String, String> classCache;

    /**
     * Static. onActivityResult sets it after handling a return. Because the platform calls
     * onActivityResult after onStart and before onResume, onResume still sees it, skips reloading,
     * and then clears it.
     */
    private static boolean refreshSuppressed;





    /**
     * classesContainer holds the class details pane, plannerContainer the planner views, and
     * emptyContainer the empty message text.
     */
    private LinearLayout classesContainer, emptyContainer, plannerContainer;

    private String bannerTitle;

    /**
     * Unique key from a push extra. Together with courseId it names the class that
     * EnrollmentLoadTask opens once.
     */
    private String notificationKey;

    /**
     * True when the "enableSwapClass" setting is "true"; it adds the swap option to the "E" popup.
     */
    private boolean swapClassEnabled;



    private int loadedCount;

    /**
     * Grid of classes for the selected planner course, backed by plannerAdapter.
     */
    private GridView plannerGrid;

    private AbsListView.OnScrollListener scrollListener;


    /**
     * Builds the screen: reads intent extras and course settings, wires lists, adapters and
     * buttons, then starts loading. A term extra opens search results at once, and a blank
     * institution loads the institution first. Otherwise TermLoadTask loads the terms, which
     * select a term and load its enrolled classes.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.screen_courses_enrollment);
        enrollments = new ArrayList<>();
        PlistDict config = ModuleConfig.getCourseSettings();
        String titleExtra = getIntent().getStringExtra("com.dub.app.banner_title");
        if (!CommonUtils.isEmpty(titleExtra)) {
            bannerTitle = titleExtra;
        }
        modulePrivate = getIntent().getBooleanExtra("com.dub.app.vanilla.module_private", false);
        bannerTitle = bannerTitle == null ? getString(R.string.enrollment_title) : bannerTitle;
        String buttonLabel = getIntent().getStringExtra("com.dub.app.banner_button_label");
        coReqFlagA = getIntent().getBooleanExtra("com.dub.app.refresh", false);
        getIntent().getFlags();
        if (buttonLabel == null) {
            getString(R.string.enrollment_back_label_button);
        }
        setupHeader(bannerTitle, this);
        initDialogListeners();
        courseId = null;
        notificationKey = null;
        // Push extras name a class that EnrollmentLoadTask opens after the first load.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            courseId = extras.getString("com.dub.app.vanilla.push_service_course_id");
            notificationKey = extras.getString("com.dub.app.vanilla.push_notification_unique_key");
        }
        // The four field layouts are loaded here so that the adapters and showDetails can later
        // look them up by resource or by name.
        CourseFormatter.loadListProperties(this, R.raw.enrollment_list);
        CourseFormatter.loadListPropertiesByName(this, "enrollment_sc_list");
        CourseFormatter.loadListPropertiesByName(this, "enrollment_classes_list");
        CourseFormatter.loadListProperties(this, R.raw.enrollment_details);
        termLabel = (TextView) findViewById(R.id.header_title_id);
        prevButton = (ImageView) findViewById(R.id.sidebar_header_prev_view_id);
        prevButton.setVisibility(View.VISIBLE);
        prevButton.setContentDescription(getString(R.string.enrollment_previous_course_content_desc));
        // Both arrows start disabled. showTerm is what turns them on.
        prevButton.setEnabled(false);
        prevButton.setOnClickListener(this);
        nextButton = (ImageView) findViewById(R.id.sidebar_header_next_view_id);
        nextButton.setVisibility(View.VISIBLE);
        nextButton.setEnabled(false);
        nextButton.setOnClickListener(this);
        nextButton.setContentDescription(getString(R.string.enrollment_next_course_content_desc));
        // The map is static, so it is created once and emptied for each new screen.
        if (selectedClasses == null) {
            selectedClasses = new HashMap<>();
        }
        selectedClasses.clear();
        setHeaderButtonsVisible(true, true, true);
        resetProgress();
        emptyMessageView = (TextView) findViewById(R.id.empty_section_details_id);
        emptyCoursesText = (TextView) findViewById(R.id.enrollment_courses_empty);
        emptyCoursesText.setVisibility(View.GONE);
        classesContainer = (LinearLayout) findViewById(R.id.enrollment_section_details_id);
        plannerContainer = (LinearLayout) findViewById(R.id.planner_section_details_id);
        emptyContainer = (LinearLayout) findViewById(R.id.enrollment_empty_section_details_id);
        classesContainer.setVisibility(View.GONE);
        plannerContainer.setVisibility(View.GONE);
        emptyContainer.setVisibility(View.GONE);
        coursesList = (ListView) findViewById(R.id.enrollment_courses_list_id);
        enrollmentAdapter = new EnrollAdapter();
        coursesList.setAdapter(enrollmentAdapter);
        ListView plannerClassesList = (ListView) findViewById(R.id.enrollment_planner_classes_list_id);
        mClassesAdapter = new CourseListAdapter();
        plannerClassesList.setAdapter(mClassesAdapter);
        ListView cartClassesList = (ListView) findViewById(R.id.enrollment_shoppingcart_classes_list_id);
        cartAdapter = new CheckableCourseAdapter();
        cartClassesList.setAdapter(cartAdapter);
        // Page size of the search results; pageOffset divides by it.
        columnCount = CommonUtil.getPageSize();
        footerView = (LinearLayout) getLayoutInflater().inflate(R.layout.directory_listview_footer, null);
        footerView.setOnClickListener(null);
        footerView.findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
        classList = (ListView) findViewById(R.id.enrollment_search_classes_list_id);
        classList.setOnScrollListener(scrollListener);
        adapter = new SearchClassListAdapter();
        // The footer is attached before the adapter is set so that it can be added again while paging
        classList.addFooterView(footerView);
        classList.setAdapter(adapter);
        classList.removeFooterView(footerView);
        currentPage = 1;
        loadedCount = 0;
        busy = false;
        plannerGrid = (GridView) findViewById(R.id.planner_grid_id);
        Point point = new Point();
        getWindowManager().getDefaultDisplay().getSize(point);
        // Grid columns are set to a third of the screen width, while the grid shows one column.
        plannerGrid.setColumnWidth(point.x / 3);
        plannerGrid.setNumColumns(1);
        plannerGrid.setOnItemClickListener(this);
        plannerAdapter = new ClassListAdapter(this);
        plannerGrid.setAdapter(plannerAdapter);
        findViewById(R.id.enrollment_classes_buttom_id).setOnClickListener(this);
        findViewById(R.id.enrollment_planner_buttom_id).setOnClickListener(this);
        findViewById(R.id.enrollment_shoppingcart_buttom_id).setOnClickListener(this);
        findViewById(R.id.enrollment_cscheduler_button_id).setOnClickListener(this);
        mEnrollmentKey = config.getString("url");
        // Each feature flag is true only when its setting is "true" in any letter case.
        shoppingCartEnabled = false;
        String shoppingCart = config.getString("shoppingCart");
        if (!CommonUtils.isEmpty(shoppingCart) && shoppingCart.equalsIgnoreCase("true")) {
            shoppingCartEnabled = true;
        }
        coReqFlagB = false;
        String planner = config.getString("enablePlanner");
        if (!CommonUtils.isEmpty(planner) && planner.equalsIgnoreCase("true")) {
            coReqFlagB = true;
        }
        collegeSchedulerEnabled = false;
        String collegeScheduler = config.getString("enableCollegeScheduler");
        if (!CommonUtils.isEmpty(collegeScheduler) && collegeScheduler.equalsIgnoreCase("true")) {
            collegeSchedulerEnabled = true;
        }
        // The selected term takes priority. When it falls back to the current term, the current
        // term is copied into selectedTerm so later reads agree.
        if (PushNotificationStateStore.selectedTerm != null
                && !CommonUtils.isEmpty(PushNotificationStateStore.selectedTerm.getTermNo())) {
            termNo = PushNotificationStateStore.selectedTerm.getTermNo();
        } else if (PushNotificationStateStore.currentTerm != null
                && !CommonUtils.isEmpty(PushNotificationStateStore.currentTerm.getTermNo())) {
            termNo = PushNotificationStateStore.currentTerm.getTermNo();
            PushNotificationStateStore.selectedTerm = PushNotificationStateStore.currentTerm;
        }
        // showTerm sets the arrows and the label for the chosen term before mode is first
        // assigned; it starts no load.
        showTerm(termNo);
        mode = "E";
        if (classCache == null) {
            classCache = new HashMap<>();
        }
        swapClassEnabled = false;
        String swapClass = config.getString("enableSwapClass");
        if (!CommonUtils.isEmpty(swapClass) && swapClass.equalsIgnoreCase("true")) {
            swapClassEnabled = true;
        }
        // A term passed in the intent shows the search results, mode "S", and reloads page 1 of
        // that term. The institution check and term loading below are skipped.
        String termExtra = getIntent().getStringExtra("com.dub.app.class.termNo");
        if (!CommonUtils.isEmpty(termExtra)) {
            showSearchResults();
            termNo = termExtra;
            mEnrollmentKey = config.getString("url");
            new PagedSearchTask(this, mEnrollmentKey, termNo, true, 1)
                    .executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
            return;
        }
        // Without a stored institution, EnrollmentRefreshTask fetches one and then starts
        // TermLoadTask.
        if (CommonUtils.isEmpty(getInstitution())) {
            new EnrollmentRefreshTask(this, mEnrollmentKey, false, coReqFlagA)
                    .executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
            return;
        }
        // Cached enrollments without a forced refresh make the first load use the header spinner
        // rather than the full dialog.
        if (!PushNotificationStateStore.enrollmentCache.isEmpty() && !coReqFlagA) {
            detailsLoaded = true;
        }
        new TermLoadTask(this, mEnrollmentKey, false, coReqFlagA)
                .executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    /**
     * The failure dialogs of the load tasks register the screen as their dismiss listener, so
     * closing one calls finish.
     */
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        finish();
    }

    /**
     * Planner grid click. Only the row container counts; the view's tag becomes selectedClass, the
     * position is stored, and the grid redraws.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (view.getId() != R.id.news_container_id) {
            return;
        }
        selectedClass = (ClassEntry) view.getTag();
        selectedPosition = position;
        plannerAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A long press of the menu key is consumed; every other key goes to the parent.
        if (keyCode == KeyEvent.KEYCODE_MENU && (event.isLongPress())) {
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    /**
     * Every long click is consumed, including those on the detail WebView.
     */
    @Override
    public boolean onLongClick(View v) {
        return true;
    }

    /**
     * Decides how much to redraw when the screen comes back. Search results handed back by the
     * search screen are only redrawn. Planner or cart mode, or a return already handled by
     * onActivityResult, only redraws the cart in "SC". Otherwise the classes tab shows and, when
     * no load is counted, the selected term reloads.
     */
    @Override
    protected void onResume() {
        super.onResume();

        PushNotificationStateStore.tokenResult = null;
        PushNotificationStateStore.coReqEnrollment = null;
        // Unlike onCreate and onStart, currentTerm always takes priority here.
        if (PushNotificationStateStore.currentTerm != null
                && !CommonUtils.isEmpty(PushNotificationStateStore.currentTerm.getTermNo())) {
            termNo = PushNotificationStateStore.currentTerm.getTermNo();
            PushNotificationStateStore.selectedTerm = PushNotificationStateStore.currentTerm;
        }
        if (mode.equalsIgnoreCase("S") && adapter != null && mReturnFromSearch) {
            adapter.notifyDataSetChanged();
        } else if (!mode.equalsIgnoreCase("S") && !mode.equalsIgnoreCase("E") || refreshSuppressed) {
            if (mode.equalsIgnoreCase("SC") && cartAdapter != null) {
                cartAdapter.notifyDataSetChanged();
            }
        } else {
            showClassesTab(false);

            if (!isBusy()) {
                if (PushNotificationStateStore.selectedTerm != null) {
                    selectTerm(termNo);
                } else if (PushNotificationStateStore.downloadList.isEmpty()) {
                    if (PushNotificationStateStore.selectedTerm != null) {
                        getString(R.string.msg_no_enrollment_term);
                        String termName = PushNotificationStateStore.selectedTerm.getTermDescr();
                        emptyMessageView.setText(getString(R.string.msg_no_enrollment_classes) + " " + termName);
                    } else {
                        emptyMessageView.setText("                   " + getString(R.string.enrollment_no_term_msg));
                    }
                } else {
                    emptyContainer.setVisibility(View.GONE);
                }
            }

            if (enrollmentAdapter != null) {
                enrollmentAdapter.notifyDataSetChanged();
            }
        }
        refreshSuppressed = false;
    }

    /**
     * Clears the suppression and progress flags so that every start begins idle. This runs before
     * onResume. Only a screen opened with a term, still showing its search results, keeps them.
     */
    @Override
    protected void onStart() {
        // mReturnFromSearch survives only when the screen is still in search mode and was opened
        // with a term extra.
        super.onStart();
        refreshSuppressed = false;
        inProgress = false;
        reloading = false;
        mReturnFromSearch = mode.equalsIgnoreCase("S")
                && !CommonUtils.isEmpty(getIntent().getStringExtra("com.dub.app.class.termNo"));
        if (PushNotificationStateStore.selectedTerm != null
                && !CommonUtils.isEmpty(PushNotificationStateStore.selectedTerm.getTermNo())) {
            termNo = PushNotificationStateStore.selectedTerm.getTermNo();
        } else if (PushNotificationStateStore.currentTerm != null
                && !CommonUtils.isEmpty(PushNotificationStateStore.currentTerm.getTermNo())) {
            termNo = PushNotificationStateStore.currentTerm.getTermNo();
            PushNotificationStateStore.selectedTerm = PushNotificationStateStore.currentTerm;
        }
    }

    /**
     * Plain startActivity calls are routed through the side bar activity when one exists.
     */
    @Override
    public void startActivity(Intent intent) {
        if (PushNotificationStateStore.sideBarActivity != null) {
            PushNotificationStateStore.sideBarActivity.startRoutedActivity(intent);
        } else {
            super.startActivity(intent);
        }
    }

	public static Dialog activeDialog;



	/**
	 * Counts how often the cart tab was shown; CheckableCourseAdapter loads cart classes only once
	 * it is nonzero.
	 */
	private int dataVersion;

	/**
	 * Grid adapter for the classes found for a planner course. FirstPageSearchTask appends each
	 * result set, and term moves clear it. Each row is inflated again into a reused RelativeLayout
	 * with id news_container_id, and its radio is checked for selectedClass by class number.
	 */
	private class ClassListAdapter extends BaseAdapter {

		private ClassEntry[] classes = new ClassEntry[0];
		private Map<Integer, ArrayList<ListField>> fieldGroups;
		private Context context;

		public ClassListAdapter(Context context) {
			// The field layout "enrollment_classes_list" is looked up once, when the adapter is
			// built.
			if (fieldGroups == null) {
				fieldGroups = CourseFormatter.findListFieldsByName(
						TabletEnrollmentScreen.this,
						"enrollment_classes_list");
			}
			this.context = context;
		}

		public void clear() {
			classes = new ClassEntry[0];
			this.notifyDataSetChanged();
		}

		/**
		 * Example: 3 classes plus 2 appended give a new array of 5 with the new ones last; the
		 * grid then redraws.
		 */
		public void appendClasses(ClassEntry[] appender) {
			int count = classes.length;
			int appenderCount = appender.length;
			ClassEntry[] result = new ClassEntry[count + appenderCount];
			System.arraycopy(classes, 0, result, 0, count);
			System.arraycopy(appender, 0, result, count, appenderCount);
			this.classes = result;
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return classes.length;
		}

		@Override
		public Object getItem(int position) {
			return classes[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			RelativeLayout newsContainer = null;
			if (convertView == null) {
				newsContainer = new RelativeLayout(context);
			} else {
				newsContainer = (RelativeLayout) convertView;
			}

			newsContainer.setId(R.id.news_container_id);
			newsContainer.removeAllViews();
			newsContainer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			convertView = ((Activity) context).getLayoutInflater().inflate(
					R.layout.widget_flex_grid_item_classes, null);
			convertView.setBackgroundColor(Color.WHITE);

			LinearLayout classesItem = (LinearLayout) convertView
					.findViewById(R.id.classes_list_item_id);
			classesItem.setOnClickListener(TabletEnrollmentScreen.this);

			TextView classTitle = (TextView) classesItem
					.findViewById(R.id.courses_list_item_text1_id);

			GridLayout gridView = (GridLayout) classesItem
					.findViewById(R.id.courses_list_grid_id);
			// Each field group fills one grid row: two fields form a pair scaled by 0.5, one field
			// forms a single cell, and a group whose first field has position 1 sets the title
			// instead. Without field groups only the class title shows.
			if (gridView != null) {

				gridView.removeAllViews();
				if (fieldGroups == null) {
					classTitle.setText(classes[position].getClassTitle());
				} else {
					if (!fieldGroups.isEmpty()) {

						int rows = fieldGroups.size();
						gridView.setRowCount(rows);
						gridView.setColumnCount(2);

						Iterator<Map.Entry<Integer, ArrayList<ListField>>> it = fieldGroups
								.entrySet().iterator();
						while (it.hasNext()) {
							Map.Entry<Integer, ArrayList<ListField>> pairs = it
									.next();
							ArrayList<ListField> fields = (ArrayList<ListField>) pairs
									.getValue();
							ClassEntry entry = classes[position];
							Enrollment enrollment = new Enrollment(entry.getData());
							if (fields.size() > 1) {
								String value1 = CourseFormatter
										.formatCourseAttribute(TabletEnrollmentScreen.this,
												enrollment, fields.get(0),
												true);
								String value2 = CourseFormatter
										.formatCourseAttribute(TabletEnrollmentScreen.this,
												enrollment, fields.get(1),
												true);

								if (fields.get(0).position == 1) {
									classTitle.setText(value1);
								} else {
									CourseFormatter.addEnrollmentGridPairScaled(
											TabletEnrollmentScreen.this,
											gridView,
											R.layout.widget_flex_grid_class_item,
											enrollment, value1, value2,
											fields.get(0), fields.get(1), 0.5);
								}

							} else if (fields.size() == 1) {

								String value = CourseFormatter
										.formatCourseAttribute(TabletEnrollmentScreen.this,
												enrollment, fields.get(0),
												true);
								if (fields.get(0).position == 1) {
									classTitle.setText(value);
								} else {
									CourseFormatter.addEnrollmentGridCell(
											TabletEnrollmentScreen.this,
											gridView,
											R.layout.widget_flex_grid_class_item,
											enrollment, value, fields.get(0));
								}
							}
						}
					}
				}

			}

			RadioButton radioIsSelected = (RadioButton) convertView
					.findViewById(R.id.radio_selected_id);
			radioIsSelected.setOnClickListener(TabletEnrollmentScreen.this);
			radioIsSelected.setChecked(false);

			// The radio marks the selected class, matched by class number ignoring case.
			if (selectedClass != null
					&& selectedClass.getClassNo().equalsIgnoreCase(
							classes[position].getClassNo())) {
				radioIsSelected.setChecked(true);
			}
			ImageView waitIcon = (ImageView) convertView
					.findViewById(R.id.waiting_image_id);
			waitIcon.setVisibility(View.GONE);
			if (EnrollmentsTask.isWaitListOpen(classes[position])) {
				waitIcon.setVisibility(View.VISIBLE);
			}

			newsContainer.addView(convertView);
			// The tags let onClick read the class of the tapped item or radio.
			classesItem.setTag(classes[position]);
			radioIsSelected.setTag(classes[position]);
			return newsContainer;
		}
	}

	/**
	 * Loads full class details, then shows them in the detail pane. The first constructor takes
	 * its keys from the given Enrollment. The second takes them from PushNotificationStateStore.selectedEnrollmentEntry.
	 */
	private class ClassDetailsLoadTask extends ClassDetailsTask {

		private TabletEnrollmentScreen screen;
		private boolean refresh;
		private boolean swapOnLoad;

		/**
		 * Loads details of an explicit enrollment. Only checkbox clicks in search results pass
		 * swapOnLoad true.
		 */
		public ClassDetailsLoadTask(TabletEnrollmentScreen screen,
				Enrollment enrollment, boolean useDefaultKey,
				boolean swapOnLoad) {
			// The acadCareer from PushNotificationStateStore.selectedTerm wins whenever it is not null.
			// Only when it is null is the enrollment's own "acadCareer" value used.
			super(
					screen,
					mEnrollmentKey,
					enrollment.getInstitution(),
					enrollment.getTermNo(),
					enrollment.getClassNo(),
					(PushNotificationStateStore.selectedTerm.getAcadCareer() == null) ? enrollment
							.getString("acadCareer") : PushNotificationStateStore.selectedTerm
							.getAcadCareer(),
					useDefaultKey);
			this.screen = screen;
			this.refresh = useDefaultKey;
			this.swapOnLoad = swapOnLoad;
		}

		/**
		 * Loads details of PushNotificationStateStore.selectedEnrollmentEntry. Every caller shown
		 * checks that entry and the selected term for null first.
		 */
		public ClassDetailsLoadTask(TabletEnrollmentScreen screen,
				boolean useDefaultKey) {
			super(
					screen,
					mEnrollmentKey,
					PushNotificationStateStore.selectedEnrollmentEntry.getInstitution(),
					PushNotificationStateStore.selectedEnrollmentEntry.getTermNo(),
					PushNotificationStateStore.selectedEnrollmentEntry.getClassNo(),
					(PushNotificationStateStore.selectedTerm.getAcadCareer() == null) ? PushNotificationStateStore.selectedEnrollmentEntry
							.getString("acadCareer") : PushNotificationStateStore.selectedTerm
							.getAcadCareer(),
					useDefaultKey);
			this.screen = screen;
			this.refresh = useDefaultKey;
			this.swapOnLoad = false;
		}

		/**
		 * Before loading, the empty message hides, the detail pane shows, and the spinner replaces
		 * its content.
		 */
		@Override
		protected void onPreExecute() {

			screen.emptyContainer.setVisibility(View.GONE);
			screen.classesContainer.setVisibility(View.VISIBLE);
			screen.showDetailLoading(true);
		}

		/**
		 * Fills the detail pane and continues the flow. A null class hides the pane and shows a
		 * network toast. A loaded class becomes enrollClass and is shown; then either the swap
		 * check runs, or in "E" the planner, cart and campus loads follow. The checked classes are
		 * cleared after both outcomes.
		 */
		protected void handleResult(final ClassEntry showClass) {

			if (screen.isFinishing()) {
				return;
			}

			screen.showDetailLoading(false);
			// Check for authentication is needed here
			if (modulePrivate
					&& isBlank(PropertyStore.getInstance().getProperty("com.dub.app.auth_password"))) {
				startAuthentication();
				return;
			}
			if (showClass == null) {
				screen.classesContainer.setVisibility(View.GONE);
				Toast.makeText(
						TabletEnrollmentScreen.this,
						TabletEnrollmentScreen.this.getResources().getString(R.string.msg_network),
						Toast.LENGTH_SHORT).show();
			} else {
				enrollClass = showClass;
				screen.showDetails(showClass);
				screen.classesContainer.setVisibility(View.VISIBLE);

				if (swapOnLoad) {
					screen.swapWithWaitlistCheck();
				} else
				// refresh the list
				if (screen.mode.equalsIgnoreCase("E")) {
					screen.refreshPlanner();
				}
			}
			selectedClasses.clear();
		}

		@Override
		protected void onPostExecute(Object result) {
			this.handleResult((ClassEntry) result);
		}
		}
	

		/**
		 * List adapter of search results in mode "S". notifyDataSetChanged refreshes its array
		 * from enrollments, and checkboxes appear only while mReturnFromSearch is set. Rows follow
		 * the same field-group rules as ClassListAdapter, with unscaled pairs.
		 */
		private class SearchClassListAdapter extends BaseAdapter {

			private ClassEntry[] classes;
			private Map<Integer, ArrayList<ListField>> fieldGroups;

			@Override
			public int getCount() {
				return (classes == null) ? 0 : classes.length;
			}

			@Override
			public Object getItem(int position) {
				return (classes == null) ? null : classes[position];
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {

				if (convertView == null) {
					LayoutInflater inflater = getLayoutInflater();
					convertView = inflater.inflate(
							R.layout.widget_flex_grid_item_courses, null);
					convertView.setOnClickListener(TabletEnrollmentScreen.this);
				}

				if (classes.length < 1) {
					return convertView;
				}

				View classesItem = convertView
						.findViewById(R.id.courses_list_item_id);
				classesItem.setOnClickListener(TabletEnrollmentScreen.this);

				TextView title = (TextView) classesItem
						.findViewById(R.id.courses_list_item_text1_id);

				GridLayout gridView = (GridLayout) classesItem
						.findViewById(R.id.courses_list_grid_id);
				if (gridView != null) {

					gridView.removeAllViews();
					if (fieldGroups == null) {
						title.setText(classes[position].getClassTitle());
					} else {
						if (!fieldGroups.isEmpty()) {

							int rows = fieldGroups.size();
							gridView.setRowCount(rows);
							gridView.setColumnCount(2);

							for (Map.Entry<Integer, ArrayList<ListField>> entry : fieldGroups
									.entrySet()) {
								ArrayList<ListField> fields = entry.getValue();
								ClassEntry cls = classes[position];
								Enrollment enrollment = new Enrollment(cls.getData());

								if (fields.size() > 1) {
									String value1 = CourseFormatter
											.formatCourseAttribute(
													TabletEnrollmentScreen.this,
													enrollment, fields.get(0),
													true);
									String value2 = CourseFormatter
											.formatCourseAttribute(
													TabletEnrollmentScreen.this,
													enrollment, fields.get(1),
													true);

									if (fields.get(0).position == 1) {
										title.setText(value1);
									} else {
										CourseFormatter
												.addEnrollmentGridPair(
														TabletEnrollmentScreen.this,
														gridView,
														R.layout.widget_flex_list_grid_item,
														enrollment, value1,
														value2, fields.get(0),
														fields.get(1));
									}
								} else if (fields.size() == 1) {
									String value = CourseFormatter
											.formatCourseAttribute(
													TabletEnrollmentScreen.this,
													enrollment, fields.get(0),
													true);
									if (fields.get(0).position == 1) {
										title.setText(value);
									} else {
										CourseFormatter
												.addEnrollmentGridCell(
														TabletEnrollmentScreen.this,
														gridView,
														R.layout.widget_flex_list_grid_item,
														enrollment, value,
														fields.get(0));
									}
								}
							}

						}
					}

				}

				CheckBox itemCheckbox = (CheckBox) convertView
						.findViewById(R.id.selected_checkbox_id);
				itemCheckbox.setChecked(false);

				itemCheckbox.setVisibility(View.INVISIBLE);
				itemCheckbox.setOnClickListener(null);

				// Checkboxes are hidden and unwired first, so a recycled row does not keep one
				// outside a search return.
				if (mReturnFromSearch) {
					itemCheckbox.setVisibility(View.VISIBLE);
					itemCheckbox.setOnClickListener(TabletEnrollmentScreen.this);
					itemCheckbox.setTag(classes[position]);
				}

				ImageView waitIcon = (ImageView) convertView
						.findViewById(R.id.waiting_image_id);
				if (waitIcon != null) {
					waitIcon.setVisibility(View.GONE);
					if (EnrollmentsTask.isWaitListOpen(classes[position])) {
						waitIcon.setVisibility(View.VISIBLE);
					}
				}

				convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
				String selectedClassNo = null;
				if (selectedClass != null && selectedClass.getClassNo() != null) {
					selectedClassNo = selectedClass.getClassNo();
				}
				// In mode "S" the selected class's row is grey, and every other row stays white.
				if (mode.equalsIgnoreCase("S")) {
					if (!isBlank(selectedClassNo)
							&& classes[position].getClassNo() != null) {
						if (classes[position].getClassNo().equalsIgnoreCase(
								selectedClassNo)) {
							convertView.setBackgroundColor(Color
									.parseColor("#E6E6E6"));
						}
					}
				}
				convertView.setTag(classes[position]);
				return convertView;
			}

			@Override
			public void notifyDataSetChanged() {
				this.classes = enrollments
						.toArray(new ClassEntry[0]);
				if (fieldGroups == null) {
					fieldGroups = CourseFormatter.findListFieldsByName(
							TabletEnrollmentScreen.this, "enrollment_classes_list");
				}
				super.notifyDataSetChanged();
			}
		}

		/**
		 * Multi-select adapter over PushNotificationStateStore.cartClasses, using the
		 * "enrollment_sc_list" field layout. Checked state comes from selectedClasses.
		 */
		private class CheckableCourseAdapter extends BaseAdapter {

			/**
			 * Copy of cartClasses taken in notifyDataSetChanged.
			 */
			private ClassEntry[] classes;
			private Map<Integer, ArrayList<ListField>> fieldGroups;

			@Override
			public int getCount() {
				return (classes == null) ? 0 : classes.length;
			}

			@Override
			public Object getItem(int position) {
				return (classes == null) ? null : classes[position];
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {

				if (convertView == null) {
					LayoutInflater inflater = getLayoutInflater();
					convertView = inflater.inflate(
							R.layout.widget_flex_grid_item_courses, null);
					convertView.setOnClickListener(TabletEnrollmentScreen.this);
				}

				if (classes.length < 1) {
					return convertView;
				}

				View classesItem = convertView
						.findViewById(R.id.courses_list_item_id);
				classesItem.setOnClickListener(TabletEnrollmentScreen.this);

				TextView title = (TextView) classesItem
						.findViewById(R.id.courses_list_item_text1_id);

				GridLayout gridView = (GridLayout) classesItem
						.findViewById(R.id.courses_list_grid_id);
				if (gridView != null) {

					gridView.removeAllViews();
					if (fieldGroups == null) {
						title.setText(classes[position].getClassTitle());
					} else {
						if (!fieldGroups.isEmpty()) {

							int rows = fieldGroups.size();
							gridView.setRowCount(rows);
							gridView.setColumnCount(2);

							for (Map.Entry<Integer, ArrayList<ListField>> entry : fieldGroups
									.entrySet()) {
								ArrayList<ListField> fields = entry.getValue();
								ClassEntry cls = classes[position];
								Enrollment enrollment = new Enrollment(cls.getData());

								if (fields.size() > 1) {
									String value1 = CourseFormatter
											.formatCourseAttribute(
													TabletEnrollmentScreen.this,
													enrollment, fields.get(0),
													true);
									String value2 = CourseFormatter
											.formatCourseAttribute(
													TabletEnrollmentScreen.this,
													enrollment, fields.get(1),
													true);

									if (fields.get(0).position == 1) {
										title.setText(value1);
									} else {
										CourseFormatter.addEnrollmentGridPair(
												TabletEnrollmentScreen.this,
												gridView,
												R.layout.widget_flex_list_grid_item,
												enrollment, value1, value2,
												fields.get(0), fields.get(1));
									}
								} else if (fields.size() == 1) {
									String value = CourseFormatter
											.formatCourseAttribute(
													TabletEnrollmentScreen.this,
													enrollment, fields.get(0),
													true);
									if (fields.get(0).position == 1) {
										title.setText(value);
									} else {
										CourseFormatter
												.addEnrollmentGridCell(
														TabletEnrollmentScreen.this,
														gridView,
														R.layout.widget_flex_list_grid_item,
														enrollment, value,
														fields.get(0));
									}
								}
							}

						}
					}

				}

				classes[position].getString("isParent");
				CheckBox itemCheckbox = (CheckBox) convertView
						.findViewById(R.id.selected_checkbox_id);
				itemCheckbox.setChecked(false);

				itemCheckbox.setVisibility(View.VISIBLE);
				itemCheckbox.setOnClickListener(TabletEnrollmentScreen.this);

				// A row is checked when its class number is a key of selectedClasses.
				if (selectedClasses.containsKey(classes[position].getClassNo())) {
					itemCheckbox.setChecked(true);
				}

				ImageView waitIcon = (ImageView) convertView
						.findViewById(R.id.waiting_image_id);
				if (waitIcon != null) {
					waitIcon.setVisibility(View.GONE);
					if (EnrollmentsTask.isWaitListOpen(classes[position])) {
						waitIcon.setVisibility(View.VISIBLE);
					}
				}

				convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
				String selectedClassNo = null;
				if (selectedClass != null && selectedClass.getClassNo() != null) {
					selectedClassNo = selectedClass.getClassNo();
				}
				if (mode.equalsIgnoreCase("SC")) {
					if (!isBlank(selectedClassNo)
							&& classes[position].getClassNo() != null) {
						if (classes[position].getClassNo().equalsIgnoreCase(
								selectedClassNo)) {
							convertView.setBackgroundColor(Color
									.parseColor("#E6E6E6"));

						}
					}
				}
				convertView.setTag(classes[position]);
				itemCheckbox.setTag(classes[position]);
				return convertView;
			}

			@Override
			public void notifyDataSetChanged() {
				// While dataVersion is 0, the array is not loaded and the list stays empty. Once
				// it is nonzero, each call copies the current cartClasses list.
				if (dataVersion != 0) {
					this.classes = PushNotificationStateStore.cartClasses.toArray(new ClassEntry[0]);
					if (fieldGroups == null) {
						fieldGroups = CourseFormatter.findListFieldsByName(
								TabletEnrollmentScreen.this, "enrollment_sc_list");
					}
				}
				super.notifyDataSetChanged();
			}
		}

  private static Dialog noticeDialog;
  private static boolean reloadRequested;
  private ListView listView;
  private String currentSelection;
  
  /** Loads the terms and selects the current one, or shows that there are none */
  public class TermLoadTask extends TermsTask
  {
    /**
     * Failure dialog shown by onProgressUpdate.
     */
    private Dialog errorDialog;
    private boolean forceRefresh;
    private TabletEnrollmentScreen screen;
    
    public TermLoadTask(TabletEnrollmentScreen screen, String baseUrl, boolean flag, boolean flag2)
    {
      super(screen, baseUrl, flag);
      this.screen = screen;
      forceRefresh = flag2;
    }
    
    /**
     * Registers the loaded terms and selects one. Each term is keyed by term number in
     * termsByNumber and appended to terms, and its career seeds classCache when the cache was
     * empty. selectTerm then loads the chosen term. An empty result shows the no-term message and
     * disables the tabs and the overflow button.
     */
    protected void onTermsLoaded(Terms.Term[] terms)
    {
      if (screen.isFinishing()) {
        return;
      }
      // Matches the adjustProgress(true) of onPreExecute when the header spinner was used.
      if (detailsLoaded) {
        screen.adjustProgress(false);
      }
      if (modulePrivate)
      {
        String str = PropertyStore.getInstance().getProperty("com.dub.app.auth_password");
        if (CommonUtils.isBlank(str))
        {
          screen.startAuthentication();
          return;
        }
      }
      if ((terms != null) && (terms.length > 0))
      {
        // flag records whether classCache was empty before this load, so only a first load seeds
        // it.
        boolean flag = classCache.isEmpty();
        for (Terms.Term term : terms)
        {
          String termId = term.getTermNo();
          String academicCareer = term.getAcadCareer();
          PushNotificationStateStore.termsByNumber.put(termId, term);
          PushNotificationStateStore.terms.add(term);
          if ((flag) && (!CommonUtils.isBlank(academicCareer))) {
            classCache.put(academicCareer, academicCareer);
          }
        }
        // Terms are picked only when no term number is set on this screen and no currentTerm is
        // stored, so a term chosen earlier survives a reload.
        if ((CommonUtils.isBlank(TabletEnrollmentScreen.this.termNo)) && (PushNotificationStateStore.currentTerm == null))
        {
          // Take the term running now, or the first one when none is running
          int j = 0;
          // Example: among three terms, if only the second begins before now and ends at or after
          // now, the second is picked. With no running term, the index falls back to 0.
          while (true)
          {
            if (j >= terms.length)
            {
              j = 0;
              break;
            }
            Terms.Term term = terms[j];
            long l1 = term.getTermBeginDate();
            long l2 = term.getTermEndDate();
            long now = System.currentTimeMillis();
            if ((l1 < now) && (l2 >= now)) {
              break;
            }
            j++;
          }
          
          PushNotificationStateStore.currentTerm = terms[j];
          // currentTerm and selectedTerm point at the same chosen term object.
          PushNotificationStateStore.selectedTerm = PushNotificationStateStore.currentTerm;
          TabletEnrollmentScreen.this.termNo = PushNotificationStateStore.currentTerm.getTermNo();
        }
        screen.selectTerm(TabletEnrollmentScreen.this.termNo);
      }
      else
      {
        // No terms: the full loading dialog closes, and detailsLoaded is reset so later loads use
        // that dialog again.
        if ((loadingDialog != null) && (loadingDialog.isShowing())) {
          loadingDialog.dismiss();
        }
        loadingDialog = null;
        detailsLoaded = false;
        TabletEnrollmentScreen.this.emptyCoursesText.setText("");
        if (screen.emptyMessageView != null) {
          screen.emptyMessageView.setText("                   " + TabletEnrollmentScreen.this.getString(R.string.enrollment_no_term_msg));
        }
        screen.emptyContainer.setVisibility(View.VISIBLE);
        TabletEnrollmentScreen.this.findViewById(R.id.enrollment_classes_buttom_id).setEnabled(false);
        TabletEnrollmentScreen.this.findViewById(R.id.enrollment_planner_buttom_id).setEnabled(false);
        TabletEnrollmentScreen.this.findViewById(R.id.enrollment_shoppingcart_buttom_id).setEnabled(false);
        TabletEnrollmentScreen.this.findViewById(R.id.header_overflow_view_id).setEnabled(false);
      }
    }
    
    @Override
    protected void onPostExecute(Object result)
    {
      onTermsLoaded((Terms.Term[]) result);
    }
    
    /**
     * termsByNumber is emptied before loading so that only the new terms are keyed. The header
     * spinner is used after the first load; otherwise the full loading dialog shows unless one
     * already does.
     */
    @Override
    protected void onPreExecute()
    {
      screen.emptyCoursesText.setVisibility(View.GONE);
      PushNotificationStateStore.termsByNumber.clear();
      if (detailsLoaded)
      {
        screen.adjustProgress(true);
      }
      else if ((loadingDialog == null) || (!loadingDialog.isShowing()))
      {
        loadingDialog = DialogFactory.createProgressDialog(TabletEnrollmentScreen.this, screen.getString(R.string.please_wait), screen.getString(R.string.enrollment_loading_msg));
        if (!loadingDialog.isShowing()) {
          loadingDialog.show();
        }
      }
    }
    
    /**
     * A null progress array marks a failed load. One failure dialog shows at a time, and closing
     * it calls finish on the screen.
     */
    @Override
    protected void onProgressUpdate(Object... values)
    {
      if ((values == null) && (!screen.isFinishing()) && ((this.errorDialog == null) || (!this.errorDialog.isShowing())))
      {
        this.errorDialog = DialogFactory.createTwoButtonDialog(screen, screen.getString(R.string.unable_enrollment_msg), screen.getString(R.string.close), null, null);
        this.errorDialog.setOnDismissListener(screen);
        this.errorDialog.show();
      }
    }
  }
  
  /** Handles the result of drop from cart on the background */
  private static class RemoveCartTask extends EnrollmentsTask.DropFromCartTask
  {
    /**
     * classNumber2 holds the base URL and sectionNumber the career, as onClick passes them.
     */
    private String classNumber2;
    private Classes.ClassEntry enrollment;
    private String sectionNumber;
    private TabletEnrollmentScreen screen;
    private Dialog progressDialog;
    
    public RemoveCartTask(TabletEnrollmentScreen screen, Dialog dialog, String classNumber2, Classes.ClassEntry enrollment, String sectionNumber)
    {
      super(screen, classNumber2, enrollment.getInstitution(), enrollment.getTermNo(), enrollment.getClassNo(), sectionNumber);
      this.classNumber2 = classNumber2;
      this.sectionNumber = sectionNumber;
      this.screen = screen;
      this.enrollment = enrollment;
      progressDialog = dialog;
    }
    
    /**
     * Handles the cart removal. The progress dialog closes, a private module without a password
     * re-authenticates, and a null status shows a network toast. Response code "0" reloads the
     * cart and shows the removal message; other codes show the error with the server message. The
     * checked classes are cleared whenever a status arrives.
     */
    protected void onCartRemoveResult(com.c.a.courses.Status status)
    {
      if (progressDialog.isShowing()) {
        progressDialog.dismiss();
      }
      progressDialog = null;
      if (modulePrivate)
      {
        String str = PropertyStore.getInstance().getProperty("com.dub.app.auth_password");
        if (CommonUtils.isBlank(str))
        {
          screen.startAuthentication();
          return;
        }
      }
      if (status == null)
      {
        Toast.makeText(screen, screen.getResources().getString(R.string.msg_network), Toast.LENGTH_SHORT).show();
        return;
      }
      Hashtable localHashtable = (Hashtable)status.get("status");
      if (localHashtable != null)
      {
        String responseCode = (String)localHashtable.get("responseCode");
        String responseMessage = (String)localHashtable.get("responseMessage");
        if (responseCode.equalsIgnoreCase("0"))
        {
          screen.submitSingle();
          screen.showResultMessage("dropsc", false);
        }
        else
        {
          screen.showMessageDialog(screen.getString(R.string.drop_error_msg) + " " + enrollment.getClassTitle() + " : " + responseMessage);
        }
      }
      selectedClasses.clear();
    }
    
    /**
     * The result is held for two seconds on the background thread before it returns, so the result
     * handler and the cart reload run after that delay. An interrupt is printed and the status is
     * still returned.
     */
    @Override
    protected com.c.a.courses.Status dropFromCart(Object... params)
    {
      com.c.a.courses.Status localStatus = null;
      try
      {
        localStatus = super.dropFromCart(params);
        Thread.sleep(2000L);
      }
      catch (InterruptedException localInterruptedException)
      {
        ThrowableExtension.printStackTrace(localInterruptedException);
      }
      return localStatus;
    }
    
    @Override
    protected Object doInBackground(Object[] params)
    {
      return dropFromCart(params);
    }
    
    @Override
    protected void onPostExecute(Object status)
    {
      onCartRemoveResult((com.c.a.courses.Status) status);
    }
    
    /**
     * A new progress dialog naming the class replaces the dialog passed in.
     */
    @Override
    protected void onPreExecute()
    {
      progressDialog = DialogFactory.createProgressDialog(screen, screen.getString(R.string.please_wait), screen.getString(R.string.enrollment_remove_shoppingcart_msg) + " " + enrollment.getClassTitle() + " from Shopping Cart");
      progressDialog.show();
    }
  }
  
  /** Handles the result of removing multiple classes from cart on the background */
  private static class MultiRemoveCartTask extends EnrollmentsTask.DropFromCartTask
  {
    private String classNumber3;
    private Classes.ClassEntry enrollment;
    private String sectionNumber;
    private TabletEnrollmentScreen screen;
    private Dialog progressDialog;
    
    /**
     * classNumber3 holds the base URL; the joined class numbers go to the request in place of a
     * single class number.
     */
    public MultiRemoveCartTask(TabletEnrollmentScreen screen, Dialog dialog, String classNumber3, Classes.ClassEntry enrollment, String string2, String sectionNumber)
    {
      super(screen, classNumber3, enrollment.getInstitution(), enrollment.getTermNo(), string2, sectionNumber);
      this.classNumber3 = classNumber3;
      this.sectionNumber = sectionNumber;
      this.screen = screen;
      this.enrollment = enrollment;
      progressDialog = dialog;
    }
    
    @Override
    protected com.c.a.courses.Status dropFromCart(Object... params)
    {
      com.c.a.courses.Status localStatus = null;
      try
      {
        localStatus = super.dropFromCart(params);
        Thread.sleep(2000L);
      }
      catch (InterruptedException localInterruptedException)
      {
        ThrowableExtension.printStackTrace(localInterruptedException);
      }
      return localStatus;
    }
    
    /**
     * Closes the progress dialog, then builds the message: code "0" lists the removed titles, and
     * other codes go through buildMessage. The titles are read before selectedClasses and
     * cartSelection are cleared, because the list comes from that map. The detail pane then hides
     * and the cart list redraws.
     */
    protected void onRemoveResult(com.c.a.courses.Status status)
    {
      if (progressDialog.isShowing()) {
        progressDialog.dismiss();
      }
      progressDialog = null;
      if (status == null)
      {
        Toast.makeText(screen, screen.getResources().getString(R.string.msg_network), Toast.LENGTH_SHORT).show();
        return;
      }
      Hashtable hashtable = (Hashtable) status.get("status");
      if (hashtable != null)
      {
        String responseCode = (String)hashtable.get("responseCode");
        String message = null;
        if (responseCode.equalsIgnoreCase("0")) {
        	message = screen.getString(R.string.multi_drop_shoppingcart_success_msg) + "\n" + buildSelectedClassesText();
        } else {
        	message = screen.buildMessage(hashtable, screen.getString(R.string.multi_remove_error_msg), screen.getString(R.string.drop_error_msg));
        }
        selectedClasses.clear();
        PushNotificationStateStore.cartSelection.clear();
        screen.classesContainer.setVisibility(View.GONE);
        screen.cartAdapter.notifyDataSetChanged();
        screen.showMessageDialog(message);
      }
    }
    
    @Override
    protected Object doInBackground(Object[] params)
    {
      return dropFromCart(params);
    }
    
    @Override
    protected void onPostExecute(Object status)
    {
      onRemoveResult((com.c.a.courses.Status) status);
    }
    
    @Override
    protected void onPreExecute()
    {
      progressDialog = DialogFactory.createProgressDialog(screen, screen.getString(R.string.please_wait), screen.getString(R.string.multi_remove_shoppingcart_msg));
      progressDialog.show();
    }
  }
  
  /** Handles the result of adding a class to a cart on the background */
  private static class AddCartTask extends EnrollmentsTask.AddToCartTask
  {
    Classes.ClassEntry enrollment;
    private TabletEnrollmentScreen screen;
    private Dialog progressDialog;
    
    public AddCartTask(TabletEnrollmentScreen screen, Dialog dialog, String baseUrl, Classes.ClassEntry enrollment, String string2)
    {
      super(screen, baseUrl, enrollment.getInstitution(), enrollment.getTermNo(), enrollment.getClassNo(), string2);
      this.screen = screen;
      this.enrollment = enrollment;
      progressDialog = dialog;
    }
    
    /**
     * Code "0" reloads the cart and shows the added message. A server message mentioning
     * "RELATE_CLASS_NBR" or "CLASS_NBR2" shows the two-co-requisite restriction; other failures
     * show the error with the server message.
     */
    protected void onCartAddResult(com.c.a.courses.Status status)
    {
      if (progressDialog.isShowing()) {
        progressDialog.dismiss();
      }
      progressDialog = null;
      if (modulePrivate)
      {
        String str = PropertyStore.getInstance().getProperty("com.dub.app.auth_password");
        if (CommonUtils.isBlank(str))
        {
          screen.startAuthentication();
          return;
        }
      }
      if (status == null)
      {
        Toast.makeText(screen, screen.getResources().getString(R.string.msg_network), Toast.LENGTH_SHORT).show();
        return;
      }
      Hashtable localHashtable = (Hashtable)status.get("status");
      if (localHashtable != null)
      {
        String responseCode = (String)localHashtable.get("responseCode");
        String responseMessage = (String)localHashtable.get("responseMessage");
        if (responseCode.equalsIgnoreCase("0"))
        {
          screen.submitSingle();
          screen.showResultMessage("addsc", false);
        }
        else if ((responseMessage.contains("RELATE_CLASS_NBR")) || (responseMessage.contains("CLASS_NBR2")))
        {
          screen.showMessageDialog(screen.getString(R.string.two_coreq_restriction_msg));
        }
        else
        {
          screen.showMessageDialog(screen.getString(R.string.add_error_msg) + " " + enrollment.getClassTitle() + " : " + responseMessage);
        }
      }
    }
    
    @Override
    protected void onPostExecute(Object result)
    {
      onCartAddResult((com.c.a.courses.Status) result);
    }
    
    @Override
    protected void onPreExecute()
    {
      String str = screen.getString(R.string.enrollment_adding_shoppingcart_msg) + " " + enrollment.getClassTitle() + " to Shopping Cart";
      progressDialog = DialogFactory.createProgressDialog(screen, screen.getString(R.string.please_wait), str);
      progressDialog.show();
    }
  }
  
  /** Loads the academic careers and caches the descriptions of those in the selected term */
  public static class ClassOptionsTask
  extends EnrollmentsTask.AcadCareersTask
{
  private TabletEnrollmentScreen screen;
  private String termId;
  
  public ClassOptionsTask(TabletEnrollmentScreen screen, String string, String academicCareer, String termId, boolean forceRefresh)
  {
    super(screen, string, academicCareer, termId, forceRefresh);
    this.screen = screen;
    this.termId = termId;
  }
  
  /**
   * Careers are read from PushNotificationStateStore.sortedTermItems for the screen's term, and
   * each code is mapped to its description in classCache. With no sorted items nothing changes.
   */
  protected void onOptionsLoaded(Map<String, TreeSet<AcademicCareerList.AcademicCareer>> careersByTerm)
  {
    if (PushNotificationStateStore.sortedTermItems.isEmpty()) {
      return;
    }
    String str = this.screen.termNo;
    // Falls back to currentTerm when the screen has no term number; currentTerm is then
    // assumed to be set.
    if (str == null) {
      str = PushNotificationStateStore.currentTerm.getTermNo();
    }
    TreeSet<AcademicCareerList.AcademicCareer> localTreeSet = PushNotificationStateStore.sortedTermItems.get(str);
    if (localTreeSet != null)
    {
      Iterator<AcademicCareerList.AcademicCareer> localIterator = localTreeSet.iterator();
      while (localIterator.hasNext())
      {
        AcademicCareerList.AcademicCareer academicCareer = localIterator.next();
        classCache.put(academicCareer.getCode(), academicCareer.getDescription());
      }
    }
  }
  
  @Override
  protected void onPostExecute(Object result)
  {
    onOptionsLoaded((Map) result);
  }
}
  
  /** Handles the result of enrolling in multiple classes on the background */
  private static class MultiAddTask
  extends EnrollmentsTask.EnrollClassTask
{
  Classes.ClassEntry enrollment;
  private TabletEnrollmentScreen screen;
  private Dialog progressDialog;
  
  /**
   * The joined class numbers take the place of a single class number, and flag is the combined
   * wait-list state.
   */
  public MultiAddTask(TabletEnrollmentScreen screen, Dialog dialog, String baseUrl, Classes.ClassEntry enrollment, String string2, boolean flag)
  {
    super(screen, baseUrl, enrollment.getInstitution(), enrollment.getTermNo(), string2, flag, null);
    this.screen = screen;
    this.enrollment = enrollment;
    progressDialog = dialog;
  }
  
  /**
   * Codes "0" and "201" count as success and list the enrolled titles; other codes go through
   * buildMessage. analyticsEnabled is set whenever a status table is present. The titles are built
   * before the selection is cleared.
   */
  protected void onAddResult(com.c.a.courses.Status status)
  {
    if (progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
    progressDialog = null;
    if (status == null)
    {
      Toast.makeText(screen, screen.getResources().getString(R.string.msg_network), Toast.LENGTH_SHORT).show();
      return;
    }
    Hashtable hashtable = (Hashtable) status.get("status");
    if (hashtable != null)
    {
      PushNotificationStateStore.analyticsEnabled = true;
      String responseCode = (String)hashtable.get("responseCode");
      String message = null;
      boolean created = responseCode.equalsIgnoreCase("201");
      if ((responseCode.equalsIgnoreCase("0")) || (created)) {
        message = screen.getString(R.string.multi_add_success_msg) + "\n" + buildSelectedClassesText();
      } else {
        message = screen.buildMessage(hashtable, screen.getString(R.string.multi_add_error_msg), screen.getString(R.string.add_error_msg));
      }
      selectedClasses.clear();
      PushNotificationStateStore.cartSelection.clear();
      screen.classesContainer.setVisibility(View.GONE);
      screen.cartAdapter.notifyDataSetChanged();
      screen.showMessageDialog(message);
    }
  }
  
  @Override
  protected void onPostExecute(Object result)
  {
    onAddResult((com.c.a.courses.Status) result);
  }
  
  @Override
  protected void onPreExecute()
  {
    String string = screen.getString(R.string.multi_enrollment_adding_msg);
    progressDialog = DialogFactory.createProgressDialog(screen, screen.getString(R.string.please_wait), string);
    progressDialog.show();
  }
}
  
  /** Handles the result of multiple classes drop on the background */
  private static class MultiDropTask
  extends EnrollmentsTask.DropClassTask
{
  private EnrollmentList.Enrollment dropRequest;
  private TabletEnrollmentScreen screen;
  private Dialog progressDialog;
  
  /**
   * section carries the joined class numbers; coreq, when given, adds its class number to the
   * request.
   */
  public MultiDropTask(TabletEnrollmentScreen screen, Dialog dialog, String baseUrl, EnrollmentList.Enrollment dropRequest, String section, Classes.ClassEntry coreq)
  {
    super(screen, baseUrl, dropRequest.getInstitution(), dropRequest.getTermNo(), section, coreq == null ? null : coreq.getClassNo());
    this.screen = screen;
    this.dropRequest = dropRequest;
    progressDialog = dialog;
  }
  
  /**
   * Success and failure both clear the selection and downloadList and hide the details, so the
   * enrolled list stays empty until the next load; only the message text differs. The titles are
   * read before clearing.
   */
  protected void onDropResult(com.c.a.courses.Status status)
  {
    if (progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
    progressDialog = null;
    if (status == null)
    {
      Toast.makeText(screen, screen.getResources().getString(R.string.msg_network), Toast.LENGTH_SHORT).show();
      return;
    }
    Hashtable localHashtable = (Hashtable)status.get("status");
    if (localHashtable != null)
    {
      String responseCode;
      String message;
      PushNotificationStateStore.analyticsEnabled = true;
      responseCode = (String)localHashtable.get("responseCode");
      message = null;
      if (responseCode.equalsIgnoreCase("0"))
      {
        message = screen.getString(R.string.multi_drop_success_msg) + "\n" + buildSelectedClassesText();
        selectedClasses.clear();
        PushNotificationStateStore.downloadList.clear();
        screen.classesContainer.setVisibility(View.GONE);
        if (screen.enrollmentAdapter != null) {
          screen.enrollmentAdapter.notifyDataSetChanged();
        }
      }
      else
      {
        message = screen.buildMessage(localHashtable, screen.getString(R.string.multi_drop_error_msg), screen.getString(R.string.drop_error_msg));
        selectedClasses.clear();
        PushNotificationStateStore.downloadList.clear();
        screen.classesContainer.setVisibility(View.GONE);
        if (screen.enrollmentAdapter != null) {
          screen.enrollmentAdapter.notifyDataSetChanged();
        }
      }
      screen.showMessageDialog(message);
    }
  }
  
  @Override
  protected void onPostExecute(Object result)
  {
    onDropResult((com.c.a.courses.Status) result);
  }
  
  @Override
  protected void onPreExecute()
  {
    progressDialog = DialogFactory.createProgressDialog(screen, screen.getString(R.string.please_wait), screen.getString(R.string.multi_enrollment_drop_msg));
    progressDialog.show();
  }
}

	/**
	 * Static full-screen progress dialog shared by the first loads. Each path that ends a load or
	 * shows an empty state closes it and sets it to null.
	 */
	public static Dialog loadingDialog;
	/**
	 * Listener of the no-results dialog from PagedSearchTask.
	 */
	private DialogInterface.OnClickListener mSwitchTermListener;
	private static boolean statusFlag;
	private TextView resultText;





    /**
     * Task to drop the class from Shopping Cart
     */
    private static class CartDropTask extends EnrollmentsTask.DropFromCartTask{
        /**
         * classNumber holds the career passed in by submitEnrollment.
         */
        private String baseUrl;
        private String classNumber;
        private TabletEnrollmentScreen screen;
        private ClassEntry classEntry;
        private Dialog progressDialog;
        public CartDropTask(TabletEnrollmentScreen screen, Dialog progressDialog, String baseUrl,
                            ClassEntry classEntry, String classNumber) {
            super(screen, baseUrl, classEntry.getInstitution(),classEntry.getTermNo(),classEntry.getClassNo(),classNumber);
            this.baseUrl= baseUrl;
            this.classNumber = classNumber;
            this.screen=screen;
            this.classEntry=classEntry;
            this.progressDialog=progressDialog;

        }

        /**
         * Handle the result of dropping the class
         * @param status of drop from cart
         */
        protected void onDropFromCartResult(com.c.a.courses.Status status) {
            // Only response code "0" has an effect: the cart reloads. Failures and a null status
            // stay silent.
            if(modulePrivate && CommonUtils.isBlank(PropertyStore.getInstance().getProperty("com.dub.app.auth_password"))) {

                screen.startAuthentication();
                return;
            }
            if (status != null) {
                Hashtable js = (Hashtable) status.parseData("status");
                if (js != null) {
                    String responceCode = (String) js.get("responseCode");
                    String responceMessage = (String) js.get("responseMessage");
                    if (responceCode.equalsIgnoreCase("0")){
                        screen.submitSingle();
                    }
                }
            }

        }


        @Override
        protected void onPostExecute(Object result) {
            onDropFromCartResult((com.c.a.courses.Status) result);
        }
    }

    /**
     * Task for adding the class
     */
    private static class AddTask extends EnrollmentsTask.EnrollClassTask {
    	private TabletEnrollmentScreen screen;
        ClassEntry classEntry;
        private Dialog progressDialog;
        /**
         * waitList goes into the enroll request; the class's own institution, term and class
         * number identify the class.
         */
        public AddTask(TabletEnrollmentScreen screen, Dialog progressDialog, String baseUrl,
                       ClassEntry classEntry, boolean waitList) {
            super(screen, baseUrl, classEntry.getInstitution(), classEntry.getTermNo(), classEntry.getClassNo(),
                    waitList, null);
            this.screen = screen;
            this.classEntry = classEntry;
            this.progressDialog = progressDialog;
        }

        /**
         * Codes "0" and "201" count as success, and "201" sets the flag that makes the success
         * message add the warning text. On success the class is first removed from the cart
         * through submitEnrollment, then the add message shows. Other codes show the error with
         * the server message; a missing status table does nothing.
         */
        protected void onAddResult(com.c.a.courses.Status status) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
            if(modulePrivate && CommonUtils.isBlank(PropertyStore.getInstance().getProperty("com.dub.app.auth_password"))) {
                screen.startAuthentication();
                return;
            }
            if (status == null) { // there some problem at server side
                Toast.makeText(screen, screen.getResources().getString(R.string.msg_network),
                        Toast.LENGTH_SHORT).show();
                return;
            } else {
                Object result = status.parseData("status");
                if (result == null) {
                    return;
                }
                Hashtable js = (Hashtable) result;
                String responceCode = (String) js.get("responseCode");

                String responceMessage = (String) js.get("responseMessage");
                boolean waitlistFlag = false;
                if (responceCode.equalsIgnoreCase("201")) {
                	waitlistFlag = true;
                }
                if ( !(responceCode.equalsIgnoreCase("0") || responceCode.equalsIgnoreCase("201")) ) { // the server reported an error
                	
                	screen.showMessageDialog(screen.getString(R.string.add_error_msg) + " "
                            + classEntry.getClassTitle() + " : " + responceMessage);
                    return;
                } else {
                    screen.submitEnrollment();
                    screen.showResultMessage("add", waitlistFlag);
                }
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            onAddResult((com.c.a.courses.Status) result);
        }

        /**
         * The wait-list wording is used when the enroll check set the static autoEnrollDone.
         */
        @Override
        protected void onPreExecute() {
            String msg = screen.getString(R.string.enrollment_adding_msg) + " " + classEntry.getClassTitle();
            if ( TabletEnrollmentScreen.autoEnrollDone) {
                msg = screen.getString(R.string.waiting_adding_msg) + " " + classEntry.getClassTitle() + " waitlist";
            }
			progressDialog = DialogFactory.createProgressDialog(screen, screen.getString(R.string.please_wait),
                    msg);
            progressDialog.show();
        }
    }

    /**
     * Task for dropping the class
     *
     */
    private static class DropTask extends EnrollmentsTask.DropClassTask {
        private TabletEnrollmentScreen screen;
        private Enrollment enrollment;
        private Dialog progressDialog;
        /**
         * classEntry is the related class to drop along with enrollment, or null for a single
         * drop.
         */
        public DropTask(TabletEnrollmentScreen screen, Dialog progressDialog, String baseUrl,
                        Enrollment enrollment, ClassEntry classEntry) {
            super(screen, baseUrl, enrollment.getInstitution(),enrollment.getTermNo(), enrollment.getClassNo(),
                    classEntry == null ? null : classEntry.getClassNo());
            this.screen = screen;
            this.enrollment = enrollment;
            this.progressDialog = progressDialog;
        }

        /**
         * Code "0" clears selectedClass and the checked classes, then shows the drop message,
         * whose OK reloads the enrolled classes. Other codes show the error with the server
         * message.
         */
        protected void onDropResult(com.c.a.courses.Status status) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
            if(modulePrivate && CommonUtils.isBlank(PropertyStore.getInstance().getProperty("com.dub.app.auth_password"))) {
                screen.startAuthentication();
                return;
            }
            if (status == null) { // there some problem at server side
                Toast.makeText(screen, screen.getResources().getString(R.string.msg_network),
                        Toast.LENGTH_SHORT).show();
                return;
            } else {
                Object result = status.parseData("status");
                if (result == null) {
                    return;
                }
                Hashtable js = (Hashtable) result;
                String responceCode = (String) js.get("responseCode");
                String responceMessage = (String) js.get("responseMessage");

                if (responceCode.equalsIgnoreCase("0")) {
                	screen.selectedClass = null;
                    selectedClasses.clear();
                    screen.showResultMessage("drop", false);
                } else { // there is some exception while dropping
                	screen.showMessageDialog(screen.getString(R.string.drop_error_msg) + " "
                            + enrollment.getClassTitle() + " : " + responceMessage);
                    return;
                }
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            onDropResult((com.c.a.courses.Status) result);
        }

        @Override
        protected void onPreExecute() {
			progressDialog = DialogFactory.createProgressDialog(screen, screen.getString(R.string.please_wait),
                    screen.getString(R.string.enrollment_dropping_msg) + " " + enrollment.getClassTitle());
            progressDialog.show();
        }
    }

    /**
     * An extension of the SearchTask that is used for the background task for paging
     *
     */
    private static class PagedSearchTask extends EnrollmentsTask.SearchTask {
        /**
         * Static, so every page load shares one progress or notice dialog.
         */
        private static Dialog searchDialog;
        private int pageNumber = 1;
        private TabletEnrollmentScreen screen;
        private boolean includeClosed;
        public PagedSearchTask(TabletEnrollmentScreen screen, String query, String term,
                          boolean includeClosed, int pageNumber) {
            super(screen, query, includeClosed, pageNumber);
            this.screen = screen;
            this.includeClosed = includeClosed;
            this.pageNumber = pageNumber;
        }

        /**
         * Applies a page of results. Page 1 replaces enrollments and records the total; later
         * pages append up to CommonUtil.getMaxPagingResults. Example: with a limit of 100 and 95
         * loaded, a page of 10 adds 5. The chosen row becomes selectedClass and its details load.
         * A first page of 50 or more results warns about too many results, and no results offer a
         * way back to the enrolled classes.
         */
        protected void handleResults(List<ClassEntry> examples) {
            if (!screen.isFinishing()) {
                if (pageNumber > 1) {
                    screen.setPlannerFooterVisible(false);
                }
                else {
                    if ((searchDialog != null) && searchDialog.isShowing()) {
                        searchDialog.dismiss();
                    }
                    searchDialog = null;
                }

                if(modulePrivate && CommonUtils.isBlank(PropertyStore.getInstance().getProperty("com.dub.app.auth_password"))) {
                    screen.startAuthentication();
                } else if ((examples != null) && (examples.size() > 0)) {
                    int toUpdate = 0;
                    final int maxSize = CommonUtil.getMaxPagingResults();
                    if (pageNumber == 1) {
                        // total comes from the base SearchTask; currentPage keeps it so that
                        // loadNextPage can tell whether more pages exist.
                        screen.currentPage = total;
                    }
                    if (pageNumber > 1) {
                        // append the next page without exceeding the paging limit
                        for (ClassEntry example : examples) {
                            if (screen.enrollments.size() >= maxSize) {
                                break;
                            }
                            screen.enrollments.add(example);
                        }

                    } else {
                        screen.enrollments = new ArrayList<>(examples);
                    }
                    screen.adapter.notifyDataSetChanged();

                    // Example with columnCount 10: after appending up to 20 results, pageOffset
                    // gives 10, so the list scrolls to row 10 and that class is selected. A result
                    // of -1 falls back to row 0.
                    if (pageNumber > 1) {
                        toUpdate = screen.pageOffset(screen.enrollments.size());
                        if ((toUpdate == -1) || (screen.classList == null)) {
                            toUpdate = 0;
                        } else {
                            screen.classList.setSelection(toUpdate);
                        }
                    }
                    screen.selectedClass = screen.enrollments.get(toUpdate);
                    screen.loadEnrollmentDetail(screen.enrollments.get(toUpdate));
                    if ((total >= 50) && (pageNumber == 1)) {
                        searchDialog = DialogFactory.createTwoButtonDialog(screen,
                                screen.getString(R.string.msg_too_many_search_result), screen.getString(R.string.close), null, null );
                        searchDialog.show();
                    }
                } else {
                    dialog = DialogFactory.createTwoButtonDialog(screen,
                            screen.getString(R.string.msg_enrollment_course_no_results), screen.getString(R.string.close), null, screen.mSwitchTermListener );
                    dialog.show();

                }
                screen.busy = false;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResults((List<ClassEntry>) result);
        }

        /**
         * Later pages only show the footer. Page 1 shows a non-cancellable progress dialog and
         * empties the list first.
         */
        @Override
        protected void onPreExecute() {
            if (pageNumber > 1) {
                screen.setPlannerFooterVisible(true);
                return;
            }
            searchDialog = DialogFactory.createProgressDialog(screen,
                    screen.getString(R.string.please_wait), screen.getString(R.string.msg_enrollment_course_search));
            searchDialog.show();
            searchDialog.setCancelable(false);
            screen.enrollments.clear();
            screen.adapter.notifyDataSetChanged();
        }

        /**
         * A null progress array marks a failed search; closing its dialog calls finish on the
         * screen.
         */
        @Override
        protected void onProgressUpdate(Object... values) {
            if ((values == null) && !screen.isFinishing()) {
                if ((searchDialog == null) || !searchDialog.isShowing()) {
                    searchDialog = DialogFactory.createTwoButtonDialog(screen,
                            screen.getString(R.string.unable_class_msg), screen.getString(R.string.close), null, null);
                    searchDialog.setOnDismissListener(screen);
                    searchDialog.show();
                }
            }
        }
    }
    /**
     * Task for loading the first page of search results
     */
    private static class FirstPageSearchTask extends EnrollmentsTask.SearchTask {
        private static Dialog errorDialog;
        private TabletEnrollmentScreen screen;
        private boolean includeClosed;
        public FirstPageSearchTask(TabletEnrollmentScreen screen, String query, String term,
                                   boolean includeClosed) {
            super(screen, query, includeClosed, 1);
            this.screen = screen;
            this.includeClosed = includeClosed;
        }

        /**
         * Appends the classes found for a planner course to the planner grid, after releasing the
         * header spinner count taken in onPreExecute.
         */
        protected void handleResults(List<ClassEntry> result) {
            if (!screen.isFinishing()) {
                screen.adjustProgress(false);
                if(modulePrivate && CommonUtils.isBlank(PropertyStore.getInstance().getProperty("com.dub.app.auth_password"))) {
                    screen.startAuthentication();
                    return;
                }

                if ((result != null) && (result.size() > 0)) {
                	screen.plannerAdapter.appendClasses(result.toArray(new ClassEntry[0]));
                }
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResults((List<ClassEntry>) result);
        }

        @Override
        protected void onPreExecute() {
            screen.adjustProgress(true);
            screen.plannerAdapter.clear();
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            if ((values == null) && !screen.isFinishing()) {
                if ((errorDialog == null) || !errorDialog.isShowing()) {
                    errorDialog = DialogFactory.createTwoButtonDialog(screen,
                            screen.getString(R.string.unable_class_msg), screen.getString(R.string.close), null, null);
                    errorDialog.setOnDismissListener(screen);
                    errorDialog.show();
                }
            }
        }
    }

    /**
     * Task for loading the planner
     *
     */
    private static class PlannerLoadTask extends EnrollmentsTask.PlannerTask {
        private static Dialog errorDialog;
        private String mode = "";
        private TabletEnrollmentScreen screen;
        private boolean forceRefresh;
        /**
         * The arguments go on to PlannerTask in the order received. The screen's mode is copied
         * now, so the branch taken later stays the same if the user switches tabs meanwhile.
         */
        public PlannerLoadTask(TabletEnrollmentScreen screen, String baseUrl,
                               String emplId, String term, String institution, boolean forceRefresh) {
            super(screen, baseUrl,  emplId,term, institution, forceRefresh);
            this.screen = screen;
            this.forceRefresh = forceRefresh;
            mode = this.screen.mode;
        }
        /**
         * Refills plannerItems and redraws the planner courses. Started from "E", it continues
         * with the cart chain; from "P", it loads the enrolled classes and shows the planner
         * again; from any other mode it stops here.
         */
        protected void handlePlannerItems(PlannerItem[] pageData) {
            if (!screen.isFinishing()) {
               
                if(mode.equalsIgnoreCase("P")) {
                    screen.adjustProgress(false);
                }
                if(modulePrivate && CommonUtils.isBlank(PropertyStore.getInstance().getProperty("com.dub.app.auth_password"))) {
                    screen.startAuthentication();
                    return;
                }
                
                if((pageData != null) && (pageData.length > 0)){
                	for ( int i=0;i<pageData.length;i++) {
                		PlannerItem item = pageData[i];  
                		PushNotificationStateStore.plannerItems.add(item);
                	}
                }
                screen.mClassesAdapter.notifyDataSetChanged();
                if(mode.equalsIgnoreCase("E")) {
                    screen.refreshSearchData();
                    return;
                }
                if(mode.equalsIgnoreCase("P")) {
                	EnrollmentFetchTask enrollTask = new EnrollmentFetchTask(screen, screen.mEnrollmentKey, screen.termNo, true);
                	enrollTask.executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
                	screen.showPlanner();
                }
            }
        }

        @Override
        protected void onPostExecute(Object result) {
        	handlePlannerItems((PlannerItem[]) result);
        }

        @Override
        protected void onPreExecute() {
        	// clear all the local objects
        	PushNotificationStateStore.plannerItems.clear();
            if(mode.equalsIgnoreCase("P")) {
                screen.adjustProgress(true);
            }
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            if ((values == null) && !screen.isFinishing()) {
                if ((errorDialog == null) || !errorDialog.isShowing()) {
                    errorDialog = DialogFactory.createTwoButtonDialog(screen,
                            screen.getString(R.string.unable_enrollment_course_msg), screen.getString(R.string.close), null, null );
                    errorDialog.setOnDismissListener(screen);
                    errorDialog.show();
                }
            }
        }

    }
    
    /**
     * Task for loading the shopping cart
     *
     */
    private static class EnrolledLoadTask extends EnrollmentsTask.ShoppingCartTask {
        private static Dialog errorDialog;
        private String mode = "";
        private TabletEnrollmentScreen screen;
        private boolean forceRefresh;
        /**
         * emplId receives the term number from every caller, and mode is copied as in
         * PlannerLoadTask.
         */
        public EnrolledLoadTask(TabletEnrollmentScreen screen, String baseUrl,
                               String emplId,  boolean forceRefresh) {
            super(screen, baseUrl,  emplId,forceRefresh);
            this.screen = screen;
            this.forceRefresh = forceRefresh;
            mode = this.screen.mode;
        }
        /**
         * A non-empty result replaces cartClasses with a new list, while an empty one leaves the
         * list that onPreExecute cleared. Started from "E", it ends the load chain with
         * loadAuthenticated; from "SC", it reloads the enrolled classes and shows the cart; from
         * "P", it only redraws.
         */
        protected void handleResults(List<ClassEntry> pageData) {
            if (!screen.isFinishing()) {
                if(mode.equalsIgnoreCase("SC")) {
                    screen.adjustProgress(false);
                }
                if(modulePrivate && CommonUtils.isBlank(PropertyStore.getInstance().getProperty("com.dub.app.auth_password"))) {
                    screen.startAuthentication();
                    return;
                }
                if((pageData != null) && (pageData.size() > 0)){
                    PushNotificationStateStore.cartClasses = new ArrayList<>(pageData);
                    
                }
                screen.cartAdapter.notifyDataSetChanged();
                if(mode.equalsIgnoreCase("E")) {
                	screen.loadAuthenticated();
                	return;
                }
                if(mode.equalsIgnoreCase("SC")) {
                	EnrollmentFetchTask enrollTask = new EnrollmentFetchTask(screen, screen.mEnrollmentKey, screen.termNo, true);
                	enrollTask.executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
                	screen.showShoppingCart();
                }
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void onPostExecute(Object result) {
        	handleResults((List<ClassEntry>) result);
        }

        @Override
        protected void onPreExecute() {
        	// clear all the local objects
        	PushNotificationStateStore.cartClasses.clear();
        	if(mode.equalsIgnoreCase("SC")) {
                screen.emptyContainer.setVisibility(View.GONE);
                screen.classesContainer.setVisibility(View.GONE);
                screen.adjustProgress(true);
        	}
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            if ((values == null) && !screen.isFinishing()) {
                if ((errorDialog == null) || !errorDialog.isShowing()) {
                    errorDialog = DialogFactory.createTwoButtonDialog(screen,
                            screen.getString(R.string.unable_class_msg), screen.getString(R.string.close), null, null );
                    errorDialog.setOnDismissListener(screen);
                    errorDialog.show();
                }
            }
        }

    }
    
    /**
     * Task for loading the enrolled classes
     *
     */
    private static class EnrollmentFetchTask extends EnrollmentsTask {
        private Dialog errorDialog;
        private TabletEnrollmentScreen screen;
        private boolean forceRefresh;
        /**
         * Refreshes the enrolled classes behind the planner and cart views.
         */
        public EnrollmentFetchTask(TabletEnrollmentScreen screen, String baseUrl,
                               String term, boolean forceRefresh) {
            super(screen, baseUrl, term, forceRefresh);
            this.screen = screen;
            this.forceRefresh = forceRefresh;
        }
        /**
         * Redraws the enrolled list, then continues. From "P" it loads the cart, whose task copies
         * mode "P" and only redraws. From "SC" with the planner enabled it loads the planner,
         * whose task in "SC" also only redraws. Here the mode is read when the result arrives, not
         * copied.
         */
        protected void handleEnrollments(List<Enrollment> pageData) {
            if (!screen.isFinishing()) {
            	screen.enrollmentAdapter.notifyDataSetChanged();
                if(modulePrivate && CommonUtils.isBlank(PropertyStore.getInstance().getProperty("com.dub.app.auth_password"))) {
                    screen.startAuthentication();
                    return;
                }
                // check and load of cart is needed
                if ( screen.mode.equalsIgnoreCase("P")) {
                	EnrolledLoadTask enrollTask = new EnrolledLoadTask(screen, screen.mEnrollmentKey, screen.termNo, true);
                	enrollTask.executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
                	return;
                }
                // check any corequi-sites if any
                if ( screen.mode.equalsIgnoreCase("SC") && screen.coReqFlagB) {
                	PlannerLoadTask plannerTask = new PlannerLoadTask(screen, screen.mEnrollmentKey, TabletEnrollmentScreen.getInstitution(), PushNotificationStateStore.selectedTerm.getAcadCareer(),
                			screen.termNo, true);
                	plannerTask.executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
                }
                
            }
        }

        @Override
        protected void onPostExecute(Object result) {
        	handleEnrollments((List<Enrollment>) result);
        }

        @Override
        protected void onPreExecute() {
        	// clear all the local objects
        	PushNotificationStateStore.downloadList.clear();
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            if ((values == null) && !screen.isFinishing()) {
                if ((errorDialog == null) || !errorDialog.isShowing()) {
                    errorDialog = DialogFactory.createTwoButtonDialog(screen,
                            screen.getString(R.string.unable_enrollment_course_msg), screen.getString(R.string.close), null, null );
                    errorDialog.setOnDismissListener(screen);
                    errorDialog.show();
                }
            }
        }

    }

    /**
     * Creates the listeners of the confirmation and message dialogs. Each one closes its dialog
     * first; only the positive button goes on with the action.
     */
    private void initDialogListeners() {
        dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
            }
        };
        dropListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
                // The drop acts on the class stored in selectedClass; with none stored nothing is sent.
                if (which == DialogInterface.BUTTON_POSITIVE && PushNotificationStateStore.selectedClass != null) {
                    Enrollment enrollment = new Enrollment(PushNotificationStateStore.selectedClass.getData());
                    new DropTask(TabletEnrollmentScreen.this, dialog, mEnrollmentKey, enrollment, null).execute();
                }
            }
        };
        coReqDropListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
                // The related class is dropped together with the selected one.
                if (which == DialogInterface.BUTTON_POSITIVE && PushNotificationStateStore.selectedClass != null) {
                    Enrollment enrollment = new Enrollment(PushNotificationStateStore.selectedClass.getData());
                    ClassEntry related = findRelatedClass(PushNotificationStateStore.selectedClass);
                    new DropTask(TabletEnrollmentScreen.this, dialog, mEnrollmentKey, enrollment, related).execute();
                }
            }
        };
        coReqWaitlistListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    enrollCoReq();
                }
            }
        };
        swapWaitlistListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    startSwap();
                }
            }
        };
        mUnlinkListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    submitDropAll();
                }
            }
        };
        mModeChangeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
                // After a result on the enrolled classes tab, the classes of the term are loaded
                // again so the list shows the change.
                if (mode.equalsIgnoreCase("E")) {
                    selectedClasses.clear();
                    showClassesTab(false);
                    reloadEnrollment();
                }
            }
        };
        mSwitchTermListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
                // A search without results goes back to the enrolled classes of the primary term.
                showClassesTab(false);
                selectTerm(termNo);
            }
        };
        mSearchChoiceListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
                // The class to swap out is handed on through the shared store. The positive button
                // takes the replacement from the shopping cart, the negative one from class search.
                PushNotificationStateStore.classToSwapOut = selectedClass;
                Intent intent;
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // The cart entries are copied into listedClasses as new ClassEntry objects on
                    // the same data, for the classes screen to list.
                    PushNotificationStateStore.listedClasses.clear();
                    for (ClassEntry entry : PushNotificationStateStore.cartClasses) {
                        PushNotificationStateStore.listedClasses.add(new ClassEntry(entry.getData()));
                    }
                    intent = new Intent(TabletEnrollmentScreen.this, ClassesScreen.class);
                    intent.putExtra("com.dub.app.class.enroll", "SWSC");
                    intent.putExtra("track", "Swapping ShoppingCart");
                    intent.putExtra("com.dub.app.banner_title", getString(R.string.shopping_car_enrollment_title));
                } else {
                    intent = new Intent(TabletEnrollmentScreen.this, EnrollmentSearchScreen.class);
                    intent.putExtra("com.dub.app.banner_title", getString(R.string.enrollment_search_title));
                    intent.putExtra("track", "Swapping Search");
                    intent.putExtra("com.dub.app.class.enroll", "SW");
                    intent.putExtra("cleartop", true);
                }
                startActivityForResult(intent, 2113);
            }
        };
    }

    /**
     * Closes the shared dialog when it is showing. Returns true when a dialog was closed.
     */
    private boolean dismissDialogIfShowing() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
            return true;
        }
        return false;
    }

    /**
     * The actions of the enrolled classes tab apply to a parent class only: a selected enrollment
     * whose isParent flag is "N" belongs to another class and opens no menu.
     */
    private boolean checkParentFlag() {
        if (PushNotificationStateStore.selectedEnrollmentEntry == null) {
            return true;
        }
        String isParent = PushNotificationStateStore.selectedEnrollmentEntry.getString("isParent");
        return CommonUtils.isBlank(isParent) || isParent.equals("Y");
    }

    /**
     * Shows the class search results returned by the search screen, mode "S". The results load
     * page by page into the search list.
     */
    private void showSearchResults() {
        // Paging and every selection are reset, so the checkboxes of the result list start empty.
        mode = "S";
        mReturnFromSearch = true;
        mPage = 1;
        currentPage = 0;
        busy = false;
        selectedPosition = -1;
        selectedClass = null;
        enrollClass = null;
        selectedClasses.clear();
        coursesList.setVisibility(View.GONE);
        setHeaderButtonsVisible(true, false, true);
        classesContainer.setVisibility(View.GONE);
        plannerContainer.setVisibility(View.GONE);
        emptyContainer.setVisibility(View.GONE);
        findViewById(R.id.enrollment_classes_buttom_id).setSelected(false);
        findViewById(R.id.enrollment_planner_buttom_id).setSelected(false);
        findViewById(R.id.enrollment_shoppingcart_buttom_id).setSelected(false);
        findViewById(R.id.enrollment_planner_classes_list_id).setVisibility(View.GONE);
        findViewById(R.id.enrollment_shoppingcart_classes_list_id).setVisibility(View.GONE);
        classList.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
    }

    /**
     * Switches to the shopping cart tab, mode "SC", with the cart loaded for the term. The first
     * cart class is selected and its details load; an empty cart shows the empty message.
     */
    private void showShoppingCart() {
        mode = "SC";
        mPage = 1;
        currentPage = 0;
        busy = false;
        selectedPosition = -1;
        selectedClass = null;
        enrollClass = null;
        coursesList.setVisibility(View.GONE);
        setHeaderButtonsVisible(true, false, true);
        classesContainer.setVisibility(View.GONE);
        plannerContainer.setVisibility(View.GONE);
        prevButton.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.VISIBLE);
        emptyContainer.setVisibility(View.GONE);
        findViewById(R.id.enrollment_classes_buttom_id).setSelected(false);
        findViewById(R.id.enrollment_planner_buttom_id).setSelected(false);
        findViewById(R.id.enrollment_shoppingcart_buttom_id).setSelected(true);
        findViewById(R.id.enrollment_search_classes_list_id).setVisibility(View.GONE);
        findViewById(R.id.enrollment_planner_classes_list_id).setVisibility(View.GONE);
        // The cart adapter copies the cart list only once the cart tab has been shown.
        dataVersion++;
        cartAdapter.notifyDataSetChanged();
        ListView cartList = (ListView) findViewById(R.id.enrollment_shoppingcart_classes_list_id);
        // The second redraw highlights the first cart class now that selectedClass is set.
        if (cartAdapter.getCount() > 0) {
            cartList.setVisibility(View.VISIBLE);
            selectedClass = (ClassEntry) cartAdapter.getItem(0);
            cartAdapter.notifyDataSetChanged();
            new ClassDetailsLoadTask(this, new Enrollment(selectedClass.getData()), false, false).execute();
        } else {
            cartList.setVisibility(View.GONE);
            if (emptyMessageView != null) {
                emptyMessageView.setText(getString(R.string.msg_no_items));
            }
            emptyContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * After the details of an enrolled class load, the planner is loaded in the background when
     * it is enabled; the shopping cart follows.
     */
    private void refreshPlanner() {
        if (coReqFlagB && PushNotificationStateStore.selectedTerm != null) {
            new PlannerLoadTask(this, mEnrollmentKey, getInstitution(),
                    PushNotificationStateStore.selectedTerm.getAcadCareer(), termNo, false)
                    .executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
        } else {
            refreshSearchData();
        }
    }

    /**
     * Loads the shopping cart of the term in the background when the cart is enabled, then ends
     * the chain with loadAuthenticated.
     */
    private void refreshSearchData() {
        if (shoppingCartEnabled) {
            new EnrolledLoadTask(this, mEnrollmentKey, termNo, false)
                    .executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
        } else {
            loadAuthenticated();
        }
    }

    /**
     * Last step of the background loads: updates the cart count and loads the campus list of the
     * term, which also checks that a private module still has a stored password.
     */
    private void loadAuthenticated() {
        refreshCartCount();
        new PasswordCheckTask(this, mEnrollmentKey, termNo)
                .executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    /**
     * Loads the institution when none is stored yet, then the terms.
     */
    private class EnrollmentRefreshTask extends TermsTask.InstitutionTask {
        private TabletEnrollmentScreen screen;
        private boolean activeOnly;
        private boolean forceRefresh;

        public EnrollmentRefreshTask(TabletEnrollmentScreen screen, String baseUrl, boolean activeOnly, boolean forceRefresh) {
            super(screen, baseUrl);
            this.screen = screen;
            this.activeOnly = activeOnly;
            this.forceRefresh = forceRefresh;
        }

        /**
         * Loads the terms once the institution arrives. A null institution shows the no-term
         * message and closes the loading dialog.
         */
        protected void onInstitutionLoaded(Institution institution) {
            if (screen.isFinishing()) {
                return;
            }
            if (modulePrivate && isBlank(PropertyStore.getInstance().getProperty("com.dub.app.auth_password"))) {
                screen.startAuthentication();
                return;
            }
            if (institution != null) {
                new TermLoadTask(screen, mEnrollmentKey, activeOnly, forceRefresh)
                        .executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
            } else {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                loadingDialog = null;
                if (screen.emptyMessageView != null) {
                    screen.emptyMessageView.setText("                   " + getString(R.string.enrollment_no_term_msg));
                }
                screen.emptyContainer.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            onInstitutionLoaded((Institution) result);
        }

        @Override
        protected void onPreExecute() {
            // The loading dialog shows unless one is already showing.
            if (loadingDialog == null || !loadingDialog.isShowing()) {
                loadingDialog = DialogFactory.createProgressDialog(TabletEnrollmentScreen.this, screen.getString(R.string.please_wait), screen.getString(R.string.enrollment_loading_msg));
                loadingDialog.show();
            }
        }
    }

    /**
     * Loads the enrolled classes of a term for the classes tab. The class named by a push is
     * selected when there is one, otherwise the first class; its details load next.
     */
    private class EnrollmentLoadTask extends EnrollmentsTask {
        private Dialog errorDialog;
        private TabletEnrollmentScreen screen;

        public EnrollmentLoadTask(TabletEnrollmentScreen screen, String baseUrl, String term, boolean forceRefresh) {
            super(screen, baseUrl, term, forceRefresh);
            this.screen = screen;
        }

        /**
         * Ends the load. It releases the header spinner or closes the loading dialog, marks later
         * loads as header-spinner loads, and sizes the panes. It then opens the push-named class,
         * or shows the classes tab with its first class.
         */
        protected void onEnrollmentsLoaded(List<Enrollment> loaded) {
            if (screen.isFinishing()) {
                return;
            }
            if (detailsLoaded) {
                screen.adjustProgress(false);
            }
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            loadingDialog = null;
            detailsLoaded = true;
            if (modulePrivate && isBlank(PropertyStore.getInstance().getProperty("com.dub.app.auth_password"))) {
                screen.startAuthentication();
                return;
            }
            screen.applyPaneLayoutWeights();
            if (!isBlank(courseId) || !isBlank(notificationKey)) {
                // A push names the class to open; it is opened once.
                screen.enrollmentAdapter.notifyDataSetChanged();
                screen.findAndSelect(courseId, notificationKey);
                courseId = null;
                notificationKey = null;
            } else {
                screen.showClassesTab(true);
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            onEnrollmentsLoaded((List<Enrollment>) result);
        }

        /**
         * downloadList is emptied and redrawn before loading, so the old term's classes disappear
         * at once.
         */
        @Override
        protected void onPreExecute() {
            PushNotificationStateStore.downloadList.clear();
            screen.enrollmentAdapter.notifyDataSetChanged();
            screen.emptyContainer.setVisibility(View.GONE);
            screen.classesContainer.setVisibility(View.GONE);
            if (detailsLoaded) {
                screen.adjustProgress(true);
            } else if (loadingDialog == null || !loadingDialog.isShowing()) {
                loadingDialog = DialogFactory.createProgressDialog(TabletEnrollmentScreen.this, screen.getString(R.string.please_wait), screen.getString(R.string.enrollment_loading_msg));
                loadingDialog.show();
            }
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            if ((values == null) && !screen.isFinishing()) {
                if ((errorDialog == null) || !errorDialog.isShowing()) {
                    errorDialog = DialogFactory.createTwoButtonDialog(screen,
                            screen.getString(R.string.unable_enrollment_course_msg), screen.getString(R.string.close), null, null);
                    errorDialog.setOnDismissListener(screen);
                    errorDialog.show();
                }
            }
        }
    }

    /**
     * Adapter over the enrolled classes of the term, one row per Enrollment. Rows follow the
     * "enrollment_list" field layout; the checked classes come from selectedClasses.
     */
    private class EnrollAdapter extends BaseAdapter {

        private Enrollment[] classes;
        private Map<Integer, ArrayList<ListField>> fieldGroups;

        @Override
        public int getCount() {
            return (classes == null) ? 0 : classes.length;
        }

        @Override
        public Object getItem(int position) {
            return (classes == null) ? null : classes[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows follow the same field-group rules as the other adapters, reading fields straight
         * from the Enrollment.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.widget_flex_grid_item_courses, null);
                convertView.setOnClickListener(TabletEnrollmentScreen.this);
            }
            if (classes.length < 1) {
                return convertView;
            }
            View classesItem = convertView.findViewById(R.id.courses_list_item_id);
            classesItem.setOnClickListener(TabletEnrollmentScreen.this);
            TextView title = (TextView) classesItem.findViewById(R.id.courses_list_item_text1_id);
            GridLayout gridView = (GridLayout) classesItem.findViewById(R.id.courses_list_grid_id);
            if (gridView != null) {
                gridView.removeAllViews();
                if (fieldGroups == null) {
                    title.setText(classes[position].getClassTitle());
                } else if (!fieldGroups.isEmpty()) {
                    gridView.setRowCount(fieldGroups.size());
                    gridView.setColumnCount(2);
                    for (Map.Entry<Integer, ArrayList<ListField>> entry : fieldGroups.entrySet()) {
                        ArrayList<ListField> fields = entry.getValue();
                        if (fields.size() > 1) {
                            String value1 = CourseFormatter.formatCourseAttribute(TabletEnrollmentScreen.this, classes[position], fields.get(0), true);
                            String value2 = CourseFormatter.formatCourseAttribute(TabletEnrollmentScreen.this, classes[position], fields.get(1), true);
                            if (fields.get(0).position == 1) {
                                title.setText(value1);
                            } else {
                                CourseFormatter.addEnrollmentGridPair(TabletEnrollmentScreen.this, gridView, R.layout.widget_flex_list_grid_item,
                                        classes[position], value1, value2, fields.get(0), fields.get(1));
                            }
                        } else if (fields.size() == 1) {
                            String value = CourseFormatter.formatCourseAttribute(TabletEnrollmentScreen.this, classes[position], fields.get(0), true);
                            if (fields.get(0).position == 1) {
                                title.setText(value);
                            } else {
                                CourseFormatter.addEnrollmentGridCell(TabletEnrollmentScreen.this, gridView, R.layout.widget_flex_list_grid_item,
                                        classes[position], value, fields.get(0));
                            }
                        }
                    }
                }
            }
            CheckBox itemCheckbox = (CheckBox) convertView.findViewById(R.id.selected_checkbox_id);
            itemCheckbox.setVisibility(View.VISIBLE);
            itemCheckbox.setOnClickListener(TabletEnrollmentScreen.this);
            // The checked state is rebuilt from selectedClasses on every draw, so a recycled row
            // shows the check of its new class.
            itemCheckbox.setChecked(selectedClasses.containsKey(classes[position].getClassNo()));
            itemCheckbox.setTag(classes[position]);
            ImageView waitIcon = (ImageView) convertView.findViewById(R.id.waiting_image_id);
            if (waitIcon != null) {
                waitIcon.setVisibility(View.GONE);
                // The wait-list icon test uses a ClassEntry built on the enrollment's data.
                if (EnrollmentsTask.isWaitListOpen(new ClassEntry(classes[position].getData()))) {
                    waitIcon.setVisibility(View.VISIBLE);
                }
            }
            // The selected enrollment is highlighted by class number.
            convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
            Enrollment current = PushNotificationStateStore.selectedEnrollmentEntry;
            if (current != null && !isBlank(current.getClassNo())
                    && current.getClassNo().equalsIgnoreCase(classes[position].getClassNo())) {
                convertView.setBackgroundColor(Color.parseColor("#E6E6E6"));
            }
            classesItem.setTag(classes[position]);
            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            // The array is a fresh copy of downloadList; the field layout is looked up on the
            // first call.
            this.classes = PushNotificationStateStore.downloadList.toArray(new Enrollment[0]);
            if (fieldGroups == null) {
                fieldGroups = CourseFormatter.findListFields(TabletEnrollmentScreen.this, R.raw.enrollment_list);
            }
            super.notifyDataSetChanged();
        }
    }

    /**
     * Adapter over the planner courses of the term, one row per PlannerItem: subject and title,
     * then catalog number (or subject description) and term.
     */
    private class CourseListAdapter extends BaseAdapter {

        private PlannerItem[] courses;

        @Override
        public int getCount() {
            return (courses == null) ? 0 : courses.length;
        }

        @Override
        public Object getItem(int position) {
            return (courses == null) ? null : courses[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Example: subject "MAT", title "Calculus" and catalog number "2233" give the lines "MAT -
         * Calculus" and "<catalog label> : 2233". With a blank catalog number the subject
         * description shows instead. Blank lines are hidden.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.widget_list_item_courses, null);
                convertView.setOnClickListener(TabletEnrollmentScreen.this);
            }
            if (courses.length < 1) {
                return convertView;
            }
            View listItem = convertView.findViewById(R.id.courses_list_item_id);
            listItem.setOnClickListener(TabletEnrollmentScreen.this);
            String row1 = courses[position].getSubject() + " - " + courses[position].getCourseTitle();
            String row2a = courses[position].getCatalogNo();
            if (isBlank(row2a)) {
                row2a = courses[position].getString("subjectDescr");
            } else {
                row2a = getString(R.string.catalogNo) + " : " + row2a;
            }
            String row2b = courses[position].getString("termShortDesc");
            ((TextView) listItem.findViewById(R.id.courses_list_item_text1_id)).setText(row1);
            TextView text2a = (TextView) listItem.findViewById(R.id.courses_list_item_text2a_id);
            TextView text2b = (TextView) listItem.findViewById(R.id.courses_list_item_text2b_id);
            text2a.setVisibility(isBlank(row2a) ? View.GONE : View.VISIBLE);
            text2a.setText(row2a);
            text2b.setVisibility(isBlank(row2b) ? View.GONE : View.VISIBLE);
            text2b.setText(row2b);
            // The planner course shown in the grid is highlighted.
            convertView.setBackgroundColor(Color.parseColor(courses[position] == currentPlannerItem ? "#E6E6E6" : "#FFFFFF"));
            listItem.setTag(courses[position]);
            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            // The array copies plannerItems, so its items are the same objects that
            // currentPlannerItem is compared with by identity.
            courses = PushNotificationStateStore.plannerItems.toArray(new PlannerItem[0]);
            super.notifyDataSetChanged();
        }
    }
}

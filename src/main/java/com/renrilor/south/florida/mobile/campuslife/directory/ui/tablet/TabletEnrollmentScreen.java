package com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.mobile.core.analytics.Analytics;
import com.campus.app.core.storage.PropertyStore;
import com.c.a.courses.CampusList;
import com.c.a.courses.Classes;
import com.c.a.courses.EnrollmentList;
import com.c.a.util.CommonUtils;
import com.c.a.util.ObjectList;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.AbstractScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.SwapScreen;
import com.renrilor.south.florida.mobile.campuslife.tasks.CampusTasks;
import com.renrilor.south.florida.mobile.campuslife.tasks.EnrollmentTasks;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class TabletEnrollmentScreen extends AbstractScreen implements DialogInterface.OnDismissListener, View.OnClickListener, View.OnLongClickListener, AdapterView.OnItemClickListener
{
    private ListView coursesList;
    public static Map<String, Classes.ClassEntry> selectedClasses;

    private ImageView prevButton;
	private ImageView nextButton;
	
	private TextView statusText;
	private TextView emptyCoursesText;   
	        
	private BaseAdapter adapter;
	private Classes.ClassEntry selectedClass;
	private Classes.ClassEntry enrollClass;
	
	private static boolean autoEnrollDone;
	private static boolean detailsLoaded;
	
	private boolean coReqFlagA;
	
	private boolean coReqFlagB;
	
	private boolean mHasChanges;
	
	private boolean mReturnFromSearch;
	
    private static Dialog dialog;
    
    private static boolean shoppingCartEnabled;
    private boolean collegeSchedulerEnabled;
    
    /**
     * Columns of Courses displayed per Page
     */
    private int columnCount;
    
	/**
	 * Set once when the class loads, to UTC midnight of that day, and not refreshed afterwards.
	 */
	private static long startTime = CommonUtils.utcMidnightMillis();

	private String termNo;
	private String mEnrollmentKey;
	
	private DialogInterface.OnClickListener swapWaitlistListener;
	private DialogInterface.OnClickListener coReqWaitlistListener;
	private DialogInterface.OnClickListener coReqDropListener;
	private DialogInterface.OnClickListener dropListener;
	
	private void updateArrowColors()
    {
    	LightingColorFilter filter = new LightingColorFilter(Style.getActionbarOverflowColor(TabletEnrollmentScreen.this), 0 ); 
    	
    	LightingColorFilter filterReg = null;
    	int[] colors = Style.getThemeColors( this ); 
    	// The third theme color tints disabled arrows when the theme has one; otherwise the
    	// secondary color is used.
    	if ( colors != null && colors.length > 2 )
    		filterReg = new LightingColorFilter(colors[2], 0 );
    	else
    		filterReg = new LightingColorFilter(Style.getSecondaryColor( this ), 0 ); 
    	
		Drawable prev = getResources().getDrawable( R.drawable.icon_action_prev );
		Drawable next = getResources().getDrawable( R.drawable.icon_action_next );
		
		// Enabled arrows take the overflow color, so the tint shows which arrows can be used.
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
	
	private void submitEnrollment()
	{
		// Without a selected class or with the shopping cart off, this does nothing.
		if ( selectedClass != null && shoppingCartEnabled ) {
			
            PushNotificationStateStore.tokenRequest = selectedClass;
            
            // A blank career on the class falls back to the one held in the shared store.
            String careerKey = (String)selectedClass.parseData( "acadCareer" );
            if ( CommonUtils.isBlank( careerKey ) )
            	careerKey = PushNotificationStateStore.secondaryCallback.getCareer(); 

            new CartDropTask( TabletEnrollmentScreen.this, dialog, mEnrollmentKey, selectedClass, careerKey )
                .executeOnExecutor( CampusTasks.THREAD_POOL_EXECUTOR, (Void)null );
                
		}
	}
	
	private void submitSingle()
	{		
        if( shoppingCartEnabled )
        {
            new SearchLoadTask( TabletEnrollmentScreen.this, mEnrollmentKey, PushNotificationStateStore.secondaryCallback.getCode(), true )
                .executeOnExecutor( CampusTasks.THREAD_POOL_EXECUTOR, (Void)null );
        }
	}
	
    private void confirmDrop()
    {
        try
        {
            // A class with no related class number gets a simple drop confirmation. Otherwise both
            // linked classes are named, because the drop applies to both.
            if( CommonUtils.isBlank( selectedClass.getString( "relatedClassNo" ) ) )
            {
                String message = getString( R.string.drop_warning_msg ) + " " + selectedClass.getClassTitle();
                
                dialog = DialogFactory.createConfirmDialog( TabletEnrollmentScreen.this, message + "?",
                		getString(R.string.yes),
						getString(R.string.no),
						dropListener);                    
                                
				dialog.show();
            }
            else
            {
                Classes.ClassEntry related = findRelatedClass( selectedClass );
				// No confirmation is shown when the related class cannot be found.
				if ( related == null )
					return ;
				
		        String[] myClassTitleArray = selectedClass.getClassTitle().split( " " );
		        String mySectionNo = selectedClass.getClassSection();
		        String classTitle_n = null;
		        // Titles with more than three words are cut to three, with the section number as
		        // the fourth word when known. For example "ABC 101 Lecture 002" with section "005"
		        // becomes "ABC 101 Lecture 005".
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
		        String message = getString( R.string.coreq_drop_warning_msg ) + "    " + classTitle_n + 
		        					"\n" +
		        				 "    " + relatedTitle_n ;
                
                dialog = DialogFactory.createConfirmDialog( TabletEnrollmentScreen.this, message,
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

    private void enrollWithWaitlistCheck()
    {	
    	
    	// The static flag records whether the waitlist is open. It is forced back to false below
    	// when the confirm dialog is skipped, so enrollCoReq never passes a waitlist request
    	// without the user's yes.
    	autoEnrollDone = EnrollmentTasks.isWaitListOpen( enrollClass );
    	
    	boolean hasTwoRelatedClassesInList = false;
        // A missing or non-numeric relatedCount counts as at most one related class, and
        // enrollment goes ahead.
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
        
        // Classes with more than one related class are refused here with a message and nothing is
        // submitted.
        if (hasTwoRelatedClassesInList) {
        	
        	showMessageDialog( getString(R.string.two_coreq_restriction_msg) );
        	
        } else {        
            // The waitlist confirmation appears only when the waitlist is open and seats are open
            // too; the listener carries the flow on after the user answers.
            if( autoEnrollDone && EnrollmentTasks.hasOpenSeats( enrollClass ) ) {        
	            dialog = DialogFactory.createConfirmDialog( TabletEnrollmentScreen.this, 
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

    private void enrollCoReq()
    {
    	
    	try {
	        if ( enrollClass != null ) {

		    	
	        	boolean isAutoEnroll = false, isClass = false, 
        				isCourse = false, isRelated = false;
	        	
	            String classAutoEnrollEligible = enrollClass.getString("hasRelatedEnrollClasses");
	            String classAutoEnrollEnabled = enrollClass.getString("autoEnrollEnabled");
	            
	            // Only when a related class number is present and the auto-enroll flags are usable
	            // are the flags read directly. Otherwise the per-record list decides. If
	            // autoEnrollEnabled is blank while hasRelatedEnrollClasses is also blank, the
	            // contains call on a null value throws and is caught below, so nothing is started.
	            if ( !CommonUtils.isBlank( enrollClass.getString("relatedClassNo") ) 
	            		&& (!CommonUtils.isBlank( classAutoEnrollEnabled ) || CommonUtils.isBlank(classAutoEnrollEligible)) ) {
	            	
	            	// The auto-enroll flag wins over the related flag; at most one of the two is
	            	// set on this path.
	            	if (classAutoEnrollEnabled.contains("Y")) {
	            		isAutoEnroll = true;
	            	} else if (classAutoEnrollEligible.contains("Y")) {
	            		isRelated = true;
	            	}
	            	
	            } else {
	            	
	            	// Each record type may appear any number of times; repeats just set the same
	            	// flag again, and null or blank entries are skipped.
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
	            
				// With no co-requisite record of any kind the class is added directly; otherwise
				// the user is sent to pick the co-requisite classes first.
				if ( !(isCourse || isClass || isRelated || isAutoEnroll ) ) {
					
	                // The shared entry is a new ClassEntry built from the class data, so later
	                // changes to enrollClass do not reach it.
	                PushNotificationStateStore.tokenRequest = new Classes.ClassEntry( enrollClass.getData() );
	                
	                new RemoveTask( TabletEnrollmentScreen.this, dialog, mEnrollmentKey,  enrollClass, autoEnrollDone )
	    	        	.executeOnExecutor( CampusTasks.THREAD_POOL_EXECUTOR, ( Void )null );
					
				} else {
					
	                PushNotificationStateStore.tokenRequest = new Classes.ClassEntry( enrollClass.getData() );
	                
	                // The co-requisite screen keeps static state, so it is cleared before each new
	                // launch.
	                TabletCoReqClassesScreen.reset();
	                
	                Intent intent = new Intent( TabletEnrollmentScreen.this, TabletCoReqClassesScreen.class );
	                
	                // "A" marks an add flow; startSwap passes "SW" for the same screen.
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

	                if ( !CommonUtils.isBlank(termNo) )
	                	intent.putExtra( "com.dub.app.class.termNo", termNo );
	                
	                intent.putExtra( "track", "CoRequisite" );
	                
	                // Request code 2013 is shared by the add and swap co-requisite flows; 2113 is
	                // used only for the plain swap summary.
	                startActivityForResult( intent, 2013 );
	                
	              	Analytics.getInstance().trackEvent("CoRequisite");
					
				}
				
	        }
        
    } catch( Exception x ) {
        ThrowableExtension.printStackTrace( x );
    }
    
    }
    
    private void swapWithWaitlistCheck()
    {
    	// Unlike the add path, the flag is not reset before startSwap, and startSwap does not read
    	// it.
    	autoEnrollDone = EnrollmentTasks.isWaitListOpen( enrollClass );
    	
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
	        if( autoEnrollDone && EnrollmentTasks.hasOpenSeats( enrollClass ) )
	        {
	        	
	            dialog = DialogFactory.createConfirmDialog( TabletEnrollmentScreen.this, 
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
    
    private void startSwap()
    {
    try {	    
    	if ( enrollClass != null ) {
			// The swap flow reads every flag from this shared copy, which stays set for the screen
			// that opens next.
			PushNotificationStateStore.thirdTokenRequest = new Classes.ClassEntry( enrollClass.getData() );
			
	    	boolean isAutoEnroll = false, isClass = false, 
					isCourse = false, isRelated = false;
			
            String classAutoEnrollEligible = PushNotificationStateStore.thirdTokenRequest.getString("hasRelatedEnrollClasses");
            String classAutoEnrollEnabled = PushNotificationStateStore.thirdTokenRequest.getString("autoEnrollEnabled");
            
            if ( !CommonUtils.isBlank( PushNotificationStateStore.thirdTokenRequest.getString("relatedClassNo") ) 
            		&& (!CommonUtils.isBlank( classAutoEnrollEnabled ) || CommonUtils.isBlank(classAutoEnrollEligible)) ) {
            	
            	if (classAutoEnrollEnabled.contains("Y")) {
            		isAutoEnroll = true;
            	} else if ( classAutoEnrollEligible.contains("Y")) {
            		isRelated = true;
            	}
            	
            } else {
            	
            	Object[] autoEnrollList = PushNotificationStateStore.thirdTokenRequest.getArray("classAutoEnrollList");
            	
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
            
			// A swap with no co-requisite records goes straight to the swap summary screen.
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
											
	public class PasswordCheckTask extends EnrollmentTasks.CampusListTask
	{
		public PasswordCheckTask( Context context, String url, String baseUri )
		{
			super( context, url, baseUri );
		}
		
		protected void indexByCampusCode( CampusList.Campus[] result )
		{
			// Only for a private module with no stored password does authentication start again.
			if ( modulePrivate ) {
				
				String newPassword = PropertyStore.getInstance().getProperty( "com.dub.app.auth_password" );
				
				if ( CommonUtils.isBlank( newPassword ) ) {
					
					startAuthentication();
					
				}

			}
		
		}
	
		@Override
		protected void onPostExecute(Object param)
		{
	        indexByCampusCode( (CampusList.Campus[])param );
		}
	}
							
	
	private void submitEnrollAll()
    {
    	
        try
        {
        	String allClassNumber = null;
        	
        	boolean autoEnrollDone = false;
        	
        	Classes.ClassEntry classEntry = null;
        	
        	// The keys are joined in the map's iteration order, for example "101,205". The
        	// trailing comma check below only matters if a key itself ends in a comma. An empty
        	// map leaves the string null, and endsWith then throws into the catch, so no task
        	// runs.
        	Iterator iter = selectedClasses.entrySet().iterator();
        	
        	while( iter.hasNext() ) {
				Map.Entry entry = (Map.Entry)iter.next();
				
				if ( allClassNumber == null )
					allClassNumber = (String)entry.getKey(); 
				else	
					allClassNumber = allClassNumber + "," + (String)entry.getKey();
				
				// Only the last entry visited is handed to the task; the joined numbers carry the
				// rest.
				classEntry = (Classes.ClassEntry)entry.getValue();
        		
				// The waitlist flag is true when any selected class has an open waitlist.
				autoEnrollDone = autoEnrollDone | EnrollmentTasks.isWaitListOpen( classEntry );
				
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
			
    		// The drop request is built from the data of the last class visited.
    		EnrollmentList.Enrollment enrollment = new EnrollmentList.Enrollment( classEntry.getData() );
            
            new MultiDropTask( TabletEnrollmentScreen.this, dialog, mEnrollmentKey, enrollment, allClassNumber, null ).execute();           
        }
        catch( Exception x )
        {
            ThrowableExtension.printStackTrace( x );           
        }
    
    }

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

    	    // The career comes from the last entry visited and falls back to the one held in the
    	    // shared store when it is blank.
    	    String careerKey = (String)classEntry.parseData( "acadCareer" );
    	    if ( CommonUtils.isBlank( careerKey ) )
    	    	careerKey = PushNotificationStateStore.secondaryCallback.getCareer();
			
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
    	// Positions above columnCount map to the start of their page: 7 with 3 columns gives page
    	// 2, remainder 1, offset 6; 6 with 3 columns gives page 2, remainder 0, so page drops to 1
    	// and the offset is 3. Positions from 1 up to columnCount give 0, so position 3 with 3
    	// columns stays on the first page. A columnCount of 0 with a positive position divides by
    	// zero.
    	if ( selected > columnCount )
	    {
	    	int page = selected / columnCount;
	    	int modulus = selected % columnCount;
	    	// Unreachable while selected exceeds columnCount, since the quotient is then at least
	    	// 1.
	    	if ( page == 0 )
	    		return columnCount;
	    	if ( modulus == 0 )
	    		page--;
	    	
	    	return columnCount * page; 
	    }
	    else
	    {
	    	// Position 0 is kept apart from the first page and returns -1 so callers can tell it
	    	// from offset 0.
	    	return selected == 0 ? -1 : 0;
	    }
    }
    
    private String buildMessage(Hashtable results, String successText, String errorText) {
    	
    	// The += also changes the parameter, with no effect outside this method. Blank response
    	// messages are left out, and any failure while reading them replaces the whole text with
    	// errorText.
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
    
    
}

/*
 * A form for writing a discussion post, either a new thread or a reply when the intent carries a
 * thread id. Send is triggered by the header send icon or by the keyboard action. Both check that
 * title and body are filled, then submitPost stores the request body in the shared state and runs
 * SubmitPostTask on the thread pool. The task shows progress, then reads the response code. On
 * code 200 it appends a new reply to the selected thread's posts or caches a new-thread response
 * under the section id. It shows a dialog, and OK posts a list-refresh event and finishes. On
 * tablets opened as a detail screen it acquires the TabletHelper in onCreate and releases it in
 * onDestroy.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.c.a.courses.Discussions;
import com.c.a.courses.JsonRecord;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.common.events.NewPostThreadDiscussionCreatedEvent;
import com.renrilor.south.florida.mobile.campuslife.common.events.NewThreadDiscussionCreatedEvent;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.tasks.CourseListTask;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;

import org.greenrobot.eventbus.EventBus;

import java.util.Hashtable;

public class PostThreadDiscussionDetailScreen extends AbstractScreen 
                                           implements View.OnClickListener, TextView.OnEditorActionListener {

	//================================================================================
	// Private Members
	//================================================================================
    private TextView titleField;
    /**
     * Its editor action sends the post, in the same way as the header send icon.
     */
    private TextView bodyField;
    /**
     * Read from the calendar settings resource. It forms the start of the create URL.
     */
    private String baseUrl;
    /**
     * Comes from the web_post_data extra. A non-blank value makes the post a reply to that thread.
     */
    private String threadId;
    /**
     * An inner class, so it can reach threadId and the screen's methods. The screen is also kept
     * in its own field.
     */
    private class SubmitPostTask extends CourseListTask.PostSubmitTask {
		
    	private PostThreadDiscussionDetailScreen screen;
		/**
		 * The selected course entry's section id. It is the key under which a successful
		 * new-thread response is cached.
		 */
		private String cacheKey5;
		
		//==========================================================================
		// SubmitPostTask() constructor
		//==========================================================================
		private SubmitPostTask(PostThreadDiscussionDetailScreen screen, String createUrl, String path, boolean isCreate) {
			super(screen, createUrl, path, isCreate);
			this.screen = screen;
			this.cacheKey5 = path;
		}
		
		//==========================================================================
		// handleResponse() method
		//==========================================================================
		protected void handleResponse(Discussions response) {
			// A screen that is already finishing ignores the response. Otherwise progress and the
			// keyboard are cleared before the dialog.
			if (screen.isFinishing()) return;
        	screen.setProgressVisible(false);
        	hideKeyboard();
			
			try {
				if (response != null) {
				    String msg = getString(R.string.post_treaded_discussion_success_msg);
				    
				    // The code and message are read from a Meta table when present, or from the
				    // top level of the response otherwise.
				    Hashtable metaInfo = (Hashtable) response.get("Meta");   
				    String respCode = null;
				    String respMsg = null;
				    if (metaInfo == null) {
	                    respCode = response.getString("responseCode");
	                    respMsg = response.getString("responseMessage");
                    }
				    else {
			            respCode = (String) metaInfo.get("responseCode");
			            respMsg = (String) metaInfo.get("responseMessage");
				    }
				    
                    // Only the string "200" counts as success. Any other code replaces the success
                    // text with the server message, prefixed by a space.
                    if (!CommonUtils.isBlank(respCode) && "200".equals(respCode)) {
                      //the new post under given thread, add to the posts of selectedThread
                        if (!CommonUtils.isBlank(threadId) && PushNotificationStateStore.selectedThread != null) {
                            String pThreadId  = PushNotificationStateStore.selectedThread.getThreadId();
                            if (!CommonUtils.isBlank(pThreadId)) {
                                Discussions.Discussion[] newDiscussions = response.getDiscussions();
                                if (newDiscussions != null && newDiscussions.length > 0) {
                                    Discussions.Discussion newDisc = new Discussions.Discussion(newDiscussions[0].getData());
                                    Discussions.Discussion[] results = PushNotificationStateStore.selectedThread.getPosts();
                                    if (results != null && results.length > 0) {
                                        // If any existing post has data equal to the new post's
                                        // data, newDisc is cleared and nothing is appended.
                                        for (int i=0; i < results.length; i++) {
                                            if(newDisc != null && results[i].getData() != null && results[i].getData().equals(newDisc.getData())) {
                                                newDisc = null;
                                            }
                                        }
                                    }
                                                                        
                                    if (newDisc != null) {
                                        Discussions.Discussion[] postDiscussions = {new Discussions.Discussion(newDisc.getData())};                                         
                                        // The new post goes at the end. With 3 existing posts,
                                        // allPosts has length 4, indexes 0 to 2 are copied and
                                        // index 3 gets the new post.
                                        int count = results != null ? results.length : 0;
                                        Discussions.Discussion[] allPosts = new Discussions.Discussion[count + 1];
                                        if (count > 0) {
                                            System.arraycopy(results, 0, allPosts, 0, count);
                                        }
                                        allPosts[count] = postDiscussions[0];
                                        PushNotificationStateStore.selectedThread.setRecords("posts", allPosts);
                                    }
                                }
                            }
                        }
                        else {
                            // Covers a new thread, or a reply with no selected thread. The whole
                            // response is cached by section id and the session is marked valid.
                            if (response != null) {
                                PushNotificationStateStore.loadResultsByKey.put(cacheKey5, response);
                                PushNotificationStateStore.isSessionValid = true;
                            }
                        }
                    } else {
                        msg = " " + respMsg;
                    }
                    
					// Decided from threadId when the response arrives. It chooses which refresh
					// event the OK button posts.
					boolean isReply = CommonUtils.isBlank(threadId) ? false : true;
					
					DialogFactory.createTitledDialog(PostThreadDiscussionDetailScreen.this,
							"", getString(R.string.ok), null, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Only the OK button acts. Replies post NewThreadDiscussionCreatedEvent and new
									// threads post NewPostThreadDiscussionCreatedEvent, so each list can refresh before
									// the screen finishes.
									if (which != DialogInterface.BUTTON_POSITIVE) { return; }
									
									dialog.dismiss();
									
									if (isReply) {
										EventBus.getDefault().post(new NewThreadDiscussionCreatedEvent());
									} else {
										EventBus.getDefault().post(new NewPostThreadDiscussionCreatedEvent());
									}

									finish();
								}
							}, msg).show();
				} else {
					// A null response closes the screen without a dialog.
					finish();
				}
			} catch (Exception e) {
				// A failure while handling the response is only printed. The screen stays open
				// with progress already hidden.
				com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
			}
	    }
		
		//==========================================================================
		// onPostExecute() method
		//==========================================================================
		@Override
		protected void onPostExecute(Object response) {
			// The result is cast to Discussions before handling.
			handleResponse((Discussions)response);
	    }
		
		//==========================================================================
		// onPreExecute() method
		//==========================================================================
		@Override
		protected void onPreExecute() {
			// Clears the shared selected post and shows progress. onClick checks that progress to
			// ignore repeat sends while a request runs.
			PushNotificationStateStore.selectedPost = null;
         	screen.setProgressVisible(true);
		}
    }
	
	//================================================================================
	// submitPost() method
	//================================================================================
	private void submitPost(String title, String body) {
		try {
			
			// Nothing is sent when no selected course entry is set; the request body is kept in the
			// shared fallback record.
			if (PushNotificationStateStore.selectedCourseEntry != null) {
				// A fresh record replaces any earlier body for each submit. threadId is added only
				// for replies.
				PushNotificationStateStore.discussionPostBody = new JsonRecord(new Hashtable());
				PushNotificationStateStore.discussionPostBody.setString("title", title);
				PushNotificationStateStore.discussionPostBody.setString("body", body);
                if (!CommonUtils.isBlank(threadId)) {
                    // replying 
                    PushNotificationStateStore.discussionPostBody.setString("threadId", threadId);
                }

			    String encodedCourseCode = CommonUtils.percentEncode(PushNotificationStateStore.selectedCourseEntry.getPath());
			    String encodedTermCode = CommonUtils.percentEncode(PushNotificationStateStore.selectedCourseEntry.getSectionTerm());

				// For example, baseUrl "B", course path "C" and term "T" give
				// "B/C/discussions2?termcode=T", with both codes percent-encoded.
				String createUrl = baseUrl + "/" + encodedCourseCode + "/discussions2" + "?termcode=" + encodedTermCode;
				String discPath = PushNotificationStateStore.selectedCourseEntry.getSectionId();
				
				// Replies and new threads both pass true as the create flag. The thread pool
				// executor lets this task run alongside other AsyncTasks.
				SubmitPostTask task = new SubmitPostTask(this, createUrl, discPath, true);
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		} catch (Exception e) {
			com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
		}
	}
	
	//================================================================================
	// onClick() method
	//================================================================================
	@Override
	public void onClick(View v) {
		// Header navigation and taps on the tablet modal frame close the form without sending.
		switch (v.getId()) {
			case R.id.action_header_navigation_id: 
			case R.id.tablet_modal_frame:
			case R.id.header_button_left_id: finish(); break;
			case R.id.header_optional_view_id:
                // Guards against a second submit while the first request is in flight.
                if (this.isProgressShowing()) {
                    return;
                }

				String title = titleField.getText().toString();
				String body = bodyField.getText().toString();
				
				// Empty fields show a toast and send nothing. Valid values are trimmed before
				// sending.
				if (CommonUtils.isBlank(title) || CommonUtils.isBlank(body)) {
					hideKeyboard();
					Toast.makeText(this, getString(R.string.required_field_msg), Toast.LENGTH_LONG).show();
				} else {
					submitPost(title.trim(), body.trim());
				}
			break;
		}
	}
	
	//================================================================================
	// onCreate() method
	//================================================================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_new_thread_discussion );
    	
		// Get the headertitle set by previous activity
        Intent intent = this.getIntent();
	    String headerTitle = intent.getStringExtra("com.dub.app.banner_title");
	    
	    // A missing or blank banner title falls back to the new-post title string.
	    if (CommonUtils.isBlank(headerTitle)) {
	    	headerTitle = getString(R.string.new_post_threaded_discussion);
	    }
        
	    if (TabletHelper.isTablet(this)) {
            Intent currentIntent = getIntent();
            // This acquire is balanced by the release in onDestroy under the same tablet and
            // detail-screen checks.
            if (TabletHelper.isDetailScreen(currentIntent)) {
                TabletHelper.getInstance().acquire();
            }
	    }
	    
        this.setupActionHeader(headerTitle, "", this);
	    
        threadId = this.getIntent().getStringExtra("com.dub.app.web_post_data");
        baseUrl = ModuleConfig.calendarSettings.getResource().getString("url");
        
        titleField = (TextView) findViewById(R.id.new_discussion_title_id);
        bodyField = (TextView) findViewById(R.id.new_discussion_body_id);
	    bodyField.setOnEditorActionListener(this);

        //Bind optional view as 'Send' action button
        int tintColor = Style.getActionbarOverflowColor(this);
        // A multiply of the tint with an add of 0 turns white parts of the icon into the tint
        // colour.
        LightingColorFilter headerFilter = new LightingColorFilter(tintColor, 0); 
        ImageView optionalView = (ImageView) findViewById(R.id.header_optional_view_id);
        Drawable sendDrawable = getResources().getDrawable(R.drawable.ic_send_action);
        sendDrawable.setColorFilter(headerFilter);
        optionalView.setImageDrawable(sendDrawable);
        optionalView.setVisibility(View.VISIBLE);
        optionalView.setOnClickListener(this);

        View modalFrame = findViewById(R.id.tablet_modal_frame);
        View modalContent = findViewById(R.id.tablet_modal_content);
        
        // Giving the content a listener makes it consume its own taps, so only taps outside the
        // content reach the frame and close the screen. The content's id has no case in onClick.
        if (modalFrame != null && modalContent != null) {
            modalFrame.setOnClickListener(this);
            modalContent.setOnClickListener(this);
        }
	}
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (TabletHelper.isTablet(this)) {
            Intent intent = getIntent();
            if (TabletHelper.isDetailScreen(intent)) {
                TabletHelper.getInstance().release();
            }
        }
	}

	//================================================================================
	// onEditorAction() method
	//================================================================================
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean result = false;
		
		// Action 110 and IME_ACTION_SEND both send. Other actions return false so the default
		// editor handling runs.
		if (actionId == 110 || actionId == EditorInfo.IME_ACTION_SEND) {
			String title = titleField.getText().toString();
            String body = bodyField.getText().toString();
            // Here the keyboard is hidden before validation, while onClick hides it only when a
            // field is empty.
            hideKeyboard();
            
            if (CommonUtils.isBlank(title) || CommonUtils.isBlank(body)) {
                Toast.makeText(this, getString(R.string.required_field_msg), Toast.LENGTH_LONG).show();
            } else {
                submitPost(title.trim(), body.trim());
            }
            
			// Returning true consumes the action.
			result = true;
		}
		
		return result;
	}

}

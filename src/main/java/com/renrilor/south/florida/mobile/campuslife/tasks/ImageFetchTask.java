/*
 * Downloads an XML gallery description from one URL in the background and turns it into an array
 * of photos. When signed is set, the request carries the shared AuthCredentials; an error
 * response, or no response at all, is logged with the URL and reported as "error" progress. The
 * pull parser opens a Photos on a gallery tag and a map for each image, fills the map from url and
 * title children, and adds a Photo at each image end tag. It stops at the gallery end tag.
 */
package com.renrilor.south.florida.mobile.campuslife.tasks;

import android.util.Xml;

import com.campus.app.AppConfig;
import com.c.a.courses.AuthCredentials;
import com.c.a.courses.Photos;
import com.c.a.courses.Request;
import com.c.a.courses.Response;
import com.c.a.courses.TextModel;
import com.campus.app.core.DateParser;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.ResponseStatus;
import com.renrilor.south.florida.mobile.campuslife.Util;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;

public class ImageFetchTask extends ProgressTask<Object, Object, Object> {

	private boolean useCache;
	private boolean signed;

	private String url;

	public ImageFetchTask(String url, boolean useCache, boolean signed) {
		this.url = url;
		this.useCache = useCache;
		this.signed = signed;
	}

	@Override
	protected Photos.Photo[] doInBackground(Object... params) {
		// A blank URL returns null without sending a request or reporting progress.
		if (!CommonUtils.isBlank(url)) {
			Request request = new Request(url.trim());
			if (signed)
				request.setCallback(AuthCredentials.getInstance());
			request.setBufferSize(2008);
			Response response = ResponseStatus.fetchResponse(request, 3*AppConfig.timeout);
			if (response != null) {
				if (!response.isError()) {
					TextModel model = TextModel.wrap(response.getModel());
					String body = model.getText();
					if (!CommonUtils.isBlank(body)) {
						XmlPullParser parser = Xml.newPullParser();
						ByteArrayInputStream stream = null;
						Photos photos = null;
						Hashtable<String, String> map = null;
						try {
							stream = new ByteArrayInputStream(body.getBytes());
							parser.setInput(new InputStreamReader(stream));
							int event = parser.getEventType();
							boolean stop = false;
							while (event != XmlPullParser.END_DOCUMENT && !stop) {
								try {
									switch (event) {
									case XmlPullParser.START_TAG:
										String tag = parser.getName();
										if (tag.equalsIgnoreCase("gallery")) {
											photos = new Photos();
										} else if (photos != null) {
											if (tag.equalsIgnoreCase("image")) {
												map = new Hashtable<String, String>();
											} else if (map != null) {
												String value = null;
												if (tag.equalsIgnoreCase("url")) {
													value = parser.nextText();
												} else if (tag.equalsIgnoreCase("title")) {
													value = parser.nextText();
													if (CommonUtils.isBlank(value)) {
														value = "";
													}
												}

												// Only url and title children are stored, keyed by
												// the tag exactly as written in the XML, so
												// differently cased tags give differently cased
												// keys; a blank title is stored as an empty string.
												if (value != null) {
													map.put(tag, value);
												}
											}
										}
										break;
									case XmlPullParser.END_TAG:
										tag = parser.getName();
										if (tag.equalsIgnoreCase("image") && (map != null)) {
											photos.addPhoto(new Photos.Photo(map));
										} else if (tag.equalsIgnoreCase("gallery")) {
											stop = true;
										}
										break;
									}

									// For url and title, nextText has already moved the parser to
									// the child's end tag, so this step goes past it.
									event = parser.next();
								} catch (Exception e) {
									// malformed content ends parsing with what was read so far
									break;
								}
							}
						} catch (Exception e) {
							// unreadable input yields no gallery
						} finally {
							Util.closeQuietly(stream);
						}

						// Null when the body held no gallery start tag; a gallery cut short by bad
						// XML still returns the photos added before the error.
						if (photos != null) {
							return photos.getPhotos();
						}
					}
				} else {
					DateParser.error("Error: " + response.getRawBody() + "\nFrom: " + url);
					reportProgress("error");
				}
			} else {
				DateParser.error("Timed out waiting for a response from the network.\nFrom: " + url);
				reportProgress("error");
			}
		}

		return null;
	}
}

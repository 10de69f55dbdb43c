/*
 * Downloads an update description with the HttpClient from DownLoadUtil and pull-parses it into
 * one UpdateInfo. Tags are matched by name alone, ignoring case and nesting. The finally block
 * shuts down the client's connection manager on every path, including failures.
 */
package com.android.solrano.util;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.xmlpull.v1.XmlPullParser;

import android.util.Xml;

import com.android.solrano.entity.UpdateInfo;

/**
 * Reads the update description (AppName, VersionNum, AppVersion, Desc) from the server's XML.
 */
public class XMLParserUtil {

	/**
	 * Fetches url and parses its XML; null on any failure or when the XML has no AppVersion.
	 */
	public static UpdateInfo getUpdateInfoFromString(String url) {
		if (url == null) {
			return null;
		}
		InputStream in = null;
		HttpClient httpClient = DownLoadUtil.getHttpClient();
		try {
			HttpResponse response = httpClient.execute(new HttpGet(url));
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return null;
			}
			in = response.getEntity().getContent();
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			UpdateInfo info = new UpdateInfo();
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG) {
					String name = parser.getName();
					if ("AppName".equalsIgnoreCase(name)) {
						// nextText reads the element's text; if a tag repeats, the last one wins.
						info.setAppName(parser.nextText().trim());
					} else if ("VersionNum".equalsIgnoreCase(name)) {
						String num = parser.nextText().trim();
						// Anything other than plain digits, such as "1.2" or an empty tag, becomes
						// 0. A digit string too long for an int makes parseInt throw, and the
						// catch below then returns null for the whole call.
						info.setVersionNum(num.matches("\\d+") ? Integer.parseInt(num) : 0);
					} else if ("AppVersion".equalsIgnoreCase(name)) {
						info.setAppVersion(parser.nextText().trim());
					} else if ("Desc".equalsIgnoreCase(name)) {
						info.setDesc(parser.nextText().trim());
					}
				}
				event = parser.next();
			}
			LogUtil.writeLog("getUpdateInfoFromString AppVersion=" + info.getAppVersion());
			// An AppVersion that is missing, or empty after trimming, makes the result null even
			// when other tags were read.
			return info.getAppVersion() != null && info.getAppVersion().length() > 0 ? info : null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
			httpClient.getConnectionManager().shutdown();
		}
	}
}

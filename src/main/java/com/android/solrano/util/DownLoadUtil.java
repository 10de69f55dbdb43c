/*
 * Sends HTTP POST requests to a fixed set of server endpoints with Apache HttpClient.
 * getHttpClient builds a new client with 5-second connect and read timeouts for each call.
 * doHttpost sends form-encoded UTF-8 parameters, and doUpLoad sends a POST with no body. Both join
 * a 200 response body into one string without its line breaks, log through LogUtil, and shut down
 * the client's connection manager when they finish.
 */
package com.android.solrano.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;

public class DownLoadUtil {
	
	/**
	 * All endpoints share one host, and each picks the server operation through its query string.
	 */
	public static final String LEXUNROMLIST = "http://api.example/client/interface.ashx?act=romlist";//获取机型的接口
	public static final String LEXUNROMDETAIL = "http://api.example/client/interface.ashx?act=romdetail";//获取机型中有root权限等信息。
	public static final String LEXUNROMDOWNLOAD = "http://api.example/client/interface.ashx?act=download";//某款机型从服务器下载RU所需的URL
	public static final String LEXUNROOTUPLOADCOUNTURL = "http://api.example/client/interface.ashx?act=updatec";//root上传点击数目。
	public static final String LEXUNROOTTOTALURL = "http://api.example/client/interface.ashx?act=totalc";//root需要上传的总次数
	public static final String LEXUNQUDAOROOTCOMPLETE = "http://api.example/client/interface.ashx?act=brushcomplete";//刷机渠道。
	public static final String LEXUNROMINSERTREPLY = "http://api.example/client/interface.ashx?act=rlyinsert";//机型评论接口
	public static final String LEXUNGETSOFTPACKAGE = "http://api.example/client/interface.ashx?act=getsoftpack";//竞品包接口。
	public static final String LEXUNUSERMESSAGE = "http://api.example/client/interface.ashx?act=insertfeedback";//用户短信接口。
	public static final String LEXUNUSERADVICE = "http://api.example/client/interface.ashx?act=insertfcontent";//用户建议箱的接口
	public static final String LEXUNPHONEDETAIL="http://api.example/client/action.ashx?mod=getphonedetail";
	public static final String LEXUNUPDATESOFTINFO="http://api.example/client/interface.ashx?act=updatepakdown";//更新手机大师信息

	private static final int REQUEST_TIMEOUT = 5 *1000;//设置请求超时5秒钟  
	private static final int SO_TIMEOUT = 5 * 1000; //设置等待数据超时时间5秒钟  
	
	/**
	 * Returns null only when uri or listParm is null. A status other than 200 gives an empty
	 * string, and exceptions from encoding, the network or reading reach the caller. Lines are
	 * joined with nothing between them, so a body of "a", newline, "b" gives "ab".
	 */
	public static String doHttpost(String uri,List<NameValuePair> listParm) throws Exception{
		String result =null;
		StringBuilder sb = new StringBuilder();
		HttpResponse response;
		if(uri != null && listParm != null){
			HttpClient httpClient = DownLoadUtil.getHttpClient();
			// The client's connections are closed on every way out, error or not.
			try {
				HttpPost httpRequest = new HttpPost(uri);
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(listParm, HTTP.UTF_8);
				httpRequest.setEntity(entity);
				response = httpClient.execute(httpRequest);
				LogUtil.writeLog("doHttpost NameValuePair:"+listParm.toString());
				LogUtil.writeLog("doHttpost uri=:"+uri);
				int code = response.getStatusLine().getStatusCode();
				LogUtil.writeLog("doHttpost response=:"+code);
				if(code == HttpStatus.SC_OK){
					// The body is decoded with the platform default charset, not the UTF-8 used
					// for the request.
					InputStreamReader isReader = new InputStreamReader(response.getEntity().getContent());
					BufferedReader bf = new BufferedReader(isReader);
					String str = bf.readLine();
					while(str != null){
						sb.append(str);
						str = bf.readLine();
					}
					isReader.close();
					bf.close();
				}
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
			LogUtil.writeLog("doHttpost result =:"+sb.toString());
			result = sb.toString();
		}
		return result;
	}
	
	/**
	 * Each call returns a new client that the caller owns and must release by shutting down its
	 * connection manager.
	 */
	public static HttpClient getHttpClient(){
		BasicHttpParams httpParams = new BasicHttpParams(); 
		HttpConnectionParams.setConnectionTimeout(httpParams, REQUEST_TIMEOUT); 
		HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);
		return new DefaultHttpClient(httpParams);
	}
	
	/**
	 * Returns null for a null uri or for any exception, which is printed rather than thrown. A
	 * status other than 200 gives an empty string; otherwise the body comes back without its line
	 * breaks.
	 */
	public static String doUpLoad(String uri){
		InputStreamReader isReader = null;
		BufferedReader bf = null;
		HttpClient httpClient = null;
		if(uri == null){
			return null;
		}
		try {
			StringBuilder sb = new StringBuilder();
			httpClient = DownLoadUtil.getHttpClient();
			HttpPost httpRequest = new HttpPost(uri);
			HttpResponse response = httpClient.execute(httpRequest);
			LogUtil.writeLog("doHttpost uri=:"+uri);
			int code = response.getStatusLine().getStatusCode();
			LogUtil.writeLog("doHttpost response=:"+code);
			if(code == HttpStatus.SC_OK){
				isReader = new InputStreamReader(response.getEntity().getContent());
				bf = new BufferedReader(isReader);
				String str = bf.readLine();
				while(str != null){
					sb.append(str);
					str = bf.readLine();
				}
				isReader.close();
				bf.close();
			}
			LogUtil.writeLog("doHttpost result =:"+sb.toString());
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (isReader != null) {
					isReader.close();
				}
				if(bf != null){
					bf.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The client is null only if getHttpClient itself threw.
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		return null;
	}
}

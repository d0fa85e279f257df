/*
 * Sends a Form to the API as a signed request and returns the response body text. submit fills in
 * default parameters, signs the sorted parameter string plus a fixed key with MD5, then hands off
 * to doGet or to one of two doPost overloads depending on the form's mode. Each send opens a fresh
 * AndroidHttpClient and attaches Memory.token as a cookie when it is set. The body is returned
 * only on status 200; any other status is logged and gives null. Requests to the /queue/push
 * action sign with a first-letter key order and keep that order in the posted multipart parts.
 */
package com.obmelix.util;

import android.net.http.AndroidHttpClient;

import com.obmelix.dataaccess.Memory;
import com.obmelix.entity.Form;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public final class HttpUtil {

	private static final String TAG = "HttpUtil";
	
	
	public static String submit(Form form ) throws IOException{

		String result = null;
		HashMap<String,String> params = form.getParams();
		
		// Defaults are added only when the caller hasn't set them; vy_time is the current time in
		// whole seconds, e.g. 5999 ms gives "5".
		if(!params.containsKey("vy_time")){
			params.put("vy_time", String.valueOf(System.currentTimeMillis()/1000));
		}
		
		if(!params.containsKey("source")){
			params.put("source","YOUR_SOURCE_ID");
		}
		
		boolean isShareRequest = form.getActionNotIncludeSuffix().equals("/queue/push");
		
		// The version parameter is left out of share requests, so it is also absent from their
		// signature.
		if(!isShareRequest){
			params.put("_zyj_m_ver", Memory.versionName);
		}
		
		// The default signing string has keys in natural String order joined as key=value with "&"
		// and no encoding, e.g. {b=2, a=1} gives "a=1&b=2".
		String paramsStr = paramsSort(params);
		
		String url = "http://api.tripnet.example"+form.getAction();
		
		List<BasicNameValuePair> paramslist = new ArrayList<BasicNameValuePair>();
		
		if(form.getAction().startsWith("http://")){
			url = form.getAction();
		}else if(isShareRequest){
			// For share requests the signing string is rebuilt in first-letter order, and
			// paramslist is filled in that same order for the POST body.
			paramsStr = paramsSortByFirstLetter(params,paramslist);
		}
		
		Log.v(TAG, "url:"+url);
		
		// The hash covers the parameter string followed by "&" and the fixed key, so the server
		// must rebuild the same string in the same order for the signature to match.
		String vySign = MD5.getMD5(paramsStr+"&YOUR_SIGN_KEY");
		
		
		Log.v(TAG, "params:"+paramsStr+"&vy_sign="+vySign);
		
		// mode 0: POST, mode 1: GET
		if(form.getMode() == Form.REQUEST_MODE_POST){
			if(isShareRequest){
				// vy_sign is appended after the ordered parameters, so the other parts keep their
				// signing order.
				paramslist.add(new BasicNameValuePair("vy_sign",vySign));
				result = doPost(url, paramslist, form.getFilePath(), form.getFileParamName());
			}else{
				// vy_sign is added to the map only after signing, so it is not part of its own
				// hash.
				params.put("vy_sign", vySign);
				result = doPost(url, params, form.getFilePath(), form.getFileParamName());
			}
			
		}else if(form.getMode() == Form.REQUEST_MODE_GET){
			// GET sends URL-encoded values on the query string but signs the unencoded paramsStr,
			// and vy_sign is computed from it the same way as above.
			result = doGet(url+"?"+paramsSortUrlEncoded(params)+"&"+"vy_sign"+"="+
					MD5.getMD5(paramsStr+"&YOUR_SIGN_KEY"));
		}
		
		Log.v(TAG, "result:"+(result==null?"null":result.toString()));
	
		return result;
	}
	
	/**
	 * Returns the body decoded as UTF-8 on status 200; any other status is logged with its body
	 * and gives null. Network errors reach the caller as IOException, after the finally block has
	 * closed the client.
	 */
	private static String doGet(String url) throws IOException{
		Log.i(TAG, "GET URL: " + url);
		String result = null;
		AndroidHttpClient client = null;
		try{
			client = AndroidHttpClient.newInstance("GET");

			HttpGet method = new HttpGet(url);
			
			//Keep-Alive
			method.setHeader("Connection", "Keep-Alive");

			HttpResponse response ;
			// The token travels as a cookie through a context built for this request alone.
			if(Memory.token != null){
				response = client.execute(method, buildTokenContext(Memory.token));
			}else{
				response = client.execute(method);
			}

			int status = response.getStatusLine().getStatusCode();
			if (status == HttpStatus.SC_OK) {
				result = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
			} else {
				Log.e(TAG, "request err,status:" + status);
				String errorStr = EntityUtils.toString(response.getEntity());
				Log.e(TAG, "Response Entity:\n" + errorStr);
			}
			
		}finally{
			if(client != null){
				client.close();
			}
		}
		
		return result;

	}
	
	/**
	 * The list overload keeps the caller's part order, which share requests need so the body
	 * follows the signing order; each parameter becomes a UTF-8 text part.
	 */
	private static String doPost(String url,List<BasicNameValuePair> params,
			String filePath,String fileParamName) throws IOException {
		String result = null;
		AndroidHttpClient client = null;
		try{
			client = AndroidHttpClient.newInstance("POST");

			HttpPost method = new HttpPost(url);
			
			MultipartEntity mpEntity = new MultipartEntity();
			for(BasicNameValuePair p:params){
				StringBody par = new StringBody(p.getValue(), java.nio.charset.Charset.forName(HTTP.UTF_8));	
				mpEntity.addPart(p.getName(), par);
			}
			
			// A file part is added only for a non-empty path, under fileParamName; whether the
			// file exists is only logged, not checked.
			if(filePath != null && !filePath.equals("")){
				File f = new File(filePath);
				Log.d(TAG,"File existance: " + f.exists());
			
				FileBody fileBody = new FileBody(new File(filePath)); 
				mpEntity.addPart(fileParamName, fileBody);
			}
			
			// 设置到httppost中
			method.setEntity(mpEntity);
			
			HttpResponse response;
			if(Memory.token != null){
				response = client.execute(method, buildTokenContext(Memory.token));
			}else{
				response = client.execute(method);
			}
			
			int status = response.getStatusLine().getStatusCode();
			if (status == HttpStatus.SC_OK) {
			
				result = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
			} else {
				Log.e(TAG, "request err,status:" + status);
				String errorStr = EntityUtils.toString(response.getEntity());
				Log.e(TAG, "Response Entity:\n" + errorStr);
			}
		}finally{
			if(client != null){
				client.close();
			}
		}
		
		return result;
	}
	
	
	/**
	 * The map overload adds parts in HashMap iteration order, which follows no set sequence.
	 */
	private static String doPost(String url,HashMap<String,String> params,
			String filePath,String fileParamName) throws IOException {
		String result = null;
		AndroidHttpClient client = null;
		try{
			client = AndroidHttpClient.newInstance("POST");

			HttpPost method = new HttpPost(url);
			
			MultipartEntity mpEntity = new MultipartEntity();
			for(Map.Entry<String, String> p: params.entrySet()){
				StringBody par = new StringBody(p.getValue(), java.nio.charset.Charset.forName(HTTP.UTF_8));	
				mpEntity.addPart(p.getKey(), par);
			}
			
			if(filePath != null && !filePath.equals("")){
				File f = new File(filePath);
				Log.d(TAG,"File existance: " + f.exists());
			
				FileBody fileBody = new FileBody(new File(filePath)); 
				mpEntity.addPart(fileParamName, fileBody);
			}
			
			// 设置到httppost中
			method.setEntity(mpEntity);
			
			HttpResponse response;
			if(Memory.token != null){
				response = client.execute(method, buildTokenContext(Memory.token));
			}else{
				response = client.execute(method);
			}
			
			int status = response.getStatusLine().getStatusCode();
			if (status == HttpStatus.SC_OK) {
			
				result = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
			} else {
				Log.e(TAG, "request err,status:" + status);
				String errorStr = EntityUtils.toString(response.getEntity());
				Log.e(TAG, "Response Entity:\n" + errorStr);
			}
		}finally{
			if(client != null){
				client.close();
			}
		}
		
		return result;
	}
	
	/**
	 * Builds a one-off context whose cookie store holds the URL-encoded token as the
	 * VYJ__TOKEN__KEY cookie, scoped to the API host.
	 */
	private static HttpContext buildTokenContext(String token){
		HttpContext localContext = new BasicHttpContext();
		BasicClientCookie cookie = new BasicClientCookie("VYJ__TOKEN__KEY", URLEncoder.encode(token));
		cookie.setDomain("api.tripnet.example");
		
		BasicCookieStore cookieStore = new BasicCookieStore();
		cookieStore.addCookie(cookie);
		localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
		
		return localContext;
	}
	
	private static String paramsSort(Map<String, String> params) {
		int size = params.size();
	    StringBuilder sb = new StringBuilder();
	    List<String> sortedKeys = new ArrayList<String>(size);
		 for(Map.Entry<String, String> entry:params.entrySet()){
			 sortedKeys.add(entry.getKey());
		 }
		 Collections.sort(sortedKeys);
		 // "&" is written only between entries, so an empty map gives "" and a single entry gives
		 // "a=1".
		 for(int i = 0;i<size;i++){
			 String sortedKey = sortedKeys.get(i);
			 sb.append(sortedKey);
	         sb.append("=");
	         sb.append(params.get(sortedKey));
	         if(i!=size-1){
	        	 sb.append("&");
	         }
		 }
		
		return sb.toString();
	}
	
	/**
	 * Uses the same key order as paramsSort but URL-encodes each value, e.g. "a b" becomes "a+b";
	 * the signature itself is built from raw values.
	 */
	private static String paramsSortUrlEncoded(Map<String, String> params) {
		int size = params.size();
	    StringBuilder sb = new StringBuilder();
	    List<String> sortedKeys = new ArrayList<String>(size);
		 for(Map.Entry<String, String> entry:params.entrySet()){
			 sortedKeys.add(entry.getKey());
		 }
		 Collections.sort(sortedKeys);
		 for(int i = 0;i<size;i++){
			 String sortedKey = sortedKeys.get(i);
			 sb.append(sortedKey);
	         sb.append("=");
	         sb.append(URLEncoder.encode(params.get(sortedKey)));
	         if(i!=size-1){
	        	 sb.append("&");
	         }
		 }
		
		return sb.toString();
	}
	
    /**
     * The returned signing string and the list come from the same sorted keys, so the body order
     * matches the signature; the list is cleared first so entries are never doubled.
     */
    private static String paramsSortByFirstLetter(Map<String, String> params,List<BasicNameValuePair> list) {
    	int size = params.size();
         ArrayList<String> sortedKeys = new ArrayList<String>(size);
         
        for(Map.Entry<String, String> entry:params.entrySet()){
        	sortedKeys.add(entry.getKey());
        }
        
        // The content-first comparator is used whenever that content key is present; otherwise
        // keys are ordered by first letter only.
        if(params.containsKey("postdata[content][renren]")){
            Collections.sort(sortedKeys, new ParamsRenrenSort());
        }else{
        	// Collections.sort is stable, so keys with the same first letter keep the HashMap's
        	// iteration order.
        	Collections.sort(sortedKeys,new ParamsFirstLetterSort());
        }
        
        list.clear();
        
        StringBuilder sb = new StringBuilder();
	    for(int i = 0;i<size;i++){
        	String sortedKey = sortedKeys.get(i);
            sb.append(sortedKey);
            sb.append("=");
            sb.append(params.get(sortedKey));
            if(i!=size-1){
               	sb.append("&");
            }
            
            list.add(new BasicNameValuePair(sortedKey, params.get(sortedKey)));
   	    }
	    
	    return sb.toString();
   	}
	
	
	/**
	 * Compares only the first character, ignoring case, so "vy_time" and "Vz" count as equal.
	 */
	private static final class ParamsFirstLetterSort implements Comparator<String>{

		@Override
		public int compare(String str1, String str2) {
			String firstStr1 = str1.substring(0, 1);
			String firstStr2 = str2.substring(0, 1);
			
			return firstStr1.compareToIgnoreCase(firstStr2);
		}
		
	}
	
	private static final class ParamsRenrenSort implements Comparator<String>{

		@Override
		public int compare(String str1, String str2) {
			// Among keys that both start with postdata, those under postdata[content] come first;
			// every other pair falls back to first-letter order.
			if(str1.startsWith("postdata") && str2.startsWith("postdata")){
				if(str1.startsWith("postdata[content]") && !str2.startsWith("postdata[content]")){
					return -1;
				}else if(!str1.startsWith("postdata[content]") && str2.startsWith("postdata[content]")){
					return 1;
				}
			}
			
			String firstStr1 = str1.substring(0, 1);
			String firstStr2 = str2.substring(0, 1);
			
			return firstStr1.compareToIgnoreCase(firstStr2);
		}
		
	}
	
}

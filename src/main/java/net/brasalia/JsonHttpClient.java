/*
 * A single shared instance wraps one Apache HttpClient, backed by a thread-safe connection pool,
 * for GET and form-POST calls that expect JSON replies and for raw downloads. get and post send
 * the stored token as a "token" header when it is non-empty, then pass the response to
 * response2json. response2json reads the body as text and parses it, and when the reply carries a
 * different token it saves that token in memory and in the app's shared preferences. On failure
 * these methods log the error, report it to MobclickAgent, store its text and return null. The
 * last body text and the most recent error stay in fields that every caller shares, and the error
 * text is kept even after a later success.
 */
package net.brasalia;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class JsonHttpClient {
	private HttpClient httpClient;
	/**
	 * Only the first getInstance call creates this, so the Context passed on that first call is
	 * the one kept for preferences and error reports.
	 */
	private static JsonHttpClient jhc = null;
	/**
	 * Starts as the saved "token" preference, or "" when none was saved, and response2json
	 * replaces it whenever a reply carries a different one.
	 */
	private String token = null;
	private Context context;
	private String status_code = "";
	/**
	 * Holds the full body of the most recent response that was read, even when parsing it then
	 * failed.
	 */
	private String response_text = "";
	private String error_msg = "";
	
	private JsonHttpClient(Context context) 
    {
        HttpParams params = new BasicHttpParams(); 
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, HTTP.DEFAULT_CONTENT_CHARSET);
        HttpProtocolParams.setUseExpectContinue(params, true);
        
        SchemeRegistry schReg = new SchemeRegistry();
        schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        // The thread-safe manager lets the one shared client serve requests from several threads
        // at once.
        ClientConnectionManager connMgr = new ThreadSafeClientConnManager(params, schReg);
        this.httpClient = new DefaultHttpClient(connMgr, params);
        // The 2000 ms limit covers only opening a connection; no read timeout is set here.
        this.httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 2000);
    
        this.context = context;
        
        // Uses the preferences file named after the package, the same file AppConfig uses for
        // login name and mode.
        SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        this.token = sp.getString("token", "");
    }

    public static JsonHttpClient getInstance(Context context)
    {
    	if (jhc == null)
    		jhc = new JsonHttpClient(context);
    	return jhc;
    }
    
    public String getErrorMsg() {
    	return error_msg;
    }
    
    public String getResponse() {
    	return response_text;
    }
    
    public JSONObject get(String url) {
		JSONObject jo = null;
        try {
            HttpGet hg = new HttpGet(url);
            // An empty token sends no header, so requests made before any login go out without it.
            if (token != null && token.length() > 0)
            	hg.addHeader("token", this.token);
            
            HttpResponse hr = this.httpClient.execute(hg);

            Log.i("JsonHttpClient.get.url", url);

            // A null result means either the request or the parse failed; getErrorMsg then starts
            // with "get:" or "parse:" to tell the two apart.
            jo = response2json(hr);
        } catch (Exception e) {
        	Log.e("JsonHttpClient.get", e.toString(), e);
        	error_msg = "get:" + e.toString();
        	MobclickAgent.reportError(context, e);
        }
        
        return jo;
    }
    
    private JSONObject response2json(HttpResponse hr) {
    	JSONObject jo = null;

    	if (hr != null) {
            try {
				HttpEntity he = hr.getEntity();
                InputStream is = he.getContent();
                
                // readLine drops the line breaks, which JSON tolerates because they can only occur
                // between tokens; the bytes are decoded with the platform default charset.
                StringBuffer sb = new StringBuffer();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String line;
                while ((line = br.readLine()) != null)
                	sb.append(line);

                Log.i("JsonHttpClient.response", sb.toString());
                // Set before parsing so that the error report below can include the raw body, for
                // example an HTML error page.
                response_text = sb.toString();
                jo = new JSONObject(sb.toString());
                // persist a token refreshed by the server
                if (jo.has("token")) {
                	String t = jo.getString("token");
                	// Preferences are written only when the token changes, so a reply that repeats
                	// the current token causes no commit.
                	if (t != null && !t.equals(token)) {
	                	token = t;
	                	SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	                	SharedPreferences.Editor ed = sp.edit();
	                	ed.putString("token", token);
	                	ed.commit();
                	}
                }
			} catch (Exception e) {
				Log.e("JsonHttpClient.response2json", e.toString(), e);
				error_msg = "parse:" + e.toString();
				MobclickAgent.reportError(context, "解析错误：" + e.toString() + ":" + response_text);
			}
            
		}

    	return jo;
    }
    
    public JSONObject post(String url, Map<String, String> params)
    {
    	JSONObject jo = null;
        try {
            HttpPost hp = new HttpPost(url);
            if (token != null && token.length() > 0)
            	hp.addHeader("token", this.token);
            
            // Each map entry becomes one form field, URL-encoded as UTF-8; for example {"b":"x y"}
            // is sent as b=x+y, and a null map throws and yields null.
            List<NameValuePair> ps = new ArrayList<NameValuePair>();
            Set<String> keys = params.keySet();
            for(String k : keys) 
            	ps.add(new BasicNameValuePair(k, params.get(k))); 
            
            hp.setEntity(new UrlEncodedFormEntity(ps, HTTP.UTF_8));
            Log.i("JsonHttpClient.post.data", ps.toString());

            HttpResponse hr = this.httpClient.execute(hp);
            jo = response2json(hr);
        } catch (Exception e) {
        	Log.e("JsonHttpClient.post", e.toString(), e);
        	// Unlike get, no prefix is added here, so the message is the bare exception text.
        	error_msg = e.toString();
        	MobclickAgent.reportError(context, e);
        }
        
        return jo;
    }
	
	/**
	 * Sends no token header and does not check the status code; the caller owns the returned
	 * entity and must consume its content so the pooled connection is released.
	 */
	public HttpEntity downloadFile(String url) {
		HttpEntity he = null;
		
		HttpGet hg = new HttpGet(url);
		try {
			HttpResponse hr = this.httpClient.execute(hg);
			if (hr != null)
				he = hr.getEntity();
			
		} catch (Exception e) {
			Log.e("JsonHttpClient.downloadFile", e.toString(), e);
		}
		
		return he;
	}
	
	/**
	 * Copies the body into savefilepath in 1 KB chunks, replacing what the file held. Errors are
	 * only logged, and bytes from an interrupted download stay in the file.
	 */
	public void downloadNetworkData(String url, String savefilepath) {
		HttpGet hg = new HttpGet(url);
		FileOutputStream fos = null;
		try {
			// Whatever body the server returns is written to the file, whatever its status code,
			// and no token header is sent.
			HttpResponse hr = this.httpClient.execute(hg);
			if (hr != null) {
				HttpEntity he = hr.getEntity();
				
				fos = new FileOutputStream(savefilepath);
                byte[] buf = new byte[1024];
                int len = 0;
                InputStream is = he.getContent();
                while ((len = is.read(buf)) > 0) {
                	fos.write(buf, 0, len);
                }
                fos.flush();
                fos.close();
			}
			
		} catch (Exception e) {
			Log.e("JsonHttpClient.downloadNetworkData", e.toString(), e);
			// releases the connection and the file
			hg.abort();
			try {
				if (fos != null)
					fos.close();
			} catch (Exception exp) {
			}
		}
	}
}

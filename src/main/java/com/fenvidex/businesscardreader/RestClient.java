/*
 * Sends HTTP requests built from state collected on one RestClient instance and keeps the outcome
 * for later reads. Callers fill the instance through the add and set methods (parameters, headers,
 * cookies, a JSON or XML body, multipart text fields and one file), then call execute with one of
 * the request-type constants, then read getResponseCode, getResponse, getErrorMessage and the
 * captured headers and cookies. Nine request types go through HttpURLConnection and PATCH goes
 * through OkHttp. Each HttpURLConnection branch applies caller headers before the defaults, reads
 * the body from the input or error stream into a newline-joined string, and catches failures into
 * errorMessage instead of throwing. execute never clears the added lists, so reusing an instance
 * carries earlier parameters, headers and cookies into later requests.
 */
package com.fenvidex.businesscardreader;

import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class RestClient 
{

	private static final String LOG_TAG = "RestClient";
	/**
	 * Multipart framing lines must end in CRLF, so this constant is used for every boundary, part
	 * header and blank line instead of the platform line separator.
	 */
	private static final String LINE_FEED = "\r\n";

	/**
	 * Returns the live list held by this instance, not a copy, so pairs added or removed through
	 * it change what the next execute sends.
	 */
	public ArrayList<NameValuePair> getParams() {
		return params;
	}
	
	/**
	 * Request-type codes passed to execute; each one selects one case of its switch, and a value
	 * outside this set matches no case, so execute only resets response and responseCode and may
	 * add the key header.
	 */
	public static final int GET_METHOD = 1;
	public static final int POST_METHOD = 2;
	public static final int POST_JSON_METHOD = 3;
	public static final int POST_XML_METHOD = 4;
	public static final int DELETE_METHOD = 5;
	public static final int PUT_METHOD = 6;
	public static final int POST_MULTIPART_METHOD = 7;
	public static final int PUT_JSON_METHOD = 8;
	public static final int PATCH_JSON_METHOD = 9;
	public static final int PUT_MULTIPART_METHOD = 10;
	
	public static final String CONTENT_TYPE_HEADER = "Content-Type";
	/**
	 * Default body type for POST and PUT form bodies, and also the default Content-Type set by the
	 * PATCH branch when the caller added none.
	 */
	public static final String CONTENT_TYPE_POST_DEFAULT = "application/x-www-form-urlencoded; charset=utf-8";
	public static final String CONTENT_TYPE_JSON_DEFAULT = "application/json";
	public static final String CONTENT_TYPE_XML_DEFAULT = "application/xml";
	
	public static final String USER_AGENT_HEADER = "User-Agent";
	/**
	 * Set only when no caller header is named User-Agent; the name comparison ignores case, so
	 * adding user-agent also suppresses it.
	 */
	public static final String USER_AGENT_DEFAULT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/42.0.2311.135 Safari/537.36 Edge/12.10240 ";
	
	/**
	 * Encoded into the query string for GET, DELETE, POST_JSON, POST_XML and PUT_JSON, into the
	 * form body for POST and PUT, and written raw ahead of the first boundary by both multipart
	 * types.
	 */
	private ArrayList<NameValuePair> params;
	/**
	 * Applied in insertion order with setRequestProperty, which replaces a value of the same name,
	 * so when a name is added twice the later value is the one sent.
	 */
	private ArrayList<NameValuePair> headers;
	/**
	 * Joined into one Cookie header of name=value pairs separated by semicolons; the DELETE and
	 * POST_MULTIPART branches do not send them.
	 */
	private ArrayList<NameValuePair> cookies;
	/**
	 * Text fields for both multipart types, each written as its own part in the order they were
	 * added.
	 */
	private ArrayList<NameValuePair> multipleParams;
	
	/**
	 * Field name and local file path of the single file part; both multipart branches build a File
	 * from the path, so addMultipartFilePart must be called before execute with either of those
	 * types.
	 */
	private String multipartMethodFieldName;
	private String multipartMethodUploadFileName;
	
	private String url;
	/**
	 * Reset to zero at the start of execute, so it stays zero when a request fails before a status
	 * is read or when execute returns early for a missing JSON or XML body.
	 */
	private int responseCode;
	/**
	 * Written only when an exception is caught; execute does not clear it, so after a successful
	 * call it may still hold the message of an earlier failure.
	 */
	private String errorMessage;
	/**
	 * Null from the start of execute until a body has been fully read; the JSON and XML branches
	 * put an error text here when their body is missing.
	 */
	private String response;
	/**
	 * Filled by getCookies(HttpURLConnection), which only the GET, POST, POST_JSON, POST_XML and
	 * PUT branches call, so other request types leave the map from the previous such request.
	 */
	private Map<String, List<String>> headerFieldsMap;
	/**
	 * Defaults to following redirects and is passed to setInstanceFollowRedirects only by the GET,
	 * POST, POST_JSON and POST_XML branches.
	 */
	private boolean bAllowRedirect = true;
	/**
	 * Grows with the name=value part of every Set-Cookie header seen by this instance; entries are
	 * only appended, so repeated requests add repeated entries.
	 */
	private List<String> cookieList = new ArrayList<String>();
	
	/**
	 * Zero keeps the connection's own default; a positive value in milliseconds is applied only by
	 * the GET, POST, POST_JSON, POST_XML and PUT branches.
	 */
	private int connectTimeout = 0;
	/**
	 * Body for POST_JSON, PUT_JSON and PATCH; the first two return early without connecting while
	 * it is null.
	 */
	private String jsonData = null;
	/**
	 * Body for POST_XML, which returns early when it is null or empty.
	 */
	private String xmlData = null;
	private boolean isEnableTLS_1_1 = false;
	
	
	/**
	 * Constructor
	 * 
	 * @param url
	 *            The URL to invoke
	 */
	public RestClient(String url) 
	{
		
		this.url = url;
		// All four lists start empty so every branch can iterate them without null checks, and
		// nothing later in this class replaces or clears them.
		params = new ArrayList<NameValuePair>();
		headers = new ArrayList<NameValuePair>();
		cookies = new ArrayList<NameValuePair>();
		multipleParams = new ArrayList<NameValuePair>();
	}
	
	/**
	 * Has no effect.
	 * @param bVal
	 */
	public void setUsedSelfSignedCertificat(boolean bVal) {
	}	
		
	public void setEnableTLS_1_1(boolean bEnable) {
		isEnableTLS_1_1 = bEnable;
	}
	
	/**
	 * Get the response from the last request
	 * @return response: String
	 */
	public String getResponse() 
	{
		return response;
	}
	
	/**
	 * Returns the error message from the last request
	 * @return String
	 */
	public String getErrorMessage()
	{
		return errorMessage;
		
	}

	/**
	 * Returns the response code from the executed request
	 * @return int
	 */
	public int getResponseCode()
	{
		return responseCode;
	}
	
	/**
	 * Null until one of the branches that call getCookies(HttpURLConnection) has read response
	 * headers.
	 */
	public Map<String,List<String>> getheaderFieldsMap() {
		return headerFieldsMap;
	}
	
	/**
	 * Add a parameter for the REST request
	 * @param name : name of the parameter
	 * @param value : value of the parameter
	 */
	public void addParam(String name, String value)
	{
		// Duplicates are kept and each pair is encoded separately, so adding a twice with values 1
		// and 2 sends a=1&a=2.
		params.add(new NameValuePair(name, value));
	}
	
	/**
	 * Add a header for the REST request
	 * @param name : name of the header parameter
	 * @param value : value of the header parameter
	 */
	public void addHeader(String name, String value) 
	{
		// Adding Content-Type or User-Agent here suppresses the matching default in the branches
		// that would otherwise set one, and both multipart branches skip a caller Content-Type
		// entirely.
		headers.add(new NameValuePair(name, value));
	}
	
	/**
	 * Add a cookies for the REST request
	 * @param name : name of the header parameter
	 * @param value : value of the header parameter
	 */
	public void addCookies(String name, String value) 
	{
		// Sent as part of the joined Cookie header by the branches that send cookies, in the order
		// added.
		cookies.add(new NameValuePair(name, value));
	}
	
	/**
	 * Update URL
	 * @param url
	 */
	public void setUrl(String url) 
	{
		// Takes effect on the next execute; parameters, headers, cookies and bodies added before
		// stay in place and go to the new URL as well.
		this.url = url;
	}
	
	public String getCookies(String name) 
	{
		// Returns the first captured cookie whose text contains name anywhere, value included, or
		// an empty string when none matches; with sid=abc and lang=en stored, asking for lang
		// gives lang=en and asking for abc gives sid=abc.
		String result = "";
		
		for(String cookie : cookieList) {
			if(cookie.contains(name)) {
				result = cookie;
				break;
			}
		}
		return result;
	}
	
	
	/** Add "Authorization" header to the "Basic access authentication"
	 * @param login
	 * @param pass
	 **/
	public void addBaseAuthorization(String login, String pass) {
		// Login and password are joined with a colon and Base64-encoded without line breaks so the
		// header value stays on one line; login u and password p give u:p and the header value
		// Basic dTpw.
		addHeader("Authorization", "Basic " + Base64.encodeToString((login + ":" + pass).getBytes(), Base64.NO_WRAP));
	}
	
	/**
	 * Returns the live header list, so changes through it affect every later execute.
	 */
	public ArrayList<NameValuePair> getHeaders() {
		return headers;
	}
	/**
	 * Add JSONObject for POST REST POST_JSON_METHOD
	 * @param jsonObject
	 */
	public void setJSON(JSONObject jsonObject)
	{
		// A null object makes toString throw inside the try, so jsonData becomes an empty string
		// instead of null and POST_JSON then passes its null check and sends an empty body.
		try
		{
			this.jsonData = jsonObject.toString();
		}
		catch(Exception E)
		{
			Log.e(LOG_TAG, "setJSON; E1: " + E.getMessage(), 1);
			this.jsonData = "";
		}
	}
	
	/**
	 * the connect timeout to a specified timeout, in milliseconds
	 * @param connectTimeout
	 */
	public void setConnectTimeout(int connectTimeout) {
		
		// Read only by the branches that check it for a positive value; zero or a negative value
		// leaves the connection default in place.
		this.connectTimeout = connectTimeout;
	}

	/**
	 * Hook for TLS protocol setup; currently only checks the URL scheme and configures nothing.
	 * @param httpClient 
	 */
	private void setDefaultProtocolTLS_1_X(HttpURLConnection httpClient) {
		
		try {	
			url.startsWith("http:");
		}
		catch (Exception e) {
			Log.e(LOG_TAG, "setDefaultProtocolTLS_1_X; E1: " + e.getMessage());
		}
	}
	
	/**
	 * addMultipleParam - used for POST_MULTIPART_METHOD
	 * 
	 * @param multipleValue : String
	 * 
	 * */
	public void addMultipleParam(String multipleName, String multipleValue)
	{
		// Pairs are not encoded; the value is written into its part as given through the UTF-8
		// writer.
		multipleParams.add(new NameValuePair(multipleName, multipleValue));
	}
	
	/**
	 * Add a parameter for the REST request
	 * @param fieldName : name of the parameter for upload file (for POST_MULTIPART_METHOD)
	 * @param uploadFileName : value of the parameter for upload file (for POST_MULTIPART_METHOD)
	 */
	
	public void addMultipartFilePart(String fieldName, String uploadFileName)
	{
		// Only one file part is kept, so a second call replaces both values from the first.
		multipartMethodFieldName = fieldName;
		multipartMethodUploadFileName = uploadFileName;
	}
	
	/**
	 * setJSON - add json data 
	 * 
	 * @param json : String 
	 * 
	 * */
	public void setJSON(String json)
	{
		// Stored as given; a null value makes POST_JSON and PUT_JSON return early with an error
		// text in response.
		jsonData = json;
	}
	
	/**
	 * setXML - add XML data
	 *  
	 * @param xml : String
	 */
	public void setXML(String xml)
	{
		// Null and empty are both refused by POST_XML before any connection is opened.
		xmlData = xml;
	}
	
	public void setAllowRedirect(boolean bAllowRedirect) {
		// Applies to the next execute of the branches that pass it to the connection.
		this.bAllowRedirect = bAllowRedirect;
	}
	
	private String mashapeKey;
	
	/**
	 * A null or empty key leaves the built-in value in use when mashapeUpdateIfNeed adds its
	 * header.
	 */
	public void setMashapeKey (String key) {
		
		mashapeKey = key;
	}
	
	private boolean isMashapeUrl () {
		
		boolean result = false;
		
		try {
			
			// Lower-casing with Locale.US keeps the substring test independent of the device
			// locale; a null url throws inside the try, is logged, and yields false.
			if (url.toLowerCase(Locale.US).indexOf("mashape") >= 0) {
				result = true;
			}
		}
		catch (Exception E) {
			Log.e(LOG_TAG, "isMashapeUrl; E: "+E.getMessage(), 1);
		}
		
		return result;
	}
	
	private void mashapeUpdateIfNeed () {
		
		// The header is appended to the shared headers list, so every request type sends it; the
		// list is not cleared, so each execute on a matching URL appends another pair with the
		// same name.
		if (isMashapeUrl()) {
			
			String key = "YOUR_MASHAPE_KEY"; // default key
			
			if(TextUtils.isEmpty(mashapeKey) == false) {
				key = mashapeKey;
			}
			
			addHeader("X-Mashape-Authorization", key);
		}
	}
	
	/**
     * Executes the request of the given type and stores the response code and body
     * @param pType request method constant
     * @throws Exception
     */
	public void execute (int pType) throws Exception {
		
		// Clearing both outputs first means a caller sees null and zero, not the previous
		// request's results, when this call fails before a status arrives.
		this.response = null;
		this.responseCode = 0;
		
		// Runs before the switch so the added header is already in the list every branch reads.
		mashapeUpdateIfNeed();
		
		switch (pType) {
		
		case GET_METHOD: 
		{
			String combinedParams = "";
			
			// An empty list leaves combinedParams empty and the URL unchanged; otherwise it starts
			// with ? and pairs follow with names as given and values URL-encoded in UTF-8, so a
			// with value x y and b with value 1 give ?a=x+y&b=1.
			if(!params.isEmpty()){
				
				combinedParams = "?";
				
				for(NameValuePair p : params)
				{
					String paramString = p.getName() + "=" + URLEncoder.encode(p.getValue(),"UTF-8");
					
					// After only the leading ? the length is 1, so the first pair is appended bare
					// and each later pair after an ampersand.
					if(combinedParams.length() > 1)
					{
						combinedParams  += "&" + paramString;
					}
					else
					{
						combinedParams += paramString;
					}
				}
			}
			
			if(GlobalVariables.testMode) {			
				Log.d(LOG_TAG, "GET params: "+ combinedParams, 1);				
			}
			
			HttpURLConnection connection = null;
			
			try {
				
				// The query is appended straight to url, so url is expected to end before any
				// query part of its own.
				String urlWithParams = url + combinedParams;
				connection = (HttpURLConnection) new URL(urlWithParams).openConnection();
				connection.setInstanceFollowRedirects(bAllowRedirect);
				
				// Any exception from setConnectTimeout is swallowed so the request still goes out
				// with the default timeout.
				if(connectTimeout > 0) {
					try {
						connection.setConnectTimeout(connectTimeout);
					}
					catch (Exception E) {
						// ignored
					}
				}
				
				connection.setRequestMethod ("GET");
				
				if(isEnableTLS_1_1) {
					setDefaultProtocolTLS_1_X(connection);
				}				
				
				//add headerParams
				boolean bAddUserAgent = true;
				for(NameValuePair h : headers)
				{
					
					connection.setRequestProperty(h.getName(), h.getValue());
					
					if(h.getName().equalsIgnoreCase(USER_AGENT_HEADER)) bAddUserAgent = false;
				}
				
				if(bAddUserAgent) connection.setRequestProperty(USER_AGENT_HEADER, USER_AGENT_DEFAULT);
				
				
				// Pairs sid=abc and lang=en become the single header value sid=abc;lang=en.
				if(!cookies.isEmpty()) {
					String cookieParams = "";
					
					for(NameValuePair p : cookies)
					{
						String cookieString = p.getName() + "=" + p.getValue();
						
						if(cookieParams.length() > 1)
						{
							cookieParams  += ";" + cookieString;
						}
						else
						{
							cookieParams += cookieString;
						}
					}
					if(TextUtils.isEmpty(cookieParams) == false) {
						connection.setRequestProperty("Cookie", cookieParams);
					}
				}
				
				// Reading the header fields connects, sends the request and receives the response
				// headers, and captures Set-Cookie values before the body is read.
				getCookies(connection);

				responseCode = connection.getResponseCode();
				
				response = null;
				
				//Read the response
				{
					BufferedReader in = null;
					
					// Only status 200 reads the normal stream; every other status, other 2xx codes
					// included, tries the error stream first. When HttpURLConnection has no error
					// body it returns null and wrapping it throws, so the input stream is tried,
					// and for statuses of 400 and above that call throws and ends in the outer
					// catch with response still null.
					if (responseCode == HttpURLConnection.HTTP_OK) {
						InputStream is = connection.getInputStream();
						in = new BufferedReader(new InputStreamReader(is));
					}
					else {
							
						try {
							InputStream is = connection.getErrorStream();
							in = new BufferedReader(new InputStreamReader(is));
							Log.d(LOG_TAG,"Open ErrorStream - succ!",9);
						}
						catch (Exception E) {
								
							InputStream is = connection.getInputStream();
							in = new BufferedReader(new InputStreamReader(is));
						}
					}
					
					String inputLine;
					StringBuilder sResponse = new StringBuilder();

					// readLine drops line terminators, so each line gets a newline back; a
					// non-empty body always ends with a newline and an empty body gives an empty
					// string.
					while ((inputLine = in.readLine()) != null)
					{
						sResponse.append(inputLine + "\n");
					}

					response = sResponse.toString();					
				}
				
			}
			catch (Exception E){
				// Store the error message
				ErrorLog.set(responseCode, E.getLocalizedMessage(), "", false, ErrorLog.TypeTask.REST_CLIENT);
				// The ErrorLog entry and this message carry the status read so far, which is zero
				// when the failure came before getResponseCode returned.
				errorMessage = E.getLocalizedMessage();
				Log.e(LOG_TAG, "ExecuteRequest; E1: "+ errorMessage);
				Log.i(LOG_TAG, "ExecuteRequest; responseCode: "+ responseCode + "; GET_METHOD", 3);
			}
			finally {		
				try {
					// Runs whether or not the request succeeded; a failure here is logged and
					// overwrites errorMessage.
					connection.disconnect();
				}
				catch (Exception E){
					// Store the error message
					ErrorLog.set(responseCode, E.getLocalizedMessage(), "", false, ErrorLog.TypeTask.REST_CLIENT);
					errorMessage = E.getLocalizedMessage();
					Log.e(LOG_TAG, "ExecuteRequest; E2: "+ errorMessage, 1);
					Log.i(LOG_TAG, "ExecuteRequest; responseCode: "+ responseCode + "; GET_METHOD", 3);
				}
			}
			
			break;
		}
		
		case POST_METHOD:
		{
			HttpURLConnection urlConnection = null;
			
			try 
			{
				//Setup the connection to the Server 
				urlConnection = (HttpURLConnection) new URL(url).openConnection();
				// Method and redirect policy are set before the connection is used, since
				// HttpURLConnection accepts them only before connecting.
				urlConnection.setRequestMethod("POST");
				urlConnection.setInstanceFollowRedirects(bAllowRedirect);
				
				if(connectTimeout > 0) {
					try {
						urlConnection.setConnectTimeout(connectTimeout);
					}
					catch (Exception E) {
						// ignored
					}
				}
				
				if(isEnableTLS_1_1) {
					setDefaultProtocolTLS_1_X(urlConnection);
				}				
				
				//add headerParams
				boolean bCheckContentType = true;
				boolean bAddUserAgent = true;
				for(NameValuePair h : headers)
				{
					urlConnection.setRequestProperty(h.getName(), h.getValue());
					
					if(h.getName().equalsIgnoreCase(CONTENT_TYPE_HEADER)) bCheckContentType = false;
					if(h.getName().equalsIgnoreCase(USER_AGENT_HEADER)) bAddUserAgent = false;
				}
				
				//add COOOKIE
				if(cookies.isEmpty() == false) {
					String cookieParams = "";
					for(NameValuePair p : cookies) {
						String cookieString = p.getName() + "=" + p.getValue();				
						if(cookieParams.length() > 1)
						{
							cookieParams  += ";" + cookieString;
						}
						else
						{
							cookieParams += cookieString;
						}
					}
					
					if(TextUtils.isEmpty(cookieParams) == false) {
						urlConnection.setRequestProperty("Cookie", cookieParams);
					}
				}
				
				if(bAddUserAgent) urlConnection.setRequestProperty(USER_AGENT_HEADER, USER_AGENT_DEFAULT);
				// Without a caller Content-Type the body is declared as UTF-8 form data, which
				// matches how the values are encoded below.
				if(bCheckContentType) urlConnection.setRequestProperty(CONTENT_TYPE_HEADER, CONTENT_TYPE_POST_DEFAULT);
				
				// No ? is added here because the pairs form the request body; an empty list sends
				// a zero-length body, and a=1 with b set to x&y gives a=1&b=x%26y.
				String combinedParams = "";
				for(NameValuePair p : params) {
					String paramString = p.getName() + "=" + URLEncoder.encode(p.getValue(),"UTF-8");
					
					if(combinedParams.length() > 1) {
						combinedParams  += "&" + paramString;
					}
					else {
						combinedParams += paramString;
					}
				}
				
				if(CrmData.isDebugMode()) {
					Log.d(LOG_TAG, "param = " + combinedParams);
				}
				
		        urlConnection.setUseCaches (false);
		        urlConnection.setDoInput(true);
		        // setDoOutput must be true before getOutputStream is called, otherwise the body
		        // cannot be written.
		        urlConnection.setDoOutput(true);
				
		        DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
		        // writeBytes writes one byte per character, and the URL-encoded values contain
		        // only ASCII characters.
		        wr.writeBytes(combinedParams);
		        wr.flush(); 
		        wr.close();

				// The body must be complete before this point, because reading the header fields
				// sends the request and waits for the answer.
				getCookies(urlConnection);
				
				responseCode = urlConnection.getResponseCode();
				response = null;
				
				//Read the response
				{

					BufferedReader in = null;
					
					if (responseCode == HttpURLConnection.HTTP_OK){
						InputStream is = urlConnection.getInputStream();
						in = new BufferedReader(new InputStreamReader(is));
					}
					else {
							
						try {
							InputStream is = urlConnection.getErrorStream();
							in = new BufferedReader(new InputStreamReader(is));
							Log.d(LOG_TAG,"Open ErrorStream - succ!",9);
						}
						catch (Exception E) {
								
							InputStream is = urlConnection.getInputStream();
							in = new BufferedReader(new InputStreamReader(is));							
						}
					}
					
					String inputLine;
					StringBuilder sResponse = new StringBuilder();

					while ((inputLine = in.readLine()) != null){
						sResponse.append(inputLine + "\n");
					}

					response = sResponse.toString();					
				}
				
			}
			catch (Exception E){
				ErrorLog.set(responseCode, E.getLocalizedMessage(), "", false, ErrorLog.TypeTask.REST_CLIENT);
				// Store the error message
				errorMessage = E.getLocalizedMessage();
				Log.e(LOG_TAG, "ExecuteRequest; E1: "+ errorMessage);
				Log.i(LOG_TAG, "ExecuteRequest; responseCode: "+ responseCode + "; POST_METHOD", 3);
			}
			finally {					
				try {
					urlConnection.disconnect();
				}
				catch (Exception E){
					ErrorLog.set(responseCode, E.getLocalizedMessage(), "", false, ErrorLog.TypeTask.REST_CLIENT);
					// Store the error message
					errorMessage = E.getLocalizedMessage();
					Log.e(LOG_TAG, "ExecuteRequest; E2: "+ errorMessage);
					Log.i(LOG_TAG, "ExecuteRequest; responseCode: "+ responseCode + "; POST_METHOD", 3);
				}
			}
			
			break;
		}
			
        case POST_JSON_METHOD:
        case POST_XML_METHOD:
        {
			
			// Shared by POST_JSON and POST_XML; pType picks the body, its default Content-Type and
			// the name used in log lines.
			String combinedParams = "";
			String contentTypeValue;
			String logAction = "POST_JSON_METHOD";
			
			// A missing body stops before any connection is opened; response gets an error text
			// while responseCode stays zero, so callers must check both.
			if(pType == POST_JSON_METHOD) {
				if(jsonData==null) {
					response = "Error; objectJSON == null";
					return;
				}
				else {
					contentTypeValue = CONTENT_TYPE_JSON_DEFAULT;
				}
			}
			else { //if(pType == POST_XML_METHOD)
				// TextUtils.isEmpty treats null and empty alike, so an empty XML string is refused
				// while an empty JSON string is still sent.
				if(TextUtils.isEmpty(xmlData)) {
					response = "Error; xmlData is empty";
					return;
				}
				else {
					contentTypeValue = CONTENT_TYPE_XML_DEFAULT;
					logAction = "POST_XML_METHOD";
				}
			}
			
			// Here the ? is added together with the first pair because combinedParams starts
			// empty, so a=1 and b=2 give ?a=1&b=2 and an empty list leaves the URL unchanged.
			for(NameValuePair p : params)
			{
				String paramString = p.getName() + "=" + URLEncoder.encode(p.getValue(),"UTF-8");

				if(combinedParams.length() > 1)
				{
					combinedParams  += "&" + paramString;
				}
				else
				{
					combinedParams += "?" + paramString;
				}
			}
			
			if(CrmData.isDebugMode() && TextUtils.isEmpty(combinedParams) == false) {
				Log.d(LOG_TAG, "exeq POST; paran : " + combinedParams, 5);
			}
			
			HttpURLConnection urlConnection = null;
			
			try 
			{
				
				//Setup the connection to the Server 
				String urlWithParams = url + combinedParams;
				urlConnection = (HttpURLConnection) new URL(urlWithParams).openConnection();
				
				if(connectTimeout > 0) {
					try {
						urlConnection.setConnectTimeout(connectTimeout);
					}
					catch (Exception E) {
						// ignored
					}
				}				
				urlConnection.setInstanceFollowRedirects(bAllowRedirect);
				// Asks the server for a UTF-8 response, matching the UTF-8 body written below.
				urlConnection.setRequestProperty("accept-charset", "UTF-8");
				urlConnection.setRequestMethod("POST");
				
				if(isEnableTLS_1_1) {
					setDefaultProtocolTLS_1_X(urlConnection);
				}				
				
				//add headerParams
				boolean bCheckContentType = true, bAddUserAgent = true;
				
				for(NameValuePair h : headers){				
					urlConnection.setRequestProperty(h.getName(), h.getValue());
					
					if(h.getName().equalsIgnoreCase(CONTENT_TYPE_HEADER)) bCheckContentType = false;
					if(h.getName().equalsIgnoreCase(USER_AGENT_HEADER)) bAddUserAgent = false;
				}
				
				//add COOOKIE
				if(cookies.isEmpty() == false) {
					String cookieParams = "";
					for(NameValuePair p : cookies) {
						String cookieString = p.getName() + "=" + p.getValue();				
						if(cookieParams.length() > 1)
						{
							cookieParams  += ";" + cookieString;
						}
						else
						{
							cookieParams += cookieString;
						}
					}
					
					if(TextUtils.isEmpty(cookieParams) == false) {
						urlConnection.setRequestProperty("Cookie", cookieParams);
					}
				}
				
				if(bAddUserAgent) urlConnection.setRequestProperty(USER_AGENT_HEADER, USER_AGENT_DEFAULT);
				// Defaults to application/json or application/xml depending on pType, and only
				// when the caller added no Content-Type.
				if(bCheckContentType) urlConnection.setRequestProperty(CONTENT_TYPE_HEADER, contentTypeValue);
		        
				urlConnection.setUseCaches (false);
		        urlConnection.setDoInput(true);
		        urlConnection.setDoOutput(true);
				
				//Send request
				DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
				// The body goes out as UTF-8 bytes through write, not writeBytes, so non-ASCII
				// text is kept intact; the ternary follows the earlier pType check, so the chosen
				// field is non-null here.
				wr.write(pType == POST_JSON_METHOD ? jsonData.getBytes("UTF-8") : xmlData.getBytes("UTF-8") );
				wr.flush();
				wr.close();

				getCookies(urlConnection);
				
				responseCode = urlConnection.getResponseCode();
				response = null;
				
				//Read the response
				{

					BufferedReader in = null;
					
					if (responseCode == HttpURLConnection.HTTP_OK) {
						InputStream is = urlConnection.getInputStream();
						in = new BufferedReader(new InputStreamReader(is));
					}
					else {
							
						try {
							InputStream is = urlConnection.getErrorStream();
							in = new BufferedReader(new InputStreamReader(is));
							Log.d(LOG_TAG,"Open ErrorStream - succ!",9);
						}
						catch (Exception E) {
								
							InputStream is = urlConnection.getInputStream();
							in = new BufferedReader(new InputStreamReader(is));							
						}
					}
					
					String inputLine;
					StringBuilder sResponse = new StringBuilder();

					while ((inputLine = in.readLine()) != null)
					{
						sResponse.append(inputLine + "\n");
					}

					response = sResponse.toString();					
				}								
			}
			catch (Exception E)
			{
				ErrorLog.set(responseCode, E.getLocalizedMessage(), "", false, ErrorLog.TypeTask.REST_CLIENT);
				
				// Store the error message
				errorMessage = E.getLocalizedMessage();
				Log.e(LOG_TAG, "ExecuteRequest; E1: "+ errorMessage);
				// logAction tells whether the JSON or the XML variant failed.
				Log.i(LOG_TAG, "ExecuteRequest; responseCode: "+ responseCode + "; " + logAction, 3);				
			}
			finally 
			{
				try {
					urlConnection.disconnect();
				}
				catch (Exception E){
					ErrorLog.set(responseCode, E.getLocalizedMessage(), "", false, ErrorLog.TypeTask.REST_CLIENT);
					// Store the error message
					errorMessage = E.getLocalizedMessage();
					Log.e(LOG_TAG, "ExecuteRequest; E2: "+ errorMessage);
					Log.i(LOG_TAG, "ExecuteRequest; responseCode: "+ responseCode + "; " + logAction, 3);				
				}
			}
			break;
		}
			
		case DELETE_METHOD:
		{

			String combinedParams = "";
			
			// Same query building as GET: a leading ? followed by pairs joined with ampersands, or
			// an empty string when there are no parameters.
			if(!params.isEmpty()){
				
				combinedParams = "?";
				
				for(NameValuePair p : params)
				{
					String paramString = p.getName() + "=" + URLEncoder.encode(p.getValue(),"UTF-8");
					
					if(combinedParams.length() > 1)
					{
						combinedParams  += "&" + paramString;
					}
					else
					{
						combinedParams += paramString;
					}
				}
			}
			
			// DELETE sends no body and no cookies, applies no connect timeout or redirect setting,
			// and reads the status without capturing response headers.
			HttpURLConnection urlConnection = null;
			
			try 
			{
				//Setup the connection to the Server 
				String urlWithParams = url + combinedParams;
				urlConnection = (HttpURLConnection) new URL(urlWithParams).openConnection();
				urlConnection.setRequestMethod("DELETE");
				
				if(isEnableTLS_1_1) {
					setDefaultProtocolTLS_1_X(urlConnection);
				}				
				
				//add headerParams
				boolean bAddUserAgent = true;
				for(NameValuePair h : headers)
				{
					urlConnection.setRequestProperty(h.getName(), h.getValue());
					
					if(h.getName().equalsIgnoreCase(USER_AGENT_HEADER)) bAddUserAgent = false;
				}
				// The User-Agent default follows the same case-insensitive rule as the other
				// branches.
				if(bAddUserAgent) urlConnection.setRequestProperty(USER_AGENT_HEADER, USER_AGENT_DEFAULT);
				
				// Requesting the status sends the request, so every header must already be set at
				// this point.
				responseCode = urlConnection.getResponseCode();
				response = null;
				
				//Read the response
				{

					BufferedReader in = null;
					
					if (responseCode == HttpURLConnection.HTTP_OK) {
						InputStream is = urlConnection.getInputStream();
						in = new BufferedReader(new InputStreamReader(is));
					}
					else {
							
						try {
							InputStream is = urlConnection.getErrorStream();
							in = new BufferedReader(new InputStreamReader(is));
							Log.d(LOG_TAG,"Open ErrorStream - succ!",9);
						}
						catch (Exception E) {
								
							InputStream is = urlConnection.getInputStream();
							in = new BufferedReader(new InputStreamReader(is));							
						}
					}
					
					String inputLine;
					StringBuilder sResponse = new StringBuilder();

					while ((inputLine = in.readLine()) != null)
					{
						sResponse.append(inputLine + "\n");
					}

					response = sResponse.toString();					
				}
				
			}
			catch (Exception E){
				ErrorLog.set(responseCode, E.getLocalizedMessage(), "", false, ErrorLog.TypeTask.REST_CLIENT);
				// Store the error message
				errorMessage = E.getLocalizedMessage();
				Log.e(LOG_TAG, "ExecuteRequest; E1: "+ errorMessage, 1);
				Log.i(LOG_TAG, "ExecuteRequest; responseCode: "+ responseCode + "; DELETE_METHOD", 3);
			}
			finally {		
				try {
					urlConnection.disconnect();
				}
				catch (Exception E){
					ErrorLog.set(responseCode, E.getLocalizedMessage(), "", false, ErrorLog.TypeTask.REST_CLIENT);
					// Store the error message
					errorMessage = E.getLocalizedMessage();
					Log.e(LOG_TAG, "ExecuteRequest; E2: "+ errorMessage, 1);
					Log.i(LOG_TAG, "ExecuteRequest; responseCode: "+ responseCode + "; DELETE_METHOD", 3);
				}
			}
			
			break;
		}			
			
		case PUT_METHOD:
			
			// Same flow as POST with method PUT: caller headers, cookies, defaults, then a
			// form-encoded body built from params.
			HttpURLConnection urlConnection = null;
			
			try 
			{
				//Setup the connection to the Server 
				urlConnection = (HttpURLConnection) new URL(url).openConnection();
				// Set immediately after opening, before anything connects the request.
				urlConnection.setRequestMethod("PUT");
				
				if(connectTimeout > 0) {
					try {
						urlConnection.setConnectTimeout(connectTimeout);
					}
					catch (Exception E) {
						// ignored
					}
				}
				
				if(isEnableTLS_1_1) {
					setDefaultProtocolTLS_1_X(urlConnection);
				}				
				
				//add headerParams
				boolean bCheckContentType = true;
				boolean bAddUserAgent = true;
				for(NameValuePair h : headers)
				{
					urlConnection.setRequestProperty(h.getName(), h.getValue());
					
					if(h.getName().equalsIgnoreCase(CONTENT_TYPE_HEADER)) bCheckContentType = false;
					if(h.getName().equalsIgnoreCase(USER_AGENT_HEADER)) bAddUserAgent = false;
				}
				
				//add COOOKIE
				if(cookies.isEmpty() == false) {
					String cookieParams = "";
					for(NameValuePair p : cookies) {
						String cookieString = p.getName() + "=" + p.getValue();				
						if(cookieParams.length() > 1)
						{
							cookieParams  += ";" + cookieString;
						}
						else
						{
							cookieParams += cookieString;
						}
					}
					
					if(TextUtils.isEmpty(cookieParams) == false) {
						urlConnection.setRequestProperty("Cookie", cookieParams);
					}
				}
				
				if(bAddUserAgent) urlConnection.setRequestProperty(USER_AGENT_HEADER, USER_AGENT_DEFAULT);
				// Without a caller Content-Type the body is declared as UTF-8 form data.
				if(bCheckContentType) urlConnection.setRequestProperty(CONTENT_TYPE_HEADER, CONTENT_TYPE_POST_DEFAULT);
				
				String combinedParams = "";
				// As in POST, pairs are joined with ampersands and no question mark; an empty list
				// sends an empty body.
				for(NameValuePair p : params) {
					String paramString = p.getName() + "=" + URLEncoder.encode(p.getValue(),"UTF-8");
					
					if(combinedParams.length() > 1) {
						combinedParams  += "&" + paramString;
					}
					else {
						combinedParams += paramString;
					}
				}
				
				if(CrmData.isDebugMode()) {
					Log.d(LOG_TAG, "param = " + combinedParams);
				}
				
		        urlConnection.setUseCaches (false);
		        urlConnection.setDoInput(true);
		        urlConnection.setDoOutput(true);
				
		        DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
		        // Encoded values are ASCII, so writing one byte per character keeps them intact.
		        wr.writeBytes(combinedParams);
		        wr.flush(); 
		        wr.close();

				// Captures headers and Set-Cookie values and sends the request before the status
				// is read.
				getCookies(urlConnection);
				
				responseCode = urlConnection.getResponseCode();
				response = null;
				
				//Read the response
				{

					BufferedReader in = null;
					
					if (responseCode == HttpURLConnection.HTTP_OK){
						InputStream is = urlConnection.getInputStream();
						in = new BufferedReader(new InputStreamReader(is));
					}
					else {
							
						try {
							InputStream is = urlConnection.getErrorStream();
							in = new BufferedReader(new InputStreamReader(is));
							Log.d(LOG_TAG,"Open ErrorStream - succ!",9);
						}
						catch (Exception E) {
								
							InputStream is = urlConnection.getInputStream();
							in = new BufferedReader(new InputStreamReader(is));							
						}
					}
					
					String inputLine;
					StringBuilder sResponse = new StringBuilder();

					while ((inputLine = in.readLine()) != null){
						sResponse.append(inputLine + "\n");
					}

					response = sResponse.toString();					
				}
				
			}
			catch (Exception E){
				ErrorLog.set(responseCode, E.getLocalizedMessage(), "", false, ErrorLog.TypeTask.REST_CLIENT);
				// Store the error message
				errorMessage = E.getLocalizedMessage();
				Log.e(LOG_TAG, "ExecuteRequest; E1: "+ errorMessage, 1);
				Log.i(LOG_TAG, "ExecuteRequest; responseCode: "+ responseCode + "; PUT_METHOD", 3);
			}
			finally {					
				try {
					urlConnection.disconnect();
				}
				catch (Exception E){
					ErrorLog.set(responseCode, E.getLocalizedMessage(), "", false, ErrorLog.TypeTask.REST_CLIENT);
					// Store the error message
					errorMessage = E.getLocalizedMessage();
					Log.e(LOG_TAG, "ExecuteRequest; E2: "+ errorMessage, 1);
					Log.i(LOG_TAG, "ExecuteRequest; responseCode: "+ responseCode + "; PUT_METHOD", 3);
				}
			}
			
			break;
		
		case POST_MULTIPART_METHOD:
			
			HttpURLConnection httpConn = null;
			String charset = "UTF-8";
			// The boundary is a fixed run of dashes plus the current time in milliseconds; the
			// same string appears in the Content-Type header and in every delimiter line of the
			// body, so both must use this variable.
			String boundary = "--------------" + System.currentTimeMillis();
			
			try 
	        {
	        	
	        	//Setup the connection to the Server 
				httpConn = (HttpURLConnection) new URL(url).openConnection();
				httpConn.setUseCaches(false);	            
				// No request method is set; HttpURLConnection switches a default GET to POST once
				// output is enabled and the output stream is requested.
				httpConn.setDoOutput(true);
				httpConn.setDoInput(true);
				// Set before the caller headers, and any caller Content-Type is skipped below, so
				// the boundary parameter is never replaced.
				httpConn.setRequestProperty(CONTENT_TYPE_HEADER,"multipart/form-data; boundary=" + boundary);
				
				boolean bAddUserAgent = true;
	            for(NameValuePair h : headers)
	            {
	            	if(h.getName().equalsIgnoreCase(CONTENT_TYPE_HEADER)) continue;
	            	if(h.getName().equalsIgnoreCase(USER_AGENT_HEADER)) bAddUserAgent = false;
	            	
	            	httpConn.setRequestProperty(h.getName(), h.getValue());	
	            }
	            
	            // This branch sends no cookies and applies no connect timeout or redirect setting.
	            if(bAddUserAgent) httpConn.setRequestProperty(USER_AGENT_HEADER, USER_AGENT_DEFAULT);
	            
	            String combinedParams = "";
				for(NameValuePair p : params)
				{
					String paramString = p.getName() + "=" + URLEncoder.encode(p.getValue(),"UTF-8");

					if(combinedParams.length() > 1)
					{
						combinedParams  += "&" + paramString;
					}
					else
					{
						combinedParams += paramString;
					}
				}
				
	            DataOutputStream wr = new DataOutputStream(httpConn.getOutputStream());
	            // writer and wr end in the same connection stream: text goes through the UTF-8
	            // writer and raw bytes through wr, so the writer is flushed before each raw write
	            // to keep them in order.
	            PrintWriter writer = new PrintWriter(new OutputStreamWriter(wr, charset), true);
	            
	            // The encoded params are written before the first boundary line, so they sit
	            // outside every part of the body.
	            wr.writeBytes(combinedParams);
	            
				// Each field becomes one part: a delimiter line, a Content-Disposition line naming
				// the field, a blank line, then the value and CRLF.
				for(final NameValuePair p : multipleParams) {

					writer.append("--" + boundary).append(LINE_FEED);
	                writer.append("Content-Disposition: form-data; name=\"" + p.getName() + "\"").append(LINE_FEED);	                
	                writer.append(LINE_FEED);
	                writer.append(p.getValue()).append(LINE_FEED);
	                writer.flush();
	            }
				
	            // Only the last path segment is sent as the filename; for a path ending in
	            // card.jpg the part says filename card.jpg with the type guessed from that name,
	            // image/jpeg.
	            File uploadFile = new File(multipartMethodUploadFileName);
	            String fileName = uploadFile.getName();
	            
                writer.append("--" + boundary).append(LINE_FEED);
	            writer.append("Content-Disposition: form-data; name=\"" + multipartMethodFieldName + "\"; filename=\"" + fileName + "\"").append(LINE_FEED);
	            writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(fileName))
	                    .append(LINE_FEED);
	            writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
	            writer.append(LINE_FEED);
	            // Flushing here puts the part headers on the wire ahead of the raw file bytes
	            // written through wr.
	            writer.flush();
	             
	            FileInputStream inputStream = new FileInputStream(uploadFile);
	            // The file is copied in chunks of up to 4096 bytes until read returns -1, and the
	            // finally closes it even when a write fails.
	            byte[] buffer = new byte[4096];
	            int bytesRead = -1;
	            
	            try {
		            while ((bytesRead = inputStream.read(buffer)) != -1) {
		                wr.write(buffer, 0, bytesRead);
		            }
	            }
	            finally {
	            	inputStream.close();
	            }
	             
	            wr.flush();
	            // The CRLF after the file bytes ends the file part, and the boundary followed by
	            // two dashes closes the whole body.
	            writer.append(LINE_FEED);
	             
	            writer.append("--" + boundary + "--").append(LINE_FEED);
	            writer.flush();
	            writer.close();	             
	            wr.close();
	             
	            // The body is closed before the status is requested, since asking for it sends the
	            // request.
	            responseCode = httpConn.getResponseCode();
	            response = null;
	            
	        	//Read the response
				{

					BufferedReader in = null;
					// Same stream selection as the other branches: status 200 reads the input
					// stream, anything else tries the error stream first.
					if (responseCode == HttpURLConnection.HTTP_OK){
						InputStream is = httpConn.getInputStream();						
						in = new BufferedReader(new InputStreamReader(is));						
					}
					else {
						
						try {
							InputStream is = httpConn.getErrorStream();						
							in = new BufferedReader(new InputStreamReader(is));						
							Log.d(LOG_TAG, "Open ErrorStream - succ!", 5);
						}
						catch (Exception E) {
							
							InputStream is = httpConn.getInputStream();						
							in = new BufferedReader(new InputStreamReader(is));						
						}
					}
					
					String inputLine;
					StringBuilder sResponse = new StringBuilder();
					
					while ((inputLine = in.readLine()) != null){
						sResponse.append(inputLine + "\n");
					}
					
					response = sResponse.toString();					
				}
	        }
	        catch (Exception E) {
	        	ErrorLog.set(responseCode, E.getLocalizedMessage(), "", false, ErrorLog.TypeTask.REST_CLIENT);
	        	
	        	// Store the error message
	        	errorMessage = E.getLocalizedMessage();
				Log.e(LOG_TAG, "ExecuteRequest; PM6: "+ errorMessage);
				Log.i(LOG_TAG, "ExecuteRequest; responseCode: "+ responseCode + "; POST_MULTIPART_METHOD", 3);
	        }
			finally {									
				try {
					httpConn.disconnect();
				}
				catch (Exception E){
					// Store the error message
					ErrorLog.set(responseCode, E.getLocalizedMessage(), "", false, ErrorLog.TypeTask.REST_CLIENT);
					
					errorMessage = E.getLocalizedMessage();
					Log.e(LOG_TAG, "ExecuteRequest; PM7: "+ errorMessage);
					Log.i(LOG_TAG, "ExecuteRequest; responseCode: "+ responseCode + "; POST_MULTIPART_METHOD", 3);					
				}
			}
			
			break;
			
        case PUT_JSON_METHOD:
        {
			// A null body returns before connecting, leaving responseCode zero and an error text
			// in response.
			if(jsonData==null) {
				response = "Error; objectJSON == null";
				return;
			}
			
			// The ? is added with the first pair, so a=1 and b=2 give ?a=1&b=2 and an empty list
			// leaves the URL unchanged.
			String combinedParams = "";
			for(NameValuePair p : params)
			{
				String paramString = p.getName() + "=" + URLEncoder.encode(p.getValue(),"UTF-8");

				if(combinedParams.length() > 1)
				{
					combinedParams  += "&" + paramString;
				}
				else
				{
					combinedParams += "?" + paramString;
				}
			}
			
			HttpURLConnection httpClient = null;
			
			try 
			{
				
				//Setup the connection to the Server 
				String urlWithParams = url + combinedParams;
				httpClient = (HttpURLConnection) new URL(urlWithParams).openConnection();
				// Unlike POST_JSON, this branch applies no connect timeout or redirect setting.
				httpClient.setRequestProperty("accept-charset", "UTF-8");
				httpClient.setRequestMethod("PUT");
				
				if(isEnableTLS_1_1) {
					setDefaultProtocolTLS_1_X(httpClient);
				}				
				
				//add headerParams
				boolean bAddUserAgent = true, bCheckContentType = true;
				for(NameValuePair h : headers)
				{
					httpClient.setRequestProperty(h.getName(), h.getValue());
					
					if(h.getName().equalsIgnoreCase(CONTENT_TYPE_HEADER)) bCheckContentType = false;
					if(h.getName().equalsIgnoreCase(USER_AGENT_HEADER)) bAddUserAgent = false;
				}
				
				//add COOOKIE
				if(cookies.isEmpty() == false) {
					String cookieParams = "";
					for(NameValuePair p : cookies) {
						String cookieString = p.getName() + "=" + p.getValue();				
						if(cookieParams.length() > 1)
						{
							cookieParams  += ";" + cookieString;
						}
						else
						{
							cookieParams += cookieString;
						}
					}
					
					if(TextUtils.isEmpty(cookieParams) == false) {
						httpClient.setRequestProperty("Cookie", cookieParams);
					}
				}
				
				if(bAddUserAgent) httpClient.setRequestProperty(USER_AGENT_HEADER, USER_AGENT_DEFAULT);
				// Without a caller Content-Type the body is declared as application/json.
				if(bCheckContentType) httpClient.setRequestProperty(CONTENT_TYPE_HEADER, CONTENT_TYPE_JSON_DEFAULT);
		        
				httpClient.setUseCaches (false);
				httpClient.setDoInput(true);
				httpClient.setDoOutput(true);
				
				//Send request
				DataOutputStream wr = new DataOutputStream(httpClient.getOutputStream());
				// The JSON text is sent as UTF-8 bytes.
				wr.write(jsonData.getBytes("UTF-8"));
				wr.flush();
				wr.close();
				
				// Set-Cookie values are collected inline here instead of through getCookies, so
				// headerFieldsMap is not updated for this request type.
				Map<String,List<String>> headerFields = httpClient.getHeaderFields();
				
				for (String header : headerFields.keySet()) {
					
					if ("Set-Cookie".equalsIgnoreCase(header)) {
						
						List<String> cookies = headerFields.get(header);
						
						for (String value : cookies) {
							
							// Each value is split on semicolons with optional spaces and only the
							// first field, the name=value pair, is stored; for sid=abc; Path=/;
							// HttpOnly that is sid=abc.
							String[] fields = value.split(";\\s*");
							String cookieValue = fields[0];						

							for (int j = 1; j < fields.length; j++) {
								
								if (!"secure".equalsIgnoreCase(fields[j]) && fields[j].indexOf('=') > 0) {
									
									String[] f = fields[j].split("=");

									if ("expires".equalsIgnoreCase(f[0])) {
										String expires = f[1];
									} 
									else if ("domain".equalsIgnoreCase(f[0])) {
										String domain = f[1];
									} 
									else if ("path".equalsIgnoreCase(f[0])) {
										String path = f[1];
									}									
								}
							}	
							
							cookieList.add(cookieValue);
						}
					}
				}
				
				// Headers were already read above, so this returns the status from the same
				// response.
				responseCode = httpClient.getResponseCode();
				
				response = null;
				
				//Read the response
				{

					BufferedReader in = null;
					
					if (responseCode == HttpURLConnection.HTTP_OK) {
						InputStream is = httpClient.getInputStream();
						in = new BufferedReader(new InputStreamReader(is));
					}
					else {
							
						try {
							InputStream is = httpClient.getErrorStream();
							in = new BufferedReader(new InputStreamReader(is));
							Log.d(LOG_TAG,"Open ErrorStream - succ!",9);
						}
						catch (Exception E) {
								
							InputStream is = httpClient.getInputStream();
							in = new BufferedReader(new InputStreamReader(is));							
						}
					}
					
					String inputLine;
					StringBuilder stringBuilder = new StringBuilder();

					while ((inputLine = in.readLine()) != null)
					{
						stringBuilder.append(inputLine + "\n");
					}

					response = stringBuilder.toString();					
				}								
			}
			catch (Exception e)
			{
				// Store the error message
				errorMessage = e.getLocalizedMessage();
				try {
					// The catch reads the status again so responseCode can be filled even when
					// reading the body failed; a second failure is ignored, and this branch does
					// not write to ErrorLog.
					responseCode = httpClient.getResponseCode();
				}
				catch (Exception E) {}
				Log.e(LOG_TAG, "ExecuteRequest; E1: "+ errorMessage, 1);
				Log.i(LOG_TAG, "ExecuteRequest; responseCode: "+ responseCode + "; PUT_JSON_METHOD", 3);				
			}
			finally 
			{										
				try {
					httpClient.disconnect();
				}
				catch (Exception E){
					// Store the error message
					errorMessage = E.getLocalizedMessage();
					Log.e(LOG_TAG, "ExecuteRequest; E2: "+ errorMessage, 1);
					Log.i(LOG_TAG, "ExecuteRequest; responseCode: "+ responseCode + "; PUT_JSON_METHOD", 3);
				}
			}
			
			break;
        }
        
        case PATCH_JSON_METHOD:
        {
        	// HttpURLConnection.setRequestMethod rejects PATCH, so this branch builds the request
        	// with OkHttp. There is no try block: failures while sending or reading leave execute
        	// as exceptions, and neither errorMessage nor ErrorLog is updated.
        	OkHttpClient okClient = new OkHttpClient();
        		
        	// The media type names UTF-8, so the string body is encoded as UTF-8 when sent.
        	MediaType type = MediaType.parse(CONTENT_TYPE_JSON_DEFAULT+"; charset=utf-8");
        	
        	RequestBody body = RequestBody.create(type, jsonData);
        	
        	Request.Builder requestBuilder = new Request.Builder()
        										.url(url)
        										.patch(body);
        	      	
        	// Caller headers decide which defaults are added, with the same case-insensitive name
        	// test as the other branches.
        	boolean bAddUserAgent = true, bCheckContentType = true;
        	for(NameValuePair h : headers) {
        		
        		Log.d(LOG_TAG,"Configure_headers:: "+h.getName());
        		
        		// header replaces any earlier value of the same name, so when a name was added
        		// twice the later value is sent.
        		requestBuilder.header(h.getName(), h.getValue());
        		if(h.getName().equalsIgnoreCase(CONTENT_TYPE_HEADER)) bCheckContentType = false;
				if(h.getName().equalsIgnoreCase(USER_AGENT_HEADER)) bAddUserAgent = false;
        	}
        	
        	if(bAddUserAgent) requestBuilder.header(USER_AGENT_HEADER, USER_AGENT_DEFAULT);
			if(bCheckContentType) requestBuilder.header(CONTENT_TYPE_HEADER, CONTENT_TYPE_POST_DEFAULT);
			
			// Cookies are joined the same way as in the other branches, for example
			// sid=abc;lang=en.
			if(!cookies.isEmpty()) {
				
				String cookieParams = "";
				
				for(NameValuePair p : cookies) {
					
					final String cookieString = p.getName() + "=" + p.getValue();
					
					if(cookieParams.length() > 1) {
						cookieParams  += ";" + cookieString;
					}
					else {
						cookieParams += cookieString;
					}
				}
				
				Log.d(LOG_TAG,"Configure_cookies:: "+cookies.size());
				
				if(TextUtils.isEmpty(cookieParams)==false) {
					requestBuilder.header("Cookie", cookieParams);
				}
			}
        	
        	// execute is synchronous and returns once the response headers have arrived.
        	Response okResponse = okClient.newCall(requestBuilder.build()).execute();
        		
			// Any status, including error codes, is stored without raising an exception.
			responseCode = okResponse.code();
			
			// The whole body is read at once, so unlike the other branches response is the text as
			// received and is not re-joined line by line.
			response = okResponse.body().string();
			break;
        }
			
        case PUT_MULTIPART_METHOD:
        {
        	
        	HttpURLConnection httpClient2 = null;
			String charset2 = "UTF-8";
			// Boundary built the same way as in POST_MULTIPART, used both in the Content-Type
			// header and in every delimiter line below.
			String boundary2 = "--------------" + System.currentTimeMillis();
			
			try 
	        {
	        	
	        	//Setup the connection to the Server 
				httpClient2 = (HttpURLConnection) new URL(url).openConnection();
				httpClient2.setUseCaches(false);
				// Unlike POST_MULTIPART, the method is set explicitly and cookies are sent.
				httpClient2.setRequestMethod("PUT");
				httpClient2.setDoOutput(true);
				httpClient2.setDoInput(true);
				httpClient2.setRequestProperty(CONTENT_TYPE_HEADER,"multipart/form-data; boundary=" + boundary2);
				
				boolean bAddUserAgent = true;
				for(NameValuePair h : headers)
	            {
	            	// A caller Content-Type would drop the boundary parameter, so it is skipped.
	            	if(h.getName().equalsIgnoreCase(CONTENT_TYPE_HEADER)) continue;
	            	if(h.getName().equalsIgnoreCase(USER_AGENT_HEADER)) bAddUserAgent = false;
	            	
	            	httpClient2.setRequestProperty(h.getName(), h.getValue());
	            }
				
				//add COOOKIE
				if(cookies.isEmpty() == false) {
					String cookieParams = "";
					for(NameValuePair p : cookies) {
						String cookieString = p.getName() + "=" + p.getValue();				
						if(cookieParams.length() > 1)
						{
							cookieParams  += ";" + cookieString;
						}
						else
						{
							cookieParams += cookieString;
						}
					}
					
					if(TextUtils.isEmpty(cookieParams) == false) {
						httpClient2.setRequestProperty("Cookie", cookieParams);
					}
				}
				
				if(bAddUserAgent) httpClient2.setRequestProperty(USER_AGENT_HEADER, USER_AGENT_DEFAULT);
	            
	            
				String combinedParams = "";
				for(NameValuePair p : params)
				{
					String paramString = p.getName() + "=" + URLEncoder.encode(p.getValue(),"UTF-8");

					if(combinedParams.length() > 1)
					{
						combinedParams  += "&" + paramString;
					}
					else
					{
						combinedParams += paramString;
					}
				}
				
	            DataOutputStream wr = new DataOutputStream(httpClient2.getOutputStream());
	            // Text goes through this UTF-8 writer and file bytes through wr on the same
	            // stream, so each flush keeps them in order.
	            PrintWriter writer = new PrintWriter(new OutputStreamWriter(wr, charset2), true);
	            
	            // Encoded params are written ahead of the first boundary line, outside every part.
	            wr.writeBytes(combinedParams);
	            
				for(final NameValuePair p : multipleParams) {
					
					writer.append("--" + boundary2).append(LINE_FEED);
	                writer.append("Content-Disposition: form-data; name=\"" + p.getName() + "\"").append(LINE_FEED);	                
	                writer.append(LINE_FEED);
	                writer.append(p.getValue()).append(LINE_FEED);
	                writer.flush();
	            }
				
	            // Only the last path segment is sent as filename, with the content type guessed
	            // from that name.
	            File uploadFile = new File(multipartMethodUploadFileName);
	            String fileName = uploadFile.getName();
	            
	            writer.append("--" + boundary2).append(LINE_FEED);
	            writer.append("Content-Disposition: form-data; name=\"" + multipartMethodFieldName + "\"; filename=\"" + fileName + "\"").append(LINE_FEED);
	            writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(fileName)).append(LINE_FEED);
	            writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
	            writer.append(LINE_FEED);
	            writer.flush();
                
	            FileInputStream inputStream = new FileInputStream(uploadFile);
	            byte[] buffer = new byte[4096];
	            int bytesRead = -1;
	            
	            try {
		            // The file is copied in chunks of up to 4096 bytes, and the finally closes it
		            // even when a write fails.
		            while ((bytesRead = inputStream.read(buffer)) != -1) {
		                wr.write(buffer, 0, bytesRead);
		            }
	            }
	            finally {
	            	inputStream.close();
	            }
	             
	            wr.flush();
	            writer.append(LINE_FEED);
	             
	            // The closing delimiter is the boundary followed by two dashes, after the CRLF
	            // that ends the file part.
	            writer.append("--" + boundary2 + "--").append(LINE_FEED);
	            writer.flush();
	            writer.close();	
	            
	            wr.close();
	             
	            
	            // An IOException on the first status read triggers exactly one more attempt; if
	            // that also throws, the outer catch records the failure.
	            try {
	            	responseCode = httpClient2.getResponseCode();
	            }
	            catch (IOException E) {
	            	responseCode = httpClient2.getResponseCode();
	            }
	            
	            response = null;
	            
	        	//Read the response
				{
					
					BufferedReader in = null;
					
					// Status 200 reads the input stream; other statuses try the error stream and
					// fall back to the input stream.
					if (responseCode == HttpURLConnection.HTTP_OK) {
						InputStream is = httpClient2.getInputStream();						
						in = new BufferedReader(new InputStreamReader(is));						
					}
					else {
					
						try {
							InputStream is = httpClient2.getErrorStream();
							in = new BufferedReader(new InputStreamReader(is));
							Log.d(LOG_TAG,"Open ErrorStream - succ!",5);
						}
						catch (Exception E) {
								
							InputStream is = httpClient2.getInputStream();
							in = new BufferedReader(new InputStreamReader(is));							
						}
					}
					
					String inputLine;
					StringBuilder sResponse = new StringBuilder();

					while ((inputLine = in.readLine()) != null){
						sResponse.append(inputLine + "\n");
					}

					response = sResponse.toString();					
				}								
	        }
	        catch (Exception E) {
	        	ErrorLog.set(responseCode, E.getLocalizedMessage(), "", false, ErrorLog.TypeTask.REST_CLIENT);

	        	// Store the error message
	        	errorMessage = E.getLocalizedMessage();
				Log.e(LOG_TAG, "ExecuteRequest; PM10: "+ errorMessage);
				Log.i(LOG_TAG, "ExecuteRequest; responseCode: "+ responseCode + "; PUT_MULTIPART_METHOD", 3);				
	        }
			finally {				
				try {
					httpClient2.disconnect();
				}
				catch (Exception E){
					// Store the error message
					ErrorLog.set(responseCode, E.getLocalizedMessage(), "", false, ErrorLog.TypeTask.REST_CLIENT);
					
					errorMessage = E.getLocalizedMessage();
					Log.e(LOG_TAG, "ExecuteRequest; PM10: "+ errorMessage);
					Log.i(LOG_TAG, "ExecuteRequest; responseCode: "+ responseCode + "; PUT_MULTIPART_METHOD", 3);					
				}
			}
			
			break;						
        }
		}
	}
	
	/**
	 * Stores the response headers in headerFieldsMap, then appends the name=value part of every
	 * Set-Cookie value to cookieList. The header-name test ignores case, and the null key that
	 * HttpURLConnection uses for the status line never matches it.
	 */
	private void getCookies(HttpURLConnection http) {
		
		// Calling getHeaderFields connects and waits for the response headers, so the request body
		// must be complete before this call.
		headerFieldsMap = http.getHeaderFields();
		
		if(headerFieldsMap != null) {
			
			try {
				
				for (String header : headerFieldsMap.keySet()) {
					
					
					if ("Set-Cookie".equalsIgnoreCase(header)) {
						
						List<String> cookies = headerFieldsMap.get(header);
						
						for (String value : cookies) {
							
							// Fields are split on semicolons with optional following spaces;
							// fields[0] is always present, so a value of sid=abc; Path=/ stores
							// sid=abc.
							String[] fields = value.split(";\\s*");
							String cookieValue = fields[0];						

							for (int j = 1; j < fields.length; j++) {
								
								if (!"secure".equalsIgnoreCase(fields[j]) && fields[j].indexOf('=') > 0) {
									
									String[] f = fields[j].split("=");

									if ("expires".equalsIgnoreCase(f[0])) {
										String expires = f[1];
									} 
									else if ("domain".equalsIgnoreCase(f[0])) {
										String domain = f[1];
									} 
									else if ("path".equalsIgnoreCase(f[0])) {
										String path = f[1];
									}									
								}
							}	
							
							cookieList.add(cookieValue);
						}
					}
				}
			}
			catch (Exception E) {
				// An exception stops the scan of the remaining headers, but cookies added before
				// it stay in cookieList.
				Log.e(LOG_TAG,"Read Cookies; R5: "+E.getMessage());
			}
		}
	}
	
    private String convertStreamToString(InputStream is) {
		
		BufferedReader in = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
	    String line = null;
	    
	    try {
	        while ((line = in.readLine()) != null) {
	            sb.append(line+"\n");
	        }
	    } 
	    catch (IOException E) {
			Log.e(LOG_TAG, "ConvertStreamToString; E: "+E.getMessage(), 1);
	    } 
	    finally 
	    {
	        try {
	            is.close();
	        } 
	        catch (IOException E) {
				Log.e(LOG_TAG, "ConvertStreamToString; E: "+E.getMessage(), 1);
	        }
	    }
	    return sb.toString();
	}
}

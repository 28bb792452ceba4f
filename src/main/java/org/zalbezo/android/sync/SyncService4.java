/*
 * Runs one two-way sync of local data with a remote server as a started service. onStartCommand
 * checks the sync settings, the Wi-Fi rule and the app-wide running flag. It may first queue a
 * request that exchanges login and password for server-side identifiers, then writes the local
 * data to a JSON file and queues one of two upload tasks. The full task saves the reply to a cache
 * file; the incremental task reads the reply into a string. Either upload task hands the reply to
 * ParseJsonV4, deletes the outgoing file, clears the running flag, refreshes both widgets and
 * stops the service.
 */
package org.zalbezo.android.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MIME;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.zalbezo.android.App;
import org.zalbezo.android.R;
import org.zalbezo.android.utils.MD5;
import org.zalbezo.android.widget.Widget1x2;
import org.zalbezo.android.widget.Widget2x1;

/**
 * Inner task classes reach this instance's fullSync field, url(), broadcastLoad() and stopSelf(),
 * so their results and the service's lifetime are tied together.
 */
public class SyncService4 extends Service {

	/**
	 * Intent extra keys read in onStartCommand; SYNC_SITE_DELETE_ALL only takes effect when
	 * SYNC_SITE_FULL is also true, and SYNC_SITE_ALL is not read in this class.
	 */
	public static final String SYNC_SITE_FULL = "synchsitefull";
	public static final String SYNC_SITE_ALL = "synchsiteall";
	public static final String SYNC_SITE_DELETE_ALL = "synchsitedeleteall";
	
	private static final String TAG = "SyncService4";
	private static final String PARAMETER_NAME_LOGIN = "login";
	private static final String PARAMETER_NAME_PASSWORD = "password";
	private static final String PARAMETER_NAME_DATE = "date";
	private static final String PARAMETER_DEVICE_ID = "device_id";
	private static final String PARAMETER_DATA = "data";
	private static final String URL = "https://wallet-sync.example/rest/synch_v4?body_data=1";
	private static final String URL_ZALBEZO_V4 = "https://wallet-sync.example/rest/synch_v4/";
	private static final String URL_ZALBEZO_V4_UUID = "https://wallet-sync.example/rest/synch_v4_uuid/";
	/**
	 * One upload task is created per accepted start, chosen by fullSync; the UUID task is created
	 * only when update_uuid_v4 is false.
	 */
	private RequestServerConnectToSiteString rsConnectToSiteString;
	private RequestServerConnectToSite rsConnectToSite;
	private RequestServerConnectToSiteUIID rsConnectToSiteUiid;
	/**
	 * Broadcast action used in two ways: with a boolean "load" extra from broadcastLoad, or with
	 * "show_progress" set to 1 from showProgress.
	 */
	public static final String LOAD_SYNC = "org.zalbezo.android.sync.LOAD_SYNC";

	/**
	 * Set in onStartCommand before the tasks are queued and read later in the upload tasks'
	 * doInBackground, where it is passed to ParseJsonV4.
	 */
	private boolean fullSync = false;

	/**
	 * Updates the App running flag and the broadcast together, so listeners and the start gate in
	 * onStartCommand see the same state; onStartCommand refuses new runs while the flag is true.
	 */
	private void broadcastLoad(boolean load) {
		App app =(App) getApplication();
		 Intent i = new Intent(SyncService4.LOAD_SYNC);
		 i.putExtra("load", load);
		 app.setRunSync(load);
         sendBroadcast(i);
		 
		
	}

	/**
	 * Lines are joined with no separators, so a two-line file "a" and "b" yields "ab"; on any read
	 * error it logs and returns an empty string. Only used here to log a saved reply.
	 */
	private String readFromFile(File file) {
		try {
			InputStream inputStream = new FileInputStream(file);
			InputStreamReader inputStreamReader = new InputStreamReader(
					inputStream);
			BufferedReader bufferedReader = new BufferedReader(
					inputStreamReader);
			String receiveString = "";
			StringBuilder stringBuilder = new StringBuilder();
			while ((receiveString = bufferedReader.readLine()) != null) {
				stringBuilder.append(receiveString);
			}
			inputStream.close();
			return stringBuilder.toString();
		} catch (FileNotFoundException e) {
			Log.e("login activity", "File not found: " + e.toString());
		} catch (IOException e) {
			Log.e("login activity", "Can not read file: " + e.toString());
		}
		return "";
	}

	/**
	 * The constant's URL on the server set in pr_sync_url (e.g. "http://10.0.2.2:8089/"); the
	 * constant itself when the setting is empty.
	 */
	private String url(String url) {
		// With an empty setting the constant is returned unchanged. Otherwise trailing slashes are
		// stripped from the setting and the constant's text from "rest/" onward is appended, so a
		// base ending in "//" gets exactly one slash before "rest/synch_v4_uuid/".
		String base = PreferenceManager.getDefaultSharedPreferences(App.getMyAppContext()).getString(App.getMyAppContext().getString(R.string.pr_sync_url), "").trim();
		return base.length() == 0 ? url : base.replaceAll("/+$", "") + "/" + url.substring(url.indexOf("rest/"));
	}

	/**
	 * Both widget sizes are refreshed after every upload task ends, whatever its result.
	 */
	private void updateWidgets() {
		Widget1x2.updateTheWidget();
		Widget2x1.updateTheWidget();
	}

	/**
	 * Incremental upload: the reply is kept in memory as a string and parsed from there.
	 */
	class RequestServerConnectToSiteString extends
			AsyncTask<String, String, String> {

		File fileOutJson;
		String date = "";
		String phone_number = "";
		private String strJson = "";
		private String strLogin = "";
		private String strPassword = "";
		private String scriptURL = "";

		public RequestServerConnectToSiteString(String login, String password,
				String date, String phone_number, File file) {
			this.strLogin = login;
			this.strPassword = password;
			this.date = date;
			this.phone_number = phone_number;
			this.fileOutJson = file;
			Log.e("RSConToSiteString", "fileOutJson exists: " + fileOutJson.exists());
		}

		/**
		 * Posts the credentials, date, device id and the JSON file as one multipart request and
		 * returns the reply body. Any status other than 200 or 424, or any failure, leaves the
		 * result empty, which is turned into "{}" at the end.
		 */
		private String connectToSiteString(String login, String password,
				String date, String phone_number, File fileOutJson) {

			String strTotal = "";
			try {
				HttpClient httpclient = new DefaultHttpClient();
				httpclient = getHttpsClient(httpclient);
				HttpPost httppost = new HttpPost(url(URL));
				HttpResponse httpResponse;

				HttpParams httpParameters = httpclient.getParams();
				httpParameters.setParameter(
						CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
				// Set the timeout in milliseconds until a connection is
				// established.
				// The default value is zero, that means the timeout is not
				// used.
				int timeoutConnection = 100 * 60 * 1000;
				// 100 * 60 * 1000 is 6,000,000 ms, that is 100 minutes, used for both the connect
				// and the read timeout.
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						timeoutConnection);
				// Set the default socket timeout (SO_TIMEOUT)
				// in milliseconds which is the timeout for waiting for data.
				int timeoutSocket = 100 * 60 * 1000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

				ContentType contentType = ContentType.create("text/plain",
						"UTF-8");
				// Browser-compatible multipart with UTF-8: four text parts as text/plain, then the
				// JSON file streamed as the binary part "data".
				MultipartEntityBuilder builder = MultipartEntityBuilder.create();
				builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
				builder.setCharset(MIME.UTF8_CHARSET);
				builder.addTextBody(PARAMETER_NAME_LOGIN, login, contentType);
				builder.addTextBody(PARAMETER_NAME_PASSWORD, password,
						contentType);
				builder.addTextBody(PARAMETER_NAME_DATE, date, contentType);
				builder.addTextBody(PARAMETER_DEVICE_ID, phone_number,
						contentType);
				builder.addBinaryBody(PARAMETER_DATA, new FileInputStream(
						fileOutJson));
				HttpEntity entity = builder.build();
				httppost.setEntity(entity);

				httpResponse = httpclient.execute(httppost);
				int statusCode = httpResponse.getStatusLine().getStatusCode();
				Log.e("RSConnectToSiteString", "statusCode: " + statusCode);
				// Both 200 and 424 carry a body that is read and parsed.
				if (statusCode == 200  || statusCode == 424) {
					// Get hold of the response entity
					HttpEntity httpEntity = httpResponse.getEntity();
					// Clearing update_uuid_v4 makes the next accepted start queue the UUID request
					// again and force a full sync.
					if (statusCode == 424){
						SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(App.getMyAppContext());
						settings.edit().putBoolean("update_uuid_v4", false).commit();
					}

					// Getting response to String
					try {
						 BufferedReader reader = new BufferedReader(
								 new InputStreamReader(httpEntity.getContent()));
							
							String line;
							while ((line = reader.readLine()) != null) {
								strTotal = strTotal + line;
							}
					} catch (IOException e) {
						Log.e("RSConnectToSiteString", "ERROR2 :" + e.getMessage());
						e.printStackTrace();
						strTotal = "";
					}
				} else if(statusCode == 403){
					// A 403 is treated as a login failure and shown as a dialog activity; the
					// reply is not read, so "{}" is parsed.
					showMessageConnectToast(App.getMyAppContext().getString(R.string.login_failed));
				}

				Log.e("RSConnectToSiteString", "CODE :" + statusCode);
			} catch (Exception e) {
				 Log.e("RSConnectToSiteString", e.getMessage());
				 e.printStackTrace();
			}
			// An empty body becomes "{}" so ParseJsonV4 always receives a JSON object text.
			if (strTotal == null  ||  strTotal.length() <= 0 )
				return "{}";
			else
				return strTotal;
		}
		
		@Override
		protected String doInBackground(String... f_url) {
			try {
				strJson = connectToSiteString(strLogin, strPassword, date,
						phone_number, fileOutJson);
				Log.d("SyncService4", "strJson: " + strJson);
				Log.e("ConnectToSite", "---------- PARSE DATA -------------");
				new ParseJsonV4(strJson, App.getMyAppContext(), fullSync,
						strLogin).parse();

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onProgressUpdate(String... progress) {
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Built from the login, date and device id but used only in the debug log line below.
			scriptURL = URL_ZALBEZO_V4 + "?" + PARAMETER_NAME_LOGIN + "="
					+ strLogin + "&" + PARAMETER_NAME_DATE + "=" + date
					+ "&" + PARAMETER_DEVICE_ID + "=" + phone_number;
			Log.d("SyncService4", "scriptURL: " + scriptURL);
		}

		@Override
		protected void onPostExecute(String id_news) {
			try {
				fileOutJson.delete();
			} catch (Exception e) {
			}
			
			broadcastLoad(false);
			updateWidgets();
			SyncService4.this.stopSelf();
		}
	}

	/**
	 * Full upload: same request as the string task, but the reply is written to a cache file and
	 * parsed from that file.
	 */
	class RequestServerConnectToSite extends
			AsyncTask<String, String, String> {

		private String strLogin = "";
		private String strPassword = "";
		private String date = "";
		private String phone_number = "";
		private File file = null;
		private File fileOutJson;
		private String scriptURL = "";

		public RequestServerConnectToSite(String login, String password,
				String date, String phone_number, File file) {
			this.strLogin = login;
			this.strPassword = password;
			this.date = date;
			this.phone_number = phone_number;
			this.fileOutJson = file;
			Log.e("-=RSConnectToSite=-", "fileOutJson exists: " + fileOutJson.exists());
			
		}

		/**
		 * Returns the saved reply file, or null when there is nothing to parse.
		 */
		private File connectToSite(String login, String password, String date,
				String phone_number, File fileOutJson) {
			
			
			FileOutputStream fOut = null;
			File fileIn = null;
			try {
				
				HttpClient httpclient = new DefaultHttpClient();

				httpclient = getHttpsClient(httpclient);

				HttpPost httppost = new HttpPost(url(URL));

				HttpResponse httpResponse;
				
				HttpParams httpParameters = httpclient.getParams();
				httpParameters.setParameter(
						CoreProtocolPNames.PROTOCOL_VERSION,
						HttpVersion.HTTP_1_1);

				int timeoutConnection = 100 * 60 * 1000;
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						timeoutConnection);
				// Set the default socket timeout (SO_TIMEOUT)
				// in milliseconds which is the timeout for waiting for data.
				int timeoutSocket = 100 * 60 * 1000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

				ContentType contentType = ContentType.create("text/plain",
						"UTF-8");
				
				MultipartEntityBuilder builder = MultipartEntityBuilder.create();
				builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
				builder.setCharset(MIME.UTF8_CHARSET);
				builder.addTextBody(PARAMETER_NAME_LOGIN, login, contentType);
				builder.addTextBody(PARAMETER_NAME_PASSWORD, password,
						contentType);
				builder.addTextBody(PARAMETER_NAME_DATE, date, contentType);
				builder.addTextBody(PARAMETER_DEVICE_ID, phone_number,
						contentType);
				builder.addBinaryBody(PARAMETER_DATA, new FileInputStream(
						fileOutJson));
				HttpEntity entity = builder.build();
				httppost.setEntity(entity);
				httpResponse = httpclient.execute(httppost);
				InputStream content = null;
				int statusCode = httpResponse.getStatusLine().getStatusCode();
				
				
				Log.e("-=RSConnectToSite=-", "statusCode :" + statusCode);
				if (statusCode == 200  || statusCode == 424) {
					HttpEntity httpEntity = httpResponse.getEntity();
					
					if (statusCode == 424){
						SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(App.getMyAppContext());
						settings.edit().putBoolean("update_uuid_v4", false).commit();
					}

					// Save the response body to a file in the cache directory
					try {
						content = httpEntity.getContent();

						String path;
						// A random upper-case UUID in the name gives each reply its own file in
						// the cache directory.
						fileIn = new File(App.getMyAppContext().getCacheDir(), "in_" + UUID.randomUUID().toString().toUpperCase() + ".json");
						path = fileIn.getAbsolutePath();
						fOut = new FileOutputStream(fileIn);
						
						Log.e("-=RSConnectToSite=-","PATH :" + path);

						int read = 0;
						byte[] bytes = new byte[1024];

						// Copies the body in chunks of up to 1024 bytes, writing only the count
						// read each time.
						while ((read = content.read(bytes)) != -1) {
							fOut.write(bytes, 0, read);
						}
					} catch (IOException e) {
						Log.e("-=RSConnectToSite=-", "ERROR2 :" + e.getMessage());
						e.printStackTrace();
						// A partly written file is deleted and the result reset to null, so a
						// truncated reply is never parsed.
						if (fileIn != null)
							fileIn.delete();
						fileIn = null;
					} finally {
						try {
							if (fOut != null) {
								fOut.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					// Reads the whole saved reply back into one string just to log it.
					if (fileIn != null)
						Log.e("-=RSConnectToSite=-", "strFile :" + readFromFile(fileIn));
				} else if(statusCode == 403){
					showMessageConnectToast(App.getMyAppContext().getString(R.string.login_failed));
				}
				
				Log.e("-=RSConnectToSite=-", "CODE :" + statusCode);
			} catch (Exception e) {
				Log.e("-=RSConnectToSite=-", e.getMessage());
				e.printStackTrace();
			}
			// Returns null when the status is not 200 or 424, or when the request failed before
			// the reply was fully saved. doInBackground then skips parsing.
			return fileIn;
		}
		@Override
		protected String doInBackground(String... f_url) {
			try {
				file = connectToSite(strLogin, strPassword, date, phone_number,
						fileOutJson);
				Log.e("ConnectToSite", "---------- PARSE DATA -------------");
				// Skips parsing when connectToSite returned null.
				if (file != null)
					new ParseJsonV4(file, App.getMyAppContext(), fullSync,
							strLogin).parse();

			} catch (Exception e) {
				e.printStackTrace();
			} 
			return null;
		}

		protected void onProgressUpdate(String... progress) {
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Holds the raw constant, not the url() result actually posted to; only logged.
			scriptURL = URL;
			Log.d("-=RSConnectToSite=-", "scriptURL: " + scriptURL);
		}

		@Override
		protected void onPostExecute(String id_news) {
			try {
				fileOutJson.delete();
			} catch (Exception e) {
			}
			
			broadcastLoad(false);
			updateWidgets();
			SyncService4.this.stopSelf();
		}
	}

	/**
	 * Posts the login and password as a form body to the UUID endpoint and hands a non-empty reply
	 * to ParseJsonUUIDV4.
	 */
	class RequestServerConnectToSiteUIID extends
	AsyncTask<String, String, String> {

		private int timeout=60000;
		private String strLogin = "";
		private String strPassword = "";
		private String scriptURL = "";
		private String requestParameters= "";
		private String responseStr = "";

		public RequestServerConnectToSiteUIID(String login, String password
			
				) {
			this.strLogin = login;
			this.strPassword = password;
			
			
		}

		/**
		 * Uses HttpURLConnection instead of the Apache client; the request body is written after
		 * connect() and the status is read once the output is closed.
		 */
		private void sendPost() { 
			HttpURLConnection connection = null;
			
			 try {
			 
				 URL url = new URL(scriptURL);
				 connection = (HttpURLConnection)url.openConnection();
		            connection.setRequestMethod("POST");
		            connection.setRequestProperty("User-Agent", "Android");
		            connection.setInstanceFollowRedirects(true);
		            
		            //Send request
	
		            connection.setRequestProperty("charset", "utf-8");
		            connection.setDoOutput(true);
		            connection.setDoInput(true);  

		            // 60000 ms, one minute, for both connecting and reading.
		            connection.setConnectTimeout(timeout);
		            connection.setReadTimeout(timeout);
		            
		            connection.connect();
		            		
		            
		            
		            DataOutputStream output = new DataOutputStream(
		            		connection.getOutputStream());
		           
		            
		            
		            // writeBytes keeps only the low byte of each char, which fits here because the
		            // body was URL-encoded into ASCII in onPreExecute.
		            output.writeBytes(requestParameters);
		            output.flush();
		            output.close(); 
		            
		            int statusCode = connection.getResponseCode();
		            Log.i(TAG, "rsUiid; statusCode = " + statusCode);
		            // As in the upload tasks, 424 clears update_uuid_v4 and its body is still
		            // parsed.
		            if (statusCode == 200  || statusCode == 424) {
		            	if (statusCode == 424){
							SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(App.getMyAppContext());
							settings.edit().putBoolean("update_uuid_v4", false).commit();
						}
		            	try {
			   				BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		
			   		 
			   				String line;
			   				StringBuffer response = new StringBuffer(); 
			   				while((line = rd.readLine()) != null) {
			   					response.append(line);
			   				}
		
			   				rd.close();
			  
			   				responseStr = response.toString();
			   				
			   				Log.i(TAG, "rsUiid; responseStr = " + responseStr);
			   				// An empty reply is not passed to the parser.
			   				if(responseStr != null && responseStr.length() > 0){			  	 		
			   		 			new ParseJsonUUIDV4 (responseStr, App.getMyAppContext()).parse();
			   					
			   						
			   				}
			   				
			   			} catch (IOException e) {
			                Log.e(TAG,"rsUiid; ERROR2 :" + e.getMessage());
			                e.printStackTrace();
			    		}
		            } else if (statusCode == 403) {
		            	showMessageConnectToast(App.getMyAppContext().getString(R.string.login_failed));
		            }
		            
		            
		            
		        }
			 catch (MalformedURLException e) {
				 e.printStackTrace();
		        } catch (IOException e) {
		            e.printStackTrace();
		        }        
		}
		@Override
		protected String doInBackground(String... f_url) {
			try {
				sendPost();
			} catch (Exception e) {
				e.printStackTrace();
			} 
			return null;
		}

		protected void onProgressUpdate(String... progress) {
			
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The endpoint is resolved through url(), so the pr_sync_url setting also redirects
			// this request.
			scriptURL = url(URL_ZALBEZO_V4_UUID);
			try {
				// Each value is URL-encoded so characters such as "&" or "=" in the login cannot
				// break the form fields.
				requestParameters="login="+URLEncoder.encode(strLogin, "UTF-8")
						+"&password="+URLEncoder.encode(strPassword, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is a charset every Java platform must support, so this unencoded fallback
				// is reached only if that guarantee fails.
				requestParameters="login="+strLogin+"&password="+strPassword;
			}
			
			Log.d(TAG, "scriptURL: " + scriptURL);
		}

		@Override
		protected void onPostExecute(String id_news) {
			
			
			
			// The data task queued after this one stops the service when it ends; stopping here
			// would end the sync (onDestroy clears the running flag) while the data is still sent.
		}
	}

	/**
	 * Builds an HTTPS-capable client that shares the given client's connection manager and
	 * parameters; the upload tasks then set HTTP/1.1 and timeouts on the returned client's
	 * parameters.
	 */
	public HttpClient getHttpsClient(HttpClient client) {
		try {
			// Default system trust managers and standard hostname checks
			SSLContext sslContext = SSLContext.getInstance("TLS");
			// Null arguments make the context use the platform's default key managers, trust
			// managers and random source.
			sslContext.init(null, null, null);
			ExSSLSocketFactory sslSocketFactory = new ExSSLSocketFactory(
					sslContext);
			sslSocketFactory
					.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			ClientConnectionManager clientConnectionManager = client
					.getConnectionManager();
			SchemeRegistry schemeRegistry = clientConnectionManager
					.getSchemeRegistry();
			// Registers the factory for "https" on port 443 in the shared scheme registry,
			// replacing any earlier "https" entry.
			schemeRegistry
					.register(new Scheme("https", sslSocketFactory, 443));
			return new DefaultHttpClient(clientConnectionManager,
					client.getParams());
		} catch (Exception ex) {
			return null;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		
		return null;
	}

	/**
	 * Each accepted start sets the running flag, queues at most one UUID task and exactly one
	 * upload task; the upload task's onPostExecute clears the flag and stops the service. Rejected
	 * starts return at once.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		Log.d(TAG, "onStartCommand");
		String login = "";
		boolean delete_all = false;
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean pr_is_sync = sharedPrefs.getBoolean(getString(R.string.pr_is_sync), false);
        Log.d(TAG, "onStartCommand, pr_is_sync = " + pr_is_sync);
		App app =(App) getApplication();
		// A start is ignored while sync is disabled in settings or another run still holds the App
		// running flag.
		if(pr_is_sync && (app != null) && !app.isRunSync()){
        
			boolean onlySyncWiFi = sharedPrefs.getBoolean(getString(R.string.pr_sync_wifi), false);
            if(onlySyncWiFi){
            	WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        		// A missing SSID or a supplicant state other than COMPLETED counts as no Wi-Fi;
        		// the service stops before the running flag is set.
        		WifiInfo connection = wifiManager.getConnectionInfo();
        		//no connection at all
        		if (connection.getSSID() == null || connection.getSupplicantState() != SupplicantState.COMPLETED){
        			Log.d(TAG, "There is No WI-FI connection available!!!");
        		    stopSelf();
        		    return START_STICKY;
        		}
            }
		
			if(app != null)
				app.setCountError(0);
			// Marks the run as started; every later exit path is expected to clear this again.
			broadcastLoad(true);
			try {
				String password = "";
				SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(this);
				login = settings.getString(getString(R.string.pr_sync_login), "");
				// The stored password is hashed before sending, and the emptiness check below
				// applies to the hashed value.
				password = MD5.crypt(settings.getString(getString(R.string.pr_sync_password), ""));
				Boolean updateUUID_V4 = settings.getBoolean("update_uuid_v4",false);
				
				Log.d(TAG, "login = " + login
						+ "; updateUUID_V4 = " + updateUUID_V4);
				
				if (login.length() > 0 && password.length() > 0) {

 
					SynchDb helper = new SynchDb(this);
				
					
					// A start with no extras, such as a sticky restart with a null intent, leaves
					// fullSync as it is.
					if (intent != null && intent.getExtras() != null) {
						if (intent.getExtras().get(SYNC_SITE_FULL) != null
								&& intent.getExtras().getBoolean(
										SYNC_SITE_FULL) == true) {
							 if (intent.getExtras().get(SYNC_SITE_DELETE_ALL) != null
									&& intent.getExtras().getBoolean(
											SYNC_SITE_DELETE_ALL) == true) {

								 fullSync = true;
								 delete_all = true;
							 }
							fullSync = true;
						}
					}
					
					
					// Until a 200 reply to the UUID request leaves update_uuid_v4 unchanged, every
					// accepted start queues that request first and forces a full sync.
					if (!updateUUID_V4){
						showProgress();
						rsConnectToSiteUiid = new RequestServerConnectToSiteUIID(login, password);
						// Queued before the upload task, so with AsyncTask's default serial
						// executor the UUID reply is parsed before the data is sent.
						rsConnectToSiteUiid.execute();
						fullSync = true;
					}
					
					
					Log.d(TAG, "fullSync = " + fullSync);
					
					SimpleDateFormat format = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					// Incremental sync sends the last sync time, or "first_start" when there is
					// none.
					Date lastDate = helper.getLastDateSynch();
					String last_date = "first_start";

					
					if (!fullSync) {
						if (lastDate != null)
							last_date = format.format(lastDate);
						else
							last_date = "first_start";
					} else {
						if (lastDate != null) {
							// The deprecated Date constructor counts years from 1900 and months
							// from zero, so new Date(100, 1, 1) formats as 2000-02-01 00:00:00; a
							// full sync with no previous date keeps "first_start".
							last_date = format.format(new Date(100, 1, 1));
						}
					}
					showProgress();
					// The device id comes from settings; an empty string is sent when it was never
					// stored.
					String mPhoneNumber = settings.getString(getString(R.string.pr_device_id), "");
					Log.d(TAG, "mPhoneNumber = " +mPhoneNumber);

					if (mPhoneNumber == null)
						mPhoneNumber = "null";
					if (login == null)
						login = "";
					if (password == null)
						password = "";
					
					Log.e("SyncService4", "---------- START -------------");
					DataToJsonV4 as = new DataToJsonV4(this, fullSync, delete_all);
					// Writes the local data to a JSON file whose content depends on fullSync and
					// delete_all; the chosen upload task deletes it in onPostExecute.
					File fileIn = as.generateJson();
					Log.e("SyncService4", "---------- SEND DATA -----------");
					
					Log.e("SyncService4", "fileOutJson: " + fileIn.getAbsolutePath());
					// Full sync saves the reply to a file, incremental sync reads it into a
					// string; both post the same fields to the same endpoint.
					if (fullSync){
						rsConnectToSite = new RequestServerConnectToSite(login,
								password, last_date, mPhoneNumber, fileIn);
						rsConnectToSite.execute();
					} else {
						
						rsConnectToSiteString = new RequestServerConnectToSiteString(
								login, password, last_date, mPhoneNumber, fileIn);
						rsConnectToSiteString.execute();
					}

				} else {
					// Nothing to send without a login: end the run, or later starts are ignored.
					broadcastLoad(false);
					stopSelf();
				}
			} catch (Exception e) {
				Log.e("SyncService4", "ERROR1 :" + e.getMessage());
				// Clears the running flag so a later start can try again.
				broadcastLoad(false);
			} finally {
				Log.e("SyncService4", "finally load");
			}
		}
		// START_STICKY lets the system restart the service after it is killed, in which case the
		// intent is null.
		return START_STICKY;
	}

	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate");
	
	}

	/**
	 * Clears the running flag on any shutdown, including stopSelf from a finished upload task.
	 */
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		
		broadcastLoad(false);
	
	}

	/**
	 * Called from the tasks' background threads; it starts a dialog activity with
	 * FLAG_ACTIVITY_NEW_TASK, which a service context needs to launch an activity.
	 */
	public void showMessageConnectToast(String message) {
    	
        if(message!=null){
        	Intent i = new Intent(Intent.ACTION_MAIN);
        	i.setClass(this, VersionAlertDialog.class);
        	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	i.putExtra("message", message);
        	i.putExtra("type", "TYPE_SYNC_INTERNET_ERROR");
    		startActivity(i);
        }
    }
	
	/**
	 * Sends a LOAD_SYNC broadcast without the "load" extra, asking listeners to show progress; it
	 * fires twice when the UUID request is queued.
	 */
	public void showProgress() {
	    Intent intent = new Intent(SyncService4.LOAD_SYNC);
	    intent.putExtra("show_progress", 1);
	    sendBroadcast(intent);
	}
}

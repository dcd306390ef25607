/*
 * Looks up the device's country once through a public IP-geolocation endpoint, caches the result
 * in preferences and then calls loadJSON. Uploads crash reports as JSON, either from text passed
 * in or from a recent file under the crash directory. postContent filters and throttles a report,
 * and sendCrashV2 builds the payload. The upload then goes through Retrofit, or through
 * HttpURLConnection on a worker thread below API 22. Only a successful send saves the time and
 * deletes the file, so a failed report stays for a later onStart. The static lastCrash time and
 * the cached per-install id sID are shared across calls.
 */
package com.welrovan.smart.android.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.Utilities;
import com.welrovan.smart.android.utils.Hosts;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

public class Crash {
	/**
	 * Per-install id cached for the process lifetime; only set inside the synchronized getUserid.
	 */
	private static String sID = null;
	private static final String USER_FILE = "user.lock";
	/**
	 * A stored non-empty country code skips the network and goes straight to loadJSON. An empty
	 * stored value, e.g. from a response without "country", makes the next call look it up again.
	 */
	public static void checkCountry(Context context){
		// isRunning is set true below before the request, so while it stays true, repeat calls do
		// nothing.
		if(GameZopUtils.isRunning)return;
		SharedPreferences pref = context.getSharedPreferences("GameZop", Context.MODE_PRIVATE);
		String countryCode = pref.getString("countryCode","");
		if(countryCode!=null && !countryCode.isEmpty()){
			GameZopUtils.loadJSON(context);
			return;
		}
		// Offline or below API 22 returns without calling loadJSON at all, unlike every path after
		// the flag is set.
		if(Utilities.isNetworkAvailable(context)==false)return;
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP_MR1)return;
		GameZopUtils.isRunning = true;
		try{
			OkHttpClient client = new OkHttpClient.Builder()
					.addInterceptor(new UserAgentInterceptor())
					.build();
			Retrofit retrofit = new Retrofit.Builder()
					.baseUrl(Hosts.url(API.IPAPI))
					.client(client)
					.build();
			API apiService = retrofit.create(API.class);
			Call<ResponseBody> call = apiService.get();
			// Runs asynchronously. For {"country":"in"} it stores isIndia=true, countryCode "in"
			// and the whole JSON as userData. A non-2xx response or a failure still ends in
			// loadJSON.
			call.enqueue(new Callback<ResponseBody>() {
				@Override
				public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
					try{
						if (response.isSuccessful()){
							try {
								String result = response.body().string();
								try {
									JSONObject object = new JSONObject(result);
									String countryCode = object.optString("country", "");
									boolean isIndia = countryCode!=null && countryCode.equalsIgnoreCase("IN");
									pref.edit().putBoolean("isIndia",isIndia)
											.putString("userData",object.toString())
											.putString("countryCode",countryCode).apply();
								} catch (JSONException e) {
									e.printStackTrace();
								}catch (Exception e){
									e.printStackTrace();
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						GameZopUtils.loadJSON(context);
					}catch(Exception e){}
				}
				@Override
				public void onFailure(Call<ResponseBody> call, Throwable t) {
					GameZopUtils.loadJSON(context);
				}
			});
		}catch (Exception e){
			GameZopUtils.loadJSON(context);
		}
	}
	/**
	 * header() replaces any existing User-Agent rather than adding a second one, so every request
	 * through this client carries the fixed browser string.
	 */
	public static class UserAgentInterceptor implements Interceptor {
		@Override
		public okhttp3.Response intercept(Chain chain) throws IOException {
			final Request originalRequest = chain.request();
			final Request requestWithUserAgent = originalRequest.newBuilder()
					.header("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.12; rv:70.0) Gecko/20100101 Firefox/70.0")
					.build();
			return chain.proceed(requestWithUserAgent);
		}
	}
	/**
	 * Relative paths in the annotations resolve against the base URL handed to Retrofit, so get()
	 * on the IPAPI base requests its "json" path.
	 */
	public static interface API {
		String _URL_BASE = "http://www.reports.example/";
		String _URL_BASE_V2 = "https://api.reports.example:8443/";
		
		String IPAPI = "https://ipapi.co/";
		
		@FormUrlEncoded
		@POST("errorreporting/crashreport.php")
		Call<ResponseBody> sendCrash(@FieldMap HashMap<String, String> columns);
		
		@POST("cmm/api/v1/report")
		Call<ResponseBody> sendCrashV2(@Body RequestBody columns);
		
		@GET("banners/banner_v3.json")
		Call<ResponseBody> loadBanner();
		
		@GET("json")
		Call<ResponseBody> get();
	}
	/**
	 * Wall-clock millis of the last send attempt. 0 means it has not yet been loaded from the
	 * "crash" preferences key "time".
	 */
	private static long lastCrash = 0;
	/**
	 * Passes null text so postContent reads the file itself and applies the version filter.
	 */
	public static void onStart(Context context, File localPath) {
		final File crash = findLatestCrashFile(localPath);
		if (crash == null) return;
		Crash.postContent(context, null, crash);
	}
	/**
	 * Returns the first regular file, in listFiles order, modified under 36 h ago, which is not
	 * necessarily the newest. 36*3600*1000 = 129,600,000 ms still fits in an int. Any exception
	 * yields null.
	 */
	private static File findLatestCrashFile(File localPath) {
		final long time = System.currentTimeMillis();
		if (localPath.exists() && localPath.isDirectory()) {
			try {
				File[] files = localPath.listFiles();
				if (files != null) {
					for (File f : files) {
						// only crash files from the last 36 hours are reported
						if (f.isFile() && time - f.lastModified() < 36 * 3600 * 1000)
							return f;
					}
				}
			} catch (Exception e) {
			}
		}
		return null;
	}
	/**
	 * Sizes the buffer from available() and decodes as UTF-8. An IOException is printed and gives
	 * null.
	 */
	private static String readCrashFile(Context context, File crash) {
		if (crash == null) return null;
		try {
			InputStream is = new FileInputStream(crash.getAbsolutePath());
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			return new String(buffer, "UTF-8");
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return null;
	}
	private static String[] getSS(Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo inf = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			Signature[] sigs = inf.signatures;
			if (sigs.length > 0) {
				Signature sig = sigs[0];
				MessageDigest md = MessageDigest.getInstance("SHA");
				byte[] certificate = sig.toByteArray();
				md.update(certificate);
				String sha1 = new String(android.util.Base64.encode(md.digest(), 0));
				String ss = Integer.toString(sig.hashCode());
				return new String[]{ss, sha1};
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Text passed in directly, as from the exception handler, skips the file read and the version
	 * check.
	 */
	static void postContent(final Context context, String text, final File crash) {
		if (text == null || text.isEmpty()) {
			if (crash != null && crash.exists()) {
				text = readCrashFile(context, crash);
			}
			if (text == null || text.isEmpty()) {
				crash.delete();
				return;
			}
			// stored reports are only sent for the current app version
			if (!text.contains("Version: " + context.getString(R.string.version_name))) return;
		}
		// Loaded lazily so the throttle also spans process restarts.
		if (lastCrash == 0)
			lastCrash = context.getSharedPreferences("crash", Context.MODE_PRIVATE).getLong("time", 0);
		// Drops reports within 10 s of the last attempt. For example, lastCrash=100000 and
		// now=105000 gives 5000 < 10000, so it returns. lastCrash is set before sending, so a
		// failed attempt also opens the window.
		if (System.currentTimeMillis() - lastCrash < 10000) return;
		lastCrash = System.currentTimeMillis();
		sendCrashV2(context, crash, text);
	}
	private static void sendCrashLegacy(final Context context, final File crash, HashMap<String, String> map) {
		new Thread(() -> {
			StringBuilder result = new StringBuilder();
			try {
				boolean first = true;
				for (Map.Entry<String, String> entry : map.entrySet()) {
					if (first) first = false;
					else result.append('&');
					result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
					result.append('=');
					result.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
				}
				byte[] postDataBytes = result.toString().getBytes("UTF-8");
				URL url = new URL(Hosts.url(API._URL_BASE + "/errorreporting/crashreport.php"));
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
				conn.setDoOutput(true);
				conn.getOutputStream().write(postDataBytes);
				int resp = conn.getResponseCode();
				if (resp == HttpURLConnection.HTTP_OK) {
					BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					StringBuilder sb = new StringBuilder();
					String line;
					while ((line = in.readLine()) != null) {
						System.out.println(line);
						sb.append(line);
						sb.append("\n");
					}
					try {
						JSONObject jsonObject = new JSONObject(sb.toString());
						boolean error = jsonObject.optBoolean("error", true);
						if (!error) {
							lastCrash = System.currentTimeMillis();
							context.getSharedPreferences("crash", Context.MODE_PRIVATE).edit().putLong("time", lastCrash).apply();
							if (crash != null && crash.exists()) crash.delete();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
			}
		}).start();
	}
	/**
	 * PackageInfo failure aborts the report silently. updatetime stays "" unless lastUpdateTime is
	 * later than firstInstallTime. Both dates use Date.toString's default format.
	 */
	private static void sendCrashV2(final Context context, final File crash, String errorContent) {
		int appversion;
		String installtime;
		String updatetime;
		try{
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(),0);
			appversion = pi.versionCode;
			long installAt = pi.firstInstallTime;
			long updateAt = pi.lastUpdateTime;
			updatetime = "";
			if(installAt<updateAt){
				Date date = new Date(updateAt);
				updatetime = date.toString();
			}
			Date date = new Date(installAt);
			installtime = date.toString();
		}catch(Exception e){
			e.printStackTrace();
			return;
		}
		JSONObject body = new JSONObject();
		try{
			// getUserid may block briefly on file I/O the first time it runs in a process.
			body.put("userid",getUserid(context));
			body.put("installtime",installtime);
			body.put("updatetime",updatetime);
			body.put("appversion",""+appversion);
			body.put("androidversion",""+ Build.VERSION.RELEASE);
			body.put("device", Build.DEVICE);
			body.put("model",Build.MODEL);
			body.put("product",Build.PRODUCT);
			body.put("brand",Build.BRAND);
			body.put("apiversion",""+Build.VERSION.SDK_INT );
			body.put("locale",""+Locale.getDefault());
			body.put("errorcontent",errorContent);
		}catch(Exception e){
			e.printStackTrace();
			return;
		}
		// Below API 22 the same JSON body is posted from a plain thread instead of OkHttp.
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP_MR1){
			sendCrashLegacyV2(context,crash,body);
			return;
		}
		RequestBody requestBody;
		try{
			// OkHttp's create(String, MediaType) argument order. Any failure here drops the
			// report.
			requestBody = RequestBody.create(body.toString(),MediaType.parse("application/json; charset=utf-8"));
		}catch (Exception e){
			e.printStackTrace();
			return;
		}
		// Adds the user and keypass headers to every request this client makes.
		OkHttpClient client = new OkHttpClient.Builder()
				.addInterceptor(chain -> {
					Request original = chain.request();
					Request.Builder builder = original.newBuilder();
					builder.header("user", "YOUR_REPORT_USER");
					builder.header("keypass", "YOUR_REPORT_KEYPASS");
					return chain.proceed(builder.build());
				})
				.build();
		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(Hosts.url(API._URL_BASE_V2))
				.client(client)
				.build();
		API apiService = retrofit.create(API.class);
		Call<ResponseBody> call = apiService.sendCrashV2(requestBody);
		call.enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				// Only a 2xx stores the time and deletes the file. Other codes and onFailure keep
				// the file for a later onStart.
				if(response.isSuccessful()){
					lastCrash = System.currentTimeMillis();
					context.getSharedPreferences("crash", Context.MODE_PRIVATE).edit().putLong("time", lastCrash).apply();
					if (crash != null && crash.exists()) crash.delete();
				}
			}
			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				t.printStackTrace();
			}
		});
	}
	/**
	 * Same success handling as sendCrashV2, but only exactly 200 counts. Exceptions are printed
	 * and the file is kept.
	 */
	private static void sendCrashLegacyV2(final Context context, final File crash, JSONObject json) {
		new Thread(() -> {
			try {
				byte[] postDataBytes = json.toString().getBytes("UTF-8");
				// _URL_BASE_V2 already ends in "/", so the concatenation gives a single slash
				// before cmm.
				URL url = new URL(Hosts.url(API._URL_BASE_V2 + "cmm/api/v1/report"));
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("POST");
				conn.setRequestProperty("user", "YOUR_REPORT_USER");
				conn.setRequestProperty("keypass", "YOUR_REPORT_KEYPASS");
				conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
				conn.setDoOutput(true);
				conn.getOutputStream().write(postDataBytes);
				int resp = conn.getResponseCode();
				if (resp == HttpURLConnection.HTTP_OK) {
					lastCrash = System.currentTimeMillis();
					context.getSharedPreferences("crash", Context.MODE_PRIVATE).edit().putLong("time", lastCrash).apply();
					if (crash != null && crash.exists()) crash.delete();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
	}
	/**
	 * synchronized so concurrent first calls create and read one file. If creating or reading
	 * throws, the hex of the current millis is used; it is cached for this process only and never
	 * written, so the next launch tries the file again.
	 */
	public synchronized static String getUserid(Context context) {
		if (sID == null) {
			File installation = new File(context.getFilesDir(), USER_FILE);
			try {
				if (!installation.exists())
					writeInstallationFile(installation);
				sID = readInstallationFile(installation);
			} catch (Exception e) {
				e.printStackTrace();
				sID = Long.toHexString(System.currentTimeMillis());
			}
		}
		return sID;
	}
	/**
	 * Reads the whole file and decodes with the platform default charset.
	 */
	private static String readInstallationFile(File installation) throws IOException {
		RandomAccessFile f = new RandomAccessFile(installation, "r");
		byte[] bytes = new byte[(int) f.length()];
		f.readFully(bytes);
		f.close();
		return new String(bytes);
	}
	/**
	 * Writes a fresh random UUID (36 characters), overwriting any existing file.
	 */
	private static void writeInstallationFile(File installation) throws IOException {
		FileOutputStream out = new FileOutputStream(installation);
		String id = UUID.randomUUID().toString();
		out.write(id.getBytes());
		out.close();
	}
}

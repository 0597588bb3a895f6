/*
 * Runs one JSON request against the app server off the UI thread and passes the outcome to
 * callbacks that subclasses can override. doInBackground builds the URL from the first argument
 * and posts a second argument as a JSON body unless it is a TypeToken. It turns a success body
 * into an object, a 204 into null, and any failure into an Error. onPostExecute then sends an
 * Error to onError, which shows a toast by default, and anything else to onSuccess, but only while
 * the activity is still alive.
 */
package com.selsara.medicineguide.tool;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.selsara.medicineguide.Config;
import com.selsara.medicineguide.util.AndroidUtil;
import com.selsara.medicineguide.utils.JsonUtils;
import com.selsara.medicineguide.vo.Error;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.ParameterizedType;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * 服务器请求工具类
 *
 */
public class HttpRequestTask<T> extends AsyncTask<Object, Void, Object> {

	protected static final String TAG = "HttpRequestTask";

	protected Activity activity;

	/**
	 * Read once when the task is built, so a token saved after that is not sent; it is null when
	 * none is stored.
	 */
	private final String token;

	public HttpRequestTask(Activity activity) {
		this.activity = activity;
		token = activity.getSharedPreferences("config", Context.MODE_PRIVATE).getString("token", null);
	}

	@Override
	protected Object doInBackground(Object... parameters) {
		Object result;
		if (parameters.length < 1) {
			result = new Error(-1, "未传入请求信息");
		} else {
			HttpURLConnection conn = null;
			try {
				// The first argument is a path added to SERVER_PATH, e.g. "/user" gives
				// SERVER_PATH + "/user".
				URL url = new URL(Config.SERVER_PATH + parameters[0]);
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(12000);
				conn.setReadTimeout(16000);
				conn.setRequestProperty("X-Client-Version",
						"Android:" + AndroidUtil.getVersionName(activity));
				conn.setRequestProperty("X-Access-Token", token);
				// A second argument that is not a TypeToken becomes the request body and switches
				// the method to POST. Otherwise the default GET is used, so a call with (path,
				// typeToken) sends no body.
				if (parameters.length > 1 && !(parameters[1] instanceof TypeToken)) {
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type",
							"application/json; charset=UTF-8");
					OutputStream os = conn.getOutputStream();
					String data = JsonUtils.toJson(parameters[1]);
					os.write(data.getBytes());
					os.close();
				}
				int responseCode = conn.getResponseCode();
				if (responseCode == 200 || responseCode == 201
						|| responseCode == 202) {
					BufferedReader br = new BufferedReader(
							new InputStreamReader(conn.getInputStream()));
					StringBuffer sb = new StringBuffer();
					String lineData = null;
					while ((lineData = br.readLine()) != null) {
						sb.append(lineData);
					}
					// A TypeToken as the last argument names the result type, which lets a task
					// that is not subclassed decode generic types such as lists.
					if (parameters[parameters.length - 1] instanceof TypeToken) {
						result = JsonUtils.fromJson(sb.toString(),
								((TypeToken<?>) parameters[parameters.length - 1])
										.getType());
					} else {
						// T as the subclass gives it, such as new HttpRequestTask<User>(activity) {...}
						result = JsonUtils.fromJson(sb.toString(),
								((ParameterizedType) getClass().getGenericSuperclass())
										.getActualTypeArguments()[0]);
					}
				} else if (responseCode == 204) {
					result = null;
				} else {
					if (conn.getErrorStream() != null) {
						BufferedReader br = new BufferedReader(
								new InputStreamReader(conn.getErrorStream()));
						StringBuffer sb = new StringBuffer();
						String lineData = null;
						while ((lineData = br.readLine()) != null) {
							sb.append(lineData);
						}
						// The body of a failing response is read as JSON in the shape of Error; if
						// it is not, the JsonParseException is caught below.
						result = JsonUtils.fromJson(sb.toString(),
								Error.class);
					} else {
						result = new Error(-1, "请求失败，请稍候再试");
					}
				}
			} catch (JsonParseException e) {
				result = new Error(-1, "无法解析响应内容");
			} catch (ConnectException e) {
				result = new Error(-1, "连接失败，请检查网络");
			} catch (SocketTimeoutException e) {
				result = new Error(-1, "请求超时，请稍候重试");
			} catch (Exception e) {
				e.printStackTrace();
				result = new Error(-1, "请求失败，请稍候再试");
			} finally {
				conn.disconnect();
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(Object data) {
		// Callbacks are skipped once the activity is finishing or destroyed, so neither onSuccess
		// nor onError touches a screen that is gone.
		if (!activity.isFinishing() && !activity.isDestroyed()) {
			// A 204 reply arrives here as null and is treated as success.
			if (data == null) {
				onSuccess(null);
			} else if (data instanceof Error) {
				onError((Error) data);
			} else {
				onSuccess((T) data);
			}
		}
	}

	/**
	 * Does nothing by default; subclasses override it to use the decoded T.
	 */
	protected void onSuccess(T result) {
	}

	/**
	 * Subclasses can override this to replace the toast.
	 */
	protected void onError(Error error) {
		Toast.makeText(activity, error.getMessage(), Toast.LENGTH_SHORT).show();
	}
}

/*
 * Fetches the update record for a package and channel over HTTP GET and turns it into an
 * AppVerInfo, reporting failures through the static AppUpdate.result. getAppVerInfo builds the
 * query URL and calls getDataFromServer for the body. It then reads the ret code of the JSON
 * envelope and hands its appVerInfo string to Gson.
 */
package cn.talderio.net;

import android.util.Log;

import cn.talderio.entity.AppVerInfo;
import cn.talderio.utils.AppUpdate;
import cn.talderio.utils.TransformTool;

import com.google.gson.Gson;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NetApi {
	/**
	 * Returns null both on failure and when ret is not 1. Only a null body or a JSON error sets
	 * AppUpdate.result to 2, so a ret other than 1 leaves it unchanged.
	 */
	public static AppVerInfo getAppVerInfo(String updateUrl, String pgName, String channel) {
		AppVerInfo avi = null;
		try {
			String url = updateUrl + "?pgName=" + pgName + "&channel=" + channel;
			String updateResult = getDataFromServer(url, true);
			if (updateResult != null) {
				JSONObject jsonObject = new JSONObject(updateResult);
				int ret = jsonObject.getInt("ret");
				if (1 == ret) {
					Gson gson = new Gson();
					avi = gson.fromJson(jsonObject.getString("appVerInfo"), AppVerInfo.class);
				}
			} else {
				AppUpdate.result = 2;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			AppUpdate.result = 2;
		}
		return avi;
	}

	/**
	 * Returns the body only for 2xx responses; any other status or any exception gives null.
	 */
	public static String getDataFromServer(String url, boolean isDecodeUnicode) {
		String result = null;
		HttpGet httpGet;
		try {
			Log.i("NetSend", url);
			httpGet = new HttpGet(url);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(httpGet);
			int state = httpResponse.getStatusLine().getStatusCode();
			// Integer division maps the whole 2xx range to 2, e.g. 204/100 = 2, while 304/100 = 3.
			if ((state / 100) == 2) {
				result = EntityUtils.toString(httpResponse.getEntity());
				if (isDecodeUnicode) {
					result = TransformTool.decodeUnicode(result);
				}
				Log.i("NetReceive", result);
			}
			httpClient.getConnectionManager().shutdown();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

}

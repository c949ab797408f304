/*
 * Sends form-encoded POST requests and returns the response body as text, carrying session cookies
 * between calls. getMessage turns the parameter map into a URL-encoded body and sends it with a
 * Cookie header built from the static sessionId and the app's identifier. On HTTP 200 it reads the
 * Set-Cookie header to update those two values, then reads the body line by line. The shorter
 * overload supplies the app's default timeout.
 */
package com.norvelia.edushi.utils;

import com.norvelia.edushi.App;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public final class HttpUtil {
	public static final String ROOT_URL = "https://app.example/";
	public static final String POST = "POST";
	public static final String GET = "GET";
	/**
	 * 保存连接时所用的session_id
	 */
	public static String sessionId;

	/**
	 * 向指定 URL 发送POST方法的请求
	 * 
	 * @param url
	 *            发送请求的 URL
	 * @param params
	 *            请求参数键值对，将被编码为 name1=value1&name2=value2 的形式。
	 * @param outTime
	 *            最大超时时间，单位“秒”
	 * @return String 所代表远程资源的响应结果
	 * @throws IOException
	 * @throws SocketTimeoutException
	 */
	public static String getMessage(String url, Map<String, Object> params, int outTime) throws IOException,
			SocketTimeoutException {
		HttpURLConnection conn = null;
		String retStr = null;

		// 设置用户的请求参数
		String strParam = "";
		if (params != null && params.keySet().size() != 0) {
			StringBuffer sbParams = new StringBuffer();
			for (String key : params.keySet()) {
				// Each value is converted with toString and URL-encoded as UTF-8, while keys are
				// appended unchanged; for example {a=1, b=x y} builds "a=1&b=x+y&". Pair order
				// follows the map's key iteration.
				sbParams.append(key + "=").append(URLEncoder.encode(params.get(key).toString(), "UTF-8")).append("&");
			}
			// Drops the trailing '&'; the enclosing check ensures at least one pair, so the buffer
			// is never empty here.
			strParam = sbParams.substring(0, sbParams.length() - 1);
		}

		URL realUrl = new URL(url);
		try {
			conn = (HttpURLConnection) realUrl.openConnection();// 打开和URL之间的连接
			conn.setDoInput(true);
			conn.setDoOutput(true);// 设置是否向httpUrlConnection输出，对于post请求，参数要放在http正文内，因此需要设为true。默认情况下是false
			// outTime is in seconds and becomes milliseconds for both connect and read timeouts;
			// 10 gives 10000 ms.
			conn.setConnectTimeout(outTime * 1000); // 设置连接超时时间
			conn.setReadTimeout(outTime * 1000);
			conn.setRequestMethod(POST);// 首字母需要大写
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");// 设置请求头参数
			conn.setRequestProperty("Cookie", sessionId + "; " + App.getInstance().identifier + "; " + "path=/");
			conn.connect();

			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			// writeBytes sends one byte per char, which matches the ASCII produced by URL encoding
			// the values.
			out.writeBytes(strParam);

			// Any status other than 200 leaves retStr null, so callers receive null instead of an
			// exception.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				/*
				 * 保存sessionID和identifier
				 */
				if (conn.getHeaderField("Set-Cookie") != null && !conn.getHeaderField("Set-Cookie").equals("")) {
					String cookieStr = conn.getHeaderField("Set-Cookie");
					if (cookieStr.contains("PHPSESSID")) {
						// Keeps the text before the first ';', so "PHPSESSID=abc; path=/" becomes
						// "PHPSESSID=abc". The session cookie is checked first, so a header naming
						// both cookies updates only sessionId.
						sessionId = cookieStr.substring(0, cookieStr.indexOf(";"));
					} else if (cookieStr.contains("eds_identifier")) {
						// The identifier is stored only while the app holds none (null or empty),
						// so a later response never replaces it.
						if (App.getInstance().identifier != null) {
							if (App.getInstance().identifier.equals("")) {
								App.getInstance().setIdentifier(cookieStr.substring(0, cookieStr.indexOf(";")));
							}
						} else {
							App.getInstance().setIdentifier(cookieStr.substring(0, cookieStr.indexOf(";")));
						}
					}
				}

				InputStream is = conn.getInputStream();// 通过打开的连接读取输入流,获取返回
				BufferedReader buffer = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				StringBuffer sbContent = new StringBuffer();
				String inputLine = null;
				while ((inputLine = buffer.readLine()) != null) {
					// readLine strips line endings, so '\n' is appended to each line; a non-empty
					// result always ends with a newline.
					sbContent.append(inputLine + "\n");
				}
				retStr = sbContent.toString();
				buffer.close();
			}
		} finally {
			// Runs in finally so the connection is released whether reading finished or threw.
			conn.disconnect();
		}
		return retStr;
	}

	/**
	 * 以POST发送HTTP请求，超时时间为10秒
	 * 
	 * @param url
	 *            请求URL
	 * @param params
	 *            请求参数键值对
	 * @return 服务器响应数据
	 * @throws IOException
	 */
	public static String getMessage(String url, Map<String, Object> params) throws IOException, SocketTimeoutException {
		return getMessage(url, params, App.Attribute.HTTP_CONNECTION_TIME_OUT);
	}
}

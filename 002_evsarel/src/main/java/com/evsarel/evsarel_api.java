/*
 * Fetches device data from an HTTP API that signs each GET request with an MD5-derived token, and
 * enforces a minimum wait and a daily quota using values kept in user Preferences. read() first
 * asks validateSendCommand whether a call is allowed, which checks the stored last-send time and
 * tries count. If allowed, it builds the URL through getFullURL and calculateMD5 and feeds each
 * response line to processresponse. processresponse updates the counters, error fields and dp, and
 * saves the new send time and tries. Callers then read results through getErrorMessage, getData
 * and getTries.
 */
package com.evsarel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.prefs.Preferences;

public class evsarel_api {

	private static final String API_VERSION = "1.0";
	/**
	* evsarel api 地址
	*/
	private static final String api_server = System.getProperty("evsarel.api_server", "http://203.0.113.10/iot/api?");
	/**
	 * 版本，为1.0
	 */
	private static final String api_version = "1.0";
	/**
	 * API接口指令，当前为 read
	 */
	private static final String api_command = "read";
	/**
	 * API 参数信息，当前为00
	 */
	private static final String api_command_para = "00";

	/**
	* api提交的ccounter计数器，10进制随机数，取值范围0-65535
	*/
	private String ccounter;
	private String api_ACCESS_KEY;
	// 服务器计数器
	private String scounter;
	private String devid;
	/**
	 * Holds the data string from a 200 reply, an empty string after any other reply, and null
	 * before any reply.
	 */
	private String dp;
	/**
	 * 服务器返回每天可用的尝试
	 */
	private String tries;
	/* 
	 * evsarel api 发送频率，默认2分钟提交一次
	 */
	private String period;
	/**
	 * 反馈消息代码
	 */
	private String errorcode;
	/**
	 * 错误消息文本
	 */
	private String errormessage;
	
	/**
	 * Persistent node keyed by this class's package, so the last-send time and tries survive
	 * restarts and are shared by every instance under the same user.
	 */
	private Preferences pre;
	
	// server response JSON Key
	private static final String server_key_errorcode = "errorcode";
	private static final String server_key_errormessage = "errormsg";
	private static final String server_key_scounter = "scounter";
	private static final String server_key_tries = "tries";
	private static final String server_key_period = "period";
	private static final String server_key_dp = "dp";
	// Http Error code
	private static final String HTTP_RESPONSE_OK_200 = "200";
	private static final String HTTP_RESPONSE_WRONG_version_401 = "401";
	private static final String HTTP_RESPONSE_AUTH_FAIL_402 = "402";
	private static final String HTTP_RESPONSE_WRONG_DEVID_403 = "403";
	private static final String HTTP_RESPONSE_DEVICE_NOTEXIST_410 = "410";
	private static final String HTTP_RESPONSE_WRONG_cmd_405 = "405";
	private static final String HTTP_RESPONSE_WRONG_ccounter_406 = "406";
	private static final String HTTP_RESPONSE_NO_NEW_DATA_407 = "407";
	private static final String HTTP_RESPONSE_REATCH_MAX_TRY_408 = "408";
	private static final String HTTP_RESPONSE_API_DISABLED_409 = "409";
	private static final String HTTP_RESPONSE_UNKOWN_ERROR_404 = "404";
	// preference keys
	private static final String key_LastSend ="LASTSEND";
	private static final String key_tries = "APITRIES";
	
	public evsarel_api(String DeviceID, String access_key) {
		devid = DeviceID;
		api_ACCESS_KEY = access_key;
		period = "2"; // 默认2分钟，且当前apid不能修改
		// Math.random() is below 1, so the cast yields 0 to 65535; after the first reply the
		// counter becomes the server counter plus one.
		ccounter = String.valueOf((int) (Math.random() * 65536.0));
		pre = Preferences.userNodeForPackage(getClass());
	}
	

	/*
	 * return String will be: 
	 * 409. api disabled. has been disabled by server
	 * 408. the max com times for API has been reached!
	 * 407. wait for how much minutes to refresh!
	 * other than 200 return: error code from the server
	 */
	public String read() {
		// test before the prosessing.
		if (false == validateSendCommand()) {
			// No request is made; errorcode was set to 407 or 408 by the check.
			return errorcode;
		}

		HttpURLConnection conn = null;
		try {
			// default return error message.
			initErrorMessage(HTTP_RESPONSE_UNKOWN_ERROR_404,
					"Unknown Error!");
			// get full url.
			URL url = new URL(getFullURL());
			
			conn = (HttpURLConnection) url
					.openConnection();
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Accept", "application/json");

			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new RuntimeException("Failed : HTTP error code : "
						+ conn.getResponseCode());
			}

			try (BufferedReader br = new BufferedReader(new InputStreamReader(
					(conn.getInputStream())))) {

				String output;
				// Each line is parsed as its own JSON object, so with several lines the last one
				// decides the final fields.
				while ((output = br.readLine()) != null) {
					processresponse(output);
				}
			}
		} catch (Exception e) {

			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		
		return errorcode;
	}	
	
	public String getErrorMessage () {
		return errorcode +"--" + errormessage;	
	}
	
	public int getTries()
	{
		// tries is null until a reply has been parsed, and parseInt then throws
		// NumberFormatException.
		return  Integer.parseInt(tries);
	}
	private String getFullURL() {
		return api_server +"ver="+ api_version + "&cauth=" + calculateMD5()
				 +"&ccounter=" +ccounter + "&devid=" +devid
				 +  "&cmd=" + api_command + "&para="+ api_command_para;
	}

	private String calculateMD5() {
		// The server must hash the same fields in this order; ccounter here must equal the one
		// sent in the URL.
		String DataRaw = api_ACCESS_KEY 
				+api_version + ccounter + devid + api_command + api_command_para;
		try {
			MessageDigest m = MessageDigest.getInstance("MD5");
			m.update(DataRaw.getBytes("UTF8"));

			byte s[] = m.digest();
			String result = "";
			for (int i = 0; i < s.length; i++) {
				// Masking and ORing with 0xFFFFFF00 makes toHexString return eight digits, and
				// substring(6) keeps two zero-padded ones; byte 0x0A gives "ffffff0a", which
				// becomes "0a".
				result += Integer.toHexString((0x000000FF & s[i]) | 0xFFFFFF00)
						.substring(6);
			}
			// 中间16位
			result = result.substring(8, 24);

			return result;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	private void processresponse(String output) {

		JSONObject obj = JSON.parseObject(output);

		// the counter advances regardless of the error status
		scounter = obj.getString(server_key_scounter);
		errorcode = obj.getString(server_key_errorcode);

		errormessage = obj.getString(server_key_errormessage);
		tries = obj.getString(server_key_tries);
		// For example, scounter "41" makes the next ccounter "42"; a missing scounter throws, and
		// read catches it.
		ccounter = String.valueOf(Integer.parseInt(scounter) + 1);
		
		if (HTTP_RESPONSE_OK_200.equals(errorcode)) {
			// parsing and read the DPs.
			dp = obj.getString(server_key_dp);
		} else {
			// errorcode != 200, there will be no data come. 
			dp = "";
		}

		try {
			// Saved after every parsed reply, including error replies, so the wait window starts
			// from the last answered request.
			pre.put(key_LastSend, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			
			pre.put(key_tries, tries);
			pre.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	/*
	 * return true: No problem return false: forbidden access. and error code
	 * provided as return para.
	 */
	private boolean validateSendCommand() {
		// A default in the past makes a first run count as a new day.
		String lastTimeSend = pre.get(key_LastSend, "2020-01-01 01:01:01");

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String currentTime = sdf.format(new java.util.Date());

		String[] curr = currentTime.split(" ");

		String[] prev = lastTimeSend.split(" ");
		// Only the date parts are compared; on a new day both the quota check and the wait check
		// are skipped.
		if (curr[0].equals(prev[0]) == false) {
			// not the same day
			return true;
		}

		// check if all api tries has been used
		// 检测每天的 api 提交次数
		String lastTries = pre.get(key_tries, "150");
		if (0 == Integer.parseInt(lastTries)) {
			// errorcode = 408
			initErrorMessage(HTTP_RESPONSE_REATCH_MAX_TRY_408,
					"今天的API访问次数已经用完!");

			return false;
		}
		
		int secondsDiff = SecondsDiff(currentTime, lastTimeSend);
		// With period "2", more than 120 seconds must have passed.
		if (secondsDiff > (this.getMaxWaitMinutes() * 60 )) {
			return true;
		} else {
			// errorcode = 407;
			secondsDiff = getMaxWaitMinutes() - secondsDiff / 60;
			initErrorMessage(HTTP_RESPONSE_NO_NEW_DATA_407, 
						"没有新数据，请等待" +String.valueOf(secondsDiff) +"分钟后发送！");
			
			return false;
		}

	}

	public int getWaitTime() {
		
		// this is better to use a string smaller than current date
		String lastTimeSend = pre.get(key_LastSend, "2020-01-01 01:01:01");

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String currentTime = sdf.format(new java.util.Date());
		
		

		// For example, 30 seconds since the last send gives 120 - 30 = 90 seconds; a negative
		// result is clamped to 0.
		int TimeLeft = getMaxWaitMinutes() * 60 - SecondsDiff(currentTime, lastTimeSend);
		if (TimeLeft < 0) 
		{
			TimeLeft =0;
		}
		
		return TimeLeft;
		 
	}

	private void initErrorMessage(String code, String msg) {
		errorcode = code;
		errormessage = msg;
	}
	
	private int getMaxWaitMinutes() {
		return Integer.parseInt(period);
	}

	// difference sj1 - sj2 in seconds, 0 if either cannot be parsed
	public static int SecondsDiff(String sj1, String sj2)

	{
		SimpleDateFormat myFormatter = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		int seconds = 0;
		try {

			Date date = myFormatter.parse(sj1);
			Date mydate = myFormatter.parse(sj2);
			seconds = (int) ((date.getTime() - mydate.getTime()) / 1000);
		} catch (Exception e) {
			// If either date fails to parse, the result is 0, which validateSendCommand treats as
			// too soon.
			return 0;
		}

		return seconds;
	}

	public String getData() {
		return dp;
	}

	public String getVersion() {
		return API_VERSION;
	}


}

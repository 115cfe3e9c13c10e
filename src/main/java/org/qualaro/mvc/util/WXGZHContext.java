/*
 * Calls WeChat's official-account web OAuth endpoints by HTTP GET. getAccessToken trades an
 * authorization code plus the shared static APP_ID and APP_SECRET for a token reply. getUserInfo
 * passes that reply's access_token and openid to fetch the profile. Both credentials must be
 * assigned before the first call, and the base address is read from wx.api on every call.
 */
package org.qualaro.mvc.util;

import java.util.HashMap;
import java.util.Map;

import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

// 微信公众号网页授权
public class WXGZHContext {

	public static String APP_ID;
	public static String APP_SECRET;

	// 微信接口地址，可由系统属性 wx.api 指向其他地址
	private static String api() {
		return System.getProperty("wx.api", "https://api.weixin.qq.com");
	}

	// 用code换取网页授权access_token及openid
	public static Map<String, String> getAccessToken(String code) {
		Map<String, Object> paramMap = new HashMap<>();
		paramMap.put("appid", APP_ID);
		paramMap.put("secret", APP_SECRET);
		paramMap.put("code", code);
		paramMap.put("grant_type", "authorization_code");
		JSONObject json = JSONUtil.parseObj(HttpUtil.get(api() + "/sns/oauth2/access_token", paramMap));
		Map<String, String> map = new HashMap<>();
		// An error reply that carries errcode and errmsg comes back as ordinary map entries rather
		// than as an exception.
		for (String key : json.keySet()) {
			map.put(key, json.getStr(key));
		}
		return map;
	}

	// 拉取用户信息
	public static JSONObject getUserInfo(String access_token, String openid) {
		Map<String, Object> paramMap = new HashMap<>();
		paramMap.put("access_token", access_token);
		paramMap.put("openid", openid);
		paramMap.put("lang", "zh_CN");
		return JSONUtil.parseObj(HttpUtil.get(api() + "/sns/userinfo", paramMap));
	}

}

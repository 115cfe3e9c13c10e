/*
 * Fills in WeChat user details for requests to one configured servlet path. On that path it
 * exchanges the request's code for an access token and openid through WXGZHContext, fetches the
 * user profile, and stores the state, openid and profile JSON string as request attributes. init
 * must run first, because it loads the app credentials into WXGZHContext's static fields and sets
 * the path to match.
 */
package org.qualaro.mvc.util;

import cn.hutool.json.JSONObject;

import java.io.IOException;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class WxFilter implements Filter {

	private Logger logger = Logger.getLogger(WxFilter.class);
	/**
	 * Set from the IndexPath init parameter; if that is absent this stays null, path.equals(null)
	 * is false, and no request is handled.
	 */
	private String IndexPath;
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		// These are static, so they are shared across filter instances and the last init to run
		// wins.
		WXGZHContext.APP_ID = filterConfig.getInitParameter("APP_ID");
		WXGZHContext.APP_SECRET = filterConfig.getInitParameter("APP_SECRET");
		IndexPath = filterConfig.getInitParameter("IndexPath");		
	}

	@Override
	public void destroy() {
		
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest httprequest = (HttpServletRequest) request;
		String path = httprequest.getServletPath();
		logger.debug("过滤器请求地址>>>>>>>>>"+path);
		// On the configured entry page, exchange the OAuth code for the user's WeChat profile
		if(path.equals(IndexPath)){			
			String code = httprequest.getParameter("code");
			String state = httprequest.getParameter("state");
			logger.debug("state>>>>>>>"+state);
			httprequest.setAttribute("state", state);
			Map<String,String> accessTokenMap = WXGZHContext.getAccessToken(code);
			String access_token = accessTokenMap.get("access_token");
			String openid = accessTokenMap.get("openid");
			// The token itself is masked in the log; only whether it is null shows.
			logger.debug("access_token>>>>>>>"+(access_token == null ? null : "******"));
			logger.debug("openid>>>>>>>"+openid);
			httprequest.setAttribute("openid", openid);
			JSONObject userJson = WXGZHContext.getUserInfo(access_token, openid);
			System.out.println(userJson.toString());
			logger.debug("微信用户信息>>>>>>>>"+userJson.toString());
			httprequest.setAttribute("userJson", userJson.toString());			
		}
		// Reached for every request, matched or not, so later handlers can read the attributes set
		// above.
		chain.doFilter(request, response);
	}

}

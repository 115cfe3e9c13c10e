/*
 * Launches stubs/WxApiStub.java as a child JVM before the tests, on port it.wx.port with app id
 * wxappid and secret wxsecret, and destroys it afterwards. The tests load index.jsp with and
 * without a code and read the openid printed on the page. They therefore rely on the web app using
 * those same two credentials.
 */
package org.qualaro.mvc.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import cn.hutool.http.HttpUtil;

// Starts the WeChat API stand-in from stubs/ on the port that the pom hands to the web app as wx.api.
public class WxFilterIT {

	private static Process stub;

	@BeforeClass
	public static void startStub() throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Starting a single .java source file needs a JVM with source-file launch, and stderr is
		// merged so that a startup failure shows in the first line read.
		stub = new ProcessBuilder(java, "stubs/WxApiStub.java", System.getProperty("it.wx.port"), "wxappid", "wxsecret")
				.redirectErrorStream(true).start();
		// Blocks until the child prints its first line, so no test runs before the server is
		// listening.
		String line = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
		assertTrue(line, line != null && line.contains("listening"));
	}

	@AfterClass
	public static void stopStub() {
		stub.destroy();
	}

	private static String openid(String page) {
		// Captures the word characters between "openid: " and the next "<".
		Matcher matcher = Pattern.compile("openid: (\\w+)<").matcher(page);
		assertTrue(page, matcher.find());
		return matcher.group(1);
	}

	@Test
	public void entryPageShowsWeChatUser() {
		String page = HttpUtil.get(CoreDispatchServletIT.BASE + "/index.jsp?code=abc&state=1");
		assertTrue(page, page.contains("state: 1"));
		String openid = openid(page);
		assertTrue(page, page.contains("{\"openid\":\"" + openid + "\",\"nickname\":"));
		// The stub derives the openid from the code's hash, so abc gives the same openid again,
		// while xyz hashes differently and gives another.
		assertEquals(openid, openid(HttpUtil.get(CoreDispatchServletIT.BASE + "/index.jsp?code=abc")));
		assertNotEquals(openid, openid(HttpUtil.get(CoreDispatchServletIT.BASE + "/index.jsp?code=xyz")));
	}

	@Test
	public void entryPageWithoutCodeShowsErrcode() {
		// With no code the stub replies with errcode 41008, and the page is expected to show that
		// JSON.
		assertTrue(HttpUtil.get(CoreDispatchServletIT.BASE + "/index.jsp").contains("\"errcode\""));
	}

}

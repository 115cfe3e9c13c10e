/*
 * Integration tests that send HTTP requests through hutool to the running web app at BASE and
 * check what the book actions reply. They cover add's JSON body and CORS header, the error page
 * for a bad age, the rendered book list, and multipart upload. The upload test snapshots
 * src/main/webapp/upload before posting, and afterwards it inspects and deletes only the files
 * that were not there before. It therefore relies on the server writing into that same directory.
 */
package org.qualaro.mvc.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.http.HttpUtil;

// Runs against the web app that the jetty-maven-plugin starts before the integration tests.
public class CoreDispatchServletIT {

	static final String BASE = "http://127.0.0.1:" + System.getProperty("it.port") + "/mvc";

	@Test
	public void addAnswersJsonWithCorsHeaders() {
		HttpResponse response = HttpRequest.get(BASE + "/book/add.action?name=tom&age=20").execute();
		assertEquals("{\"goodsname\":\"花花世界\"}", response.body());
		assertEquals("*", response.header("Access-Control-Allow-Origin"));
		// without age the default value 18 is bound
		assertEquals("{\"goodsname\":\"花花世界\"}", HttpUtil.get(BASE + "/book/add.action?name=tom"));
	}

	@Test
	public void rejectedRequestEndsOnErrorPage() {
		// A non-numeric age is expected to end on the error page instead of the JSON reply.
		assertTrue(HttpUtil.get(BASE + "/book/add.action?age=abc").contains("请求出错了"));
	}

	@Test
	public void selectRendersBooklist() {
		String page = HttpUtil.get(BASE + "/book/select.action");
		assertTrue(page, page.contains("abcdef") && page.contains("123456") && page.contains("3.14"));
	}

	@Test
	public void uploadSavesNonEmptyFiles() throws Exception {
		File small = File.createTempFile("small", ".png");
		File big = File.createTempFile("big", ".jpg");
		File empty = File.createTempFile("empty", ".gif");
		File text = File.createTempFile("notes", ".txt");
		// empty stays at zero bytes, and the sizes 2 and 3 let the final check tell which source
		// each saved file came from.
		Files.write(small.toPath(), new byte[] { 1, 2 });
		Files.write(big.toPath(), new byte[] { 3, 4, 5 });
		Files.write(text.toPath(), new byte[] { 6 });
		File uploadDir = new File("src/main/webapp/upload");
		// list() gives null when the directory is missing, and then asList throws before any
		// request is sent.
		List<String> before = Arrays.asList(uploadDir.list());
		try {
			assertEquals("{\"status\":200}", HttpRequest.post(BASE + "/book/upload.action").form("bookName", "红楼梦")
					.form("bookPrice", "9.5").form("bookLogoSmall", small).form("bookLogoBig", big).execute().body());
			assertEquals("{\"status\":200}", HttpRequest.post(BASE + "/book/upload.action").form("bookName", "x")
					.form("bookPrice", "1").form("bookLogoSmall", empty).form("bookLogoBig", big).execute().body());
			// two logos with the same extension in one request are both kept
			assertEquals("{\"status\":200}", HttpRequest.post(BASE + "/book/upload.action").form("bookName", "y")
					.form("bookPrice", "2").form("bookLogoSmall", small).form("bookLogoBig", small).execute().body());
			// a file that is not an image is refused
			assertTrue(HttpRequest.post(BASE + "/book/upload.action").form("bookName", "z").form("bookPrice", "3")
					.form("bookLogoSmall", text).form("bookLogoBig", empty).execute().body().contains("请求出错了"));
			List<String> saved = new ArrayList<>();
			for (File file : uploadDir.listFiles()) {
				if (!before.contains(file.getName())) {
					// Each new file is reduced to its extension plus its length, so a 2-byte png
					// becomes .png2 whatever name the server generated.
					saved.add(file.getName().substring(file.getName().indexOf('.')) + file.length());
				}
			}
			// Sorting makes the comparison independent of the order in which the directory is
			// listed.
			Collections.sort(saved);
			// small three times and big twice are saved with their extension and content, the empty file is skipped
			assertEquals(Arrays.asList(".jpg3", ".jpg3", ".png2", ".png2", ".png2"), saved);
		} finally {
			// Runs even when an assertion fails, removing only the files absent from the snapshot
			// and then the temporary sources.
			for (File file : uploadDir.listFiles()) {
				if (!before.contains(file.getName())) {
					file.delete();
				}
			}
			small.delete();
			big.delete();
			empty.delete();
			text.delete();
		}
	}

}

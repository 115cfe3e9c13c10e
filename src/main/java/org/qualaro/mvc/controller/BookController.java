/*
 * Defines three request handlers under the "/book" prefix, which CoreDispatchServlet matches by
 * joining the class prefix with each method mapping, so "/add.action" answers "/book/add.action".
 * Each handler declares the request and response first, because the dispatcher always passes them
 * before the annotated parameters. The JSON handlers set the charset and content type and return a
 * String, which the dispatcher prints. The list handler returns a model whose entries become
 * request attributes for a JSP, and the upload handler stores image files under the web
 * application's "upload" directory.
 */
package org.qualaro.mvc.controller;

import java.io.File;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.qualaro.mvc.entity.ModelAndView;
import org.qualaro.mvc.entity.MultipartFile;
import org.qualaro.mvc.entity.YockMvcAnnotation.Controller;
import org.qualaro.mvc.entity.YockMvcAnnotation.RequestMapping;
import org.qualaro.mvc.entity.YockMvcAnnotation.RequestParam;
import org.qualaro.mvc.entity.YockMvcAnnotation.ResponseBody;
import org.qualaro.mvc.entity.YockMvcAnnotation.ResponseDispatch;
import org.qualaro.mvc.entity.YockMvcAnnotation.UploadFile;
import org.qualaro.mvc.entity.YockMvcException;

@Controller("/book")
public class BookController {

	@RequestMapping("/add.action")
	@ResponseBody
	public String add(HttpServletRequest request, HttpServletResponse response, @RequestParam(name = "name") String name,
			@RequestParam(name = "age", defaultValue = "18") int age) throws Exception {
		// age becomes 18 when the request omits it, because the dispatcher substitutes a non-empty
		// defaultValue before parsing; a missing name arrives as null.
		System.out.println("name is " + name);
		System.out.println("age is " + age);
		// These are set before the dispatcher obtains the writer to print the returned string,
		// since a charset set after the writer exists has no effect.
		response.setCharacterEncoding("utf-8");
		response.setContentType("text/json;charset=utf-8");
		return "{\"" + "goodsname" + "\":\"" + "花花世界" + "\"}";
	}

	@RequestMapping("/select.action")
	@ResponseDispatch("/WEB-INF/jsp/booklist.jsp")
	public ModelAndView select(HttpServletRequest request, HttpServletResponse response) throws Exception {
		System.out.println("查询书籍操作");
		ModelAndView modelView = new ModelAndView();
		modelView.addObject("book_name", "abcdef");
		modelView.addObject("test2", 123456);
		modelView.addObject("test3", 3.14);
		return modelView;
	}

	@RequestMapping("/upload.action")
	@UploadFile
	@ResponseBody
	public String test(HttpServletRequest request, HttpServletResponse response,
			@RequestParam(name = "bookName") String bookName, @RequestParam(name = "bookPrice") double bookPrice,
			@RequestParam(name = "bookLogoSmall") MultipartFile bookLogoSmall,
			@RequestParam(name = "bookLogoBig") MultipartFile bookLogoBig) throws Exception {

		System.out.println("bookName is " + bookName);
		System.out.println("bookPrice is " + bookPrice);
		System.out.println("bookLogoSmall is " + bookLogoSmall);
		System.out.println("bookLogoBig is " + bookLogoBig);

		// A file parameter is null when its field is absent or was sent empty. The small logo is
		// written before the big one is checked, so a rejected big logo still leaves the small one
		// saved.
		if (bookLogoSmall != null) {
			String pic1 = bookLogoSmall.getName();
			System.out.println("pic1 is " + pic1);
			String rootPath = request.getServletContext().getRealPath("upload");
			String newFilename = System.currentTimeMillis() + "_" + UUID.randomUUID() + imageSuffix(pic1);
			System.out.println("pic1 is " + newFilename);
			File file = new File(rootPath, newFilename);
			bookLogoSmall.transferTo(file);
		}
		if (bookLogoBig != null) {
			String pic2 = bookLogoBig.getName();
			System.out.println("pic2 is " + pic2);
			String rootPath = request.getServletContext().getRealPath("upload");
			String newFilename = System.currentTimeMillis() + "_" + UUID.randomUUID() + imageSuffix(pic2);
			System.out.println("pic2 is " + newFilename);
			File file = new File(rootPath, newFilename);
			bookLogoBig.transferTo(file);
		}

		response.setCharacterEncoding("utf-8");
		response.setContentType("text/json;charset=utf-8");
		return "{\"status\":200}";
	}

	// 取上传文件的扩展名，只接受图片，以免脚本等文件存到web目录下
	private String imageSuffix(String fileName) throws YockMvcException {
		// The pattern ignores case and must match the whole name, so "a.JPEG" passes and
		// "a.jpg.jsp" fails; the exception reaches the dispatcher wrapped by the reflective call
		// and ends on the error page.
		if (!fileName.matches("(?is).*\\.(png|jpe?g|gif|bmp|webp)")) {
			throw new YockMvcException("upload file must be an image: " + fileName);
		}
		// The suffix keeps its case and starts at the last dot, e.g. "photo.final.Jpg" gives
		// ".Jpg".
		return fileName.substring(fileName.lastIndexOf("."));
	}

}

/*
 * Front controller that routes every request to an annotated controller method by reflection. init
 * reads an XML file, named by the coreConfigFilePath init parameter, into a map from path to
 * mapping name and a map from mapping name to class name. service strips the context path from the
 * URI and resolves the class through both maps. executeController then finds the method whose
 * joined mappings equal that path, builds its arguments, invokes it on a cached instance, and
 * either prints a String or forwards a ModelAndView. Every failure is logged and forwarded to the
 * errorPage init parameter.
 */
package org.qualaro.mvc.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.qualaro.mvc.entity.ModelAndView;
import org.qualaro.mvc.entity.MultipartFile;
import org.qualaro.mvc.entity.YockMvcAnnotation.Controller;
import org.qualaro.mvc.entity.YockMvcAnnotation.RequestMapping;
import org.qualaro.mvc.entity.YockMvcAnnotation.RequestParam;
import org.qualaro.mvc.entity.YockMvcAnnotation.ResponseBody;
import org.qualaro.mvc.entity.YockMvcAnnotation.ResponseDispatch;
import org.qualaro.mvc.entity.YockMvcAnnotation.UploadFile;
import org.qualaro.mvc.entity.YockMvcException;

public class CoreDispatchServlet extends HttpServlet {

	private Logger logger = Logger.getLogger(CoreDispatchServlet.class);

	private static final long serialVersionUID = -1677735255714082291L;

	/**
	 * Maps a mapping name to a fully qualified controller class name, from <controller-class>;
	 * like mappingMap, it is filled only in init and only read afterwards.
	 */
	private Map<String, String> controllerClassMap = new HashMap<>();
	/**
	 * Maps a request path after context stripping, e.g. "/book/add.action", to a mapping name,
	 * from <controller-mappings>; a repeated path keeps the last entry.
	 */
	private Map<String, String> mappingMap = new HashMap<>();
	/**
	 * Holds one instance per controller class, created on first use and shared by all later
	 * requests, so controller fields are shared across concurrent requests.
	 */
	private Map<String, Object> controllerInstanceMap = new HashMap<>();

	private String encoding_globle = null;
	private String errorPage = null;
	private String allowOrigin = null;

	@Override
	public void init() throws ServletException {
		// Only a parse failure is caught, and it is rethrown as ServletException so the servlet
		// does not start. The config path is resolved by Class.getResourceAsStream, relative to
		// this class's package unless it begins with "/".
		try {
			// 1.读取yock_mvc配置文件
			String coreConfigFilePath = getServletConfig().getInitParameter("coreConfigFilePath");
			encoding_globle = getServletConfig().getInitParameter("encoding");
			errorPage = getServletConfig().getInitParameter("errorPage");
			allowOrigin = getServletConfig().getInitParameter("allowOrigin");

			// 创建XML解析器
			SAXReader saxReader = new SAXReader();
			// 获取dom对象
			Document dom = saxReader.read(CoreDispatchServlet.class.getResourceAsStream(coreConfigFilePath));
			// 获取根标签
			Element rootElement = dom.getRootElement();
			// 获取子标签<controller-class>
			Element controllerClassElement = rootElement.element("controller-class");
			// 获取所有的子标签
			List<Element> controllerList = controllerClassElement.elements();
			for (Element element : controllerList) {
				// 获取标签中对应的name属性值及className属性值
				String name = element.attributeValue("name");
				String className = element.attributeValue("className");
				// 将我们之后要用到的键值对存到Map中
				controllerClassMap.put(name, className);
			}
			Element controllerMappingElement = rootElement.element("controller-mappings");
			List<Element> mappingList = controllerMappingElement.elements();
			for (Element element : mappingList) {
				String name = element.attributeValue("name");
				String path = element.attributeValue("path");
				mappingMap.put(path, name);
			}

		} catch (DocumentException e) {
			String sOut = e.toString() + "\n";
			for (StackTraceElement s : e.getStackTrace()) {
				sOut += "\tat " + s + "\r\n";
			}
			logger.error(sOut);
			throw new ServletException(e);
		}
	}

	/**
	 * Every HTTP method is handled the same way. An unknown path, or a mapping name with no class,
	 * is forwarded to the error page.
	 */
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		// 获取请求路径地址，并对其进行处理
		String requestPath = request.getRequestURI();
		logger.debug("yock_mvc2>>>>>>>>>>>>>>>>请求地址：" + requestPath);
		// 获取到请求路径后，要将工程的目录前缀截取掉，因为在服务器部署后，请求地址里都包含工程的目录。
		// 例如： /project/order/select.action
		String[] urlStrArray = requestPath.split("/");

		// Example: context path "/project" splits into ["", "project"] (length 2), and
		// "/project/order/select.action" splits into ["", "project", "order", "select.action"], so
		// the segments from index 2 rebuild "/order/select.action". For the root context "", the
		// length is 1 and only the leading empty segment is skipped.
		int contextPathSegments = request.getContextPath().split("/").length;
		String urlStr = "/";
		for (int i = 0; i < urlStrArray.length; i++) {
			if (i >= contextPathSegments) {
				urlStr += urlStrArray[i];
				if (i != urlStrArray.length - 1) {
					urlStr += "/";
				}
			}
		}
		logger.debug("yock_mvc2>>>>>>>>>>>>>>>>处理地址：" + urlStr);
		String mappingName = mappingMap.get(urlStr);
		if (mappingName != null) {
			String className = controllerClassMap.get(mappingName);
			if (className != null) {
				logger.debug("yock_mvc2>>>>>>>>>>>>>>>>匹配到对应的类：" + className);
				executeController(request, response, className, urlStr);
			} else {
				// Throwing and catching at once lets this branch share logException's logging and
				// error-page forward.
				try {
					throw new YockMvcException(
							"not found property 'className',please config <controller-class>'s className");
				} catch (YockMvcException e) {
					logException(e, request, response);
				}
			}
		} else {
			try {
				throw new YockMvcException("not found property 'path',please config <controller-mappings>'s path");
			} catch (YockMvcException e) {
				logException(e, request, response);
			}
		}
	}

	/**
	 * Resolves and runs the handler for path on className. The listed checked failures and
	 * IllegalArgumentException end in logException.
	 */
	private void executeController(HttpServletRequest request, HttpServletResponse response, String className,
			String path) {

		try {
			Class clazz = Class.forName(className);
			boolean flagClazz = clazz.isAnnotationPresent(Controller.class);
			if (flagClazz) {
				// The encoding must be set before any parameter or multipart body is read, or it
				// does not apply to them.
				if (encoding_globle != null) {
					request.setCharacterEncoding(encoding_globle);
				}
				if (allowOrigin != null && allowOrigin.equals("true")) {
					response.setHeader("Access-Control-Allow-Origin", "*");
					response.setHeader("Access-Control-Allow-Credentials", "true");
					response.setHeader("Access-Control-Allow-Headers", "Origin, X-Requested-With, Content-Type, Accept");
					response.setHeader("Access-Control-Allow-Methods", "GET,POST");
				}

				Controller controller = (Controller) clazz.getAnnotation(Controller.class);
				String controllerValue = controller.value();
				// Matching is an exact string join: @Controller("/book") plus
				// @RequestMapping("/add.action") matches "/book/add.action", and the first
				// matching method found is used.
				Method[] methodArray = clazz.getDeclaredMethods();
				Method currentMethod = null;
				for (Method method : methodArray) {
					boolean flagMethod = method.isAnnotationPresent(RequestMapping.class);
					if (flagMethod) {
						RequestMapping requestMapping = method.getAnnotation(RequestMapping.class);
						String methodValue = requestMapping.value();
						if (path.equals(controllerValue + methodValue)) {
							currentMethod = method;
							break;
						}
					}
				}
				if (currentMethod != null) {
					logger.debug("yock_mvc2>>>>>>>>>>>>>>>>匹配到对应的方法：" + currentMethod.getName());
					Object instanceObj = null;
					synchronized (controllerInstanceMap) {
						if (controllerInstanceMap.get(clazz.getName()) == null) {
							instanceObj = clazz.newInstance();
							controllerInstanceMap.put(clazz.getName(), instanceObj);
						} else {
							instanceObj = controllerInstanceMap.get(clazz.getName());
						}
					}

					boolean isUploadFileMethod = currentMethod.isAnnotationPresent(UploadFile.class);
					List<FileItem> itemList = null;
					if (isUploadFileMethod) {
						// Parsing consumes the multipart body, so for @UploadFile methods every
						// parameter, plain fields included, is taken from itemList instead of
						// request.getParameter.
						FileItemFactory factory = new DiskFileItemFactory();
						ServletFileUpload sfUpload = new ServletFileUpload(factory);
						itemList = sfUpload.parseRequest(request);
					}

					Parameter[] parametersArray = currentMethod.getParameters();
					List<Object> paramList = new ArrayList<>();
					// Request and response always fill the first two argument slots, so a handler
					// must declare them first and in this order; parameters of those types are
					// skipped below.
					paramList.add(request);
					paramList.add(response);
					for (Parameter parameter : parametersArray) {
						boolean flagParam = parameter.isAnnotationPresent(RequestParam.class);
						if (HttpServletRequest.class.equals(parameter.getType())
								|| HttpServletResponse.class.equals(parameter.getType())) {
							continue;
						}
						if (flagParam) {
							if (isUploadFileMethod) {
								doUploadField(itemList, paramList, parameter);
							} else {
								RequestParam requestParam = parameter.getAnnotation(RequestParam.class);
								String paramValue = request.getParameter(requestParam.name());
								// An empty defaultValue means no default, so a missing field with
								// no default stays null.
								if (!requestParam.defaultValue().isEmpty()) {
									paramValue = paramValue == null ? requestParam.defaultValue() : paramValue;
								}
								// Conversion is by simple type name, and only String, int and
								// double are filled. A missing or malformed number makes parseInt
								// or parseDouble throw NumberFormatException, which is caught as
								// IllegalArgumentException.
								String paramTypeName = parameter.getType().getSimpleName();
								if (paramTypeName.equals("String")) {
									paramList.add(paramValue);
								} else if (paramTypeName.equals("int")) {
									paramList.add(Integer.parseInt(paramValue));
								} else if (paramTypeName.equals("double")) {
									paramList.add(Double.parseDouble(paramValue));
								}
							}
						} else {
							// Every argument other than request and response needs @RequestParam;
							// otherwise the call is abandoned before invoke.
							throw new YockMvcException("parameter don't have @RequestParam");
						}
					}
					// An exception thrown inside the handler arrives wrapped in
					// InvocationTargetException. A null passed to an int or double parameter makes
					// invoke throw IllegalArgumentException.
					Object returnValue = currentMethod.invoke(instanceObj, paramList.toArray());
					boolean isResponseBody = currentMethod.isAnnotationPresent(ResponseBody.class);
					boolean isResponseDispatch = currentMethod.isAnnotationPresent(ResponseDispatch.class);
					if (isResponseBody) {
						// The class check is exact, so the return must be a non-null String; it is
						// printed with whatever content type the handler set.
						if (returnValue != null && String.class.equals(returnValue.getClass())) {
							response.getWriter().print(returnValue);
						} else {
							throw new YockMvcException("@ResponseBody must return java.lang.String");
						}
					} else if (isResponseDispatch) {
						// Model entries become request attributes, then the request is forwarded
						// to the path in @ResponseDispatch. A method with neither response
						// annotation writes nothing after invoke.
						if (returnValue != null && ModelAndView.class.equals(returnValue.getClass())) {
							ModelAndView model = (ModelAndView) returnValue;
							Map<String, Object> map = model.getMap();
							Set<String> allKeys = map.keySet();
							for (String key : allKeys) {
								request.setAttribute(key, map.get(key));
							}
							ResponseDispatch responseDispatch = currentMethod.getAnnotation(ResponseDispatch.class);
							request.getRequestDispatcher(responseDispatch.value()).forward(request, response);
						} else {
							throw new YockMvcException("@ResponseDispatch must return ModelAndView");
						}
					}
				} else {
					throw new YockMvcException(className + " don't have " + path);
				}
			} else {
				throw new YockMvcException(className + " don't have @Controller annotation");
			}
		} catch (YockMvcException e) {
			logException(e, request, response);
		} catch (ClassNotFoundException e) {
			logException(e, request, response);
		} catch (InstantiationException e) {
			logException(e, request, response);
		} catch (IllegalAccessException e) {
			logException(e, request, response);
		} catch (IllegalArgumentException e) {
			logException(e, request, response);
		} catch (InvocationTargetException e) {
			logException(e, request, response);
		} catch (IOException e) {
			logException(e, request, response);
		} catch (ServletException e) {
			logException(e, request, response);
		} catch (FileUploadException e) {
			logException(e, request, response);
		}
	}

	/**
	 * Builds one string from the exception and its stack frames for a single log entry, then
	 * forwards to errorPage; if that forward fails, the failure is only printed to standard error.
	 */
	private void logException(Exception e, HttpServletRequest request, HttpServletResponse response) {
		String sOut = e.toString() + "\n";
		for (StackTraceElement s : e.getStackTrace()) {
			sOut += "\tat " + s + "\r\n";
		}
		logger.error(sOut);
		try {
			request.getRequestDispatcher(errorPage).forward(request, response);
		} catch (ServletException | IOException e1) {
			e1.printStackTrace();
		}
	}

	private void doUploadField(List<FileItem> itemList, List<Object> paramValueList, Parameter parameter)
			throws UnsupportedEncodingException {
		RequestParam requestParam = parameter.getAnnotation(RequestParam.class);
		String paramName = requestParam.name();
		int paramCount = paramValueList.size();
		if (MultipartFile.class.equals(parameter.getType())) {
			for (FileItem fileItem : itemList) {
				String name = fileItem.getFieldName();
				if (name.equals(paramName)) {
					// A file field submitted with no file has size 0 and becomes null, so handlers
					// test for null rather than for an empty file.
					if (fileItem.getSize() > 0) {
						MultipartFile multipart = new MultipartFile();
						multipart.setName(fileItem.getName());
						multipart.setFileItem(fileItem);
						paramValueList.add(multipart);
					} else {
						paramValueList.add(null);
					}
					break;
				}
			}
		} else {
			for (FileItem fileItem : itemList) {
				String name = fileItem.getFieldName();
				if (name.equals(paramName)) {
					// Plain form fields are always decoded as UTF-8 here, whatever the encoding
					// init parameter says, and defaultValue is not applied.
					String value = fileItem.getString("utf-8");
					String paramTypeName = parameter.getType().getSimpleName();
					if (paramTypeName.equals("String")) {
						paramValueList.add(value);
					} else if (paramTypeName.equals("int")) {
						paramValueList.add(Integer.parseInt(value));
					} else if (paramTypeName.equals("double")) {
						paramValueList.add(Double.parseDouble(value));
					}
					break;
				}
			}
		}
		// 请求中没有这个字段时传null，保持参数个数一致
		if (paramValueList.size() == paramCount) {
			paramValueList.add(null);
		}
	}

}

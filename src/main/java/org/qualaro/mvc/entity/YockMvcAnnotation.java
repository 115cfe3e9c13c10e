/*
 * Groups the runtime-retained annotations that CoreDispatchServlet reads by reflection. The class
 * prefix and method path are joined to match a request path, and parameter annotations name the
 * request field and an optional non-empty default. Method markers choose multipart parsing and
 * whether the return value is printed or forwarded.
 */
package org.qualaro.mvc.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public class YockMvcAnnotation {

	@Target(ElementType.TYPE)
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Controller {
		String value() default "";
	}

	@Target(ElementType.METHOD)
	@Retention(RetentionPolicy.RUNTIME)
	public @interface RequestMapping {
		String value();
	}

	@Target(ElementType.PARAMETER)
	@Retention(RetentionPolicy.RUNTIME)
	public @interface RequestParam {
		String name();

		String defaultValue() default "";
	}

	@Target(ElementType.METHOD)
	@Retention(RetentionPolicy.RUNTIME)
	public @interface ResponseBody {
	}

	@Target(ElementType.METHOD)
	@Retention(RetentionPolicy.RUNTIME)
	public @interface ResponseDispatch {
		String value();
	}

	@Target(ElementType.METHOD)
	@Retention(RetentionPolicy.RUNTIME)
	public @interface ResponseVoid {
	}

	@Target(ElementType.METHOD)
	@Retention(RetentionPolicy.RUNTIME)
	public @interface UploadFile {
	}

}

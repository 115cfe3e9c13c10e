/*
 * Calls MethodParameter's first public method by reflection, building its arguments from each
 * parameter's type the way the dispatcher does, then prints the list and invokes the method with
 * it.
 */
package org.qualaro.mvc.test;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.List;

import org.qualaro.mvc.entity.YockMvcAnnotation.RequestParam;

public class TestParameter {

	public static void main(String[] args)
			throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, InstantiationException {
		
		Class clazz = MethodParameter.class;
		Object instanceObj = clazz.newInstance();
		Method method = clazz.getMethods()[0];
		Parameter[] parametersArray = method.getParameters();
		List<Object> paramList = new ArrayList<>();
		paramList.add(null); // request
		paramList.add(null); // response
		// Request and response types match no branch, so they add nothing here; the two fixed
		// nulls already fill their slots, giving [null, null, "张三", 18, 3.14] for the five
		// parameters.
		for (Parameter parameter : parametersArray) {
			parameter.isAnnotationPresent(RequestParam.class);
			String paramTypeName = parameter.getType().getSimpleName();
			System.out.println(paramTypeName);
			if (paramTypeName.equals("String")) {
				paramList.add("张三");
			}
			else if (paramTypeName.equals("int")) {
				paramList.add(18);
			}
			else if (paramTypeName.equals("double")) {
				paramList.add(3.14);
			}
		}
		System.out.println("*******************************");
		for (Object object : paramList.toArray()) {
			System.out.println(object);
		}
		method.invoke(instanceObj, paramList.toArray());
	}

}

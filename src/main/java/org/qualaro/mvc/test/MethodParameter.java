/*
 * Sample target for TestParameter: its only declared method takes a request, a response, a String,
 * an int and a double, and prints the last three values.
 */
package org.qualaro.mvc.test;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.qualaro.mvc.entity.YockMvcAnnotation.RequestParam;

public class MethodParameter {
	public void add(HttpServletRequest request, HttpServletResponse response,
			@RequestParam(name = "name") String name, @RequestParam(defaultValue = "18", name = "age") int age,
			@RequestParam(defaultValue = "60", name = "score") double score) throws Exception {
		System.out.println(name);
		System.out.println(age);
		System.out.println(score);
	}

}

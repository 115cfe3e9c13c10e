/*
 * Collects named values that the dispatcher copies into request attributes before forwarding to a
 * view.
 */
package org.qualaro.mvc.entity;

import java.util.HashMap;
import java.util.Map;

public class ModelAndView {

	private Map<String, Object> map = new HashMap<>();

	public void addObject(String attributeName, Object attributeValue) {
		map.put(attributeName, attributeValue);
	}

	public Map<String, Object> getMap() {
		return map;
	}

}

package com.calvavik.plistparser;

import java.util.HashMap;
import java.util.Map;

/**
 * A plist <dict>: values by key. The getters return null for a missing key and fail the cast when
 * the value has another type.
 */
public class Dict extends PListObject {
	private static final long		serialVersionUID	= 1L;

	private Map<String, PListObject>	configMap;

	public Dict() {
		super();

		setType(PListObjectType.DICT);
		configMap = new HashMap<String, PListObject>();
	}

	public void putConfig(String key, PListObject value) {
		configMap.put(key, value);
	}

	public MyString getConfiguration(String key) {
		return (MyString) configMap.get(key);
	}

	public Array getConfigurationArray(String key) {
		return (Array) configMap.get(key);
	}
}

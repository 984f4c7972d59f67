/*
 * Callback through which native code sends JSON strings to engine targets.
 */
package com.galvivo.plugin;

public interface ICallEngine {
	void callEngine(String targetObject, String jsonParamString);
}

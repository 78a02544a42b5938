package com.ixlevia.photostudio.utils;

import java.util.List;

/**
 * Maps names to ids.
 */
public interface NameProvider {
	int getIdByName(String name);

	/**
	 * The names this provider can map to ids.
	 */
	List<String> getNames();
}

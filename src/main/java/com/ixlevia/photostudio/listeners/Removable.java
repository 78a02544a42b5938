package com.ixlevia.photostudio.listeners;

/**
 * Представляет удаляемый элемент
 *
 *
 */
public interface Removable {
	/**
	 * Удаление элемента
	 * @param id
	 * 			идентификатор элемента
	 */
	void remove(int id);
}

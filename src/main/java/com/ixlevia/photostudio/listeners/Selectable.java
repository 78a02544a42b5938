package com.ixlevia.photostudio.listeners;

/**
 * Обобщающий интерфейс для элементов, которые поддерживают возможность выбора.
 * 
 */
public interface Selectable {
	
	/**
	 * Выбор элемента
	 * 
	 * @param selectedId
	 * 			id выбранного элемента
	 */
	void select(int selectedId);
}

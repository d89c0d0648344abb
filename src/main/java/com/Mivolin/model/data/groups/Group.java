package com.Mivolin.model.data.groups;

/**
 * <pre>
 * Класс - объект "Группа каналов".
 * Группа имеет лист ID каналов, которые ее составляют.
 * 
 * </pre>
 */
public class Group extends GroupsInterface<Integer> {
	
	
}

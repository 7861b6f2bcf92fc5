/*
 * Element kinds; the type byte in an elements-list record is the ordinal, with Label as 0.
 */
package de.bririfen.flumos.configuration;

public enum ElementType {
	Label,
	Link, Divider, StringEdit, Password, Int8Edit, Int16Edit, Int32Edit, // 1 - 7
	Uint8Edit, Uint16Edit, Uint32Edit, DateEdit, TimeEdit, CheckBox, // 8-13
	List, ListItem, Send, Timer, FlashMask, // 14-18
}

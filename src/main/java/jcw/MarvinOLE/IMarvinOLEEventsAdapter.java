/*
 * Empty IMarvinOLEEvents implementation; subclasses override only the callbacks they need.
 */
package jcw.MarvinOLE;

public class IMarvinOLEEventsAdapter implements IMarvinOLEEvents{
	public void structureChanging(String name, int[] clsid){}
	public void structureChanged(){}
	public void closing(){}
}

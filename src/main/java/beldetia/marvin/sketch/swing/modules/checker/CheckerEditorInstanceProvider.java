/*
 * Supplies CheckerEditor instances by class name, creating each one by reflection through its
 * public no-argument constructor. Created editors are kept in a static map, so all callers asking
 * for the same class name share one instance.
 */
package beldetia.marvin.sketch.swing.modules.checker;

import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;
import beldetia.marvin.sketch.swing.checker.editor.CheckerEditor;
import beldetia.marvin.sketch.swing.modules.checker.editors.DefaultCheckerEditor;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public class CheckerEditorInstanceProvider {
	
	/**
	 * Maps editor class names to their created instances. Only successful creations are stored
	 * here.
	 */
	protected static Map<String, CheckerEditor> editorCache = new HashMap<String, CheckerEditor>();
	
	public static CheckerEditor getEditor(CheckerConfigurationItem item) {
		// An item with a null or empty editor class name gets no editor. A cache miss creates the
		// editor and stores it.
		if ((item.getEditorClassName() == null) || ("".equals(item.getEditorClassName()))) {
			return null;
		} else {
			CheckerEditor checkerEditor = editorCache.get(item.getEditorClassName());
			if (checkerEditor == null) {				
				checkerEditor = createAndCacheEditor(item.getEditorClassName());
			}
			return checkerEditor;
		}
	}
	
	public static CheckerEditor getDefaultEditor() {
		CheckerEditor checkerEditor = editorCache.get(DefaultCheckerEditor.class.getName());
		if (checkerEditor == null) {
			checkerEditor = createAndCacheEditor(DefaultCheckerEditor.class.getName());
		}
		return checkerEditor;
	}
	
	protected static CheckerEditor createAndCacheEditor(String editorClassName) {
		try {
			Object c = Class.forName(editorClassName).getConstructor().newInstance();
			// An object that is not a CheckerEditor yields null and is not cached.
			if (!(c instanceof CheckerEditor)) return null;
			else {
				editorCache.put(editorClassName, (CheckerEditor) c);
				return (CheckerEditor) c;
			}
		} catch (ClassNotFoundException x) {
			System.err.println("Class not found: " + editorClassName);
			return null;
		} catch (SecurityException e) {
			e.printStackTrace();
			return null;
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			return null;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return null;
		} catch (InstantiationException e) {
			e.printStackTrace();
			return null;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			return null;
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			return null;
		}
	}

}

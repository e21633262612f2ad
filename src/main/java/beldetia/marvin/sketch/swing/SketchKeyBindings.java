/*
 * Binds keystrokes on the sketch canvas to actions that drive a KeyboardInput, the molecule editor
 * and any focused text box. initKeyMap installs a SketchInputMap whose get checks a separate
 * text-box map first while the editor has a focused text box, then the canvas bindings, and sends
 * any other printable character to the generic "keytype" action. Most actions move the input's
 * cursor or edit its text, refresh the text box editor and call handleKeyType, which places the
 * resolved sketch mode at the pointer or repaints the typed string. Editing actions turn history
 * off during the change, then restore it and call historize once in a finally block. Shortcut
 * actions set a consumed flag, and the next "keytype" action clears it and drops its character.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.sketch.AbstractSelectSM;
import beldetia.marvin.sketch.AtomSM;
import beldetia.marvin.sketch.BondSM;
import beldetia.marvin.sketch.KeyboardInput;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.MoleculeSM;
import beldetia.marvin.sketch.SketchMode;
import beldetia.struc.DPoint3;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MTextBox;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * Class to handle the sketch panels key bindings, and modes there of.
 */

public class SketchKeyBindings implements java.io.Serializable {
	private static final long serialVersionUID = 1L;
	SketchCanvas sketchCanvas;
	SketchPanel sketchPanel;
	KeyboardInput keyboardInput;
	/**
	 * Refreshed through update() after cursor or text changes, but only while the editor has a
	 * focused text box.
	 */
	MObjectEditor textBoxEditor;
	/**
	 * The same object as textBoxEditor when that is a TextEditor; the bold and italic actions call
	 * it.
	 */
	TextEditor textEditor;
	/**
	 * Set by the clipboard, delete and page actions; read and cleared only by the "keytype"
	 * action.
	 */
	boolean consumed = false;
	/**
	 * Not attached to any component; SketchInputMap.get consults it ahead of the canvas bindings
	 * while a text box has focus.
	 */
	InputMap boxInputMap;

	/**
	 * Creates a new instance of SketchKeyBindings
	 */
	public SketchKeyBindings(SketchPanel sketchPanel, KeyboardInput keyboardInput, MObjectEditor editor) {
		this.sketchPanel = sketchPanel;
		// The canvas must be set before initKeyMap runs, because every binding is registered on
		// its input and action maps.
		sketchCanvas = sketchPanel.getCanvas();
		this.keyboardInput = keyboardInput;
		setTextBoxEditor(editor);
		initKeyMap();
	}


	/**
	 * Sets the TextBoxEditor and the TextEditor, if the editor is an instance of TextEditor.
	 */

	public void setTextBoxEditor(MObjectEditor editor) {
		textBoxEditor = editor;
		// When editor is not a TextEditor, textEditor keeps whatever value it held before, which
		// is null on first construction.
		if (textBoxEditor instanceof TextEditor) {
			textEditor = (TextEditor)textBoxEditor;
		}
	}	
	
	/**
	 * The body is empty, so none of the print calls in the actions has any effect.
	 */
	private void print(String str) {
	}
	
	/**
	 * Fills boxInputMap and registers the matching actions on the canvas action map. initKeyMap
	 * calls it before installing SketchInputMap, whose get reads boxInputMap.
	 */
	void initTextBoxKeyMap() {
		boxInputMap = new InputMap();
		
		// Ctrl+C and Ctrl+Insert both copy, and Ctrl+V and Shift+Insert both paste, because each
		// pair maps to the same action name.
		boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_C,KeyEvent.CTRL_DOWN_MASK),"textboxcopy");
		boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT,KeyEvent.CTRL_DOWN_MASK), "textboxcopy");
		boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_V,KeyEvent.CTRL_DOWN_MASK),"textboxpaste");
		boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT,KeyEvent.SHIFT_DOWN_MASK), "textboxpaste");
		boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_X,KeyEvent.CTRL_DOWN_MASK),"textboxcut");
		
		// Plain Home and End act on the current row, Ctrl variants act on the whole text, and
		// Shift variants pass true to extend the selection.
		boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0),"home");
		boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, KeyEvent.SHIFT_DOWN_MASK),"shifthome");
		boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, KeyEvent.CTRL_DOWN_MASK),"controlhome");
		boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK),"controlshifthome");

		boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_END, 0),"end");
		boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_END, KeyEvent.SHIFT_DOWN_MASK),"shiftend");
		boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_END, KeyEvent.CTRL_DOWN_MASK),"controlend");
		boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_END, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK),"controlshiftend");

		boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0),"up");
		boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.SHIFT_DOWN_MASK),"shiftup");

		boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0),"down");
		boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.SHIFT_DOWN_MASK),"shiftdown");

		boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0),"right");
		boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyEvent.SHIFT_DOWN_MASK),"shiftright");

		boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0),"left");
		boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.SHIFT_DOWN_MASK),"shiftleft");
		boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_B,KeyEvent.CTRL_DOWN_MASK),"boldfont");

		boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_I,KeyEvent.CTRL_DOWN_MASK),"italicfont");
		boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_A,KeyEvent.CTRL_DOWN_MASK),"selectall");

		sketchCanvas.getActionMap().put("textboxcopy", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// The copy happens only when insertChar(true) reports success. The temporary
				// clipboard text then goes to the system clipboard and the pending input is
				// cleared.
				if (keyboardInput.insertChar(true)) {
					copyInTextBox();
					keyboardInput.clear();
				}
				print("TextBox Copy");
				consumed(true);
			}
		});
		sketchCanvas.getActionMap().put("textboxpaste", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// setHistorizeEnabled returns the previous state. The finally block restores that
				// state and calls historize even if the paste throws.
				boolean historize = sketchPanel.getEditor().setHistorizeEnabled(false);
				try {
					pasteInTextBox(sketchPanel.getEditor().getFocusedMTextBox());
				} finally {
					sketchPanel.getEditor().setHistorizeEnabled(historize);
					sketchPanel.getEditor().historize();
					sketchPanel.setScrollbars(true);
					sketchCanvas.repaint();
					print("TextBox Paste");
					consumed(true);
				}
			}
		});
		sketchCanvas.getActionMap().put("textboxcut", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {				
				boolean historize = sketchPanel.getEditor().setHistorizeEnabled(false);
				try {
					if (keyboardInput.deleteChar(true)) {
						copyInTextBox();
						keyboardInput.clear();
					} else {
						keyboardInput.add('\u007f', sketchPanel);
					}
				} finally {
					sketchPanel.getEditor().setHistorizeEnabled(historize);
					sketchPanel.getEditor().historize();
					sketchPanel.setScrollbars(true);
					sketchCanvas.repaint();
					print("TextBox Cut");
					consumed(true);
				}
			}
		});
		sketchCanvas.getActionMap().put("selectall", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {				
				// The order matters: cursorHome(false) drops any selection at the start, then
				// cursorEnd(true) extends the selection to the end. Reversed, the selection would
				// collapse.
				keyboardInput.cursorHome(false);
				keyboardInput.cursorEnd(true);
				updateTextBoxEditor();
				handleKeyType();		
				print("TextBox SelectAll");
				consumed(true);
			}
		});
		sketchCanvas.getActionMap().put("home", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {				
				print("Home");
				keyboardInput.cursorToRowStart(false);
				updateTextBoxEditor();
				handleKeyType();				
			}
		});
		sketchCanvas.getActionMap().put("shifthome", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {				
				print("Shift+Home");
				keyboardInput.cursorToRowStart(true);
				updateTextBoxEditor();
				handleKeyType();				
			}
		});
		sketchCanvas.getActionMap().put("controlhome", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {				
				print("Home");
				keyboardInput.cursorHome(false);
				updateTextBoxEditor();
				handleKeyType();				
			}
		});
		sketchCanvas.getActionMap().put("controlshifthome", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {				
				print("Shift+Home");
				keyboardInput.cursorHome(true);
				updateTextBoxEditor();
				handleKeyType();				
			}
		});
		sketchCanvas.getActionMap().put("end", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {				
				print("End");
				// When the cursor cannot move to the row end, End instead completes the pending
				// keyboard input.
				if (!keyboardInput.cursorToRowEnd(false)) {
					keyboardInput.complete();
				}
				updateTextBoxEditor();
				handleKeyType();				
			}
		});
		sketchCanvas.getActionMap().put("shiftend", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {				
				print("Shift+End");
				if (!keyboardInput.cursorToRowEnd(true)) {
					keyboardInput.complete();
				}
				updateTextBoxEditor();
				handleKeyType();				
			}
		});
		sketchCanvas.getActionMap().put("controlend", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {				
				print("End");
				if (!keyboardInput.cursorEnd(false)) {
					keyboardInput.complete();
				}
				updateTextBoxEditor();
				handleKeyType();				
			}
		});
		sketchCanvas.getActionMap().put("controlshiftend", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {				
				print("Shift+End");
				if (!keyboardInput.cursorEnd(true)) {
					keyboardInput.complete();
				}
				updateTextBoxEditor();
				handleKeyType();				
			}
		});
		sketchCanvas.getActionMap().put("up", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {				
				print("Up");
				keyboardInput.cursorUp(false);
				updateTextBoxEditor();
				handleKeyType();				
			}
		});

		sketchCanvas.getActionMap().put("shiftup", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {				
				print("Shift+Up");
				keyboardInput.cursorUp(true);
				updateTextBoxEditor();
				handleKeyType();				
			}
		});

		sketchCanvas.getActionMap().put("down", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {				
				print("Down");
				keyboardInput.cursorDown(false);
				updateTextBoxEditor();
				handleKeyType();				
			}
		});

		sketchCanvas.getActionMap().put("shiftdown", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {				
				print("Shift+Down");
				keyboardInput.cursorDown(true);
				updateTextBoxEditor();
				handleKeyType();				
			}
		});

		sketchCanvas.getActionMap().put("right", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {				
				print("Right");
				keyboardInput.cursorRight(false);
				updateTextBoxEditor();
				handleKeyType();				
			}
		});

		sketchCanvas.getActionMap().put("shiftright", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {				
				print("Shift+Right");
				keyboardInput.cursorRight(true);
				updateTextBoxEditor();
				handleKeyType();				
			}
		});

		sketchCanvas.getActionMap().put("left", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {				
				print("Left");
				keyboardInput.cursorLeft(false);
				updateTextBoxEditor();
				handleKeyType();				
			}
		});

		sketchCanvas.getActionMap().put("shiftleft", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {				
				print("Shift+Left");
				keyboardInput.cursorLeft(true);
				updateTextBoxEditor();
				handleKeyType();				
			}
		});
		sketchCanvas.getActionMap().put("boldfont", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				print("Ctrl+B");
				// Toggles the current state, so pressing Ctrl+B twice restores the original
				// weight.
				textEditor.setBoldFont(!textEditor.isBoldFont());
				updateTextBoxEditor();
				sketchCanvas.repaint();
			}
		});
		
		sketchCanvas.getActionMap().put("italicfont", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				print("Ctrl+I");
				textEditor.setItalicFont(!textEditor.isItalicFont());
				updateTextBoxEditor();
				sketchCanvas.repaint();
			}
		});
	}

	/**
	 * All bindings use WHEN_FOCUSED, so they fire only while the canvas has focus. The new map's
	 * parent is the canvas's previous map, so keystrokes it does not bind fall through to the
	 * older bindings.
	 */
	void initKeyMap() {
		int keyCondition = JComponent.WHEN_FOCUSED;
		initTextBoxKeyMap();
		SketchInputMap newInputMap = new SketchInputMap();
		newInputMap.setParent(sketchCanvas.getInputMap(keyCondition));
		sketchCanvas.setFocusable(true);
		// Disabling focus traversal keys lets Tab reach the "texttab" binding instead of moving
		// focus away from the canvas.
		sketchCanvas.setFocusTraversalKeysEnabled(false);
		sketchCanvas.setInputMap(keyCondition,newInputMap);
		
		newInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),"escape");
		newInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),"enter");

		newInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0),"texttab");
		newInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0),"delete");
		newInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, KeyEvent.SHIFT_DOWN_MASK),"shiftdelete");

		newInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0),"pageup");
		newInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0),"pagedown");

		// Shift press (with the Shift mask) and Shift release (with no mask) both trigger
		// "shiftmodifier", so the editor is told about the change in both directions.
		newInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SHIFT, KeyEvent.SHIFT_DOWN_MASK,false),"shiftmodifier");
		newInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SHIFT, 0,true),"shiftmodifier");

		sketchCanvas.getActionMap().put("shiftmodifier", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				int modifiers = e.getModifiers();
				int currentModifiers = sketchPanel.getEditor().getModifiers();
				// Only the Shift, Ctrl and Alt bits are compared. For example, the editor holds 0
				// and a Shift press carries SHIFT_MASK, so the values differ and MODKEYCHANGE is
				// sent. A repeated press with the same bits sends nothing.
				int modfl = ActionEvent.SHIFT_MASK | ActionEvent.CTRL_MASK | ActionEvent.ALT_MASK;
				if (((currentModifiers & modfl) != (modifiers & modfl))) {
					SketchMode sketchMode = sketchPanel.getEditor().getSketchMode();
					// Molecule, atom, bond and selection modes receive the full modifier value,
					// while other modes receive only the three masked bits. A repaint follows only
					// when the command returns a nonzero result.
					if ((sketchMode instanceof MoleculeSM) || (sketchMode instanceof AtomSM) || (sketchMode instanceof BondSM) || (sketchMode instanceof AbstractSelectSM)) {
						if (sketchPanel.getEditor().command(MolEditor.MODKEYCHANGE,modifiers)!=0){
							sketchPanel.repaint();
						}
					} else {							
						if (sketchPanel.getEditor().command(MolEditor.MODKEYCHANGE,modifiers & modfl) != 0) {
							sketchPanel.repaint();
						}
					}
				}
			}
		});
		sketchCanvas.getActionMap().put("delete", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				boolean historize = sketchPanel.getEditor().setHistorizeEnabled(false);
				try {
					print("Delete");
					// Passing false deletes without copying; "shiftdelete" passes true to cut into
					// the clipboard.
					handleDelete(false);
				} finally {
					sketchPanel.getEditor().setHistorizeEnabled(historize);
					sketchPanel.getEditor().historize();
					sketchPanel.updateControls();
					sketchPanel.setScrollbars(true);					
					sketchCanvas.repaint();
					consumed(true);
				}
			}
		});
        
		sketchCanvas.getActionMap().put("shiftdelete", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				boolean historize = sketchPanel.getEditor().setHistorizeEnabled(false);
				try {
					print("Shift+Delete");
					handleDelete(true);
				} finally {
					sketchPanel.getEditor().setHistorizeEnabled(historize);
					sketchPanel.getEditor().historize();
					sketchPanel.updateControls();
					sketchPanel.setScrollbars(true);					
					sketchCanvas.repaint();
					consumed(true);
				}
			}
		});
        
		sketchCanvas.getActionMap().put("texttab", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				print("Tab");
				keyboardInput.add('\t', sketchPanel);
				handleKeyType();
			}
			
		});
		sketchCanvas.getActionMap().put("escape", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				print("Escape");
				// Escape discards the canvas state and the pending keyboard input, then releases
				// the pressed button.
				sketchCanvas.reset();					
				keyboardInput.clear();
				sketchPanel.pressButton(false);
			}
		});
        
		sketchCanvas.getActionMap().put("enter", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				boolean historize = sketchPanel.getEditor().setHistorizeEnabled(false);
				try {
					print("Enter");
					// If enter() fails, input that can still be completed is completed and
					// applied. Otherwise the input is cleared and the typed-string display is
					// redrawn.
					if (!keyboardInput.enter()) {
						if (keyboardInput.isUnfinishedButCompletionPossible()) {
							keyboardInput.complete();
							handleKeyType();
						} else {
							keyboardInput.clear();
							sketchCanvas.repaintKeyinString();
						}
					} else {
						handleKeyType();
					}
				} finally {
					sketchPanel.getEditor().setHistorizeEnabled(historize);
					sketchPanel.getEditor().historize();
					sketchPanel.setScrollbars(true);
					sketchCanvas.repaint();
				}
			}
			
		});
		
		sketchCanvas.getActionMap().put("pageup", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				print("Page Up");
				sketchPanel.pageUp();
				consumed(true);
			}
		});
		sketchCanvas.getActionMap().put("pagedown", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				print("Page Down");
				sketchPanel.pageDown();
				consumed(true);
			}
		});
		/**
		 * This action handles only individual characters entry.
		 * It does not handle characters entry by key combination(s).
		 */
		sketchCanvas.getActionMap().put("keytype", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// A character that arrives right after a shortcut action is dropped once, and the
				// flag is reset for the next one.
				if (consumed) {
					consumed(false);
					return;
				}
				
				String str = e.getActionCommand();
				int modifiers = e.getModifiers();
				
				// A character is accepted only when Alt and Ctrl are either both up or both down.
				// For example, Ctrl+A gives ctrl true and alt false, so it is rejected here.
				if (str != null && str.length() > 0 && (((modifiers & ActionEvent.ALT_MASK) != 0) == ((modifiers & ActionEvent.CTRL_MASK) != 0))) {
					keyboardInput.add(str.charAt(0), sketchPanel);
					handleKeyType();
				}
			}
		});
	}
	
	private void consumed(boolean b) {
		consumed = b;
	}
	
	private void handleDelete(boolean cut) {
		if (cut) {
			if (keyboardInput.deleteChar(true)) {
				updateTextBoxEditor();
				copyInTextBox();
				sketchCanvas.repaint();
			}
		} else {
			if (keyboardInput.deleteChar(false)) {
				updateTextBoxEditor();
				sketchCanvas.repaint();
			} else {
				keyboardInput.add('\u007f', sketchPanel);
				updateTextBoxEditor();
				handleKeyType();
			}
		}
	}

	/**
	 * If the keyboard input resolved a sketch mode, the mode is moved to the pointer and its
	 * button is pressed, provided it has no molecule or the editor allows that molecule. With no
	 * mode and a template number of zero or less, only the typed string is repainted. A positive
	 * template number with no mode does nothing here.
	 */
	private void handleKeyType() {
		DPoint3 currentPoint = sketchCanvas.getPointerPos();
		SketchMode mode = keyboardInput.getSketchMode();
		int templateNumber = keyboardInput.getTemplateNumber();
		if (mode != null) {
			Molecule molecule = mode.getMol();
			if (molecule == null || sketchPanel.getEditor().isAllowed(molecule)) {
				mode.moveTo(currentPoint);
				sketchPanel.pressButton(mode, false);
			}
		} else if (templateNumber <= 0) {
			sketchCanvas.repaint();
			sketchCanvas.repaintKeyinString();
		}
	}
	private void updateTextBoxEditor() {
		MolEditor editor = sketchCanvas.getEditor();
		// Skips the refresh when no text box has focus, so text-box cursor actions are harmless
		// during normal sketching.
		if (textBoxEditor != null && editor.getFocusedMTextBox() != null) {
			textBoxEditor.update();
		}
	}
	/**
	 * Returns true only when the keyboard input held temporary clipboard text to copy.
	 */
	private boolean copyInTextBox() {
		String str = keyboardInput.getTemporaryTextClipboardContents();
		if (str != null) {
			ClipboardHandler.putStringToClipboard(str);
			return true;
		}
		return false;
	}
	/**
	 * With no focused box, nothing is read and false is returned. When the clipboard yields no
	 * string, the canvas is reset and false is returned.
	 */
	private boolean pasteInTextBox(MTextBox mbox) {
		if (mbox != null) {
			String clipboardStr = ClipboardHandler.getStringFromClipboard();
			if (clipboardStr != null) { 
				mbox.addString(clipboardStr);
				return true;
			} else {
				sketchCanvas.reset();
			}
		}
		return false;
	}


	/**
	 * Lookup order: text-box bindings while a box has focus, then this map and its parents, then
	 * "keytype" for any keystroke that carries a character.
	 */
	private class SketchInputMap extends InputMap {
		@Override
		public Object get(KeyStroke key) {
			Object o = super.get(key);
			if (sketchPanel.getEditor().getFocusedMTextBox() != null) {
				Object boxObject = boxInputMap.get(key);
				if (boxObject != null) {
					return boxObject;
				}
				
			}
			// A keystroke with a defined character that has no binding of its own is routed to the
			// generic typing action.
			if (o == null && key.getKeyChar() != KeyEvent.CHAR_UNDEFINED) {
				o = "keytype";
			}
			// control characters other than backspace are not typed into the text
			if (o != null && o.equals("keytype") && key.getKeyChar() != '\b' && key.getKeyChar() < '\u001f') {
				o = null;
			}
			return o;
		}
	}
}

/*
 * Holds one enhanced-stereo choice for an atom, such as Off, Absolute, ORn or ANDn, or a custom
 * OR/AND entry that asks for the group number. The choice is stored as one int: the group type in
 * the low bits and the group number shifted left by 16. update marks the action selected when this
 * value equals the same encoding built from the atom's current group type and number. setAtom must
 * supply the atom before actionPerformed can send a value to the canvas.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;
import beldetia.marvin.uif.action.support.AbstractStateAction;
import beldetia.marvin.uif.resource.BundleUtil;
import beldetia.marvin.uif.util.Utils;
import beldetia.struc.MolAtom;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

class EnhancedStereoAction extends AbstractStateAction {

	private static final ResourceBundle bundle = BundleUtil.getBundle(EnhancedStereoAction.class.getName(), EnhancedStereoAction.class);
		
	private SketchPanel panel;
	
	private MolAtom atom;
	
	//integral stereogroup representation
	private Integer stereo;
	//stereo group type: 0 none, 1 absolute, 2 OR, 3 AND
	private int flag;
	
	public EnhancedStereoAction(SketchPanel panel,int flag, int val) {
		this.panel = panel;
		this.flag  = flag;
		init(flag,val);
		update();
	}
	
	private void init(int flag,int val) {
		this.flag = flag;
		// Off and Absolute carry no group number, so their encoded value is just the flag.
		if(flag == 0) {
			putValue(NAME,Utils.getString(bundle,"none.name","Off"));
			stereo = new Integer(flag);
		} else if(flag == 2 && val != -1) {
			putValue(NAME,Utils.getString(bundle,"or.name","OR")+val);
			stereo = convert(val);			
		} else if(flag == 2 && val == -1) {
			putValue(NAME,Utils.getString(bundle,"custom.or.name","OR..."));
			stereo = null;
		} else if(flag == 1) {
			putValue(NAME,Utils.getString(bundle,"absolute.name","Absolute"));
			stereo = new Integer(flag);
		} else if(flag == 3 && val != -1) {
			putValue(NAME,Utils.getString(bundle,"and.name","AND")+val);
			stereo = convert(val);
		} else if(flag == 3 && val == -1) {
			putValue(NAME,Utils.getString(bundle,"custom.and.name","AND..."));
			stereo = null;
		}
	}
	
	public void actionPerformed(ActionEvent e) {
		// For the custom entry the typed number is encoded with this action's flag; if the dialog
		// is cancelled or the text is not a number, convert gets null and nothing is changed.
		Integer val = stereo == null ? convert(showCustomDialog()) : stereo;
		if(val != null) {
			panel.getCanvas().setEnhancedStereo(atom,val.intValue());
		}
	}
	
	void setAtom(MolAtom atom) {
		this.atom = atom;
		update();
	}
	
	private Integer showCustomDialog() {
		String msgKey;
		String defPrefix;
		String specKey;
		// Any flag other than 2 uses the AND texts.
		if(flag == 2) {
			msgKey     = "custom.or.message";
			specKey    = "or.title";
			defPrefix  = "OR";
		} else {
			msgKey     = "custom.and.message";
			specKey    = "and.title";
			defPrefix = "AND";
		}
		return MenuUtil.showIntegerInputDialog(panel,bundle.getString(msgKey),bundle.getString(specKey),defPrefix);
		
	}
	
	private Integer convert(int val) {
		return convert(new Integer(val));
	}
	
	private Integer convert(Integer val) {
		if (val == null) {
			return null;
		}
		// The group number goes into the high 16 bits and the type into the low bits, e.g. AND3 is
		// 3 | (3 << 16) = 196611.
		return new Integer(flag | (val.intValue() << 16));
	}
	
	private Integer getStereo() {
		// Only OR and AND types carry a group number; Off and Absolute encode as the bare type.
		int stereoType = atom.getStereoGroupType();
		if(stereoType == 2 || stereoType == 3) {
			int val = atom.getStereoGroupNumber();
			// A number above 0x7fff would shift into the sign bit; null then never equals stereo,
			// so no entry is shown as selected.
			if(val > 0x7fff) {
				return null;
			}
			stereoType |= (val << 16);
		}
		return new Integer(stereoType);
	}
	
	private void update() {
		setEnabled(AbstractSketchAction.isNormalAtom(atom));
		setSelected(isEnabled() && stereo != null && stereo.equals(getStereo()));
	}
	
}

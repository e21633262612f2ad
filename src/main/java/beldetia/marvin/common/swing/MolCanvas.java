package beldetia.marvin.common.swing;

import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;

import java.awt.Dimension;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
 * Common base class of molecule display components.
 */
public abstract class MolCanvas extends JComponent {
	
    private static final long serialVersionUID = -5462802359996287421L;
    
    /**
     * Pointer position at drag start; every transform below measures motion from this point, not
     * from the last event.
     */
    protected int draggedPointerX;
    protected int draggedPointerY;

    protected double dragPhi;
    protected double dragPhiX;
    protected double dragPhiY;

    /** timestamp of the last pointer drag start action */
    private long dragWhen;
    
    public abstract MolPainter getPainter();
    
    public abstract DPoint3 calcTransformCenter();

    /**
     * Resets the accumulated rotation angles so each drag starts from zero.
     */
    protected void initDrag(MouseEvent e) {
        draggedPointerX = e.getX();
        draggedPointerY = e.getY();
        dragWhen = e.getWhen();

        dragPhi = 0;
        dragPhiX = 0;
        dragPhiY = 0;
    }

    protected int getNavMode() {
        // Keeps only bits 3 to 5 of the display options, the navigation mode field.
        return getPainter().getCommon().getDispopts() & DispOptConsts.MM_MASK;
    }
    
    /**
     * @param e must be a Mouse Dragged event
     * @return ms from the start of the dragging
     * NOTE: this call is meaningless if e is not motion event
     */
    protected long getDragTime(MouseEvent e) {
        return e.getWhen() - dragWhen;
    }

    /**
     * Zooming and rotating around the z axis together.
     * 
     * @param e The mouse event whose coordinates should be a function of 
     *          molecule transformation matrix choice.
     */
    protected void zoomRotate(MouseEvent e, CTransform3D mat, boolean zroll) {
        Dimension d = getSize();
        double augx = e.getX() - draggedPointerX;
        double augy = e.getY() - draggedPointerY;

        // Horizontal movement larger than vertical rolls around z when zroll is set; otherwise
        // vertical motion zooms.
        if (!(Math.abs(augx) <= Math.abs(augy)) && zroll) {
            mat.setRotation(0.0, 0.0, 1.0, 0.5 * augx / getPainter().getScale());
        } else {
            // The scale change per event is clamped to plus or minus 10 percent of the height; for
            // example, dragging 50 pixels down on a 200 pixel canvas gives 0.25, limited to 0.1,
            // so a scale of 1.1.
            double s = augy / d.height;
            if (s > 0.1) {
                s = 0.1;
            }
            if (s < -0.1) {
                s = -0.1;
            }
            mat.setScale(1.0 + s);
        }
    }

    /**
     * Rotating about the Z axis.
     * 
     * @param e The mouseEvent whose coordinates should be a function of 
     * molecule transformation matrix choice.
     */
    protected void rotZ(MouseEvent e, CTransform3D mat) {
      Dimension d = getSize();
      MolPainter p = getPainter();
      
      double s = p.getScale();
      
      double x0 = (e.getX() - d.width / 2);
      double y0 = (d.height / 2 - e.getY());
      // The offset from the center is normalized to a unit vector, except within one pixel of the
      // center, where it is left as is to avoid dividing by a near-zero length.
      double scl = Math.sqrt(x0 * x0 + y0 * y0);
      if (scl >= 1.0) { 
          x0 /= scl; 
          y0 /= scl; 
      }
      double xr = 0.5 * (e.getX() - draggedPointerX);
      double yr = 0.5 * (draggedPointerY - e.getY());
      // The cross product of the center direction and the drag vector gives the sign and size of
      // the roll, divided by the painter scale.
      mat.setRotation(0.0, 0.0, 1.0, (x0 * yr - y0 * xr) / s);
    }

    /**
     * Rotation about an axis lying in the X-Y plane.
     * 
     * @param e The mouseEvent whose coordinates should be a function of 
     * molecule transformation matrix choice.
     */    
    protected void rot3D(MouseEvent e, CTransform3D mat) {
        MolPainter p = getPainter();        
        double s = p.getScale();
        
        double y0 = 0.5 * (e.getY() - draggedPointerY) / s;
        // The rotation axis is perpendicular to the drag direction in the screen plane, and its
        // length is used as the angle.
        double x0 = 0.5 * (e.getX() - draggedPointerX) / s;
        double scl = Math.sqrt(x0 * x0 + y0 * y0);
        dragPhi += scl;
        dragPhiX += y0;
        dragPhiY += x0;
        mat.setRotation(y0, x0, 0.0, scl);
    }
    
    protected DPoint3 calcTransformCenter(int navM) {
        DPoint3 tc = calcTransformCenter();
        MolPainter p = getPainter();
        // For navigation mode 24 the center from calcTransformCenter is used unchanged; any other
        // mode uses the canvas center mapped back through the inverse transform.
        if (navM != DispOptConsts.MM_ROT3D) {
            tc.x = getSize().width / 2;
            tc.y = getSize().height / 2;
            // Depth is converted into screen units with the painter scale divided by 1.54 before
            // the inverse transform is applied.
            tc.z *= p.getScale() / 1.54;
            CTransform3D mat = p.getTransformMatrix();
            CTransform3D invMat = new CTransform3D(mat);
            invMat.invert();
            invMat.transform(tc);
            p.getRTransformRef().transform(tc);
        }
        return tc;
    }    
}

package beldetia.alchemist.utils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;

import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * The glass panel shown while the content of an Alchemist application is disabled: it draws the
 * disabled picture of the content, swallows mouse input, and while started turns a wait wheel.
 */
public class AlchemistWaitPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private static final int SPOKES = 12;

	private Image backgroundImage;

	private int step;

	/**
	 * The Swing timer fires on the event dispatch thread, so step needs no locking. One turn of 12
	 * ticks at 80 ms takes 960 ms.
	 */
	private final Timer timer = new Timer(80, e -> {
		step = (step + 1) % SPOKES;
		repaint();
	});

	public AlchemistWaitPanel() {
		// Not opaque, so where no background image is drawn the content below stays visible.
		setOpaque(false);
		// An empty listener still makes the panel take the mouse events, so the content below
		// receives none.
		addMouseListener(new MouseAdapter() {
		});
	}

	/**
	 * @param image the picture drawn as background, or null
	 */
	public void setBackgroundImage(Image image) {
		this.backgroundImage = image;
		repaint();
	}

	/** Starts the wait wheel. */
	public void start() {
		timer.start();
	}

	/** Stops the wait wheel. */
	public void stop() {
		timer.stop();
		repaint();
	}

	public boolean isRunning() {
		return timer.isRunning();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (backgroundImage != null) {
			g.drawImage(backgroundImage, 0, 0, null);
		}
		if (!timer.isRunning()) {
			return;
		}
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.translate(getWidth() / 2, getHeight() / 2);
		g2.setStroke(new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		for (int i = 0; i < SPOKES; i++) {
			// Age 0 is the spoke at step and is fully opaque. Alpha falls by 200/12 per age, e.g.
			// age 11 gives 255 - 183 = 72.
			int age = (step - i + SPOKES) % SPOKES;
			g2.setColor(new Color(60, 60, 60, 255 - age * 200 / SPOKES));
			double a = 2 * Math.PI * i / SPOKES;
			g2.drawLine((int) (8 * Math.cos(a)), (int) (8 * Math.sin(a)), (int) (16 * Math.cos(a)), (int) (16 * Math.sin(a)));
		}
		g2.dispose();
	}
}

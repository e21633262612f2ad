package beldetia.alchemist;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The banner on the top of an {@link AlchemistApplication}: a title and an optional subtitle on
 * a gradient background.
 */
public class AlchemistBanner extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JLabel titleLabel = new JLabel();
	private final JLabel subtitleLabel = new JLabel();

	/**
	 * @param title the title
	 */
	public AlchemistBanner(String title) {
		this(title, null);
	}

	/**
	 * @param title the title
	 * @param subtitle the subtitle, or null
	 */
	public AlchemistBanner(String title, String subtitle) {
		super(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(6, 10, 6, 10));
		titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, 16f));
		titleLabel.setForeground(Color.WHITE);
		subtitleLabel.setForeground(Color.WHITE);
		add(titleLabel, BorderLayout.CENTER);
		add(subtitleLabel, BorderLayout.SOUTH);
		setTitle(title);
		setSubtitle(subtitle);
	}

	public void setTitle(String title) {
		titleLabel.setText(title);
	}

	public String getTitle() {
		return titleLabel.getText();
	}

	/**
	 * A null subtitle hides the label, so the south slot takes no height. An empty string still
	 * leaves it visible.
	 */
	public void setSubtitle(String subtitle) {
		subtitleLabel.setText(subtitle);
		subtitleLabel.setVisible(subtitle != null);
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		// Horizontal gradient from dark blue at the left edge to light blue at the right edge,
		// rebuilt from the current width on every paint.
		g2.setPaint(new GradientPaint(0, 0, new Color(40, 70, 120), getWidth(), 0, new Color(110, 150, 200)));
		// Fills the whole panel, so no other background shows behind the labels.
		g2.fillRect(0, 0, getWidth(), getHeight());
	}
}

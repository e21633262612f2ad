package beldetia.alchemist;

import beldetia.alchemist.utils.AlchemistApplicationLicenseHandlerInnerDialog;
import beldetia.alchemist.utils.AlchemistFileChooser;
import beldetia.alchemist.utils.AlchemistGraphicsUtilities;
import beldetia.alchemist.utils.AlchemistProgressMonitor;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.alchemist.utils.AlchemistWaitPanel;
import beldetia.alchemist.utils.menu.AlchemistAction;
import beldetia.alchemist.utils.menu.AlchemistToggleAction;
import beldetia.config.struct.XMLFileFilter;
import beldetia.marvin.common.swing.modules.MolFileFilter;
import beldetia.marvin.uif.action.support.BundleBasedConfigurer;
import beldetia.marvin.uif.builder.DefaultModuleConfiguration;
import beldetia.marvin.uif.module.Configurer;
import beldetia.marvin.uif.module.GUIModule;
import beldetia.marvin.util.Environment;
import beldetia.util.BrowserLauncher;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.SwingPropertyChangeSupport;
import javax.swing.filechooser.FileFilter;

/**
 * The main window of the applications. It holds a banner on the top, the main
 * content of the application and an optional progressbar on the
 * bottom.<br/><br/> It is also recommended to use the
 * <code>AlchemistApplication</code> class to guarantee a usual Alchemist look
 * and feel in every application. The <code>AlchemistApplication</code> window
 * is returned by the <code>getApplicationFrame()</code> method, and can be
 * shown, resized and whatever you need to do. The content of the application
 * goes inside the <code>ContentPane</code> of the
 * <code>AlchemistApplication</code>. <br/><br/>
 * <code>AlchemistApplication</code> is also able to save and load properties,
 * and use them to restore default values, such as window size. To use this
 * functionality, you should override the
 * <code>getPropertyFilePath()</code> method and return with a valid file name
 * to save properties.
 */
public class AlchemistApplication {
	
	/**
	 * The key under which the <code>AlchemistApplication</code> instance is
	 * stored in the actions of the application. The instance can be referenced
	 * inside the <code>actionPerformed(ActionEvent e)</code> method of an
	 * action via
	 * <code>((AlchemistApplication) getValue(AlchemistApplication.PROPERTY_KEY_APP_INSTANCE));</code>.
	 */
	public static final String PROPERTY_KEY_APP_INSTANCE = "AlchemistApplication_AppInstance";

	// -- Constants for cards -------------------------------------------------
	private static final String MAIN_PANEL_CARD = "mainpanelcard";
	private static final String DIALOG_PANEL_CARD = "dialogpanelcard";

	// -- Application states --------------------------------------------------
	public static final String PROPERTY_KEY_CONTENT_ENABLED = "AlchemistApplication_ContentDisabled";
	public static final String PROPERTY_VALUE_CONTENT_ENABLED = "enabled";
	public static final String PROPERTY_VALUE_CONTENT_DISABLED = "disabled";
	public static final String PROPERTY_VALUE_CONTENT_DISABLED_WITH_ANIMATION = "disabledAnim";

	// -- Private final string constants --------------------------------------
	private static final String MESSAGE_FILE_ALREADY_EXISTS_CONFIRMATION 
												= "Selected file already exists.\nDo you want to overwrite?";
	private static final String MESSAGE_SAVE_FILE_AS = "Save file as...";
	private static final String PROPERTY_KEY_WINDOW_SIZE = "AlchemistApplication_WindowSize";
	private static final String OPEN_FILE_DIR_SUFFIX = "_OpenFileDir";
	private static final String OPEN_FILE_FILTER_SUFFIX = "_LastOpenFileFilter";
	private static final String SAVE_FILE_DIR_SUFFIX = "_SaveFileDir";
	private static final String SAVE_FILE_FILTER_SUFFIX = "_LastSaveFileFilter";
	
	// ------------------------------------------------------------------------
	// Static classes that implement Alchemist aware Actions
	// ------------------------------------------------------------------------	
	/**
	 * The configurer, which is bound to a default GUIModule.
	 * It sets an AlchemistApplication property under the
	 * PROPERTY_KEY_APP_INSTANCE key to every action made in this application.
	 */
	public static class DefaultActionConfigurer implements Configurer {

		private AlchemistApplication instance = null;
		
		/**
		 * Initializes the DefaultActionConfigurer class with an AlchemistApplication instance
		 * @param instance The AlchemistApplication instance
		 */
		public DefaultActionConfigurer(AlchemistApplication instance) {
			this.instance = instance;
		}
		
		@Override
		public void configure(Object action) {
			// The application instance is stored only on AlchemistAction objects, which read it
			// back in actionPerformed.
			if (action instanceof AlchemistAction) {
				((Action)action).putValue(PROPERTY_KEY_APP_INSTANCE, this.instance);
			}
			// Toggle actions get their listener set up once the configurer runs.
			if (action instanceof AlchemistToggleAction) {
				((AlchemistToggleAction)action).initializeListener();
			}
		}
	}
		
	/**
	 * The new document action, creates new document and closes the currently
	 * opened one. The properties of this action must be managed by the GUI
	 * module IContext node.
	 */
	public static class NewDocumentAction extends AbstractAction implements AlchemistAction {
		public final static String ACTION_ID = "newDocument";

		private static final long serialVersionUID = -3839082790538196785L;

		@Override
		public void actionPerformed(ActionEvent e) {
			AlchemistApplication app = ((AlchemistApplication) getValue(PROPERTY_KEY_APP_INSTANCE));
			// Only a modified document prompts; YES saves first, NO discards, CANCEL keeps the
			// current document.
			if (app.isDocumentChanged()) {
				int result = JOptionPane.showConfirmDialog(
						app.getApplicationFrame(),
						"Do you want to save changes?","Create New Document",JOptionPane.YES_NO_CANCEL_OPTION,
						JOptionPane.QUESTION_MESSAGE);
				if (result == JOptionPane.CANCEL_OPTION || result == JOptionPane.CLOSED_OPTION) {
					return;
				}
				if (result == JOptionPane.YES_OPTION) {
					app.saveDocumentActionSelector();
					if (app.isDocumentChanged()) {
						return;
					}
				}
			}
			app.newDocumentActionHandler();
		}
	}
	
	/**
	 * The open document action, shows the open dialog, and opens the
	 * document from the selected path. The properties of this action must be
	 * managed by the GUI module IContext node.
	 */
	public static class OpenDocumentAction extends AbstractAction implements AlchemistAction {
		public final static String ACTION_ID = "openDocument";

		private static final long serialVersionUID = -3077101533489465876L;

		@Override
		public void actionPerformed(ActionEvent e) {
			AlchemistApplication app = ((AlchemistApplication)getValue(PROPERTY_KEY_APP_INSTANCE));
			if (app.isDocumentChanged()) {
				int result = JOptionPane.showConfirmDialog(
						app.getApplicationFrame(), "Do you want to save changes?",
						"Open Document",JOptionPane.YES_NO_CANCEL_OPTION,
						JOptionPane.QUESTION_MESSAGE);
				if (result == JOptionPane.CANCEL_OPTION || result == JOptionPane.CLOSED_OPTION) {
					return;
				}
				if (result == JOptionPane.YES_OPTION) {
					app.saveDocumentActionSelector();
					if (app.isDocumentChanged()) {
						return;
					}
				}
			}
			String path = app.showOpenDialog();
			// Unreadable or cancelled selections are ignored; otherwise content is disabled with
			// animation during the open.
			if (path != null && new File(path).canRead()) {
				app.disableContent(true);
				app.openDocumentActionHandler(path);
				app.enableContent();
			}
		}
	}
	
	/**
	 * The save document action, saves the current document to its path. If
	 * the path or the format of the current document is not specified, it acts
	 * as calling the save document as action. The properties of this action
	 * must be managed by the GUI module IContext node.
	 */
	public static class SaveDocumentAction extends AbstractAction implements AlchemistAction {
		public final static String ACTION_ID = "saveDocument";

		private static final long serialVersionUID = 8876874402609783013L;

		@Override
		public void actionPerformed(ActionEvent e) {
			AlchemistApplication app = ((AlchemistApplication)getValue(PROPERTY_KEY_APP_INSTANCE));
			app.saveDocumentActionSelector();
		}
	}
	
	/**
	 * The save document as action, shows the save dialog to
	 * select the new path of the current document, and converts and saves
	 * the current document to the selected file path and format. The properties
	 * of this action must be managed by the GUI module IContext node.
	 */
	public static class SaveDocumentAsAction extends AbstractAction implements AlchemistAction {

		private static final long serialVersionUID = -907903154360820879L;
		public final static String ACTION_ID = "saveDocumentAs";

		@Override
		public void actionPerformed(ActionEvent e) {
			AlchemistApplication app = ((AlchemistApplication) getValue(PROPERTY_KEY_APP_INSTANCE));
			app.saveDocumentAsActionHandler();
		}
	}
	
	/**
	 * The action of the license manager, shows the embedded 
	 * license manager dialog. The properties of this
	 * action must be managed by the GUI module IContext node.
	 */
	public static class LicenseManagerAction extends AbstractAction implements AlchemistAction {
		
		private static final long serialVersionUID = 3222854582920316186L;
		public final static String ACTION_ID = "licenseManager";
		
		@Override
		public void actionPerformed(ActionEvent e) {
			AlchemistApplication app = ((AlchemistApplication) getValue(PROPERTY_KEY_APP_INSTANCE));
			app.licenseManagerActionHandler();
		}
	}
	
	/**
	 * The basic about action of the AlchemistApplication. The default
	 * implementation does nothing, subclasses need to override the
	 * <code>aboutActionHandler()</code> method to implement their own
	 * functionality. The properties of this action must be managed by the GUI
	 * module IContext node.
	 */
	public static class AboutAction extends AbstractAction implements AlchemistAction {
		
		private static final long serialVersionUID = -2737789389723967011L;
		public final static String ACTION_ID = "about";
		
		@Override
		public void actionPerformed(ActionEvent e) {
			AlchemistApplication app = ((AlchemistApplication) getValue(PROPERTY_KEY_APP_INSTANCE));
			app.aboutActionHandler();
		}
	}
		
	/**
	 * The basic help action of the AlchemistApplication. The default
	 * implementation opens the BeldeTia home page in a browser, subclasses may
	 * override the <code>helpActionHandler()</code> method to implement their
	 * own functionality. The properties of this action must be managed by the
	 * GUI module IContext node.
	 */
	public static class HelpAction extends AbstractAction implements AlchemistAction {
		
		private static final long serialVersionUID = 7756132244804825111L;
		public final static String ACTION_ID = "help";

		@Override
		public void actionPerformed(ActionEvent e) {
			AlchemistApplication app = ((AlchemistApplication) getValue(PROPERTY_KEY_APP_INSTANCE));
			app.helpActionHandler();
		}
	}

	/**
	 * The exit application action of the AlchemistApplication. It calls the
	 * <code>exitProgramActionHandler()</code> method, which subclasses may
	 * override to implement their own functionality. The properties of this
	 * action must be managed by the GUI module IContext node.
	 */
	public static class ExitApplicationAction extends AbstractAction implements AlchemistAction {
		
		private static final long serialVersionUID = -8963958737852702895L;
		public final static String ACTION_ID = "exitApplication";
		
		@Override
		public void actionPerformed(ActionEvent e) {
			AlchemistApplication app = ((AlchemistApplication) getValue(PROPERTY_KEY_APP_INSTANCE));
			app.exitProgramActionHandler();
		}
	}
	
	// ------------------------------------------------------------------------
	// Constants, variables
	// ------------------------------------------------------------------------	
	private static int MINIMUM_WINDOW_WIDTH = 800;
	private static int MINIMUM_WINDOW_HEIGHT = 600;
	
	// ------------------------------------------------------------------------	
	// Final string constants
	// ------------------------------------------------------------------------
	protected final static String NO_DOCUMENT = "Untitled";
	protected final static String DOCUMENT_CHANGED = "*";

	// ------------------------------------------------------------------------
	// Private member variables 
	// ------------------------------------------------------------------------
	private JFrame appFrame = null; // The Alchemist Init JFrame window
	private JPanel appPanel = null; // The application panel
	private Image disabledImage = null; // Disabled image of content panel
	private Component lastFocusedComponent = null; // The last focused component
	private JRootPane contentPane = null; // The content pane of the frame
	private AlchemistState appState = null; // The application persistent property store
	
	// ------------------------------------------------------------------------
	// File choosers
	// ------------------------------------------------------------------------
	protected AlchemistFileChooser fileChooser = null; // The file chooser dialog used for opening or saving files
	private FileFilter lastSaveFileFilter = null; // The last selected save file filter 

	private JProgressBar progressBar = null; // Progressbar when loading something or calculating
	private JLabel progressLabel = null; // Label over the progressbar
	private JPanel progressPanel = null; // The progressbar panel
	private int preferredWidth; // Preferred width, when the frame is initialized or the resize action resizes the width to the wrong value
	private int preferredHeight; // Preferred height, when the frame is initialized or the resize action resizes the height to the wrong value
	private AlchemistBanner banner = null; // The alcemist banner
	private boolean isDisabled = false; 
	protected GUIModule guiModule = null;
	
	private boolean dirtyBit = false; // Indicates if the document has been modified
	private boolean showDocumentPathInHeader = false; // Document path will be
														// appended to the title
														// header, if true
	private String currentDocumentPath = null; // The document path in a string
	private String currentDocumentFormat = null; // The document format in a string
	private String appTitle = null; // The title part used as the main
									// AlchemistApplication window's title
	private AlchemistApplicationLicenseHandlerInnerDialog licenseDialog = null; // The
																					// license
																					// dialog,
																					// created
																					// on
																					// demand

	// ------------------------------------------------------------------------
	// Notifier
	// ------------------------------------------------------------------------
	/**
	 * The support class, which implements notifying event listeners about
	 * property changes.
	 */
	protected SwingPropertyChangeSupport notifier = null; // Handles event firing
										// for property changes and the
										// Addition/removal of PropertyChange
										// Listeners
	protected AbstractAction LICENSE_MANAGER_CLOSE_ACTION = new AbstractAction() {
		private static final long serialVersionUID = 5226084459240146239L;

		@Override
		public void actionPerformed(ActionEvent e) {
			getLicenseDialog().setVisible(false);
			hideInnerDialog();
			licenseManagerClosed();
		}
	};

	// ------------------------------------------------------------------------
	// Other variables
	// ------------------------------------------------------------------------
	private AlchemistWaitPanel waitPanel;
	
	private AlchemistProgressMonitor progressBarMonitor = null;
	private static int PROGRESSBAR_REFRESH_TIMER_INTERVAL = 200;		
	private Timer progressBarTimer = new Timer(PROGRESSBAR_REFRESH_TIMER_INTERVAL,new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			// The timer polls the monitor every 200 ms on the event thread; it stops itself once
			// the monitor is cleared.
			if (progressBarMonitor != null) {
				getProgressBar().setValue(progressBarMonitor.getProgressPercent());
				String msg = getProgressLabel().getText();
				// The label text is replaced only when the monitor's message differs, avoiding
				// needless relayouts.
				if (msg == null || !msg.equals(progressBarMonitor.getMessage())) {
					getProgressLabel().setText(progressBarMonitor.getMessage());
				}
			} else {
				progressBarTimer.stop();
			}
		}
	});	
	private JButton cancelButton = null;
	
	private Map<String,Boolean> suspendedToolbarActions = null;
	
	private Container innerDialog = null;
	private JPanel dialogPanel = null;
	private JPanel contentPanel = null;
	
	// ------------------------------------------------------------------------
	// Constructors
	// ------------------------------------------------------------------------
	/**
	 * Creates an instance of this class. The window title will be 'Application'.
	 */
	public AlchemistApplication() {
		this("Application");
	}

	/**
	 * Creates an instance of this class. The window title will be inherit given
	 * value.
	 * 
	 * @param appTitle The application title.
	 */
	public AlchemistApplication(String appTitle) {
		this(appTitle,null);
	}

	/**
	 * Creates an instance of this class. The window title will be inherit given
	 * value, and the icon image will be applied to the instance frame.
	 * 
	 * @param appTitle The application title.
	 * @param iconImage The icon image for the frame.
	 */
	public AlchemistApplication(String appTitle, Image iconImage) {
		super();
		this.appTitle = appTitle;
		initialize();
		
		this.getApplicationFrame().setTitle(appTitle);
		if (iconImage != null) {
			this.getApplicationFrame().setIconImage(iconImage);
		}
	}

	/**
	 * Creates the banner, panels and every component represented in the main
	 * window.
	 */
	private void initialize() {
		// Creates the application property store
		this.appState = new AlchemistState();
		
		// Creates the support for property change listeners
		notifier = new SwingPropertyChangeSupport(getAppPanel());

		// If the chooser cannot be created, fileChooser stays null and all show*Dialog methods
		// return null.
		try {
			fileChooser = new AlchemistFileChooser();
		} catch (Exception e) {
		}
		
		// Get the persistent properties
		try {
			String path = getPropertyFilePath();
			if (path != null) this.appState.loadProperties(path);
		} catch (Exception e) {
		}
		// Hide the progressbar panel
		this.hideProgressBar();
		setFrameInitialSize();
	}

	private AlchemistApplicationLicenseHandlerInnerDialog getLicenseDialog() {
		if (this.licenseDialog == null) {
			this.licenseDialog = new AlchemistApplicationLicenseHandlerInnerDialog(this,
					this.LICENSE_MANAGER_CLOSE_ACTION);
		}
		return this.licenseDialog;
	}
	
	/**
	 * Gets the main frame of the application.
	 * 
	 * @return The main frame of the application.
	 */
	public JFrame getApplicationFrame() {
		if (appFrame == null) {
			appFrame = new JFrame();			
			
			// Closing is routed through exitProgramActionHandler so the user can confirm and
			// properties get saved; the window stays open if frameClosing returns false.
			appFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			appFrame.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					exitProgramActionHandler();
				}
			});
			
			// Create component listener for resizing the window
			appFrame.addComponentListener(new ComponentAdapter() {
				@Override
				public void componentResized(ComponentEvent e) {
					// Resize events are handled only once the frame is displayable, so layout
					// changes during construction are not persisted.
					if (appFrame.isDisplayable()) {
						int width = appFrame.getWidth();
						int height = appFrame.getHeight();
						// check if the right-down corner of the
						// window marks smaller size
						if (width < getMinimumWindowWidth()) {
							width = getMinimumWindowWidth();
						}
						if (height < getMinimumWindowHeight()) {
							height = getMinimumWindowHeight();
						}
						// Save the window size to the properties
						appState.setPersistentProperty(PROPERTY_KEY_WINDOW_SIZE, new Dimension(width,height));
						// set the new size
						if (width != appFrame.getWidth() || height != appFrame.getHeight()) {
							appFrame.setSize(width,height);
						}
						updateInnerDialogSize();
					}
				}
			});		
			
			appFrame.setContentPane(this.getAppPanel());
		}
		
		return appFrame;
	}	
	
	/**
	 * Updates (if exists) the inner dialog's size.
	 */
	protected void updateInnerDialogSize() {
		if (this.innerDialog != null && this.innerDialog.isVisible()) {
			// Resizing dialog
			int width  = this.getDialogPanel().getWidth();
			int height = this.getDialogPanel().getHeight();
			
			// The dialog takes 85% of the dialog panel, clamped between its minimum and maximum
			// size, and is centered; for a 1000x700 panel that is 850x595 at (75, 52).
			int prefWidth  = (int) (width * 0.85f);
			int prefHeight = (int) (height * 0.85f);
			
			if (prefWidth < this.innerDialog.getMinimumSize().width) {
				prefWidth = this.innerDialog.getMinimumSize().width;
			}
			if (prefHeight < this.innerDialog.getMinimumSize().height) {
				prefHeight = this.innerDialog.getMinimumSize().height;
			}

			if (prefWidth > this.innerDialog.getMaximumSize().width) {
				prefWidth = this.innerDialog.getMaximumSize().width;
			}
			if (prefHeight > this.innerDialog.getMaximumSize().height) {
				prefHeight = this.innerDialog.getMaximumSize().height;
			}
			
			this.innerDialog.setBounds(new Rectangle((width - prefWidth) / 2, (height - prefHeight) / 2,
					prefWidth, prefHeight));
			this.innerDialog.validate();
			// The background snapshot is rebuilt after every resize so the painted disabled image
			// matches the new size.
			this.createDisabledImage();
			this.getDialogPanel().repaint();
		}	
	}

	/**
	 * Creates the main application panel of
	 * <code>AlchemistApplication</code>.
	 * 
	 * @return The application panel.
	 */
	private JPanel getAppPanel() {
		if (appPanel == null) {
			appPanel = new JPanel();
			appPanel.setLayout(new BorderLayout());
			if (banner != null) {
				appPanel.add(banner,BorderLayout.NORTH);
			}
			// getContentPane builds the root pane with both cards; it must run before contentPane
			// is added.
			if (this.contentPane == null) {
				this.getContentPane();
			}
			// Get the content panel (the main panel to which the content will be added)			
			appPanel.add(this.contentPane,BorderLayout.CENTER);
			appPanel.add(this.getProgressPanel(),BorderLayout.SOUTH);
		}
		return appPanel;
	}

	/**
	 * Gets the content panel of the <code>AlchemistApplication</code>, which
	 * holds your custom components. The panel is placed in a layered root pane
	 * that can show inner dialogs and a glass pane in 'disabled' state.
	 */
	public Container getContentPane() {
		if (this.contentPane == null) {			
			this.contentPane = new JRootPane();
			this.contentPane.setOpaque(false);
			// The card layout switches between the normal content and the dialog panel that shows
			// inner dialogs over the disabled image.
			this.contentPane.getContentPane().setLayout(new CardLayout());
			this.contentPane.getContentPane().add(this.getContentPanel(),MAIN_PANEL_CARD);
			this.contentPane.getContentPane().add(this.getDialogPanel(),DIALOG_PANEL_CARD);
			CardLayout cl = (CardLayout)this.contentPane.getContentPane().getLayout();
			cl.show(this.contentPane.getContentPane(), MAIN_PANEL_CARD);
		}
		// Callers get the inner content panel, not the root pane, so their components go into the
		// main card.
		return this.getContentPanel();
	}
	
	private JPanel getDialogPanel() {
		if (this.dialogPanel == null) {
			this.dialogPanel = new JPanel() {
				private static final long serialVersionUID = 7996769624222942494L;
				
				@Override
				protected void paintComponent(Graphics g) {
					super.paintComponent(g);
					if (disabledImage != null) {
						Graphics g2 = g.create();
						g2.drawImage(disabledImage,0,0,null);
						g2.dispose();
					}
				}
			};
			// Null layout lets updateInnerDialogSize place the dialog with explicit bounds.
			this.dialogPanel.setLayout(null);
		}
		return this.dialogPanel;
	}
	
	private JPanel getContentPanel() {
		if (this.contentPanel == null) {
			this.contentPanel = new JPanel();
		}
		return contentPanel;
	}

	private AlchemistWaitPanel getWaitPanel() {
		if (this.waitPanel == null) {
			this.waitPanel = new AlchemistWaitPanel();
			this.waitPanel.addComponentListener(new ComponentAdapter() {
				@Override
				public void componentResized(ComponentEvent e) {
					// The wait panel background is regenerated when it is resized so the disabled
					// picture fits.
					createDisabledImage();
					waitPanel.setBackgroundImage(disabledImage);				
				}
			});			
		}
		return this.waitPanel;
	}
	
	protected void setWaitPanel(AlchemistWaitPanel waitPanel) {
		this.waitPanel = waitPanel;
	}
	
	// ------------------------------------------------------------------------
	// Frame initialization
	// ------------------------------------------------------------------------
	/**
	 * Calculates and sets the default size of the window.
	 */
	private void setFrameInitialSize() {				
		// Calculate the available size
		Toolkit toolkit = this.getApplicationFrame().getToolkit();
		Insets insets = toolkit.getScreenInsets(this.getApplicationFrame().getGraphicsConfiguration());
		int availableWidth  = toolkit.getScreenSize().width - (insets.left + insets.right);
		int availableHeight = toolkit.getScreenSize().height - (insets.top + insets.bottom);		

		// Looking for window size property
		Dimension windowSize = (Dimension) this.appState.getProperty(PROPERTY_KEY_WINDOW_SIZE);
		if (windowSize != null) {			
			this.preferredWidth = windowSize.width;
			this.preferredHeight = windowSize.height;
		}
		// Calculating size
		if ((this.preferredWidth == 0) || (this.preferredHeight == 0) || 
				(this.preferredHeight > availableHeight) || (this.preferredWidth > availableWidth)) {
			Dimension defaultSize = getDefaultWindowSize();
			this.preferredWidth = (defaultSize == null ? (int) Math.ceil(availableWidth * 0.8) : defaultSize.width);
			this.preferredHeight = (defaultSize == null ? (int) Math.ceil(availableHeight * 0.8) : defaultSize.height);
		}
		// Recheck calculated sizes
		if (this.preferredWidth < getMinimumWindowWidth()) this.preferredWidth = getMinimumWindowWidth();
		if (this.preferredHeight < getMinimumWindowHeight()) this.preferredHeight = getMinimumWindowHeight();					
		// Recheck available size
		if (this.preferredWidth > availableWidth) this.preferredWidth = availableWidth;
		if (this.preferredHeight > availableHeight) this.preferredHeight = availableHeight;
		this.getApplicationFrame().setSize(this.preferredWidth, this.preferredHeight);
		// Passing null centers the frame on the screen.
		this.getApplicationFrame().setLocationRelativeTo(null);
	}

	// ------------------------------------------------------------------------
	// Overridable methods
	// ------------------------------------------------------------------------
	/**
	 * Exit action event. This method is called automatically when the main 
	 * window is closing (default close operation is changed to DO_NOTHING_ON_CLOSE).
	 * 
	 * @return <code>true</code> when the program should exit and finish,
	 *         <code>false</code> if the window closing operation aborts.
	 */
	protected boolean frameClosing() {		
		return JOptionPane.showConfirmDialog(
				null, "Do you want to exit?", "Exit Confirmation",
				JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
	}

	/**
	 * The path for the property file, in which the properties and preference
	 * values of the <code>AlchemistApplication</code> will be saved and read
	 * from. (If value is null, than no persistent property actions will be
	 * taken.)
	 * 
	 * @return The property file path or null if no persistence functionality
	 *         required.
	 */
	protected String getPropertyFilePath() {
		return null;
	}
	
	// ------------------------------------------------------------------------
	// Create the Progressbar panel, Label and Progressbar
	// ------------------------------------------------------------------------
	private JLabel getProgressLabel() {
		if (progressLabel == null) {
			progressLabel = new JLabel();
			progressLabel.setBorder(BorderFactory.createEmptyBorder(5,5,5,10));
			progressLabel.setFont(new Font("Arial", Font.PLAIN, 12));
			progressLabel.setOpaque(false);
		}
		return progressLabel;
	}

	private JProgressBar getProgressBar() {
		if (progressBar == null) {
			progressBar = new JProgressBar();
			progressBar.setMaximum(100);
			progressBar.setMinimum(0);
			progressBar.setValue(0);
			progressBar.setOpaque(false);
			progressBar.setForeground(Color.GRAY);
			progressBar.setStringPainted(true);
		}
		return progressBar;
	}

	private JPanel getProgressPanel() {
		if (progressPanel == null) {
			progressPanel = new JPanel() {
				private static final long serialVersionUID = -8945648199934865562L;

				@Override
				public void paintComponent(Graphics g) {
					super.paintComponent(g);
					
					// Lighten the background of the panel
					Graphics g2 = g.create();
					// A translucent white layer lightens whatever is behind the non-opaque panel
					// before the rounded box is drawn.
					g2.setColor(new Color(255,255,255,180));
					g2.fillRect(0,0,AlchemistApplication.this.progressPanel.getWidth(),AlchemistApplication.this.progressPanel.getHeight());
					g2.dispose();
					
					Graphics2D g2d = (Graphics2D)g.create();
					g2d.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON));
					g2d.setColor(Color.LIGHT_GRAY);
					g2d.fillRoundRect(5,5,getWidth()-10,getHeight()-10,16,16);					
					
					g2d.setColor(Color.GRAY);
					g2d.drawRoundRect(5,5,getWidth()-10,getHeight()-10,16,16);					
					g2d.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_OFF));
					g2d.dispose();
				}
			};
			progressPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
			progressPanel.setLayout(new BoxLayout(progressPanel, BoxLayout.X_AXIS));
			progressPanel.add(this.getProgressLabel());
			progressPanel.add(this.getProgressBar());
			progressPanel.setOpaque(false);
			progressPanel.add(this.getCancelButton(),null);
		}
		return progressPanel;
	}

	// ------------------------------------------------------------------------
	// File chooser dialogs
	// ------------------------------------------------------------------------
	/***
	 * Show the open file dialog.
	 * 
	 * @return The full path string of the selected file, id the user canceled
	 *         the dialog then null.
	 */
	public String showOpenDialog(String context) {
		String path = null;
		if (this.fileChooser != null) {
			// Directory and filter memory is kept per context key, so different callers can
			// remember different folders; the no-argument variants share the
			// PROPERTY_KEY_APP_INSTANCE context.
			String lastPath = (String) this.appState.getProperty(context + OPEN_FILE_DIR_SUFFIX);
			this.fileChooser.setCurrentDirectory(lastPath == null ? null : new File(lastPath));
			String title = getOpenFileChooserTitle();
			if (title != null) this.fileChooser.setDialogTitle(title);
			
			// An empty selected file clears a name left from an earlier use of the shared chooser.
			this.fileChooser.setSelectedFile(new File(""));
			// Filters are reset each time because one chooser serves open and save with different
			// filter sets.
			this.fileChooser.resetChoosableFileFilters();
			this.fileChooser.addFileFilters(this.getOpenFileFilters(context));
			this.fileChooser.setAcceptAllFileFilterUsed(true);
			String lastFilterDesc = (String) appState.getProperty(context + OPEN_FILE_FILTER_SUFFIX);
			// The last filter is matched by description; if none of the current filters has that
			// description the chooser default is kept.
			FileFilter filter = this.getFileFilterByDescription(lastFilterDesc);
			if (filter != null) {
				this.fileChooser.setFileFilter(filter);
			}
			this.fileChooser.setMultiSelectionEnabled(false);
			if (this.fileChooser.showOpenDialog(this.getApplicationFrame()) == JFileChooser.APPROVE_OPTION) {
				this.appState.setPersistentProperty(context + OPEN_FILE_DIR_SUFFIX,
												this.fileChooser.getCurrentDirectory().getAbsolutePath());	
				this.appState.setPersistentProperty(context + OPEN_FILE_FILTER_SUFFIX,
						this.fileChooser.getFileFilter().getDescription());
				path = this.fileChooser.getSelectedFile().getAbsolutePath();
			}
		}
		return path;
	}
	/***
	 * Show the open file dialog.
	 * 
	 * @return The full path string of the selected file, id the user canceled
	 *         the dialog then null.
	 */
	public String showOpenDialog() {
		return this.showOpenDialog(PROPERTY_KEY_APP_INSTANCE);
	}
	
	/***
	 * Show the open file dialog with multiple selection enabled.
	 * 
	 * @return The full path strings of the selected files, id the user canceled
	 *         the dialog then null.
	 */
	public String[] showOpenDialogMultiSel(String context) {
		String[] paths = null;
		if (this.fileChooser != null) {
			String lastPath = (String) this.appState.getProperty(context + OPEN_FILE_DIR_SUFFIX);
			this.fileChooser.setCurrentDirectory(lastPath == null ? null : new File(lastPath));
			this.fileChooser.setSelectedFile(new File(""));
			this.fileChooser.resetChoosableFileFilters();
			this.fileChooser.addFileFilters(this.getOpenFileFilters(context));
			this.fileChooser.setAcceptAllFileFilterUsed(true);
			String lastFilterDesc = (String) this.appState.getProperty(context + OPEN_FILE_FILTER_SUFFIX);
			FileFilter filter = this.getFileFilterByDescription(lastFilterDesc);
			if (filter != null) {
				this.fileChooser.setFileFilter(filter);
			}
			String title = getOpenFileChooserTitle();
			if (title != null) this.fileChooser.setDialogTitle(title);
			this.fileChooser.setMultiSelectionEnabled(true);
			if (this.fileChooser.showOpenDialog(this.getApplicationFrame()) == JFileChooser.APPROVE_OPTION) {
				this.appState
						.setPersistentProperty(context + OPEN_FILE_DIR_SUFFIX,
								this.fileChooser.getCurrentDirectory().getAbsolutePath());
				this.appState.setPersistentProperty(context + OPEN_FILE_FILTER_SUFFIX,
						this.fileChooser.getFileFilter().getDescription());
				File[] files = this.fileChooser.getSelectedFiles();
				paths = new String[files.length];
				for (int i = 0; i < files.length; i++) {
					paths[i] = files[i].getAbsolutePath();
				}
			}
		}
		return paths;
	}
	
	/***
	 * Show the open file dialog with multiple selection enabled.
	 * 
	 * @return The full path strings of the selected files, id the user canceled
	 *         the dialog then null.
	 */
	public String[] showOpenDialogMultiSel() {
		return this.showOpenDialogMultiSel(PROPERTY_KEY_APP_INSTANCE);
	}
	
	/***
	 * Show the save file dialog.
	 * 
	 * @return The full path string of the file to save, id the user canceled
	 *         the dialog then null.
	 */
	public String showSaveDialog(String context) {
		String path = null;
		if (this.fileChooser != null) {
			String lastPath = (String) this.appState.getProperty(context + SAVE_FILE_DIR_SUFFIX);
			this.fileChooser.setCurrentDirectory(lastPath == null ? null : new File(lastPath));
			this.fileChooser.setSelectedFile(new File(""));
			this.fileChooser.resetChoosableFileFilters();
			this.fileChooser.addFileFilters(this.getSaveFileFilters(context));
			// Saving offers no accept-all filter, so the chosen filter always gives a format to
			// getSaveFilterFormat.
			this.fileChooser.setAcceptAllFileFilterUsed(false);
			String lastFilterDesc = (String) this.appState.getProperty(context + SAVE_FILE_FILTER_SUFFIX);
			FileFilter filter = this.getFileFilterByDescription(lastFilterDesc);
			if (filter != null) {
				this.fileChooser.setFileFilter(filter);
			}
			String title = getSaveFileChooserTitle();
			if (title != null) this.fileChooser.setDialogTitle(title);
			if (this.fileChooser.showSaveDialog(this.getApplicationFrame()) == JFileChooser.APPROVE_OPTION) {
				this.appState.setPersistentProperty(context + SAVE_FILE_DIR_SUFFIX,
												this.fileChooser.getCurrentDirectory().getAbsolutePath());						
				this.appState.setPersistentProperty(context + SAVE_FILE_FILTER_SUFFIX,
						this.fileChooser.getFileFilter().getDescription());				
				path = this.fileChooser.getSelectedFile().getAbsolutePath();				
				// Remembered so saveDocumentAsActionHandler can take the format from the filter
				// the user picked.
				this.lastSaveFileFilter = this.fileChooser.getFileFilter();
			}
		}
		return path;
	}
	
	public String showSaveDialog() {
		return showSaveDialog(AlchemistApplication.PROPERTY_KEY_APP_INSTANCE);
	}

	protected FileFilter getSaveFilter() {
		return this.lastSaveFileFilter;
	}
	/**
	 * Returns the MolFileFilter format, "xml" for an XMLFileFilter, or null for any other filter
	 * or when nothing was saved yet.
	 */
	protected String getSaveFilterFormat() {
		String filterFormat = null;
		if (this.lastSaveFileFilter != null) {
			if (this.lastSaveFileFilter instanceof MolFileFilter) {
				filterFormat = ((MolFileFilter)this.lastSaveFileFilter).getFormat();
			} else if (this.lastSaveFileFilter instanceof XMLFileFilter) {
				filterFormat = "xml";
			}
		}
		return filterFormat;
	}
	
	private FileFilter getFileFilterByDescription(String fileFilterDescription) {
		if (fileFilterDescription == null) return null;
		if (this.fileChooser != null) {
			FileFilter[] filters = this.fileChooser.getChoosableFileFilters();
			for (int i = 0; i < filters.length; i++) {
				if (filters[i].getDescription().equals(fileFilterDescription)) {
					return filters[i];
				}
			}
		}
		return null;
	}
	
	// ------------------------------------------------------------------------
	// Progress dialogs
	// ------------------------------------------------------------------------
	/**
	 * Shows the progressbar in the AlchemistApplication main window, with the
	 * cancel button hidden. The monitor contains the progress status and
	 * progress label.
	 * 
	 * @param monitor The progress monitor.
	 */
	public void showProgressBar(AlchemistProgressMonitor monitor) {
		// monitor must be non-null; its message is read at once.
		progressBarMonitor = monitor;
		getProgressLabel().setText(progressBarMonitor.getMessage());
		getProgressBar().setValue(0);
		getProgressPanel().setVisible(true);
		getCancelButton().setVisible(false);
		progressBarTimer.start();
	}

	/**
	 * Shows the progressbar and the cancel button in the AlchemistApplication
	 * main window. The monitor contains the progress status and progress label.
	 * 
	 * @param monitor The progress monitor.
	 * @param cancelAction The action for the cancel button.
	 */
	public void showProgressBar(AlchemistProgressMonitor monitor, Action cancelAction) {
		progressBarMonitor = monitor;
		getProgressLabel().setText(progressBarMonitor.getMessage());
		getProgressBar().setValue(0);
		getProgressPanel().setVisible(true);
		getCancelButton().setVisible(true);
		// setAction replaces the button text with the action's name, so the text is set again
		// afterwards.
		getCancelButton().setAction(cancelAction);
		getCancelButton().setText("Cancel");
		progressBarTimer.start();
	}
	
	/**
	 * Sets the text on the progress bar.
	 * @param progressLabelText The new text that will be displayed on the
	 * progressbar label, or null.
	 */
	public void setProgressBarText(String progressLabelText) {
		getProgressLabel().setText(progressLabelText);
	}
	
	/**
	 * Hides the progressbar on the AlchemistApplication main window.
	 */
	public void hideProgressBar() {
		// Stopping the timer before clearing the monitor keeps a tick from reading a null monitor.
		progressBarTimer.stop();
		progressBarMonitor = null;
		getProgressPanel().setVisible(false);
	}

	/**
	 * Updates the progressbar position. The value is clamped to the range
	 * 0..100.
	 * 
	 * @param percent The percent of progress.
	 */
	public void updateProgressBar(int percent) {
		int newPercent = percent;
		// Values are clamped to 0..100, e.g. -5 shows 0 and 140 shows 100.
		if (percent < 0) newPercent = 0;
		if (percent > 100) newPercent = 100;
		getProgressBar().setValue(newPercent);
	}
	

	// ------------------------------------------------------------------------
	// Overridable methods for file chooser configuration
	// ------------------------------------------------------------------------
	/**
	 * Get the open file filters when opening a file. The method is called when
	 * the open file dialog appears to display the correct file types allowed to
	 * open.
	 * 
	 * @return An array of FileFilters, which the user can choose from when
	 *         opening a file. Returns the default open file filters of
	 *         AlchemistFileChooser by default.
	 */
	protected FileFilter[] getOpenFileFilters() {
		return AlchemistFileChooser.getDefaultOpenFileFilters();
	}

	protected FileFilter[] getOpenFileFilters(String context) {
		return this.getOpenFileFilters();
	}
	
	/**
	 * Get the save file filters when saving a file. The method is called when
	 * the save file dialog appears to let the user to choose the desired file
	 * type.
	 * 
	 * @return An array of FileFilters, which the user can choose from when
	 *         saving a file. Returns the default save file filters of
	 *         AlchemistFileChooser by default.
	 */
	protected FileFilter[] getSaveFileFilters() {
		return AlchemistFileChooser.getDefaultSaveFileFilters();
	}

	protected FileFilter[] getSaveFileFilters(String context) {
		return this.getSaveFileFilters();
	}

	/**
	 * The title of the open file chooser. If the returning value is null, then
	 * no title will be set. Default implementation returns with null.
	 * 
	 * @return The title of the open file chooser or null if the default
	 *         FileChooser title should be set.
	 */
	protected String getOpenFileChooserTitle() {
		return null;
	}

	/**
	 * This is the application name which will be appended to the header. If the
	 * returning value is null, then no header will be set.
	 * 
	 * @return The title of the application or null if the default is set.
	 */
	protected String getApplicationTitle() {
		return appTitle;
	}

	/**
	 * The title of the save file chooser. If the returning value is null, then
	 * no title will be set. Default implementation returns with null.
	 * 
	 * @return The title of the save file chooser or null if the default
	 *         FileChooser title should be set.
	 */
	protected String getSaveFileChooserTitle() {		
		return null;
	}

	// ------------------------------------------------------------------------
	// Minimum sizes for the window
	// ------------------------------------------------------------------------
	/**
	 * Minimum width of the frame. The method is called when the width property
	 * of the frame is calculated. The default value is 800.
	 * 
	 * @return The minimum width of the frame.
	 */
	protected int getMinimumWindowWidth() {		
		return MINIMUM_WINDOW_WIDTH;
	}

	/**
	 * Minimum height of the frame. The method is called when the height
	 * property of the frame is calculated. The default value is 600.
	 * 
	 * @return The minimum height of the frame.
	 */
	protected int getMinimumWindowHeight() {		
		return MINIMUM_WINDOW_HEIGHT;
	}
	
	/**
	 * The default calculated width and height of the frame. This value is used
	 * when the widht and height property of the AlchemistApplication frame is
	 * not initialized, and the width and height must be calculated. If this
	 * method returns with null, the width and height properties will be set to
	 * 80% of the available screen size. If this value is set, the width and
	 * height will be set to the Dimension's width and height, respectively. By
	 * default described behavior the method returns null.
	 * 
	 * @return The default size of the window or null.
	 */
	protected Dimension getDefaultWindowSize() {		
		return null;
	}

	// ------------------------------------------------------------------------
	// Get/Set the banner for the AlcemistApplication
	// ------------------------------------------------------------------------
	/**
	 * Gets the current banner of the AlchemistApplication window.
	 * 
	 * @return The current banner or null, if no banner is displayed.
	 */
	public AlchemistBanner getBanner() {		
		return this.banner;
	}

	/**
	 * Sets the Banner for the AlchemistApplication window.
	 * 
	 * @param banner The new banner or null if no banner required.
	 */
	public void setBanner(AlchemistBanner banner) {
		if (this.banner != null) {
			this.getAppPanel().remove(this.banner);
		}    	
		this.banner = banner;      
		if (this.banner != null) {
			this.getAppPanel().add(this.banner,BorderLayout.NORTH);
		}
		// updateUI reapplies the look and feel to the panel after the banner is swapped.
		this.getAppPanel().updateUI();
	}	
	
	// ------------------------------------------------------------------------
	// Show or hide the AlchemistApplication window
	// ------------------------------------------------------------------------
	/**
	 * Show the frame
	 */
	public void show() {		
		getApplicationFrame().setVisible(true);
	}
	
	/** 
	 * Hide the frame
	 */
	public void hide() {		
		getApplicationFrame().setVisible(false);
	}
	
	/**
	 * Shows a message box with the required title, text and message type.
	 * 
	 * @param title Title of the window
	 * @param message Text of the window (will be aligned if string contains
	 *            <code>\n</code>
	 * @param messageType Type of the message (JOptionPane.INFORMATION_MESSAGE,
	 *            WARNING_MESSAGE, ERROR_MESSAGE or QUESTION_MESSAGE)
	 */
	public void showMessageBox(String title, String message, int messageType) {
		JScrollPane scrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		JTextArea textArea = new JTextArea();
		textArea.setEditable(false);
		textArea.setWrapStyleWord(true);
		textArea.setLineWrap(true);
		textArea.setOpaque(false);
		textArea.setText(message);
		scrollPane.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
		scrollPane.setViewportView(textArea);
		scrollPane.setPreferredSize(new Dimension(320,80));
		JOptionPane.showMessageDialog(this.getApplicationFrame(),scrollPane,title,messageType);
	}
	
	/**
	 * Creates a disabled image from the contentPanel.
	 */
	protected void createDisabledImage() {			
		// A zero-sized content pane, before the frame is shown, leaves the previous image
		// (possibly null) in place.
		if (this.getContentPane().getWidth() > 0 && this.getContentPane().getHeight() > 0) {
			this.disabledImage = AlchemistGraphicsUtilities.createDisabledImage(this.getContentPane());		
				
			if (innerDialog != null) {				
				BufferedImage dialogImage = AlchemistGraphicsUtilities.createDisabledImage(innerDialog);
				// The dialog's disabled picture is composited at its own position so the glass
				// image includes it.
				Graphics2D g2 = (Graphics2D)disabledImage.getGraphics();
				g2.drawImage(dialogImage,innerDialog.getX(),innerDialog.getY(),null);
				g2.dispose();
			}
		}
	}
	
	/**
	 * Indicates the disabled state of the application window.
	 * @return <code>true</code> if the application window is disabled.
	 */
	public boolean isDisabled() {
		return this.isDisabled;
	}
	
	/**
	 * Hides the content of the GUI by disabling it, applying a disabled
	 * look and feel while same time make it possible to indicate some background
	 * process on the UI (such as network load or calculating).
	 */
	protected void disableContent(boolean showWaitAnim) {	
		this.isDisabled = true;
		this.createDisabledImage();
		if (this.contentPane == null) {
			this.getContentPane();
		}
		// The wait panel becomes the glass pane of the content root pane, covering the content but
		// not the banner or progress panel.
		this.contentPane.setGlassPane(this.getWaitPanel());
		this.getWaitPanel().setVisible(true);		
		if (showWaitAnim) this.getWaitPanel().start();
	}

	/**
	 * Enables the content of the main frame.
	 */
	protected void enableContent() {
		this.isDisabled = false;
		this.getWaitPanel().stop();
		this.getWaitPanel().setVisible(false);
	}

	/**
	 * No longer has any effect.
	 * 
	 * @param imagePath Ignored.
	 */
	@Deprecated
	public void setCustomWaitAnimation(String imagePath) {
	}

	/**
	 * Return the application related persistent properties, which stores those
	 * user preferences that will not change through program runs.
	 * 
	 * @return The application property store.
	 */
	public AlchemistState getApplicationState() {
		return this.appState;
	}
	
	// ------------------------------------------------------------------------
	// Create the cancel button
	// ------------------------------------------------------------------------	
	private JButton getCancelButton() {
		if (this.cancelButton == null) {
			this.cancelButton = new JButton("Cancel");
			this.cancelButton.setVisible(false);			
		}
		return this.cancelButton;
	}
	
	public void showInnerDialog(JPanel panel) {
		this.showDialog((Container)panel);
	}
	
	public void showInnerDialog(AlchemistPage page) {
		this.showDialog(page);
	}
	
	private void showDialog(Container container) {
		// The focus owner is remembered before the dialog is added so hideInnerDialog can return
		// focus to it.
		this.lastFocusedComponent = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		this.suspendActionsOnInnerDialogOpen();
		// The snapshot is taken before innerDialog is assigned, so it shows the plain content and
		// no stale dialog; updateInnerDialogSize later recreates it with the dialog drawn in.
		this.createDisabledImage();
		this.innerDialog = container;
		this.isDisabled = true;
		if (this.innerDialog instanceof AlchemistPage) {
			((AlchemistPage)this.innerDialog).enterPage(appState);
		}
		if (this.innerDialog instanceof AlchemistGlassPage) {
			((AlchemistGlassPage) this.innerDialog).setGlassImage(this.disabledImage);		
		}
		this.getDialogPanel().add(this.innerDialog);				
		// contentPane is non-null here only because getContentPane ran during construction through
		// getAppPanel.
		CardLayout cl = (CardLayout)this.contentPane.getContentPane().getLayout();
		cl.show(this.contentPane.getContentPane(), DIALOG_PANEL_CARD);				
		innerDialog.setVisible(true);					
		// Sizing runs after the card switch and setVisible because updateInnerDialogSize does
		// nothing for an invisible dialog and reads the dialog panel's laid-out size.
		this.updateInnerDialogSize();
	}
	
	public void hideInnerDialog() {					
		if (this.innerDialog instanceof AlchemistPage) {
			((AlchemistPage)this.innerDialog).leavePage(appState);
		}
		CardLayout cl = (CardLayout)this.contentPane.getContentPane().getLayout();
		cl.show(this.contentPane.getContentPane(), MAIN_PANEL_CARD);			
		// Removing every child means only one inner dialog is held at a time; showing a second
		// dialog without hiding the first leaves both in the panel.
		this.getDialogPanel().removeAll();	
		this.innerDialog = null;
		this.isDisabled = false;	
		// Toolbar states are restored after innerDialog is cleared, undoing the suspension made in
		// showDialog.
		this.restoreActionsOnInnerDialogClose();
		if (this.lastFocusedComponent != null) {
			this.lastFocusedComponent.requestFocus();
		} else {
			this.getContentPane().requestFocus();
		}		
	}
	
	@Deprecated
	protected void virtualHide() {
		getApplicationFrame().setLocation(-getApplicationFrame().getWidth(), -getApplicationFrame().getHeight());
	}	
	
	@Deprecated
	protected void virtualShow() {
		getApplicationFrame().setLocationRelativeTo(null);
	}	
	
	/**
	 * Sets the plastic look and feel for the application
	 */	
	public static void setLookAndFeel() {
		Environment.setSkinEnabled(false);
		// Falls back to the system look and feel when Plastic cannot be installed; failures there
		// are ignored.
		if (!Environment.installPlasticLookAndFeel(true)) {
			try {
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} catch (Exception e) {
			}
		}		
	}
	
	protected void setMenuResources(String configPath, String bundleBaseName, Configurer configurer) {
		try {
			// The config is loaded from the system class loader; a missing resource makes
			// configUrl null and the error is reported through the catch below.
			URL configUrl = ClassLoader.getSystemResource(configPath);			
			this.guiModule = new GUIModule(new DefaultModuleConfiguration(configUrl.openStream()));						
			
			if (configurer != null) {
				guiModule.addConfigurer(configurer);
			} else {
				// Without a caller configurer, the default one injects this instance so the
				// built-in actions can find it.
				guiModule.addConfigurer(new AlchemistApplication.DefaultActionConfigurer(this));
			}
			// Set toolbar resources
			if (bundleBaseName != null) {
				guiModule.getActions().addConfigurer(
						new BundleBasedConfigurer(ResourceBundle.getBundle(bundleBaseName)));
			}
						
			JMenuBar menuBar = guiModule.getMenuBar();
			if (menuBar != null) this.getApplicationFrame().setJMenuBar(menuBar);
			
		} catch (Exception e) {			
			e.printStackTrace();
			AlchemistError.showError(this.getApplicationFrame(), "Error while initializing menus", e);
		}		
	}
	
	protected void setMenuResources(String configPath, String bundleBaseName) {
		this.setMenuResources(configPath, bundleBaseName, null);
	}
	
	protected void setMenuResources(String configPath) {
		this.setMenuResources(configPath, null);
	}

	/**
	 * Starts the Alchemist shell: the application window with the menus of its shipped module
	 * configuration.
	 */
	public static void main(String[] args) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				AlchemistApplication app = new AlchemistApplication("Alchemist");
				app.setMenuResources("beldetia/alchemist/resources/alchemist-module.xml",
						"beldetia.alchemist.resources.AlchemistResources");
				app.show();
			}
		});
	}
	

	protected JToolBar getToolbar(String toolBarID) {
		if (this.guiModule != null) {
			return guiModule.getToolBar(toolBarID);
		}
		return null;
	}
	
	protected void setActionEnabled(String actionID, boolean isEnabled) {		
		if (this.guiModule != null) {
			// Suspend mode is on
			if (suspendedToolbarActions != null && suspendedToolbarActions.containsKey(actionID)) {
				// While suspended, a known action keeps its current (disabled) state and only the
				// value to restore is updated, so restoreToolbar applies the latest requested
				// state.
				suspendedToolbarActions.put(actionID, new Boolean(isEnabled));
				return;
			}
			Action action = guiModule.getActions().getAction(actionID);
			if (action != null) action.setEnabled(isEnabled);
		}
	}
	
	protected void setActionsEnabled(String[] actionIDs, boolean isEnabled) {
		if (this.guiModule != null) {
			for (int i = 0; i < actionIDs.length; i++) {
				this.setActionEnabled(actionIDs[i], isEnabled);
			}
		}
	}
	
	protected void setActionsEnabled(String[] actionIDs, boolean[] isEnabled) {	
		if (this.guiModule != null) {
			for (int i = 0; i < actionIDs.length; i++) {
				// Unlike setActionEnabled, this stores every id while suspended, including
				// excluded or unknown ones, and restoreToolbar will then look each one up as an
				// action.
				if (suspendedToolbarActions == null) {
					this.setActionEnabled(actionIDs[i], isEnabled[i]);
				} else {
					suspendedToolbarActions.put(actionIDs[i], new Boolean(isEnabled[i]));
				}
			}
		}
	}

	/**
	 * Suspend the toolbars, disabling all of the actions and storing their
	 * state. The next call to setActionEnabled will store the actions state
	 * instead of changing it, until restoreToolbar is called. It will restore
	 * every changed state.
	 */
	protected void suspendToolbar() {
		this.suspendToolbar((String)null);
	}
	
	/**
	 * Suspend the toolbars, disabling all of the actions and storing their
	 * state. The next call to setActionEnabled will store the actions state
	 * instead of changing it, until restoreToolbar is called. It will restore
	 * every changed state.
	 * 
	 * @param excludedAction An action that should not be controlled.
	 */
	protected void suspendToolbar(String excludedAction) {
		this.suspendToolbar(excludedAction == null ? null : new String[] { excludedAction });
	}

	/**
	 * Suspend the toolbars, disabling all of the actions and storing their
	 * state. The next call to setActionEnabled will store the actions state
	 * instead of changing it, until restoreToolbar is called. It will restore
	 * every changed state.
	 * 
	 * @param excludedActions The actions that should not be controlled.
	 */
	protected void suspendToolbar(String[] excludedActions) {
		// Only the first suspend call records states; while suspendedToolbarActions is non-null,
		// further calls do nothing, so nested suspends are not stacked and one restoreToolbar
		// undoes all of them.
		if (this.suspendedToolbarActions == null && guiModule != null) {
			this.suspendedToolbarActions = new HashMap<String,Boolean>();
			String[] actionIDs = guiModule.getActions().getActionIDs();
			// binarySearch below needs a sorted array, so the caller's excluded array is sorted in
			// place.
			if (excludedActions != null) Arrays.sort(excludedActions);
			for (int i = 0; i < actionIDs.length; i++) {					
				if (excludedActions == null || 
						java.util.Arrays.binarySearch(excludedActions, actionIDs[i]) < 0) {
					this.suspendedToolbarActions.put(actionIDs[i], 
							Boolean.valueOf(this.guiModule.getActions().getAction(actionIDs[i]).isEnabled()));
					this.guiModule.getActions().getAction(actionIDs[i]).setEnabled(false);
				}				
			}							
		}
	}
	
	protected void restoreToolbar() {
		if (this.suspendedToolbarActions != null && guiModule != null) {
			Iterator<String> iterator = this.suspendedToolbarActions.keySet().iterator();
			while (iterator.hasNext()) {
				String name = iterator.next();
				// Every stored id must resolve to an action here; the map is cleared afterwards so
				// the next suspend starts a fresh snapshot.
				this.guiModule.getActions().getAction(name).setEnabled(this.suspendedToolbarActions.get(name));
			}
			this.suspendedToolbarActions = null;
		}
	}
	
	protected boolean[] isActionsEnabled(String [] actionIDs) {
		boolean[] b = new boolean[actionIDs.length];
		for (int i = 0; i < actionIDs.length;i++) {
			b[i] = guiModule.getActions().getAction(actionIDs[i]).isEnabled();
		}
		return b;
	}
	
	protected void newDocumentActionHandler() {
		this.currentDocumentPath = null;
		this.currentDocumentFormat = null;
		this.setDocumentChanged(false);
		this.refreshDocumentHeader();		
	}

	protected void openDocumentActionHandler(String documentPath) {
		this.setDocumentPath(documentPath);
		this.setDocumentChanged(false);
		this.refreshDocumentHeader();
	}
	
	private void saveDocumentActionSelector() {
		// Save goes straight to the handler only when both path and format are known; otherwise
		// Save As is shown.
		if (this.currentDocumentPath != null && this.currentDocumentFormat != null) {
			this.saveDocumentActionHandler();
		} else {
			this.saveDocumentAsActionHandler();
		}
	}
	
	/**
	 * The title is rewritten only when path display is on and a title exists, e.g. "App -
	 * Untitled*" for an unsaved, modified document.
	 */
	protected void refreshDocumentHeader() {	
		if (isDocumentPathInFrameTitle()) {
			String headerAppend = this.getApplicationTitle();			
			if (headerAppend != null) {			
				headerAppend += " - " + (this.getDocumentPath() == null ? NO_DOCUMENT : this.getDocumentPath());					
				headerAppend += (this.isDocumentChanged() ? DOCUMENT_CHANGED : "");
				this.getApplicationFrame().setTitle(headerAppend);
			}
		}
	}
	
	protected void saveDocumentActionHandler() {
		this.setDocumentChanged(false);
	}
	
	/**
	 * NO on the overwrite prompt shows the dialog again; CANCEL or closing the chooser ends
	 * without saving; YES or a new file saves.
	 */
	protected void saveDocumentAsActionHandler() {
		// Answering "No" to the overwrite confirmation shows the save dialog again
		int result = JOptionPane.NO_OPTION;
		// Starts non-null so the loop runs at least once.
		String newPath = "";
		while (result == JOptionPane.NO_OPTION && newPath != null) {
			newPath = this.showSaveDialog();
			if (newPath != null) {
				File file = new File(newPath);
				result = JOptionPane.YES_OPTION;
				if (file.isFile()) {
					result = JOptionPane.showConfirmDialog(
							this.getAppPanel(),
							MESSAGE_FILE_ALREADY_EXISTS_CONFIRMATION, MESSAGE_SAVE_FILE_AS,
							JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
				}
				if (result == JOptionPane.YES_OPTION) {
					this.currentDocumentPath = newPath;
					this.currentDocumentFormat = getSaveFilterFormat();
					saveDocumentActionHandler();
					this.refreshDocumentHeader();
					break;
				} else {
					if (result == JOptionPane.CANCEL_OPTION) {
						break;
					}
				}
			}
		}
	}
	
	protected void licenseManagerActionHandler() {
		// The dialog is shown through the inner dialog mechanism; the close action hides it and
		// calls licenseManagerClosed.
		this.showInnerDialog(this.getLicenseDialog());
		this.getLicenseDialog().setVisible(true);
	}
	
	protected void aboutActionHandler() {		
	}
	
	protected void helpActionHandler() {
		try {
			BrowserLauncher.openURL("http://beldetia.com");
		} catch (IOException e) {
		}
	}
	
	protected void exitProgramActionHandler() {
		if (this.frameClosing()) {
			// Only FileNotFoundException is caught; a save failure of that kind is ignored and the
			// program still exits.
			try {
				String pPath = getPropertyFilePath();
				if (pPath != null) {
					this.appState.saveProperties(pPath);
				}
			} catch (FileNotFoundException ex) {
			}
			getApplicationFrame().dispose();
			// The whole JVM exits, not only this window.
			System.exit(0);
		}
	}
	
	protected void licenseManagerClosed() {		
	}
	
	/**
	 * Changing the flag also refreshes the title so the change marker follows it.
	 */
	protected void setDocumentChanged(boolean documentChangedValue) {
		this.dirtyBit = documentChangedValue;
		this.refreshDocumentHeader();
	}
	
	protected boolean isDocumentChanged() {
		return this.dirtyBit;
	}
	
	protected String getDocumentPath() {
		return this.currentDocumentPath;
	}
	
	protected void setDocumentPath(String documentPath) {
		this.currentDocumentPath = documentPath;
	}
	
	protected String getDocumentFormat() {
		return this.currentDocumentFormat;
	}
	
	protected void setDocumentFormat(String documentFormat) {
		this.currentDocumentFormat = documentFormat;
	}
	
	protected void setDocumentPathInFrameTitle(boolean enable) {
		this.showDocumentPathInHeader = enable;
	}
	
	protected boolean isDocumentPathInFrameTitle() {
		return this.showDocumentPathInHeader;
	}	
	
	protected void showError(String shortMessage, Exception e) {
		AlchemistError.showError(this.getApplicationFrame(), shortMessage, e);
	}
	
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		this.notifier.addPropertyChangeListener(listener);
	}

	public PropertyChangeListener[] getPropertyChangeListeners() {
		return this.notifier.getPropertyChangeListeners();
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		this.notifier.removePropertyChangeListener(listener);
	}

	public void addPropertyChangeListener(String propertyName,
			PropertyChangeListener listener) {
		this.notifier.addPropertyChangeListener(propertyName, listener);
	}

	public PropertyChangeListener[] getPropertyChangeListeners(
			String propertyName) {
		return this.notifier.getPropertyChangeListeners(propertyName);
	}

	public void removePropertyChangeListener(String propertyName,
			PropertyChangeListener listener) {
		this.notifier.removePropertyChangeListener(propertyName, listener);
	}
	
	protected void suspendActionsOnInnerDialogOpen() {
		// Help and About stay usable while an inner dialog covers the content.
		this.suspendToolbar(new String[] {HelpAction.ACTION_ID,AboutAction.ACTION_ID});
	}
	
	protected void restoreActionsOnInnerDialogClose() {
		this.restoreToolbar();	
	}

}

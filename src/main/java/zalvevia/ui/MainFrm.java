/*
 * Builds the main window in which a BC program is edited, run on a small or full-size screen,
 * debugged, and exported or converted to WAV and data files. The constructor builds the menus,
 * toolbar, card-switched panels and listener registrations, then hands the remaining setup to
 * initApp on the event thread. Menu items and toolbar buttons feed one actionPerformed dispatcher
 * that calls the do… helpers. The upd… methods then recompute which actions are enabled from
 * runMode, the bcRuntime field and the editor state. The program thread reports back through the
 * fire… methods, which move the work onto the event thread with EventQueue.invokeLater, while
 * bcLock guards the creation and clearing of bcRuntime. Closing the window and the quit item both
 * go through doQuit, which can refuse while text is unsaved and otherwise ends the JVM.
 */
package zalvevia.ui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.FlavorEvent;
import java.awt.datatransfer.FlavorListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.CharacterIterator;
import java.text.MessageFormat;
import java.text.StringCharacterIterator;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SpinnerListModel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.JTextComponent;

import zalvevia.Main;
import zalvevia.bc.BCAudioCreator;
import zalvevia.bc.BCRuntime;
import zalvevia.bc.BCScreen;
import zalvevia.bc.ProgramParser;
import zalvevia.etc.IOUtil;

/**
 * Hauptfenster
 */
public class MainFrm
		extends JFrame
		implements ActionListener, CaretListener, ChangeListener, FlavorListener
{
	/** Konstante für Statusänderung: Andere Datei */
	public static final int STATUS_OTHER_FILE	= 1;

	/** Konstante für Statusänderung: Zustand der Speichern-Aktion */
	public static final int STATUS_SAVE_ACTION	= 2;

	/** Konstante für Statusänderung: Fenstertitel */
	public static final int STATUS_TITLE		= 4;


	/**
	 * Ausführungsmodus
	 */
	private enum RunMode { NORMAL, DEBUG, PRESENTATION }


	/** Kartennamen */
	private static final String CARD_DEBUG			= "debug";
	/**
	 * Card names come in two sets: edit and debug are shown in panelLeft through layoutLeft, and
	 * normal and presentation are shown in panelMain through layoutMain.
	 */
	private static final String CARD_EDIT			= "edit";
	private static final String CARD_NORMAL			= "normal";
	private static final String CARD_PRESENTATION	= "presentation";

	/** Properties-Schlüssel: Präfix */
	private static final String PROP_PREFIX = "zalvevia.main.";

	/** Properties-Schlüssel: Version */
	private static final String PROP_VERSION = "version";

	/** Properties-Schlüssel: Audio ein/aus */
	private static final String PROP_AUDIO_ENABLED = "audio.enabled";

	/** Beschriftung für Geschwindigkeit "Max" */
	private static final String MAX_SPEED_ITEM = "Max";


	/** Lockobjekt für BC-Programmstatus */
	private Object bcLock = new Object();

	/** BC-Programmlaufzeit */
	private volatile BCRuntime bcRuntime = null;

	/** BC-Bildschirmobjekt */
	private BCScreen bcScreen = new BCScreen(this);

	/** Zwischenablage */
	private Clipboard clipboard = this.getToolkit().getSystemClipboard();

	/** Aktuelle Textkomponente */
	private JTextComponent curTextComp = null;

	/** Nummer des aktuellen Ausgabedokuments */
	private int curPrintDocNum = 0;

	/** Ausgabedokumente */
	private Map<Integer,Object> printDocs = new HashMap<>();

	/** Fenster: Druckerausgabe */
	private PrinterOutputFrm printerOutputFrm = null;

	/** Hilfeansicht */
	private HelpFrm helpFrm = null;

	/** Ziel-Satzendezeichen beim Umwandeln von DATEI-Dateien */
	private BCRuntime.EOR convertToEOR = BCRuntime.getEndOfRecord();

	/** Letzte bearbeitete DATEI-Datei */
	private File recentDataFile = null;

	/** Letzte exportierte WAV-Datei */
	private File recentWavFile = null;

	/** Standardanzeige in Statuszeile */
	private String defaultStatusText = Main.getText( "status.default" );

	/** Hilfsobjekt für Suchen/Ersetzen */
	private TextFinder textFinder = new TextFinder();

	/** BC-Programmabbruch bei STRG+C/ESC möglich? */
	private volatile boolean bcBreakKeyEnabled = true;


	/** Programmausführungsmodus */
	private RunMode runMode = RunMode.NORMAL;

	/** Kartenlayout: linke Seite */
	private CardLayout layoutLeft;

	/** Kartenlayout: Hauptbereich */
	private CardLayout layoutMain;

	/** Bedienfeld: linke Seite */
	private JPanel panelLeft;

	/** Bedienfeld: Hauptbereich */
	private JPanel panelMain;


	/**
	 * Several of these toolbar buttons share their action with a menu item, so the enabling code
	 * sets each menu item and its button in pairs to keep them in step.
	 */
	private JButton btnFileNew;
	private JButton btnFileOpen;
	private JButton btnFileSave;
	private JButton btnFilePrint;
	private JButton btnEditUndo;
	private JButton btnEditCut;
	private JButton btnEditCopy;
	private JButton btnEditPaste;
	private JButton btnEditFind;
	private JButton btnRun;
	private JButton btnStop;
	private JButton btnDebugStepInto;
	private JButton btnDebugStepOver;
	private JButton btnDebugStepUp;
	private JCheckBox cbAudioEnabled;


	/**
	 * mnuSettingsSave and mnuSettingsDelete are left null when Main.getSettingsDir returns null,
	 * so every place that touches them checks for null first.
	 */
	private JMenuItem mnuFileNew;
	private JMenuItem mnuFileOpen;
	private JMenuItem mnuFileSave;
	private JMenuItem mnuFileSaveAs;
	private JMenuItem mnuFilePrint;
	private JMenuItem mnuFilePrintOptions;
	private JMenuItem mnuExportPrgToWAV;
	private JMenuItem mnuExportDataFileToWAV;
	private JMenuItem mnuConvertDataFileEOR;
	private JMenuItem mnuQuit;
	private JMenuItem mnuEditCopy;
	private JMenuItem mnuEditCut;
	private JMenuItem mnuEditFind;
	private JMenuItem mnuEditFindNext;
	private JMenuItem mnuEditFindPrev;
	private JMenuItem mnuEditGotoLine;
	private JMenuItem mnuEditPaste;
	private JMenuItem mnuEditReplace;
	private JMenuItem mnuEditToUpper;
	private JMenuItem mnuEditSelectAll;
	private JMenuItem mnuEditUndo;
	private JMenuItem mnuPrgCheckSyntax;
	private JMenuItem mnuPrgPrinterOutput;
	private JMenuItem mnuPrgRunNormal;
	private JMenuItem mnuPrgRunLarge;
	private JMenuItem mnuPrgAbort;
	private JMenuItem mnuPrgAbortESC;
	private JMenuItem mnuDebugBpAdd;
	private JMenuItem mnuDebugBpRemoveAll;
	private JMenuItem mnuDebugOpen;
	private JMenuItem mnuDebugStop;
	private JMenuItem mnuDebugRun;
	private JMenuItem mnuDebugStepOver;
	private JMenuItem mnuDebugStepInto;
	private JMenuItem mnuDebugStepUp;
	private JMenuItem mnuSettingsOpen;
	private JMenuItem mnuSettingsSave;
	private JMenuItem mnuSettingsDelete;
	private JMenuItem mnuHelpAbout;
	private JMenuItem mnuHelpHome;
	private JMenuItem mnuHelpLicense;

	/**
	 * The spinner model holds the Integers 1 to 9 plus the string MAX_SPEED_ITEM, so getValue
	 * returns either type.
	 */
	private JSpinner spinnerSpeed;

	private JLabel labelStatus;

	/**
	 * debugFld and textEditFld are the two cards of panelLeft. The two ScreenFld instances share
	 * bcScreen, and bcScreen is pointed at one of them at a time.
	 */
	private DebugFld debugFld;
	private LogFld logFld;
	private TextEditFld textEditFld;
	private ScreenFld smallScreenFld;
	private ScreenFld largeScreenFld;

	/**
	 * Kept in a field so that doQuit can unregister the same adapter object it registered.
	 */
	private WindowAdapter windowAdapter;

	/**
	 * A single-shot timer: showStatusText restarts it, and when it fires actionPerformed puts the
	 * default status text back.
	 */
	private Timer statusTimer;


	/**
	 * Konstruktor
	 * @param startFile	Zu ladende Programmdatei
	 * @param autoRun	Programmausführung automatisch starten
	 */
	public MainFrm( String startFile, boolean autoRun )
	{
		super();


		// Fenster initialisieren
		UIUtil.setIconImagesAt( this );
		// The frame does nothing by itself on close, so the close request reaches windowAdapter
		// and then doQuit, which may refuse while unsaved text is not confirmed.
		this.setDefaultCloseOperation( DO_NOTHING_ON_CLOSE );

		this.setLayout( new BorderLayout( 0, 0 ) );


		// Menüleiste
		JMenu menuFile = new JMenu( Main.getText( "menu.file" ) );
		this.mnuFileNew = new JMenuItem( Main.getText( "action.file.new" ) );
		// Each menu item gets its localized label and a letter shortcut. The boolean passed to
		// setShortcutAt is what tells Save As (true) apart from Save (false), since both use 'S'.
		UIUtil.setShortcutAt( this.mnuFileNew, 'N', false );
		menuFile.add( this.mnuFileNew );

		this.mnuFileOpen = new JMenuItem( Main.getText( "action.file.open" ) );
		UIUtil.setShortcutAt( this.mnuFileOpen, 'O', false );
		menuFile.add( this.mnuFileOpen );

		menuFile.addSeparator();

		this.mnuFileSave = new JMenuItem( Main.getText( "action.file.save" ) );
		UIUtil.setShortcutAt( this.mnuFileSave, 'S', false );
		menuFile.add( this.mnuFileSave );

		this.mnuFileSaveAs = new JMenuItem( Main.getText( "action.file.save_as" ) );
		UIUtil.setShortcutAt( this.mnuFileSaveAs, 'S', true );
		menuFile.add( this.mnuFileSaveAs );

		menuFile.addSeparator();

		this.mnuFilePrintOptions = new JMenuItem( Main.getText( "action.file.print_options" ) );
		menuFile.add( this.mnuFilePrintOptions );

		this.mnuFilePrint = new JMenuItem( Main.getText( "action.file.print" ) );
		UIUtil.setShortcutAt( this.mnuFilePrint, 'P', false );
		menuFile.add( this.mnuFilePrint );

		menuFile.addSeparator();

		this.mnuExportPrgToWAV = new JMenuItem( Main.getText( "action.export.prg_to_wav" ) );
		menuFile.add( this.mnuExportPrgToWAV );

		this.mnuExportDataFileToWAV = new JMenuItem( Main.getText( "action.export.data_file_to_wav" ) );
		menuFile.add( this.mnuExportDataFileToWAV );

		menuFile.addSeparator();

		this.mnuConvertDataFileEOR = new JMenuItem( Main.getText( "action.convert_data_file_eor" ) );
		menuFile.add( this.mnuConvertDataFileEOR );

		menuFile.addSeparator();

		this.mnuQuit = new JMenuItem( Main.getText( "action.quit" ) );
		menuFile.add( this.mnuQuit );


		JMenu menuEdit = new JMenu( Main.getText( "menu.edit" ) );
		this.mnuEditUndo = new JMenuItem( Main.getText( "action.edit.undo" ) );
		UIUtil.setShortcutAt( this.mnuEditUndo, 'Z', false );
		menuEdit.add( this.mnuEditUndo );

		menuEdit.addSeparator();

		this.mnuEditCut = new JMenuItem( Main.getText( "action.edit.cut" ) );
		UIUtil.setShortcutAt( this.mnuEditCut, 'X', false );
		menuEdit.add( this.mnuEditCut );

		this.mnuEditCopy = new JMenuItem( Main.getText( "action.edit.copy" ) );
		UIUtil.setShortcutAt( this.mnuEditCopy, 'C', false );
		menuEdit.add( this.mnuEditCopy );

		this.mnuEditPaste = new JMenuItem( Main.getText( "action.edit.paste" ) );
		UIUtil.setShortcutAt( this.mnuEditPaste, 'V', false );
		menuEdit.add( this.mnuEditPaste );

		menuEdit.addSeparator();

		this.mnuEditFind = new JMenuItem( Main.getText( "action.edit.find" ) );
		UIUtil.setShortcutAt( this.mnuEditFind, 'F', false );
		menuEdit.add( this.mnuEditFind );

		this.mnuEditFindNext = new JMenuItem( Main.getText( "action.edit.find_next" ) );
		// Find next uses plain F3 and find previous uses Shift+F3. Both start disabled, because
		// the constructor calls findNextPrevStateChanged(false).
		this.mnuEditFindNext.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_F3, 0 ) );
		menuEdit.add( this.mnuEditFindNext );

		this.mnuEditFindPrev = new JMenuItem( Main.getText( "action.edit.find_prev" ) );
		this.mnuEditFindPrev.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_F3, InputEvent.SHIFT_DOWN_MASK ) );
		menuEdit.add( this.mnuEditFindPrev );

		this.mnuEditReplace = new JMenuItem( Main.getText( "action.edit.replace" ) );
		// Replace, To upper and Go to line start out disabled. They are switched on later by
		// setCurTextComponent and updFileActionsEnabled, once there is a component, a selection or
		// the normal mode.
		this.mnuEditReplace.setEnabled( false );
		UIUtil.setShortcutAt( this.mnuEditReplace, 'R', false );
		menuEdit.add( this.mnuEditReplace );

		menuEdit.addSeparator();

		this.mnuEditToUpper = new JMenuItem( Main.getText( "action.edit.to_upper" ) );
		this.mnuEditToUpper.setEnabled( false );
		UIUtil.setShortcutAt( this.mnuEditToUpper, 'U', false );
		menuEdit.add( this.mnuEditToUpper );

		this.mnuEditGotoLine = new JMenuItem( Main.getText( "action.edit.goto_line" ) );
		this.mnuEditGotoLine.setEnabled( false );
		UIUtil.setShortcutAt( this.mnuEditGotoLine, 'G', false );
		menuEdit.add( this.mnuEditGotoLine );

		menuEdit.addSeparator();

		this.mnuEditSelectAll = new JMenuItem( Main.getText( "action.edit.select_all" ) );
		UIUtil.setShortcutAt( this.mnuEditSelectAll, 'A', false );
		menuEdit.add( this.mnuEditSelectAll );


		JMenu menuProgram = new JMenu( Main.getText( "menu.program" ) );
		this.mnuPrgCheckSyntax = new JMenuItem( Main.getText( "action.prg.check_syntax" ) );
		UIUtil.setShortcutAt( this.mnuPrgCheckSyntax, 'T', false );
		menuProgram.add( this.mnuPrgCheckSyntax );

		this.mnuPrgRunNormal = new JMenuItem( Main.getText( "action.prg.run" ) );
		this.mnuPrgRunNormal.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_F9, 0 ) );
		menuProgram.add( this.mnuPrgRunNormal );

		this.mnuPrgRunLarge = new JMenuItem( Main.getText( "action.prg.run_large" ) );
		this.mnuPrgRunLarge.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_F9, InputEvent.SHIFT_DOWN_MASK ) );
		menuProgram.add( this.mnuPrgRunLarge );

		menuProgram.addSeparator();

		this.mnuPrgAbort = new JMenuItem( Main.getText( "action.prg.abort" ) );
		menuProgram.add( this.mnuPrgAbort );

		// A second abort item with the same label but bound to ESC. updPrgActionsEnabled keeps
		// exactly one of the two abort items visible, depending on bcBreakKeyEnabled.
		this.mnuPrgAbortESC = new JMenuItem( mnuPrgAbort.getText() );
		this.mnuPrgAbortESC.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ) );
		menuProgram.add( this.mnuPrgAbortESC );

		menuProgram.addSeparator();

		this.mnuPrgPrinterOutput = new JMenuItem( Main.getText( "action.prg.printer_output" ) );
		menuProgram.add( this.mnuPrgPrinterOutput );


		JMenu menuDebug = new JMenu( Main.getText( "menu.debug" ) );
		this.mnuDebugOpen = new JMenuItem( Main.getText( "action.debug.open" ) );
		UIUtil.setShortcutAt( this.mnuDebugOpen, 'D', false );
		menuDebug.add( this.mnuDebugOpen );

		menuDebug.addSeparator();

		this.mnuDebugStop = new JMenuItem( Main.getText( "action.debug.stop" ) );
		this.mnuDebugStop.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_F4, 0 ) );
		menuDebug.add( this.mnuDebugStop );

		this.mnuDebugRun = new JMenuItem( Main.getText( "action.debug.run" ) );
		this.mnuDebugRun.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_F5, 0 ) );
		menuDebug.add( this.mnuDebugRun );

		this.mnuDebugStepOver = new JMenuItem( Main.getText( "action.debug.step_over" ) );
		this.mnuDebugStepOver.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_F6, 0 ) );
		menuDebug.add( this.mnuDebugStepOver );

		this.mnuDebugStepInto = new JMenuItem( Main.getText( "action.debug.step_into" ) );
		this.mnuDebugStepInto.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_F7, 0 ) );
		menuDebug.add( this.mnuDebugStepInto );

		this.mnuDebugStepUp = new JMenuItem( Main.getText( "action.debug.step_up" ) );
		this.mnuDebugStepUp.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_F8, 0 ) );
		menuDebug.add( this.mnuDebugStepUp );

		menuDebug.addSeparator();

		this.mnuDebugBpAdd = new JMenuItem( Main.getText( "action.debug.bp.add" ) );
		menuDebug.add( this.mnuDebugBpAdd );

		this.mnuDebugBpRemoveAll = new JMenuItem( Main.getText( "action.debug.bp.remove_all" ) );
		menuDebug.add( this.mnuDebugBpRemoveAll );


		JMenu menuSettings = new JMenu( Main.getText( "menu.settings" ) );
		this.mnuSettingsOpen = new JMenuItem( Main.getText( "action.settings.open" ) );
		menuSettings.add( this.mnuSettingsOpen );

		File settingsDir = Main.getSettingsDir();
		// The Save and Delete settings items exist only when there is a settings directory. Delete
		// starts enabled only if that directory is already present on disk.
		if( settingsDir != null ) {
			menuSettings.addSeparator();
			this.mnuSettingsSave = new JMenuItem( Main.getText( "action.settings.save" ) );
			menuSettings.add( this.mnuSettingsSave );

			this.mnuSettingsDelete = new JMenuItem( Main.getText( "action.settings.delete" ) );
			this.mnuSettingsDelete.setEnabled( settingsDir.exists() );
			menuSettings.add( this.mnuSettingsDelete );
		} else {
			this.mnuSettingsSave = null;
			this.mnuSettingsDelete = null;
		}


		JMenu menuHelp = new JMenu( Main.getText( "menu.help" ) );
		// MessageFormat inserts Main.APPNAME into the localized pattern, for the Help home item
		// here and the About item below.
		this.mnuHelpHome = new JMenuItem( MessageFormat.format( Main.getText( "action.help.home" ), Main.APPNAME ) );
		menuHelp.add( this.mnuHelpHome );

		menuHelp.addSeparator();

		this.mnuHelpAbout = new JMenuItem( MessageFormat.format( Main.getText( "action.help.about" ), Main.APPNAME ) );
		menuHelp.add( this.mnuHelpAbout );

		this.mnuHelpLicense = new JMenuItem( Main.getText( "action.help.license" ) );
		menuHelp.add( this.mnuHelpLicense );


		JMenuBar menu = new JMenuBar();
		menu.add( menuFile );
		menu.add( menuEdit );
		menu.add( menuProgram );
		menu.add( menuDebug );
		menu.add( menuSettings );
		menu.add( menuHelp );

		this.setJMenuBar( menu );


		// Symbolleiste
		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable( false );
		toolBar.setBorderPainted( false );
		toolBar.setOrientation( SwingConstants.HORIZONTAL );
		toolBar.setRollover( true );
		// The empty border gives the toolbar buttons a 5-pixel margin on every side.
		// setFloatable(false) keeps the toolbar fixed at the top of the BorderLayout.
		toolBar.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );
		this.add( toolBar, BorderLayout.NORTH );

		this.btnFileNew = UIUtil.createImageButton(
				this,
				"/images/file/new.png",
				Main.getText( "action.file.new" ) );
		toolBar.add( this.btnFileNew );

		this.btnFileOpen = UIUtil.createImageButton(
				this,
				"/images/file/open.png",
				Main.getText( "action.file.open" ) );
		toolBar.add( this.btnFileOpen );

		this.btnFileSave = UIUtil.createImageButton(
				this,
				"/images/file/save.png",
				Main.getText( "action.file.save" ) );
		toolBar.add( this.btnFileSave );

		this.btnFilePrint = UIUtil.createImageButton(
				this,
				"/images/file/print.png",
				Main.getText( "action.file.print" ) );
		toolBar.add( this.btnFilePrint );

		toolBar.addSeparator();

		this.btnEditUndo = UIUtil.createImageButton(
				this,
				"/images/edit/undo.png",
				Main.getText( "action.edit.undo" ) );
		toolBar.add( this.btnEditUndo );

		toolBar.addSeparator();

		this.btnEditCut = UIUtil.createImageButton(
				this,
				"/images/edit/cut.png",
				Main.getText( "action.edit.cut" ) );
		toolBar.add( this.btnEditCut );

		this.btnEditCopy = UIUtil.createImageButton(
				this,
				"/images/edit/copy.png",
				Main.getText( "action.edit.copy" ) );
		toolBar.add( this.btnEditCopy );

		this.btnEditPaste = UIUtil.createImageButton(
				this,
				"/images/edit/paste.png",
				Main.getText( "action.edit.paste" ) );
		toolBar.add( this.btnEditPaste );

		toolBar.addSeparator();

		this.btnEditFind = UIUtil.createImageButton(
				this,
				"/images/edit/find.png",
				Main.getText( "action.edit.find" ) );
		toolBar.add( this.btnEditFind );

		toolBar.addSeparator();

		this.btnRun = UIUtil.createImageButton(
				this,
				"/images/debug/run.png",
				Main.getText( "action.run" ) );
		// Run and Stop get tooltips for normal mode here. doDebugOpen swaps these tooltips for the
		// debug texts, and bcThreadFinishedInternal swaps them back.
		this.btnRun.setToolTipText( Main.getText( "action.prg.run" ) );
		toolBar.add( this.btnRun );

		this.btnStop = UIUtil.createImageButton(
				this,
				"/images/debug/stop.png",
				Main.getText( "action.stop" ) );
		this.btnStop.setToolTipText( Main.getText( "action.prg.abort" ) );
		toolBar.add( this.btnStop );

		this.btnDebugStepOver = UIUtil.createImageButton(
				this,
				"/images/debug/step_over.png",
				Main.getText( "action.debug.step_over" ) );
		toolBar.add( this.btnDebugStepOver );

		this.btnDebugStepInto = UIUtil.createImageButton(
				this,
				"/images/debug/step_into.png",
				Main.getText( "action.debug.step_into" ) );
		toolBar.add( this.btnDebugStepInto );

		this.btnDebugStepUp = UIUtil.createImageButton(
				this,
				"/images/debug/step_up.png",
				Main.getText( "action.debug.step_up" ) );
		toolBar.add( this.btnDebugStepUp );

		toolBar.addSeparator();

		String audioText = Main.getText( "action.audio.on_off" );
		URL urlAudioOn = this.getClass().getResource( "/images/audio/speaker_on.png" );
		URL urlAudioOff = this.getClass().getResource( "/images/audio/speaker_off.png" );
		// The icon form of the audio checkbox is used only when both speaker images are found. If
		// either resource is missing, a text checkbox takes its place.
		if( (urlAudioOn != null) && (urlAudioOff != null) ) {
			this.cbAudioEnabled = new JCheckBox( new ImageIcon( urlAudioOff ) );
			this.cbAudioEnabled.setSelectedIcon( new ImageIcon( urlAudioOn ) );
			this.cbAudioEnabled.setToolTipText( audioText );
		} else {
			this.cbAudioEnabled = new JCheckBox( audioText );
		}
		// The audio state comes from the stored property and defaults to on. doSettingsSave writes
		// the state back under the same key.
		this.cbAudioEnabled.setSelected( Main.getBooleanProperty( PROP_AUDIO_ENABLED, true ) );
		toolBar.add( this.cbAudioEnabled );

		toolBar.addSeparator();

		JPanel panelSpeed = new JPanel( new FlowLayout( FlowLayout.LEFT, 5, 5 ) );
		panelSpeed.add( new JLabel( Main.getText( "label.speed" ) ) );
		// Speed levels 1 to 9 plus Max. stateChanged stores Max as speed 0, so the property holds
		// either a level from 1 to 9 or 0.
		this.spinnerSpeed = new JSpinner( new SpinnerListModel(
				new Object[] {
						1, 2, 3, 4, 5,
						6, 7, 8, 9, MAX_SPEED_ITEM } ) );
		try {
			// The default of 10 and a stored 0 both fall outside 1 to 9, so the spinner shows Max.
			// The catch covers SpinnerListModel rejecting a value that is not in its list.
			int defaultValue = Main.getIntProperty( BCRuntime.PROP_SPEED, 10 );
			if( (defaultValue >= 1) && (defaultValue <= 9) ) {
				this.spinnerSpeed.setValue( defaultValue );
			} else {
				this.spinnerSpeed.setValue( MAX_SPEED_ITEM );
			}
		} catch( IllegalArgumentException ex ) {}
		panelSpeed.add( this.spinnerSpeed );
		toolBar.add( panelSpeed );


		// Zentrales Bedienfeld
		this.layoutMain = new CardLayout();
		// panelMain switches between the normal or debug layout and the full-size presentation
		// screen.
		this.panelMain = new JPanel( this.layoutMain );
		this.add( this.panelMain, BorderLayout.CENTER );


		// Bedienfeld: Normal + Debug
		JPanel panelNormalDebug = new JPanel( new BorderLayout( 0, 0 ) );
		// The normal card pairs the switchable left side (editor or debugger) in the centre with
		// the screen and log on the east side.
		this.panelMain.add( panelNormalDebug, CARD_NORMAL );

		this.layoutLeft = new CardLayout();
		this.panelLeft = new JPanel( this.layoutLeft );
		panelNormalDebug.add( this.panelLeft, BorderLayout.CENTER );

			// linke Seite
		this.textEditFld = new TextEditFld( this );
		this.textEditFld.setBorder(
				BorderFactory.createTitledBorder(
						Main.getText( "title.area.edit" ) ) );
		this.panelLeft.add( this.textEditFld, CARD_EDIT );

		this.debugFld = new DebugFld( this );
		this.debugFld.setBorder(
				BorderFactory.createTitledBorder(
						Main.getText( "title.area.debug" ) ) );
		this.panelLeft.add( this.debugFld, CARD_DEBUG );

			// rechte Seite
		JPanel panelRight = new JPanel( new BorderLayout( 5, 5 ) );
		panelNormalDebug.add( panelRight, BorderLayout.EAST );

		// The small screen stays disabled until doPrgRun or doDebugOpen enables it and gives it
		// focus.
		this.smallScreenFld = new ScreenFld( this.bcScreen );
		this.smallScreenFld.setBorder( BorderFactory.createLoweredBevelBorder() );
		this.smallScreenFld.setEnabled( false );

		JPanel panelSmallScreen = new JPanel( new BorderLayout( 0, 0 ) );
		panelSmallScreen.add( this.smallScreenFld, BorderLayout.CENTER );
		panelSmallScreen.setBorder(
				BorderFactory.createTitledBorder(
						Main.getText( "title.area.screen" ) ) );
		panelRight.add( panelSmallScreen, BorderLayout.NORTH );

		this.logFld = new LogFld( this );
		this.logFld.setBorder(
				BorderFactory.createTitledBorder(
						Main.getText( "title.area.log" ) ) );
		// A 1x1 preferred size keeps the log from widening the east column when pack runs, so the
		// screen sets its width. initApp later calls resetPrefSize on the log.
		this.logFld.setPreferredSize( new Dimension( 1, 1 ) );
		panelRight.add( this.logFld, BorderLayout.CENTER );


		// Bedienfeld: Präsentationsmodus
		JPanel panelPresentation = new JPanel( new BorderLayout( 0, 0 ) );
		this.panelMain.add( panelPresentation, CARD_PRESENTATION );

			// nur der Bildschirm wird angezeigt
		this.largeScreenFld = new ScreenFld( this.bcScreen );
		this.largeScreenFld.setBorder( BorderFactory.createLoweredBevelBorder() );
		this.largeScreenFld.setEnabled( false );
		panelPresentation.add( this.largeScreenFld, BorderLayout.CENTER );


		// Statuszeile
		this.labelStatus = new JLabel( this.defaultStatusText );
		this.labelStatus.setBorder( BorderFactory.createEmptyBorder( 0, 5, 5, 5 ) );
		this.add( this.labelStatus, BorderLayout.SOUTH );


		// Listener
		this.windowAdapter = new WindowAdapter()
		{
			@Override
			public void windowClosing( WindowEvent e )
			{
				// The window close event is routed to doQuit, the same path as the quit menu item.
				doQuit();
			}
		};
		this.addWindowListener( this.windowAdapter );

		// The frame is the single listener for every item and button, and actionPerformed tells
		// them apart by event source. doQuit removes exactly this set again.
		this.mnuFileNew.addActionListener( this );
		this.mnuFileOpen.addActionListener( this );
		this.mnuFileSave.addActionListener( this );
		this.mnuFileSaveAs.addActionListener( this );
		this.mnuFilePrint.addActionListener( this );
		this.mnuFilePrintOptions.addActionListener( this );
		this.mnuExportPrgToWAV.addActionListener( this );
		this.mnuExportDataFileToWAV.addActionListener( this );
		this.mnuConvertDataFileEOR.addActionListener( this );
		this.mnuQuit.addActionListener( this );
		this.mnuEditCopy.addActionListener( this );
		this.mnuEditCut.addActionListener( this );
		this.mnuEditGotoLine.addActionListener( this );
		this.mnuEditPaste.addActionListener( this );
		this.mnuEditFind.addActionListener( this );
		this.mnuEditFindNext.addActionListener( this );
		this.mnuEditFindPrev.addActionListener( this );
		this.mnuEditReplace.addActionListener( this );
		this.mnuEditSelectAll.addActionListener( this );
		this.mnuEditToUpper.addActionListener( this );
		this.mnuEditUndo.addActionListener( this );
		this.mnuPrgCheckSyntax.addActionListener( this );
		this.mnuPrgPrinterOutput.addActionListener( this );
		this.mnuPrgRunNormal.addActionListener( this );
		this.mnuPrgRunLarge.addActionListener( this );
		this.mnuPrgAbort.addActionListener( this );
		this.mnuPrgAbortESC.addActionListener( this );
		this.mnuDebugBpAdd.addActionListener( this );
		this.mnuDebugBpRemoveAll.addActionListener( this );
		this.mnuDebugOpen.addActionListener( this );
		this.mnuDebugRun.addActionListener( this );
		this.mnuDebugStop.addActionListener( this );
		this.mnuDebugStepOver.addActionListener( this );
		this.mnuDebugStepInto.addActionListener( this );
		this.mnuDebugStepUp.addActionListener( this );
		// Optional settings items are registered only when they were created.
		if( this.mnuSettingsDelete != null ) {
			this.mnuSettingsDelete.addActionListener( this );
		}
		this.mnuSettingsOpen.addActionListener( this );
		if( this.mnuSettingsSave != null ) {
			this.mnuSettingsSave.addActionListener( this );
		}
		this.mnuHelpAbout.addActionListener( this );
		this.mnuHelpHome.addActionListener( this );
		this.mnuHelpLicense.addActionListener( this );
		this.btnFileNew.addActionListener( this );
		this.btnFileOpen.addActionListener( this );
		this.btnFileSave.addActionListener( this );
		this.btnFilePrint.addActionListener( this );
		this.btnEditCopy.addActionListener( this );
		this.btnEditCut.addActionListener( this );
		this.btnEditPaste.addActionListener( this );
		this.btnEditFind.addActionListener( this );
		this.btnEditUndo.addActionListener( this );
		this.btnRun.addActionListener( this );
		this.btnStop.addActionListener( this );
		this.btnDebugStepOver.addActionListener( this );
		this.btnDebugStepInto.addActionListener( this );
		this.btnDebugStepUp.addActionListener( this );
		this.cbAudioEnabled.addActionListener( this );
		this.spinnerSpeed.addChangeListener( this );

		// Clipboard content changes trigger flavorsChanged, which re-evaluates whether Paste can
		// be enabled.
		if( this.clipboard != null ) {
			this.clipboard.addFlavorListener( this );
		}


		// Sonstiges initialisieren
		this.statusTimer = new Timer( 5000, this );
		this.statusTimer.setRepeats( false );

		// Sets the initial enabled state. 0xFF includes all three STATUS_ bits, so breakpoints are
		// cleared, the save actions are set and the title is built.
		this.updPrgActionsEnabled();
		this.findNextPrevStateChanged( false );
		this.fireFileStatusChanged( 0xFF );


		// Fenstergröße und -position wiederherstellen
		boolean packWindow = !UIUtil.restoreWindowBounds(
				this,
				Main.getProperties(),
				PROP_PREFIX );
		if( packWindow ) {
			this.setLocationByPlatform( true );
		}


		// Weitere Initialisierungen
		// The rest of the setup is deferred until after the constructor, so it runs on the event
		// thread with a realized frame. Screen size updates and pack then see real components.
		EventQueue.invokeLater( () -> initApp( packWindow, startFile, autoRun ) );
	}


	/*
	 * Ereignismethoden der BC-Programmlaufzeit
	 */

	/**
	 * Der aktuelle Thread für das Basicode-Programm ist beendet.
	 * @param msg Meldungstext
	 */
	public void bcThreadFinished( String msg )
	{
		// Called on the program's own thread. The field is cleared under bcLock so that
		// doDebugOpen and doPrgRun, which test and set it under the same lock, see a consistent
		// value.
		synchronized( this.bcLock ) {
			this.bcRuntime = null;
		}
		// The Swing updates that follow have to run on the event thread, so they are queued rather
		// than done on the program thread.
		EventQueue.invokeLater( () -> bcThreadFinishedInternal( msg ) );
	}


	/*
	 * Öffentliche Methoden
	 */

	/**
	 * Aktiviert bzw. deaktiviert die Aktionen "Weitersuchen"
	 * und "Rückwärts weitersuchen".
	 * Im Präsentationsmodus bleiben sie immer deaktiviert.
	 * @param state Zustand der Aktionen
	 */
	public void findNextPrevStateChanged( boolean state )
	{
		// In presentation mode the editor is hidden, so the search actions are forced off whatever
		// the caller passes.
		if( this.runMode.equals( RunMode.PRESENTATION ) ) {
			state = false;
		}
		this.mnuEditFindNext.setEnabled( state );
		this.mnuEditFindPrev.setEnabled( state );
	}


	/**
	 * Fügt threadsicher ein neues Druckerausgabedokument hinzu.
	 * @param doc Dokument für neue Druckerausgabe
	 */
	public void fireAddPrintDoc( StringBuffer doc )
	{
		// Queued so that printDocs and curPrintDocNum are changed only on the event thread, even
		// when the program thread produces a document.
		EventQueue.invokeLater( () -> addPrintDoc( doc ) );
	}


	/**
	 * Fügt threadsicher Text an das Protokoll an.
	 * @param text Anzufügender Text
	 */
	public void fireAppendToLog( String text )
	{
		// The log component is touched only on the event thread. This wrapper lets other threads
		// append to it.
		EventQueue.invokeLater( () -> this.logFld.appendText( text ) );
	}


	/**
	 * Löst Ereignis aus, wenn sich die Liste der Haltepunkte ändert.
	 */
	public void fireBreakpointsChanged()
	{
		// The menu state depends on runMode and debugFld, so the update is run on the event
		// thread.
		EventQueue.invokeLater( () -> breakpointsChanged() );
	}


	/**
	 * Löscht threadsicher das Protokoll.
	 */
	public void fireClearLog()
	{
		EventQueue.invokeLater( () -> this.logFld.clear() );
	}


	/**
	 * Löst Ereignis aus, wenn sich das aktuelle
	 * Ausgabedokument geändert hat.
	 */
	public void fireCurPrintDocChanged()
	{
		// Only forwards the current document number to the printer window if that window exists.
		// See curPrintDocChanged.
		EventQueue.invokeLater( () -> curPrintDocChanged() );
	}


	/**
	 * Löst Ereignis aus, wenn sich der Debug-Status ändert.
	 * @param paused Aktuell unterbrochen?
	 */
	public void fireDebugStatusChanged( final boolean paused )
	{
		// The paused flag is captured by the lambda and applied later on the event thread.
		EventQueue.invokeLater( () -> debugStatusChanged( paused ) );
	}


	/**
	 * Löst Ereignis aus, wenn sich die Eigenschaften der aktuellen
	 * Programmdatei ändern.
	 * @param changes Änderungen
	 */
	public void fireFileStatusChanged( int changes )
	{
		// changes is a bit mask of the STATUS_ constants. For example, STATUS_SAVE_ACTION |
		// STATUS_TITLE (6) updates the Save actions and the title but leaves the breakpoints
		// alone.
		EventQueue.invokeLater( () -> fileStatusChanged( changes ) );
	}


	/**
	 * Setzt den Textcursor im Editor in die angegebene Zeile.
	 * @param lno Zeile, in welche der Textcursor gesetzt werden soll
	 */
	public void fireGotoEditorLine( int lno )
	{
		// Unlike the other fire methods, this one does not queue anything itself. It calls
		// TextEditFld.fireGotoLine directly.
		this.textEditFld.fireGotoLine( lno );
	}


	/**
	 * Setzt threadsicher die Standardanzeige in der Statuszeile.
	 */
	public void fireSetDefaultStatusText()
	{
		// Queues setDefaultStatusText. Unlike fireShowStatusText, it does not start the status
		// timer.
		EventQueue.invokeLater( () -> setDefaultStatusText() );
	}


	/**
	 * Ändert threadsicher den Text in der Statuszeile.
	 * @param text Anzuzeigender Statustext
	 */
	public void fireSetStatusText( String text )
	{
		EventQueue.invokeLater( () -> setStatusText( text ) );
	}


	/**
	 * Zeigt threadsicher die Standardanzeige in der Statuszeile an.
	 */
	public void fireShowDefaultStatusText()
	{
		EventQueue.invokeLater( () -> setDefaultStatusText() );
	}


	/**
	 * Zeigt einen Statustext an.
	 * @param text Anzuzeigender Text
	 */
	public void fireShowStatusText( String text )
	{
		// Queues showStatusText, so the message disappears again after the five-second timer.
		EventQueue.invokeLater( () -> showStatusText( text ) );
	}


	/**
	 * Zeigt einen Statustext aus der Ressource an.
	 * @param key Ressourcenschlüssel des anzuzeigenden Textes
	 */
	public void fireShowStatusTextByKey( String key )
	{
		// The resource key is resolved on the calling thread, and only the display is queued.
		this.fireShowStatusText( Main.getText( key ) );
	}


	/**
	 * Liefert das BC-Bildschirmobjekt zurück.
	 * @return BC-Bildschirmobjekt
	 */
	public BCScreen getBCScreen()
	{
		return this.bcScreen;
	}


	/**
	 * Liefert das globale Hilfsobjekt für Suchen/Ersetzen
	 * @return Hilfsobjekt für Suchen/Ersetzen
	 */
	public TextFinder getTextFinder()
	{
		return this.textFinder;
	}


	/*
	 * Eigenschaften
	 */

	/**
	 * Aktiviert/deaktiviert Unterbrechen des BC-Programms durch Ctrl+C/[ESC].
	 * @param state true, Abbruch durch Ctrl+C oder [ESC] möglich;
	 *              false, kein Abbruch durch Ctrl+C oder [ESC] möglich
	 */
	public void setBCBreakKeyEnabled( boolean state )
	{
		// The flag is volatile and is written from whichever thread calls this method. The screen
		// is informed at once, while the menu visibility update is queued for the event thread.
		this.bcBreakKeyEnabled = state;
		this.bcScreen.setBCBreakKeyEnabled( state );
		EventQueue.invokeLater( () -> this.updPrgActionsEnabled() );
	}


	/**
	 * Übernimmt die letzte bearbeitete DATEI-Datei
	 * als Vorgabe für die nächste Auswahl.
	 * @param file Datei
	 */
	public void setRecentDataFile( File file )
	{
		this.recentDataFile = file;
	}


	/**
	 * Ändert den Text in der Statuszeile.
	 * @param text Neuer Text in der Statuszeile
	 */
	public void setStatusText( String text )
	{
		// A null text shows the default status text instead. This method does not touch the status
		// timer.
		this.labelStatus.setText( text != null ? text : this.defaultStatusText );
	}


	/**
	 * Übernimmt geänderte Einstellungen.
	 */
	public void settingsChanged()
	{
		this.bcScreen.settingsChanged();
		// bcRuntime can be cleared by the program thread at any time, so it is read once into a
		// local variable before the null test and the call.
		BCRuntime rt = this.bcRuntime;
		if( rt != null ) {
			rt.settingsChanged();
		}
	}


	/**
	 * Zeigt einen Statustext kurzzeitig an.
	 * @param text Anzuzeigender Text
	 */
	public void showStatusText( String text )
	{
		// Null or empty text is ignored. Otherwise the text is shown, and restarting the timer
		// keeps it visible for five seconds from this call.
		if( (text != null) && !text.isEmpty() ) {
			this.labelStatus.setText( text );
			this.statusTimer.restart();
		}
	}


	/**
	 * Aktiviert bzw. deaktiviert die Aktionen "Rückgängig".
	 * Außerhalb des normalen Modus bleiben sie immer deaktiviert.
	 * @param state Zustand der Aktionen
	 */
	public void undoStateChanged( boolean state )
	{
		// Undo applies only to the editor, which is read-only or hidden in debug and presentation
		// mode, so the action is forced off there.
		if( !this.runMode.equals( RunMode.NORMAL ) ) {
			state = false;
		}

		this.mnuEditUndo.setEnabled( state );
		this.btnEditUndo.setEnabled( state );
	}


	/*
	 * Ereignismethoden des Interface ActionListener.
	 */

	@Override
	public void actionPerformed( ActionEvent e )
	{
		Object o = e.getSource();
		// The timer fires only once per restart. Stopping it here and restoring the default text
		// ends the temporary message.
		if( o == this.statusTimer ) {			// Statuszeile
			this.statusTimer.stop();
			this.setDefaultStatusText();
		}

		else if( (o == this.mnuFileNew) || (o == this.btnFileNew) ) {
			this.textEditFld.doNew();
		} else if( (o == this.mnuFileOpen) || (o == this.btnFileOpen) ) {
			this.textEditFld.doOpen();
		} else if( (o == this.mnuFileSave) || (o == this.btnFileSave) ) {
			this.textEditFld.doSave( false );
		} else if( o == this.mnuFileSaveAs ) {
			this.textEditFld.doSave( true );
		} else if( (o == this.mnuFilePrint) || (o == this.btnFilePrint) ) {
			this.doFilePrint();
		} else if( o == this.mnuFilePrintOptions ) {
			PrintOptionsDlg.open( this, true );
		}

		else if( o == this.mnuExportPrgToWAV ) {
			this.doExportPrgToWAV();
		} else if( o == this.mnuExportDataFileToWAV ) {
			this.doExportDataFileToWAV();
		} else if( o == this.mnuConvertDataFileEOR ) {
			this.doConvertDataFileEOR();
		} else if( o == this.mnuQuit ) {
			this.doQuit();
		}

		else if( (o == this.mnuEditUndo) || (o == this.btnEditUndo) ) {
			this.textEditFld.doUndo();
		} else if( (o == this.mnuEditCut) || (o == this.btnEditCut) ) {
			this.doEditCut();
		} else if( (o == this.mnuEditCopy) || (o == this.btnEditCopy) ) {
			this.doEditCopy();
		} else if( (o == this.mnuEditPaste) || (o == this.btnEditPaste) ) {
			this.doEditPaste();
		}

		else if( (o == this.mnuEditFind) || (o == this.btnEditFind) ) {
			this.doEditFind();
		} else if( o == this.mnuEditFindNext ) {
			this.doEditFindNext();
		} else if( o == this.mnuEditFindPrev ) {
			this.doEditFindPrev();
		} else if( o == this.mnuEditReplace ) {
			this.doEditReplace();
		}

		else if( o == this.mnuEditToUpper ) {
			// To upper and Go to line act on the editor. They are ignored outside normal mode even
			// if the item was still enabled.
			if( this.runMode.equals( RunMode.NORMAL ) ) {
				this.textEditFld.doToUpper();
			}
		} else if( o == this.mnuEditGotoLine ) {
			if( this.runMode.equals( RunMode.NORMAL ) ) {
				this.textEditFld.doGotoLine();
			}
		}

		else if( o == this.mnuEditSelectAll ) {
			this.doEditSelectAll();
		}

		else if( o == this.mnuPrgCheckSyntax ) {
			this.doPrgCheckSyntax();
		}

		else if( o == this.mnuPrgRunNormal ) {
			this.doPrgRun( false );
		} else if( o == this.mnuPrgRunLarge ) {
			this.doPrgRun( true );
		} else if( o == this.mnuPrgAbort ) {
			this.doPrgStop();
		} else if( o == this.mnuPrgAbortESC ) {
			// The ESC accelerator only stops the program while its item is visible, which
			// updPrgActionsEnabled allows only when the break key is enabled.
			if( this.mnuPrgAbortESC.isVisible() ) {
				this.doPrgStop();
			}
		}

		else if( o == this.btnRun ) {
			// Run and Stop on the toolbar have two meanings: in debug mode they drive the
			// debugger, otherwise they start or abort a normal run.
			if( this.runMode.equals( RunMode.DEBUG ) ) {
				this.doDebugAction( DebugFld.DebugAction.RUN );
			} else {
				this.doPrgRun( false );
			}
		} else if( o == this.btnStop ) {
			if( this.runMode.equals( RunMode.DEBUG ) ) {
				this.doDebugAction( DebugFld.DebugAction.STOP );
			} else {
				this.doPrgStop();
			}
		}

		else if( o == this.mnuDebugOpen ) {
			this.doDebugOpen();
		} else if( o == this.mnuPrgPrinterOutput ) {
			this.doPrgPrinterOutput();
		} else if( o == this.mnuDebugStop ) {
			this.doDebugAction( DebugFld.DebugAction.STOP );
		} else if( o == this.mnuDebugRun ) {
			this.doDebugAction( DebugFld.DebugAction.RUN );
		} else if( (o == this.mnuDebugStepOver) || (o == this.btnDebugStepOver) ) {
			this.doDebugAction( DebugFld.DebugAction.STEP_OVER );
		} else if( (o == this.mnuDebugStepInto) || (o == this.btnDebugStepInto) ) {
			this.doDebugAction( DebugFld.DebugAction.STEP_INTO );
		} else if( (o == this.mnuDebugStepUp) || (o == this.btnDebugStepUp) ) {
			this.doDebugAction( DebugFld.DebugAction.STEP_UP );
		}

		else if( o == this.mnuDebugBpAdd ) {
			this.debugFld.doAddBreakpoint();
		} else if( o == this.mnuDebugBpRemoveAll ) {
			this.debugFld.removeAllBreakpoints();
		} else if( o == this.cbAudioEnabled ) {
			this.doAudioOnOff();
		}

		else if( o == this.mnuSettingsDelete ) {
			this.doSettingsDelete();
		} else if( o == this.mnuSettingsOpen ) {
			SettingsDlg.open( this );
		} else if( o == this.mnuSettingsSave ) {
			this.doSettingsSave();
		}

		else if( o == this.mnuHelpAbout ) {
			this.doHelpAbout();
		} else if( o == this.mnuHelpHome ) {
			// doHelp creates the help window if needed and brings it to the front before the
			// requested page is shown.
			this.doHelp().showHomePage();
		} else if( o == this.mnuHelpLicense ) {
			this.doHelp().showLicensePage();
		}
	}


	/*
	 * Ereignismethoden des Interface CaretListener
	 */

	@Override
	public void caretUpdate( CaretEvent e )
	{
		Object o = e.getSource();
		// Every caret move in a listened-to text component makes it the target of the edit
		// actions.
		if( (o != null) && (o instanceof JTextComponent) ) {
			this.setCurTextComponent( (JTextComponent) o );
		}
	}


	/*
	 * Ereignismethoden des Interface ChangeListener
	 */

	@Override
	public void stateChanged( ChangeEvent e )
	{
		if( e.getSource() == this.spinnerSpeed ) {
			// An Integer from 1 to 9 is used as the speed level, and the Max string leaves speed
			// at 0. For example, choosing Max sends setSpeed(0) to a running program and stores 0
			// as the property.
			Object o = this.spinnerSpeed.getValue();
			if( o != null ) {
				int speed = 0;
				if( o instanceof Integer ) {
					speed = ((Integer) o).intValue();
				}
				BCRuntime rt = this.bcRuntime;
				if( rt != null ) {
					rt.setSpeed( speed );
				}
				Main.setProperty( BCRuntime.PROP_SPEED, speed );
			}
		}
	}


	/*
	 * Ereignismethoden des Interface FlavorListener
	 */

	@Override
	public void flavorsChanged( FlavorEvent e )
	{
		// Paste availability depends on the clipboard's current data flavors, so it is recomputed
		// whenever they change.
		if( e.getSource() == this.clipboard ) {
			this.updPasteActionsEnabled();
		}
	}


	/*
	 * private Hilfsmethoden
	 */

	private void doAudioOnOff()
	{
		// The checkbox state is pushed to a running program at once. The stored property is
		// written only by doSettingsSave.
		boolean enabled = this.cbAudioEnabled.isSelected();
		BCRuntime rt = this.bcRuntime;
		if( rt != null ) {
			rt.setAudioEnabled( enabled );
		}
		this.fireShowStatusTextByKey( enabled ?
										"status.audio_on"
										: "status.audio_off" );
	}


	/**
	 * DATEI-Datei in eine Datei mit einheitlichem Satzendezeichen umwandeln.
	 */
	private void doConvertDataFileEOR()
	{
		// Eingabedatei auswählen
		File inFile = UIUtil.showOpenFileDlg(
						this,
						Main.getText( "title.open_data_file" ),
						(this.recentDataFile != null ?
								this.recentDataFile.getParentFile()
								: null),
						null,
						null );
		// Nothing happens if the input file dialog is cancelled. The start folder is the folder of
		// the most recently handled data file, when there is one.
		if( inFile != null ) {

			// Dialog zur Auswahl des Ziel-Satzendezeichens
			JPanel panelEOR = new JPanel();
			panelEOR.setLayout( new BoxLayout( panelEOR, BoxLayout.Y_AXIS ) );

			ButtonGroup btnGroup = new ButtonGroup();

			// Three radio buttons in a ButtonGroup, preselected from convertToEOR, so the dialog
			// offers the previous choice again.
			JRadioButton btnCR = new JRadioButton(
									Main.getText( "option.eor.cr" ),
									this.convertToEOR.equals( BCRuntime.EOR.CR ) );
			btnGroup.add( btnCR );
			btnCR.setAlignmentX( 0F );
			panelEOR.add( btnCR );

			JRadioButton btnCRNL = new JRadioButton(
									Main.getText( "option.eor.crnl" ),
									this.convertToEOR.equals( BCRuntime.EOR.CRNL ) );
			btnGroup.add( btnCRNL );
			btnCRNL.setAlignmentX( 0F );
			panelEOR.add( btnCRNL );

			JRadioButton btnNL = new JRadioButton(
									Main.getText( "option.eor.nl" ),
									this.convertToEOR.equals( BCRuntime.EOR.NL ) );
			btnGroup.add( btnNL );
			btnNL.setAlignmentX( 0F );
			panelEOR.add( btnNL );

			// Only OK goes on to the conversion. Cancel or closing the dialog drops the whole
			// operation.
			if( JOptionPane.showConfirmDialog(
					this,
					panelEOR,
					Main.getText( "title.settings.eor_bytes" ),
					JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.QUESTION_MESSAGE ) == JOptionPane.OK_OPTION )
			{
				// Zu verwendende EOR-Zeichenkette ermitteln
				byte[] eorBytes = null;
				// CR-NL is the fallback branch, so it applies whenever neither CR nor NL is
				// selected. The choice is remembered in convertToEOR for the next call.
				if( btnCR.isSelected() ) {
					eorBytes = new byte[] { 0x0D };
					this.convertToEOR = BCRuntime.EOR.CR;
				}
				else if( btnNL.isSelected() ) {
					eorBytes = new byte[] { 0x0A };
					this.convertToEOR = BCRuntime.EOR.NL;
				}
				else {
					eorBytes = new byte[] { 0x0D, 0x0A };
					this.convertToEOR = BCRuntime.EOR.CRNL;
				}

				// Initialwert für Ausgabedatei bestimmen
				String baseName = inFile.getName();
				if( baseName != null ) {
					String prefix = baseName;
					String suffix = "";
					int pos = baseName.lastIndexOf( '.' );
					if( pos >= 0 ) {
						prefix = baseName.substring( 0, pos );
						suffix = baseName.substring( pos );
					}
					StringBuilder buf = new StringBuilder( baseName.length() * 6 );
					buf.append( prefix );
					for( byte b : eorBytes ) {
						// The & 0xFF turns the signed byte into 0 to 255, so %02X prints exactly
						// two hex digits.
						buf.append( String.format( "_%02X", b & 0xFF ) );
					}
					buf.append( suffix );
					baseName = buf.toString();
				}

				// Ausgabedatei auswählen
				File outFile = UIUtil.showOpenFileDlg(
								this,
								Main.getText( "title.save_data_file" ),
								inFile.getParentFile(),
								baseName,
								null );
				// Nothing is written if the second file dialog is cancelled.
				if( outFile != null ) {

					// Datei konvertieren
					boolean done = false;
					// out stays outside try-with-resources so that it can be closed explicitly on
					// success. The finally block closes it only when an exception left it open.
					OutputStream out = null;

					try ( InputStream in = new BufferedInputStream( new FileInputStream( inFile ) ) ) {
						out = new BufferedOutputStream( new FileOutputStream( outFile ) );

						// crFound marks a pending CR whose meaning depends on the next byte. CR
						// followed by NL becomes one record end, and a lone CR or NL each becomes
						// one. Trace: A CR NL B CR C turns into A, EOR, B, EOR, C.
						boolean crFound = false;
						int b = in.read();
						while( b >= 0 ) {
							if( b == '\r' ) {
								// Two CRs in a row mean the first one was a lone record end, so it
								// is written now and the second one stays pending.
								if( crFound ) {		// vorangegangenes CR ausgeben
									out.write( eorBytes );
								}
								crFound = true;
							} else if( b == '\n' ) {
								out.write( eorBytes );
								crFound = false;
							} else {
								if( crFound ) {
									out.write( eorBytes );
								}
								out.write( b );
								crFound = false;
							}
							b = in.read();
						}
						// A CR at the very end of the file has no following byte, so it is written
						// here as a record end.
						if( crFound ) {
							out.write( eorBytes );
						}

						// Closing inside the try means a flush error counts as a failure. Setting
						// out to null stops finally from closing it again.
						out.close();
						out = null;
						done = true;
					}
					catch( IOException ex ) {
						UIUtil.showErrorMsg( this, null, ex );
					}
					finally {
						IOUtil.closeSilently( out );
					}

					// The status message and the remembered data file are updated only after a
					// complete, closed output file.
					if( done ) {
						this.showStatusText(
							Main.getText( "status.file_exported" ) );
						this.recentDataFile = inFile;
					}
				}
			}
		}
	}


	/**
	 * Debug-Aktion durchführen<br />
	 * Nur im Debug-Modus.
	 * @param action Debug-Aktion
	 */
	private void doDebugAction( DebugFld.DebugAction action )
	{
		// Debug actions are ignored outside debug mode. In debug mode they are handed to debugFld
		// to carry out.
		if( this.runMode.equals( RunMode.DEBUG ) ) {
			this.debugFld.setDebugAction( action );
		}
	}


	/**
	 * Debug-Modus aktivieren
	 */
	private void doDebugOpen()
	{
		// Entering debug mode reuses an already running program together with its text. Otherwise
		// it clears the log and builds a new runtime from the editor text, which is not started
		// here.
		if( !this.runMode.equals( RunMode.DEBUG ) ) {
			BCRuntime rt = null;
			String prgText = null;

			// Testing and creating under bcLock keeps this from racing with bcThreadFinished,
			// which clears the field under the same lock.
			synchronized( this.bcLock ) {
				if( this.bcRuntime != null ) {
					rt = this.bcRuntime;
					prgText = rt.getProgramText();
				} else {
					this.logFld.clear();

					prgText = this.getRunnablePrgText();
					if( prgText != null ) {
						rt = new BCRuntime(
									this,
									prgText,
									this.textEditFld.getFile(),
									this.cbAudioEnabled.isSelected() );
					}
				}
			}

			// If there is no runtime (the editor holds no program), the mode and layout stay
			// unchanged.
			if( rt != null ) {
				this.runMode = RunMode.DEBUG;
				this.bcRuntime = rt;
				this.bcScreen.setScreenFld( this.smallScreenFld );
				this.layoutLeft.show( this.panelLeft, CARD_DEBUG );
				// debugFld receives the program text and the runtime. The small screen gets focus
				// so that keyboard input reaches the program.
				this.debugFld.setData( prgText, rt );
				this.smallScreenFld.setEnabled( true );
				this.smallScreenFld.requestFocus();

				this.btnRun.setToolTipText( Main.getText( "action.debug.run" ) );
				this.btnStop.setToolTipText( Main.getText( "action.debug.stop" ) );

				// The file and program actions are recomputed because runMode is now DEBUG, which
				// turns off file editing and keeps Run and Stop under debugger control.
				this.updFileActionsEnabled();
				this.updPrgActionsEnabled();
			}
		}
	}


	/**
	 * Markierten Text in die Zwischenablage kopieren
	 */
	private void doEditCopy()
	{
		// The edit helpers act on the component last reported by caretUpdate, which may be the
		// editor, the log or the debug text, and then return focus to it.
		JTextComponent comp = this.curTextComp;
		if( comp != null ) {
			comp.copy();
			comp.requestFocus();
		}
	}


	/**
	 * Markierten Text in die Zwischenablage verschieben
	 */
	private void doEditCut()
	{
		JTextComponent comp = this.curTextComp;
		if( comp != null ) {
			// Cut and Paste change text, so they do nothing on read-only components. Copy and
			// Select All work on any component.
			if( comp.isEditable() ) {
				comp.cut();
				comp.requestFocus();
			}
		}
	}


	/**
	 * Text durchsuchen
	 */
	private void doEditFind()
	{
		// In debug mode the search runs on the debug view's text area through the shared
		// textFinder. Find next and previous are enabled only once a search text exists.
		if( this.runMode.equals( RunMode.DEBUG ) ) {
			this.textFinder.openFindDlg( this.debugFld.getTextArea() );
			if( this.textFinder.hasSearchText() ) {
				this.findNextPrevStateChanged( true );
			}
		} else {
			this.textEditFld.doFind();
		}
	}


	/**
	 * Weitersuchen
	 */
	private void doEditFindNext()
	{
		if( this.runMode.equals( RunMode.DEBUG ) ) {
			this.textFinder.findNext( this.debugFld.getTextArea() );
		} else {
			this.textEditFld.doFindNext();
		}
	}


	/**
	 * Rückwärts weitersuchen
	 */
	private void doEditFindPrev()
	{
		if( this.runMode.equals( RunMode.DEBUG ) ) {
			this.textFinder.findPrev( this.debugFld.getTextArea() );
		} else {
			this.textEditFld.doFindPrev();
		}
	}


	/**
	 * Text aus der Zwischenablage in das aktuelle Textfeld einfügen
	 */
	private void doEditPaste()
	{
		JTextComponent comp = this.curTextComp;
		if( comp != null ) {
			if( comp.isEditable() ) {
				comp.paste();
				comp.requestFocus();
			}
		}
	}


	/**
	 * Markierten Text durch Ersatztext ersetzen
	 */
	private void doEditReplace()
	{
		JTextComponent comp = this.curTextComp;
		String replaceText = this.textFinder.getReplaceText();
		// Replace needs a current component, a non-null and non-empty replacement text and an
		// editable component. Otherwise it silently does nothing.
		if( (comp != null) && (replaceText != null) ) {
			if( comp.isEditable() && !replaceText.isEmpty() ) {
				comp.replaceSelection( replaceText );
				comp.requestFocus();
			}
		}
	}


	/**
	 * Gesamten Text markieren
	 */
	private void doEditSelectAll()
	{
		JTextComponent comp = this.curTextComp;
		if( comp != null ) {
			comp.selectAll();
			comp.requestFocus();
		}
	}


	/**
	 * DATEI-Daten in eine WAV-Datei exportieren
	 */
	private void doExportDataFileToWAV()
	{
		// Ausgangsdatei auswählen
		File inFileBC = UIUtil.showOpenFileDlg(
								this,
								Main.getText( "title.open_data_file" ),
								(this.recentDataFile != null ?
									this.recentDataFile.getParentFile()
									: null),
								null,
								null );
		// The input stream is opened before the output dialog, so a file that cannot be read is
		// reported before anything else is asked.
		if( inFileBC != null ) {
			try {
				BufferedInputStream in = null;
				try {
					in = new BufferedInputStream( new FileInputStream( inFileBC ) );
					File outFile = this.showSaveWavFileDlg( inFileBC );
					if( outFile != null ) {
						// If output and input are the same file, an IOException is thrown so that
						// the shared catch below reports it. The finally block closes the input in
						// every case.
						if( !outFile.equals( inFileBC ) ) {
							// BCAudioCreator writes the data bytes from the stream into the chosen
							// WAV file. The exported file is remembered as the start folder for
							// the next WAV dialog.
							BCAudioCreator bcAudio = new BCAudioCreator( 24000 );
							bcAudio.writeDataWAV( outFile, in );
							this.recentWavFile = outFile;
							this.showStatusText(
									Main.getText( "status.file_exported" ) );
						} else {
							throw new IOException(
											Main.getText( "error.identical_in_and_out_file" ) );
						}
					}
				}
				finally {
					IOUtil.closeSilently( in );
				}
			}
			catch( IOException ex ) {
				UIUtil.showErrorMsg( this, null, ex );
			}
		}
	}


	/**
	 * BC-Programmtext in eine WAV-Datei exportieren
	 */
	private void doExportPrgToWAV()
	{
		// An empty program stops here, and getRunnablePrgText has already shown the error. The
		// syntax check then refreshes the log and returns the parser whose results decide whether
		// to confirm.
		String prgText = this.getRunnablePrgText();
		if( prgText != null ) {
			ProgramParser parser = this.doPrgCheckSyntax();
			if( parser != null ) {
				String confirmMsg = null;
				// Picks the first matching reason to ask before exporting: errors, then warnings,
				// then ignored case when both warning kinds are on. If either warning kind is off,
				// the reason is that warnings are disabled. For example, a clean parse with both
				// warning kinds on and ignoreCase false exports without asking.
				if( parser.hasErrors() ) {
					confirmMsg = "confirm.export_with_errors";
				} else
				if( parser.hasWarnings() ) {
					confirmMsg = "confirm.export_with_warnings";
				} else
				if( parser.getWarnNonAsciiEnabled()
					&& parser.getWarnSpecViolatedEnabled() )
				{
					if( parser.getIgnoreCase() ) {
						confirmMsg = "confirm.export_with_ignored_case";
					}
				} else {
					confirmMsg = "confirm.export_with_warnings_disabled";
				}

				boolean ok = true;
				if( confirmMsg != null ) {
					ok = JOptionPane.showConfirmDialog(
									this,
									Main.getText( confirmMsg ),
									Main.getText( "title.confirm" ),
									JOptionPane.YES_NO_OPTION,
									JOptionPane.WARNING_MESSAGE )
							== JOptionPane.YES_OPTION;
				}

				// Without a confirmation message, ok stays true. The suggested WAV name is built
				// from the editor's file, if it has one.
				if( ok ) {
					File outFile = this.showSaveWavFileDlg(
											this.textEditFld.getFile() );
					if( outFile != null ) {
						try {
							BCAudioCreator bcAudio = new BCAudioCreator( 24000 );
							bcAudio.writeProgramWAV( outFile, prgText );
							this.recentWavFile = outFile;
							this.showStatusText(
									Main.getText( "status.file_exported" ) );
						}
						catch( IOException ex ) {
							UIUtil.showErrorMsg( this, null, ex );
						}
					}
				}
			}
		}
	}


	/**
	 * Drucken der BC-Programmliste anfordern
	 */
	private void doFilePrint()
	{
		// Printing is requested only if the editor holds a program. An empty text shows the
		// no-program error instead.
		if( this.getRunnablePrgText() != null ) {
			this.textEditFld.doPrint();
		}
	}


	/**
	 * Hilfefenster öffnen
	 * @return Geöffnetes Hilfefenster
	 */
	private HelpFrm doHelp()
	{
		// The help window is created on first use and then reused. Each call makes it visible and
		// brings it to the front.
		if( this.helpFrm == null ) {
			this.helpFrm = new HelpFrm();
		}
		this.helpFrm.setVisible( true );
		this.helpFrm.toFront();

		return this.helpFrm;
	}


	/**
	 * Infodialog anzeigen
	 */
	private void doHelpAbout()
	{
		// The About dialog shows a bold 18-point heading with the application name, followed by
		// version, license and warranty text, all localized except the fixed license name.
		JLabel labelHead = new JLabel( Main.APPNAME );
		labelHead.setFont( new Font( Font.SANS_SERIF, Font.BOLD, 18 ) );

		String versionText = Main.getText( "text.version" );
		Object[] content = new Object[] {
			labelHead,
			versionText + " " + Main.VERSION + "\n\n"
				+ "(c) 2025 Erika Beispiel" + "\n\n"
				+ Main.getText( "label.license" )
				+ "\nGNU General Public License (GNU-GPL) " + versionText
				+ " 3\n\n"
				+ Main.getText( "about.warranty_liability" )
		};
		String title = Main.getText( "title.about" );

		// The largest application icon is shown in the dialog when one is available. Otherwise
		// JOptionPane uses its standard information icon.
		Image iconImage = UIUtil.getLargestIconImage();
		if( iconImage != null ) {
			JOptionPane.showMessageDialog(
					this,
					content,
					title,
					JOptionPane.INFORMATION_MESSAGE,
					new ImageIcon( iconImage) );
		} else {
			JOptionPane.showMessageDialog(
					this,
					content,
					title,
					JOptionPane.INFORMATION_MESSAGE );
		}
	}


	/**
	 * Syntax des aktuellen Programmtextes prüfen
	 * @return Verwendeter ProgramParser; null, wenn keine Prüfung erfolgte
	 */
	private ProgramParser doPrgCheckSyntax()
	{
		// Returns null while a program is running or when the editor holds no program. Otherwise
		// the log is cleared and the parser runs over the whole text.
		ProgramParser parser = null;
		if( this.bcRuntime == null ) {
			String prgText = this.getRunnablePrgText();
			if( prgText != null ) {
				this.logFld.clear();
				try {
					parser = new ProgramParser( this, null );
					parser.parse( prgText );

					// The log message follows the same order as the export confirmation: errors,
					// warnings, ignored case (only when both warning kinds are on), or disabled
					// warnings. A clean parse with the warnings on reports success.
					String msgKey = "bc.syntax_check_successfully";
					if( parser.hasErrors() ) {
						msgKey = "bc.syntax_check_failed";
					} else if( parser.hasWarnings() ) {
						msgKey = "bc.syntax_check_with_warnings";
					}
					else if( parser.getWarnNonAsciiEnabled()
						&& parser.getWarnSpecViolatedEnabled() )
					{
						if( parser.getIgnoreCase() ) {
							msgKey = "bc.syntax_check_ignored_case";
						}
					} else {
						msgKey = "bc.syntax_check_warnings_disabled";
					}
					// Goes through fireAppendToLog, so the result is queued behind any log entries
					// the parser has already queued.
					this.fireAppendToLog( Main.getText( msgKey ) + "\n" );
				}
				catch( InterruptedException ex ) {}
			}
		}
		return parser;
	}


	/**
	 * Fenster "Druckerausgabe" anzeigen
	 */
	private void doPrgPrinterOutput()
	{
		// The printer output window is created on first use around the shared printDocs map, then
		// reused and brought to the front.
		if( this.printerOutputFrm == null ) {
			this.printerOutputFrm = new PrinterOutputFrm( this.printDocs );
		}
		this.printerOutputFrm.setVisible( true );
		this.printerOutputFrm.toFront();
	}


	/**
	 * Programmausführung der BC-Programmliste starten
	 * @param large true, großer Bildschirm;
	 *              false, normaler Bildschirm
	 */
	private void doPrgRun( boolean large )
	{
		// A second run request while a program is active does nothing except refresh the actions
		// below.
		if( this.bcRuntime == null ) {
			String prgText = this.getRunnablePrgText();
			if( prgText != null ) {
				this.logFld.clear();

				// A large run switches the main card to presentation and points bcScreen at the
				// large screen field. A normal run uses the small screen inside the normal card.
				if( large ) {
					this.largeScreenFld.setEnabled( true );
					this.largeScreenFld.requestFocus();

					this.bcScreen.setScreenFld( this.largeScreenFld );
					this.layoutMain.show( this.panelMain, CARD_PRESENTATION );

					this.runMode = RunMode.PRESENTATION;
				} else {
					this.smallScreenFld.setEnabled( true );
					this.smallScreenFld.requestFocus();

					this.bcScreen.setScreenFld( this.smallScreenFld );
					this.layoutMain.show( this.panelMain, CARD_NORMAL );

					this.runMode = RunMode.NORMAL;
				}

				// The runtime is created and started under bcLock, pairing with bcThreadFinished,
				// which clears the field under the same lock when the thread ends.
				synchronized( this.bcLock ) {
					this.bcRuntime = new BCRuntime(
												this,
												prgText,
												this.textEditFld.getFile(),
												this.cbAudioEnabled.isSelected() );
					this.bcRuntime.start();
				}
			}
		}

		// Called after both paths, so the actions also match the state when nothing was started.
		this.updFileActionsEnabled();
		this.updPrgActionsEnabled();
	}


	/**
	 * Programmausführung abbrechen
	 */
	private void doPrgStop()
	{
		// Only a request: fireAbort asks the running program to stop. The field is cleared later,
		// when the program thread calls bcThreadFinished.
		BCRuntime rt = this.bcRuntime;
		if( rt != null ) {
			rt.fireAbort();
		}
	}


	/**
	 * Anwendung beenden
	 */
	public void doQuit()
	{
		// Quitting stops if the user does not confirm the unsaved text. A running program is asked
		// to abort and is given up to 1000 ms to finish, and any exception from that is ignored.
		if( this.textEditFld.confirmTextSaved() ) {
			BCRuntime rt = this.bcRuntime;
			if( rt != null ) {
				try {
					rt.fireAbort();
					rt.join( 1000 );
				}
				catch( Exception ex )
				{}
			}

			// Secondary windows that exist are closed before the frame goes away.
			if( this.helpFrm != null ) {
				this.helpFrm.doClose();
			}
			if( this.printerOutputFrm != null ) {
				this.printerOutputFrm.doClose();
			}

			this.removeWindowListener( this.windowAdapter );

			// Unregisters the same set of listeners the constructor added, including the optional
			// settings items only when they exist.
			this.mnuFileNew.removeActionListener( this );
			this.mnuFileOpen.removeActionListener( this );
			this.mnuFileSave.removeActionListener( this );
			this.mnuFileSaveAs.removeActionListener( this );
			this.mnuFilePrint.removeActionListener( this );
			this.mnuFilePrintOptions.removeActionListener( this );
			this.mnuExportPrgToWAV.removeActionListener( this );
			this.mnuExportDataFileToWAV.removeActionListener( this );
			this.mnuConvertDataFileEOR.removeActionListener( this );
			this.mnuQuit.removeActionListener( this );
			this.mnuEditCopy.removeActionListener( this );
			this.mnuEditCut.removeActionListener( this );
			this.mnuEditGotoLine.removeActionListener( this );
			this.mnuEditPaste.removeActionListener( this );
			this.mnuEditFind.removeActionListener( this );
			this.mnuEditFindNext.removeActionListener( this );
			this.mnuEditFindPrev.removeActionListener( this );
			this.mnuEditReplace.removeActionListener( this );
			this.mnuEditSelectAll.removeActionListener( this );
			this.mnuEditToUpper.removeActionListener( this );
			this.mnuEditUndo.removeActionListener( this );
			this.mnuPrgCheckSyntax.removeActionListener( this );
			this.mnuPrgPrinterOutput.removeActionListener( this );
			this.mnuPrgRunNormal.removeActionListener( this );
			this.mnuPrgRunLarge.removeActionListener( this );
			this.mnuPrgAbort.removeActionListener( this );
			this.mnuPrgAbortESC.removeActionListener( this );
			this.mnuDebugBpAdd.removeActionListener( this );
			this.mnuDebugBpRemoveAll.removeActionListener( this );
			this.mnuDebugOpen.removeActionListener( this );
			this.mnuDebugRun.removeActionListener( this );
			this.mnuDebugStop.removeActionListener( this );
			this.mnuDebugStepOver.removeActionListener( this );
			this.mnuDebugStepInto.removeActionListener( this );
			this.mnuDebugStepUp.removeActionListener( this );
			if( this.mnuSettingsDelete != null ) {
				this.mnuSettingsDelete.removeActionListener( this );
			}
			this.mnuSettingsOpen.removeActionListener( this );
			if( this.mnuSettingsSave != null ) {
				this.mnuSettingsSave.removeActionListener( this );
			}
			this.mnuHelpAbout.removeActionListener( this );
			this.mnuHelpHome.removeActionListener( this );
			this.mnuHelpLicense.removeActionListener( this );

			this.btnFileNew.removeActionListener( this );
			this.btnFileOpen.removeActionListener( this );
			this.btnFileSave.removeActionListener( this );
			this.btnFilePrint.removeActionListener( this );
			this.btnEditCopy.removeActionListener( this );
			this.btnEditCut.removeActionListener( this );
			this.btnEditPaste.removeActionListener( this );
			this.btnEditFind.removeActionListener( this );
			this.btnEditUndo.removeActionListener( this );
			this.btnRun.removeActionListener( this );
			this.btnStop.removeActionListener( this );
			this.btnDebugStepOver.removeActionListener( this );
			this.btnDebugStepInto.removeActionListener( this );
			this.btnDebugStepUp.removeActionListener( this );
			this.cbAudioEnabled.removeActionListener( this );
			this.spinnerSpeed.removeChangeListener( this );

			if( this.clipboard != null ) {
				this.clipboard.removeFlavorListener( this );
			}

			// The frame is hidden and disposed, and then System.exit(0) ends the JVM.
			this.setVisible( false );
			this.dispose();
			System.exit( 0 );
		}
	}


	/**
	 * Einstellungen löschen
	 */
	private void doSettingsDelete()
	{
		// Only runs when the settings directory exists and the user answers Yes.
		File dir = Main.getSettingsDir();
		if( (dir != null) && dir.exists() ) {
			if( JOptionPane.showConfirmDialog(
					this,
					Main.getText( "confirm.delete_settings" ),
					Main.getText( "title.confirm" ),
					JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE ) == JOptionPane.YES_OPTION )
			{
				// The settings file and the program path file are deleted first, because
				// File.delete on a directory fails while it still has entries.
				File file = Main.getSettingsFile();
				if( file != null ) {
					file.delete();
				}
				file = Main.getProgramPathFile();
				if( file != null ) {
					file.delete();
				}
				// Success is judged only by whether the directory itself was removed. In that case
				// the Delete item is disabled until settings are saved again.
				if( dir.delete() ) {
					if( this.mnuSettingsDelete != null ) {
						this.mnuSettingsDelete.setEnabled( false );
					}
					this.fireShowStatusTextByKey( "status.settings_deleted" );
				} else {
					this.fireShowStatusTextByKey( "error.settings_not_deleted" );
				}
			}
		}
	}


	/**
	 * Einstellungen speichern
	 */
	private void doSettingsSave()
	{
		// Nothing is saved if there is no settings file location.
		File file = Main.getSettingsFile();
		if( file != null ) {

			// Einstellungen sammeln
			Main.setProperty( PROP_VERSION, Main.VERSION );
			Main.setProperty(
					PROP_AUDIO_ENABLED,
					String.valueOf( this.cbAudioEnabled.isSelected() ) );

			Properties prop = Main.getProperties();
			UIUtil.getWindowBounds( this, prop, PROP_PREFIX );
			if( this.helpFrm != null ) {
				UIUtil.getWindowBounds( this.helpFrm, prop, "zalvevia.help." );
			}
			if( this.printerOutputFrm != null ) {
				UIUtil.getWindowBounds(
							this.printerOutputFrm,
							prop,
							"zalvevia.printdoc." );
			}

			// Einstellungen speichern
			boolean done = false;
			// The settings directory is created if needed before the file is opened.
			// try-with-resources closes the stream, and storeToXML writes the properties as XML.
			Main.createSettingsDirIfNotExists();
			try ( OutputStream out = new BufferedOutputStream(
									new FileOutputStream( file ) ) )
			{
				prop.storeToXML( out, Main.APPNAME + " Settings" );
				done = true;
			}
			catch( Exception ex ) {
				UIUtil.showErrorMsg( this, null, ex );
			}

			// Statuszeile aktualisieren
			if( done ) {
				// After a successful save there is a settings directory, so Delete becomes
				// available, and the status line shows the file path.
				if( this.mnuSettingsDelete != null ) {
					this.mnuSettingsDelete.setEnabled( true );
				}
				this.showStatusText(
						MessageFormat.format(
								Main.getText( "status.settings_saved" ),
								file.getPath() ) );
			}
		}
	}


	/**
	 * Neues Druckerausgabedokument hinzufügen
	 * @param doc Neues Druckerausgabedokument
	 */
	public void addPrintDoc( StringBuffer doc )
	{
		// Null documents are ignored. Numbering starts at 1 because the counter begins at 0 and is
		// incremented before the put.
		if( doc != null ) {
			// bisheriges Dokument als abgeschlossenen Text ablegen
			Object o = this.printDocs.get( this.curPrintDocNum );
			if( o != null ) {
				this.printDocs.put( this.curPrintDocNum, o.toString() );
			}
			this.curPrintDocNum++;

			this.printDocs.put( this.curPrintDocNum, doc );

			// An open printer window is told the new number so that it can list the new document.
			if( this.printerOutputFrm != null ) {
				this.printerOutputFrm.printDocAdded( this.curPrintDocNum );
			}
		}
	}


	/**
	 * Der aktuelle Thread für das Basicode-Programm ist beendet.
	 * @param msg Meldungstext
	 */
	private void bcThreadFinishedInternal( String msg )
	{
		// Runs on the event thread after the program thread has ended. The final message is
		// appended to the log as its own line.
		this.logFld.appendText( msg );
		this.logFld.appendText( "\n" );

		// Debug and presentation runs fall back to normal mode. The debug view is emptied and its
		// menu actions are reset as if not paused.
		if( !this.runMode.equals( RunMode.NORMAL ) ) {
			this.runMode = RunMode.NORMAL;

			this.layoutLeft.show( this.panelLeft, CARD_EDIT );
			this.debugFld.setData( null, null );
			this.debugStatusChanged( false );
		}

		// The normal card comes back and bcScreen is detached from any screen field.
		this.layoutMain.show( this.panelMain, CARD_NORMAL );
		this.bcScreen.setScreenFld( null );

		this.btnRun.setToolTipText( Main.getText( "action.prg.run" ) );
		this.btnStop.setToolTipText( Main.getText( "action.prg.abort" ) );

		// bcRuntime is already null at this point, so the run actions are enabled again.
		this.updPrgActionsEnabled();
	}


	/**
	 * Diese Methode wird ausgelöst, wenn sich die Liste
	 * der Haltepunkte ändert.
	 */
	private void breakpointsChanged()
	{
		// Adding a breakpoint needs debug mode, and removing them all also needs at least one
		// breakpoint to exist.
		boolean state = this.runMode.equals( RunMode.DEBUG );
		this.mnuDebugBpAdd.setEnabled( state );
		this.mnuDebugBpRemoveAll.setEnabled( state && this.debugFld.hasBreakpoints() );
	}


	/**
	 * Diese Methode wird aufgerufen, wenn sich das aktuelle
	 * BC-Ausgabedokument ändert.
	 */
	private void curPrintDocChanged()
	{
		// Only passes the current document number on. printDocs itself is read by the printer
		// window.
		if( this.printerOutputFrm != null ) {
			this.printerOutputFrm.printDocChanged( this.curPrintDocNum );
		}
	}


	/**
	 * Wird ausgelöst, wenn sich der Debug-Status ändert
	 * @param paused Aktuell unterbrochen?
	 */
	private void debugStatusChanged( boolean paused )
	{
		// Debug menu table: outside debug mode only Open is enabled. In debug mode Run and the
		// steps are enabled only while paused, and Stop only while running.
		boolean inDebug = this.runMode.equals( RunMode.DEBUG );

		this.mnuDebugOpen.setEnabled( !inDebug );
		this.mnuDebugRun.setEnabled( inDebug && paused );
		this.mnuDebugStop.setEnabled( inDebug && !paused );
		this.mnuDebugStepInto.setEnabled( inDebug && paused );
		this.mnuDebugStepOver.setEnabled( inDebug && paused );
		this.mnuDebugStepUp.setEnabled( inDebug && paused );

		// Run and Stop are touched only in debug mode. Outside it, updPrgActionsEnabled controls
		// them through the running state.
		if( inDebug ) {
			this.btnRun.setEnabled( paused );
			this.btnStop.setEnabled( !paused );
		}
		this.btnDebugStepInto.setEnabled( inDebug && paused );
		this.btnDebugStepOver.setEnabled( inDebug && paused );
		this.btnDebugStepUp.setEnabled( inDebug && paused );

		this.breakpointsChanged();
		// Breakpoint and file actions also depend on runMode, so they are recomputed with the
		// debug state.
		this.updFileActionsEnabled();
	}


	/**
	 * Wird ausgelöst, wenn sich die Eigenschaften der aktuellen
	 * Programmdatei ändern.
	 * @param changes Änderungen
	 */
	private void fileStatusChanged( int changes )
	{
		// The Save actions can be enabled only in normal mode with changed text. The toolbar
		// button copies the menu item's state.
		boolean activate = this.runMode.equals( RunMode.NORMAL );

		// A different file invalidates the old breakpoints, because they belong to the previous
		// program.
		if( (changes & STATUS_OTHER_FILE) != 0 ) {
			this.debugFld.removeAllBreakpoints();
		}

		if( (changes & STATUS_SAVE_ACTION) != 0 ) {
			this.mnuFileSave.setEnabled(
				activate && this.textEditFld.hasTextChanged() );
			this.btnFileSave.setEnabled( this.mnuFileSave.isEnabled() );
		}

		if( (changes & STATUS_TITLE) != 0 ) {
			// The title is APPNAME followed by ": " and either the file name or the localized text
			// for a new program.
			StringBuilder buf = new StringBuilder( 128 );
			buf.append( Main.APPNAME );
			String s = this.textEditFld.getFileName();
			if( s != null ) {
				buf.append( ": " );
				buf.append( s );
			} else {
				buf.append( ": " );
				buf.append( Main.getText( "title.new_program" ) );
			}
			this.setTitle( buf.toString() );
		}
	}


	/**
	 * Aktuellen BC-Programmtext abfragen und zuvor prüfen, ob dieser
	 * überhaupt Zeilen enthält.
	 * Im Fehlerfall erfolgt eine direkte Rückmeldung.
	 * @return BC-Programmtext bzw. null, wenn kein BC-Programm vorhanden
	 */
	private String getRunnablePrgText()
	{
		// A null editor text is treated as empty. If skipBlanks reaches the end of the iterator
		// (DONE), the text holds only blanks or nothing. In that case a no-program error is shown
		// and null is returned, which callers treat as stop.
		String prgText = this.textEditFld.getText();
		if( prgText == null ) {
			prgText = "";
		}
		StringCharacterIterator iter = new StringCharacterIterator( prgText );
		char ch = ProgramParser.skipBlanks( iter );
		if( ch == CharacterIterator.DONE ) {
			UIUtil.fireShowErrorMsg(
				this,
				Main.getText( "bc.no_program" ) );
			prgText = null;
		}

		return prgText;
	}


	/**
	 * Initialisiert einige Komponenten in einem zweiten Schritt,
	 * nachdem diese schon angezeigt wurden.
	 * @param pack		true, Fenster kompakt anzeigen;
	 *					false, Fenster nutzt die vorherigen Abmessungen
	 * @param startFile	Zu ladende Programmdatei
	 * @param autoRun	Programmausführung automatisch starten
	 */
	private void initApp( boolean pack, String startFile, boolean autoRun )
	{
		// Kartenlayouts
		this.layoutMain.show( this.panelMain, CARD_NORMAL );
		this.layoutLeft.show( this.panelLeft, CARD_EDIT );

		// Bildschirme
		this.bcScreen.updScreenSize();
		this.smallScreenFld.updPrefSize();
		this.largeScreenFld.updPrefSize();

		// Fenster packen, falls keine Einstellungen vorhanden waren
		if( pack ) {
			// pack happens only when no stored window bounds were restored. Otherwise the stored
			// size is kept.
			this.pack();
		}

		// bevorzugte Größe der Scrollfelder zurücksetzen
		EventQueue.invokeLater( () -> {
			// Queued again so that the preferred sizes are reset only after the pack and layout
			// above have run.
			this.textEditFld.resetPrefSize();
			this.logFld.resetPrefSize();
		} );

		// einige Komponenten aktivieren
		this.debugStatusChanged( false );

		// Textfeld mit Eingabefokus initialisieren
		JTextArea textArea = this.textEditFld.getTextArea();
		// The editor gets focus and becomes the target of the edit actions before any caret event
		// has happened.
		textArea.requestFocus();
		this.setCurTextComponent( textArea );

		// ggf. übergebene Programmdatei öffnen
		if( startFile != null ) {
			// A start file given at launch is opened in a later event, after this setup has
			// finished.
			final File    nFile    = new File( startFile );
			EventQueue.invokeLater(
					() -> this.openPrgFile( nFile, autoRun ) );
		}
	}


	/**
	 * Öffnet eine Programmdatei
	 * @param prgFile Zu öffnende Programmdatei
	 * @param autoRun Nach dem Laden direkt ausführen?
	 */
	private void openPrgFile( File prgFile, boolean autoRun )
	{
		// Auto-run starts in the large presentation layout, and only if openFile reports success.
		if( this.textEditFld.openFile( prgFile ) ) {
			if( autoRun ) {
				this.doPrgRun( true );
			}
		}
	}


	/**
	 * Setzt die aktuelle Textkomponente
	 * und passt die Bearbeiten-Aktionen an.
	 * @param comp Neue Textkomponente
	 */
	private void setCurTextComponent( JTextComponent comp )
	{
		// Copy needs a selection. Cut also needs an editable component, and Replace additionally
		// needs a replacement text. For example, a selection in the read-only log enables Copy
		// only.
		this.curTextComp = comp;

		boolean focus = UIUtil.hasSelection( comp );
		this.mnuEditCopy.setEnabled( focus );
		this.btnEditCopy.setEnabled( focus );
		this.mnuEditToUpper.setEnabled( focus );

		focus &= comp.isEditable();
		this.mnuEditCut.setEnabled( focus );
		this.btnEditCut.setEnabled( focus );

		this.mnuEditReplace.setEnabled( focus && this.textFinder.hasReplaceText() );
		// The final state of To upper follows the editable result, replacing the value set a few
		// steps earlier.
		this.mnuEditToUpper.setEnabled( focus );

		// Paste depends on the new component being editable, so its state is recomputed as well.
		this.updPasteActionsEnabled();
	}


	/**
	 * Zeigt den Standard-Statustext in der Statuszeile
	 */
	private void setDefaultStatusText()
	{
		this.labelStatus.setText( this.defaultStatusText );
	}


	/**
	 * Ruft den Dateiauswahldialog für WAV-Dateien auf.
	 * Der vorgeschlagene Dateiname wird aus dem Namen von fileOrg
	 * mit der Endung ".wav" gebildet.
	 * @param fileOrg Ausgangsdatei für den vorgeschlagenen Dateinamen
	 * @return Ausgewählte WAV-Datei
	 */
	private File showSaveWavFileDlg( File fileOrg )
	{
		// Builds the suggested WAV name by cutting everything from the last dot onward and adding
		// .wav. For example, prog.bas becomes prog.wav and README becomes README.wav, while .bas
		// leaves an empty name with no extension added.
		String baseName = null;
		if( fileOrg != null ) {
			baseName = fileOrg.getName();
		}
		if( baseName != null ) {
			int pos = baseName.lastIndexOf( '.' );
			if( pos >= 0 ) {
				baseName = baseName.substring( 0, pos );
			}
			if( !baseName.isEmpty() ) {
				baseName += ".wav";
			}
		}

		// The dialog starts in the folder of the last exported WAV file, if any, and offers only
		// the .wav filter.
		return UIUtil.showSaveFileDlg(
						this,
						Main.getText( "title.save_wav_file" ),
						(this.recentWavFile != null ?
							this.recentWavFile.getParentFile()
							: null),
						baseName,
						new FileNameExtensionFilter(
								Main.getText( "filefilter.wav" ) + " (*.wav)",
								"wav" ) );
	}


	/**
	 * Passt die Dateiaktionen im Menü "Datei" und auf der Symbolleiste an
	 */
	private void updFileActionsEnabled()
	{
		// Normal mode enables the file actions, and Save also needs changed text. Find and Select
		// All are enabled in both normal and debug mode. Undo is back to normal mode only.
		boolean activate = this.runMode.equals( RunMode.NORMAL );
		this.mnuFileNew.setEnabled( activate );
		this.mnuFileOpen.setEnabled( activate );
		this.mnuFileSave.setEnabled( activate && this.textEditFld.hasTextChanged() );
		this.mnuFileSaveAs.setEnabled( activate );
		this.mnuFilePrint.setEnabled( activate );
		this.mnuEditGotoLine.setEnabled( activate );

		this.btnFileNew.setEnabled( activate );
		this.btnFileOpen.setEnabled( activate );
		this.btnFileSave.setEnabled( this.mnuFileSave.isEnabled() );
		this.btnFilePrint.setEnabled( activate );

		activate = this.runMode.equals( RunMode.DEBUG ) || activate;
		this.mnuEditFind.setEnabled( activate );
		this.btnEditFind.setEnabled( activate );
		// Find next and previous are enabled only when searching is allowed and a search text
		// already exists.
		this.findNextPrevStateChanged( activate && this.textFinder.hasSearchText() );
		this.mnuEditSelectAll.setEnabled( activate );

		activate = this.runMode.equals( RunMode.NORMAL );
		this.undoStateChanged( activate && this.textEditFld.canUndo() );

		this.updPasteActionsEnabled();
	}


	/**
	 * Passt die Aktionen "Einfügen" im Menü "Edit" und auf
	 * der Symbolleiste an.
	 */
	private void updPasteActionsEnabled()
	{
		// Paste stays disabled in presentation mode. Otherwise it needs a clipboard, an editable
		// current component and a plain-string flavor on the clipboard.
		boolean focus = false;
		if( this.runMode.equals( RunMode.NORMAL )
			|| this.runMode.equals( RunMode.DEBUG ) )
		{
			if( (this.clipboard != null) && (this.curTextComp != null) ) {
				if( this.curTextComp.isEditable() ) {
					try {
						DataFlavor[] flavors = this.clipboard.getAvailableDataFlavors();
						for( DataFlavor flavor : flavors ) {
							if( flavor.equals( DataFlavor.stringFlavor ) ) {
								focus = true;
								break;
							}
						}
					}
					catch( IllegalStateException ex ) {}
				}
			}
		}
		this.mnuEditPaste.setEnabled( focus );
		this.btnEditPaste.setEnabled( focus );
	}


	/**
	 * Passt die Aktionen im Menü "Programm" und auf der Symbolleiste an
	 */
	private void updPrgActionsEnabled()
	{
		// running follows bcRuntime, which bcThreadFinished clears from the program thread. Run,
		// syntax check and WAV export are enabled only while no program runs.
		boolean inDebugMode = this.runMode.equals( RunMode.DEBUG );
		boolean running     = this.bcRuntime != null;

		if( !inDebugMode ) {
			this.btnRun.setEnabled( !running );
		}

			// Menü "Datei"
		this.mnuExportPrgToWAV.setEnabled( !running );

			// Menü "Programm"
		this.mnuPrgCheckSyntax.setEnabled( !running );
		this.mnuPrgRunNormal.setEnabled( !running );
		this.mnuPrgRunLarge.setEnabled( !running );
		// With the break key enabled, the ESC-bound abort item is shown. Without it, the plain
		// item is shown, so ESC does not abort. The visible item is enabled only while a program
		// runs.
		if( this.bcBreakKeyEnabled ) {
			this.mnuPrgAbort.setVisible( false );
			this.mnuPrgAbort.setEnabled( false );

			this.mnuPrgAbortESC.setVisible( true );
			this.mnuPrgAbortESC.setEnabled( running );
		} else {
			this.mnuPrgAbort.setVisible( true );
			this.mnuPrgAbort.setEnabled( running );

			this.mnuPrgAbortESC.setVisible( false );
			this.mnuPrgAbortESC.setEnabled( false );
		}

			// Symbolleiste
		if( !inDebugMode ) {
			this.btnRun.setEnabled( !running );
			this.btnStop.setEnabled( running );
		}
	}
}

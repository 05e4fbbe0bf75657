/*
 * Shows a settings dialog whose checkboxes, combo boxes and radio buttons start from the values
 * held by BCScreen, BCRuntime, ProgramParser and the Main properties. Nothing is stored while the
 * user edits. OK writes every control back through Main.setProperty, tells the owning MainFrm that
 * the settings changed and closes the dialog. Reset only puts the controls back to default values,
 * and Cancel closes without writing. The buttons are wired up in addNotify and unwired in
 * removeNotify, so each listener is registered exactly once for as long as the dialog is
 * displayable.
 */
package zalvevia.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;

import zalvevia.Main;
import zalvevia.bc.BCRuntime;
import zalvevia.bc.BCScreen;
import zalvevia.bc.ProgramParser;

public class SettingsDlg extends JDialog implements ActionListener {
  //--- Instanzvariable ---
  private MainFrm mainFrm;
  /**
   * True while the button listeners are registered; it stops a repeated addNotify from adding the
   * same listener twice.
   */
  private boolean notified;
  // General
  private JTabbedPane tabbedPane;
  private JCheckBox
    cbBCInputReverseCase,
    cbBCParserIgnoreCase,
    cbWaitDurationWhenSoundOff;
  // Screen
  private JCheckBox
    cbCursorAlwaysVisible,
    cbGoto950withoutCLS;
  private JComboBox<String>
    comboAspectRatio,
    comboColorAtStartBg,
    comboColorAtStartFg;
  // Warnings
  private JCheckBox
    cbWarnNonAscii,
    cbWarnSpecViolated,
    cbWarnRedeclaration,
    cbWarnVarNotInitialized;
  // End-Of-Record
  private JRadioButton
    rbEorCR,
    rbEorCRNL,
    rbEorNL;
  // Buttons
  private JButton
    btnOK,
    btnReset,
    btnCancel;

  //--- Klassenmethoden ---
  public static void open( MainFrm mainFrm )
  {
    // A JDialog built with only an owner is modeless, so setVisible returns at once and the dialog
    // then acts only through its button handlers.
    SettingsDlg dlg = new SettingsDlg( mainFrm );
    dlg.setVisible( true );
  }

  //--- ueberschriebene Methoden ---
  @Override
  public void addNotify()
  {
    // The peer is created first, and the listeners are attached only on the first call since the
    // last removeNotify.
    super.addNotify();
    if( !this.notified ) {
      this.notified = true;
      this.btnOK.addActionListener( this );
      this.btnReset.addActionListener( this );
      this.btnCancel.addActionListener( this );
    }
  }

  @Override
  public void removeNotify()
  {
    // Detaches the listeners and clears the flag before the peer goes away, so a later addNotify
    // registers them again.
    if( this.notified ) {
      this.notified = false;
      this.btnOK.removeActionListener( this );
      this.btnReset.removeActionListener( this );
      this.btnCancel.removeActionListener( this );
    }
    super.removeNotify();
  }

  @Override
  public void actionPerformed( ActionEvent e )
  {
    Object src = e.getSource();
    // Dispatches by object identity; events from any other source are ignored.
    if( src == this.btnOK )
      doApply();
    else if( src == this.btnReset )
      doReset();
    else if( src == this.btnCancel )
      doClose();
  }

  //--- Konstruktoren ---
  private SettingsDlg( MainFrm mainFrm )
  {
    super( mainFrm );
    this.mainFrm      = mainFrm;
    this.notified     = false;
    // Closing through the window frame disposes the dialog just like Cancel, so nothing is
    // written.
    setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
    setTitle( Main.getText( "title.settings" ) );
    setLayout( new GridBagLayout() );
    // These constraints are reused: the tabbed pane takes row 0 and fills all extra space, and the
    // button row changes them further down.
    GridBagConstraints gbc = new GridBagConstraints(
				0, 0, 1, 1, 1.0, 1.0, 
				GridBagConstraints.CENTER, 
				GridBagConstraints.BOTH,
				new Insets( 5, 5, 5, 5 ),
				0, 0 );
    this.tabbedPane = new JTabbedPane( JTabbedPane.TOP );
    add( this.tabbedPane, gbc );

    // General
    {
      JPanel panel = new JPanel( new GridBagLayout() );
      tabbedPane.addTab(
			Main.getText( "title.settings.general" ),
			panel );
      // Each tab gets its own constraints object, which is mutated between adds. GridBagLayout
      // clones the constraints and their insets on each add, so later changes do not move
      // components that are already placed.
      GridBagConstraints p = new GridBagConstraints(
				0, 0, 1, 1, 0.0, 0.0, 
				GridBagConstraints.WEST, 
				GridBagConstraints.NONE,
				new Insets( 5, 5, 0, 5 ),
				0, 0 );

      this.cbBCInputReverseCase = new JCheckBox(
	Main.getText( "option.bc.input.reverse_case" ),
	BCScreen.getInputReverseCase() );
      // The row is incremented before the first add, so the checkboxes start at row 1; the empty
      // row 0 takes no space in a GridBagLayout.
      p.gridy++;
      panel.add( this.cbBCInputReverseCase, p );

      this.cbBCParserIgnoreCase = new JCheckBox(
		Main.getText( "option.bc.parse.ignore_case" ),
		ProgramParser.getIgnoreCaseSetting() );
      // Only the first checkbox keeps the top gap of 5; the rows after it sit flush.
      p.insets.top = 0;
      p.gridy++;
      panel.add( this.cbBCParserIgnoreCase, p );

      this.cbWaitDurationWhenSoundOff = new JCheckBox(
	      Main.getText( "option.wait_duration_when_sound_off" ),
		      BCRuntime.getWaitDurationWhenSoundOffSetting() );
      p.insets.top    = 0;
      // The last row gets a bottom gap so the tab content does not touch the panel edge.
      p.insets.bottom = 5;
      p.gridy++;
      panel.add( this.cbWaitDurationWhenSoundOff, p );
    }

    // Screen
    {
      JPanel panel = new JPanel( new GridBagLayout() );
      tabbedPane.addTab(
			Main.getText( "title.settings.screen" ),
			panel );
      //----- common -----
      GridBagConstraints p = new GridBagConstraints(
				0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets( 5, 5, 0, 5 ),
				0, 0 );

      panel.add( new JLabel( Main.getText( "label.apect_ratio" ) ), p );
      this.comboAspectRatio = new JComboBox<>( new String[]{
		BCScreen.VALUE_ASPECT_RATIO_4_3,
		BCScreen.VALUE_ASPECT_RATIO_16_10 } );
      this.comboAspectRatio.setEditable( false );
      // Any stored value other than the 16:10 constant, including a missing property, selects 4:3
      // at index 0.
      updComboAspectRatio( Main.getProperty( BCScreen.PROP_ASPECT_RATIO ) );
      p.gridx++;
      panel.add( this.comboAspectRatio, p );
      // The labels sit in column 0 and the combo boxes in column 1, so gridx is reset for each new
      // row.
      p.gridx = 0;
      p.gridy++;
      
      panel.add( new JLabel( Main.getText( "label.color_at_start.fg" ) ), p );
      this.comboColorAtStartFg = createColorComboBox();
      // The stored colour number is used directly as the list index. An out-of-range number is
      // ignored and leaves the first entry, black, selected.
      setSelectedIndex(
		this.comboColorAtStartFg,
		BCScreen.getFgColorNumSetting() );
      p.gridx++;
      panel.add( this.comboColorAtStartFg, p );
      p.gridx = 0;
      p.gridy++;

      panel.add( new JLabel( Main.getText( "label.color_at_start.bg" ) ), p );
      this.comboColorAtStartBg = createColorComboBox();
      setSelectedIndex(
		this.comboColorAtStartBg,
		BCScreen.getBgColorNumSetting() );
      p.gridx++;
      panel.add( this.comboColorAtStartBg, p );

      this.cbCursorAlwaysVisible = new JCheckBox(
	Main.getText( "option.cursor_always_visible" ),
	Main.getBooleanProperty(
		BCScreen.PROP_CURSOR_ALWAYS_VISIBLE,
		BCScreen.DEFAULT_CURSOR_ALWAYS_VISIBLE ) );
      p.insets.top    = 10;
      p.insets.left   = 5;
      // REMAINDER lets the checkbox span both columns so its text is not confined to the label
      // column width.
      p.gridwidth     = GridBagConstraints.REMAINDER;
      p.gridx         = 0;
      p.gridy++;
      panel.add( this.cbCursorAlwaysVisible, p );

      this.cbGoto950withoutCLS = new JCheckBox(
		Main.getText( "option.goto950_without_cls" ),
		Main.getBooleanProperty(
			BCRuntime.PROP_GOTO950_WITHOUT_CLS,
			BCRuntime.DEFAULT_GOTO950_WITHOUT_CLS ) );
      p.insets.top    = 0;
      p.gridy++;
      panel.add( this.cbGoto950withoutCLS, p );
    }

    // Warnings
    {
      JPanel panel = new JPanel();
      panel.setLayout( new GridBagLayout() );
      tabbedPane.addTab(
			Main.getText( "title.settings.warnings" ),
			panel );
      GridBagConstraints p = new GridBagConstraints(
				0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets( 5, 5, 0, 5 ),
				0, 0 );

      // The heading stays at row 0 with the normal inset, and the checkboxes under it are indented
      // by a left inset of 50.
      panel.add( new JLabel( Main.getText( "label.show_warning_when" ) ), p );

      this.cbWarnNonAscii = new JCheckBox(
		Main.getText( "option.warning.non_ascii" ),
		ProgramParser.getWarnNonAsciiSetting() );
      p.insets.top  = 0;
      p.insets.left = 50;
      p.gridy++;
      panel.add( this.cbWarnNonAscii, p );
      this.cbWarnSpecViolated = new JCheckBox(
		Main.getText( "option.warning.spec_violated" ),
		ProgramParser.getWarnSpecViolatedSetting() );
      p.gridy++;
      panel.add( this.cbWarnSpecViolated, p );
      this.cbWarnRedeclaration = new JCheckBox(
		Main.getText( "option.warning.redeclaration" ),
		BCRuntime.getWarnRedeclarationSetting() );
      p.gridy++;
      panel.add( this.cbWarnRedeclaration, p );
      this.cbWarnVarNotInitialized = new JCheckBox(
	Main.getText( "option.warning.var_not_initialized" ),
	BCRuntime.getWarnVarNotInitializedSetting() );
      p.insets.bottom = 5;
      p.gridy++;
      panel.add( this.cbWarnVarNotInitialized, p );
    }

    // End-Of-Record
    {
      JPanel panel = new JPanel();
      panel.setLayout( new GridBagLayout() );
      tabbedPane.addTab(
			Main.getText( "title.settings.eor_bytes" ),
			panel );
      GridBagConstraints p = new GridBagConstraints(
				0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets( 5, 5, 0, 5 ),
				0, 0 );

      // Label
      panel.add( new JLabel( Main.getText( "label.eor_bytes" ) ), p );

      // Grouping makes the three end-of-record choices mutually exclusive.
      ButtonGroup bg = new ButtonGroup();

      // CR
      this.rbEorCR = new JRadioButton( Main.getText( "option.eor.cr" ) );
      bg.add( this.rbEorCR );
      p.insets.top  = 0;
      p.insets.left = 50;
      p.gridy++;
      panel.add( this.rbEorCR, p );

      // CR+NL
      this.rbEorCRNL = new JRadioButton( Main.getText( "option.eor.crnl" ) );
      bg.add( this.rbEorCRNL );
      p.gridy++;
      panel.add( this.rbEorCRNL, p );

      // NL
      this.rbEorNL = new JRadioButton( Main.getText( "option.eor.nl" ) );
      bg.add( this.rbEorNL );
      p.gridy++;
      panel.add( this.rbEorNL, p );

      // Preselects the radio button for the current runtime value; a value with no matching case
      // leaves all three unselected.
      setEOR( BCRuntime.getEndOfRecord() );
    }

    // Buttons
    {
      // GridLayout gives the three buttons equal width.
      JPanel panel = new JPanel( new GridLayout( 1, 3, 5, 5 ) );
      gbc.insets.left   = 10;
      gbc.insets.right  = 10;
      gbc.insets.bottom = 10;
      // With no weight and no fill, the button row keeps its preferred size and is centred under
      // the tabs; the top inset of 5 is left over from the tab row.
      gbc.weightx       = 0.0;
      gbc.weighty       = 0.0;
      gbc.fill          = GridBagConstraints.NONE;
      gbc.gridy++;
      add( panel, gbc );
      this.btnOK = new JButton( Main.getText( "action.ok" ) );
      panel.add( this.btnOK );
      this.btnReset = new JButton( Main.getText( "action.reset" ) );
      panel.add( this.btnReset );
      this.btnCancel = new JButton( Main.getText( "action.cancel" ) );
      panel.add( this.btnCancel );
    }
    // The dialog is packed before centring so that its final size is known.
    pack();
    // setParentCentered then positions the packed dialog.
    UIUtil.setParentCentered( this );
    setResizable( false );
  }

  //--- private Methoden ---
  private static JComboBox<String> createColorComboBox()
  {
    // The item order is the colour numbering: the selected index is stored as the number, so black
    // is 0 and white is 7.
    JComboBox<String> box = new JComboBox<>();
    box.setEditable( false );
    box.addItem( Main.getText( "color.black" ) );
    box.addItem( Main.getText( "color.blue" ) );
    box.addItem( Main.getText( "color.red" ) );
    box.addItem( Main.getText( "color.magenta" ) );
    box.addItem( Main.getText( "color.green" ) );
    box.addItem( Main.getText( "color.cyan" ) );
    box.addItem( Main.getText( "color.yellow" ) );
    box.addItem( Main.getText( "color.white" ) );
    return box;
  }

  private void doApply()
  {
    String aspectRatio = null;
    // With a non-editable combo box this is normally one of the two constants; a null selection
    // falls back to the default aspect ratio.
    Object item = this.comboAspectRatio.getSelectedItem();
    if( item != null )
      aspectRatio = item.toString();
    if( aspectRatio == null )
      aspectRatio = BCScreen.DEFAULT_ASPECT_RATIO;
    Main.setProperty( BCScreen.PROP_ASPECT_RATIO, aspectRatio );
    // getSelectedIndex returns -1 if nothing is selected, and that value is stored as it is.
    Main.setProperty(
	BCScreen.PROP_COLOR_AT_START_BG, this.comboColorAtStartBg.getSelectedIndex() );
    Main.setProperty(
	BCScreen.PROP_COLOR_AT_START_FG, this.comboColorAtStartFg.getSelectedIndex() );
    Main.setProperty(
	BCScreen.PROP_CURSOR_ALWAYS_VISIBLE, this.cbCursorAlwaysVisible.isSelected() );
    Main.setProperty(
	BCScreen.PROP_INPUT_REVERSE_CASE, this.cbBCInputReverseCase.isSelected() );
    Main.setProperty(
	BCRuntime.PROP_GOTO950_WITHOUT_CLS, this.cbGoto950withoutCLS.isSelected() );
    Main.setProperty(
	BCRuntime.PROP_WAIT_DURATION_WHEN_SOUND_OFF,
	this.cbWaitDurationWhenSoundOff.isSelected() );
    Main.setProperty(
	BCRuntime.PROP_WARN_REDECLARATION, this.cbWarnRedeclaration.isSelected() );
    Main.setProperty(
	BCRuntime.PROP_WARN_VAR_NOT_INITIALIZED,
	this.cbWarnVarNotInitialized.isSelected() );
    Main.setProperty( ProgramParser.PROP_IGNORE_CASE, this.cbBCParserIgnoreCase.isSelected() );
    Main.setProperty( ProgramParser.PROP_WARN_NON_ASCII, this.cbWarnNonAscii.isSelected() );
    Main.setProperty(
	ProgramParser.PROP_WARN_SPEC_VIOLATED, this.cbWarnSpecViolated.isSelected() );

    // Zeilenende
    String eor = "";
    // The stored text holds escape sequences, for example backslash followed by r, rather than the
    // control characters themselves. An empty string is written when no button is selected.
    if( this.rbEorCR.isSelected() )
      eor = "\\r";
    else if( this.rbEorCRNL.isSelected() )
      eor = "\\r\\n";
    else if( this.rbEorNL.isSelected() )
      eor = "\\n";
    Main.setProperty( BCRuntime.PROP_END_OF_RECORD, eor );

    // The main frame is notified only after all properties have been written, so it reads the
    // complete new set.
    this.mainFrm.settingsChanged();
    doClose();
  }

  private void doClose()
  {
    // dispose releases the peer, and that runs removeNotify, which detaches the button listeners.
    setVisible( false );
    dispose();
  }

  private void doReset()
  {
    // Changes only the controls; the defaults are not stored until OK runs doApply.
    updComboAspectRatio( BCScreen.DEFAULT_ASPECT_RATIO );
    setSelectedIndex( this.comboColorAtStartBg, BCScreen.DEFAULT_COLOR_AT_START_BG );
    setSelectedIndex( this.comboColorAtStartFg, BCScreen.DEFAULT_COLOR_AT_START_FG );
    // Behaviour options are reset to off and all four warnings to on.
    this.cbBCInputReverseCase.setSelected( false );
    this.cbBCParserIgnoreCase.setSelected( false );
    this.cbCursorAlwaysVisible.setSelected( false );
    this.cbGoto950withoutCLS.setSelected( false );
    this.cbWaitDurationWhenSoundOff.setSelected( false );
    this.cbWarnNonAscii.setSelected( true );
    this.cbWarnSpecViolated.setSelected( true );
    this.cbWarnRedeclaration.setSelected( true );
    this.cbWarnVarNotInitialized.setSelected( true );
    // A null value would make the switch in setEOR throw a NullPointerException.
    setEOR( BCRuntime.getDefaultEndOfRecord() );
  }

  private void setEOR( BCRuntime.EOR eor )
  {
    // An enum constant with no case here leaves the radio buttons unchanged.
    switch( eor ) {
      case CR:
	this.rbEorCR.setSelected( true );
	break;
      case CRNL:
	this.rbEorCRNL.setSelected( true );
	break;
      case NL:
	this.rbEorNL.setSelected( true );
	break;
    }
  }

  /**
   * setSelectedIndex throws IllegalArgumentException for an index below -1 or at or past the item
   * count. Such an index is swallowed and the previous selection stays; -1 clears the selection.
   */
  private static void setSelectedIndex( JComboBox<?> box, int idx )
  {
    try {
      box.setSelectedIndex( idx );
    }
    catch( IllegalArgumentException ex ) {}
  }

  private void updComboAspectRatio( String aspectRatio )
  {
    // Index 0 is 4:3, and only an exact match with the 16:10 constant selects index 1.
    int idx = 0;
    if( (aspectRatio != null) && aspectRatio.equals( BCScreen.VALUE_ASPECT_RATIO_16_10 ) )
      idx = 1;
    setSelectedIndex( this.comboAspectRatio, idx );
  }
}

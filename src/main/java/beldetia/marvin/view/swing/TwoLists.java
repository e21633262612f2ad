package beldetia.marvin.view.swing;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;

/**
 * TwoLists contains 3 swing components: <br>
 * - a JList with the available field names ({@link #list1}=left side list) <br>
 * - a JList with the selected field names ({@link #list2}=right side list) <br>
 * - a panel with 4 buttons (add, remove, addAll, removeAll)
 */
public class TwoLists extends JPanel implements ActionListener
{
	/** available field names */
    private String[] listData1;
    /** selected field names */
    private String[] listData2;
    /**
     * The left side list: available fields
     */
    private JList list1;
    /**
     * The right side list: selected fields
     */
    private JList list2;
    /** the add button */
    private JButton addButton;
    /** the addAll button */
    private JButton addAllButton;
    /** the remove button */
    private JButton removeButton;
    /** the removeAll button */
    private JButton  removeAllButton;
    
    /**
     * Whether all available items were added with the Add All button.
     */
    private boolean allSelected = false;   
    
    
    /**
     * constructor
     * @param data1 available fields
     * @param data2 selected fields
     * @param allSelected initial value of the all selected flag
     */
    public TwoLists( String[] data1, String[] data2, boolean allSelected)
    {
        // The flag is only taken from the caller here. Afterwards Add All sets it, Remove and
        // Remove All clear it, and Add and setListData2 leave it unchanged.
        this.allSelected = allSelected;
        // Null arrays become empty lists. Both arrays are copied, so later changes by the caller
        // do not reach the lists. The buttons replace listData2 with a new array rather than
        // editing it.
        if (data1 == null)
            data1 = new String[0];
        listData1 = new String[data1.length];
        System.arraycopy(data1, 0, listData1, 0, data1.length);
        if (data2 == null)
            data2 = new String[0];
        listData2 = new String[data2.length];
        System.arraycopy(data2, 0, listData2, 0, data2.length);
        
        GridBagLayout gb = new GridBagLayout();
        setLayout( gb);

        JScrollPane jsp;
        add( jsp= new JScrollPane( list1=new JList( listData1),
			                                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
            			          			ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED));
        jsp.setBorder( BorderFactory.createCompoundBorder( BorderFactory.createTitledBorder( "Available"), //Titled border
                                            BorderFactory.createEmptyBorder(0,5,5,5)));
  
        //allow multiple selection
        list1.setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // A fixed cell width keeps each list from sizing itself to its longest item, so both lists
        // stay the same width.
        list1.setFixedCellWidth( 100);

        GridBagConstraints gbc = new GridBagConstraints();

        // One GridBagConstraints object is reused for all three parts. setConstraints stores a
        // copy, so changing gbc afterwards does not move parts already placed.
        gbc.gridx = gbc.gridy = 0;
        gbc.anchor=GridBagConstraints.NORTHWEST; //top-left justify this panel      
        gbc.weightx = gbc.weighty = 1;      
        gbc.fill=GridBagConstraints.BOTH;

        gb.setConstraints( jsp, gbc);
        JPanel panel;
        add( panel = addSelectRemovePanel());
        gbc.gridx++;
        // Zero horizontal weight keeps the button column at its preferred width. The two lists
        // both have weight 1, so they share the extra width equally.
        gbc.weightx = 0;      
        gbc.fill=GridBagConstraints.VERTICAL;
        gb.setConstraints( panel, gbc);

        add( jsp=new JScrollPane( list2=new JList( listData2),
                                                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                                                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED));
        jsp.setBorder( BorderFactory.createCompoundBorder( BorderFactory.createTitledBorder( "Selected"),
                                            BorderFactory.createEmptyBorder(0,5,5,5)));
        list2.setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        list2.setFixedCellWidth( 100);
        gbc.gridx++;
        gbc.weightx = 1;      
        gbc.fill=GridBagConstraints.BOTH;
        gb.setConstraints( jsp, gbc);
    } //constructor
  
   public boolean getAllSelected()
   {
	   return allSelected;
   }
   
    /**
     * for the add, remove, addAll and removeAll buttons
     */
    public void actionPerformed( ActionEvent evt)
    {
        // Each branch builds the new right-hand contents in originalVector. The shared tail then
        // swaps in the new array and notifies listeners. The early returns skip that notification.
        String cmd = evt.getActionCommand();
        if( cmd.equals("add") || cmd.equals("addAll") ||
            cmd.equals("remove") || cmd.equals("removeAll")){
                Vector originalVector = new Vector();

             if ( cmd.equals("add") ){ //button.add
            	      int[] left = list1.getSelectedIndices();
                		if ( left.length == 0){
                			return; //nothing to add
                		}
                //my selected items...                
                for( int i=0; i< listData2.length; i++){
                    originalVector.addElement( listData2[i]);
                }               
                //now lets add the new ones
                for( int i=0; i< left.length; i++){
                    String newItem = listData1[ left[i]];
                    if( !originalVector.contains( newItem))
                        originalVector.addElement(newItem);
                }
                list1.clearSelection();
            } //button.add
             else if ( cmd.equals("addAll") ){ // begin button.addAll
            	allSelected = true;
                for( int i=0; i< listData2.length; i++){
                    originalVector.addElement( listData2[i]);
                }               
                for( int i=0; i< listData1.length; i++){
                    String newItem = listData1[ i];
                    if( !originalVector.contains( newItem))
                        originalVector.addElement(newItem);
                }          
             } // end button.addAll
             else if ( cmd.equals("remove") ) { // begin button.remove
                // The flag is cleared before the check below, so it ends up false even when
                // nothing was selected.
                allSelected = false;
                for( int i=0; i< listData2.length; i++){
                    if( !list2.isSelectedIndex( i))
                        originalVector.addElement( listData2[i]);
                }
                // Equal sizes mean no item was selected on the right, so the list is unchanged and
                // no event is fired.
                if( originalVector.size() == listData2.length) //nothing was removed
                    return;
                list2.clearSelection();
             }// end button.remove
             else { // button.removeAll
                // originalVector stays empty here, so the right list is cleared.
                allSelected = false;               
             }              
		 
            String[] newData = new String[originalVector.size()];
            originalVector.copyInto( newData);
            list2.setListData( newData);
            String[] oldData = listData2;
            listData2 = newData;
            // The old and new arrays are never the same object, so the event is always delivered.
            firePropertyChange( "listData2", oldData, newData);
        }
    } //actionPerformed

    /**
     * the panel with the add, remove, addAll and removeAll buttons
     */
    private JPanel addSelectRemovePanel()
    {
        JPanel panel = new JPanel();
        GridBagLayout gb = new GridBagLayout();
        panel.setLayout( gb);

        panel.add( addButton= new JButton( "Add"));
        addButton.setActionCommand( "add");
        addButton.addActionListener( this);
        GridBagConstraints gbc = new GridBagConstraints();

        gbc.gridx = gbc.gridy = 0;
        gbc.fill = gbc.HORIZONTAL;
        gbc.weighty = 0;
        gb.setConstraints( addButton, gbc);
        panel.add( removeButton= new JButton( "Remove"));
        removeButton.setActionCommand( "remove");
        removeButton.addActionListener( this);
        gbc.gridy++;
        gb.setConstraints( removeButton, gbc);

        panel.add( addAllButton= new JButton( "Add All"));
        addAllButton.setActionCommand( "addAll");
        addAllButton.addActionListener( this);
        // The 10 pixel top inset separates the Add All / Remove All pair from Add / Remove. It is
        // reset below so that Remove All sits directly under Add All.
        gbc.insets.top = 10;
        gbc.gridy++;
        gb.setConstraints( addAllButton, gbc);

        panel.add( removeAllButton= new JButton( "Remove All"));
        removeAllButton.setActionCommand( "removeAll");
        removeAllButton.addActionListener( this);
        gbc.insets.top = 0;        
        gbc.gridy++;
        gb.setConstraints( removeAllButton, gbc);

        return panel;
    }// addSelectRemovePanel
    

    @Override
    public void setEnabled( boolean b)
    {
    super.setEnabled( b);
    list1.setEnabled( b);
    list2.setEnabled( b);
    addButton.setEnabled( b);
    addAllButton.setEnabled( b);
    removeButton.setEnabled( b);
    removeAllButton.setEnabled( b);
    }
    
   /**
    * get JList2 data
    */
   public String[] getListData2()
   {
    // Returns the internal array, not a copy.
    return listData2;
   }
   
   /**
    * set JList2 data
    * @param listData2 the new selected fields
    */
   public void setListData2( String[] listData2)
   {
	   // Stores the given array itself, without copying, and fires no "listData2" property change.
	   // Only the buttons notify listeners.
	   this.listData2 = listData2;
	   list2.setListData( listData2);
   }//setListData2()
   
    /**
     * set the list font
     *
     */
    public void setListFont( Font font)
    {
        list1.setFont( font);
        list2.setFont( font);
    } //setListFont
    
}//TwoLists

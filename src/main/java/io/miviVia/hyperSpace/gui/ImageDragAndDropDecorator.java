package io.miviVia.hyperSpace.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.HierarchyListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TooManyListenersException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.border.Border;

/**
 * This allows a component to receive drag and drop images or files.
 * 
 * For any component, an ImageDragAndDropDecorator can be utilized by creating
 * a new object with the component and implementation of the Listener interface.
 */
public class ImageDragAndDropDecorator {

	/**
	 * Classes that implement this interface will get notified when an image is dropped on
	 * the UI component that this decorator is monitoring.
	 */
	public interface Listener {
	    public void imageDropped(boolean isInternal, BufferedImage image);
	}

	/**
	 * Marks hierarchy listeners installed by this decorator.
	 */
	private interface DropHierarchyListener extends HierarchyListener {}
	
	private static final Logger LOG = Logger.getLogger(ImageDragAndDropDecorator.class.getSimpleName());
	
	private transient Border normalBorder;
    
	private final transient DropTargetListener dropListener;
    
    private static final Border acceptBorder = BorderFactory.createMatteBorder(2, 2, 2, 2, Color.GREEN);
    private static final Border rejectBorder = BorderFactory.createMatteBorder(2, 2, 2, 2, Color.RED);

    private final Set<DataFlavor> validDataFlavors = new HashSet<>();
    
    public ImageDragAndDropDecorator(final Component c, Listener listener) {
    	this(c, false, listener);
    }
    
	/**
	 * Creates a new drop hook around this component
	 * @param component UI component
	 * @param recursive Make all children of this component a drop target as well
	 * @param listener Notified when an image is dropped
	 */
	public ImageDragAndDropDecorator(final Component component, final boolean recursive, final Listener listener){
		
		//Create acceptable flavors for files and images
		validDataFlavors.add(DataFlavor.javaFileListFlavor);
		validDataFlavors.add(DataFlavor.imageFlavor);
		this.dropListener = new DropTargetListener(){
			
			public void dragEnter(final DropTargetDragEvent e) {
				LOG.log(Level.FINER, "dragEnter event");
				if (isDragOk(e)) {
					if(component instanceof JComponent){
						JComponent jc = (JComponent)component;
						//save current border
						normalBorder = jc.getBorder();
						LOG.log(Level.FINER, "normal border saved");
						//replace with our own border
						jc.setBorder(acceptBorder);
						LOG.log(Level.FINER, "drag border set");
					}
					e.acceptDrag(DnDConstants.ACTION_COPY);
					LOG.log(Level.FINER, "event accepted");
				}
				else {
					e.rejectDrag();
					LOG.log(Level.FINER, "event rejected");
				}
			}
			
            public void dragOver(final DropTargetDragEvent e) { /* not using */ }
			
			@SuppressWarnings("unchecked")
			public void drop(DropTargetDropEvent e){
				
				LOG.log(Level.FINER, "drop event");
	
				/*
				 * If the drop is an Image, hand it to the listener as a buffered image.
				 * If the drop is a list of files, read the first file as an image and hand it to the listener.
				 */
				try {
					
					final Transferable tr = e.getTransferable();
					
					if(tr.isDataFlavorSupported(DataFlavor.imageFlavor)) {
						
						LOG.log(Level.FINER, "Image dropped, must stave and convert into a file first");
						
						e.acceptDrop(DnDConstants.ACTION_COPY);
						
						final Image img = (Image)tr.getTransferData(DataFlavor.imageFlavor);
						
						File.createTempFile("image", ".png");
						
						if(listener != null)
				    		listener.imageDropped(e.isLocalTransfer(), ImageUtils.toBufferedImage(img));
						
						e.getDropTargetContext().dropComplete(true);
						LOG.log(Level.FINER, "drop complete");
						
						
					} else if(tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
					
						e.acceptDrop(DnDConstants.ACTION_COPY);
						LOG.log(Level.FINER, "file list accepted");
	
						List<File> transferData = (List<File>) tr.getTransferData(DataFlavor.javaFileListFlavor);
	
						if(!transferData.isEmpty()){
														
							final File file = transferData.get(0);
							final BufferedImage bi = ImageIO.read(file);
							
							if(listener != null && bi != null)
					    		listener.imageDropped(e.isLocalTransfer(), bi);
							
						}
							
						e.getDropTargetContext().dropComplete(true);
						LOG.log(Level.FINER, "drop complete");
					}
					
				}catch (final IOException io1){
					LOG.log(Level.WARNING, "IOException - abort:");
					io1.printStackTrace();
					e.rejectDrop();
					return;
				} 
				catch (final UnsupportedFlavorException ufe) {
					LOG.log(Level.WARNING, "UnsupportedFlavorException - abort:");
					ufe.printStackTrace();
					
					e.rejectDrop();
					return;
				} 
				catch(Exception e1){
					LOG.log(Level.WARNING, "Exception - abort:", e1);
					
					e.rejectDrop();
					return;
				} finally {
					LOG.log(Level.FINER, "Clear dragSource");
					if(component instanceof JComponent){
						JComponent jc = (JComponent)component;
						jc.setBorder(normalBorder);
						LOG.log(Level.FINER, "normal border restored");
					}					
				}
			}
			
            public void dragExit(final DropTargetEvent e) {
            	LOG.log(Level.FINER, "dragExit event");
            	if(component instanceof JComponent && ((JComponent)component).getBorder() == acceptBorder){
					JComponent jc = (JComponent)component;
					jc.setBorder(normalBorder);
					LOG.log(Level.FINER, "normal border restored");
				}
            }
			
            public void dropActionChanged(DropTargetDragEvent e) {
            	LOG.log(Level.FINER, "dropActionChanged event");
                if (isDragOk(e)) {
                    e.acceptDrag(DnDConstants.ACTION_COPY);
                    LOG.log(Level.FINER, "event accepted");
                }
                else {
                    e.rejectDrag();
                    LOG.log(Level.FINER, "event rejected");
                }
            }
		};
		
		makeDropTarget(component, recursive);
		
	}
	
	/**
	 * Part of the File Transfer Mechanism
	 */
	@SuppressWarnings("unused")
	private static final String ZERO_CHAR_STRING = "\u0000";
	
	/**
	 * Part of the File Transfer Mechanism
	 */
	@SuppressWarnings("unused")
	private static List<File> extractFileList(final BufferedReader bReader) {
	        
		final List<File> list = new ArrayList<>();
	       
	    try {
	        for(String line; ( line = bReader.readLine()) != null; ) {
	        	
	            try{
	                if (ZERO_CHAR_STRING.equals(line))
	                    continue;
	                list.add(new File(new URI(line)));
	            } 
	            catch (Exception e) {
	            	LOG.log(Level.FINER, "Error with " + line + ": " + e.getMessage());
	            }
	        }
	    } catch (IOException io) {
	    	LOG.log(Level.FINER, "IOException");
	    }
	    
	    return list;
	   
	 }

	private void makeDropTarget(Component c, boolean recursive){
        
		//Make the component (and possibly children) drop targets
		DropTarget dropTarget = new DropTarget();
        try {
        	dropTarget.addDropTargetListener(dropListener);
        }catch(TooManyListenersException e) {
        	e.printStackTrace();
        	LOG.log(Level.FINER, "Drop will not work due to previous error. Do you have another listener attached?");
        }
        
        //Listen for hierarchy changes and remove the drop target when the parent gets cleared out.
        c.addHierarchyListener((DropHierarchyListener) (e) -> {
	        LOG.log(Level.FINER, "Hierarchy changed");
	        Component parent = c.getParent();
	        if (parent == null) {
	            c.setDropTarget(null);
	            LOG.log(Level.FINER, "Drop target cleared from component");
	        } else {
	            new DropTarget(c, dropListener);
	            LOG.log(Level.FINER, "Drop target added to component");
	        }
        });
        if (c.getParent() != null) {
            new DropTarget(c, dropListener);
        }

        if(recursive && (c instanceof Container)){
            Component[] comps = ((Container)c).getComponents();
            for(Component comp : comps) {
            	makeDropTarget(comp, true);
            }
        }
        
    }
	
    /**
     * This checks if at least one of the current flavors in the drag event match one of our valid flavors
     */
    private boolean isDragOk(final DropTargetDragEvent e) {
           
        for(DataFlavor df : e.getCurrentDataFlavors()){
        	if(validDataFlavors.contains(df)) return true;
        }
        return false;
    }
   
    
    /**
     * Removes this drop target
     * 
     * @param component
     * 			The component to clear the drop target from
     * @return true if the children of a container were also cleared, otherwise false
     */
    public static boolean remove(Component component){
    	return remove(component, true);
    }
    
    /**
     * Removes this drop target
     * 
     * @param component
     * 			The component to clear the drop target from
     * @param recursive
     * 			Indicates that the hierarchy of the component should be scanned to remove all drop targets.
     * @return true if the children of a container were also cleared, otherwise false
     */
    public static boolean remove(Component component, boolean recursive){
    	
    	LOG.log(Level.FINER, "Removing drag-and-drop hooks");
    	
    	//Remove drop target from component
    	for(HierarchyListener hl : component.getHierarchyListeners()) {
    		if(hl instanceof DropHierarchyListener) component.removeHierarchyListener(hl);
    	}
    	component.setDropTarget(null);
    	
    	//Remove drop targets from children
    	if(recursive && (component instanceof Container)){
            Component[] comps = ((Container)component).getComponents();
            for(Component comp : comps) remove(comp, true);
            return true;
    	}
    	
    	return false;
    	
    }

}

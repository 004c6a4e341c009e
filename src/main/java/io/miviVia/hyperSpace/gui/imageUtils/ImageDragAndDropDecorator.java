package io.miviVia.hyperSpace.gui.imageUtils;

import io.miviVia.hyperSpace.gui.swingExtensions.Constants;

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
import java.awt.event.HierarchyEvent;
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

public class ImageDragAndDropDecorator {

    @FunctionalInterface
    public interface Listener {
        void imageDropped(boolean localTransfer, BufferedImage image);
    }

    /**
     * Marks hierarchy listeners installed by this decorator.
     */
    private interface DropHierarchyListener extends HierarchyListener {}

    private transient static final Logger LOG = Logger.getLogger(ImageDragAndDropDecorator.class.getSimpleName());

    private transient Border normalBorder;
    private final transient DropTargetListener dropListener;
    private final static Border acceptBorder = BorderFactory.createMatteBorder(2, 2, 2, 2, Constants.WHITE_STAR_GREEN);
    private final static Border rejectBorder = BorderFactory.createMatteBorder(2, 2, 2, 2, Constants.WHITE_STAR_RED);

    private final Set<DataFlavor> validDataFlavors = new HashSet<>();

    public ImageDragAndDropDecorator(final Component c, final Listener listener) {
        this(c, false, listener);
    }

    public ImageDragAndDropDecorator(final Component c, final boolean recursive, final Listener listener) {

        validDataFlavors.add(DataFlavor.javaFileListFlavor);
        validDataFlavors.add(DataFlavor.imageFlavor);

        dropListener = new DropTargetListener() {

            @Override
            public void dragEnter(DropTargetDragEvent dtde) {
                LOG.log(Level.FINER, "dragEnter event");
                if (isDragOk(dtde)) {
                    if (c instanceof JComponent) {
                        JComponent jc = ((JComponent) c);
                        normalBorder = jc.getBorder();
                        LOG.log(Level.FINER, "normal border saved");
                        jc.setBorder(acceptBorder);
                        LOG.log(Level.FINER, "drag border set");
                    }
                    dtde.acceptDrag(DnDConstants.ACTION_COPY);
                    LOG.log(Level.FINER, "event accepted");
                } else {
                    dtde.rejectDrag();
                    LOG.log(Level.FINER, "event rejected");
                }
            }

            @Override
            public void dragOver(DropTargetDragEvent dtde) {
                //Empty.
            }

            @Override
            public void drop(DropTargetDropEvent dtde) {
                LOG.log(Level.FINER, "drop event");
                try {
                    Transferable tr = dtde.getTransferable();
                    if (tr.isDataFlavorSupported(DataFlavor.imageFlavor)) {
                        LOG.log(Level.FINER, "Image dropped, must stave and convert into a file first");
                        dtde.acceptDrop(DnDConstants.ACTION_COPY);

                        final Image image;
                        image = (Image) tr.getTransferData(DataFlavor.imageFlavor);
                        File.createTempFile("image", ".png");
                        if (listener != null) listener.imageDropped(dtde.isLocalTransfer(), ImageUtils.toBufferedImage(image));
                        dtde.getDropTargetContext().dropComplete(true);
                        LOG.log(Level.FINER, "drop complete");
                    } else if (tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                        dtde.acceptDrop(DnDConstants.ACTION_COPY);
                        LOG.log(Level.FINER, "file list accepted");
                        final List<File> fileList = (List<File>) tr.getTransferData(DataFlavor.javaFileListFlavor);
                        if (!fileList.isEmpty()) {
                            final File file = fileList.getFirst();
                            final BufferedImage bufferedImage = ImageIO.read(file);
                            if (listener != null && bufferedImage != null) listener.imageDropped(dtde.isLocalTransfer(), bufferedImage);
                        }
                        dtde.getDropTargetContext().dropComplete(true);
                        LOG.log(Level.FINER, "drop complete");
                    }
                } catch (IOException io1) {
                    LOG.log(Level.WARNING, "IOException - abort:");
                    io1.printStackTrace();
                    dtde.rejectDrop();
                } catch (UnsupportedFlavorException ufe) {
                    LOG.log(Level.WARNING, "UnsupportedFlavorException - abort:");
                    ufe.printStackTrace();
                    dtde.rejectDrop();
                } catch (Exception ex) {
                    LOG.log(Level.WARNING, "Exception - abort:", ex);
                    dtde.rejectDrop();
                } finally {
                    LOG.log(Level.FINER, "Clear dragSource");
                    if (c instanceof JComponent) {
                        JComponent jc = ((JComponent) c);
                        jc.setBorder(normalBorder);
                        LOG.log(Level.FINER, "normal border restored");
                    }
                }
            }

            @Override
            public void dragExit(DropTargetEvent dte) {
                LOG.log(Level.FINER, "dragExit event");
                if (c instanceof JComponent && ((JComponent) c).getBorder() == acceptBorder) {
                    JComponent jc = ((JComponent) c);
                    jc.setBorder(normalBorder);
                    LOG.log(Level.FINER, "normal border restored");
                }
            }


            @Override
            public void dropActionChanged(DropTargetDragEvent dtde) {
                LOG.log(Level.FINER, "dropActionChanged event");
                if (isDragOk(dtde)) {
                    dtde.acceptDrag(DnDConstants.ACTION_COPY);
                    LOG.log(Level.FINER, "event accepted");
                } else {
                    dtde.rejectDrag();
                    LOG.log(Level.FINER, "event rejected");
                }
            }
        };

        makeDropTarget(c, recursive);
    }

    private static List<File> extractFileList(BufferedReader br) {
        final List<File> list = new ArrayList<>();
        try {
            String line;
            while ((line = br.readLine()) != null) {
                try {
                    if ("\0".equals(line)) continue;
                    File file = new File(new URI(line));
                    list.add(file);
                } catch (Exception ex) {
                    LOG.log(Level.FINER,"Error with " + line + ": " + ex.getMessage());
                }
            }
        } catch (IOException ex) {
            LOG.log(Level.FINER,"IOException");
        }
        return list;
    }

    private static final String ZERO_CHAR_STRING = "\u0000";
    
    //Make the given component recursively a drop target
    private void makeDropTarget(final Component c, boolean recursive) {
        // Make drop target
        final DropTarget dt = new DropTarget();
            try {
                dt.addDropTargetListener(dropListener);
        } catch (TooManyListenersException e) {
            e.printStackTrace();
            LOG.log(Level.FINER,"Drop will not work due to previous error. Do you have another listener attached?");
        }
        // Attach or clear the drop target whenever the component's hierarchy changes
        c.addHierarchyListener((DropHierarchyListener) (HierarchyEvent evt) -> {
            LOG.log(Level.FINER,"Hierarchy changed");
            Component parent = c.getParent();
            if (parent == null) {
                c.setDropTarget(null);
                LOG.log(Level.FINER,"Drop target cleared from component");
            } else {
                new DropTarget(c, dropListener);
                LOG.log(Level.FINER,"Drop target added to component");
            }
        });
        if (c.getParent() != null) {
            new DropTarget(c, dropListener);
        }

        if (recursive && (c instanceof Container)) {
            if (c instanceof Container container) {
                Component[] comps = container.getComponents();
                for (Component comp : comps) {
                    makeDropTarget(comp, true);
                }
            }
        }
    }

    private boolean isDragOk(final DropTargetDragEvent e) {
        final DataFlavor[] dataFlavors = e.getCurrentDataFlavors();
        for (DataFlavor dataFlavor : dataFlavors) {
            if (validDataFlavors.contains(dataFlavor)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the drag-and-drop hooks from the component and from all
     * of its children. You should call this if you add and remove
     * components after you've made them drop targets.
     *
     * @param c The component to remove the drag-and-drop hooks from
     */
    public static boolean remove(final Component c) {
        return remove(c, true);
    }

    public static boolean remove(final Component c, final boolean recusive) {
        LOG.log(Level.FINER,"Removing drag-and-drop hooks");
        for (HierarchyListener hl : c.getHierarchyListeners()) {
            if (hl instanceof DropHierarchyListener) c.removeHierarchyListener(hl);
        }
        c.setDropTarget(null);
        if (recusive && c instanceof Container) {
            Component[] comps = ((Container) c).getComponents();
            for (Component comp : comps) {
                remove(comp, true);
            }
            return true;
        } else return false;
    }
}

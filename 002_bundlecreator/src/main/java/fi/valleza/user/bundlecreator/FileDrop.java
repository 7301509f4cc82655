/*
 * Lets a component tree accept dropped files. The constructor creates the shared uri-list flavor
 * once, then install walks the component and every descendant present at that moment, giving each
 * its own DropTarget and adapter. dragEnter allows a copy only when an offered flavor is a Java
 * file list or matches the uri-list flavor. On drop, dropped prefers the file list and falls back
 * to parsing uri-list text into Files, hands the collected array to the listener, and then
 * completes the drop. Any failure is printed to the optional log stream and ends the drop as
 * unsuccessful.
 */
package fi.valleza.user.bundlecreator;

import java.awt.Component;
import java.awt.Container;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.io.PrintStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes a component and its children accept files dropped on them, as a file list or as
 * the text/uri-list that X11 desktops send, and hands them to a listener.
 */
public class FileDrop
{
    /** Receives the dropped files. */
    public interface Listener
    {
        /**
         * Gets the files in the order the transfer lists them. The array can be empty, for
         * instance when a uri-list holds only blank or '#' lines.
         */
        void filesDropped(File[] files);
    }

    /**
     * Shared by all instances and created by the first constructor. It stays null if creation
     * failed, and then only Java file lists are accepted.
     */
    private static DataFlavor uriListFlavor;

    private final PrintStream log;
    private final Listener listener;

    /**
     * @param log where to print what happens, or null
     * @param c the component (with its children) that accepts drops
     * @param l the listener
     */
    public FileDrop(PrintStream log, Component c, Listener l)
    {
        this.log = log;
        this.listener = l;
        if (uriListFlavor == null) {
            try {
                uriListFlavor = new DataFlavor("text/uri-list;class=java.lang.String");
            } catch (ClassNotFoundException e) {
                // The log field is already set at this point, so the failure reaches the caller's
                // stream when one was given.
                log("no uri-list flavor: " + e);
            }
        }
        // Runs last because the adapters call dropped, which needs listener to be set.
        install(c);
    }

    private void log(String msg)
    {
        if (log != null) {
            log.println("FileDrop: " + msg);
        }
    }

    private void install(Component c)
    {
        // Constructing the DropTarget attaches it to the component as an active target for copy
        // actions, replacing any target the component had.
        new DropTarget(c, DnDConstants.ACTION_COPY, new DropTargetAdapter() {
            @Override
            public void dragEnter(DropTargetDragEvent e)
            {
                if (accepts(e.getCurrentDataFlavors())) {
                    e.acceptDrag(DnDConstants.ACTION_COPY);
                } else {
                    e.rejectDrag();
                }
            }

            @Override
            public void drop(DropTargetDropEvent e)
            {
                dropped(e);
            }
        }, true);
        // Children are covered here because each child needs its own target. Components added
        // after construction get none.
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                install(child);
            }
        }
    }

    /**
     * Returns true on the first flavor that qualifies. An empty flavor array gives false.
     */
    private boolean accepts(DataFlavor[] flavors)
    {
        for (DataFlavor f : flavors) {
            if (f.isFlavorJavaFileListType() || (uriListFlavor != null && f.match(uriListFlavor))) {
                return true;
            }
        }
        return false;
    }

    private void dropped(DropTargetDropEvent e)
    {
        try {
            Transferable t = e.getTransferable();
            List<File> files = new ArrayList<File>();
            // The file list wins when both flavors are offered. The drop is accepted before
            // getTransferData is called, as AWT drag and drop requires.
            if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                e.acceptDrop(DnDConstants.ACTION_COPY);
                for (Object o : (List<?>) t.getTransferData(DataFlavor.javaFileListFlavor)) {
                    files.add((File) o);
                }
            } else if (uriListFlavor != null && t.isDataFlavorSupported(uriListFlavor)) {
                e.acceptDrop(DnDConstants.ACTION_COPY);
                for (String line : ((String) t.getTransferData(uriListFlavor)).split("\r?\n")) {
                    line = line.trim();
                    if (!line.isEmpty() && !line.startsWith("#")) {
                        files.add(new File(new URI(line)));
                    }
                }
            } else {
                // Neither flavor is present, so the drop is rejected without calling the listener.
                e.rejectDrop();
                return;
            }
            log(files.size() + " files dropped");
            // The listener runs before the drop is completed. An exception it throws lands in the
            // catch below and reports the drop as failed.
            listener.filesDropped(files.toArray(new File[0]));
            e.getDropTargetContext().dropComplete(true);
        } catch (Exception ex) {
            log("drop failed: " + ex);
            e.dropComplete(false);
        }
    }
}

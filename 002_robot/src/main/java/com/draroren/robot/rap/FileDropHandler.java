package com.draroren.robot.rap;

import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.util.List;

import javax.swing.TransferHandler;

/**
 * A transfer handler that accepts files dropped on a component and hands them to a
 * {@link FileDropListener}.
 */
class FileDropHandler extends TransferHandler {

    private final FileDropListener listener;

    FileDropHandler(FileDropListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean canImport(TransferSupport support) {
        // Only file lists are accepted; text and other flavours are refused.
        return support.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean importData(TransferSupport support) {
        // Checked again for callers that reach importData without asking canImport first.
        if (!canImport(support)) {
            return false;
        }
        try {
            List<File> files = (List<File>) support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
            listener.filesDropped(files);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
}

package com.draroren.robot.rap;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileView;

class WorkItemFileView extends FileView implements PropertyChangeListener {

   static final String PROJECT_FILE_NAME = "tprproject.xml";
   static final Icon ICON_PROJECT = Tools.getInstance().getIcon("robot16.png");
   static final Icon ICON_WORKITEM = Tools.getInstance().getIcon("robot16.png");
   static final Icon ICON_PACKAGE = Tools.getInstance().getIcon("workitem16.png");
   JFileChooser owner;

   WorkItemFileView (JFileChooser owner) {
      this.owner = owner;
   }

   /**
    * Returns an icon for the given file: the project icon for project
    * directories, the work item icon for XML files inside a project and
    * the package icon for package archives.
    * @param f the file
    * @return the icon of a robot or work item.
    */
   @Override
   public Icon getIcon (File f) {
      try {
         // Test if the file is a directory and contains the tprproject.xml file,
         // or a "schedules" directory which is a sub directory in a project directory.
         if (f.isDirectory()) {
            if (new File(f, PROJECT_FILE_NAME).canRead())
               return ICON_PROJECT;
            // A "schedules" folder counts as part of a project when its parent directory is a
            // project.
            if ("schedules".equals(f.getName()) &&
                  new File(f.getParentFile(), PROJECT_FILE_NAME).canRead())
               return ICON_PROJECT;
         } else if (f.getName().toLowerCase().endsWith(".xml")) {
            // Test if the file is located in a subdirectory down in the
            // directory tree from a folder with file PROJECT_FILE_NAME.
            int max = 3;
            // The file's own directory is skipped; the search covers up to three levels above it,
            // starting with the grandparent.
            File parent = f.getParentFile();
            if (parent != null) {
               parent = parent.getParentFile();
               for (int i=0; i < max; i++) {
                  if (parent != null) {
                     if (new File(parent, PROJECT_FILE_NAME).canRead())
                        return ICON_WORKITEM;
                  } else {
                     break;
                  }
                  parent = parent.getParentFile();
               }
            }
         } else if (f.getName().toLowerCase().endsWith(".zip")) {
            // Every .zip shown in the chooser is inspected to decide whether it is a package.
            LocalWorkItemBean bean = new LocalWorkItemBean(f);
            if (bean.isPackage()) {
                return ICON_PACKAGE;
            }
         }
      } catch (SecurityException e) {
         // We don't have sufficient privileges to test this directory and its parents
         // Do nothing if such exception is thrown.
      }
      // Access errors fall through to the default icon.
      return super.getIcon(f);
   }

   @Override
   public void propertyChange(PropertyChangeEvent evt) {
   }

}

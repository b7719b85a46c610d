/*
 * Holds a folder's path, a display name derived from the path by StringConverter.getFileName, and
 * a list of file paths inside it. sort orders the files newest first, so getFilePath, which
 * returns the first entry, gives the newest file after sorting, or "" when the list is empty.
 */
package com.callerix.magg.video;

import com.callerix.magg.function.StringConverter;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MediaFolder implements Serializable {
    public String folderName;
    public String folderPath;
    public ArrayList<String> filePaths;

    public MediaFolder(String folderPath) {
        filePaths = new ArrayList<>();
        this.folderPath = folderPath;
        folderName = StringConverter.getFileName(folderPath);
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public void addFilePath(String filePath) {
        filePaths.add(filePath);
    }

    public void addFilePaths(ArrayList<String> filePaths) {
        this.filePaths.addAll(filePaths);
    }

    public String getFilePath() {
        if (filePaths.size() > 0) {
            return filePaths.get(0);
        } else {
            return "";
        }
    }

    // Newest files first.
    public void sort() {
        Collections.sort(filePaths, new Comparator<String>() {
            public int compare(String path1, String path2) {
                File file1 = new File(path1);
                File file2 = new File(path2);
                // Only the sign of the long difference is used, so it never has to be narrowed to
                // int. A missing file has lastModified 0 and therefore sorts after existing files.
                long diff = file1.lastModified() - file2.lastModified();
                if (diff > 0) {
                    return -1;
                } else if (diff == 0) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });
    }
}

/*
 * Serializable list of VideoFile entries that adds, removes, counts and finds files by name.
 */
package com.Mivolin.model.data.SystemCamera;

import java.io.Serializable;
import java.util.ArrayList;

public class VideoFilesList implements Serializable {

    private ArrayList<VideoFile> videoFiles = new ArrayList<>();

    public void addVideoFile(VideoFile videoFile) {
        videoFiles.add(videoFile);
    }

    public void removeVideoFile(VideoFile videoFile) {
        videoFiles.remove(videoFile);
    }

    /**
     * Linear scan returning the first file whose name equals the argument, or null; a file with a
     * null name throws NullPointerException.
     */
    public VideoFile getFileByName(String name) {
        for (VideoFile videoFile : videoFiles) {
            if (videoFile.getName().equals(name))
                return videoFile;
        }
        return null;
    }

    /**
     * Returns the internal list itself, so a caller's edits change this collection.
     */
    public ArrayList<VideoFile> getAllFiles() {
        return videoFiles;
    }

    public int getFilesCount() {
        return videoFiles.size();
    }
}

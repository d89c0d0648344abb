/*
 * Serializable value that holds only a video file's name, set once in the constructor.
 */
package com.Mivolin.model.data.SystemCamera;

import java.io.Serializable;

public class VideoFile implements Serializable {

    private String name;

    public VideoFile(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

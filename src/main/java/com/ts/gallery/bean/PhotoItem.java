/*
 * Value object for one gallery entry, either an image file or a folder row, identified by its
 * path.
 */
package com.ts.gallery.bean;

import java.io.Serializable;

public class PhotoItem implements Serializable {

    /**
     * Absolute file path for photos and directory path for folder rows; equality looks at this
     * field alone.
     */
    private String path;

    private String name;

    /**
     * True for the folder rows that DisplayAdapter builds.
     */
    private boolean isDirector;

    /**
     * Set by Thumbnailer when no preview could be decoded.
     */
    private boolean isError;

    public PhotoItem() {

    }

    public PhotoItem(String path) {
        this.path = path;
    }

    public PhotoItem(String path, String name) {
        this.path = path;
        this.name = name;
    }

    public PhotoItem(String path, String name, boolean isDirector) {
        this.path = path;
        this.name = name;
        this.isDirector = isDirector;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isError() {
        return isError;
    }

    public void setError(boolean isError) {
        this.isError = isError;
    }

    public boolean isDirector() {
        return isDirector;
    }

    public void setDirector(boolean director) {
        isDirector = director;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof PhotoItem)) {
            return false;
        }

        String path2 = ((PhotoItem) obj).getPath();
        if (this.path == null || path2 == null) {
            return false;
        } else {
            // path and path2 may reference the same string instance
            if (this.path == path2) {
                return true;
            }
            return this.path.equals(path2);
        }
    }
}

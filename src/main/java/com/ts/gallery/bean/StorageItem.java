/*
 * Describes one storage location, with a display name and an icon resource id, identified by its
 * storage string.
 */
package com.ts.gallery.bean;

public class StorageItem {

    /**
     * Storage identifier and the only field that equality looks at.
     */
    private String storage;

    private String displayName;

    private int iconId;

    public StorageItem() {

    }

    public StorageItem(String storage) {
        this.storage = storage;
    }

    public StorageItem(String storage, String displayName, int iconId) {
        this.storage = storage;
        this.displayName = displayName;
        this.iconId = iconId;
    }

    public String getStorage() {
        return storage;
    }

    public void setStorage(String storage) {
        this.storage = storage;
    }

    public int getIconId() {
        return iconId;
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof StorageItem)) {
            return false;
        }

        String storage2 = ((StorageItem) obj).getStorage();
        if (this.storage == null || storage2 == null) {
            return false;
        }
        if (this.storage == storage2) {
            return true;
        }
        return this.storage.equals(storage2);
    }
}

/*
 * A plain holder for one MP3 list row, with id, name, size and path as public strings and a setter
 * for each.
 */
package dev.env.videotomp3.widget;

/**
 * One row of the MP3 list.
 */
public class mp3list {
    public String id, name, size, path;

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setPath(String path) {
        this.path = path;
    }
}

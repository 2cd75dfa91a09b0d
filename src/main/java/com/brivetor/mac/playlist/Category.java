/*
 * Holds one display label, set in the constructor and read back.
 */
package com.brivetor.mac.playlist;

public class Category {

    private String label;

    public Category(String name) {
        this.label = name;
    }

    public String getLabel() {
        return label;
    }

}

/*
 * Pairs a sticker image file with a flag for whether it animates.
 */
package com.privavo.models;

import java.io.File;

public class Sticker {

    public File file;
    public boolean animated;

    public Sticker(File file, boolean animated) {
        this.file = file;
        this.animated = animated;
    }
}

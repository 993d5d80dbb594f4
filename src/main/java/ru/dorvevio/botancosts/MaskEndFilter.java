/*
 * Accepts file names that end with the mask, ignoring the directory. The mask "*" accepts every
 * name.
 */
package ru.dorvevio.botancosts;

import java.io.File;
import java.io.FilenameFilter;

public final class MaskEndFilter implements FilenameFilter {
    String  mask;

    public MaskEndFilter(String aMask) {
        super();
        mask = aMask;
    }

    public boolean accept(File dir, String name) {
        if (mask.equals("*")) return true;
        else return name.endsWith(mask);
    }
}

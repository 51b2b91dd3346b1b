/*
 * Wraps a single File as one item in the files list adapter's data.
 */
package com.talronor.inwentaryzacja;

import java.io.File;

public class InvFile {

    public File file;

    public InvFile(File file) {
        super();
        this.file = file;
    }

}

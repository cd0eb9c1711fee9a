package com.ixsavio.mail.client.model;

import java.io.File;

import javax.activation.DataSource;
import javax.activation.FileDataSource;

/**
 * A file sent with a mail, under its own name.
 */
public class Attachment {

    private final File file;

    public Attachment(File file) {
        this.file = file;
    }

    public String getName() {
        return file.getName();
    }

    public long getSize() {
        // length() returns 0 for a missing file, so a missing file reads as empty here.
        return file.length();
    }

    public DataSource getDataSource() {
        return new FileDataSource(file);
    }
}

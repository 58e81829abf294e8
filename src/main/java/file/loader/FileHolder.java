package file.loader;

import java.io.File;

import x.n;

/**
 * 持有文件的资源
 */
public class FileHolder extends n {

    /**
     * Only the file is passed up; this class adds no state of its own.
     */
    public FileHolder(File file) {
        super(file);
    }
}

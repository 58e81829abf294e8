/*
 * Wraps a File as a Glide resource through FileResource, adding no behaviour of its own.
 */
package file.loader;

import java.io.File;

import com.bumptech.glide.load.resource.file.FileResource;

/**
 * 持有文件的资源
 */
public class FileHolder extends FileResource {

    public FileHolder(File file) {
        super(file);
    }
}

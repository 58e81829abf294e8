/*
 * A Glide ResourceDecoder that accepts File models and returns each one wrapped in a FileHolder
 * without reading its contents; width, height and options have no effect on the result.
 */
package file.loader;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;

import java.io.File;

/**
 * 将文件包装为资源
 */
public class FileLoaderFactory implements ResourceDecoder {
    /**
     * 文件处理
     */
    @Override
    public Resource decode(Object model, int width, int height, Options options) {
        // The model must be a File; any other type throws ClassCastException in this cast.
        return createFileLoadData((File) model, width, height, options);
    }

    @Override
    public boolean handles(Object model, Options options) {
        // The result is always true for a File, since canHandleFile returns true unconditionally.
        return canHandleFile((File) model, options);
    }

    public Resource createFileLoadData(@NonNull File file, int width, int height, @NonNull Options options) {
        return new FileHolder(file);
    }

    public boolean canHandleFile(@NonNull File file, @NonNull Options options) {
        return true;
    }
}

package file.loader;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.s_2;

import java.io.File;

import p.d_2;
import p.e_2;

/**
 * 将文件包装为资源
 */
public class FileLoaderFactory implements e_2 {
    /**
     * 文件处理
     */
    @Override
    public s_2 a(Object model, int width, int height, d_2 options) {
        // The model is cast straight to File, so a model of any other type throws
        // ClassCastException.
        return createFileLoadData((File) model, width, height, options);
    }

    @Override
    public boolean b(Object model, d_2 options) {
        return canHandleFile((File) model, options);
    }

    public s_2 createFileLoadData(@NonNull File file, int width, int height, @NonNull d_2 options) {
        // Width, height and options are ignored; the holder keeps only the file.
        return new FileHolder(file);
    }

    public boolean canHandleFile(@NonNull File file, @NonNull d_2 options) {
        return true;
    }
}

package com.branerix.hrbremix;

import java.io.File;

/**
 * What a Downloader ends with: the downloaded file, or null when there is none.
 */
final class LoadResult {
    final File file;

    LoadResult(File file) {
        this.file = file;
    }
}

/*
 * Checks whether a file looks like an MP4 container by letting ExoPlayer's MP4 extractor sniff its
 * opening bytes through a file data source; any exception during opening or sniffing yields false.
 */
package com.norlato.storage.assets;

import android.net.Uri;

import com.google.android.exoplayer2.extractor.DefaultExtractorInput;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.FileDataSource;

import java.io.File;

public class MediaFileValidator {

    public static boolean isPlayableMediaFile(File file) {
        try {
            Uri uri = Uri.fromFile(file);
            DataSource dataSource = new FileDataSource();
            DataSpec dataSpec = new DataSpec(uri);
            long result = dataSource.open(dataSpec);
            // The input spans from position 0 to the length that open reported.
            ExtractorInput input = new DefaultExtractorInput(dataSource, 0, result);
            boolean canExtract = canExtract(input);
            dataSource.close();
            return canExtract;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean canExtract(ExtractorInput input) {
        try {
            Extractor extractor = createExtractor();
            // sniff only checks that the beginning of the input matches the MP4 format; a true
            // result does not prove that the whole file decodes.
            return extractor.sniff(input);
        } catch (Exception e) {
            return false;
        }
    }

    private static Extractor createExtractor() {
        return new com.google.android.exoplayer2.extractor.mp4.Mp4Extractor();
    }
}

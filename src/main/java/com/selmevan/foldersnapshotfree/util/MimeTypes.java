package com.selmevan.foldersnapshotfree.util;

import android.media.MediaMetadataRetriever;
import android.webkit.MimeTypeMap;

import com.selmevan.foldersnapshotfree.R;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

public final class MimeTypes {
    /**
     * Each entry starts with a dot, so extensionHash, which stops at the last dot, hashes exactly
     * the letters after it, the same way it does for a real path.
     */
    public static final String[] IMAGE_EXTENSIONS = new String[]{".ai", ".ani",
            ".apng", ".art", ".awg", ".bmp", ".cdr", ".cdt", ".cgm", ".cpt",
            ".cr2", ".cur", ".dib", ".djv", ".djvu", ".dwg", ".dxf", ".emf",
            ".eps", ".gif", ".ico", ".ief", ".ithmb", ".j2c", ".j2k", ".jfif",
            ".jng", ".jp2", ".jpc", ".jpe", ".jpeg", ".jpg", ".jpx", ".nef",
            ".pat", ".pbm", ".pcx", ".pdd", ".pgm", ".png", ".pnm", ".ppm",
            ".psd", ".ras", ".raw", ".rgb", ".rle", ".svg", ".svgz", ".tif",
            ".tiff", ".wbmp", ".webp", ".wmf", ".xbm", ".xpm", ".xwd"};
    public static final String[] AUDIO_EXTENSIONS = new String[]{".aac", ".acc", ".aif", ".aifc", ".aiff", ".amr", ".ape", ".au", ".cda", ".flac", ".gsm", ".imy", ".kar", ".m3u", ".m4a", ".m4b", ".m4p", ".m4r", ".mid", ".midi", ".mka", ".mp2", ".mp3", ".mpega", ".mpga", ".mpv2", ".mxmf", ".oga", ".ogg", ".opus", ".ota", ".pcm", ".pls", ".ra", ".ram", ".rtttl", ".rtx", ".sd2", ".sid", ".snd", ".spx", ".wav", ".wax", ".wma", ".xmf"};
    public static final String[] VIDEO_EXTENSIONS = new String[]{".3g2", ".3gp", ".3gpp", ".3gpp2", ".asf", ".asx", ".avi", ".dl", ".dv", ".dvi", ".fla", ".fli", ".flv", ".hlv", ".lsf", ".lsx", ".m1v", ".m2t", ".m4v", ".mkv", ".mlv", ".mng", ".mov", ".movie", ".mp4", ".mpa", ".mpe", ".mpeg", ".mpg", ".mts", ".mxu", ".ogv", ".ogx", ".qt", ".rm", ".rmvb", ".rv", ".swf", ".ts", ".vob", ".webm", ".wm", ".wmv", ".wmx", ".wvx"};
    public static final String[] TEXT_EXTENSIONS = new String[]{".acsm", ".ade", ".adp", ".aeh", ".applescript", ".as", ".as3", ".asp", ".azw", ".c", ".cb7", ".cba", ".cbr", ".cbt", ".cbz", ".cc", ".ceb", ".chm", ".clisp", ".coffee", ".cpp", ".cs", ".css", ".csv", ".cxx", ".def", ".diff", ".doc", ".dochtml", ".docm", ".docx", ".docxml", ".dot", ".dothtml", ".dotm", ".dotx", ".epub", ".erl", ".fb2", ".fdf", ".fountain", ".ft", ".h", ".hpp", ".htm", ".html", ".hxx", ".ibooks", ".inc", ".ini", ".java", ".js", ".json", ".jsp", ".key", ".keynote", ".kf8", ".kth", ".less", ".lit", ".log", ".lrf", ".lrx", ".lua", ".m", ".markdown", ".mat", ".md", ".mda", ".mdb", ".mde", ".mdown", ".mkdn", ".mm", ".mobi", ".mpd", ".mpp", ".mpt", ".mpx", ".mustache", ".mxml", ".nmbtemplate", ".numbers", ".odc", ".odf", ".odg", ".odm", ".odp", ".ods", ".odt", ".opf", ".oxps", ".pages", ".patch", ".pdf", ".pdfxml", ".pdg", ".php", ".phtml", ".pl", ".plist", ".pot", ".pothtml", ".potm", ".potx", ".ppa", ".ppam", ".pps", ".ppsm", ".ppsx", ".ppt", ".ppthtml", ".pptm", ".pptx", ".pptxml", ".prc", ".prn", ".properties", ".ps", ".pwz", ".py", ".rb", ".rtf", ".sass", ".scss", ".sh", ".shtml", ".sql", ".tab", ".taskpaper", ".tebr", ".template", ".tex", ".text", ".tmpl", ".tr2", ".tr3", ".tsv", ".txt", ".url", ".vb", ".vdx", ".vsd", ".vss", ".vst", ".vsx", ".vtx", ".wbk", ".wiz", ".wpd", ".wps", ".wri", ".xdf", ".xdp", ".xeb", ".xhtml", ".xl", ".xla", ".xlam", ".xlc", ".xll", ".xlm", ".xlr", ".xls", ".xlsb", ".xlsm", ".xlsx", ".xlt", ".xltm", ".xltx", ".xlw", ".xml", ".xps", ".yaml", ".yml"};
    /**
     * Each category pairs a wildcard MIME type with a drawable id; only mimeType is read by the
     * lookups in this class.
     */
    private static final MimeEntry IMAGE_ICON = new MimeEntry("image/*", R.drawable.q);
    private static final MimeEntry AUDIO_ICON = new MimeEntry("audio/*", R.drawable.g);
    private static final MimeEntry VIDEO_ICON = new MimeEntry("video/*", R.drawable.k);
    private static final MimeEntry TEXT_ICON = new MimeEntry("text/*", R.drawable.m);
    private static final MimeEntry APK_ICON = new MimeEntry("application/vnd.android.package-archive", R.drawable.y);
    /**
     * Keyed by extensionHash rather than by the extension text, so extensions with equal hashes
     * share whichever entry was put last.
     */
    private static final HashMap<Integer, MimeEntry> iconByExtensionHash = new HashMap<>();

    public static String getMimeType(File file) {
        FileInputStream fis = null;
        boolean isImage = false;
        // bytesRead is passed along with the buffer so the signature checks can tell how much of
        // the 64 bytes a short file actually filled.
        byte[] header = new byte[64];
        int bytesRead = StorageUtils.readInto(file, header);
        String path = file.getPath();
        if (StorageUtils.isImageData(header, bytesRead)) {
            try {
                fis = new FileInputStream(file);
                // An image-like header is trusted only if BitmapUtils.readBitmapOptions returns
                // non-null for the open descriptor; any exception leaves isImage false.
                if (BitmapUtils.readBitmapOptions(fis.getFD()) != null) {
                    isImage = true;
                }
            } catch (Exception e) {
            } finally {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (Exception e) {
                }
            }
            // An image header that fails to decode is still probed as media and by extension
            // rather than rejected.
            return isImage ? "image/*" : probeMediaMimeType(path);
        } else if (StorageUtils.isZipData(header, bytesRead)) {
            // A zip counts as an Android package only when StorageUtils.loadAppInfo returns
            // non-null; other zips go through the same probe.
            return StorageUtils.loadAppInfo(path) != null ? "application/vnd.android.package-archive" : probeMediaMimeType(path);
        } else {
            return probeMediaMimeType(path);
        }
    }

    public static String getMimeTypeByHash(String path) {
        Integer hash = extensionHash(path);
        if (hash == null) {
            return guessMimeFromExtension(path);
        }
        MimeEntry entry = iconByExtensionHash.get(hash);
        return entry == null ? guessMimeFromExtension(path) : entry.mimeType;
    }

    public static String guessMimeFromExtension(String path) {
        String ext = StorageUtils.getExtensionName(path, true);
        if (ext == null) {
            return "*/*";
        }
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return mimeType == null ? "*/*" : mimeType;
    }

    public static String probeMediaMimeType(String path) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        String metaMimeType = null;
        try {
            mmr.setDataSource(path);
            // extractMetadata returns null when no MIME entry exists, and trim then throws; the
            // catch absorbs that and leaves metaMimeType null, just as when setDataSource fails.
            metaMimeType = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE).trim();
        } catch (Exception e) {
        } finally {
            try {
                // release sits in finally so the retriever is released even after setDataSource or
                // extraction throws.
                mmr.release();
            } catch (Exception e) {
            }
        }
        if (StringUtils.isBlank(metaMimeType)) {
            return getMimeTypeByHash(path);
        }
        // Only audio and video types from the metadata are returned as they are; any other type
        // falls back to the extension lookup.
        if (metaMimeType.startsWith("audio/")) {
            return metaMimeType;
        }
        if (metaMimeType.startsWith("video/")) {
            return metaMimeType;
        }
        return getMimeTypeByHash(path);
    }

    // Hash of the lower-cased characters after the last '.', read from the end; null if there is no '.'.
    private static Integer extensionHash(String path) {
        if (path == null) {
            return null;
        }
        // Hashing backwards with the String.hashCode step, lower-casing each char so .JPG matches
        // .jpg: g gives 103, then 103*31+112 is 3305, then 3305*31+106 is 102561, returned at the
        // dot. The whole path is scanned, so with a dot only in a folder name the hash covers the
        // slash and file name instead.
        int hash = 0;
        for (int index = path.length() - 1; index > -1; index--) {
            char c = path.charAt(index);
            if (c == '.') {
                return hash;
            }
            hash = (hash * 31) + Character.toLowerCase(c);
        }
        return null;
    }

    /**
     * Pairs a MIME type with an icon drawable id; mimeType is final while iconRes can be
     * reassigned.
     */
    private static class MimeEntry {
        public final String mimeType;
        public int iconRes;

        public MimeEntry(String mimeType, int iconRes) {
            this.mimeType = mimeType;
            this.iconRes = iconRes;
        }
    }

    // static initializer
    static {
        // Fills the table in list order, image, audio, video, text, then .apk; since put replaces
        // an existing key, a hash shared across lists keeps the category added last.
        int imageExtensionsLength = IMAGE_EXTENSIONS.length;
        for (int i = 0; i < imageExtensionsLength; i++) {
            iconByExtensionHash.put(extensionHash(IMAGE_EXTENSIONS[i]), IMAGE_ICON);
        }
        int audioExtensionsLength = AUDIO_EXTENSIONS.length;
        for (int i = 0; i < audioExtensionsLength; i++) {
            iconByExtensionHash.put(extensionHash(AUDIO_EXTENSIONS[i]), AUDIO_ICON);
        }
        int videoExtensionsLength = VIDEO_EXTENSIONS.length;
        for (int i = 0; i < videoExtensionsLength; i++) {
            iconByExtensionHash.put(extensionHash(VIDEO_EXTENSIONS[i]), VIDEO_ICON);
        }
        int textExtensionsLength = TEXT_EXTENSIONS.length;
        for (int i = 0; i < textExtensionsLength; i++) {
            iconByExtensionHash.put(extensionHash(TEXT_EXTENSIONS[i]), TEXT_ICON);
        }
        iconByExtensionHash.put(extensionHash(".apk"), APK_ICON);
    }

}

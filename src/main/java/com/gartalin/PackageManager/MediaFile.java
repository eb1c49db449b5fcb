/*
 * Looks up a numeric type code for a file name from the text after its last dot, and lets callers
 * sort that code into a family with the range predicates. A new extension is recognised by its
 * family's predicate only if its code falls inside that family's range.
 */
package com.gartalin.PackageManager;

/**
 * File types by extension, ignoring case: audio 1-20, video 21-30, image 31-40, APK 41 and text
 * 51-59. Any other extension is 0, and a name without an extension is -1.
 */
public class MediaFile {
    public static int FileType(String name) {
        // lastIndexOf takes the final dot, so "song.backup.mp3" yields "mp3". A name ending in a
        // dot, such as "notes.", returns -1 exactly like a name with no dot.
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1)
            return -1;
        // Lowercasing before the switch lets "PHOTO.JPG" match "jpg" and return 31.
        switch (name.substring(dot + 1).toLowerCase()) {
        case "mp3":
            return 1;
        case "wav":
            return 2;
        case "ogg":
            return 3;
        case "m4a":
            return 4;
        case "aac":
            return 5;
        case "amr":
            return 6;
        // Two spellings share one code here, as do 3gp/3gpp, jpg/jpeg and htm/html.
        case "mid":
        case "midi":
            return 7;
        case "wma":
            return 8;
        case "flac":
            return 9;
        case "mp4":
            return 21;
        case "3gp":
        case "3gpp":
            return 22;
        case "avi":
            return 23;
        case "mkv":
            return 24;
        case "wmv":
            return 25;
        case "rmvb":
            return 26;
        case "flv":
            return 27;
        case "mov":
            return 28;
        case "jpg":
        case "jpeg":
            return 31;
        case "png":
            return 32;
        case "gif":
            return 33;
        case "bmp":
            return 34;
        case "webp":
            return 35;
        case "apk":
            return 41;
        case "txt":
            return 51;
        case "xml":
            return 52;
        case "htm":
        case "html":
            return 53;
        case "log":
            return 54;
        case "lrc":
            return 55;
        case "ini":
            return 56;
        // 0 and -1 lie outside every predicate's range, so unknown and extensionless names belong
        // to no family.
        default:
            return 0;
        }
    }

    /**
     * Only codes 1 to 9 come from FileType, but the whole range 1 to 20 counts as audio.
     */
    public static boolean isAudioFileType(int fileType) {
        return fileType >= 1 && fileType <= 20;
    }

    public static boolean isVideoFileType(int fileType) {
        return fileType >= 21 && fileType <= 30;
    }

    public static boolean isImageFileType(int fileType) {
        return fileType >= 31 && fileType <= 40;
    }

    public static boolean isApkFileType(int fileType) {
        return fileType == 41;
    }

    public static boolean isTextFileType(int fileType) {
        return fileType >= 51 && fileType <= 59;
    }
}
